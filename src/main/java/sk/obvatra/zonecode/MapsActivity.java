/*
 * Shows a map of ventures around the user's position, with a navigation drawer linking to the
 * app's other screens. Each onResume checks GPS, builds the map once and connects the
 * LocationClient. A known position, either at once or later in onConnected, is posted to the
 * ventures-around service. The JSON array that comes back is split into parallel lists, and each
 * entry becomes a marker. Each marker's icon is a Volley-fetched logo, cropped to a circle and
 * rendered through an inflated layout. extraMarkerInfo links each marker id to its venture id, so
 * tapping an info window opens the detail screen with that "VentureId".
 */
package sk.obvatra.zonecode;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageRequest;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapsActivity extends BaseActivity implements GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener {

	/**
	 * Stays null until createMapView gets a map from the fragment; later calls to createMapView do
	 * nothing once it is set.
	 */
	GoogleMap googleMap;
	/**
	 * Created once, together with the map. It is disconnected in onPause and reconnected in
	 * onResume, so every return to the screen runs onConnected again and reloads branches around
	 * the last location.
	 */
	private LocationClient mLocationClient;
	private Marker customMarker;
	private LatLng markerLatLng;
	private DrawerLayout mDrawerLayout;	
	private ListView lViewDrewer;
	private ActionBarDrawerToggle mDrawerToggle;	
	DrewerMenuAdapter adapterDrewer;
	/**
	 * The order of these items sets the positions that DrawerItemClickListener switches on, so
	 * adding or moving an item shifts every branch there.
	 */
	private List<DrewerMenuItem> listViewDrewerItems = new ArrayList<DrewerMenuItem>();
	private ImageLoader mImageLoader;
	boolean loadingImage = true;
	/**
	 * Filled only inside the logo callbacks, one entry per marker actually placed. The same object
	 * doubles as the Volley tag for logo requests, which lets loadMarkersWithLogos cancel them as
	 * a group.
	 */
	final HashMap<String, Integer> extraMarkerInfo = new HashMap<String, Integer>();
	
	/**
	 * Order matters: createMapView must run before the googleMap check, or the first resume would
	 * find no map and never connect.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
		statusCheck();
		createMapView();
		if(googleMap != null)
		{
			// On the first resume createMapView has only just called connect, so this is normally
			// false and loading waits for onConnected.
			if(mLocationClient.isConnected())
			{
				if(mLocationClient.getLastLocation()!= null)
				{
					// An already connected client with no last fix loads nothing; the camera keeps
					// its current view.
					loadBranches(new LatLng(mLocationClient.getLastLocation().getLatitude(),mLocationClient.getLastLocation().getLongitude()));
				}
			}else
			{
				mLocationClient.connect();
			}
		}
	}
	
	@Override 
	protected void onPause() 
	{ 
		super.onPause(); 
		// Disconnecting here is what makes the next onResume call connect and so get a fresh
		// onConnected.
		if (mLocationClient != null) 
		{
	    	mLocationClient.disconnect();
		}
		// Drops queued requests whose tag is this activity; tagged requests still waiting cannot
		// deliver into a paused screen.
		AppShared.mRequestQueue.cancelAll(this);
	} 
	
	@Override
    public void onStop() {
        super.onStop();
        AppShared.mRequestQueue.cancelAll(this);
    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_maps);
		
		ActionBar mActionBar = getActionBar();
		
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);		
		
		// The two overrides only call through to the toggle, which keeps the action bar indicator
		// in step with the drawer state.
		mDrawerToggle = new ActionBarDrawerToggle(this,mDrawerLayout,R.drawable.menubutton,R.string.drawer_open,R.string.drawer_close)
		{
			@Override
			public void onDrawerClosed(View view) {
				super.onDrawerClosed(view);
			
			}
			@Override
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);

			}
		};
		// Set the drawer toggle as the DrawerListener
		mDrawerLayout.setDrawerListener(mDrawerToggle);	
		
		// Make the action bar title white
		int actionBarTitleId = Resources.getSystem().getIdentifier("action_bar_title", "id", "android");
		// getIdentifier returns 0 when the platform has no such id, and findViewById can still
		// return null, so both checks skip the recolouring rather than crash.
		if ( actionBarTitleId > 0 )
		{
		    TextView title = (TextView) findViewById(actionBarTitleId);
		    if ( title != null )
		    {
		        title.setTextColor(Color.WHITE);
		    }
		}
		// Taken together with the calls below, the final state is title shown, logo and home icon
		// hidden, and the home button enabled so the drawer toggle receives taps.
		mActionBar.setDisplayHomeAsUpEnabled(true);
	    mActionBar.setHomeButtonEnabled(true);
	    mActionBar.setDisplayShowHomeEnabled(true);
	    mActionBar.setDisplayShowTitleEnabled(true);
	    
	    mActionBar.setDisplayUseLogoEnabled(true);
	    mActionBar.setDisplayUseLogoEnabled(false);		
	    mActionBar.setDisplayShowHomeEnabled(false);
	    
		lViewDrewer = (ListView) findViewById(R.id.left_drawer);
		registerForContextMenu(lViewDrewer);
		
		listViewDrewerItems.clear();
		lViewDrewer.setDivider(null);		
		
		// Position 0 is a header row built from the user's first and last names; the click
		// listener has no branch for it, so tapping it does nothing.
		listViewDrewerItems.add(new DrewerMenuItem(((AppShared)getApplication()).getUserFirstName() + " " + ((AppShared)getApplication()).getUserLastName(),"titleitem", R.drawable.testpic));
		
		listViewDrewerItems.add(new DrewerMenuItem(getResources().getString(R.string.main_menu_home),"item", R.drawable.moh_kod_icon));
		listViewDrewerItems.add(new DrewerMenuItem(getResources().getString(R.string.main_menu_news),"item", R.drawable.news_icon,AppShared.UNREADED_NEWS));
		listViewDrewerItems.add(new DrewerMenuItem(getResources().getString(R.string.main_menu_ventures),"item", R.drawable.podniky_icon));
		listViewDrewerItems.add(new DrewerMenuItem(getResources().getString(R.string.main_menu_saved),"item", R.drawable.usetrene_icon));
		listViewDrewerItems.add(new DrewerMenuItem(getResources().getString(R.string.main_menu_map),"item", R.drawable.mapa_icon));
		listViewDrewerItems.add(new DrewerMenuItem(getResources().getString(R.string.main_menu_plastic_card),"item", R.drawable.plastovakarta_icon));
		listViewDrewerItems.add(new DrewerMenuItem(getResources().getString(R.string.main_menu_profile),"item", R.drawable.profil_icon));
		listViewDrewerItems.add(new DrewerMenuItem(getResources().getString(R.string.main_menu_settings),"item", R.drawable.nastavenia_icon));
		listViewDrewerItems.add(new DrewerMenuItem(getResources().getString(R.string.main_menu_about),"item", R.drawable.oaplikacii_icon));
		listViewDrewerItems.add(new DrewerMenuItem(getResources().getString(R.string.main_menu_logout),"item", R.drawable.odhlasitsa_icon));	
		
		
		
		adapterDrewer = new DrewerMenuAdapter(this,listViewDrewerItems);		
		
		lViewDrewer.setAdapter(adapterDrewer);		

		// Position 5 is the map row (header 0, home 1 and so on), so this screen's entry shows as
		// selected.
		lViewDrewer.setItemChecked(5,true);		
		lViewDrewer.setOnItemClickListener(new DrawerItemClickListener());
		
		mImageLoader = new ImageLoader(AppShared.mRequestQueue, AppShared.mMemoryCacheLogos);
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.maps, menu);
		return true;
	}
	
	/**
	 * The hardware menu key toggles the drawer and is always reported as handled; every other key
	 * goes to the default handling.
	 */
	@Override
	public boolean onKeyDown(int keycode, KeyEvent e) 
	{
	    boolean handled = true;
	    switch(keycode)
	    {
	        case KeyEvent.KEYCODE_MENU:
	        	if(mDrawerLayout.isDrawerOpen(lViewDrewer))
	        	{
	        		mDrawerLayout.closeDrawer(lViewDrewer);        		
	        	}
	        	else
	        	{
	        		mDrawerLayout.openDrawer(lViewDrewer);        		
	        	}
	        	break;
	        default:
	            handled = super.onKeyDown(keycode, e);
	    }

	    return handled;
	}
	
	/**
	 * Sets the map up only once, while googleMap is null. If getMap() yields null, the next call
	 * throws, the exception is logged and the error shown here, and googleMap stays null, so the
	 * next onResume tries again.
	 */
	private void createMapView()
	{
		try
		{
			if(googleMap == null)
			{
				googleMap =  ((MapFragment) getFragmentManager().findFragmentById(R.id.mapView)).getMap();
				googleMap.setMyLocationEnabled(true);
				
				// Slovakia map location
				double lat = 48.738867;
				double lngt = 19.22498;
								
				// Starts at a wide zoom of 7 on fixed coordinates; once a location is known,
				// onConnected moves to zoom 13 on it.
				googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lngt), 7.0f));			
				// The client uses this activity as context and for both callbacks. A freshly built
				// client is not yet connected, so the else branch runs and the camera move waits
				// for onConnected.
				mLocationClient = new LocationClient(this, this, this);
				if(mLocationClient.isConnected())
				{
					googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(mLocationClient.getLastLocation().getLatitude(),mLocationClient.getLastLocation().getLongitude()), 13.0f));
				}else 
				{
					mLocationClient.connect();
				}	 

				// Only logs position, zoom and visible corners when SHOW_LOG is on; panning does
				// not reload any markers.
				googleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() 
				{
					@Override
					public void onCameraChange(CameraPosition cameraPosition) 
					{
			            // Informacia o pozicii a priblizeni
						if(AppShared.SHOW_LOG) Log.d("CameraPosition","Location: " + cameraPosition.toString() + " zoom: " + cameraPosition.zoom + " bearing: " + cameraPosition.bearing);
						
						// We get visible area of the map when camera change
						if(AppShared.SHOW_LOG) Log.d("visible area: ", "far left: " + googleMap.getProjection().getVisibleRegion().farLeft + " farRight: " +  googleMap.getProjection().getVisibleRegion().farRight + " near Left: " + googleMap.getProjection().getVisibleRegion().nearLeft + " nearRight: " + googleMap.getProjection().getVisibleRegion().nearRight);
					}					
				});
				
				if(googleMap == null)
				{
					Toast.makeText(getApplicationContext(), "Error creating map", Toast.LENGTH_SHORT).show();
				}
			}
		}catch(NullPointerException exception)
		{
			// A null map fails before the check above, so the error is shown here.
			Toast.makeText(getApplicationContext(), "Error creating map", Toast.LENGTH_SHORT).show();
			Log.e("mapApp",exception.toString());
		}
	}
	
	/**
	 * The caller's context must be an Activity, because of the cast below. The raw pixel counts
	 * are passed as measure specs; with their mode bits clear they count as UNSPECIFIED, so the
	 * view takes its wrap-content size. The bitmap is sized from that measured size, not from the
	 * display.
	 */
	public static Bitmap createDrawableFromView(Context context, View view) {
	    DisplayMetrics displayMetrics = new DisplayMetrics();
	    ((Activity) context).getWindowManager()
	        .getDefaultDisplay()
	        .getMetrics(displayMetrics);
	    view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	    if(AppShared.SHOW_LOG) Log.d("displayWith: ", Integer.toString(displayMetrics.widthPixels));
	    if(AppShared.SHOW_LOG) Log.d("displayHeight: ", Integer.toString(displayMetrics.heightPixels));
	    view.measure(displayMetrics.widthPixels, displayMetrics.heightPixels);
	    view.layout(0, 0, displayMetrics.widthPixels, displayMetrics.heightPixels);
	    view.buildDrawingCache();
	    // ARGB_8888 keeps an alpha channel, so the transparent corners of a circular image stay
	    // transparent on the map.
	    Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);

	    if(AppShared.SHOW_LOG) Log.d("With: ", Integer.toString(view.getMeasuredWidth()));
	    if(AppShared.SHOW_LOG) Log.d("Height: ", Integer.toString(view.getMeasuredHeight()));
	    Canvas canvas = new Canvas(bitmap);
	    view.draw(canvas);
	    return bitmap;
	}

	/**
	 * Shows a drawable resource unchanged inside the marker layout and renders the whole layout as
	 * the marker bitmap.
	 */
	public Bitmap getCustomMarker(int ResId) {
	    View marker_custom = ((LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE))
	            .inflate(R.layout.custom_marker_layout, null);
	    ImageView customMarkerImage = (ImageView) marker_custom.findViewById(R.id.customMarkerImage);
	    customMarkerImage.setImageResource(ResId);
	    return createDrawableFromView(this, marker_custom);
	}
	
	public Bitmap getCustomRoundedMarker(int ResId) {
	    View marker_custom = ((LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE))
	            .inflate(R.layout.custom_marker_layout, null);
	    ImageView customMarkerImage = (ImageView) marker_custom.findViewById(R.id.customMarkerImage);
	    // Crops the resource to a 500-pixel circle first (see getProfileImageBitmap), so the
	    // layout's ImageView decides the final size on screen.
	    Bitmap bm = getProfileImageBitmap(BitmapFactory.decodeResource(getResources(), ResId),500);
	    customMarkerImage.setImageBitmap(bm);
	    return createDrawableFromView(this, marker_custom);
	}
	
	/**
	 * Each call inflates its own layout, so concurrent requests never share an ImageView. A marker
	 * is added in both callbacks, so every venture whose request is not cancelled ends up on the
	 * map, with its logo or with a placeholder.
	 */
	public void addLogoMarker(String guid, final LatLng location, final String name,final int id) {
		loadingImage = true;
	    final View marker_custom = ((LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE))
	            .inflate(R.layout.custom_marker_layout, null);
	    final ImageView customMarkerImage = (ImageView) marker_custom.findViewById(R.id.customMarkerImage);
	    
	    float scale = getResources().getDisplayMetrics().density;
        int desiredHeightInDP = 55;
        // Converts 55 dp to pixels with rounding; for example a density of 2.0 gives 55 * 2 + 0.5
        // = 110.5, truncated to 110.
        int logo_height = (int) (desiredHeightInDP*scale + 0.5f);
	    
	    String url_logo = AppShared.PODNIKY_LOGO_ADRESS + guid + "-3.png";
    	// A max width of 0 and max height of logo_height makes Volley scale the decoded logo down,
    	// keeping its aspect ratio, until it is no taller than logo_height; smaller images are not
    	// enlarged.
    	ImageRequest request_logo = new ImageRequest(url_logo,
                new Response.Listener<Bitmap>() {
                    @Override
                    public void onResponse(Bitmap response) 
                    {
                    	// Using the logo's own height as the circle size means a wide logo keeps
                    	// its scale. A 220x110 logo gives a centred 110x110 crop, drawn at 110.
                    	customMarkerImage.setImageBitmap(getProfileImageBitmap(response,response.getHeight()));
                    	
                    	Marker marker = googleMap.addMarker(new MarkerOptions()
                        .position(location)
                        .title(name)
                        .icon(BitmapDescriptorFactory.fromBitmap(createDrawableFromView(MapsActivity.this, marker_custom)))
                        .draggable(false)); // later is for dragging possibility
                    	
                    	// Volley delivers both callbacks on the main thread, so the map is touched
                    	// from the thread it expects. The entry exists from the moment the marker
                    	// does.
                    	extraMarkerInfo.put(marker.getId(), id);
                    }
                }, logo_height, 0, null,
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    	// On any load failure the marker still appears, using this placeholder in
                    	// the same layout.
                    	customMarkerImage.setImageResource(R.drawable.rowitemmptybigcircletrans);
                    	
                    	Marker marker = googleMap.addMarker(new MarkerOptions()
                        .position(location)
                        .title(name)
                        .icon(BitmapDescriptorFactory.fromBitmap(createDrawableFromView(MapsActivity.this, marker_custom)))
                        .draggable(false)); // later is for dragging possibility
                    	
                    	extraMarkerInfo.put(marker.getId(), id);
                    }
                });
    	// Tagged so that the next loadMarkersWithLogos drops it; onPause's cancelAll(this) leaves it.
    	request_logo.setTag(extraMarkerInfo);
    	// Start the request
    	AppShared.mRequestQueue.add(request_logo);
	}

	/**
	 * Places a fixed set of sample markers, the first two as circular images and the rest with the
	 * stock pin drawable, then fits the camera around them all.
	 */
	private void addMarker()
	{
		final ArrayList<Marker> markers = new ArrayList<Marker> ();
		
		if(googleMap != null)
		{
			markers.add(googleMap.addMarker(new MarkerOptions()
            .position(new LatLng(48.1568974, 17.1356668))
            .title("Sample Outfitter")
            .snippet("Bratislava")
            .icon(BitmapDescriptorFactory.fromBitmap(getCustomRoundedMarker(R.drawable.novinka_detail_logo)))
            .draggable(true))); // later is for dragging possibility
			
			markers.add(googleMap.addMarker(new MarkerOptions()
            .position(new LatLng(48.1524982, 17.127753))
            .title("Sample Pizzeria")
            .snippet("Bratislava")
            .icon(BitmapDescriptorFactory.fromBitmap(getCustomRoundedMarker(R.drawable.pizza)))
            .draggable(true))); // later is for dragging possibility
			
			markers.add(googleMap.addMarker(new MarkerOptions()
            .position(new LatLng(48.1624982, 17.127753))
            .title("Sample Pizzeria")
            .snippet("Bratislava")
            .icon(BitmapDescriptorFactory.fromResource(R.drawable.maps_marker))
            .draggable(true))); // later is for dragging possibility
			
			markers.add(googleMap.addMarker(new MarkerOptions()
            .position(new LatLng(48.1424982, 17.129753))
            .title("Sample Pizzeria")
            .snippet("Bratislava")
            .icon(BitmapDescriptorFactory.fromResource(R.drawable.maps_marker))
            .draggable(true))); // later is for dragging possibility
			
			markers.add(googleMap.addMarker(new MarkerOptions()
            .position(new LatLng(48.1324982, 17.117753))
            .title("Sample Pizzeria")
            .snippet("Bratislava")
            .icon(BitmapDescriptorFactory.fromResource(R.drawable.maps_marker))
            .draggable(true))); // later is for dragging possibility
			
			markers.add(googleMap.addMarker(new MarkerOptions()
            .position(new LatLng(48.1568974, 17.2356668))
            .title("Sample Outfitter")
            .snippet("Bratislava")
            .icon(BitmapDescriptorFactory.fromResource(R.drawable.maps_marker))
            .draggable(true))); // later is for dragging possibility
			
			markers.add(googleMap.addMarker(new MarkerOptions()
            .position(new LatLng(48.1524982, 17.227753))
            .title("Sample Pizzeria")
            .snippet("Bratislava")
            .icon(BitmapDescriptorFactory.fromResource(R.drawable.maps_marker))
            .draggable(true))); // later is for dragging possibility
			
			markers.add(googleMap.addMarker(new MarkerOptions()
            .position(new LatLng(48.1624982, 17.227753))
            .title("Sample Pizzeria")
            .snippet("Bratislava")
            .icon(BitmapDescriptorFactory.fromResource(R.drawable.maps_marker))
            .draggable(true))); // later is for dragging possibility
			
			markers.add(googleMap.addMarker(new MarkerOptions()
            .position(new LatLng(48.1424982, 17.229753))
            .title("Sample Pizzeria")
            .snippet("Bratislava")
            .icon(BitmapDescriptorFactory.fromResource(R.drawable.maps_marker))
            .draggable(true))); // later is for dragging possibility
			
			markers.add(googleMap.addMarker(new MarkerOptions()
            .position(new LatLng(48.1324982, 17.217753))
            .title("Sample Pizzeria")
            .snippet("Bratislava")
            .icon(BitmapDescriptorFactory.fromResource(R.drawable.maps_marker))
            .draggable(true))); // later is for dragging possibility
			
			//Calculate the markers to get their position
			LatLngBounds.Builder builder = new LatLngBounds.Builder();
			// Ten markers are always added here, so build() never gets an empty builder.
			for (Marker m : markers) 
			{
			    builder.include(m.getPosition());
			}
			final LatLngBounds bounds = builder.build();
			
			//Change the padding as per needed
			googleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() 
			{
			    @Override
			    public void onMapLoaded() 
			    {
			        int padding = 100;
			        CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);
			        googleMap.animateCamera(cu);
			    }
			});
		}
		
	}
	
	/**
	 * Runs after each successful connect. Without a last fix (none recorded yet) the camera stays
	 * at the fallback view and no branches load.
	 */
	@Override
	public void onConnected(Bundle dataBundle) 
	{			
		if(googleMap != null)
		{
			if(mLocationClient.getLastLocation()!= null)
			{
				googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(mLocationClient.getLastLocation().getLatitude(),mLocationClient.getLastLocation().getLongitude()), 13.0f));
				loadBranches(new LatLng(mLocationClient.getLastLocation().getLatitude(),mLocationClient.getLastLocation().getLongitude()));
			}
		}
	}

	@Override
	public void onDisconnected() {
		
	}

	/**
	 * No recovery here; the next onResume sees the client disconnected and calls connect again.
	 */
	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) 
	{
		super.onPostCreate(savedInstanceState);
		// Sync the toggle state after onRestoreInstanceState has occurred.
		mDrawerToggle.syncState();
	}
	
	@Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggls
        mDrawerToggle.onConfigurationChanged(newConfig);        
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		// Pass the event to ActionBarDrawerToggle, if it returns
        // true, then it has handled the app icon touch event
        if (mDrawerToggle.onOptionsItemSelected(item)) 
        { 
            return true;
        }
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Every branch except the header closes the drawer and re-checks position 5, so the map row
	 * stays highlighted when the user comes back.
	 */
	private class DrawerItemClickListener implements ListView.OnItemClickListener 
	{
	    @Override
	    public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
	    {
	        if(position == 1) // home menu
	        {	        	
	        	mDrawerLayout.closeDrawers();	        	
	        	Intent intent = new Intent(MapsActivity.this, MainActivity.class);
				MapsActivity.this.startActivity(intent);
				lViewDrewer.setItemChecked(5, true);
	        }
	        
	        if(position == 2) // news menu
	        {	        	
	        	mDrawerLayout.closeDrawers();	        	
	        	Intent intent = new Intent(MapsActivity.this, NovinkySwipeActivity.class);
				MapsActivity.this.startActivity(intent);
				lViewDrewer.setItemChecked(5, true);
	        }
	        
	        if(position == 3) // stores menu
	        {	        	
	        	mDrawerLayout.closeDrawers();	        	
	        	Intent intent = new Intent(MapsActivity.this, PodnikyNoSwipeActivity.class);
				MapsActivity.this.startActivity(intent);
				lViewDrewer.setItemChecked(5, true);
	        }
	        
	        if(position == 4) // saved preferences menu
	        {	        	
	        	mDrawerLayout.closeDrawers();	        	
	        	Intent intent = new Intent(MapsActivity.this, UsetreneActivity.class);
				MapsActivity.this.startActivity(intent);
				lViewDrewer.setItemChecked(5, true);
	        }
	        
	        if(position == 5) // map
	        {	        	
	        	mDrawerLayout.closeDrawers();
	        	lViewDrewer.setItemChecked(5, true);
	        }
	        
	        if(position == 6) // plastic card
	        {
	        	mDrawerLayout.closeDrawers();
	        	String cardEAN = ((AppShared)getApplication()).getUserCardEAN();
	        	// An empty value or the text "null" both count as having no card yet.
	        	if(cardEAN.equals("") || cardEAN.equals("null"))
	        	{
	        		// No card yet, open the plastic card activity after the drawer closes
	        		mDrawerLayout.postDelayed(new Runnable() {
						@Override
						public void run() {
							Intent intent = new Intent(MapsActivity.this, PlastovaKartaActivity.class);
			        	MapsActivity.this.startActivity(intent);
						}
					}, 300);
	        	
	        	}else
	        	{
	        		// With a card on record the card screen opens at once, without the delay used
	        		// above.
	        		Intent intent = new Intent(MapsActivity.this, VasaPlastovaKartaActivity.class);
		        	MapsActivity.this.startActivity(intent);
	        	}
	        	lViewDrewer.setItemChecked(5, true);
	        }
	        
	        if(position == 7) // profile menu
	        {	        	
	        	mDrawerLayout.closeDrawers();	        	
	        	Intent intent = new Intent(MapsActivity.this, ProfileActivity.class);
				MapsActivity.this.startActivity(intent);
				lViewDrewer.setItemChecked(5, true);
	        }
	        
	        if(position == 8) // settings
	        {
	        	mDrawerLayout.closeDrawers();
	        	Intent intent = new Intent(MapsActivity.this, NastaveniaActivity.class);
				MapsActivity.this.startActivity(intent);
				lViewDrewer.setItemChecked(5, true);
	        }
	        
	        if(position == 9) // about app
	        {	        	
	        	mDrawerLayout.closeDrawers();	        	
	        	Intent intent = new Intent(MapsActivity.this, OAplikaciiActivity.class);
				MapsActivity.this.startActivity(intent);
				lViewDrewer.setItemChecked(5, true);
	        }
	        
	        if(position == 10) // log out
	        {	        	
	        	mDrawerLayout.closeDrawers();	        		        			        		
	        	logOut();
	        	
	        	Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
				// Clearing the task makes the login screen the only activity left, so Back cannot
				// return to this map after logout.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(intent);
				lViewDrewer.setItemChecked(5, true);
	        }
	    }
	}
	
	/**
	 * Produces a pixels x pixels circular copy of the bitmap. It centre-crops to a square of the
	 * shorter side, scales that square to pixels, and masks it with a filled circle.
	 */
	public static Bitmap getProfileImageBitmap(Bitmap bitmap, int pixels) 
	{
	    Bitmap output = null;
	    // Bitmap is wider than tall
	    if (bitmap.getWidth() >= bitmap.getHeight()){
	        // Offsets centre the crop; for example 300x200 starts at x = 150 - 100 = 50 and takes
	        // 200x200. A 200x300 image instead starts at y = 50.
	        bitmap = Bitmap.createBitmap(bitmap,bitmap.getWidth()/2-bitmap.getHeight()/2,0,bitmap.getHeight(),bitmap.getHeight());
	    }else{ // Bitmap is taller than wide
	        bitmap = Bitmap.createBitmap(bitmap,0,bitmap.getHeight()/2-bitmap.getWidth()/2,bitmap.getWidth(),bitmap.getWidth());
	    }

	    Bitmap _bmp = Bitmap.createScaledBitmap(bitmap, pixels, pixels, false);
	    output = Bitmap.createBitmap(pixels, pixels, Bitmap.Config.ARGB_8888);
	    Canvas canvas = new Canvas(output);

	    final int color = 0xff424242;
	    final Paint paint = new Paint();
	    final Rect rect = new Rect(0, 0, _bmp.getWidth(), _bmp.getHeight());
	    final RectF rectF = new RectF(rect);
	    // A corner radius of half the side turns the rounded rectangle into a circle; integer
	    // division means pixels 55 gives a radius of 27.
	    final float roundPx = pixels/2;

	    paint.setAntiAlias(true);
	    // Clearing to fully transparent keeps everything outside the circle see-through.
	    canvas.drawARGB(0, 0, 0, 0);
	    paint.setColor(color);
	    canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

	    // SRC_IN draws image pixels only where the circle already has alpha, so the circle's
	    // colour never shows, only its shape.
	    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
	    canvas.drawBitmap(_bmp, rect, rect, paint);

	    return output;
	}
	
	/**
	 * Returns a new bitmap larger by borderSize on every side, filled with a fixed colour, with
	 * the original drawn on top. For example 100x80 with a border of 5 becomes 110x90.
	 */
	public Bitmap addBorder(Bitmap bmp, int borderSize) {
	    Bitmap bmpWithBorder = Bitmap.createBitmap(bmp.getWidth() + borderSize * 2, bmp.getHeight() + borderSize * 2, bmp.getConfig());
	    Canvas canvas = new Canvas(bmpWithBorder);
	    canvas.drawColor(Color.parseColor("#6699cc"));
	    canvas.drawBitmap(bmp, borderSize, borderSize, null);
	    return bmpWithBorder;
	}
	
	/**
	 * Parses the service's JSON array into four lists that stay index-aligned, then replaces the
	 * map's markers with logo markers.
	 */
	public void loadBranches(String json)
	{
		ArrayList<String> names = new ArrayList<String>();
		ArrayList<Integer> ids = new ArrayList<Integer>();
		ArrayList<LatLng> locations = new ArrayList<LatLng>();
		ArrayList<String> guids = new ArrayList<String>();
		
		try {
	        JSONArray jsonArray = new JSONArray(json);
	        for (int i = 0; i < jsonArray.length(); i++) {
	            JSONObject jsonObject = jsonArray.getJSONObject(i);
	            // Every field is read before any list grows, so an entry missing one ends the loop
	            // with the four lists still the same length.
	            LatLng latLng = new LatLng(jsonObject.getDouble("Latitude"),jsonObject.getDouble("Longitude"));
	            String name = jsonObject.getString("Name");
	            int id = jsonObject.getInt("VentureId");
	            String guid = jsonObject.getString("Guid");
	            locations.add(latLng);
	            names.add(new String(name));
	            ids.add(new Integer(id));
	            guids.add(new String(guid));

	        }
	    } catch (JSONException e) {
	        e.printStackTrace();
	    }
		
		loadMarkersWithLogos(locations,names,ids,guids);
		
	}
	
	/**
	 * Like loadMarkersWithLogos, but it draws plain pins at once and keeps the id lookup in a map
	 * local to this call.
	 */
	public void loadMarkers(ArrayList<LatLng> locations, ArrayList<String> names, ArrayList<Integer> ids, ArrayList<String> guids)
	{
		final ArrayList<Marker> markers = new ArrayList<Marker> ();
		final HashMap<String, Integer> markers_ids = new HashMap<String, Integer>();
		googleMap.clear();
		if(googleMap != null)
		{		
			for(int i=0 ; i<locations.size(); i++)
			{
				Marker marker = googleMap.addMarker(new MarkerOptions()
	            .position(locations.get(i))
	            .title(names.get(i))
	            .draggable(false)); // later is for dragging possibility
				markers.add(marker);
				// The listener below captures this local map, so each call's markers resolve only
				// against the ids recorded in that call.
				markers_ids.put(marker.getId(), ids.get(i));
			}
			
			googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() 
			{				
				@Override
				public void onInfoWindowClick(Marker marker) {
					Intent intent = new Intent(MapsActivity.this, PodnikyDetailActivity.class);
					int id = markers_ids.get(marker.getId());
					intent.putExtra("VentureId", id);
				    startActivity(intent);
				}
			});
		}		
	}
	
	public void loadMarkersWithLogos(ArrayList<LatLng> locations, ArrayList<String> names, ArrayList<Integer> ids, ArrayList<String> guids)
	{
		// Logo requests of an earlier load would add their markers after the clear.
		AppShared.mRequestQueue.cancelAll(extraMarkerInfo);
		// clear() removes every marker from earlier loads, so the map always shows only the latest
		// result; the my-location layer is not a marker and stays.
		googleMap.clear();
		if(googleMap != null)
		{		
			// All four lists must have the same length; loadBranches guarantees this.
			for(int i=0 ; i<locations.size(); i++)
			{
				addLogoMarker(guids.get(i),locations.get(i),names.get(i),ids.get(i));
				
			}
			
			// Markers are added asynchronously, so look ids up in the shared map
			final HashMap<String, Integer> markers_ids = extraMarkerInfo;
			googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() 
			{				
				@Override
				public void onInfoWindowClick(Marker marker) {
					Intent intent = new Intent(MapsActivity.this, PodnikyDetailActivity.class);
					// A marker is added and its id recorded in the same callback, so any marker
					// the user can tap already has an entry.
					int id = markers_ids.get(marker.getId());
					intent.putExtra("VentureId", id);
				    startActivity(intent);
				}
			});
		}		
	}
	
	/**
	 * Sends the position as {"Latitude": .., "Longitude": ..}; accumulate on a fresh object stores
	 * a single value, just as put would. The response array goes, as text, to the String overload
	 * of loadBranches.
	 */
	private void loadBranches(LatLng location)
	{
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.accumulate("Latitude", location.latitude);
			jsonObject.accumulate("Longitude", location.longitude);
		} catch (JSONException e) {
			e.printStackTrace();
		}		
		
		JsonArrayRequestSecure jsonArrayRequestSecure =
				new JsonArrayRequestSecure(Request.Method.POST,AppShared.VENTURES_AROUND_SERVICE, jsonObject,AppShared.token ,new Response.Listener<JSONArray>() {
				    @Override
				    public void onResponse(JSONArray response) 
				    {
				    	loadBranches(response.toString());
				    }
				}, new Response.ErrorListener() {
				    @Override
				    public void onErrorResponse(VolleyError error) 
				    {
				    	// The ErrorType read here only feeds the debug log. networkResponse is
				    	// null when no response arrived, for example on a timeout, and the
				    	// catch-all absorbs that.
				    	int errorType = -1;
				    	try {
				    		JSONObject jsonObject = new JSONObject(new String(error.networkResponse.data));
				    		errorType = jsonObject.getInt("ErrorType");
				    		if(AppShared.SHOW_LOG) Log.d("RequestError",new String(error.networkResponse.data));				    		
				    	}catch(Exception e)
				    	{
				    		e.printStackTrace();
				    	}
				    }
				},AppShared.mRequestQueue);
		
		// Without a network the request is never started, and the markers already on the map stay
		// as they are.
		if(isNetworkAvailable())
		{			
		    jsonArrayRequestSecure.start();
		}
		else
		{
			Toast.makeText(getApplicationContext(), R.string.text_internet_connection_not_available, Toast.LENGTH_SHORT).show();			
		}
	}
	
	/**
	 * Runs on every onResume, so the dialog comes back each time the screen returns while the GPS
	 * provider is off. Only GPS is checked; other location providers are not considered.
	 */
	public void statusCheck() {
	    final LocationManager manager = (LocationManager) getSystemService( Context.LOCATION_SERVICE );

	    if ( !manager.isProviderEnabled( LocationManager.GPS_PROVIDER ) ) {
	        buildAlertMessageNoGps();
	    }
	}

	
	/**
	 * The dialog cannot be dismissed without a choice. "Yes" opens the system location settings,
	 * and coming back triggers onResume and this check again. "No" loads ventures around the same
	 * fixed point the map starts on.
	 */
	private void buildAlertMessageNoGps() {
	    final AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setMessage(getResources().getString(R.string.gps_disabled))
	           .setCancelable(false)
	           .setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
	               public void onClick(final DialogInterface dialog, final int id) {
	            	   startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
	               }
	           })
	           .setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
	               public void onClick(final DialogInterface dialog, final int id) {
	            	   if(googleMap != null)
	           		{
	            		   double lat = 48.738867;
	           			double lngt = 19.22498;
	           						
	           			googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lngt), 7.0f));	           					           			
	           			// vypis obchody okolo hladaneho miesta
	           			loadBranches(new LatLng(lat, lngt));	           			
	           			dialog.cancel();
	           		}
	               }
	           });
	    final AlertDialog alert = builder.create();
	    alert.show();
	}
	
}

/*
 * Shows ventures near the user's location on a map, grouped into clusters, with a round logo on
 * each single marker. onResume creates the map and a location client once. When a location is
 * known, either at once or in onConnected, loadBranches posts it to a service, and startClustering
 * turns the returned rows into cluster items. Camera moves re-cluster and then, after a short
 * delay, load logos for the visible markers through the shared Volley queue. The map, the location
 * client and the current cluster manager are shared fields, and startClustering needs the map to
 * exist.
 */
package sk.obvatra.zonecode;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.MarkerManager;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import java.util.Collection;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapsClustering2Activity extends BaseActivity  implements GooglePlayServicesClient.ConnectionCallbacks,
		GooglePlayServicesClient.OnConnectionFailedListener,ClusterManager.OnClusterClickListener<VentureItem>,
        ClusterManager.OnClusterInfoWindowClickListener<VentureItem>,
        ClusterManager.OnClusterItemClickListener<VentureItem>,
        ClusterManager.OnClusterItemInfoWindowClickListener<VentureItem>{
	/**
	 * Set once by createMapView and null until the map fragment returns a map; the location and
	 * clustering paths only run after it is set.
	 */
	GoogleMap googleMap;
	/**
	 * Created in createMapView right after the map, connected in onResume and disconnected in
	 * onPause.
	 */
	private LocationClient mLocationClient;
	/**
	 * Replaced by every startClustering call, so each branch response rebuilds the clustering from
	 * scratch.
	 */
	private ClusterManager<VentureItem> mClusterManager;
	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {

	}

	@Override
	public void onDisconnected() {
	}

	@Override
	public void onConnected(Bundle bundle) {
		if (googleMap != null) {
			if(mLocationClient.getLastLocation() != null){
				googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
						new LatLng(mLocationClient.getLastLocation()
								.getLatitude(), mLocationClient.getLastLocation()
								.getLongitude()), 13));
				loadBranches(new LatLng(mLocationClient.getLastLocation().getLatitude(),
                        mLocationClient.getLastLocation().getLongitude()));
			}

		}
	}


	@Override
	public boolean onClusterClick(Cluster<VentureItem> cluster) {
		// An earlier item click bound the info window to that item; a cluster's goes back to
		// mClusterManager.
		googleMap.setOnInfoWindowClickListener(mClusterManager);
		return false;
	}

	@Override
	public void onClusterInfoWindowClick(Cluster<VentureItem> cluster) {

	}

	@Override
	public boolean onClusterItemClick(final VentureItem ventureItem) {
		// This replaces the map's info window listener, which startClustering set to
		// mClusterManager, until a cluster is clicked. The next info window tap opens the detail
		// screen for this item.
		// Returning false lets the default marker click handling, including the info window, still
		// run.
		googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener(){



			@Override
			public void onInfoWindowClick(Marker marker) {
				// The detail screen receives the item's VentureId as an extra.
				Intent intent = new Intent(MapsClustering2Activity.this,PodnikyDetailActivity.class);
				Log.d("VentureId",String.valueOf(ventureItem.VentureId));
                intent.putExtra("VentureId",ventureItem.VentureId);
				startActivity(intent);
			}});
		return false;
	}

	@Override
	public void onClusterItemInfoWindowClick(VentureItem ventureItem) {

	}


	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Map setup is left to onResume, so a failed map creation is retried each time the
		// activity comes back.
		setContentView(R.layout.activity_maps);
		
		
		
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// The client may still be null here if createMapView never got a map.
		if (mLocationClient != null){
			mLocationClient.disconnect();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
        // Does nothing once the map exists, so only the first successful resume sets up the map
        // and client.
        createMapView();
        if(googleMap!= null) {
            // A client that is already connected will not call onConnected again, so branches load
            // directly; otherwise connect() leads to onConnected, which loads them. Each resume
            // therefore reloads branches and rebuilds the clusters.
            if (mLocationClient.isConnected()) {
                if (mLocationClient.getLastLocation() != null) {
                    loadBranches(new LatLng(mLocationClient.getLastLocation().getLatitude(),
                            mLocationClient.getLastLocation().getLongitude()));
                }

            }
            else {
                mLocationClient.connect();
            }
        }
		
	}
	
	private void createMapView(){
		/**
		 * Catch the null pointer exception that
		 * may be thrown when initialising the map
		 */
		try {
			if(null == googleMap){
				// getMap can return null. The call below then throws a NullPointerException, which
				// is caught and shown. googleMap stays null, so the next onResume tries again.
				googleMap = ((MapFragment) getFragmentManager().findFragmentById(
						R.id.mapView)).getMap();
				googleMap.setMyLocationEnabled(true);
				// Fixed starting view at zoom 7, shown until a location arrives.
				double lat = 48.738867;
				double lngt = 19.224980;
				googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lngt), 7f));
                mLocationClient = new LocationClient(this, this, this);
                // If the client is not connected yet, connect(); the zoom to the user then happens
                // in onConnected.
                if (mLocationClient.isConnected()){
                    googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
                            new LatLng(mLocationClient.getLastLocation()
                                    .getLatitude(), mLocationClient.getLastLocation()
                                    .getLongitude()), 13));
                }
                else {
                    mLocationClient.connect();
                }
				
				// This logging listener is replaced by the clustering listener once the first
				// branch response reaches startClustering.
				googleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener(){

					@Override
					public void onCameraChange(CameraPosition cameraPosition) {
						if(AppShared.SHOW_LOG) Log.d("CameraPosition","Location: " + cameraPosition.toString() +" zoom: " + cameraPosition.zoom + " bearing: " + cameraPosition.bearing);
						if(AppShared.SHOW_LOG) Log.d("visible area: ", "far left: "+ googleMap.getProjection().getVisibleRegion().farLeft 
								+ " farRight: " + googleMap.getProjection().getVisibleRegion().farRight + " near Left: " + googleMap.getProjection().getVisibleRegion().nearLeft 
								+ " nearRight: " + googleMap.getProjection().getVisibleRegion().nearRight);
						
					}});
				if(googleMap == null){
					Toast.makeText(getApplicationContext(), "Error creating map",Toast.LENGTH_SHORT).show();
				}
			}
		} catch (NullPointerException exception){
			// A null map fails before the check above, so the error is shown here.
			Toast.makeText(getApplicationContext(), "Error creating map",Toast.LENGTH_SHORT).show();
			Log.e("mapApp", exception.toString());
		}
	}
	
	private void startClustering(final JSONArray branches){
		// clear() removes the markers of the previous clustering before a new manager takes over.
		googleMap.clear();

        mClusterManager = new ClusterManager<VentureItem>(this, googleMap);

		// The renderer is built after mClusterManager is assigned, because its constructor passes
		// that field to the base renderer.
		final PersonRenderer personRenderer = new PersonRenderer();
		mClusterManager.setRenderer(personRenderer);

        final GoogleMap.OnCameraChangeListener cameraChangeListener = new GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {
                // Forwarding to the cluster manager re-clusters on zoom in the background. Logos
                // load 350 ms later so they apply to the markers of the new rendering.
                mClusterManager.onCameraChange(cameraPosition);
                // Each camera change posts its own delayed run, so a quick series of moves can
                // request logos for the same markers more than once.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                loadVisibleLogos(personRenderer);
            }
                }, 350);
            }
        };
        final GoogleMap.OnMapLoadedCallback onMapLoadedCallback = new GoogleMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
            }
        };
        final GoogleMap.OnMapClickListener onMapClickListener = new GoogleMap.OnMapClickListener(){

            @Override
            public void onMapClick(LatLng latLng) {
            }};
		googleMap.setOnCameraChangeListener(cameraChangeListener);
        googleMap.setOnMapLoadedCallback(onMapLoadedCallback);
        googleMap.setOnMapClickListener(onMapClickListener);

        // Marker and info window taps go to the manager, which dispatches them to the four
        // listener methods of this class.
        googleMap.setOnMarkerClickListener(mClusterManager);
        googleMap.setOnInfoWindowClickListener(mClusterManager);
        mClusterManager.setOnClusterClickListener(this);
        mClusterManager.setOnClusterInfoWindowClickListener(this);
        mClusterManager.setOnClusterItemClickListener(this);
        mClusterManager.setOnClusterItemInfoWindowClickListener(this);


        JSONObject currentRow;
		// Each row needs Latitude, Longitude, Name, VentureId, Guid and BranchId. A row that lacks
		// one is printed and skipped, and the other rows are still added. An empty array leaves
		// the map without markers.
		for (int i =0; i <branches.length();i++){
			try {
				currentRow = branches.getJSONObject(i);
                mClusterManager.addItem(new VentureItem(currentRow.getDouble("Latitude"), currentRow.getDouble("Longitude"),
                        currentRow.getString("Name"), currentRow.getInt("VentureId"), currentRow.getString("Guid"),currentRow.getInt("BranchId")));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		// Renders the added items; without it they would not appear until the next camera change.
		mClusterManager.cluster();
	}
	
	/**
	 * Looks up the cluster item for each marker the manager currently holds and requests its logo.
	 * An exception for one marker, such as one with no mapped item, is printed and the loop goes
	 * on.
	 */
	public void loadVisibleLogos(PersonRenderer personRenderer){

        LatLngBounds bounds = getBounds();
        MarkerManager.Collection collection = mClusterManager.getMarkerCollection();
        Collection<Marker> markers = collection.getMarkers();
        Iterator<Marker> iterator = markers.iterator();
        Marker currentMarker;
        VentureItem ventureItem;
        while (iterator.hasNext()){
            currentMarker = iterator.next();
            // Only markers inside the visible region get a request, which limits network traffic
            // to what the user can see.
            if (bounds.contains(currentMarker.getPosition())) {
                ventureItem = personRenderer.getClusterItem(currentMarker);
                try {
                    loadLogo(ventureItem, currentMarker);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }


	}

    public void loadLogo(final VentureItem ventureItem, final Marker marker){
        if(marker != null) {
            float scale = getResources().getDisplayMetrics().density;
            // Converts 55 dp to pixels and rounds, for example density 2.0 gives 55 × 2 + 0.5 =
            // 110.5, which becomes 110 px; this is the logo's maximum width.
            int pixels = (int) (55 * scale+ 0.5f);
            final View marker_custom = ((LayoutInflater) this
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.custom_marker_layout, null);
            final ImageView customMarkerImage = ((ImageView) marker_custom.findViewById(R.id.customMarkerImage));
            AppShared applicationContext = (AppShared) this.getApplicationContext();
            // The logo URL is the base address, the item's Guid and a fixed suffix, the same one
            // the renderer stores.
            String url_logo = AppShared.PODNIKY_LOGO_ADRESS + ventureItem.Guid + "-3.png";
            // maxHeight 0 lets Volley scale the image by width alone, keeping its aspect ratio.
            ImageRequest request_logo = new ImageRequest(url_logo,

                    new Response.Listener<Bitmap>() {
                        @Override
                        public void onResponse(Bitmap bitmap) {
                            // A marker that a later rendering removed is left alone; the item's
                            // new marker gets its own logo request.
                            if(marker != null && mClusterManager.getMarkerCollection().getMarkers().contains(marker)) {
                                try {
                                    if (bitmap != null) {
                                        try {
                                            // The image is cut to a circle whose diameter is its
                                            // own height, placed in the inflated marker layout,
                                            // and the whole layout is drawn into the icon bitmap.
                                            customMarkerImage.setImageBitmap(getProfileImageBitmap(bitmap, bitmap.getHeight()));
                                            Bitmap icon = createDrawableFromView(getResources().getDisplayMetrics(), marker_custom);
                                            marker.setIcon(BitmapDescriptorFactory.fromBitmap(icon));
                                            Log.d("loadedLogo", ventureItem.Name);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            // If drawing the icon fails, the item is removed from
                                            // the manager.
                                            mClusterManager.removeItem(ventureItem);
                                        }
                                    }
                                }
                                catch(Exception e){
                                    e.printStackTrace();
                                }

                            }


                        }
                    }, pixels, 0, null, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    if(marker.isVisible()){
                    }
                }
            });
            // The marker id becomes the request's tag in the queue.
            request_logo.setTag(marker.getId());
            // Requests share the application-wide queue held by AppShared.
            AppShared.mRequestQueue.add(request_logo);
        }
        else {
            try {
                // With no marker to draw on, the item is removed from the manager instead.
                mClusterManager.removeItem(ventureItem);
            }
            catch(Exception e){
                e.printStackTrace();
            }

        }
    }


	private void loadBranches(LatLng location){
		// The body carries the position as Latitude and Longitude; accumulate on a new key simply
		// stores the value.
		JSONObject params = new JSONObject();
		try {
			params.accumulate("Latitude", location.latitude);
			params.accumulate("Longitude", location.longitude);		
		} catch (JSONException e) {
			e.printStackTrace();
		}
		final AppShared application = (AppShared) this.getApplication();
		// The POST carries the shared token, and a successful JSON array goes straight to
		// startClustering.
		final JsonArrayRequestSecure request = new JsonArrayRequestSecure(Request.Method.POST,AppShared.VENTURES_AROUND_SERVICE, params,
				AppShared.token,
				new Response.Listener<JSONArray>(){

					@Override
					public void onResponse(JSONArray response) {
						startClustering(response);
						
					}}, new Response.ErrorListener(){

						@Override
						public void onErrorResponse(VolleyError error) {
							// When the error has no response body, building the JSON throws inside
							// the try and is only printed; the user sees no message.
							int errorType = -1;
							try {

                                JSONObject json_error = new JSONObject(new String((error.networkResponse.data)));
								errorType = json_error.getInt("ErrorType");
                                if(AppShared.SHOW_LOG) Log.d("RequestError",new String(error.networkResponse.data) );
							} catch (Exception e) {
								e.printStackTrace();
							}	
						}}, 	AppShared.mRequestQueue);
		// Without a network the request is never started, and the map keeps whatever markers it
		// already shows.
		if(this.isNetworkAvailable()){
			request.start();
		} else {
			Toast.makeText(getApplicationContext(), R.string.text_internet_connection_not_available, Toast.LENGTH_SHORT).show();
		}

	}
	
	private LatLngBounds getBounds(){
        // The visible region's bounds, which loadVisibleLogos uses to choose markers.
        return googleMap.getProjection().getVisibleRegion().latLngBounds;
    }

    /**
     * Draws single items with a default icon and their name as title, and gives each cluster
     * marker a title made of its items' names.
     */
    private class PersonRenderer extends DefaultClusterRenderer<VentureItem> {
        private final ImageView imageView;

        public PersonRenderer() {
            super(getApplicationContext(), googleMap, mClusterManager);
            // One ImageView is reused for every item to produce the default icon bitmap.
            imageView = new ImageView(getApplicationContext());
        }

        @Override
        protected void onBeforeClusterItemRendered(VentureItem ventureItem, MarkerOptions markerOptions) {
            // Store the logo URL, show the name in the info window and start with the default icon.
            AppShared applicationContext = (AppShared) getApplicationContext();
            String url_logo = AppShared.PODNIKY_LOGO_ADRESS + ventureItem.Guid + "-3.png";
            ventureItem.setUrl(url_logo);
            markerOptions.title(ventureItem.Name);
            imageView.setImageResource(R.drawable.image_default_white);
            // The cast expects the resource to decode to a BitmapDrawable; the icon is only set
            // when a drawable is present.
            if(imageView.getDrawable() != null){
                markerOptions.icon(BitmapDescriptorFactory.fromBitmap(((BitmapDrawable) imageView.getDrawable()).getBitmap()));
            }

        }

        @Override
        protected boolean shouldRenderAsCluster(Cluster cluster) {
            // Render as a cluster only when it holds more than one item.
            return cluster.getSize() > 1;
        }

        @Override
        protected void onClusterRendered(Cluster cluster, Marker marker) {
            // Title the cluster marker with the names of all its items
            Collection<VentureItem> collection = cluster.getItems();
            Iterator<VentureItem> iterator = collection.iterator();
            VentureItem ventureItem;
            // Names are joined with no separator, so items named "A" and "B" give the title "AB".
            String firmy = "";
            while (iterator.hasNext()){
                ventureItem = iterator.next();
                firmy += ventureItem.Name;
            }
            marker.setTitle(firmy);

        }

        @Override
        protected void onClusterItemRendered(VentureItem ventureItem, Marker marker) {
            marker.setTitle(ventureItem.Name);
            Log.d("MarkerRendered",ventureItem.Name + " BranchId: "+ ventureItem.BranchId);
        }
    }

    /**
     * Lays the view out at screen size, then draws it into an ARGB_8888 bitmap of its measured
     * size, so transparent parts of the layout stay transparent in the marker icon.
     */
    public static Bitmap createDrawableFromView(DisplayMetrics metrics, View view) {
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        view.measure(metrics.widthPixels, metrics.heightPixels);
        view.layout(0, 0, metrics.widthPixels, metrics.heightPixels);
        view.buildDrawingCache();
        Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);
        return bitmap;
    }
    /**
     * Centre-crops the bitmap to a square, scales it to the given size and masks it to a circle.
     * loadLogo passes the height as the size, so a wide image keeps its scale.
     */
    public static Bitmap getProfileImageBitmap(Bitmap bitmap, int pixels){
        Bitmap squarebitmap;
        if(bitmap.getWidth() >= bitmap.getHeight()) {
            // Wider or square: for 200×100, x = 100 − 50 = 50, which takes the middle 100×100
            // square.
            squarebitmap = Bitmap.createBitmap(
                    bitmap,
                    bitmap.getWidth()/2 - bitmap.getHeight()/2,
                    0,
                    bitmap.getHeight(),
                    bitmap.getHeight()
            );
        }
        else {
            // Taller: for 100×300, y = 150 − 50 = 100, which takes the middle 100×100 square.
            squarebitmap = Bitmap.createBitmap(
                    bitmap,
                    0,
                    bitmap.getHeight()/2 - bitmap.getWidth()/2,
                    bitmap.getWidth(),
                    bitmap.getWidth()
            );
        }
        Bitmap bitmapScaled = Bitmap.createScaledBitmap(squarebitmap, pixels, pixels, false);



        Bitmap output = Bitmap.createBitmap(pixels,
                pixels, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final int color = 0xff424242;
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmapScaled.getWidth(), bitmapScaled.getHeight());
        final RectF rectF = new RectF(rect);
        // Integer division halves the side, for example 55 gives 27. A rounded rectangle with that
        // radius draws a circle, or nearly one for odd sizes.
        final float roundPx = pixels/2;

        paint.setAntiAlias(true);
        // Starts from a fully transparent canvas so the area outside the circle stays clear.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

        // SRC_IN keeps the image's pixels only where the circle was drawn, so the corners remain
        // transparent.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmapScaled, rect, rect, paint);
        return output;
    }


}

/*
 * Shows a map of ventures near the user, with their logos as marker icons. onCreate builds the map
 * through createMapView, which sets a default camera and starts a LocationClient. loadBranches
 * then posts a location to a service, and startClustering turns the returned JSON array into
 * ClusterManager items drawn by PersonRenderer. Each camera change reclusters the markers and,
 * through loadVisibleLogos and loadLogo, downloads logos for visible single-item markers, cropped
 * to circles by getProfileImageBitmap and turned into icons by createDrawableFromView. Item clicks
 * rebind the info-window listener so a tap opens the detail screen, and cluster clicks hand it
 * back to the cluster manager.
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

public class MapsClustering3Activity extends BaseActivity   implements
        GooglePlayServicesClient.ConnectionCallbacks,
        GooglePlayServicesClient.OnConnectionFailedListener, ClusterManager.OnClusterClickListener<VentureItem>,
        ClusterManager.OnClusterInfoWindowClickListener<VentureItem>,
        ClusterManager.OnClusterItemClickListener<VentureItem>,
        ClusterManager.OnClusterItemInfoWindowClickListener<VentureItem>{

    /**
     * Set once by createMapView; when it stays null, onCreate skips loading branches.
     */
    GoogleMap googleMap;
    /**
     * Centre for the branch request: the default point from onCreate, replaced by the last known
     * device location when one is available at that moment.
     */
    private LatLng location;
    /**
     * Created anew by each startClustering; the renderer, the camera listener and the logo
     * callbacks all reach it through this field.
     */
    private ClusterManager<VentureItem> mClusterManager;
    /**
     * Created in createMapView with this activity as both callbacks; connected again in onResume
     * and disconnected in onPause.
     */
    private LocationClient mLocationClient;

    /**
     * Runs once the location client connects. It only moves the camera to the last fix at zoom 13
     * and does not request branches again, so the markers stay those loaded around the earlier
     * location. With no last fix the camera stays where it is.
     */
    @Override
    public void onConnected(Bundle dataBundle) {
        if (googleMap != null){
            // get last location
            if (mLocationClient.getLastLocation() != null) {
                double zlat = mLocationClient.getLastLocation().getLatitude();
                double zlngt = mLocationClient.getLastLocation().getLongitude();
                location = new LatLng(zlat, zlngt);
                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(location, 13));
            }
        }
    }

    @Override
    public void onDisconnected() {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    /**
     * Returning false keeps the map's default handling: the camera centres on the cluster marker
     * and its info window opens. Its taps go back to the cluster manager, away from the item that
     * an earlier onClusterItemClick bound them to.
     */
    @Override
    public boolean onClusterClick(Cluster<VentureItem> ventureItemCluster) {
        googleMap.setOnInfoWindowClickListener(mClusterManager);
        return false;
    }

    @Override
    public void onClusterInfoWindowClick(Cluster<VentureItem> ventureItemCluster) {

    }

    /**
     * Replaces the map's info-window listener until a cluster is clicked, so a later info-window
     * tap opens the detail screen for the item clicked here, with its VentureId as extra.
     * Returning false lets the info window open with the item name as title.
     */
    @Override
    public boolean onClusterItemClick(final VentureItem ventureItem) {
        // when user clicks on info window
        googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
                // ventureItem is the item captured when this listener was set; the tapped marker
                // itself is not consulted.
                Intent intent = new Intent(MapsClustering3Activity.this, PodnikyDetailActivity.class);
                Log.d("VentureId",String.valueOf(ventureItem.VentureId));
                intent.putExtra("VentureId", ventureItem.VentureId);
                startActivity(intent);
            }
        });
        return false;
    }

    @Override
    public void onClusterItemInfoWindowClick(VentureItem ventureItem) {

    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mLocationClient != null) {
            mLocationClient.disconnect();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onPause disconnected the client; connecting again runs onConnected, which recentres the
        // camera.
        if (mLocationClient != null) {
            mLocationClient.connect();
        }
    }

    /**
     * Does nothing once googleMap is set, so a second call has no effect. A missing fragment or a
     * null map surfaces as a NullPointerException, which is logged and shown, and leaves the rest
     * of the setup undone.
     */
    private void createMapView() {
        try {
            if (googleMap == null) {
                googleMap = ((MapFragment) getFragmentManager().findFragmentById(R.id.mapView)).getMap();
                // let's say my location button on map view
                googleMap.setMyLocationEnabled(true);

                // default location
                double lat = 48.738867;
                double lngt = 19.224980;
                // Zoom 7 gives a wide starting view until a location fix moves the camera to zoom
                // 13.
                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lngt), 7));

                // set location using GPS position
                mLocationClient = new LocationClient(this, this, this);
                // A client that has just been built is normally not yet connected, so connect runs
                // here and onConnected recentres the camera later.
                if (mLocationClient.isConnected()){
                    googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(mLocationClient.getLastLocation().getLatitude(), mLocationClient.getLastLocation().getLongitude()), 13));
                }else {
                    mLocationClient.connect();
                }

                // log camera changes
                googleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                    @Override
                    public void onCameraChange(CameraPosition cameraPosition) {
                        if (AppShared.SHOW_LOG) Log.d("CameraPosition", "Location: " + cameraPosition.toString() + " zoom: " + cameraPosition.zoom + " bearing: " + cameraPosition.bearing);
                        if (AppShared.SHOW_LOG) Log.d("visible area: ", "far left: " + googleMap.getProjection().getVisibleRegion().farLeft + " farRight: " + googleMap.getProjection().getVisibleRegion().farRight + " near Left: " + googleMap.getProjection().getVisibleRegion().nearLeft + " nearRight: " + googleMap.getProjection().getVisibleRegion().nearRight);
                    }
                });
                if (googleMap == null) {
                    Toast.makeText(getApplicationContext(),
                            "Error creating map", Toast.LENGTH_SHORT).show();
                }
            }
        } catch (NullPointerException exception) {
            // A null map fails before the check above, so the error is shown here.
            Toast.makeText(getApplicationContext(),
                    "Error creating map", Toast.LENGTH_SHORT).show();
            Log.e("mapApp", exception.toString());
        }
    }

    /**
     * Rebuilds all markers from the service response. The map is cleared and a fresh
     * ClusterManager is made first, and the renderer is built after it because PersonRenderer's
     * constructor reads mClusterManager. An entry missing Latitude, Longitude, Name, VentureId,
     * Guid or BranchId throws JSONException and is skipped, while the rest still load.
     */
    private void startClustering(JSONArray branches){
        googleMap.clear();

        mClusterManager = new ClusterManager<>(this, googleMap);
        final PersonRenderer personRenderer = new PersonRenderer();
        mClusterManager.setRenderer(personRenderer);

        // Forwarding to the cluster manager reclusters the markers for the new zoom; logos are
        // then requested for whatever is visible.
        googleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener()  {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {
                mClusterManager.onCameraChange(cameraPosition);
                loadVisibleLogos(personRenderer);
                Log.d("camera changed","now");
            }
        });

        // map loaded listener
        googleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                loadVisibleLogos(personRenderer);
                Log.d("map loaded","now");
            }
        });

        googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
            }
        });

        // Marker and info-window taps go to the cluster manager, which dispatches them to the four
        // listener methods of this activity that are set below.
        googleMap.setOnMarkerClickListener(mClusterManager);

        googleMap.setOnInfoWindowClickListener(mClusterManager);

        mClusterManager.setOnClusterClickListener(this);
        mClusterManager.setOnClusterInfoWindowClickListener(this);
        mClusterManager.setOnClusterItemClickListener(this);
        mClusterManager.setOnClusterItemInfoWindowClickListener(this);

        for (int i = 0; i < branches.length(); i++) {
            try {
                JSONObject jsonObject = branches.getJSONObject(i);
                mClusterManager.addItem(new VentureItem(jsonObject.getDouble("Latitude"), jsonObject.getDouble("Longitude"), jsonObject.getString("Name"), jsonObject.getInt("VentureId"), jsonObject.getString("Guid"), jsonObject.getInt("BranchId")));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Items are rendered only once cluster runs, after all of them have been added.
        mClusterManager.cluster();
    }

    /**
     * Reads the visible bounds and the item marker collection now, then scans them 350 ms later on
     * the thread that created the Handler. Only markers inside those bounds get a request, and
     * only when getClusterItem maps them to an item whose logo is not loaded. A marker with no
     * item behind it is skipped. An exception from one loadLogo call is printed, and the scan goes
     * on with the next marker.
     */
    public void loadVisibleLogos(final PersonRenderer personRenderer){
        final LatLngBounds visibleBounds = googleMap.getProjection().getVisibleRegion().latLngBounds;
        MarkerManager.Collection markerCollection = mClusterManager.getMarkerCollection();
        final Collection<Marker> markers = markerCollection.getMarkers();
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                for (Iterator<Marker> iterator = markers.iterator(); iterator.hasNext(); ) {
                    Marker marker = iterator.next();
                    if (visibleBounds.contains(marker.getPosition())) {
                        VentureItem ventureItem = personRenderer.getClusterItem(marker);
                        if (ventureItem != null){
                            if (!ventureItem.isLogoLoaded()) {
                            try {
                                loadLogo(ventureItem, marker);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            }
                        }
                    }
                }
            }
        }, 350);
    }

    /**
     * Fetches the item's logo through Volley. On success it draws the logo as a circle inside the
     * custom marker layout and sets that view as the marker icon. With a null marker the item is
     * taken off the cluster manager instead.
     */
    public void loadLogo(final VentureItem ventureItem, final Marker marker) {

        if (marker != null) {
            float scale = getResources().getDisplayMetrics().density;
            int desiredHeightInDP = 55;
            // Converts 55 dp to pixels with rounding: at density 2.0, 55 * 2 + 0.5 = 110.5, which
            // becomes 110.
            final int logo_height = (int) (desiredHeightInDP * scale + 0.5f);

            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The inflated view is kept by the callbacks below and rendered to a bitmap only once
            // the image arrives.
            final View marker_custom = inflater.inflate(R.layout.custom_marker_layout, null);
            final ImageView customMarkerImage = (ImageView) marker_custom.findViewById(R.id.customMarkerImage);
            final AppShared applicationContext = (AppShared) getApplicationContext();

            // The same URL that onBeforeClusterItemRendered stores on the item.
            String url_logo = AppShared.PODNIKY_LOGO_ADRESS + ventureItem.Guid + "-3.png";

            // logo_height is passed as the maximum width and 0 as the maximum height, which lets
            // Volley derive the height from the aspect ratio; the null config keeps Volley's
            // default decoding.
            ImageRequest request_logo = new ImageRequest(url_logo,
                    new Response.Listener<Bitmap>() {
                        @Override
                        public void onResponse(Bitmap bitmap) {
                            try {
                                // A marker that a later rendering removed is left alone, and its
                                // item stays unloaded for the logo pass of its new marker.
                                if (marker != null && mClusterManager.getMarkerCollection().getMarkers().contains(marker))
                                    if (bitmap != null) {
                                        try {
                                            // Passing the bitmap's own height keeps the crop at
                                            // that size, so a 300x200 logo becomes a 200x200
                                            // circle.
                                            customMarkerImage.setImageBitmap(getProfileImageBitmap(bitmap, bitmap.getHeight()));
                                            Bitmap logo = createDrawableFromView(MapsClustering3Activity.this.getResources().getDisplayMetrics(), marker_custom);
                                            // The item is marked loaded only after the icon bitmap
                                            // has been built; if any step here throws, the item is
                                            // removed from the cluster manager instead.
                                            ventureItem.markLogoLoaded();
                                            marker.setIcon(BitmapDescriptorFactory.fromBitmap(logo));
                                            Log.d("Loaded Logo",ventureItem.Name);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            mClusterManager.removeItem(ventureItem);
                                        }
                                    }
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                        }
                    },
                    logo_height,
                    0,
                    null,
                    new Response.ErrorListener() {
                        public void onErrorResponse(VolleyError error) {
                            // On a failed download a visible marker that is still on the map shows
                            // the error image. If setting that icon fails, the item is removed.
                            if (mClusterManager.getMarkerCollection().getMarkers().contains(marker) && marker.isVisible()) {
                                try {
                                    marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.image_error_white));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    mClusterManager.removeItem(ventureItem);
                                }}
                        }
                    });
            // Tagging with the marker id lets requests for a marker be found or cancelled on the
            // shared queue by that id.
            request_logo.setTag(marker.getId());
            AppShared.mRequestQueue.add(request_logo);

        }else{ // no marker for this item
            try {
                mClusterManager.removeItem(ventureItem);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Posts the location as Latitude and Longitude to the ventures service with the stored token
     * and passes the returned array to startClustering. An error body with ErrorType 1 logs the
     * user out. A missing or non-JSON body is caught, leaves error_type at -1, and causes no other
     * action.
     */
    private void loadBranches(LatLng location){
        JSONObject data = new JSONObject();
        try {
            // On a new object, accumulate simply stores each value under its key.
            data.accumulate("Latitude", location.latitude);
            data.accumulate("Longitude", location.longitude);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        AppShared application = (AppShared) getApplication();
        String Url = AppShared.VENTURES_AROUND_SERVICE;
        Token token = AppShared.token;

        Response.Listener successListener = new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                startClustering(response);
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener(){
            public void onErrorResponse(VolleyError error) {
                int error_type = -1;
                try {
                    error_type = new JSONObject(new String(error.networkResponse.data)).getInt("ErrorType");
                    if (AppShared.SHOW_LOG) Log.d("RequestError", new String(error.networkResponse.data));
                }catch (Exception e){
                    e.printStackTrace();
                }
                if (error_type == 1){
                    AppShared.logOut(getApplicationContext()); }
            }};

        // The request is built first but started only when a network is available; otherwise a
        // toast is shown and no markers load.
        JsonArrayRequestSecure request_json = new JsonArrayRequestSecure(Request.Method.POST, Url, data, token, successListener, errorListener, AppShared.mRequestQueue);

        if(isNetworkAvailable()) { //ak zariadeni je pripojene na internet
            request_json.start();

        } else{
            Toast.makeText(getApplicationContext(),R.string.text_internet_connection_not_available,Toast.LENGTH_SHORT).show();
        }
    }


    private LatLngBounds getBounds() {
        return googleMap.getProjection().getVisibleRegion().latLngBounds;
    }

    /**
     * Lays the view out over the full screen size and draws it into a bitmap of its measured size,
     * which loadLogo uses as the marker icon.
     */
    public static Bitmap createDrawableFromView( DisplayMetrics displayMetrics, View v) {
        v.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        v.measure(displayMetrics.widthPixels, displayMetrics.heightPixels);
        v.layout(0, 0, displayMetrics.widthPixels, displayMetrics.heightPixels);
        v.buildDrawingCache();
        Bitmap bitmap = Bitmap.createBitmap(v.getMeasuredWidth(), v.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        v.draw(canvas);

        return bitmap;
    }

    /**
     * Crops the centred square of the bitmap, scales it to bitmap_height pixels a side and masks
     * it to a circle. For a 100x300 image the crop starts at y = 150 - 50 = 100 and is 100x100.
     */
    public static Bitmap getProfileImageBitmap(Bitmap bitmap, int bitmap_height){
        Bitmap result;
        if (bitmap.getWidth() >= bitmap.getHeight()) {
            result = Bitmap.createBitmap(bitmap, bitmap.getWidth() / 2 - bitmap.getHeight() / 2, 0, bitmap.getHeight(), bitmap.getHeight());
        } else {
            result = Bitmap.createBitmap(bitmap, 0, bitmap.getHeight() / 2 - bitmap.getWidth() / 2, bitmap.getWidth(), bitmap.getWidth());
        }
        result = Bitmap.createScaledBitmap(result,bitmap_height,bitmap_height, false);

        Bitmap output;
        int size = bitmap_height;
        output = Bitmap.createBitmap(size,size, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(output);
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0,result.getWidth(),result.getHeight());
        final RectF rectF = new RectF(rect);
        // A corner radius of half the side turns the rounded rectangle into a circle; integer
        // division drops half a pixel for odd sizes, so 101 gives 50.
        final float roundPx = size/2;

        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(0xFF424242);
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

        // SRC_IN keeps the logo only where the grey circle was drawn, which leaves the corners
        // transparent.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(result, rect, rect, paint);

        return output;
    }

    /**
     * Sets a default centre, builds the map and, only if a map exists, asks for branches around
     * location. createMapView has just started connecting the location client, so location is
     * still the default unless the client already reports itself connected.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps);
        double lat = 48.738867;
        double lngt = 19.224980;
        location = new LatLng(lat, lngt);

        createMapView();

        if (googleMap != null){
            if (mLocationClient.isConnected()){
                if (mLocationClient.getLastLocation() != null) {
                    double zlat = mLocationClient.getLastLocation().getLatitude();
                    double zlngt = mLocationClient.getLastLocation().getLongitude();
                    location = new LatLng(zlat, zlngt);
                }
            }else{
                mLocationClient.connect();
            }
        }

        // Without a map there is nothing to show the branches on.
        if (googleMap != null) {
        loadBranches(location);
    }
    }

    /**
     * Renders venture markers with a default image and cluster markers titled
     * with the names of the ventures they contain.
     */
    private class PersonRenderer extends DefaultClusterRenderer<VentureItem> {
        /**
         * A single ImageView is reused for every marker to turn the default drawable into a
         * bitmap.
         */
        private final ImageView imageView;

        public PersonRenderer() {
            super(getApplicationContext(), googleMap, mClusterManager);
            imageView = new ImageView(getApplicationContext());
        }

        @Override
        protected void onBeforeClusterItemRendered(VentureItem venture, MarkerOptions markerOptions) {

            AppShared applicationContext = (AppShared) getApplicationContext();
            String url_logo = AppShared.PODNIKY_LOGO_ADRESS + venture.Guid + "-3.png";
            venture.setUrl(url_logo);
            markerOptions.title(venture.Name);

            // Every item marker starts with the default image; loadLogo swaps in the logo later.
            imageView.setImageResource(R.drawable.image_default_white);
            if (imageView.getDrawable() != null) {
                // The cast assumes the resource decodes to a BitmapDrawable.
                markerOptions.icon(BitmapDescriptorFactory.fromBitmap((((BitmapDrawable) imageView.getDrawable()).getBitmap())));
            }

        }

        @Override
        protected boolean shouldRenderAsCluster(Cluster cluster) {
            // Render clusters that have more than one item.
            return cluster.getSize() > 1;
        }

        @Override
        protected void onClusterRendered(Cluster cluster, Marker marker) {
            // Names are joined with no separator, so items named A and B give the title AB.
            Collection<VentureItem> ventureItems = cluster.getItems();
            String firmy = "";
            for (Iterator<VentureItem> iterator = ventureItems.iterator(); iterator.hasNext(); ) {
                VentureItem ventureItem = iterator.next();
                firmy += ventureItem.Name;
            }
            marker.setTitle(firmy);
        }

        @Override
        protected void onClusterItemRendered(VentureItem ventureItem, Marker marker) {
            // A freshly rendered marker carries the default icon from onBeforeClusterItemRendered,
            // so logoRemoved is called on its item, and the next loadVisibleLogos pass can request
            // the logo for this marker.
            ventureItem.logoRemoved();
        }
    }

}

/*
 * Shows one venture's branches on a Google map, grouping nearby branch markers into clusters and
 * replacing each visible marker's placeholder icon with the venture's round-cropped logo. onCreate
 * creates the map, then passes the venture JSON from the intent to loadBranches, which sets the
 * title, picks the camera move to run once the map loads, and hands the usable branches to
 * startClustering. After each camera change or map load, loadVisibleLogos waits briefly, then
 * gives every marker inside the visible region its logo, either from the bitmap cache or through a
 * network request. Above a zoom threshold it also pushes apart markers that sit on top of each
 * other. The renderer marks an item as unloaded whenever a new marker is drawn for it, so the next
 * logo pass puts the logo on that marker.
 */
package sk.obvatra.zonecode;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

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
import com.google.maps.android.MarkerManager;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.algo.CustomNonHierarchicalDistanceBasedAlgorithm;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives location-client callbacks and the four cluster click callbacks. Both click handlers
 * that return a value return false, which leaves the map's default marker-click handling in place.
 */
public class PodnikyMapaClusteringActivity extends BaseActivity implements
        GooglePlayServicesClient.ConnectionCallbacks,
        GooglePlayServicesClient.OnConnectionFailedListener,
        ClusterManager.OnClusterClickListener<VentureItem>,
        ClusterManager.OnClusterInfoWindowClickListener<VentureItem>,
        ClusterManager.OnClusterItemClickListener<VentureItem>,
        ClusterManager.OnClusterItemInfoWindowClickListener<VentureItem>
{
    /**
     * Raw venture JSON from the "VentureJSON" intent extra, parsed once by loadBranches; it must
     * hold Name, Guid and a Branches array.
     */
    private String VentureJSON;
    private String VentureLogoURL;
    /**
     * Holds finished marker icons keyed by logo URL. It is created in onCreate and first read
     * inside the delayed logo pass or a network response.
     */
    private BitmapLruCache cache;
    GoogleMap googleMap;
    private LatLng location;
    /**
     * Last camera zoom, written by the clustering camera listener and compared with
     * movingIconsZoomLevel by both the renderer and the logo pass; its start value of 0 means
     * clusters form normally until the camera first reports.
     */
    private float zoomLevel = 0f;
    private ClusterManager<VentureItem> mClusterManager;
    /**
     * In degrees, this is both the tolerance for two markers counting as one spot and the step by
     * which an overlapping marker is moved; 0.0001 degree of latitude is about 11 m.
     */
    private double moveIconDistance = 0.0001;
    /**
     * Above this zoom the renderer never forms clusters and overlapping markers are spread apart;
     * at exactly 18 clustering still applies.
     */
    private float movingIconsZoomLevel = 18f;
    ImageView podnikyMapaTopLogo;
    TextView podnikyMapaTopTitle;
    /**
     * Camera move chosen by loadBranches and run from the map-loaded callback set in
     * startClustering, so it must be assigned before startClustering, which loadBranches does.
     */
    private GoogleMap.OnMapLoadedCallback mapLoadedCallbackMine;
    /**
     * Request tag whose queued Volley requests are cancelled in onStop.
     */
    public final String TAG = getClass().getSimpleName();
    /**
     * Serves only the header logo in onResume; as a field initializer it runs at construction, so
     * the shared request queue and logo cache must exist by then.
     */
    private ImageLoader mImageLoader = new ImageLoader(AppShared.mRequestQueue,
            AppShared.mMemoryCacheLogos);

    /**
     * Builds a Volley listener that fills the view with the loaded bitmap cropped to a circle at
     * its own height. A zero resource id for default or error leaves the view unchanged in that
     * case.
     */
    public static ImageLoader.ImageListener getImageListener(final ImageView view, final int defaultImageResId,
                                                             final int errorImageResId) {
        return new ImageLoader.ImageListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (errorImageResId != 0) {
                    view.setImageResource(errorImageResId);
                }
            }

            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                // Volley's ImageLoader can answer at once with a null bitmap while a network load
                // is pending, which shows the default image until a second call brings the bitmap.
                if (response.getBitmap() != null) {
                    view.setImageBitmap(getProfileImageBitmap(response.getBitmap(), response.getBitmap().getHeight()));
                }
                else if (defaultImageResId != 0) {
                    view.setImageResource(defaultImageResId);
                }
            }
        };
    }

    //implementations for location
    private LocationClient mLocationClient;
    @Override
    public void onConnected(Bundle bundle) {
        if (googleMap != null){
            if (mLocationClient.getLastLocation() != null){
            }
        }
    }

    @Override
    public void onDisconnected() {
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult){
    }

    //implementations for clustering
    @Override
    public boolean onClusterClick(Cluster<VentureItem> cluster) {
        // Returning false lets the map handle the click in its default way instead of consuming it
        // here.
        return false;
    }

    @Override
    public void onClusterInfoWindowClick(Cluster<VentureItem> cluster) {
    }

    @Override
    public boolean onClusterItemClick(VentureItem item) {
        return false;
    }

    @Override
    public void onClusterItemInfoWindowClick(VentureItem item) {
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The client exists only if createMapView got past map creation, hence the null check.
        if (mLocationClient != null) {
            mLocationClient.disconnect();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The header logo is reloaded on every resume; podnikyMapaTopLogo is already bound because
        // onCreate runs first.
        VentureLogoURL = getIntent().getStringExtra("VentureLogoURL");
        String url_logo = VentureLogoURL;
        mImageLoader.get(url_logo, PodnikyMapaClusteringActivity.getImageListener(podnikyMapaTopLogo, R.drawable.image_default, R.drawable.image_error));
    }

    private void createMapView(){
        /**
         * Catch the null pointer exception that
         * may be thrown when initialising the map
         */
        try {
            // Only the first call builds the map and location client; later calls keep the
            // existing ones.
            if(null ==  googleMap){
                // If getMap returns null, the next line throws the NullPointerException handled in
                // the catch below.
                googleMap = ((MapFragment) getFragmentManager().findFragmentById(R.id.mapView)).getMap();
                googleMap.setMyLocationEnabled(true);
                // The activity serves as both connection and failure listener for the client.
                mLocationClient = new LocationClient(this, this, this);
                if (!mLocationClient.isConnected()){
                    mLocationClient.connect();
                }

                // This listener only logs; startClustering later replaces it, since the map keeps
                // a single camera-change listener.
                googleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                    @Override
                    public void onCameraChange(CameraPosition cameraPosition) {
                        if (AppShared.SHOW_LOG)
                        Log.d("CameraPosition", "Location: " +
                                cameraPosition.toString() +
                                " zoom: " +
                                cameraPosition.zoom +
                                " bearing: " + cameraPosition.bearing);
                        if (AppShared.SHOW_LOG)
                        Log.d("visible area: ", "far left: " + googleMap.getProjection().getVisibleRegion().farLeft
                        + " farRight: " + googleMap.getProjection().getVisibleRegion().farRight
                        + " near Left: " + googleMap.getProjection().getVisibleRegion().nearLeft +
                        " nearRight: " + googleMap.getProjection().getVisibleRegion().nearRight);

                    }
                });

                /**
                 * If the map is still null after attempted initialisation,
                 * show an error to the user
                 */
                if(null != googleMap) {
                }else{
                    // Show error because map isn't loaded.
                    Toast.makeText(getApplicationContext(), "Error creating map",
                            Toast.LENGTH_SHORT).show();
                }
            }

        } catch (NullPointerException exception){
            // A null map fails before the check above, so the error is shown here.
            Toast.makeText(getApplicationContext(), "Error creating map",
                    Toast.LENGTH_SHORT).show();
            if (AppShared.SHOW_LOG)
            Log.e("mapApp", exception.toString());
        }

    }

    //methods for clustering
    private void startClustering(JSONArray branches){
        // Removes any markers already drawn before a new cluster manager takes over the map.
        googleMap.clear();
        // The manager must exist before PersonRenderer is built, because the renderer's
        // constructor passes mClusterManager and googleMap to its superclass.
        mClusterManager = new ClusterManager<VentureItem>(this, googleMap);
        mClusterManager.setAlgorithm(new CustomNonHierarchicalDistanceBasedAlgorithm<VentureItem>());
        final PersonRenderer personRenderer = new PersonRenderer();
        mClusterManager.setRenderer(personRenderer);

        // On every camera move, the manager re-clusters, the zoom is recorded for the renderer and
        // the overlap check, and a logo pass is scheduled.
        GoogleMap.OnCameraChangeListener cameraChangeListener = new GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {
                mClusterManager.onCameraChange(cameraPosition);
                zoomLevel = cameraPosition.zoom;
                loadVisibleLogos(personRenderer);
                if (AppShared.SHOW_LOG)
                Log.d("camera changed", "now");
            }
        };

        // Runs the camera move chosen in loadBranches, then a first logo pass;
        // mapLoadedCallbackMine must be non-null here.
        GoogleMap.OnMapLoadedCallback onMapLoadedCallback = new GoogleMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                mapLoadedCallbackMine.onMapLoaded();
                loadVisibleLogos(personRenderer);
            }
        };

        GoogleMap.OnMapClickListener onMapClickListener = new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {

            }
        };

        googleMap.setOnCameraChangeListener(cameraChangeListener);
        googleMap.setOnMapLoadedCallback(onMapLoadedCallback);
        googleMap.setOnMapClickListener(onMapClickListener);

        // Marker and info-window clicks go to the ClusterManager, which routes them to the four
        // callbacks registered below.
        googleMap.setOnMarkerClickListener(mClusterManager);
        googleMap.setOnInfoWindowClickListener(mClusterManager);
        mClusterManager.setOnClusterClickListener(this);
        mClusterManager.setOnClusterInfoWindowClickListener(this);
        mClusterManager.setOnClusterItemClickListener(this);
        mClusterManager.setOnClusterItemInfoWindowClickListener(this);


        // Create the List of items with location.
        for (int i = 0; i < branches.length(); i++){
            try {
                // Each branch must carry Latitude, Longitude, Name, VentureId, Guid and BranchId.
                // A branch missing any of them only prints a stack trace and is left off the map,
                // while the loop goes on.
                JSONObject jsonObject = branches.getJSONObject(i);
                // BranchId was stored as a string in loadBranches; getInt parses numeric strings,
                // so "Id": 7 stored as "7" yields 7 here.
                mClusterManager.addItem(new VentureItem(jsonObject.getDouble("Latitude"),
                        jsonObject.getDouble("Longitude"),
                        jsonObject.getString("Name"),
                        jsonObject.getInt("VentureId"),
                        jsonObject.getString("Guid"),
                        jsonObject.getInt("BranchId")));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Starts the first clustering and rendering of all added items.
        mClusterManager.cluster();
    }

    public void loadVisibleLogos(final PersonRenderer personRenderer) {
        // The visible bounds and marker collection are captured now, while the scan below runs 350
        // ms later on the thread that called this, which for map callbacks is the main thread.
        final LatLngBounds visibleBounds = googleMap.getProjection().getVisibleRegion().latLngBounds;
        final MarkerManager.Collection markerCollection = mClusterManager.getMarkerCollection();
        final Collection<Marker> markers = markerCollection.getMarkers();
        final List<Marker> markersList = new ArrayList<>();

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                for (Marker marker:markers) {
                    if (visibleBounds.contains(marker.getPosition())){
                        markersList.add(marker);
                        // Maps the marker back to its item; cluster markers give null and keep
                        // their cluster icons.
                        final VentureItem ventureItem = personRenderer.getClusterItem(marker);
                        if (ventureItem != null && !ventureItem.isLogoLoaded()){
                            // Every item gets its Guid from the venture object in loadBranches, so
                            // all branch markers share one URL. Once one logo is cached, every
                            // later pass uses the cache branch.
                            final String url = AppShared.PODNIKY_LOGO_ADRESS + ventureItem.Guid + "-3.png";
                            if (cache.getBitmap(url) == null){
                                try {
                                    if (AppShared.SHOW_LOG)
                                    Log.d("loading image", "from network " + ventureItem.Name);
                                    loadLogo(ventureItem, marker);
                                } catch (Exception e){
                                    e.printStackTrace();
                                }
                            } else {
                                if (AppShared.SHOW_LOG)
                                Log.d("loading image", "from cache " + ventureItem.Name);
                                // The cached bitmap is the fully composed marker view built in
                                // loadLogo, so it can be used as the icon directly.
                                marker.setIcon(BitmapDescriptorFactory.fromBitmap(cache.getBitmap(url)));
                                ventureItem.markLogoLoaded();
                            }
                        }
                    }
                }

                // moving icons, so they are not overlapped
                if (zoomLevel > movingIconsZoomLevel){
                    moveMarkerIfTooClose(markersList);
                }

            }
        }, 350);


    }

    public void moveMarkerIfTooClose(List<Marker> markers) {
        // Markers are placed one at a time, and each is checked against those placed before it.
        // Only the Marker moves; the VentureItem keeps its coordinates.
        List<Marker> newMarkers = new ArrayList<>();
        for (int i = 0; i < markers.size(); i++) {
            Marker marker = markers.get(i);
            for (int j = 0; j < newMarkers.size(); j++) {
                if (theseMarkersAreAtSameLocation(marker, newMarkers.get(j))) {
                    // First try: move diagonally by +d in both axes. With d = 0.0001, a marker at
                    // (a, b) goes to (a+d, b+d).
                    LatLng newPosition = new LatLng(marker.getPosition().latitude + moveIconDistance, marker.getPosition().longitude + moveIconDistance);
                    marker.setPosition(newPosition);
                    for (int k = 0; k < newMarkers.size(); k++) {
                        if (theseMarkersAreAtSameLocation(marker, newMarkers.get(k))) {
                            // Still overlapping, so the marker drops 2d in latitude to (a-d, b+d).
                            newPosition = new LatLng(marker.getPosition().latitude - 2 * moveIconDistance, marker.getPosition().longitude);
                            marker.setPosition(newPosition);
                            for (int l = 0; l < newMarkers.size(); l++) {
                                if (theseMarkersAreAtSameLocation(marker, newMarkers.get(l))) {
                                    // Next it moves to (a-d, b-d), and in the loop below to (a+d,
                                    // b-d), so the four corners around the start point are tried
                                    // in turn.
                                    newPosition = new LatLng(marker.getPosition().latitude, marker.getPosition().longitude - 2 * moveIconDistance);
                                    marker.setPosition(newPosition);
                                }
                            }
                            for (int m = 0; m < newMarkers.size(); m++) {
                                if (theseMarkersAreAtSameLocation(marker, newMarkers.get(m))) {
                                    newPosition = new LatLng(marker.getPosition().latitude + 2 * moveIconDistance, marker.getPosition().longitude);
                                    marker.setPosition(newPosition);
                                }
                            }
                        }

                    }
                }
            }
            newMarkers.add(marker);
        }
    }

    public boolean theseMarkersAreAtSameLocation(Marker first, Marker second){
        double latDiff = first.getPosition().latitude - second.getPosition().latitude;
        latDiff = Math.abs(latDiff);
        double longDiff = first.getPosition().longitude - second.getPosition().longitude;
        longDiff = Math.abs(longDiff);
        // Both differences must be strictly below d. Markers 0.00005 apart in each axis count as
        // the same spot, but markers exactly 0.0001 apart do not.
        return latDiff < moveIconDistance && longDiff < moveIconDistance;
    }

    public boolean isAnyMarkerInTheseBounds(List<Marker> markers, LatLngBounds latLngBounds, Marker excluded){
        // Compares by equals and scans the whole list without stopping at the first hit, returning
        // true if any non-excluded marker lies within the bounds.
        boolean answer = false;
        for (int i = 0; i < markers.size(); i++) {
            if (!markers.get(i).equals(excluded) && latLngBounds.contains(markers.get(i).getPosition())){
                answer = true;
            }
        }
        return answer;
    }

    public void loadLogo(final VentureItem ventureItem, final Marker marker){
        if (marker != null){
            // prepare logo icon
            float scale = getResources().getDisplayMetrics().density;
            int desiredHeightInDP = 55;
            // Converts 55 dp to pixels with rounding; at density 2.0 that is 110.5, giving 110.
            int logo_height = (int) (desiredHeightInDP*scale + 0.5f);

            // START of marker stuff
            LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Each request inflates its own marker view, so concurrent loads never share an
            // ImageView.
            final View marker_custom = inflater.inflate(R.layout.custom_marker_layout, null);
            final ImageView customMarkerImage = (ImageView) marker_custom.findViewById(R.id.customMarkerImage);
            final String url_logo = AppShared.PODNIKY_LOGO_ADRESS + ventureItem.Guid + "-3.png";

            // Volley decodes to at most logo_height pixels high; a max width of 0 lets the width
            // follow the aspect ratio, and a null config uses the default decode config.
            final ImageRequest request_logo = new ImageRequest(url_logo,
                    new Response.Listener<Bitmap>(){
                        @Override
                        public void onResponse(Bitmap response) {
                            try {
                                // A marker that a later rendering removed is left alone, and its
                                // item stays unloaded for the logo pass of its new marker.
                                if (marker != null && response != null && mClusterManager.getMarkerCollection().getMarkers().contains(marker)){
                                    try {
                                        // The logo is cropped to a circle at its decoded height,
                                        // put in the layout, and the whole view is rendered into
                                        // the icon bitmap that is also cached.
                                        customMarkerImage.setImageBitmap(getProfileImageBitmap(response, response.getHeight()));
                                        Bitmap logo = createDrawableFromView(getResources().getDisplayMetrics(), marker_custom);
                                        ventureItem.markLogoLoaded();
                                        marker.setIcon(BitmapDescriptorFactory.fromBitmap(logo));
                                        cache.putBitmap(url_logo, logo);
                                    } catch (Exception e){
                                        e.printStackTrace();
                                        // If building or setting the icon fails, the branch is
                                        // removed from the cluster manager and so disappears from
                                        // the map.
                                        mClusterManager.removeItem(ventureItem);
                                    }
                                }
                            } catch (Exception e){
                                e.printStackTrace();
                            }



                        }
                    }, logo_height, 0, null,
                    new Response.ErrorListener() {
                        public void onErrorResponse(VolleyError error) {
                            // The error icon is set only on a marker still on the map and shown; a
                            // failure for another marker changes nothing.
                            if (mClusterManager.getMarkerCollection().getMarkers().contains(marker) && marker.isVisible())
                            {
                                try {
                                    marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.image_error_white));
                                } catch (Exception e){
                                    e.printStackTrace();
                                    mClusterManager.removeItem(ventureItem);
                                }
                            }
                        }
                    }
            );
            // The request is tagged with the marker id and goes to the app-wide queue.
            request_logo.setTag(marker.getId());
            AppShared.mRequestQueue.add(request_logo);

            //END of marker stuff
        } else {
            try{
                // Without a marker there is nothing to draw on, so the item is dropped from
                // clustering.
                mClusterManager.removeItem(ventureItem);
            } catch (Exception e){
                e.printStackTrace();
            }

        }




    }

    // MAP METHODS ----------------------------------------------------------------------------
    private void loadBranches(String json){
        // Expects an object with Name, Guid and Branches, where each branch has Id, Latitude,
        // Longitude and Name.
        Log.d("JSON got", json);
        try {
            JSONObject jsonObject = new JSONObject(json);
            // Parsing the array's text gives a separate copy, so the fields added below do not
            // change jsonObject.
            final JSONArray jsonArray = new JSONArray(jsonObject.getJSONArray("Branches").toString());
            JSONArray arrayToSend = new JSONArray();
            podnikyMapaTopTitle.setText(jsonObject.getString("Name"));
            Log.d("VentureName", jsonObject.getString("Name"));
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            for (int i = 0; i < jsonArray.length(); i++){
                JSONObject branch = jsonArray.getJSONObject(i);
                //here add Guid
                branch.accumulate("Guid", jsonObject.getString("Guid"));
                branch.accumulate("BranchId", branch.getString("Id"));
                //add branches in this loop, so there are not included failed items
                try {
                    // Only branches whose coordinates parse enter the camera bounds and the list
                    // sent to startClustering.
                    builder.include(new LatLng(branch.getDouble("Latitude"), branch.getDouble("Longitude")));
                    arrayToSend.put(branch);
                } catch (Exception e){
                    if (AppShared.SHOW_LOG)
                    Log.d("NonExisting Branch", branch.getString("Name"));
                    e.printStackTrace();
                }
            }
            // LatLngBounds.Builder.build throws if no point was included. The outer catch then
            // skips clustering and the camera move, leaving the map empty.
            final LatLngBounds bounds = builder.build();
            final JSONObject location = jsonArray.getJSONObject(0);




            // This counts branches before filtering, so exactly one raw branch zooms to level 14
            // on that branch. Two branches with one invalid still take the bounds path.
            if (jsonArray.length() < 2 && jsonArray.length() > 0){
                mapLoadedCallbackMine = new GoogleMap.OnMapLoadedCallback() {
                    @Override
                    public void onMapLoaded() {
                        CameraUpdate cu = null;
                        try {
                            cu = CameraUpdateFactory.newLatLngZoom(new LatLng(location.getDouble("Latitude"), location.getDouble("Longitude")), 14);
                            googleMap.animateCamera(cu);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                };
            } else {
                mapLoadedCallbackMine = new GoogleMap.OnMapLoadedCallback() {
                    @Override
                    public void onMapLoaded() {
                        int padding = 100;
                        // The map has its size by the time onMapLoaded runs, which newLatLngBounds
                        // with padding needs; 100 px of padding keeps edge markers off the border.
                        CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);
                        googleMap.animateCamera(cu);
                    }
                };
            }
            startClustering(arrayToSend);
        } catch (Exception e){
            // Any parse or view failure here leaves the map without clustering or a camera move.
            e.printStackTrace();
        }
    }

    // converting view to bitmap
    public static Bitmap createDrawableFromView(DisplayMetrics dm, View v) {
        v.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Screen sizes are passed as raw measure specs; a plain pixel count carries the
        // UNSPECIFIED mode bits, so the wrap-content layout takes its natural size.
        v.measure(dm.widthPixels, dm.heightPixels);
        v.layout(0, 0, dm.widthPixels, dm.heightPixels);
        v.buildDrawingCache();
        // The bitmap matches the measured size, so the icon is exactly as big as the layout wants.
        Bitmap bitmap = Bitmap.createBitmap(v.getMeasuredWidth(), v.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        v.draw(canvas);

        return bitmap;
    }

    public static Bitmap getProfileImageBitmap(Bitmap bitmap, int desired){
        Bitmap cropBitmap;
        // Crops a centred square on the shorter side. For a 200x100 image, x = 100 - 50 = 50 gives
        // a 100x100 square, which is then scaled to desired on each side.
        if(bitmap.getWidth() >= bitmap.getHeight()){
            cropBitmap = Bitmap.createBitmap(
                    bitmap,
                    bitmap.getWidth()/2 - bitmap.getHeight()/2,
                    0,
                    bitmap.getHeight(),
                    bitmap.getHeight());
        }else{
            cropBitmap = Bitmap.createBitmap(
                    bitmap,
                    0,
                    bitmap.getHeight()/2 - bitmap.getWidth()/2,
                    bitmap.getWidth(),
                    bitmap.getWidth());
        }
        bitmap = cropBitmap;
        bitmap = Bitmap.createScaledBitmap(bitmap, desired, desired, false);
        Bitmap output = Bitmap.createBitmap(desired,
                desired, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        final int color = 0xff424242;
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        final RectF rectF = new RectF(rect);
        // Integer division sets the corner radius; for desired 110 it is 55, so the rounded
        // rectangle is a full circle.
        final float roundPx = desired/2;
        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
        // SRC_IN keeps the logo only where the circle was painted, leaving the corners
        // transparent.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return output;
    }
    // ACTIVITY

    @Override
    protected void onStop() {
        super.onStop();
        // Cancels queued Volley requests tagged with TAG when the activity stops.
        AppShared.mRequestQueue.cancelAll(TAG);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_podniky_mapa);

        VentureJSON = getIntent().getStringExtra("VentureJSON");
        VentureLogoURL = getIntent().getStringExtra("VentureLogoURL");
        double lat = 48.738867;
        double lngt = 19.224980;
        location = new LatLng(lat, lngt);
        // The map must exist before loadBranches, because startClustering draws on googleMap.
        createMapView();
        if (googleMap != null){
            if (!mLocationClient.isConnected()){
                mLocationClient.connect();
            }
        }
        // Views are bound before loadBranches, which writes the venture name into the title.
        podnikyMapaTopLogo = (ImageView) findViewById(R.id.podnikyMapaTopLogo);
        podnikyMapaTopTitle = (TextView) findViewById(R.id.podnikyMapaTopTitle);
        loadBranches(VentureJSON);


        final int maxMemory = (int) Runtime.getRuntime().maxMemory();

        // One eighth of maxMemory, for example 268435456 gives 33554432, counted in the units
        // BitmapLruCache uses for its entries.
        final int maxSize = maxMemory / 8;

        cache = new BitmapLruCache(maxSize);

        // ACTION BAR ---------------------------------------------------------
        final ActionBar mActionBar = getActionBar();
        // Looks up the platform action bar title view by name; a result of 0 means it is absent
        // and recolouring is skipped.
        int actionBarTitleId = Resources.getSystem().getIdentifier("action_bar_title", "id", "android");

        //make title to white
        if (actionBarTitleId > 0) {
            TextView title = (TextView) findViewById(actionBarTitleId);
            if (title != null) {
                title.setTextColor(Color.WHITE);
            }
        }

        // Enables the Up affordance that onOptionsItemSelected turns into finish().
        mActionBar.setDisplayHomeAsUpEnabled(true);
        mActionBar.setHomeButtonEnabled(true);


        mActionBar.setDisplayShowHomeEnabled(true);
        mActionBar.setDisplayShowTitleEnabled(true);
        mActionBar.setDisplayUseLogoEnabled(true);
        // These later calls win, so neither the logo nor the home icon is shown.
        mActionBar.setDisplayUseLogoEnabled(false);
        mActionBar.setDisplayShowHomeEnabled(false);

        statusCheck();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        switch (item.getItemId())
        {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // Home closes the activity, and every item, home included, is still passed on to
                // the superclass.
                finish();
                break;
            default:
        }

        return super.onOptionsItemSelected(item);
    }

    // asks the user to enable GPS when it is turned off
    public void statusCheck() {
        final LocationManager manager = (LocationManager) getSystemService( Context.LOCATION_SERVICE );

        // Only the GPS provider is checked; other location providers are not consulted.
        if ( !manager.isProviderEnabled( LocationManager.GPS_PROVIDER ) ) {
            buildAlertMessageNoGps();
        }
    }

    private void buildAlertMessageNoGps() {
        // The dialog cannot be dismissed by back or outside touch. Yes opens the system location
        // settings, and No calls cancel only when the map exists.
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getResources().getString(R.string.gps_disabled))
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                })
                .setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        if (googleMap != null){
                            dialog.cancel();
                        }
                    }
                });
        final AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Draws single items with a white placeholder icon, stops clustering above the zoom threshold,
     * and marks items unloaded when their markers are drawn.
     */
    private class PersonRenderer extends DefaultClusterRenderer<VentureItem> {

        private final ImageView imageView;

        /**
         * Reads the outer googleMap and mClusterManager, so it may only be constructed after both
         * are set, as startClustering does.
         */
        public PersonRenderer() {
            super(getApplicationContext(), googleMap, mClusterManager);
            imageView = new ImageView(getApplicationContext());
        }


        @Override
        protected void onBeforeClusterItemRendered(VentureItem ventureItem, MarkerOptions markerOptions) {
            // Stores the logo URL on the item and gives its marker the branch name as title.
            final String url_logo = AppShared.PODNIKY_LOGO_ADRESS + ventureItem.Guid + "-3.png";
            ventureItem.setUrl(url_logo);
            markerOptions.title(ventureItem.Name);
            // One shared ImageView turns the placeholder resource into a bitmap; the cast assumes
            // the drawable is a BitmapDrawable.
            imageView.setImageResource(R.drawable.image_default_white);
            if (imageView.getDrawable() != null){
                markerOptions.icon(BitmapDescriptorFactory.fromBitmap(((BitmapDrawable) imageView.getDrawable()).getBitmap()));
            }
        }

        @Override
        protected boolean shouldRenderAsCluster(Cluster cluster) {
            // At zoom 18.5 nothing clusters, so every item gets its own marker. At zoom 12 any
            // group of two or more items is drawn as one cluster marker.
            if (zoomLevel > movingIconsZoomLevel)
                return false;
            else
                return cluster.getSize() > 1;
        }

        @Override
        protected void onClusterRendered(Cluster cluster, Marker marker) {
            // nothing here
        }

        @Override
        protected void onClusterItemRendered(VentureItem ventureItem, Marker marker) {
            // Each rendering gives the item a new marker, so clearing the flag lets the next logo
            // pass put the logo on it.
            ventureItem.logoRemoved();
        }


    }




}

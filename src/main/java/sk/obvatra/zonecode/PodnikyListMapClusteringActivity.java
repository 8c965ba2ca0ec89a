/*
 * Shows business branches on a Google map, grouped into clusters, and loads each visible branch's
 * logo as a round marker icon. onCreate builds the map, asks the location client for a position
 * and posts the branch list request. The reply goes to setBoundsToMap, which keeps branches that
 * have coordinates, prepares the camera move for when the map finishes loading, and passes them to
 * startClustering. Every camera change reclusters the map and, 350 ms later, runs
 * loadVisibleLogos. That method fills markers from the bitmap cache or through loadLogo over the
 * network, and past zoom 18 it nudges overlapping markers apart. Tapping a single branch marker
 * and then its info window opens PodnikyDetailActivity for that venture.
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

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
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
 * Receives the location client callbacks and all four cluster click callbacks itself;
 * startClustering registers it with the cluster manager.
 */
public class PodnikyListMapClusteringActivity extends BaseActivity implements GooglePlayServicesClient.ConnectionCallbacks,
        GooglePlayServicesClient.OnConnectionFailedListener,
        ClusterManager.OnClusterClickListener<VentureItem>,
        ClusterManager.OnClusterInfoWindowClickListener<VentureItem>,
        ClusterManager.OnClusterItemClickListener<VentureItem>,
        ClusterManager.OnClusterItemInfoWindowClickListener<VentureItem>{

    /**
     * Starting point set in onCreate, replaced by the last known position once the location client
     * has one.
     */
    private LatLng location;
    GoogleMap googleMap;
    private ClusterManager<VentureItem> mClusterManager;
    /**
     * Latest camera zoom, written by the clustering camera listener and read by
     * shouldRenderAsCluster and loadVisibleLogos. It stays 0 until the first camera change after
     * startClustering.
     */
    private float zoomLevel = 0;
    /**
     * In degrees. Used both as the overlap threshold in theseMarkersAreAtSameLocation and as the
     * step by which moveMarkerIfTooClose shifts a marker.
     */
    private double moveIconDistance = 0.0001;
    /**
     * Above this zoom no clusters are drawn and overlapping markers are spread apart; at exactly
     * 18, clustering still applies.
     */
    private float movingIconsZoomLevel = 18;
    private LocationClient mLocationClient;
    public final String TAG = this.getClass().getSimpleName();
    /**
     * Camera move chosen by setBoundsToMap. The map-loaded callback that startClustering registers
     * calls it, so it must be assigned before startClustering runs.
     */
    private GoogleMap.OnMapLoadedCallback mapLoadedCallbackMine;
    /**
     * Keyed by logo URL, it holds finished round marker bitmaps, so a re-rendered marker can take
     * its icon without a new request.
     */
    private BitmapLruCache cache;

    @Override
    public void onConnected(Bundle bundle) {
        // getLastLocation can be null before any fix, so the camera only moves when a position
        // exists. It uses zoom 13 here, against 7 for the starting view.
        if (googleMap != null && mLocationClient.getLastLocation() != null) {
            double zlat = mLocationClient.getLastLocation().getLatitude();
            double zlngt = mLocationClient.getLastLocation().getLongitude();
            location = new LatLng(zlat, zlngt);
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(location, 13));
        }
    }

    @Override
    public void onDisconnected() {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    @Override
    public boolean onClusterClick(Cluster<VentureItem> cluster) {
        // An earlier item click bound the info window to that item; a cluster's goes back to
        // mClusterManager.
        googleMap.setOnInfoWindowClickListener(mClusterManager);
        // Returning false lets the map's own marker click handling run after this.
        return false;
    }

    @Override
    public void onClusterInfoWindowClick(Cluster<VentureItem> cluster) {

    }

    @Override
    public boolean onClusterItemClick(final VentureItem ventureItem) {

        // Replaces the map-wide info window listener, which startClustering set to
        // mClusterManager, with one bound to the item just tapped. Until a cluster is tapped, a tap
        // on any info window opens that item's detail screen.
        googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
                Intent intent = new Intent(PodnikyListMapClusteringActivity.this, PodnikyDetailActivity.class);
                if (AppShared.SHOW_LOG) Log.d("VentureId", String.valueOf(ventureItem.VentureId));
                intent.putExtra("VentureId", ventureItem.VentureId);
                AppShared.ventureId = ventureItem.VentureId;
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
            // Releases the location client connection while the activity is paused.
            mLocationClient.disconnect();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Function to load map. If map is not created it will create it for you
     * */
    private void createMapView() {

        try {

            // Builds the map only once; later calls keep the existing one.
            if (null == googleMap) {
                googleMap = ((MapFragment) getFragmentManager().findFragmentById(R.id.mapView))
                        .getMap();

                googleMap.setMyLocationEnabled(true);
                double lat = 48.738867;
                double lngt = 19.22498;

                // Opens on a fixed point at zoom 7 until a real position is known; onConnected
                // later moves to that position at zoom 13.
                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lngt), 7));

                // The activity serves as both the connection and the failure callback. A freshly
                // built client is not yet connected, so connect() is the branch that normally
                // runs, and the camera move then happens in onConnected.
                mLocationClient = new LocationClient(this, this, this);
                if (mLocationClient.isConnected()) {
                    googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(
                            mLocationClient.getLastLocation().getLatitude(), mLocationClient.getLastLocation().getLongitude()), 13));
                } else {
                    mLocationClient.connect();
                }

                // Logging only; startClustering replaces this listener once branches arrive.
                googleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                    @Override
                    public void onCameraChange(CameraPosition cameraPosition) {
                        if (AppShared.SHOW_LOG) Log.d("CameraPosition", "Location: " + cameraPosition.toString() + " zoom: " + cameraPosition.zoom + " bearing: " + cameraPosition.bearing);
                        if (AppShared.SHOW_LOG) Log.d("visible area: ", "far left: " + googleMap.getProjection().getVisibleRegion().farLeft + " farRight: "
                                                        + googleMap.getProjection().getVisibleRegion().farRight + " near Left: " + googleMap.getProjection().getVisibleRegion().nearLeft + " nearRight: " +
                                                        googleMap.getProjection().getVisibleRegion().nearRight);
                    }
                });

                // Check if we were successful in obtaining the map.
                if (googleMap == null) {
                    Toast.makeText(getApplicationContext(),
                            "Error creating map", Toast.LENGTH_SHORT).show();
                }
            }
        } catch (NullPointerException exception) {
            // A null map fails before the check above, so the error is shown here.
            Toast.makeText(getApplicationContext(),
                    "Error creating map", Toast.LENGTH_SHORT).show();
            if (AppShared.SHOW_LOG) Log.e("mapApp", exception.toString());
        }
    }

    private void startClustering(JSONArray branches) {

        // Removes markers left from an earlier call before a new cluster manager takes over the
        // map.
        googleMap.clear();

        mClusterManager = new ClusterManager<VentureItem>(this, googleMap);
        mClusterManager.setAlgorithm(new CustomNonHierarchicalDistanceBasedAlgorithm<VentureItem>());

        // Created only after mClusterManager is assigned, because the PersonRenderer constructor
        // passes that field and googleMap to its superclass.
        final PersonRenderer personRenderer = new PersonRenderer();
        mClusterManager.setRenderer(personRenderer);

        final GoogleMap.OnCameraChangeListener cameraChangeListener = new GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {
                // The manager must see every camera change to recluster, because this listener
                // takes the map's only camera listener slot.
                mClusterManager.onCameraChange(cameraPosition);
                zoomLevel = cameraPosition.zoom;

                loadVisibleLogos(personRenderer);
                if(AppShared.SHOW_LOG) Log.d("camera changed", "now");
            }
        };

        GoogleMap.OnMapLoadedCallback onMapLoadedCallback = new GoogleMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                // Runs the camera move that setBoundsToMap prepared, then loads logos for whatever
                // is visible.
                mapLoadedCallbackMine.onMapLoaded();
                loadVisibleLogos(personRenderer);
            }
        };

        GoogleMap.OnMapClickListener onMapClickListener = new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {

            }
        };

        // Marker and info window events go through mClusterManager, which routes them to the four
        // callbacks registered below.
        googleMap.setOnCameraChangeListener(cameraChangeListener);
        googleMap.setOnMapLoadedCallback(onMapLoadedCallback);
        googleMap.setOnMapClickListener(onMapClickListener);
        googleMap.setOnMarkerClickListener(mClusterManager);
        googleMap.setOnInfoWindowClickListener(mClusterManager);

        mClusterManager.setOnClusterClickListener(this);
        mClusterManager.setOnClusterInfoWindowClickListener(this);
        mClusterManager.setOnClusterItemClickListener(this);
        mClusterManager.setOnClusterItemInfoWindowClickListener(this);

        // A branch missing any of the six fields is skipped with a printed stack trace; the rest
        // are still added.
        for(int i = 0; i < branches.length(); i++) {
            try {
                JSONObject jsonObject = branches.getJSONObject(i);
                mClusterManager.addItem(new VentureItem(jsonObject.getDouble("Latitude"), jsonObject.getDouble("Longitude"),
                                                            jsonObject.getString("Name"), jsonObject.getInt("VentureId"), jsonObject.getString("Guid"),
                                                                    jsonObject.getInt("BranchId")));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Draws the first clusters; later redraws come from the camera listener.
        mClusterManager.cluster();
    }

    public void loadVisibleLogos(final PersonRenderer personRenderer) {

        // The bounds and marker collection are read now, and only markers inside these bounds are
        // processed when the delayed work runs.
        final LatLngBounds visibleBounds = googleMap.getProjection().getVisibleRegion().latLngBounds;
        final MarkerManager.Collection markerCollection = mClusterManager.getMarkerCollection();
        final Collection<Marker> markers = markerCollection.getMarkers();
        final List<Marker> markersList = new ArrayList<Marker>();
        // Runs 350 ms later on the thread that called loadVisibleLogos, which here is the main
        // thread through map callbacks.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                for (Marker marker : markers) {

                    if (visibleBounds.contains(marker.getPosition())) {
                        markersList.add(marker);
                        // getClusterItem gives null for cluster markers, so only single-branch
                        // markers get logos.
                        final VentureItem ventureItem = personRenderer.getClusterItem(marker);
                        if (ventureItem != null && !ventureItem.isLogoLoaded()) {
                            final String url = AppShared.PODNIKY_LOGO_ADRESS + ventureItem.Guid + "-3.png"; //TODO: Passing to method as param
                            // On a cache hit no request is needed: the stored round bitmap becomes
                            // the icon at once and the item is marked loaded. A miss goes through
                            // loadLogo, which marks the item only on success.
                            if (cache.getBitmap(url) == null) {
                                try {
                                    if (AppShared.SHOW_LOG) Log.d("loading image", "from network " + ventureItem.Name);
                                    loadLogo(ventureItem, marker);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                if (AppShared.SHOW_LOG) Log.d("loading image", "from cache " + ventureItem.Name);
                                marker.setIcon(BitmapDescriptorFactory.fromBitmap(cache.getBitmap(url)));
                                ventureItem.markLogoLoaded();
                            }
                        }
                    }
                }
                // Spreading applies only past movingIconsZoomLevel, the same zoom at which
                // shouldRenderAsCluster stops grouping, so branches at one spot would otherwise
                // sit on top of each other.
                if(zoomLevel > movingIconsZoomLevel) {
                    moveMarkerIfTooClose(markersList);
                }
            }
        }, 350);
    }

    /**
     * Places the markers one by one, testing each against those already placed in newMarkers and
     * nudging it by d = moveIconDistance when it overlaps. The first overlap moves it by (+d, +d).
     * If that spot also overlaps, lat -2d gives (-d, +d), and further overlaps try lng -2d for
     * (-d, -d), then lat +2d for (+d, -d). Each overlap a loop finds applies that loop's step once
     * more. Example with d = 0.0001: of three markers at one point, the first stays, the second
     * ends at (+0.0001, +0.0001) and the third at (-0.0001, +0.0001).
     */
    public void moveMarkerIfTooClose(List<Marker> markers) {


        List<Marker> newMarkers = new ArrayList<Marker>();

        for(int i = 0; i<markers.size(); i++) {
            Marker marker = markers.get(i);

            // ak tato ikona sa prekryva s inou move ju
            for(int j = 0; j<newMarkers.size(); j++) {
                if (theseMarkersAreAtSameLocation(marker, newMarkers.get(j))) {
                    LatLng newPosition = new LatLng(marker.getPosition().latitude + moveIconDistance, marker.getPosition().longitude + moveIconDistance);
                    marker.setPosition(newPosition);

                    for(int k = 0; k<newMarkers.size(); k++) {
                        if(theseMarkersAreAtSameLocation(marker, newMarkers.get(k))) {
                            LatLng newPosition2 = new LatLng(marker.getPosition().latitude - 2*moveIconDistance, marker.getPosition().longitude);
                            marker.setPosition(newPosition2);

                            for(int l = 0; l<newMarkers.size(); l++) {
                                if(theseMarkersAreAtSameLocation(marker, newMarkers.get(l))) {
                                    LatLng newPosition3 = new LatLng(marker.getPosition().latitude, marker.getPosition().longitude - 2*moveIconDistance);
                                    marker.setPosition(newPosition3);
                                }
                            }

                            for(int m = 0; m<newMarkers.size(); m++) {
                                if(theseMarkersAreAtSameLocation(marker, newMarkers.get(m))) {
                                    LatLng newPosition4 = new LatLng(marker.getPosition().latitude + 2*moveIconDistance, marker.getPosition().longitude);
                                    marker.setPosition(newPosition4);
                                }
                            }
                        }
                    }
                }
            }

            newMarkers.add(marker);
        }
    }

    /**
     * Compares a box, not a distance: it is true only when both latitude and longitude differ by
     * strictly less than moveIconDistance. With 0.0001, offsets of 0.00005 and 0.00002 count as
     * the same spot, while an offset of exactly 0.0001 on either axis does not. That is why one
     * step of moveMarkerIfTooClose clears an overlap.
     */
    public boolean theseMarkersAreAtSameLocation(Marker first, Marker second) {

        double latDiff = first.getPosition().latitude - second.getPosition().latitude;
        latDiff = Math.abs(latDiff);

        double longDiff = first.getPosition().longitude - second.getPosition().longitude;
        longDiff = Math.abs(longDiff);

        if(latDiff < moveIconDistance && longDiff < moveIconDistance) {
            return true;
        }

        return false;
    }

    /**
     * Scans the whole list and returns true when any marker other than excluded, compared with
     * equals, lies in latLngBounds. An empty list, or one holding only excluded, gives false.
     */
    public boolean isAnyMarkerInTheseBounds(List<Marker> markers, LatLngBounds latLngBounds, Marker excluded) {

        boolean answer = false;

        for(int i = 0; i<markers.size(); i++) {
            if(!markers.get(i).equals(excluded)) {
                if (latLngBounds.contains(markers.get(i).getPosition())) {
                    answer = true;
                }
            }
        }

        return answer;
    }

    public void loadLogo(final VentureItem ventureItem, final Marker marker) {

        final ImageView customMarkerImage;

        // A null marker has nothing to draw onto, so the else branch drops the item from the
        // cluster manager instead.
        if (marker != null) {
            final int logo_height;

            float scale = getResources().getDisplayMetrics().density;
            int desiredHeightInDP = 55;
            // Converts 55 dp to pixels with rounding: at density 2.0, 55 * 2.0 + 0.5 = 110.5, cast
            // to 110.
            logo_height = (int) (desiredHeightInDP * scale + 0.5f);

            final LayoutInflater lInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Each call inflates its own marker layout, so logo loads running at the same time do
            // not share an ImageView.
            final View marker_custom = lInflater.inflate(R.layout.custom_marker_layout, null);

            customMarkerImage = (ImageView)marker_custom.findViewById(R.id.customMarkerImage);

            final String url_logo = AppShared.PODNIKY_LOGO_ADRESS + ventureItem.Guid + "-3.png";
            // In Volley's ImageRequest the numbers after the listener are maxWidth and maxHeight:
            // logo_height limits the width and 0 leaves the height unbounded.
            final ImageRequest request_logo = new ImageRequest(url_logo,
                    new Response.Listener<Bitmap>() {
                        @Override
                        public void onResponse(Bitmap response) {
                            try {

                                // A marker that a later rendering removed is left alone, and its
                                // item stays unloaded for the logo pass of its new marker.
                                if (marker != null && response != null && mClusterManager.getMarkerCollection().getMarkers().contains(marker)) {
                                    try {

                                        // The crop side is the response height, so the round image
                                        // keeps the decoded logo's height.
                                        customMarkerImage.setImageBitmap(getProfileImageBitmap(response, response.getHeight()));
                                        final Bitmap logo = createDrawableFromView(getResources().getDisplayMetrics(),marker_custom);
                                        // The item is marked loaded only after the icon is built.
                                        // If drawing throws, the item is removed from the cluster
                                        // manager.
                                        ventureItem.markLogoLoaded();
                                        marker.setIcon(BitmapDescriptorFactory.fromBitmap(logo));
                                        // Stored under the same URL that loadVisibleLogos builds,
                                        // so later passes take this bitmap from the cache.
                                        cache.putBitmap(url_logo, logo);

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        mClusterManager.removeItem(ventureItem);
                                    }

                                }

                            } catch (Exception e) {
                                e.printStackTrace();

                            }
                        }
                    }, logo_height, 0, null,
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // The item is not marked as loaded, so a later loadVisibleLogos pass
                            // requests the logo again. Only a marker still on the map gets the
                            // error image.
                            if (mClusterManager.getMarkerCollection().getMarkers().contains(marker) && marker.isVisible()) {
                                try {
                                    marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.image_error_white));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    mClusterManager.removeItem(ventureItem);
                                }

                            }
                        }
                    }
            );

            // Tagged with the marker id; onStop cancels only requests tagged TAG.
            request_logo.setTag(marker.getId());
            AppShared.mRequestQueue.add(request_logo);
        } else {
            try {
                mClusterManager.removeItem(ventureItem);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void loadBranches(JSONObject jsonObject, String url){

        // Sends jsonObject as a POST body with AppShared.token; a reply goes to setBoundsToMap.
        JsonArrayRequestSecure jsonArrayRequestSecure = new JsonArrayRequestSecure(Request.Method.POST, url, jsonObject, AppShared.token,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                       setBoundsToMap(response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                int errorType = -1;
                try {
                    // networkResponse is null when no response arrived, for example on a timeout.
                    // That case and an unparsable body both end in the catch; in every case the
                    // failure is only logged.
                    errorType = new JSONObject(new String(error.networkResponse.data)).getInt("ErrorType");
                    if (AppShared.SHOW_LOG) {
                        Log.d("RequestError", new String(error.networkResponse.data));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        },
                AppShared.mRequestQueue);

        jsonArrayRequestSecure.setTag(TAG);

        // When offline, only a toast is shown. mClusterManager then stays null, so onRestart sends
        // the request again.
        if (isNetworkAvailable()) {
            jsonArrayRequestSecure.start();
        }else {
            Toast.makeText(getApplicationContext(),
                    R.string.text_internet_connection_not_available, Toast.LENGTH_SHORT).show();
        }
    }

    private void setBoundsToMap(JSONArray jsonArray) {
        try {

            JSONArray arrayToSend = new JSONArray();
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            // Branches whose coordinates fail to parse are logged by name and left out of both the
            // bounds and the list passed to startClustering.
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject branch = jsonArray.getJSONObject(i);
                try {
                    builder.include(new LatLng(branch.getDouble("Latitude"), branch.getDouble("Longitude")));
                    arrayToSend.put(branch);
                } catch (Exception e) {
                    if (AppShared.SHOW_LOG) Log.d("NonExisting Branch", branch.getString("Name"));
                    e.printStackTrace();
                }
            }

            // build() throws when no point was included, so an empty or coordinate-less response
            // lands in the outer catch and no clustering starts.
            final LatLngBounds bounds = builder.build();

            // Read from the raw response rather than arrayToSend, and used only in the
            // single-branch case below.
            final JSONObject location = jsonArray.getJSONObject(0);

            // With exactly one branch, the camera centers on it at zoom 14. Otherwise it fits the
            // bounds of all kept branches with 100 px padding.
            if (jsonArray.length() < 2 && jsonArray.length() > 0) {
                mapLoadedCallbackMine = new GoogleMap.OnMapLoadedCallback() {
                    @Override
                    public void onMapLoaded() {
                        try {
                            CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(new LatLng(location.getDouble("Latitude"), location.getDouble("Longitude")), 14);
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
                        CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);
                        googleMap.animateCamera(cu);
                    }
                };
            }

            // Runs after mapLoadedCallbackMine is set, because the map-loaded callback that
            // startClustering registers calls it.
            startClustering(arrayToSend);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Gives each single branch a default icon and its name as title, and decides when a group is
     * drawn as one cluster marker.
     */
    private class PersonRenderer extends DefaultClusterRenderer<VentureItem> {

        private final ImageView imageView;

        public PersonRenderer() {
            // Reads googleMap and mClusterManager at construction, which is why startClustering
            // creates it only after both are set.
            super(getApplicationContext(), googleMap, mClusterManager);
            imageView = new ImageView(getApplicationContext());
        }

        @Override
        protected void onBeforeClusterItemRendered(VentureItem ventureItem, MarkerOptions markerOptions) {
            String url_logo = AppShared.PODNIKY_LOGO_ADRESS + ventureItem.Guid + "-3.png";
            ventureItem.setUrl(url_logo);
            markerOptions.title(ventureItem.Name);
            // One ImageView is reused only to turn the default drawable into a bitmap for each new
            // marker.
            imageView.setImageResource(R.drawable.image_default_white);
            if (imageView.getDrawable() != null) {
                markerOptions.icon(BitmapDescriptorFactory.fromBitmap(((BitmapDrawable) imageView.getDrawable()).getBitmap()));
            }

        }

        @Override
        protected boolean shouldRenderAsCluster(Cluster cluster) {
            // Above zoom 18 every branch gets its own marker; at or below it, any group of two or
            // more is drawn as a cluster. Example: at zoom 18.5 two branches show as two markers,
            // at zoom 16 as one cluster.
            if(zoomLevel > movingIconsZoomLevel) {
                return false;
            } else {
                return cluster.getSize() > 1;
            }
        }

        @Override
        protected void onClusterRendered(Cluster cluster, Marker marker) {

        }

        @Override
        protected void onClusterItemRendered(VentureItem ventureItem, Marker marker) {

            // Runs for each new item marker, which carries the default icon. logoRemoved is called
            // so the item's logo state matches that fresh marker before loadVisibleLogos checks
            // isLogoLoaded.
            ventureItem.logoRemoved();

        }


    }

    /**
     * Lays the view out within screen-size bounds and draws it onto an ARGB_8888 bitmap sized to
     * its measured width and height.
     */
    public static Bitmap createDrawableFromView(DisplayMetrics metrics, View view) {
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        view.setLayoutParams(lp);


        view.measure(metrics.widthPixels, metrics.heightPixels);

        view.layout(0, 0, metrics.widthPixels, metrics.heightPixels);
        view.buildDrawingCache();
        Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(),
                view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);


        return bitmap;
    }

    public static Bitmap getProfileImageBitmap(Bitmap bitmap, int imageSize) {
        Bitmap squaredBitmap;
        // Crops the centered square whose side is the shorter edge. A 200x100 logo gives x offset
        // 100 - 50 = 50 and a 100x100 square; an 80x120 logo gives y offset 60 - 40 = 20 and an
        // 80x80 square.
        if (bitmap.getWidth() >= bitmap.getHeight()){
            squaredBitmap = Bitmap.createBitmap(
                    bitmap,
                    bitmap.getWidth()/2 - bitmap.getHeight()/2,
                    0,
                    bitmap.getHeight(),
                    bitmap.getHeight()
            );
        } else {
            squaredBitmap = Bitmap.createBitmap(
                    bitmap,
                    0,
                    bitmap.getHeight()/2 - bitmap.getWidth()/2,
                    bitmap.getWidth(),
                    bitmap.getWidth()
            );
        }

        // Scaled to imageSize without filtering. loadLogo passes the original height, so the 80x80
        // square from an 80x120 logo grows to 120x120.
        Bitmap result = Bitmap.createScaledBitmap(squaredBitmap, imageSize, imageSize, false);

        final Bitmap output = Bitmap.createBitmap(imageSize, imageSize, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(output);

        final int color = 0xff424242;
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, result.getWidth(), result.getHeight());
        final RectF rectF = new RectF(rect);
        // Using half the side as corner radius turns the rounded rectangle into a circle; integer
        // division makes 121 into 60.
        final float roundPx = imageSize/2;

        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

        // SRC_IN keeps the logo only where the circle was painted, so the corners stay transparent
        // from the drawARGB clear.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(result, rect, rect, paint);

        return output;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cancels requests tagged TAG, which includes the branch list request from loadBranches.
        AppShared.mRequestQueue.cancelAll(TAG);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // The branch list request that onStop cancelled is sent again if no branches had arrived.
        if (mClusterManager == null) {
            loadBranches(AppShared.podnikyMapListParams, AppShared.podnikyMapListURL);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps);

        // The same fixed starting point that createMapView uses for its camera.
        double lat = 48.738867;
        double lngt = 19.22498;

        location = new LatLng(lat, lngt);

        createMapView();

        // This block runs only when the map exists, because mLocationClient is created in the same
        // createMapView block that needs the map.
        if (googleMap != null) {

            if (mLocationClient.isConnected()) {
                if (mLocationClient.getLastLocation() != null) {
                    double zlat = mLocationClient.getLastLocation().getLatitude();
                    double zlngt = mLocationClient.getLastLocation().getLongitude();
                    location = new LatLng(zlat, zlngt);
                }
            } else {
                mLocationClient.connect();
            }

        }

        // cache is assigned after this call. Its readers in loadVisibleLogos run inside a delayed
        // Handler post, which cannot start before onCreate returns on this thread.
        loadBranches(AppShared.podnikyMapListParams, AppShared.podnikyMapListURL);

        // Init Cache
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory());
        // One eighth of the heap limit that Runtime.maxMemory reports in bytes; for example, 256
        // MB gives 32 MB.
        final int cacheSize = maxMemory / 8;
        cache = new BitmapLruCache(cacheSize);

        final ActionBar mActionBar = getActionBar();

        // Looks up the platform's own action bar title view by name. A result of 0 means not
        // found, and the title then keeps its color.
        int actionBarTitleId = Resources.getSystem().getIdentifier("action_bar_title", "id", "android");
        if (actionBarTitleId > 0) {
            TextView title = (TextView) findViewById(actionBarTitleId);
            if (title != null) {
                title.setTextColor(Color.WHITE);
            }
        }

        mActionBar.setDisplayHomeAsUpEnabled(true);
        mActionBar.setHomeButtonEnabled(true);
        mActionBar.setDisplayShowHomeEnabled(true);
        mActionBar.setDisplayShowTitleEnabled(true);
        mActionBar.setDisplayUseLogoEnabled(true);
        // The later calls win: the logo and home icon end up off, while up navigation and the
        // title stay on.
        mActionBar.setDisplayUseLogoEnabled(false);
        mActionBar.setDisplayShowHomeEnabled(false);

        statusCheck();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up button closes this screen.
        if (android.R.id.home == item.getItemId()) {
            this.finish();
        }

        return super.onOptionsItemSelected(item);
    }

    public void statusCheck() {

        final LocationManager manager = (LocationManager) getSystemService( Context.LOCATION_SERVICE );

        // Only the GPS provider is checked; when it is off, the user is offered the location
        // settings.
        if ( !manager.isProviderEnabled( LocationManager.GPS_PROVIDER ) ) {
            buildAlertMessageNoGps();
        }
    }

    private void buildAlertMessageNoGps() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The dialog is not cancelable, so back does not close it and one of the buttons must be
        // chosen.
        builder.setMessage(getResources().getString(R.string.gps_disabled))
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(@SuppressWarnings("unused") final DialogInterface dialog, @SuppressWarnings("unused") final int id) {
                        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                })
                .setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, @SuppressWarnings("unused") final int id) {
                        if (googleMap != null) {
                            dialog.cancel();
                        }
                    }
                });
        final AlertDialog alert = builder.create();
        alert.show();
    }

}

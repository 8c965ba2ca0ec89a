/*
 * Shows ventures from a web service as clustered markers on a Google map, with round logos on the
 * markers, and hosts the app's navigation drawer. onCreate builds the map through createMapView,
 * starts the location client and sends loadBranches with the default or last known location. The
 * response goes to startClustering, which clears the map, builds the ClusterManager and renderer,
 * registers the listeners and adds one VentureItem per branch. Each camera change or map load runs
 * loadVisibleLogos, which sets a cached logo or starts loadLogo for each visible item marker.
 * Above zoom 18 it also spreads overlapping markers. The methods share googleMap, mClusterManager,
 * zoomLevel and the logo cache.
 */
package sk.obvatra.zonecode;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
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
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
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
import com.google.maps.android.clustering.algo.CustomNonHierarchicalDistanceBasedAlgorithm;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the location client's callback target and as all four ClusterManager listeners; the
 * ClusterManager passes marker and info-window taps to these methods once startClustering
 * registers this activity.
 */
public class MapsClusteringActivity extends BaseActivity implements GooglePlayServicesClient.ConnectionCallbacks,
    GooglePlayServicesClient.OnConnectionFailedListener, ClusterManager.OnClusterClickListener<VentureItem>,
    ClusterManager.OnClusterInfoWindowClickListener<VentureItem>
  , ClusterManager.OnClusterItemClickListener<VentureItem>, ClusterManager.OnClusterItemInfoWindowClickListener<VentureItem> {

  // Google Map
  GoogleMap googleMap;
  /**
   * Null until the first branches response reaches startClustering; onRestart uses that null to
   * decide whether to request branches again.
   */
  private ClusterManager<VentureItem> mClusterManager;
  /**
   * Starts at a fixed default point in onCreate and is replaced by the last known location when
   * one exists; this is the point sent to loadBranches.
   */
  private LatLng location;
  /**
   * Written by the camera listener in startClustering and read by the renderer's
   * shouldRenderAsCluster and by loadVisibleLogos.
   */
  private float zoomLevel = 0;
  /**
   * In degrees, and used twice: as the threshold below which two markers count as overlapping, and
   * as the step by which an overlapping marker is shifted. 0.0001 degrees of latitude is roughly
   * 11 metres.
   */
  private double moveIconDistance = 0.0001;
  /**
   * Above this zoom clustering is switched off and overlapping markers are spread apart.
   */
  private float movingIconsZoomLevel = 18.0f;
  /**
   * Created in createMapView after the map is obtained, so it stays null if building the map
   * failed; onPause and onResume check for that.
   */
  private LocationClient mLocationClient;
  @Override
  public void onConnected(Bundle bundle) {
    if (googleMap != null) {
      // getLastLocation can return null when there is no fix yet, and the camera then stays where
      // it is.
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
   * Returning false lets the map apply its default marker-click behaviour after this handler.
   */
  @Override
  public boolean onClusterClick(Cluster<VentureItem> cluster) {
    // An earlier item click bound the info window to that item; a cluster's goes back to the
    // manager.
    googleMap.setOnInfoWindowClickListener(mClusterManager);
    return false;
  }

  @Override
  public void onClusterInfoWindowClick(Cluster<VentureItem> cluster) {
  }



  /**
   * Returning false leaves the default behaviour in place, so the item's info window opens with
   * the title set by the renderer.
   */
  @Override
  public boolean onClusterItemClick(final VentureItem ventureItem) {
    // Replaces the map's info-window listener on every item click, so the next info-window tap
    // opens this item's detail. This also replaces the ClusterManager registered in
    // startClustering until onClusterClick puts it back, so onClusterItemInfoWindowClick receives
    // no taps.
    googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {

      @Override
      public void onInfoWindowClick(Marker marker) {
        Intent intent = new Intent(MapsClusteringActivity.this, PodnikyDetailActivity.class);
        if(AppShared.SHOW_LOG) Log.d("VentureId",String.valueOf(ventureItem.VentureId));
        // The id travels both as an intent extra and in the shared AppShared.ventureId field.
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
    // Pairs with onResume, so the client is only connected while the activity is in the
    // foreground.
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
   * Renders each venture as a marker with a default image until its logo is loaded.
   */
  private class PersonRenderer extends DefaultClusterRenderer<VentureItem> {
    /**
     * One ImageView is reused for every item, only to turn the default drawable into a bitmap.
     */
    private final ImageView imageView;

    /**
     * The super constructor needs googleMap and mClusterManager already set, so startClustering
     * creates the renderer right after the manager.
     */
    public PersonRenderer() {
      super(getApplicationContext(), googleMap, mClusterManager);
      imageView = new ImageView(getApplicationContext());
    }

    @Override
    protected void onBeforeClusterItemRendered(VentureItem venture, MarkerOptions markerOptions) {
        // Set the info window to show the venture name.
        String url_logo = AppShared.PODNIKY_LOGO_ADRESS+venture.Guid+"-3.png";
        // Builds the logo URL from the Guid. loadVisibleLogos and loadLogo build the same string
        // and use it as the cache key.
        venture.setUrl(url_logo);
        markerOptions.title(venture.Name);
        // Every new item marker starts with the default image, and the logo replaces it later.
        imageView.setImageResource(R.drawable.image_default_white);
        if(imageView.getDrawable()!=null)
        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(((BitmapDrawable)imageView.getDrawable()).getBitmap()));

    }

    @Override
    protected boolean shouldRenderAsCluster(Cluster cluster) {
        // At zoom 18.5 a cluster of three is drawn as three markers. At exactly 18.0 the test is
        // false, so the same three are drawn as one cluster, and a single item is never drawn as a
        // cluster.
        if (zoomLevel > movingIconsZoomLevel) {
            return false;
        } else {
            return cluster.getSize() > 1;
        }
    }

    @Override
    protected void onClusterRendered(Cluster cluster, Marker marker) {

    }

    @Override
    protected void onClusterItemRendered(VentureItem clusterItem, Marker marker) {
        // A freshly rendered marker carries the default icon, so the item's logo state is reset
        // here. loadVisibleLogos loads a logo only for items whose isLogoLoaded is false.
        clusterItem.logoRemoved();

    }
  }

    /**
     * Takes the visible bounds at call time and does the work on a Handler 350 ms later, so a
     * camera move during the delay is not reflected in the bounds used. Markers inside the bounds
     * are gathered for the overlap pass at the end.
     */
    public void loadVisibleLogos(final PersonRenderer personRenderer) {
        final LatLngBounds visibleBounds = googleMap.getProjection()
                .getVisibleRegion().latLngBounds;
        MarkerManager.Collection markerCollection = mClusterManager.getMarkerCollection();
        final Collection<Marker> markers = markerCollection.getMarkers();
        final List<Marker> markersList = new ArrayList<Marker>();

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                for (Marker marker : markers) {
                    if (visibleBounds.contains(marker.getPosition())) {
                        markersList.add(marker);

                        // getClusterItem gives null for cluster markers, so clusters keep their
                        // icons and only item markers get logos.
                        VentureItem ventureItem = personRenderer.getClusterItem(marker);
                        if(ventureItem!=null) {
                            if (!ventureItem.isLogoLoaded()) {
                                String url = AppShared.PODNIKY_LOGO_ADRESS + ventureItem.Guid + "-3.png";
                                // On a cache hit the composed marker bitmap is set at once and the
                                // item is marked loaded. On a miss loadLogo fetches it
                                // asynchronously.
                                if(cache.getBitmap(url) == null){
                                    try {
                                        if(AppShared.SHOW_LOG)Log.d("loading image", "from network " + ventureItem.Name);

                                        loadLogo(ventureItem, marker);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }else{
                                    if(AppShared.SHOW_LOG)Log.d("loading image", "from cache " + ventureItem.Name);
                                    marker.setIcon(BitmapDescriptorFactory.fromBitmap(cache.getBitmap(url)));
                                    ventureItem.markLogoLoaded();
                                }
                            }
                        }
                    }

                }

                // Spreading only makes sense at zoom levels where shouldRenderAsCluster gives
                // every item its own marker.
                if (zoomLevel > movingIconsZoomLevel) {
                    moveMarkerIfTooClose(markersList);
                }
            }
        }, 350);




    }

  /**
   * Places markers one at a time and compares each with those already placed. An overlapping
   * marker is tried at up to four diagonal offsets of moveIconDistance around its spot, then added
   * to the placed list wherever it ended up. Example with d 0.0001: a placed marker at (0, 0) and
   * a new one at (0, 0) gives a shift to (0.0001, 0.0001). Both differences then equal d, which is
   * not below d, so no further move is needed.
   */
  public void moveMarkerIfTooClose(List<Marker> markers) {
        List<Marker> newMarkers = new ArrayList<Marker>();
        for (int i = 0; i < markers.size(); i++) {
            Marker marker = markers.get(i);
            for (int j = 0; j < newMarkers.size(); j++) {
                if (theseMarkersAreAtSameLocation(marker, newMarkers.get(j))) {

                    // First try: north-east by one step.
                    LatLng newPosition = new LatLng(marker.getPosition().latitude + moveIconDistance, marker.getPosition().longitude + moveIconDistance);
                    marker.setPosition(newPosition);
                    for (int k = 0; k < newMarkers.size(); k++) {
                        if (theseMarkersAreAtSameLocation(marker, newMarkers.get(k))) {

                            // Second try: back two steps in latitude, for a net offset of
                            // south-east.
                            LatLng newPosition2 = new LatLng(marker.getPosition().latitude - moveIconDistance * 2,
                                    marker.getPosition().longitude);
                            marker.setPosition(newPosition2);
                            for (int l = 0; l < newMarkers.size(); l++) {
                                if (theseMarkersAreAtSameLocation(marker, newMarkers.get(l))) {

                                    LatLng newPosition3 = new LatLng(marker.getPosition().latitude,
                                            marker.getPosition().longitude - moveIconDistance * 2);
                                    marker.setPosition(newPosition3);
                                }
                            }
                            for (int m = 0; m < newMarkers.size(); m++) {
                                if (theseMarkersAreAtSameLocation(marker, newMarkers.get(m))) {

                                    // Fourth try: two steps north, for a net offset of north-west.
                                    LatLng newPosition4 = new LatLng(marker.getPosition().latitude + moveIconDistance * 2,
                                            marker.getPosition().longitude);
                                    marker.setPosition(newPosition4);
                                }
                            }
                        }
                    }
                }
            }
            // The marker joins the placed list whether or not its last position still overlaps
            // another.
            newMarkers.add(marker);

        }
    }

    /**
     * Compares absolute differences on both axes against moveIconDistance.
     */
    public boolean theseMarkersAreAtSameLocation(Marker a, Marker b) {
        double latDiff = a.getPosition().latitude - b.getPosition().latitude;
        // now want the absolute value of this difference
        latDiff = Math.abs(latDiff);

        double longDiff = a.getPosition().longitude - b.getPosition().longitude;
        // now want the absolute value of this difference
        longDiff = Math.abs(longDiff);

        // The test is strict, so markers exactly one step apart count as separate; that is why a
        // single shift clears a lone neighbour.
        if (latDiff < moveIconDistance && longDiff < moveIconDistance) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns true when any marker other than a, compared with equals, lies inside the bounds. It
     * scans the whole list without stopping early.
     */
    public boolean isAnyMarkerInTheseBounds(List<Marker> markers, LatLngBounds latLngBounds, Marker a) {
        boolean answer = false;
        for (int i = 0; i < markers.size(); i++) {
            if (!markers.get(i).equals(a)) {
                if (latLngBounds.contains(markers.get(i).getPosition())) {
                    answer = true;
                }
            }
        }
        return answer;
    }

  /**
   * Clearing the map drops the markers of any earlier manager before a new one is built. The
   * listeners registered here replace the logging camera listener from createMapView.
   */
  private void startClustering(JSONArray branches) {
    googleMap.clear();

      mClusterManager = new ClusterManager<VentureItem>(this, googleMap);

      mClusterManager.setAlgorithm(new CustomNonHierarchicalDistanceBasedAlgorithm<VentureItem>());

      final PersonRenderer personRenderer = new PersonRenderer();
      mClusterManager.setRenderer(personRenderer);

      GoogleMap.OnCameraChangeListener cameraChangeListener = new GoogleMap.OnCameraChangeListener() {
          @Override
          public void onCameraChange(CameraPosition cameraPosition) {
              // The manager must see each camera change to re-cluster on zoom. zoomLevel is stored
              // before loadVisibleLogos, which reads it after its delay.
              mClusterManager.onCameraChange(cameraPosition);
              zoomLevel = cameraPosition.zoom;
              loadVisibleLogos(personRenderer);
              if(AppShared.SHOW_LOG)Log.d("camera changed", "now");
          }
      };
      // Covers the first display, when the visible markers may need logos without any camera
      // change.
      GoogleMap.OnMapLoadedCallback onMapLoadedCallback = new GoogleMap.OnMapLoadedCallback() {
          @Override
          public void onMapLoaded() {
              loadVisibleLogos(personRenderer);
          }
      };
      googleMap.setOnCameraChangeListener(cameraChangeListener);
      googleMap.setOnMapLoadedCallback(onMapLoadedCallback);
      GoogleMap.OnMapClickListener onClickListener = new GoogleMap.OnMapClickListener() {
          @Override
          public void onMapClick(LatLng latLng) {
          }
      };
      googleMap.setOnMapClickListener(onClickListener);
      // Marker and info-window taps go to the manager, which passes them on to the four listeners
      // set just below.
      googleMap.setOnMarkerClickListener(mClusterManager);
      googleMap.setOnInfoWindowClickListener(mClusterManager);

      mClusterManager.setOnClusterClickListener(this);
      mClusterManager.setOnClusterInfoWindowClickListener(this);
      mClusterManager.setOnClusterItemClickListener(this);
      mClusterManager.setOnClusterItemInfoWindowClickListener(this);

      // Add cluster items (markers) to the cluster manager.
      for(int i = 0; i < branches.length(); i++){
      // A branch with a missing or non-numeric field throws JSONException and is skipped; the
      // remaining branches are still added.
      try {

          JSONObject jo = branches.getJSONObject(i);
              VentureItem ventureItem = new VentureItem(jo.getDouble("Latitude"), jo.getDouble("Longitude"),
                      jo.getString("Name"),  jo.getInt("VentureId"),  jo.getString("Guid"), jo.getInt("BranchId"));
              mClusterManager.addItem(ventureItem);

      } catch (JSONException e) {
          e.printStackTrace();
      }
      }


      // Triggers the first clustering and rendering of all added items.
      mClusterManager.cluster();

  }

    /**
     * Keyed by logo URL and holding the composed marker bitmaps; created in onCreate.
     */
    private BitmapLruCache cache;
    /**
     * POSTs the location as Latitude and Longitude and hands the JSON array response to
     * startClustering, which rebuilds the markers.
     */
    private void loadBranches(LatLng location){
        JSONObject requestData = new JSONObject();
        try {
            requestData.accumulate("Latitude", location.latitude);
            requestData.accumulate("Longitude", location.longitude);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsonArrayRequestSecure req_vetures = new JsonArrayRequestSecure(Request.Method.POST, AppShared.VENTURES_AROUND_SERVICE, requestData, AppShared.token, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {


                if(AppShared.SHOW_LOG)Log.d("MapsResponse", response.toString());


                startClustering(response);

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                int errorType = -1;
                try {
                    // Any exception here is caught and printed, including the one thrown when no
                    // network response was received, so a failed request only shows up in the log.
                    errorType = new JSONObject(new String(error.networkResponse.data)).getInt("ErrorType");

                    if(AppShared.SHOW_LOG)Log.d("RequestError", new String(error.networkResponse.data));

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, AppShared.mRequestQueue);
        // The tag lets onStop cancel this request.
        req_vetures.setTag(TAG);
        // When offline the request is never started and only a toast is shown, so no markers
        // appear until a reload.
        if (isNetworkAvailable()){
            req_vetures.start();
        }
        else{
            Toast.makeText(getApplicationContext(), R.string.text_internet_connection_not_available, Toast.LENGTH_SHORT).show();
        }

    }
    /**
     * Fetches the logo, crops it to a circle, draws it into the custom marker layout and sets the
     * result as the marker's icon, caching it by URL. With a null marker the item is removed from
     * the manager instead.
     */
    public void loadLogo(final VentureItem ventureItem, final Marker marker){


        if(marker!=null) {
            float scale = getResources().getDisplayMetrics().density;
            int desiredHeightInDP = 55;
            // Converts 55 dp to pixels, rounded: density 2.0 gives 110.5, which becomes 110;
            // density 1.5 gives 83.
            int logo_height = (int) ((desiredHeightInDP * scale) + 0.5f);
            final View marker_custom;
            LayoutInflater inflater = (LayoutInflater) this.getSystemService
                    (Context.LAYOUT_INFLATER_SERVICE);
            marker_custom = inflater.inflate(R.layout.custom_marker_layout, null);

            final ImageView customMarkerImage = (ImageView) marker_custom.findViewById(R.id.customMarkerImage);
            final String url_logo = AppShared.PODNIKY_LOGO_ADRESS+ventureItem.Guid+"-3.png";
            // In Volley's ImageRequest argument order, logo_height is the maximum width and 0
            // leaves the height unbounded, so wide logos are scaled down with their aspect ratio
            // kept. A null config uses Volley's default decode config.
            ImageRequest request_logo = new ImageRequest(url_logo,
                    new Response.Listener<Bitmap>() {
                        @Override
                        public void onResponse(Bitmap bitmap) {

                            try {
                                // A marker that a later rendering removed is left alone, and its
                                // item stays unloaded for the logo pass of its new marker.
                                if (marker != null&&bitmap!=null&&mClusterManager.getMarkerCollection().getMarkers().contains(marker)) {
                                    try {
                                        // The circle's diameter is the decoded bitmap's height. An
                                        // 80-pixel-wide by 110-pixel-high logo is cropped to its
                                        // centre 80 by 80 square and then scaled up to 110 by 110.
                                        customMarkerImage.setImageBitmap(getProfileImageBitmap(bitmap, bitmap.getHeight()));
                                        Bitmap logo = createDrawableFromView(getResources().getDisplayMetrics(), marker_custom);
                                        ventureItem.markLogoLoaded();
                                        marker.setIcon(BitmapDescriptorFactory.fromBitmap(logo));
                                        // The whole composed marker is cached, so a cache hit in
                                        // loadVisibleLogos can set it directly without composing
                                        // again.
                                        cache.putBitmap(url_logo, logo);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        // If composing or setting the icon fails, the item is
                                        // dropped from the manager.
                                        mClusterManager.removeItem(ventureItem);
                                    }

                                }

                            }catch (Exception e){
                                e.printStackTrace();
                            }

                        }
                    }, logo_height, 0, null,
                    new Response.ErrorListener() {
                        public void onErrorResponse(VolleyError error) {
                            // Only a marker still on the map gets the error image.
                            if (mClusterManager.getMarkerCollection().getMarkers().contains(marker) && marker.isVisible()) {
                                try {
                                    marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.image_error_white));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    mClusterManager.removeItem(ventureItem);
                                }
                            }
                        }
                    });
            // Tagged with the marker id rather than TAG, so onStop's cancelAll does not cancel
            // logo requests.
            request_logo.setTag(marker.getId());
            AppShared.mRequestQueue.add(request_logo);
        }else{
            try {
                mClusterManager.removeItem(ventureItem);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }



    }
    /**
     * Builds the map once. Any NullPointerException here, such as from a missing fragment or map,
     * is logged and shown as the map error.
     */
    private void createMapView() {
        try {
            // Runs only once; later calls leave the existing map alone.
            if (null == googleMap) {
                googleMap = ((MapFragment) getFragmentManager().findFragmentById(
                        R.id.mapView)).getMap();

                googleMap.setMyLocationEnabled(true);
                // A fixed starting view at zoom 7, used until a location is known.
                double lat = 48.738867;
                double lngt = 19.224980;
                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
                        new LatLng(lat, lngt), 7));

                mLocationClient = new LocationClient(this,this,this);
                // A client that was just constructed is not yet connected, so in practice connect
                // is called and onConnected later moves the camera.
                if(mLocationClient.isConnected()){
                    googleMap.moveCamera(CameraUpdateFactory
                            .newLatLngZoom(
                                    new LatLng(mLocationClient.getLastLocation().getLatitude(), mLocationClient.getLastLocation().getLongitude()), 13));
                }else{
                    mLocationClient.connect();
                }


                // This listener only logs; startClustering replaces it once branches arrive.
                googleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {

                    @Override
                    public void onCameraChange(CameraPosition cameraPosition) {
                        if(AppShared.SHOW_LOG)Log.d("CameraPosition", "Location: " + cameraPosition.toString() + " zoom: " + cameraPosition.zoom
                                + " bearing: " + cameraPosition.bearing);
                        if(AppShared.SHOW_LOG)Log.d("visible area: ", "far left: "
                                + googleMap.getProjection().getVisibleRegion().farLeft + " farRight: "
                                +googleMap.getProjection().getVisibleRegion().farRight + " near Left: "
                                +googleMap.getProjection().getVisibleRegion().nearLeft + " nearRight: "
                                +googleMap.getProjection().getVisibleRegion().nearRight);
                    }
                });

                // check if map is created successfully or not
                if (null == googleMap) {
                    Toast.makeText(getApplicationContext(),
                            "Error creating map", Toast.LENGTH_SHORT).show();
                }
            }
        } catch (NullPointerException exception) {
            // A null map fails before the check above, so the error is shown here.
            Toast.makeText(getApplicationContext(),
                    "Error creating map", Toast.LENGTH_SHORT).show();
            if(AppShared.SHOW_LOG)Log.e("mapApp", exception.toString());
        }
    }
    /**
     * Renders a view that is not attached to any window into a bitmap of its measured size.
     */
    public static Bitmap createDrawableFromView(DisplayMetrics displayMetrics, View view) {


        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT ));
        // Plain pixel counts used as measure specs carry mode bits of zero, which is UNSPECIFIED,
        // so the view measures to its content size.
        view.measure(displayMetrics.widthPixels, displayMetrics.heightPixels);
        view.layout(0, 0, displayMetrics.widthPixels, displayMetrics.heightPixels);
        view.buildDrawingCache();
        // The bitmap takes the measured size, not the screen size passed to layout.
        Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);

            Canvas canvas = new Canvas(bitmap);
            view.draw(canvas);
            return bitmap;
    }


    /**
     * Centre-crops to a square, scales it to px by px and masks it to a circle.
     */
    public static Bitmap getProfileImageBitmap(final Bitmap bitmap, final int px) {
        Bitmap img = null;
        if (bitmap.getWidth() >= bitmap.getHeight()) {
            // Landscape or square: a 200 by 100 bitmap gives x = 100 - 50 = 50 and a 100 by 100
            // crop.
            img = Bitmap.createBitmap(bitmap, bitmap.getWidth() / 2 - bitmap.getHeight() / 2, 0,
                    bitmap.getHeight(), bitmap.getHeight());
        } else {
            // Portrait: the square is cut from the vertical middle.
            img = Bitmap.createBitmap(bitmap, 0, bitmap.getHeight() / 2 - bitmap.getWidth() / 2,
                    bitmap.getWidth(), bitmap.getWidth());
        }

        final Bitmap newbitmap = Bitmap.createScaledBitmap(img, px, px, false);
        // Create a mutable mBitmap


        final Bitmap circleBitmap = Bitmap.createBitmap(newbitmap.getWidth(), newbitmap.getHeight(),
                Bitmap.Config.ARGB_8888);

        // Create a canvas in which we can draw on
        final Canvas canvas = new Canvas(circleBitmap);
        final Paint paint = new Paint();

        // Create a rectangle for our resulting image
        final Rect rect = new Rect(0, 0, newbitmap.getWidth(), newbitmap.getHeight());
        final RectF rectF = new RectF(rect);
        // A corner radius of half the width gives a circle
        final float roundPx = newbitmap.getWidth() / 2;
        // Anti alias the drawing, for smoother edges

        paint.setAntiAlias(true);
        // Starts from fully transparent pixels, so everything outside the circle stays clear.
        canvas.drawARGB(0, 0, 0, 0);
        final int color = 0xff424242;
        paint.setColor(color);
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
        // SRC_IN keeps the bitmap's pixels only where the opaque circle was drawn.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(newbitmap, rect, rect, paint);

        return circleBitmap;
    }
  @Override
  protected void onStop() {
    super.onStop();
    // Cancels only requests tagged with TAG, which here is the branches request.
    AppShared.mRequestQueue.cancelAll(TAG);
  }
  @Override
  protected void onRestart() {
    super.onRestart();
    // The branches request that onStop cancelled is sent again if no branches had arrived.
    if (googleMap != null && mClusterManager == null) {
      // Uses location, which onConnected may have updated since onCreate.
      loadBranches(location);
    }
  }
  /**
   * Used as the Volley request tag for this activity.
   */
  public final String TAG = this.getClass().getSimpleName();
  /**
   * The drawer row kept checked for this screen; each drawer click checks it again.
   */
  int currentPosition = 6;
  private DrawerLayout mDrawerLayout;
  private ActionBarDrawerToggle mDrawerToggle;
  private ListView lViewDrewer;
  @Override
  protected void onCreate(Bundle savedInstanceState) {

    // The map has to exist before the branch request, since loadBranches is only called when
    // googleMap is not null.
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_maps);
    double lat = 48.738867;
    double lngt = 19.224980;
    location = new LatLng(lat, lngt);
    createMapView();

    if(googleMap != null) {
        // If connected, the last known location is used for the branch query; otherwise connect is
        // requested and the query uses the default point.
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

      // Sends whatever location is known at this point, if there is a map to show the branches on.
      // onConnected later only moves the camera and does not reload branches.
      if (googleMap != null) {
      loadBranches(location);
      }
        // The cache is created after the request is sent, but Volley delivers the response on the
        // main thread after onCreate returns, so the cache exists by the time startClustering's
        // listeners call loadVisibleLogos.
        int maxMemory = (int)(Runtime.getRuntime().maxMemory());
        cache = new BitmapLruCache( maxMemory / 8);


    final ActionBar mActionBar = getActionBar();

    mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
    mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,
            R.drawable.menubutton,  /* nav drawer image to replace 'Up' caret */
            R.string.drawer_open,  /* "open drawer" description for accessibility */
            R.string.drawer_close  /* "close drawer" description for accessibility */
    ) {
      @Override
      public void onDrawerClosed(View view) {

        super.onDrawerClosed(view);
      }

      @Override
      public void onDrawerOpened(View drawerView) {
        super.onDrawerOpened(drawerView);
      }
    };
    mDrawerLayout.setDrawerListener(mDrawerToggle);
    // Looks up the platform's action bar title view id to turn the title white; the id is 0 when
    // the platform has no such resource.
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
    // Later calls override earlier ones, so the logo and home icon both end up hidden while the
    // home button stays enabled.
    mActionBar.setDisplayUseLogoEnabled(false);
    mActionBar.setDisplayShowHomeEnabled(false);

    lViewDrewer = (ListView) findViewById(R.id.left_drawer);
    registerForContextMenu(lViewDrewer);
    lViewDrewer.setDivider(null);
    // The adapter is shared through AppShared, not owned by this activity.
    lViewDrewer.setAdapter(AppShared.DrewerAdapter);
    lViewDrewer.setItemChecked(currentPosition, true);
    lViewDrewer.setOnItemClickListener(new DrawerItemClickListener());

    // Runs after the UI is built, so the GPS dialog appears over the map.
    statusCheck();
  }


  @Override
  protected void onPostCreate(Bundle savedInstanceState) {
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
  public boolean onOptionsItemSelected(MenuItem item) {
    // Pass the event to ActionBarDrawerToggle, if it returns
    // true, then it has handled the app icon touch event
    if (mDrawerToggle.onOptionsItemSelected(item)) {
      return true;
    }

    return super.onOptionsItemSelected(item);
  }




  /**
   * The hardware menu key toggles the drawer and is always reported as handled; other keys go to
   * the superclass.
   */
  public boolean onKeyDown( int keycode, KeyEvent e) {
    boolean handled = true;
    if (keycode == KeyEvent.KEYCODE_MENU) {
      if(mDrawerLayout.isDrawerOpen(lViewDrewer)){
        mDrawerLayout.closeDrawer(lViewDrewer);
      }else{
        mDrawerLayout.openDrawer(lViewDrewer);
      }
    } else {
      handled = super.onKeyDown(keycode, e);
    }
    return handled;
  }

  public void statusCheck() {
    final LocationManager manager = (LocationManager) getSystemService( Context.LOCATION_SERVICE );
    // Only the GPS provider is checked; other location providers do not suppress the dialog.
    if ( !manager.isProviderEnabled( LocationManager.GPS_PROVIDER ) ) {
      buildAlertMessageNoGps();
    }
  }

  private void buildAlertMessageNoGps() {
    // The dialog cannot be dismissed with back or an outside tap. The positive button opens the
    // system location settings.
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
                if(null != googleMap)
                  dialog.cancel();
              }
            });
    final AlertDialog alert = builder.create();
    alert.show();
  }

  /**
   * The click listner for ListView in the navigation drawer
   */
  private class DrawerItemClickListener implements ListView.OnItemClickListener {
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
      // Branches are chosen by comparing the item's displayed title with string resources, so
      // changing a string's text changes which branch runs.
      DrewerMenuItem item = (DrewerMenuItem) parent.getItemAtPosition(position);

      if(item.title.equals(getString(R.string.main_menu_home))){
        mDrawerLayout.closeDrawers();

        Intent myIntent = new Intent(MapsClusteringActivity.this, MainActivity.class);
        startActivity(myIntent);
        lViewDrewer.setItemChecked(currentPosition, true);
      }
      else if(item.title.equals(getString(R.string.main_menu_news))){
        mDrawerLayout.closeDrawers();

        // For some items the next screen starts 300 ms after the drawer begins closing; others
        // start at once.
        mDrawerLayout.postDelayed(new Runnable() {
          @Override
          public void run() {
            Intent myIntent = new Intent(MapsClusteringActivity.this, NovinkySwipeActivity.class);
            startActivity(myIntent);
          }
        }, 300);
        lViewDrewer.setItemChecked(currentPosition, true);
      }
      else if(item.title.equals(getString(R.string.main_menu_ventures))){
        mDrawerLayout.closeDrawers();
        mDrawerLayout.postDelayed(new Runnable() {
          @Override
          public void run() {
            Intent myIntent = new Intent(MapsClusteringActivity.this, PodnikyActivity.class);
            startActivity(myIntent);
          }
        }, 300);

        lViewDrewer.setItemChecked(currentPosition, true);

      }
      else if(item.title.equals(getString(R.string.main_menu_coupons))){
        mDrawerLayout.closeDrawers();
        mDrawerLayout.postDelayed(new Runnable() {
          @Override
          public void run() {
            Intent myIntent = new Intent(MapsClusteringActivity.this, KuponyActivity.class);
            startActivity(myIntent);
          }
        }, 300);

        lViewDrewer.setItemChecked(currentPosition, true);

      }
      if(item.title.equals(getString(R.string.main_menu_saved))){
        mDrawerLayout.closeDrawers();

        Intent myIntent = new Intent(MapsClusteringActivity.this, UsetreneActivity.class);
        startActivity(myIntent);
        lViewDrewer.setItemChecked(currentPosition, true);
      }
      // This screen is already showing, so the drawer is only closed.
      if(item.title.equals(getString(R.string.main_menu_map))){
        mDrawerLayout.closeDrawers();
        lViewDrewer.setItemChecked(currentPosition, true);

      }
      if(item.title.equals(getString(R.string.main_menu_plastic_card))){

        mDrawerLayout.closeDrawers();
        String cardEAN = ((AppShared) getApplication()).getUserCardEAN();
        // An empty card number, or the literal text "null", leads to the card request screen; any
        // other value opens the existing card screen.
        if(cardEAN.equals("")||cardEAN.equals("null")){
          mDrawerLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
              Intent myIntent = new Intent(MapsClusteringActivity.this, PlastovaKartaActivity.class);
              startActivity(myIntent);
            }
          }, 300);

        }else{
          Intent myIntent = new Intent(MapsClusteringActivity.this, VasaPlastovaKartaActivity.class);
          startActivity(myIntent);
        }
        lViewDrewer.setItemChecked(currentPosition, true);
      }
      if(item.title.equals(getString(R.string.main_menu_profile))){
        mDrawerLayout.closeDrawers();

        Intent myIntent = new Intent(MapsClusteringActivity.this, ProfileActivity.class);
        startActivity(myIntent);
        lViewDrewer.setItemChecked(currentPosition, true);
      }
      if(item.title.equals(getString(R.string.main_menu_settings))){
        mDrawerLayout.closeDrawers();

        Intent myIntent = new Intent(MapsClusteringActivity.this, NastaveniaActivity.class);
        startActivity(myIntent);
        lViewDrewer.setItemChecked(currentPosition, true);
      }
      if(item.title.equals(getString(R.string.main_menu_about))){
        mDrawerLayout.closeDrawers();

        Intent myIntent = new Intent(MapsClusteringActivity.this, OAplikaciiActivity.class);
        startActivity(myIntent);
        lViewDrewer.setItemChecked(currentPosition, true);
      }
      if(item.title.equals(getString(R.string.main_menu_logout))){
        mDrawerLayout.closeDrawers();

        logOut();
        Intent myIntent = new Intent(getApplicationContext(), LoginActivity.class);
        // After logOut the login screen starts in a cleared task, so back cannot return to this
        // activity.
        myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(myIntent);
        lViewDrewer.setItemChecked(currentPosition, true);
      }
    }

  }


}

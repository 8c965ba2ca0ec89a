/*
 * Robolectric tests drive the app's map screens and check what they put on the map. The screens
 * covered are the around-me clustering variants, the list and search map, the single venture's
 * branch map and the plain map. Assertions cover marker counts, camera target and zoom, which
 * markers carry a logo instead of the default icon, and which taps open the venture detail screen.
 * Each test starts a fresh server and logs in one user. The helpers seed a GPS fix, wait for a
 * stable marker count and find markers by title and exact position. Tests that stop
 * AppShared.mRequestQueue to hold back answers restart it in a finally block, so a failure doesn't
 * leave later tests with a stopped queue.
 */
package sk.obvatra.zonecode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import sk.obvatra.zonecode.server.Store;

/** The map screens on the Play Services stand-in against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class MapsTest {

    /**
     * Kept so tests can ask the server for the same data a screen shows and compare the two.
     */
    Store store;
    /**
     * Id of the logged-in user, passed to Store queries so they answer as they would for that
     * user.
     */
    int janId;

    @Before
    public void setUp() throws Exception {
        // Runs before every test, so each test sees unmodified server data and a valid session.
        store = TestSupport.startServer().getStore();
        janId = TestSupport.logInUserId("jan.novak@example.sk", "heslo123");
    }

    /** A last known fix in Banská Bystrica, with GPS on. */
    static LatLng lastLocation() {
        // The fix is placed on the shadow LocationManager, so it must be set before a screen reads
        // the location; the returned LatLng uses the same coordinates so tests can compare it with
        // the camera target.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.736);
        fix.setLongitude(19.146);
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // Both the enabled flag and the last known fix are set, so a screen that checks the
        // provider state as well as the fix finds a usable GPS.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        return new LatLng(48.736, 19.146);
    }

    /** The screen's map once the given number of markers stand on it and the delayed logo pass has run. */
    static GoogleMap markers(Activity screen, final int count) throws Exception {
        // The map comes from the MapFragment with id mapView.
        final GoogleMap map = ((MapFragment) screen.getFragmentManager().findFragmentById(R.id.mapView)).getMap();
        // Fails if the exact count isn't reached within 8000 ms; a count that overshoots also
        // keeps the condition false.
        assertTrue("markers shown", TestSupport.waitFor(new TestSupport.Condition() {
            public boolean holds() { return map.getMarkers().size() == count; }
        }, 8000));
        // Advancing the main looper by 400 ms lets delayed main-thread tasks, such as the logo
        // pass, run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        // The condition is never true, so this is a fixed one-second pause that gives background
        // answers time to land; its result is ignored on purpose.
        TestSupport.waitFor(new TestSupport.Condition() {
            public boolean holds() { return false; }
        }, 1000);
        // The count is checked again after the pause, so markers that appear or vanish during the
        // logo pass still fail the test.
        assertEquals(count, map.getMarkers().size());
        return map;
    }

    /**
     * Coordinates are compared with exact double equality, so callers must pass the values exactly
     * as the server sends them; a null title matches only untitled markers, which is how clusters
     * show on MapsClusteringActivity.
     */
    static Marker marker(GoogleMap map, String title, double lat, double lng) {
        for (Marker m : map.getMarkers())
            if (m.getPosition().latitude == lat && m.getPosition().longitude == lng && (title == null ? m.getTitle() == null : title.equals(m.getTitle())))
                return m;
        // Throwing an AssertionError lets a bare call to this method serve as an assertion that
        // the marker exists.
        throw new AssertionError("no marker " + title + " at " + lat + "," + lng);
    }

    static int width(Marker m) {
        // The icon bitmap's width is the signal used throughout: equal to defaultIconWidth() means
        // the default icon, anything else means a logo was set.
        return m.getIcon().getBitmap().getWidth();
    }

    static int defaultIconWidth() {
        return ((BitmapDrawable) RuntimeEnvironment.getApplication().getResources().getDrawable(R.drawable.image_default_white)).getBitmap().getWidth();
    }

    /**
     * A marker tap followed by an info-window tap must start PodnikyDetailActivity with the
     * expected VentureId; the extra defaults to 0 when absent.
     */
    static void assertOpensDetail(Activity screen, GoogleMap map, Marker m, int ventureId) {
        map.clickMarker(m);
        map.clickInfoWindow(m);
        Intent detail = shadowOf(screen).getNextStartedActivity();
        assertEquals(PodnikyDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(ventureId, detail.getIntExtra("VentureId", 0));
    }

    /** After an item tap, a tap on a cluster and on its info window opens no detail screen. */
    static void assertClusterInfoWindowOpensNothing(Activity screen, GoogleMap map, Marker item, Marker cluster) {
        map.clickMarker(item);
        map.clickMarker(cluster);
        map.clickInfoWindow(cluster);
        // getNextStartedActivity removes the intent it returns, and assertOpensDetail has already
        // taken the detail intent, so null here reflects only the cluster taps.
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    static void assertShowsAll(GoogleMap map, JSONArray points) throws Exception {
        // An empty array passes trivially; otherwise every Latitude/Longitude pair must lie inside
        // the current visible bounds.
        LatLngBounds visible = map.getProjection().getVisibleRegion().latLngBounds;
        for (int i = 0; i < points.length(); i++)
            assertTrue(visible.contains(new LatLng(points.getJSONObject(i).getDouble("Latitude"), points.getJSONObject(i).getDouble("Longitude"))));
    }

    @Test
    public void mapAroundMeClustersNearbyBranchesAndOpensTheDetail() throws Exception {
        LatLng here = lastLocation();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The menu action starts the around-me map; the test builds that screen from the intent it
        // produced.
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_location_main));
        MapsClusteringActivity maps = Robolectric.buildActivity(MapsClusteringActivity.class, TestSupport.nextStarted(main)).setup().get();
        // With the fix in the town centre, the server's branches appear as 11 markers after
        // clustering.
        GoogleMap map = markers(maps, 11);

        // With a fix available, the camera centres on it at zoom 13.
        assertEquals(here, map.getCameraPosition().target);
        assertEquals(13f, map.getCameraPosition().zoom, 0);
        // the four branches in the centre of Banská Bystrica are one marker, those in Zvolen another
        int clusters = 0;
        Marker cluster = null;
        // Untitled markers are counted as clusters, and the last one found is kept for the tap
        // check below.
        for (Marker m : map.getMarkers())
            if (m.getTitle() == null) {
                clusters++;
                cluster = m;
            }
        assertEquals(2, clusters);
        Marker salon = marker(map, "Salón Krása", 48.739, 19.17);
        // Salón Krása carries a logo while the distant Autoservis Tatra keeps the default icon.
        assertNotEquals(defaultIconWidth(), width(salon));
        assertEquals(defaultIconWidth(), width(marker(map, "Autoservis Tatra", 48.16, 17.19)));
        assertOpensDetail(maps, map, salon, 6);
        assertClusterInfoWindowOpensNothing(maps, map, salon, cluster);
    }

    @Test
    public void mapAroundMeLoadsAndCentresAgainAfterAStop() throws Exception {
        // the user leaves for the GPS settings before the branches arrive, and turns GPS on there
        AppShared.mRequestQueue.stop();
        ActivityController<MapsClusteringActivity> maps;
        try {
            // Setup, pause and stop all happen while the queue is stopped, so no branch answer
            // reaches the screen before it stops.
            maps = Robolectric.buildActivity(MapsClusteringActivity.class).setup().pause().stop();
        } finally {
            AppShared.mRequestQueue.start();
        }
        // The fix only exists after the stop, so the check on the camera target needs the restart
        // to pick up the new fix.
        LatLng here = lastLocation();
        GoogleMap map = markers(maps.restart().resume().get(), 11);
        assertEquals(here, map.getCameraPosition().target);
    }

    @Test
    public void mapAroundMeWithoutFixStaysOnTheDefaultPoint() throws Exception {
        // No fix is seeded here, so the screen falls back to its default point.
        MapsClusteringActivity maps = Robolectric.buildActivity(MapsClusteringActivity.class).setup().get();
        GoogleMap map = markers(maps, 4);
        assertEquals(new LatLng(48.738867, 19.224980), map.getCameraPosition().target);
        assertEquals(7f, map.getCameraPosition().zoom, 0);
        // An untitled marker at this position shows the branches near the default point merged
        // into one cluster.
        marker(map, null, 48.7385, 19.224);
        assertNotEquals(defaultIconWidth(), width(marker(map, "Salaš Hron", 49.059, 20.297)));
        assertEquals(defaultIconWidth(), width(marker(map, "Autoservis Tatra", 48.705, 21.26)));
    }

    @Test
    public void listMapShowsTheTabsBranchesAndOpensTheDetail() throws Exception {
        PodnikyActivity list = Robolectric.buildActivity(PodnikyActivity.class).setup().get();
        list.onOptionsItemSelected(new RoboMenuItem(R.id.action_podniky_list_mapa));
        Intent intent = TestSupport.nextStarted(list);
        // The map action records the list-ventures service and request type 1 in AppShared before
        // the map screen is started.
        assertEquals(AppShared.LIST_VENTURES_MAP_SERVICE, AppShared.podnikyMapListURL);
        assertEquals("{\"VentureRequestType\":1}", AppShared.podnikyMapListParams.toString());

        Activity maps = Robolectric.buildActivity(PodnikyListMapClusteringActivity.class, intent).setup().get();
        // The server returns 6 recommended ventures (checked below), but clustering merges them
        // into 3 markers.
        GoogleMap map = markers(maps, 3);
        JSONArray recommended = store.venturesMap(janId, new JSONObject().put("VentureRequestType", 1));
        assertEquals(6, recommended.length());
        assertShowsAll(map, recommended);
        // A zoom above 7 shows the camera was fitted to the points rather than left at a wide
        // default.
        assertTrue(map.getCameraPosition().zoom > 7);
        Marker mlyncek = marker(map, "Kaviareň Mlynček", 48.5765, 19.1245);
        assertOpensDetail(maps, map, mlyncek, 2);
        assertClusterInfoWindowOpensNothing(maps, map, mlyncek, marker(map, null, 48.7366, 19.1475));
    }

    @Test
    public void searchMapWithOneBranchCentresOnIt() throws Exception {
        PodnikySearchActivity search = Robolectric.buildActivity(PodnikySearchActivity.class).setup().get();
        ((EditText) search.findViewById(R.id.podnikySearchNazov)).setText("Ruža");
        search.findViewById(R.id.podnikySearchHladatButton).performClick();
        SearchResultsActivity results = Robolectric.buildActivity(SearchResultsActivity.class, TestSupport.nextStarted(search)).setup().get();
        results.onOptionsItemSelected(new RoboMenuItem(R.id.action_podniky_list_mapa));
        Intent intent = TestSupport.nextStarted(results);
        assertEquals(AppShared.SEARCH_VENTURE_MAP_SERVICE, AppShared.podnikyMapListURL);
        // Neither paging key is in the map request, unlike a paged results list.
        assertFalse(AppShared.podnikyMapListParams.has("FirstItemIndex"));
        assertFalse(AppShared.podnikyMapListParams.has("ItemsCount"));

        GoogleMap map = markers(Robolectric.buildActivity(PodnikyListMapClusteringActivity.class, intent).setup().get(), 1);
        marker(map, "Kvetinárstvo Ruža", 48.7355, 19.1455);
        // A single result puts the camera on that branch at zoom 14 instead of fitting bounds.
        assertEquals(new LatLng(48.7355, 19.1455), map.getCameraPosition().target);
        assertEquals(14f, map.getCameraPosition().zoom, 0);
    }

    @Test
    public void ventureMapShowsOneMarkerPerBranch() throws Exception {
        // The detail screen gets the venture JSON from the server, as it would from a list.
        String json = store.venture(janId, new JSONObject().put("VentureId", 2)).toString();
        final PodnikyDetailActivity detail = Robolectric.buildActivity(PodnikyDetailActivity.class,
                new Intent().putExtra("VentureJSON", json).putExtra("VentureId", 2)).setup().get();
        // The location action is used only after the detail screen reports its second load done,
        // up to 5 s.
        assertTrue(TestSupport.waitFor(new TestSupport.Condition() {
            public boolean holds() { return detail.loadedMoreDetails; }
        }, 5000));
        detail.onOptionsItemSelected(new RoboMenuItem(R.id.action_podnik_location));
        Activity maps = Robolectric.buildActivity(PodnikyMapaClusteringActivity.class, TestSupport.nextStarted(detail)).setup().get();

        // Two markers: the Zvolen branch alone and the two Banská Bystrica branches as one
        // cluster.
        GoogleMap map = markers(maps, 2);
        assertEquals("Kaviareň Mlynček", ((TextView) maps.findViewById(R.id.podnikyMapaTopTitle)).getText().toString());
        JSONArray branches = store.ventureDetail(janId, new JSONObject().put("VentureId", 2)).getJSONArray("Branches");
        assertShowsAll(map, branches);
        marker(map, "Mlynček Zvolen", 48.5765, 19.1245);

        // closer in, the two branches in Banská Bystrica part
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(48.7375, 19.186), 13));
        // At zoom 13 the cluster splits, giving 3 markers, one per branch.
        map = markers(maps, 3);
        // Each branch from the server's detail answer must have its own marker with matching name
        // and position.
        for (int i = 0; i < branches.length(); i++) {
            JSONObject b = branches.getJSONObject(i);
            marker(map, b.getString("Name"), b.getDouble("Latitude"), b.getDouble("Longitude"));
        }
    }

    @Test
    public void otherMapScreensShowTheBranchesAroundTheFix() throws Exception {
        lastLocation();
        // MapsActivity does no clustering, so every branch around the fix is its own marker, 15 in
        // all.
        MapsActivity plain = Robolectric.buildActivity(MapsActivity.class).setup().get();
        GoogleMap map = markers(plain, 15);
        assertOpensDetail(plain, map, marker(map, "Kníhkupectvo Pod Urpínom", 48.7375, 19.144), 5);
        // an entry without its Guid leaves the entries before it on the map
        plain.loadBranches("[{\"Latitude\":48.7,\"Longitude\":19.1,\"Name\":\"A\",\"VentureId\":1,\"Guid\":\"a\"},"
                + "{\"Latitude\":48.8,\"Longitude\":19.2,\"Name\":\"B\",\"VentureId\":2}]");
        // Only A is left, so the earlier 15 markers are also gone: loadBranches replaces the
        // markers rather than adding to them.
        marker(markers(plain, 1), "A", 48.7, 19.1);

        for (Class<? extends Activity> screen : java.util.Arrays.<Class<? extends Activity>>asList(MapsClustering2Activity.class, MapsClustering3Activity.class)) {
            Activity maps = Robolectric.buildActivity(screen).setup().get();
            map = markers(maps, 11);
            int clustered = 0;
            Marker cluster = null;
            // On these two screens clusters carry a title made of their members' names instead of
            // a null title, so a cluster is found by checking that both names appear in it.
            for (Marker m : map.getMarkers())
                if (m.getTitle().contains("Pizzeria Napoli") && m.getTitle().contains("Kníhkupectvo Pod Urpínom")) {
                    clustered++;
                    cluster = m;
                }
            assertEquals(screen.getSimpleName(), 1, clustered);
            // only MapsClustering3Activity puts logos on the markers in view
            Marker salon = marker(map, "Salón Krása", 48.739, 19.17);
            assertEquals(screen == MapsClustering3Activity.class, width(salon) != defaultIconWidth());
            assertClusterInfoWindowOpensNothing(maps, map, salon, cluster);
            // closer in, a branch that leaves the cluster gets its logo
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(48.7366, 19.146), 16));
            // At zoom 16 the cluster splits into 14 markers, and Mlynček's own marker must carry a
            // logo on both screens.
            assertNotEquals(screen.getSimpleName(), defaultIconWidth(), width(marker(markers(maps, 14), "Kaviareň Mlynček", 48.7366, 19.1475)));
        }
    }

    @Test
    public void logoAnsweredAfterItsMarkerLeftGoesOnTheBranchsNewMarker() throws Exception {
        lastLocation();
        Activity maps = Robolectric.buildActivity(MapsClustering3Activity.class).setup().get();
        final GoogleMap map = markers(maps, 11);
        LatLng centre = new LatLng(48.7366, 19.146);
        // With the queue stopped, logo requests made during the camera moves wait unanswered.
        AppShared.mRequestQueue.stop();
        try {
            // in, out and in again while the logos are still on their way
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(centre, 16));
            markers(maps, 14);
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(centre, 13));
            // Each check advances the main looper by 50 ms, because re-clustering back to 11
            // markers runs as delayed main-thread work.
            assertTrue(TestSupport.waitFor(new TestSupport.Condition() {
                public boolean holds() {
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                    return map.getMarkers().size() == 11;
                }
            }, 8000));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
            // Zooming in again creates new marker objects for the same branches while the earlier
            // logo requests are still pending.
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(centre, 16));
            assertTrue(TestSupport.waitFor(new TestSupport.Condition() {
                public boolean holds() { return map.getMarkers().size() == 14; }
            }, 8000));
        } finally {
            // Restarting the queue delivers the pending answers, including those for markers that
            // no longer exist.
            AppShared.mRequestQueue.start();
        }
        TestSupport.waitFor(new TestSupport.Condition() {
            public boolean holds() { return false; }
        }, 1000);
        // The logo must end up on Mlynček's current marker, not only on the marker that asked for
        // it.
        assertNotEquals(defaultIconWidth(), width(marker(markers(maps, 14), "Kaviareň Mlynček", 48.7366, 19.1475)));
    }
}

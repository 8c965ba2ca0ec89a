/*
 * Exercises the coupon tabs, the coupon detail, the use confirmation and the queue of unsent uses,
 * with the same user logged in before each test. Tests open KuponyActivity, wait until no tab
 * fragment's SwipeRefreshLayout is refreshing, then build rows through each page's adapter and
 * compare them with the server's Store and with the JSON files read back through AppShared. Two
 * helpers use reflection on private fields: the swipe layout's refresh listener to simulate a
 * pull, and CircularProgressBar's logo to see which bitmap a row holds. The offline test stops and
 * restarts the server and moves KuponyLastRefresh back so that opening MainActivity sends the
 * queued use.
 */
package sk.obvatra.zonecode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sk.obvatra.zonecode.server.BackendServer;
import sk.obvatra.zonecode.server.Store;

/** Coupon lists, detail, use and the background coupon sync against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class CouponsTest {

    /**
     * User logged in by setUp; the Store lookups of coupons and uses go through this email.
     */
    static final String JAN = "jan.novak@example.sk";
    BackendServer server;
    Store store;
    /**
     * Application context used for reading the saved coupon files and the shared preferences.
     */
    Context app;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        store = server.getStore();
        app = RuntimeEnvironment.getApplication();
        TestSupport.logIn(JAN, "heslo123");
    }

    KuponyActivity openList(Intent intent) throws Exception {
        // The given intent is retargeted to KuponyActivity, so callers pass only extras; the
        // method returns once every page has loaded.
        KuponyActivity list = Robolectric.buildActivity(KuponyActivity.class, intent.setClass(app, KuponyActivity.class)).setup().get();
        waitLoaded(list);
        return list;
    }

    /** Waits until no tab page is still loading. */
    void waitLoaded(final KuponyActivity list) throws Exception {
        // A page counts as loaded once its swipe layout stops refreshing; the assertion fails if
        // any page still refreshes after 8000 ms.
        assertTrue(TestSupport.waitFor(new TestSupport.Condition() {
            public boolean holds() {
                for (Fragment f : list.getSupportFragmentManager().getFragments())
                    if (((SwipeRefreshLayout) f.getView().findViewById(R.id.swipe_container)).isRefreshing())
                        return false;
                return true;
            }
        }, 8000));
    }

    /**
     * Finds the tab fragment by its mNum field and throws when none has it, for example when that
     * tab has not been created yet.
     */
    KuponySwipeFragment page(KuponyActivity list, int num) {
        for (Fragment f : list.getSupportFragmentManager().getFragments())
            if (((KuponySwipeFragment) f).mNum == num)
                return (KuponySwipeFragment) f;
        throw new AssertionError("no page " + num);
    }

    ListView listView(KuponySwipeFragment page) {
        return (ListView) page.getView().findViewById(R.id.podnikyNoSwipeListView);
    }

    View row(KuponySwipeFragment page, int position) {
        ListView lv = listView(page);
        // The row is built fresh with no view to recycle, so it reflects the adapter's data at
        // call time rather than what is drawn on screen.
        return lv.getAdapter().getView(position, null, lv);
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static View badge(KuponyActivity list, int tab) {
        return list.getActionBar().getTabAt(tab).getCustomView().findViewById(R.id.tabBadgeCount);
    }

    /** Pulls the page down as the user does to refresh it. */
    void pull(KuponySwipeFragment page) throws Exception {
        // SwipeRefreshLayout keeps its listener in the private mListener field; calling its
        // onRefresh runs the same reload a pull triggers, with no touch events needed.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(page.getView().findViewById(R.id.swipe_container))).onRefresh();
    }

    /** Taps a row and opens the coupon detail that it starts. */
    KuponDetailActivity openDetail(KuponyActivity list, int num, int position) throws Exception {
        ListView lv = listView(page(list, num));
        // The click passes the freshly built row, with its position given as both position and id.
        lv.performItemClick(row(page(list, num), position), position, position);
        // The detail is built from the intent the list started, so it receives exactly the extras
        // the row click put in.
        return Robolectric.buildActivity(KuponDetailActivity.class, TestSupport.nextStarted(list)).setup().get();
    }

    static JSONObject userCoupon(Store store, int couponId) throws Exception {
        // Searches the user's Coupons array in the Store by CouponId and returns null when absent,
        // so callers reading a field from it fail on a missing coupon.
        JSONArray coupons = store.findUser(JAN).getJSONArray("Coupons");
        for (int i = 0; i < coupons.length(); i++)
            if (coupons.getJSONObject(i).getInt("CouponId") == couponId)
                return coupons.getJSONObject(i);
        return null;
    }

    /**
     * Matches on the Id field of the app's coupon arrays, unlike userCoupon, which matches on
     * CouponId in the Store.
     */
    static boolean holdsId(JSONArray coupons, int id) throws Exception {
        for (int i = 0; i < coupons.length(); i++)
            if (coupons.getJSONObject(i).getInt("Id") == id)
                return true;
        return false;
    }

    /**
     * Reads the JSON array that the app saved under this file name.
     */
    JSONArray file(String name) {
        return AppShared.loadJSONArrayFromFile(name, app);
    }

    @Test
    public void listsShowCouponsAndBadgesDropWhenTabSeen() throws Exception {
        final KuponyActivity list = openList(new Intent());
        KuponySwipeFragment stamps = page(list, 0), extra = page(list, 1);

        // The stamps tab lists three cards; row 1 has four of six stamps and is drawn with the
        // progress bar in place of the plain image.
        assertEquals(3, listView(stamps).getAdapter().getCount());
        View card = row(stamps, 1);
        assertEquals("6. pizza zdarma", text(card, R.id.title));
        assertEquals("Pizzeria Napoli", text(card, R.id.subtitle));
        assertTrue(text(card, R.id.buttomText).startsWith("4/6 "));
        assertEquals(View.VISIBLE, card.findViewById(R.id.progressBar).getVisibility());
        assertEquals(View.GONE, card.findViewById(R.id.progressImage).getVisibility());

        // The extra tab lists four coupons, its first row marked new; the badge of tab 1 shows 2,
        // and the file saved for this list also holds four entries.
        assertEquals(4, listView(extra).getAdapter().getCount());
        View coupon = row(extra, 0);
        assertEquals("Zľava 20 % na rozvoz", text(coupon, R.id.title));
        assertEquals(View.VISIBLE, coupon.findViewById(R.id.newBadge).getVisibility());
        assertEquals(View.VISIBLE, coupon.findViewById(R.id.progressImage).getVisibility());
        assertEquals("2", ((TextView) badge(list, 1)).getText().toString());
        assertEquals(4, file(AppShared.KuponyExtraFileName).length());

        // Selecting the extra tab marks its coupons as seen on the server, which is polled here
        // for coupons 4 and 7.
        list.getActionBar().setSelectedNavigationItem(1);
        assertTrue(TestSupport.waitFor(new TestSupport.Condition() {
            public boolean holds() {
                try {
                    return userCoupon(store, 4).getBoolean("Seen") && userCoupon(store, 7).getBoolean("Seen");
                } catch (Exception e) {
                    // waitFor's condition cannot throw checked exceptions, so JSON failures are
                    // rethrown unchecked.
                    throw new RuntimeException(e);
                }
            }
        }, 5000));

        // A pull reloads the page; afterwards the tab badge hides, the first row loses its new
        // badge and coupon 2 is also seen on the server.
        pull(extra);
        assertTrue(TestSupport.waitFor(new TestSupport.Condition() {
            public boolean holds() { return badge(list, 1).getVisibility() == View.GONE; }
        }, 5000));
        assertEquals(View.GONE, row(extra, 0).findViewById(R.id.newBadge).getVisibility());
        assertTrue(userCoupon(store, 2).getBoolean("Seen"));
    }

    /** The cached cover of the coupon with this Guid, or null before it arrived. */
    static Bitmap cover(String guid) {
        // Matches cache keys by the suffix Guid plus -1.jpg, so the cover is found whatever prefix
        // the key carries.
        for (Map.Entry<String, Bitmap> e : AppShared.mMemoryCacheLogos.snapshot().entrySet())
            if (e.getKey().endsWith(guid + "-1.jpg"))
                return e.getValue();
        return null;
    }

    static Object logo(View row) {
        try {
            // The bitmap a CircularProgressBar shows is kept in its private logo field, read here
            // by reflection.
            Field logo = CircularProgressBar.class.getDeclaredField("logo");
            logo.setAccessible(true);
            return logo.get(row.findViewById(R.id.progressBar));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void recycledRowShowsCoverOfItsNewCoupon() throws Exception {
        // Two stamp cards at positions 0 and 1 whose Guids select which cover the cache lookups
        // below find.
        List<JSONObject> cards = new ArrayList<JSONObject>();
        for (String guid : new String[]{"slow", "fast"})
            cards.add(new JSONObject().put("Type", AppShared.KuponyPeciatkyRequestType).put("Guid", guid).put("ExpirationDate", AppShared.getDateTime()));
        KuponAdapter adapter = new KuponAdapter(app, cards);
        ListView parent = new ListView(app);
        // Rendering position 1 once starts loading its cover, and the wait makes sure that cover
        // is cached before any row is recycled.
        adapter.getView(1, null, parent);
        assertTrue(TestSupport.waitFor(new TestSupport.Condition() {
            public boolean holds() { return cover("fast") != null; }
        }, 5000));
        // The row is built for position 0, whose cover is still loading, then recycled for
        // position 1; the cover that arrives later for position 0 must not land on it.
        View row = adapter.getView(0, null, parent);
        adapter.getView(1, row, parent);
        // The wait's result is ignored; it only gives position 0's cover time to arrive.
        TestSupport.waitFor(new TestSupport.Condition() {
            public boolean holds() { return cover("slow") != null; }
        }, 2000);
        // ImageLoader hands answers to their rows 100 ms after they arrive
        shadowOf(Looper.getMainLooper()).idleFor(200, TimeUnit.MILLISECONDS);
        // assertSame compares bitmap instances, so the recycled row must hold exactly the cached
        // cover of position 1.
        assertSame(cover("fast"), logo(row));
    }

    @Test
    public void ventureCouponsShowOnlyThatBusiness() throws Exception {
        // The ventureId extra limits every tab to coupons of that one business.
        KuponyActivity list = openList(new Intent().putExtra("ventureId", 2));
        // Tab 2 loads only once selected, so the pages are waited on again before reading them.
        list.getActionBar().setSelectedNavigationItem(2);
        waitLoaded(list);

        assertEquals(1, listView(page(list, 0)).getAdapter().getCount());
        assertEquals("10. káva zdarma", text(row(page(list, 0), 0), R.id.title));
        // An empty page still has a row, and its view type is EMPTY.
        assertEquals(KuponAdapter.EMPTY, listView(page(list, 1)).getAdapter().getItemViewType(0));
        assertEquals(1, listView(page(list, 2)).getAdapter().getCount());
        assertEquals("Koláč ku káve -50 %", text(row(page(list, 2), 0), R.id.title));
        // The filtered pages leave the shared KuponyExtra list at its full four entries.
        assertEquals(4, AppShared.KuponyExtra.size());
    }

    @Test
    public void detailShowsStampCardAndOffersUse() throws Exception {
        // Row 2 of the stamps tab is a card with all ten stamps collected.
        KuponDetailActivity detail = openDetail(openList(new Intent()), 0, 2);

        assertEquals("10. káva zdarma", text(detail, R.id.titleText));
        assertEquals("Kaviareň Mlynček", text(detail, R.id.ventureText));
        // Built with String.format so the decimal separator follows the default locale in the same
        // way the screen's text does.
        assertEquals("zľava " + String.format("%.2f", 100.0) + "%", text(detail, R.id.zlavaButton));
        assertEquals("Zostáva 120 dní", text(detail, R.id.zlavaSubtitleText));
        assertEquals("MLY-10", text(detail, R.id.kod));
        assertEquals("PEČIATKY 10/10", text(detail, R.id.peciatkyText));
        android.widget.LinearLayout grid = (android.widget.LinearLayout) detail.findViewById(R.id.peciatkyGridLinear);
        // Ten stamps are laid out in two rows, the second of which holds five.
        assertEquals(2, grid.getChildCount());
        assertEquals(5, ((android.view.ViewGroup) grid.getChildAt(1).findViewById(R.id.mainLayout)).getChildCount());
        assertEquals("Za každú kávu jedna pečiatka, desiata káva je zdarma.", text(detail, R.id.buttomText));
        // The cover URL is COUPON_COVER_ADRESS followed by the coupon's Guid and .jpg.
        assertEquals(AppShared.COUPON_COVER_ADRESS + "d00d0000-0000-4000-8000-000000000001.jpg", ((NetworkImageView) detail.findViewById(R.id.photo)).getImageURL());
        assertEquals(View.GONE, detail.findViewById(R.id.usedCouponLayout).getVisibility());
        assertTrue(detail.findViewById(R.id.pouzitButton).isEnabled());
    }

    @Test
    public void useButtonOnlyForActiveUnusedCoupon() throws Exception {
        KuponyActivity list = openList(new Intent());
        KuponDetailActivity unfinished = openDetail(list, 0, 1);
        assertFalse(unfinished.findViewById(R.id.pouzitButton).isEnabled());
        assertEquals(View.VISIBLE, unfinished.findViewById(R.id.peciatkyLayout).getVisibility());

        KuponDetailActivity plain = openDetail(list, 1, 0);
        assertTrue(plain.findViewById(R.id.pouzitButton).isEnabled());
        assertEquals(View.GONE, plain.findViewById(R.id.peciatkyLayout).getVisibility());

        list.getActionBar().setSelectedNavigationItem(2);
        waitLoaded(list);
        // Tab 2 holds coupons already used, so its detail also shows the used layout.
        KuponDetailActivity used = openDetail(list, 2, 0);
        assertFalse(used.findViewById(R.id.pouzitButton).isEnabled());
        assertEquals(View.VISIBLE, used.findViewById(R.id.usedCouponLayout).getVisibility());
    }

    KuponyConfirmationUseActivity openConfirmation(KuponDetailActivity detail) throws Exception {
        // Clicking use opens the confirmation screen, built here from the intent the detail
        // started.
        detail.findViewById(R.id.pouzitButton).performClick();
        return Robolectric.buildActivity(KuponyConfirmationUseActivity.class, TestSupport.nextStarted(detail)).setup().get();
    }

    @Test
    public void confirmUseMovesCouponToUsedAndServerHoldsIt() throws Exception {
        KuponyActivity list = openList(new Intent());
        // Row 0 of the extra tab is coupon 4.
        KuponyConfirmationUseActivity confirm = openConfirmation(openDetail(list, 1, 0));
        assertEquals("Zľava 20 % na rozvoz", text(confirm, R.id.titleText));
        confirm.findViewById(R.id.pouzitButton).performClick();

        // Coupon 4 moves from KuponyExtra to KuponyPouzite at once, both in memory and in their
        // files.
        assertEquals(View.VISIBLE, confirm.findViewById(R.id.usedLayout).getVisibility());
        assertFalse(holdsId(new JSONArray(AppShared.KuponyExtra), 4));
        assertTrue(holdsId(new JSONArray(AppShared.KuponyPouzite), 4));
        assertFalse(holdsId(file(AppShared.KuponyExtraFileName), 4));
        assertTrue(holdsId(file(AppShared.KuponyPouziteFileName), 4));
        // The server update and the emptying of the unsent file happen asynchronously, so both are
        // polled.
        assertTrue(TestSupport.waitFor(new TestSupport.Condition() {
            public boolean holds() { return store.isCouponUsed(JAN, 4); }
        }, 5000));
        assertTrue(TestSupport.waitFor(new TestSupport.Condition() {
            public boolean holds() { return file(AppShared.UnsentCouponsFileName).length() == 0; }
        }, 5000));
        // The extra page's adapter shows the coupon gone, leaving three rows.
        assertEquals(3, listView(page(list, 1)).getAdapter().getCount());
    }

    @Test
    public void cancelUseChangesNothing() throws Exception {
        KuponyActivity list = openList(new Intent());
        KuponyConfirmationUseActivity confirm = openConfirmation(openDetail(list, 1, 0));
        confirm.findViewById(R.id.zrusitButton).performClick();

        // Cancelling finishes the screen and leaves the coupon in KuponyExtra, queues nothing in
        // memory or on file, and never reaches the server.
        assertTrue(confirm.isFinishing());
        assertTrue(holdsId(new JSONArray(AppShared.KuponyExtra), 4));
        assertEquals(0, AppShared.UnsentCoupons.length());
        assertEquals(0, file(AppShared.UnsentCouponsFileName).length());
        assertFalse(store.isCouponUsed(JAN, 4));
    }

    @Test
    public void homeSendsUseQueuedOfflineAndReloadsLists() throws Exception {
        KuponyActivity list = openList(new Intent());
        // With the server stopped, the use cannot be sent and stays in the unsent file.
        server.stop();
        KuponyConfirmationUseActivity confirm = openConfirmation(openDetail(list, 1, 0));
        confirm.findViewById(R.id.pouzitButton).performClick();
        // A condition that never holds turns the wait into a fixed 1000 ms pause, letting the
        // failed send settle before the file is read.
        TestSupport.waitFor(new TestSupport.Condition() {
            public boolean holds() { return false; }
        }, 1000);
        JSONArray queued = file(AppShared.UnsentCouponsFileName);
        assertEquals(1, queued.length());
        server.start();
        // KuponyLastRefresh is moved back so that opening MainActivity is outside the refresh
        // interval and syncs.
        app.getSharedPreferences(AppShared.PREFS, Context.MODE_PRIVATE).edit().putString("KuponyLastRefresh", "2020-01-01 00:00:00").apply();

        Robolectric.buildActivity(MainActivity.class).setup();
        // Opening main sends the queue and reloads the lists; the used list reaching three entries
        // marks the end of that sync.
        assertTrue(TestSupport.waitFor(new TestSupport.Condition() {
            public boolean holds() { return AppShared.KuponyPouzite.size() == 3; }
        }, 8000));
        // The server keeps the DateUsed recorded while offline rather than the time of sending.
        assertEquals(queued.getJSONObject(0).getString("DateUsed"), userCoupon(store, 4).getString("DateUsed"));
        assertEquals(0, file(AppShared.UnsentCouponsFileName).length());
        assertTrue(holdsId(file(AppShared.KuponyPouziteFileName), 4));
        // Every list file is written again from the reload: extra and stamps with three entries
        // each, used with coupon 4.
        assertEquals(3, file(AppShared.KuponyExtraFileName).length());
        assertEquals(3, file(AppShared.KuponyPeciatkyFileName).length());
    }

    @Test
    public void homeWithinRefreshIntervalLeavesQueueUnsent() throws Exception {
        openList(new Intent());
        // Queues coupon 4 by hand while KuponyLastRefresh is not moved back, so opening main stays
        // within its refresh interval.
        AppShared.putIntoUnsentCoupons(AppShared.UnsentCoupons, AppShared.KuponyExtra.get(0), AppShared.UnsentCouponsFileName, app);

        Robolectric.buildActivity(MainActivity.class).setup();
        // A fixed 1000 ms pause, after which the queue must still hold the coupon and the server
        // must not have it marked as used.
        TestSupport.waitFor(new TestSupport.Condition() {
            public boolean holds() { return false; }
        }, 1000);
        assertEquals(1, file(AppShared.UnsentCouponsFileName).length());
        assertFalse(store.isCouponUsed(JAN, 4));
    }
}

/*
 * Robolectric tests that drive the venture screens (the swipe list, the older no-swipe list,
 * search, results, detail and its option screens) against a BackendServer. Each test reads
 * expected names, ids and counts straight from that server's Store for the same user, then
 * compares them with what the screens show or put in the Intents they start. The static AppShared
 * caches and page sizes are shared by the app and the tests, so tests set them before building an
 * activity, and restorePageSize resets ItemsPerLoading after each one. The helpers rows, text,
 * waitForRows and readOn turn a ListView into the list of texts it shows, scrolling it while they
 * poll so paged loads keep coming.
 */
package sk.obvatra.zonecode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import sk.obvatra.zonecode.server.BackendServer;
import sk.obvatra.zonecode.server.Store;

/** Business list (both variants), search and business detail against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class VenturesTest {

    /**
     * Started before each test; its Store is the data the screens are checked against.
     */
    BackendServer server;
    Store store;
    /**
     * Id of the user logged in by setUp; Store queries made with it see the same lists as that
     * user.
     */
    int uid;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        store = server.getStore();
        uid = TestSupport.logInUserId("jan.novak@example.sk", "heslo123");
    }

    @After
    public void restorePageSize() {
        // AppShared is static and outlives the activity, so a page size of 3 set by one test would
        // otherwise carry into the next test run in the same process.
        AppShared.ItemsPerLoading = 20;
    }

    /** Registers a user without memberships and logs him in. */
    int logInNewUser() throws Exception {
        // The account gets no memberships, so its "mine" list is empty until a test adds one with
        // addMember.
        store.register(new JSONObject().put("Login", "novy@example.sk").put("Password", "tajne1").put("FirstName", "Nový")
                .put("LastName", "Člen").put("CityId", 2));
        // Logging in switches the app to the new user, while the uid field still holds the first
        // user's id.
        return TestSupport.logInUserId("novy@example.sk", "tajne1");
    }

    List<String> serverNames(int requestType) throws Exception {
        // Asks for 50 items from index 0, more than the 8 the All list holds, so one call returns
        // the whole list in server order for the given request type.
        return names(store.ventures(uid, new JSONObject().put("FirstItemIndex", 0).put("ItemsCount", 50).put("VentureRequestType", requestType)));
    }

    static List<String> names(JSONArray ventures) throws Exception {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < ventures.length(); i++)
            names.add(ventures.getJSONObject(i).getString("Name"));
        return names;
    }

    static ListView tabList(FragmentActivity activity, int tab, int listId) {
        // FragmentPagerAdapter tags each page fragment as "android:switcher:<pager
        // id>:<position>", so the tab number is the pager position.
        View page = activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.podnikyNoSwipePager + ":" + tab).getView();
        return (ListView) page.findViewById(listId);
    }

    /** The text of each row the list shows (venture name or status text), footer rows left out. */
    static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<String>();
        ListAdapter adapter = list.getAdapter();
        // A null adapter gives an empty list; footers sit after the data rows, so subtracting
        // their count stops before the loading row.
        for (int i = 0; adapter != null && i < adapter.getCount() - list.getFooterViewsCount(); i++) {
            View row = adapter.getView(i, null, list);
            // Venture rows carry their name in newsItemBody; status rows (no items, no connection,
            // error) have no such view, so the first non-empty text in the row is used instead.
            String text = row.findViewById(R.id.newsItemBody) != null ? ((TextView) row.findViewById(R.id.newsItemBody)).getText().toString() : text(row);
            // Blank rows are left out so an empty placeholder row doesn't count as a venture.
            if (!text.isEmpty())
                rows.add(text);
        }
        return rows;
    }

    static String text(View view) {
        if (view instanceof TextView)
            return ((TextView) view).getText().toString();
        // Depth-first over the children, returning the first non-empty text found; a view that is
        // neither a TextView nor a ViewGroup gives "".
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            String text = text(((ViewGroup) view).getChildAt(i));
            if (!text.isEmpty())
                return text;
        }
        return "";
    }

    /** Waits (scrolling to the end, as a user reading on would) until the list shows the rows. */
    static List<String> waitForRows(final ListView list, final List<String> expected) throws Exception {
        TestSupport.waitFor(new TestSupport.Condition() {
            public boolean holds() {
                // The count grows as pages arrive, so each poll selects the new last row to keep
                // the list at its end.
                list.setSelection(list.getCount() - 1);
                return rows(list).equals(expected);
            }
        }, 8000);
        // The rows are read again whatever waitFor returned, so a timeout shows up as an
        // assertEquals failure listing what the list actually holds.
        return rows(list);
    }

    @Test
    public void listTabsShowTheirVenturesAndRowOpensDetail() throws Exception {
        PodnikyActivity screen = Robolectric.buildActivity(PodnikyActivity.class).setup().get();
        // Tab i is paired with requestTypes[i] and titles[i]; for example tab 0 (recommended) asks
        // the server for type 1 and tab 1 (mine) for type 0.
        int[] requestTypes = {1, 0, 2, 3, 4};
        int[] titles = {R.string.ventures_title_recomended, R.string.ventures_title_mine, R.string.ventures_title_latest, R.string.ventures_title_top, R.string.ventures_title_all};
        for (int tab = 0; tab < 5; tab++) {
            screen.getActionBar().setSelectedNavigationItem(tab);
            assertEquals(screen.getString(titles[tab]), screen.getActionBar().getTitle());
            // Expected and awaited rows are both the server's names for that tab's type, in server
            // order.
            assertEquals(serverNames(requestTypes[tab]), waitForRows(tabList(screen, tab, R.id.listView), serverNames(requestTypes[tab])));
        }

        // Position 2 is the third row of the All tab; the clicked view may be null because only
        // the position and id are used here.
        tabList(screen, 4, R.id.listView).performItemClick(null, 2, 2);
        Intent detail = TestSupport.nextStarted(screen);
        assertEquals(PodnikyDetailActivity.class.getName(), detail.getComponent().getClassName());
        // Fetching exactly one item from index 2 gives the venture that should sit in the clicked
        // row, to check both the id and the JSON put in the Intent.
        JSONObject third = store.ventures(uid, new JSONObject().put("FirstItemIndex", 2).put("ItemsCount", 1).put("VentureRequestType", 4)).getJSONObject(0);
        assertEquals(third.getInt("Id"), detail.getIntExtra("VentureId", 0));
        assertEquals(third.getString("Name"), new JSONObject(detail.getStringExtra("VentureJSON")).getString("Name"));
    }

    @Test
    public void listLoadsNextPagesFromTheCountShown() throws Exception {
        // With 3 per page the 8 ventures of the All list arrive in three loads of 3, 3 and 2, so
        // the list has to keep loading as it is scrolled.
        AppShared.ItemsPerLoading = 3;
        PodnikyActivity screen = Robolectric.buildActivity(PodnikyActivity.class).setup().get();
        screen.getActionBar().setSelectedNavigationItem(4);
        assertEquals(serverNames(4), waitForRows(tabList(screen, 4, R.id.listView), serverNames(4)));
        // A count of 8 means every page reached the AllVentures cache with none missing or
        // repeated.
        assertEquals(8, AppShared.AllVentures.getCount());
    }

    @Test
    public void listShowsEmptyOfflineAndErrorRows() throws Exception {
        // The new user belongs to no venture, so the "mine" tab (tab 1) has only the no-items row.
        logInNewUser();
        PodnikyActivity empty = Robolectric.buildActivity(PodnikyActivity.class).setup().get();
        Context app = RuntimeEnvironment.getApplication();
        assertEquals(Arrays.asList(app.getString(R.string.text_listview_no_items)), waitForRows(tabList(empty, 1, R.id.listView), Arrays.asList(app.getString(R.string.text_listview_no_items))));

        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept to restore the connection after the offline phase.
        android.net.NetworkInfo network = connectivity.getActiveNetworkInfo();
        // No active network makes the app treat the device as offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // A new activity for each phase, so each list loads from scratch under the current
        // connection and server state.
        PodnikyActivity offline = Robolectric.buildActivity(PodnikyActivity.class).setup().get();
        offline.getActionBar().setSelectedNavigationItem(3);
        List<String> noConnection = Arrays.asList(app.getString(R.string.row_no_connection));
        assertEquals(noConnection, waitForRows(tabList(offline, 3, R.id.listView), noConnection));

        shadowOf(connectivity).setActiveNetworkInfo(network);
        // Online again but with the server down, the request fails and tab 3 shows the error row.
        server.stop();
        PodnikyActivity failing = Robolectric.buildActivity(PodnikyActivity.class).setup().get();
        failing.getActionBar().setSelectedNavigationItem(3);
        List<String> error = Arrays.asList(app.getString(R.string.row_list_error));
        assertEquals(error, waitForRows(tabList(failing, 3, R.id.listView), error));
    }

    @Test
    public void oldListShowsTabsAndRowOpensDetail() throws Exception {
        PodnikyNoSwipeActivity screen = Robolectric.buildActivity(PodnikyNoSwipeActivity.class).setup().get();
        // The old list opens on tab 0, whose rows come from request type 1.
        assertEquals(serverNames(1), waitForRows(tabList(screen, 0, R.id.podnikyNoSwipeListView), serverNames(1)));
        screen.getActionBar().setSelectedNavigationItem(4);
        assertEquals(screen.getString(R.string.ventures_title_all), screen.getActionBar().getTitle());
        ListView all = tabList(screen, 4, R.id.podnikyNoSwipeListView);
        assertEquals(serverNames(4), waitForRows(all, serverNames(4)));

        all.performItemClick(null, 1, 1);
        Intent detail = TestSupport.nextStarted(screen);
        assertEquals(PodnikyDetailActivity.class.getName(), detail.getComponent().getClassName());
        // Both the Intent extra and the static AppShared.ventureId must hold the id of the row at
        // position 1.
        assertEquals(AppShared.AllVentures.getVentureIdAtIndex(1), detail.getIntExtra("VentureId", 0));
        assertEquals(AppShared.AllVentures.getVentureIdAtIndex(1), AppShared.ventureId);
    }

    @Test
    public void oldListShowsVenturesLoadedAfterAnEmptyList() throws Exception {
        int newUser = logInNewUser();
        ActivityController<PodnikyNoSwipeActivity> controller = Robolectric.buildActivity(PodnikyNoSwipeActivity.class).setup();
        ListView mine = tabList(controller.get(), 1, R.id.podnikyNoSwipeListView);
        List<String> none = Arrays.asList(controller.get().getString(R.string.text_listview_no_items));
        assertEquals(none, waitForRows(mine, none));

        // The user joins the venture that shows as "Kvetinárstvo Ruža", so only that one should
        // appear after a reload.
        store.addMember(newUser, "4");
        // Leaving and coming back runs the full pause/stop/restart/start/resume cycle, after which
        // the "mine" list must replace its no-items row with the new membership.
        controller.pause().stop().restart().start().resume();
        assertEquals(Arrays.asList("Kvetinárstvo Ruža"), waitForRows(mine, Arrays.asList("Kvetinárstvo Ruža")));
    }

    @Test
    public void oldListRestoredInANewProcessOpensTheMapOfItsTab() throws Exception {
        ActivityController<PodnikyNoSwipeActivity> before = Robolectric.buildActivity(PodnikyNoSwipeActivity.class).setup();
        android.os.Bundle state = new android.os.Bundle();
        // The state bundle is saved before the activity is destroyed, as happens before the system
        // ends a process.
        before.saveInstanceState(state).pause().stop().destroy();
        // A new process starts with the static page fields unset.
        PodnikyNoSwipeActivity.odpFrag = null; PodnikyNoSwipeActivity.mojeFrag = null; PodnikyNoSwipeActivity.najnvFrag = null;
        PodnikyNoSwipeActivity.topFrag = null; PodnikyNoSwipeActivity.allFrag = null;

        // setup(state) rebuilds the activity from the saved bundle alone.
        PodnikyNoSwipeActivity restored = Robolectric.buildActivity(PodnikyNoSwipeActivity.class).setup(state).get();
        shadowOf(restored).clickMenuItem(R.id.action_podniky_list_mapa);
        assertEquals(PodnikyListMapClusteringActivity.class.getName(), TestSupport.nextStarted(restored).getComponent().getClassName());
        // The map is asked for the venture list service with request type 1, the type of tab 0, so
        // the restored activity knows its tab without the static fragments.
        assertEquals(AppShared.LIST_VENTURES_MAP_SERVICE, AppShared.podnikyMapListURL);
        assertEquals("{\"VentureRequestType\":1}", AppShared.podnikyMapListParams.toString());
    }

    @Test
    public void searchFromListMenuFindsVenturesAndResultOpensDetail() throws Exception {
        PodnikyActivity list = Robolectric.buildActivity(PodnikyActivity.class).setup().get();
        shadowOf(list).clickMenuItem(R.id.action_search_podniky);
        // The search screen is built from the Intent the list's menu item started.
        final PodnikySearchActivity search = Robolectric.buildActivity(PodnikySearchActivity.class, TestSupport.nextStarted(list)).setup().get();
        final Spinner category = (Spinner) search.findViewById(R.id.podnikySearchKategoria);
        final AutoCompleteTextView city = (AutoCompleteTextView) search.findViewById(R.id.podnikySearchMesto);
        // The category and city adapters are filled after the screen is set up, so the test waits
        // up to 5 seconds for both.
        assertTrue(TestSupport.waitFor(new TestSupport.Condition() {
            public boolean holds() { return category.getAdapter() != null && city.getAdapter() != null; }
        }, 5000));
        // The spinner holds one entry more than the store has categories.
        assertEquals(store.categories().length() + 1, category.getAdapter().getCount());
        // Selects the category by its label; if no entry matches, the selection is left as it was.
        for (int i = 0; i < category.getAdapter().getCount(); i++)
            if (category.getAdapter().getItem(i).equals("Krása a zdravie"))
                category.setSelection(i);
        city.setText("Zvolen");
        search.findViewById(R.id.podnikySearchHladatButton).performClick();

        Intent found = TestSupport.nextStarted(search);
        assertEquals(SearchResultsActivity.class.getName(), found.getComponent().getClassName());
        SearchResultsActivity results = Robolectric.buildActivity(SearchResultsActivity.class, found).setup().get();
        ListView rows = (ListView) results.findViewById(R.id.podnikySearchResultsListView);
        // Only one venture matches both that category and the city Zvolen.
        assertEquals(Arrays.asList("Salón Krása"), rows(rows));
        rows.performItemClick(null, 0, 0);
        Intent detail = TestSupport.nextStarted(results);
        assertEquals(PodnikyDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The result row passes the id of the venture it shows, 6 here.
        assertEquals(6, detail.getIntExtra("VentureId", 0));
    }

    /**
     * Each call clicks search again and builds a new results screen from the newest Intent, so the
     * rows reflect the form's current fields.
     */
    List<String> searchResults(PodnikySearchActivity search) throws Exception {
        search.findViewById(R.id.podnikySearchHladatButton).performClick();
        SearchResultsActivity results = Robolectric.buildActivity(SearchResultsActivity.class, TestSupport.nextStarted(search)).setup().get();
        return rows((ListView) results.findViewById(R.id.podnikySearchResultsListView));
    }

    @Test
    public void searchEshopBoxFiltersAndNoMatchShowsEmptyRow() throws Exception {
        PodnikySearchActivity search = Robolectric.buildActivity(PodnikySearchActivity.class).setup().get();
        ((CheckBox) search.findViewById(R.id.CheckBox)).setChecked(true);
        assertEquals(Arrays.asList("Fitness Aréna", "Kníhkupectvo Pod Urpínom", "Kvetinárstvo Ruža", "Pizzeria Napoli"), searchResults(search));

        ((EditText) search.findViewById(R.id.podnikySearchNazov)).setText("Salaš");
        assertEquals(Arrays.asList(search.getString(R.string.text_listview_no_items)), searchResults(search));
    }

    /** Opens the detail as a list row does: the row's venture JSON and its id. */
    PodnikyDetailActivity openFromList(int ventureId) throws Exception {
        // Uses the test's own store and user; callers get the built activity.
        return openFromList(store, uid, ventureId).get();
    }

    static ActivityController<PodnikyDetailActivity> openFromList(Store store, int uid, int ventureId) throws Exception {
        // The cache is filled with the first 20 of request type 4 only when the venture isn't
        // already there, so rows loaded earlier in a test are kept.
        if (AppShared.AllVentures.getVentureById(ventureId) == null)
            AppShared.AllVentures.clearAndFillVenturesFromJSON(store.ventures(uid, new JSONObject().put("FirstItemIndex", 0).put("ItemsCount", 20).put("VentureRequestType", 4)));
        // Like a list row, the Intent carries the cached venture's JSON and its id.
        return Robolectric.buildActivity(PodnikyDetailActivity.class, new Intent()
                .putExtra("VentureJSON", AppShared.AllVentures.getVentureById(ventureId).toJSON().toString()).putExtra("VentureId", ventureId)).setup();
    }

    static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static int visibility(android.app.Activity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    @Test
    public void detailFromIdAloneShowsVentureNewsAndOptions() throws Exception {
        // Only the id is given, so the screen has to fetch the venture itself before it can show
        // it.
        final PodnikyDetailActivity detail = Robolectric.buildActivity(PodnikyDetailActivity.class, new Intent().putExtra("VentureId", 1)).setup().get();
        final LinearLayout news = (LinearLayout) detail.findViewById(R.id.podnikyDetailLinear);
        assertTrue(TestSupport.waitFor(new TestSupport.Condition() {
            // Done when the name is shown, the extra details have loaded and at least one news
            // item is drawn.
            public boolean holds() { return text(detail, R.id.menoPodniku).length() > 0 && detail.loadedMoreDetails && news.getChildCount() > 0; }
        }, 5000));

        assertEquals("Pizzeria Napoli", text(detail, R.id.menoPodniku));
        assertEquals("4", text(detail, R.id.pocetClenovTitle));
        assertEquals("2", text(detail, R.id.pocetNakupovTitle));
        assertEquals("2", text(detail, R.id.pocetRecenziiTitle));
        assertEquals("10%", text(detail, R.id.zlavaNumber));
        assertEquals("2", text(detail, R.id.kuponyNumber));
        assertEquals(View.VISIBLE, visibility(detail, R.id.podnikyDetailHodnotit));
        assertEquals(View.GONE, visibility(detail, R.id.statSaClenomButton));
        assertEquals(View.VISIBLE, visibility(detail, R.id.podnik_category1));
        assertEquals(View.GONE, visibility(detail, R.id.podnik_category2));
        // The detail shows as many news items as the store returns for the first 5 of venture 1.
        assertEquals(store.news(uid, new JSONObject().put("Start", 0).put("Count", 5).put("VentureId", 1)).length(), news.getChildCount());
        // Venture 1 has seven options; venture 7 below, without an e-shop, has six.
        assertEquals(7, ((ListView) detail.findViewById(R.id.podnikyDetailOptionsListView)).getAdapter().getCount());
        OPodnikuActivity about = Robolectric.buildActivity(OPodnikuActivity.class, clickOption(detail, R.string.venture_detail_about)).setup().get();
        assertEquals("Pizzeria Napoli", text(about, R.id.oPodnikuTitle));
    }

    @Test
    public void detailButtonsFollowDiscountTypeMembershipAndEshop() throws Exception {
        // Venture 3 shows the discount button with "15 %", formatted with a space unlike venture
        // 1's "10%".
        PodnikyDetailActivity graded = openFromList(3);
        assertEquals(View.VISIBLE, visibility(graded, R.id.zlavaButton));
        assertEquals(View.GONE, visibility(graded, R.id.kredityButton));
        assertEquals("15 %", text(graded, R.id.zlavaNumber));

        // Venture 5 shows credits instead of a discount.
        PodnikyDetailActivity credits = openFromList(5);
        assertEquals(View.GONE, visibility(credits, R.id.zlavaButton));
        assertEquals(View.VISIBLE, visibility(credits, R.id.kredityButton));
        assertEquals("1", text(credits, R.id.kredityNumber));
        assertEquals("1", text(credits, R.id.kuponyNumber));

        // Venture 2 hides the whole button row and shows only the coupon row.
        PodnikyDetailActivity stamps = openFromList(2);
        assertEquals(View.GONE, visibility(stamps, R.id.buttons));
        assertEquals(View.VISIBLE, visibility(stamps, R.id.buttonsKuponyOnly));
        assertEquals("1", text(stamps, R.id.kuponyOnlyNumber));

        // The user is not a member of venture 7, so the join button shows and the rating button is
        // hidden.
        PodnikyDetailActivity noShop = openFromList(7);
        assertEquals(View.VISIBLE, visibility(noShop, R.id.statSaClenomButton));
        assertEquals(View.GONE, visibility(noShop, R.id.podnikyDetailHodnotit));
        ListAdapter options = ((ListView) noShop.findViewById(R.id.podnikyDetailOptionsListView)).getAdapter();
        assertEquals(6, options.getCount());
        for (int i = 0; i < options.getCount(); i++)
            assertTrue(!((PodnikyDetailOptionsListViewItem) options.getItem(i)).title.equals(noShop.getString(R.string.venture_detail_eshop)));
    }

    @Test
    public void detailOfVentureWithoutCategoriesDrawsItsHeader() throws Exception {
        JSONObject venture = store.venture(uid, new JSONObject().put("VentureId", 2));
        // Without the Categories key the header must still draw, with the first category view
        // hidden.
        venture.remove("Categories");
        PodnikyDetailActivity detail = Robolectric.buildActivity(PodnikyDetailActivity.class, new Intent()
                .putExtra("VentureJSON", venture.toString()).putExtra("VentureId", 2)).setup().get();
        assertEquals("Kaviareň Mlynček", text(detail, R.id.menoPodniku));
        assertEquals(View.GONE, visibility(detail, R.id.podnik_category1));
        assertEquals("1", text(detail, R.id.kuponyOnlyNumber));
    }

    static List<String> branchNames(PodnikyPrevadzkyActivity screen) {
        ListView list = (ListView) screen.findViewById(R.id.podnikyPrevadzkyListView);
        List<String> names = new ArrayList<String>();
        // Reads the company name view of every row; a null adapter gives an empty list.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
            names.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.podnikyPrevadzkyCompanyName)).getText().toString());
        return names;
    }

    @Test
    public void branchesGivenOrFetchedListABranchWithoutGallery() throws Exception {
        final List<String> names = Arrays.asList("Mlynček Dolná", "Mlynček Šalková", "Mlynček Zvolen");
        String detail = store.ventureDetail(uid, new JSONObject().put("VentureId", 2)).toString();
        // First path: the venture's detail JSON is passed in the Intent and its three branches are
        // listed from it.
        assertEquals(names, branchNames(Robolectric.buildActivity(PodnikyPrevadzkyActivity.class, new Intent().putExtra("VentureJSON", detail)).setup().get()));

        // Second path: with no Intent extra the screen fetches the branches for the id in this
        // static field, set before it is built.
        AppShared.podnikyPrevadzkyVentureId = 2;
        final PodnikyPrevadzkyActivity fetched = Robolectric.buildActivity(PodnikyPrevadzkyActivity.class).setup().get();
        assertTrue(TestSupport.waitFor(new TestSupport.Condition() {
            public boolean holds() { return branchNames(fetched).equals(names); }
        }, 5000));
    }

    /**
     * Clicks each option whose title matches the string and returns the Intent the detail started
     * next.
     */
    static Intent clickOption(PodnikyDetailActivity detail, int title) throws Exception {
        ListView options = (ListView) detail.findViewById(R.id.podnikyDetailOptionsListView);
        for (int i = 0; i < options.getAdapter().getCount(); i++)
            if (((PodnikyDetailOptionsListViewItem) options.getAdapter().getItem(i)).title.equals(detail.getString(title)))
                options.performItemClick(null, i, i);
        return TestSupport.nextStarted(detail);
    }

    @Test
    public void detailOptionsOpenAboutGalleryBranchesEshopPurchasesAndCoupons() throws Exception {
        final PodnikyDetailActivity detail = openFromList(1);
        // The gallery, branch and e-shop options are checked only after the extra details have
        // loaded.
        assertTrue(TestSupport.waitFor(new TestSupport.Condition() {
            public boolean holds() { return detail.loadedMoreDetails; }
        }, 5000));
        JSONObject stored = store.findVenture(1);

        OPodnikuActivity about = Robolectric.buildActivity(OPodnikuActivity.class, clickOption(detail, R.string.venture_detail_about)).setup().get();
        assertEquals("Pizzeria Napoli", text(about, R.id.oPodnikuTitle));
        assertEquals(stored.getString("About"), text(about, R.id.oPodnikuText));

        PodnikyGaleriaActivity gallery = Robolectric.buildActivity(PodnikyGaleriaActivity.class, clickOption(detail, R.string.venture_detail_gallery)).setup().get();
        ListAdapter thumbs = ((GridView) gallery.findViewById(R.id.gridView)).getAdapter();
        assertEquals(3, thumbs.getCount());
        // Thumbnail URLs are the gallery address followed by the venture id, "/thumb/" and the
        // file name.
        assertEquals(AppShared.VENTURE_GALLERY_ADRESS + "1/thumb/interier-1.jpg", thumbs.getItem(0));

        PodnikyPrevadzkyActivity branches = Robolectric.buildActivity(PodnikyPrevadzkyActivity.class, clickOption(detail, R.string.venture_detail_braches)).setup().get();
        ListView branchList = (ListView) branches.findViewById(R.id.podnikyPrevadzkyListView);
        assertEquals(2, branchList.getAdapter().getCount());
        View first = branchList.getAdapter().getView(0, null, branchList);
        assertEquals("Napoli Centrum", ((TextView) first.findViewById(R.id.podnikyPrevadzkyCompanyName)).getText().toString());
        assertEquals("10:00-22:00", ((TextView) first.findViewById(R.id.podnikyPrevadzkyMondayValue)).getText().toString());
        // The first branch's photo grid holds one picture.
        assertEquals(1, ((GridView) first.findViewById(R.id.podnikyPrevadzkyGridView)).getAdapter().getCount());
        first.findViewById(R.id.podnikyPrevadzkyNavigovatButton).performClick();
        JSONObject branch = stored.getJSONArray("Branches").getJSONObject(0);
        Intent navigate = TestSupport.nextStarted(branches);
        assertEquals(Intent.ACTION_VIEW, navigate.getAction());
        // Locale.ENGLISH keeps the decimal point a dot, and %f prints six decimals, so a latitude
        // of 48.5 becomes "48.500000".
        assertEquals(String.format(java.util.Locale.ENGLISH, "http://maps.google.com/maps?daddr=%f,%f", branch.getDouble("Lat"), branch.getDouble("Long")), navigate.getDataString());

        // The e-shop option opens the store's Eshop address with ACTION_VIEW instead of an
        // activity of the app.
        Intent eshop = clickOption(detail, R.string.venture_detail_eshop);
        assertEquals(Intent.ACTION_VIEW, eshop.getAction());
        assertEquals(stored.getString("Eshop"), eshop.getDataString());

        PodnikyMojeNakupy purchases = Robolectric.buildActivity(PodnikyMojeNakupy.class, clickOption(detail, R.string.venture_detail_my_parchases)).setup().get();
        assertEquals("Pizzeria Napoli", text(purchases, R.id.podnikyMojeNakupyTopTitle));
        assertEquals("2", text(purchases, R.id.podnikyMojeNakupyPocet));

        detail.findViewById(R.id.kuponyButton).performClick();
        Intent coupons = TestSupport.nextStarted(detail);
        assertEquals(KuponyActivity.class.getName(), coupons.getComponent().getClassName());
        // The coupons screen takes the id under "ventureId", spelled in lower camel case unlike
        // "VentureId".
        assertEquals(1, coupons.getIntExtra("ventureId", 0));
    }

    /** The old list's tab fragment at this page (its fields carry the paging state). */
    static android.support.v4.app.Fragment oldTab(FragmentActivity activity, int tab) {
        // Same tag scheme as tabList, but returns the fragment, whose fields show whether a page
        // is loading.
        return activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.podnikyNoSwipePager + ":" + tab);
    }

    /** Waits, dragging the list on as a user reading to its end does, until the condition holds. */
    static boolean readOn(final ListView list, final TestSupport.Condition condition) throws Exception {
        return TestSupport.waitFor(new TestSupport.Condition() {
            public boolean holds() {
                // Each poll scrolls one list height further, the way a reader drags down the list.
                list.scrollListBy(list.getHeight());
                return condition.holds();
            }
        }, 8000);
    }

    @Test
    public void oldListHidesTheLoadingRowWhenTheLastPageIsEmpty() throws Exception {
        // Ján is a member of 5 ventures and Top and All list 8: with these page sizes the last page is full,
        // so the page after it is empty.
        AppShared.MojeVentures.itemsPerLoading = 5;
        // Worked numbers: five memberships at 5 per page fill one page, and 8 ventures at 4 per
        // page fill two, so the next request in each tab returns nothing.
        AppShared.TopVentures.itemsPerLoading = 4;
        AppShared.AllVentures.itemsPerLoading = 4;
        PodnikyNoSwipeActivity screen = Robolectric.buildActivity(PodnikyNoSwipeActivity.class).setup().get();
        for (int tab : new int[] {1, 3, 4}) {
            screen.getActionBar().setSelectedNavigationItem(tab);
            final ListView list = tabList(screen, tab, R.id.podnikyNoSwipeListView);
            // Tab 1 uses request type 0, while tabs 3 and 4 use the type equal to their index.
            int requestType = tab == 1 ? 0 : tab;
            assertEquals(serverNames(requestType), waitForRows(list, serverNames(requestType)));
            // The last adapter item is the loading row; it is captured before scrolling so its
            // visibility can be watched.
            final View footer = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
            assertTrue("tab " + tab, readOn(list, new TestSupport.Condition() {
                public boolean holds() { return footer.getVisibility() == View.GONE; }
            }));
        }
    }

    @Test
    public void oldListShowsNoItemsWhenAReloadOfMineFindsNone() throws Exception {
        int newUser = logInNewUser();
        store.addMember(newUser, "4");
        ActivityController<PodnikyNoSwipeActivity> controller = Robolectric.buildActivity(PodnikyNoSwipeActivity.class).setup();
        ListView mine = tabList(controller.get(), 1, R.id.podnikyNoSwipeListView);
        assertEquals(Arrays.asList("Kvetinárstvo Ruža"), waitForRows(mine, Arrays.asList("Kvetinárstvo Ruža")));

        store.removeMember(newUser, 4);
        AppShared.MojeVentures.LAST_REFRESH = new java.util.Date(0); // the user comes back after the cache went stale
        controller.pause().stop().restart().start().resume();
        List<String> none = Arrays.asList(controller.get().getString(R.string.text_listview_no_items));
        assertEquals(none, waitForRows(mine, none));
    }

    @Test
    public void oldListLoadsFurtherPagesAfterTheTabWasLeftWhileAPageLoaded() throws Exception {
        // With 2 per page the 8 ventures take four pages, leaving loads still pending after the
        // first page.
        AppShared.AllVentures.itemsPerLoading = 2;
        PodnikyNoSwipeActivity screen = Robolectric.buildActivity(PodnikyNoSwipeActivity.class).setup().get();
        screen.getActionBar().setSelectedNavigationItem(4);
        final android.support.v4.app.Fragment all = oldTab(screen, 4);
        assertTrue(TestSupport.waitFor(new TestSupport.Condition() {
            public boolean holds() { return AppShared.AllVentures.getCount() > 0; }
        }, 5000));
        // The next page is held back, on its way when the user moves two tabs over: the All tab is let go,
        // its request cancelled. Then he comes back and reads on.
        AppShared.mRequestQueue.stop();
        try {
            // Reads on until the fragment reports a page request in progress.
            assertTrue(readOn(tabList(screen, 4, R.id.podnikyNoSwipeListView), new TestSupport.Condition() {
                public boolean holds() { return ((PodnikyAllFragment) all).infinityScrollLoading; }
            }));
            // Fewer than 8 cached shows the held page has not been delivered.
            assertTrue(AppShared.AllVentures.getCount() < 8);
            // Moving from tab 4 to 3 and 2 and back again lets the pager drop the All tab before
            // it is shown again.
            for (int tab : new int[] {3, 2, 3, 4})
                screen.getActionBar().setSelectedNavigationItem(tab);
        } finally {
            // Restarted in finally so a failing assertion doesn't leave the shared queue stopped
            // for the rest of the test.
            AppShared.mRequestQueue.start();
        }
        final ListView list = tabList(screen, 4, R.id.podnikyNoSwipeListView);
        // The result of readOn isn't checked; if the end is never reached, the row comparison
        // below fails instead.
        readOn(list, new TestSupport.Condition() {
            public boolean holds() { return AppShared.AllVentures.loadingReachedEnd; }
        });
        // All 8 names in server order means no page was lost or loaded twice after the cancelled
        // request.
        assertEquals(serverNames(4), rows(list));
    }

    @Test
    public void oldListTapOnTheLoadingRowOpensNothing() throws Exception {
        // 4 per page loads all 8 ventures in two pages, so the test waits for a count of 8.
        AppShared.AllVentures.itemsPerLoading = 4;
        PodnikyNoSwipeActivity screen = Robolectric.buildActivity(PodnikyNoSwipeActivity.class).setup().get();
        screen.getActionBar().setSelectedNavigationItem(4);
        final ListView all = tabList(screen, 4, R.id.podnikyNoSwipeListView);
        assertTrue(TestSupport.waitFor(new TestSupport.Condition() {
            public boolean holds() { return AppShared.AllVentures.getCount() == 8; }
        }, 5000));
        // Offline at the bottom the next page can't load, so the loading row stays in view.
        ConnectivityManager connectivity = (ConnectivityManager) screen.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        final View footer = all.getAdapter().getView(all.getAdapter().getCount() - 1, null, all);
        assertTrue(readOn(all, new TestSupport.Condition() {
            // The loading row is in view once it is the list's last child on screen.
            public boolean holds() { return all.getChildAt(all.getChildCount() - 1) == footer; }
        }));
        assertEquals(View.VISIBLE, footer.getVisibility());
        // Touches the centre of the loading row.
        float x = footer.getLeft() + footer.getWidth() / 2f, y = footer.getTop() + footer.getHeight() / 2f;
        long now = android.os.SystemClock.uptimeMillis();
        // A down and an up 50 ms apart at the same point make a tap.
        all.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        all.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
        // Runs the main looper for one second so any click handling posted by the tap completes
        // before the check.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        org.junit.Assert.assertNull(shadowOf(screen).getNextStartedActivity());
    }
}

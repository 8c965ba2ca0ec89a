/*
 * Robolectric tests cover the home screen, the news list and the news detail screen. The home
 * screen shows the user's name, their code as a QR code and a barcode, and the first news page.
 * The news list has all and unread tabs, and the detail screen moves between neighbouring items.
 * Each test starts a fresh server and logs in one user, and rows on screen are compared with the
 * store's own news answers. Store calls such as newsRead, addNews and withdrawNews change server
 * data between loads, and pull reruns a screen's refresh listener to reload it. Codes are decoded
 * from the rendered bitmaps with ZXing after a forced 720×1280 layout, because views that were
 * never measured have no size.
 */
package sk.obvatra.zonecode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sk.obvatra.zonecode.server.Store;

/** Home screen, news list and news detail against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class NewsTest {

    /**
     * Used to read and change the server's news data directly, bypassing the app.
     */
    Store store;
    /**
     * The logged-in user's id, needed by every Store news call.
     */
    int uid;

    @Before
    public void setUp() throws Exception {
        store = TestSupport.startServer().getStore();
        uid = TestSupport.logInUserId("jan.novak@example.sk", "heslo123");
    }

    static void layout(Activity activity) {
        // The whole decor view is measured and laid out at exactly 720×1280, so views get real
        // heights and list views create their child rows.
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
    }

    static void until(TestSupport.Condition condition) throws Exception {
        // Shared 15-second limit for the network-driven waits in this class.
        assertTrue(TestSupport.waitFor(condition, 15000));
    }

    /** Pulls the list down as a swipe does: the layout's refresh listener runs. */
    static void pull(SwipeRefreshLayout layout) throws Exception {
        // The private mListener field is read by reflection, so this depends on that field name in
        // the support library; if no listener was set, the call below throws NullPointerException.
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }

    static Result decode(View page) throws Exception {
        // The code image must be a BitmapDrawable for this cast to work.
        Bitmap b = ((BitmapDrawable) ((ImageView) page.findViewById(R.id.codeImageView)).getDrawable()).getBitmap();
        int[] pixels = new int[b.getWidth() * b.getHeight()];
        // ARGB pixels are copied row by row with stride equal to the width, matching what
        // RGBLuminanceSource expects.
        b.getPixels(pixels, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        // MultiFormatReader detects the format itself, so the test can assert which format the
        // screen chose; it throws NotFoundException if no code is found.
        return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(b.getWidth(), b.getHeight(), pixels))));
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    JSONArray serverNews(int type) throws Exception {
        // Start 0 and Count 100 fetch the whole list in one call; type 0 matches the all tab and
        // type 1 the unread tab, as the tab checks below show.
        return store.news(uid, new JSONObject().put("Start", 0).put("Count", 100).put("NewsRequestType", type));
    }

    MainActivity openHome() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final LinearLayout rows = (LinearLayout) main.findViewById(R.id.mainActivityLinearLayout);
        // 20 rows is the first page; later pages add to this count.
        until(new TestSupport.Condition() {
            public boolean holds() { return rows.getChildCount() == 20; }
        });
        return main;
    }

    @Test
    public void homeShowsOwnCodeNameAndFirstNewsPage() throws Exception {
        MainActivity main = openHome();
        assertEquals("Ján Novák", text(main.findViewById(android.R.id.content), R.id.mainActivityMeno));
        // The displayed EAN is grouped with spaces, while the encoded text is digits only.
        assertEquals("2990 0000 0001 9", text(main.findViewById(android.R.id.content), R.id.mainActivityEAN));
        layout(main);
        ViewPager pager = (ViewPager) main.findViewById(R.id.viewpager);
        // The pager holds two pages: the QR code first, the barcode second.
        assertEquals(2, pager.getChildCount());
        Result qr = decode(pager.getChildAt(0)), bar = decode(pager.getChildAt(1));
        assertEquals(BarcodeFormat.QR_CODE, qr.getBarcodeFormat());
        assertEquals("2990000000019", qr.getText());
        assertEquals(BarcodeFormat.EAN_13, bar.getBarcodeFormat());
        assertEquals("2990000000019", bar.getText());

        LinearLayout rows = (LinearLayout) main.findViewById(R.id.mainActivityLinearLayout);
        assertEquals(serverNews(0).getJSONObject(0).getString("Name"), text(rows.getChildAt(0), R.id.newsItemName));
        // clickMenuItem goes through the menu, and each started intent is taken before the next
        // click.
        shadowOf(main).clickMenuItem(R.id.action_location_main);
        assertEquals(MapsClusteringActivity.class.getName(), TestSupport.nextStarted(main).getComponent().getClassName());
        shadowOf(main).clickMenuItem(R.id.action_search_podniky);
        assertEquals(PodnikySearchActivity.class.getName(), TestSupport.nextStarted(main).getComponent().getClassName());
    }

    @Test
    public void homeBarcodeFormatFollowsCodeLength() throws Exception {
        // An 8-digit code must give EAN_8, and a code with letters and a dash must give CODE_128.
        String[] codes = {"29900008", "ZC-12345"};
        BarcodeFormat[] formats = {BarcodeFormat.EAN_8, BarcodeFormat.CODE_128};
        for (int i = 0; i < codes.length; i++) {
            JSONObject session = AppShared.token.getSession();
            // The session object is changed in place and saved before the screen is built, so the
            // new screen reads the new code.
            AppShared.token.saveTokenToMemory(session.put("EAN", codes[i]));
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            layout(main);
            Result bar = decode(((ViewPager) main.findViewById(R.id.viewpager)).getChildAt(1));
            assertEquals(formats[i], bar.getBarcodeFormat());
            assertEquals(codes[i], bar.getText());
        }
    }

    @Test
    public void homeLoadsNextPageAtBottomAndReloadsOnPull() throws Exception {
        MainActivity main = openHome();
        final LinearLayout rows = (LinearLayout) main.findViewById(R.id.mainActivityLinearLayout);
        TextView loadingRow = (TextView) main.findViewById(R.id.mainNacitavamTxt);
        layout(main);
        // While more pages remain, the loading row takes up space.
        assertTrue(loadingRow.getHeight() > 0);
        // Scrolling far past the end triggers the next page: 20 rows grow to 25.
        main.findViewById(R.id.mainScroll).scrollTo(0, 1000000);
        until(new TestSupport.Condition() {
            public boolean holds() { return rows.getChildCount() == 25; }
        });
        layout(main);
        // Once the last page is in, the loading row collapses to zero height.
        assertEquals(0, loadingRow.getHeight());

        final int first = serverNews(0).getJSONObject(0).getInt("Id");
        assertEquals(View.VISIBLE, rows.getChildAt(0).findViewById(R.id.newBadge).getVisibility());
        // The item is marked read on the server only, so the badge can change only through the
        // reload that follows.
        store.newsRead(uid, new JSONObject().put("NewsId", first));
        pull((SwipeRefreshLayout) main.findViewById(R.id.swipe_container));
        until(new TestSupport.Condition() {
            public boolean holds() { return rows.getChildCount() == 20; }
        });
        // After the pull the list is back to the first 20 rows and the first item no longer shows
        // the new badge.
        assertEquals(View.INVISIBLE, rows.getChildAt(0).findViewById(R.id.newBadge).getVisibility());
    }

    NovinkySwipeActivity openList() throws Exception {
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        return Robolectric.buildActivity(NovinkySwipeActivity.class).setup().get();
    }

    static ListView tab(NovinkySwipeActivity list, int position) {
        // FragmentPagerAdapter tags its fragments "android:switcher:<pager id>:<position>", which
        // lets the test reach each tab's fragment.
        Fragment f = list.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.novinkyViewPager + ":" + position);
        return (ListView) f.getView().findViewById(R.id.podnikyNoSwipeListView);
    }

    static void untilRows(final ListView list, final int count) throws Exception {
        until(new TestSupport.Condition() {
            // The count includes the footer row: 21 on the all tab is 20 news items plus the
            // footer.
            public boolean holds() { return list.getAdapter().getCount() == count; }
        });
    }

    @Test
    public void newsListShowsAllAndUnreadTabsAndOpensDetail() throws Exception {
        NovinkySwipeActivity list = openList();
        ListView all = tab(list, 0), unread = tab(list, 1);
        // 19 rows on the unread tab is 18 unread items plus the footer.
        untilRows(all, 21);
        untilRows(unread, 19);
        layout(list);
        JSONArray unreadOnServer = serverNews(1);
        assertEquals(unreadOnServer.getJSONObject(0).getString("Name"), text(unread.getChildAt(0), R.id.newsItemName));

        // Tapping position 2 passes the index, the full list JSON and LoadNews=false, so the
        // detail screen can show the item without loading it again.
        all.performItemClick(all.getChildAt(2), 2, 2);
        Intent detail = TestSupport.nextStarted(list);
        assertEquals(NovinkaDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(2, detail.getIntExtra("NovinkaId", -1));
        assertFalse(detail.getBooleanExtra("LoadNews", true));
        assertEquals(serverNews(0).getJSONObject(2).getInt("Id"), new JSONArray(detail.getStringExtra("NewsJSON")).getJSONObject(2).getInt("Id"));
    }

    @Test
    public void newsListLoadsNextPageAtEndAndReloadsOnPull() throws Exception {
        NovinkySwipeActivity list = openList();
        ListView all = tab(list, 0), unread = tab(list, 1);
        untilRows(all, 21);
        untilRows(unread, 19);
        // Thirty scrolls of 200 px reach the list end and trigger the next page.
        for (int i = 0; i < 30; i++)
            all.scrollListBy(200);
        untilRows(all, 26);
        // Row 25 of 26 is the footer, and it is GONE once there are no more pages.
        assertEquals(View.GONE, ((android.widget.HeaderViewListAdapter) all.getAdapter()).getView(25, null, all).getVisibility());

        store.newsRead(uid, new JSONObject().put("NewsId", serverNews(1).getJSONObject(0).getInt("Id")));
        // The unread tab's list sits directly in its SwipeRefreshLayout, so its parent is the
        // layout to pull.
        pull((SwipeRefreshLayout) unread.getParent());
        // Reading one unread item drops the tab from 19 to 18 rows.
        untilRows(unread, 18);
        layout(list);
        assertEquals(serverNews(1).getJSONObject(0).getString("Name"), text(unread.getChildAt(0), R.id.newsItemName));
    }

    @Test
    public void unreadTabShowsNoItemsRowAndLaterNews() throws Exception {
        JSONArray unreadNews = serverNews(1);
        for (int i = 0; i < unreadNews.length(); i++)
            store.newsRead(uid, new JSONObject().put("NewsId", unreadNews.getJSONObject(i).getInt("Id")));
        NovinkySwipeActivity list = openList();
        ListView unread = tab(list, 1);
        // With every item read, the tab has 2 rows: the no-items row and the footer.
        untilRows(unread, 2);
        layout(list);
        assertEquals(list.getString(R.string.text_listview_no_items), ((TextView) ((android.view.ViewGroup) unread.getChildAt(0)).getChildAt(0)).getText().toString());

        showsNewsAddedOnPull(list, unread, AppShared.NEWS_UNREADED);
    }

    /** A news item added on the server shows as the tab's first row after a pull. */
    void showsNewsAddedOnPull(NovinkySwipeActivity list, ListView tab, final News news) throws Exception {
        // The new item is unread and is the only one the tab can show, so the shared News model's
        // count must reach exactly 1.
        store.addNews(2, "Nová ponuka", "Len dnes.");
        pull((SwipeRefreshLayout) tab.getParent());
        until(new TestSupport.Condition() {
            public boolean holds() { return news.getCount() == 1; }
        });
        layout(list);
        assertEquals("Nová ponuka", text(tab.getChildAt(0), R.id.newsItemName));
    }

    @Test
    public void allTabShowsNoItemsRowAndLaterNews() throws Exception {
        // After this the all tab shows only the no-items row and the footer, 2 rows in all.
        store.withdrawNews();
        NovinkySwipeActivity list = openList();
        ListView all = tab(list, 0);
        untilRows(all, 2);
        showsNewsAddedOnPull(list, all, AppShared.NEWS_ALL);
    }

    @Test
    public void newsUpdateAppendsItemsPastTheListEnd() throws Exception {
        JSONArray page = serverNews(0);
        News news = new News(new JSONArray().put(page.get(0)).toString());
        // The update holds the old item plus one more, and the model grows from 1 to 2 with the
        // new item at index 1.
        news.update(new JSONArray().put(page.get(0)).put(page.get(1)).toString());
        assertEquals(2, news.getCount());
        assertEquals(page.getJSONObject(1).getInt("Id"), news.getNewsAtNumber(1).Id);
    }

    static String badge() {
        // Row 2 of the shared drawer adapter is the one whose notification text is the unread
        // count.
        View row = AppShared.DrewerAdapter.getView(2, null, new ListView(RuntimeEnvironment.getApplication()));
        return text(row, R.id.MenuNotificationText);
    }

    @Test
    public void newsDetailMarksReadAndMovesToNeighbours() throws Exception {
        MainActivity main = openHome();
        JSONArray news = serverNews(0);
        // The search starts at row 1, not 0, so the chosen item has a previous neighbour for the
        // Prev check below.
        int row = 1;
        while (news.getJSONObject(row).getBoolean("Readed"))
            row++;
        ((LinearLayout) main.findViewById(R.id.mainActivityLinearLayout)).getChildAt(row).performClick();
        final NovinkaDetailActivity detail = Robolectric.buildActivity(NovinkaDetailActivity.class, TestSupport.nextStarted(main)).setup().get();
        final JSONObject item = news.getJSONObject(row);
        assertEquals(item.getString("Name"), text(detail.findViewById(android.R.id.content), R.id.detailNovinkaTitle));
        assertEquals(item.getJSONObject("Venture").getString("Name"), text(detail.findViewById(android.R.id.content), R.id.novinkaDetailTitle));
        // The detail screen must mark the item read on the server by itself.
        until(new TestSupport.Condition() {
            public boolean holds() { return store.isNewsRead("jan.novak@example.sk", item.optInt("Id")); }
        });
        // There are 18 unread items at the start, so reading one brings the drawer badge to 17.
        until(new TestSupport.Condition() {
            public boolean holds() { return badge().equals("17"); }
        });
        // The shared all-news model must also mark the item read, not only the server.
        assertTrue(AppShared.NEWS_ALL.getNewsById(item.getInt("Id")).Readed);

        detail.findViewById(R.id.novinkaDetailNextLayout).performClick();
        Intent next = TestSupport.nextStarted(detail);
        assertEquals(row + 1, next.getIntExtra("NovinkaId", -1));
        // Moving to a neighbour replaces the detail screen without animation instead of stacking a
        // new one.
        assertEquals(Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_CLEAR_TOP, next.getFlags());
        NovinkaDetailActivity following = Robolectric.buildActivity(NovinkaDetailActivity.class, next).setup().get();
        assertEquals(news.getJSONObject(row + 1).getString("Name"), text(following.findViewById(android.R.id.content), R.id.detailNovinkaTitle));
        following.findViewById(R.id.novinkaDetailPrevLayout).performClick();
        assertEquals(row, TestSupport.nextStarted(following).getIntExtra("NovinkaId", -1));

        detail.findViewById(R.id.detailNovinkaTopButton).performClick();
        Intent venture = TestSupport.nextStarted(detail);
        assertEquals(PodnikyDetailActivity.class.getName(), venture.getComponent().getClassName());
        assertEquals(item.getJSONObject("Venture").getInt("Id"), venture.getIntExtra("VentureId", -1));
    }

    @Test
    public void newsDetailHidesPreviousAtFirstAndNextAtLast() throws Exception {
        String json = serverNews(0).toString();
        int last = serverNews(0).length() - 1;
        // NovinkaId is the index into the NewsJSON array; index 0 is the first item.
        Intent first = new Intent().putExtra("NovinkaId", 0).putExtra("NewsJSON", json).putExtra("LoadNews", false);
        NovinkaDetailActivity detail = Robolectric.buildActivity(NovinkaDetailActivity.class, first).setup().get();
        assertEquals(View.GONE, detail.findViewById(R.id.novinkaDetailPrevLayout).getVisibility());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.novinkaDetailNextLayout).getVisibility());
        detail = Robolectric.buildActivity(NovinkaDetailActivity.class, new Intent(first).putExtra("NovinkaId", last)).setup().get();
        assertEquals(View.VISIBLE, detail.findViewById(R.id.novinkaDetailPrevLayout).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.novinkaDetailNextLayout).getVisibility());
        // A tap on the hidden Next view must start nothing.
        detail.findViewById(R.id.novinkaDetailNextLayout).performClick();
        assertTrue(shadowOf(detail).getNextStartedActivity() == null);
    }
}

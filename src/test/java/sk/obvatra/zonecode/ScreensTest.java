/*
 * Opens each activity of the app under Robolectric with the Intent extras and AppShared statics
 * that its callers would set, and checks that each one gets a content view. Before the test, logIn
 * resets the server, logs a user in and loads venture 1's detail. everyScreenOpens then reads more
 * seed data straight from the Store and passes it through intents or statics. Statics such as
 * KuponDetail and the Recenzie fields must be set before the screen that reads them is opened.
 */
package sk.obvatra.zonecode;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sk.obvatra.zonecode.server.Store;

/** Every screen of the manifest opens from the Intent and state that its callers give it. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    Store store;
    /**
     * Server-side id of the logged-in user; the Store queries below answer as this user.
     */
    int uid;
    JSONObject detail;

    @Before
    public void logIn() throws Exception {
        store = TestSupport.startServer().getStore();
        JSONObject user = TestSupport.logIn("jan.novak@example.sk", "heslo123");
        uid = store.auth(user.getJSONObject("SID").getString("Token"));
        // Venture 1's detail JSON, reused as the VentureJSON extra by most of the venture screens
        // below.
        detail = store.ventureDetail(uid, new JSONObject().put("VentureId", 1));
    }

    /**
     * Sets the intent's component, creates, starts and resumes the screen, then idles the main
     * looper for 300 ms so that queued Volley answers are handled before the content view is
     * checked.
     */
    Activity open(Class<? extends Activity> screen, Intent intent) throws Exception {
        if (intent == null)
            intent = new Intent();
        // Needed because callers may pass an intent that has only an action, as the notification
        // screens get.
        intent.setClass(RuntimeEnvironment.getApplication(), screen);
        final Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
        TestSupport.waitFor(new TestSupport.Condition() {
            // The condition never holds, so waitFor always uses the full 300 ms.
            public boolean holds() { return false; }
        }, 300);
        View content = activity.findViewById(android.R.id.content);
        assertNotNull(screen.getSimpleName(), content);
        return activity;
    }

    @Test
    public void everyScreenOpens() throws Exception {
        String ventureJSON = store.venture(uid, new JSONObject().put("VentureId", 1)).toString();
        JSONArray news = store.news(uid, new JSONObject().put("Start", 0).put("Count", 20).put("NewsRequestType", 0));
        // Takes the first coupon of type 2; getJSONObject(0) throws if the seed has none.
        JSONObject coupon = store.coupons(uid, new JSONObject().put("Type", 2)).getJSONObject(0);
        String logo = AppShared.PODNIKY_LOGO_ADRESS + detail.getString("Guid") + "-3.png";

        Class<?>[] plain = {SplashScreenActivity.class, MainActivity.class, LoginActivity.class, RegisterActivity.class,
                NovinkySwipeActivity.class, KuponyActivity.class, PodnikyActivity.class, PodnikyNoSwipeActivity.class,
                PodnikySearchActivity.class, MapsActivity.class, MapsClusteringActivity.class, MapsClustering2Activity.class,
                MapsClustering3Activity.class, UsetreneActivity.class, ProfileActivity.class, ProfilUpravaActivity.class,
                ZmenaAdresyActivity.class, ZmenaHeslaActivity.class, PlastovaKartaActivity.class, VasaPlastovaKartaActivity.class,
                NastaveniaActivity.class, PomocActivity.class, OAplikaciiActivity.class, PodmienkySluzbyActivity.class,
                OchranaOsobnychUdajovActivity.class};
        // These screens need no extras and get an empty intent; asSubclass throws if an entry is
        // not an Activity.
        for (Class<?> screen : plain)
            open(screen.asSubclass(Activity.class), null);

        open(KuponyActivity.class, new Intent().putExtra("ventureId", 1));
        // Both coupon screens read the coupon from this static, so it is set before either of them
        // opens.
        AppShared.KuponDetail = coupon;
        open(KuponDetailActivity.class, null);
        open(KuponyConfirmationUseActivity.class, null);
        // Notification screens take the item id as the Intent action, not as an extra.
        open(KuponDetailNotificationActivity.class, new Intent(String.valueOf(coupon.getInt("Id"))));
        open(NovinkaDetailActivity.class, new Intent().putExtra("NovinkaId", 0).putExtra("NewsJSON", news.toString()).putExtra("LoadNews", false));
        open(NovinkaDetailNotificationActivity.class, new Intent(String.valueOf(news.getJSONObject(0).getInt("Id"))));
        // Opened once with the list JSON and once with only the id, so both ways of loading are
        // exercised.
        open(PodnikyDetailActivity.class, new Intent().putExtra("VentureId", 1).putExtra("VentureJSON", ventureJSON));
        open(PodnikyDetailActivity.class, new Intent().putExtra("VentureId", 1));
        open(OPodnikuActivity.class, new Intent().putExtra("VentureJSON", detail.toString()));
        open(PodnikyGaleriaActivity.class, new Intent().putExtra("VentureJSON", detail.toString()));
        open(VaseHodnotenieActivity.class, new Intent().putExtra("VentureJSON", detail.toString()));
        open(PodnikyPrevadzkyActivity.class, new Intent().putExtra("VentureJSON", detail.toString()).putExtra("VentureLogoURL", logo));
        open(PodnikyMapaClusteringActivity.class, new Intent().putExtra("VentureJSON", detail.toString()).putExtra("VentureLogoURL", logo));
        AppShared.ventureBenefits = detail.toString();
        open(PodnikyBenefity.class, new Intent().putExtra("VentureLogoURL", logo));
        AppShared.ventureDetailsJSON = detail.toString();
        open(PodnikyMojeNakupy.class, null);
        open(KartaPartneraPridatActivity.class, new Intent().putExtra("VentureJSON", detail.toString()));
        // The map list reads its service URL and request parameters from these statics.
        AppShared.podnikyMapListURL = AppShared.LIST_VENTURES_MAP_SERVICE;
        AppShared.podnikyMapListParams = new JSONObject().put("VentureRequestType", 4);
        open(PodnikyListMapClusteringActivity.class, new Intent().putExtra("VenturesInfo", ""));
        open(SearchResultsActivity.class, new Intent().putExtra("SearchJSON", store.searchVentures(uid, new JSONObject().put("FirstItemIndex", 0).put("ItemsCount", 50)).toString()));
        open(OdskenovanaKartaActivity.class, new Intent().putExtra("CardNumber", "2900100001632"));

        // PodnikyRecenzie takes all of its input from these statics.
        AppShared.RecenzieVentureId = 1;
        AppShared.RecenzieVentureName = detail.getString("Name");
        AppShared.RecenzieVentureGuid = detail.getString("Guid");
        AppShared.RecenzieVentureMember = true;
        AppShared.RecenzieVentureShowReviews = true;
        open(PodnikyRecenzie.class, null);
        AppShared.RecenzieItems = store.reviews(uid, new JSONObject().put("FirstItemIndex", 0).put("ItemsCount", 20).put("VentureId", 1));
        // The thread screen shows the review with this id out of RecenzieItems, here the first one
        // returned.
        AppShared.RecenzieDetailId = AppShared.RecenzieItems.getJSONObject(0).getInt("ReviewId");
        open(RecenzieDetailActivity.class, null);
        open(PodnikyAddEditRecenzieActivity.class, null);
        // After every screen has opened, the session token must still be set.
        assertFalse(AppShared.token.getSIDToken().isEmpty());
    }
}

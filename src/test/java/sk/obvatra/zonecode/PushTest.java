/*
 * Delivers push messages to the app as a GCM broadcast, runs the GcmIntentService that the
 * receiver starts, and checks the posted notifications and the screens they open. A push is an
 * Intent with Id, Type, Title and Body extras; Type "0" posts a news notification and "1" a coupon
 * notification, each with the push Id as notification id and as the tapped Intent's action. The
 * detail screens opened from a tap load their item from the server, and the tests wait for those
 * answers with a 15 second limit. The last test follows the registration id from the splash
 * screen's prefs to the server at login and after a session expires.
 */
package sk.obvatra.zonecode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import sk.obvatra.zonecode.server.Store;

/** Pushes through the GCM stand-in, the screens that their notifications open, and push registration. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    Store store;
    Application app;
    /**
     * Read through its shadow to find notifications by the id they were posted with.
     */
    NotificationManager notifications;

    /**
     * No user is logged in here; tests that need a session log in themselves.
     */
    @Before
    public void setUp() throws Exception {
        store = TestSupport.startServer().getStore();
        app = RuntimeEnvironment.getApplication();
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    static void until(TestSupport.Condition condition) throws Exception {
        assertTrue(TestSupport.waitFor(condition, 15000));
    }

    /** The activity that the given one started once a server answer made it start one. */
    static Intent started(final android.app.Activity activity) throws Exception {
        // Peek does not consume the started Intent, so the wait leaves it for
        // getNextStartedActivity to return.
        until(new TestSupport.Condition() {
            public boolean holds() { return shadowOf(activity).peekNextStartedActivity() != null; }
        });
        return shadowOf(activity).getNextStartedActivity();
    }

    static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Delivers a push as GCM does (the c2dm RECEIVE broadcast) and runs the service that the receiver starts. */
    void deliver(Intent push) {
        // The receiver matches the c2dm RECEIVE action with the app's package as category, as GCM
        // sends it.
        app.sendBroadcast(push.setAction("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName()));
        // Idling the main looper runs the receiver, which starts the service.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
        // The receiver must hold a wake lock while the service has not yet run.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        // onHandleIntent is called directly on the test thread, so the notification is posted by
        // the time this returns.
        Robolectric.buildService(GcmIntentService.class, started).create().get().onHandleIntent(started);
        // Handling the push must release the wake lock taken by the receiver.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    Intent push(String type, int id, String title, String body) {
        // Every value goes in as a String extra, including the numeric Id.
        return new Intent().putExtra("Id", String.valueOf(id)).putExtra("Type", type).putExtra("Title", title).putExtra("Body", body);
    }

    /** The Intent that tapping the posted notification starts. */
    Intent tap(int id) {
        // The notification's PendingIntent keeps the Intent it was made from, which is what a tap
        // would start.
        return shadowOf(shadowOf(notifications).getNotification(id).contentIntent).getSavedIntent();
    }

    @Test
    public void pushPostsNotificationThatOpensNewsOrCoupon() throws Exception {
        deliver(push("0", 7, "Nová novinka", "Pizza s dyňou"));
        deliver(push("1", 4, "Nový kupón", "Zľava 20 %"));

        Notification news = shadowOf(notifications).getNotification(7), coupon = shadowOf(notifications).getNotification(4);
        assertEquals("Nová novinka", news.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Pizza s dyňou", news.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(NovinkaDetailNotificationActivity.class.getName(), tap(7).getComponent().getClassName());
        // The tapped Intent carries the push Id as its action, e.g. "7" for the news push.
        assertEquals("7", tap(7).getAction());
        assertEquals("Nový kupón", coupon.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(KuponDetailNotificationActivity.class.getName(), tap(4).getComponent().getClassName());
        assertEquals("4", tap(4).getAction());
    }

    @Test
    public void sendErrorAndDeletedMessagesPostNothing() throws Exception {
        // A message_type of send_error or deleted_messages must post no notification, whatever the
        // other extras say.
        deliver(push("0", 7, "Chyba", "").putExtra("message_type", "send_error"));
        deliver(push("0", 8, "Zmazané", "").putExtra("message_type", "deleted_messages"));
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void newsFromPushShowsItemMarksReadAndBackOpensNewsList() throws Exception {
        JSONObject user = TestSupport.logIn("jan.novak@example.sk", "heslo123");
        // Resolves the session token to the user id that the Store's news calls take.
        final int uid = store.auth(user.getJSONObject("SID").getString("Token"));
        final JSONObject item = store.newsDetail(uid, new JSONObject().put("NewsId", 2));
        // Item 2 must start unread so the test can see the detail screen mark it read.
        assertFalse(item.getBoolean("Readed"));
        deliver(push("0", 2, item.getString("Name"), item.getString("Body")));

        final NovinkaDetailNotificationActivity detail = Robolectric.buildActivity(NovinkaDetailNotificationActivity.class, tap(2)).setup().get();
        // The detail is loaded from the server after the screen opens, so its title is awaited.
        until(new TestSupport.Condition() {
            public boolean holds() { return text(detail, R.id.detailNovinkaTitle).equals(item.optString("Name")); }
        });
        assertEquals(item.getJSONObject("Venture").getString("Name"), text(detail, R.id.novinkaDetailTitle));
        // Opening the item must mark it read on the server and set the app's unread count to 17.
        until(new TestSupport.Condition() {
            public boolean holds() { return store.isNewsRead("jan.novak@example.sk", 2) && AppShared.UNREADED_NEWS == 17; }
        });
        // The drawer badge for row 2 must show the updated unread count.
        View badge = AppShared.DrewerAdapter.getView(2, null, new ListView(app));
        assertEquals("17", ((TextView) badge.findViewById(R.id.MenuNotificationText)).getText().toString());

        // The top button opens the item's venture detail with the venture's id as VentureId.
        detail.findViewById(R.id.detailNovinkaTopButton).performClick();
        Intent venture = TestSupport.nextStarted(detail);
        assertEquals(PodnikyDetailActivity.class.getName(), venture.getComponent().getClassName());
        assertEquals(item.getJSONObject("Venture").getInt("Id"), venture.getIntExtra("VentureId", -1));
        // Back from a screen opened by a notification starts the news list and finishes the
        // detail.
        detail.onBackPressed();
        assertEquals(NovinkySwipeActivity.class.getName(), TestSupport.nextStarted(detail).getComponent().getClassName());
        assertTrue(detail.isFinishing());
    }

    @Test
    public void couponFromPushShowsCouponWithUseButton() throws Exception {
        TestSupport.logIn("jan.novak@example.sk", "heslo123");
        deliver(push("1", 4, "Nový kupón", "Zľava 20 %"));

        final KuponDetailNotificationActivity detail = Robolectric.buildActivity(KuponDetailNotificationActivity.class, tap(4)).setup().get();
        until(new TestSupport.Condition() {
            public boolean holds() { return text(detail, R.id.titleText).equals("Zľava 20 % na rozvoz"); }
        });
        // The loaded coupon is kept in AppShared.KuponDetail, which the confirmation screen can
        // read after the use button is tapped.
        assertEquals(4, AppShared.KuponDetail.getInt("Id"));
        assertTrue(detail.findViewById(R.id.pouzitButton).isEnabled());
        detail.findViewById(R.id.pouzitButton).performClick();
        assertEquals(KuponyConfirmationUseActivity.class.getName(), TestSupport.nextStarted(detail).getComponent().getClassName());
    }

    @Test
    public void couponFromPushWithUnknownIdReturnsToCouponList() throws Exception {
        TestSupport.logIn("jan.novak@example.sk", "heslo123");
        // Id 999 is expected to match no coupon on the server.
        deliver(push("1", 999, "Nový kupón", "Neznámy"));

        KuponDetailNotificationActivity detail = Robolectric.buildActivity(KuponDetailNotificationActivity.class, tap(999)).setup().get();
        // When the coupon cannot be loaded the screen starts the coupon list, finishes and shows
        // the general error toast.
        assertEquals(KuponyActivity.class.getName(), started(detail).getComponent().getClassName());
        assertTrue(detail.isFinishing());
        assertEquals(app.getString(R.string.text_general_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void registrationIdIsKeptAndSentAtLoginAndRefresh() throws Exception {
        // The splash screen obtains a registration id and stores it in the app's prefs under
        // PROPERTY_REG_ID.
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        final android.content.SharedPreferences prefs = app.getSharedPreferences(AppShared.PREFS, Context.MODE_PRIVATE);
        until(new TestSupport.Condition() {
            public boolean holds() { return !prefs.getString(BaseActivity.PROPERTY_REG_ID, "").isEmpty(); }
        });
        String regId = prefs.getString(BaseActivity.PROPERTY_REG_ID, "");
        // the splash's own start of the login screen is not the one awaited below
        while (shadowOf(app).getNextStartedActivity() != null);

        // A new login screen must read back the same id from the prefs.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(regId, login.getRegistrationId());
        ((EditText) login.findViewById(R.id.loginEmailEditText)).setText("jan.novak@example.sk");
        ((EditText) login.findViewById(R.id.loginPasswordEditText)).setText("heslo123");
        login.findViewById(R.id.loginButton).performClick();
        // Waiting for the next screen ensures the login answer arrived, so the server has stored
        // the id as PlatformId.
        started(login);
        assertEquals(regId, store.findUser("jan.novak@example.sk").getString("PlatformId"));

        // The second user's login goes through TestSupport, which sends no registration id.
        TestSupport.logIn("eva.kovacova@example.sk", "heslo456");
        assertFalse(store.findUser("eva.kovacova@example.sk").has("PlatformId"));
        // With every session expired, the secure request must renew the session on its own before
        // its answer reaches the listener.
        store.expireAllSessions();
        final Object[] answer = new Object[1];
        new JsonObjectRequestSecure(com.android.volley.Request.Method.POST, AppShared.USER_SAVED_SERVICE, null, AppShared.token,
                new com.android.volley.Response.Listener<JSONObject>() {
                    public void onResponse(JSONObject response) { answer[0] = response; }
                }, null, AppShared.mRequestQueue).start();
        until(new TestSupport.Condition() {
            public boolean holds() { return answer[0] != null; }
        });
        // The renewal sent the stored registration id, so the second user now has it as
        // PlatformId.
        assertEquals(regId, store.findUser("eva.kovacova@example.sk").getString("PlatformId"));
    }
}

/*
 * Drives the app's start, login, registration, logout and session-recovery flows under
 * Robolectric, checking both the activity each screen starts next and what the server's Store
 * records. Before each test, setUp obtains a server from TestSupport and keeps its Store, so
 * assertions can look at sessions and users directly through store.auth and store.findUser. Many
 * tests first log in through TestSupport and then damage the session that AppShared.token holds,
 * by ending it on the server, replacing its token or moving its expiration into the past. They
 * then check that starting from the splash screen, or sending a secure request, recovers by
 * refreshing the SID or by logging in again with the stored credentials. Volley answers arrive
 * asynchronously, so the tests poll shared arrays that the listeners fill.
 */
package sk.obvatra.zonecode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import sk.obvatra.zonecode.server.BackendServer;
import sk.obvatra.zonecode.server.Store;

/** Start, log in, register, log out and session recovery against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * Server obtained from TestSupport.startServer before each test; its Store is what the
     * assertions compare the app's state against.
     */
    BackendServer server;
    Store store;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        store = server.getStore();
    }

    /**
     * Builds and fully sets up the splash screen, then returns the intent that
     * TestSupport.nextStarted reports for it; the start tests read the target class from that
     * intent to learn where the app routed.
     */
    Intent startApp() throws Exception {
        return TestSupport.nextStarted(Robolectric.buildActivity(SplashScreenActivity.class).setup().get());
    }

    /** Makes the stored session look expired to the app, with the given token. */
    void expireStoredSession(String sidToken) throws Exception {
        JSONObject session = AppShared.token.getSession();
        // Only the app's copy changes: the SID token is replaced and the expiration is set to a
        // past moment. The server's sessions are left untouched, so the outcome depends on whether
        // the server knows the token.
        session.getJSONObject("SID").put("Token", sidToken).put("Expiration", "2020-01-01 00:00:00");
        // Saving it back is needed for AppShared.token to read the altered session on the next
        // start or request.
        AppShared.token.saveTokenToMemory(session);
    }

    @Test
    public void startWithoutSessionOpensLogin() throws Exception {
        // No login has run, so there is no stored session and the splash screen routes to login.
        assertEquals(LoginActivity.class.getName(), startApp().getComponent().getClassName());
    }

    @Test
    public void startWithValidSessionOpensMain() throws Exception {
        TestSupport.logIn("jan.novak@example.sk", "heslo123");
        assertEquals(MainActivity.class.getName(), startApp().getComponent().getClassName());
    }

    @Test
    public void startWithExpiredSessionRefreshesToken() throws Exception {
        // The token issued by this login is kept so the refreshed token can be compared with it
        // afterwards.
        String old = TestSupport.logIn("jan.novak@example.sk", "heslo123").getJSONObject("SID").getString("Token");
        // The session now ends on both sides: the server drops every session and the app sees its
        // own copy as past due, so the start has to go through a refresh.
        store.expireAllSessions();
        expireStoredSession(old);

        assertEquals(MainActivity.class.getName(), startApp().getComponent().getClassName());
        String fresh = AppShared.token.getSIDToken();
        // A token that differs from the old one and that store.auth accepts with a positive value
        // shows that a new session was issued, not the old one reused.
        assertNotEquals(old, fresh);
        assertTrue(AppShared.token.isSessionValid());
        assertTrue(store.auth(fresh) > 0);
    }

    @Test
    public void startLogsInAgainWhenRefreshFails() throws Exception {
        TestSupport.logIn("jan.novak@example.sk", "heslo123");
        // The server never issued this token, so the refresh is refused; the app still reaches
        // main only by logging in again with the stored user name and password.
        expireStoredSession("unknown-token");

        assertEquals(MainActivity.class.getName(), startApp().getComponent().getClassName());
        assertTrue(store.auth(AppShared.token.getSIDToken()) > 0);
    }

    @Test
    public void startWithSessionWithoutExpirationRefreshesToken() throws Exception {
        TestSupport.logIn("jan.novak@example.sk", "heslo123");
        JSONObject session = AppShared.token.getSession();
        // A JSON null expiration is handled like an expired one: the start still ends in main with
        // a session the app counts as valid.
        session.getJSONObject("SID").put("Expiration", JSONObject.NULL);
        AppShared.token.saveTokenToMemory(session);

        assertEquals(MainActivity.class.getName(), startApp().getComponent().getClassName());
        assertTrue(AppShared.token.isSessionValid());
    }

    @Test
    public void startWithRefusedCredentialsOpensLogin() throws Exception {
        TestSupport.logIn("jan.novak@example.sk", "heslo123");
        expireStoredSession("unknown-token");
        // Both recovery paths fail here, the refresh because the token is unknown and the fallback
        // login because the stored password is wrong, so the app ends at the login screen.
        AppShared.token.setUserPass("jan.novak@example.sk", "wrong");

        assertEquals(LoginActivity.class.getName(), startApp().getComponent().getClassName());
    }

    /**
     * Fills both login fields and clicks the button; the login request is asynchronous, so callers
     * wait for its outcome themselves.
     */
    LoginActivity typeLogin(String email, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.loginEmailEditText)).setText(email);
        ((EditText) login.findViewById(R.id.loginPasswordEditText)).setText(password);
        login.findViewById(R.id.loginButton).performClick();
        return login;
    }

    @Test
    public void loginOpensMainWithTheUser() throws Exception {
        LoginActivity login = typeLogin("jan.novak@example.sk", "heslo123");
        Intent next = TestSupport.nextStarted(login);

        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(AppShared.token.isSessionValid());
        assertTrue(store.auth(AppShared.token.getSIDToken()) > 0);
        assertEquals("jan.novak@example.sk", AppShared.token.getUsername());
        // The entered email and password are kept next to the session; the fallback login in the
        // start tests reads these stored credentials.
        assertEquals("heslo123", AppShared.token.getPassword());

        // Starting main with the same intent checks that the user's full name returned by the
        // server reaches the main screen.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertEquals("Ján Novák", ((TextView) main.findViewById(R.id.mainActivityMeno)).getText().toString());
    }

    @Test
    public void loginWithWrongPasswordShowsError() throws Exception {
        final LoginActivity login = typeLogin("jan.novak@example.sk", "zle-heslo");
        // Polls for up to 5000 ms until the error layout becomes visible, because the server's
        // refusal arrives asynchronously.
        TestSupport.waitFor(new TestSupport.Condition() {
            public boolean holds() { return login.findViewById(R.id.loginErrorLayout).getVisibility() == View.VISIBLE; }
        }, 5000);

        assertEquals(login.getString(R.string.act_login_title_wrong_credentials), ((TextView) login.findViewById(R.id.loginErrorTitle)).getText().toString());
        // A refused login must neither start another screen nor leave any session stored.
        assertNull(org.robolectric.Shadows.shadowOf(login).getNextStartedActivity());
        assertNull(AppShared.token.getSession());
    }

    @Test
    public void loginOpensRegister() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.loginRegisterText).performClick();
        assertEquals(RegisterActivity.class.getName(), TestSupport.nextStarted(login).getComponent().getClassName());
    }

    /**
     * Returns a register screen with every field valid, so each test changes only the field it
     * checks. The city list is fetched from the server, so the adapter must exist before a typed
     * city name can match one of its entries.
     */
    RegisterActivity fillRegister(String email) throws Exception {
        final RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        final AutoCompleteTextView city = (AutoCompleteTextView) register.findViewById(R.id.registerMestoAutoComplete);
        assertTrue("cities load", TestSupport.waitFor(new TestSupport.Condition() {
            public boolean holds() { return city.getAdapter() != null; }
        }, 5000));
        ((EditText) register.findViewById(R.id.registerMenoEditText)).setText("Peter");
        ((EditText) register.findViewById(R.id.registerPriezviskoEditText)).setText("Horváth");
        ((EditText) register.findViewById(R.id.registerEmailEditText)).setText(email);
        ((EditText) register.findViewById(R.id.registerPasswordEditText)).setText("tajne1");
        ((EditText) register.findViewById(R.id.registerPasswordRepeatEditText)).setText("tajne1");
        ((TextView) register.findViewById(R.id.registerBirthdateText)).setText("5.3.1990");
        ((Spinner) register.findViewById(R.id.registerPohlavieSpinner)).setSelection(1);
        // The third city of the server's list is typed so the test can later check that its Id
        // arrives as the user's CityId.
        city.setText(store.cities().getJSONObject(2).getString("Name"));
        ((CheckBox) register.findViewById(R.id.registerTermsCheckBox)).setChecked(true);
        ((CheckBox) register.findViewById(R.id.registerPrivacyPolicyCheckBox)).setChecked(true);
        return register;
    }

    @Test
    public void registerCreatesAccountAndOpensMain() throws Exception {
        RegisterActivity register = fillRegister("peter.horvath@example.sk");
        // register is called directly with a null view instead of clicking a button, then the next
        // started activity shows the outcome.
        register.register(null);

        assertEquals(MainActivity.class.getName(), TestSupport.nextStarted(register).getComponent().getClassName());
        JSONObject user = store.findUser("peter.horvath@example.sk");
        assertNotNull(user);
        assertEquals("Peter", user.getString("FirstName"));
        assertEquals(store.cities().getJSONObject(2).getInt("Id"), user.getInt("CityId"));
        assertEquals("peter.horvath@example.sk", AppShared.token.getUsername());
        assertTrue(store.auth(AppShared.token.getSIDToken()) > 0);
    }

    @Test
    public void registerAcceptsTheCityWithIdOne() throws Exception {
        RegisterActivity register = fillRegister("zuzana.mala@example.sk");
        // The first city of the list must carry Id 1; choosing it checks that this id reaches the
        // stored user just as the third city's id does.
        JSONObject first = store.cities().getJSONObject(0);
        assertEquals(1, first.getInt("Id"));
        ((AutoCompleteTextView) register.findViewById(R.id.registerMestoAutoComplete)).setText(first.getString("Name"));
        register.register(null);

        assertEquals(MainActivity.class.getName(), TestSupport.nextStarted(register).getComponent().getClassName());
        assertEquals(1, store.findUser("zuzana.mala@example.sk").getInt("CityId"));
    }

    @Test
    public void registerShowsValidationErrorsWithoutSending() throws Exception {
        // Three faults at once: the email has no valid form, the repeated password differs and the
        // terms box is cleared.
        RegisterActivity register = fillRegister("not-an-email");
        ((EditText) register.findViewById(R.id.registerPasswordRepeatEditText)).setText("ine");
        ((CheckBox) register.findViewById(R.id.registerTermsCheckBox)).setChecked(false);
        register.register(null);

        android.widget.LinearLayout box = (android.widget.LinearLayout) register.findViewById(R.id.registerErrorTextBox);
        // The errors appear in that order as three children of the error box, and no user with
        // that email reaches the Store.
        assertEquals(3, box.getChildCount());
        assertEquals(register.getString(R.string.text_invalid_email), ((TextView) box.getChildAt(0)).getText().toString());
        assertEquals(register.getString(R.string.register_text_password_confirmation_not_equal), ((TextView) box.getChildAt(1)).getText().toString());
        assertEquals(register.getString(R.string.register_terms_not_checked), ((TextView) box.getChildAt(2)).getText().toString());
        assertNull(store.findUser("not-an-email"));
    }

    /**
     * Submits the form and polls up to 5000 ms for the error title to show the given string. The
     * wait's result is not asserted; the assertEquals below fails instead when the title never
     * matched, and no activity may have started.
     */
    void checkRefusal(final RegisterActivity register, final int titleId) throws Exception {
        register.register(null);
        final TextView title = (TextView) register.findViewById(R.id.registerErrorTitle);
        TestSupport.waitFor(new TestSupport.Condition() {
            public boolean holds() { return title.getText().toString().equals(register.getString(titleId)); }
        }, 5000);

        assertEquals(register.getString(titleId), title.getText().toString());
        assertNull(org.robolectric.Shadows.shadowOf(register).getNextStartedActivity());
    }

    @Test
    public void registerRefusedByTheServerShowsError() throws Exception {
        // This email already belongs to the user seeded in the Store, so the server refuses it
        // with the already-exists title.
        checkRefusal(fillRegister("jan.novak@example.sk"), R.string.title_username_already_exsists);

        RegisterActivity blankName = fillRegister("zuzana.mala@example.sk");
        ((EditText) blankName.findViewById(R.id.registerMenoEditText)).setText("   ");
        checkRefusal(blankName, R.string.title_general_error);
        assertNull(store.findUser("zuzana.mala@example.sk"));
    }

    @Test
    public void registerLinksOpenTermsAndPrivacy() throws Exception {
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        // Each click is followed by reading the next started activity, which also consumes it, so
        // the second check sees only the privacy screen.
        register.findViewById(R.id.registerTermsSubitle).performClick();
        assertEquals(PodmienkySluzbyActivity.class.getName(), TestSupport.nextStarted(register).getComponent().getClassName());
        register.findViewById(R.id.registerPrivacyPolicySubitle).performClick();
        assertEquals(OchranaOsobnychUdajovActivity.class.getName(), TestSupport.nextStarted(register).getComponent().getClassName());
    }

    @Test
    public void logoutFromDrawerEndsSession() throws Exception {
        // The token of this login is kept so the test can check that the server ends it after
        // logout.
        final String sid = TestSupport.logIn("jan.novak@example.sk", "heslo123").getJSONObject("SID").getString("Token");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView drawer = (ListView) main.findViewById(R.id.left_drawer);
        // Clicking drawer position 11, passed as both position and id, triggers the logout here.
        drawer.performItemClick(null, 11, 11);

        assertEquals(LoginActivity.class.getName(), TestSupport.nextStarted(main).getComponent().getClassName());
        // Locally the logout is done at once: the session is gone and the stored password is an
        // empty string.
        assertNull(AppShared.token.getSession());
        assertEquals("", AppShared.token.getPassword());
        // The server side ends asynchronously, so this polls up to 5000 ms until store.auth
        // reports the token as not live, counting an ApiError from auth as ended too.
        assertTrue(TestSupport.waitFor(new TestSupport.Condition() {
            public boolean holds() {
                try {
                    return store.auth(sid) <= 0;
                } catch (Store.ApiError ended) {
                    return true;
                }
            }
        }, 5000));
    }

    @Test
    public void secureCallsRefreshExpiredSidAndReplay() throws Exception {
        TestSupport.logIn("jan.novak@example.sk", "heslo123");
        // Each of the three secure request classes is tried after the server drops every session,
        // while the app still holds its copy as valid; each must refresh the SID and replay the
        // call.
        store.expireAllSessions();
        // Slot i holds the answer of the i-th call; the shared error listener always writes slot
        // 0, which waitForAnswer treats as a failure whichever slot it waits on.
        final Object[] answers = new Object[3];
        Response.ErrorListener failed = new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) { answers[0] = error; }
        };

        new JsonObjectRequestSecure(Request.Method.POST, AppShared.VENTURE_SERVICE, new JSONObject().put("VentureId", 1), AppShared.token,
                new Response.Listener<JSONObject>() {
                    public void onResponse(JSONObject response) { answers[0] = response; }
                }, failed, AppShared.mRequestQueue).start();
        waitForAnswer(answers, 0);
        assertEquals(1, ((JSONObject) answers[0]).getInt("Id"));

        store.expireAllSessions();
        new JsonArrayRequestSecure(Request.Method.POST, AppShared.NOVINKY_WEB_SERVICE, new JSONObject().put("Start", 0).put("Count", 5).put("NewsRequestType", 0), AppShared.token,
                new Response.Listener<JSONArray>() {
                    public void onResponse(JSONArray response) { answers[1] = response; }
                }, failed, AppShared.mRequestQueue).start();
        waitForAnswer(answers, 1);
        assertEquals(5, ((JSONArray) answers[1]).length());

        store.expireAllSessions();
        // This class sends a plain string body, here the venture id 3, instead of a JSON object.
        new JsonObjectRequestSecureString(Request.Method.POST, AppShared.ADD_ME_TO_VENTURE_SERVICE, "3", AppShared.token,
                new Response.Listener<JSONObject>() {
                    public void onResponse(JSONObject response) { answers[2] = response; }
                }, failed, AppShared.mRequestQueue).start();
        waitForAnswer(answers, 2);
        assertTrue(((JSONObject) answers[2]).getBoolean("MemberAdded"));
        // After three refreshes the token the app holds last must still be accepted by the server.
        assertTrue(store.auth(AppShared.token.getSIDToken()) > 0);
    }

    /** Sends one call through the given secure class and returns its answer (the call must not fail). */
    Object call(Class<?> secure, int method, String url, Object body) throws Exception {
        // Single slot shared by both listeners, so after the wait it holds the answer, a
        // VolleyError or null on timeout.
        final Object[] outcome = new Object[1];
        // The raw Listener type lets one callback accept either a JSONObject or a JSONArray,
        // whichever the chosen class delivers.
        Response.Listener answered = new Response.Listener<Object>() {
            public void onResponse(Object response) { outcome[0] = response; }
        };
        Response.ErrorListener failed = new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) { outcome[0] = error; }
        };
        // Dispatch is by class token because the three classes take different body types; any
        // class other than the two named falls through to JsonObjectRequestSecure.
        if (secure == JsonArrayRequestSecure.class)
            new JsonArrayRequestSecure(method, url, (JSONObject) body, AppShared.token, answered, failed, AppShared.mRequestQueue).start();
        else if (secure == JsonObjectRequestSecureString.class)
            new JsonObjectRequestSecureString(method, url, (String) body, AppShared.token, answered, failed, AppShared.mRequestQueue).start();
        else
            new JsonObjectRequestSecure(method, url, (JSONObject) body, AppShared.token, answered, failed, AppShared.mRequestQueue).start();
        TestSupport.waitFor(new TestSupport.Condition() {
            public boolean holds() { return outcome[0] != null; }
        }, 8000);
        // A timeout leaves the slot null, which fails the same way as a VolleyError.
        assertFalse("request failed: " + outcome[0], outcome[0] == null || outcome[0] instanceof VolleyError);
        return outcome[0];
    }

    @Test
    public void secureCallsLogInAgainWhenAnExpiredSessionIsNotRefreshed() throws Exception {
        // Each call starts from an app-side expired session whose token the server never issued,
        // so the refresh fails and the request must log in again before it replays.
        TestSupport.logIn("jan.novak@example.sk", "heslo123");
        expireStoredSession("unknown-token");
        assertEquals(1, ((JSONObject) call(JsonObjectRequestSecure.class, Request.Method.POST, AppShared.VENTURE_SERVICE, new JSONObject().put("VentureId", 1))).getInt("Id"));
        // The previous call's login stored a new, valid token, so the unknown one is set again
        // before each further call.
        expireStoredSession("unknown-token");
        assertEquals(5, ((JSONArray) call(JsonArrayRequestSecure.class, Request.Method.POST, AppShared.NOVINKY_WEB_SERVICE, new JSONObject().put("Start", 0).put("Count", 5))).length());
        expireStoredSession("unknown-token");
        assertTrue(((JSONObject) call(JsonObjectRequestSecureString.class, Request.Method.POST, AppShared.ADD_ME_TO_VENTURE_SERVICE, "3")).getBoolean("MemberAdded"));
        assertTrue(store.auth(AppShared.token.getSIDToken()) > 0);
    }

    @Test
    public void secureGetCallsRefreshAndLogInWithPost() throws Exception {
        TestSupport.logIn("jan.novak@example.sk", "heslo123");
        // GET calls recover as well; the expected key in the answer shows the replayed call
        // reached USER_SAVED_SERVICE.
        store.expireAllSessions();
        assertTrue(((JSONObject) call(JsonObjectRequestSecure.class, Request.Method.GET, AppShared.USER_SAVED_SERVICE, null)).has("SavedThisMonth"));

        // a token the server does not know, on a session the app still holds valid: the refresh fails, the login runs
        JSONObject session = AppShared.token.getSession();
        session.getJSONObject("SID").put("Token", "unknown-token");
        AppShared.token.saveTokenToMemory(session);
        assertTrue(((JSONObject) call(JsonObjectRequestSecure.class, Request.Method.GET, AppShared.USER_SAVED_SERVICE, null)).has("SavedThisMonth"));
        // The login in the previous call replaced the token, so the unknown one is written again
        // before the array request.
        session.getJSONObject("SID").put("Token", "unknown-token");
        AppShared.token.saveTokenToMemory(session);
        assertTrue(((JSONArray) call(JsonArrayRequestSecure.class, Request.Method.GET, AppShared.NOVINKY_WEB_SERVICE, null)).length() > 0);
        assertTrue(store.auth(AppShared.token.getSIDToken()) > 0);
    }

    /**
     * Waits up to 8000 ms for the given slot to fill or for slot 0 to hold an error, then fails
     * only on a VolleyError; a plain timeout leaves the slot null, and the caller's cast and
     * checks fail on it instead.
     */
    void waitForAnswer(final Object[] answers, final int index) throws Exception {
        TestSupport.waitFor(new TestSupport.Condition() {
            public boolean holds() { return answers[index] != null || answers[0] instanceof VolleyError; }
        }, 8000);
        assertFalse("request failed: " + answers[0], answers[0] instanceof VolleyError);
    }
}

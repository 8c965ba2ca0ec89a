/*
 * Drives the app's profile, address change, password change, plastic card, savings, settings,
 * help, about and drawer screens under Robolectric against a local server whose Store the tests
 * read and change directly. Each test starts a fresh server and logs in the first test user, then
 * opens screens with Robolectric, taps their views and checks both the views and the server's
 * stored data. Server answers arrive asynchronously, so checks that depend on them poll through
 * TestSupport.waitFor with a timeout, while checks the screens make on the spot are asserted at
 * once. Intents a screen starts are read from its shadow, and the next screen is opened with that
 * Intent, so one screen hands over to the next as it would on a device.
 */
package sk.obvatra.zonecode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import sk.obvatra.zonecode.server.Store;

/** Profile, address and password change, plastic card, savings, settings and the drawer against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    /**
     * Server-side data, used to set up state behind the app's back and to check what a screen's
     * request actually changed.
     */
    Store store;
    /**
     * Server id of the logged-in first user, for Store calls that take a user id rather than a
     * session token.
     */
    int janId;

    /**
     * Runs before every test, so each test starts from the server's initial data with a logged-in
     * session.
     */
    @Before
    public void setUp() throws Exception {
        store = TestSupport.startServer().getStore();
        janId = TestSupport.logInUserId("jan.novak@example.sk", "heslo123");
    }

    /**
     * setup() takes the activity through create, start and resume, so its views exist and its
     * first requests are sent when this returns.
     */
    static <T extends Activity> T open(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** The Intent that a drawer row of the given screen sends (some rows wait 300 ms for the drawer to close). */
    static Intent drawerRow(Activity screen, int row) {
        // The row index is passed as both position and id, as the drawer's item listener receives
        // them.
        ListView drawer = (ListView) screen.findViewById(R.id.left_drawer);
        drawer.performItemClick(null, row, row);
        // Idling 400 ms of main-looper time covers the 300 ms delay some rows wait for the drawer
        // to close before starting their screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        // Returns null when the row started nothing, which the drawer test expects for the row of
        // the screen already shown.
        return shadowOf(screen).getNextStartedActivity();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static void type(Activity a, int id, String value) {
        ((EditText) a.findViewById(id)).setText(value);
    }

    /**
     * Polls for up to 5000 ms because the text is set by a server answer; returns false on timeout
     * so callers wrap it in assertTrue.
     */
    static boolean waitText(final Activity a, final int id, final String value) throws Exception {
        return TestSupport.waitFor(new TestSupport.Condition() {
            public boolean holds() { return text(a, id).equals(value); }
        }, 5000);
    }

    /**
     * Fails the test if the screen has not called finish within 5000 ms, which is how the save
     * screens report success.
     */
    static void waitFinishing(final Activity a) throws Exception {
        assertTrue("screen closes", TestSupport.waitFor(new TestSupport.Condition() {
            public boolean holds() { return a.isFinishing(); }
        }, 5000));
    }

    /** A pull on the screen's SwipeRefreshLayout. */
    static void pull(SwipeRefreshLayout layout) throws Exception {
        // The support library's SwipeRefreshLayout keeps its OnRefreshListener in a private field,
        // so reflection reads it and onRefresh is called as a completed pull would call it; a
        // rename of that field breaks every pull in this class.
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }

    /**
     * Formats with the default locale, so under a locale with a decimal point euro(1.5, " €")
     * gives "1.50 €"; the screens are expected to format the same way.
     */
    static String euro(double value, String suffix) {
        return String.format("%.2f" + suffix, value);
    }

    @Test
    public void profileShowsSessionRefreshesSharesAndEdits() throws Exception {
        // Row 8 of the main screen's drawer opens the profile, so this also checks that the drawer
        // Intent reaches a working profile screen.
        ProfileActivity profile = open(ProfileActivity.class, drawerRow(open(MainActivity.class, null), 8));
        // Expected values come from the session the app holds, so the asserts follow whatever the
        // server returned at login.
        JSONObject session = AppShared.token.getSession();
        assertEquals("Ján", text(profile, R.id.profileFirstNameText));
        assertEquals("Novák", text(profile, R.id.profileLastNameText));
        assertEquals(session.getString("Age"), text(profile, R.id.profileYearsOldText));
        assertEquals("Horná 12", text(profile, R.id.profileStreetAdressText));
        assertEquals("97401 Banská Bystrica", text(profile, R.id.profileCityText));
        assertEquals(String.valueOf(session.getInt("PurchaseCount")), text(profile, R.id.profilePocetNakupovTitle));
        assertEquals(euro(session.getDouble("Saved"), "€"), text(profile, R.id.profileUsetrenychTitle));
        assertEquals(String.valueOf(session.getInt("VentureCount")), text(profile, R.id.profilePodnikovTitle));
        assertEquals(String.valueOf(session.getInt("ReviewCount")), text(profile, R.id.profileRecenziiTitle));
        JSONArray medals = session.getJSONArray("GradePreview");
        int[] layouts = {R.id.medalBronzeLayout, R.id.medalSilverLayout, R.id.medalGoldLayout};
        int[] counts = {R.id.medalBronzeCount, R.id.medalSilverCount, R.id.medalGoldCount};
        // Levels 0 to 2 are bronze, silver and gold; a level's layout shows only when its count is
        // above zero, yet its count text is always set, e.g. a count of 0 gives "0x" in a hidden
        // layout.
        for (int level = 0; level < 3; level++) {
            int count = medals.getJSONObject(level).getInt("Count");
            assertEquals(count > 0, profile.findViewById(layouts[level]).getVisibility() == View.VISIBLE);
            assertEquals(count + "x", text(profile, counts[level]));
        }

        // Kept to prove that the pull below fetched a new session rather than only redrawing the
        // old one.
        String oldSid = AppShared.token.getSIDToken();
        // Changes the city on the server only; the screen can show it only after the pull reloads
        // the session.
        store.changeAddress(janId, new JSONObject().put("CityId", 3));
        pull((SwipeRefreshLayout) profile.findViewById(R.id.SwipeRefresh));
        assertTrue(waitText(profile, R.id.profileCityText, "97401 Zvolen"));
        assertNotEquals(oldSid, AppShared.token.getSIDToken());

        // The share button wraps its ACTION_SEND Intent in a chooser, so the send Intent is read
        // from the chooser's EXTRA_INTENT.
        profile.findViewById(R.id.shareButton).performClick();
        Intent chooser = shadowOf(profile).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals(profile.getString(R.string.share_text), share.getStringExtra(Intent.EXTRA_TEXT));

        // The edit menu item is called directly, without an inflated menu, and must start the
        // profile edit screen.
        profile.onOptionsItemSelected(new RoboMenuItem(R.id.action_edit_profile));
        assertEquals(ProfilUpravaActivity.class.getName(), shadowOf(profile).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void profileShowsMedalsEarnedAfterItLoaded() throws Exception {
        // The medals are read before the session is changed; put changes that same session object
        // and the array reference stays valid.
        JSONObject session = AppShared.token.getSession();
        JSONArray medals = session.getJSONArray("GradePreview");
        // With an empty GradePreview the profile opens with its whole medals block hidden.
        AppShared.token.saveTokenToMemory(session.put("GradePreview", new JSONArray()));
        final ProfileActivity profile = open(ProfileActivity.class, null);
        assertEquals(View.GONE, profile.findViewById(R.id.medalsLayout).getVisibility());

        // Only the pull's server answer brings the medals back, so the block must become visible
        // after opening, not only at creation.
        pull((SwipeRefreshLayout) profile.findViewById(R.id.SwipeRefresh));
        assertTrue("medals show", TestSupport.waitFor(new TestSupport.Condition() {
            public boolean holds() { return profile.findViewById(R.id.medalsLayout).getVisibility() == View.VISIBLE; }
        }, 5000));
        int[] layouts = {R.id.medalBronzeLayout, R.id.medalSilverLayout, R.id.medalGoldLayout};
        for (int level = 0; level < 3; level++)
            assertEquals(medals.getJSONObject(level).getInt("Count") > 0, profile.findViewById(layouts[level]).getVisibility() == View.VISIBLE);
    }

    /** The address screen as the edit screen's first row opens it, with its city list loaded. */
    ZmenaAdresyActivity openAddress() throws Exception {
        ProfilUpravaActivity edit = open(ProfilUpravaActivity.class, null);
        ListView rows = (ListView) edit.findViewById(R.id.profilUpravaListView);
        rows.performItemClick(null, 0, 0);
        final ZmenaAdresyActivity address = open(ZmenaAdresyActivity.class, shadowOf(edit).getNextStartedActivity());
        assertTrue("cities load", TestSupport.waitFor(new TestSupport.Condition() {
            public boolean holds() { return address.findViewById(R.id.zmenaAdresyProgressBar).getVisibility() == View.GONE; }
        }, 5000));
        return address;
    }

    @Test
    public void changeAddressSavesTheCity() throws Exception {
        ZmenaAdresyActivity address = openAddress();
        Spinner cities = (Spinner) address.findViewById(R.id.zmenaAdresyMestoSpinner);
        // The spinner starts on the city of the user's current address.
        assertEquals("Banská Bystrica", cities.getSelectedItem());

        // Position 2 is expected to carry CityId 3, which the store check below relies on.
        cities.setSelection(2);
        address.findViewById(R.id.zmenaAdresyUlozitButton).performClick();
        // Success finishes the screen, updates both the server and the local session, and shows a
        // toast.
        waitFinishing(address);
        assertEquals(3, store.findUser("jan.novak@example.sk").getInt("CityId"));
        assertEquals("Zvolen", AppShared.token.getSession().getString("City"));
        assertEquals(address.getString(R.string.change_address_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refusedAddressChangesShowTheirMessages() throws Exception {
        ZmenaAdresyActivity address = openAddress();
        Spinner cities = (Spinner) address.findViewById(R.id.zmenaAdresyMestoSpinner);
        // Overwriting the adapter's values makes every position send id "0" except position 2,
        // which sends an id the server does not know.
        KeyValueArrayAdapter adapter = (KeyValueArrayAdapter) cities.getAdapter();
        String[] ids = new String[adapter.getCount()];
        java.util.Arrays.fill(ids, "0");
        ids[2] = "999";
        adapter.setEntryValues(ids);

        // The current selection now sends "0", which must give the invalid-length message.
        address.findViewById(R.id.zmenaAdresyUlozitButton).performClick();
        assertTrue(waitText(address, R.id.zmenaAdresyErrorTitle, address.getString(R.string.title_change_address_invalid_length)));
        assertEquals(address.getString(R.string.text_change_address_invalid_length), text(address, R.id.zmenaAdresyErrorText));

        // Position 2 sends "999", which the server refuses, giving the unknown-error message.
        cities.setSelection(2);
        address.findViewById(R.id.zmenaAdresyUlozitButton).performClick();
        assertTrue(waitText(address, R.id.zmenaAdresyErrorTitle, address.getString(R.string.title_change_address_unknown_error)));
        assertEquals(address.getString(R.string.text_change_address_unknown_error), text(address, R.id.zmenaAdresyErrorText));
        assertEquals(View.VISIBLE, address.findViewById(R.id.zmenaAdresyErrorLayout).getVisibility());
        // After both refusals the screen stays open and neither the server's CityId 2 nor the
        // session's city has changed.
        assertFalse(address.isFinishing());
        assertEquals(2, store.findUser("jan.novak@example.sk").getInt("CityId"));
        assertEquals("Banská Bystrica", AppShared.token.getSession().getString("City"));
    }

    /**
     * Same wait as in openAddress, but returns the result so the caller chooses how to assert it.
     */
    static boolean citiesLoaded(final ZmenaAdresyActivity address) throws Exception {
        return TestSupport.waitFor(new TestSupport.Condition() {
            public boolean holds() { return address.findViewById(R.id.zmenaAdresyProgressBar).getVisibility() == View.GONE; }
        }, 5000);
    }

    @Test
    public void addressScreenReloadsCitiesOnReturnAndSavesNothingWithoutThem() throws Exception {
        // With the queue stopped, the city request sent at creation never gets an answer before
        // the screen is paused and stopped.
        AppShared.mRequestQueue.stop();
        ActivityController<ZmenaAdresyActivity> left = Robolectric.buildActivity(ZmenaAdresyActivity.class).setup().pause().stop();
        AppShared.mRequestQueue.start();
        // Coming back with restart and resume must request the cities again, since the first
        // request was never answered.
        left.restart().resume();
        assertTrue("cities load on return", citiesLoaded(left.get()));
        assertEquals("Banská Bystrica", ((Spinner) left.get().findViewById(R.id.zmenaAdresyMestoSpinner)).getSelectedItem());

        // With the server down the city load fails, yet the progress bar must still hide, and save
        // must not close the screen.
        TestSupport.server.stop();
        ZmenaAdresyActivity failed = open(ZmenaAdresyActivity.class, null);
        assertTrue(citiesLoaded(failed));
        failed.findViewById(R.id.zmenaAdresyUlozitButton).performClick();
        assertFalse(failed.isFinishing());
    }

    /**
     * Position 1 of the edit list opens the password screen; the three fields are filled and
     * saved, and the screen is returned without waiting so each caller decides whether the outcome
     * is immediate or comes from the server.
     */
    ZmenaHeslaActivity typePasswords(String old, String fresh, String repeat) {
        ProfilUpravaActivity edit = open(ProfilUpravaActivity.class, null);
        ((ListView) edit.findViewById(R.id.profilUpravaListView)).performItemClick(null, 1, 1);
        ZmenaHeslaActivity password = open(ZmenaHeslaActivity.class, shadowOf(edit).getNextStartedActivity());
        type(password, R.id.zmenaHeslaStareHeslo, old);
        type(password, R.id.zmenaHeslaNoveHeslo, fresh);
        type(password, R.id.zmenaHeslaNoveHesloRepeat, repeat);
        password.findViewById(R.id.zmenaHeslaUlozitButton).performClick();
        return password;
    }

    /**
     * Logs in through the Store directly; a Store.ApiError counts as a refused password.
     */
    boolean serverAccepts(String password) throws Exception {
        try {
            store.login(new JSONObject().put("Login", "jan.novak@example.sk").put("Password", password));
            return true;
        } catch (Store.ApiError refused) {
            return false;
        }
    }

    @Test
    public void changePasswordMakesTheServerAcceptOnlyTheNewOne() throws Exception {
        // The new password is typed twice the same, so the request reaches the server and the
        // screen closes on success.
        ZmenaHeslaActivity password = typePasswords("heslo123", "nove-heslo", "nove-heslo");
        waitFinishing(password);
        assertEquals(password.getString(R.string.change_password_success), ShadowToast.getTextOfLatestToast());
        // Both checks are needed: the new password must work and the old one must no longer work.
        assertTrue(serverAccepts("nove-heslo"));
        assertFalse(serverAccepts("heslo123"));
    }

    @Test
    public void refusedPasswordChangesShowTheirMessages() throws Exception {
        // A mismatched repeat is reported at once, with no wait, so it is caught before any
        // request.
        ZmenaHeslaActivity password = typePasswords("heslo123", "nove-heslo", "ine-heslo");
        assertEquals(password.getString(R.string.register_text_password_confirmation_not_equal), text(password, R.id.registerErrorText));
        assertEquals(View.VISIBLE, password.findViewById(R.id.zmenaHeslaErrorLayout).getVisibility());

        // A four-character password is also reported at once with the length message.
        password = typePasswords("heslo123", "abcd", "abcd");
        assertEquals(password.getString(R.string.title_change_password_incorrect_length), text(password, R.id.registerErrorTitle));
        assertEquals(password.getString(R.string.text_change_password_incorrect_length), text(password, R.id.registerErrorText));

        // A wrong old password is known only from the server's answer, so this one waits.
        password = typePasswords("zle-heslo", "nove-heslo", "nove-heslo");
        assertTrue(waitText(password, R.id.registerErrorTitle, password.getString(R.string.title_change_password_old_password_incorrect)));
        assertEquals(password.getString(R.string.text_change_password_old_password_incorrect), text(password, R.id.registerErrorText));
        assertFalse(password.isFinishing());
        // After all three refusals the server still accepts only the original password.
        assertTrue(serverAccepts("heslo123"));
        assertFalse(serverAccepts("nove-heslo"));
    }

    /** The assign screen for a number typed on the no-card screen, after a tap on its assign button. */
    static OdskenovanaKartaActivity assign(String typed) {
        PlastovaKartaActivity noCard = open(PlastovaKartaActivity.class, null);
        type(noCard, R.id.plastovaKartaNumber, typed);
        noCard.findViewById(R.id.plastovaKartaButton).performClick();
        OdskenovanaKartaActivity scanned = open(OdskenovanaKartaActivity.class, shadowOf(noCard).getNextStartedActivity());
        scanned.findViewById(R.id.odskenovanaKartaButton).performClick();
        return scanned;
    }

    /**
     * The delete button must show a dialog with the delete message before the chosen button is
     * clicked.
     */
    static void answerDeleteDialog(VasaPlastovaKartaActivity card, int button) {
        card.findViewById(R.id.vasaKartaButton).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(card.getString(R.string.delete_card_dialog), shadowOf(dialog).getMessage().toString());
        dialog.getButton(button).performClick();
    }

    @Test
    public void plasticCardIsAssignedShownAndDeleted() throws Exception {
        // The second test user is used here, since assigning a card below must succeed for a user
        // without one.
        TestSupport.logIn("eva.kovacova@example.sk", "heslo456");
        // For this user row 7 opens the no-card screen, while for the first user the drawer test
        // expects the card screen on the same row.
        Intent row = drawerRow(open(MainActivity.class, null), 7);
        assertEquals(PlastovaKartaActivity.class.getName(), row.getComponent().getClassName());

        OdskenovanaKartaActivity scanned = assign("2900 1000 0163 2");
        // The Intent extra carries the number without spaces, while the screen shows it in the
        // typed groups.
        assertEquals("2900100001632", scanned.getIntent().getStringExtra("CardNumber"));
        assertEquals("2900 1000 0163 2", text(scanned, R.id.odskenovanaKartaNumber));
        // The card screen is started only after the server accepted the assignment.
        Intent next = TestSupport.nextStarted(scanned);
        assertEquals(VasaPlastovaKartaActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("2900100001632", store.findUser("eva.kovacova@example.sk").getString("CardEAN"));

        VasaPlastovaKartaActivity card = open(VasaPlastovaKartaActivity.class, next);
        assertEquals("2900 1000 0163 2", text(card, R.id.vasaKartaNumber));
        // Cancelling the dialog must leave the card on the server.
        answerDeleteDialog(card, DialogInterface.BUTTON_NEGATIVE);
        // A condition that never holds turns this into a 300 ms wait, giving any delete request
        // time to reach the server before the check below.
        TestSupport.waitFor(new TestSupport.Condition() {
            public boolean holds() { return false; }
        }, 300);
        assertEquals("2900100001632", store.findUser("eva.kovacova@example.sk").getString("CardEAN"));

        // Confirming deletes the card on the server, clears the app's card number to an empty
        // string and opens the no-card screen.
        answerDeleteDialog(card, DialogInterface.BUTTON_POSITIVE);
        assertEquals(PlastovaKartaActivity.class.getName(), TestSupport.nextStarted(card).getComponent().getClassName());
        assertTrue(store.findUser("eva.kovacova@example.sk").isNull("CardEAN"));
        assertEquals("", ((AppShared) card.getApplication()).getUserCardEAN());
    }

    @Test
    public void cardChangesAfterLogoutStoreNoSession() throws Exception {
        // After logout there is no session; assigning or removing a card on the token must not
        // create one.
        AppShared.logOut(org.robolectric.RuntimeEnvironment.getApplication());
        AppShared.token.assignCard("2900100001632");
        AppShared.token.removeCard();
        assertNull(AppShared.token.getSession());
    }

    @Test
    public void refusedCardsShowTheirStatusMessages() throws Exception {
        // The first user already has a card, so the assignment is refused with the user-has-card
        // message.
        checkCardMessage(assign("2900100001632"), R.string.title_user_has_card, R.string.text_user_has_card);

        TestSupport.logIn("eva.kovacova@example.sk", "heslo456");
        // The remaining cases run as the second user: a number already in use, a number the server
        // rejects as an invalid EAN, and a reserved number.
        checkCardMessage(assign("2900100001496"), R.string.title_already_used_card, R.string.text_already_used_card);
        checkCardMessage(assign("2900100001633"), R.string.title_invalid_ean, R.string.text_invalid_ean);
        OdskenovanaKartaActivity reserved = assign("2900100001182");
        assertTrue(waitText(reserved, R.id.odskenovanaKartaErrorTitle, reserved.getString(R.string.title_card_reserved)));
        // The expected date is taken from the server's own answer for the same number and
        // formatted with the app's helpers, so the text matches however the date is written.
        String end = AppShared.dateToOurFormat(AppShared.serverTimeToDate(store.assignCard(
                store.auth(AppShared.token.getSIDToken()), new JSONObject().put("CardEAN", "2900100001182")).getString("ReservationEndDate")));
        assertEquals(reserved.getString(R.string.text_card_reserved) + ": " + end, text(reserved, R.id.odskenovanaKartaErrorText));
        // None of the refusals gave the second user a card or took the first user's card.
        assertTrue(store.findUser("eva.kovacova@example.sk").isNull("CardEAN"));
        assertEquals("2900100001014", store.findUser("jan.novak@example.sk").getString("CardEAN"));

        // With the server stopped the request fails and the general error is shown.
        TestSupport.server.stop();
        checkCardMessage(assign("2900100001632"), R.string.title_general_error, R.string.text_general_error);
    }

    /**
     * Besides the message, no next screen may have been started, so a refusal keeps the user on
     * the scan screen.
     */
    static void checkCardMessage(OdskenovanaKartaActivity scanned, int title, int text) throws Exception {
        assertTrue(waitText(scanned, R.id.odskenovanaKartaErrorTitle, scanned.getString(title)));
        assertEquals(scanned.getString(text), text(scanned, R.id.odskenovanaKartaErrorText));
        assertNull(shadowOf(scanned).getNextStartedActivity());
    }

    @Test
    public void savingsShowTotalsAndRowsAndRefresh() throws Exception {
        // The real figures are read from the Store before the app's cache is seeded.
        JSONObject saved = store.saved(janId);
        AppShared.USETRENE_JSON = new JSONObject(saved.toString()).put("Saved", 1.5).put("Ventures", new JSONArray()).toString();
        AppShared.USETRENE_LAST_REFRESH = new java.util.Date();
        final UsetreneActivity savings = open(UsetreneActivity.class, drawerRow(open(MainActivity.class, null), 5));
        assertEquals(euro(1.5, " €"), text(savings, R.id.usetreneSaved));

        // The pull must bypass the fresh cache and replace every figure with the server's.
        pull((SwipeRefreshLayout) savings.findViewById(R.id.usetreneSwipeRefresh));
        assertTrue(waitText(savings, R.id.usetreneSaved, euro(saved.getDouble("Saved"), " €")));
        assertEquals(euro(saved.getDouble("SavedThisMonth"), " €"), text(savings, R.id.usetreneSavedThisMonth));
        assertEquals(String.valueOf(saved.getInt("PurchasesCount")), text(savings, R.id.usetrenePurchasesCount));
        assertEquals(euro(saved.getDouble("ShouldSpend"), " €"), text(savings, R.id.usetreneShouldSpend));
        assertEquals(euro(saved.getDouble("Spent"), " €"), text(savings, R.id.usetreneSpent));
        LinearLayout rows = (LinearLayout) savings.findViewById(R.id.usetreneActivityLinearLayout);
        JSONArray ventures = saved.getJSONArray("Ventures");
        // At least two ventures are needed for the row check to show that rows follow the server's
        // order.
        assertTrue(ventures.length() > 1);
        assertEquals(ventures.length(), rows.getChildCount());
        for (int i = 0; i < ventures.length(); i++) {
            View row = rows.getChildAt(i);
            assertEquals(ventures.getJSONObject(i).getString("Name"), ((TextView) row.findViewById(R.id.usetreneListViewTitle)).getText().toString());
            assertEquals(euro(ventures.getJSONObject(i).getDouble("Saved"), " €"), ((TextView) row.findViewById(R.id.usetreneListViewSum)).getText().toString());
        }
    }

    @Test
    public void settingsHelpAndAboutOpenTheirScreensAndIntents() throws Exception {
        // Row 9 of the drawer opens settings; the settings list positions 0 to 2 open help, terms
        // and privacy in that order.
        NastaveniaActivity settings = open(NastaveniaActivity.class, drawerRow(open(MainActivity.class, null), 9));
        ListView rows = (ListView) settings.findViewById(R.id.nastaveniaListView);
        Class<?>[] screens = {PomocActivity.class, PodmienkySluzbyActivity.class, OchranaOsobnychUdajovActivity.class};
        for (int i = 0; i < screens.length; i++) {
            rows.performItemClick(null, i, i);
            assertEquals(screens[i].getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        }
        assertEquals(settings.getString(R.string.act_terms_text), text(open(PodmienkySluzbyActivity.class, null), R.id.podmienkyText));
        assertEquals(settings.getString(R.string.act_privacy_text), text(open(OchranaOsobnychUdajovActivity.class, null), R.id.ochranaText));

        PomocActivity help = open(PomocActivity.class, null);
        // Without the CALL_PHONE permission the help number opens the dialer; once it is granted
        // the same click places the call directly.
        help.findViewById(R.id.pomocInfoLinkaNumber).performClick();
        Intent dial = shadowOf(help).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:0800123456", dial.getDataString());
        shadowOf(help.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        help.findViewById(R.id.pomocInfoLinkaNumber).performClick();
        Intent call = shadowOf(help).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:0800123456", call.getDataString());
        help.findViewById(R.id.pomocMail).performClick();
        // The mail button wraps its SENDTO Intent in a chooser, so the address is read from the
        // chooser's EXTRA_INTENT.
        Intent mail = shadowOf(help).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("podpora@helpdesk.example", mail.getData().getSchemeSpecificPart());
        help.findViewById(R.id.pomocFaqButton).performClick();
        assertEquals("https://www.helpdesk.example/faq", shadowOf(help).getNextStartedActivity().getDataString());

        // Row 10 of the settings screen's drawer opens the about screen.
        OAplikaciiActivity about = open(OAplikaciiActivity.class, drawerRow(settings, 10));
        assertEquals("Verzia: 1.0", text(about, R.id.oaplikacii_verzia));
        about.findViewById(R.id.oaplikacii_twitterLayout).performClick();
        assertEquals(AppShared.twitterLink, shadowOf(about).getNextStartedActivity().getDataString());
        about.findViewById(R.id.oaplikacii_facebookLayout).performClick();
        assertEquals(AppShared.facebookLink, shadowOf(about).getNextStartedActivity().getDataString());
    }

    @Test
    public void drawerRowsOpenTheirScreensOnEachDrawerScreen() throws Exception {
        // Logging in through the login screen stores a fresh session with the unread-news and
        // new-coupon counts used by the badges.
        LoginActivity login = open(LoginActivity.class, null);
        type(login, R.id.loginEmailEditText, "jan.novak@example.sk");
        type(login, R.id.loginPasswordEditText, "heslo123");
        login.findViewById(R.id.loginButton).performClick();
        TestSupport.nextStarted(login);
        JSONObject session = AppShared.token.getSession();
        ListView list = (ListView) open(MainActivity.class, null).findViewById(R.id.left_drawer);
        // Row 2 shows the unread-news count and row 4 the new-coupon count; both must be above
        // zero so the visible badge is tested.
        for (int row : new int[]{2, 4}) {
            View badge = AppShared.DrewerAdapter.getView(row, null, list);
            int count = session.getInt(row == 2 ? "UnreadedNews" : "NewCoupons");
            assertTrue(count > 0);
            assertEquals(View.VISIBLE, badge.findViewById(R.id.MenuNotificationText).getVisibility());
            assertEquals(String.valueOf(count), ((TextView) badge.findViewById(R.id.MenuNotificationText)).getText().toString());
        }

        // Indexes match drawer positions; position 0 has no screen, so the loops start at 1, and
        // row 11 logs out and opens the login screen.
        Class<?>[] rows = {null, MainActivity.class, NovinkySwipeActivity.class, PodnikyActivity.class, KuponyActivity.class,
                UsetreneActivity.class, MapsClusteringActivity.class, VasaPlastovaKartaActivity.class, ProfileActivity.class,
                NastaveniaActivity.class, OAplikaciiActivity.class, LoginActivity.class};
        // Each screen from 1 to 10 must mark its own row as checked, start nothing when that row
        // is tapped, start the listed screen for every other row and keep its checked row
        // throughout.
        for (int current = 1; current <= 10; current++) {
            Activity screen = open(rows[current].asSubclass(Activity.class), null);
            ListView drawer = (ListView) screen.findViewById(R.id.left_drawer);
            assertEquals(rows[current].getSimpleName(), current, drawer.getCheckedItemPosition());
            for (int row = 1; row <= 11; row++) {
                Intent next = drawerRow(screen, row);
                if (row == current)
                    assertNull(rows[row].getSimpleName(), next);
                else
                    assertEquals(rows[current].getSimpleName() + " row " + row, rows[row].getName(), next.getComponent().getClassName());
                assertEquals(current, drawer.getCheckedItemPosition());
            }
            // The last row tapped was 11, so the session must be gone; a new login follows for the
            // next screen.
            assertNull(AppShared.token.getSession());
            // The logged-out screens are gone in the app: no answer of theirs runs into the next login.
            TestSupport.cancelRequests(AppShared.mRequestQueue);
            TestSupport.logIn("jan.novak@example.sk", "heslo123");
        }
    }
}

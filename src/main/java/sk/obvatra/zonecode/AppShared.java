/*
 * Holds the state that every screen shares, as static fields of the Application subclass, and
 * fills it in onCreate. onCreate builds each service and image address from one server base, then
 * creates the Volley request queue, the logo cache and the session token, restores the coupon
 * lists and the unsent coupon queue from private files, and builds the drawer. The coupon flow
 * sends uses queued offline first, then reloads the three coupon lists; each load refills its list
 * in place, rewrites the files and stamps the refresh time. logOut ends the session and resets the
 * caches. The static members that depend on onCreate are null until it has run.
 */
package sk.obvatra.zonecode;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.util.Log;
import android.util.TypedValue;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Application object: service addresses, the session token, the request queue and the caches
 * that the screens share.
 */
public class AppShared extends Application {

    /**
     * Gates debug logging, such as the failure message in loadAllCoupons.
     */
    public static boolean SHOW_LOG = false;

    /** Backend environment, shown in the main menu unless LIVE. */
    public static String SERVICES = "LIVE";

    /**
     * Stays 1 unless onCreate can read the package's versionCode; it is passed to the Token.
     */
    public static int AppVersion = 1;
    /** Platform number sent at login and refresh (Android). */
    static final int PLATFORM = 1;

    public static int RETRY_TIME_MS = 5000;
    public static int DEFAULT_MAX_RETRIES = 1;
    public static int ItemsPerLoading = 20;
    public static int KuponyMinutesUntilRefresh = 10;
    /** Minutes during which cached news, ventures and savings are redrawn without a reload. */
    static final int MINUTES_CACHE_FRESH = 5;

    // web services, built from the server_url setting in onCreate
    public static String LOGIN_WEB_SERVICE_STATIC, REGISTER_WEB_SERVICE, REFRESH_TOKEN_SERVICE, LOGOUT_SERVICE;
    /**
     * Addresses ending in "?sid=" are prefixes that need a value appended after them; GET_CITIES,
     * GET_CATEGORIES, login and register are complete as built.
     */
    public static String GET_CITIES, GET_CATEGORIES;
    public static String NOVINKY_WEB_SERVICE, NOVINKY_READ_WEB_SERVICE, LOAD_NOTIFICATION_WEB_SERVICE;
    public static String COUPONS_WEB_SERVICE, COUPONS_READ, COUPON_DETAILS, COUPON_USE;
    public static String LIST_VENTURES_SERVICE, LIST_VENTURES_MAP_SERVICE, VENTURES_AROUND_SERVICE, VENTURES_SEARCH_SERVICE, SEARCH_VENTURE_MAP_SERVICE;
    public static String VENTURE_SERVICE, VENTURE_DETAIL_SERVICE, ADD_ME_TO_VENTURE_SERVICE, VENTURES_RATING_SERVICE;
    public static String VENTURE_GET_REVIEWS, VENTURE_SEND_REVIEW;
    public static String CHANGE_ADDRESS_SERVICE, CHANGE_PASSWORD_SERVICE, ASSING_CARD_SERVICE, DELETE_CARD_SERVICE, USER_SAVED_SERVICE;
    // images
    public static String NOVINKA_IMAGE_ADRESS, PODNIKY_LOGO_ADRESS, COUPON_COVER_ADRESS, VENTURE_GALLERY_ADRESS, BRANCH_GALLERY_ADDRESS, USER_PHOTO;

    public static String twitterLink = "https://twitter.com/zonecode";
    public static String facebookLink = "https://www.facebook.com/zonecode";

    /**
     * Created once in onCreate and shared by every request in this class, including those made
     * through the token.
     */
    public static RequestQueue mRequestQueue;
    public static BitmapLruCache mMemoryCacheLogos;
    /**
     * Built in onCreate and read by sessionValue, the coupon requests and logOut, so none of these
     * work before onCreate.
     */
    public static Token token;
    public static DrewerMenuAdapter DrewerAdapter;
    /**
     * Positions matter: refreshNotificationNumbers writes to items 0, 2 and 4 by index.
     */
    static List<DrewerMenuItem> drewerItems;

    // news
    public static News NEWS_ALL = new News();
    public static News NEWS_UNREADED = new News();
    /**
     * Shown on the news item (index 2) of the drawer; UNSEEN_COUPONS is shown on the coupon item
     * (index 4), both only after refreshNotificationNumbers runs.
     */
    public static int UNREADED_NEWS = 0;
    public static int UNSEEN_COUPONS = 0;

    // ventures, per list tab
    public static Ventures OdporucaneVentures = new Ventures();
    public static Ventures MojeVentures = new Ventures();
    public static Ventures NajnovsieVentures = new Ventures();
    public static Ventures TopVentures = new Ventures();
    public static Ventures AllVentures = new Ventures();

    public static int ventureId;
    public static String ventureJSON;
    public static String ventureDetailsJSON;
    public static String ventureBenefits;
    public static String KartaPartneraEAN;
    public static String podnikyMapListURL;
    public static JSONObject podnikyMapListParams;
    public static int podnikyPrevadzkyVentureId;
    public static int podnikyPrevadzkyBranchId;
    public static int PodnikyDetailKuponyVentureId;

    // reviews
    public static JSONArray RecenzieItems = new JSONArray();
    public static int RecenzieVentureId, RecenzieDetailId, RecenzieAddEditReviewId, RecenzieAddEditParentId, RecenzieAddEditVentureId;
    public static String RecenzieVentureName, RecenzieVentureGuid, RecenzieAddEditText;
    public static boolean RecenzieVentureMember, RecenzieVentureShowReviews;

    // coupons
    public static JSONObject KuponDetail;
    /**
     * Restored from files in onCreate and refilled in place by loadCoupons, so code holding these
     * list objects sees each reload.
     */
    public static List<JSONObject> KuponyPeciatky = new ArrayList<JSONObject>();
    public static List<JSONObject> KuponyExtra = new ArrayList<JSONObject>();
    public static List<JSONObject> KuponyPouzite = new ArrayList<JSONObject>();
    /**
     * In-memory times of the last successful load, null after start and after logOut; the time
     * stored under "KuponyLastRefresh" survives restarts.
     */
    public static Date KuponyPeciatkyLastRefresh, KuponyExtraLastRefresh, KuponyPouziteLastRefresh;
    /**
     * Files in the app's private storage; a missing or unreadable file loads as an empty array.
     */
    public static String KuponyPeciatkyFileName = "kupony_peciatky.json";
    public static String KuponyExtraFileName = "kupony_extra.json";
    public static String KuponyPouziteFileName = "kupony_pouzite.json";
    public static String UnsentCouponsFileName = "kupony_neodoslane.json";
    /**
     * Sent as the "Type" field. loadCoupons fills KuponyPeciatky for 1 and KuponyExtra for 2, and
     * puts any other value into KuponyPouzite.
     */
    public static int KuponyPeciatkyRequestType = 1;
    public static int KuponyExtraRequestType = 2;
    public static int KuponyPouziteRequestType = 3;
    public static boolean KuponyPeciatkyaShown, KuponyExtraShown;
    /**
     * Queue of coupon uses not yet accepted by the server, each entry being {"CouponId",
     * "DateUsed"}.
     */
    public static JSONArray UnsentCoupons = new JSONArray();

    // savings
    public static String USETRENE_JSON;
    public static Date USETRENE_LAST_REFRESH;

    /**
     * One preferences file holds the push registration id and the coupon refresh time.
     */
    static final String PREFS = "ZoneCode";

    @Override
    public void onCreate() {
        super.onCreate();
        // the manifest's theme is an activity default only; adapters built on this context take it too
        setTheme(getApplicationInfo().theme);

        // Every address is this string with a path appended directly, with no separator added, so
        // server_url must end with its own slash.
        String base = getString(R.string.server_url);
        LOGIN_WEB_SERVICE_STATIC = base + "login";
        REGISTER_WEB_SERVICE = base + "register";
        REFRESH_TOKEN_SERVICE = base + "token/refresh?sid=";
        LOGOUT_SERVICE = base + "logout?sid=";
        GET_CITIES = base + "cities";
        GET_CATEGORIES = base + "categories";
        NOVINKY_WEB_SERVICE = base + "news?sid=";
        NOVINKY_READ_WEB_SERVICE = base + "news/read?sid=";
        LOAD_NOTIFICATION_WEB_SERVICE = base + "news/detail?sid=";
        COUPONS_WEB_SERVICE = base + "coupons?sid=";
        COUPONS_READ = base + "coupons/read?sid=";
        COUPON_DETAILS = base + "coupons/detail?sid=";
        COUPON_USE = base + "coupons/use?sid=";
        LIST_VENTURES_SERVICE = base + "ventures?sid=";
        LIST_VENTURES_MAP_SERVICE = base + "ventures/map?sid=";
        VENTURES_AROUND_SERVICE = base + "ventures/around?sid=";
        VENTURES_SEARCH_SERVICE = base + "ventures/search?sid=";
        SEARCH_VENTURE_MAP_SERVICE = base + "ventures/search/map?sid=";
        VENTURE_SERVICE = base + "venture?sid=";
        VENTURE_DETAIL_SERVICE = base + "venture/detail?sid=";
        ADD_ME_TO_VENTURE_SERVICE = base + "venture/member?sid=";
        VENTURES_RATING_SERVICE = base + "venture/rating?sid=";
        VENTURE_GET_REVIEWS = base + "reviews?sid=";
        VENTURE_SEND_REVIEW = base + "reviews/send?sid=";
        CHANGE_ADDRESS_SERVICE = base + "user/address?sid=";
        CHANGE_PASSWORD_SERVICE = base + "user/password?sid=";
        ASSING_CARD_SERVICE = base + "user/card?sid=";
        DELETE_CARD_SERVICE = base + "user/card/delete?sid=";
        USER_SAVED_SERVICE = base + "user/saved?sid=";
        NOVINKA_IMAGE_ADRESS = base + "img/news/";
        PODNIKY_LOGO_ADRESS = base + "img/ventures/";
        COUPON_COVER_ADRESS = base + "img/coupons/";
        VENTURE_GALLERY_ADRESS = base + "img/gallery/venture/";
        BRANCH_GALLERY_ADDRESS = base + "img/gallery/branch/";
        USER_PHOTO = base + "img/users/";

        try {
            // If this lookup fails, the stack trace is printed and AppVersion keeps its default of
            // 1.
            AppVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }

        mRequestQueue = Volley.newRequestQueue(this);
        // The limit is an eighth of the heap maximum the runtime reports, in bytes.
        mMemoryCacheLogos = new BitmapLruCache((int) (Runtime.getRuntime().maxMemory() / 8));

        SharedPreferences prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // The device's Android ID is passed to the token as its hardware id.
        String hardwareId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        // The stored registration id is "" until BaseActivity.getRegistrationId has saved one, and
        // a new one reaches the token later through setRegistrationId.
        token = new Token(prefs, REFRESH_TOKEN_SERVICE, PLATFORM, hardwareId, prefs.getString(BaseActivity.PROPERTY_REG_ID, ""), AppVersion);

        // coupon lists and the unsent queue kept from the last run
        KuponyPeciatky = listFromJSONArray(loadJSONArrayFromFile(KuponyPeciatkyFileName, this));
        KuponyExtra = listFromJSONArray(loadJSONArrayFromFile(KuponyExtraFileName, this));
        KuponyPouzite = listFromJSONArray(loadJSONArrayFromFile(KuponyPouziteFileName, this));
        // The unsent queue is kept as a JSONArray rather than a list, because sendUnsentCoupons
        // posts it as the request body and removes sent entries from its front.
        UnsentCoupons = loadJSONArrayFromFile(UnsentCouponsFileName, this);

        // the shared drawer; the order is the position every screen checks
        drewerItems = new ArrayList<DrewerMenuItem>();
        // The title item starts with an empty text; refreshNotificationNumbers replaces it with
        // the user's name.
        drewerItems.add(new DrewerMenuItem("", "titleitem", R.drawable.testpic));
        drewerItems.add(new DrewerMenuItem(getString(R.string.main_menu_home), "item", R.drawable.moh_kod_icon));
        drewerItems.add(new DrewerMenuItem(getString(R.string.main_menu_news), "item", R.drawable.news_icon, UNREADED_NEWS));
        drewerItems.add(new DrewerMenuItem(getString(R.string.main_menu_ventures), "item", R.drawable.podniky_icon));
        drewerItems.add(new DrewerMenuItem(getString(R.string.main_menu_coupons), "item", R.drawable.kupony_icon, UNSEEN_COUPONS));
        drewerItems.add(new DrewerMenuItem(getString(R.string.main_menu_saved), "item", R.drawable.usetrene_icon));
        drewerItems.add(new DrewerMenuItem(getString(R.string.main_menu_map), "item", R.drawable.mapa_icon));
        drewerItems.add(new DrewerMenuItem(getString(R.string.main_menu_plastic_card), "item", R.drawable.plastovakarta_icon));
        drewerItems.add(new DrewerMenuItem(getString(R.string.main_menu_profile), "item", R.drawable.profil_icon));
        drewerItems.add(new DrewerMenuItem(getString(R.string.main_menu_settings), "item", R.drawable.nastavenia_icon));
        drewerItems.add(new DrewerMenuItem(getString(R.string.main_menu_about), "item", R.drawable.oaplikacii_icon));
        drewerItems.add(new DrewerMenuItem(getString(R.string.main_menu_logout), "item", R.drawable.odhlasitsa_icon));
        DrewerAdapter = new DrewerMenuAdapter(this, drewerItems);
        // This call must stay last, because it needs drewerItems, DrewerAdapter and the token,
        // which it reads through sessionValue.
        refreshNotificationNumbers(this);
    }

    // USER

    public String getUserCardEAN() {
        // Each getter reads one key of the session JSON; a missing key gives "" from optString.
        return sessionValue("CardEAN");
    }

    public String getUserEAN() {
        return sessionValue("EAN");
    }

    public String getUserFirstName() {
        return sessionValue("FirstName");
    }

    public String getUserLastName() {
        return sessionValue("LastName");
    }

    public String getUserCity() {
        return sessionValue("City");
    }

    /** A value of the stored session, "" when there is none ("null" for a JSON null). */
    static String sessionValue(String key) {
        // With no stored session the value is "", so before login the drawer title becomes a
        // single space.
        JSONObject session = token.getSession();
        return session == null ? "" : session.optString(key);
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is null when there is none, which counts as offline.
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /** Ends the session on the server and forgets the user's data held in memory. */
    public static void logOut(Context context) {
        // The logout request goes out through the shared queue before the local caches are reset.
        token.logOut(LOGOUT_SERVICE, mRequestQueue);

        NEWS_ALL = new News();
        NEWS_UNREADED = new News();
        OdporucaneVentures = new Ventures();
        MojeVentures = new Ventures();
        NajnovsieVentures = new Ventures();
        TopVentures = new Ventures();
        AllVentures = new Ventures();
        // The coupon lists are cleared in place rather than replaced, keeping the same list
        // objects that loadCoupons refills; the news and venture holders are swapped for new empty
        // objects.
        KuponyPeciatky.clear();
        KuponyExtra.clear();
        KuponyPouzite.clear();
        KuponyPeciatkyLastRefresh = null;
        KuponyExtraLastRefresh = null;
        KuponyPouziteLastRefresh = null;
        KuponyPeciatkyaShown = false;
        KuponyExtraShown = false;
        // The now empty lists overwrite the coupon files, so the next start does not restore the
        // previous user's coupons.
        writeCurrentStateCouponsToFile(context);
        // With the key removed, getKuponyLastRefresh falls back to its "null" default.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove("KuponyLastRefresh").apply();
        USETRENE_JSON = null;
        UNREADED_NEWS = 0;
        UNSEEN_COUPONS = 0;
        refreshNotificationNumbers(context);
    }

    /** Shows the user's name and the unread news / new coupon counts in the drawer. */
    public static void refreshNotificationNumbers(Context context) {
        AppShared app = (AppShared) context.getApplicationContext();
        drewerItems.get(0).title = app.getUserFirstName() + " " + app.getUserLastName();
        // Index 2 is the news item and index 4 the coupon item in onCreate's order; adding an item
        // before them would shift these positions.
        drewerItems.get(2).changeNotificationNumber(UNREADED_NEWS);
        drewerItems.get(4).changeNotificationNumber(UNSEEN_COUPONS);
        DrewerAdapter.notifyDataSetChanged();
    }

    public static void markNewsAsRead(int newsId) {
        // The item stays in the full list marked as read and leaves the unread list; UNREADED_NEWS
        // is not changed here.
        NEWS_ALL.setReaded(newsId);
        NEWS_UNREADED.removeFromNews(newsId);
    }

    // VENTURES

    public static void replaceVentureWithId(int id, JSONObject venture) {
        // A venture can appear in several tab lists, so the replacement is passed to each of the
        // five holders.
        OdporucaneVentures.replaceVentureWithId(id, venture);
        MojeVentures.replaceVentureWithId(id, venture);
        NajnovsieVentures.replaceVentureWithId(id, venture);
        TopVentures.replaceVentureWithId(id, venture);
        AllVentures.replaceVentureWithId(id, venture);
    }

    public static void addUserToVenture(int id) {
        OdporucaneVentures.addUserToVenture(id);
        MojeVentures.addUserToVenture(id);
        NajnovsieVentures.addUserToVenture(id);
        TopVentures.addUserToVenture(id);
        AllVentures.addUserToVenture(id);
    }

    // DATES

    public static Date serverTimeToDate(String time) {
        return Token.serverTimeToDate(time);
    }

    public static String getDateTime() {
        return Token.getDateTime();
    }

    /** d.M.yyyy, or "" for no date. */
    public static String dateToOurFormat(Date date) {
        if (date == null)
            return "";
        // A new formatter is made on each call, because SimpleDateFormat instances must not be
        // shared across threads; the default locale and time zone apply, and day and month have no
        // leading zero.
        return new SimpleDateFormat("d.M.yyyy").format(date);
    }

    public static String dateToOurFormatWithTime(Date date) {
        if (date == null)
            return "";
        // HH gives a 24-hour clock with two-digit hours and minutes.
        return new SimpleDateFormat("d.M.yyyy HH:mm").format(date);
    }

    public static String getDateTimeOurFormat() {
        return dateToOurFormat(new Date());
    }

    /** True while data loaded at lastRefresh is still fresh enough to be shown without a reload. */
    public static boolean isCacheFresh(Date lastRefresh) {
        return !timeHasPassed(new Date(), lastRefresh, MINUTES_CACHE_FRESH);
    }

    /** True when minutes have passed between last and now; a missing last time has always passed. */
    public static boolean timeHasPassed(Date now, Date last, int minutes) {
        if (last == null)
            return true;
        // The L makes the product a long: 5 minutes gives 300000 ms, so a refresh 299000 ms ago
        // has not yet passed and isCacheFresh returns true, while one exactly 300000 ms ago has
        // passed.
        return now.getTime() - last.getTime() >= minutes * 60 * 1000L;
    }

    public static int dpToPx(int dp, Resources resources) {
        // The result is truncated to an int: 10 dp at a density of 1.5 gives 15 px, and at 1.33 it
        // gives 13 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.getDisplayMetrics());
    }

    /** Groups the code's digits by four for reading, e.g. "8590 0000 1234 5". */
    public static String getFormattedEAN(String ean) {
        if (ean == null)
            return "";
        StringBuilder formatted = new StringBuilder();
        for (int i = 0; i < ean.length(); i++) {
            // A space goes before indexes 4, 8 and 12, never after the last digit, so "12345678"
            // becomes "1234 5678"; an empty string stays empty.
            if (i > 0 && i % 4 == 0)
                formatted.append(' ');
            formatted.append(ean.charAt(i));
        }
        return formatted.toString();
    }

    // COUPONS

    public static List<JSONObject> listFromJSONArray(JSONArray array) {
        List<JSONObject> list = new ArrayList<JSONObject>();
        // A null array gives an empty list, and entries that are not JSON objects are skipped, so
        // the list can be shorter than the array.
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item != null)
                list.add(item);
        }
        return list;
    }

    public static void filterListByVentureId(List<JSONObject> source, List<JSONObject> target, int ventureId) {
        for (JSONObject coupon : source) {
            // optInt returns 0 for a missing id, so coupons without VentureId match venture 0.
            // Matches are appended to target without clearing it first.
            if (coupon.optInt("VentureId") == ventureId)
                target.add(coupon);
        }
    }

    public static List<JSONObject> getFilteredListByVentureId(List<JSONObject> source, int ventureId) {
        List<JSONObject> list = new ArrayList<JSONObject>();
        filterListByVentureId(source, list, ventureId);
        return list;
    }

    public static int getNumberOfNewCoupons(List<JSONObject> coupons) {
        int count = 0;
        for (JSONObject coupon : coupons) {
            // A missing or non-boolean IsNew counts as not new.
            if (coupon.optBoolean("IsNew"))
                count++;
        }
        return count;
    }

    public static void loadPeciatkyCoupons(Context context, Response.Listener<JSONArray> listener, Response.ErrorListener errorListener) {
        loadCoupons(context, KuponyPeciatkyRequestType, listener, errorListener);
    }

    public static void loadExtraCoupons(Context context, Response.Listener<JSONArray> listener, Response.ErrorListener errorListener) {
        loadCoupons(context, KuponyExtraRequestType, listener, errorListener);
    }

    public static void loadPouziteCoupons(Context context, Response.Listener<JSONArray> listener, Response.ErrorListener errorListener) {
        loadCoupons(context, KuponyPouziteRequestType, listener, errorListener);
    }

    /** Sends the coupons used offline, then reloads the three lists. */
    public static void loadAllCoupons(final Context context) {
        // The results of the three reloads are ignored; each load has already refreshed its list,
        // its file and the refresh time.
        final Response.Listener<JSONArray> done = new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
            }
        };
        final Response.ErrorListener failed = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (SHOW_LOG)
                    Log.d("loadAllCoupons", "failed");
            }
        };
        Response.Listener<JSONArray> reload = new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                // The three requests are queued together, and no order between their responses is
                // relied on.
                loadPeciatkyCoupons(context, done, failed);
                loadExtraCoupons(context, done, failed);
                loadPouziteCoupons(context, done, failed);
            }
        };
        // With nothing queued, the reload runs at once; its argument is unused, so null is passed.
        if (UnsentCoupons.length() > 0)
            sendUnsentCoupons(UnsentCoupons, context, reload, failed);
        else
            reload.onResponse(null);
    }

    /** Loads one kind of coupons and refills its shared list in place, so adapters keep showing it. */
    static void loadCoupons(final Context context, final int requestType, final Response.Listener<JSONArray> listener, Response.ErrorListener errorListener) {
        JSONObject params = new JSONObject();
        try {
            // The request body is {"Type": n}.
            params.put("Type", requestType);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JsonArrayRequestSecure request = new JsonArrayRequestSecure(Request.Method.POST, COUPONS_WEB_SERVICE, params, token, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                Date now = new Date();
                if (requestType == KuponyPeciatkyRequestType) {
                    KuponyPeciatky.clear();
                    KuponyPeciatky.addAll(listFromJSONArray(response));
                    KuponyPeciatkyLastRefresh = now;
                } else if (requestType == KuponyExtraRequestType) {
                    KuponyExtra.clear();
                    KuponyExtra.addAll(listFromJSONArray(response));
                    KuponyExtraLastRefresh = now;
                } else {
                    KuponyPouzite.clear();
                    KuponyPouzite.addAll(listFromJSONArray(response));
                    KuponyPouziteLastRefresh = now;
                }
                // All three files are rewritten after any one load, so the files always match the
                // lists in memory.
                writeCurrentStateCouponsToFile(context);
                // This time is shared by all three kinds, so it records the latest load of any
                // kind.
                context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("KuponyLastRefresh", Token.getDateTime()).apply();
                // The caller is notified only after the shared list and the refresh time are
                // updated.
                listener.onResponse(response);
            }
        }, errorListener, mRequestQueue);
        request.start();
    }

    public static Date getKuponyLastRefresh(Context context) {
        // A missing entry sends the string "null" to serverTimeToDate.
        String time = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("KuponyLastRefresh", "null");
        return serverTimeToDate(time);
    }

    public static void writeCurrentStateCouponsToFile(Context context) {
        writeJSONArrayToFile(new JSONArray(KuponyPeciatky), KuponyPeciatkyFileName, context);
        writeJSONArrayToFile(new JSONArray(KuponyExtra), KuponyExtraFileName, context);
        writeJSONArrayToFile(new JSONArray(KuponyPouzite), KuponyPouziteFileName, context);
    }

    /** Queues the use of a coupon until the server has it. */
    public static void putIntoUnsentCoupons(JSONArray unsentCoupons, JSONObject coupon, String fileName, Context context) {
        JSONObject use = new JSONObject();
        try {
            // A coupon without an Id is queued as CouponId 0; DateUsed is the time of the local
            // use, not of sending.
            use.put("CouponId", coupon.optInt("Id"));
            use.put("DateUsed", getDateTime());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        unsentCoupons.put(use);
        // The whole queue is rewritten, so a use made offline survives a restart.
        writeJSONArrayToFile(unsentCoupons, fileName, context);
    }

    /** Sends the queued uses; the ones sent leave the queue. */
    public static void sendUnsentCoupons(final JSONArray unsentCoupons, final Context context, final Response.Listener<JSONArray> listener, Response.ErrorListener errorListener) {
        // The count is taken before sending, so uses queued while the request runs are not removed
        // by this response.
        final int sent = unsentCoupons.length();
        JsonArrayRequestSecure request = new JsonArrayRequestSecure(Request.Method.POST, COUPON_USE, unsentCoupons, token, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                // Only the first sent entries are dropped, and later ones stay queued. On failure
                // nothing is removed and only errorListener runs.
                for (int i = 0; i < sent; i++)
                    unsentCoupons.remove(0);
                writeJSONArrayToFile(unsentCoupons, UnsentCouponsFileName, context);
                listener.onResponse(response);
            }
        }, errorListener, mRequestQueue);
        request.start();
    }

    public static JSONArray loadJSONArrayFromFile(String fileName, Context context) {
        try {
            // A missing file, a read error or text that is not a JSON array all land in the catch
            // and give an empty array.
            FileInputStream in = context.openFileInput(fileName);
            byte[] data = new byte[in.available()];
            int read = 0;
            while (read < data.length)
                read += in.read(data, read, data.length - read);
            in.close();
            return new JSONArray(new String(data, "UTF-8"));
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    static void writeJSONArrayToFile(JSONArray array, String fileName, Context context) {
        try {
            // MODE_PRIVATE replaces the old content. If writing fails, the trace is printed and
            // the copy in memory stays as it is.
            FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            out.write(array.toString().getBytes("UTF-8"));
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

/*
 * Keeps the user's session. The last login or refresh reply is stored as one JSON string under
 * "UserJSON" in SharedPreferences, and its ServerTime, SID token, expiration and names are copied
 * into fields. getSIDToken reloads those fields from preferences before returning, so request URLs
 * use whatever was saved last. isSessionValid judges freshness from the stored times, refreshToken
 * renews the SID through Volley and falls back to a login with the stored username and password,
 * and logOut clears the stored session. A Token built from a JSON reply has no preferences and
 * keeps its values in memory only.
 */
package sk.obvatra.zonecode;

import android.content.SharedPreferences;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class Token {

    /**
     * These fields are filled from the stored or given JSON; a parse failure leaves the fields not
     * yet reached unchanged.
     */
    String serverTime;
    String SIDToken;
    String SIDExpiration;
    String FirstName;
    String LastName;

    /**
     * Device fields that are sent with every refresh and login request.
     */
    String hardwareId;

    /**
     * Can be replaced later through setRegistrationId.
     */
    String platformId;
    int platform;

    int appVersion;

    String refreshTokenUrl;

    /**
     * null for a Token built from a JSON reply; loadTokenFromMemory then returns at once, while
     * getSession, logOut, setUserPass and the credential getters read it directly.
     */
    SharedPreferences sharedPreferences;

    // Loading token from SharedPreferences
    Token(SharedPreferences sharedPreferences, String refreshTokenUrl, int platform, String hardwareId, String platformId, int appVersion){
        // The device fields are set first; loadTokenFromMemory at the end then fills the session
        // fields from the saved JSON.
        this.sharedPreferences = sharedPreferences;

        this.refreshTokenUrl = refreshTokenUrl;
        this.platform = platform;
        this.hardwareId = hardwareId;
        this.platformId = platformId;
        this.appVersion = appVersion;

        loadTokenFromMemory();
    }

    // Creating token from web server response
    Token(JSONObject response, String refreshTokenUrl){

       // refreshTokenUrl is set after parsing, which doesn't read it.
       loadTokenFromJson(response);
       this.refreshTokenUrl = refreshTokenUrl;

    }

    public String getSIDToken() {
        //Reload so the latest stored token is returned
        loadTokenFromMemory();
        return SIDToken;
    }

    public String getRefreshTokenUrl() {
        return refreshTokenUrl;
    }

    /**
     * Builds the POST body for a refresh from this object's Platform, HardwareId, PlatformId and
     * AppVersion.
     */
    public JSONObject getRefreshTokenParams() {

     JSONObject refreshTokenParams = new JSONObject();

       try{
           refreshTokenParams.put("Platform", platform);
           refreshTokenParams.put("HardwareId", hardwareId);
           refreshTokenParams.put("PlatformId", platformId);
           refreshTokenParams.put("AppVersion", appVersion);

       } catch (JSONException e)
       {
           e.printStackTrace();
       }

        if (AppShared.SHOW_LOG)
            Log.d("RefreshTokenParams",refreshTokenParams.toString());

        return refreshTokenParams;
    }

    /**
     * Adds a "LocalTime" key to the given object itself, then stores the whole object as text
     * under "UserJSON". commit() writes synchronously, so a following read sees the new data. The
     * fields are not reloaded here.
     */
    public void saveTokenToMemory(JSONObject response){

        try {
            //Saving local time when server data arrived
            response.put("LocalTime", getDateTime());

            // Saving user data to Shared Preference
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("UserJSON", response.toString());
            editor.commit();

        }catch (JSONException e){
            e.printStackTrace();

        }


    }

    public void loadTokenFromJson(JSONObject response){

        try {
            // getString and getJSONObject throw when a key is missing, so a reply without SID or
            // names stops partway and skips the save below.
            serverTime = response.getString("ServerTime");
            SIDToken = response.getJSONObject("SID").getString("Token");
            SIDExpiration = response.getJSONObject("SID").getString("Expiration");
            FirstName = response.getString("FirstName");
            LastName = response.getString("LastName");

            // A token made from a server response has no preferences; it keeps its values in memory only.
            if (sharedPreferences != null)
            saveTokenToMemory(response);

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    public void loadTokenFromMemory(){
        if (sharedPreferences == null)
            return;
        // If the stored text isn't a JSON object holding every key, the catch leaves the remaining
        // fields as they were.
        String result = sharedPreferences.getString("UserJSON", "");

        try {
            JSONObject response = new JSONObject(result);

            serverTime = response.getString("ServerTime");
            SIDToken = response.getJSONObject("SID").getString("Token");
            SIDExpiration = response.getJSONObject("SID").getString("Expiration");
            FirstName = response.getString("FirstName");
            LastName = response.getString("LastName");

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns a new JSONObject parsed from "UserJSON", or null when that text doesn't parse;
     * callers may change it and save it back.
     */
    public JSONObject getSession(){
        String result = sharedPreferences.getString("UserJSON", "");
        JSONObject UserJson = null;

        try {
            UserJson = new JSONObject(result);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return UserJson;
    }

    public static String getDateTime(){

        // Same pattern that serverTimeToDate parses, so isSessionValid can read the saved
        // LocalTime back.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        Date date = new Date();
        String DateReturn = dateFormat.format(date);
        if (DateReturn == null)
            DateReturn = "";

            return DateReturn;

    }

    /**
     * Valid means the SID expiration is not earlier than the current time moved onto the server
     * clock. Example: ServerTime 10:00:00 and LocalTime 10:00:05 give a diff of -5000 ms; at local
     * 10:30:05 the check time is 10:30:00, so an expiration of 11:00:00 is valid and one of
     * 10:29:59 is not. A missing session, a missing key or an unparseable time gives false.
     */
    public Boolean isSessionValid(){
        Boolean result;
        try {

            JSONObject session = getSession();
            if(session != null){
            Date ServerTime = serverTimeToDate(session.getString("ServerTime"));
            Date LocalTime = serverTimeToDate(session.getString("LocalTime"));
            Date SIDExpiration = serverTimeToDate(session.getJSONObject("SID").getString("Expiration"));
            // A null or unparseable time cannot show the session valid.
            if (ServerTime == null || LocalTime == null || SIDExpiration == null)
                return false;

            // Positive when the server clock was ahead of the device at the moment the reply was
            // saved.
            long ServerTimeLocalTimeDiff = timeDiff(ServerTime, LocalTime);
            Date CurrentTime = new Date();

            // An expiration exactly equal to the shifted time still counts as valid, because the
            // helper uses a strict <.
            result = isExpirationTimeBiggerThanCurrentTimePlusDiff(SIDExpiration,CurrentTime,ServerTimeLocalTimeDiff) == false;
            } else
                result = false;

            return result;

        } catch (JSONException e) {
            e.printStackTrace();

        } return false;
    }

    private long timeDiff(Date ServerTime, Date LocalTime) {
        return ServerTime.getTime() - LocalTime.getTime();
    }

    private Boolean isExpirationTimeBiggerThanCurrentTimePlusDiff(Date SIDExpiration, Date CurrentTime, long DiffTime){
        return SIDExpiration.getTime() < (CurrentTime.getTime()+DiffTime);
    }

    /**
     * Parses "yyyy-MM-dd HH:mm:ss" in the device's default time zone. The text "null" and
     * unparseable text both give null, so the initial new Date() is always replaced.
     */
    public static Date serverTimeToDate(String time) {

        Date fromDate = new Date();

        SimpleDateFormat fromUser = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        if (!time.equals("null")) {
            try {
                fromDate = fromUser.parse(time);
            } catch (ParseException e) {
                e.printStackTrace();
                fromDate = null;
            }

        } else
            fromDate = null;

        return fromDate;
    }

    /**
     * Only updates the in-memory platformId used by later refresh and login bodies; nothing is
     * saved to preferences.
     */
    public void setRegistrationId(String regId){

        platformId = regId;

        if (AppShared.SHOW_LOG)
            Log.d("GCM number",regId);
    }

    /**
     * The logout URL is built with the current SID before the stored session is cleared. The
     * request is only queued, and the clearing happens right away without waiting for its reply.
     */
    public void logOut(String logoutUrl, RequestQueue mRequestQueue){

        // Loging out user
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, logoutUrl + getSIDToken(),

                // we dont need any parameter in this request

                // dostal reply
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        if (AppShared.SHOW_LOG)
                            Log.d("Logout","Succesfull");
                    }
                },

                // got fail
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        if (AppShared.SHOW_LOG)
                            Log.d("Logout","Error");
                    }
                });

        // and adding this request into a queue
        mRequestQueue.add(jsonObjectRequest);

        //clearing stored session and password
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // The username under "user" is kept; only the session and password are cleared, and
        // apply() writes them in the background.
        editor.putString("UserJSON", "");
        editor.putString("pass", "");
        editor.apply();

        SIDToken = "";
        SIDExpiration = "";

    }

    /**
     * POSTs to the refresh URL plus SID with the device params; on success the reply is saved and
     * passed to listener. On failure it logs in with the stored credentials, saves that reply and
     * repeats the refresh with the new SID. A failed login or a failed second refresh goes to
     * errorListener.
     */
    public void refreshToken(final Response.Listener listener, final Response.ErrorListener errorListener, final RequestQueue requestQueue) {

        // Set retry policy
        final DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy(AppShared.RETRY_TIME_MS, 0, 1f);

        // Refreshing User's token
        JsonObjectRequest refreshTokenRequest = new JsonObjectRequest(Request.Method.POST, getRefreshTokenUrl() + getSIDToken(),

                // more params for post request
                getRefreshTokenParams(),

                // Successful reply with refreshed token
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        // Refreshing saved user's token in Shared preferences
                        saveTokenToMemory(response);

                        if (AppShared.SHOW_LOG)
                        Log.d("Token Refreshed", "Success");

                         listener.onResponse(response);
                    }
                },

                // Failed reply while refrezing/getting refresfed token degraded to login
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        if (AppShared.SHOW_LOG)
                            Log.d("RefreshTokenRequest", "Refresh Token Error, Login Try");

                        JSONObject jobj = new JSONObject();

                        try {
                            // getUsername and getPassword read back what setUserPass stored.
                            jobj.put("Login", getUsername());
                            jobj.put("Password", getPassword());
                            jobj.put("Platform", platform);
                            jobj.put("HardwareId", hardwareId);
                            jobj.put("PlatformId", platformId);
                            jobj.put("AppVersion", appVersion);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // credentials are left out of the log
                        if (AppShared.SHOW_LOG)
                            Log.d("RefreshParams", "Platform: " + platform + ", HardwareId: " + hardwareId + ", AppVersion: " + appVersion);

                        // requesting a new token cred auth
                        JsonObjectRequest loginRequest = new JsonObjectRequest(Request.Method.POST, AppShared.LOGIN_WEB_SERVICE_STATIC,
                                jobj,

                                // reply from web server
                                new Response.Listener<JSONObject>() {
                                    // The login reply is saved first, so getSIDToken, which
                                    // reloads from preferences, puts the new SID into the repeated
                                    // refresh URL.
                                    @Override
                                    public void onResponse(JSONObject response) {

                                        // getting response from server after login
                                        if (AppShared.SHOW_LOG)
                                            Log.d("RefreshTokenRequest", "Login Success, making original request");

                                        // saving token from server to memory
                                        saveTokenToMemory(response);

                                        // requesting original request again with newly gained token
                                        JsonObjectRequest refreshTokenAfterLoginRequest = new JsonObjectRequest(Request.Method.POST, getRefreshTokenUrl() + getSIDToken(),

                                                // more params
                                                getRefreshTokenParams(),

                                                // dostal reply
                                                listener,

                                                // dostal fail
                                                new Response.ErrorListener() {
                                                    @Override
                                                    public void onErrorResponse(VolleyError error) {

                                                        // we got fail while requesting original request
                                                        if (AppShared.SHOW_LOG)
                                                            Log.d("RefreshTokenRequest", "Original Request Failed");

                                                        try {
                                                            // error.networkResponse can be null; the catch
                                                            // absorbs that, and errorListener still runs.
                                                            if (AppShared.SHOW_LOG)
                                                            Log.d("Token Refreshed", new String(error.networkResponse.data));
                                                        }catch (Exception e)
                                                        {
                                                            e.printStackTrace();
                                                        }
                                                        errorListener.onErrorResponse(error);
                                                    }
                                                });

                                                // adding original request to the que
                                                if (AppShared.SHOW_LOG)
                                                    Log.d("Request details","Url: "+refreshTokenAfterLoginRequest.getUrl() + "Params: "+refreshTokenAfterLoginRequest.getBodyContentType());

                                                // The repeated refresh's success goes straight to
                                                // listener, so this code doesn't save that reply.
                                                requestQueue.add(refreshTokenAfterLoginRequest);
                                    }
                                },

                                // got fail
                                new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {

                                        // A failed login reports its own error, not the first
                                        // refresh's failure.
                                        errorListener.onErrorResponse(error);
                                    }
                                });

                        // adding Relogin Request to the queue
                        requestQueue.add(loginRequest);
                    }
                });

        // setting up Retry Policy
        refreshTokenRequest.setRetryPolicy(retryPolicy);

        // adding refresh request to the queue
        requestQueue.add(refreshTokenRequest);

    }

    /**
     * Drops "CardEAN" from the stored session, saves it back, which also renews LocalTime, and
     * reloads the fields.
     */
    public void removeCard(){
        JSONObject session = getSession();
        // No stored session (e.g. after logout): there is no card to remove.
        if (session == null)
            return;

        session.remove("CardEAN");

        saveTokenToMemory(session);
        loadTokenFromMemory();
    }

    /**
     * Stores cardEAN under "CardEAN" in the saved session, saves it back with a new LocalTime and
     * reloads the fields.
     */
    public void assignCard(String cardEAN){

        JSONObject session = getSession();
        // No stored session (e.g. after logout): there is nowhere to keep the card.
        if (session == null)
            return;

        try {
            session.remove("CardEAN");

            session.put("CardEAN",cardEAN);
            } catch (JSONException e) {
            e.printStackTrace();
        }
        saveTokenToMemory(session);
        loadTokenFromMemory();
    }

    /**
     * Stores the credentials as given under "user" and "pass"; the fallback login in refreshToken
     * reads them back.
     */
    public void setUserPass(String User, String Pass)
    {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("user", User);
        editor.putString("pass", Pass);
        editor.commit();
    }

    public String getUsername(){
        return sharedPreferences.getString("user", "");
    }

    public String getPassword(){
        return sharedPreferences.getString("pass", "");
    }

    /**
     * Returns the value from the last load without reloading, unlike getSIDToken.
     */
    public String getFirstName(){
        return FirstName;
    }
    public String getLastName(){
        return LastName;
    }


}

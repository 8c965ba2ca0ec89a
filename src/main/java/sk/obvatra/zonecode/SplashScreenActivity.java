/*
 * Routes the app on launch according to the session stored in AppShared.token. Each onResume
 * checks that session: a valid one opens MainActivity, one that can't be read opens LoginActivity,
 * and otherwise it POSTs to the token refresh URL with the current SID. If the refresh fails, it
 * logs in again with the stored username and password. An ErrorType of 1 in a failed login's body
 * leads to LoginActivity, and anything else leads to MainActivity. Every path that leaves this
 * screen calls finish(), and the refresh request is tagged so that onStop can cancel it.
 */
package sk.obvatra.zonecode;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashScreenActivity extends BaseActivity {

    /**
     * The simple class name, used as the Volley tag for the refresh request.
     */
    public final String TAG = this.getClass().getSimpleName();
    /**
     * 7000 ms timeout, AppShared.DEFAULT_MAX_RETRIES retries and a backoff multiplier of 1, so the
     * timeout doesn't grow between tries; both the refresh and the re-login request use it.
     */
    final DefaultRetryPolicy defaultRetryPolicy = new DefaultRetryPolicy(7000, AppShared.DEFAULT_MAX_RETRIES, 1f);

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);

    }

    @Override
    protected void onStop(){
        super.onStop();
        // Cancels queued or running requests tagged with TAG, which is the refresh request; the
        // re-login request has no tag and keeps running.
        AppShared.mRequestQueue.cancelAll(TAG);
    }

    @Override
    protected void onResume(){
        super.onResume();

        //Kontrola ci uz mame ulozene Google Id
        String regId = getRegistrationId();
        // The id is only logged; nothing else in this method uses it.
        if (AppShared.SHOW_LOG)
            Log.d("googleNotificationId", regId);

        // isSessionValid compares the stored SID expiration with the current time shifted by the
        // saved server/local clock difference.
        if (AppShared.token.isSessionValid()) {
            Intent intent = new Intent(SplashScreenActivity.this, MainActivity.class);
            // CLEAR_TOP brings an existing MainActivity in the task to the top and finishes the
            // activities above it.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);

            // close this activity
            finish();
            // The fade transition is applied only here and after a successful refresh.
            overridePendingTransition(R.anim.abc_fade_in,R.anim.abc_fade_out);
        } else {

            if (AppShared.SHOW_LOG)
                Log.d("Session","Invalid");

            // getSession returns null when the stored "UserJSON" text doesn't parse, so there is
            // nothing to refresh and the user has to log in.
            if (AppShared.token.getSession()==null)
            {
                Intent intent = new Intent(SplashScreenActivity.this, LoginActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);

                // close this activity
                finish();
            }
            else {
                // requesting token from web service
                JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, AppShared.token.refreshTokenUrl + AppShared.token.getSIDToken(),

                        // we dont need any parameter in this request

                        // dostal reply
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {

                                // On success the reply becomes the stored session;
                                // saveTokenToMemory adds the local arrival time that
                                // isSessionValid later uses to offset the clock.
                                if (AppShared.SHOW_LOG)
                                    Log.d("RefreshToken", "Success");

                                //ulozime novo vytvoreny token
                                AppShared.token.saveTokenToMemory(response);

                                Intent intent = new Intent(SplashScreenActivity.this, MainActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);

                                // close this activity
                                finish();
                                overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);


                            }
                        },

                        // odpoved je chyba
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {

                                // The refresh failed, so a login body is built from the stored
                                // credentials and device fields, with the same keys that
                                // Token.refreshToken sends.
                                JSONObject jobj = new JSONObject();

                                try {
                                    jobj.put("Login", AppShared.token.getUsername());
                                    jobj.put("Password", AppShared.token.getPassword());
                                    jobj.put("Platform", AppShared.token.platform);
                                    jobj.put("HardwareId", AppShared.token.hardwareId);
                                    jobj.put("PlatformId", AppShared.token.platformId);
                                    jobj.put("AppVersion", AppShared.AppVersion);

                                } catch (JSONException e) {
                                    // A put failure only prints the trace, and the request still
                                    // goes out with whatever keys were already added.
                                    e.printStackTrace();
                                }

                                // requesting a new token cred auth
                                JsonObjectRequest jsonObjectRequestRelogin = new JsonObjectRequest(Request.Method.POST, AppShared.LOGIN_WEB_SERVICE_STATIC,
                                        jobj,

                                        // reply from web server
                                        new Response.Listener<JSONObject>() {
                                            @Override
                                            public void onResponse(JSONObject response) {

                                                if (AppShared.SHOW_LOG)
                                                    Log.d("RefreshTokenRequest", "Login Success, making original request");

                                                // refreshing user's token in Shared preferences
                                                AppShared.token.saveTokenToMemory(response);

                                                // Same ending as a successful refresh, but without
                                                // the fade transition.
                                                Intent intent = new Intent(SplashScreenActivity.this, MainActivity.class);
                                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                startActivity(intent);

                                                // close this activity
                                                finish();
                                            }
                                        },

                                        // got fail
                                        new Response.ErrorListener() {
                                            @Override
                                            public void onErrorResponse(VolleyError error) {

                                                // -1 means an unknown error type. It stays -1 when
                                                // there is no network response or the body isn't
                                                // JSON with an integer ErrorType, because the catch
                                                // takes every exception.
                                                int errorType = -1;

                                                try {
                                                    // new String(byte[]) decodes the body with the
                                                    // platform default charset.
                                                    String body = new String(error.networkResponse.data);
                                                    JSONObject json = new JSONObject(body);
                                                    errorType = json.getInt("ErrorType");
                                                } catch (Exception e) {
                                                    e.printStackTrace();

                                                }

                                                //ErrorType 1 sends the user back to login
                                                if (errorType == 1) {
                                                    Intent intent = new Intent(SplashScreenActivity.this, LoginActivity.class);
                                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                                                    startActivity(intent);
                                                    // close this activity
                                                    finish();
                                                } else {
                                                    // Any other error type, including -1, still opens
                                                    // MainActivity, and no new token is saved.
                                                    Intent intent = new Intent(SplashScreenActivity.this, MainActivity.class);
                                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                    startActivity(intent);

                                                    // close this activity
                                                    finish();
                                                }

                                            }
                                        });

                                // need to set up a timeout for just in case
                                jsonObjectRequestRelogin.setRetryPolicy(defaultRetryPolicy);

                                // and adding this request into a queue
                                AppShared.mRequestQueue.add(jsonObjectRequestRelogin);


                            }
                        });

                // need to set up a timeout for just in case
                jsonObjectRequest.setRetryPolicy(defaultRetryPolicy);

                // tag for cancelation
                jsonObjectRequest.setTag(TAG);

                // and adding this request into a queue
                if (isNetworkAvailable()) {
                    // The network check comes only after the request is built; the offline branch
                    // never queues it.
                    AppShared.mRequestQueue.add(jsonObjectRequest);
                } else {
                    // When offline, the user is told and sent to MainActivity with the stored
                    // session left as it was.
                    Toast.makeText(getApplicationContext(), R.string.text_internet_connection_not_available, Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent(this, MainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    startActivity(intent);
                    finish();
                }

            }
        }
    }
}

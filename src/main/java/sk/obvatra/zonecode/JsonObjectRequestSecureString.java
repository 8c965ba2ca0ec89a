/*
 * Performs the same session-protected request as the JSONObject variant, but sends the body as a
 * caller-supplied string passed to Volley as is. start() sends the request with the current SID
 * appended, or refreshes the session first when the Token reports it invalid. A first-attempt
 * error whose body has ErrorType 1 leads to a token refresh, and a failed refresh leads to a
 * login. After either success the token is saved and the request is replayed with the new SID. All
 * requests share the caller's queue, retry policy and optional tag.
 */
package sk.obvatra.zonecode;

import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonObjectRequestSecureString {
    int method;
    String url;
    /**
     * Passed to JsonObjectRequest as the raw request body, so it is not checked as JSON before
     * sending; null sends no body.
     */
    String params;
    /**
     * Shared with the rest of the app: recovery saves new sessions into it, and every URL here is
     * built from its current SID.
     */
    Token token;
    /**
     * Called with the response of whichever attempt of the original request succeeds; refresh and
     * login responses are not delivered to it.
     */
    Listener<JSONObject> mListener;
    ErrorListener mineErrorListener;
    /**
     * Receives the error of the step that failed last, which after recovery is the replay's or the
     * login's error rather than the first one.
     */
    ErrorListener mErrorListener;
    RequestQueue mRequestQueue;
    /**
     * With a backoff multiplier of 1.0, each retry doubles the timeout: 5000 ms becomes 10000 and
     * then 20000.
     */
    DefaultRetryPolicy retryPolicy;

    /**
     * Read each time a request is created, including in callbacks, so it must be set before
     * start() to tag the first request.
     */
    Object tag;
    JsonObjectRequestSecureString(int method, String url, String params,
                            Token token, Listener<JSONObject> listener, ErrorListener errorListener,RequestQueue requestQueue) {
        this.method = method;
        // The SID is concatenated directly onto this URL, so url "X" and SID "Y" give "XY"; any
        // separator must already be part of url.
        this.url = url;
        this.params = params;
        this.token = token;
        this.mListener = listener;
        this.mErrorListener = errorListener;
        this.mRequestQueue = requestQueue;
        retryPolicy = new DefaultRetryPolicy(AppShared.RETRY_TIME_MS,
                AppShared.DEFAULT_MAX_RETRIES, 1.0F);
    }

    /**
     * Queues a single request and returns immediately; every later step runs from a Volley
     * callback. A second call starts a second independent chain.
     */
    public void start() {

        // This listener applies only to the first attempt and to the up-front refresh of a session
        // known invalid. Replays use mErrorListener, so recovery runs at most once per start() call.
        this.mineErrorListener = new ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Logging of a null message or cause throws; the catch keeps the handling going
                // and skips only the remaining log line.
                try {

                    if (AppShared.SHOW_LOG)
                        Log.d("ErrorMessage", error.getMessage());
                    if (AppShared.SHOW_LOG)
                        Log.d("ErrorCause", error.getCause()
                                .toString());

                } catch (Exception e) {
                }

                // Stays -1 when the body is missing, is not JSON, or lacks ErrorType: a timeout
                // with no networkResponse gives -1, while {"ErrorType":1} gives 1. Only 1 starts
                // recovery.
                int errorType = -1;
                try {
                    JSONObject errorJson = new JSONObject(new String(
                            error.networkResponse.data));
                    errorType = errorJson.getInt("ErrorType");
                    if (AppShared.SHOW_LOG)
                        Log.d("OriginalRequestError",
                                new String(error.networkResponse.data));

                } catch (Exception e) {
                }

                if (errorType == 1) {
                    if (AppShared.SHOW_LOG)
                        Log.d("JsonObjectRequestSecure", "Refresh Token");

                    // This request refreshes the token. It is sent as a POST, whatever the original
                    // method, to the refresh URL with the current SID as a suffix.
                    JsonObjectRequest refreshTokenRequest = new JsonObjectRequest(
                            Request.Method.POST,
                            token.getRefreshTokenUrl()
                                    + token.getSIDToken(),
                            token.getRefreshTokenParams(),
                            new Listener<JSONObject>() {
                                @Override
                                public void onResponse(JSONObject response) {
                                    if (AppShared.SHOW_LOG)
                                        Log.d("JsonObjectRequestSecure", "RefreshToken Successful");
                                    if (AppShared.SHOW_LOG)
                                        Log.d("JsonObjectRequestSecure", response.toString());

                                    // Saving first makes the replay URL below use the refreshed
                                    // SID instead of the expired one.
                                    token
                                            .saveTokenToMemory(response);

                                    // The replay reports failure straight to mErrorListener, so a
                                    // failed replay cannot trigger a second refresh.
                                    JsonObjectRequest jsonObjectRequestNew = new JsonObjectRequest(
                                            method,
                                            url
                                                    + token.getSIDToken(),
                                            params, mListener,
                                            mErrorListener);
                                    try {
                                        if (AppShared.SHOW_LOG)
                                            Log.d("url", url
                                                    + token.getSIDToken());
                                        if (AppShared.SHOW_LOG)
                                            Log.d("params", params);
                                    } catch (Exception e) {
                                    }
                                    jsonObjectRequestNew
                                            .setRetryPolicy(retryPolicy);
                                    if(tag != null) jsonObjectRequestNew.setTag(tag);
                                    mRequestQueue.add(jsonObjectRequestNew);


                                }
                            }, new ErrorListener() {
                        // The refresh error is not inspected: any refresh failure, with or without
                        // a server answer, leads to a login attempt.
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            try {
                                if (AppShared.SHOW_LOG)
                                    Log.d("ErrorMessage", error.getMessage());
                                if (AppShared.SHOW_LOG)
                                    Log.d("ErrorCause", error.getCause()
                                            .toString());

                            } catch (Exception e) {
                            }

                            if (AppShared.SHOW_LOG)
                                Log.d("JsonObjectRequestSecure", "Refresh Token Error, Login Try");

                            // The username and password are read from AppShared.token, and the
                            // device fields from this request's token. A JSONException from put is
                            // only printed, leaving the login body with the fields already added.
                            JSONObject loginParams = new JSONObject();
                            try {
                                loginParams.put("Login", AppShared.token.getUsername());
                                loginParams.put("Password", AppShared.token.getPassword());
                                loginParams.put("Platform", token.platform);
                                loginParams.put("HardwareId", token.hardwareId);
                                loginParams.put("PlatformId", token.platformId);
                                loginParams.put("AppVersion", AppShared.AppVersion);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            // The login request is a POST, whatever the original method.
                            JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST,
                                    AppShared.LOGIN_WEB_SERVICE_STATIC,
                                    loginParams,
                                    new Listener<JSONObject>() {
                                        @Override
                                        public void onResponse(
                                                JSONObject response) {

                                            if (AppShared.SHOW_LOG)
                                                Log.d("JsonObjectRequestSecure", "Login Success, making original request");

                                            // Saved before the replay is built, so the replay
                                            // carries the SID issued by the login.
                                            token.saveTokenToMemory(response);
                                            // If this replay fails, the failure is logged and then
                                            // passed to the caller, the same outcome as a failed
                                            // replay after a refresh.
                                            JsonObjectRequest jsonObjectRequestReal = new JsonObjectRequest(
                                                    method,
                                                    url
                                                            + token.getSIDToken(),
                                                    params, mListener,
                                                    new ErrorListener() {
                                                        @Override
                                                        public void onErrorResponse(VolleyError error) {
                                                            if (AppShared.SHOW_LOG)
                                                                Log.d("JsonObjectRequestSecure", "Original Request Failed");

                                                            mErrorListener
                                                                    .onErrorResponse(error);
                                                        }
                                                    });
                                            jsonObjectRequestReal.setRetryPolicy(retryPolicy);
                                            if(tag != null) jsonObjectRequestReal.setTag(tag);
                                            mRequestQueue.add(jsonObjectRequestReal);

                                        }
                                    }, new ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    try {
                                        if (AppShared.SHOW_LOG)
                                            Log.d("ErrorMessage", error.getMessage());
                                        if (AppShared.SHOW_LOG)
                                            Log.d("ErrorCause", error.getCause()
                                                    .toString());

                                    } catch (Exception e) {
                                    }

                                    // The caller sees the login failure rather than the original
                                    // request's error.
                                    mErrorListener
                                            .onErrorResponse(error);
                                }
                            });
                            request.setRetryPolicy(retryPolicy);
                            if(tag !=null) request.setTag(tag);
                            mRequestQueue.add(request);
                        }
                    });
                    try {
                        if (AppShared.SHOW_LOG)
                            Log.d("url", token.getRefreshTokenUrl()
                                    + token.getSIDToken());
                        if (AppShared.SHOW_LOG)
                            Log.d("params", token.getRefreshTokenParams().toString());
                    } catch (Exception e) {
                    }
                    refreshTokenRequest
                            .setRetryPolicy(retryPolicy);
                    // The refresh shares the caller's tag; a cancelled Volley request delivers no
                    // callback, so cancelling the tag ends the chain silently.
                    if(tag != null) refreshTokenRequest.setTag(tag);
                    mRequestQueue
                            .add(refreshTokenRequest);

                } else
                    mErrorListener.onErrorResponse(error);
            }

        };

        // Checked once per call; a session that lapses later is recovered through the ErrorType 1
        // path in mineErrorListener.
        if (token.isSessionValid()) {

            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                    method,
                    url
                            + token.getSIDToken(),
                    params, mListener,
                    mineErrorListener);
            // Logging only: a null params makes Log.d throw, and the catch keeps that from
            // blocking the send.
            try {
                if (AppShared.SHOW_LOG)
                Log.d("url", url
                        + token.getSIDToken());
                if (AppShared.SHOW_LOG)
                    Log.d("params", params);
            } catch (Exception e) {
            }
            jsonObjectRequest.setRetryPolicy(retryPolicy);
            if(tag != null) jsonObjectRequest.setTag(tag);
            mRequestQueue.add(jsonObjectRequest);

        } else {
            if (AppShared.SHOW_LOG)
                Log.d("TokenSession", "Invalid");

            // On this path, a refresh refused as an expired session (ErrorType 1) goes to
            // mineErrorListener like a first attempt: one more refresh, then the login fallback.
            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                    Request.Method.POST, token
                    .getRefreshTokenUrl()
                    + token.getSIDToken(),
                    token.getRefreshTokenParams(),
                    new Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {
                            // The token is stored before the URL below is built, so the replay
                            // uses the fresh SID.
                            token.saveTokenToMemory(response);

                            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                                    method,
                                    url
                                            + token.getSIDToken(),
                                    params, mListener,
                                    mErrorListener);

                            try {
                                if (AppShared.SHOW_LOG)
                                Log.d("url", url
                                        + token.getSIDToken());
                                if (AppShared.SHOW_LOG)
                                    Log.d("params", params);
                            } catch (Exception e) {
                            }

                            jsonObjectRequest.setRetryPolicy(retryPolicy);
                            if(tag != null) jsonObjectRequest.setTag(tag);
                            mRequestQueue.add(jsonObjectRequest);
                        }

                    }, mineErrorListener);
            // The up-front refresh uses the same retry policy and tag as the request that follows
            // it.
            jsonObjectRequest.setRetryPolicy(retryPolicy);
            if(tag != null) jsonObjectRequest.setTag(tag);
            mRequestQueue.add(jsonObjectRequest);

        }

    }


    /**
     * Cancels every request in the shared queue that has this tag, not only those created here;
     * the tag field is not consulted.
     */
    public void cancelAll(Object tag)
    {
        mRequestQueue.cancelAll(tag);
    }

    /**
     * Applies to requests built after this call, including those that callbacks of a running chain
     * create later.
     */
    public void setTag(Object tag)
    {
        this.tag = tag;
    }
}

/*
 * Sends one JSON request through a shared Volley queue with the session id appended to its URL,
 * and recovers from an expired session before the caller hears of a failure. The constructor only
 * stores its inputs and builds the retry policy; nothing is sent until start(). start() sends the
 * request directly when the Token reports a valid session, and otherwise refreshes the session
 * first. A server error body with ErrorType 1 triggers a refresh, a failed refresh falls back to a
 * full login, and each success is followed by a replay of the request with the new SID. The Token
 * is shared state: each refresh or login response is saved into it before the replay URL is built
 * from it.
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

public class JsonObjectRequestSecure {
    int method;
    String url;
    JSONObject params;
    /**
     * Supplies the SID, the refresh URL and params, and the device fields sent on login.
     * saveTokenToMemory changes it during recovery, and each replay reads the SID from it again.
     */
    Token token;
    /**
     * Receives the response of whichever attempt of the original request succeeds, first or
     * replayed; the refresh and login responses never reach it.
     */
    Listener<JSONObject> mListener;
    /**
     * Built anew by each start() call and null before the first one.
     */
    ErrorListener mineErrorListener;
    /**
     * The caller's error callback. On the recovery paths it receives the error of the step that
     * failed last, such as the replay's or the login's, not the error of the first attempt.
     */
    ErrorListener mErrorListener;
    RequestQueue mRequestQueue;
    /**
     * With a backoff multiplier of 1.0, Volley adds the current timeout to itself on each retry: a
     * 5000 ms start with two retries gives timeouts of 5000, 10000 and 20000 ms.
     */
    DefaultRetryPolicy retryPolicy;

    /**
     * Read each time a request is built, including inside the later callbacks. setTag must run
     * before start() for every request of the chain to carry the tag; null leaves the requests
     * untagged.
     */
    Object tag;
    /**
     * Only stores the arguments; no request is queued until start().
     */
    JsonObjectRequestSecure(int method, String url, JSONObject params,
                            Token token, Listener<JSONObject> listener, ErrorListener errorListener,RequestQueue requestQueue) {
        this.method = method;
        // The SID is appended with no separator, so url must already end with whatever the server
        // expects before it: url "X" and SID "Y" give "XY".
        this.url = url;
        this.params = params;
        this.token = token;
        this.mListener = listener;
        this.mErrorListener = errorListener;
        mRequestQueue = requestQueue;
         retryPolicy = new DefaultRetryPolicy(AppShared.RETRY_TIME_MS,
                AppShared.DEFAULT_MAX_RETRIES, 1.0F);
    }

    /**
     * Queues one request and returns; the rest runs in Volley callbacks. Each call builds a fresh
     * mineErrorListener and starts an independent chain, so calling it twice sends the request
     * twice.
     */
    public void start() {

        // This listener is attached only to the first attempt made with a session believed valid and
        // to the up-front refresh of a session known invalid. Every replayed request uses
        // mErrorListener or a plain forwarder instead, so a replay's failure can never start another
        // refresh cycle.
        this.mineErrorListener = new ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Log.d throws on a null message and toString throws on a null cause. The empty
                // catch keeps logging from stopping the error handling, though the cause line is
                // skipped if the message line throws.
                try {

                    if (AppShared.SHOW_LOG)
                        Log.d("ErrorMessage", error.getMessage());
                    if (AppShared.SHOW_LOG)
                        Log.d("ErrorCause", error.getCause()
                                .toString());

                } catch (Exception e) {
                }

                // -1 means no ErrorType was found. A body {"ErrorType":1} gives 1 and starts
                // recovery, while {"ErrorType":2} gives 2. A non-JSON body, a missing key, or a
                // null networkResponse (as on a timeout) throws inside the try and leaves -1.
                // Every value except 1 is forwarded to the caller.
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

                    // This request refreshes the token. It is sent as a POST,
                    // whatever the original method, to the refresh URL with the current SID appended.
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

                                    // The token must be saved before the replay is built, because
                                    // the URL below calls getSIDToken again and must pick up the
                                    // refreshed SID rather than the expired one.
                                    token
                                            .saveTokenToMemory(response);

                                    // The replay uses mErrorListener directly, so its failure goes
                                    // to the caller unchanged and cannot start another refresh.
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
                                            Log.d("params", params.toString());
                                    } catch (Exception e) {
                                    }
                                    jsonObjectRequestNew
                                            .setRetryPolicy(retryPolicy);
                                    if(tag != null) jsonObjectRequestNew.setTag(tag);
                                    mRequestQueue.add(jsonObjectRequestNew);


                                }
                            }, new ErrorListener() {
                        // Any refresh failure falls back to login, whatever its ErrorType and
                        // whether or not the server answered at all.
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

                            // The credentials come from AppShared.token, while the device fields
                            // come from this request's token. A JSONException from put is only
                            // printed, and the login is sent with the fields added so far.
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

                                            // Saved before building the replay for the same reason
                                            // as after a refresh: the URL must carry the SID
                                            // issued by the login.
                                            token.saveTokenToMemory(response);
                                            // This replay logs its failure and then hands it to
                                            // mErrorListener, the same outcome as a failed replay
                                            // after a refresh.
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

                                    // The caller receives the login's error, not the error of the
                                    // original request.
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
                    // The refresh carries the caller's tag. Cancelling that tag stops the chain at
                    // whichever step is queued, because a cancelled Volley request delivers
                    // neither a response nor an error; the caller then gets no callback at all.
                    refreshTokenRequest
                            .setRetryPolicy(retryPolicy);
                    if(tag != null) refreshTokenRequest.setTag(tag);
                    mRequestQueue
                            .add(refreshTokenRequest);

                } else
                {

                    try {
                        if (AppShared.SHOW_LOG)
                            Log.d("ErrorMessage", error.getMessage());
                        if (AppShared.SHOW_LOG)
                            Log.d("ErrorCause", error.getCause()
                                    .toString());

                    } catch (Exception e) {
                    }
                    // Errors other than an expired session pass through unchanged, with no retries
                    // beyond those of the retry policy.
                    mErrorListener.onErrorResponse(error);
                }
            }

        };

        // isSessionValid is checked once per start(). A session that expires after this check is
        // handled by the ErrorType 1 path in mineErrorListener.
        if (token.isSessionValid()) {

            // The first attempt is the only request here that goes through mineErrorListener.
            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                    method,
                    url
                            + token.getSIDToken(),
                    params, mListener,
                    mineErrorListener);
            // params is read only for logging here. A null params throws in toString, and the
            // catch swallows that before the request is queued.
            try {
                 if (AppShared.SHOW_LOG)
                     Log.d("url", url
                    + token.getSIDToken());
                if (AppShared.SHOW_LOG)
                    Log.d("params", params.toString());
            } catch (Exception e) {
            }
            jsonObjectRequest.setRetryPolicy(retryPolicy);
            if(tag != null) jsonObjectRequest.setTag(tag);
            mRequestQueue.add(jsonObjectRequest);

        } else {
            // On this path, a refresh refused as an expired session (ErrorType 1) goes to
            // mineErrorListener like a first attempt: one more refresh, then the login fallback.
            if (AppShared.SHOW_LOG)
                Log.d("TokenSession", "Invalid");

            // On this path a refresh failure with any ErrorType other than 1 reaches the caller
            // directly, with no login attempt.
            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                    Request.Method.POST, token
                    .getRefreshTokenUrl()
                    + token.getSIDToken(),
                    token.getRefreshTokenParams(),
                    new Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {
                            // The token is saved first so that the URL built below uses the new
                            // SID.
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
                                    Log.d("params", params.toString());
                            } catch (Exception e) {
                            }

                            jsonObjectRequest.setRetryPolicy(retryPolicy);
                            if(tag != null) jsonObjectRequest.setTag(tag);
                            mRequestQueue.add(jsonObjectRequest);
                        }

                    }, mineErrorListener);
            // The up-front refresh gets the same retry policy and tag as the request it precedes.
            jsonObjectRequest.setRetryPolicy(retryPolicy);
            if(tag != null) jsonObjectRequest.setTag(tag);
            mRequestQueue.add(jsonObjectRequest);

        }

    }


    /**
     * Delegates to the shared queue, so it cancels every request there with this tag, including
     * ones not created by this class. The tag field is not used here.
     */
    public void cancelAll(Object tag)
    {
        mRequestQueue.cancelAll(tag);
    }

    /**
     * Affects only requests built after the call, including those built later in callbacks of a
     * chain that has already started.
     */
    public void setTag(Object tag)
    {
        this.tag = tag;
    }
}

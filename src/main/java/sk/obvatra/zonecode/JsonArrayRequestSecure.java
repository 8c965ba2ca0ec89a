package sk.obvatra.zonecode;

import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class for auto refresh token and re-send request
 * Code based on {@link JsonArrayRequest}
 *
 */
public class JsonArrayRequestSecure {

    /** Default retry policy */
    DefaultRetryPolicy retryPolicy;
    /** Tag for canceling request */
    Object tag;
    /** Request method */
    int method;
    /** Target Url */
    String url;
    /** Json params */
    JSONObject params;

    /**
     * Body for the JSONArray constructor. Each constructor sets exactly one of params and
     * paramsArr, and leaves the other null.
     */
    JSONArray paramsArr;
    /** Token object */
    Token token;
    /** Listener for request */
    Response.Listener<JSONArray> mListener;
    /** Error listener */
    Response.ErrorListener mErrorListener;
    /** app request queue */
    RequestQueue mRequestQueue;
    /** Internal error listener */
    Response.ErrorListener mineErrorListener;

    /**
     * Constructor for secure json request
     * @param method request method for target url
     * @param url url of target request
     * @param params request params
     * @param token {@link Token} saved in memory
     * @param mListener listener to RequestQueue
     * @param mErrorListener Desired {@link com.android.volley.Response.ErrorListener}
     * @param mRequestQueue {@link RequestQueue}
     */
    JsonArrayRequestSecure(int method,String url,JSONObject params,Token token,Response.Listener<JSONArray> mListener,Response.ErrorListener mErrorListener,RequestQueue mRequestQueue)
    {
        this.method=method;
        this.url=url;
        this.params=params;
        this.paramsArr=null;
        this.token=token;
        this.mListener=mListener;
        this.mErrorListener=mErrorListener;
        this.mRequestQueue=mRequestQueue;
        // In Volley, a backoff multiplier of 1f doubles the timeout on each retry: with 5000 ms it
        // goes 5000, 10000, 20000.
        retryPolicy = new DefaultRetryPolicy(AppShared.RETRY_TIME_MS,AppShared.DEFAULT_MAX_RETRIES,1f);
    }

    /**
     * Constructor for secure json request
     * @param method request method for target url
     * @param url url of target request
     * @param params request params
     * @param token {@link Token} saved in memory
     * @param mListener listener to RequestQueue
     * @param mErrorListener Desired error listener
     * @param mRequestQueue {@link RequestQueue}
     */
    JsonArrayRequestSecure(int method,String url,JSONArray params,Token token,Response.Listener<JSONArray> mListener,Response.ErrorListener mErrorListener,RequestQueue mRequestQueue)
    {
        this.method=method;
        this.url=url;
        this.params=null;
        this.paramsArr=params;
        this.token=token;
        this.mListener=mListener;
        this.mErrorListener=mErrorListener;
        this.mRequestQueue=mRequestQueue;
        // Requests with an array body get no retries. This policy object is also set on the
        // refresh and login requests built from this instance.
        retryPolicy = new DefaultRetryPolicy(AppShared.RETRY_TIME_MS,0,1f);
    }

    /**
     * Start request to target url
     * This method check is token is valid like parameter {@link Token}
     * If not, try first request refresh for new token, when success, finally try target request
     */
    public void start()
    {
        // Only the first attempt on a valid session and the up-front refresh of an invalid one use
        // this listener. Every retry after a refresh or login reports errors straight to
        // mErrorListener, so one start() runs at most one login and one replay.
        mineErrorListener=new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                try {
                    // getMessage() or getCause() may be null. The empty catch keeps a logging
                    // failure from stopping the error handling.
                    if (AppShared.SHOW_LOG) Log.d("ErrorMessage",error.getMessage());
                    if (AppShared.SHOW_LOG) Log.d("ErrorCause",error.getCause().toString());
                }catch (Exception e)
                {
                }
                //Get errortype tag
                int errorType=-1;
                try {
                    // errorType stays -1 when there is no networkResponse (timeout, no
                    // connection), the body is not JSON, or it has no ErrorType. Such errors go
                    // straight to the caller below.
                    errorType=new JSONObject(new String(error.networkResponse.data)).getInt("ErrorType");
                    if (AppShared.SHOW_LOG) Log.d("OriginalRequestError",new String(error.networkResponse.data));
                }catch (Exception e)
                {

                }
                // Only ErrorType 1 starts the refresh chain. Any other value, including -1, is
                // passed on unchanged.
                if (errorType==1) //Refresh token
                {
                    if (AppShared.SHOW_LOG) Log.d("JsonArrayRequestSecure","Refresh Token");
                    // The refresh call is a POST, whatever the target request's method, with the
                    // current SID appended to the refresh URL.
                    JsonObjectRequest jsonObjectRefreshTokenRequest= new JsonObjectRequest(Request.Method.POST, token.getRefreshTokenUrl() + token.getSIDToken(), token.getRefreshTokenParams(), new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (AppShared.SHOW_LOG) Log.d("JsonArrayRequestSecure","RefreshToken Successful");
                            if (AppShared.SHOW_LOG) Log.d("JsonArrayRequestSecure",response.toString());
                            // The token must be saved before the URL is built, so that
                            // getSIDToken() appends the new SID rather than the expired one.
                            token.saveTokenToMemory(response); //Save to memory
                            JsonArrayRequest jsonArrayRequestNew;
                            // When params is set it is used as the body; paramsArr is used only
                            // when params is null.
                            if (params!=null)
                                jsonArrayRequestNew= new JsonArrayRequest(method, url + token.getSIDToken(), params, mListener, mErrorListener);
                            else
                                jsonArrayRequestNew= new JsonArrayRequest(method, url + token.getSIDToken(), paramsArr, mListener, mErrorListener);
                            if (AppShared.SHOW_LOG) Log.d("url",url + token.getSIDToken());
                            if (params!=null)
                            {
                                if (AppShared.SHOW_LOG) Log.d("params",params.toString());
                            }
                            else
                            {
                                if (AppShared.SHOW_LOG) Log.d("params",paramsArr.toString());
                            }
                            // Every request in the chain gets the same policy object.
                            // DefaultRetryPolicy keeps its current timeout and retry count inside
                            // that object.
                            jsonArrayRequestNew.setRetryPolicy(retryPolicy);
                            // The tag is copied onto each step, so cancelAll(tag) stops whichever
                            // step of the chain is pending.
                            if (tag != null) jsonArrayRequestNew.setTag(tag);
                            mRequestQueue.add(jsonArrayRequestNew); //Make request
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            try {
                                if (AppShared.SHOW_LOG) Log.d("ErrorMessage",error.getMessage());
                                if (AppShared.SHOW_LOG) Log.d("ErrorCause",error.getCause().toString());
                            }catch (Exception e)
                            {

                            }
                            if (AppShared.SHOW_LOG) Log.d("JsonArrayRequestSecure","Refresh Token Error, Login Try");
                            // Error in Refreshing Token: perform login, then the original request; if login fails, return the error
                            JSONObject loginParams=new JSONObject();
                            try {
                                loginParams.put("Login",AppShared.token.getUsername());
                                loginParams.put("Password",AppShared.token.getPassword());
                                loginParams.put("Platform",token.platform);
                                loginParams.put("HardwareId",token.hardwareId);
                                loginParams.put("PlatformId",token.platformId);
                                loginParams.put("AppVersion", AppShared.AppVersion);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            JsonObjectRequest jsonObjectLoginRequest=new JsonObjectRequest(Request.Method.POST, AppShared.LOGIN_WEB_SERVICE_STATIC, loginParams, new Response.Listener<JSONObject>() {
                                @Override
                                public void onResponse(JSONObject response) {
                                    if (AppShared.SHOW_LOG) Log.d("JsonArrayRequestSecure","Login Success, making original request");
                                    token.saveTokenToMemory(response); //Save to memory
                                    JsonArrayRequest jsonArrayRequestAfterLogin;
                                    if (params!=null)
                                        jsonArrayRequestAfterLogin= new JsonArrayRequest(method, url + token.getSIDToken(), params, mListener, new Response.ErrorListener() {
                                            @Override
                                            public void onErrorResponse(VolleyError error) {
                                                if (AppShared.SHOW_LOG) Log.d("JsonArrayRequestSecure","Original Request Failed");
                                                mErrorListener.onErrorResponse(error);
                                            }
                                        });
                                    else
                                        jsonArrayRequestAfterLogin= new JsonArrayRequest(method, url + token.getSIDToken(), paramsArr, mListener, new Response.ErrorListener() {
                                            @Override
                                            public void onErrorResponse(VolleyError error) {
                                                if (AppShared.SHOW_LOG) Log.d("JsonArrayRequestSecure","Original Request Failed");
                                                mErrorListener.onErrorResponse(error);
                                            }
                                        });
                                    jsonArrayRequestAfterLogin.setRetryPolicy(retryPolicy);
                                    if (tag != null) jsonArrayRequestAfterLogin.setTag(tag);
                                    mRequestQueue.add(jsonArrayRequestAfterLogin); //Make request
                                }
                            }, new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    try {
                                        if (AppShared.SHOW_LOG) Log.d("ErrorMessage",error.getMessage());
                                        if (AppShared.SHOW_LOG) Log.d("ErrorCause",error.getCause().toString());
                                    }catch (Exception e)
                                    {
                                    }
                                    // When login fails, the caller receives the login error, not
                                    // the error of the original request.
                                    mErrorListener.onErrorResponse(error);
                                }
                            });
                            jsonObjectLoginRequest.setRetryPolicy(retryPolicy);
                            if (tag != null) jsonObjectLoginRequest.setTag(tag);
                            mRequestQueue.add(jsonObjectLoginRequest); //Make request
                        }
                    });
                    if (AppShared.SHOW_LOG) Log.d("url",token.getRefreshTokenUrl() + token.getSIDToken());
                    if (AppShared.SHOW_LOG) Log.d("params",token.getRefreshTokenParams().toString());
                    jsonObjectRefreshTokenRequest.setRetryPolicy(retryPolicy);
                    if (tag != null) jsonObjectRefreshTokenRequest.setTag(tag);
                    mRequestQueue.add(jsonObjectRefreshTokenRequest); //Make request
                }
                else
                    //Just Another error type
                    mErrorListener.onErrorResponse(error); //Just return Error
            }
        };
        // With a valid session the request is sent at once, so a server-side expiry (ErrorType 1)
        // can still trigger a refresh. Otherwise the token is refreshed first.
        if (token.isSessionValid()) //Check session
        {
            JsonArrayRequest jsonArrayRequest;
            if (params!=null)
                jsonArrayRequest= new JsonArrayRequest(method, url + token.getSIDToken(), params, mListener, mineErrorListener);
            else
                jsonArrayRequest= new JsonArrayRequest(method, url + token.getSIDToken(), paramsArr, mListener, mineErrorListener);
            if (AppShared.SHOW_LOG) Log.d("url",url + token.getSIDToken());
            if (params!=null)
            {
                if (AppShared.SHOW_LOG) Log.d("params",params.toString());
            }
            else
            {
                if (AppShared.SHOW_LOG) Log.d("params",paramsArr.toString());
            }
            jsonArrayRequest.setRetryPolicy(retryPolicy);
            if (tag != null) jsonArrayRequest.setTag(tag);
            mRequestQueue.add(jsonArrayRequest); //Make request
        }
        else
        {
            if (AppShared.SHOW_LOG) Log.d("TokenSession", "Invalid");
            // A refresh refused here as an expired session (ErrorType 1) goes to mineErrorListener
            // like a first attempt: one more refresh, then the login fallback.
            JsonObjectRequest jsonObjectRefreshTokenRequest= new JsonObjectRequest(Request.Method.POST, token.getRefreshTokenUrl() + token.getSIDToken(), token.getRefreshTokenParams(), new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    token.saveTokenToMemory(response); //Save to memory
                    JsonArrayRequest jsonArrayRequest;
                    if (params!=null)
                        jsonArrayRequest= new JsonArrayRequest(method, url + token.getSIDToken(), params, mListener, mErrorListener);
                    else
                        jsonArrayRequest= new JsonArrayRequest(method, url + token.getSIDToken(), paramsArr, mListener, mErrorListener);
                    if (AppShared.SHOW_LOG) Log.d("url",url + token.getSIDToken());
                    if (params!=null)
                    {
                        if (AppShared.SHOW_LOG) Log.d("params",params.toString());
                    }
                    else
                    {
                        if (AppShared.SHOW_LOG) Log.d("params",paramsArr.toString());
                    }
                    jsonArrayRequest.setRetryPolicy(retryPolicy);
                    if (tag != null) jsonArrayRequest.setTag(tag);
                    mRequestQueue.add(jsonArrayRequest); //Make request
                }
            }, mineErrorListener);
                jsonObjectRefreshTokenRequest.setRetryPolicy(retryPolicy);
                if (tag != null) jsonObjectRefreshTokenRequest.setTag(tag);
                mRequestQueue.add(jsonObjectRefreshTokenRequest); //Make request
        }
    }

    /**
     * Cancel all request by tag
     * @param tag Tag for cancelling desired request
     */
    public void cancelAll(Object tag) {
        // This cancels every request in the queue with this tag, including ones not started by
        // this instance.
        mRequestQueue.cancelAll(tag);
    }

    /**
     * Default tag set method like {@link com.android.volley.Request} class
     * @param tag Tag for desired request
     */
    public void setTag(Object tag)
    {
        // Requests already queued keep the tag they had. Later steps of the chain read this field
        // at the moment they are built.
        this.tag=tag;
    }
}

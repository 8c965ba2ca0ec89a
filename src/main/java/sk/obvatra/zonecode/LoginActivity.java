/*
 * Takes an e-mail and password, checks them on the device, and posts them with device details as
 * one JSON login request through the shared request queue. The success listener updates
 * AppShared's unread counters, token and stored credentials, then replaces the whole task with
 * MainActivity. The error listener turns the server's ErrorType into a message in the error panel.
 * Every request is tagged with TAG so onStop can cancel whatever is still pending, and the button
 * stays disabled while a request is in flight so it cannot be pressed twice.
 */
package sk.obvatra.zonecode;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Login screen, the entry point when there is no session. Sends the same login request as the
 * splash screen's relogin; on success stores the session and the credentials and opens
 * MainActivity as the only screen of the task. RegisterActivity hands in the activation notice
 * as the extras "title_activation_needed" and "text_activation_needed".
 */
public class LoginActivity extends BaseActivity {

    /**
     * The simple class name is the tag given to this screen's requests; onStop cancels them by it.
     */
    public final String TAG = this.getClass().getSimpleName();

    EditText loginEmailEditText;
    EditText loginPasswordEditText;
    Button loginButton;
    TextView loginRegisterText;
    TextView loginErrorTitle;
    LinearLayout loginErrorTextBox;
    RelativeLayout errorLayout;
    ProgressBar progressBar;
    ScrollView scroll;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        ActionBar mActionBar = getActionBar();

        {
            // Make the system action bar title white
            int provided_id = Resources.getSystem().getIdentifier("action_bar_title", "id", "android");
            if (provided_id > 0) {
                final TextView textView = (TextView) findViewById(provided_id);
                if (textView != null) {
                    textView.setTextColor(Color.WHITE);
                }
            }
        }
        // The entry screen has nowhere to go up to.
        mActionBar.setDisplayHomeAsUpEnabled(false);
        mActionBar.setHomeButtonEnabled(false);
        mActionBar.setDisplayShowTitleEnabled(true);
        mActionBar.setDisplayUseLogoEnabled(false);
        mActionBar.setDisplayShowHomeEnabled(false);

        loginEmailEditText = (EditText) findViewById(R.id.loginEmailEditText);
        loginPasswordEditText = (EditText) findViewById(R.id.loginPasswordEditText);
        loginButton = (Button) findViewById(R.id.loginButton);
        loginRegisterText = (TextView) findViewById(R.id.loginRegisterText);
        loginErrorTitle = (TextView) findViewById(R.id.loginErrorTitle);
        loginErrorTextBox = (LinearLayout) findViewById(R.id.loginErrorTextBox);
        errorLayout = (RelativeLayout) findViewById(R.id.loginErrorLayout);
        progressBar = (ProgressBar) findViewById(R.id.loginProgressBar);
        scroll = (ScrollView) findViewById(R.id.loginScrollView);

        // The last e-mail used, stored by a previous login or by registration.
        loginEmailEditText.setText(AppShared.token.getUsername());

        // The button goes through login(View), which validates the fields before anything is sent.
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login(v);
            }
        });

        // RegisterActivity opens on top of this screen; login stays on the back stack under it.
        loginRegisterText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LoginActivity.this, RegisterActivity.class);
                startActivity(intent);
            }
        });

        // Registration ended with ErrorType 6: the account waits for activation.
        String titleActivation = getIntent().getStringExtra("title_activation_needed");
        String textActivation = getIntent().getStringExtra("text_activation_needed");
        // Only the title decides whether the notice is shown; a missing body becomes an empty line
        // under it.
        if (titleActivation != null) {
            addErrorText(titleActivation, textActivation != null ? textActivation : "", true);
        }
    }

    @Override
    protected void onStop() {
        // Cancelling here means a response that arrives after the screen is hidden does not reach
        // the listeners, which touch this activity's views.
        super.onStop();
        AppShared.mRequestQueue.cancelAll(TAG);
    }

    public void login(View view) {

        hideSoftKeyboard();

        String email = loginEmailEditText.getText().toString().trim();
        String pass = loginPasswordEditText.getText().toString();

        if (email.length() == 0 || pass.length() == 0) {
            addErrorText(getString(R.string.title_general_error), getString(R.string.act_login_text_fill_in), true);
            return;
        }

        if (!isNetworkAvailable()) {
            Toast.makeText(getApplicationContext(), R.string.text_internet_connection_not_available, Toast.LENGTH_SHORT).show();
            return;
        }

        login(email, pass);
    }

    /**
     * The progress bar and the disabled button stay until one of the two listeners runs, and both
     * listeners restore them.
     */
    private void login(final String email, final String pass) {

        progressBar.setVisibility(View.VISIBLE);
        loginButton.setEnabled(false);

        JSONObject jobj = new JSONObject();

        try {
            jobj.put("Login", email);
            jobj.put("Password", pass);
            jobj.put("Platform", AppShared.token.platform);
            jobj.put("HardwareId", AppShared.token.hardwareId);
            jobj.put("PlatformId", getRegistrationId());
            jobj.put("AppVersion", AppShared.AppVersion);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.POST, AppShared.LOGIN_WEB_SERVICE_STATIC, jobj,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {

                        if (AppShared.SHOW_LOG)
                            Log.d("Login", "Success");

                        progressBar.setVisibility(View.GONE);
                        loginButton.setEnabled(true);
                        errorLayout.setVisibility(View.GONE);

                        // optInt gives 0 when a count is missing, so a missing count clears that
                        // badge instead of failing the login.
                        AppShared.UNREADED_NEWS = response.optInt("UnreadedNews");
                        AppShared.UNSEEN_COUPONS = response.optInt("NewCoupons");

                        // The token is saved from the response and read back before the
                        // credentials are added. refreshNotificationNumbers runs only after the
                        // counters above have been set.
                        AppShared.token.saveTokenToMemory(response);
                        AppShared.token.loadTokenFromMemory();
                        AppShared.token.setUserPass(email, pass);
                        AppShared.refreshNotificationNumbers(getApplicationContext());

                        Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                        // MainActivity becomes the only screen, so Back does not return to login.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        // finish also closes this instance itself, besides the task being cleared
                        // by the flags.
                        finish();
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {

                        progressBar.setVisibility(View.GONE);
                        loginButton.setEnabled(true);

                        // -1 remains when there is no response, when the body is not JSON, or when
                        // it has no ErrorType; that case is shown as a server error.
                        int errorType = -1;
                        try {
                            // networkResponse is null when no HTTP response arrived (timeout).
                            String s = new String(error.networkResponse.data);
                            if (AppShared.SHOW_LOG)
                                Log.d("LoginResponse", s);
                            errorType = new JSONObject(s).getInt("ErrorType");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // Example: a body of {"ErrorType":1} shows the wrong-credentials message,
                        // 6 the activation notice, and any other number such as 3 the general
                        // error.
                        if (errorType == 1) {
                            addErrorText(getString(R.string.act_login_title_wrong_credentials), getString(R.string.act_login_text_wrong_credentials), true);
                        } else if (errorType == 6) {
                            addErrorText(getString(R.string.title_activation_needed), getString(R.string.text_activation_needed), true);
                        } else if (errorType == -1) {
                            addErrorText(getString(R.string.title_server_error), getString(R.string.text_server_error), true);
                        } else {
                            addErrorText(getString(R.string.title_general_error), getString(R.string.text_general_error), true);
                        }
                    }
                });

        // Zero retries, so a timed-out login is sent only once.
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(AppShared.RETRY_TIME_MS, 0, 1f));
        // The tag is what lets cancelAll in onStop find this request.
        jsObjRequest.setTag(TAG);

        AppShared.mRequestQueue.add(jsObjRequest);
    }

    /**
     * Shows the error panel above the form; with clear set, earlier messages are removed first.
     */
    private void addErrorText(String title, String body, boolean clear) {
        // Each call makes the panel visible and appends one white line of text at size 13. With
        // clear false the bodies pile up under one title, and the latest title wins.
        errorLayout.setVisibility(View.VISIBLE);
        loginErrorTitle.setText(title);
        if (clear) loginErrorTextBox.removeAllViews();
        TextView text = new TextView(this);
        text.setText(body);
        text.setTextColor(Color.WHITE);
        text.setTextSize(13);
        text.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        loginErrorTextBox.addView(text);
        // Scrolls the form to the top so the message can be seen even if the form had been
        // scrolled down.
        scroll.fullScroll(ScrollView.FOCUS_UP);
        scroll.smoothScrollTo(0, 0);
    }

    public void hideSoftKeyboard() {
        // getCurrentFocus is null when no view has focus; there is then no window token, and
        // nothing is hidden.
        if (getCurrentFocus() != null) {
            InputMethodManager inputMethodManager =
                    (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(
                    getCurrentFocus().getWindowToken(), 0);
        }
    }
}

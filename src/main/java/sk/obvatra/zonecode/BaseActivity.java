package sk.obvatra.zonecode;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.gcm.GoogleCloudMessaging;

/**
 * Common parent of the app's screens: network check, log out, the push registration id and the
 * drawer counters.
 */
public class BaseActivity extends Activity {

    static final String PROPERTY_REG_ID = "registration_id";

    public boolean isNetworkAvailable() {
        return ((AppShared) getApplication()).isNetworkAvailable();
    }

    /** Ends the session; the caller opens the login screen. */
    public void logOut() {
        AppShared.logOut(this);
    }

    /**
     * The push registration id kept on the device, "" until the first registration is done. The
     * registration runs once in the background and hands the id to the token.
     */
    public String getRegistrationId() {
        final SharedPreferences prefs = getSharedPreferences(AppShared.PREFS, MODE_PRIVATE);
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.isEmpty()) {
            final GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(getApplicationContext());
            final String senderId = getString(R.string.gcm_sender_id);
            new AsyncTask<Void, Void, String>() {
                @Override
                protected String doInBackground(Void... params) {
                    try {
                        return gcm.register(senderId);
                    } catch (Exception e) {
                        if (AppShared.SHOW_LOG)
                            Log.d("GCM", "Registration failed");
                        return "";
                    }
                }

                @Override
                protected void onPostExecute(String regId) {
                    if (!regId.isEmpty()) {
                        prefs.edit().putString(PROPERTY_REG_ID, regId).apply();
                        AppShared.token.setRegistrationId(regId);
                    }
                }
            }.execute();
        }
        return registrationId;
    }

    /** Brings the drawer's unread news and new coupon counts up to date. */
    public void checkNewsNumber() {
        AppShared.refreshNotificationNumbers(this);
    }

    public void showToast(String text) {
        Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT).show();
    }
}

package sk.obvatra.zonecode;

import android.support.v4.app.FragmentActivity;

/**
 * Parent of the screens with action-bar tabs and fragments.
 */
public class BaseFragmentActivity extends FragmentActivity {

    public boolean isNetworkAvailable() {
        return ((AppShared) getApplication()).isNetworkAvailable();
    }

    /** Ends the session; the caller opens the login screen. */
    public void logOut() {
        AppShared.logOut(this);
    }
}

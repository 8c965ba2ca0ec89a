/*
 * Shows the user's savings summary: this month's saving, purchase count, amounts saved,
 * should-spend and spent, plus a list of amounts saved per venture. On resume it either redraws
 * from the JSON cached in AppShared or calls loadData, which posts a secure Volley request. The
 * success callback passes the response to fillContent and then stores it with a timestamp as the
 * new cache. fillContent parses the JSON, fills the summary TextViews and builds the venture rows
 * through UsetreneListViewItemAdapter, adding them straight into a LinearLayout. Pull-to-refresh
 * and onStop both cancel requests carrying TAG, and a navigation drawer using the shared
 * AppShared.DrewerAdapter opens the other screens.
 */
package sk.obvatra.zonecode;

import android.app.ActionBar;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UsetreneActivity extends BaseActivity {
    /**
     * The five summary views are looked up again on every fillContent call, not in onCreate.
     */
    TextView SavedThisMonth, PurchasesCount, Saved, ShouldSpend, Spent;
    /**
     * Holds the rows parsed from the "Ventures" array. It is cleared at the start of each
     * fillContent, so a reload replaces the rows instead of appending to them.
     */
    private List<UsetreneListViewItem> listViewItems = new ArrayList<>();
    private DrawerLayout mDrawerLayout;
    private LinearLayout usetreneActivityLinearLayout;
    private ActionBarDrawerToggle mDrawerToggle;
    private ListView lViewDrewer;
    /**
     * Set on every request loadData builds, so cancelAll(TAG) in onRefresh and onStop cancels only
     * requests carrying this class's simple name.
     */
    public final String TAG = getClass().getSimpleName();
    /**
     * This screen's row index in the drawer list. Every drawer click marks it checked again, so
     * the highlight stays on this screen.
     */
    int currentPosition = 5;
    SwipeRefreshLayout usetreneSwipeRefresh;
    ProgressBar usetreneActivityProgressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_usetrene);

        usetreneActivityProgressBar = (ProgressBar) findViewById(R.id.usetreneActivityProgressBar);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Links the drawer to the action bar home button using the menubutton drawable. Both
        // overrides only delegate to the superclass.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,
                R.drawable.menubutton, R.string.drawer_open, R.string.drawer_close) {
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
            }

            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }
        };
        mDrawerLayout.setDrawerListener(mDrawerToggle);
        ActionBar mActionBar = getActionBar();
        // Looks up the platform's action bar title view by resource name. getIdentifier returns 0
        // when the name is unknown, and findViewById may return null, so either guard simply skips
        // the white recolouring.
        int actionBarTitleId = Resources.getSystem().getIdentifier("action_bar_title", "id", "android");
        if (actionBarTitleId > 0) {
            TextView title = (TextView) findViewById(actionBarTitleId);
            if (title != null) {
                title.setTextColor(Color.WHITE);
            }
        }

        mActionBar.setDisplayHomeAsUpEnabled(true);
        mActionBar.setHomeButtonEnabled(true);
        mActionBar.setDisplayShowHomeEnabled(true);
        mActionBar.setDisplayShowTitleEnabled(true);
        // Later calls override earlier ones: the logo and the home icon both end up disabled,
        // while the up indicator and the title stay enabled.
        mActionBar.setDisplayUseLogoEnabled(true);
        mActionBar.setDisplayUseLogoEnabled(false);
        mActionBar.setDisplayShowHomeEnabled(false);

        lViewDrewer = (ListView) findViewById(R.id.left_drawer);
        registerForContextMenu(lViewDrewer);
        lViewDrewer.setDivider(null);
        // The drawer shows the adapter held in AppShared rather than one built here.
        lViewDrewer.setAdapter(AppShared.DrewerAdapter);
        lViewDrewer.setItemChecked(currentPosition, true);
        lViewDrewer.setOnItemClickListener(new DrawerItemClickListener());

        usetreneActivityLinearLayout = (LinearLayout) findViewById(R.id.usetreneActivityLinearLayout);

        usetreneSwipeRefresh = (SwipeRefreshLayout) findViewById(R.id.usetreneSwipeRefresh);
        usetreneSwipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Drops any request still in flight before reloading, so only the new request's
                // response refreshes the screen.
                AppShared.mRequestQueue.cancelAll(TAG);
                loadData();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.usetrene, menu);
        return true;
    }

    @Override
    public boolean onKeyDown(int keycode, KeyEvent e) {
        // The hardware menu key toggles the drawer and is consumed. Every other key falls through
        // to the superclass.
        boolean handled = false;
        switch (keycode) {
            case KeyEvent.KEYCODE_MENU:
                if (mDrawerLayout.isDrawerOpen(lViewDrewer)) {
                    mDrawerLayout.closeDrawer(lViewDrewer);
                } else {
                    mDrawerLayout.openDrawer(lViewDrewer);
                }

                handled = true;
                break;
        }

        if (handled) return handled;
        else return super.onKeyDown(keycode, e);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // No cached JSON, or an empty one, always triggers a network load. Otherwise the cache is
        // shown when isCacheFresh returns true, and reloaded when it returns false.
        if (AppShared.USETRENE_JSON != null && !AppShared.USETRENE_JSON.isEmpty()) {
            if (AppShared.isCacheFresh(AppShared.USETRENE_LAST_REFRESH)) {
                if (AppShared.SHOW_LOG)
                    Log.d("Novinky", "Getting news from variable..");
                fillContent(AppShared.USETRENE_JSON);
            } else {
                loadData();
                if (AppShared.SHOW_LOG)
                    Log.d("Novinky", "Getting news by refresh..");
            }
        } else {
            loadData();
            if (AppShared.SHOW_LOG)
                Log.d("Novinky", "NEWS JSON is null or empty");
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cancels this screen's pending requests once it is no longer visible. onResume loads
        // again if the cache is missing or stale.
        AppShared.mRequestQueue.cancelAll(TAG);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs after the restored state is applied, so the toggle indicator matches whether the
        // drawer is open.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Lets the toggle consume home-button taps that open or close the drawer. Other items go
        // to the superclass.
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Chooses the destination by comparing the tapped item's title with localized strings. Each
     * matching branch closes the drawer, starts the target activity and marks currentPosition
     * checked again.
     */
    private class DrawerItemClickListener implements ListView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            DrewerMenuItem item = (DrewerMenuItem) parent.getItemAtPosition(position);

            if (item.title.equals(getString(R.string.main_menu_home))) {
                mDrawerLayout.closeDrawers();
                Intent intent = new Intent(UsetreneActivity.this, MainActivity.class);
                startActivity(intent);
                lViewDrewer.setItemChecked(currentPosition, true);
            } else if (item.title.equals(getString(R.string.main_menu_news))) {
                mDrawerLayout.closeDrawers();
                // The 300 ms delay lets the drawer start closing before the next activity opens.
                // The home, profile, settings and about entries start their activity without this
                // delay.
                mDrawerLayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(UsetreneActivity.this, NovinkySwipeActivity.class);
                        startActivity(intent);
                    }
                }, 300);
                lViewDrewer.setItemChecked(currentPosition, true);
            } else if (item.title.equals(getString(R.string.main_menu_ventures))) {
                mDrawerLayout.closeDrawers();
                mDrawerLayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(UsetreneActivity.this, PodnikyActivity.class);
                        startActivity(intent);
                    }
                }, 300);
                lViewDrewer.setItemChecked(currentPosition, true);
            } else if (item.title.equals(getString(R.string.main_menu_coupons))) {
                mDrawerLayout.closeDrawers();
                mDrawerLayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(UsetreneActivity.this, KuponyActivity.class);
                        startActivity(intent);
                    }
                }, 300);
                lViewDrewer.setItemChecked(currentPosition, true);
            }

            // This screen's own entry only closes the drawer.
            if (item.title.equals(getString(R.string.main_menu_saved))) {
                mDrawerLayout.closeDrawers();
                lViewDrewer.setItemChecked(currentPosition, true);
            }

            if (item.title.equals(getString(R.string.main_menu_map))) {
                mDrawerLayout.closeDrawers();
                mDrawerLayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(UsetreneActivity.this, MapsClusteringActivity.class);
                        startActivity(intent);
                    }
                }, 300);
                lViewDrewer.setItemChecked(currentPosition, true);
            }

            if (item.title.equals(getString(R.string.main_menu_plastic_card))) {
                mDrawerLayout.closeDrawers();
                // An empty EAN or the literal text "null" opens PlastovaKartaActivity after the
                // delay. Any other value opens VasaPlastovaKartaActivity at once.
                String cardEAN = ((AppShared) getApplication()).getUserCardEAN();
                if (cardEAN.equals("") || cardEAN.equals("null")) {
                    mDrawerLayout.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent(UsetreneActivity.this, PlastovaKartaActivity.class);
                            startActivity(intent);
                        }
                    }, 300);
                } else {
                    Intent intent = new Intent(UsetreneActivity.this, VasaPlastovaKartaActivity.class);
                    startActivity(intent);
                }
                lViewDrewer.setItemChecked(currentPosition, true);
            }

            if (item.title.equals(getString(R.string.main_menu_profile))) {
                mDrawerLayout.closeDrawers();
                Intent intent = new Intent(UsetreneActivity.this, ProfileActivity.class);
                startActivity(intent);
                lViewDrewer.setItemChecked(currentPosition, true);
            }
            if (item.title.equals(getString(R.string.main_menu_settings))) {
                mDrawerLayout.closeDrawers();
                Intent intent = new Intent(UsetreneActivity.this, NastaveniaActivity.class);
                startActivity(intent);
                lViewDrewer.setItemChecked(currentPosition, true);
            }
            if (item.title.equals(getString(R.string.main_menu_about))) {
                mDrawerLayout.closeDrawers();
                Intent intent = new Intent(UsetreneActivity.this, OAplikaciiActivity.class);
                startActivity(intent);
                lViewDrewer.setItemChecked(currentPosition, true);
            }
            if (item.title.equals(getString(R.string.main_menu_logout))) {
                mDrawerLayout.closeDrawers();
                // Logs out first. Then CLEAR_TASK with NEW_TASK starts LoginActivity in a fresh
                // task, so Back cannot return to screens opened while logged in.
                logOut();
                Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                        Intent.FLAG_ACTIVITY_CLEAR_TASK |
                        Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                lViewDrewer.setItemChecked(currentPosition, true);
            }
        }
    }

    /**
     * Called from onResume with cached JSON and from the network success callback. Each amount is
     * shown with two decimals and a euro sign, for example 12.5 becomes "12.50 €" (String.format
     * uses the default locale, so the separator may be a comma). A missing key throws a
     * JSONException. It is caught, so the views filled before it keep their values and the rows
     * parsed so far are still shown.
     */
    public void fillContent(String json) {
        SavedThisMonth = (TextView) findViewById(R.id.usetreneSavedThisMonth);
        PurchasesCount = (TextView) findViewById(R.id.usetrenePurchasesCount);
        Saved = (TextView) findViewById(R.id.usetreneSaved);
        ShouldSpend = (TextView) findViewById(R.id.usetreneShouldSpend);
        Spent = (TextView) findViewById(R.id.usetreneSpent);

        // Both the data list and the displayed rows are emptied before refilling, so repeated
        // calls do not duplicate entries.
        listViewItems.clear();
        usetreneActivityLinearLayout.removeAllViews();

        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            SavedThisMonth.setText(String.format("%.2f \u20ac", jsonObject.getDouble("SavedThisMonth")));
            PurchasesCount.setText(Integer.toString(jsonObject.getInt("PurchasesCount")));
            Saved.setText(String.format("%.2f \u20ac", jsonObject.getDouble("Saved")));
            ShouldSpend.setText(String.format("%.2f \u20ac", jsonObject.getDouble("ShouldSpend")));
            Spent.setText(String.format("%.2f \u20ac", jsonObject.getDouble("Spent")));
            JSONArray jsonArray = new JSONArray(jsonObject.getJSONArray("Ventures").toString());
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jObj = jsonArray.getJSONObject(i);
                // Each row gets the same placeholder bitmap decoded from resources, plus the
                // venture's name, saved amount, id and Guid.
                listViewItems.add(new UsetreneListViewItem(
                        jObj.getString("Name"),
                        jObj.getDouble("Saved"),
                        BitmapFactory.decodeResource(getResources(), R.drawable.testpic),
                        jObj.getInt("VentureId"),
                        jObj.getString("Guid")));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Every row is created at once through the adapter and added to the LinearLayout directly.
        // The View passed as convertView is not used by getView, which always inflates a new row.
        UsetreneListViewItemAdapter adapter = new UsetreneListViewItemAdapter(this, listViewItems);
        for (int i = 0; i < adapter.getCount(); i++) {
            View itm = adapter.getView(i, new View(this), usetreneActivityLinearLayout);
            itm.setClickable(true);
            usetreneActivityLinearLayout.addView(itm);
        }
        // Stops the pull-to-refresh spinner on both the cache path and the network path.
        usetreneSwipeRefresh.setRefreshing(false);
    }

    private void loadData() {
        usetreneActivityProgressBar.setVisibility(View.VISIBLE);
        // Builds a POST to USER_SAVED_SERVICE with no body, carrying AppShared.token and the
        // shared queue. Nothing is sent until start() is called below.
        JsonObjectRequestSecure jsonObjectRequestSecure = new JsonObjectRequestSecure(
                Request.Method.POST,
                AppShared.USER_SAVED_SERVICE,
                null,
                AppShared.token,
                new Response.Listener() {
                    @Override
                    public void onResponse(Object response) {
                        // fillContent runs before the cache is written. The stored Date is what
                        // onResume later passes to isCacheFresh.
                        fillContent(response.toString());
                        AppShared.USETRENE_LAST_REFRESH = new Date();
                        AppShared.USETRENE_JSON = response.toString();
                        usetreneActivityProgressBar.setVisibility(View.GONE);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Reads "ErrorType" from the error body as JSON. If there is no network
                        // response or the body is not that JSON, the exception is caught and
                        // errorType stays -1.
                        int errorType = -1;

                        try {
                            errorType = new JSONObject(new String(error.networkResponse.data)).getInt("ErrorType");
                            if (AppShared.SHOW_LOG) Log.d("RequestError", new String(error.networkResponse.data));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // Hides the progress bar, which loadData showed, on the error path too.
                        usetreneActivityProgressBar.setVisibility(View.GONE);
                    }
                },
                AppShared.mRequestQueue);
        jsonObjectRequestSecure.setTag(TAG);

        // Without a network connection the request is never started and only a toast is shown.
        if (isNetworkAvailable()) {
            jsonObjectRequestSecure.start();
        } else {
            Toast.makeText(getApplicationContext(), R.string.text_internet_connection_not_available, Toast.LENGTH_SHORT).show();
        }
    }
}

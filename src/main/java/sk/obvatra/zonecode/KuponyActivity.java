/*
 * Runs the coupon screen: a pager of three coupon pages, one action-bar tab per page, and a side
 * navigation drawer. onCreate wires the drawer to the shared drawer adapter, builds the pages
 * through AppSectionsPagerAdapter and keeps tabs and pager in step, because a page swipe selects
 * its tab and a tab selection moves the pager. Selecting the first or second tab posts a
 * read-marking request through markCouponsAsRead until a success callback sets the matching shared
 * shown flag. The venture id from the launching intent goes into AppShared, where the adapter
 * reads it when it builds each page.
 */
package sk.obvatra.zonecode;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONException;
import org.json.JSONObject;

public class KuponyActivity extends BaseFragmentActivity
        implements ActionBar.TabListener {

    AppSectionsPagerAdapter mAppSectionsPagerAdapter;
    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;
    ListView lViewDrewer;
    ViewPager mViewPager;
    public int ventureId = 0;
    /**
     * Drawer row that is kept checked; every drawer click branch checks this row again, so the
     * highlight goes back to it even when another screen is started.
     */
    int currentPosition = 4;

    @Override
    protected void onResume() {
        // Badges are refreshed on every resume from the shared new-coupon counts of the two coupon
        // lists; tab 2 never gets a badge and keeps the 0 it was built with.
        TabUtils.updateTabBadge(getActionBar().getTabAt(0), AppShared.getNumberOfNewCoupons(AppShared.KuponyPeciatky));
        TabUtils.updateTabBadge(getActionBar().getTabAt(1), AppShared.getNumberOfNewCoupons(AppShared.KuponyExtra));
        super.onResume();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kupony);

        final ActionBar mActionBar = getActionBar();

        mActionBar.setDisplayHomeAsUpEnabled(true);
        mActionBar.setHomeButtonEnabled(true);
        mActionBar.setDisplayShowHomeEnabled(true);
        mActionBar.setDisplayShowTitleEnabled(true);
        mActionBar.setDisplayUseLogoEnabled(false);

        // These calls run after the block above, so the last value wins: the home icon ends up
        // hidden although it was enabled before.
        mActionBar.setDisplayUseLogoEnabled(false);
        mActionBar.setDisplayShowHomeEnabled(false);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        // The toggle ties the drawer to the action-bar home button; both overridden callbacks only
        // pass on to the base behaviour.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,
                R.drawable.menubutton, R.string.drawer_open, R.string.drawer_close) {
            @Override
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }
        };

        // Registering the toggle as drawer listener lets it follow open and close events and
        // update its indicator.
        mDrawerLayout.setDrawerListener(mDrawerToggle);

        lViewDrewer = (ListView) findViewById(R.id.left_drawer);
        registerForContextMenu(lViewDrewer);

        lViewDrewer.setDivider(null);
        // Rows come from the shared AppShared.DrewerAdapter; the click listener casts each row to
        // DrewerMenuItem and compares its title, so the adapter must hold such items.
        lViewDrewer.setAdapter(AppShared.DrewerAdapter);

        lViewDrewer.setItemChecked(currentPosition, true);

        lViewDrewer.setOnItemClickListener(new DrawerItemClickListener());

        mAppSectionsPagerAdapter = new AppSectionsPagerAdapter(getSupportFragmentManager());
        // Tab navigation mode is what makes the tabs added below appear in the action bar.
        mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        mViewPager = (ViewPager) findViewById(R.id.viewPager);
        mViewPager.setAdapter(mAppSectionsPagerAdapter);
        // A swipe selects the matching tab, which calls onTabSelected; that sets the pager to the
        // page it already shows and may start the read-marking request for that tab.
        mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                mActionBar.setSelectedNavigationItem(position);
            }
        });

        // One tab per page: getCount gives 3, so tabs 0 to 2 are added, each with a custom view
        // carrying a badge of 0 until onResume updates tabs 0 and 1.
        for (int i = 0; i < mAppSectionsPagerAdapter.getCount(); i++) {
            mActionBar.addTab(mActionBar.newTab()
                    .setCustomView(TabUtils.renderTabView(this, mAppSectionsPagerAdapter.getPageTitle(i), 0))
                    .setTabListener(this));
        }

        // Missing extra gives 0, and getItem treats 0 as no venture, building unfiltered pages;
        // the value lives in a static shared field, so each launch overwrites it.
        AppShared.PodnikyDetailKuponyVentureId = getIntent().getIntExtra("ventureId", 0);

    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Syncing after the state is restored makes the drawer indicator match whether the drawer
        // is open.
        mDrawerToggle.syncState();


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_kupony, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();

        // The toggle consumes home-button clicks to open or close the drawer; other items fall
        // through to the base class.
        if (mDrawerToggle.onOptionsItemSelected(item)){

            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {

        // Moving the pager here is the other half of the page listener in onCreate, keeping tab
        // and page equal.
        final int position = tab.getPosition();

        mViewPager.setCurrentItem(position);


        // The request runs only while the shared flag is false; the flag is set only in the
        // success callback, so a failed request is tried again on the next selection of this tab.
        if (position == 0 && !AppShared.KuponyPeciatkyaShown) {

            markCouponsAsRead(AppShared.KuponyPeciatkyRequestType, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (AppShared.SHOW_LOG)
                        Log.d("readCoupons", response.toString());
                    AppShared.KuponyPeciatkyaShown = true;
                    // optInt gives 0 when NewCoupons is missing; the server count replaces the
                    // global unseen count before the notification numbers are refreshed.
                    AppShared.UNSEEN_COUPONS = response.optInt("NewCoupons");
                    AppShared.refreshNotificationNumbers(getApplicationContext());

                }
            }, new Response.ErrorListener() {
                // Errors are ignored, leaving KuponyPeciatkyaShown false so a later selection
                // retries.
                @Override
                public void onErrorResponse(VolleyError error) {

                }
            });


        } else if (position == 1 && !AppShared.KuponyExtraShown) {


            // Same flow for the second tab, with its own request type and shown flag; the third
            // tab never marks coupons as read.
            markCouponsAsRead(AppShared.KuponyExtraRequestType, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (AppShared.SHOW_LOG)
                        Log.d("readCoupons", response.toString());
                    AppShared.KuponyExtraShown = true;
                    AppShared.UNSEEN_COUPONS = response.optInt("NewCoupons");
                    AppShared.refreshNotificationNumbers(getApplicationContext());
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                }
            });
        }


    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
        // Deliberately empty
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
        // Deliberately empty
    }


    /**
     * A {@link FragmentPagerAdapter} that returns a fragment corresponding to one of the sections/tabs/pages.
     */
    public static class AppSectionsPagerAdapter extends FragmentPagerAdapter {

        public AppSectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Positions 0 to 2 each get a KuponySwipeFragment built from its index, with the
         * two-argument factory only when a nonzero venture id is stored; any other position
         * returns null.
         */
        @Override
        public Fragment getItem(int i) {
            Fragment fragment = null;

            switch (i) {
                case 0:
                    fragment = (AppShared.PodnikyDetailKuponyVentureId != 0) ? KuponySwipeFragment.newInstance(i, AppShared.PodnikyDetailKuponyVentureId) : KuponySwipeFragment.newInstance(i);
                    break;

                case 1:
                    fragment = (AppShared.PodnikyDetailKuponyVentureId != 0) ? KuponySwipeFragment.newInstance(i, AppShared.PodnikyDetailKuponyVentureId) : KuponySwipeFragment.newInstance(i);
                    break;

                case 2:
                    fragment = (AppShared.PodnikyDetailKuponyVentureId != 0) ? KuponySwipeFragment.newInstance(i, AppShared.PodnikyDetailKuponyVentureId) : KuponySwipeFragment.newInstance(i);
                    break;


                default:
                    break;
            }

            return fragment;
        }

        @Override
        public int getCount() {
            return 3;
        }

        /**
         * Titles follow the page index; any index outside 0 to 2 gets the fallback text "Tab".
         */
        @Override
        public CharSequence getPageTitle(int position) {


            if (position == 0) {
                return "Pečiatky";
            } else if (position == 1) {
                return "Kupóny";
            } else if (position == 2) {
                return "Využité";
            } else return "Tab";

        }
    }

    /**
     * Builds the body {"Type": type} and posts it to AppShared.COUPONS_READ with the shared token
     * and request queue; the caller's listeners receive the response. A JSONException would only
     * be printed, and the request would still be sent, without the type.
     */
    private void markCouponsAsRead(int type, Response.Listener successListener, Response.ErrorListener errorListener) {
        JSONObject params = new JSONObject();
        try {
            params.put("Type", type);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JsonObjectRequestSecure jsonObjectRequestSecure = new JsonObjectRequestSecure(Request.Method.POST, AppShared.COUPONS_READ,
                params, AppShared.token, successListener, errorListener, AppShared.mRequestQueue);

        // Nothing is sent until start is called on the built request.
        jsonObjectRequestSecure.start();
    }

    /**
     * Matches the clicked row by comparing its title with the menu string resources; the first
     * four checks form one else-if chain, the rest are separate ifs. Every branch closes the
     * drawer and checks currentPosition again.
     */
    private class DrawerItemClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            DrewerMenuItem item = (DrewerMenuItem) parent.getItemAtPosition(position);

            if (item.title.equals(getString(R.string.main_menu_home))) {
                mDrawerLayout.closeDrawers();

                Intent intent = new Intent(KuponyActivity.this, MainActivity.class);
                startActivity(intent);
                lViewDrewer.setItemChecked(currentPosition, true);
            } else if (item.title.equals(getString(R.string.main_menu_news))) {
                mDrawerLayout.closeDrawers();

                // Starting the screen is posted 300 ms later, giving the drawer time to close
                // before the new screen appears; the same delay is used for ventures, map and card
                // registration.
                mDrawerLayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(KuponyActivity.this, NovinkySwipeActivity.class);
                        startActivity(intent);
                    }
                }, 300);
                lViewDrewer.setItemChecked(currentPosition, true);
            } else if (item.title.equals(getString(R.string.main_menu_ventures))) {
                mDrawerLayout.closeDrawers();

                mDrawerLayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(KuponyActivity.this, PodnikyActivity.class);
                        startActivity(intent);
                    }
                }, 300);

                lViewDrewer.setItemChecked(currentPosition, true);
            } else if (item.title.equals(getString(R.string.main_menu_coupons))) {
                mDrawerLayout.closeDrawers();

                lViewDrewer.setItemChecked(currentPosition, true);
            }

            if (item.title.equals(getString(R.string.main_menu_saved))) {
                mDrawerLayout.closeDrawers();

                Intent intent = new Intent(KuponyActivity.this, UsetreneActivity.class);
                startActivity(intent);
                lViewDrewer.setItemChecked(currentPosition, true);
            }

            if (item.title.equals(getString(R.string.main_menu_map))) {
                mDrawerLayout.closeDrawers();

                mDrawerLayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        Intent intent = new Intent(KuponyActivity.this, MapsClusteringActivity.class);
                        startActivity(intent);
                    }
                }, 300);

                lViewDrewer.setItemChecked(currentPosition, true);
            }

            if (item.title.equals(getString(R.string.main_menu_plastic_card))) {
                mDrawerLayout.closeDrawers();


                // An empty EAN or the text "null" means the user has no card, so the
                // card-registration screen starts after the delay; otherwise the card screen
                // starts at once.
                final String cardEAN = ((AppShared) getApplication()).getUserCardEAN();

                if (cardEAN.equals("") || cardEAN.equals("null")) {

                    mDrawerLayout.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent(KuponyActivity.this, PlastovaKartaActivity.class);
                            startActivity(intent);
                        }
                    }, 300);

                } else {
                    Intent intent = new Intent(KuponyActivity.this, VasaPlastovaKartaActivity.class);
                    startActivity(intent);
                }

                lViewDrewer.setItemChecked(currentPosition, true);
            }

            if (item.title.equals(getString(R.string.main_menu_profile))) {
                mDrawerLayout.closeDrawers();

                Intent intent = new Intent(KuponyActivity.this, ProfileActivity.class);
                startActivity(intent);
                lViewDrewer.setItemChecked(currentPosition, true);
            }

            if (item.title.equals(getString(R.string.main_menu_settings))) {
                mDrawerLayout.closeDrawers();

                Intent intent = new Intent(KuponyActivity.this, NastaveniaActivity.class);
                startActivity(intent);

                lViewDrewer.setItemChecked(currentPosition, true);
            }

            if (item.title.equals(getString(R.string.main_menu_about))) {
                mDrawerLayout.closeDrawers();

                Intent intent = new Intent(KuponyActivity.this, OAplikaciiActivity.class);
                startActivity(intent);

                lViewDrewer.setItemChecked(currentPosition, true);
            }

            if (item.title.equals(getString(R.string.main_menu_logout))) {
                mDrawerLayout.closeDrawers();
                // The flags clear the whole task, so the login screen starts as the only activity
                // in a new task and back cannot return here.
                logOut();
                Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);

                lViewDrewer.setItemChecked(currentPosition, true);
            }

        }

    }
}

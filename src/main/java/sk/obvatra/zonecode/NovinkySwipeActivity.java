/*
 * Shows the news in two pager pages behind action-bar tabs, and sends taps in the left drawer to
 * the app's other screens. onCreate wires three parts: the drawer toggle, the drawer list backed
 * by the static AppShared.DrewerAdapter, and the pager. The pager and the tabs each pass a
 * selection on to the other, so either control keeps both in step. After every drawer click, and
 * again in onResume, the row at currentPosition is checked again, so this screen's own row stays
 * marked. The toggle has to receive onPostCreate, configuration changes and menu taps, or its icon
 * falls out of step with the drawer.
 */
package sk.obvatra.zonecode;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

/**
 * News screen with two swipeable pages, mirrored by action-bar tabs: all news
 * (NovinkyAllSwipeFragment) and unread news (NovinkyUnreadedSwipeFragment), plus the shared
 * navigation drawer. The fragments cast their host to this class for isNetworkAvailable().
 */
public class NovinkySwipeActivity extends BaseFragmentActivity
        implements ActionBar.TabListener {

    /**
     * Built in onCreate. It supplies both news fragments and the tab titles.
     */
    AppSectionsPagerAdapter mAppSectionsPagerAdapter;
    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;
    ListView lViewDrewer;
    ViewPager mViewPager;
    /**
     * The drawer row that marks this screen. It is checked again after each drawer tap, whatever
     * row was tapped, and on each resume.
     */
    int currentPosition = 2;

    @Override
    protected void onResume() {
        super.onResume();
        // A drawer tap can move the check to another row before a new screen opens. Checking the
        // row again here restores this screen's mark when it comes back to the front.
        lViewDrewer.setItemChecked(currentPosition, true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_novinky_swipe);

        final ActionBar mActionBar = getActionBar();

        mActionBar.setDisplayHomeAsUpEnabled(true);
        mActionBar.setHomeButtonEnabled(true);
        mActionBar.setDisplayShowHomeEnabled(true);
        mActionBar.setDisplayShowTitleEnabled(true);
        mActionBar.setDisplayUseLogoEnabled(false);
        // This later false overrides the true set earlier. The home icon stays hidden, while the
        // up affordance enabled above is kept.
        mActionBar.setDisplayShowHomeEnabled(false);

        // Make the system action bar title white
        int actionBarTitleId = Resources.getSystem().getIdentifier("action_bar_title", "id", "android");
        // getIdentifier returns 0 when the platform has no such internal view, so the tint is then
        // skipped. A view that is not in this layout's hierarchy gives null, which is checked
        // below.
        if (actionBarTitleId > 0) {
            TextView title = (TextView) findViewById(actionBarTitleId);
            if (title != null) {
                title.setTextColor(Color.WHITE);
            }
        }

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        // Ties the action bar's home button to the drawer and shows menubutton as its indicator.
        // The two overrides only call super, so they add no behaviour of their own.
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

        // As the drawer's listener, the toggle is told of every open and close, so it can update
        // its indicator.
        mDrawerLayout.setDrawerListener(mDrawerToggle);

        lViewDrewer = (ListView) findViewById(R.id.left_drawer);
        registerForContextMenu(lViewDrewer);

        lViewDrewer.setDivider(null);
        // The adapter is a shared static instance, not one built for this screen, so its rows and
        // titles come from AppShared.
        lViewDrewer.setAdapter(AppShared.DrewerAdapter);

        lViewDrewer.setItemChecked(currentPosition, true);

        lViewDrewer.setOnItemClickListener(new DrawerItemClickListener());

        mAppSectionsPagerAdapter = new AppSectionsPagerAdapter(getSupportFragmentManager());
        // Tab navigation mode has to be on before the tabs are added below.
        mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        mViewPager = (ViewPager) findViewById(R.id.novinkyViewPager);
        mViewPager.setAdapter(mAppSectionsPagerAdapter);
        // Swiping keeps the action-bar tab in step, and onTabSelected moves the pager the other
        // way.
        mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                mActionBar.setSelectedNavigationItem(position);
            }
        });

        // One tab per pager page; adding the first tab also selects it.
        for (int i = 0; i < mAppSectionsPagerAdapter.getCount(); i++) {
            mActionBar.addTab(mActionBar.newTab()
                    .setText(mAppSectionsPagerAdapter.getPageTitle(i))
                    .setTabListener(this));
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Lets the toggle reload its resources after a change such as a rotation.
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onKeyDown(int keycode, KeyEvent e) {
        // The hardware menu key opens or closes the drawer instead of the options menu. Returning
        // true consumes the key, so super never handles it.
        if (keycode == KeyEvent.KEYCODE_MENU) {
            if (mDrawerLayout.isDrawerOpen(lViewDrewer)) {
                mDrawerLayout.closeDrawer(lViewDrewer);
            } else {
                mDrawerLayout.openDrawer(lViewDrewer);
            }
            return true;
        }
        return super.onKeyDown(keycode, e);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle consumes taps on the home button by opening or closing the drawer. Other
        // items fall through to super.
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
        // The pager's listener then selects this same tab again. That call lands in
        // onTabReselected, which is empty, so the tab and page listeners do not call each other in
        // a loop.
        mViewPager.setCurrentItem(tab.getPosition());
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
     * Page 0 shows all news, page 1 only the unread ones.
     */
    public static class AppSectionsPagerAdapter extends FragmentPagerAdapter {

        public AppSectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
            // Only positions below getCount are requested. Any other position would fall to the
            // default case and return null.
            Fragment fragment = null;

            switch (i) {
                case 0:
                    // Each fragment receives its own page index through newInstance.
                    fragment = NovinkyAllSwipeFragment.newInstance(i);
                    break;

                case 1:
                    fragment = NovinkyUnreadedSwipeFragment.newInstance(i);
                    break;

                default:
                    break;
            }

            return fragment;
        }

        @Override
        public int getCount() {
            // Must match the cases in getItem and the titles in getPageTitle.
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {

            // Positions past getCount, which the loop in onCreate never asks for, get the
            // placeholder "Tab".
            if (position == 0) {
                return "Všetky";
            } else if (position == 1) {
                return "Neprečítané";
            } else return "Tab";
        }
    }

    /**
     * Each branch closes the drawer and checks currentPosition again. Without that second step,
     * the tapped row would stay marked if the user comes back.
     */
    private class DrawerItemClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // Items are matched by their title against string resources. Titles are distinct, so
            // at most one branch runs.
            DrewerMenuItem item = (DrewerMenuItem) parent.getItemAtPosition(position);

            // Home starts MainActivity at once, with no delay for the close animation.
            if (item.title.equals(getString(R.string.main_menu_home))) {
                mDrawerLayout.closeDrawers();

                Intent intent = new Intent(NovinkySwipeActivity.this, MainActivity.class);
                startActivity(intent);
                lViewDrewer.setItemChecked(currentPosition, true);
            } else if (item.title.equals(getString(R.string.main_menu_news))) {
                // News is this screen, so the drawer only closes and nothing is started.
                mDrawerLayout.closeDrawers();

                lViewDrewer.setItemChecked(currentPosition, true);
            } else if (item.title.equals(getString(R.string.main_menu_ventures))) {
                mDrawerLayout.closeDrawers();

                // Starting the next screen 300 ms after closing the drawer lets the close
                // animation play first.
                mDrawerLayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(NovinkySwipeActivity.this, PodnikyActivity.class);
                        startActivity(intent);
                    }
                }, 300);

                lViewDrewer.setItemChecked(currentPosition, true);
            } else if (item.title.equals(getString(R.string.main_menu_coupons))) {
                mDrawerLayout.closeDrawers();

                mDrawerLayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(NovinkySwipeActivity.this, KuponyActivity.class);
                        startActivity(intent);
                    }
                }, 300);

                lViewDrewer.setItemChecked(currentPosition, true);
            }

            // These title checks are separate ifs rather than else-ifs. Each one still compares
            // against its own resource string.
            if (item.title.equals(getString(R.string.main_menu_saved))) {
                mDrawerLayout.closeDrawers();

                Intent intent = new Intent(NovinkySwipeActivity.this, UsetreneActivity.class);
                startActivity(intent);
                lViewDrewer.setItemChecked(currentPosition, true);
            }

            if (item.title.equals(getString(R.string.main_menu_map))) {
                mDrawerLayout.closeDrawers();

                mDrawerLayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(NovinkySwipeActivity.this, MapsClusteringActivity.class);
                        startActivity(intent);
                    }
                }, 300);

                lViewDrewer.setItemChecked(currentPosition, true);
            }

            if (item.title.equals(getString(R.string.main_menu_plastic_card))) {
                mDrawerLayout.closeDrawers();

                // The stored card number decides which card screen opens.
                final String cardEAN = ((AppShared) getApplication()).getUserCardEAN();

                // An empty value or the literal text "null" means no card is stored.
                if (cardEAN.equals("") || cardEAN.equals("null")) {

                    // Without a card the app opens the screen for adding one, after the drawer has
                    // closed. With a card it opens the card view at once.
                    mDrawerLayout.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent(NovinkySwipeActivity.this, PlastovaKartaActivity.class);
                            startActivity(intent);
                        }
                    }, 300);

                } else {
                    Intent intent = new Intent(NovinkySwipeActivity.this, VasaPlastovaKartaActivity.class);
                    startActivity(intent);
                }

                lViewDrewer.setItemChecked(currentPosition, true);
            }

            if (item.title.equals(getString(R.string.main_menu_profile))) {
                mDrawerLayout.closeDrawers();

                Intent intent = new Intent(NovinkySwipeActivity.this, ProfileActivity.class);
                startActivity(intent);
                lViewDrewer.setItemChecked(currentPosition, true);
            }

            if (item.title.equals(getString(R.string.main_menu_settings))) {
                mDrawerLayout.closeDrawers();

                Intent intent = new Intent(NovinkySwipeActivity.this, NastaveniaActivity.class);
                startActivity(intent);

                lViewDrewer.setItemChecked(currentPosition, true);
            }

            if (item.title.equals(getString(R.string.main_menu_about))) {
                mDrawerLayout.closeDrawers();

                Intent intent = new Intent(NovinkySwipeActivity.this, OAplikaciiActivity.class);
                startActivity(intent);

                lViewDrewer.setItemChecked(currentPosition, true);
            }

            if (item.title.equals(getString(R.string.main_menu_logout))) {
                mDrawerLayout.closeDrawers();
                // The session ends before the login screen starts. Starting from the application
                // context needs NEW_TASK, and CLEAR_TASK removes every screen of the old task, so
                // Back cannot return to this one.
                logOut();
                Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);

                lViewDrewer.setItemChecked(currentPosition, true);
            }
        }
    }
}

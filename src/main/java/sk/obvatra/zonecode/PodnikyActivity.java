/*
 * Shows five pages of the same list fragment in a ViewPager driven by action-bar tabs, with a side
 * navigation drawer that opens the app's other screens. Tab selection moves the pager and swaps
 * the tab icon and the action-bar title. A swipe on the pager selects the matching tab, so the two
 * always point at the same position. The options menu opens search, or opens a list/map screen
 * after copying the current page fragment's request URL and parameters into static fields on
 * AppShared. The menu key opens or closes the drawer.
 */
package sk.obvatra.zonecode;

import android.app.ActionBar;
import android.content.Context;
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
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

public class PodnikyActivity extends BaseFragmentActivity implements
		ActionBar.TabListener {

	/**
	 * Built in onCreate and used by both the pager and the tab callbacks to map a position from 0
	 * to 4 to a fragment, a plain icon, a selected icon and a title resource.
	 */
	AppSectionsPagerAdapter mAppSectionsPagerAdapter;

	ViewPager mViewPager;

	@Override
	protected void onResume() {
		super.onResume();
	}

	/*
	 * When a tab is selected, move the ViewPager to the matching page
	 * and switch the tab icon and action bar title.
	 */
	@Override
	public void onTabSelected(ActionBar.Tab tab,
			android.app.FragmentTransaction ft) {
		// When a swipe started this call, the pager is already on this position, so only the icon
		// and title change in practice.
		mViewPager.setCurrentItem(tab.getPosition());
		tab.setIcon(mAppSectionsPagerAdapter.getSelectedIcon(tab.getPosition()));
		getActionBar().setTitle(mAppSectionsPagerAdapter.getTitle(tab.getPosition()));
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab,
			android.app.FragmentTransaction ft) {
		// Restoring the plain icon here keeps the selected icon on one tab at a time.
		tab.setIcon(mAppSectionsPagerAdapter.getIcon(tab.getPosition()));
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab,
			android.app.FragmentTransaction ft) {
	}

	// Nav-Drawer variables
	private ListView lViewDrewer;
	private DrawerLayout mDrawerLayout;
	private ActionBarDrawerToggle mDrawerToggle;

	/**
	 * Index of the drawer entry kept checked on this screen; every drawer branch re-checks it, so
	 * the highlight returns to this entry after any click.
	 */
	int currentPosition = 3;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// activate the no swipe layout
		setContentView(R.layout.activity_podniky_no_swipe);

		// Kept final because the page-change listener below calls setSelectedNavigationItem on it.
		final ActionBar mActionBar = getActionBar();
		// Navigation setup
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		// The toggle connects the drawer to the action-bar home button; onPostCreate,
		// onConfigurationChanged and onOptionsItemSelected all forward to it.
		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,
				R.drawable.menubutton, R.string.drawer_open,
				R.string.drawer_close) {
			@Override
			public void onDrawerClosed(View view) {
				super.onDrawerClosed(view);
			}

			@Override
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
			}
		};
		mDrawerLayout
				.setDrawerListener(mDrawerToggle);

		// apply color for action bar title
		int actionBarTitleId = Resources.getSystem().getIdentifier(
				"action_bar_title", "id", "android");
		// getIdentifier returns 0 when the platform has no such id, and findViewById may still
		// return null, so the colour is applied only when both lookups succeed.
		if (actionBarTitleId > 0) {
			TextView title = (TextView) findViewById(actionBarTitleId);
			if (title != null) {
				title.setTextColor(Color.WHITE);
			}
		}

		mActionBar
				.setDisplayHomeAsUpEnabled(true);

		mActionBar.setHomeButtonEnabled(true);
		mActionBar.setDisplayShowHomeEnabled(true);
		mActionBar.setDisplayShowTitleEnabled(true);

		mActionBar.setDisplayUseLogoEnabled(false);
		mActionBar.setDisplayShowHomeEnabled(false);

		lViewDrewer = (ListView) findViewById(R.id.left_drawer);
		registerForContextMenu(lViewDrewer);

		// The drawer entries come from a static adapter on AppShared, so the same item list
		// appears on each screen that uses it.
		lViewDrewer.setAdapter(AppShared.DrewerAdapter);
		lViewDrewer.setItemChecked(currentPosition, true);
		lViewDrewer
				.setOnItemClickListener(new DrawerItemClickListener());

		// vytvorit instanciu adapteru, ktory poslusa zmeny tabu
		mAppSectionsPagerAdapter = new AppSectionsPagerAdapter(
				getSupportFragmentManager(), getApplicationContext());

		// Tab navigation mode must be set before tabs are added in the loop below.
		mActionBar
				.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

		// Set up the ViewPager, attaching the adapter.
		mViewPager = (ViewPager) findViewById(R.id.podnikyNoSwipePager);
		mViewPager.setAdapter(mAppSectionsPagerAdapter);
		// This listener handles the direction from pager to tab; onTabSelected handles tab to
		// pager. A swipe to page 2 selects tab 2, which calls setCurrentItem(2) on a pager already
		// at 2.
		mViewPager
				.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
					@Override
					public void onPageSelected(int position) {
						// pri swipe sa stane prvok selectedy tj zmeni
						// iba uzivatel swipnutim stranu... nie menenim
						// tabov
						mActionBar.setSelectedNavigationItem(position);
					}
				});

		// The pager and its adapter must be set before this loop, because adding the first tab to
		// an empty action bar selects it and calls onTabSelected, which uses both. Tabs carry
		// icons only; the title shows in the action bar.
		for (int i = 0; i < mAppSectionsPagerAdapter.getCount(); i++) {
			// Vytvor tab s ikonou a priraz this ako
			// listener kvoli zmene obsahu when the tab is selected.
			mActionBar.addTab(mActionBar.newTab()
					.setIcon(mAppSectionsPagerAdapter.getIcon(i))
					.setTabListener(this));
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.podniky_no_swipe, menu);
		return true;
	}

	public static class AppSectionsPagerAdapter extends
			FragmentPagerAdapter {

		/**
		 * Holds the application context passed from onCreate; getPageTitle reads string resources
		 * through it.
		 */
		Context mContext;

		/*
		 * Konstruktor pre pager adapter
		 * @param fm predana instancia fragment managera
		 * @param context predana instancia kontextu pre ziskanie textu aktivity
		 */
		public AppSectionsPagerAdapter(
				FragmentManager fm, Context context) {
			super(fm);
			mContext = context;

		}

		@Override
		public Fragment getItem(int i) {

			// Each case from 0 to 4 creates a fragment with its own index; any other index returns
			// null, which getCount's value of 5 keeps from being asked for.
			PodnikySwipeFragment podniky_swipe_fragment = null;
			switch (i) {
			case 0: podniky_swipe_fragment = PodnikySwipeFragment.newInstance(i);
			break;
			case 1: podniky_swipe_fragment = PodnikySwipeFragment.newInstance(i);
			break;
			case 2: podniky_swipe_fragment = PodnikySwipeFragment.newInstance(i);
			break;
			case 3: podniky_swipe_fragment = PodnikySwipeFragment.newInstance(i);
			break;
			case 4: podniky_swipe_fragment = PodnikySwipeFragment.newInstance(i);
			break;
			}
			return podniky_swipe_fragment;
		}

		@Override
		public int getCount() {
			// The icon, selected-icon and title lookups below each cover positions 0 to 4, so this
			// count must match them.
			return 5; // celkovy pocet tabov
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// Positions 0 to 3 map to string resources; any other position, including 4, gets the
			// literal text "Tab".
			return (position == 0) ? mContext.getResources().getString(
					R.string.venture_fragment_0_title)
					: (position == 1) ? mContext.getResources().getString(
							R.string.venture_fragment_1_title)
							: (position == 2) ? mContext
									.getResources().getString(
											R.string.venture_fragment_2_title)
									: (position == 3) ? mContext
											.getResources().getString(
													R.string.venture_fragment_3_title)
											: "Tab";
		}

		/**
		 * Outside 0 to 4 this falls back to a separate drawable; onCreate asks only for 0 to 4.
		 */
		public int getIcon(int position) {

			return (position == 0) ? R.drawable.ventures_odporucane
					: (position == 1) ? R.drawable.ventures_mine
							: (position == 2) ? R.drawable.ventures_najnovsie
									: (position == 3) ? R.drawable.ventures_top
											: (position == 4) ? R.drawable.ventures_vsetky
													: R.drawable.recomended_ventures;
		}

		/**
		 * Same positions as getIcon, returning the highlighted version that onTabSelected sets on
		 * the chosen tab.
		 */
		public int getSelectedIcon(int position) {

			return (position == 0) ? R.drawable.ventures_odporucane_selected
					: (position == 1) ? R.drawable.ventures_mine_selected
							: (position == 2) ? R.drawable.ventures_najnovsie_selected
									: (position == 3) ? R.drawable.ventures_top_selected
											: (position == 4) ? R.drawable.ventures_vsetky_selected
													: R.drawable.recomended_ventures;
		}

		/**
		 * Returns a string resource id for setTitle; any position outside 0 to 4 gives 0.
		 */
		public int getTitle(int position) {

			return (position == 0) ? R.string.ventures_title_recomended
					: (position == 1) ? R.string.ventures_title_mine
							: (position == 2) ? R.string.ventures_title_latest
									: (position == 3) ? R.string.ventures_title_top
											: (position == 4) ? R.string.ventures_title_all
													: 0;
		}

	}

	// Drewer listener and startup
	private class DrawerItemClickListener implements
			android.widget.AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {

			// The drawer adapter's entries are DrewerMenuItem objects, and each branch below
			// matches on their title text against a string resource.
			DrewerMenuItem selected = (DrewerMenuItem) parent
					.getItemAtPosition(position);
			// The first four checks form one else-if chain; the checks after it are separate ifs,
			// so each is evaluated on every click.
			if (selected.title
					.equals(getString(R.string.main_menu_home))) {
				mDrawerLayout.closeDrawers();
				Intent intent = new Intent(PodnikyActivity.this,
						MainActivity.class);
				startActivity(intent);

				// Home starts MainActivity at once, and the check goes back to currentPosition
				// rather than the clicked row.
				lViewDrewer.setItemChecked(currentPosition, true);
			} else if (selected.title.equals(
					getString(R.string.main_menu_news))) {
				mDrawerLayout.closeDrawers();
				// Starting the next screen 300 ms after closeDrawers lets the drawer close before
				// it is replaced; some branches below skip this delay and start at once.
				mDrawerLayout.postDelayed(new Runnable() {
					@Override
					public void run() {
						Intent intent = new Intent(PodnikyActivity.this,
								NovinkySwipeActivity.class);
						startActivity(intent);
					}
				}, 300);

				lViewDrewer.setItemChecked(currentPosition, true);
			} else if (selected.title.equals(
					getString(R.string.main_menu_ventures))) {
				// Picking this entry only closes the drawer and starts nothing.
				mDrawerLayout.closeDrawers();
				lViewDrewer.setItemChecked(currentPosition, true);
			} else if (selected.title.equals(
					getString(R.string.main_menu_coupons))) {
				mDrawerLayout.closeDrawers();
				mDrawerLayout.postDelayed(new Runnable() {
					@Override
					public void run() {
						Intent intent = new Intent(PodnikyActivity.this,
								KuponyActivity.class);
						startActivity(intent);
					}
				}, 300);

				lViewDrewer.setItemChecked(currentPosition, true);
			}
			if (selected.title.equals(
					getString(R.string.main_menu_saved))) {
				mDrawerLayout.closeDrawers();
				Intent intent = new Intent(PodnikyActivity.this,
						UsetreneActivity.class);
				startActivity(intent);

				lViewDrewer.setItemChecked(currentPosition, true);
			}
			if (selected.title.equals(
					getString(R.string.main_menu_map))) {
				mDrawerLayout.closeDrawers();
				mDrawerLayout.postDelayed(new Runnable() {
					@Override
					public void run() {
						Intent intent = new Intent(PodnikyActivity.this,
								MapsClusteringActivity.class);
						startActivity(intent);
					}
				}, 300);

				lViewDrewer.setItemChecked(currentPosition, true);
			}
			if (selected.title.equals(
					getString(R.string.main_menu_plastic_card))) {
				mDrawerLayout.closeDrawers();
				// Reads the stored card code through the application object.
				String ean = ((AppShared) getApplication())
						.getUserCardEAN();
				// An empty string or the literal text "null" both count as no card, which leads to
				// PlastovaKartaActivity; any other value opens VasaPlastovaKartaActivity at once.
				if (ean.equals("") || ean.equals("null")) {
					mDrawerLayout.postDelayed(new Runnable() {
						@Override
						public void run() {
							Intent intent = new Intent(
									PodnikyActivity.this,
									PlastovaKartaActivity.class);
							startActivity(intent);
						}
					}, 300);
				} else {
					Intent intent = new Intent(PodnikyActivity.this,
							VasaPlastovaKartaActivity.class);
					startActivity(intent);
				}

				lViewDrewer.setItemChecked(currentPosition, true);
			}
			if (selected.title.equals(
					getString(R.string.main_menu_profile))) {
				mDrawerLayout.closeDrawers();
				Intent intent = new Intent(PodnikyActivity.this,
						ProfileActivity.class);
				startActivity(intent);

				lViewDrewer.setItemChecked(currentPosition, true);
			}
			if (selected.title.equals(
					getString(R.string.main_menu_settings))) {
				mDrawerLayout.closeDrawers();
				Intent intent = new Intent(PodnikyActivity.this,
						NastaveniaActivity.class);
				startActivity(intent);
				lViewDrewer.setItemChecked(currentPosition, true);
			}
			if (selected.title.equals(
					getString(R.string.main_menu_about))) {
				mDrawerLayout.closeDrawers();
				Intent intent = new Intent(PodnikyActivity.this,
						OAplikaciiActivity.class);
				startActivity(intent);
				lViewDrewer.setItemChecked(currentPosition, true);
			}
			if (selected.title.equals(
					getString(R.string.main_menu_logout))) {
				mDrawerLayout.closeDrawers();
				// logOut is called before the login screen starts; the flags below then clear the
				// task.
				logOut();

				Intent intent = new Intent(getApplicationContext(),
						LoginActivity.class);
				// Starting login activity and close all other
				// activities.
				// So logout is enough to let user go all the way back to
				// login.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(intent);
				lViewDrewer.setItemChecked(currentPosition, true);
			}
		}
	}

	/*
	 * Synchronize the drawer toggle state after the activity was
	 * (re)created.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Called after onCreate and state restore, so the toggle icon matches whether the drawer
		// is open or closed.
		mDrawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(
			Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Pass any configuration change to the drawer toggles
		mDrawerToggle.onConfigurationChanged(newConfig);
	}

	/*
	 * Called by the action bar when a menu item was selected.
	 * 
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The toggle consumes the home button press to open or close the drawer; only other items
		// reach the checks below.
		if (mDrawerToggle.onOptionsItemSelected(item)) {
			return true;
		} else {

			if (item.getItemId() == R.id.action_search_podniky) {
				// open or create the search activity
				Intent intent = new Intent(PodnikyActivity.this,
						PodnikySearchActivity.class);
				startActivity(intent);
			}
			// Handle action list and map
			else if (item.getItemId() == R.id.action_podniky_list_mapa) {
				// open the list/map activity

				Intent intent = new Intent(PodnikyActivity.this,
						PodnikyListMapClusteringActivity.class);
				// The current pager position picks which page's fragment supplies the request
				// data.
				int fragmentSelected = mViewPager.getCurrentItem();
				if (AppShared.SHOW_LOG)
					Log.d("fragmentSelected", String.valueOf(fragmentSelected));
				// pred startom aktivity sa zisti, ktory tab je vybrany,
				// a z jeho fragmentu sa prevezme URL a parametre poziadavky
				PodnikySwipeFragment fragment = (PodnikySwipeFragment) getSupportFragmentManager()
						.findFragmentByTag(
								"android:switcher:"
										+ R.id.podnikyNoSwipePager + ":"
										+ fragmentSelected);
				// The list/map screen reads these static fields, so they are filled before
				// startActivity.
				AppShared.podnikyMapListURL = fragment
						.getRequestURL();
				AppShared.podnikyMapListParams = fragment
						.getRequestParams();
				startActivity(intent);
			}
		}

		// The superclass also sees every item, including the ones handled above.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onKeyDown(int keycode, KeyEvent e) {
		// The menu key is always consumed after toggling the drawer; any other key goes to the
		// superclass, whose result is returned.
		boolean back = false;
		switch (keycode) {
		case KeyEvent.KEYCODE_MENU:
			if (mDrawerLayout.isDrawerOpen(lViewDrewer)) {
				mDrawerLayout.closeDrawer(lViewDrewer);
			} else {
				mDrawerLayout.openDrawer(lViewDrewer);
			}
			back = true;
			break;
		default:
			back = super.onKeyDown(keycode, e);
			break;
		}
		return (back);
	}
}

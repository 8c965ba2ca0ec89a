/*
 * Hosts five business-list fragments behind action bar tabs over a ViewPager, with a navigation
 * drawer on the left. onCreate builds the drawer list, then the pager, then the tabs. Selecting a
 * tab moves the pager and swaps the tab's icon and the bar title, and paging selects the matching
 * tab. AppSectionsPagerAdapter creates each page and records it in static fields. The options menu
 * reads those fields to copy the selected page's request URL and parameters into AppShared before
 * opening the map list. Drawer clicks start other activities by list position and check position
 * 3, this screen's entry, again.
 */
package sk.obvatra.zonecode;

import android.app.ActionBar;
import android.app.FragmentTransaction;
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
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Implements ActionBar.TabListener so the tabs added in onCreate report selection, unselection and
 * reselection to this activity.
 */
public class PodnikyNoSwipeActivity extends BaseFragmentActivity implements
		ActionBar.TabListener {

	/**
	 * Static so the options menu can reach the fragment of the selected tab.
	 * AppSectionsPagerAdapter.instantiateItem assigns them, also for pages that the fragment
	 * manager restores without getItem, and each holds the instance shown last for its position.
	 */
	static PodnikyOdporucaneFragment odpFrag = null;
	static PodnikyMojeFragment mojeFrag = null;
	static PodnikyNajnovsieFragment najnvFrag = null;
	static PodnikyTopFragment topFrag = null;
	static PodnikyAllFragment allFrag = null;
	private static Resources resources = Resources.getSystem();
	static HashMap<Integer, String> fragments_json = new HashMap<Integer, String>();

	/**
	 * Created in onCreate before the tabs are added, because adding the first tab already calls
	 * onTabSelected, which reads this adapter and mViewPager.
	 */
	AppSectionsPagerAdapter mAppSectionsPagerAdapter;
	ViewPager mViewPager;
	private ListView lViewDrewer;

	private DrawerLayout mDrawerLayout;
	private ActionBarDrawerToggle mDrawerToggle;

	DrewerMenuAdapter adapterDrewer;
	/**
	 * Drawer rows in display order. DrawerItemClickListener relies on this order: index 0 is the
	 * user name header and index 3 is the entry for this screen.
	 */
	private List<DrewerMenuItem> listViewDrewerItems = new ArrayList<DrewerMenuItem>();

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_podniky_no_swipe);

		ActionBar mActionBar = getActionBar();

		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

		// Ties the drawer to the action bar home button with the menubutton drawable; the
		// overridden open and close callbacks only delegate to the toggle.
		mDrawerToggle = new ActionBarDrawerToggle(
		this,
		mDrawerLayout,
		R.drawable.menubutton,
		R.string.drawer_open,
		R.string.drawer_close) {

			public void onDrawerClosed(View view) {
		
				super.onDrawerClosed(view);
		
			}

			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
		}
		};

		// The toggle receives the drawer's open and close events, so its indicator follows the
		// drawer.
		mDrawerLayout.setDrawerListener(mDrawerToggle);
		// The platform action bar title view is looked up by its system id name. If the id is
		// missing (0) or no such view is found, the title keeps its default color.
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
		mActionBar.setDisplayUseLogoEnabled(false);
		mActionBar.setDisplayShowHomeEnabled(false);

		lViewDrewer = (ListView) findViewById(R.id.left_drawer);
		registerForContextMenu(lViewDrewer);
		
		// Cleared first so the list holds exactly the twelve rows added below.
		listViewDrewerItems.clear();
		lViewDrewer.setDivider(null);
		// Header row built from the user's first and last name joined by a space. It is typed
		// "titleitem", where every other row is "item".
		listViewDrewerItems.add(new DrewerMenuItem(((AppShared) getApplication()).getUserFirstName() +" "+((AppShared) getApplication()).getUserLastName(), "titleitem" ,R.drawable.testpic));
		listViewDrewerItems.add(new DrewerMenuItem(getResources().getString(R.string.main_menu_home), "item" ,R.drawable.moh_kod_icon));
		// The news row also carries AppShared.UNREADED_NEWS as an extra argument.
		listViewDrewerItems.add(new DrewerMenuItem(getResources().getString(R.string.main_menu_news), "item", R.drawable.news_icon, AppShared.UNREADED_NEWS));
		listViewDrewerItems.add(new DrewerMenuItem(getResources().getString(R.string.main_menu_ventures), "item", R.drawable.podniky_icon));
		listViewDrewerItems.add(new DrewerMenuItem(getResources().getString(R.string.main_menu_coupons), "item", R.drawable.kupony_icon));
		listViewDrewerItems.add(new DrewerMenuItem(getResources().getString(R.string.main_menu_saved), "item", R.drawable.usetrene_icon));
		listViewDrewerItems.add(new DrewerMenuItem(getResources().getString(R.string.main_menu_map), "item", R.drawable.mapa_icon));
		listViewDrewerItems.add(new DrewerMenuItem(getResources().getString(R.string.main_menu_plastic_card), "item", R.drawable.plastovakarta_icon));
		listViewDrewerItems.add(new DrewerMenuItem(getResources().getString(R.string.main_menu_profile), "item", R.drawable.profil_icon));
		listViewDrewerItems.add(new DrewerMenuItem(getResources().getString(R.string.main_menu_settings), "item", R.drawable.nastavenia_icon));
		listViewDrewerItems.add(new DrewerMenuItem(getResources().getString(R.string.main_menu_about), "item", R.drawable.oaplikacii_icon));
		listViewDrewerItems.add(new DrewerMenuItem(getResources().getString(R.string.main_menu_logout), "item", R.drawable.odhlasitsa_icon));
		
		adapterDrewer = new DrewerMenuAdapter(this, listViewDrewerItems);
		lViewDrewer.setAdapter(adapterDrewer);
		// Index 3 is the ventures row, the entry for this screen, so it starts checked.
		lViewDrewer.setItemChecked(3, true);
		lViewDrewer.setOnItemClickListener(new DrawerItemClickListener());
		



		mAppSectionsPagerAdapter = new AppSectionsPagerAdapter(
				getSupportFragmentManager(), getApplicationContext());
		// Tab navigation is switched on before any tab is added.
		mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

		mViewPager = (ViewPager) findViewById(R.id.podnikyNoSwipePager);
		mViewPager.setAdapter(mAppSectionsPagerAdapter);
		// Keeps the tabs in step with swipes. Setting the tab that is already selected goes to
		// onTabReselected, which does nothing, so this listener and onTabSelected do not keep
		// calling each other.
		mViewPager
				.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
					@Override
					public void onPageSelected(int position) {
						// When swiping between pages, select the
						// corresponding tab.
						mActionBar.setSelectedNavigationItem(position);
						
					}
				});

		// One icon-only tab per page, five in all. The first addTab selects tab 0 and so runs
		// onTabSelected for it, which sets its selected icon and the bar title.
		for (int i = 0; i < mAppSectionsPagerAdapter.getCount(); i++) {
			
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

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		// Moves the pager to the tab's page, then shows the selected icon and the page title. For
		// position 2 these are ventures_najnovsie_selected and ventures_title_latest.
		mViewPager.setCurrentItem(tab.getPosition());
		tab.setIcon(mAppSectionsPagerAdapter.getSelectedIcon(tab
				.getPosition()));
		getActionBar().setTitle(
				mAppSectionsPagerAdapter.getTitle(tab.getPosition()));

	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
		// Puts back the plain icon, so the selected variant stays only on the tab that
		// onTabSelected just marked.
		tab.setIcon(mAppSectionsPagerAdapter.getIcon(tab.getPosition()));
		
		
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	/**
	 * Static nested adapter that creates the five pages and publishes them through the activity's
	 * static fragment fields.
	 */
	public static class AppSectionsPagerAdapter extends FragmentPagerAdapter {

		/**
		 * Application context passed in by onCreate; used only to read the page title strings.
		 */
		Context mContext = null;

		public AppSectionsPagerAdapter(FragmentManager fm, Context context) {
			super(fm);
			mContext = context;
		}

		@Override
		public Fragment getItem(int i) {
			Fragment returnFrag = null;
			switch (i) {
			case 0:
				odpFrag = PodnikyOdporucaneFragment.newInstance(i);
				returnFrag = odpFrag;
				break;
			case 1:
				mojeFrag = PodnikyMojeFragment.newInstance(i);
				returnFrag = mojeFrag;
				break;
			case 2:
				najnvFrag = PodnikyNajnovsieFragment.newInstance(i);
				returnFrag = najnvFrag;
				break;
			case 3:
				topFrag = PodnikyTopFragment.newInstance(i);
				returnFrag = topFrag;
				break;
			case 4:
				allFrag = PodnikyAllFragment.newInstance(i);
				returnFrag = allFrag;
				break;
			}
			return returnFrag;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Each cast below matches the class that getItem creates for that position.
			Object fragment = super.instantiateItem(container, position);
			if (position == 0) odpFrag = (PodnikyOdporucaneFragment) fragment;
			else if (position == 1) mojeFrag = (PodnikyMojeFragment) fragment;
			else if (position == 2) najnvFrag = (PodnikyNajnovsieFragment) fragment;
			else if (position == 3) topFrag = (PodnikyTopFragment) fragment;
			else if (position == 4) allFrag = (PodnikyAllFragment) fragment;
			return fragment;
		}

		@Override
		public int getCount() {
			// Fixed at five pages. getItem, instantiateItem and the icon and title lookups cover
			// positions 0 to 4.
			return 5;
		}
		
		@Override
		public CharSequence getPageTitle(int position) {
			// Only positions 0 to 3 have title strings; any other position, including 4, gets the
			// literal "Tab". The tabs in this activity show icons, and the bar title comes from
			// getTitle.
			return position  == 0 ? mContext.getResources().getString(R.string.venture_fragment_0_title) : 
						(position  == 1 ? mContext.getResources().getString(R.string.venture_fragment_1_title) : 
							(position  == 2 ? mContext.getResources().getString(R.string.venture_fragment_2_title) : 
								(position  == 3 ? mContext.getResources().getString(R.string.venture_fragment_3_title) :
									"Tab"
									)
								)
							);
		}
		
		public int getIcon(int position) {
			// Icon for an unselected tab; outside 0 to 4 it falls back to recomended_ventures.
			return position  == 0 ? R.drawable.ventures_odporucane : 
						(position  == 1 ? R.drawable.ventures_mine : 
							(position  == 2 ? R.drawable.ventures_najnovsie : 
								(position  == 3 ? R.drawable.ventures_top :
									(position  == 4 ? R.drawable.ventures_vsetky : 
										R.drawable.recomended_ventures)
									)
								)
							);
		}
		
		public int getSelectedIcon(int position) {
			// Selected-state counterpart of getIcon, with the same fallback outside 0 to 4.
			return position  == 0 ? R.drawable.ventures_odporucane_selected : 
						(position  == 1 ? R.drawable.ventures_mine_selected : 
							(position  == 2 ? R.drawable.ventures_najnovsie_selected : 
								(position  == 3 ? R.drawable.ventures_top_selected :
									(position  == 4 ? R.drawable.ventures_vsetky_selected : 
										R.drawable.recomended_ventures)
									)
								)
							);
		}
		
		public int getTitle(int position) {
			// String resource id for the action bar title; outside 0 to 4 it returns 0.
			return position  == 0 ? R.string.ventures_title_recomended : 
						(position  == 1 ? R.string.ventures_title_mine : 
							(position  == 2 ? R.string.ventures_title_latest : 
								(position  == 3 ? R.string.ventures_title_top :
									(position  == 4 ? R.string.ventures_title_all : 
										0)
									)
								)
							);
		}
	}
	
	@Override
	public boolean onKeyDown(final int keycode, final KeyEvent e)  
	{
	    boolean success = true;
	    
		// The hardware menu key opens or closes the drawer and is reported as handled. Any other
		// key goes to the superclass, whose result is returned.
		if (keycode == KeyEvent.KEYCODE_MENU) {
			if (this.mDrawerLayout.isDrawerOpen(this.lViewDrewer))
				mDrawerLayout.closeDrawer(this.lViewDrewer);
			else  
				mDrawerLayout.openDrawer(this.lViewDrewer);
	    }
	    else 
	    	success = super.onKeyDown(keycode, e);
	   
	    
	    return success;  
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
	        // The toggle is told about configuration changes as well, so its indicator matches the
	        // new configuration.
	        mDrawerToggle.onConfigurationChanged(newConfig);
	    }

	 @Override
	    public boolean onOptionsItemSelected(MenuItem item) {
	        boolean success = true;

	        // The toggle consumes the home button, opening or closing the drawer. Any other item
	        // goes through the checks below and then to super, whose result is returned.
	        if (!mDrawerToggle.onOptionsItemSelected(item)) {
	        	int id = item.getItemId();
	        	if (id == R.id.action_search_podniky) {
	        		Intent intent = new Intent(this, PodnikySearchActivity.class);
	        		startActivity(intent);
	        	}
	        	if (id == R.id.action_podniky_list_mapa) {
	        		Intent intent = new Intent(this, PodnikyListMapClusteringActivity.class);
	        		String JSONtoSend = "";
	        		// pass the request of the selected tab to the map list
	        		int i = getActionBar().getSelectedTab().getPosition();
	        		// The static fragment for the selected position is the page that the pager
	        		// shows, set by instantiateItem.
	        		if (i == 0) {
	        			// Each branch copies the URL and the parameters from the same page, so
	        			// both statics describe one request. For example, with tab 3 selected,
	        			// both come from topFrag.
	        			AppShared.podnikyMapListURL = odpFrag.getRequestURL();
	        			AppShared.podnikyMapListParams = odpFrag.getRequestParams();
	        		} else if (i == 1) {
	        			AppShared.podnikyMapListURL = mojeFrag.getRequestURL();
	        			AppShared.podnikyMapListParams = mojeFrag.getRequestParams();
	        		} else if (i == 2) {
	        			AppShared.podnikyMapListURL = najnvFrag.getRequestURL();
	        			AppShared.podnikyMapListParams = najnvFrag.getRequestParams();
	        		} else if (i == 3) {
	        			AppShared.podnikyMapListURL = topFrag.getRequestURL();
	        			AppShared.podnikyMapListParams = topFrag.getRequestParams();
	        		} else if (i == 4) {
	        			AppShared.podnikyMapListURL = allFrag.getRequestURL();
	        			AppShared.podnikyMapListParams = allFrag.getRequestParams();
	        		}
	        		intent.putExtra("VenturesInfo", JSONtoSend);
	        		startActivity(intent);
	        	}
	        	success = super.onOptionsItemSelected(item);
	        }
	        return success;
	    }
	 
	
	 /**
	  * Acts on drawer rows by their index in the list built in onCreate. Row 0, the name header,
	  * matches no branch and does nothing.
	  */
	 private class DrawerItemClickListener implements ListView.OnItemClickListener {
	        @Override
	        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	        	// Each navigating branch closes the drawer, starts its screen and then checks row
	        	// 3 again, so this screen's entry stays the checked row.
	        	if (position == 1 ) {
	        		mDrawerLayout.closeDrawers();	
	        		Intent intent = new Intent(PodnikyNoSwipeActivity.this, MainActivity.class);
					startActivity(intent);
					lViewDrewer.setItemChecked(3, true);
	        	}

	        	if (position == 2 ) {
	        		mDrawerLayout.closeDrawers();	
	        		Intent intent = new Intent(PodnikyNoSwipeActivity.this, NovinkySwipeActivity.class);
					startActivity(intent);
					lViewDrewer.setItemChecked(3, true);
	        	}
	        	
	        	
	        	if (position == 3 ) {
	        		// nasa uz aktivita
	        		mDrawerLayout.closeDrawers();
	        	}
	        	
	        	if (position == 4 ) {
	        		mDrawerLayout.closeDrawers();	
	        		Intent intent = new Intent(PodnikyNoSwipeActivity.this, KuponyActivity.class);
					startActivity(intent);
					lViewDrewer.setItemChecked(3, true);
	        	}

	        	if (position == 5 ) {
	        		mDrawerLayout.closeDrawers();	
	        		Intent intent = new Intent(PodnikyNoSwipeActivity.this, UsetreneActivity.class);
					startActivity(intent);
					lViewDrewer.setItemChecked(3, true);
	        	}
	        	
	        	if (position == 6 ) {
	        		mDrawerLayout.closeDrawers();	
	        		Intent intent = new Intent(PodnikyNoSwipeActivity.this, MapsClusteringActivity.class);
					startActivity(intent);
					lViewDrewer.setItemChecked(3, true);
	        	}
	        	
	        	if (position == 7 ) {
	        		mDrawerLayout.closeDrawers();
	        		
	        		// An empty card EAN or the literal text "null" counts as no card. In that case
	        		// PlastovaKartaActivity starts 300 ms later through the drawer view's queue on
	        		// the UI thread, while the drawer closes. With a card,
	        		// VasaPlastovaKartaActivity starts at once.
	        		String cardEan = ((AppShared) getApplication()).getUserCardEAN();
	        		if (cardEan.equals("") || cardEan.equals("null")) {

	        			mDrawerLayout.postDelayed(new Runnable() {
	        				public void run() {
	        					Intent intent = new Intent(PodnikyNoSwipeActivity.this, PlastovaKartaActivity.class);
	        					startActivity(intent);
	        				}
	        			}, 300);
	        		}
	        		else {
	        			Intent intent = new Intent(PodnikyNoSwipeActivity.this, VasaPlastovaKartaActivity.class);
	        			startActivity(intent);
	        		}
					lViewDrewer.setItemChecked(3, true);
	        	}

	        	if (position == 8 ) {
	        		mDrawerLayout.closeDrawers();	
	        		Intent intent = new Intent(PodnikyNoSwipeActivity.this, ProfileActivity.class);
					startActivity(intent);
					lViewDrewer.setItemChecked(3, true);
	        	}
	        	
	        	if (position == 9 ) {
	        		mDrawerLayout.closeDrawers();	
	        		Intent intent = new Intent(PodnikyNoSwipeActivity.this, NastaveniaActivity.class);
					startActivity(intent);
					lViewDrewer.setItemChecked(3, true);
	        	}
	        	
	        	if (position == 10 ) {
	        		mDrawerLayout.closeDrawers();	
	        		Intent intent = new Intent(PodnikyNoSwipeActivity.this, OAplikaciiActivity.class);
					startActivity(intent);
					lViewDrewer.setItemChecked(3, true);
	        	}
	        	

	        	if (position == 11 ) {
	        		mDrawerLayout.closeDrawers();
	        		 // logOut runs before the login screen is started.
	        		 logOut();
	        		Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
	        		// Together with NEW_TASK, CLEAR_TASK empties the existing task first, so the
	        		// login screen becomes its only activity and Back does not return here.
	        		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
	        		startActivity(intent);
					lViewDrewer.setItemChecked(3, true);
	        	}
	        	
	        }
	    }   
}

/*
 * Shows a settings screen with a fixed three-row list and the app's navigation drawer, and opens a
 * separate activity for each row. onCreate builds the drawer toggle, styles the action bar, binds
 * the shared drawer adapter and fills the settings list. onPostCreate, onConfigurationChanged and
 * onOptionsItemSelected all forward to that same toggle, so it must exist before they run. The
 * drawer click handler and the menu key share mDrawerLayout and lViewDrewer, and every drawer
 * choice checks the row at currentPosition again.
 */
package sk.obvatra.zonecode;

import android.app.ActionBar;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class NastaveniaActivity extends BaseActivity {
	
	private ListView lViewDrewer;
	private ListView lView;
	/**
	 * Index of the drawer row kept checked on this screen; onCreate sets it, and each drawer click
	 * sets it again.
	 */
	int currentPosition = 9;
	/**
	 * Backing list for the settings ListView; the adapter holds this same list, and row order
	 * decides which activity each click position opens.
	 */
	private List<NastaveniaListViewItem> listViewItems = new ArrayList<NastaveniaListViewItem>();
	//----Drawer Menu
	private DrawerLayout mDrawerLayout;
	private ActionBarDrawerToggle mDrawerToggle;
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_nastavenia);
		
		ActionBar mActionBar = getActionBar();
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		
		//---------------------- Drewer
		
		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.drawable.menubutton, R.string.drawer_open, R.string.drawer_close) {
	
				public void onDrawerClosed(View view) {
					super.onDrawerClosed(view);
				}
	
				public void onDrawerOpened(View drawerView) {
					super.onDrawerOpened(drawerView);
				}
		};
		
		
		// As drawer listener, the toggle tracks opening and closing to keep the home icon in step.
		mDrawerLayout.setDrawerListener(mDrawerToggle);
		
		//---------------------- Action bar
		@SuppressWarnings("deprecation")
		int actionBarTitleId = Resources.getSystem().getIdentifier("action_bar_title", "id", "android");
		if (actionBarTitleId > 0) {
		    TextView title = (TextView) findViewById(actionBarTitleId);
		    if (title != null) {
		        title.setTextColor(0xFFffffff);
		    }
		}
		// Net effect of this block: home-as-up and the home button are on and the title is shown,
		// while the later false calls leave the logo and the home icon off.
		mActionBar.setDisplayHomeAsUpEnabled(true);
		mActionBar.setHomeButtonEnabled(true);
		mActionBar.setDisplayShowHomeEnabled(true);
		mActionBar.setDisplayShowTitleEnabled(true);
		mActionBar.setDisplayUseLogoEnabled(true);
		mActionBar.setDisplayUseLogoEnabled(false);
		mActionBar.setDisplayShowHomeEnabled(false);
		
		lViewDrewer = (ListView) findViewById(R.id.left_drawer);
		
		registerForContextMenu(lViewDrewer);
		lViewDrewer.setDivider(null);
		lViewDrewer.setAdapter(AppShared.DrewerAdapter);
		
		lViewDrewer.setItemChecked(currentPosition, true);
		// Set the list's click listener
		lViewDrewer.setOnItemClickListener(new DrawerItemClickListener());
		//---------------------- END Drewer
		
		
		lView = (ListView) findViewById(R.id.nastaveniaListView);
		
		registerForContextMenu(lView);
		
		// Rows are added in a fixed order that the position checks in the click handler below rely
		// on, so inserting a row here means shifting those checks.
		listViewItems.clear();
		listViewItems.add(new NastaveniaListViewItem("Pomoc"));
		listViewItems.add(new NastaveniaListViewItem("Podmienky používania aplikácie"));
		listViewItems.add(new NastaveniaListViewItem("Ochrana osobných údajov"));
		
		NastaveniaListViewItemAdapter options_adapter = new NastaveniaListViewItemAdapter(this,listViewItems);		
		lView.setAdapter(options_adapter);
		
		lView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
				// Position 0 opens PomocActivity, 1 PodmienkySluzbyActivity and 2
				// OchranaOsobnychUdajovActivity; any other position does nothing.
				if(position == 0){
					Intent intent = new Intent(NastaveniaActivity.this, PomocActivity.class);
					startActivity(intent);
				}
				if(position == 1){
					Intent intent = new Intent(NastaveniaActivity.this, PodmienkySluzbyActivity.class);
					startActivity(intent);
				}
				if(position == 2){
					Intent intent = new Intent(NastaveniaActivity.this, OchranaOsobnychUdajovActivity.class);
					startActivity(intent);
				}
				
			}
			
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.nastavenia, menu);
		return true;
	}
	
	/**
	 * The hardware menu key toggles the drawer and is reported as handled; every other key goes to
	 * the superclass, and its result is returned.
	 */
	@Override
	public boolean onKeyDown(int keycode, KeyEvent e) {
	    boolean result = true;
		switch(keycode) {
	        case KeyEvent.KEYCODE_MENU:	       
	        	if(mDrawerLayout.isDrawerOpen(lViewDrewer)){
					mDrawerLayout.closeDrawer(lViewDrewer);
				}else{
					mDrawerLayout.openDrawer(lViewDrewer);
				}
	            break;
	        default:
	            result = super.onKeyDown(keycode, e);
	    }
	    return result;
	}
	
	/**
	 * Runs after onCreate, so mDrawerToggle exists; syncState sets the icon to the drawer's
	 * current open or closed state.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Sync the toggle state after onRestoreInstanceState has occurred.
		mDrawerToggle.syncState();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		mDrawerToggle.onConfigurationChanged(newConfig);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Pass the event to ActionBarDrawerToggle, if it returns
		// true, then it has handled the app icon touch event
		if (mDrawerToggle.onOptionsItemSelected(item)) {
			return true;
		}else{
			return super.onOptionsItemSelected(item);
		} 
	}
	
	//--------------------- Drawer
	private class DrawerItemClickListener implements ListView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			
			// Rows are matched by title text against string resources. The first four checks form
			// an else-if chain, but the rest are separate ifs, so later comparisons still run
			// after a match.
			DrewerMenuItem item = (DrewerMenuItem)parent.getItemAtPosition(position);
			
			// Home, Saved, Profile and About start their activity right after closing the drawer,
			// while News, Ventures, Coupons and Map post the start 300 ms later on the drawer
			// layout, so the drawer begins closing before the new screen appears.
			if(item.title.equals(getString(R.string.main_menu_home))){
				mDrawerLayout.closeDrawers();
				
				Intent intent = new Intent(NastaveniaActivity.this, MainActivity.class);
				startActivity(intent);
				
				// Checking currentPosition again keeps the drawer highlight on that row rather
				// than the tapped one; every branch repeats this.
				lViewDrewer.setItemChecked(currentPosition, true);
			}
			else if(item.title.equals(getString(R.string.main_menu_news))){
				mDrawerLayout.closeDrawers();
				mDrawerLayout.postDelayed(new Runnable() {
					@Override
					public void run() {				
						Intent intent = new Intent(NastaveniaActivity.this, NovinkySwipeActivity.class);				
						startActivity(intent);
					}
				},300);

				
				lViewDrewer.setItemChecked(currentPosition, true);
			}
			else if(item.title.equals(getString(R.string.main_menu_ventures))){
				mDrawerLayout.closeDrawers();
				mDrawerLayout.postDelayed(new Runnable() {
					@Override
					public void run() {				
						Intent intent = new Intent(NastaveniaActivity.this, PodnikyActivity.class);				
						startActivity(intent);
					}
				},300);
				
				lViewDrewer.setItemChecked(currentPosition, true);
			}
			else if(item.title.equals(getString(R.string.main_menu_coupons))){
				mDrawerLayout.closeDrawers();
				mDrawerLayout.postDelayed(new Runnable() {
					@Override
					public void run() {				
						Intent intent = new Intent(NastaveniaActivity.this, KuponyActivity.class);				
						startActivity(intent);
					}
				},300);
				
				lViewDrewer.setItemChecked(currentPosition, true);
			}
			if(item.title.equals(getString(R.string.main_menu_saved))){
				mDrawerLayout.closeDrawers();
				
				Intent intent = new Intent(NastaveniaActivity.this, UsetreneActivity.class);
				startActivity(intent);
				
				lViewDrewer.setItemChecked(currentPosition, true);
			}
			if(item.title.equals(getString(R.string.main_menu_map))){
				mDrawerLayout.closeDrawers();
				mDrawerLayout.postDelayed(new Runnable() {
					@Override
					public void run() {				
						Intent intent = new Intent(NastaveniaActivity.this, MapsClusteringActivity.class);				
						startActivity(intent);
					}
				},300);

				
				lViewDrewer.setItemChecked(currentPosition, true);
			}
			if(item.title.equals(getString(R.string.main_menu_plastic_card))){
				mDrawerLayout.closeDrawers();
				
				// A card EAN that is empty or the text "null" counts as no card and leads, after
				// the drawer delay, to PlastovaKartaActivity; any other value opens
				// VasaPlastovaKartaActivity at once.
				String card = ((AppShared)getApplication()).getUserCardEAN();
				if(card.equals("") || card.equals("null")){
					//go to plastic card
					mDrawerLayout.postDelayed(new Runnable() {
						@Override
						public void run() {				
							Intent intent = new Intent(NastaveniaActivity.this, PlastovaKartaActivity.class);				
							startActivity(intent);
						}
					},300);
				}else{
					//set card
					Intent intent = new Intent(NastaveniaActivity.this, VasaPlastovaKartaActivity.class);
					startActivity(intent);
				}
				lViewDrewer.setItemChecked(currentPosition, true);
			}
			if(item.title.equals(getString(R.string.main_menu_profile))){
				mDrawerLayout.closeDrawers();
				
				Intent intent = new Intent(NastaveniaActivity.this, ProfileActivity.class);
				startActivity(intent);
				
				lViewDrewer.setItemChecked(currentPosition, true);
			}
			// Settings is this screen, so choosing it only closes the drawer.
			if(item.title.equals(getString(R.string.main_menu_settings))){
				mDrawerLayout.closeDrawers();
				
				lViewDrewer.setItemChecked(currentPosition, true);
			}
			if(item.title.equals(getString(R.string.main_menu_about))){
				mDrawerLayout.closeDrawers();
				
				Intent intent = new Intent(NastaveniaActivity.this, OAplikaciiActivity.class);
				startActivity(intent);
				
				lViewDrewer.setItemChecked(currentPosition, true);
			}
			if(item.title.equals(getString(R.string.main_menu_logout))){
				mDrawerLayout.closeDrawers();
				// logOut runs before the login screen starts; the combined flags clear the whole
				// task, so LoginActivity becomes its only activity and Back cannot return here.
				logOut();
				Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(intent);
				
				lViewDrewer.setItemChecked(currentPosition, true);
			}
		}
	}
}

/*
 * Shows the About screen: it reads the app version from the package manager and shows it, makes
 * the Twitter and Facebook rows open AppShared links in a browser, and hides the Google Plus row.
 * The screen also hosts the navigation drawer, which is filled from the shared
 * AppShared.DrewerAdapter. DrawerItemClickListener compares the tapped item's title with localized
 * menu strings and starts the matching activity. The ActionBarDrawerToggle must be synced in
 * onPostCreate, and it receives configuration changes and action-bar item taps so the drawer icon
 * and state stay in step.
 */
package sk.obvatra.zonecode;

import android.app.ActionBar;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class OAplikaciiActivity extends BaseActivity {

	private DrawerLayout mDrawerLayout;
	private ListView lViewDrewer;
	private ActionBarDrawerToggle mDrawerToggle;
	
	RelativeLayout oaplikacii_gplusLayout;
	RelativeLayout oaplikacii_twitterLayout;
	RelativeLayout oaplikacii_facebookLayout;
	TextView oaplikacii_verzia;
	
	/**
	 * Index of this screen's entry in the drawer list. It is checked at start and checked again
	 * after every drawer tap, so the highlight stays on this screen's entry whichever item was
	 * tapped.
	 */
	int currentPosition = 10;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_oaplikacii);
		
		ActionBar mActionBar = getActionBar();
		
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

		// The open and closed callbacks only call super; the toggle mainly serves to animate the
		// drawer icon and to react to the home button.
		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.drawable.menubutton, R.string.drawer_open, R.string.drawer_close) {
		    @Override
		    public void onDrawerClosed(View view) {
		        super.onDrawerClosed(view);
		    }

		    @Override
		    public void onDrawerOpened(View drawerView) {
		        super.onDrawerOpened(drawerView);
		    }
		};

		// Set the drawer toggle as the DrawerListener
		mDrawerLayout.setDrawerListener(mDrawerToggle);

		// Finds the platform's action bar title view by resource name and turns its text white. If
		// the lookup returns 0 or no such view exists, the title is left as it was.
		int titleId = Resources.getSystem().getIdentifier("action_bar_title", "id", "android");
		if (titleId > 0) {
			TextView title = (TextView)findViewById(titleId);
			if (title != null) {
				title.setTextColor(Color.WHITE);
			}
		}
		mActionBar.setDisplayHomeAsUpEnabled(true);
		mActionBar.setHomeButtonEnabled(true);
		mActionBar.setDisplayShowHomeEnabled(true);
		mActionBar.setDisplayShowTitleEnabled(true);
		mActionBar.setDisplayUseLogoEnabled(true);
		
		// These calls come after the ones above, so the final state is: up indicator and title
		// shown, with no logo or home icon.
		mActionBar.setDisplayUseLogoEnabled(false);
		mActionBar.setDisplayShowHomeEnabled(false);

		// Set the adapter for the list view
		lViewDrewer = (ListView) findViewById(R.id.left_drawer);
		registerForContextMenu(lViewDrewer);
		lViewDrewer.setDivider(null);
		lViewDrewer.setAdapter(AppShared.DrewerAdapter);
		lViewDrewer.setItemChecked(currentPosition, true);
		
		lViewDrewer.setOnItemClickListener(new DrawerItemClickListener());
		
		oaplikacii_verzia = (TextView) findViewById(R.id.oaplikacii_verzia);
		// If the package lookup fails, the string stays empty and the label reads just "Verzia: ".
		String verzia = "";
		PackageInfo pInfo = null;
		try {
			pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			verzia = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		oaplikacii_verzia.setText("Verzia: " + verzia);
		
		
		oaplikacii_twitterLayout = (RelativeLayout) findViewById(R.id.oaplikacii_twitterLayout);
		oaplikacii_twitterLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent browserIntent =
					    new Intent(Intent.ACTION_VIEW, Uri.parse(AppShared.twitterLink));
				startActivity(browserIntent);
			}
		});
		
		oaplikacii_facebookLayout = (RelativeLayout) findViewById(R.id.oaplikacii_facebookLayout);
		oaplikacii_facebookLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(AppShared.facebookLink));
				startActivity(browserIntent);
			}
		});
		
		oaplikacii_gplusLayout = (RelativeLayout) findViewById(R.id.oaplikacii_gplusLayout);
		
		// Hide Google Plus
		oaplikacii_twitterLayout.setVisibility(View.VISIBLE);
		oaplikacii_facebookLayout.setVisibility(View.VISIBLE);
		oaplikacii_gplusLayout.setVisibility(View.GONE);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.oaplikacii, menu);
		return true;
	}
	
	@Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncs the drawer indicator with the drawer's real open or closed state after the
        // activity's state has been restored.
        mDrawerToggle.syncState();
    }
	
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The toggle reloads its resources for the new configuration, for example after rotation.
        mDrawerToggle.onConfigurationChanged(newConfig);
    }


	/**
	 * Items are matched by title text against string resources, not by position. Home, news,
	 * ventures and coupons form one if/else chain, and the later checks are separate ifs. Most
	 * targets start after a 300 ms delay so the drawer can finish closing first; home, saved,
	 * profile, settings and logout start at once.
	 */
	private class DrawerItemClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        	DrewerMenuItem item = (DrewerMenuItem) parent.getItemAtPosition(position);
        	if(item.title.equals(getString(R.string.main_menu_home))) {
            	mDrawerLayout.closeDrawers();
            	
            	Intent intent = new Intent(OAplikaciiActivity.this, MainActivity.class);
            	startActivity(intent);
            	lViewDrewer.setItemChecked(currentPosition , true);
            } else if(item.title.equals(getString(R.string.main_menu_news))) {
            	mDrawerLayout.closeDrawers();
            	
            	// Start the activity after the drawer has closed
            	mDrawerLayout.postDelayed(new Runnable(){
            	    @Override
            	    public void run() {
            	    	Intent intent = new Intent(OAplikaciiActivity.this, NovinkySwipeActivity.class);
                    	startActivity(intent);
            	    }
            	}, 300);
            	lViewDrewer.setItemChecked(currentPosition , true);
            } else if(item.title.equals(getString(R.string.main_menu_ventures))) {
            	mDrawerLayout.closeDrawers();
            	
            	mDrawerLayout.postDelayed(new Runnable(){
            	    @Override
            	    public void run() {
            	    	Intent intent = new Intent(OAplikaciiActivity.this, PodnikyActivity.class);
                    	startActivity(intent);
            	    }
            	}, 300);
            	lViewDrewer.setItemChecked(currentPosition , true);
            } else if(item.title.equals(getString(R.string.main_menu_coupons))) {
        		
        		mDrawerLayout.closeDrawers();
            	mDrawerLayout.postDelayed(new Runnable(){
            	    @Override
            	    public void run() {
            	    	Intent intent = new Intent(OAplikaciiActivity.this, KuponyActivity.class);
            	    	startActivity(intent);
            	    }
            	}, 300);
            	lViewDrewer.setItemChecked(currentPosition , true);
            }
        	
        	if(item.title.equals(getString(R.string.main_menu_saved))) {
            	mDrawerLayout.closeDrawers();
            	
            	Intent intent = new Intent(OAplikaciiActivity.this, UsetreneActivity.class);
            	startActivity(intent);
            	lViewDrewer.setItemChecked(currentPosition , true);
            }
        	
        	if(item.title.equals(getString(R.string.main_menu_map))) {
            	mDrawerLayout.closeDrawers();
            	
            	mDrawerLayout.postDelayed(new Runnable(){
            	    @Override
            	    public void run() {
            	    	Intent intent = new Intent(OAplikaciiActivity.this, MapsClusteringActivity.class);
                    	startActivity(intent);
            	    }
            	}, 300);
            	lViewDrewer.setItemChecked(currentPosition , true);
            }
        	
        	if(item.title.equals(getString(R.string.main_menu_plastic_card))) {
            	mDrawerLayout.closeDrawers();
            	
            	// An empty card EAN or the literal text "null" opens PlastovaKartaActivity after
            	// the delay. Any other value opens VasaPlastovaKartaActivity immediately.
            	String cardEAN = ((AppShared)getApplication()).getUserCardEAN();
            	
            	if(cardEAN.equals("") || cardEAN.equals("null")) {
                	mDrawerLayout.postDelayed(new Runnable(){
                	    @Override
                	    public void run() {
                	    	Intent intent = new Intent(OAplikaciiActivity.this, PlastovaKartaActivity.class);
                        	startActivity(intent);
                	    }
                	}, 300);
            	} else {
            		// Load Vasa Plastova Karta
            		Intent intent = new Intent(OAplikaciiActivity.this, VasaPlastovaKartaActivity.class);
                	startActivity(intent);
            	}
            	lViewDrewer.setItemChecked(currentPosition , true);
            }
        	
        	if(item.title.equals(getString(R.string.main_menu_profile))) {
        		mDrawerLayout.closeDrawers();
            	
            	Intent intent = new Intent(OAplikaciiActivity.this, ProfileActivity.class);
            	startActivity(intent);
            	lViewDrewer.setItemChecked(currentPosition , true);
            	
            }
        	
        	if(item.title.equals(getString(R.string.main_menu_settings))) {
            	mDrawerLayout.closeDrawers();
            	
            	Intent intent = new Intent(OAplikaciiActivity.this, NastaveniaActivity.class);
            	startActivity(intent);
            	lViewDrewer.setItemChecked(currentPosition , true);
            }
        	
        	// This screen is already the About screen, so choosing that entry only closes the
        	// drawer.
        	if(item.title.equals(getString(R.string.main_menu_about))) {
            	mDrawerLayout.closeDrawers();
            	
            	lViewDrewer.setItemChecked(currentPosition , true);
            }
        	
        	if(item.title.equals(getString(R.string.main_menu_logout))) {
            	mDrawerLayout.closeDrawers();
            	
            	// After logOut, LoginActivity is started with CLEAR_TASK and NEW_TASK, which
            	// empties the back stack so Back cannot return to this screen.
            	logOut();
            	Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
	        	startActivity(intent);
	        	lViewDrewer.setItemChecked(currentPosition , true);
            }
            
        }
    }
	
	
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		// The toggle handles the home or up tap by opening or closing the drawer; other items go
		// to the default handling.
		if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
	
	@Override
    public boolean onKeyDown(int keycode, KeyEvent e) {
        // The hardware menu key opens the drawer when it is closed and closes it when it is open;
        // every other key goes to the default handling.
        switch(keycode) {
            case KeyEvent.KEYCODE_MENU:
            	if(mDrawerLayout.isDrawerOpen(lViewDrewer)) {
            		mDrawerLayout.closeDrawer(lViewDrewer);
            	} else {
            		mDrawerLayout.openDrawer(lViewDrewer);
            	}
                return true;
        }

        return super.onKeyDown(keycode, e);
    }



}

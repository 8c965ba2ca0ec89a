/*
 * Runs the home screen. It shows the user's code in a two-page pager with its dots, the user's
 * name and formatted EAN, a news feed built by hand inside a scrolling LinearLayout, and a
 * navigation drawer. onCreate wires the views and binds the news object held in
 * AppShared.NEWS_ALL. It also registers pull-to-refresh and bottom-of-scroll listeners and
 * refreshes coupons. onResume then either fetches the first news page through loadNews or redraws
 * the list already in memory through refreshNews. loadMoreNews appends later pages, and the shared
 * infinityScrollLoading flag keeps requests from overlapping.
 */
package sk.obvatra.zonecode;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the home screen's views and the paging state of the news feed; isNetworkAvailable, logOut
 * and checkNewsNumber are not defined here and come from the superclass chain.
 */
public class MainActivity extends BaseActivity {

	/**
	 * Filled by displayQR together with code as parallel arrays: the value at index i is shown on
	 * pager page i with the code type at the same index.
	 */
	String[] number;
	int[] code;
	private DrawerLayout mDrawerLayout;
	private ActionBarDrawerToggle mDrawerToggle;
	private ListView lViewDrewer;
	private LinearLayout mainActivityLinearLayout;
	private ListViewItemAdapter newsAdapter;
	
	News news;
	
	SwipeRefreshLayout swipeLayout;
	
	ProgressBar mainActivityProgressBar;
	
	TextView mainActivityMeno;
	TextView mainActivityEAN;
	TextView mainNacitavamTxt;
	
	InteractiveScrollView scroll;
	/**
	 * True while a news request started here is in flight, whether from loadNews or loadMoreNews.
	 * It stops the bottom-reached listener from starting another page; success, error and the
	 * no-network path all set it back to false.
	 */
	boolean infinityScrollLoading = false;
	
	/**
	 * Sent as NewsRequestType in every request body; nothing in this class assigns it again, so
	 * every request sends 0.
	 */
	int requestType = 0;		
	/**
	 * Set only in loadMoreNews, to the raw text of the last non-empty page that was appended.
	 */
	String newsJSON = null;
	
	ViewPager viewPager;
    PagerAdapter codeAdapter;
    CirclePageIndicator mIndicator;
    
    /**
     * Drawer row kept checked. Every drawer click ends by checking this row again, so the
     * highlight always returns to row index 1 whatever row was tapped.
     */
    int currentPosition = 1;

	/**
	 * Runs on every return to this screen, so the code pager, name and EAN are read from the
	 * application object each time rather than once. The first page is fetched when the shared
	 * list is empty or has never been refreshed; otherwise cache age decides.
	 */
	protected void onResume() {
		super.onResume();
		
		
		//QR Code
        displayQR(((AppShared)getApplication()).getUserEAN());
        
        //Meno Priezvisko 
        mainActivityMeno.setText(((AppShared)getApplication()).getUserFirstName()+" "+((AppShared)getApplication()).getUserLastName());
        
        //EAN        
        mainActivityEAN.setText(AppShared.getFormattedEAN(((AppShared)getApplication()).getUserEAN()));       

        
        //News
        if(news.getCount() == 0 || news.LAST_REFRESH == null){
        	// Offset 0 asks for the first page; the response replaces the whole list and redraws
        	// with clear=true.
        	loadNews(0, news.itemsPerLoading, requestType);
        
			if(AppShared.SHOW_LOG) Log.d("News", "NEWS JSON is null or empty");
			if(AppShared.SHOW_LOG) Log.d("loadNews", "OnResume outer ");
        } else {
        	// When isCacheFresh returns true, the news held in memory are only redrawn.
        	// Otherwise the first page is fetched again.
        	if(AppShared.isCacheFresh(news.LAST_REFRESH)){
        		if(AppShared.SHOW_LOG) Log.d("News", "Getting news from variable..");
        		// Rebuilds the views from the list in memory without any network call, recomputing
        		// the end-of-list flag as if after a fresh load.
        		refreshNews(true);
				if(AppShared.SHOW_LOG) Log.d("refreshNews", "onResume");
            } else {
            	loadNews(0, news.itemsPerLoading, requestType);
        		if(AppShared.SHOW_LOG) Log.d("News", "Getting news by refresh..");
				if(AppShared.SHOW_LOG) Log.d("loadNews", "OnResume most Inner");
            }
        }
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		setContentView(R.layout.activity_main);
		
		mainActivityMeno = (TextView)findViewById(R.id.mainActivityMeno); 
		mainActivityEAN = (TextView)findViewById(R.id.mainActivityEAN); 
		mainActivityProgressBar = (ProgressBar)findViewById(R.id.mainActivityProgressBar);		
		

		ActionBar mActionBar = getActionBar();
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		// Ties the action bar home button to the drawer. The overridden open and close callbacks
		// only call super; syncState in onPostCreate and onConfigurationChanged keeps the
		// indicator in step.
		mDrawerToggle = new ActionBarDrawerToggle(
				this, /* host Activity */
				mDrawerLayout, /* DrawerLayout object */
				R.drawable.menubutton, /* nav drawer image to replace 'Up' caret */
				R.string.drawer_open, /* "open drawer" description for accessibility */
				R.string.drawer_close /* "close drawer" description for accessibility */
				){
			public void onDrawerClosed(View view) {
				
				super.onDrawerClosed(view);
				
			}

			public void onDrawerOpened(View drawerView) {
				
				super.onDrawerOpened(drawerView);
				
			}
		};
		mDrawerLayout.setDrawerListener(mDrawerToggle);  

		// The platform action bar title has no public id in android.R, so it is looked up by name.
		// When the lookup returns 0 or the view is not found, the title keeps its default color.
		final int actionBarTitleId = Resources.getSystem().getIdentifier("action_bar_title", "id", "android");
        if (actionBarTitleId > 0) {
            final TextView title = (TextView) findViewById(actionBarTitleId);
            if (title != null) {
                title.setTextColor(Color.WHITE);
            }
        }
        
        mActionBar.setDisplayHomeAsUpEnabled(true);
		mActionBar.setHomeButtonEnabled(true);
		
		
		// The later setDisplayShowHomeEnabled(false) call below is the one that takes effect.
		mActionBar.setDisplayShowHomeEnabled(true);
		mActionBar.setDisplayShowTitleEnabled(true);

	     mActionBar.setDisplayUseLogoEnabled(false);
	     mActionBar.setDisplayShowHomeEnabled(false);	
				
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		lViewDrewer = (ListView) findViewById(R.id.left_drawer);
		
		
		
		// The drawer list uses the adapter shared through AppShared, has separators removed and
		// starts with row currentPosition checked.
		registerForContextMenu(lViewDrewer); 
		lViewDrewer.setDivider(null); 
		
		lViewDrewer.setAdapter(AppShared.DrewerAdapter);
		lViewDrewer.setItemChecked(currentPosition, true);
		lViewDrewer.setOnItemClickListener(new DrawerItemClickListener());		
				
		
		//LinearLayout News
		mainActivityLinearLayout = (LinearLayout) findViewById(R.id.mainActivityLinearLayout);
				
		//News
		news = AppShared.NEWS_ALL;
		// refreshNews asks this adapter for each item's view and GUID by index over
		// news.getAllNews().
		newsAdapter = new ListViewItemAdapter(MainActivity.this, news.getAllNews());
			
		//SwipeRefresh Layout
		
		swipeLayout = (SwipeRefreshLayout)findViewById(R.id.swipe_container);		
		swipeLayout.setOnRefreshListener(
               new SwipeRefreshLayout.OnRefreshListener() {
                   @Override
                   public void onRefresh() {
                	   
                	   // Cancels every request tagged "GCMDemo" in the shared queue, including a
                	   // load-more still in flight, before fetching the first page again.
                	   AppShared.mRequestQueue.cancelAll("GCMDemo");
                	   loadNews(0, news.itemsPerLoading, requestType);		
                	   if(AppShared.SHOW_LOG) Log.d("loadNews", "setOnRefreshListener");
                   }
               }
		);
		
		
		mainNacitavamTxt = (TextView)findViewById(R.id.mainNacitavamTxt);
		// The loading text starts collapsed; refreshNews gives it 40dp only while more pages may
		// remain.
		mainNacitavamTxt.setHeight(0);
				
		
		scroll = (InteractiveScrollView)findViewById(R.id.mainScroll);
		scroll.setOnBottomReachedListener(new InteractiveScrollView.OnBottomReachedListener() {
			@Override
			public void onBottomReached() {
				// A next page is requested only when no request is running, the end has not been
				// reached and the list is not empty. The offset is the current count: with 10
				// items shown and itemsPerLoading 10, the body asks for Start 10, Count 10.
				if(!infinityScrollLoading && !news.loadingReachedEnd && !news.isEmpty() ){
					infinityScrollLoading = true;
					loadMoreNews(news.getCount(), news.itemsPerLoading, requestType);
					if(AppShared.SHOW_LOG) Log.d("Buttom reached", "YES");
				}
			}
        });
		
		Log.d("density", String.valueOf(this.getResources().getDisplayMetrics().density) + " withPixel "+ String.valueOf(this.getResources().getDisplayMetrics().widthPixels));
		// Width in dp is pixels divided by density, for example 1080 px at density 3.0 gives 360
		// dp.
		Log.d("width dp", String.valueOf(this.getResources().getDisplayMetrics().widthPixels/this.getResources().getDisplayMetrics().density) );
					
		// Runs once per creation, not on each resume.
		loadCoupons();
	
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		
		// The first menu item is hidden for LIVE and labelled with the environment name for the
		// three other known values; any other value leaves it as inflated.
		if(AppShared.SERVICES.equals("LIVE")) {
			menu.getItem(0).setVisible(false);
		} else if(AppShared.SERVICES.equals("TEST")) {
			menu.getItem(0).setTitle("TEST");
		} else if(AppShared.SERVICES.equals("INFOTECH")) {
			menu.getItem(0).setTitle("INFOTECH");
		} else if(AppShared.SERVICES.equals("INFOTECH-ZCT")) {
			menu.getItem(0).setTitle("INFOTECH-ZCT");
		}
		
	    return true;
	}
	
	@Override
	public boolean onKeyDown(int keycode, KeyEvent e) {
	    // The hardware menu key toggles the drawer instead of the options menu and is consumed by
	    // returning true; every other key goes to the superclass.
	    switch(keycode) {
	        case KeyEvent.KEYCODE_MENU:
	        	if(mDrawerLayout.isDrawerOpen(lViewDrewer)){
		    		mDrawerLayout.closeDrawer(lViewDrewer);
		    	} else {
		    		mDrawerLayout.openDrawer(lViewDrewer);
		    	}
	            return true;
	    }

	    return super.onKeyDown(keycode, e);
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		mDrawerToggle.syncState();
		
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		mDrawerToggle.onConfigurationChanged(newConfig);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Cancels all requests tagged "GCMDemo" in the shared queue, which covers every news
		// request this screen starts.
		AppShared.mRequestQueue.cancelAll("GCMDemo");
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		// The toggle handles android.R.id.home while the drawer indicator is enabled, so the
		// finish() below runs only if the toggle returns false for it. The later checks are
		// separate ifs and all fall through to super.
		if(mDrawerToggle.onOptionsItemSelected(item)){
			return true;
		}
		
		int id = item.getItemId();
	    if (android.R.id.home == item.getItemId()) {
	    	finish();
	    }
	    
	    if (id == R.id.action_location_main) {					
			Intent intent = new Intent(this, MapsClusteringActivity.class);
			startActivity(intent);
		}
	    
	    if (id == R.id.action_search_podniky) {					
			Intent intent = new Intent(this, PodnikySearchActivity.class);
			startActivity(intent);
		}
	    
	    return super.onOptionsItemSelected(item);
	}
	
	
	/**
	 * Matches the tapped row by comparing its title with string resources, so row order does not
	 * matter but titles must equal those strings exactly. Most destinations start 300 ms after
	 * closing the drawer through postDelayed, so the close animation plays first. Saved, profile,
	 * settings and about start at once, as does a saved card.
	 */
	private class DrawerItemClickListener implements ListView.OnItemClickListener {
		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			DrewerMenuItem item = (DrewerMenuItem)parent.getItemAtPosition(position);
			

		    if(item.title.equals(MainActivity.this.getString(R.string.main_menu_home))){  	    	
		    	mDrawerLayout.closeDrawers();
		    	lViewDrewer.setItemChecked(currentPosition, true);
		    }
		    else if(item.title.equals(MainActivity.this.getString(R.string.main_menu_news))){  	    	
		    	
		    	mDrawerLayout.closeDrawers();
		    	
		    	mDrawerLayout.postDelayed(new Runnable() {
					@Override
					public void run() {							
						Intent intent = new Intent(MainActivity.this, NovinkySwipeActivity.class);
						startActivity(intent);
					}
				  }, 300);
		    	
		    	lViewDrewer.setItemChecked(currentPosition, true);
		    }
		    else if(item.title.equals(MainActivity.this.getString(R.string.main_menu_ventures))){  	    	
		    	mDrawerLayout.closeDrawers();
		    	
		    	mDrawerLayout.postDelayed(new Runnable() {
					@Override
					public void run() {							
						Intent intent = new Intent(MainActivity.this, PodnikyActivity.class);
						startActivity(intent);
					}
				  }, 300);
		    	
		    	lViewDrewer.setItemChecked(currentPosition, true);
		    }
		    else if(item.title.equals(MainActivity.this.getString(R.string.main_menu_coupons))){			
		    	mDrawerLayout.closeDrawers();
		    	mDrawerLayout.postDelayed(new Runnable() {
					@Override
					public void run() {							
						Intent intent = new Intent(MainActivity.this, KuponyActivity.class);
						startActivity(intent);
					}
				  }, 300);
		    	lViewDrewer.setItemChecked(currentPosition, true);
			}
		    if(item.title.equals(MainActivity.this.getString(R.string.main_menu_saved))){  	    	
		    	mDrawerLayout.closeDrawers();
		    	Intent intent = new Intent(MainActivity.this, UsetreneActivity.class);
				startActivity(intent);
				lViewDrewer.setItemChecked(currentPosition, true);
			}
		    if(item.title.equals(MainActivity.this.getString(R.string.main_menu_map))){
		    	mDrawerLayout.closeDrawers();
		    	
		    	mDrawerLayout.postDelayed(new Runnable() {
					@Override
					public void run() {							
						Intent intent = new Intent(MainActivity.this, MapsClusteringActivity.class);
						startActivity(intent);
					}
				  }, 300);
		    	
		    	lViewDrewer.setItemChecked(currentPosition, true);
		    }
		    if(item.title.equals(MainActivity.this.getString(R.string.main_menu_plastic_card))){
		    	mDrawerLayout.closeDrawers();
		    	
		    	String cardEAN = ((AppShared)getApplication()).getUserCardEAN();
		    	
		    	// An empty string or the literal text "null" both count as no card saved and lead
		    	// to the card sign-up screen; any other value opens the screen for the existing
		    	// card.
		    	if(cardEAN.equals("") ||  cardEAN.equals("null")){
		    		mDrawerLayout.postDelayed(new Runnable() {
						@Override
						public void run() {							
							Intent intent = new Intent(MainActivity.this, PlastovaKartaActivity.class);
							startActivity(intent);
						}
					  }, 300);
			    	
		    	}else{
		    		Intent intent = new Intent(MainActivity.this, VasaPlastovaKartaActivity.class);
					startActivity(intent);
		    	}
		    	
		    	lViewDrewer.setItemChecked(currentPosition, true);
		    } 
			if(item.title.equals(MainActivity.this.getString(R.string.main_menu_profile))){  	    	
		    	mDrawerLayout.closeDrawers();
		    	Intent intent = new Intent(MainActivity.this, ProfileActivity.class);
				startActivity(intent);
				lViewDrewer.setItemChecked(currentPosition, true);
			}
			if(item.title.equals(MainActivity.this.getString(R.string.main_menu_settings))){  	    	
		    	mDrawerLayout.closeDrawers();
		    	Intent intent = new Intent(MainActivity.this, NastaveniaActivity.class);
				startActivity(intent);
				lViewDrewer.setItemChecked(currentPosition, true);
			}
			if(item.title.equals(MainActivity.this.getString(R.string.main_menu_about))){  	    	
		    	mDrawerLayout.closeDrawers();
		    	Intent intent = new Intent(MainActivity.this, OAplikaciiActivity.class);
				startActivity(intent);
				lViewDrewer.setItemChecked(currentPosition, true);
			}
			if(item.title.equals(MainActivity.this.getString(R.string.main_menu_logout))){    	
				
				mDrawerLayout.closeDrawers();
				// logOut runs before the login screen starts. NEW_TASK with CLEAR_TASK makes login
				// the root of a fresh task, so back cannot return to this screen.
				logOut();
				
				Intent intent = new Intent(MainActivity.this.getApplicationContext(), LoginActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);	
				startActivity(intent);
				lViewDrewer.setItemChecked(currentPosition, true);
			}
		}
	}
	
	/**
	 * Builds a fresh pager adapter on each call: page 0 gets (EAN, 2) and page 1 gets (EAN, 1).
	 * The dot indicator is rebound to the pager so it matches the new adapter.
	 */
	private void displayQR(String EAN){
   	 	code = new int[] 
   	 			{ 
   	 				2,
					1
				};

		number = new String[] 
				{ 
					EAN, 
					EAN 
				};
		
    	this.viewPager = (ViewPager) this.findViewById(R.id.viewpager);

        this.codeAdapter = new ViewPagerAdapter(this, this.number, this.code);
        
        this.viewPager.setAdapter(this.codeAdapter);
        
        this.mIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
        mIndicator.setViewPager(this.viewPager);
	}
	
	/**
	 * Loads the first page and replaces the shared list. It shows the spinner and sets the busy
	 * flag so the bottom-reached listener waits. With itemsPerLoading 10 the body is
	 * {"Start":0,"Count":10,"NewsRequestType":0}.
	 */
	private void loadNews(int start, int count, int requestType){		
		mainActivityProgressBar.setVisibility(ProgressBar.VISIBLE);		
		infinityScrollLoading = true; // Disable loading More News
		
		JSONObject jsonObject = new JSONObject(); 
               
	    try {
	    	jsonObject.put("Start", start);
	    	jsonObject.put("Count", count);
	    	jsonObject.put("NewsRequestType", requestType);
	    	
			
		} catch (JSONException e) {
			e.printStackTrace();
		}   
	    
	    
	    // POSTs the body with AppShared.token to the news service and expects a JSON array of
	    // items.
	    JsonArrayRequestSecure jsonArrayRequestSecure = new JsonArrayRequestSecure(Request.Method.POST, AppShared.NOVINKY_WEB_SERVICE, 
				jsonObject, AppShared.token, 
				new Response.Listener<JSONArray>(){
					@Override
					public void onResponse(JSONArray response) {									
						
						// An empty array leaves the current list and views as they are. Either way
						// the swipe indicator, spinner and busy flag are reset.
						if(response.length() > 0){
							news.clearAndFillNewsFromJSON(response.toString());							
							refreshNews(true);
						}											
						
						swipeLayout.setRefreshing(false);
						mainActivityProgressBar.setVisibility(ProgressBar.GONE);
						infinityScrollLoading = false; // Enable loading News
					}			
				},		
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						
						swipeLayout.setRefreshing(false);
						mainActivityProgressBar.setVisibility(ProgressBar.GONE);
						infinityScrollLoading = false; // Enable loading News
						
						int errorType = -1;
						
						try {							
							// If the error carries no network response, or its body is not JSON
							// with ErrorType, the exception is caught and printed and errorType
							// stays -1.
							errorType = new JSONObject(new String(error.networkResponse.data)).getInt("ErrorType");
							if(AppShared.SHOW_LOG) Log.d("RequestError", new String(error.networkResponse.data));
							
						} catch (Exception e) {							
							e.printStackTrace();
						}						
					}
				}, 
				AppShared.mRequestQueue
		);
		
		// The tag is what lets onStop and pull-to-refresh cancel this request. Without a network
		// the request is never started, so the toast path must reset the indicators and flag
		// itself.
		jsonArrayRequestSecure.setTag("GCMDemo");
		if(isNetworkAvailable()){
			jsonArrayRequestSecure.start();
		} else {
			Toast.makeText(getApplicationContext(), R.string.text_internet_connection_not_available, Toast.LENGTH_SHORT).show();
			swipeLayout.setRefreshing(false);
			mainActivityProgressBar.setVisibility(ProgressBar.GONE);
			infinityScrollLoading = false; // Enable loading News
		}
	}
	
	/**
	 * Appends the next page. Unlike loadNews it shows no spinner and does not touch the swipe
	 * indicator.
	 */
	private void loadMoreNews(int start, int count, int requestType){
		infinityScrollLoading = true; // Disable loading More News
		
		JSONObject jsonObject = new JSONObject(); 
		
	    try {
	    	jsonObject.put("Start", start);
	    	jsonObject.put("Count", count);
	    	jsonObject.put("NewsRequestType", requestType);
	    	
			
		} catch (JSONException e) {
			e.printStackTrace();
		}   
	    
	    
	    JsonArrayRequestSecure jsonArrayRequestSecure = new JsonArrayRequestSecure(Request.Method.POST, AppShared.NOVINKY_WEB_SERVICE, 
				jsonObject, AppShared.token, 
				new Response.Listener<JSONArray>(){
					@Override
					public void onResponse(JSONArray response) {									
						
						if(response.length() > 0){
							
							// Redrawing with clear=false keeps the views already built, so only
							// the new indices get views.
							news.append(response.toString());	
							refreshNews(false);
							if(AppShared.SHOW_LOG) Log.d("refreshNews", "loadMoreNews");
							newsJSON = response.toString();
							
						} else {
							// No More News							
							news.loadingReachedEnd = true;
							refreshNews(false);
						}
						
						infinityScrollLoading = false; // Enable loading more news			
						
						
					}			
				},		
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						infinityScrollLoading = false; // Enable loading more news
						
						int errorType = -1;
						
						try {							
							errorType = new JSONObject(new String(error.networkResponse.data)).getInt("ErrorType");
							if(AppShared.SHOW_LOG) Log.d("RequestError", new String(error.networkResponse.data));
							
						} catch (Exception e) {							
							e.printStackTrace();
						}						
					}
				}, 
				AppShared.mRequestQueue
		);
		
		jsonArrayRequestSecure.setTag("GCMDemo");
		if(isNetworkAvailable()){
			jsonArrayRequestSecure.start();
		} else {
			Toast.makeText(getApplicationContext(), R.string.text_internet_connection_not_available, Toast.LENGTH_SHORT).show();
			// Without a network no callback will run, so the flag is cleared here and reaching
			// the bottom again retries.
			infinityScrollLoading = false; // Enable loading more news
		}
	}
	
	/**
	 * Syncs the LinearLayout with the news list. With clear, all views are dropped and the end
	 * flag is recomputed: with itemsPerLoading 10, 7 items mark the end and hide the loading text,
	 * while 10 items show it at 40dp. Without clear the flag stays as loadMoreNews set it.
	 */
	private void refreshNews(boolean clear){	
		if(clear){
			mainActivityLinearLayout.removeAllViews();
			
			if(news.getCount() < news.itemsPerLoading){
				news.loadingReachedEnd = true;
			} 
			else {
				news.loadingReachedEnd = false;
			}
		}
	
		if(news.loadingReachedEnd){
			mainNacitavamTxt.setHeight(0);
		} else {
			mainNacitavamTxt.setHeight(AppShared.dpToPx(40, this.getResources()));
		}
				
				
			
		// newsAdapter is created in onCreate, so this normally takes the notifyDataSetChanged
		// branch.
		if(newsAdapter == null){
			newsAdapter = new ListViewItemAdapter(MainActivity.this, news.getAllNews());			
		} else {
			newsAdapter.notifyDataSetChanged();
		}
		
		// Walks the list by index and compares each item with the view at the same position by
		// GUID tag. A match is kept, a different GUID is replaced in place, and a missing or
		// untagged child leads to a new view appended at the end. After a clear every item is
		// appended; after 10 more items are added to 10 shown, indices 0–9 are kept and 10–19
		// added.
		for (int i = 0; i < news.getCount(); i++) {	
			
			View child = mainActivityLinearLayout.getChildAt(i);
			if(child != null && child.getTag() != null && !child.getTag().equals(null) && !child.getTag().equals("null")){
				// Replace the existing view only when it shows a different item
				if(!child.getTag().equals(newsAdapter.getGuid(i))){
					View itemView = newsAdapter.getView(i, new View(MainActivity.this), mainActivityLinearLayout);
					itemView.setTag(newsAdapter.getGuid(i));
					itemView.setClickable(true);
					
					// The item's index is captured when the view is built. The whole list is
					// serialized at click time, so the detail screen receives every page loaded so
					// far and is told not to load news itself.
					final int finalI = i;
					itemView.setOnClickListener(new View.OnClickListener() {
		                @Override
		                public void onClick(View v) {
		                	Intent intent = new Intent(getApplicationContext(), NovinkaDetailActivity.class);
		                	intent.putExtra("NovinkaId", finalI);
		                	intent.putExtra("NewsJSON", news.newsToJSON());
		                	intent.putExtra("LoadNews", false);
		            		startActivity(intent);
		                }	                
		            });
					
					mainActivityLinearLayout.removeView(child);
					mainActivityLinearLayout.addView(itemView, i);
				}
			} else {
				View itemView = newsAdapter.getView(i, new View(MainActivity.this), mainActivityLinearLayout);
				itemView.setTag(newsAdapter.getGuid(i));
				itemView.setClickable(true);
				
				final int finalI = i;
				itemView.setOnClickListener(new View.OnClickListener() {
	                @Override
	                public void onClick(View v) {
	                	Intent intent = new Intent(getApplicationContext(), NovinkaDetailActivity.class);
	                	intent.putExtra("NovinkaId", finalI);
	                	intent.putExtra("NewsJSON", news.newsToJSON());
	                	intent.putExtra("LoadNews", false);
	            		startActivity(intent);
	                }	                
	            });
				
				mainActivityLinearLayout.addView(itemView);
			}	
		}
        
        // Stops the pull-to-refresh indicator even when the redraw came from memory or a
        // load-more.
        swipeLayout.setRefreshing(false);
        
        checkNewsNumber();
	}

	/**
	 * Shows the given text both as the dialog message and inside an editable field. The dialog
	 * cannot be dismissed with back, and its only button, "No", cancels it.
	 */
	private void gmcMessage(String gmc){
		final EditText input = new EditText(this);
		input.setText(gmc);
	    
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(gmc).setCancelable(false).setView(input).setNegativeButton("No", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                	dialog.cancel();
                }
        });
        AlertDialog alert = builder.create();
        alert.show();
	}
	
	
	/**
	 * Reloads coupons only when AppShared.timeHasPassed, given the current time, the stored last
	 * refresh and KuponyMinutesUntilRefresh, allows it. Unsent coupons are read from their file
	 * into AppShared.UnsentCoupons before loadAllCoupons runs.
	 */
	public void loadCoupons(){
    	if(AppShared.timeHasPassed(new Date(), AppShared.getKuponyLastRefresh(getApplicationContext()), AppShared.KuponyMinutesUntilRefresh)){
    		AppShared.UnsentCoupons = AppShared.loadJSONArrayFromFile(AppShared.UnsentCouponsFileName, getApplicationContext());
    		AppShared.loadAllCoupons(getApplicationContext());
    	}
    }
}

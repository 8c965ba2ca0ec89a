/*
 * Shows the user's stored card number, lets them delete the card after a confirmation, and hosts
 * the shared navigation drawer. onCreate binds the views, the drawer toggle and the action bar,
 * and onResume reloads the card number from the application object each time the screen comes
 * back. The delete button opens a dialog whose positive button calls deleteCard, which posts to
 * the delete service. If the reply has CardDeleted true, it calls removeCard on the shared token
 * and restarts the task at PlastovaKartaActivity; a false reply or an error fills the error panel
 * through setErrorText. The drawer listener picks a target activity by the tapped item's title.
 */
package sk.obvatra.zonecode;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONException;
import org.json.JSONObject;

public class VasaPlastovaKartaActivity extends BaseActivity{

	/**
	 * Refreshed in onResume rather than onCreate, so a card change made on another screen shows
	 * when the user returns here.
	 */
	String cardNumber;
	private ListView lViewDrewer;
	private DrawerLayout mDrawerLayout;
	private ActionBarDrawerToggle mDrawerToggle;
	TextView vasaKartaNumber;
	ProgressBar vasaKartaProgressBar;
	RelativeLayout vasaKartaErrorLayout;
	Button vasaKartaButton;
	ScrollView vasaKartaScroll;
	TextView odskenovanaKartaErrorTitle;
	TextView odskenovanaKartaErrorText;
	
	/**
	 * Drawer row that every branch of the drawer listener re-checks, so the highlight stays on
	 * this screen's row whatever was tapped.
	 */
	int currentPosition = 7;
	
	/**
	 * Runs after onCreate, so vasaKartaNumber is already bound here; the raw EAN is passed through
	 * getFormattedEAN before display.
	 */
	protected void onResume() {
		super.onResume();
		cardNumber = ((AppShared)getApplication()).getUserCardEAN();
		vasaKartaNumber.setText(AppShared.getFormattedEAN(cardNumber));
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_vasa_plastova_karta);
		
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

		// Both overrides only call super, so the toggle keeps its default behaviour and uses the
		// menubutton drawable as its indicator.
		mDrawerToggle = new ActionBarDrawerToggle(
				this,
				mDrawerLayout,
				R.drawable.menubutton,
				R.string.drawer_open,
				R.string.drawer_close
				) {
			public void onDrawerClosed(View view) {
				super.onDrawerClosed(view);
			}

			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
			}
		};

		// Registering the toggle as the drawer listener lets it follow the drawer's open and
		// closed state for the action bar icon.
		mDrawerLayout.setDrawerListener(mDrawerToggle);
		
		ActionBar mActionBar = getActionBar();
		
		mActionBar.setDisplayHomeAsUpEnabled(true);
	    mActionBar.setHomeButtonEnabled(true);
	    mActionBar.setDisplayShowHomeEnabled(true);
	    mActionBar.setDisplayShowTitleEnabled(true);
	    
		// Enabled here but switched off two calls later; the last call wins, so no logo or home
		// icon shows while the home button stays enabled.
		mActionBar.setDisplayUseLogoEnabled(true);
		
		// removing the icon
		mActionBar.setDisplayUseLogoEnabled(false);
		mActionBar.setDisplayShowHomeEnabled(false);
		
		// These views are bound before the click listener is set and before onResume writes to
		// vasaKartaNumber.
		vasaKartaProgressBar = (ProgressBar)findViewById(R.id.vasaKartaProgressBar);
		vasaKartaErrorLayout = (RelativeLayout)findViewById(R.id.vasaKartaErrorLayout);
		vasaKartaButton = (Button)findViewById(R.id.vasaKartaButton);
		vasaKartaNumber = (TextView)findViewById(R.id.vasaKartaNumber);
		vasaKartaScroll = (ScrollView)findViewById(R.id.vasaKartaScroll);
		
		// Title and body text views that live inside vasaKartaErrorLayout and are filled by
		// setErrorText.
		odskenovanaKartaErrorTitle = (TextView)findViewById(R.id.odskenovanaKartaErrorTitle);
		odskenovanaKartaErrorText = (TextView)findViewById(R.id.odskenovanaKartaErrorText);
		
		vasaKartaButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				buildAlertMessageDeleteCard();
			}
		});
		
		lViewDrewer = (ListView)findViewById(R.id.left_drawer);
		registerForContextMenu(lViewDrewer);
		lViewDrewer.setDivider(null);
		// The adapter is a static shared through AppShared, so its items must be DrewerMenuItem
		// objects for the cast in the click listener.
		lViewDrewer.setAdapter(AppShared.DrewerAdapter);
		
		lViewDrewer.setOnItemClickListener(new DrawerItemClickListener());
		lViewDrewer.setItemChecked(currentPosition, true);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.vasa_plastova_karta, menu);
		return true;
	}
	
	@Override
	public boolean onKeyDown(int keycode, KeyEvent e) {
		// The menu key toggles the drawer and is always consumed; every other key goes to the
		// superclass, which decides whether it is consumed.
		boolean eventConsumed = true;
		switch(keycode) {
		case KeyEvent.KEYCODE_MENU:
			if (mDrawerLayout.isDrawerOpen(lViewDrewer))
	        	 mDrawerLayout.closeDrawer(lViewDrewer);
	         else
	        	 mDrawerLayout.openDrawer(lViewDrewer);
			break;     
		default:
			eventConsumed = super.onKeyDown(keycode, e);
			break;
		};
		
		return eventConsumed;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.

		if (mDrawerToggle.onOptionsItemSelected(item)) {
			return true;
		}

		int id = item.getItemId();
		if (android.R.id.home == item.getItemId()) {
			// Closes this screen, then control falls through to the checks below and finally to
			// the superclass.
			finish();

		}
		
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		// Syncing here, after state restore, makes the indicator match whether the drawer was
		// restored open or closed.
		super.onPostCreate(savedInstanceState);
		// Sync the toggle state after onRestoreInstanceState has occurred.
		mDrawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The toggle has to be told about configuration changes so its indicator is rebuilt for
		// the new configuration.
		mDrawerToggle.onConfigurationChanged(newConfig);
	}
	
	
	
	/**
	 * Shows the progress bar first; every path below hides it again, whether the reply succeeds,
	 * fails or the network is missing.
	 */
	private void deleteCard(){
		
		// The server answers with CardDeleted=true / false

		vasaKartaProgressBar.setVisibility(View.VISIBLE);
		
		// POST with a null body, authenticated with the shared token and queued on the shared
		// request queue; start() is only called further down.
		JsonObjectRequestSecure jsonObjectRequestSecure = new JsonObjectRequestSecure(Request.Method.POST, AppShared.DELETE_CARD_SERVICE, null, AppShared.token, new Response.Listener<JSONObject>(){
			@Override
			public void onResponse(JSONObject response) {
				
				try {
					// getBoolean throws if CardDeleted is absent or not a boolean; the catch only
					// prints, so no error panel appears, but the progress bar is still hidden
					// afterwards.
					boolean resp = response.getBoolean("CardDeleted");
					
					if(resp)
					{
						AppShared.token.removeCard();
						Intent intent = new Intent(getApplicationContext(), PlastovaKartaActivity.class);
						// Clearing the task means Back cannot return to this screen, which would
						// still show the deleted card.
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						startActivity(intent);
						Toast.makeText(getApplicationContext(),getResources().getString(R.string.card_deleted),Toast.LENGTH_LONG).show();
					}
					
					if(!resp)
					{
						// On a false reply the screen stays open and the error panel explains that
						// the card was not deleted.
						setErrorText(getResources().getString(R.string.title_card_not_deleted), getResources().getString(R.string.text_card_not_deleted));
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
				vasaKartaProgressBar.setVisibility(View.GONE);
			}
		}, new Response.ErrorListener(){
			@Override
			public void onErrorResponse(VolleyError error) {
				
				// Stays -1 if networkResponse is null or its body is not JSON with ErrorType,
				// because the exception is caught; for example, a timeout leaves -1 and the
				// generic parse error is shown.
				int errorType = -1;
				try{
					errorType = new JSONObject(new String(error.networkResponse.data)).getInt("ErrorType");
					if(AppShared.SHOW_LOG) Log.d("RequestError", new String(error.networkResponse.data));
				}
				catch(Exception e){
					e.printStackTrace();
				}
				 
				 // Only ErrorType 1 skips the panel; any other value, including the -1 default,
				 // shows the same title and text.
				 if(errorType != 1)
				 setErrorText(getResources().getString(R.string.title_json_from_server_could_not_be_parsed), getResources().getString(R.string.text_json_from_server_could_not_be_parsed));
				vasaKartaProgressBar.setVisibility(View.GONE);
			}
		}, AppShared.mRequestQueue);
		
		// The request is only started when a network is available; otherwise a toast is shown
		// and the progress bar is hidden again.
		if(isNetworkAvailable())
			jsonObjectRequestSecure.start();
		else {
			Toast.makeText(getApplicationContext(), R.string.text_internet_connection_not_available, Toast.LENGTH_SHORT).show();
			vasaKartaProgressBar.setVisibility(View.GONE);
		}
		
	}
	
	private void buildAlertMessageDeleteCard() {
	      // Not cancelable, so Back or a tap outside cannot close it; only the two buttons do, and
	      // only the positive one calls deleteCard.
	      final AlertDialog.Builder builder = new AlertDialog.Builder(this);
	      String nie = getResources().getString(R.string.no);
	      String ano = getResources().getString(R.string.yes);
	      builder.setMessage(getResources().getString(R.string.delete_card_dialog))
	             .setCancelable(false)
	             .setPositiveButton(ano, new DialogInterface.OnClickListener() {
	                 public void onClick(final DialogInterface dialog, final int id) {
	                      deleteCard();
	                 }
	             })
	             .setNegativeButton(nie, new DialogInterface.OnClickListener() {
	                 public void onClick(final DialogInterface dialog, final int id) {
	                      dialog.cancel();
	                 }
	             });
	      final AlertDialog alert = builder.create();
	      alert.show();
	 }
	
	/**
	 * Makes the error layout visible and scrolls to the top so the panel can be seen even after
	 * the user has scrolled down.
	 */
	private void setErrorText(String title, String body){
		vasaKartaErrorLayout.setVisibility(View.VISIBLE);
		odskenovanaKartaErrorTitle.setText(title);
		odskenovanaKartaErrorText.setText(body);
		vasaKartaScroll.fullScroll(ScrollView.FOCUS_UP);
	}
	
	
	/**
	 * Slouží pro listener items v draweru
	 *
	 */	
	private class DrawerItemClickListener implements ListView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			
			// Branches are chosen by comparing the item's title with localized strings, so a title
			// that differs from those resources triggers no branch.
			DrewerMenuItem item = (DrewerMenuItem) parent.getItemAtPosition(position);		
			
			if(item.title.equals(getString(R.string.main_menu_home))){
				
				mDrawerLayout.closeDrawers();
				
				Intent intent = new Intent(VasaPlastovaKartaActivity.this, MainActivity.class); 
				startActivity(intent);
				
				lViewDrewer.setItemChecked(currentPosition, true);
			}
			
			
			
			
			else if(item.title.equals(getString(R.string.main_menu_news))){
				
				mDrawerLayout.closeDrawers();
				
				// Start of the target activity is delayed by 300 ms after closeDrawers, so the
				// drawer begins closing before the new screen opens; the home, saved, profile,
				// settings and about branches start at once.
				mDrawerLayout.postDelayed(new Runnable(){
					@Override
					public void run() {
						Intent intent = new Intent(VasaPlastovaKartaActivity.this, NovinkySwipeActivity.class); 
						startActivity(intent);
						
					}
				}, 300);
				
				
				
				lViewDrewer.setItemChecked(currentPosition, true);
			}
			
			
			
			else if(item.title.equals(getString(R.string.main_menu_ventures))){
				
				mDrawerLayout.closeDrawers();
				
				
				mDrawerLayout.postDelayed(new Runnable(){
					@Override
					public void run() {
						Intent intent = new Intent(VasaPlastovaKartaActivity.this, PodnikyActivity.class); 
						startActivity(intent);
						
					}
				}, 300);
								
				
				lViewDrewer.setItemChecked(currentPosition, true);
			}
			
			
			
			else if(item.title.equals(getString(R.string.main_menu_coupons))){
				
				mDrawerLayout.closeDrawers();
				
				mDrawerLayout.postDelayed(new Runnable(){
					@Override
					public void run() {
						Intent intent = new Intent(VasaPlastovaKartaActivity.this, KuponyActivity.class); 
						startActivity(intent);
						
					}
				}, 300);
								
				
				lViewDrewer.setItemChecked(currentPosition, true);
			}
			
			
			
			
			// From here on the checks are separate ifs rather than else-ifs, so each of these
			// titles is tested even after one of the earlier branches has matched.
			if(item.title.equals(getString(R.string.main_menu_saved))){
				
				mDrawerLayout.closeDrawers();
				
				Intent intent = new Intent(VasaPlastovaKartaActivity.this, UsetreneActivity.class); 
				startActivity(intent);
				
				lViewDrewer.setItemChecked(currentPosition, true);
			}
			
			
			
			
			if(item.title.equals(getString(R.string.main_menu_map))){
				
				mDrawerLayout.closeDrawers();
				
				mDrawerLayout.postDelayed(new Runnable(){
					@Override
					public void run() {
						Intent intent = new Intent(VasaPlastovaKartaActivity.this, MapsClusteringActivity.class); 
						startActivity(intent);
					}
				}, 300);
				
				lViewDrewer.setItemChecked(currentPosition, true);
			}
			
			
			
			
			// This screen's own entry only closes the drawer; no activity is started.
			if(item.title.equals(getString(R.string.main_menu_plastic_card))){
				
				mDrawerLayout.closeDrawers();
				
				lViewDrewer.setItemChecked(currentPosition, true);
			}
			
			if(item.title.equals(getString(R.string.main_menu_profile))){
				mDrawerLayout.closeDrawers();
				
					Intent intent = new Intent(VasaPlastovaKartaActivity.this, ProfileActivity.class); 
					startActivity(intent);
				
				lViewDrewer.setItemChecked(currentPosition, true);
					
			}
			
			
			
			if(item.title.equals(getString(R.string.main_menu_settings))){
				
				mDrawerLayout.closeDrawers();
				
				Intent intent = new Intent(VasaPlastovaKartaActivity.this, NastaveniaActivity.class); 
				startActivity(intent);
				
				lViewDrewer.setItemChecked(currentPosition, true);
			}
			
			
			if(item.title.equals(getString(R.string.main_menu_about))){
				
				mDrawerLayout.closeDrawers();
				
				Intent intent = new Intent(VasaPlastovaKartaActivity.this, OAplikaciiActivity.class); 
				startActivity(intent);
				
				lViewDrewer.setItemChecked(currentPosition, true);
			}
			
			
			if(item.title.equals(getString(R.string.main_menu_logout))){
				
				mDrawerLayout.closeDrawers();
				
				// logOut runs before LoginActivity is started with task-clearing flags, so no
				// earlier screen remains on the back stack.
				logOut();
				
				Intent intent = new Intent(getApplicationContext(), LoginActivity.class); 
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(intent);
				
				lViewDrewer.setItemChecked(currentPosition, true);
			}
			
			
		}
	}
	
	
}

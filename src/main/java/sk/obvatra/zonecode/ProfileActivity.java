/*
 * Shows the signed-in user's profile screen and a navigation drawer shared with other screens.
 * Each onResume calls loadData, which reads the session JSON from AppShared.token, fills the text
 * views, counts medals per level to show or hide their layouts, and queues a Volley request for
 * the photo. getProfileImageBitmap turns that photo into a circular bitmap. Pull-to-refresh first
 * refreshes the token through the shared request queue and then reloads from the session. Views
 * are bound in onCreate, which must run before loadData touches them.
 */
package sk.obvatra.zonecode;

import android.app.ActionBar;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProfileActivity extends BaseActivity {
	
	/**
	 * Drawer row this screen marks as checked; every drawer click re-checks it, so after
	 * navigating away the highlight still sits on this row.
	 */
	int currentPosition = 8;
	private DrawerLayout mDrawerLayout;
	private ActionBarDrawerToggle mDrawerToggle;
	private ListView lViewDrewer;
	
	public final String TAG = getClass().getSimpleName();
	
	TextView profileFirstNameText;
	TextView profileLastNameText;
	TextView profileYearsOldText;
	TextView profileStreetAdressText;
	TextView profileCityText;
	TextView profileClenOdText;
	
	TextView profilePocetNakupovTitle;
	TextView profileUsetrenychTitle;
	TextView profilePodnikovTitle;
	TextView profileRecenziiTitle;
	
	RelativeLayout medalBronzeLayout;
	TextView medalBronzeCount;
	RelativeLayout medalSilverLayout;
	TextView medalSilverCount;
	RelativeLayout medalGoldLayout;
	TextView medalGoldCount;
	RelativeLayout medalsLayout;
	
	SwipeRefreshLayout swipeLayout;
	
	ImageView photo;
	
	Button shareButton;
	
	@Override
    protected void onStop () {
        super.onStop();
        // Cancels pending requests on the shared queue whose tag is this activity, so their
        // listeners stop once the screen is no longer visible.
        AppShared.mRequestQueue.cancelAll(this);
    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_profile);
		
		ActionBar mActionBar = getActionBar();
		
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		// Ties the drawer to the action bar's home button; both overrides only pass through to the
		// superclass.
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
		
		mDrawerLayout.setDrawerListener(mDrawerToggle);
		
		// Looks up the platform's action bar title view by name; getIdentifier yields 0 when no
		// such id exists, and findViewById can still return null, hence both checks before
		// recolouring.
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
        mActionBar.setDisplayUseLogoEnabled(true);

        // These later calls override the earlier ones, so the final state has the logo and home
        // icon hidden while the up affordance and the title stay enabled.
        mActionBar.setDisplayUseLogoEnabled(false);
        mActionBar.setDisplayShowHomeEnabled(false);
		
		//ListVew Drawer inicialization
		lViewDrewer = (ListView)findViewById(R.id.left_drawer);
		registerForContextMenu(lViewDrewer);
		
		lViewDrewer.setDivider(null);
		lViewDrewer.setAdapter(AppShared.DrewerAdapter);		
		// Marks this screen's row in the drawer list as checked.
		lViewDrewer.setItemChecked(currentPosition, true);
		lViewDrewer.setOnItemClickListener(new DrawerItemClickListener());
		
		profileFirstNameText = (TextView)findViewById(R.id.profileFirstNameText);
		profileLastNameText = (TextView)findViewById(R.id.profileLastNameText);
		profileYearsOldText = (TextView)findViewById(R.id.profileYearsOldText);
		profileStreetAdressText = (TextView)findViewById(R.id.profileStreetAdressText);
		profileCityText = (TextView)findViewById(R.id.profileCityText);
		profileClenOdText = (TextView)findViewById(R.id.profileClenOdText);
		
		profilePocetNakupovTitle = (TextView)findViewById(R.id.profilePocetNakupovTitle);
		profileUsetrenychTitle = (TextView)findViewById(R.id.profileUsetrenychTitle);
		profilePodnikovTitle = (TextView)findViewById(R.id.profilePodnikovTitle);
		profileRecenziiTitle = (TextView)findViewById(R.id.profileRecenziiTitle);
		
		medalBronzeLayout = (RelativeLayout)findViewById(R.id.medalBronzeLayout);
		medalBronzeCount = (TextView)findViewById(R.id.medalBronzeCount);
		medalSilverLayout = (RelativeLayout)findViewById(R.id.medalSilverLayout);
		medalSilverCount = (TextView)findViewById(R.id.medalSilverCount);
		medalGoldLayout = (RelativeLayout)findViewById(R.id.medalGoldLayout);
		medalGoldCount = (TextView)findViewById(R.id.medalGoldCount);
		medalsLayout = (RelativeLayout)findViewById(R.id.medalsLayout);
		
		swipeLayout = (SwipeRefreshLayout)findViewById(R.id.SwipeRefresh);
		
		swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			
			@Override
			public void onRefresh() {
				// On refresh the token is renewed first; only a successful renewal reloads the
				// views from the session, while failure just stops the spinner.
				AppShared.token.refreshToken(new Response.Listener() {

					@Override
					public void onResponse(Object response) {
						swipeLayout.setRefreshing(false);
						
						loadData();
					}
					
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						
						int errorType = -1;
						
						try {
							// The error body is parsed as JSON for its ErrorType; any failure
							// here, such as a missing network response or a body that is not JSON,
							// is caught so the spinner below is still stopped.
							errorType = new JSONObject(new String(error.networkResponse.data)).getInt("ErrorType");
							if (AppShared.SHOW_LOG) {
								Log.d("RequestError", new String(error.networkResponse.data));
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						
						swipeLayout.setRefreshing(false);
					}
					
				}, AppShared.mRequestQueue);
			}
		});
		
		photo = (ImageView)findViewById(R.id.photo);
		
		shareButton = (Button)findViewById(R.id.shareButton);		

		shareButton.setOnClickListener(new Button.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Plain-text share of a fixed string, offered through a chooser so the user picks
				// the target app.
				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_text));
				sendIntent.setType("text/plain");
				startActivity(Intent.createChooser(sendIntent,getResources().getText(R.string.send_to)));
			}
		});

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.profile, menu);
		return true;
	}
	
	@Override
	public boolean onKeyDown(int keycode, KeyEvent e) {
	  // The menu key toggles the drawer and is consumed by returning true; every other key goes to
	  // the default handling.
	  boolean retValue = true;
	    switch(keycode) {
	    case KeyEvent.KEYCODE_MENU:
	    	
	    	if (mDrawerLayout.isDrawerOpen(lViewDrewer)) {
				mDrawerLayout.closeDrawer(lViewDrewer);
			} else {
				mDrawerLayout.openDrawer(lViewDrewer);
			}
	    	
	        break;

	    default:
	    	retValue = super.onKeyDown(keycode, e);
	        break;
	    }
	  return retValue;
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
        mDrawerToggle.onConfigurationChanged(newConfig);
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		
		boolean retValue = true;
		
		int id = item.getItemId();
		
		// The drawer toggle gets the item first; if it handles the home button, nothing else runs.
		// Otherwise the edit item opens the profile editor, home finishes this screen, and both
		// still reach the superclass for the return value.
		if (mDrawerToggle.onOptionsItemSelected(item)) {
			retValue = true;
		} else {
			if(id == R.id.action_edit_profile) {
				Intent intent = new Intent(this, ProfilUpravaActivity.class);
				startActivity(intent);
				
			}
			
			 if (android.R.id.home == item.getItemId()) {
				 finish();
			 }
			
			retValue = super.onOptionsItemSelected(item);
		}
		
		return retValue;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Reloading on every resume makes changes saved in the profile editor appear when the user
		// comes back.
		loadData();
	}
	
	public void loadData() {
		// With no session nothing is updated, and the views keep whatever they showed before.
		if (AppShared.token.getSession() != null) {
			JSONObject jsonObject = AppShared.token.getSession();
			
			if (AppShared.SHOW_LOG) { Log.d("UserJSON", jsonObject.toString()); }
			
			profileFirstNameText.setText(jsonObject.optString("FirstName"));
			profileLastNameText.setText(jsonObject.optString("LastName"));
			profileYearsOldText.setText(jsonObject.optString("Age"));
			profileStreetAdressText.setText(jsonObject.optString("Address"));
			
			// A ZIP stored as JSON null comes back from optString as the text "null", so it is
			// blanked; for example, a null ZIP with City "X" shows " X".
			String zip = jsonObject.optString("ZIP");
			if (zip.equals("null")) {
				zip = "";
			}
			
			profileCityText.setText(zip + " " + jsonObject.optString("City"));
			// The server timestamp is converted to a date, reformatted and appended to the
			// localized "member since" prefix.
			profileClenOdText.setText(getString(R.string.member_since) + AppShared.dateToOurFormat(AppShared.serverTimeToDate(jsonObject.optString("MemberSince"))));
			
			profilePocetNakupovTitle.setText(Integer.toString(jsonObject.optInt("PurchaseCount")));
			// Formats with the default locale to two decimals, so Saved 3.5 shows "3.50€" or
			// "3,50€" depending on the device.
			profileUsetrenychTitle.setText(String.format("%.2f€", jsonObject.optDouble("Saved")));
			profilePodnikovTitle.setText(Integer.toString(jsonObject.optInt("VentureCount")));
			profileRecenziiTitle.setText(Integer.toString(jsonObject.optInt("ReviewCount")));
			
			
			//Medals
			int bronzeCount = 0;
			int silverCount = 0;
			int goldCount = 0;
			
			// Maps Level 0, 1 and 2 to bronze, silver and gold; other levels are ignored, and a
			// later entry with the same level overwrites the count rather than adding to it.
			// Example: [{Level 0, Count 2}, {Level 2, Count 1}] gives bronze 2, silver 0, gold 1.
			JSONArray gradePreview = jsonObject.optJSONArray("GradePreview");
			for (int i = 0; i < gradePreview.length();i++) {
				JSONObject temp = gradePreview.optJSONObject(i);
				
				if (temp.optInt("Level") == 0) {
					bronzeCount = temp.optInt("Count");
				}
				
				if (temp.optInt("Level") == 1) {
					silverCount = temp.optInt("Count");
				}
				
				if (temp.optInt("Level") == 2) {
					goldCount = temp.optInt("Count");
				}
			}
			
			// With no medals at all, the whole medal section is hidden; it shows again once a
			// later load has medals.
			if (bronzeCount == 0 && silverCount == 0 && goldCount == 0) {
				medalsLayout.setVisibility(RelativeLayout.GONE);
			} else {
				medalsLayout.setVisibility(RelativeLayout.VISIBLE);
			}
			
			// Each tier is hidden on its own when its count is 0, while its count text below is
			// still set.
			if (bronzeCount == 0) {
				medalBronzeLayout.setVisibility(RelativeLayout.GONE);
			} else {
				medalBronzeLayout.setVisibility(RelativeLayout.VISIBLE);
			}
			
			if (silverCount == 0) {
				medalSilverLayout.setVisibility(RelativeLayout.GONE);
			} else {
				medalSilverLayout.setVisibility(RelativeLayout.VISIBLE);
			}
			
			if (goldCount == 0) {
				medalGoldLayout.setVisibility(RelativeLayout.GONE);
			} else {
				medalGoldLayout.setVisibility(RelativeLayout.VISIBLE);
			}
			
			medalBronzeCount.setText(String.valueOf(bronzeCount) + "x");
			medalSilverCount.setText(String.valueOf(silverCount) + "x");
			medalGoldCount.setText(String.valueOf(goldCount) + "x");
			
			
			// The photo URL is the USER_PHOTO base plus the user's Guid and ".jpg". Zero max width
			// and height ask Volley for the full-size image. Success shows it as a circle, and any
			// error falls back to the default picture.
			String url_logo = AppShared.USER_PHOTO + jsonObject.optString("Guid")+".jpg";
	        ImageRequest request_logo = new ImageRequest(url_logo,
	                new Response.Listener<Bitmap>() {
	                    @Override
	                    public void onResponse(Bitmap response) {
	                    	// The target side is the downloaded height, so a 400x300 photo becomes
	                    	// a 300x300 circle.
	                    	photo.setImageBitmap(getProfileImageBitmap(response, response.getHeight()));
	                    }
	                }, 0, 0, null,
	                new Response.ErrorListener() {
	                    @Override
	                    public void onErrorResponse(VolleyError error) {
	                    	photo.setImageResource(R.drawable.profile_picture_default);
	                    }
	                });
	        
	        AppShared.mRequestQueue.add(request_logo);
		}
	}
	
	/**
	 * Cuts a centred square with side min(width, height), scales it to pixels by pixels, and draws
	 * a circle of that size onto a transparent canvas. The image is then painted over it with
	 * SRC_IN, so only the pixels inside the circle survive.
	 */
	public static Bitmap getProfileImageBitmap(Bitmap bitmap, int pixels) {
		
		Bitmap cropBmp;
		
		// Crop the centre square of the image
		if (bitmap.getWidth() >= bitmap.getHeight()){

		  // Landscape or square: the side is the height, offset horizontally; for 400x300 the
		  // square starts at x = 200 - 150 = 50.
		  cropBmp = Bitmap.createBitmap(bitmap, bitmap.getWidth()/2 - bitmap.getHeight()/2, 0, bitmap.getHeight(), bitmap.getHeight()); 

		 }
		else{

		  // Portrait: the side is the width, offset vertically; for 300x400 the square starts at y
		  // = 200 - 150 = 50.
		  cropBmp = Bitmap.createBitmap(bitmap, 0, bitmap.getHeight()/2 - bitmap.getWidth()/2, bitmap.getWidth(), bitmap.getWidth()); 

		 }

		
		// The false filter flag means unfiltered nearest-neighbour scaling.
		bitmap = Bitmap.createScaledBitmap(cropBmp, pixels, pixels, false);
		
		Bitmap output = Bitmap.createBitmap(pixels, pixels, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);

		// Only the opacity of this mask colour matters: SRC_IN keeps the source image's colours
		// wherever the destination is opaque, so the grey itself never shows.
		final int color = 0xff424242;
		final Paint paint = new Paint();
		final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		final RectF rectF = new RectF(rect);
		// A corner radius of half the side makes the rounded rectangle a circle; integer division
		// rounds odd sides down, e.g. 301 gives 150.
		final float roundPx = pixels/2;

		paint.setAntiAlias(true);
		// Clears to fully transparent so everything outside the circle stays transparent in the
		// output.
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(color);
		canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

		// Keep only the part of the image inside the circle
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);

		return output;
		}
	
	/** Handles navigation drawer item clicks */
	private class DrawerItemClickListener implements
			ListView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {

			// Items are matched by title against localized strings, not by position. Only the
			// first four checks form an else-if chain; the rest are separate ifs.
			DrewerMenuItem item = (DrewerMenuItem)parent.getItemAtPosition(position);
			
			if (item.title.equals(getString(R.string.main_menu_home))) {
				
				mDrawerLayout.closeDrawers();
				
				Intent intent = new Intent(ProfileActivity.this, MainActivity.class);

				startActivity(intent);
				
				lViewDrewer.setItemChecked(currentPosition, true);
			} else if (item.title.equals(getString(R.string.main_menu_news))) {
				
				mDrawerLayout.closeDrawers();
				
				// The 300 ms delay lets the drawer finish closing before the next activity starts,
				// while some other entries start theirs at once.
				mDrawerLayout.postDelayed(new Runnable() {
					@Override
					public void run() {
						Intent intent = new Intent(ProfileActivity.this, NovinkySwipeActivity.class);
						startActivity(intent);
					}
				}, 300);

				lViewDrewer.setItemChecked(currentPosition, true);
			} else if (item.title.equals(getString(R.string.main_menu_ventures))) {
				
				mDrawerLayout.closeDrawers();

				mDrawerLayout.postDelayed(new Runnable() {
					@Override
					public void run() {
						Intent intent = new Intent(ProfileActivity.this, PodnikyActivity.class);
						startActivity(intent);
					}
				}, 300);
				
				lViewDrewer.setItemChecked(currentPosition, true);
			} else if (item.title.equals(getString(R.string.main_menu_coupons))) {

				mDrawerLayout.closeDrawers();
				
				mDrawerLayout.postDelayed(new Runnable() {
					@Override
					public void run() {
						Intent intent = new Intent(ProfileActivity.this, KuponyActivity.class);
						startActivity(intent);
					}
				}, 300);
				
				lViewDrewer.setItemChecked(currentPosition, true);
			}
			if (item.title.equals(getString(R.string.main_menu_saved))) {
				
				mDrawerLayout.closeDrawers();
				
				Intent intent = new Intent(ProfileActivity.this, UsetreneActivity.class);
				startActivity(intent);
				
				lViewDrewer.setItemChecked(currentPosition, true);
			}
			if (item.title.equals(getString(R.string.main_menu_map))) {
				
				mDrawerLayout.closeDrawers();

				mDrawerLayout.postDelayed(new Runnable() {
					@Override
					public void run() {
						Intent intent = new Intent(ProfileActivity.this, MapsClusteringActivity.class);
						startActivity(intent);
					}
				}, 300);

				lViewDrewer.setItemChecked(currentPosition, true);
			}
			
			if (item.title.equals(getString(R.string.main_menu_plastic_card))) {

				mDrawerLayout.closeDrawers();
				
				// An empty or "null" card EAN means the user has no card yet, which opens the card
				// request screen after the delay; otherwise the user's card screen opens
				// immediately.
				String cardEAN = ((AppShared)ProfileActivity.this.getApplication()).getUserCardEAN();
				
				if (cardEAN.equals("") || cardEAN.equals("null")) {
					mDrawerLayout.postDelayed(new Runnable() {
						@Override
						public void run() {
							Intent intent = new Intent(ProfileActivity.this, PlastovaKartaActivity.class);
							startActivity(intent);
						}
					}, 300);
				} else {
					Intent intent = new Intent(ProfileActivity.this, VasaPlastovaKartaActivity.class);
					startActivity(intent);
				}
				
				lViewDrewer.setItemChecked(currentPosition, true);
			}
			// Already on the profile, so the entry only closes the drawer.
			if (item.title.equals(getString(R.string.main_menu_profile))) {
				
				mDrawerLayout.closeDrawers();
				
				lViewDrewer.setItemChecked(currentPosition, true);
			}
			if (item.title.equals(getString(R.string.main_menu_settings))) {
				
				mDrawerLayout.closeDrawers();
				
				Intent intent = new Intent(ProfileActivity.this, NastaveniaActivity.class);
				startActivity(intent);
				
				lViewDrewer.setItemChecked(currentPosition, true);
			}
			if (item.title.equals(getString(R.string.main_menu_about))) {
				
				mDrawerLayout.closeDrawers();
				
				Intent intent = new Intent(ProfileActivity.this, OAplikaciiActivity.class);
				startActivity(intent);
				
				lViewDrewer.setItemChecked(currentPosition, true);
			}
			
			if (item.title.equals(getString(R.string.main_menu_logout))) {
				
				mDrawerLayout.closeDrawers();
				
				// After logging out, the login screen starts with NEW_TASK and CLEAR_TASK, which
				// clear the existing task so Back cannot return to this profile.
				logOut();
				
				Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(intent);
				
				lViewDrewer.setItemChecked(currentPosition, true);
			}
		}
	}
}

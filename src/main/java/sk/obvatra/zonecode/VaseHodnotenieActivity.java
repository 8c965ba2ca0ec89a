/*
 * Shows one venture's name, logo and the current user's star rating, and lets the user give or
 * change that rating. onResume reads the venture JSON from the intent extra, and refreshContent
 * picks between an unrated state (clickable stars, send button) and a rated state (locked stars,
 * change button). Star clicks go through setRatingImage, which draws the stars and records the
 * pending choice in myNewRating. The send button posts VentureID with that choice through
 * rateVenture. A reply for the same venture updates the shared JSON caches and the intent extra,
 * so the next onResume shows the new rating.
 */
package sk.obvatra.zonecode;

import android.app.ActionBar;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

import org.json.JSONException;
import org.json.JSONObject;

public class VaseHodnotenieActivity extends BaseActivity {

	
	TextView podnikyHodnotenieTopTitle;
	RoundedNetworkImageView podnikyHodnotenieTopLogo;
	TextView podnikyHodnotenieRatingText;
	ImageView podnikyHodnotenieRatingStart1;
	ImageView podnikyHodnotenieRatingStart2;
	ImageView podnikyHodnotenieRatingStart3;
	ImageView podnikyHodnotenieRatingStart4;
	ImageView podnikyHodnotenieRatingStart5;
	TextView podnikyHodnotenieExplText;
	Button podnikyHodnotenieHodnotitButton;
	Button podnikyHodnotenieZmenitButton;
	/**
	 * Raw venture JSON from the intent, read again on each onResume.
	 */
	String VentureJSON;
	/**
	 * Server time text of the stored rating; it is the text "null" when the user has not rated.
	 */
	String myRatingTime;
	/**
	 * Rating already stored for this user, taken from MyRating and used for display and for the
	 * hint text after pressing change.
	 */
	int myRating = 0;
	/**
	 * Star currently chosen on screen; this is the value the send button posts.
	 */
	int myNewRating = 0;
	int VentureID = 0;
	/**
	 * Used as the Volley request tag so onStop can cancel this screen's requests.
	 */
	public final String TAG = getClass().getSimpleName();
	
	/**
	 * Loads logos through the app-wide request queue and logo memory cache.
	 */
	private ImageLoader mImageLoader = new ImageLoader(AppShared.mRequestQueue, AppShared.mMemoryCacheLogos);
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_vase_hodnotenie);
		
		podnikyHodnotenieTopTitle = (TextView)findViewById(R.id.podnikyHodnotenieTopTitle);
		podnikyHodnotenieTopLogo = (RoundedNetworkImageView)findViewById(R.id.podnikyHodnotenieTopLogo);
		podnikyHodnotenieRatingText = (TextView)findViewById(R.id.podnikyHodnotenieRatingText);
		podnikyHodnotenieRatingStart1 = (ImageView)findViewById(R.id.podnikyHodnotenieRatingStart1);
		podnikyHodnotenieRatingStart2 = (ImageView)findViewById(R.id.podnikyHodnotenieRatingStart2);
		podnikyHodnotenieRatingStart3 = (ImageView)findViewById(R.id.podnikyHodnotenieRatingStart3);
		podnikyHodnotenieRatingStart4 = (ImageView)findViewById(R.id.podnikyHodnotenieRatingStart4);
		podnikyHodnotenieRatingStart5 = (ImageView)findViewById(R.id.podnikyHodnotenieRatingStart5);
		podnikyHodnotenieExplText = (TextView)findViewById(R.id.podnikyHodnotenieExplText);
		podnikyHodnotenieHodnotitButton = (Button)findViewById(R.id.podnikyHodnotenieHodnotitButton);
		podnikyHodnotenieZmenitButton = (Button)findViewById(R.id.podnikyHodnotenieZmenitButton);
		
		// The up arrow is shown without the home icon, so taps on it reach onOptionsItemSelected
		// as android.R.id.home.
		ActionBar mActionBar = getActionBar();
		mActionBar.setDisplayHomeAsUpEnabled(true);
		mActionBar.setHomeButtonEnabled(true);
		mActionBar.setDisplayShowHomeEnabled(false);
		mActionBar.setDisplayShowTitleEnabled(true);
		mActionBar.setDisplayUseLogoEnabled(true);
		
		//action bar title color
		int actionBarTitleId = Resources.getSystem().getIdentifier("action_bar_title", "id", "android");
				// The platform id of the action bar title view is looked up by name. getIdentifier
				// returns 0 when no such id exists, and findViewById can still return null, so
				// both are checked before the title is colored white.
				if(actionBarTitleId > 0) {
				TextView title = (TextView) findViewById(actionBarTitleId);
				if(title != null)
				title.setTextColor(Color.WHITE);
				}
	}

	
	@Override
	protected void onResume() {
		super.onResume();
		// Reading the extra here rather than in onCreate picks up the JSON that rateVenture writes
		// back into the intent.
		VentureJSON = getIntent().getStringExtra("VentureJSON");
		refreshContent(VentureJSON);
		
		// Change returns to the unrated layout but keeps myRating for the hint text, then rebinds
		// the send button.
		podnikyHodnotenieZmenitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// This also resets myNewRating to 0, so pressing send before choosing a star posts
				// a rating of 0.
				setRatingImage(0);
				podnikyHodnotenieRatingText.setText(Integer.toString(0) + "/5");
				podnikyHodnotenieExplText.setText("kliknutím na hviezdu vyberiete hodnotenie, \n "
						+ "Vaše predošlé bolo " + Integer.toString(myRating) + "/5");
				podnikyHodnotenieHodnotitButton.setVisibility(View.VISIBLE);
				podnikyHodnotenieZmenitButton.setVisibility(View.GONE);
				enableRating();
				
				podnikyHodnotenieHodnotitButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						rateVenture(VentureID, myNewRating);
					}
				});
			}
		});
		
		
		
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.vase_hodnotenie, menu);
		return true;
	}
	

	@Override
	protected void onStop() {
		super.onStop();
		// Cancelling by TAG keeps pending rating replies from reaching their listeners once the
		// screen has stopped.
		AppShared.mRequestQueue.cancelAll(TAG);
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	
		int id = item.getItemId();
		
		// Up finishes this activity, which returns to whatever screen started it; the event is
		// still passed on to super.
		if (android.R.id.home == item.getItemId()){
		    finish();
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Fills the header and chooses the rated or unrated layout from the venture JSON. An
	 * unparseable string leaves the screen unchanged. A missing key stops reading at that key, and
	 * the values read before it are kept.
	 */
	public void refreshContent(String json) {
		JSONObject jsonObject = null;
		try 
		{
			jsonObject = new JSONObject(json);
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
		}	

		if (jsonObject != null)
		{
			try 
			{
				podnikyHodnotenieTopTitle.setText(jsonObject.getString("Name"));
				// The logo address is the logo base, then the venture Guid, then the fixed suffix
				// "-4.png".
				String logo_url = AppShared.PODNIKY_LOGO_ADRESS + jsonObject.getString("Guid")
						+ "-4.png";
				podnikyHodnotenieTopLogo.setImageUrl(logo_url, mImageLoader);
				
				myRating = jsonObject.getInt("MyRating");
				myRatingTime = jsonObject.getString("MyRatingTime");
				VentureID = jsonObject.getInt("Id");
			} 
			catch (JSONException e) 
			{
				e.printStackTrace();
			}
		
			// getString turns a JSON null into the text "null", so a rating of 0 with a null time
			// means the user has never rated this venture. Example: MyRating 0 with MyRatingTime
			// null gives the unrated layout, while MyRating 4 with a time gives four full stars
			// and "4/5".
			if (myRating == 0 && myRatingTime.equals("null")) {
				setRatingImage(0);
				enableRating();
				podnikyHodnotenieExplText.setText("kliknutím na hviezdu vyberiete hodnotenie");
				podnikyHodnotenieRatingText.setText("0" + "/5");
				podnikyHodnotenieHodnotitButton.setVisibility(View.VISIBLE);
				podnikyHodnotenieZmenitButton.setVisibility(View.GONE);
				
				podnikyHodnotenieHodnotitButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						rateVenture(VentureID, myNewRating);
					}
				});
			}
			else {
				disableRating();
				setRatingImage(myRating);
				podnikyHodnotenieRatingText.setText(Integer.toString(myRating) + "/5");
				// The server time is parsed to a Date and then formatted for display.
				podnikyHodnotenieExplText.setText("hodnotené " + AppShared.dateToOurFormat(AppShared.serverTimeToDate(myRatingTime)));
				podnikyHodnotenieHodnotitButton.setVisibility(View.GONE);
				podnikyHodnotenieZmenitButton.setVisibility(View.VISIBLE);
			}
		
		}
	}
	
	
	/**
	 * Draws rating full stars followed by empty ones and stores rating as the pending choice.
	 * Example: 3 fills stars 1 to 3 and empties stars 4 and 5. A value outside 0 to 5 changes no
	 * image but is still stored in myNewRating.
	 */
	public void setRatingImage(int rating) {
		// Stored first, so every star click, every reset and the redraw after a reply also set
		// what the send button posts.
		myNewRating = rating;
		if (rating == 0) {
			podnikyHodnotenieRatingStart1.setImageResource(R.drawable.rating_star_big_empty);
			podnikyHodnotenieRatingStart2.setImageResource(R.drawable.rating_star_big_empty);
			podnikyHodnotenieRatingStart3.setImageResource(R.drawable.rating_star_big_empty);
			podnikyHodnotenieRatingStart4.setImageResource(R.drawable.rating_star_big_empty);
			podnikyHodnotenieRatingStart5.setImageResource(R.drawable.rating_star_big_empty);
		}
		
		if (rating == 1) {
			podnikyHodnotenieRatingStart1.setImageResource(R.drawable.rating_star_big_full);
			podnikyHodnotenieRatingStart2.setImageResource(R.drawable.rating_star_big_empty);
			podnikyHodnotenieRatingStart3.setImageResource(R.drawable.rating_star_big_empty);
			podnikyHodnotenieRatingStart4.setImageResource(R.drawable.rating_star_big_empty);
			podnikyHodnotenieRatingStart5.setImageResource(R.drawable.rating_star_big_empty);
		}
		
		if (rating == 2) {
			podnikyHodnotenieRatingStart1.setImageResource(R.drawable.rating_star_big_full);
			podnikyHodnotenieRatingStart2.setImageResource(R.drawable.rating_star_big_full);
			podnikyHodnotenieRatingStart3.setImageResource(R.drawable.rating_star_big_empty);
			podnikyHodnotenieRatingStart4.setImageResource(R.drawable.rating_star_big_empty);
			podnikyHodnotenieRatingStart5.setImageResource(R.drawable.rating_star_big_empty);
		}
		
		if (rating == 3) {
			podnikyHodnotenieRatingStart1.setImageResource(R.drawable.rating_star_big_full);
			podnikyHodnotenieRatingStart2.setImageResource(R.drawable.rating_star_big_full);
			podnikyHodnotenieRatingStart3.setImageResource(R.drawable.rating_star_big_full);
			podnikyHodnotenieRatingStart4.setImageResource(R.drawable.rating_star_big_empty);
			podnikyHodnotenieRatingStart5.setImageResource(R.drawable.rating_star_big_empty);
		}
		
		if (rating == 4) {
			podnikyHodnotenieRatingStart1.setImageResource(R.drawable.rating_star_big_full);
			podnikyHodnotenieRatingStart2.setImageResource(R.drawable.rating_star_big_full);
			podnikyHodnotenieRatingStart3.setImageResource(R.drawable.rating_star_big_full);
			podnikyHodnotenieRatingStart4.setImageResource(R.drawable.rating_star_big_full);
			podnikyHodnotenieRatingStart5.setImageResource(R.drawable.rating_star_big_empty);
		}
		
		if (rating == 5) {
			podnikyHodnotenieRatingStart1.setImageResource(R.drawable.rating_star_big_full);
			podnikyHodnotenieRatingStart2.setImageResource(R.drawable.rating_star_big_full);
			podnikyHodnotenieRatingStart3.setImageResource(R.drawable.rating_star_big_full);
			podnikyHodnotenieRatingStart4.setImageResource(R.drawable.rating_star_big_full);
			podnikyHodnotenieRatingStart5.setImageResource(R.drawable.rating_star_big_full);
		}
		
	}
	
	/**
	 * Each star selects the rating equal to its position. setOnClickListener makes a view
	 * clickable again, so calling this undoes disableRating.
	 */
	public void enableRating() {
		podnikyHodnotenieRatingStart1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setRatingImage(1);
			}
		});
		
		podnikyHodnotenieRatingStart2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setRatingImage(2);
			}
		});
		
		podnikyHodnotenieRatingStart3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setRatingImage(3);
			}
		});
		
		podnikyHodnotenieRatingStart4.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setRatingImage(4);
			}
		});
		
		podnikyHodnotenieRatingStart5.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setRatingImage(5);
			}
		});
	}
	
	/**
	 * Stops star clicks but keeps the listeners in place; a later enableRating turns clicks back
	 * on.
	 */
	public void disableRating() {
		podnikyHodnotenieRatingStart1.setClickable(false);
		podnikyHodnotenieRatingStart2.setClickable(false);
		podnikyHodnotenieRatingStart3.setClickable(false);
		podnikyHodnotenieRatingStart4.setClickable(false);
		podnikyHodnotenieRatingStart5.setClickable(false);
	}
	
	/**
	 * Posts VentureId and Rating to the rating service with the shared token. On a reply for the
	 * same venture it locks the stars, updates the caches and shows the rated layout. An error
	 * puts the send label back and shows a general error toast.
	 */
	private void rateVenture(final int ventureID, final int rating ) {

		String url = AppShared.VENTURES_RATING_SERVICE;
		
		JSONObject jsonObject = new JSONObject();
		try {
			// Each key is added once to a fresh object, so accumulate acts like put.
			jsonObject.accumulate("VentureId", ventureID);
			jsonObject.accumulate("Rating", rating) ;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		
		// The button shows the sending text until a reply or an error puts the send label back.
		podnikyHodnotenieHodnotitButton.setText(getString(R.string.sending_request_text));
		
		JsonObjectRequestSecure jsObjRequest = new JsonObjectRequestSecure
		        (Request.Method.POST, url, jsonObject, AppShared.token, new Response.Listener<JSONObject>() {

		    @Override
		    public void onResponse(JSONObject response) {
		        if (AppShared.SHOW_LOG) {
		        	Log.d("RatingJSON",response.toString()); 
		        }
		          
		          int returnedRating = response.optInt("Rating");
				  int returnedRatingCount = response.optInt("RatingsCount");
				  // optInt gives 0 for a missing key, so a reply without VentureId never matches a
				  // real id and leaves the screen as it is.
				  int returnedVentureId = response.optInt("VentureId");
				  
		          // display response
		          if (ventureID == returnedVentureId) {  
		  	
		        	  disableRating();
		        	  
		        	  try {
						// Stores this user's rating and the local time in the shared detail JSON and in
						// the extra that onResume reads. A parse failure skips only this cache update.
						JSONObject jsonObject = new JSONObject(AppShared.ventureDetailsJSON);
						jsonObject.put("MyRating", rating);
						jsonObject.put("MyRatingTime", AppShared.getDateTime());
						AppShared.ventureDetailsJSON = jsonObject.toString();
						getIntent().putExtra("VentureJSON", AppShared.ventureDetailsJSON);
		        	  } catch (JSONException e) {
						e.printStackTrace();
		        	  }
						
					try {
						// Stores the server's aggregate rating.
						JSONObject jsonObject = new JSONObject(AppShared.ventureJSON);
						jsonObject.put("Rating", returnedRating);
						jsonObject.put("RatingsCount", returnedRatingCount);
						AppShared.replaceVentureWithId(ventureID, jsonObject);
						AppShared.ventureJSON = jsonObject.toString();
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
		        	  // This also sets myNewRating to the value that was sent.
		        	  setRatingImage(rating);
		        	  podnikyHodnotenieRatingText.setText(Integer.toString(rating) + "/5");
		        	  // Shows the device's current time, not the rating time stored on the server.
		        	  podnikyHodnotenieExplText.setText("hodnotené " + AppShared.getDateTimeOurFormat());
		        	  podnikyHodnotenieHodnotitButton.setText(getString(R.string.send));
		        	  podnikyHodnotenieHodnotitButton.setVisibility(View.GONE);
		        	  podnikyHodnotenieZmenitButton.setVisibility(View.VISIBLE);
		          }

		    }}, new Response.ErrorListener() {

		        @Override
		        public void onErrorResponse(VolleyError error) {
			        	int errorType = -1;
							try {
								// The broad catch also covers an error with no network response or
								// an unparseable body, so the button reset and the toast below
								// always run.
								errorType = new JSONObject(new String(error.networkResponse.data)).getInt("ErrorType");
								if (AppShared.SHOW_LOG) {
				                	Log.d("RequestError", new String(error.networkResponse.data));  
								}

							} catch (Exception e) {
								e.printStackTrace();
							} 
							podnikyHodnotenieHodnotitButton.setText(getString(R.string.send));
							Toast.makeText(getApplicationContext(), R.string.text_general_error, Toast.LENGTH_SHORT).show();
	        	
		        }
		    }, AppShared.mRequestQueue);
		
		    // Set the tag on the request.
		    jsObjRequest.setTag(TAG);
		   
		    // Without a connection the request is never started and only a toast is shown.
		    if (isNetworkAvailable()) {
		    	jsObjRequest.start();
            }
            else {
            	Toast.makeText(getApplicationContext(), R.string.text_internet_connection_not_available, Toast.LENGTH_SHORT).show();
            }
		    
		    
	}
	
}

/*
 * Shows one news item opened from a notification. onResume reads the news id from the launching
 * intent's action string and passes it to loadNews, which posts it to the notification service.
 * The JSON reply goes to fillContent, which fills the text views, starts the cover and logo image
 * loads, and calls markNews to report the item as read and refresh the shared unread counters.
 * Back and the action bar home button both open NovinkySwipeActivity and finish this screen. The
 * remaining methods are standalone helpers for JSON read-state strings and round bitmaps.
 */
package sk.obvatra.zonecode;

import android.app.ActionBar;
import android.content.Intent;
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
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NovinkaDetailNotificationActivity extends BaseActivity {

	RoundedNetworkImageView logo;
	ImageView topButtonArrow;
	RelativeLayout nextButton, prevButton, topButton;
	ProgressBar progressBar;
	
	TextView  detailNovinkaTitle, detailNovinkaText, detailNovinkaDatum, novinkaPodnikTitle;
	ScrollView novinkaDetailScroll;
	NetworkImageView coverPhoto;
	JSONArray array = null;
	JSONObject json = null;
	int novinkaIDGlobal = 0;
	String newsJSON = null;
	boolean loadNews = false;
	ProgressBar novinkaNoyificationDetailCoverProgressBar;
	/**
	 * One loader for both the cover and the logo, backed by the shared request queue and the
	 * shared logo memory cache.
	 */
	ImageLoader imageLoader = new ImageLoader(AppShared.mRequestQueue,AppShared.mMemoryCacheLogos);
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_novinka_detail_notification);
		
		final ActionBar mActionBar = getActionBar();	    
        mActionBar.setDisplayHomeAsUpEnabled(true);
        mActionBar.setHomeButtonEnabled(true);
        mActionBar.setDisplayShowHomeEnabled(true);
        mActionBar.setDisplayShowTitleEnabled(true);
        mActionBar.setDisplayUseLogoEnabled(true);
        // Later calls override earlier ones, so the net state is no logo and no home icon, with
        // the up indicator still enabled.
        mActionBar.setDisplayUseLogoEnabled(false);
        mActionBar.setDisplayShowHomeEnabled(false);
		
		
		// Looks up the platform's action bar title view by name so it can be made white; if the id
		// or the view is not found, the title keeps its default colour.
		int actionBarTitleId = Resources.getSystem().getIdentifier("action_bar_title", "id", "android");
		if (actionBarTitleId > 0) {
			TextView title = (TextView) findViewById(actionBarTitleId);
			if (title != null) {
				title.setTextColor(Color.WHITE);
			}			
		}
		mActionBar.setTitle("  Novinka");
		
		nextButton = (RelativeLayout) findViewById(R.id.novinkaDetailNextLayout);
		prevButton = (RelativeLayout) findViewById(R.id.novinkaDetailPrevLayout);
		topButton = (RelativeLayout) findViewById(R.id.detailNovinkaTopButton);		
		novinkaDetailScroll = (ScrollView) findViewById(R.id.novinkaDetailScroll);		
		progressBar = (ProgressBar) findViewById(R.id.novinkaDetailProgressBar);
		
		// These are hidden because nothing on this screen sets them up for navigation.
		nextButton.setVisibility(View.GONE);
		prevButton.setVisibility(View.GONE);

		novinkaNoyificationDetailCoverProgressBar = (ProgressBar) findViewById(R.id.novinkaNoyificationDetailCoverProgressBar);
		
	}
	
	@Override
	public void onBackPressed() {

		// Back always opens the news list and finishes this screen, whatever screen was below it.
		Intent intent = new Intent(getApplicationContext(),NovinkySwipeActivity.class);		
		startActivity(intent);		
		finish();
		
		super.onBackPressed();
	}	
	
	@Override
	protected void onResume() {
		super.onResume();
		// The intent action must be a decimal integer, or Integer.valueOf throws. This runs on
		// every resume, so coming back to the screen fetches the item and marks it read again.
		novinkaIDGlobal = Integer.valueOf(getIntent().getAction());
		if (AppShared.SHOW_LOG) Log.d("NewsIS Notf na", String.valueOf(novinkaIDGlobal));
		loadNews(novinkaIDGlobal);
	}
	
	/**
	 * Views are looked up on every call. With a null reply only the progress bar is hidden and the
	 * scroll reset.
	 */
	public void fillContent(JSONObject json) {

		if (json != null) {
			detailNovinkaTitle = (TextView) findViewById(R.id.detailNovinkaTitle);
			detailNovinkaText = (TextView) findViewById(R.id.detailNovinkaText);
			detailNovinkaDatum = (TextView) findViewById(R.id.detailNovinkaDatum);	
			novinkaPodnikTitle = (TextView) findViewById(R.id.novinkaDetailTitle);
		
			coverPhoto = (NetworkImageView) findViewById(R.id.coverPhoto);
			logo =(RoundedNetworkImageView) findViewById(R.id.novinkaDetailLogo);
			String cover_url = "";
			int VentureID = 0;
			
			// A missing key aborts the rest of this block, so later views keep their old content;
			// for example, a missing "Guid" skips both images and markNews, and VentureID stays 0.
			try {
					detailNovinkaTitle.setText( json.getString("Name"));
					detailNovinkaText.setText(json.getString("Body"));				
					detailNovinkaDatum.setText(AppShared.dateToOurFormatWithTime(AppShared.serverTimeToDate(json.getString("Date"))));				
					novinkaPodnikTitle.setText(json.getJSONObject("Venture").getString("Name"));				
					// The cover address is the base address plus the item's Guid plus ".jpg";
					// while loading, and on error, the default cover drawable is shown.
					cover_url = AppShared.NOVINKA_IMAGE_ADRESS+json.getString("Guid") +".jpg";

					if (AppShared.SHOW_LOG) Log.d("coverUrl", cover_url);
					coverPhoto.setErrorImageResId(R.drawable.novinka_default_cover);
					coverPhoto.setDefaultImageResId(R.drawable.novinka_default_cover);
					coverPhoto.setImageUrl(cover_url, imageLoader);
					
					// The logo address uses the Venture's Guid with a fixed suffix; a white pixel
					// is shown until it loads or if it fails.
					String logo_url = AppShared.PODNIKY_LOGO_ADRESS+ json.getJSONObject("Venture").getString("Guid") + "-4.png";	
					logo.setDefaultImageResId(R.drawable.pixel_white);
					logo.setErrorImageResId(R.drawable.pixel_white);
					logo.setImageUrl(logo_url, imageLoader);					
										
					// Reports the item as read; markNews shows the progress bar, which the end of
					// this method hides again before the request finishes.
					markNews(json.getInt("Id"));
																									
					VentureID = json.getJSONObject("Venture").getInt("Id");				
					
	        	} catch (JSONException e) {
	        		e.printStackTrace();
	      		}	

			// Copied into a final local so the anonymous click listener can capture it.
			final int finalVentureID = VentureID;
			topButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(NovinkaDetailNotificationActivity.this,PodnikyDetailActivity.class);
					// The venture id is passed both through shared state and as an intent extra.
					AppShared.ventureId = finalVentureID;
					intent.putExtra("VentureId", finalVentureID);
					startActivity(intent);					
				}
			});
			
		}
		progressBar.setVisibility(View.GONE);
		novinkaDetailScroll.fullScroll(ScrollView.FOCUS_UP);
	}
	

	// zmeni stav precitania novinky
	public String markAsReaded(String json, int id) {
		// Sets "Readed" to true on every element whose Id matches, duplicates included, and
		// returns the array re-serialised; null or empty input returns "".
		JSONArray jsonArray = null;
		
		if (json == null || json.isEmpty()) { return ""; }
				
		try {
			jsonArray = new JSONArray(json);

			if (jsonArray != null) {
			
				for(int i=0; i < jsonArray.length(); i++) {
					JSONObject jsonObject = jsonArray.getJSONObject(i);
					int news_id = jsonObject.getInt("Id");
					if (news_id == id) {
						jsonObject.put("Readed", true);
					}				
				}
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return jsonArray.toString();
	}

	// odstrani novinku z neprecitanych
		public String removeFromUnreaded(String json, int id) {
			// Each match is removed by rebuilding the array through remove; for example, Ids
			// [5,7,9] with id 7 give [5,9]. Null or empty input returns "".
			JSONArray jsonArray = null;	
			if (json == null || json.isEmpty()) { return ""; }
					
			try {
				jsonArray = new JSONArray(json);

				if (jsonArray != null) {
				
					for(int i=0; i < jsonArray.length(); i++) {
						int news_id = jsonArray.getJSONObject(i).getInt("Id");	
						if (news_id == id) {
							jsonArray = remove(i, jsonArray);	
						}	
					}
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
			}		
			return jsonArray.toString();
		}



	/**
	 * Builds a new array, leaving the given one untouched. Because asList drops entries that are
	 * not objects, idx counts only object entries.
	 */
	public static JSONArray remove(final int idx, final JSONArray from) {
    final List<JSONObject> objs = asList(from);
    objs.remove(idx);

    final JSONArray ja = new JSONArray();
    for (final JSONObject obj : objs) {
        ja.put(obj);
    }

    return ja;
}

/**
 * optJSONObject yields null for non-object entries, and those are skipped, so the list may be
 * shorter than the array.
 */
public static List<JSONObject> asList(final JSONArray ja) {
    final int len = ja.length();
    final ArrayList<JSONObject> result = new ArrayList<JSONObject>(len);
    for (int i = 0; i < len; i++) {
        final JSONObject obj = ja.optJSONObject(i);
        if (obj != null) {
            result.add(obj);
        }
    }
    return result;
}
	
	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.novinka_detail, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home opens the news list and finishes this screen, and the item is still passed on to
		// the superclass.
		item.getItemId();
		if (android.R.id.home == item.getItemId()) {
			Intent intent = new Intent(getApplicationContext(),NovinkySwipeActivity.class);		
			startActivity(intent);		
			finish();
			
		}

		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Crops the centred square, scales it to pixels by pixels, and masks it to a circle. For a
	 * 300x200 bitmap the crop starts at x = 150 - 100 = 50 and is 200x200.
	 */
	public static Bitmap getProfileImageBitmap(Bitmap bitmap, int pixels){

		//aplikuje kulate rohy
		
         Bitmap attachedImage = bitmap;
         if(attachedImage.getWidth() >= attachedImage.getHeight())
         {
                 attachedImage = Bitmap.createBitmap(attachedImage, attachedImage.getWidth()/2 - attachedImage.getHeight()/2, 0, attachedImage.getHeight(), attachedImage.getHeight());
         }
         else
         {
                 attachedImage = Bitmap.createBitmap(attachedImage, 0, attachedImage.getHeight()/2 - attachedImage.getWidth()/2, attachedImage.getWidth(), attachedImage.getWidth());
         }

         attachedImage = Bitmap.createScaledBitmap(attachedImage, pixels, pixels, false);

         Bitmap output = Bitmap.createBitmap(pixels, pixels, Bitmap.Config.ARGB_8888);
         Canvas canvas = new Canvas(output);

         final int color = 0xff424242 ;

         final Paint paint = new Paint();
         final Rect rect = new Rect(0, 0, attachedImage.getWidth(), attachedImage.getHeight());
         final RectF rectF = new RectF(rect);
         // Integer division happens before the float conversion, so 101 pixels gives a radius of
         // 50.
         final float roundPx = pixels/2;

         paint.setAntiAlias(true);
         canvas.drawARGB(0, 0, 0, 0);

         paint.setColor(color);
         canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

         // SRC_IN keeps image pixels only where the filled rounded rectangle was drawn, so
         // everything outside it stays transparent.
         paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
         canvas.drawBitmap(attachedImage, rect, rect, paint);
         return output;

	}
	
	// zobrazi detail podniku
	public void showPodnikDetail(View view) {		
		// Starts the venture detail without a VentureId extra, unlike the top button listener.
		Intent intent = new Intent(this, PodnikyDetailActivity.class);
		startActivity(intent);		
	}
	
	/**
	 * Posts {"NewsId": id} with the stored token. On success the returned news and coupon counts
	 * (0 when absent) replace the shared counters and the notification numbers are refreshed.
	 */
	private void markNews(final int id) {
		progressBar.setVisibility(View.VISIBLE);
		
		//prida news id
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("NewsId", id);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		JsonObjectRequestSecure jsonObjectRequestSecure = new JsonObjectRequestSecure(Method.POST,
						AppShared.NOVINKY_READ_WEB_SERVICE,
						jsonObject, 
						AppShared.token,
						new Response.Listener<JSONObject>() { 
						@Override
						public void onResponse(JSONObject response) {	
							int unreadedNews = response.optInt("News");
							int unreadedCoupons = response.optInt("Coupons");
							AppShared.UNREADED_NEWS = unreadedNews;
							AppShared.UNSEEN_COUPONS = unreadedCoupons;
							AppShared.refreshNotificationNumbers(getApplicationContext());
							if (AppShared.SHOW_LOG) Log.d("Marked NewsId", String.valueOf(id) + " unreaded news: " + String.valueOf(AppShared.UNREADED_NEWS));
							if (AppShared.SHOW_LOG) Log.d("new coupons: ", String.valueOf(AppShared.UNSEEN_COUPONS));					
						}
						}, 
						new Response.ErrorListener() { 
							@Override
							public void onErrorResponse(VolleyError error) {															
								// Errors are only logged. If there is no network response or the
								// body is not JSON, the exception is caught by the broad catch.
								int errorType = -1;
								try {								
									errorType = (new JSONObject(new String(error.networkResponse.data))).getInt("ErrorType");
									if (AppShared.SHOW_LOG) Log.d("RequestError", new String(error.networkResponse.data));
								} catch (Exception e) {
										e.printStackTrace();
									}	
							}
						}, AppShared.mRequestQueue);	
		
		// The request is sent only when a network is available; otherwise a toast is shown and
		// nothing is sent.
		if (isNetworkAvailable()) {		
			jsonObjectRequestSecure.start();
		}
		else
		{	
			Toast.makeText ( getApplicationContext(), R.string.text_internet_connection_not_available, Toast.LENGTH_SHORT).show();
		}	
	}
	
	/**
	 * Fetches the item by id and hands the reply to fillContent on the main thread's Volley
	 * callback.
	 */
	private void loadNews(int id) {
		progressBar.setVisibility(View.VISIBLE);

		JSONObject jsonObject = new JSONObject();
		try {
			// On a fresh object, accumulate stores the single value just as put would.
			jsonObject.accumulate("NewsId", id);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		JsonObjectRequestSecure jsonObjectRequestSecure = new JsonObjectRequestSecure(Method.POST,
						AppShared.LOAD_NOTIFICATION_WEB_SERVICE,
						jsonObject, 
						AppShared.token,
						new Response.Listener<JSONObject>() { 
						@Override
						public void onResponse(JSONObject response) {					 	      
								fillContent(response);
								progressBar.setVisibility(View.GONE);
						}
						}, 
						new Response.ErrorListener() { 
							@Override
							public void onErrorResponse(VolleyError error) {															
								int errorType = -1;
								try {								
									errorType = (new JSONObject(new String(error.networkResponse.data))).getInt("ErrorType");
									if(AppShared.SHOW_LOG) Log.d("RequestError", new String(error.networkResponse.data));
								} catch (Exception e) {
										e.printStackTrace();
									}	
								// ErrorType 1 suppresses the toast. An unreadable error body
								// leaves errorType at -1, so the general error toast is shown.
								if (errorType != 1) { Toast.makeText ( getApplicationContext(), R.string.text_general_error, Toast.LENGTH_SHORT).show(); }
								progressBar.setVisibility(View.GONE);
							}
						}, AppShared.mRequestQueue);	
		
		if (isNetworkAvailable()) {		
			jsonObjectRequestSecure.start();
		}
		else
		{	
			Toast.makeText ( getApplicationContext(), R.string.text_internet_connection_not_available, Toast.LENGTH_SHORT).show();
		}	
	}
	
		/**
		 * Returns the index of the last element whose Id matches; for example, Ids [3,8,8] with 8
		 * give 2. No match or a parse failure gives 0, the same as a match at index 0.
		 */
		public int findLocalNewsId(String json, int serverNewsId) {
			int number = 0;
			try {
				JSONArray jsonArray = new JSONArray(json);
				if (jsonArray != null) {
					for(int i=0; i < jsonArray.length(); i++) {
						JSONObject jsonObject = jsonArray.getJSONObject(i);
						int id = jsonObject.getInt("Id");
						if (id == serverNewsId) { number = i;}
						
					}
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			return number;
		}
	
}

/*
 * Shows one coupon in detail from the JSON object held by AppShared.KuponDetail when the activity
 * is constructed. onCreate looks up the views and wires the use button to the confirmation screen.
 * onResume calls refreshData, so the screen is rebuilt each time it returns to the front.
 * refreshData fills the texts, discount, days left, use-button state and cover, and hands the
 * stamp counts to drawStamps, which builds its rows through getRow.
 */
package sk.obvatra.zonecode;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class KuponDetailActivity extends Activity {

	/**
	 * Stamps per row of the stamp grid.
	 */
	int maxItemsInOneRow = 5;
	/**
	 * Read once per instance, so a different object later assigned to AppShared.KuponDetail is not
	 * seen here, though changes inside the same object are.
	 */
	JSONObject jsonObject = AppShared.KuponDetail;
	ImageLoader imageLoader = new ImageLoader(AppShared.mRequestQueue,
            AppShared.mMemoryCacheLogos);

 	LinearLayout linearLayout;
	RelativeLayout usedCouponLayout;
    Button pouzitButton;
    TextView titleText;
    TextView ventureText;
    Button zlavaButton;
    TextView zlavaSubtitleText;
    TextView kod;
    TextView buttomText;
    TextView validUntilDate;
    RelativeLayout peciatkyLayout;
    RelativeLayout behindPhotoLayout;
    TextView peciatkyText;
    NetworkImageView photo;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_kupon_detail);
		
		ActionBar mActionBar = getActionBar();
	    mActionBar.setDisplayHomeAsUpEnabled(true);
	    mActionBar.setHomeButtonEnabled(true);
	    mActionBar.setDisplayShowHomeEnabled(true);
	    mActionBar.setDisplayShowTitleEnabled(true);
	    mActionBar.setDisplayUseLogoEnabled(true);
	    // Later calls override earlier ones for the same flag, so logo use and show-home end up
	    // off.
	    mActionBar.setDisplayUseLogoEnabled(false);
	    mActionBar.setDisplayShowHomeEnabled(false);
	    
	    linearLayout = (LinearLayout) findViewById(R.id.peciatkyGridLinear);
	    usedCouponLayout= (RelativeLayout) findViewById(R.id.usedCouponLayout);
	    pouzitButton = (Button) findViewById(R.id.pouzitButton);
	    ventureText = (TextView) findViewById(R.id.ventureText);
	    titleText = (TextView) findViewById(R.id.titleText);
	    zlavaButton = (Button) findViewById(R.id.zlavaButton);
	    zlavaSubtitleText = (TextView) findViewById(R.id.zlavaSubtitleText);
	    kod = (TextView) findViewById(R.id.kod);
	    buttomText = (TextView) findViewById(R.id.buttomText);
	    validUntilDate = (TextView) findViewById(R.id.validUntilDate);
	    peciatkyLayout = (RelativeLayout) findViewById(R.id.peciatkyLayout);
	    behindPhotoLayout = (RelativeLayout) findViewById(R.id.behindPhotoLayout);
	    peciatkyText = (TextView) findViewById(R.id.peciatkyText);
	    photo = (NetworkImageView) findViewById(R.id.photo);
	    
	    // The enabled state of this button is set in refreshData.
	    pouzitButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(KuponDetailActivity.this, KuponyConfirmationUseActivity.class);
				startActivity(intent);
				
			}
		});
	    
	    
	    
	}
	
	

	@Override
	protected void onResume() {
		super.onResume();
		
		// Refreshing here rebuilds the screen on each return, for example from the confirmation
		// screen.
		refreshData();
	}




	@SuppressWarnings("deprecation")
	public void refreshData() {
		
		if (AppShared.SHOW_LOG) {
			Log.d("KuponDetail", jsonObject.toString());
		}
		
		titleText.setText(jsonObject.optString("Title"));
		ventureText.setText(jsonObject.optString("VentureName"));
		
		
		String discountText = "";
		// DiscountType 0 shows a percent and 1 the currency symbol, and other values leave the
		// text empty. A discount of 15 gives "15.00%" in the default locale.
		if (jsonObject.optInt("DiscountType") == 0) {
			discountText = getString(R.string.discount).toLowerCase() + " " + String.format("%.2f", jsonObject.optDouble("Discount")) + "%";
		} else if (jsonObject.optInt("DiscountType") == 1) {
			discountText = getString(R.string.discount).toLowerCase() + " " + String.format("%.2f", jsonObject.optDouble("Discount")) + getString(R.string.currency_symbol);
		}
		zlavaButton.setText(discountText);
		
		// Used coupons get a black backdrop, the used overlay and a photo dimmed to 20 % opacity.
		if (jsonObject.optBoolean("Used")) {
			behindPhotoLayout.setBackgroundColor(Color.BLACK);
			usedCouponLayout.setVisibility(View.VISIBLE);
			darkenImage(photo);
		}
		
		
		String leftDays = "";
		Date expirationDate = AppShared.serverTimeToDate(jsonObject.optString("ExpirationDate"));
		Date today = new Date();
		
		
		long diff = expirationDate.getTime() - today.getTime();
		// Same count as the list rows: 36 h left gives 2 and 10 h gives 1. The wording is picked
		// below, and 0 or less leaves the subtitle empty.
		long days = TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS) + (diff > 0 ? 1 : 0);
		

		if (days == 1) {
			leftDays = getString(R.string.left_one) + " " + days + " " + getString(R.string.days_one);
		} else if (days > 1) {
			leftDays = getString(R.string.left_more) + " " + days + " " + getString(R.string.days_more);
		}
		zlavaSubtitleText.setText(leftDays);
		
		
		// optBoolean defaults to false, so a missing IsActive disables the button but a missing
		// Used does not.
		if (!(jsonObject.optBoolean("IsActive")) || jsonObject.optBoolean("Used", false)) {
			pouzitButton.setEnabled(false);
			pouzitButton.setBackgroundColor(Color.parseColor("#cdd9e0"));
			pouzitButton.setTextColor(Color.parseColor("#98aab5"));
		} else {
			pouzitButton.setEnabled(true);
		}
		
		
		
		kod.setText(jsonObject.optString("Code"));
		
		

		int stampsRequired = jsonObject.optInt("StampsRequired");
		int stampsCurrent = jsonObject.optInt("StampsCurrent");
		
		peciatkyText.setText(getString(R.string.stamps) + " " + String.valueOf(stampsCurrent) + "/" + String.valueOf(stampsRequired));
		
		// peciatky
		
		if (stampsRequired < 1) {
			peciatkyLayout.setVisibility(View.GONE);
		} else {
			drawStamps(stampsRequired, stampsCurrent, linearLayout, this.getApplicationContext(), maxItemsInOneRow);
		}
		
		
		
		buttomText.setText(jsonObject.optString("Text"));
		validUntilDate.setText(AppShared.dateToOurFormat(expirationDate));
		
		// Loads "<Guid>.jpg", not the "-1.jpg" of the list rows. The default and error images are
		// set before the URL so that they apply to this load.
		String cover_url = AppShared.COUPON_COVER_ADRESS + jsonObject.optString("Guid") + ".jpg";
		photo.setDefaultImageResId(R.drawable.kupon_default);
		photo.setErrorImageResId(R.drawable.kupon_default);
		photo.setImageUrl(cover_url, imageLoader);
		
	}
	
	public void darkenImage(ImageView imageView) {
		
		imageView.setAlpha( 0.2F );
	}
	
	
	
	/**
	 * With 12 stamps, 7 filled and 5 per row, rowCount is 2+1=3. The rows hold 5, 5 and 12-10=2
	 * stamps, with 5, 7-5=2 and 7-10=-3 filled, and getRow treats -3 as none.
	 */
	public void drawStamps(int stampsCount, int activeCount, LinearLayout linearLayout, Context context, int maxItemsInOneRow) {
    	int rowCount = stampsCount / maxItemsInOneRow;	
    	int remainder = stampsCount % maxItemsInOneRow;
    	if (remainder > 0)
    		rowCount = rowCount + 1;
    	
    	int tmp;
    	int allStampsLocal;
    	int activeStampsLocal;
    	
    	// refreshData runs on every onResume, so the old rows are cleared first or a second grid
    	// would be appended.
    	linearLayout.removeAllViews();
    	
    	for (int i = 0; i < rowCount; i++) {
    		
    		// tmp is the number of stamps left after this row. Zero or less marks the last row,
    		// which holds the remainder.
    		tmp = stampsCount - (i+1)*maxItemsInOneRow;
    		if (tmp <= 0) {
    			allStampsLocal = stampsCount - i*maxItemsInOneRow;
    		} else {
    			allStampsLocal = maxItemsInOneRow;
    		}
    		
    		tmp = activeCount - (i+1)*maxItemsInOneRow;
    		if (tmp <= 0) {
    			activeStampsLocal = activeCount - i*maxItemsInOneRow;
    		} else {
    			activeStampsLocal = maxItemsInOneRow;
    		}
    		
    		View row = getRow(allStampsLocal, activeStampsLocal, context);
    		linearLayout.addView(row);
    		    		
    	}
    	
    	
    	
    }
	
	
	/**
	 * The first activeStamps stamps keep the layout's own image and the rest switch to
	 * peciatka_round, so a zero or negative count leaves none filled.
	 */
	public View getRow(int allStamps, int activeStamps, Context context) {
    	LayoutInflater inflater = LayoutInflater.from(context);
    	View row = inflater.inflate(R.layout.kupon_detail_peciatky_row, null);
    	
    	LinearLayout insideLinear = (LinearLayout) row.findViewById(R.id.mainLayout);
    	
    	
    	
    	
    	for (int i = 0; i < allStamps; i++) {
			
    		if (i < activeStamps) {
				View peciatka_full = inflater.inflate(R.layout.peciatky_layout, null);
				insideLinear.addView(peciatka_full);
			} else {
				View peciatka_empty = inflater.inflate(R.layout.peciatky_layout, null);
		    	ImageView image = (ImageView) peciatka_empty.findViewById(R.id.image);
				image.setImageResource(R.drawable.peciatka_round);
				insideLinear.addView(peciatka_empty);
			}
			
		}
    	
    	
		return row;
    }

	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_kupon_detail, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The up button closes this activity, returning to the previous screen.
		if (android.R.id.home == item.getItemId()) {
			finish();
		}

		return super.onOptionsItemSelected(item);
	}
	
	
	/**
	 * Builds a body with the coupon id and the time from AppShared.getDateTime, then posts it to
	 * COUPON_USE with AppShared.token on the shared queue.
	 */
	private void useCoupon(int id) {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("CouponId", id);
			jsonObject.put("DateUsed", AppShared.getDateTime());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		
		JsonObjectRequestSecure jsonObjectRequest = new JsonObjectRequestSecure(
				Request.Method.POST, 
				AppShared.COUPON_USE, 
				jsonObject, 
				AppShared.token, 
				new com.android.volley.Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						if (response.optBoolean("Successful")) {
							
						}
					}
				}, 
				new com.android.volley.Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						
					}
				}, 
				AppShared.mRequestQueue);
		
		jsonObjectRequest.start();
	}

}

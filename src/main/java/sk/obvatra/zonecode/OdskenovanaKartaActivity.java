/*
 * Shows a scanned card number and lets the user attach it to their account. onResume reads the
 * "CardNumber" intent extra and displays it formatted. The button passes that field to assignCard,
 * which POSTs it as "CardEAN" with the shared token and request queue. The "CardEANStatus" in the
 * reply picks a message for the error panel. Status 3 instead records the card on the token and
 * restarts the task at the plastic-card screen. A failed request shows a general error.
 */
package sk.obvatra.zonecode;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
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

public class OdskenovanaKartaActivity extends BaseActivity {
	TextView odskenovanaKartaNumber;
	String cardNumber;
	
	ProgressBar odskenovanaKartaProgressBar;
	
	RelativeLayout odskenovanaKartaErrorLayout;
	Button odskenovanaKartaButton;
	
	TextView odskenovanaKartaErrorText;
	TextView odskenovanaKartaErrorTitle;
	ScrollView odskenovanaKartaScroll;
	
	int retries = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_odskenovana_karta);
		
		ActionBar mActionBar = getActionBar();
		mActionBar.setDisplayHomeAsUpEnabled(true);
		mActionBar.setHomeButtonEnabled(true);
		mActionBar.setDisplayShowHomeEnabled(true);
		mActionBar.setDisplayShowTitleEnabled(true);
		mActionBar.setDisplayUseLogoEnabled(true);
		mActionBar.setDisplayUseLogoEnabled(false);
		mActionBar.setDisplayShowHomeEnabled(false);
		
		odskenovanaKartaNumber = (TextView) findViewById(R.id.odskenovanaKartaNumber);
		
		odskenovanaKartaProgressBar = (ProgressBar) findViewById(R.id.odskenovanaKartaProgressBar);
		odskenovanaKartaErrorLayout = (RelativeLayout) findViewById(R.id.odskenovanaKartaErrorLayout);
		odskenovanaKartaButton = (Button) findViewById(R.id.odskenovanaKartaButton);
		
		odskenovanaKartaErrorText = (TextView) findViewById(R.id.odskenovanaKartaErrorText);	
		odskenovanaKartaErrorTitle = (TextView) findViewById(R.id.odskenovanaKartaErrorTitle);	
		odskenovanaKartaScroll = (ScrollView) findViewById(R.id.odskenovanaKartaScroll);	
		
		odskenovanaKartaButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// cardNumber is the field set in onResume, so a click sends the number from the
				// current intent.
				assignCard(cardNumber);
			}
		});
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		cardNumber = getIntent().getStringExtra("CardNumber");
		if(AppShared.SHOW_LOG)Log.d("Scanned EAN", cardNumber);
		odskenovanaKartaNumber.setText(AppShared.getFormattedEAN(cardNumber));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.odskenovana_karta, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();
		// After finish() the method does not return, so the item still goes through the settings
		// check and super.
		if( android.R.id.home == item.getItemId()){
	    	finish();
	    }
		//noinspection SimplifiableIfStatement
		if (id == R.id.action_settings) {
			// The settings item is reported as handled without any action.
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
	
	private void assignCard(final String cardNumber){
		// The progress bar is hidden again by either response listener, or at once without a
		// network.
		odskenovanaKartaProgressBar.setVisibility(View.VISIBLE);
		
		JSONObject json = new JSONObject();
		try {
			json.accumulate("CardEAN", cardNumber);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		JsonObjectRequestSecure jsObjRequest = new JsonObjectRequestSecure(Request.Method.POST, AppShared.ASSING_CARD_SERVICE, json, AppShared.token,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						try {
							// A reply without "CardEANStatus" throws here and is only logged, but
							// the progress bar is still hidden below because that step sits after
							// the catch.
							int resp = response.getInt("CardEANStatus");
							
							// The checks are independent ifs on one value. Statuses 0, 1, 2 and 4
							// fill the error panel and 3 switches screens. Any other number, for
							// example 5, changes nothing on screen except hiding the progress bar.
							if(resp == 0){			// already used card
								setErrorText(getResources().getString(R.string.title_already_used_card), getResources().getString(R.string.text_already_used_card));
							}
							if(resp == 1){			// user has card
								setErrorText(getResources().getString(R.string.title_user_has_card), getResources().getString(R.string.text_user_has_card));
							}
							if(resp == 2){			// invalid EAN
								setErrorText(getResources().getString(R.string.title_invalid_ean), getResources().getString(R.string.text_invalid_ean));
							}
							if(resp == 3){			// ok
								AppShared.token.assignCard(cardNumber);
								Toast.makeText(getApplicationContext(), getResources().getString(R.string.added_card), Toast.LENGTH_SHORT).show();
								Intent intent = new Intent(getApplicationContext(), VasaPlastovaKartaActivity.class);
								// Clearing the task and the top means Back from the card screen
								// does not come back to this scan result.
								intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
								startActivity(intent);
							}
							if(resp == 4){			// card reserved
								// For status 4 the reservation end is converted from server time
								// and appended after ": ", so the message reads the reserved text
								// followed by the formatted date.
								String reservationEndDate = response.getString("ReservationEndDate");
								setErrorText(getResources().getString(R.string.title_card_reserved), getResources().getString(R.string.text_card_reserved) + ": " + AppShared.dateToOurFormat(AppShared.serverTimeToDate(reservationEndDate)));
							}
							
						} catch (JSONException e) {
							e.printStackTrace();
						}
						odskenovanaKartaProgressBar.setVisibility(View.GONE);
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						int errorType = -1;
						try{
							// Volley leaves networkResponse null when no HTTP response arrived,
							// for example on a timeout; the catch absorbs that, and the general
							// error is shown either way.
							errorType = new JSONObject(new String(error.networkResponse.data)).getInt("ErrorType");
							if(AppShared.SHOW_LOG)Log.d("RequestError", new String(error.networkResponse.data));
						}catch(Exception e){
							e.printStackTrace();
						}
						// The general error is shown whatever "ErrorType" the server sent, and
						// also when the body could not be parsed.
						setErrorText(getResources().getString(R.string.title_general_error), getResources().getString(R.string.text_general_error));
						odskenovanaKartaProgressBar.setVisibility(View.GONE);
					}
				}, AppShared.mRequestQueue);
		// The request is sent only while a network is reported; otherwise a toast is shown and
		// the progress bar is hidden again.
		if(isNetworkAvailable())jsObjRequest.start();
		else {
			Toast.makeText(getApplicationContext(), R.string.text_internet_connection_not_available, Toast.LENGTH_SHORT).show();
			odskenovanaKartaProgressBar.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Makes the error panel visible, fills its title and body, and scrolls to the top so the panel
	 * is in view even if the user had scrolled down.
	 */
	private void setErrorText(String title, String body){
		odskenovanaKartaErrorLayout.setVisibility(View.VISIBLE);
		odskenovanaKartaErrorTitle.setText(title);
		odskenovanaKartaErrorText.setText(body);
		odskenovanaKartaScroll.fullScroll(ScrollView.FOCUS_UP); 
	}
}

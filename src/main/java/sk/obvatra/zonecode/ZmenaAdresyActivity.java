/*
 * Lets the signed-in user pick a new city from a list supplied by the server and saves the choice.
 * onCreate binds the views and starts loadCities, which POSTs for the list and fills a key-value
 * adapter with city ids as keys and names as display text. selectCurrentCity then moves the
 * spinner to the name that onResume read from the shared application object. The save button sends
 * the selected id through changeAddress as an authenticated request; on success the cached
 * session's City is replaced with the chosen name and the activity closes, otherwise an error
 * panel is shown. Every request carries the class-name tag, so onStop can cancel it.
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
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZmenaAdresyActivity extends BaseActivity {
	
	Spinner zmenaAdresyMestoSpinner;
	Button zmenaAdresyUlozitButton;
	EditText zmenaAdresyAdresa;
	ProgressBar zmenaAdresyProgressBar;
	RelativeLayout zmenaAdresyErrorLayout;
	TextView zmenaAdresyErrorTitle;
	TextView zmenaAdresyErrorText;
	ScrollView znemaAdresyScroll;
	
	private KeyValueArrayAdapter adapter;
	private KeyValueArrayAdapter adapterGender;
	/**
	 * Parallel arrays built from the city response: index i holds the Id as text in spinnerKeys
	 * and the Name in spinnerValues.
	 */
	private String [] spinnerKeys = null;
	private String [] spinnerValues = null;
	/**
	 * The user's city name, read again on every resume and matched by name, not by id, in
	 * selectCurrentCity.
	 */
	String currentCity;
	int currentCityID;
	
	int retries = 0;
	
	public final String TAG = this.getClass().getSimpleName();
	
    @Override
    protected void onResume() {
            super.onResume();
            currentCity = ((AppShared)getApplication()).getUserCity();
            retries = 0;
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_zmena_adresy);



		// getIdentifier returns 0 when the platform has no such id, so the title is turned white
		// only when the system action bar title view can be found.
		int titleId = Resources.getSystem().getIdentifier("action_bar_title", "id",
				"android");
		if (titleId > 0) {
		    TextView title = (TextView) findViewById(titleId);
		    if (title != null) {
		        title.setTextColor(Color.WHITE);
		    }
		}

		ActionBar mActionBar = getActionBar();
		mActionBar.setDisplayHomeAsUpEnabled(true);
		mActionBar.setHomeButtonEnabled(true);
		mActionBar.setDisplayShowHomeEnabled(true);
		mActionBar.setDisplayShowTitleEnabled(true);
		// Later calls override earlier ones: the logo and the home icon end up off, while the up
		// arrow and the title stay on.
		mActionBar.setDisplayUseLogoEnabled(true);
		mActionBar.setDisplayUseLogoEnabled(false);
		mActionBar.setDisplayShowHomeEnabled(false);
		
		zmenaAdresyMestoSpinner = (Spinner) findViewById (R.id.zmenaAdresyMestoSpinner);
		zmenaAdresyUlozitButton = (Button) findViewById(R.id.zmenaAdresyUlozitButton);
		zmenaAdresyProgressBar = (ProgressBar)findViewById(R.id.zmenaAdresyProgressBar);
		zmenaAdresyErrorLayout = (RelativeLayout)findViewById(R.id.zmenaAdresyErrorLayout);
		znemaAdresyScroll = (ScrollView)findViewById(R.id.znemaAdresyScroll);
		
		zmenaAdresyUlozitButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The selected position maps to the adapter's entry value, which is the server
				// "Id" stored as a string, so it is parsed back to int. Until the city list has
				// loaded no city is selected, and nothing is saved.
				if (zmenaAdresyMestoSpinner.getSelectedItemPosition() != Spinner.INVALID_POSITION)
				changeAddress(Integer.parseInt(adapter.getEntryValue(zmenaAdresyMestoSpinner.getSelectedItemPosition())));
			}
		});
		
		// The request is asynchronous, so the spinner is filled later by the listener in
		// loadCities, not by the time onCreate returns.
		loadCities();
		
		zmenaAdresyErrorTitle = (TextView)findViewById(R.id.zmenaAdresyErrorTitle);
		zmenaAdresyErrorText = (TextView)findViewById(R.id.zmenaAdresyErrorText);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.zmena_adresy, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		
		switch (item.getItemId()) {

		// Home finishes the activity and then falls through to the checks below, because the
		// single case has no return or break.
		case android.R.id.home:

			finish();

		}
		
		//noinspection SimplifiableIfStatement
		if (id == R.id.action_settings) {
			return true;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	private void loadCities() {
		
		zmenaAdresyProgressBar.setVisibility(View.VISIBLE);
		
		JsonArrayRequest citiesRequest = new JsonArrayRequest(Request.Method.POST, AppShared.GET_CITIES,
				new Response.Listener<JSONArray>() {
					
					@Override
					public void onResponse(JSONArray response) {
						
						// The arrays are sized to the response, so an element that lacks Id or
						// Name logs the exception and leaves a null slot at its index.
						spinnerKeys = new String[response.length()];
						spinnerValues = new String[response.length()];
						
						for (int i = 0; i < response.length(); i++) {
							try {
								
								JSONObject jsonObject = response.getJSONObject(i);
								
								spinnerKeys[i] = Integer.toString(jsonObject.getInt("Id"));
								spinnerValues[i] = jsonObject.getString("Name");
								
							} catch (JSONException e) {
								e.printStackTrace();
							}
						};

						
						adapter = new KeyValueArrayAdapter(getApplicationContext(),
								android.R.layout.simple_spinner_item);

						adapter.setDropDownViewResource(android.R.layout.select_dialog_singlechoice);

						adapter.setEntries(spinnerValues);
						adapter.setEntryValues(spinnerKeys);

						zmenaAdresyMestoSpinner.setAdapter(adapter);
						
						// Selecting the city and hiding the progress bar come only after the
						// adapter is set, as the last step of a successful load.
						selectCurrentCity();
						
					}
					
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						 Toast.makeText(
						 ZmenaAdresyActivity.this.getApplicationContext(),
						 R.string.text_general_error, Toast.LENGTH_SHORT).show();
						 
						 zmenaAdresyProgressBar.setVisibility(View.GONE);

					}
				});
		 
		// With zero retries each load is a single attempt, bounded by the shared timeout.
		citiesRequest.setRetryPolicy(new DefaultRetryPolicy(
				AppShared.RETRY_TIME_MS,
				0,
				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));		
		
		citiesRequest.setTag(TAG);
		
		if (isNetworkAvailable()) {
			
			AppShared.mRequestQueue.add(citiesRequest);
			
		} else {
			
			Toast.makeText(getApplicationContext(), R.string.text_internet_connection_not_available, Toast.LENGTH_SHORT).show();
			zmenaAdresyProgressBar.setVisibility(View.GONE);
			
		}
		 
	}
	
	/**
	 * Selects each spinner position in turn until its display name equals currentCity. With cities
	 * A, B, C and currentCity B, it stops with B selected; with no match the last city stays
	 * selected, and an empty list selects nothing. Hiding the progress bar here ends the loading
	 * state that loadCities began.
	 */
	public void selectCurrentCity () {
	 	String city;
		 
		for (int i=0; i< zmenaAdresyMestoSpinner.getCount(); i++) {

			 zmenaAdresyMestoSpinner.setSelection(i);

			 city = adapter.getEntry(Integer.parseInt(String.valueOf(zmenaAdresyMestoSpinner.getSelectedItemPosition())));

			 if (city.equals(currentCity)) {

				break;

			 }

		 };
		 
		 zmenaAdresyProgressBar.setVisibility(View.GONE);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
                // Cancels any pending list or save request for this screen, so Volley does not
                // deliver its response after the activity has stopped.
                AppShared.mRequestQueue.cancelAll(TAG);
	}
	
	/** A city list that onStop cancelled, or that failed, is loaded again on return. */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (adapter == null) loadCities();
	}
	
	private void changeAddress (int cityId) {
		zmenaAdresyProgressBar.setVisibility(View.VISIBLE);
		
		JSONObject jsonObject = new JSONObject();
		try {
			
			// The request body is {"CityId": id}; on a fresh object accumulate stores the plain
			// value.
			jsonObject.accumulate("CityId", cityId);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		JsonObjectRequestSecure jsonObjectRequstSecure = new JsonObjectRequestSecure(Request.Method.POST, AppShared.CHANGE_ADDRESS_SERVICE, 
				jsonObject, AppShared.token, new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						
						try {
							// 0 means saved, and 1 or 2 show an error panel. Any other value, or a
							// missing field caught below, only hides the progress bar.
							int resp = response.getInt("AddressChangeState");

							if (resp == 0) {

								Toast.makeText(ZmenaAdresyActivity.this.getApplicationContext(),
										getResources().getString(R.string.change_address_success), Toast.LENGTH_LONG).show();
										
										JSONObject session = AppShared.token.getSession();

										// The key is removed first because accumulate on an
										// existing key would turn City into an array holding both
										// the old and the new name.
										session.remove("City");
										// The stored name is taken from the current spinner
										// selection, the same position whose id was sent in the
										// request.
										session.accumulate("City", adapter.getEntry(Integer.parseInt(String.valueOf(zmenaAdresyMestoSpinner.getSelectedItemPosition())))); 

										AppShared.token.saveTokenToMemory(session);
										
										zmenaAdresyErrorLayout.setVisibility(View.INVISIBLE);
										
										ZmenaAdresyActivity.this.finish();

							}
							
							if (resp == 1) {

								setErrorText(ZmenaAdresyActivity.this.getResources().getString(R.string.title_change_address_invalid_length),
										ZmenaAdresyActivity.this.getResources().getString(R.string.text_change_address_invalid_length));

							}
							
							if (resp == 2) {

								setErrorText(ZmenaAdresyActivity.this.getResources().getString(R.string.title_change_address_unknown_error),
										ZmenaAdresyActivity.this.getResources().getString(R.string.text_change_address_unknown_error));

							}

						} catch (JSONException e) {
							e.printStackTrace();
						}
						
				zmenaAdresyProgressBar.setVisibility(View.GONE);

					}

				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						int errorType=-1;
						
						try {
							
							// The error body is parsed for ErrorType. If the error carries no
							// network response, this access throws and is only logged, and both
							// paths end by hiding the progress bar.
							errorType = new JSONObject(new String(error.networkResponse.data)).getInt("ErrorType");
							
							if (AppShared.SHOW_LOG) {
								
								Log.d("RequestError", new String (error.networkResponse.data));
								
							}

						} catch (Exception e) {

							e.printStackTrace();

						}
						
						zmenaAdresyProgressBar.setVisibility(View.GONE);
					}
				}, AppShared.mRequestQueue);
		jsonObjectRequstSecure.setTag(TAG);
		if (isNetworkAvailable()) {
                        jsonObjectRequstSecure.start();
                } else {
                        Toast.makeText(getApplicationContext(), R.string.text_internet_connection_not_available, Toast.LENGTH_SHORT).show();
                        zmenaAdresyProgressBar.setVisibility(View.GONE);
            }
	}
	
	private void setErrorText (String title, String body) {
		zmenaAdresyErrorLayout.setVisibility(View.VISIBLE);
		zmenaAdresyErrorTitle.setText(title);
		zmenaAdresyErrorText.setText (body);
		// Scrolls the form back to its top after the panel is shown.
		znemaAdresyScroll.fullScroll(ScrollView.FOCUS_UP);
	}
	
	
}

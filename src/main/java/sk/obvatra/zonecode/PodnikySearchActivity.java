/*
 * Runs a venture search screen: onCreate binds the form, wires its listeners and starts two POST
 * requests that fill the category spinner and the city autocomplete, while onResume installs the
 * search button handler. Pressing the button, or the keyboard search action in the city field,
 * reads name, city and the selected category key into searchVenture. searchVenture builds a JSON
 * filter, posts it through JsonArrayRequestSecure and on success opens SearchResultsActivity with
 * the raw result, leaving the filter and map service URL in AppShared. All requests carry TAG, and
 * onStop cancels them by that tag.
 */
package sk.obvatra.zonecode;

import android.app.ActionBar;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ProgressBar;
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

public class PodnikySearchActivity extends BaseActivity {
	Spinner podnikySearchKategoria;
	ProgressBar podnikySearchProgressBar;
	ProgressBar podnikySearchKategoriaProgress;
	ProgressBar searchMestoProgress;
	Button podnikySearchHladatButton;
	AutoCompleteTextView podnikySearchMesto;
	EditText podnikySearchNazov;
	CheckBox eshopCheckBox;
	/**
	 * Flipped on every checkbox change rather than copied from isChecked, so it only stays in step
	 * with the box if the box starts unchecked.
	 */
	boolean eshop_checked = false;
	/**
	 * Set on the first checkbox change and never cleared; until then the search sends no "Eshop"
	 * field at all.
	 */
	boolean eshop_touched = false;

	private KeyValueArrayAdapter adapter;
	/**
	 * Shared by both loaders: loadCategoryGroups fills them first, then loadCities replaces them
	 * with fresh arrays, so after both respond they hold city data.
	 */
	private String[] spinnerKeys = null;
	private String[] spinnerValues = null;

	public final String TAG = this.getClass().getSimpleName();

	@Override
	protected void onResume() {
		super.onResume();

		// Hides the search progress again when returning from the results screen, since the
		// success path starts the next activity.
		podnikySearchProgressBar.setVisibility(View.GONE);

		podnikySearchHladatButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String nazov = podnikySearchNazov.getText().toString();
				String mesto = podnikySearchMesto.getText().toString();
				int kategoriaInt = 0;
				try {
					// Before categories arrive the adapter is null, and the thrown exception is
					// caught, so kategoriaInt stays 0; the placeholder at position 0 also parses
					// to 0, and searchVenture omits CategoryId for 0.
					kategoriaInt = Integer.parseInt(adapter.getEntryValue(podnikySearchKategoria.getSelectedItemPosition()));
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				// Always asks for the first page of 50 items, starting at index 0.
				searchVenture(0, 50, nazov, mesto, kategoriaInt);
			}

		});

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_podniky_search);

		ActionBar mActionBar = getActionBar();
		mActionBar.setDisplayHomeAsUpEnabled(true);
		mActionBar.setHomeButtonEnabled(true);
		mActionBar.setDisplayShowHomeEnabled(true);
		mActionBar.setDisplayShowTitleEnabled(true);
		mActionBar.setDisplayUseLogoEnabled(true);
		// These later calls override the earlier true values, so the logo and home icon end up
		// hidden while the up arrow and title stay on.
		mActionBar.setDisplayUseLogoEnabled(false);
		mActionBar.setDisplayShowHomeEnabled(false);

		// Looks up the platform's own action bar title view by name; getIdentifier returns 0 when
		// no such id exists, which the check below skips.
		int actionBarTitleId = Resources.getSystem().getIdentifier("action_bar_title", "id", "android");
		if (actionBarTitleId > 0) {
			TextView title = (TextView) findViewById(actionBarTitleId);
			if (title != null) {
				title.setTextColor(Color.WHITE);
			}
		}

		podnikySearchKategoria = (Spinner) findViewById(R.id.podnikySearchKategoria);
		podnikySearchProgressBar = (ProgressBar) findViewById(R.id.podnikySearchProgressBar);
		searchMestoProgress = (ProgressBar) findViewById(R.id.searchMestoProgress);
		podnikySearchHladatButton = (Button) findViewById(R.id.podnikySearchHladatButton);
		podnikySearchMesto = (AutoCompleteTextView) findViewById(R.id.podnikySearchMesto);
		podnikySearchNazov = (EditText) findViewById(R.id.podnikySearchNazov);
		eshopCheckBox = (CheckBox) findViewById(R.id.CheckBox);
		eshopCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				eshop_touched = true;
				// Example: check then uncheck gives touched = true and checked = false, so the
				// search sends "Eshop": false.
				eshop_checked = !eshop_checked;
			}
		});
		podnikySearchMesto.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				// Lets the keyboard search key on the city field run exactly the same path as
				// tapping the button.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					podnikySearchHladatButton.performClick();
					handled = true;
				}
				return handled;
			}
		});
		podnikySearchKategoriaProgress = (ProgressBar) findViewById(R.id.podnikySearchKategoriaProgress);

		// Both loaders run in parallel, each with its own progress bar, and can respond in either
		// order.
		loadCategoryGroups();
		loadCities();

	}

	@Override
	protected void onPause() {
		super.onPause();
		AppShared.mRequestQueue.cancelAll(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.podniky_search, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		item.getItemId();

		if (android.R.id.home == item.getItemId()) {
			// Treats the up arrow as a plain back action; the item is still passed to the
			// superclass afterwards.
			finish();
		}

		return super.onOptionsItemSelected(item);
	}

	private void loadCategoryGroups() {
		podnikySearchKategoriaProgress.setVisibility(View.VISIBLE);
		JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(Request.Method.POST, AppShared.GET_CATEGORIES, new Response.Listener<JSONArray>() {

			@Override
			public void onResponse(JSONArray response) {
				// Arrays are one longer than the response so index 0 can hold the placeholder; for
				// 3 categories, slots 1 to 3 take each item's Id and Name.
				spinnerKeys = new String[response.length() + 1];
				spinnerValues = new String[response.length() + 1];
				spinnerKeys[0] = "0";
				spinnerValues[0] = "Kategória";
				for (int i = 0; i < response.length(); i++) {
					JSONObject jsonObject = null;
					try {
						jsonObject = response.getJSONObject(i);
						// An item missing Id or Name throws here, and that slot stays null while
						// the rest still load.
						spinnerKeys[i + 1] = Integer.toString(jsonObject.getInt("Id"));
						spinnerValues[i + 1] = jsonObject.getString("Name");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				adapter = new KeyValueArrayAdapter(getApplicationContext(), android.R.layout.simple_spinner_item);
				adapter.setDropDownViewResource(android.R.layout.select_dialog_singlechoice);

				adapter.setEntries(spinnerValues);
				adapter.setEntryValues(spinnerKeys);
				podnikySearchKategoria.setAdapter(adapter);
				podnikySearchKategoriaProgress.setVisibility(View.GONE);

			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				// Handle error
				Toast.makeText(getApplicationContext(), R.string.text_general_error, Toast.LENGTH_SHORT).show();
				podnikySearchKategoriaProgress.setVisibility(View.GONE);
			}
		});
		// Timeout of RETRY_TIME_MS with zero retries, so a slow server fails once rather than
		// resending the POST.
		jsonArrayRequest.setRetryPolicy(new DefaultRetryPolicy(AppShared.RETRY_TIME_MS, 0, 1f));
		jsonArrayRequest.setTag(TAG);

		// Without a connection the request is never queued, so the progress bar must be hidden
		// here as well as in both callbacks.
		if (isNetworkAvailable()) {
			AppShared.mRequestQueue.add(jsonArrayRequest);
		} else {
			Toast.makeText(getApplicationContext(), R.string.text_internet_connection_not_available, Toast.LENGTH_SHORT).show();
			podnikySearchKategoriaProgress.setVisibility(View.GONE);
		}

	}

	@Override
	protected void onStop() {
		super.onStop();
		// Cancels the category, city and search requests still queued under TAG, so their
		// callbacks do not touch views after the activity stops.
		AppShared.mRequestQueue.cancelAll(TAG);
	}

	private void searchVenture(int firstItemIndex, int itemsCount, String name, String city, int categoryId) {
		podnikySearchProgressBar.setVisibility(View.VISIBLE);

		final JSONObject jsonObject = new JSONObject();

		try {

			jsonObject.put("FirstItemIndex", firstItemIndex);
			jsonObject.put("ItemsCount", itemsCount);

			// Empty strings and category 0 are left out of the filter entirely rather than sent as
			// blank values.
			if (!name.equals("")) {
				jsonObject.put("Name", name);
			}
			if (!city.equals("")) {
				jsonObject.put("City", city);
			}
			if (categoryId != 0) {
				jsonObject.put("CategoryId", categoryId);
			}
			if (eshop_touched) {
				if (eshop_checked) {
					jsonObject.put("Eshop", true);
				} else {
					jsonObject.put("Eshop", false);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		JsonArrayRequestSecure jsonArrayRequestSecure = new JsonArrayRequestSecure(Request.Method.POST, AppShared.VENTURES_SEARCH_SERVICE, jsonObject, AppShared.token,
				new Response.Listener<JSONArray>() {

					@Override
					public void onResponse(JSONArray response) {

						Intent intent = new Intent(PodnikySearchActivity.this, SearchResultsActivity.class);

						if (AppShared.SHOW_LOG) {
						Log.d("SearchJSON", response.toString()); }
						podnikySearchProgressBar.setVisibility(View.GONE);
						intent.putExtra("SearchJSON", response.toString());
						// The same filter object is handed to shared state together with the map
						// service URL, so later code can repeat this search with the map endpoint.
						AppShared.podnikyMapListURL = AppShared.SEARCH_VENTURE_MAP_SERVICE;
						AppShared.podnikyMapListParams = jsonObject;
						startActivity(intent);
					}

				}, new Response.ErrorListener() {


					@Override
					public void onErrorResponse(VolleyError error) {
						// Handle error
						int errorType = -1;
						try {
							// When the failure has no network response the null access throws, is
							// caught, and errorType stays -1, which shows the generic error.
							JSONObject jsonobject = new JSONObject(new String(error.networkResponse.data));
							errorType = jsonobject.getInt("ErrorType");
							if (AppShared.SHOW_LOG) {
							Log.d("RequestError", new String(error.networkResponse.data)); }
						} catch (Exception ex) {
							ex.printStackTrace();
						}
						// An ErrorType of 1 from the server body suppresses the generic toast; any
						// other value or an unreadable body shows it.
						if (errorType != 1) {
							Toast.makeText(getApplicationContext(), R.string.text_general_error, Toast.LENGTH_SHORT).show();
						}
						podnikySearchProgressBar.setVisibility(View.GONE);
					}
				}, AppShared.mRequestQueue);
		jsonArrayRequestSecure.setTag(TAG);

		if (isNetworkAvailable()) {
			jsonArrayRequestSecure.start();
		} else {
			Toast.makeText(getApplicationContext(), R.string.text_internet_connection_not_available, Toast.LENGTH_SHORT).show();
			podnikySearchProgressBar.setVisibility(View.GONE);
		}

	}

	private void loadCities() {
		searchMestoProgress.setVisibility(View.VISIBLE);

		JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(Request.Method.POST, AppShared.GET_CITIES, new Response.Listener<JSONArray>() {

			@Override
			public void onResponse(JSONArray response) {
				// An empty city list leaves the field without an adapter and skips hiding the city
				// progress bar.
				if (response.length() > 0) {

					spinnerKeys = new String[response.length()];
					spinnerValues = new String[response.length()];

					for (int i = 0; i < response.length(); i++) {
						JSONObject jsonObject = null;
						try {
							jsonObject = response.getJSONObject(i);
							spinnerKeys[i] = Integer.toString(jsonObject.getInt("Id"));
							spinnerValues[i] = jsonObject.getString("Name");
						} catch (JSONException e) {
							e.printStackTrace();
						}

					}

					HRArrayAdapter<String> adapter;
					adapter = new HRArrayAdapter<String>(PodnikySearchActivity.this, android.R.layout.simple_list_item_1, spinnerValues);
					podnikySearchMesto.setAdapter(adapter);
					searchMestoProgress.setVisibility(View.GONE);

				}
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				Toast.makeText(getApplicationContext(), R.string.text_general_error, Toast.LENGTH_SHORT).show();
				searchMestoProgress.setVisibility(View.GONE);
			}
		});
		jsonArrayRequest.setRetryPolicy(new DefaultRetryPolicy(AppShared.RETRY_TIME_MS, 0, 1f));
		jsonArrayRequest.setTag(TAG);

		if (isNetworkAvailable()) {
			AppShared.mRequestQueue.add(jsonArrayRequest);
		} else {
			Toast.makeText(getApplicationContext(), R.string.text_internet_connection_not_available, Toast.LENGTH_SHORT).show();
			searchMestoProgress.setVisibility(View.GONE);
		}

	}
};

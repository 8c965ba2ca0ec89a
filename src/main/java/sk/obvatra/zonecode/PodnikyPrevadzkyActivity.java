/*
 * Shows one venture's name, round logo and a list of its branches, all built from a venture JSON.
 * On resume the JSON comes from the launching intent and goes straight to refreshContent(String).
 * When that extra is absent or empty, a POST to the venture detail service fetches it instead, and
 * the response goes to refreshContent(String, int), which also scrolls to the chosen branch. Both
 * refresh paths clear and refill the shared listViewItems, set ventureLogoURL and hand the list to
 * a new adapter. The options menu passes VentureJSON and ventureLogoURL to the branch map screen,
 * and requests tagged TAG are cancelled in onStop.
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
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageRequest;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PodnikyPrevadzkyActivity extends BaseActivity {

	private ListView lView;
	/**
	 * Reused across refreshes: each refresh clears it before parsing, and the adapter built
	 * afterwards reads this same list.
	 */
	private List<PodnikyPrevadzkyListViewItem> listViewItems = new ArrayList<PodnikyPrevadzkyListViewItem>();
	/**
	 * Read from the intent on each resume or set from the detail response; the options menu passes
	 * it to the map screen.
	 */
	String VentureJSON;
	/**
	 * Taken from the intent, then overwritten by each refresh with the address built from the
	 * venture Guid.
	 */
	String ventureLogoURL;
	ImageView podnikyPrevadzkyTopLogo;
	TextView podnikyPrevadzkyTopTitle;
	ProgressBar progressBar;

	/**
	 * Set on the detail request and the direct logo request so onStop can cancel both with one
	 * call.
	 */
	public final String TAG = getClass().getSimpleName();

	/**
	 * Built at construction from the shared queue and the logo memory cache; only the
	 * intent-driven refresh loads the logo through it.
	 */
	private ImageLoader mImageLoader = new ImageLoader(AppShared.mRequestQueue,
			AppShared.mMemoryCacheLogos);

	/**
	 * Builds a Volley image listener that writes into the given view; a resource id of 0 leaves
	 * the view untouched in that case.
	 */
	public static ImageLoader.ImageListener getImageListener(final ImageView view, final int defaultImageResId,
			final int errorImageResId) {
		return new ImageLoader.ImageListener() {
			/**
			 * Shows the error image if the request failed.
			 */
			@Override
			public void onErrorResponse(VolleyError error) {
				if (errorImageResId != 0) {
					view.setImageResource(errorImageResId);
				}
			}

			/**
			 * Shows the loaded image cropped to a circle, or the default image if no bitmap is available yet.
			 */
			@Override
			public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
				// ImageLoader may call this first with a null bitmap while the image loads and
				// again once it arrives; the bitmap's own height becomes the circle's diameter.
				if (response.getBitmap() != null) {
					view.setImageBitmap(getProfileImageBitmap(response.getBitmap(), response.getBitmap().getHeight()));
				} else if (defaultImageResId != 0) {
					view.setImageResource(defaultImageResId);
				}
			}
		};
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Drops pending requests tagged TAG so their callbacks no longer update this activity's
		// views after it stops.
		AppShared.mRequestQueue.cancelAll(TAG);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Extras are reread on every resume, so JSON stored from an earlier fetch is replaced by
		// the intent value, and if that value is missing the details are fetched again.
		VentureJSON = getIntent().getStringExtra("VentureJSON");
		ventureLogoURL = getIntent().getStringExtra("VentureLogoURL");
		// Null or empty both mean no JSON was handed over; the ids kept in AppShared then pick the
		// venture and the branch to scroll to.
		if (VentureJSON != null && !VentureJSON.isEmpty()) {
			refreshContent(VentureJSON);
		} else {
			loadMoreDetails(AppShared.podnikyPrevadzkyVentureId, AppShared.podnikyPrevadzkyBranchId);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_podniky_prevadzky);
		lView = (ListView) findViewById(R.id.podnikyPrevadzkyListView);
		registerForContextMenu(lView);

		podnikyPrevadzkyTopTitle = (TextView) findViewById(R.id.podnikyPrevadzkyTopTitle);

		podnikyPrevadzkyTopLogo = (ImageView) findViewById(R.id.podnikyPrevadzkyTopLogo);

		// Later calls override earlier ones: the up arrow stays enabled, the home icon ends hidden
		// and logo use ends enabled.
		ActionBar mActionBar = getActionBar();
		mActionBar.setDisplayHomeAsUpEnabled(true);
		mActionBar.setHomeButtonEnabled(true);
		mActionBar.setDisplayShowHomeEnabled(true);
		mActionBar.setDisplayUseLogoEnabled(false);
		mActionBar.setDisplayShowHomeEnabled(false);
		// Looks up the platform's action bar title view by name; if the id or the view is not
		// found, the title keeps its default colour.
		int actionBarTitleId = Resources.getSystem().getIdentifier("action_bar_title", "id", "android");
		if (actionBarTitleId > 0) {
			TextView title = (TextView) findViewById(actionBarTitleId);
			if (title != null) {
				title.setTextColor(Color.WHITE);
			}
		}
		mActionBar.setDisplayShowTitleEnabled(true);
		mActionBar.setDisplayUseLogoEnabled(true);

		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		// Stays hidden until loadMoreDetails starts a fetch.
		progressBar.setVisibility(View.GONE);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.podniky_prevadzky, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// Up navigation closes the screen, and the call still falls through to the superclass.
		if (android.R.id.home == item.getItemId()) {
			finish();
		}

		// Hands the current venture JSON and logo URL to the map screen; the JSON may be null if
		// no fetch has finished yet.
		if (id == R.id.action_branches_location) {
			Intent intent = new Intent(PodnikyPrevadzkyActivity.this, sk.obvatra.zonecode.PodnikyMapaClusteringActivity.class);
			intent.putExtra("VentureJSON", VentureJSON);
			intent.putExtra("VentureLogoURL", ventureLogoURL);
			startActivity(intent);
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Posts {"VentureId": ventureId} to the detail service; branchId is not sent and only decides
	 * which row the list scrolls to once the response is rendered.
	 */
	private void loadMoreDetails(final int ventureId, final int branchId) {
		progressBar.setVisibility(View.VISIBLE);
		// POST JSON object
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.accumulate("VentureId", ventureId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		JsonObjectRequestSecure jsonObjectRequestSecure = new JsonObjectRequestSecure(Request.Method.POST,
				AppShared.VENTURE_DETAIL_SERVICE, jsonObject, AppShared.token, new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						// The list is rendered before the response is stored in VentureJSON.
						refreshContent(response.toString(), branchId);
						VentureJSON = response.toString();
						progressBar.setVisibility(View.GONE);
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// Reads ErrorType from the error body and logs the body when logging is
						// on. A missing or non-JSON body throws inside the try and is only
						// printed; the spinner is hidden in every case.
						int errorType = -1;
						try {
							errorType = new JSONObject(new String(error.networkResponse.data)).getInt("ErrorType");
							if (true == AppShared.SHOW_LOG) {
								Log.d("RequestError", new String(error.networkResponse.data));
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						progressBar.setVisibility(View.GONE);
					}
				}, AppShared.mRequestQueue);
		jsonObjectRequestSecure.setTag(TAG);
		// When offline, the request is never started: a short toast appears and the spinner is
		// hidden again.
		if (isNetworkAvailable()) {
			jsonObjectRequestSecure.start();
		} else {
			Toast.makeText(getApplicationContext(), R.string.text_internet_connection_not_available,
					Toast.LENGTH_SHORT).show();
			progressBar.setVisibility(View.GONE);
		}

	}

	/**
	 * Rebuilds the header and list from venture JSON without scrolling. A cached logo shows at
	 * once, and the default image covers the wait otherwise. A JSONException, such as a branch
	 * missing Name or OpeningHours, stops parsing, but the branches read before it are still
	 * listed.
	 */
	public void refreshContent(String json) {
		listViewItems.clear();

		JSONObject jsonObject;
		JSONArray jsonArray;

		try {
			jsonObject = new JSONObject(json);

			jsonArray = new JSONArray(jsonObject.optJSONArray("Branches").toString());

			podnikyPrevadzkyTopTitle.setText(jsonObject.optString("Name"));

			// Example: Guid "abc" gives PODNIKY_LOGO_ADRESS + "abc-4.png", and the same URL is
			// kept for the map screen.
			String url_logo = AppShared.PODNIKY_LOGO_ADRESS + jsonObject.optString("Guid") + "-4.png";

			ventureLogoURL = url_logo;

			// Retrieves an image specified by the URL, displays it in the UI.
			mImageLoader.get(url_logo,
					getImageListener(podnikyPrevadzkyTopLogo, R.drawable.image_default, R.drawable.image_error));

			for (int i = 0; i < jsonArray.length(); ++i) {
				JSONObject jObj = jsonArray.getJSONObject(i);
				ArrayList galleryPictures = new ArrayList();
				// A branch without a gallery array gets no thumbnails.
				JSONArray galleryPicturesJSON = jObj.optJSONArray("Gallery") != null ? new JSONArray(jObj.optJSONArray("Gallery").toString()) : new JSONArray();
				for (int j = 0; j < galleryPicturesJSON.length(); ++j) {
					// Example: branch Id 12 with gallery entry "p1" gives BRANCH_GALLERY_ADDRESS +
					// "12/thumb/p1-1.jpg"; a branch without an Id uses 0.
					galleryPictures.add(AppShared.BRANCH_GALLERY_ADDRESS + Integer.toString(jObj.optInt("Id"))
							+ "/thumb/" + galleryPicturesJSON.get(j).toString() + "-1.jpg");
				}
				// Name, Street, ZIP, City, Tel, Latitude, Longitude and all seven OpeningHours
				// days are required; a missing one throws JSONException and ends the loop.
				listViewItems.add(new PodnikyPrevadzkyListViewItem(jObj.getString("Name"), jObj.getString("Street"),
						jObj.getString("ZIP"), jObj.getString("City"), jObj.getString("Tel"),
						jObj.getJSONObject("OpeningHours").getString("MON"),
						jObj.getJSONObject("OpeningHours").getString("TUE"),
						jObj.getJSONObject("OpeningHours").getString("WED"),
						jObj.getJSONObject("OpeningHours").getString("THU"),
						jObj.getJSONObject("OpeningHours").getString("FRI"),
						jObj.getJSONObject("OpeningHours").getString("SAT"),
						jObj.getJSONObject("OpeningHours").getString("SUN"), jObj.getDouble("Latitude"),
						jObj.getDouble("Longitude"), galleryPictures));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Runs even after a parse error, so the list shows whatever branches were read, possibly
		// none.
		lView.setDivider(null);
		PodnikyPrevadzkyListViewItemAdapter adapter = new PodnikyPrevadzkyListViewItemAdapter(this, listViewItems, this);
		lView.setAdapter(adapter);
	}

	/**
	 * Parses the same way as refreshContent(String), but requests the logo directly at full size
	 * and falls back to an empty-circle drawable on error. It then scrolls to the branch whose Id
	 * equals branchId.
	 */
	public void refreshContent(String json, int branchId) {
		int numberInArray = 0;
		listViewItems.clear();

		JSONObject jsonObject;
		JSONArray jsonArray;

		try {
			jsonObject = new JSONObject(json);

			jsonArray = new JSONArray(jsonObject.optJSONArray("Branches").toString());

			podnikyPrevadzkyTopTitle.setText(jsonObject.optString("Name"));

			String url_logo = AppShared.PODNIKY_LOGO_ADRESS + jsonObject.optString("Guid") + "-4.png";

			ventureLogoURL = url_logo;

			// ImageRequest
			ImageRequest request_logo = new ImageRequest(url_logo, new Response.Listener<Bitmap>() {
				@Override
				public void onResponse(Bitmap response) {
					podnikyPrevadzkyTopLogo.setImageBitmap(getProfileImageBitmap(response, response.getHeight()));
				}
			}, 0, 0, null, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					podnikyPrevadzkyTopLogo.setImageResource(R.drawable.rowitemmptybigcircletrans);
				}
			});
			request_logo.setTag(TAG);
			AppShared.mRequestQueue.add(request_logo);

			for (int i = 0; i < jsonArray.length(); ++i) {
				JSONObject jObj = jsonArray.getJSONObject(i);
				ArrayList galleryPictures = new ArrayList();
				JSONArray galleryPicturesJSON = jObj.optJSONArray("Gallery") != null ? new JSONArray(jObj.optJSONArray("Gallery").toString()) : new JSONArray();
				for (int j = 0; j < galleryPicturesJSON.length(); ++j) {
					galleryPictures.add(AppShared.BRANCH_GALLERY_ADDRESS + Integer.toString(jObj.optInt("Id"))
							+ "/thumb/" + galleryPicturesJSON.get(j).toString() + "-1.jpg");
				}
				listViewItems.add(new PodnikyPrevadzkyListViewItem(jObj.getString("Name"), jObj.getString("Street"),
						jObj.getString("ZIP"), jObj.getString("City"), jObj.getString("Tel"),
						jObj.getJSONObject("OpeningHours").getString("MON"),
						jObj.getJSONObject("OpeningHours").getString("TUE"),
						jObj.getJSONObject("OpeningHours").getString("WED"),
						jObj.getJSONObject("OpeningHours").getString("THU"),
						jObj.getJSONObject("OpeningHours").getString("FRI"),
						jObj.getJSONObject("OpeningHours").getString("SAT"),
						jObj.getJSONObject("OpeningHours").getString("SUN"), jObj.getDouble("Latitude"),
						jObj.getDouble("Longitude"), galleryPictures));
				// If no branch matches, numberInArray stays 0 and the list scrolls to the top row;
				// with duplicate Ids, the last match wins.
				if (jObj.optInt("Id") == branchId) {
					numberInArray = i;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		lView.setDivider(null);
		PodnikyPrevadzkyListViewItemAdapter adapter = new PodnikyPrevadzkyListViewItemAdapter(this, listViewItems, this);
		lView.setAdapter(adapter);

		final int scrollPosition = numberInArray;
		Handler handler = new Handler();
		// The 400 ms delay gives the ListView time to lay out the new adapter's rows before
		// scrolling; any exception from the scroll is printed and ignored.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				try {
					lView.smoothScrollToPosition(scrollPosition);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}, 400);
	}

	/**
	 * Centre-crops the bitmap to a square, scales it to pixels × pixels and clips it to a circle.
	 * Example: a 300×200 image is landscape, so a 200×200 square is cut from x = 150 − 100 = 50.
	 * With pixels 200 the radius is 100; pixels / 2 is integer division, so odd sizes round the
	 * radius down.
	 */
	public static Bitmap getProfileImageBitmap(Bitmap bitmap, int pixels) {
		Bitmap cropedBitmap = Bitmap.createScaledBitmap(bitmap.getWidth() >= bitmap.getHeight() ? Bitmap
		// orig image is landscape, crop width
				.createBitmap(bitmap, bitmap.getWidth() / 2 - bitmap.getHeight() / 2, 0, bitmap.getHeight(),
						bitmap.getHeight())
				// orig image is portrait
				: Bitmap.createBitmap(bitmap, 0, bitmap.getHeight() / 2 - bitmap.getWidth() / 2, bitmap.getWidth(),
						bitmap.getWidth()),
				// scale to wanted size
				pixels, pixels, false);
		// create new bitmap
		Bitmap output = Bitmap.createBitmap(pixels, pixels, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		final int color = 0xff424242;
		final Paint paint = new Paint();
		final Rect rect = new Rect(0, 0, cropedBitmap.getWidth(), cropedBitmap.getHeight());
		final RectF rectF = new RectF(rect);
		final float roundPx = pixels / 2;
		paint.setAntiAlias(true);
		// Clears the output to fully transparent, so the corners outside the circle stay clear.
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(color);
		// rounded rect with radius of half the size acts as a circle mask
		canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
		// SRC_IN keeps photo pixels only where the grey shape was drawn, so the grey itself never
		// shows.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(cropedBitmap, rect, rect, paint);
		return output;

	}

}

/*
 * Shows one venture's detail screen: a header with name, counts, rating, logo, flip-able cover and
 * category icons; discount, coupon and credit buttons; a fixed-height options list; and the latest
 * news rows. onResume picks one of three paths from the shared AppShared.ventureJSON and
 * AppShared.ventureDetailsJSON. It either fetches everything by id, renders the venture JSON and
 * fetches news and details, or only re-renders. The venture response goes to fillContent and the
 * news response to loadVentureNews. The details response stores ventureDetailsJSON and calls
 * enableOptionsClick, which replaces the placeholder handlers from disableOptionsClick with ones
 * that open other screens. Requests carry TAG so that onStop can cancel them, and onCreate clears
 * the shared venture fields so that onResume reloads them from the Intent.
 */
package sk.obvatra.zonecode;

import android.app.ActionBar;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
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

public class PodnikyDetailActivity extends BaseActivity {

	private ListView lView;

	/**
	 * Header views and the buttons that open rating, joining, benefits, coupons, discount and
	 * credits; several are looked up in onCreate, the counts and rating later in fillContent.
	 */
	ImageView coverPhoto;
	ImageView logo;
	Button becomeAMemmber;
	Button hodnotit;
	ImageView ratingStars;
	ScrollView scroll;
	/**
	 * Single coupon button inside buttonsKuponyOnly, shown instead of the usual button row when
	 * DiscountType is 3.
	 */
	RelativeLayout kuponyOnlyButton;
	Button benefityButton;
	RelativeLayout kuponyButton;
	RelativeLayout zlavaButton;
	RelativeLayout kredityButton;

	TextView ventureName;
	TextView memberCount;
	TextView scanCount;
	TextView reviewsCount;
	TextView zlavaNumber;
	TextView kuponyNumber;
	TextView ventureDiscount;
	TextView kredityNumber;
	TextView kuponyOnlyNumber;

	LinearLayout podnikyDetailLinear;
	ProgressBar podnikyDetailProgressBar;
	ProgressBar podnikyDetailCoverProgressBar;
	/**
	 * buttons and buttonsKuponyOnly are alternative rows; fillContent shows exactly one of them
	 * for DiscountType 0 to 3 and leaves both untouched for other values.
	 */
	RelativeLayout buttons;
	RelativeLayout coverPhotoOtherSide;
	RelativeLayout buttonsKuponyOnly;

	/**
	 * Six category icon slots, hidden by default and filled in array order by setCategoriesImages;
	 * categories beyond the sixth are never shown.
	 */
	ImageView podnik_category1;
	ImageView podnik_category2;
	ImageView podnik_category3;
	ImageView podnik_category4;
	ImageView podnik_category5;
	ImageView podnik_category6;

	/**
	 * News items parsed by loadVentureNews; cleared and rebuilt on each call.
	 */
	private List<ListViewItem> listViewItems = new ArrayList<ListViewItem>();

	private ListView optionsView;
	PodnikyDetailOptionsListViewItemAdapter options_adapter;
	/**
	 * Option rows built in onCreate; fillContent may remove the e-shop row, which shifts the
	 * positions of the rows after it.
	 */
	private List<PodnikyDetailOptionsListViewItem> optionsListViewItems = new ArrayList<PodnikyDetailOptionsListViewItem>();

	public String VentureJSON = "";
	/**
	 * Set to true when the rows, rating, map or partner card screens are opened and to false for
	 * the benefits and coupon screens; not read in this class.
	 */
	public boolean gettingBackFrom = false;
	/**
	 * Raw text of the last news array, stored after its rows are built.
	 */
	String newsJSON = null;
	String ventureDetailsJSON = null;
	/**
	 * Identity passed to the reviews, partner card and coupon screens; the Guid and Name come from
	 * the venture JSON in onResume or from the venture response, and the Id comes from the Intent
	 * or the JSON.
	 */
	private int VentureId;
	private String VentureGuid;
	private String VentureName;

	/**
	 * Recorded by fillContent and copied into the details response, so ventureDetailsJSON carries
	 * the venture's name and Guid.
	 */
	String tempVentureName = null;
	String tempVentureGuid = null;

	/**
	 * Built by fillContent; it stays null until the venture JSON has been rendered, so screens
	 * opened before that receive a null logo URL.
	 */
	String ventureLogoURL = null;

	/**
	 * Replaced in onCreate by a loader with its own BitmapLruCache, so this shared-cache instance
	 * is only present until onCreate runs.
	 */
	private ImageLoader mImageLoader = new ImageLoader(AppShared.mRequestQueue,
			AppShared.mMemoryCacheLogos);

	/**
	 * Set only by the details response; it gates the location menu item, which needs
	 * ventureDetailsJSON.
	 */
	boolean loadedMoreDetails = false;

	/**
	 * Listener for ImageLoader: a bitmap replaces the image; a response without a bitmap shows the
	 * default image, and an error shows the error image. A resource id of 0 means leave the view
	 * as it is.
	 */
	public static ImageLoader.ImageListener getImageListener(final ImageView view, final int defaultImageResId,
			final int errorImageResId) {
		return new ImageLoader.ImageListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				if (errorImageResId != 0) {
					view.setImageResource(errorImageResId);
				}
			}

			@Override
			public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
				if (response.getBitmap() != null) {
					view.setImageBitmap(response.getBitmap());
				} else if (defaultImageResId != 0) {
					view.setImageResource(defaultImageResId);
				}
			}
		};
	}

	/**
	 * Evaluates to the simple class name; each tagged request uses it, and onStop cancels by it.
	 */
	public final String TAG = this.getClass().getSimpleName();

	/**
	 * Because onCreate clears the shared fields first, a fresh instance always takes the first or
	 * second path. The third path, where both JSONs are already set, is reached when this instance
	 * resumes after the responses have stored them.
	 */
	@Override
	protected void onResume() {

		super.onResume();

		// Read again on every resume; a missing extra gives 0, and requests are then made with
		// venture id 0.
		AppShared.ventureId = getIntent().getIntExtra("VentureId", 0);

		// The Intent copy is used only when no shared copy exists, so a shared copy changed later,
		// for example by a successful join, wins over the Intent.
		if (AppShared.ventureJSON == null) {
			AppShared.ventureJSON = getIntent().getStringExtra("VentureJSON");
		}

		// podla toho, ci mame iba Id, JSON podniku, alebo aj detail podniku,
		// sa data nacitaju zo servera alebo zobrazia z ulozenych JSON

		if (AppShared.ventureJSON == null && AppShared.ventureDetailsJSON == null) {
			// mame iba Id - nacitavaju sa data, kliknutia zatial nie su aktivovane
			this.loadVentureDetails(AppShared.ventureId);
			// Requests the first five news items, starting at index 0.
			this.loadNews(0, 5, AppShared.ventureId);
			this.loadMoreDetails(AppShared.ventureId);
			// In this path the Guid and Name are filled later by the loadVentureDetails response.
			VentureId = AppShared.ventureId;
			// Until the details response arrives, option taps only show the progress bar.
			this.disableOptionsClick();
		} else if (AppShared.ventureJSON != null && AppShared.ventureDetailsJSON == null) {
			// mame JSON podniku - zobrazi sa obsah a dociatavaju sa novinky a detail
			try {
				JSONObject jsonObject = new JSONObject(AppShared.ventureJSON);

				this.fillContent(jsonObject);

				// getInt throws JSONException when Id is missing or not a number; the catch then
				// skips the rest of this branch, so no requests start and no handlers are set.
				this.loadNews(0, 5, jsonObject.getInt("Id"));
				this.loadMoreDetails(jsonObject.getInt("Id"));

				if (AppShared.SHOW_LOG) {
					Log.d("VentureJSON", jsonObject.toString());
				}

				// optInt gives 0 and optString gives an empty string when a key is missing.
				VentureId = jsonObject.optInt("Id");
				VentureGuid = jsonObject.optString("Guid");
				VentureName = jsonObject.optString("Name");

				this.disableOptionsClick();

			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if (AppShared.ventureJSON != null && AppShared.ventureDetailsJSON != null) {
			// mame JSON podniku aj detail - iba sa zobrazi obsah
			try {
				// Only re-renders from the stored JSON; the click handlers set by the earlier
				// enableOptionsClick call stay in place.
				JSONObject jsonObject = new JSONObject(AppShared.ventureJSON);
				if (AppShared.SHOW_LOG) {
					Log.d("VentureJSON", jsonObject.toString());
				}

				VentureId = jsonObject.optInt("Id");
				VentureGuid = jsonObject.optString("Guid");
				VentureName = jsonObject.optString("Name");

				this.fillContent(jsonObject);
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
	}

	protected void onPause() {
		super.onPause();

	}

	/**
	 * Builds the views, option rows and action bar, then clears the shared venture state;
	 * onResume, which always follows, reads the id and JSON again from the Intent.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_podniky_detail);

		// A new loader with a BitmapLruCache sized 1024 * 1024 = 1,048,576 replaces the field's
		// initial loader, so logos on this screen use this per-activity cache.
		mImageLoader = new ImageLoader(AppShared.mRequestQueue, new BitmapLruCache(1024 * 1024));

		coverPhoto = (ImageView) findViewById(R.id.coverPhoto);

		logo = (ImageView) findViewById(R.id.podnikyDetailLogo);

		becomeAMemmber = (Button) findViewById(R.id.statSaClenomButton);

		scroll = (ScrollView) findViewById(R.id.podnikyDetailScrollView);

		hodnotit = (Button) findViewById(R.id.podnikyDetailHodnotit);

		optionsView = (ListView) findViewById(R.id.podnikyDetailOptionsListView);
		registerForContextMenu(optionsView);

		// moznosti podniku
		optionsListViewItems.clear();
		// Row titles double as keys. enableOptionsClick and the e-shop removal in fillContent
		// compare item.title to these same string resources, so a row and its handler must use the
		// same string.
		optionsListViewItems.add(new PodnikyDetailOptionsListViewItem(getResources().getString(R.string.venture_detail_about),
				BitmapFactory.decodeResource(this.getResources(), R.drawable.icon_o_podniku)));
		optionsListViewItems.add(new PodnikyDetailOptionsListViewItem(getResources().getString(R.string.venture_detail_reviews),
				BitmapFactory.decodeResource(this.getResources(), R.drawable.icon_recenzie)));
		optionsListViewItems.add(new PodnikyDetailOptionsListViewItem(getResources().getString(R.string.venture_detail_gallery),
				BitmapFactory.decodeResource(this.getResources(), R.drawable.icon_galeria)));
		optionsListViewItems.add(new PodnikyDetailOptionsListViewItem(getResources().getString(R.string.venture_detail_braches),
				BitmapFactory.decodeResource(this.getResources(), R.drawable.icon_prevadzky)));
		optionsListViewItems.add(new PodnikyDetailOptionsListViewItem(getResources().getString(R.string.venture_detail_eshop),
				BitmapFactory.decodeResource(this.getResources(), R.drawable.icon_eshop)));
		optionsListViewItems.add(new PodnikyDetailOptionsListViewItem(getResources().getString(R.string.venture_detail_map),
				BitmapFactory.decodeResource(this.getResources(), R.drawable.icon_mapa)));
		optionsListViewItems.add(new PodnikyDetailOptionsListViewItem(getResources().getString(R.string.venture_detail_my_parchases),
				BitmapFactory.decodeResource(this.getResources(), R.drawable.icon_moje_nakupy)));

		options_adapter = new PodnikyDetailOptionsListViewItemAdapter(this, optionsListViewItems);
		optionsView.setAdapter(options_adapter);
		// Sets the list's height to the sum of its rows so it shows every row without scrolling on
		// its own.
		setListViewHeightBasedOnChildren(optionsView);

		// action bar layout
		int actionBarTitleId = Resources.getSystem().getIdentifier("action_bar_title", "id", "android");
		if (actionBarTitleId > 0) {
			TextView title = (TextView) findViewById(actionBarTitleId);
			if (title != null) {
				title.setTextColor(Color.WHITE);
			}
		}

		ActionBar mActionBar = getActionBar();
		mActionBar.setDisplayHomeAsUpEnabled(true);
		mActionBar.setHomeButtonEnabled(true);
		mActionBar.setDisplayShowHomeEnabled(true);
		mActionBar.setDisplayShowTitleEnabled(true);
		mActionBar.setDisplayUseLogoEnabled(true);

		// These calls override the true values set just above, so the bar ends up with the title
		// and the up arrow but no home icon or logo.
		mActionBar.setDisplayUseLogoEnabled(false);
		mActionBar.setDisplayShowHomeEnabled(false);

		becomeAMemmber.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Uses the shared id that onResume sets from the Intent before any tap can happen.
				addMeToVenture(AppShared.ventureId);
			}
		});

		podnikyDetailLinear = (LinearLayout) findViewById(R.id.podnikyDetailLinear);

		podnik_category1 = (ImageView) findViewById(R.id.podnik_category1);
		podnik_category2 = (ImageView) findViewById(R.id.podnik_category2);
		podnik_category3 = (ImageView) findViewById(R.id.podnik_category3);
		podnik_category4 = (ImageView) findViewById(R.id.podnik_category4);
		podnik_category5 = (ImageView) findViewById(R.id.podnik_category5);
		podnik_category6 = (ImageView) findViewById(R.id.podnik_category6);
		podnik_category1.setVisibility(View.GONE);
		podnik_category2.setVisibility(View.GONE);
		podnik_category3.setVisibility(View.GONE);
		podnik_category4.setVisibility(View.GONE);
		podnik_category5.setVisibility(View.GONE);
		podnik_category6.setVisibility(View.GONE);

		podnikyDetailProgressBar = (ProgressBar) findViewById(R.id.podnikyDetailProgressBar);
		podnikyDetailCoverProgressBar = (ProgressBar) findViewById(R.id.podnikyDetailCoverProgressBar);
		coverPhotoOtherSide = (RelativeLayout) findViewById(R.id.coverPhotoOtherSide);

		// The cover and its other side start with exactly one visible, and each tap swaps them
		// through flipCoverPhotoVisibility.
		coverPhoto.setVisibility(View.VISIBLE);
		coverPhotoOtherSide.setVisibility(View.GONE);

		coverPhoto.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				flipCoverPhotoVisibility();
			}
		});

		coverPhotoOtherSide.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				flipCoverPhotoVisibility();
			}
		});

		benefityButton = (Button) findViewById(R.id.benefityButton);

		buttons = (RelativeLayout) findViewById(R.id.buttons);
		buttonsKuponyOnly = (RelativeLayout) findViewById(R.id.buttonsKuponyOnly);

		kuponyOnlyButton = (RelativeLayout) findViewById(R.id.kuponyOnlyButton);
		kuponyButton = (RelativeLayout) findViewById(R.id.kuponyButton);
		zlavaButton = (RelativeLayout) findViewById(R.id.zlavaButton);
		kredityButton = (RelativeLayout) findViewById(R.id.kredityButton);

		zlavaNumber = (TextView) findViewById(R.id.zlavaNumber);
		kuponyNumber = (TextView) findViewById(R.id.kuponyNumber);
		kredityNumber = (TextView) findViewById(R.id.kredityNumber);
		kuponyOnlyNumber = (TextView) findViewById(R.id.kuponyOnlyNumber);

		// Starts the screen at the top of the scroll view.
		scroll.fullScroll(ScrollView.FOCUS_UP);
		scroll.smoothScrollTo(0, 0);

		// tu resetujem zdielane data podniku
		AppShared.ventureId = 0;
		// Without this reset, JSON left over from a previously opened venture would be rendered by
		// onResume instead of this Intent's venture.
		AppShared.ventureJSON = null;
		AppShared.ventureDetailsJSON = null;
	}

	/**
	 * Keeps exactly one of the cover and its other side visible, given the starting state set in
	 * onCreate.
	 */
	public void flipCoverPhotoVisibility() {
		if (coverPhoto.getVisibility() == View.VISIBLE) {
			coverPhoto.setVisibility(View.GONE);
			coverPhotoOtherSide.setVisibility(View.VISIBLE);
		} else {
			coverPhoto.setVisibility(View.VISIBLE);
			coverPhotoOtherSide.setVisibility(View.GONE);
		}
	}

	/**
	 * Placeholder handlers used until the details response arrives: option rows and the rating
	 * button only show the progress bar, and the benefits button does nothing. The coupon,
	 * discount and credit buttons keep the handlers they already have.
	 */
	public void disableOptionsClick() {

		optionsView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
				podnikyDetailProgressBar.setVisibility(View.VISIBLE);
			}
		});

		hodnotit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				podnikyDetailProgressBar.setVisibility(View.VISIBLE);
			}
		});

		benefityButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

			}
		});

	}

	/**
	 * Installed once the details response has stored ventureDetailsJSON, which most of the screens
	 * opened here receive as the VentureJSON extra. Option rows are matched by title rather than
	 * position because fillContent may remove the e-shop row.
	 */
	public void enableOptionsClick() {

		optionsView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

				PodnikyDetailOptionsListViewItem item = (PodnikyDetailOptionsListViewItem) optionsView.getItemAtPosition(i);

				if (item.title.equals(getString(R.string.partners_card))) {
					Intent intent = new Intent(PodnikyDetailActivity.this, KartaPartneraPridatActivity.class);
					intent.putExtra("VentureJSON", AppShared.ventureDetailsJSON);
					// udaje podniku pre otvorenu aktivitu
					AppShared.RecenzieVentureName = VentureName;
					AppShared.RecenzieVentureId = VentureId;
					startActivity(intent);
					gettingBackFrom = true;
				} else if (item.title.equals(getString(R.string.venture_detail_about))) {
					Intent intent = new Intent(PodnikyDetailActivity.this, OPodnikuActivity.class);
					intent.putExtra("VentureJSON", AppShared.ventureDetailsJSON);
					startActivity(intent);
					gettingBackFrom = true;
				} else if (item.title.equals(getString(R.string.venture_detail_reviews))) {
					Intent intent = new Intent(PodnikyDetailActivity.this, PodnikyRecenzie.class);
					// The reviews screen gets the venture identity through AppShared fields rather
					// than Intent extras.
					AppShared.RecenzieVentureGuid = VentureGuid;
					AppShared.RecenzieVentureId = VentureId;
					AppShared.RecenzieVentureName = VentureName;
					startActivity(intent);
					gettingBackFrom = true;
				} else if (item.title.equals(getString(R.string.venture_detail_gallery))) {
					Intent intent = new Intent(PodnikyDetailActivity.this, PodnikyGaleriaActivity.class);
					intent.putExtra("VentureJSON", AppShared.ventureDetailsJSON);
					startActivity(intent);
					gettingBackFrom = true;
				} else if (item.title.equals(getString(R.string.venture_detail_braches))) {
					Intent intent = new Intent(PodnikyDetailActivity.this, PodnikyPrevadzkyActivity.class);
					intent.putExtra("VentureJSON", AppShared.ventureDetailsJSON);
					intent.putExtra("VentureLogoURL", ventureLogoURL);
					startActivity(intent);
					gettingBackFrom = true;
				} else if (item.title.equals(getString(R.string.venture_detail_eshop))) {
					// The e-shop address comes from the venture JSON, not the details JSON.
					// optString turns a JSON null into the text "null", which the check below
					// excludes; with no usable address the tap does nothing.
					String url = null;
					try {
						url = (new JSONObject(AppShared.ventureJSON)).optString("Eshop");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					if (url != null && !url.isEmpty() && !url.equals("null")) {
						Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						startActivity(browserIntent);
					}
				} else if (item.title.equals(getString(R.string.venture_detail_map))) {
					Intent intent = new Intent(PodnikyDetailActivity.this, PodnikyMapaClusteringActivity.class);
					intent.putExtra("VentureJSON", AppShared.ventureDetailsJSON);
					intent.putExtra("VentureLogoURL", ventureLogoURL);
					startActivity(intent);
					gettingBackFrom = true;
				} else if (item.title.equals(getString(R.string.venture_detail_my_parchases))) {
					Intent intent = new Intent(PodnikyDetailActivity.this, PodnikyMojeNakupy.class);
					startActivity(intent);
					gettingBackFrom = true;
				}
				// Hides the bar that the placeholder handler may have shown.
				podnikyDetailProgressBar.setVisibility(View.GONE);
			}
		});

		hodnotit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(PodnikyDetailActivity.this, VaseHodnotenieActivity.class);
				intent.putExtra("VentureJSON", AppShared.ventureDetailsJSON);
				startActivity(intent);
				gettingBackFrom = true;
			}
		});

		benefityButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(PodnikyDetailActivity.this, PodnikyBenefity.class);
				// The benefits screen reads the details JSON from AppShared.ventureBenefits; the
				// same copy precedes each of the three buttons that open it.
				AppShared.ventureBenefits = AppShared.ventureDetailsJSON;
				intent.putExtra("VentureLogoURL", ventureLogoURL);
				startActivity(intent);
				gettingBackFrom = false;
			}
		});

		kuponyButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(PodnikyDetailActivity.this, KuponyActivity.class);
				// The coupon screen takes the id under the lowercase key "ventureId"; VentureId is
				// 0 if onResume never set it.
				intent.putExtra("ventureId", VentureId);
				startActivity(intent);
				gettingBackFrom = false;
			}
		});

		kuponyOnlyButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(PodnikyDetailActivity.this, KuponyActivity.class);
				intent.putExtra("ventureId", VentureId);
				startActivity(intent);
				gettingBackFrom = false;
			}
		});

		zlavaButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(PodnikyDetailActivity.this, PodnikyBenefity.class);
				AppShared.ventureBenefits = AppShared.ventureDetailsJSON;
				intent.putExtra("VentureLogoURL", ventureLogoURL);
				startActivity(intent);
				gettingBackFrom = false;
			}
		});

		kredityButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(PodnikyDetailActivity.this, PodnikyBenefity.class);
				AppShared.ventureBenefits = AppShared.ventureDetailsJSON;
				intent.putExtra("VentureLogoURL", ventureLogoURL);
				startActivity(intent);
				gettingBackFrom = false;
			}
		});

	};

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.podniky_detail, menu);
		return true;
	}

	/**
	 * Cancels only the requests tagged with TAG; the cover ImageRequest and the logo loads in
	 * fillContent carry no tag.
	 */
	@Override
	public void onStop() {
		super.onStop();
		AppShared.mRequestQueue.cancelAll(TAG);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int id = item.getItemId();

		// Up navigation closes this screen, then the call still falls through to the superclass.
		if (android.R.id.home == item.getItemId()) {
			finish();
		}

		// Ignored until the details response has set loadedMoreDetails, because the map screen
		// needs ventureDetailsJSON.
		if (id == R.id.action_podnik_location && loadedMoreDetails == true) {
			Intent intent = new Intent(PodnikyDetailActivity.this, PodnikyMapaClusteringActivity.class);
			intent.putExtra("VentureJSON", AppShared.ventureDetailsJSON);
			intent.putExtra("VentureLogoURL", ventureLogoURL);
			startActivity(intent);
			gettingBackFrom = true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Scales by the horizontal dpi over DENSITY_DEFAULT (160): for example, xdpi 320 turns 10 dp
	 * into round(10 * 2.0) = 20 px.
	 */
	public int dpToPx(int dp) {
		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		int px = Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
		return px;
	}

	/**
	 * An empty string does nothing. Otherwise the news list and the linear layout are cleared and
	 * rebuilt. A JSONException from a missing required field stops the loop and leaves the layout
	 * empty.
	 */
	public void loadVentureNews(final String json) {
		if (!json.equals("")) {
			try {
				final JSONArray jsonArray = new JSONArray(json);
				listViewItems.clear();
				podnikyDetailLinear.removeAllViews();
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jObj = jsonArray.getJSONObject(i);
					if (AppShared.SHOW_LOG) {
						Log.d("JSON novinka id", Integer.toString(jObj.getInt("Id")));
					}

					// Readed is optional and defaults to false; Body, Date, Guid, Id, Name and the
					// nested Venture object are required.
					listViewItems.add(new ListViewItem(jObj.getString("Body"), jObj.getString("Date"), jObj.getString("Guid"), jObj
							.getInt("Id"), jObj.getString("Name"), jObj.optBoolean("Readed"), jObj.getJSONObject("Venture")
							.getString("Guid"), jObj.getJSONObject("Venture").getInt("Id"), jObj.getJSONObject("Venture").getString(
							"Name")));
				}

				ListViewItemAdapter adapter = new ListViewItemAdapter(this, listViewItems);
				for (int i = 0; i < jsonArray.length(); i++) {
					final int newsPosition = i;
					// Rows come from the adapter and are added to a plain LinearLayout, so each
					// row needs its own click listener.
					View newsRow = adapter.getView(i, new View(this), podnikyDetailLinear);
					newsRow.setClickable(true);
					newsRow.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(getApplicationContext(), NovinkaDetailActivity.class);
							// NovinkaId is the item's index in the array, not its Id field; the
							// detail screen gets the whole array text to look it up.
							intent.putExtra("NovinkaId", newsPosition);
							intent.putExtra("NewsJSON", json);
							startActivity(intent);
						}
					});
					podnikyDetailLinear.addView(newsRow);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Center-crops to a square, scales it to pixels by pixels, and keeps it only inside a circle.
	 * For a 300x200 bitmap with pixels 100, the crop is 200x200 starting at x = 150 - 100 = 50. It
	 * is then scaled to 100x100 and masked by a rounded rectangle with radius 50, which is a
	 * circle.
	 */
	public static Bitmap getProfileImageBitmap(Bitmap bitmap, int pixels) {

		if (bitmap.getWidth() >= bitmap.getHeight()) {
			bitmap = Bitmap.createBitmap(bitmap, bitmap.getWidth() / 2 - bitmap.getHeight() / 2, 0, bitmap.getHeight(),
					bitmap.getHeight());
		} else {
			bitmap = Bitmap.createBitmap(bitmap, 0, bitmap.getHeight() / 2 - bitmap.getWidth() / 2, bitmap.getWidth(),
					bitmap.getWidth());
		}
		bitmap = Bitmap.createScaledBitmap(bitmap, pixels, pixels, false);

		Bitmap output = Bitmap.createBitmap(pixels, pixels, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);

		Paint paint = new Paint();
		Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		RectF rectF = new RectF(rect);
		float roundPx = pixels / 2;

		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(0xff424242);
		canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

		// SRC_IN keeps the bitmap's pixels only where the grey shape was drawn, so the corners
		// become transparent.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);

		return output;
	}

	/**
	 * Measures every row and sets the list height to their sum plus count - 1 dividers. For
	 * example, 7 rows of 48 px with 1 px dividers give 336 + 6 = 342 px. With no rows the result
	 * is minus one divider height.
	 */
	public static void setListViewHeightBasedOnChildren(ListView listView) {
		ListAdapter listAdapter = listView.getAdapter();
		if (listAdapter == null) {
			// pre-condition
			return;
		}

		int totalHeight = 0;
		// Before the first layout getWidth() is 0, and with UNSPECIFIED mode each row is measured
		// at the width it asks for.
		int desiredWidth = MeasureSpec.makeMeasureSpec(listView.getWidth(), MeasureSpec.UNSPECIFIED);

		View listItem = null;
		for (int i = 0; i < listAdapter.getCount(); i++) {
			// The previous row view is passed back as the convert view, so the adapter may reuse
			// it for the next measurement.
			listItem = listAdapter.getView(i, listItem, listView);
			if (i == 0)
				listItem.setLayoutParams(new ViewGroup.LayoutParams(desiredWidth, ViewGroup.LayoutParams.WRAP_CONTENT));

			listItem.measure(desiredWidth, MeasureSpec.UNSPECIFIED);
			totalHeight += listItem.getMeasuredHeight();
		}

		ViewGroup.LayoutParams params = listView.getLayoutParams();
		params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
		listView.setLayoutParams(params);
		listView.requestLayout();
	}

	/**
	 * Does nothing for null. Otherwise it fills the header, join or rate button, e-shop row, logo,
	 * cover, categories and discount row from one venture JSON. It may run more than once per
	 * instance, for example on each resume.
	 */
	public void fillContent(JSONObject json) {

		if (json != null) {

			ventureName = (TextView) findViewById(R.id.menoPodniku);
			memberCount = (TextView) findViewById(R.id.pocetClenovTitle);
			scanCount = (TextView) findViewById(R.id.pocetNakupovTitle);
			reviewsCount = (TextView) findViewById(R.id.pocetRecenziiTitle);

			ventureName.setText(json.optString("Name"));

			tempVentureName = json.optString("Name");
			tempVentureGuid = json.optString("Guid");

			// mame rating 0 - 5
			changeRatingImage(json.optInt("Rating"));

			memberCount.setText(Integer.toString(json.optInt("UserCount")));
			scanCount.setText(Integer.toString(json.optInt("UserPurchases")));
			reviewsCount.setText(Integer.toString(json.optInt("ReviewsCount")));

			// optString gives "null" only for a JSON null. A missing key gives an empty string,
			// which is treated as membership.
			if (json.optString("MemberSince").equals("null")) {
				hodnotit.setVisibility(View.GONE);
				becomeAMemmber.setVisibility(View.VISIBLE);
				AppShared.RecenzieVentureMember = false;
			} else {
				hodnotit.setVisibility(View.VISIBLE);
				becomeAMemmber.setVisibility(View.GONE);
				AppShared.RecenzieVentureMember = true;
			}

			// Removal is permanent for this instance, so a later fillContent finds no e-shop row
			// to remove.
			if (json.optString("Eshop").isEmpty() || json.optString("Eshop").equals("null")) {
				for (int i = 0; i < optionsListViewItems.size(); i++) {
					PodnikyDetailOptionsListViewItem item = optionsListViewItems.get(i);
					if (item.title.equals(getString(R.string.venture_detail_eshop))) {
						optionsListViewItems.remove(item);
						// The adapter is told of the change and the list is re-measured, so the
						// fixed height shrinks by one row.
						options_adapter.notifyDataSetChanged();
						PodnikyDetailActivity.setListViewHeightBasedOnChildren(optionsView);
					}
				}
			}

			// The logo and cover share a base address and the venture Guid and differ only in
			// suffix; an empty Guid still produces a URL.
			String url_logo = AppShared.PODNIKY_LOGO_ADRESS + json.optString("Guid") + "-3.png";
			ventureLogoURL = url_logo;

			if (AppShared.SHOW_LOG) {
				Log.d("logo url", ventureLogoURL);
			}

			mImageLoader.get(url_logo, getImageListener(logo, R.drawable.image_default, R.drawable.image_error));

			String url_cover = AppShared.PODNIKY_LOGO_ADRESS + json.optString("Guid") + "-2.jpg";

			// Width and height limits of 0 tell Volley not to downscale the cover; the progress
			// bar shown below is hidden on success or error.
			ImageRequest request_cover = new ImageRequest(url_cover, new Response.Listener<Bitmap>() {
				@Override
				public void onResponse(Bitmap response) {
					podnikyDetailCoverProgressBar.setVisibility(View.GONE);
					coverPhoto.setImageBitmap(response);
				}
			}, 0, 0, null, new Response.ErrorListener() {
				public void onErrorResponse(VolleyError error) {
					podnikyDetailCoverProgressBar.setVisibility(View.GONE);
					coverPhoto.setImageResource(R.drawable.pixel_white);
				}
			});

			podnikyDetailCoverProgressBar.setVisibility(View.VISIBLE);
			AppShared.mRequestQueue.add(request_cover);

			// A missing or null Categories gives text that does not parse, so all icons stay hidden.
			setCategoriesImages(json.optString("Categories"));

			// optInt returns 0 for a missing DiscountType, so such ventures get this layout; a
			// Discount of 15 is shown as "15%".
			if (json.optInt("DiscountType") == 0) {

				buttonsKuponyOnly.setVisibility(View.GONE);

				buttons.setVisibility(View.VISIBLE);
				zlavaButton.setVisibility(View.VISIBLE);
				kuponyButton.setVisibility(View.VISIBLE);
				kredityButton.setVisibility(View.GONE);

				zlavaNumber.setText(String.valueOf(json.optInt("Discount")) + "%");
				kuponyNumber.setText(String.valueOf(json.optInt("CouponsCount")));

			} else if (json.optInt("DiscountType") == 1) {

				buttonsKuponyOnly.setVisibility(View.GONE);

				buttons.setVisibility(View.VISIBLE);
				zlavaButton.setVisibility(View.VISIBLE);
				kuponyButton.setVisibility(View.VISIBLE);
				kredityButton.setVisibility(View.GONE);

				// Without a Grade object the discount label is cleared.
				if (json.optJSONObject("Grade") != null) {
					zlavaNumber.setText(json.optJSONObject("Grade").optString("DiscountDescriptionValue"));
				} else {
					zlavaNumber.setText("");
				}

				kuponyNumber.setText(String.valueOf(json.optInt("CouponsCount")));

			} else if (json.optInt("DiscountType") == 2) {

				buttonsKuponyOnly.setVisibility(View.GONE);

				buttons.setVisibility(View.VISIBLE);
				zlavaButton.setVisibility(View.GONE);
				kuponyButton.setVisibility(View.VISIBLE);
				kredityButton.setVisibility(View.VISIBLE);

				kredityNumber.setText(String.valueOf(json.optInt("VendorCredits")));
				kuponyNumber.setText(String.valueOf(json.optInt("CouponsCount")));

			} else if (json.optInt("DiscountType") == 3) {

				// Type 3 hides the normal row and shows only the coupon count.
				buttons.setVisibility(View.GONE);
				buttonsKuponyOnly.setVisibility(View.VISIBLE);

				kuponyOnlyNumber.setText(String.valueOf(json.optInt("CouponsCount")));

			}

		}
	}

	/**
	 * Rating 0 to 5 picks a star image; any other value leaves the image unchanged. optInt
	 * truncates, so a rating of 3.7 shows three stars.
	 */
	private void changeRatingImage(int rating) {

		ratingStars = (ImageView) findViewById(R.id.ratingStarsImage);

		if (rating == 0) {
			ratingStars.setImageBitmap(BitmapFactory.decodeResource(this.getResources(), R.drawable.rating0stars));
		}
		if (rating == 1) {
			ratingStars.setImageBitmap(BitmapFactory.decodeResource(this.getResources(), R.drawable.rating1stars));
		}

		if (rating == 2) {
			ratingStars.setImageBitmap(BitmapFactory.decodeResource(this.getResources(), R.drawable.rating2stars));
		}
		if (rating == 3) {
			ratingStars.setImageBitmap(BitmapFactory.decodeResource(this.getResources(), R.drawable.rating3stars));
		}
		if (rating == 4) {
			ratingStars.setImageBitmap(BitmapFactory.decodeResource(this.getResources(), R.drawable.rating4stars));
		}
		if (rating == 5) {
			ratingStars.setImageBitmap(BitmapFactory.decodeResource(this.getResources(), R.drawable.rating5stars));
		}
	}

	/**
	 * Hides all six slots first, so a venture with fewer categories does not keep a previous
	 * venture's icons. Each Uri is lowercased and looked up as a drawable of this package.
	 */
	private void setCategoriesImages(String json) {

		podnik_category1.setVisibility(View.GONE);
		podnik_category2.setVisibility(View.GONE);
		podnik_category3.setVisibility(View.GONE);
		podnik_category4.setVisibility(View.GONE);
		podnik_category5.setVisibility(View.GONE);
		podnik_category6.setVisibility(View.GONE);

		JSONArray jsonArray = null;
		try {
			// Text that is not a JSON array leaves jsonArray null, so everything stays hidden.
			jsonArray = new JSONArray(json);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		if (jsonArray != null) {

			try {

				JSONObject jsonObject = jsonArray.getJSONObject(0);
				if (jsonObject != null) {

					// A missing Uri throws JSONException to the outer catch, which also skips
					// every later slot.
					String uri = jsonObject.getString("Uri").toLowerCase();

					try {

						// getIdentifier returns 0 for an unknown name and getDrawable(0) then
						// throws, so that slot stays hidden while the next ones are still tried.
						Drawable img1 = getResources().getDrawable(
								getResources().getIdentifier("drawable/" + uri, "drawable", getPackageName()));
						podnik_category1.setImageDrawable(img1);
						podnik_category1.setVisibility(View.VISIBLE);

					} catch (Resources.NotFoundException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				// getJSONObject throws for an index past the end, ending the sequence at the first
				// missing category.
				jsonObject = jsonArray.getJSONObject(1);
				if (jsonObject != null) {

					String uri = jsonObject.getString("Uri").toLowerCase();

					try {

						Drawable img2 = getResources().getDrawable(
								getResources().getIdentifier("drawable/" + uri, "drawable", getPackageName()));
						podnik_category2.setImageDrawable(img2);
						podnik_category2.setVisibility(View.VISIBLE);

					} catch (Resources.NotFoundException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				jsonObject = jsonArray.getJSONObject(2);
				if (jsonObject != null) {

					String uri = jsonObject.getString("Uri").toLowerCase();

					try {

						Drawable img3 = getResources().getDrawable(
								getResources().getIdentifier("drawable/" + uri, "drawable", getPackageName()));
						podnik_category3.setImageDrawable(img3);
						podnik_category3.setVisibility(View.VISIBLE);

					} catch (Resources.NotFoundException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				jsonObject = jsonArray.getJSONObject(3);
				if (jsonObject != null) {

					String uri = jsonObject.getString("Uri").toLowerCase();

					try {

						Drawable img4 = getResources().getDrawable(
								getResources().getIdentifier("drawable/" + uri, "drawable", getPackageName()));
						podnik_category4.setImageDrawable(img4);
						podnik_category4.setVisibility(View.VISIBLE);

					} catch (Resources.NotFoundException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				jsonObject = jsonArray.getJSONObject(4);
				if (jsonObject != null) {

					String uri = jsonObject.getString("Uri").toLowerCase();

					try {

						Drawable img5 = getResources().getDrawable(
								getResources().getIdentifier("drawable/" + uri, "drawable", getPackageName()));
						podnik_category5.setImageDrawable(img5);
						podnik_category5.setVisibility(View.VISIBLE);

					} catch (Resources.NotFoundException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				jsonObject = jsonArray.getJSONObject(5);
				if (jsonObject != null) {

					String uri = jsonObject.getString("Uri").toLowerCase();

					try {

						Drawable img6 = getResources().getDrawable(
								getResources().getIdentifier("drawable/" + uri, "drawable", getPackageName()));
						podnik_category6.setImageDrawable(img6);
						podnik_category6.setVisibility(View.VISIBLE);

					} catch (Resources.NotFoundException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

			} catch (JSONException e) {
				// menej ako sest kategorii - zvysne ostanu skryte
			}
		}

	}

	/**
	 * Posts the id as text with the token and shows a sending label until a reply arrives. Without
	 * a network only a toast appears and the label keeps the sending text.
	 */
	private void addMeToVenture(final int ventureId) {

		this.becomeAMemmber.setText(getResources().getString(R.string.sending_request_text));

		String ventureIdString = "";
		try {
			ventureIdString = String.valueOf(ventureId);
		} catch (Exception e) {
			e.printStackTrace();
		}

		JsonObjectRequestSecureString jsonObjectRequestSecure = new JsonObjectRequestSecureString(

		Request.Method.POST,

		AppShared.ADD_ME_TO_VENTURE_SERVICE, ventureIdString,

				AppShared.token, new Response.Listener<JSONObject>() {

					public void onResponse(JSONObject response) {

						try {

							// A missing MemberAdded counts as false and shows the failure text.
							boolean added = response.optBoolean("MemberAdded");

							if (added == true) {

								becomeAMemmber.setText(PodnikyDetailActivity.this.getResources().getString(R.string.become_a_member_text));

								becomeAMemmber.setVisibility(View.GONE);
								hodnotit.setVisibility(View.VISIBLE);

								// Stamps MemberSince into the venture JSON and the shared venture
								// list, so a later fillContent shows the rate button instead of
								// the join button.
								AppShared.ventureJSON = addMemberSinceDateToJSON(AppShared.ventureJSON);

								AppShared.replaceVentureWithId(ventureId, new JSONObject(AppShared.ventureJSON));

								// aktualizujem aj detail podniku
								AppShared.ventureDetailsJSON = addMemberSinceDateToJSON(AppShared.ventureDetailsJSON);

								AppShared.addUserToVenture(AppShared.ventureId);

								AppShared.RecenzieVentureMember = true;

							}

							if (added == false) {
								becomeAMemmber.setText(getString(R.string.adding_to_venture_failed));
							}

						} catch (JSONException e) {
							e.printStackTrace();
							becomeAMemmber.setText(getString(R.string.adding_to_venture_failed));
						}
					}
				},

				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						int errorType = -1;
						try {

							// Errors without a network response throw here and are caught, leaving
							// errorType at -1.
							errorType = (new JSONObject(new String(error.networkResponse.data))).getInt("ErrorType");

							if (AppShared.SHOW_LOG) {
								Log.d("RequestError", new String(error.networkResponse.data));
							}
						} catch (Exception e) {
							e.printStackTrace();
						}

						// ErrorType 1 leaves the button with its sending label; any other value,
						// including -1, shows the failure text.
						if (errorType != 1) {
							becomeAMemmber.setText(getString(R.string.adding_to_venture_failed));
						}
					}
				}

		, AppShared.mRequestQueue);

		jsonObjectRequestSecure.setTag(TAG);

		if (isNetworkAvailable()) {
			jsonObjectRequestSecure.start();
		} else {
			Toast.makeText(this.getApplicationContext(), R.string.text_internet_connection_not_available, Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * Returns the JSON text with MemberSince set to AppShared.getDateTime(), replacing any old
	 * value. Null, empty or unparseable input gives an empty string.
	 */
	public String addMemberSinceDateToJSON(String json) {

		String result = "";

		if (json != null && !json.isEmpty()) {

			JSONObject jsonObject = null;

			try {
				jsonObject = new JSONObject(json);

				if (jsonObject != null) {
					jsonObject.put("MemberSince", AppShared.getDateTime());

					result = jsonObject.toString();
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}

		}

		return result;
	}

	/**
	 * Fetches the venture by id, stores it as the shared venture JSON and renders it. Errors are
	 * only logged, so the header stays empty.
	 */
	private void loadVentureDetails(int ventureId) {

		JSONObject json = new JSONObject();

		try {
			json.put("VentureId", ventureId);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		JsonObjectRequestSecure jsonObjectRequestSecure = new JsonObjectRequestSecure(

		Request.Method.POST,

		AppShared.VENTURE_SERVICE, json,

				AppShared.token, new Response.Listener<JSONObject>() {

					public void onResponse(JSONObject response) {

						AppShared.ventureJSON = response.toString();

						VentureGuid = response.optString("Guid");
						VentureName = response.optString("Name");

						fillContent(response);

					}
				},

				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						int errorType = -1;
						try {

							errorType = (new JSONObject(new String(error.networkResponse.data))).getInt("ErrorType");

							if (AppShared.SHOW_LOG) {
								Log.d("RequestError", new String(error.networkResponse.data));
							}
						} catch (Exception e) {
							e.printStackTrace();
						}

					}
				}

		, AppShared.mRequestQueue);

		jsonObjectRequestSecure.setTag(TAG);

		if (isNetworkAvailable()) {
			jsonObjectRequestSecure.start();
		} else {
			Toast.makeText(this.getApplicationContext(), R.string.text_internet_connection_not_available, Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * The progress bar shown here is hidden only by loadMoreDetails' callbacks, which onResume
	 * always starts together with this call; without a network neither starts and the bar stays
	 * visible.
	 */
	private void loadNews(int start, int count, int ventureId) {

		podnikyDetailProgressBar.setVisibility(View.VISIBLE);

		JSONObject jsonObject = new JSONObject();

		try {
			jsonObject.put("Start", start);
			jsonObject.put("Count", count);
			jsonObject.put("VentureId", ventureId);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		JsonArrayRequestSecure jsonArrayRequestSecure = new JsonArrayRequestSecure(

		Request.Method.POST,

		AppShared.NOVINKY_WEB_SERVICE, jsonObject,

				AppShared.token, new Response.Listener<JSONArray>() {

					public void onResponse(JSONArray response) {
						loadVentureNews(response.toString());
						newsJSON = response.toString();
					}
				},

				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						int errorType = -1;
						try {

							errorType = (new JSONObject(new String(error.networkResponse.data))).getInt("ErrorType");

							if (AppShared.SHOW_LOG) {
								Log.d("RequestError", new String(error.networkResponse.data));
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}

		, AppShared.mRequestQueue);

		jsonArrayRequestSecure.setTag(TAG);

		if (isNetworkAvailable()) {
			jsonArrayRequestSecure.start();
		} else {
			Toast.makeText(this.getApplicationContext(), R.string.text_internet_connection_not_available, Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * The response completes the shared state that the option handlers need, enables those
	 * handlers and the location menu item, and hides the progress bar. On error only the bar is
	 * hidden and the placeholder handlers stay.
	 */
	private void loadMoreDetails(int ventureId) {

		podnikyDetailProgressBar.setVisibility(View.VISIBLE);

		JSONObject jsonObject = new JSONObject();

		try {
			jsonObject.put("VentureId", ventureId);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		JsonObjectRequestSecure jsonObjectRequestSecure = new JsonObjectRequestSecure(

		Request.Method.POST,

		AppShared.VENTURE_DETAIL_SERVICE, jsonObject,

				AppShared.token, new Response.Listener<JSONObject>() {

					public void onResponse(JSONObject response) {

						try {
							// Copies the Name and Guid recorded by fillContent. If this response
							// arrives before fillContent has run, both are still null and the
							// response keeps its own.
							response.putOpt("Name", tempVentureName);
							response.putOpt("Guid", tempVentureGuid);
						} catch (JSONException e) {
							e.printStackTrace();
						}

						// ShowReviews defaults to false and VendorSystemEan to an empty string
						// when missing.
						AppShared.RecenzieVentureShowReviews = response.optBoolean("ShowReviews");
						AppShared.KartaPartneraEAN = response.optString("VendorSystemEan");
						AppShared.ventureDetailsJSON = response.toString();

						enableOptionsClick();

						loadedMoreDetails = true;

						if (AppShared.SHOW_LOG) {
							Log.d("MoreVentureDetails", AppShared.ventureDetailsJSON);
						}

						podnikyDetailProgressBar.setVisibility(View.GONE);
					}
				},

				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						int errorType = -1;
						try {

							errorType = (new JSONObject(new String(error.networkResponse.data))).getInt("ErrorType");

							if (AppShared.SHOW_LOG) {
								Log.d("RequestError", new String(error.networkResponse.data));
							}
						} catch (Exception e) {
							e.printStackTrace();
						}

						podnikyDetailProgressBar.setVisibility(View.GONE);
					}
				}

		, AppShared.mRequestQueue);

		jsonObjectRequestSecure.setTag(TAG);

		if (isNetworkAvailable()) {
			jsonObjectRequestSecure.start();
		} else {
			Toast.makeText(this.getApplicationContext(), R.string.text_internet_connection_not_available, Toast.LENGTH_SHORT).show();
		}

	}
}

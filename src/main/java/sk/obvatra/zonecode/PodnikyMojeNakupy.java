package sk.obvatra.zonecode;

import android.app.ActionBar;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user's purchases at the venture open in PodnikyDetailActivity, which starts this screen
 * without extras. Everything comes from data already loaded: the venture detail in
 * AppShared.ventureDetailsJSON (Name, Guid, UserPurchases) and, when the savings screen has filled
 * it, the per-venture "Saved" amount in AppShared.USETRENE_JSON.
 */
public class PodnikyMojeNakupy extends BaseActivity {

	NetworkImageView podnikyMojeNakupyTopLogo;
	TextView podnikyMojeNakupyTopTitle;
	TextView podnikyMojeNakupyPocet;
	TextView podnikyMojeNakupyUsetrene;
	TextView podnikyMojeNakupyUsetreneInfo;

	private ImageLoader mImageLoader = new ImageLoader(AppShared.mRequestQueue, AppShared.mMemoryCacheLogos);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_podniky_moje_nakupy);

		ActionBar mActionBar = getActionBar();
		mActionBar.setDisplayHomeAsUpEnabled(true);
		mActionBar.setHomeButtonEnabled(true);
		mActionBar.setDisplayShowHomeEnabled(false);
		mActionBar.setDisplayShowTitleEnabled(true);
		mActionBar.setDisplayUseLogoEnabled(false);

		//action bar title color
		int actionBarTitleId = Resources.getSystem().getIdentifier("action_bar_title", "id", "android");
		if (actionBarTitleId > 0) {
			TextView title = (TextView) findViewById(actionBarTitleId);
			if (title != null)
				title.setTextColor(Color.WHITE);
		}

		podnikyMojeNakupyTopLogo = (NetworkImageView) findViewById(R.id.podnikyMojeNakupyTopLogo);
		podnikyMojeNakupyTopTitle = (TextView) findViewById(R.id.podnikyMojeNakupyTopTitle);
		podnikyMojeNakupyPocet = (TextView) findViewById(R.id.podnikyMojeNakupyPocet);
		podnikyMojeNakupyUsetrene = (TextView) findViewById(R.id.podnikyMojeNakupyUsetrene);
		podnikyMojeNakupyUsetreneInfo = (TextView) findViewById(R.id.podnikyMojeNakupyUsetreneInfo);

		podnikyMojeNakupyTopLogo.setDefaultImageResId(R.drawable.image_default);
		podnikyMojeNakupyTopLogo.setErrorImageResId(R.drawable.image_error);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Rebuilt on every resume from the shared caches, which the detail screen may have
		// refreshed meanwhile.
		refreshContent(AppShared.ventureDetailsJSON);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (android.R.id.home == item.getItemId()) {
			finish();
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Fills the venture's name, logo and purchase count from the detail JSON. Nothing is shown
	 * when the detail has not been loaded.
	 */
	public void refreshContent(String json) {
		if (json == null)
			return;

		JSONObject venture;
		try {
			venture = new JSONObject(json);
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}

		podnikyMojeNakupyTopTitle.setText(venture.optString("Name"));
		String logo_url = AppShared.PODNIKY_LOGO_ADRESS + venture.optString("Guid") + "-3.png";
		podnikyMojeNakupyTopLogo.setImageUrl(logo_url, mImageLoader);

		podnikyMojeNakupyPocet.setText(Integer.toString(venture.optInt("UserPurchases")));

		// The detail's "Id" is the venture id; the id the detail screen was opened with is the
		// fallback.
		showSaved(venture.optInt("Id", AppShared.ventureId));
	}

	/**
	 * Shows the amount saved at the venture from the savings cache. Without the cache a hint
	 * points to the savings screen; a venture missing from a loaded cache has saved nothing.
	 */
	private void showSaved(int ventureId) {
		if (AppShared.USETRENE_JSON == null || AppShared.USETRENE_JSON.isEmpty()) {
			podnikyMojeNakupyUsetrene.setVisibility(View.GONE);
			podnikyMojeNakupyUsetreneInfo.setVisibility(View.VISIBLE);
			return;
		}

		double saved = 0;
		try {
			JSONArray ventures = new JSONObject(AppShared.USETRENE_JSON).optJSONArray("Ventures");
			for (int i = 0; ventures != null && i < ventures.length(); i++) {
				JSONObject jObj = ventures.optJSONObject(i);
				if (jObj != null && jObj.optInt("VentureId") == ventureId) {
					saved = jObj.optDouble("Saved", 0);
					break;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		podnikyMojeNakupyUsetrene.setText(String.format("%.2f \u20ac", saved));
		podnikyMojeNakupyUsetrene.setVisibility(View.VISIBLE);
		podnikyMojeNakupyUsetreneInfo.setVisibility(View.GONE);
	}
}

package sk.obvatra.zonecode;

import android.app.ActionBar;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Partner card screen: shows the name of the venture passed as the JSON string in the
 * "VentureJSON" intent extra.
 */
public class KartaPartneraPridatActivity extends BaseActivity {
	String VentureJSON;
	TextView kartaPartneraTitle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_karta_partnera_pridat);

		ActionBar mActionBar = getActionBar();
		mActionBar.setDisplayHomeAsUpEnabled(true);
		mActionBar.setHomeButtonEnabled(true);
		mActionBar.setDisplayShowHomeEnabled(false);
		mActionBar.setDisplayShowTitleEnabled(true);
		mActionBar.setDisplayUseLogoEnabled(false);
		// The platform title view is looked up by name; an id of 0 means it was not found, and the
		// title colour is then left as it is.
		int actionBarTitleId = Resources.getSystem().getIdentifier("action_bar_title", "id", "android");
		if (actionBarTitleId > 0) {
		    TextView title = (TextView) findViewById(actionBarTitleId);
		    if (title != null) {
		        title.setTextColor(Color.WHITE);
		    }
		}

		kartaPartneraTitle = (TextView) findViewById(R.id.kartaPartneraTitle);
	}

	@Override
	protected void onResume() {
		super.onResume();
		VentureJSON = getIntent().getStringExtra("VentureJSON");
		refreshContent(VentureJSON);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem mi) {
	    if (android.R.id.home == mi.getItemId()) {
	    	finish();
	    }
	    return super.onOptionsItemSelected(mi);
	}

	/**
	 * Needs the key "Name". A missing extra or bad JSON is only logged and leaves the title empty.
	 */
	public void refreshContent(String json) {
		if (json == null)
			return;
		try {
			JSONObject jsonObject = new JSONObject(json);
			kartaPartneraTitle.setText(jsonObject.getString("Name"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}

package sk.obvatra.zonecode;

import android.app.ActionBar;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

/**
 * Terms of use of the app, opened from the settings list and from the registration form.
 * OchranaOsobnychUdajovActivity is the same screen with the privacy text.
 * The text lives in string resources that the layout shows.
 */
public class PodmienkySluzbyActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getLayout());

		// Looks up the platform's own action bar title view by name. The result is 0 when the id
		// does not exist, and the view may be absent, hence both checks.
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
		mActionBar.setDisplayUseLogoEnabled(false);
		mActionBar.setDisplayShowHomeEnabled(false);
	}

	/** The layout holding the text of this screen. */
	int getLayout() {
		return R.layout.activity_podmienky_sluzby;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Up closes this screen and returns to where it was opened (settings or registration).
		if (android.R.id.home == item.getItemId()) {
			this.finish();
		}
		return super.onOptionsItemSelected(item);
	}
}

/*
 * Shows a two-row options list whose rows open the address-change and password-change screens.
 * onCreate sets the action bar title to white, builds the rows, binds them through the settings
 * list adapter and routes clicks by row position. Up finishes the screen.
 */
package sk.obvatra.zonecode;

import android.app.ActionBar;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Edit profile screen, opened from the profile's menu. A two-row list opens ZmenaAdresyActivity
 * or ZmenaHeslaActivity.
 */
public class ProfilUpravaActivity extends BaseActivity {

	private ListView lView;
	/**
	 * Row models handed to the adapter; onCreate clears the list before adding, so it holds
	 * exactly the two rows.
	 */
	private List<NastaveniaListViewItem> listViewItems = new ArrayList<NastaveniaListViewItem>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_profil_uprava);

		ActionBar mActionBar = getActionBar();

		//---------------------- Action bar
		int actionBarTitleId = Resources.getSystem().getIdentifier("action_bar_title", "id", "android");
		// getIdentifier returns 0 when the platform has no such id, and the view can still be
		// absent, so both checks guard the colour change.
		if (actionBarTitleId > 0) {
		    TextView title = (TextView) findViewById(actionBarTitleId);
		    if (title != null) {
		        title.setTextColor(0xFFffffff);
		    }
		}
		mActionBar.setDisplayHomeAsUpEnabled(true);
		mActionBar.setHomeButtonEnabled(true);
		mActionBar.setDisplayShowHomeEnabled(true);
		mActionBar.setDisplayShowTitleEnabled(true);
		mActionBar.setDisplayUseLogoEnabled(false);
		// This later call overrides the true set above, so the home icon stays hidden while the up
		// arrow remains.
		mActionBar.setDisplayShowHomeEnabled(false);

		lView = (ListView) findViewById(R.id.profilUpravaListView);

		// The order of these rows fixes positions 0 and 1 in the click listener below. Change both
		// together.
		listViewItems.clear();
		listViewItems.add(new NastaveniaListViewItem(getString(R.string.act_profile_edit_address)));
		listViewItems.add(new NastaveniaListViewItem(getString(R.string.act_profile_edit_password)));

		NastaveniaListViewItemAdapter options_adapter = new NastaveniaListViewItemAdapter(this, listViewItems);
		lView.setAdapter(options_adapter);

		lView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// Separate ifs are enough because a position matches at most one; with only two
				// rows, no other position reaches this listener.
				if (position == 0) {
					Intent intent = new Intent(ProfilUpravaActivity.this, ZmenaAdresyActivity.class);
					startActivity(intent);
				}
				if (position == 1) {
					Intent intent = new Intent(ProfilUpravaActivity.this, ZmenaHeslaActivity.class);
					startActivity(intent);
				}
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Up closes this screen and returns to the profile, which reloads on resume.
		if (android.R.id.home == item.getItemId()) {
			finish();
		}
		// The home item still goes on to the superclass after finish, since nothing returns early.
		return super.onOptionsItemSelected(item);
	}
}

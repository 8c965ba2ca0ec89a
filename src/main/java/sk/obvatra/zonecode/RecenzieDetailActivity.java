/*
 * Shows one review and its responses as a list, rebuilding the rows from the shared
 * AppShared.RecenzieItems array each time the screen resumes. loadData finds the review whose id
 * is AppShared.RecenzieDetailId and puts it first. It appends the responses and, for the user's
 * own review, an answer-button row, then refills the list the adapter holds. editClick and
 * blueButtonClick read the item from the clicked view's tag, store the edit or reply target in
 * AppShared statics and open PodnikyAddEditRecenzieActivity. Its changes show once this screen
 * resumes.
 */
package sk.obvatra.zonecode;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RecenzieDetailActivity extends Activity {

	ListView listView;
	RecenzieDetailAdapter adapter;
	/**
	 * Shared with the adapter, so it must be refilled in place and never replaced.
	 */
	private List<RecenzieIDetailtem> listViewItems = new ArrayList<RecenzieIDetailtem>();

	@Override
	protected void onResume() {
		super.onResume();
		// Runs after onCreate on first show and again on return from the add/edit screen, so the
		// adapter already exists here.
		loadData(AppShared.RecenzieItems, AppShared.RecenzieDetailId, adapter);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_recenzie_detail);

		ActionBar mActionBar = getActionBar();
		mActionBar.setDisplayHomeAsUpEnabled(true);
		mActionBar.setHomeButtonEnabled(true);
		mActionBar.setDisplayShowHomeEnabled(true);
		mActionBar.setDisplayShowTitleEnabled(true);
		// The later calls win: the logo and home icon end up off, which leaves the up arrow and
		// the title.
		mActionBar.setDisplayUseLogoEnabled(true);
		mActionBar.setDisplayUseLogoEnabled(false);
		mActionBar.setDisplayShowHomeEnabled(false);

		// getIdentifier returns 0 when the platform has no such id, so the white colour is applied
		// only when the title view can be found.
		int actionBarTitleId = Resources.getSystem().getIdentifier(
				"action_bar_title", "id", "android");
		if (actionBarTitleId > 0) {
			TextView title = (TextView) findViewById(actionBarTitleId);
			if (title != null) {
				title.setTextColor(Color.WHITE);
			}
		}

		listView = (ListView) findViewById(R.id.listView);
		adapter = new RecenzieDetailAdapter(RecenzieDetailActivity.this,
				listViewItems);

		listView.setAdapter(adapter);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_recenzie_detail, menu);
		return true;
	}

	/**
	 * Manages Action bar's Back Button behaviour
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			this.finish();
		}
		// Home only finishes the activity; the event is still passed to super.
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Precondition: ReviewId must match an entry, because the result of getReviewFromArray is used
	 * right away. Example: the user's own review with two responses yields four rows: the review
	 * (isFirst), the two responses, then the answer button.
	 */
	public void loadData(JSONArray jsonArray, int ReviewId,
			RecenzieDetailAdapter adapter) {
		List<RecenzieIDetailtem> items = new ArrayList<RecenzieIDetailtem>();
		
		JSONObject jsonObject = getReviewFromArray(jsonArray, ReviewId);
		items.add(new RecenzieIDetailtem(jsonObject.optString("Name"),
				jsonObject.optInt("ReviewId"), jsonObject.optString("Guid"),
				jsonObject.optInt("VentureId"), jsonObject.optString("Text"),
				AppShared.serverTimeToDate(jsonObject
						.optString("LastTimeUpdate")), jsonObject
						.optBoolean("IsMy"), jsonObject.optBoolean("IsUser"), true));

		items.addAll(getItemsFrom(jsonObject.optJSONArray("Responses")));

		if(jsonObject.optBoolean("IsMy")){
			items.add(new RecenzieIDetailtem(true));
		}

		// Clearing and refilling the same instance keeps the adapter's reference valid before it
		// is notified.
		listViewItems.clear();
		listViewItems.addAll(items);
		adapter.notifyDataSetChanged();
	}

	/**
	 * Non-object entries are skipped, and the array itself must be non-null. Responses keep
	 * isFirst false, so they get the plain row layout.
	 */
	private List<RecenzieIDetailtem> getItemsFrom(JSONArray jsonArray) {
		List<RecenzieIDetailtem> list = new ArrayList<RecenzieIDetailtem>();
		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject jsonObject = jsonArray.optJSONObject(i);
			if (jsonObject != null) {
				list.add(new RecenzieIDetailtem(jsonObject.optString("Name"),
						jsonObject.optInt("ReviewId"), jsonObject
								.optString("Guid"), jsonObject
								.optInt("VentureId"), jsonObject
								.optString("Text"), AppShared
								.serverTimeToDate(jsonObject
										.optString("LastTimeUpdate")),
						jsonObject.optBoolean("IsMy"), jsonObject
								.optBoolean("IsUser")));
			}
		}
		return list;
	}

	public void editClick(View view) {
		RecenzieIDetailtem recenzieIDetailtem = (RecenzieIDetailtem) view.getTag();
		Intent intent = new Intent(RecenzieDetailActivity.this,
				PodnikyAddEditRecenzieActivity.class);
		// Edit mode: the existing review id is set and the parent is 0.
		AppShared.RecenzieAddEditReviewId = recenzieIDetailtem.ReviewId; // edit
		AppShared.RecenzieAddEditParentId = 0;
		AppShared.RecenzieAddEditVentureId = recenzieIDetailtem.VentureId;
		AppShared.RecenzieAddEditText = recenzieIDetailtem.Text;
		startActivity(intent);
	}

	public void blueButtonClick(View view) {
		RecenzieIDetailtem recenzieIDetailtem = (RecenzieIDetailtem) view.getTag();
		Intent intent = new Intent(RecenzieDetailActivity.this,
				PodnikyAddEditRecenzieActivity.class);
		AppShared.RecenzieAddEditReviewId = 0;
		// Reply mode: the review id is 0 and the parent is the tagged item's id. The detail
		// adapter tags the button with row 0, the main review.
		AppShared.RecenzieAddEditParentId = recenzieIDetailtem.ReviewId;
		// odpoved!!
		AppShared.RecenzieAddEditVentureId = recenzieIDetailtem.VentureId;
		startActivity(intent);

	}

	/**
	 * Scans the whole array without stopping, so with duplicate ids the last match wins; with no
	 * match it returns null.
	 */
	public JSONObject getReviewFromArray(JSONArray jsonArray, int ReviewId){
		JSONObject jsonObject = null;
		
		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject review = jsonArray.optJSONObject(i);
			if (review.optInt("ReviewId") == ReviewId) {
				jsonObject = review;
			}
		}
		
		return jsonObject;
	}
}

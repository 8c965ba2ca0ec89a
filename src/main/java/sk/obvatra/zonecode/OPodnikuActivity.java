/*
 * Shows a name and a text taken from a JSON string passed in the launching intent under
 * "VentureJSON". onCreate sets up the action bar and binds the two text views. onResume runs
 * afterwards on every return to the screen, rereads the extra and hands it to refreshContent,
 * which relies on those views already being bound. The Up/home item closes the activity.
 */
package sk.obvatra.zonecode;

import android.app.ActionBar;
import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

public class OPodnikuActivity extends Activity {
	String VentureJSON;
	TextView oPodnikuTitle;
	TextView oPodnikuText;
	
	@Override
	protected void onResume() {
		super.onResume();
		VentureJSON = getIntent().getStringExtra("VentureJSON");
		refreshContent(VentureJSON);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_opodniku);
		
		ActionBar mActionBar = getActionBar();
		mActionBar.setDisplayHomeAsUpEnabled(true);
		mActionBar.setHomeButtonEnabled(true);
		mActionBar.setDisplayShowHomeEnabled(true);
		// The later calls to setDisplayShowHomeEnabled and setDisplayUseLogoEnabled decide the
		// final state, so home is hidden and the logo is enabled.
		mActionBar.setDisplayUseLogoEnabled(false);
		mActionBar.setDisplayShowHomeEnabled(false);
		// getIdentifier returns 0 when the platform has no such id, so the title is recoloured
		// only when the id exists and the view is found.
		int actionBarTitleId = Resources.getSystem().getIdentifier("action_bar_title", "id", "android");
		if (actionBarTitleId > 0) {
		    TextView title = (TextView) findViewById(actionBarTitleId);
		    if (title != null) {
		        title.setTextColor(Color.WHITE);
		    }
		}
		mActionBar.setDisplayShowTitleEnabled(true);
		mActionBar.setDisplayUseLogoEnabled(true);
		
		oPodnikuTitle = (TextView) findViewById(R.id.oPodnikuTitle);
		oPodnikuText = (TextView) findViewById(R.id.oPodnikuText);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.opodniku, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem mi){
	    mi.getItemId();
	    if( android.R.id.home == mi.getItemId()){
	    	finish();
	    }

	    return super.onOptionsItemSelected(mi);
	}

	public void refreshContent(String json){
		try {
			// The keys are read one after another, so a JSON with "Name" but no "About" sets the
			// title, then throws on "About" and leaves the text view unchanged.
			JSONObject jsonObject = new JSONObject(json);
			oPodnikuTitle.setText(jsonObject.getString("Name"));
			oPodnikuText.setText(jsonObject.getString("About"));
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}

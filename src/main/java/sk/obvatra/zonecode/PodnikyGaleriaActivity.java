/*
 * Shows a grid of thumbnails from a venture's gallery. onCreate styles the action bar, finds the
 * grid and the no-content label, then passes the "VentureJSON" intent extra to refreshContent.
 * refreshContent reads the venture's Id and its Gallery array and turns each gallery entry into a
 * thumbnail address. It then installs a new GridViewAdapter over those addresses and shows the
 * label when the array is empty. The up button closes the activity.
 */
package sk.obvatra.zonecode;

import android.app.ActionBar;
import android.app.Activity;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PodnikyGaleriaActivity extends Activity {

	private GridView gridView;
	private GridViewAdapter customGridAdapter;
	private TextView podnikyGaleriaNoContentText;
	String VentureJSON;
	int VentureID;
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_podniky_galeria);

		ActionBar mActionBar = getActionBar();
		mActionBar.setDisplayHomeAsUpEnabled(true);
		mActionBar.setHomeButtonEnabled(true);
		mActionBar.setDisplayShowHomeEnabled(true);

		// getIdentifier returns 0 when the platform has no such id, so the title recolouring is
		// skipped instead of failing. findViewById can still return null, which the inner check
		// covers.
		int actionBarTitleId = Resources.getSystem().getIdentifier("action_bar_title", "id", "android");
		if (actionBarTitleId > 0) {
			TextView title = (TextView) findViewById(actionBarTitleId);
			if (title != null) {
				title.setTextColor(Color.WHITE);
			}
		}
		mActionBar.setDisplayShowTitleEnabled(true);
		mActionBar.setDisplayUseLogoEnabled(true);
		mActionBar.setDisplayUseLogoEnabled(false);
		mActionBar.setDisplayShowHomeEnabled(false);
		
		gridView = (GridView) findViewById(R.id.gridView);
		podnikyGaleriaNoContentText = (TextView) findViewById(R.id.podnikyGaleriaNoContentText);
		
		VentureJSON = getIntent().getStringExtra("VentureJSON");
		refreshContent(VentureJSON);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.podniky_galeria, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// Home (up) finishes the activity, and the call still falls through to the superclass,
		// whose result is returned.
		if(android.R.id.home == item.getItemId())
		{
			finish();
		}
		
		return super.onOptionsItemSelected(item);
	}

	
    /**
     * Prepare some dummy data for gridview
     */
    private ArrayList getData() {
        final ArrayList imageItems = new ArrayList();
        imageItems.add(new ImageItem(BitmapFactory.decodeResource(getResources(), R.drawable.podniky_galerry_sample_image)));
        imageItems.add(new ImageItem(BitmapFactory.decodeResource(getResources(), R.drawable.podniky_galerry_sample_image)));
        imageItems.add(new ImageItem(BitmapFactory.decodeResource(getResources(), R.drawable.podniky_galerry_sample_image)));
        imageItems.add(new ImageItem(BitmapFactory.decodeResource(getResources(), R.drawable.podniky_galerry_sample_image)));
        imageItems.add(new ImageItem(BitmapFactory.decodeResource(getResources(), R.drawable.podniky_galerry_sample_image)));
        imageItems.add(new ImageItem(BitmapFactory.decodeResource(getResources(), R.drawable.podniky_galerry_sample_image)));
        return imageItems;
    }
    
    public void refreshContent(String serializedVentureJSON)
    {
    	ArrayList<String> imageAdresses = new ArrayList<String>();
    	ArrayList<String> AllNew_IDs = new ArrayList<String>();
    	ArrayList<String> AllNew_JSONs = new ArrayList<String>();
    	
    	// The label is hidden first, so a repeated call with a non-empty gallery clears an earlier
    	// no-content state.
    	podnikyGaleriaNoContentText.setVisibility(View.GONE);
    	try {
			JSONObject jsonObject = new JSONObject(serializedVentureJSON);
			
			// VentureID is kept in a field and is part of every thumbnail path built below.
			VentureID = jsonObject.getInt("Id");
			
			// The Gallery array is copied by serialising and reparsing it. A missing Id or Gallery
			// key throws JSONException before any address is added.
			JSONArray jsonArray= new JSONArray(jsonObject.getJSONArray("Gallery").toString());
			
			for (int i=0; i < jsonArray.length(); i++)
			{
				if(AppShared.SHOW_LOG)
				Log.d("jsonArray ", jsonArray.get(i).toString());
				// Example: with VentureID 12 and entry "abc", the address is
				// VENTURE_GALLERY_ADRESS followed by "12/thumb/abc-1.jpg".
				String adress = AppShared.VENTURE_GALLERY_ADRESS + Integer.toString(VentureID)  + "/thumb/" + jsonArray.get(i).toString() + "-1.jpg";
				imageAdresses.add(adress);
			}
			
			if (jsonArray.length()<1)
			{
				podnikyGaleriaNoContentText.setVisibility(View.VISIBLE);
			}
		} catch (JSONException e) {
			// On a parse failure the label stays hidden. The adapter below is still built from the
			// addresses gathered before the failure, which may be none.
			e.printStackTrace();
		}
    	
    	// Each call replaces any previous adapter. The activity is passed both as the context and
    	// as a further argument.
    	customGridAdapter = new GridViewAdapter(this, R.layout.row_grid, imageAdresses, this);
        gridView.setAdapter(customGridAdapter);

    }

}

/*
 * Shows a list of ventures parsed from a JSON string that the starting Intent passes under
 * "SearchJSON". onCreate builds the list view and binds a PodnikyAdapter to the shared list. The
 * first onResume reads the extra and calls refreshContent, which fills SearchVentures, copies its
 * items into list and tells the adapter to redraw. Tapping a row stores that venture's id and JSON
 * in AppShared and opens PodnikyDetailActivity. The menu either closes the screen or opens the
 * clustered map view.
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
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class SearchResultsActivity extends Activity {
    private ListView lView;
    /**
     * Stays "" until the first onResume reads the extra, so later resumes neither reload nor reset
     * the list.
     */
    String SearchJSON="";

    private Ventures SearchVentures = new Ventures();


    PodnikyAdapter adapter;
    /**
     * Backing list owned here and shared with the adapter: it holds PodnikyNoSwipeItem rows, or an
     * Integer marker when nothing was found. Changes only show after
     * adapter.notifyDataSetChanged().
     */
    ArrayList<Object> list = new ArrayList<Object>();

    @Override
    protected void onResume() {
        super.onResume();

        // Search results are passed in by the starting activity
        if(SearchJSON.equals("")) {
            SearchJSON = getIntent().getStringExtra("SearchJSON");
            // refreshContent needs adapter and lView, and the lifecycle always runs onCreate,
            // which sets them, before the first onResume.
            refreshContent(SearchJSON);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_results);

        // Setting Action Bar Back Button
        ActionBar mActionBar = getActionBar();
        mActionBar.setDisplayHomeAsUpEnabled(true);
        mActionBar.setHomeButtonEnabled(true);
        mActionBar.setDisplayShowHomeEnabled(true);

        //Setting title text color
        int actionBarTitleId = Resources.getSystem().getIdentifier("action_bar_title", "id", "android");
        // getIdentifier returns 0 when the platform has no such id, and findViewById may still
        // find nothing, so both checks guard the color change.
        if (actionBarTitleId > 0) {
            TextView title = (TextView) findViewById(actionBarTitleId);
            if (title != null) {
                title.setTextColor(Color.WHITE);
            }
        }
        mActionBar.setDisplayShowTitleEnabled(true);
        // Logo use is switched on here and off again below, so the final state is off.
        mActionBar.setDisplayUseLogoEnabled(true);

        //Hide icon logo
        mActionBar.setDisplayUseLogoEnabled(false);
        mActionBar.setDisplayShowHomeEnabled(false);

        lView = (ListView) findViewById(R.id.podnikySearchResultsListView);
        registerForContextMenu(lView);
        lView.setDivider(null);
        // The adapter keeps a reference to list, so refreshContent only has to change list and
        // notify.
        adapter = new PodnikyAdapter(this, list);
        lView.setAdapter(adapter);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.search_results, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();

        //Action Bar back button clicked
        if (android.R.id.home == item.getItemId()) {
            // There is no return after finish(), so the call still falls through to
            // super.onOptionsItemSelected.
            finish();
        }

        //Map View menu button clicked
        if (id == R.id.action_podniky_list_mapa) {
            // Drops the stored first-item index and item count from the shared map/list parameters
            // before the map activity starts.
            AppShared.podnikyMapListParams.remove("FirstItemIndex");
            AppShared.podnikyMapListParams.remove("ItemsCount");

            Intent intent = new Intent(this, PodnikyListMapClusteringActivity.class);
            startActivity(intent);
        }



        return super.onOptionsItemSelected(item);
    }

    public void refreshContent(String json){
        // Replaces SearchVentures' contents with the parsed JSON; the branch below depends on
        // whether that left any ventures.
        SearchVentures.clearAndFillVenturesFromJSON(json);

            if( SearchVentures.isEmpty() == false) {

                list.clear();

                // Items are appended in getVentures() order into a just-cleared list, so an
                // adapter position equals the venture index the click listener looks up.
                addVenturesIntoList(SearchVentures.getVentures(), list);
                adapter.setReachedEnd(true);
                adapter.notifyDataSetChanged();

                for (int i = 0; i < SearchVentures.getCount(); i++) {
                    // Each pass sets the same kind of listener on lView and replaces the previous
                    // one, so one listener stays active; it maps the clicked position to the
                    // venture at that index.
                    lView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                            Intent intent = new Intent(SearchResultsActivity.this, PodnikyDetailActivity.class);
                            // The id and JSON go both into AppShared and into the Intent extras as
                            // "VentureId" and "VentureJSON".
                            AppShared.ventureId = SearchVentures.getVentureIdAtIndex(position);
                            AppShared.ventureJSON = SearchVentures.getVentureJSONAtIndex(position);
                            intent.putExtra("VentureJSON", SearchVentures.getVentureJSONAtIndex(position));
                            intent.putExtra("VentureId", SearchVentures.getVentureIdAtIndex(position));
                            startActivity(intent);

                        }
                    });

                }
            }
            else
            {
                // Item type marker shown by the adapter when there are no results
                list.add(Integer.valueOf(3));
                adapter.setReachedEnd(true);
                adapter.notifyDataSetChanged();
            }
        }

    /**
     * Copies each item in order; the target is typed Object so that it can also hold the Integer
     * marker.
     */
    private static void addVenturesIntoList(List<PodnikyNoSwipeItem> itemsList, List<Object> list) {
        for (PodnikyNoSwipeItem item : itemsList) {
            list.add(item);
        }
    }

}

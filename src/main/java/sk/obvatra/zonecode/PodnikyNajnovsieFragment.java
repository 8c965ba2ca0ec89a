/*
 * Shows a pull-to-refresh list of ventures backed by the shared AppShared.NajnovsieVentures
 * collection, and pages in more items as the user scrolls. onResume either redraws the cached
 * collection or calls loadVentures, which replaces the collection from the first item. The scroll
 * listener calls loadMoreVentures, which appends the next page starting at the current count. Both
 * POST to the venture service and end in refreshVentures, which updates the end flag, footer,
 * adapter and item clicks, while infinityScrollLoading keeps scroll loads from overlapping.
 */
package sk.obvatra.zonecode;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PodnikyNajnovsieFragment extends Fragment {
	public static final int TAB = 0;
	/**
	 * Refers to the collection held by AppShared, so data loaded here outlives this fragment
	 * instance and onResume can reuse it while the cache is fresh.
	 */
	Ventures NajnovsieVentures;
	/**
	 * Loading indicator shown as a list footer; refreshVentures hides it once the end of the list
	 * is reached or the list is empty.
	 */
	View footerView;
	private ListView lView;
	/**
	 * Taken from the "num" argument in onCreateView, or 1 when the fragment has no arguments.
	 */
	int mNum;
	private JSONObject requestParams;
	private String requestURL;
    private SwipeRefreshLayout swipeLayout;
	private PodnikyNoSwipeAdapter venturesAdapter;
    // Venture request type sent to the service
    int requestType = 2;
    /**
     * Guards against overlapping loads. It is set before each request and cleared in the
     * callbacks, except after error type 1, which keeps scroll loading blocked, and in onStop,
     * which cancels the request.
     */
    boolean infinityScrollLoading = false;
    /**
     * Set on every request this fragment sends, so cancelAll(TAG) drops its pending loads on
     * refresh and in onStop.
     */
    public final String TAG = getClass().getSimpleName();


	/**
	 * Create a new instance of this fragment, providing "num" as an
	 * argument.
	 */
	static PodnikyNajnovsieFragment newInstance(int num) {
		PodnikyNajnovsieFragment f = new PodnikyNajnovsieFragment();

		// Supply num input as an argument.
		Bundle args = new Bundle();
		args.putInt("num", num);
		f.setArguments(args);

		return f;
	}

	/**
	 * When creating, retrieve this instance's number from its arguments.
	 */
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
		
        View rootView = inflater.inflate(R.layout.podniky_noswipe_fragment,
                container, false);

        mNum = getArguments() != null ? getArguments().getInt("num") : 1;

        swipeLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                boolean networkAvailable = ((AppShared) getActivity().getApplicationContext()).isNetworkAvailable();

                if(networkAvailable){
                    // Cancels any pending page load before reloading from the first item, so an
                    // older append does not arrive after the list has been replaced.
                    AppShared.mRequestQueue.cancelAll(TAG);
                    loadVentures(0, NajnovsieVentures.itemsPerLoading, requestType);

                } else {

                    // Without network nothing is sent, so the spinner is stopped here or it would
                    // keep turning.
                    swipeLayout.setRefreshing(false);

                }
            }
        });
        
        


		NajnovsieVentures = AppShared.NajnovsieVentures;

        venturesAdapter = new PodnikyNoSwipeAdapter(getActivity(), NajnovsieVentures.getVentures());

		lView = (ListView) rootView.findViewById(R.id.podnikyNoSwipeListView);
		lView.setAdapter(venturesAdapter);
		registerForContextMenu(lView);

		lView.setDivider(null);
		LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		footerView = layoutInflater.inflate(R.layout.loadingfooterlistview, null, false);
		// Passing false as isSelectable keeps the footer from being selected or tapped like a
		// venture row.
		lView.addFooterView(footerView, null, false);
		footerView.setVisibility(View.VISIBLE);
		lView.setOnScrollListener(new InfiniteScrollListener(1) {
			@Override
			public void loadMore(int page, int totalItemsCount) {

                if (AppShared.SHOW_LOG)
                   Log.d("Loading more VENTURES", "Reached");
				// An empty list sends nothing.
				if(!(infinityScrollLoading || NajnovsieVentures.loadingReachedEnd)){
					if (!NajnovsieVentures.isEmpty()) {
                        // The next page starts at the current count; with 20 items held and 20 per
                        // load, it asks for items 20 to 39.
                        loadMoreVentures(NajnovsieVentures.getCount(), NajnovsieVentures.itemsPerLoading, requestType);
					}
				}

			}
		});
		return rootView;
	}

	@Override
	public void onStop() {
		super.onStop();
		// Cancelled requests deliver no callback and so never reset the flag, so it is cleared
		// here to let loading start again after a restart.
		AppShared.mRequestQueue.cancelAll(TAG);
		infinityScrollLoading = false;
	}

	@Override
	public void onResume() {
		super.onResume();

		// If isCacheFresh returns true, the cached list is shown with no request.
		// Otherwise, or when nothing is cached, the list is reloaded from the service.
		if ((NajnovsieVentures.getCount() != 0) && (NajnovsieVentures.LAST_REFRESH != null)) {

			if (AppShared.isCacheFresh(NajnovsieVentures.LAST_REFRESH)) {
				// show ventures already held in memory
                if (AppShared.SHOW_LOG)
				    Log.d("LoadVentures", "Getting ALL news from variable..");
				refreshVentures(false, false);
                if (AppShared.SHOW_LOG)
				    Log.d("refreshVentures", "OnResume");

			} else {
				// load ventures from webservice
				loadVentures(0, NajnovsieVentures.itemsPerLoading, requestType);
                if (AppShared.SHOW_LOG)
				    Log.d("LoadVentures", "Getting ALL news by refresh..");

			}
		} else {
			loadVentures(0, NajnovsieVentures.itemsPerLoading, requestType);
            if (AppShared.SHOW_LOG)
			    Log.d("LoadVentures", "ALL NEWS JSON is null or empty");
		}

		// The map service URL and a body holding only the request type are kept for getRequestURL
		// and getRequestParams; both stay null until the first onResume.
		requestURL = AppShared.LIST_VENTURES_MAP_SERVICE;
		JSONObject jsonObject = new JSONObject();
		try {
			// On a fresh object accumulate stores the value like put, since the key is not present
			// yet.
			jsonObject.accumulate("VentureRequestType", requestType);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		requestParams = jsonObject;
	}

	public String getRequestURL() {
		return requestURL;
	}

	public JSONObject getRequestParams() {
		return requestParams;
	}

	/**
	 * Redraws the list from the shared collection. clear recomputes the end flag after a full
	 * reload, and refreshed also drops cached images and installs a new scroll listener; onResume
	 * and loadMoreVentures pass (false, false), loadVentures passes (true, true).
	 */
	private void refreshVentures(boolean clear, boolean refreshed) {

		if (clear) {
			// A first page shorter than a full load means the service has nothing more: 12 items
			// with itemsPerLoading 20 sets the end flag and hides the footer, while exactly 20
			// keeps paging enabled.
			if (NajnovsieVentures.getCount() < NajnovsieVentures.itemsPerLoading) {
				NajnovsieVentures.loadingReachedEnd = true;

			} else {
				NajnovsieVentures.loadingReachedEnd = false;
			}
		}

		if (refreshed) {
			venturesAdapter.clearImageCasche();
			venturesAdapter.notifyDataSetChanged();

			// Replaces the scroll listener set in onCreateView with a new instance after each full
			// reload; its loading rule is the same.
			lView.setOnScrollListener(new InfiniteScrollListener(1) {
				@Override
				public void loadMore(int page, int totalItemsCount) {

                    if (AppShared.SHOW_LOG)
                        Log.d("Loading more VENTURES", "Reached in Refresh");
					if(!(infinityScrollLoading || NajnovsieVentures.loadingReachedEnd)){
						if (!NajnovsieVentures.isEmpty()) {
							loadMoreVentures(NajnovsieVentures.getCount(), NajnovsieVentures.itemsPerLoading, requestType);
						}
					}

				}
			});
		}
		if (NajnovsieVentures.loadingReachedEnd) {
			footerView.setVisibility(View.GONE);
		} else {
			
			// Guards the footer when a callback arrives after the fragment has left its activity.
			if (isAdded()) {
				if (footerView.getVisibility() != View.VISIBLE) {
					footerView.setVisibility(View.VISIBLE);
				}

			}

		}

		// An earlier empty load may have left the placeholder adapter in place, so the real
		// adapter is restored once items exist; getItem(0) is reached only for a non-empty
		// collection.
		if (!NajnovsieVentures.isEmpty() && lView.getAdapter().getItem(0) instanceof ListViewItemEmpty) {
			lView.setAdapter(venturesAdapter);
		}

		if (venturesAdapter == null) {

			venturesAdapter = new PodnikyNoSwipeAdapter(getActivity(), NajnovsieVentures.getVentures());
			venturesAdapter.notifyDataSetChanged();

		} else {
			venturesAdapter.notifyDataSetChanged();
		}

		

		for (int i = 0; i < NajnovsieVentures.getCount(); i++) {

			// Tapping a row opens PodnikyDetailActivity with that venture's JSON and id as extras.
			lView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position,
						long id) {
					// Start DetailActivity with extras

					Intent intent = new Intent(getActivity(),
							PodnikyDetailActivity.class);
					// position is used directly as an index into NajnovsieVentures.
					intent.putExtra("VentureJSON", NajnovsieVentures.getVentureJSONAtIndex(position));
					intent.putExtra("VentureId", NajnovsieVentures.getVentureIdAtIndex(position));
                    if (AppShared.SHOW_LOG)
                        Log.d("VentureJSON", NajnovsieVentures.getVentureJSONAtIndex(position));
					startActivity(intent);

				}

			});

		}

        if (AppShared.SHOW_LOG)
		Log.d("TopVentures.isEmpty", String.valueOf(NajnovsieVentures.isEmpty()));
		// With no items the list shows a placeholder adapter, the footer is hidden and an empty
		// click listener replaces the one that opens details.
		if (NajnovsieVentures.isEmpty()) {
            if (AppShared.SHOW_LOG)
			    Log.d("Skocilo", "ano");
			// getActivity and getResources need the fragment attached, so the placeholder is set
			// only while it is added.
			if (isAdded()) {
				ListViewItemEmptyAdapter adapter = new ListViewItemEmptyAdapter(getActivity(),
						AppShared.TopVentures.getEmpty(getResources()));
				lView.setAdapter(adapter);
				footerView.setVisibility(View.GONE);
				
				lView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position,
							long id) {

					}

				});
			}
		}
        // Stops the pull-to-refresh spinner on every path, including the cached redraw from
        // onResume.
        swipeLayout.setRefreshing(false);

	}

	/**
	 * Replaces the list from the service. An empty response empties the list, which then shows
	 * the placeholder.
	 */
	public void loadVentures(final int firstItemIndex, int itemsCount,
			final int ventureRequestType) {

		// Set before the request is built so the scroll listener skips its loads meanwhile;
		// loadVentures itself does not check the flag.
		infinityScrollLoading = true;

		JSONObject jsonObject = new JSONObject();
		try { // Add some data
			// Asks for itemsCount items starting at firstItemIndex, for example 0 and 20 for the
			// first page.
			jsonObject.put("FirstItemIndex", firstItemIndex);
			jsonObject.put("ItemsCount", itemsCount);
			jsonObject.put("VentureRequestType", ventureRequestType);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		// Sent as a POST with the shared token, and the response is handled as a JSON array of
		// ventures.
		JsonArrayRequestSecure jsonArrayRequestSecure = new JsonArrayRequestSecure(
                Request.Method.POST,
                AppShared.LIST_VENTURES_SERVICE,
                jsonObject,
                AppShared.token,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray array) {

                            // Stamped before the collection is replaced; onResume passes this time
                            // to AppShared.isCacheFresh to decide whether to reload.
                            NajnovsieVentures.LAST_REFRESH = new Date();
                            NajnovsieVentures.clearAndFillVenturesFromJSON(array);

                        // true, true recomputes the end flag from the new size and resets cached
                        // images and the scroll listener.
                        refreshVentures(true, true);
                        if (AppShared.SHOW_LOG)
                            Log.d("refreshVentures", "loadVentures");

                        infinityScrollLoading = false;
                        swipeLayout.setRefreshing(false);

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        int errorType = -1;
                        try {
                            // networkResponse is null when no response arrived, and the body may
                            // not be JSON with ErrorType; in either case the exception is caught,
                            // errorType stays -1 and the state is reset.
                            errorType = new JSONObject(new String(volleyError.networkResponse.data)).getInt("ErrorType");
                            if (AppShared.SHOW_LOG)
                                Log.d("RequestError", new String(volleyError.networkResponse.data));
                        } catch (Exception e) {

                            e.printStackTrace();
                        }

                        // error type 1 leaves the loading state as it is
                        if (errorType != 1) {
                            infinityScrollLoading = false;
                            swipeLayout.setRefreshing(false);
                        }
                    }
                },
                AppShared.mRequestQueue
        );

        // Tagged so the swipe refresh and onStop can cancel this request.
        jsonArrayRequestSecure.setTag(TAG);

		// The host activity must be a PodnikyNoSwipeActivity, or this cast throws
		// ClassCastException.
		if (((PodnikyNoSwipeActivity) getActivity()).isNetworkAvailable()) {

			jsonArrayRequestSecure.start();

		} else {
			// The request is never started here, so the loading state set above is undone at once.
			Toast.makeText(getActivity(), R.string.text_internet_connection_not_available,
					Toast.LENGTH_SHORT).show();
			swipeLayout.setRefreshing(false);
			infinityScrollLoading = false;

		}

	}

	/**
	 * Appends one page to the list. A short or empty page marks the end, and refreshVentures then
	 * hides the footer.
	 */
	public void loadMoreVentures(final int firstItemIndex, int itemsCount, final int ventureRequestType) {

		// Blocks further scroll loads until this page arrives, fails or is cancelled.
		infinityScrollLoading = true;
		
		JSONObject jsonObject = new JSONObject();
		try { // Add some data
			jsonObject.put("FirstItemIndex", firstItemIndex);
			jsonObject.put("ItemsCount", itemsCount);
			jsonObject.put("VentureRequestType", ventureRequestType);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

        JsonArrayRequestSecure jsonArrayRequestSecure = new JsonArrayRequestSecure(
                Request.Method.POST,
                AppShared.LIST_VENTURES_SERVICE,
                jsonObject,
                AppShared.token,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray array) {

                            // New items follow the existing ones, and refreshVentures(false,
                            // false) does not recompute the end flag, so it keeps whatever value
                            // the append leaves.
                            NajnovsieVentures.append(array);
                            refreshVentures(false, false);
                            if (AppShared.SHOW_LOG)
                                Log.d("refreshVentures", "loadMoreVentures");

                        infinityScrollLoading = false;
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        int errorType = -1;
                        try {
                            errorType = new JSONObject(
                                    new String(volleyError.networkResponse.data)).getInt("ErrorType");
                            if (AppShared.SHOW_LOG)
                                Log.d("RequestError",
                                        new String(volleyError.networkResponse.data));
                        } catch (Exception e) {

                            e.printStackTrace();
                        }

                        // error type 1 leaves the loading state as it is
                        if (errorType != 1) {
                            // This path never starts the swipe spinner, so only the flag is reset.
                            infinityScrollLoading = false;
                        }
                    }
                },
                AppShared.mRequestQueue
        );

        jsonArrayRequestSecure.setTag(TAG);

		if (((PodnikyNoSwipeActivity) getActivity()).isNetworkAvailable()) {

			jsonArrayRequestSecure.start();

		} else {
			Toast.makeText(getActivity(), R.string.text_internet_connection_not_available,
					Toast.LENGTH_SHORT).show();
			// No request was started, so the flag is cleared here and scrolling can try again
			// later.
			infinityScrollLoading = false;

		}

	}

	/**
	 * Returns the collection as JSON text, or an empty string while no collection has been
	 * assigned, as before onCreateView.
	 */
	public String getVenturesJSON() {
		String result = "";
		if(NajnovsieVentures != null){
			result = NajnovsieVentures.venturesToJSON();
		}
		return result;

	}

}

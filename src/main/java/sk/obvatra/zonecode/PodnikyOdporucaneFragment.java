/*
 * Shows a list of ventures of request type 1, kept in the shared AppShared.OdporucaneVentures
 * object, with pull-to-refresh and paging on scroll. onResume either reloads from the first item,
 * when the list is empty or its cache is stale, or redraws from memory. A full load replaces the
 * list and resets paging. A scroll load appends the page that starts at the current count. The
 * infinityScrollLoading flag is set before each request and cleared by the callbacks, the offline
 * path and onStop; scroll loads wait while it is set. Every request carries TAG, so refresh and
 * onStop can cancel pending ones, and a tapped item opens a detail activity.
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

public class PodnikyOdporucaneFragment extends Fragment{

	public static final int TAB = 0;

	/* Venture request type sent to the ventures service */
	int requestType = 1;
	
	/**
	 * Same object as AppShared.OdporucaneVentures, assigned in onCreateView, so loads done here
	 * change the list every other holder of that reference sees.
	 */
	Ventures OdporucaneVentures;
	private PodnikyNoSwipeAdapter venturesAdapter;
	private ListView lView;
	private SwipeRefreshLayout swipeLayout;
	/**
	 * True while a load request is pending; the scroll callbacks start no page load while it is
	 * set.
	 */
	boolean infinityScrollLoading = false;
	View footerView;

	/**
	 * Simple class name, used as the tag of every request so cancelAll(TAG) removes only this
	 * fragment's requests.
	 */
	public final String TAG = this.getClass().getSimpleName();
	

	/**
	 * Create a new instance of PodnikyOdporucaneFragment, providing "num"
	 * as an argument.
	 */
	static PodnikyOdporucaneFragment newInstance(int num) {
		PodnikyOdporucaneFragment f = new PodnikyOdporucaneFragment();

		// Supply num input as an argument.
		Bundle args = new Bundle();
		// Read back into mNum in onCreateView.
		args.putInt("num", num);
		f.setArguments(args);

		return f;
	}


	/**
	 * When creating, retrieve this instance's number from its arguments.
	 */
	int mNum;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	        Bundle savedInstanceState) {


		View rootView = inflater.inflate(
				R.layout.podniky_noswipe_fragment, container, false);

		// Falls back to 1 when the fragment was created without arguments.
		mNum = getArguments() != null ? getArguments().getInt("num") : 1;

		swipeLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
		swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				AppShared appShared = (AppShared)getActivity().getApplicationContext();
				if(appShared.isNetworkAvailable()){
					// Cancels any pending page load first, so its response cannot append to the
					// list that this full reload replaces; offline, only the spinner is stopped.
					AppShared.mRequestQueue.cancelAll(TAG);
					loadVentures(FIRST_ITEM_INDEX_LATEST, OdporucaneVentures.itemsPerLoading, requestType);
				}
				else swipeLayout.setRefreshing(false);
			}
		});

		OdporucaneVentures = AppShared.OdporucaneVentures;
		venturesAdapter = new PodnikyNoSwipeAdapter(getActivity(), OdporucaneVentures.getVentures());
		lView = (ListView) rootView.findViewById(R.id.podnikyNoSwipeListView);
		lView.setAdapter(venturesAdapter);
		registerForContextMenu(lView);
		lView.setDivider(null);
		/**Footer view with loading indicator**/      	    
		LayoutInflater layoutInflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		footerView = layoutInflater.inflate(R.layout.loadingfooterlistview, null, false);
		// Added after the items and not selectable, so list positions 0 to count-1 still map
		// directly to venture indices.
		lView.addFooterView(footerView, null, false);


		/* Footer with loading message stays visible until the end of the loaded items is reached */
		footerView.setVisibility(ListView.VISIBLE);      
		lView.setOnScrollListener(new InfiniteScrollListener(1) { 
			@Override
			public void loadMore(int page, int totalItemsCount) {

				if(AppShared.SHOW_LOG)Log.d("Loading more VENTURES","Reached");
				// A page load starts only when none is pending, the end is not reached and the
				// list is not empty; an empty list is filled by a full load instead.
				if(!infinityScrollLoading){
					if(!OdporucaneVentures.loadingReachedEnd) {
						// The next page starts at the current count: with 20 items loaded and
						// itemsPerLoading 20, it asks for items 20 to 39.
						if(!OdporucaneVentures.isEmpty()) loadMoreVentures(OdporucaneVentures.getCount(), OdporucaneVentures.itemsPerLoading , requestType);
					}
				}

			}
		});


		return rootView;
	}
	
	@Override
	public void onStop() {
		super.onStop();
		// Pending requests are cancelled so their callbacks do not update the views after the
		// fragment stops. No load is running then, so scrolling may start the next one.
		AppShared.mRequestQueue.cancelAll(TAG);
		infinityScrollLoading = false;
	}


	public void onResume(){
		super.onResume();
		// A stale cache or an empty or never-stamped list triggers a full reload from index 0. A
		// fresh cache only redraws, without touching loadingReachedEnd or the scroll listener.
		if(OdporucaneVentures.getCount() != 0 && OdporucaneVentures.LAST_REFRESH != null){
			if(!AppShared.isCacheFresh(OdporucaneVentures.LAST_REFRESH)){

				loadVentures(FIRST_ITEM_INDEX_LATEST, OdporucaneVentures.itemsPerLoading, requestType);
				if(AppShared.SHOW_LOG)Log.d("LoadVentures", "Getting ALL news by refresh..");
			}
			else{
				if(AppShared.SHOW_LOG)Log.d("LoadVentures", "Getting ALL news from variable..");
				refreshVentures(false, false);
				if(AppShared.SHOW_LOG)Log.d("refreshVentures", "OnResume");
			}
		}
		else {
			loadVentures(FIRST_ITEM_INDEX_LATEST, OdporucaneVentures.itemsPerLoading, requestType);
			if(AppShared.SHOW_LOG)Log.d("LoadVentures", "ALL NEWS JSON is null or empty");
		}
		
		// Prepares the map service URL and a body holding only the request type. On a new object,
		// accumulate stores the value as put would.
		requestURL = AppShared.LIST_VENTURES_MAP_SERVICE;
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.accumulate("VentureRequestType", requestType);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		requestParams = jsonObject;	
	}

	/**
	 * Set only in onResume, so both getters return null before the first resume.
	 */
	private String requestURL;
	private JSONObject requestParams;

	/**
	* Returns the URL of the ventures map service.
	* @return String URL of the ventures map service
	*/
	public String getRequestURL(){
		return requestURL;
	}
	
	public JSONObject getRequestParams(){
		return requestParams;
	}
	
	/**
	 * After JSON array with ventures is loaded list is refreshed and shown
	 * in the list if is not already displayed
	 */
	private void refreshVentures(boolean clear, boolean refreshed){

		if(clear){
			// Only after a full load: a result shorter than one page means nothing is left. With
			// itemsPerLoading 20 and 12 items returned, the end is reached and the footer is
			// hidden below; otherwise the flag is left as it is.
			if(OdporucaneVentures.getCount() < OdporucaneVentures.itemsPerLoading) OdporucaneVentures.loadingReachedEnd = true;
			else OdporucaneVentures.loadingReachedEnd = false;
		}
		if(refreshed) {
			// After a full reload the image cache is cleared and a fresh scroll listener with the
			// same guards replaces the old one, so any state it keeps starts over for the new
			// list.
			venturesAdapter.clearImageCasche();
			venturesAdapter.notifyDataSetChanged();
			lView.setOnScrollListener(new InfiniteScrollListener(1) { 
				@Override
				public void loadMore(int page, int totalItemsCount) {
					if(AppShared.SHOW_LOG)Log.d("Loading more VENTURES","Reached in Refresh");
					if(!infinityScrollLoading){
						if(!OdporucaneVentures.loadingReachedEnd) {
							if(!OdporucaneVentures.isEmpty()) loadMoreVentures(OdporucaneVentures.getCount(), OdporucaneVentures.itemsPerLoading , requestType);
						}
					}
				}
			});
		}


		if(OdporucaneVentures.loadingReachedEnd){
			footerView.setVisibility(ListView.GONE);
		}
		/**If not visible, make visible footer of the list - DISPLAYING loading info*/
		else if (isAdded() && footerView.getVisibility() != ListView.VISIBLE){
			footerView.setVisibility(ListView.VISIBLE);
		}


		/**Sets the adapter providing access to list of ventures*/
		if(!OdporucaneVentures.isEmpty() && lView.getAdapter().getItem(0) instanceof ListViewItemEmpty){ lView.setAdapter(venturesAdapter); }
		if(venturesAdapter == null){
			venturesAdapter = new PodnikyNoSwipeAdapter(getActivity(), OdporucaneVentures.getVentures());
			venturesAdapter.notifyDataSetChanged();
		}
		else{
			venturesAdapter.notifyDataSetChanged();
		}

		/* Listener of ITEM CLICK, which shows DETAIL of venture */
		for(int i = 0; i < OdporucaneVentures.getCount(); i++){
			lView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

				@Override
				public void onItemClick(AdapterView<?> parent, final View v, int position, long id) {

					Intent PodnikyDetailActivityIntent = new Intent(getActivity(), PodnikyDetailActivity.class);
					// Position indexes the venture list directly, since the footer sits after the
					// last item.
					PodnikyDetailActivityIntent.putExtra("VentureJSON", OdporucaneVentures.getVentureJSONAtIndex(position));
					PodnikyDetailActivityIntent.putExtra("VentureId", OdporucaneVentures.getVentureIdAtIndex(position));
					if(AppShared.SHOW_LOG)Log.d("VentureJSON", OdporucaneVentures.getVentureJSONAtIndex(position));
					startActivity(PodnikyDetailActivityIntent);
				}
			});

		}

		if(AppShared.SHOW_LOG)Log.d("TopVentures.isEmpty", String.valueOf(OdporucaneVentures.isEmpty()));
		/* No ventures loaded, so show the empty list placeholder */
		if(OdporucaneVentures.isEmpty()){
			if(AppShared.SHOW_LOG)Log.d("Skocilo","ano");
			// getResources and getActivity need an attached fragment. The placeholder adapter
			// stays until a later non-empty refresh puts venturesAdapter back.
			if(isAdded()){
				ListViewItemEmptyAdapter emptyAdapter = new ListViewItemEmptyAdapter(getActivity(), AppShared.TopVentures.getEmpty(getResources()));
				lView.setAdapter(emptyAdapter); 
				footerView.setVisibility(ListView.GONE);

				lView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {}
				});	

			}

		}

		// Reached on every path, so each refresh ends with the spinner stopped.
		swipeLayout.setRefreshing(false);
	}


	private static final int FIRST_ITEM_INDEX_LATEST = 0;
	public void loadVentures(int firstItemIndex, int itemsCount, int ventureRequestType){

		// Set before the request is built, so scrolling cannot start a page load in the meantime.
		infinityScrollLoading = true;

		JSONObject jsonObject = new JSONObject();
		try {
			// loadVentures(0, 20, 1) sends FirstItemIndex 0, ItemsCount 20 and VentureRequestType
			// 1.
			jsonObject.put("FirstItemIndex", firstItemIndex);
			jsonObject.put("ItemsCount", itemsCount);
			jsonObject.put("VentureRequestType", ventureRequestType);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		JsonArrayRequestSecure jsonArrayRequestSecure = new JsonArrayRequestSecure(Request.Method.POST, AppShared.LIST_VENTURES_SERVICE,  jsonObject, AppShared.token,
				new Response.Listener<JSONArray>() {

			@Override
			public void onResponse(JSONArray response) {
				// An empty response empties the list, which then shows the placeholder.
					OdporucaneVentures.LAST_REFRESH = new Date();
					OdporucaneVentures.clearAndFillVenturesFromJSON(response);
				refreshVentures(true, true);
				if(AppShared.SHOW_LOG)Log.d("refreshVentures", "loadVentures");
				infinityScrollLoading = false;
				swipeLayout.setRefreshing(false);
			}
		}, new Response.ErrorListener() {


			@Override
			public void onErrorResponse(VolleyError error) {
				// Stays -1 when there is no network response or its body has no ErrorType, so such
				// failures clear the loading state.
				int errorType = -1;

				try {
					JSONObject obj = new JSONObject(new String(error.networkResponse.data));
					errorType = obj.getInt("ErrorType");
					if(AppShared.SHOW_LOG)Log.d("RequestError",  new String(error.networkResponse.data));
				}
				catch (Exception exception) {
					exception.printStackTrace();
				}

				// Error type 1 leaves the loading state unchanged
				if(errorType != 1){
					infinityScrollLoading = false;
					// With error type 1 the spinner keeps running and scroll loads stay blocked
					// until another callback, a refresh or onStop clears the flag.
					swipeLayout.setRefreshing(false);
				}

			}
		}, AppShared.mRequestQueue);
		// Without the tag, cancelAll(TAG) in refresh and onStop would miss this request.
		jsonArrayRequestSecure.setTag(TAG);

		// The request is built even when offline but started only with a connection; otherwise the
		// states set above are undone.
		if(((PodnikyNoSwipeActivity)getActivity()).isNetworkAvailable()){
			jsonArrayRequestSecure.start();
		}
		else{
			Toast.makeText(getActivity(), R.string.text_internet_connection_not_available, Toast.LENGTH_SHORT).show();
			swipeLayout.setRefreshing(false);
			infinityScrollLoading = false;
		}

	}

	/**
	 * Like loadVentures, but the response is appended, the swipe spinner is left alone, and
	 * refreshVentures keeps loadingReachedEnd and the scroll listener as they are.
	 */
	public void loadMoreVentures(int firstItemIndex, int itemsCount, int ventureRequestType){

		infinityScrollLoading = true;

		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("FirstItemIndex", firstItemIndex);
			jsonObject.put("ItemsCount", itemsCount);
			jsonObject.put("VentureRequestType", ventureRequestType);

		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		JsonArrayRequestSecure jsonArrayRequestSecure = new JsonArrayRequestSecure(Request.Method.POST, AppShared.LIST_VENTURES_SERVICE,  jsonObject, AppShared.token,
				new Response.Listener<JSONArray>() {

			@Override
			public void onResponse(JSONArray response) {
				// A short or empty page marks the end, and refreshVentures then hides the footer.
					OdporucaneVentures.append(response);
					// Redraws the appended items and shows or hides the footer according to
					// loadingReachedEnd.
					refreshVentures(false, false);
					if(AppShared.SHOW_LOG)Log.d("refreshVentures", "loadMoreVentures");
				infinityScrollLoading = false;
			}
		}, new Response.ErrorListener() {


			@Override
			public void onErrorResponse(VolleyError error) {
				int errorType = -1;

				try {
					JSONObject obj = new JSONObject(new String(error.networkResponse.data));
					errorType = obj.getInt("ErrorType");
					if(AppShared.SHOW_LOG)Log.d("RequestError",  new String(error.networkResponse.data));
				}
				catch (Exception exception) {
					exception.printStackTrace();
				}

				// Error type 1 leaves the loading state unchanged
				if(errorType != 1){
					// With error type 1 the flag stays set, so later scroll loads wait until
					// onStop or a successful full load clears it.
					infinityScrollLoading = false;
				}

			}
		}, AppShared.mRequestQueue);
		jsonArrayRequestSecure.setTag(TAG);


		if(((PodnikyNoSwipeActivity)getActivity()).isNetworkAvailable()){
			jsonArrayRequestSecure.start();
		}
		else{
			Toast.makeText(getActivity(), R.string.text_internet_connection_not_available, Toast.LENGTH_SHORT).show();
			// Clearing the flag lets the next scroll try again once the connection is back.
			infinityScrollLoading = false;
		}

	}

	/**Returns the loaded ventures as JSON*/
	public String getVenturesJSON(){
		// Returns an empty string until onCreateView has assigned the list.
		return OdporucaneVentures != null ? OdporucaneVentures.venturesToJSON() : "";
	} 




}

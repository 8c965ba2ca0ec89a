/*
 * Lists the ventures held in the shared AppShared.MojeVentures, with a loading footer,
 * pull-to-refresh and paging on scroll. loadVentures replaces the list from its first item, and
 * loadMoreVentures appends the next page; both POST FirstItemIndex, ItemsCount and
 * VentureRequestType to LIST_VENTURES_SERVICE. Each response updates MojeVentures and then calls
 * refreshVentures, which sets the footer, adapter, click handling and the empty-list message.
 * onResume either redraws the cached data or reloads it. Every request carries TAG, so a refresh
 * and onStop can cancel pending requests with cancelAll(TAG).
 */
package sk.obvatra.zonecode;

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

public class PodnikyMojeFragment extends Fragment 
{
	
	int mNum;
	Ventures MojeVentures;
	int requestType = 0;
	private PodnikyNoSwipeAdapter venturesAdapter;
	private ListView lView;
	private SwipeRefreshLayout swipeLayout;
	View footerView;
	/**
	 * Set before every request and cleared on the response paths and in onStop, which cancels the
	 * request, so the scroll listener starts at most one page load at a time.
	 */
	boolean infinityScrollLoading = false;
	
	public static final int TAB = 0;
	
	private String requestURL;
	private JSONObject requestParams;
	
	/**
	 * The simple class name serves as the request tag for cancelAll.
	 */
	public final String TAG = getClass().getSimpleName();

	/**
	 * num goes into the arguments bundle, and onCreateView reads it back, using 1 when there are
	 * no arguments.
	 */
	static PodnikyMojeFragment newInstance(int num)
	{
		PodnikyMojeFragment f = new PodnikyMojeFragment();

		// Supply num input as an argument.
		Bundle args = new Bundle();
		args.putInt("num", num);
		f.setArguments(args);

		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container,
			Bundle savedInstanceState)
	{
		// Inflate the layout.
		View rootView = inflater.inflate(R.layout.podniky_noswipe_fragment, container, false);

		mNum = getArguments() != null ? getArguments().getInt("num") : 1;

		swipeLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
		swipeLayout.setOnRefreshListener( new SwipeRefreshLayout.OnRefreshListener()
		{
			@Override
			public void onRefresh()
			{
				// When offline, the spinner stops and no request is made. When online, pending
				// requests are cancelled first, so a page still in flight cannot be appended after
				// the reload.
				if(((AppShared) getActivity().getApplicationContext()).isNetworkAvailable())
				{
				AppShared.mRequestQueue.cancelAll(TAG);
				loadVentures(0, MojeVentures.itemsPerLoading, requestType);
				}
				else
					swipeLayout.setRefreshing(false);
			}
		});



		// The fragment works on the same Ventures object that AppShared holds, so data loaded here
		// stays there after the view is gone.
		MojeVentures = AppShared.MojeVentures;
		venturesAdapter = new PodnikyNoSwipeAdapter(getActivity(), MojeVentures.getVentures());
		
		lView = (ListView) rootView.findViewById(R.id.podnikyNoSwipeListView);
		lView.setAdapter(venturesAdapter);
		registerForContextMenu(lView);
		lView.setDivider(null);
		
		footerView = ((LayoutInflater) getActivity().getSystemService(getActivity().LAYOUT_INFLATER_SERVICE)).inflate(R.layout.loadingfooterlistview, null, false);
		// The footer is added as non-selectable and starts visible as the loading indicator until
		// refreshVentures finds the end.
		lView.addFooterView(footerView, null, false);
		footerView.setVisibility(View.VISIBLE);
		
		// Each page starts at the current count. Example: with 20 items loaded, FirstItemIndex is
		// 20 and ItemsCount is itemsPerLoading.
		lView.setOnScrollListener(new InfiniteScrollListener(1) {
			@Override
			public void loadMore(int page, int totalItemsCount) {
		        // Triggered only when new data needs to be appended to the list
				if(AppShared.SHOW_LOG) Log.d("Loading more VENTURES", "Reached");
				if(!infinityScrollLoading && !MojeVentures.loadingReachedEnd)
				{
					if(!MojeVentures.isEmpty())
					loadMoreVentures(MojeVentures.getCount(), MojeVentures.itemsPerLoading, requestType);
				}
		    }
		});
		
		return rootView;
	}
	
	@Override
	public void onStop() {
	    super.onStop();
	    // Cancel the requests when the activity/fragment is stopped
	    AppShared.mRequestQueue.cancelAll(TAG);
	    infinityScrollLoading = false;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Cached data is considered only if it is non-empty and has a refresh time. A true result
		// from isCacheFresh shows the cached list; false reloads the first page.
		if(MojeVentures.getCount() != 0 && MojeVentures.LAST_REFRESH != null)
		{
			if(AppShared.isCacheFresh(MojeVentures.LAST_REFRESH))
			{
				if( AppShared.SHOW_LOG) Log.d( "LoadVentures", "Getting ALL news from variable..");

				// load from variables
				refreshVentures(false, false);
				if(AppShared.SHOW_LOG) Log.d("refreshVentures", "OnResume");
			}
			else
			{
				// refresh from server
				loadVentures(0, MojeVentures.itemsPerLoading, requestType);
				if( AppShared.SHOW_LOG) Log.d( "LoadVentures", "Getting ALL news by refresh..");
			}
			
		}
		else
		{
			// load from server
			loadVentures(0, MojeVentures.itemsPerLoading, requestType);
			if( AppShared.SHOW_LOG) Log.d( "LoadVentures", "ALL NEWS JSON is null or empty");
		}
		
		
		// These values are exposed through getRequestURL and getRequestParams and hold only
		// VentureRequestType.
		requestURL = AppShared.LIST_VENTURES_MAP_SERVICE;
		JSONObject requestParams = new JSONObject();
		try
		{
			requestParams.put("VentureRequestType", requestType);
		} catch (JSONException e)
		{
			e.printStackTrace();
		}
		this.requestParams = requestParams;
	}

	public String getRequestURL() {
		return requestURL;
	}
	
	public JSONObject getRequestParams() {
		return requestParams;
	}

	/**
	 * After a full reload (startLoadingFromZero), the end is reached when fewer than one page came
	 * back. Example: 7 items with itemsPerLoading 20 sets loadingReachedEnd, and the footer is
	 * hidden. When newItemsLoaded is true, the adapter's image cache is cleared and a new scroll
	 * listener with the same guards is installed.
	 */
	private void refreshVentures(boolean startLoadingFromZero, boolean newItemsLoaded)
	{

		if(startLoadingFromZero)
		{
			if(MojeVentures.getCount() < MojeVentures.itemsPerLoading)
				MojeVentures.loadingReachedEnd = true;
			else
				MojeVentures.loadingReachedEnd = false;
		}

		if(newItemsLoaded)
		{
			venturesAdapter.clearImageCasche();
			venturesAdapter.notifyDataSetChanged();

			lView.setOnScrollListener(new InfiniteScrollListener(1) {
				@Override
				public void loadMore(int page, int totalItemsCount) {
					// Triggered only when new data needs to be appended to the list
					if(AppShared.SHOW_LOG) Log.d("Loading more VENTURES", "Reached in Refresh");
					if(!infinityScrollLoading && !MojeVentures.loadingReachedEnd)
					{
						if(!MojeVentures.isEmpty())
							loadMoreVentures(MojeVentures.getCount(), MojeVentures.itemsPerLoading, requestType);
					}
				}
			});

		}
		
		// The footer is shown again only while the fragment is attached.
		if(MojeVentures.loadingReachedEnd)
			footerView.setVisibility(View.GONE);
		else
			if( isAdded() && footerView.getVisibility() != View.VISIBLE)
			{
				footerView.setVisibility(View.VISIBLE);
			}
		
		// If the list still shows the empty-message adapter and data has arrived, the venture
		// adapter is put back.
		if(!MojeVentures.isEmpty() && lView.getAdapter().getItem(0) instanceof ListViewItemEmpty)
		{
			lView.setAdapter(venturesAdapter);
		}
		
		if(venturesAdapter == null)
		{
			venturesAdapter = new PodnikyNoSwipeAdapter(getActivity(), MojeVentures.getVentures());
			venturesAdapter.notifyDataSetChanged();
		}
		else
		{
			venturesAdapter.notifyDataSetChanged();

		}
		
		
		for(int i=0; i < MojeVentures.getCount(); i++)
		{
			lView.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> adapter, View v, int position, long l)
				{
					// The tapped position indexes MojeVentures directly to pass that venture's
					// JSON and id to PodnikyDetailActivity.
					Intent intent = new Intent(getActivity(), PodnikyDetailActivity.class);
					String VentureJSON = MojeVentures.getVentureJSONAtIndex(position);
					intent.putExtra("VentureJSON", VentureJSON);
					int VentureID = MojeVentures.getVentureIdAtIndex(position);
					intent.putExtra("VentureId", VentureID);

					if(AppShared.SHOW_LOG) Log.d("VentureJSON", VentureJSON);
					startActivity(intent);
				}
			});

		}
		
		if(AppShared.SHOW_LOG) Log.d("TopVentures.isEmpty", String.valueOf(MojeVentures.isEmpty()));
		// show message in listview, when no items loaded
		if(MojeVentures.isEmpty())
		{
			if(AppShared.SHOW_LOG) Log.d("Skocilo", "ano");
			// getResources needs an attached fragment. In the empty state, taps on the message row
			// do nothing.
			if(isAdded())
			{
				ListViewItemEmptyAdapter adapter = new ListViewItemEmptyAdapter(getActivity(), AppShared.TopVentures.getEmpty(this.getResources()));
				lView.setAdapter(adapter);
				footerView.setVisibility(View.GONE);
				lView.setOnItemClickListener(new AdapterView.OnItemClickListener()
				{
					@Override
					public void onItemClick(AdapterView<?> adapter, View v, int position, long l)
					{
						
					}
				});
			}
		}
		
		//Stop REFRESH loading on SwipeRefreshLayout
		swipeLayout.setRefreshing(false);
	}
	
	/**
	 * Reloads starting at firstItemIndex and replaces the whole list with the response. An empty
	 * response empties the list, and refreshVentures(true, true) then shows the empty message.
	 */
	public void loadVentures(int firstItemIndex, int itemsCount, int ventureRequestType)
	{
		infinityScrollLoading = true;

		JSONObject jsonObject = new JSONObject();
		try
		{
			jsonObject.put("FirstItemIndex",firstItemIndex);
			jsonObject.put("ItemsCount",itemsCount);
			jsonObject.put("VentureRequestType",ventureRequestType);
		} catch (JSONException e1)
		{
			e1.printStackTrace();
		}
		// The stored params are replaced by the full paging body of this reload.
		requestParams = jsonObject;
		JsonArrayRequestSecure jsonArrayRequestSecure = new JsonArrayRequestSecure(Request.Method.POST, AppShared.LIST_VENTURES_SERVICE, jsonObject, AppShared.token,
				new Response.Listener<JSONArray>() {

					@Override
					public void onResponse(JSONArray response)
						{
							// LAST_REFRESH is set before refreshing, so a later onResume judges
							// cache freshness from this load.
							MojeVentures.LAST_REFRESH = new Date();
							MojeVentures.clearAndFillVenturesFromJSON(response);
						refreshVentures(true, true);
						if(AppShared.SHOW_LOG) Log.d("refreshVentures", "loadVentures");
						infinityScrollLoading = false;
						swipeLayout.setRefreshing(false);
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						// errorType stays -1 when there is no network response or its body has no
						// readable ErrorType, because the exception is caught.
						int errorType = -1;
						try {
							JSONObject JSONerr = new JSONObject(new String(error.networkResponse.data));
							errorType = JSONerr.getInt("ErrorType");
							if  (AppShared.SHOW_LOG) Log.d("RequestError", new String(error.networkResponse.data));

						} catch (Exception e) {
							e.printStackTrace();
						}
						// Only an ErrorType of 1 leaves the loading flag and the spinner as they
						// are. Any other value clears both.
						if(errorType != 1)
						{
							infinityScrollLoading = false;
							swipeLayout.setRefreshing(false);
						}
					}
				}, AppShared.mRequestQueue);

		jsonArrayRequestSecure.setTag(TAG);
		// The host activity must be a PodnikyNoSwipeActivity, or this cast throws.
		if(((PodnikyNoSwipeActivity)getActivity()).isNetworkAvailable())
		{
			jsonArrayRequestSecure.start();
		}
		else
		{
			Toast.makeText(getActivity(), R.string.text_internet_connection_not_available, Toast.LENGTH_SHORT).show();
			swipeLayout.setRefreshing(false);
			infinityScrollLoading = false;
		}

	}
	
	/**
	 * Appends one page at the current count. Unlike loadVentures, it does not touch requestParams
	 * or LAST_REFRESH. A short or empty page marks the end, and refreshVentures then hides the
	 * footer.
	 */
	public void loadMoreVentures(int firstItemIndex, int itemsCount, int ventureRequestType)
	{
		infinityScrollLoading = true;

		JSONObject jsonObject = new JSONObject();
		try
		{
			jsonObject.put("FirstItemIndex",firstItemIndex);
			jsonObject.put("ItemsCount",itemsCount);
			jsonObject.put("VentureRequestType",ventureRequestType);
		} catch (JSONException e1)
		{
			e1.printStackTrace();
		}

		JsonArrayRequestSecure jsonArrayRequestSecure = new JsonArrayRequestSecure(Request.Method.POST, AppShared.LIST_VENTURES_SERVICE, jsonObject, AppShared.token,
				new Response.Listener<JSONArray>() {

					@Override
					public void onResponse(JSONArray response)
						{
							MojeVentures.append(response);
							// Passing false, false keeps loadingReachedEnd as append left it,
							// skips the cache clearing and keeps the current scroll listener.
							refreshVentures(false, false);
							if(AppShared.SHOW_LOG) Log.d("refreshVentures", "loadMoreVentures");
						infinityScrollLoading = false;
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						int errorType = -1;
						try {
							JSONObject JSONerr = new JSONObject(new String(error.networkResponse.data));
							errorType = JSONerr.getInt("ErrorType");
							if  (AppShared.SHOW_LOG) Log.d("RequestError", new String(error.networkResponse.data));

						} catch (Exception e) {
							e.printStackTrace();
						}
						// As in loadVentures, an ErrorType of 1 leaves the loading flag set.
						if(errorType != 1)
							infinityScrollLoading = false;
					}
				}, AppShared.mRequestQueue);

		jsonArrayRequestSecure.setTag(TAG);
		if(((PodnikyNoSwipeActivity)getActivity()).isNetworkAvailable())
		{
			jsonArrayRequestSecure.start();
		}
		else
		{
			Toast.makeText(getActivity(), R.string.text_internet_connection_not_available, Toast.LENGTH_SHORT).show();
			infinityScrollLoading = false;
		}
	}
	
	/**
	 * Returns an empty string while MojeVentures is still null, that is, before onCreateView has
	 * assigned it.
	 */
	public String getVenturesJSON()
	{
		if(MojeVentures != null)
			return MojeVentures.venturesToJSON();
		else
			return "";
	}

}

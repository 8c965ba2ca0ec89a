/*
 * Shows one page-by-page list of ventures in a ListView, backed by the shared
 * AppShared.TopVentures collection so loaded items outlive the view. onResume either redraws from
 * that cache or fetches the first page, swipe-to-refresh refetches it, and the scroll listener
 * appends later pages through loadMoreVentures. Both loaders post a token-bearing JSON request
 * tagged with TAG and route the result through refreshVentures. refreshVentures sets the
 * end-of-list flag, the footer spinner, item clicks and the empty-state adapter. The
 * infinityScrollLoading flag serialises loads, and onStop cancels everything tagged TAG.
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

public class PodnikyTopFragment extends Fragment
{
	public static final int TAB = 0;
	int mNum;
	/**
	 * Sent as VentureRequestType in every list request and in the params built by onResume.
	 */
	int requestType = 3;
	/**
	 * Busy flag that blocks overlapping page loads. It is set before a request starts and cleared
	 * by its response, its error (except ErrorType 1), the no-network path or onStop, which
	 * cancels the request.
	 */
	boolean infinityScrollLoading = false;
	
	private ListView lView;
	View footerView;
	private PodnikyNoSwipeAdapter venturesAdapter;
	private SwipeRefreshLayout swipeLayout;
	private String requestURL;
	private JSONObject requestParams;
	/**
	 * Resolves to "PodnikyTopFragment"; every request gets this tag so cancelAll(TAG) drops only
	 * this fragment's requests.
	 */
	public final String TAG = this.getClass().getSimpleName();
	
	/**
	 * Same object as AppShared.TopVentures once onCreateView runs; items, LAST_REFRESH and
	 * loadingReachedEnd live there, not in the fragment.
	 */
	Ventures TopVentures;
	
	
	/**
	 * Constructor
	 */
	public PodnikyTopFragment() {			
	}
	
	
	/** Create a new instance of PodnikyTopFragment, providing "num" as an argument. 
	 */
	static PodnikyTopFragment newInstance(int num) {
	           
		PodnikyTopFragment f = new PodnikyTopFragment();
	
	    // Supply num input as an argument.
	    Bundle args = new Bundle();
	    args.putInt("num", num);
	    f.setArguments(args);
	
	    return f;
	}
	
	  /**
	   * Fragment view initialization.
	   */
	  @Override
	  public View onCreateView(LayoutInflater inflater, 	ViewGroup container,Bundle savedInstanceState) 
	  	{
		    View rootView = inflater.inflate(R.layout.podniky_noswipe_fragment, container, false);
		    
		    // Falls back to 1 when the fragment was built without arguments rather than through
		    // newInstance.
		    mNum = getArguments() != null ? getArguments().getInt("num") : 1;	    
		    
		    //SWIPE REFRESH 
		    swipeLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);

	        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
		        @Override
		        public void onRefresh() {
		        	
		    		// Any in-flight page load is cancelled before the reload from index 0, so a
		    		// late append cannot land on top of the fresh first page. Offline, only the
		    		// spinner is stopped.
		    		if (((AppShared) getActivity().getApplicationContext()).isNetworkAvailable()) {
		    			AppShared.mRequestQueue.cancelAll(TAG);
		    			loadVentures(0, TopVentures.itemsPerLoading, requestType);
		    		}
		    		else{
		    			swipeLayout.setRefreshing(false);
		    		}				
		        }
		    });
	        
	        //Fill initial Ventures
	        TopVentures = AppShared.TopVentures;
	        
	        //Create adapter and fill It
	        venturesAdapter = new PodnikyNoSwipeAdapter(getActivity(), TopVentures.getVentures());

	    	//initialization of listview
	        lView = (ListView) rootView.findViewById(R.id.podnikyNoSwipeListView);    	
	        lView.setAdapter(venturesAdapter);
	        registerForContextMenu(lView);
	        lView.setDivider(null);
	
	        	
	        footerView = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
	        	      .inflate(R.layout.loadingfooterlistview, null, false);
	        
	        // The footer is the loading row under the list; passing false makes it unselectable,
	        // and refreshVentures hides it once the end is reached.
	        lView.addFooterView(footerView, null, false);
	        footerView.setVisibility(View.VISIBLE);
	        
	        
	        lView.setOnScrollListener(new InfiniteScrollListener(1){

				@Override
				public void loadMore(int page, int totalItemsCount) {
					if (AppShared.SHOW_LOG) Log.d("Loading more VENTURES","Reached");
					// Skips the request while another load is running or the last page has already
					// arrived, so repeated scroll events near the bottom send at most one request.
					if (!infinityScrollLoading && !TopVentures.loadingReachedEnd) {
						
						// An empty list is filled by onResume or refresh, not by scrolling, so no
						// append is sent from index 0.
						if (!TopVentures.isEmpty())
								loadMoreVentures(TopVentures.getCount(), TopVentures.itemsPerLoading, requestType);	
					}
				}
	
	        }
	        );
	
	        return rootView;
	  }
	  
	  @Override
	  public void onStop() {
		  super.onStop();

		  // Cancelled Volley requests deliver no callback, so the busy flag is cleared here or the
		  // next load would be blocked forever.
		  AppShared.mRequestQueue.cancelAll(TAG);
		  infinityScrollLoading = false;
	  }

	  @Override
	  public void onResume() {
		  super.onResume();
		  
		  // No items or no recorded fetch time means there is nothing to redraw, so the first page
		  // is requested.
		  if (TopVentures.getCount() == 0 || TopVentures.LAST_REFRESH == null){
			  		//GET ALL News by refreshing	
					loadVentures(0, TopVentures.itemsPerLoading, requestType);
					if (AppShared.SHOW_LOG) Log.d("LoadVentures","ALL NEWS JSON is null or empty");
	
				  }
		  
			  else {
				  //Checking if Cache is still fresh.
				  boolean cacheFresh = AppShared.isCacheFresh(TopVentures.LAST_REFRESH);
				  // When isCacheFresh returns true, the list is redrawn from the cached
				  // items without a network call. Otherwise the first page is fetched again.
				  if (cacheFresh){
				  			if (AppShared.SHOW_LOG) Log.d("LoadVentures","Getting ALL news from variable..");
					  		refreshVentures(false, false);
					  		if (AppShared.SHOW_LOG) Log.d("refreshVentures","OnResume");
					  }
				  
				  else{
					  		loadVentures(0, TopVentures.itemsPerLoading, requestType);
					  		if (AppShared.SHOW_LOG) Log.d("LoadVentures","Getting ALL news by refresh..");
					  }
			  }	
		  
		  // Built on every resume and handed out by the getters below; unlike the list requests it
		  // carries only VentureRequestType, with no paging fields.
		  requestURL = AppShared.LIST_VENTURES_MAP_SERVICE;
	  	  JSONObject jsonObject = new JSONObject();

	  	  try {
  			jsonObject.accumulate("VentureRequestType", requestType);  		
	  	  } catch (JSONException e) {
	  		e.printStackTrace();
	  	  }
	  	  requestParams = jsonObject;
	  }

	  public String getRequestURL(){
		  return requestURL;
	  }
	  
	  public JSONObject getRequestParams(){
		  return requestParams;
	  }
	  
	/**
	 * clear recomputes the end flag from the item count; refreshed also drops cached images and
	 * installs a new scroll listener. loadVentures passes (true, true); loadMoreVentures and the
	 * cached onResume path pass (false, false).
	 */
	private void refreshVentures(boolean clear, boolean refreshed) {
		
		if (clear){
			// Example: with itemsPerLoading 20, a first page of 12 sets loadingReachedEnd and the
			// footer is hidden below; exactly 20 leaves it false so scrolling can ask for more.
			if (TopVentures.getCount() < TopVentures.itemsPerLoading) TopVentures.loadingReachedEnd = true;
			else TopVentures.loadingReachedEnd = false;
		}
		
		if (refreshed){
			
			venturesAdapter.clearImageCasche();
			venturesAdapter.notifyDataSetChanged();
			
			// Replaces the listener set in onCreateView with an identical one, so after a full
			// reload scrolling starts from a new listener instance.
			lView.setOnScrollListener(new InfiniteScrollListener(1){

				@Override
				public void loadMore(int page, int totalItemsCount) {
					if (AppShared.SHOW_LOG) Log.d("Loading more VENTURES","Reached in Refresh");
					if (!infinityScrollLoading && !TopVentures.loadingReachedEnd) {
						
						if (!TopVentures.isEmpty())
								loadMoreVentures(TopVentures.getCount(), TopVentures.itemsPerLoading, requestType);	
					}
				}
	
	        }
	        );
		}
		
		if (TopVentures.loadingReachedEnd){
				footerView.setVisibility(View.GONE);
		}else{
			  if (isAdded() && footerView.getVisibility() != View.VISIBLE)
				  	footerView.setVisibility(View.VISIBLE);
		  }
		
		// When the empty-state adapter is showing and items now exist, the ventures adapter is put
		// back; the isEmpty check comes first so getItem(0) is only read when there is data.
		if (!TopVentures.isEmpty() && lView.getAdapter().getItem(0) instanceof ListViewItemEmpty){
			lView.setAdapter(venturesAdapter);
		}
		
		// venturesAdapter is set in onCreateView, so this branch only matters if refreshVentures
		// runs before that.
		if (venturesAdapter == null){
	    	//Create adapter and fill It
        	venturesAdapter = new PodnikyNoSwipeAdapter(getActivity(), TopVentures.getVentures());    	
        	venturesAdapter.notifyDataSetChanged();
		}else{
			venturesAdapter.notifyDataSetChanged();
		}
    	
        // Each pass replaces the previous listener, so one listener remains; with zero items none
        // is set here.
        for (int i=0; i < TopVentures.getCount(); i++){
        	lView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> a, View v, int position, long id) 
        		  {
		        	  Intent intent = new Intent(getActivity(),PodnikyDetailActivity.class);
		        	  //nastavenie globalnej premennej na podnik
		        	  AppShared.ventureId = TopVentures.getVentureIdAtIndex(position);
		        	  intent.putExtra("VentureJSON", TopVentures.getVentureJSONAtIndex(position));	    
		        	  intent.putExtra("VentureId", TopVentures.getVentureIdAtIndex(position));
		        	  if (AppShared.SHOW_LOG) Log.d("VentureJSON",TopVentures.getVentureJSONAtIndex(position));	    
		        	  startActivity(intent);
        		  }
        	});
        }
    	
		if (AppShared.SHOW_LOG) Log.d("TopVentures.isEmpty", String.valueOf(TopVentures.isEmpty()));
		
		//IF EMPTY => do the empty response.
		if (TopVentures.isEmpty()){
			
			if (AppShared.SHOW_LOG) Log.d("Skocilo","ano");
			
			  // getActivity and getResources need an attached fragment, so the empty row is built
			  // only while added.
			  if (isAdded()){			  			  			
				  ListViewItemEmptyAdapter adapter = new ListViewItemEmptyAdapter(getActivity(),AppShared.TopVentures.getEmpty(getResources()));	
				  lView.setAdapter(adapter);
				  footerView.setVisibility(View.GONE);
			  
				  // A do-nothing listener replaces the detail launcher, so tapping the empty-state
				  // row opens nothing.
				  lView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					  	public void onItemClick(AdapterView<?> a, View v, int position, long id) {
							
					  }});
				  
				  }
			
		}
		
		// Stops the spinner on every path, including the cached redraw from onResume.
		swipeLayout.setRefreshing(false);
		
	}
	
	/**
	 * Fetches the first page and replaces the list. An empty response empties the list, which then
	 * shows the empty-state row.
	 */
	public void loadVentures(int firstItemIndex, int itemsCount, int ventureRequestType){		
		
		infinityScrollLoading = true;
		
		JSONObject jsonObject = new JSONObject();
		
		try {
			jsonObject.put("FirstItemIndex", firstItemIndex);
			jsonObject.put("ItemsCount", itemsCount);
			jsonObject.put("VentureRequestType", ventureRequestType); 

		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		
		JsonArrayRequestSecure jsonArrayRequestSecure = new JsonArrayRequestSecure(Request.Method.POST, 
				AppShared.LIST_VENTURES_SERVICE, 
				jsonObject,
				AppShared.token,
				new Response.Listener<JSONArray>() {
					@Override
					public void onResponse(JSONArray response) {

							if (AppShared.SHOW_LOG) Log.d("ventures response", response.toString());
			        		// This timestamp is what onResume passes to AppShared.isCacheFresh to
			        		// decide between redraw and refetch.
			        		TopVentures.LAST_REFRESH = new Date();
			        		TopVentures.clearAndFillVenturesFromJSON(response);					
					  
						refreshVentures(true, true);
						if (AppShared.SHOW_LOG)	Log.d("refreshVentures","loadVentures");
						
						infinityScrollLoading = false;
						swipeLayout.setRefreshing(false);
				    }
				},
				new Response.ErrorListener() {					
					@Override
					public void onErrorResponse(VolleyError error) {
						
						// Stays -1 when the error has no network response or its body lacks
						// ErrorType; the exception is swallowed and the flag and spinner are
						// reset.
						int errorType = -1;
						try	{
							JSONObject jsonErr = new JSONObject(new String (error.networkResponse.data));
							errorType = jsonErr.getInt("ErrorType");	
							if (AppShared.SHOW_LOG) Log.d("RequestError",new String(error.networkResponse.data));					
						}catch(Exception e) {
							e.printStackTrace();
						}
						// With ErrorType 1 the flag and spinner are left as they are; only
						// swipe-to-refresh, whose listener ignores the flag, or onStop clears
						// them.
						if (errorType != 1) {	
							infinityScrollLoading = false;
							swipeLayout.setRefreshing(false);
						}
					}					
				}, AppShared.mRequestQueue);
				jsonArrayRequestSecure.setTag(TAG);
				// The cast requires the host to be PodnikyNoSwipeActivity. Offline, the request is
				// built but never started, so the flag must be cleared here.
				if (((PodnikyNoSwipeActivity) getActivity()).isNetworkAvailable())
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
 * Appends the next page. The caller passes the current count as firstItemIndex: with 40 items and
 * itemsPerLoading 20, it sends FirstItemIndex 40 and ItemsCount 20. A short or empty page marks
 * the end, and the swipe spinner is never touched.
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
		
		JsonArrayRequestSecure jsonArrayRequestSecure = new JsonArrayRequestSecure(Request.Method.POST, 
				AppShared.LIST_VENTURES_SERVICE, 
				jsonObject,
				AppShared.token,
				new Response.Listener<JSONArray>() {
					@Override
					public void onResponse(JSONArray response) {

							// Items are added after the existing ones; the end flag is not
							// recomputed here because refreshVentures runs with clear false.
							TopVentures.append(response);				
							refreshVentures(false, false);
							if (AppShared.SHOW_LOG)	Log.d("refreshVentures","loadMoreVentures");
						
						// The swipe spinner is not touched here.
						infinityScrollLoading = false;
				    }
				},
				new Response.ErrorListener() {					
					@Override
					public void onErrorResponse(VolleyError error) {
						
						int errorType = -1;
						try	{
							JSONObject jsonErr = new JSONObject(new String (error.networkResponse.data));
							errorType = jsonErr.getInt("ErrorType");	
							if (AppShared.SHOW_LOG) Log.d("RequestError",new String(error.networkResponse.data));					
						}catch(Exception e) {
							e.printStackTrace();
						}
						// Same rule as the first-page error handler: ErrorType 1 keeps further
						// scroll loads blocked.
						if (errorType != 1) {	
							infinityScrollLoading = false;
						}
					}					
				}, AppShared.mRequestQueue);
				jsonArrayRequestSecure.setTag(TAG);
				if (((PodnikyNoSwipeActivity) getActivity()).isNetworkAvailable())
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
 * Returns an empty string instead of null when no collection is attached yet.
 */
public String getVenturesJSON(){
	
	if (TopVentures != null)
		return TopVentures.venturesToJSON();
	else
		return "";
}

}

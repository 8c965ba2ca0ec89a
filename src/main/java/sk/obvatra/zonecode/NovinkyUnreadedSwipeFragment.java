/*
 * Shows a paged, pull-to-refresh list of news held in the application-wide AppShared.NEWS_UNREADED
 * store. onResume either redraws the cached list or fetches the first page through loadNews, and a
 * swipe refresh does the same fetch. Scrolling near the end calls loadMoreNews with the current
 * item count as the start offset. Both methods POST Start, Count and NewsRequestType to
 * AppShared.NOVINKY_WEB_SERVICE, and their success handlers call refreshNews, which updates the
 * footer, adapter and click handling. The shared infinityScrollLoading flag keeps page loads from
 * overlapping, and requests carry TAG so onStop and a refresh can cancel them.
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
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NovinkyUnreadedSwipeFragment extends Fragment {
	
	public static final int TAB = 0;
	
	private ListViewItemAdapter newsAdapter;
	/**
	 * Points at the static AppShared.NEWS_UNREADED object, so loaded items, LAST_REFRESH and
	 * loadingReachedEnd outlive this fragment and are used again when it is recreated.
	 */
	News news;
    private ListView lView;
    private SwipeRefreshLayout swipeLayout;
    
    /**
     * Sent as NewsRequestType with every request from this fragment, for both first-page and
     * further-page loads.
     */
    int requestType = 1;
    
    /**
     * True while a page request is in flight or pending; both scroll listeners check it so that a
     * second page load is not started before the first one answers.
     */
    boolean infinityScrollLoading = false;
    
    /**
     * Tag put on every Volley request built here, so cancelAll(TAG) removes only this fragment's
     * requests from the shared queue.
     */
    public final String TAG = getClass().getSimpleName();
    int mNum;

    View footerView;

	/**
	 * The number is stored in the fragment arguments so it survives recreation; onCreateView reads
	 * it back into mNum, or uses 1 when there are no arguments.
	 */
	static NovinkyUnreadedSwipeFragment newInstance(int num) {
        NovinkyUnreadedSwipeFragment f = new NovinkyUnreadedSwipeFragment();

        Bundle args = new Bundle();
        args.putInt("num", num);
        f.setArguments(args);

        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.podniky_noswipe_fragment, container, false);
        
        mNum = getArguments() != null ? getArguments().getInt("num") : 1;
        
        swipeLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			
			@Override
			public void onRefresh() {
				
				// Without a network no request is made, so the spinner is stopped here; otherwise
				// only the response or error handler would stop it.
				if(((AppShared) getActivity().getApplicationContext()).isNetworkAvailable()) {
					// Drops pending page requests so an older "load more" answer cannot be
					// appended after the list has been replaced by the refreshed first page.
					AppShared.mRequestQueue.cancelAll(TAG);
					
					loadNews(0, news.itemsPerLoading, requestType);
				} else {
					swipeLayout.setRefreshing(false);
				}
				
			}
		});
        
        news = AppShared.NEWS_UNREADED;
        newsAdapter = new ListViewItemAdapter(getActivity(), news.getAllNews());
        
		lView = (ListView) rootView.findViewById(R.id.podnikyNoSwipeListView);
		lView.setAdapter(newsAdapter);
	    registerForContextMenu(lView);
	    lView.setDivider(null);
	    
	    LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Loading row shown under the list while more pages may exist; refreshNews hides it once
        // loadingReachedEnd is set.
        footerView = layoutInflater.inflate(R.layout.loadingfooterlistview, null, false);
        lView.addFooterView(footerView);
        footerView.setVisibility(View.VISIBLE);
        
	    lView.setOnScrollListener(new InfiniteScrollListener(1) {
	        @Override
			public void loadMore(int page, int totalItemsCount) {
	        	if(AppShared.SHOW_LOG) {
	        		Log.d("Loading more ALL NEWS", "Reached");
	        	}
	        	
	        	// The next page starts at the current count. For example, with 20 items loaded and
	        	// itemsPerLoading 20, the request is Start 20, Count 20. On an empty list no
	        	// request is sent, but the flag is still set, so further pages wait until a
	        	// loadNews answer clears it.
	        	if(!infinityScrollLoading && !news.loadingReachedEnd) {
	        		if(!news.isEmpty())
	        			loadMoreNews(news.getCount(), news.itemsPerLoading, requestType);
	        		infinityScrollLoading = true;
	        	}
	        }
	    });
	    
	    return rootView;
    }
    

    @Override
	public void onStop() {
		// Cancel Request Queue
		super.onStop();
		// Cancelling here stops queued callbacks from updating views and the shared store after
		// the fragment is no longer visible.
		AppShared.mRequestQueue.cancelAll(TAG);
	}
    
    @Override
    public void onResume() {
    	super.onResume();
    	// A cached list with a timestamp is redrawn from memory when isCacheFresh returns
    	// true; otherwise the first page is fetched again.
    	if(news.getCount()!=0 && news.LAST_REFRESH!=null) {
			if(AppShared.isCacheFresh(news.LAST_REFRESH)){
				// Load news from variable
				refreshNews(false, false);
				if(AppShared.SHOW_LOG) {
					Log.d("LoadVentures", "Getting ALL news from variable..");
				}
			} else {
				// Load news from URL
				loadNews(0, news.itemsPerLoading, requestType);
				if(AppShared.SHOW_LOG) {
					Log.d("LoadVentures", "Getting ALL news by refresh..");
				}
			}
		} else {
			// Load news from URL
			loadNews(0, news.itemsPerLoading, requestType);
			if(AppShared.SHOW_LOG) {
				Log.d("LoadVentures", "ALL NEWS JSON is null or empty");
			}
		}
    }
    
    
    /**
     * When clear is set, the end flag is recomputed from the page size. For example, 7 items with
     * itemsPerLoading 10 means the server had no more, so loadingReachedEnd becomes true and the
     * footer is hidden. When refreshed is set, the image cache is dropped and the scroll listener
     * from onCreateView is replaced with a new one.
     */
    private void refreshNews(boolean clear, boolean refreshed) {
		
    	if(clear) {
    		if(news.getCount()<news.itemsPerLoading) {
    			news.loadingReachedEnd = true;
    		} else {
    			news.loadingReachedEnd = false;
    		}
    	}
    	
    	if(refreshed) {
	    	newsAdapter.clearImageCasche();
	    	newsAdapter.notifyDataSetChanged();
			lView.setOnScrollListener(new InfiniteScrollListener(1) {
		        @Override
				public void loadMore(int page, int totalItemsCount) {
		        	if(AppShared.SHOW_LOG) {
		        		Log.d("Loading more News", "Reached in Refresh");
		        	}
		        	
		        	if(!infinityScrollLoading && !news.loadingReachedEnd) {
		        		if(!news.isEmpty())
		        			loadMoreNews(news.getCount(), news.itemsPerLoading, requestType);
		        		infinityScrollLoading = true;
		        	}
		        }
		    });
    	}
	
    	if(news.loadingReachedEnd) {
    		footerView.setVisibility(View.GONE);
    	} else if(isAdded() && lView.getFooterViewsCount()<1) {
			footerView.setVisibility(View.VISIBLE);
    	}
    	
    	// Because a footer was added, getAdapter returns a HeaderViewListAdapter wrapper. If the
    	// empty-list adapter was swapped in earlier, the news adapter is put back here.
    	if(((HeaderViewListAdapter) lView.getAdapter()).getWrappedAdapter() != newsAdapter) {
    		lView.setAdapter(newsAdapter);
        }
		
		
		
		if(newsAdapter == null){
			newsAdapter = new ListViewItemAdapter(getActivity(), news.getAllNews());
		    newsAdapter.notifyDataSetChanged();
		} else {
			newsAdapter.notifyDataSetChanged();
		}
	    
		// A tap opens NovinkaDetailActivity with the whole list serialized as JSON and the tapped
		// position as index. When the list is empty the loop body never runs, so no listener is
		// set by it.
		for(int i = 0; i < news.getCount(); i++) {
			lView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	        	
	            @Override
	            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	            	Intent intent = new Intent(getActivity(), NovinkaDetailActivity.class);
	        		intent.putExtra("NewsJSON", news.newsToJSON());
	        		intent.putExtra("NovinkaId", position);
	        		intent.putExtra("LoadNews", false);
	        		if(AppShared.SHOW_LOG)
	        			Log.d("NewsJSON", news.newsToJSON());
	        		startActivity(intent);
	            }
	        });
		}
		
		// An empty store is replaced by a placeholder adapter from news.getEmpty. The footer is
		// hidden, and a do-nothing listener overrides the detail-opening one so taps on the
		// placeholder are ignored.
		if(news.isEmpty() && isAdded()) {
			ListViewItemEmptyAdapter adapter = new ListViewItemEmptyAdapter(getActivity(), news.getEmpty(getResources()));
			lView.setAdapter(adapter);
			// NO default OnClickListener
			footerView.setVisibility(View.GONE);
			
			lView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	        	
	            @Override
	            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	            	
	            }
	        });
			adapter.notifyDataSetChanged();
		}
		
		swipeLayout.setRefreshing(false);
	}
    
	/**
	 * Loads the first page. A non-empty answer replaces the stored items and stamps LAST_REFRESH.
	 * An empty answer keeps the old items and timestamp, but still runs refreshNews(true, true),
	 * so the end flag is recomputed from the old count.
	 */
	private void loadNews(int start, int count, int requestType) {
		
		infinityScrollLoading = true;
		
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.accumulate("Start", start);
			jsonObject.accumulate("Count", count);
			jsonObject.accumulate("NewsRequestType", requestType);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		JsonArrayRequestSecure jsonArrayRequestSecure =  new JsonArrayRequestSecure(
				   Request.Method.POST, 
				   AppShared.NOVINKY_WEB_SERVICE,
				   jsonObject,
				   AppShared.token,
				   new Response.Listener<JSONArray>() {
				    @Override
				    public void onResponse(JSONArray response) {
				    	// Loading news was successfull
				    	
				    	if(response.length()>0) {
				    		news.LAST_REFRESH = new Date();
				    		// Parse news
				    		news.clearAndFillNewsFromJSON(response.toString());
				    	}
				    	
				    	refreshNews(true, true);
				    	infinityScrollLoading = false;
						
				    	swipeLayout.setRefreshing(false);
				    }
				},
				new Response.ErrorListener() {
				    @Override
				    public void onErrorResponse(VolleyError error) {
				      // There was error while loading the news
				    	swipeLayout.setRefreshing(false);
				    	infinityScrollLoading = false;
				    	
				    	int errorType = -1;
				    	try {
							// When there was no HTTP response, such as after a timeout or with no
							// connection, networkResponse is null; the resulting exception is
							// caught here, as is a body that is not JSON.
							errorType = new JSONObject(new String(error.networkResponse.data)).getInt("ErrorType");
							if(AppShared.SHOW_LOG)
								Log.d("RequestError", new String(error.networkResponse.data));
						} catch (Exception e) {
							e.printStackTrace();
						}
				    }
				},
				AppShared.mRequestQueue);
		jsonArrayRequestSecure.setTag(TAG);
		
		// The request is started only when the host activity reports a network. The cast requires
		// the fragment to be hosted by NovinkySwipeActivity.
		if(((NovinkySwipeActivity)getActivity()).isNetworkAvailable()) {
			jsonArrayRequestSecure.start();
		} else {
			Toast.makeText(getActivity(), R.string.text_internet_connection_not_available, Toast.LENGTH_SHORT).show();
			swipeLayout.setRefreshing(false);
			infinityScrollLoading = false;
		}
	}
	
	/**
	 * Loads a further page and appends it. An empty answer marks the end so the footer disappears
	 * and the scroll listeners stop requesting.
	 */
	private void loadMoreNews(int start, int count, int requestType) {
		
		infinityScrollLoading = true;
		
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.accumulate("Start", start);
			jsonObject.accumulate("Count", count);
			jsonObject.accumulate("NewsRequestType", requestType);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		JsonArrayRequestSecure jsonArrayRequestSecure =  new JsonArrayRequestSecure(
				   Request.Method.POST, 
				   AppShared.NOVINKY_WEB_SERVICE,
				   jsonObject,
				   AppShared.token,
				   new Response.Listener<JSONArray>() {
				    @Override
				    public void onResponse(JSONArray response) {
				    	// Loading news was successfull
				    	if(response.length() > 0) {
				    		news.append(response.toString());
				    		// refreshNews(false, false) leaves loadingReachedEnd unchanged, so on
				    		// this path the end is found only through an empty page.
				    		refreshNews(false, false);
				    	} else {
				    		// Reached end of data
				    		news.loadingReachedEnd = true;
				    		refreshNews(false, false);
				    	}
				    	
				    	infinityScrollLoading = false;
				    }
				},
				new Response.ErrorListener() {
				    @Override
				    public void onErrorResponse(VolleyError error) {
				      // There was error while loading the news
				      infinityScrollLoading = false;
				      
				      int errorType = -1;
				      try {
						errorType = new JSONObject(new String(error.networkResponse.data)).getInt("ErrorType");
						if(AppShared.SHOW_LOG)
							Log.d("RequestError", new String(error.networkResponse.data));
					} catch (Exception e) {
						e.printStackTrace();
					}
				    }
				},
				AppShared.mRequestQueue);
		jsonArrayRequestSecure.setTag(TAG);
		
		if(((NovinkySwipeActivity)getActivity()).isNetworkAvailable()) {
			jsonArrayRequestSecure.start();
		} else {
			Toast.makeText(getActivity(), R.string.text_internet_connection_not_available, Toast.LENGTH_SHORT).show();
			infinityScrollLoading = true;
		}
	}
    
}

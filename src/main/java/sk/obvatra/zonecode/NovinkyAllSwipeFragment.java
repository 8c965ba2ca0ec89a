/*
 * Shows a scrolling list of news items held in the shared AppShared.NEWS_ALL object, fetched from
 * a web service by POSTing Start, Count and NewsRequestType. onResume either redraws the cached
 * items or loads the first page; a pull-to-refresh also reloads the first page, and an infinite
 * scroll listener appends further pages through loadMoreNews. Each response is passed to
 * refreshNews, which sets the end-of-list flag, footer, adapter, click handlers and empty
 * placeholder. The infinityScrollLoading flag stops page loads from overlapping. Requests are
 * tagged with TAG, so onStop and the swipe refresh can cancel them.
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

public class NovinkyAllSwipeFragment extends Fragment{

	public static final int TAB = 0;
	/**
	 * Read in onCreateView from the "num" argument; it is 1 when the fragment has no arguments.
	 */
	int mNum;
	/**
	 * Refers to AppShared.NEWS_ALL, so changes made here act on that shared object.
	 */
	News news;
	private ListViewItemAdapter newsAdapter;
	private ListView lView;
	private SwipeRefreshLayout swipeLayout;
	View footerView;
	/**
	 * Sent as NewsRequestType in every request this fragment makes.
	 */
	int requestType = 0;
	/**
	 * True while a page request is in flight; both scroll listeners skip loading while it is set.
	 */
	boolean infinityScrollLoading = false;
	/**
	 * Used as the Volley request tag, so cancelAll(TAG) drops only this fragment's requests.
	 */
	public final String TAG = this.getClass().getSimpleName();


	/**
	 * Putting num in the arguments bundle lets the framework restore it when the fragment is
	 * recreated.
	 */
	static NovinkyAllSwipeFragment newInstance(int num) {
		NovinkyAllSwipeFragment f = new NovinkyAllSwipeFragment();

		Bundle args = new Bundle();
		args.putInt("num", num);
		f.setArguments(args);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View rootView = inflater.inflate(
				R.layout.podniky_noswipe_fragment, container,
				false);

		mNum = getArguments() != null ? getArguments().getInt("num") : 1;

		swipeLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);

		swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

			@Override
			public void onRefresh() {
				// Drops pending requests first, so a page append still in flight cannot land on
				// the list after it is reloaded.
				AppShared.mRequestQueue.cancelAll(TAG);

				if(((AppShared) getActivity().getApplicationContext()).isNetworkAvailable()){
					loadNews(0, news.itemsPerLoading, requestType);
				} else {					
					// No request is sent without a network, so the spinner has to be stopped here.
					swipeLayout.setRefreshing(false);
				}
			}
		});

		news = AppShared.NEWS_ALL;

		newsAdapter = new ListViewItemAdapter(getActivity(), news.getAllNews());

		lView = (ListView) rootView.findViewById(R.id.podnikyNoSwipeListView);

		lView.setAdapter(newsAdapter);
		registerForContextMenu(lView);
		lView.setDivider(null);				

		LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// The footer is the loading row at the end of the list; it is hidden once
		// news.loadingReachedEnd is set.
		footerView = layoutInflater.inflate(R.layout.loadingfooterlistview, null, false);
		lView.addFooterView(footerView);

		footerView.setVisibility(View.VISIBLE);

		lView.setOnScrollListener(new InfiniteScrollListener(1) {

			@Override
			public void loadMore(int page, int totalItemsCount) {
				if(AppShared.SHOW_LOG)Log.d("Loading more ALL NEWS", "Reached");
				if(news.loadingReachedEnd)
					footerView.setVisibility(View.GONE);

				if(!infinityScrollLoading && !news.loadingReachedEnd){
					if(!news.isEmpty()){
						// The next page starts at the current item count, e.g. with 20 items and
						// itemsPerLoading 20 it requests Start 20, Count 20.
						loadMoreNews(news.getCount(), news.itemsPerLoading, requestType);							
					} 

					// Set even when news is empty, so scrolling cannot trigger loads until
					// loadNews clears the flag in its callbacks.
					infinityScrollLoading = true;
				}					

			}

		});


		return rootView;
	}

	@Override
	public void onPause() {
		super.onPause();

	}

	@Override
	public void onStop() {
		super.onStop();
		//cancel requests
		AppShared.mRequestQueue.cancelAll(TAG);
	}

	@Override
	public void onResume() {
		super.onResume();

		//load news if the news data is empty or has never been refreshed

		if(news.getCount() != 0 && news.LAST_REFRESH != null){

			if(AppShared.isCacheFresh(news.LAST_REFRESH)){
				if(AppShared.SHOW_LOG)Log.d("LoadVentures", "Getting ALL news from variable..");
				refreshNews(false, false);
			} else{
				loadNews(0, news.itemsPerLoading, requestType);
				if(AppShared.SHOW_LOG)Log.d("LoadVentures", "Getting ALL news by refresh..");
			}

		} else {
			loadNews(0, news.itemsPerLoading, requestType);
			if(AppShared.SHOW_LOG)Log.d("LoadVentures", "ALL NEWS JSON is null or empty");

		}

	}

	/**
	 * With clear set, the end flag is recomputed from the count: fewer items than one page (e.g. 7
	 * < 20) means the end is reached. With refreshed set, the image cache is cleared and a new
	 * scroll listener is installed.
	 */
	private void refreshNews(boolean clear, boolean refreshed){
		
		if(clear){
			if(news.getCount() < news.itemsPerLoading){
				news.loadingReachedEnd = true;					
			} else{
				news.loadingReachedEnd = false;
			}
		}
		
		if(refreshed){
			newsAdapter.clearImageCasche();
			newsAdapter.notifyDataSetChanged();
			lView.setOnScrollListener(new InfiniteScrollListener(1) {

				@Override
				public void loadMore(int page, int totalItemsCount) {
					if(AppShared.SHOW_LOG)Log.d("Loading more News", "Reached in Refresh");

					if(!infinityScrollLoading && !news.loadingReachedEnd){				
						if(!news.isEmpty()){ 
							loadMoreNews(news.getCount(), news.itemsPerLoading, requestType);							
						} 

						infinityScrollLoading = true;
					}

				}
			});


		}


		if(news.loadingReachedEnd)
			footerView.setVisibility(View.GONE);
		else if(isAdded() && lView.getFooterViewsCount() < 1){ 
			footerView.setVisibility(View.VISIBLE);
		}

		// Because a footer was added, the list wraps its adapter in a HeaderViewListAdapter; if
		// the empty placeholder adapter was set earlier, newsAdapter is restored here.
		if(((HeaderViewListAdapter) lView.getAdapter()).getWrappedAdapter() != newsAdapter){
			lView.setAdapter(newsAdapter);
		}

		if(newsAdapter == null){
			newsAdapter = new ListViewItemAdapter(getActivity(), news.getAllNews());
			newsAdapter.notifyDataSetChanged();
		}else{		

			newsAdapter.notifyDataSetChanged();
		}

		for(int i = 0; i < news.getCount(); i++){

			// A click opens NovinkaDetailActivity with the whole list as JSON and the clicked
			// position as NovinkaId.
			lView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {

					Intent intent = new Intent(getActivity(),NovinkaDetailActivity.class);
					intent.putExtra("NewsJSON", news.newsToJSON());
					intent.putExtra("NovinkaId", position);
					//this prevent of loading news in NovinkySwipe activity
					intent.putExtra("LoadNews", false);
					if(AppShared.SHOW_LOG)Log.d("NewsJSON", news.newsToJSON());
					startActivity(intent);

				}
			});
		}

		// With no items, a placeholder adapter is shown, the footer is hidden and clicks do
		// nothing.
		if(news.isEmpty()){

			ListViewItemEmptyAdapter adapter = new ListViewItemEmptyAdapter(getActivity(), news.getEmpty(getResources()));
			lView.setAdapter(adapter);
			footerView.setVisibility(View.GONE);

			lView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {

					//do nothing
				}

			});

		}

		swipeLayout.setRefreshing(false);

	}

	/**
	 * Loads the first page. A non-empty response replaces the items and stamps LAST_REFRESH. An
	 * empty response keeps the old items, but refreshNews(true, true) still recomputes the end
	 * flag from the current count.
	 */
	private void loadNews(int start, int count, int requestType){

		infinityScrollLoading = true;

		// create request body
		JSONObject jsonObject = new JSONObject();

		try {
			jsonObject.accumulate("Start", start);
			jsonObject.accumulate("Count", count);
			jsonObject.accumulate("NewsRequestType", requestType);

		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Post params to be sent to the server
		JsonArrayRequestSecure jsonArrayRequestSecure = new JsonArrayRequestSecure(Request.Method.POST, AppShared.NOVINKY_WEB_SERVICE, jsonObject, AppShared.token, new Response.Listener<JSONArray>() {
			@Override
			public void onResponse(JSONArray response) {
				if(response.length() > 0){

					news.LAST_REFRESH = new Date();

					news.clearAndFillNewsFromJSON(response.toString());
				} 

				refreshNews(true, true);
				infinityScrollLoading = false;
				swipeLayout.setRefreshing(false);
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				swipeLayout.setRefreshing(false);
				infinityScrollLoading = false;

				int errorType = -1;

				try{
					// The error body is parsed as JSON for ErrorType; a missing network response
					// or a body that is not JSON ends up in the catch, and errorType stays -1.
					errorType  = new JSONObject(new String(error.networkResponse.data)).getInt("ErrorType");

					if(AppShared.SHOW_LOG)Log.d("RequestError", new String(error.networkResponse.data));

				} catch (Exception e){

					e.printStackTrace();
				}
			}

		}, AppShared.mRequestQueue);

		// set tag
		jsonArrayRequestSecure.setTag(TAG);

		// if network isnt available no need to send the request									
		if(((NovinkySwipeActivity) getActivity()).isNetworkAvailable()){					
			// send request to the server
			jsonArrayRequestSecure.start();
		} else {
			// show message if connection not available
			Toast.makeText(getActivity(), R.string.text_internet_connection_not_available, Toast.LENGTH_SHORT).show();

			swipeLayout.setRefreshing(false);
			infinityScrollLoading = false;
		}

	}

	/**
	 * Fetches the page after the current items and appends it; an empty response marks the end of
	 * the list, so the footer disappears.
	 */
	private void loadMoreNews(int start, int count, int requestType){

		infinityScrollLoading = true;

		// create request body
		JSONObject jsonObject = new JSONObject();

		try {
			jsonObject.accumulate("Start", start);
			jsonObject.accumulate("Count", count);
			jsonObject.accumulate("NewsRequestType", requestType);

		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Post params to be sent to the server
		JsonArrayRequestSecure jsonArrayRequestSecure = new JsonArrayRequestSecure(Request.Method.POST, AppShared.NOVINKY_WEB_SERVICE, jsonObject, AppShared.token, new Response.Listener<JSONArray>() {
			@Override
			public void onResponse(JSONArray response) {
				if(response.length() > 0){
					news.append(response.toString());					

					// Passing false leaves the end flag as it is, so appending a page never resets
					// it.
					refreshNews(false, false);
				} else {
					news.loadingReachedEnd = true;
					
					refreshNews(false, false);
				}

				infinityScrollLoading = false;
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				infinityScrollLoading = false;

				int errorType = -1;

				try{
					errorType  = new JSONObject(new String(error.networkResponse.data)).getInt("ErrorType");

					if(AppShared.SHOW_LOG)Log.d("RequestError", new String(error.networkResponse.data));

				} catch (Exception e){

					e.printStackTrace();
				}
			}

		}, AppShared.mRequestQueue);

		// set tag
		jsonArrayRequestSecure.setTag(TAG);

		// if network isnt available no need to send the request									
		if(((NovinkySwipeActivity) getActivity()).isNetworkAvailable()){					
			// send request to the server
			jsonArrayRequestSecure.start();
		} else {
			// show message if connection not available
			Toast.makeText(getActivity(), R.string.text_internet_connection_not_available, Toast.LENGTH_SHORT).show();

			infinityScrollLoading = true;
		}

	}

}

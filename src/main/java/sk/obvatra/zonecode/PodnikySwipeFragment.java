/*
 * Shows one tab of a venture list, chosen by the "num" argument, which picks a request type and
 * one of AppShared's Ventures collections. The ListView draws from list, which holds the
 * collection's items plus Integer marker codes appended on failure or empty results. Scrolling
 * near the end calls loadVentures for the next page until the adapter reports the end, and
 * pull-to-refresh empties everything and resets that flag. Each response replaces or extends the
 * shared collection and rebuilds list from it.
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

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PodnikySwipeFragment extends Fragment{

	PodnikyAdapter adapter;
	int mNum;
	private ListView listView;
	private SwipeRefreshLayout swipeLayout;
	Ventures ventures;
	/**
	 * Sent as VentureRequestType; onCreateView sets it from the tab index, where tab 0 maps to
	 * type 1 and tab 1 to type 0.
	 */
	int requestType = 0;
	/**
	 * Mixed content: PodnikyNoSwipeItem entries copied from ventures, followed by an Integer code
	 * 1, 2 or 3 from the error, no-network or empty-result paths.
	 */
	ArrayList<Object> list = new ArrayList<Object>();
	int itemsPerLoading = AppShared.ItemsPerLoading;

	JSONObject requestParams;
	String requestURL;

	private String TAG = this.getClass().getSimpleName();

	/**
	 * Create a new instance of this fragment, providing "num" as an
	 * argument.
	 */
	static PodnikySwipeFragment newInstance(int num) {
		PodnikySwipeFragment f = new PodnikySwipeFragment();

		// Supply num input as an argument.
		Bundle args = new Bundle();
		args.putInt("num", num);
		f.setArguments(args);

		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.podniky_swipe_fragment, container, false);

		mNum = getArguments() != null ? getArguments().getInt("num") : 0;
		// Suffixing the tab number gives each tab its own request tag, such as the class name plus
		// "2".
		TAG = TAG + String.valueOf(mNum);

		if (AppShared.SHOW_LOG) {
			Log.d("showing tab", "number " + String.valueOf(mNum));
		}
		// Only indexes 0 to 4 pick a collection; any other value leaves ventures null.
		if (mNum == 0) {
			requestType = 1;
			ventures = AppShared.OdporucaneVentures;
		} else if (mNum == 1) {
			requestType = 0;
			ventures = AppShared.MojeVentures;
		} else if (mNum == 2) {
			requestType = 2;
			ventures = AppShared.NajnovsieVentures;
		} else if (mNum == 3) {
			requestType = 3;
			ventures = AppShared.TopVentures;
		} else if (mNum == 4) {
			requestType = 4;
			ventures = AppShared.AllVentures;
		}

		listView = (ListView) rootView.findViewById(R.id.listView);
		swipeLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe);

		listView.setOnScrollListener(new EndlessScrollListener(1) {

			@Override
			public boolean onLoadMore(int page, int totalItemsCount) {
				// Triggered only when new data needs to be appended to the
				// list
				if (adapter.ReachedEnd() == false) {

					// totalItemsCount includes the adapter's loading row, so 20 loaded items
					// request the next page from index 20, and an empty list from index 0.
					loadVentures(totalItemsCount - 1, itemsPerLoading, requestType);
					return true; // ONLY if more data is actually being loaded;
									// false otherwise.
				} else {
					return false;
				}
			}
		});

		swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

			@Override
			public void onRefresh() {
				// Clears the shared collection too, so other users of the same AppShared instance
				// see it empty; this starts no request itself.
				list.clear();
				ventures.clear();
				adapter.setReachedEnd(false);

				adapter.notifyDataSetChanged();
				swipeLayout.setRefreshing(false);
			}
		});

		list.clear();
		// Starts from whatever the shared collection already holds, so a recreated view shows
		// earlier pages without reloading them.
		addVenturesIntoList(ventures.getVentures(), list);

		adapter = new PodnikyAdapter(getActivity(), list);

		listView.setAdapter(adapter);
		adapter.notifyDataSetChanged();

		// Each pass replaces the previous listener, leaving one that maps position to the same
		// index in ventures, and none is set when the collection is empty.
		for (int i = 0; i < ventures.getCount(); i++) {
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {

					final Intent intent = new Intent(getActivity(), PodnikyDetailActivity.class);

					intent.putExtra("VentureJSON", ventures.getVentureJSONAtIndex(position));
					intent.putExtra("VentureId", ventures.getVentureIdAtIndex(position));

					if (AppShared.SHOW_LOG) {
					Log.d("VentureJSON", ventures.getVentureJSONAtIndex(position)); }

					startActivity(intent);

				}
			});

		}

		return rootView;

	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	private static void addVenturesIntoList(List<PodnikyNoSwipeItem> inputList, List<Object> outputList) {
		for (PodnikyNoSwipeItem noSwipeItem : inputList) {
			outputList.add(noSwipeItem);
		}
	}

	public void loadVentures(final int firstItemIndex, final int itemsCount, final int ventureRequestType) {
		JSONObject jsonObject = new JSONObject();

		try {

			jsonObject.put("FirstItemIndex", firstItemIndex);
			jsonObject.put("ItemsCount", itemsCount);
			jsonObject.put("VentureRequestType", ventureRequestType);

		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		
		
		JsonArrayRequestSecure jsonArrayRequestSecure = new JsonArrayRequestSecure(Request.Method.POST, AppShared.LIST_VENTURES_SERVICE, jsonObject, AppShared.token,
				new Response.Listener<JSONArray>() {

					@Override
					public void onResponse(JSONArray response) {
						if (AppShared.SHOW_LOG) {
						Log.d("response", response.toString()); }
						// A response arriving after the fragment is detached is dropped before it
						// touches views or getActivity.
						if (!isAdded()) {
							return;
						}

						if (response.length() > 0) {
							// A short page means the server has no more; with 20 per load, a reply
							// of 7 items marks the end.
							if (response.length() < itemsCount) {
								adapter.setReachedEnd(true);
							}
							ventures.LAST_REFRESH = new Date();
							// Index 0 means a first load or a reload after refresh, so the
							// collection is replaced; later pages are appended.
							if (firstItemIndex == 0) {
								ventures.clearAndFillVenturesFromJSON(response);
							} else {
								ventures.append(response);
							}

							// Rebuilding list from ventures also drops any marker codes added
							// earlier.
							list.clear();
							addVenturesIntoList(ventures.getVentures(), list);
							
							for (int i = 0; i < ventures.getCount(); i++) {
								listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

									@Override
									public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {

										final Intent intent = new Intent(getActivity(), PodnikyDetailActivity.class);
										intent.putExtra("VentureJSON", ventures.getVentureJSONAtIndex(position));
										intent.putExtra("VentureId", ventures.getVentureIdAtIndex(position));
										if (AppShared.SHOW_LOG) {
										Log.d("VentureJSON", ventures.getVentureJSONAtIndex(position)); }
										startActivity(intent);

									}
								});

							}

						} else {
							// Code 3 is added only when nothing is loaded at all; an empty later
							// page just marks the end.
							if (ventures.isEmpty()) {
								list.add(Integer.valueOf(3));

								adapter.setReachedEnd(true);
							} else {
								adapter.setReachedEnd(true);
							}

						}
						adapter.notifyDataSetChanged();
					}

				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						// Handle error
						int errorType = -1;
						try {
							JSONObject jsonobject = new JSONObject(new String(error.networkResponse.data));
							errorType = jsonobject.getInt("ErrorType");
							if (AppShared.SHOW_LOG) {
							Log.d("RequestError", new String(error.networkResponse.data)); }
						} catch (Exception ex) {
							ex.printStackTrace();
						}
						// The error code is read only for logging; every failure adds marker 1 and
						// stops further paging until refresh.
						list.add(Integer.valueOf(1));
						adapter.setReachedEnd(true);
						adapter.notifyDataSetChanged();
					}
				}, AppShared.mRequestQueue);
		jsonArrayRequestSecure.setTag(TAG);

		// Requires the hosting activity to be PodnikyActivity; any other host fails this cast.
		if (((PodnikyActivity) getActivity()).isNetworkAvailable()) {
			jsonArrayRequestSecure.start();
		} else {
			// On a first load the list is cleared so marker 2 stands alone; on later pages it
			// follows the items already shown.
			if (firstItemIndex == 0) {
				list.clear();
			}
			list.add(Integer.valueOf(2));
			adapter.setReachedEnd(true);
			adapter.notifyDataSetChanged();
		}

	}

	public String getRequestURL() {

		requestURL = AppShared.LIST_VENTURES_MAP_SERVICE;
		return requestURL;
	}

	/**
	 * Unlike loadVentures, these parameters carry no paging fields, only the tab's request type,
	 * and they are cached in requestParams.
	 */
	public JSONObject getRequestParams() {

		JSONObject jsonObject = new JSONObject();

		try {

			jsonObject.put("VentureRequestType", requestType);

		} catch (JSONException e) {
			e.printStackTrace();
		}

		requestParams = jsonObject;
		return requestParams;
	}

}

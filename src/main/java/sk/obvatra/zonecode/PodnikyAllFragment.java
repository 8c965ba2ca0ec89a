/*
 * Shows a paged list of ventures backed by the shared AppShared.AllVentures object, so the data
 * outlives this fragment. onResume either redraws the cached list or fetches the first page
 * through loadVentures. Swipe-to-refresh does the same fetch, and the scroll listener calls
 * loadMoreVentures to append further pages. Both loaders share the infinityScrollLoading flag and
 * end in refreshVentures, which updates the footer, the end-of-list state, the click handler and
 * the switch to an empty-list row. Every request carries TAG so onStop can cancel it, and onResume
 * also stores a URL and parameters that the two getters hand out.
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

/**
 * Subclass of Fragment that displays ventures
 */

public class PodnikyAllFragment extends Fragment {

    /**
     * Sent as VentureRequestType in every list request and in requestParams.
     */
    int requestType = 4;
    private ListView lView;
    private PodnikyNoSwipeAdapter venturesAdapter;
    private SwipeRefreshLayout swipeLayout;
    /**
     * Refers to the shared AppShared.AllVentures, assigned in onCreateView. All loaded items and
     * the end-of-list flag live on that object.
     */
    Ventures AllVentures;
    /**
     * Blocks overlapping page requests. It is set when a load starts. It is cleared on success,
     * when there is no network, on errors other than ErrorType 1, and in onStop, which cancels
     * the request.
     */
    boolean infinityScrollLoading = false;
    public final String TAG = this.getClass().getSimpleName();
    View footerView;
    private String requestURL;
    private JSONObject requestParams;
    /**
     * Fragment number
     */
    int mNum;
    public static final int TAB = 0;


    /**
     * Factory method for this fragment class. Constructs a new fragment for the given page number.
     */
    static PodnikyAllFragment newInstance(int num) {
        PodnikyAllFragment f = new PodnikyAllFragment();
        Bundle args = new Bundle();
        args.putInt("num", num);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.podniky_noswipe_fragment, container, false);
        // Defaults to 1 when the fragment was made without arguments.
        mNum = getArguments() != null ? getArguments().getInt("num") : 1;

        swipeLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Without a connection the spinner is stopped and nothing is sent. Otherwise
                // pending requests with this tag are cancelled first, so an older page cannot
                // arrive after the reload from index 0.
                if (((AppShared) getActivity().getApplicationContext()).isNetworkAvailable()) {
                    AppShared.mRequestQueue.cancelAll(TAG);
                    loadVentures(0, AllVentures.itemsPerLoading,requestType);
                } else {
                    swipeLayout.setRefreshing(false);
                    return;
                }

            }
        });


        AllVentures = AppShared.AllVentures;

        venturesAdapter = new PodnikyNoSwipeAdapter(getActivity(), AllVentures.getVentures());


        lView = (ListView) rootView.findViewById(R.id.podnikyNoSwipeListView);
        lView.setAdapter(venturesAdapter);
        registerForContextMenu(lView);
        lView.setDivider(null);

        footerView =  ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.loadingfooterlistview, null, false);
        // Added as a non-selectable footer that serves as the loading row. refreshVentures hides
        // it once the end is reached.
        lView.addFooterView(footerView, null, false);
        footerView.setVisibility(View.VISIBLE);

        lView.setOnScrollListener(new InfiniteScrollListener(1) {
            @Override
            public void loadMore(int page, int totalItemsCount) {

                if (AppShared.SHOW_LOG)
                    Log.d("Loading more VENTURES", "Reached");

                // Only one page request runs at a time, and none after the end is reached. An empty
                // list sends nothing.
                if (!infinityScrollLoading && !AllVentures.loadingReachedEnd) {

                    if (!AllVentures.isEmpty()) {


                        // The current count is the next FirstItemIndex. With 20 loaded and 20 per
                        // page, the request asks for 20 items starting at index 20.
                        loadMoreVentures(AllVentures.getCount(), AllVentures.itemsPerLoading,requestType);
                    }
                }

            }
        });

        return rootView;
    }


    @Override
    public void onStop() {
        super.onStop();
        // Cancelled requests deliver no callback, so the flag is reset here. Otherwise it would
        // stay set and block every later page load.
        AppShared.mRequestQueue.cancelAll(TAG);
        infinityScrollLoading = false;
    }

    @Override
    public void onResume() {
        super.onResume();

        // If isCacheFresh returns true, the cached list is only redrawn. Otherwise, or
        // when there is no data or refresh time, the first page is fetched again.
        if (AllVentures.getCount() != 0 && AllVentures.LAST_REFRESH != null) {

            if (AppShared.isCacheFresh(AllVentures.LAST_REFRESH)) {

                if (AppShared.SHOW_LOG)
                    Log.d("LoadVentures", "Getting ALL news from variable..");
                refreshVentures(false, false);

                if (AppShared.SHOW_LOG)
                    Log.d("refreshVentures", "OnResume");


            } else {
                loadVentures(0, AllVentures.itemsPerLoading,requestType);

                if (AppShared.SHOW_LOG)
                    Log.d("LoadVentures", "Getting ALL news by refresh..");
            }

        } else {
            loadVentures(0, AllVentures.itemsPerLoading,requestType);

            if (AppShared.SHOW_LOG)
                Log.d("LoadVentures", "ALL NEWS JSON is null or empty");
        }

        // Stored on every resume, whichever branch ran above. requestParams carries only the
        // request type, with no paging fields.
        requestURL = AppShared.LIST_VENTURES_MAP_SERVICE;
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("VentureRequestType", requestType);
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
     * Redraws the list from AllVentures after cached redraws and after each load.
     * itemsCountChanged recomputes the end flag from the count.
     */
    private void refreshVentures(boolean itemsCountChanged, boolean refreshed) {
        if (itemsCountChanged) {
            // After a first page, fewer items than a page means no more exist. With 20 per page
            // and 12 returned, loadingReachedEnd becomes true and the footer is hidden.
            if (AllVentures.getCount() < AllVentures.itemsPerLoading)
                AllVentures.loadingReachedEnd = true;
            else
                AllVentures.loadingReachedEnd = false;
        }

        // After a full reload, the adapter's image cache is cleared and a new scroll listener
        // replaces the old one, with the same guards as the listener set in onCreateView.
        if (refreshed) {

            venturesAdapter.clearImageCasche();
            venturesAdapter.notifyDataSetChanged();
            //refresh infinite scroll

            lView.setOnScrollListener(new InfiniteScrollListener(1) {
                @Override
                public void loadMore(int page, int totalItemsCount) {
                    if (AppShared.SHOW_LOG)
                        Log.d("Loading more VENTURES", "Reached in Refresh");
                    if (!infinityScrollLoading && !AllVentures.loadingReachedEnd) {
                        if (!AllVentures.isEmpty()) {
                            loadMoreVentures(AllVentures.getCount(), AllVentures.itemsPerLoading,requestType);
                        }
                    }

                }
            });
        }
        if (AllVentures.loadingReachedEnd) {

            footerView.setVisibility(View.GONE);
        } else {
            // Shown again only while the fragment is attached to its activity.
            if (isAdded() && footerView.getVisibility() != View.VISIBLE)
                footerView.setVisibility(View.VISIBLE);
        }


        // If the empty-list adapter was installed earlier and data has since arrived, the ventures
        // adapter is put back.
        if (!AllVentures.isEmpty() && lView.getAdapter().getItem(0) instanceof ListViewItemEmpty) {
            lView.setAdapter(venturesAdapter);
        }

        if (venturesAdapter == null) {
            venturesAdapter = new PodnikyNoSwipeAdapter(getActivity(), AllVentures.getVentures());
            venturesAdapter.notifyDataSetChanged();
        } else {
            venturesAdapter.notifyDataSetChanged();
        }



        // A ListView holds one click listener, so the last one set handles clicks. It maps the
        // clicked position to the venture at that index, stores its id in AppShared.ventureId, and
        // passes the id and JSON to the detail screen. The footer is not selectable, so positions
        // match indexes.
        for (int i = 0; i < AllVentures.getCount(); i++) {
            lView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    Intent intent = new Intent(getActivity(), PodnikyDetailActivity.class);
                    AppShared.ventureId = AllVentures.getVentureIdAtIndex(position);
                    intent.putExtra("VentureJSON",  AllVentures.getVentureJSONAtIndex(position));
                    intent.putExtra("VentureId",AllVentures.getVentureIdAtIndex(position));

                    if (AppShared.SHOW_LOG)
                        Log.d("VentureJSON", AllVentures.getVentureJSONAtIndex(position));
                    startActivity(intent);

                }

            });
        }



        if (AppShared.SHOW_LOG)
            Log.d("TopVentures.isEmpty", String.valueOf(AllVentures.isEmpty()));
        // With no items, the list switches to a single placeholder row built from
        // AppShared.TopVentures.getEmpty. The footer is hidden and clicks do nothing. This needs
        // an attached fragment for getActivity and getResources.
        if (AllVentures.isEmpty()) {

            if (AppShared.SHOW_LOG)
                Log.d("Skocilo", "ano");

            if (isAdded()) {
                ListViewItemEmptyAdapter adapter = new ListViewItemEmptyAdapter(getActivity(), AppShared.TopVentures.getEmpty(getResources()));
                lView.setAdapter(adapter);
                footerView.setVisibility(View.GONE);


                lView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    }

                });

            }
        }
        // Always stops the refresh spinner, including after cached redraws from onResume.
        swipeLayout.setRefreshing(false);
    }

    //Load new data from server
    public void loadVentures(int firstItemIndex, int itemsCount, int ventureRequestType) {
        // Set before the request is built, so the scroll listener cannot start a page load while
        // this one runs.
        infinityScrollLoading = true;

        JSONObject jsonObject = new JSONObject();
        try {
            // The paging body holds the start index, the page size and the request type.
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

                        // An empty response empties the list, which then shows the "no items" row.
                            AllVentures.LAST_REFRESH = new Date();// zapise cas posledneho nacitania ALL do premennej
                            AllVentures.clearAndFillVenturesFromJSON(response);

                        // With true, true, the end flag is recomputed from the new count, and the
                        // adapter cache and scroll listener are reset.
                        refreshVentures(true, true);
                        if (AppShared.SHOW_LOG)
                            Log.d("refreshVentures", "loadVentures");
                        infinityScrollLoading = false;
                        swipeLayout.setRefreshing(false);


                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        int errorType = -1;

                        try {
                            // A missing network response, or a body that is not JSON with
                            // ErrorType, throws. The catch leaves errorType at -1, which counts as
                            // an ordinary error below.
                            errorType = new JSONObject(new String(error.networkResponse.data)).getInt("ErrorType");
                            if (AppShared.SHOW_LOG)
                                Log.d("RequestError", new String(error.networkResponse.data));

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // ErrorType 1 leaves the flag set and the spinner running, so paging stays
                        // blocked until a later load clears it or onStop runs.
                        if (errorType != 1) {
                            infinityScrollLoading = false;
                            swipeLayout.setRefreshing(false);

                        }


                    }
                }, AppShared.mRequestQueue);
        jsonArrayRequestSecure.setTag(TAG);

        // The host activity must be a PodnikyNoSwipeActivity, or this cast throws. Without a
        // connection the request is never started, so the flag and the spinner are reset here.
        if (((PodnikyNoSwipeActivity) getActivity()).isNetworkAvailable()) {
            jsonArrayRequestSecure.start();
        } else {
            Toast.makeText(getActivity(), R.string.text_internet_connection_not_available, Toast.LENGTH_SHORT).show();
            swipeLayout.setRefreshing(false);
            infinityScrollLoading = false;
        }

    }


    //load more data from server
    public void loadMoreVentures(int firstItemIndex, int itemsCount, int ventureRequestType) {
        // Same guard as in loadVentures. It is cleared on success, on errors other than ErrorType
        // 1, and when offline.
        infinityScrollLoading = true;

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



                            // New items are added after the existing ones, which keeps
                        // FirstItemIndex equal to the count for the next page. A short or empty
                        // page marks the end, and refreshVentures then hides the footer.
                            AllVentures.append(response);

                            // With false, false, the adapter's image cache and the current scroll
                            // listener are kept, and the end flag is not recomputed from the count
                            // here.
                            refreshVentures(false, false);
                            if (AppShared.SHOW_LOG)
                                Log.d("refreshVentures", "loadMoreVentures");
                        infinityScrollLoading = false;


                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        int errorType = -1;

                        try {
                            errorType = new JSONObject(new String(error.networkResponse.data)).getInt("ErrorType");
                            if (AppShared.SHOW_LOG)
                                Log.d("RequestError", new String(error.networkResponse.data));

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // Paging does not drive the swipe spinner, so only the flag is released.
                        // ErrorType 1 keeps it set, as in loadVentures.
                        if (errorType != 1) {
                            infinityScrollLoading = false;

                        }






                    }
                }, AppShared.mRequestQueue);
        jsonArrayRequestSecure.setTag(TAG);

        if (((PodnikyNoSwipeActivity) getActivity()).isNetworkAvailable()) {
            jsonArrayRequestSecure.start();
        } else {
            Toast.makeText(getActivity(), R.string.text_internet_connection_not_available, Toast.LENGTH_SHORT).show();
            infinityScrollLoading = false;
        }

    }


    /**
     * Serializes the shared ventures list. An empty string is returned when AllVentures has not
     * been assigned, which is the case before onCreateView.
     */
    public String getVenturesJSON() {
        if (AllVentures != null)
            return AllVentures.venturesToJSON();
        else
            return "";
    }



}

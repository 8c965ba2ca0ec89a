/*
 * Shows the reviews of one venture in a list that supports pull-to-refresh and infinite scrolling,
 * with the venture's name and round-cropped logo in a top bar. The venture's id, name, guid and
 * flags are read from AppShared in onCreate. Reviews come from POST requests for pages of twenty.
 * The JSON array cached in AppShared.RecenzieItems holds every review fetched so far, and its
 * length is the offset for the next page. refreshContent rebuilds the rows from a first page, and
 * loadMoreReviews appends later pages. The infinityScrollLoading flag keeps page requests from
 * overlapping. Tagged buttons in rows call becomeAMember and addReview.
 */
package sk.obvatra.zonecode;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PodnikyRecenzie extends Activity {
    ImageView topBarLogo;
    TextView topBarTitle;
    ListView listView;
    SwipeRefreshLayout swipeLayout;
	/**
	 * Page size, used for the first load, for refreshes and for each appended page.
	 */
	static final int reviewsPerRequest = 20;
	/**
	 * Overwritten in onCreate from AppShared.RecenzieVentureId, so the initial value only matters
	 * before that.
	 */
	static int ventureId = 2189;
    Button addReview;
    Button becomeAMemmber;
    private RecenzieAdapter adapter;
    /**
     * The adapter keeps this same list, so it is always cleared and refilled in place and then
     * followed by notifyDataSetChanged, never reassigned.
     */
    private List<RecenzieItem> listViewItems = new ArrayList<RecenzieItem>();
    /**
     * Set while a review request is outstanding; the scroll listener skips loading more while it
     * is true.
     */
    boolean infinityScrollLoading = false;
    boolean loadingReachedEnd = false;
    /**
     * Uses the app-wide request queue and logo memory cache.
     */
    private ImageLoader mImageLoader = new ImageLoader(AppShared.mRequestQueue, AppShared.mMemoryCacheLogos);

    /**
     * The listener shows the loaded bitmap as a circle whose diameter equals the bitmap's height.
     * A resource id of 0 means leave the view unchanged for that case.
     */
    public static ImageLoader.ImageListener getImageListener(final ImageView view, final int defaultImageResId, final int errorImageResId) {
        return new ImageLoader.ImageListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (errorImageResId != 0) {
                    view.setImageResource(errorImageResId);
                }
            }

            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                // A response may arrive with a null bitmap before the image is available; in that
                // case the default image is shown until a later response carries the bitmap.
                if (response.getBitmap() != null) {
                    view.setImageBitmap(getProfileImageBitmap(response.getBitmap(), response.getBitmap().getHeight()));
                }else if (defaultImageResId != 0) {
                    view.setImageResource(defaultImageResId);
                }
            }
        };
    }

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_podniky_recenzie);

        ActionBar mActionBar = getActionBar();
        mActionBar.setDisplayHomeAsUpEnabled(true);
        mActionBar.setHomeButtonEnabled(true);
        mActionBar.setDisplayShowHomeEnabled(true);
        mActionBar.setDisplayShowTitleEnabled(true);
        mActionBar.setDisplayUseLogoEnabled(true);
        mActionBar.setDisplayUseLogoEnabled(false);
        // Later calls override earlier ones, so the bar ends with up-navigation and the title but
        // no logo or home icon.
        mActionBar.setDisplayShowHomeEnabled(false);

        // Looks up the platform's own action bar title view by name so its text can be made white;
        // if the id or view is not found, the color is left as it is.
        int actionBarTitleId = Resources.getSystem().getIdentifier("action_bar_title", "id", "android");
        if (actionBarTitleId > 0) {
            TextView title = (TextView) findViewById(actionBarTitleId);
            if (title != null) {
                title.setTextColor(Color.WHITE);
            }
        }

        topBarTitle = (TextView) findViewById(R.id.topBarTitle);
        topBarLogo = (ImageView) findViewById(R.id.topBarLogo);
        listView = (ListView) findViewById(R.id.listView);
        topBarTitle.setText(AppShared.RecenzieVentureName);
        ventureId = AppShared.RecenzieVentureId;

        // The logo address is built from the shared base address, the venture guid and the suffix
        // "-3.png".
        String logo_url = AppShared.PODNIKY_LOGO_ADRESS + AppShared.RecenzieVentureGuid + "-3.png";
        mImageLoader.get(logo_url,
                getImageListener(topBarLogo,
                        R.drawable.image_default, R.drawable.image_error));

        swipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if(isNetworkAvailable()) {
                    loadReviews(reviewsPerRequest, ventureId);
                    // The spinner is hidden as soon as the request is queued, not when it answers;
                    // the success and error callbacks hide it again.
                    swipeLayout.setRefreshing(false);
                } else {
                    swipeLayout.setRefreshing(false);
                }
            }
        });
        listView.setOnScrollListener(new InfiniteScrollListener(1) {
            @Override public void loadMore(int page, int totalItemsCount) {
                // The offset is the count of cached reviews. For example, after a first page of 20
                // the next request asks for FirstItemIndex 20 and ItemsCount 20. When the cache is
                // null, after an empty result, no further pages are requested.
                if(!infinityScrollLoading && !loadingReachedEnd && AppShared.RecenzieItems != null) {
                    loadMoreReviews(AppShared.RecenzieItems.length(), reviewsPerRequest, ventureId);
                    infinityScrollLoading = true;
                }
            }
        });
        adapter = new RecenzieAdapter(this, listViewItems);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view,
                                    int position, long id) {
                // Each row view's tag must hold its RecenzieItem. RecenzieDetailId is set for
                // every tap, but only rows with special 0 or 3 open the detail screen.
                RecenzieItem item = (RecenzieItem) view.getTag();
                AppShared.RecenzieDetailId = item.ReviewId;
                if(item.special==0 || item.special==3) {
                    Log.d("ReviewId", String.valueOf(item.ReviewId));
                    Intent intent = new Intent(PodnikyRecenzie.this, RecenzieDetailActivity.class);
                    startActivity(intent);
                }
            }
        });
        // First load from index 0; until it answers, onResume may already have shown whatever
        // array is cached in AppShared.
        loadReviews(reviewsPerRequest, ventureId);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.podniky_recenzie, menu);
		return true;
	}

    @Override
    protected void onResume() {
        super.onResume();
        // Re-renders from the cached array on every resume, for example after returning from the
        // add or detail screens, without a network request.
        if(AppShared.RecenzieItems != null) {
            refreshContent(AppShared.RecenzieItems);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (android.R.id.home == item.getItemId())
        {
            // Up/home closes this screen rather than starting a parent activity.
            finish(); // finish current activity
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Used only with a result that starts at index 0. It replaces the cache and all rows, so a
     * stale appended page no longer matches the cached length and is dropped in loadMoreReviews.
     */
    public void refreshContent(JSONArray jsonArray) {
        if(jsonArray.length()>0) {
            AppShared.RecenzieItems = jsonArray;
            List<RecenzieItem> items = new ArrayList<RecenzieItem>();
            // Marker rows carry no review data, only the venture id and a special code. Code 1 is
            // used for non-members, code 2 for members without their own review (IsMy), code 4 for
            // an empty result and code 5 at the end when RecenzieVentureShowReviews is false.
            if(!AppShared.RecenzieVentureMember) {
                items.add(new RecenzieItem("", 0, "", AppShared.RecenzieVentureId, null, null, false, false, null, 1));
            } else {
                if(!isThereMineReview(jsonArray)) {
                    items.add(new RecenzieItem("", 0, "", AppShared.RecenzieVentureId, null, null, false, false, null, 2));
                }
            }
            items.addAll(getItemsFrom(AppShared.RecenzieItems));
            if(!AppShared.RecenzieVentureShowReviews) {
                items.add(new RecenzieItem("", 0, "", AppShared.RecenzieVentureId, null, null, false, false, null, 5));
            }
            listViewItems.clear();
            listViewItems.addAll(items);
            adapter.notifyDataSetChanged();
        } else {
            // Clearing the cache also stops infinite scrolling, because the scroll listener
            // requires a non-null cache.
            AppShared.RecenzieItems = null;
            List<RecenzieItem> items = new ArrayList<RecenzieItem>();
            if(!AppShared.RecenzieVentureMember) {
                items.add(new RecenzieItem("", 0, "", AppShared.RecenzieVentureId, null, null, false, false, null, 1));
            } else {
                items.add(new RecenzieItem("", 0, "", AppShared.RecenzieVentureId, null, null, false, false, null, 2));
            }
            items.add(new RecenzieItem("", 0, "", AppShared.RecenzieVentureId, null, null, false, false, null, 4));
            if(!AppShared.RecenzieVentureShowReviews) {
                items.add(new RecenzieItem("", 0, "", AppShared.RecenzieVentureId, null, null, false, false, null, 5));
            }
            listViewItems.clear();
            listViewItems.addAll(items);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Always requests from index 0, so a refresh discards pages loaded earlier and the list
     * restarts with itemsCount reviews.
     */
    public void loadReviews(int itemsCount, int ventureId) {
        infinityScrollLoading = true;
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("FirstItemIndex", 0);
            jsonObject.put("ItemsCount", itemsCount);
            jsonObject.put("VentureId", ventureId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsonArrayRequestSecure jsonArrayRequestSecure = new JsonArrayRequestSecure(Request.Method.POST, AppShared.VENTURE_GET_REVIEWS, jsonObject,  AppShared.token, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray jsonArray) {
                refreshContent(jsonArray);
                infinityScrollLoading = false;
                swipeLayout.setRefreshing(false);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // errorType stays -1 when there is no network response body or it is not JSON with
                // ErrorType; the exception is only printed.
                int errorType = -1;
                try {
                    JSONObject jsonError = new JSONObject(new String(error.networkResponse.data));
                    errorType = jsonError.getInt("ErrorType");
                    if(AppShared.SHOW_LOG) { Log.d("RequestError", new String(error.networkResponse.data));}
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // For ErrorType 1 the flags are left unchanged, so infinityScrollLoading stays
                // true and scrolling does not ask for more pages until a later load succeeds.
                if(errorType==1) {
                } else {
                    infinityScrollLoading = false;
                    swipeLayout.setRefreshing(false);
                }
                // The server error toast is shown for every failure here, including ErrorType 1.
                Toast.makeText(getApplicationContext(), R.string.server_error, Toast.LENGTH_SHORT).show();
            }
        }, AppShared.mRequestQueue);
        // Without a connection the request is never started, so the flags are reset here instead
        // of in a callback.
        if(isNetworkAvailable()) {
            jsonArrayRequestSecure.start();
        } else {
            Toast.makeText(getApplicationContext(), R.string.text_internet_connection_not_available, Toast.LENGTH_SHORT).show();
            swipeLayout.setRefreshing(false);
            infinityScrollLoading = false;
        }
    }

    /**
     * Appends a page to both the cached JSON array and the visible rows. An empty page, or one
     * asked for before a refresh changed the cached count, changes nothing but clears the loading
     * flag.
     */
    public void loadMoreReviews(int firstItemIndex, int itemsCount, int ventureId) {
        infinityScrollLoading = true;
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("FirstItemIndex", firstItemIndex);
            jsonObject.put("ItemsCount", itemsCount);
            jsonObject.put("VentureId", ventureId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsonArrayRequestSecure jsonArrayRequestSecure = new JsonArrayRequestSecure(Request.Method.POST, AppShared.VENTURE_GET_REVIEWS, jsonObject,  AppShared.token, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray jsonArray) {
                // The length check holds only when the cache has not changed since this page was
                // asked for. For example, a page asked for at index 20 is dropped if a refresh has
                // meanwhile reset the cache to a different count.
                if (jsonArray.length() > 0 && AppShared.RecenzieItems != null && AppShared.RecenzieItems.length() == firstItemIndex) {
                    AppShared.RecenzieItems = appendJSONArrayToExistingArray(AppShared.RecenzieItems, jsonArray);
                    List<RecenzieItem> items = new ArrayList<RecenzieItem>();
                    // Only the new page is converted and appended, so no marker row is added again
                    // and the trailing code 5 row, if any, ends up before the new reviews.
                    items = getItemsFrom(jsonArray);
                    listViewItems.addAll(items);
                    adapter.notifyDataSetChanged();
                }
                infinityScrollLoading = false;
                swipeLayout.setRefreshing(false);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                int errorType = -1;
                try {
                    JSONObject jsonError = new JSONObject(new String(error.networkResponse.data));
                    errorType = jsonError.getInt("ErrorType");
                    if(AppShared.SHOW_LOG) { Log.d("RequestError", new String(error.networkResponse.data));}
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Unlike the first-page load, a failed page shows no toast; ErrorType 1 again
                // leaves infinityScrollLoading set.
                if(errorType==1) {
                } else {
                    infinityScrollLoading = false;
                    swipeLayout.setRefreshing(false);
                }
            }
        }, AppShared.mRequestQueue);
        if(isNetworkAvailable()) {
            jsonArrayRequestSecure.start();
        } else {
            Toast.makeText(getApplicationContext(), R.string.text_internet_connection_not_available, Toast.LENGTH_SHORT).show();
            swipeLayout.setRefreshing(false);
            infinityScrollLoading = false;
        }
    }

    /**
     * Entries that are not JSON objects are skipped. Missing fields take the org.json opt
     * defaults: an empty string, 0 or false. The nine-argument constructor is used, with no
     * special code passed.
     */
    private List<RecenzieItem> getItemsFrom(JSONArray jsonArray) {
        List<RecenzieItem> list = new ArrayList<RecenzieItem>();
        for(int i=0;i<jsonArray.length();i++) {
            JSONObject json = jsonArray.optJSONObject(i);
            if(json != null) {
                list.add(new RecenzieItem(json.optString("Name"),
                        json.optInt("ReviewId"),
                        json.optString("Guid"),
                        json.optInt("VentureId"),
                        json.optString("Text"),
                        AppShared.serverTimeToDate(json.optString("LastTimeUpdate")),
                        json.optBoolean("IsMy"),
                        json.optBoolean("IsUser"),
                        json.optJSONArray("Responses")));
            }
        }
        return list;
    }

    /**
     * Adds the objects to the old array in place and returns that same instance, so
     * AppShared.RecenzieItems keeps its identity.
     */
    private JSONArray appendJSONArrayToExistingArray(JSONArray oldJSONArray, JSONArray newJSONArray) {
        for(int i=0;i<newJSONArray.length();i++) {
            oldJSONArray.put(newJSONArray.optJSONObject(i));
        }
        return oldJSONArray;
    }

    /**
     * True when any entry has IsMy set; the loop scans the whole array without stopping early.
     */
    private boolean isThereMineReview(JSONArray jsonArray) {
        boolean isMine = false;
        for(int i=0;i<jsonArray.length();i++) {
            if(jsonArray.optJSONObject(i).optBoolean("IsMy")) {
                isMine = true;
            }
        }
        return isMine;
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // Requires both an active network and a connected state; a network that exists but is
        // still connecting counts as unavailable.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * The tapped button is kept in a field so the request callbacks can change its text, and its
     * tag must hold a RecenzieItem giving the venture id.
     */
    public void becomeAMember(View view) {
        becomeAMemmber = (Button) view;
        RecenzieItem item = (RecenzieItem) view.getTag();
        addMeToVenture(item.VentureId);
    }

    private void addMeToVenture(final int ventureId) {
        if (becomeAMemmber != null) {
            becomeAMemmber.setText(getResources().getString(R.string.sending_request_text));
        }
        JsonObjectRequestSecureString jsonObjectRequestSecure = null;
        String ventureIdJSONString = "";
        try {
            // The request body is the venture id as a plain decimal string, such as "2189", not a
            // JSON object.
            ventureIdJSONString = String.valueOf(ventureId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        jsonObjectRequestSecure = new JsonObjectRequestSecureString(Request.Method.POST, AppShared.ADD_ME_TO_VENTURE_SERVICE, ventureIdJSONString,  AppShared.token, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                // A missing MemberAdded field reads as false and is handled like a refusal.
                boolean added = jsonObject.optBoolean("MemberAdded");
                if (added) {
                    if (becomeAMemmber != null) {
                        becomeAMemmber.setText(getResources().getString(R.string.become_a_member_text));
                    }
                    // Marking the user as a member before reloading means the reload header
                    // switches from the code 1 row to a code 2 row, or to none if the user already
                    // has a review.
                    AppShared.RecenzieVentureMember = true;
                    AppShared.ventureJSON = addMemberSinceDateToJSON(AppShared.ventureJSON);
                    try {
                        // If addMemberSinceDateToJSON returned an empty string, parsing it throws
                        // a JSONException that is caught here, so the shared venture entry is left
                        // as it was.
                        AppShared.replaceVentureWithId(ventureId, new JSONObject(AppShared.ventureJSON));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Reloads from index 0 so refreshContent rebuilds the marker rows for the new
                    // membership state.
                    loadReviews(reviewsPerRequest, ventureId);
                }
                if (!added) {
                    if (becomeAMemmber != null) {
                        becomeAMemmber.setText(getResources().getString(R.string.adding_to_venture_failed));
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                int errorType = -1;
                try {
                    JSONObject jsonError = new JSONObject(new String(error.networkResponse.data));
                    errorType = jsonError.getInt("ErrorType");
                    if(AppShared.SHOW_LOG) { Log.d("RequestError", new String(error.networkResponse.data));}
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // For ErrorType 1 the button keeps the "sending request" text; every other failure
                // shows the failure text.
                if(errorType==1) {
                } else {
                    if (becomeAMemmber != null) {
                        becomeAMemmber.setText(getResources().getString(R.string.adding_to_venture_failed));
                    }
                }
            }
        }, AppShared.mRequestQueue);
        if(isNetworkAvailable()) {
            jsonObjectRequestSecure.start();
        } else {
            // With no connection the button already shows the sending text and is not reset.
            Toast.makeText(getApplicationContext(), R.string.text_internet_connection_not_available,
                    Toast.LENGTH_SHORT).show();
        }
    }

    public void addReview(View view) {
        addReview = (Button) view;
        RecenzieItem item = (RecenzieItem) view.getTag();
        Intent intent = new Intent(PodnikyRecenzie.this, PodnikyAddEditRecenzieActivity.class);
        // Both the review id and the parent id are zeroed before the editor opens; only the
        // venture id comes from the tapped row's tag.
        AppShared.RecenzieAddEditReviewId = 0;
        AppShared.RecenzieAddEditParentId = 0;
        AppShared.RecenzieAddEditVentureId = item.VentureId;
        startActivity(intent);
    }

    /**
     * Returns an empty string for null or empty input and for input that fails to parse as JSON.
     * Otherwise it returns the object rewritten with MemberSince set to AppShared.getDateTime(),
     * replacing any earlier value.
     */
    public String addMemberSinceDateToJSON(String jsonString) {
        String newJSONString = "";
        if(jsonString == null || jsonString.isEmpty()) {
            return newJSONString;
        }
        JSONObject object = null;
        try {
            object = new JSONObject(jsonString);
            if (object != null) {
                object.put("MemberSince", AppShared.getDateTime());
                newJSONString = object.toString();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return newJSONString;
    }

    public static Bitmap getProfileImageBitmap(Bitmap bitmapimg, int newWidth) {
        Bitmap squareBmp;
        // Crops the centered square whose side is the shorter edge. For example, 300x200 gives a
        // 200x200 square starting at x = 150 - 100 = 50.
        if(bitmapimg.getWidth() >= bitmapimg.getHeight()){
            squareBmp = Bitmap.createBitmap(
                    bitmapimg,
                    bitmapimg.getWidth()/2 - bitmapimg.getHeight()/2,
                    0,
                    bitmapimg.getHeight(),
                    bitmapimg.getHeight()
            );
        }else{
            squareBmp = Bitmap.createBitmap(
                    bitmapimg,
                    0,
                    bitmapimg.getHeight()/2 - bitmapimg.getWidth()/2,
                    bitmapimg.getWidth(),
                    bitmapimg.getWidth()
            );
        }
        int dstWidth = newWidth;
        int dstHeight = newWidth;
        // Scaled without filtering to a square of newWidth pixels; callers here pass the original
        // height, so a 300x200 image stays 200 pixels wide after cropping.
        Bitmap scaled = Bitmap.createScaledBitmap(squareBmp, dstWidth, dstHeight, false);
        Bitmap roundedImage = Bitmap.createBitmap(dstWidth, dstHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(roundedImage);
        Paint paint = new Paint();
        Rect rect = new Rect(0, 0, scaled.getWidth(), scaled.getHeight());
        RectF rectF = new RectF(rect);
        // The corner radius is half the side, so the rounded rectangle is a circle; integer
        // division means an odd side such as 201 gives a radius of 100.
        float roundPx = newWidth/2;
        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(0xff424242);
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
        // SRC_IN keeps the photo's pixels only where the circle was drawn, so everything outside
        // the circle stays transparent.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(scaled, rect, rect, paint);
        return roundedImage;
    }
}

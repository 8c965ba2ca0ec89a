/*
 * Shows one news item taken from a JSON array of news and lets the user step to the next or
 * previous item with buttons or horizontal swipes. onResume reads the extras "NovinkaId",
 * "NewsJSON" and "LoadNews". When a list string is present and loading is not forced, it indexes
 * straight into that list. Otherwise loadNews fetches the list and findLocalNewsId turns the id
 * into a position. fillContent binds the chosen item, sets button visibility from the position and
 * calls markNews, which posts the read to the server and stores the returned unread counts.
 * Navigation starts this same activity again with the next position and the same JSON string, so
 * array, newsJSON and novinkaIDGlobal hold the state that the handlers share.
 */
package sk.obvatra.zonecode;

import android.app.ActionBar;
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
import android.os.Bundle;
import android.support.v4.view.GestureDetectorCompat;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NovinkaDetailActivity extends BaseActivity {

    TextView detailNovinkaTitle;
    TextView detailNovinkaText;
    TextView detailNovinkaDatum;
    TextView novinkaPodnikTitle;
    RoundedNetworkImageView logo;
    NetworkImageView coverPhoto;
    /**
     * Parsed news list. It comes either from the "NewsJSON" extra or from the server reply, and
     * fillContent and both navigation handlers index into it.
     */
    JSONArray array = null;
    JSONObject json = null;
    /**
     * Position of the shown item inside array. On the loadNews path it first holds the intent
     * value, which findLocalNewsId treats as a news Id; the position found there then replaces it.
     */
    int novinkaIDGlobal = 0;
    /**
     * Raw list string, forwarded in every navigation intent so the next screen can parse it
     * instead of fetching again.
     */
    String newsJSON = "";
    boolean loadNews = false;
    RelativeLayout nextButton;
    RelativeLayout prevButton;
    RelativeLayout topButton;
    ImageView topButtonArrow;
    ScrollView novinkaDetailScroll;
    ProgressBar progressBar;
    ProgressBar novinkaDetailCoverProgressBar;
    /**
     * One loader, backed by the shared request queue and logo memory cache, serves both the cover
     * and the logo images.
     */
    ImageLoader imageLoader = new ImageLoader(AppShared.mRequestQueue,
            AppShared.mMemoryCacheLogos);
    private GestureDetectorCompat gDetect;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_novinka_detail);

        // Show the Up button in the action bar.
        ActionBar mActionBar = getActionBar();

        // Later calls override earlier ones: the logo and home icon are switched on and then off,
        // so the bar ends up with the Up arrow and the title only.
        mActionBar.setDisplayHomeAsUpEnabled(true);
        mActionBar.setHomeButtonEnabled(true);
        mActionBar.setDisplayShowHomeEnabled(true);
        mActionBar.setDisplayShowTitleEnabled(true);
        mActionBar.setDisplayUseLogoEnabled(true);
        mActionBar.setDisplayUseLogoEnabled(false);
        mActionBar.setDisplayShowHomeEnabled(false);

        // Looks up the platform's own action bar title view by name to colour it white. A result
        // of 0 means no such id, and findViewById can still return null, so both cases are
        // skipped.
        int titleId = Resources.getSystem().getIdentifier("action_bar_title", "id", "android");
        if (titleId > 0) {
            TextView title = (TextView) findViewById(titleId);
            if (title != null) {
                title.setTextColor(Color.WHITE);
            }
        }

        nextButton = (RelativeLayout) findViewById(R.id.novinkaDetailNextLayout);
        prevButton = (RelativeLayout) findViewById(R.id.novinkaDetailPrevLayout);
        topButton = (RelativeLayout) findViewById(R.id.detailNovinkaTopButton);
        novinkaDetailScroll = (ScrollView) findViewById(R.id.novinkaDetailScroll);
        progressBar = (ProgressBar) findViewById(R.id.novinkaDetailProgressBar);
        novinkaDetailCoverProgressBar = (ProgressBar) findViewById(R.id.novinkaDetailCoverProgressBar);
        gDetect = new GestureDetectorCompat(this, new SwipeGestureDetector());
        // Touches on the scroll view go to the swipe detector first. When it reports the event
        // handled, onTouch returns true and the scroll view does not process it; otherwise the
        // activity's onTouchEvent result decides, and false lets the scroll view scroll normally.
        novinkaDetailScroll.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return gDetect.onTouchEvent(event) ? true : NovinkaDetailActivity.this.onTouchEvent(event);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The extras are read again on every resume, from the intent that started this instance.
        int novinkaId = getIntent().getIntExtra("NovinkaId", 0);
        novinkaIDGlobal = novinkaId;
        newsJSON = getIntent().getStringExtra("NewsJSON");
        loadNews = getIntent().getBooleanExtra("LoadNews", false);
        // A non-empty list with LoadNews false is used directly, and NovinkaId is taken as an
        // index into it. LoadNews true or an empty string sends the screen to the server fetch
        // instead.
        if (!loadNews && !newsJSON.equals("")) {
            try {
                array = new JSONArray(newsJSON);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                json = array.getJSONObject(novinkaId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            fillContent(json, novinkaId);
        } else {
            loadNews();
        }

        // The position is advanced before the lookup. getJSONObject throws for an index past the
        // end, and that skips the launch. Example: with 5 items at position 3, the new screen
        // receives NovinkaId 4, and fillContent there hides this button.
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                novinkaIDGlobal++;
                int novinkaId = novinkaIDGlobal;
                try {
                    json = array.getJSONObject(novinkaIDGlobal);

                    Intent intent = new Intent(NovinkaDetailActivity.this, NovinkaDetailActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("NovinkaId", novinkaId);
                    intent.putExtra("NewsJSON", newsJSON);
                    startActivity(intent);
                    // The slide animations are applied right after startActivity, so they replace
                    // the transition for this launch.
                    overridePendingTransition(R.drawable.right_to_left_enter, R.drawable.right_to_left_leave);

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });

        // Mirror of the next handler: it steps back one position and slides in the opposite
        // direction. At position 0 the button is hidden and disabled.
        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                novinkaIDGlobal--;
                int novinkaId = novinkaIDGlobal;
                try {
                    json = array.getJSONObject(novinkaIDGlobal);

                    Intent intent = new Intent(NovinkaDetailActivity.this, NovinkaDetailActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("NovinkaId", novinkaId);
                    intent.putExtra("NewsJSON", newsJSON);
                    startActivity(intent);
                    overridePendingTransition(R.drawable.left_to_right_enter, R.drawable.left_to_right_leave);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * When json is null, it only hides the progress bar and scrolls up. Otherwise it binds the
     * item and rewires the top button.
     */
    public void fillContent(JSONObject json, int novinkaID) {

        if (json != null) {
            detailNovinkaTitle = (TextView) findViewById(R.id.detailNovinkaTitle);
            detailNovinkaText = (TextView) findViewById(R.id.detailNovinkaText);
            detailNovinkaDatum = (TextView) findViewById(R.id.detailNovinkaDatum);
            novinkaPodnikTitle = (TextView) findViewById(R.id.novinkaDetailTitle);
            coverPhoto = (NetworkImageView) findViewById(R.id.coverPhoto);
            logo = (RoundedNetworkImageView) findViewById(R.id.novinkaDetailLogo);

            int VentureID = 0;

            // Example for 5 items: position 4 hides next, positions 0–3 show it, and position 0
            // hides prev. With a single item, both buttons are hidden.
            if (novinkaID == array.length() - 1) {
                nextButton.setVisibility(View.GONE);
                nextButton.setEnabled(false);
            }
            if (novinkaID < array.length() - 1) {
                nextButton.setVisibility(View.VISIBLE);
                nextButton.setEnabled(true);
            }
            if (novinkaID == 0) {
                prevButton.setVisibility(View.GONE);
                prevButton.setEnabled(false);
            }
            if (novinkaID > 0) {
                prevButton.setVisibility(View.VISIBLE);
                prevButton.setEnabled(true);
            }

            // A missing key throws here and skips every later step in this block, so VentureID
            // keeps 0 and the item is neither marked on the server nor locally.
            try {
                detailNovinkaTitle.setText(json.getString("Name"));
                detailNovinkaText.setText(json.getString("Body"));
                detailNovinkaDatum.setText(AppShared.dateToOurFormatWithTime(AppShared.serverTimeToDate(json.getString("Date"))));
                novinkaPodnikTitle.setText(json.getJSONObject("Venture").getString("Name"));

                String cover_url = AppShared.NOVINKA_IMAGE_ADRESS + json.getString("Guid") + ".jpg";
                if (AppShared.SHOW_LOG) Log.d("coverUrl", cover_url);

                // Setting the same placeholder as both the default and the error image shows it
                // while the cover loads and also when the download fails.
                coverPhoto.setErrorImageResId(R.drawable.novinka_default_cover);
                coverPhoto.setDefaultImageResId(R.drawable.novinka_default_cover);
                coverPhoto.setImageUrl(cover_url, imageLoader);

                // The logo URL joins the venture's Guid with the suffix exactly as written here.
                String logo_url = AppShared.PODNIKY_LOGO_ADRESS + json.getJSONObject("Venture").getString("Guid") + "-4.png";

                logo.setDefaultImageResId(R.drawable.pixel_white);
                logo.setErrorImageResId(R.drawable.pixel_white);
                logo.setImageUrl(logo_url, imageLoader);

                // The item is marked read in two places: markNews tells the server, and
                // AppShared.markNewsAsRead records it on the device.
                markNews(json.getInt("Id"));


                VentureID = json.getJSONObject("Venture").getInt("Id");
                AppShared.markNewsAsRead(json.getInt("Id"));

            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The anonymous listener can only capture a final local, so the id read in the try
            // block is copied here.
            final int finalVentureID = VentureID;
            topButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(NovinkaDetailActivity.this, PodnikyDetailActivity.class);
                    intent.putExtra("VentureId", finalVentureID);
                    AppShared.ventureId = finalVentureID;
                    startActivity(intent);
                }
            });
        } //json != null

        // markNews only starts its request, so the bar it showed is hidden here without waiting
        // for the reply. Scrolling to the top makes each item start at its title.
        progressBar.setVisibility(ProgressBar.GONE);
        novinkaDetailScroll.fullScroll(ScrollView.FOCUS_UP);
    }

    /**
     * Sets "Readed" to true on every object whose Id equals id and returns the array serialized
     * again. A null or empty input returns "".
     */
    public String markAsReaded(String json, int id) {
        JSONArray tempArray = null;
        if (json != null && !json.isEmpty()) {
            try {
                tempArray = new JSONArray(json);
                if (tempArray != null) {
                    for (int i = 0; i < tempArray.length(); i++) {
                        JSONObject tempJSON = tempArray.getJSONObject(i);
                        int news_id = tempJSON.getInt("Id");
                        if (news_id == id) {
                            tempJSON.put("Readed", true);
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return tempArray.toString();
        } else return "";
    }

    /**
     * Drops the entries whose Id matches by rebuilding the array through remove. Example: Ids
     * [3,7,9] with id 7 gives the array of Ids [3,9]; after the removal the loop ends because i
     * reaches the new length. A null or empty input returns "".
     */
    public String removeFromUnreaded(String json, int id) {
        JSONArray tempArray = null;
        if (json != null && !json.isEmpty()) {
            try {
                tempArray = new JSONArray(json);
                if (tempArray != null) {
                    for (int i = 0; i < tempArray.length(); i++) {
                        JSONObject tempJSON = tempArray.getJSONObject(i);
                        int news_id = tempJSON.getInt("Id");
                        if (news_id == id) {
                            tempArray = remove(i, tempArray);
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return tempArray.toString();
        } else return "";
    }

    /**
     * Builds a new array rather than editing the old one. idx indexes the object-only list that
     * asList returns, and an idx outside that list throws IndexOutOfBoundsException from
     * List.remove.
     */
    public static JSONArray remove(int idx, JSONArray from) {
        List<JSONObject> objs = asList(from);
        objs.remove(idx);

        JSONArray ja = new JSONArray();
        for (JSONObject obj : objs) {
            ja.put(obj);
        }

        return ja;
    }

    /**
     * optJSONObject yields null for entries that are not objects. Those entries are dropped, so
     * the list can be shorter than the array.
     */
    public static List<JSONObject> asList(JSONArray ja) {
        int len = ja.length();
        ArrayList<JSONObject> result = new ArrayList<JSONObject>(len);
        for (int i = 0; i < len; i++) {
            final JSONObject obj = ja.optJSONObject(i);
            if (obj != null) {
                result.add(obj);
            }
        }
        return result;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.novinka_detail, menu);
        return true;
    }

    /**
     * The Up button finishes this screen, which returns to whatever is below it on the back stack.
     * The superclass still gets the item afterwards.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (android.R.id.home == item.getItemId()) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Centre-crops the bitmap to a square, scales it to pixels by pixels, then masks it to a
     * circle. Example: a 300x200 input is cropped at x = 150 − 100 = 50 to a 200x200 square.
     */
    public static Bitmap getProfileImageBitmap(Bitmap bitmap, int pixels) {
        Bitmap tempBitmap = null;
        if (bitmap.getWidth() >= bitmap.getHeight()) {
            tempBitmap = Bitmap.createBitmap(
                    bitmap,
                    bitmap.getWidth() / 2 - bitmap.getHeight() / 2,
                    0,
                    bitmap.getHeight(),
                    bitmap.getHeight()

            );

        } else {

            tempBitmap = Bitmap.createBitmap(
                    bitmap,
                    0,
                    bitmap.getHeight() / 2 - bitmap.getWidth() / 2,
                    bitmap.getWidth(),
                    bitmap.getWidth()
            );
        }
        tempBitmap = Bitmap.createScaledBitmap(tempBitmap, pixels, pixels, false);


        Bitmap output = Bitmap.createBitmap(pixels, pixels, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final int color = 0xff424242;
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, tempBitmap.getWidth(), tempBitmap.getHeight());
        final RectF rectF = new RectF(rect);
        // A corner radius of half the side turns the rounded rectangle into a full circle. For
        // example, pixels 100 gives a radius of 50.
        final float roundPx = pixels / 2;

        paint.setAntiAlias(true);
        // The output starts fully transparent, so everything outside the circle stays clear.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

        // SRC_IN keeps the bitmap's pixels only where the grey mask was drawn. Only the mask's
        // alpha matters, not its colour.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(tempBitmap, rect, rect, paint);

        return output;

    }

    /**
     * Opens the venture detail without any extra, unlike the top button, which passes VentureId
     * and sets AppShared.ventureId.
     */
    public void showPodnikDetail(View view) {
        Intent intent = new Intent(this, PodnikyDetailActivity.class);
        startActivity(intent);
    }

    /**
     * Posts {"NewsId": id} with the shared token. The reply's "News" and "Coupons" counts go into
     * AppShared before the notification numbers are refreshed; optInt gives 0 for a missing key.
     */
    private void markNews(final int id) {
        progressBar.setVisibility(ProgressBar.VISIBLE);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("NewsId", id);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JsonObjectRequestSecure jsonObjectRequest = new JsonObjectRequestSecure(Request.Method.POST, AppShared.NOVINKY_READ_WEB_SERVICE, jsonObject,
                AppShared.token, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {


                int unreadedNews = response.optInt("News");
                int unreadedCoupons = response.optInt("Coupons");
                AppShared.UNREADED_NEWS = unreadedNews;
                AppShared.UNSEEN_COUPONS = unreadedCoupons;
                AppShared.refreshNotificationNumbers(getApplicationContext());

                if (AppShared.SHOW_LOG)
                    Log.d("Marked NewsId", String.valueOf(id) + " unreaded news: " + String.valueOf(AppShared.UNREADED_NEWS));

                if (AppShared.SHOW_LOG)
                    Log.d("new coupons: ", String.valueOf(AppShared.UNSEEN_COUPONS));

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                int errorType = -1;
                try {
                    // networkResponse is null when no HTTP reply arrived, and a body that is not
                    // JSON also throws. The broad catch covers both cases.
                    errorType = new JSONObject(new String(error.networkResponse.data)).getInt("ErrorType");
                    if (AppShared.SHOW_LOG)
                        Log.d("RequestError", new String(error.networkResponse.data));
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }, AppShared.mRequestQueue);

        // Without a network, the request is never started and only a toast is shown.
        if (isNetworkAvailable()) {
            jsonObjectRequest.start();
        } else {
            Toast.makeText(getApplicationContext(), R.string.text_internet_connection_not_available, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Requests the first 20 news (Start 0, Count 20). On a fresh object, accumulate stores each
     * key just as put would.
     */
    private void loadNews() {
        progressBar.setVisibility(ProgressBar.VISIBLE);
        JSONObject jsonObject  = new JSONObject();

        try {
            jsonObject.accumulate("Start", 0);
            jsonObject.accumulate("Count", 20);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JsonArrayRequestSecure jsonArrayRequestSecure = new JsonArrayRequestSecure(Request.Method.POST, AppShared.NOVINKY_WEB_SERVICE, jsonObject, AppShared.token,
                new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                // An empty reply changes nothing, and the progress bar stays visible.
                if (response.length() > 0) {
                    newsJSON = response.toString();
                    array = response;
                    JSONObject json = null;
                    // The incoming id is treated as a news Id here. It is matched to its position
                    // in the fetched list, and that position becomes the new novinkaIDGlobal.
                    int position = findLocalNewsId(array.toString(), novinkaIDGlobal);
                    novinkaIDGlobal = position;
                    try {
                        json = array.getJSONObject(position);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    fillContent(json, position);
                }

            }
        }, new Response.ErrorListener() {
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

                // Error type 1 suppresses the general toast. Any other value shows it, including
                // −1 when the body could not be read.
                if (errorType != 1) {
                    Toast.makeText(getApplicationContext(), R.string.text_general_error, Toast.LENGTH_SHORT).show();
                }

            }
        }, AppShared.mRequestQueue);

        if (isNetworkAvailable()) {
            jsonArrayRequestSecure.start();
        } else {
            Toast.makeText(getApplicationContext(), R.string.text_internet_connection_not_available, Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Returns the position of the last entry whose Id equals id. It returns 0 when nothing matches
     * or parsing fails, so the first item is shown. Example: Ids [12,15,20] with id 15 gives 1,
     * and id 99 gives 0.
     */
    public int findLocalNewsId(String json, int id) {
        JSONArray tempArray = null;
        int number = 0;
        try {
            tempArray = new JSONArray(json);
            if (tempArray != null) {
                for (int i = 0; i < tempArray.length(); i++) {
                    JSONObject tempJSON = tempArray.getJSONObject(i);
                    int news_id = tempJSON.getInt("Id");
                    if (news_id == id) {
                        number = i;
                    }
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return number;
    }

    /**
     * Touches that reach the activity are fed to the swipe detector before the default handling
     * runs.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        this.gDetect.onTouchEvent(event);
        return super.onTouchEvent(event);
    }

    /**
     * A leftward finger movement opens the next item. It only fires while the button is enabled,
     * which fillContent keeps false at the last position, and performClick runs the same handler
     * as a tap.
     */
    private void onLeftSwipe() {
        if (AppShared.SHOW_LOG) Log.d("Swipe Left", "Done");
        if (nextButton.isEnabled()) {
            nextButton.performClick();
        }
    }

    /**
     * A rightward movement opens the previous item, but only while prevButton is enabled, which is
     * never the case at position 0.
     */
    private void onRightSwipe() {
        if (AppShared.SHOW_LOG) Log.d("Swipe Right", "Done");
        if (prevButton.isEnabled()) {
            prevButton.performClick();
        }
    }

    /**
     * The thresholds are in pixels and in pixels per second. Example: a fling from (400,300) to
     * (250,350) at velocityX −800 has diffY 50 ≤ 200, diffX 150 > 120 and speed 800 > 200, so it
     * counts as a left swipe.
     */
    private class SwipeGestureDetector extends GestureDetector.SimpleOnGestureListener {
        private static final int SWIPE_MIN_DISTANCE = 120;
        private static final int SWIPE_MAX_OFF_PATH = 200;
        private static final int SWIPE_THRESHOLD_VELOCITY = 200;

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

            // Any exception, such as one from a null start event, is logged and the fling is still
            // reported as consumed.
            try {
                float diffY = Math.abs(e1.getY() - e2.getY());
                float diffX = e1.getX() - e2.getX();

                // Movements that drift more than 200 pixels vertically are treated as scrolling,
                // not swipes.
                if (diffY > SWIPE_MAX_OFF_PATH) {
                    return false;
                }

                // Left swipe
                if (diffX > SWIPE_MIN_DISTANCE
                        && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    NovinkaDetailActivity.this.onLeftSwipe();

                }
                // Right swipe
                else if (-diffX > SWIPE_MIN_DISTANCE
                        && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    NovinkaDetailActivity.this.onRightSwipe();

                }
            } catch (Exception e) {
                Log.e("NovinkaDetailACtivity", "Error on gestures");
            }
            return true;
        }
    }

}

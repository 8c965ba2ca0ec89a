/*
 * Lets the user write a new review, reply to a review, or edit one for a venture, reading the ids,
 * venture name and current text from static fields on AppShared. onCreate fills the header and,
 * through loadData, the text box. The send button calls sendReview, which posts JSON with the
 * token and, on success, updates the shared AppShared.RecenzieItems array before closing the
 * screen. The case (new, reply or edit) is chosen from RecenzieAddEditReviewId and
 * RecenzieAddEditParentId, both in loadData and again when the response arrives.
 * getProfileImageBitmap turns the header logo into a circle.
 */
package sk.obvatra.zonecode;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PodnikyAddEditRecenzieActivity extends Activity {

    /**
     * Simple class name, used as the Volley tag on every request here so that onStop can cancel
     * them together.
     */
    public final String TAG = this.getClass().getSimpleName();
    EditText editText;
    Button sendButton;
    ImageView topBarLogo;
    TextView topBarTitle;
    /**
     * Loads the header logo through the app-wide request queue and the shared logo memory cache.
     */
    private ImageLoader mImageLoader = new ImageLoader(AppShared.mRequestQueue, AppShared.mMemoryCacheLogos);


    @Override
    protected void onStop() {
        super.onStop();
        // Cancelled requests deliver no callback, so a send still pending when the screen stops
        // never runs finish or touches RecenzieItems afterwards.
        AppShared.mRequestQueue.cancelAll(TAG);
    }



    /**
     * Builds a Volley image listener that shows the downloaded bitmap cut to a circle whose
     * diameter is the bitmap's height. A null bitmap in onResponse, as on the immediate call
     * before the download completes, shows the default image. A resource id of 0 leaves the view
     * unchanged for that case.
     */
    public static ImageLoader.ImageListener getImageListener(final ImageView view,
                                                             final int defaultImageResId, final int errorImageResId) {
        return new ImageLoader.ImageListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (errorImageResId != 0) {
                    view.setImageResource(errorImageResId);
                }
            }

            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                if (response.getBitmap() != null) {
                    view.setImageBitmap(getProfileImageBitmap(response.getBitmap(), response.getBitmap().getHeight()));
                } else if (defaultImageResId != 0) {
                    view.setImageResource(defaultImageResId);
                }
            }
        };
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_podniky_add_edit_recenzie);

        // A later call for the same option replaces the earlier one, so the logo and the home icon
        // end up disabled while home-as-up and the title stay enabled.
        ActionBar mActionBar = getActionBar();
        mActionBar.setDisplayHomeAsUpEnabled(true);
        mActionBar.setHomeButtonEnabled(true);
        mActionBar.setDisplayShowHomeEnabled(true);
        mActionBar.setDisplayShowTitleEnabled(true);
        mActionBar.setDisplayUseLogoEnabled(true);
        mActionBar.setDisplayUseLogoEnabled(false);
        mActionBar.setDisplayShowHomeEnabled(false);

        editText = (EditText) findViewById(R.id.editText);
        topBarLogo = (ImageView) findViewById(R.id.topBarLogo);
        topBarTitle = (TextView) findViewById(R.id.topBarTitle);
        sendButton = (Button) findViewById(R.id.sendButton);

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty text sends nothing, but text made only of spaces still counts as
                // non-empty. The ids are read from AppShared at click time.
                if (editText.getText().toString().length() > 0)
                    sendReview(AppShared.RecenzieAddEditReviewId, AppShared.RecenzieVentureId, AppShared.RecenzieAddEditParentId, editText.getText().toString());
            }
        });

        topBarTitle.setText(AppShared.RecenzieVentureName);
        String logo_url = AppShared.PODNIKY_LOGO_ADRESS + AppShared.RecenzieVentureGuid + "-3.png";
        mImageLoader.get(logo_url, getImageListener(topBarLogo, R.drawable.image_default, R.drawable.image_error));

        loadData();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_podniky_add_edit_recenzie, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up in the action bar closes the screen, and the base class result is returned for every
        // item.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * New review (both ids 0) and reply (only ParentId set) start with an empty box. Edit (only
     * ReviewId set) shows AppShared.RecenzieAddEditText. With both ids non-zero the box keeps what
     * the layout gave it.
     */
    public void loadData() {

        if (AppShared.RecenzieAddEditReviewId == 0 && AppShared.RecenzieAddEditParentId == 0) {
            editText.setText("");
        } else if (AppShared.RecenzieAddEditReviewId == 0 && AppShared.RecenzieAddEditParentId != 0) {
            editText.setText("");
        } else if (AppShared.RecenzieAddEditReviewId != 0 && AppShared.RecenzieAddEditParentId == 0) {
            editText.setText(AppShared.RecenzieAddEditText);
        }

    }



    //ReviewId -> ID komentára ak sa edituje
    //VentureId -> vzdy podnik
    //ParentId -> ID komentára ak sa reaguje, alebo 0 pre hlavnú recenziu
    //Text -> Text komentáru
    private void sendReview(final int ReviewId, final int VentureId, final int ParentId,final String text) {

        JSONObject jsonObject = new JSONObject();
        try {

            // A zero id is treated as absent and left out of the body. A reply to review 12
            // therefore sends ParentId 12, VentureId and Text, with no ReviewId key.
            if (ReviewId != 0)
                jsonObject.put("ReviewId", ReviewId);
            if (ParentId != 0)
                jsonObject.put("ParentId", ParentId);

            jsonObject.put("VentureId", VentureId);
            jsonObject.put("Text", text);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Posts to VENTURE_SEND_REVIEW with AppShared.token. The request is queued only by start
        // below, after the network check.
        JsonObjectRequestSecure jsonObjectRequestSecure = new JsonObjectRequestSecure(Request.Method.POST, AppShared.VENTURE_SEND_REVIEW,
                jsonObject, AppShared.token,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        Log.d("Response", response.toString());


                        // The case is read again from AppShared when the reply arrives, not from
                        // this method's parameters. A new top-level review is appended to the
                        // shared list, and the array is created if there is none yet.
                        if (AppShared.RecenzieAddEditReviewId == 0 && AppShared.RecenzieAddEditParentId == 0) {

                            if (AppShared.RecenzieItems != null) {
                                AppShared.RecenzieItems.put(response);
                            } else {
                                JSONArray array = new JSONArray().put(response);
                                AppShared.RecenzieItems = array;
                            }

                            editText.setText("");
                            finish();


                        }
                        else if (AppShared.RecenzieAddEditReviewId == 0 && AppShared.RecenzieAddEditParentId != 0) {

                            // For a reply, the list entry whose ReviewId equals the one in the
                            // response is replaced by the response. optInt gives 0 if the key is
                            // missing.
                            replaceReviewInReviews(AppShared.RecenzieItems,response,response.optInt("ReviewId"));

                            editText.setText("");

                            if (AppShared.SHOW_LOG)
                                Log.d("Odpove Detail Review", AppShared.RecenzieItems.toString());



                            finish();


                        }
                        else if (AppShared.RecenzieAddEditReviewId != 0 && AppShared.RecenzieAddEditParentId == 0) {

                            // An edit replaces the matching entry the same way, but the text box
                            // is not cleared before closing.
                            replaceReviewInReviews(AppShared.RecenzieItems,response,response.optInt("ReviewId"));

                            finish();

                        }





                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        int errorType = -1;

                        try {
                            // A missing network response, or a body that is not JSON with
                            // ErrorType, throws. The catch leaves errorType at -1, and the toast
                            // below shows for every failure.
                            errorType = new JSONObject(new String(error.networkResponse.data)).getInt("ErrorType");
                            if (AppShared.SHOW_LOG)
                                Log.d("RequestError", new String(error.networkResponse.data));

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        Toast.makeText(getApplicationContext(), getString(R.string.sending_review_failed), Toast.LENGTH_SHORT).show();


                    }
                }, AppShared.mRequestQueue);
        jsonObjectRequestSecure.setTag(TAG);

        // Without a connection the request is never started. Only a toast is shown, and the screen
        // stays open with its text.
        if (isNetworkAvailable()) {
            jsonObjectRequestSecure.start();
        } else {
            Toast.makeText(getApplicationContext(), R.string.text_internet_connection_not_available, Toast.LENGTH_SHORT).show();
        }

    }


    /**
     * True only when an active network exists and reports itself connected.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }


    /**
     * Replaces in place every element whose ReviewId matches, not just the first. With no match
     * the array is unchanged. Elements must be JSON objects, because optInt is called on each one.
     */
    public void replaceReviewInReviews(JSONArray jarray, JSONObject newReview,int ReviewId){

        for (int i = 0; i < jarray.length(); i++) {

            JSONObject obj = jarray.optJSONObject(i);

            if (obj.optInt("ReviewId") == ReviewId){
                try {
                    jarray.put(i,newReview);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }



        }


    }

    /**
     * Returns the last item whose ReviewId matches, or null if none does. For items with ids 3, 5,
     * 3 and ReviewId 3, the third item is returned.
     */
    public RecenzieIDetailtem getReviewById(List<RecenzieIDetailtem> data, int ReviewId){

        RecenzieIDetailtem detailItem = null;


        for (int i = 0; i < data.size();i++){

            RecenzieIDetailtem item = data.get(i);

            if (item.ReviewId == ReviewId)
                detailItem = item;

        }


        return detailItem;

    }


    /**
     * Cuts the centred square from the bitmap, scales it to diameter by diameter, and masks it to
     * a circle on a transparent ARGB_8888 canvas.
     */
    public static Bitmap getProfileImageBitmap(Bitmap bitmap,int diameter)
    {
        Bitmap output = null;
        Bitmap proportionateBitmap = null;
        if(bitmap.getWidth() >= bitmap.getHeight())
        {
            // When the bitmap is wider than tall, the square side is the height and starts at
            // width/2 - height/2. A 200 by 100 bitmap yields the 100 by 100 region starting at x
            // 50.
            proportionateBitmap = Bitmap.createBitmap(bitmap, bitmap.getWidth()/2 - bitmap.getHeight()/2, 0, bitmap.getHeight(), bitmap.getHeight());
        }
        else
        {
            // When the bitmap is taller than wide, the same centring is done on the vertical axis,
            // with the side equal to the width.
            proportionateBitmap = Bitmap.createBitmap(bitmap, 0, bitmap.getHeight()/2 - bitmap.getWidth()/2, bitmap.getWidth(), bitmap.getWidth());
        }
        Bitmap square = Bitmap.createScaledBitmap(proportionateBitmap, diameter, diameter,false);
        output = Bitmap.createBitmap(diameter,
                diameter, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final int color =0xff424242;
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, square.getWidth(), square.getHeight());
        final RectF rectF = new RectF(rect);
        // Integer division happens before widening, so diameter 101 gives radius 50.0. A corner
        // radius of half the side turns the rounded rectangle into a circle.
        final float roundPx = diameter/2;

        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);


        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

        // SRC_IN keeps the square's pixels only where the circle was drawn, so the fill color
        // never shows and the corners stay transparent.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(square, rect, rect, paint);

        return output;
    }



}

/*
 * Shows one coupon's details, fetched from the server each time the screen resumes. loadDetail
 * posts the coupon id, taken from the intent action, together with AppShared.token. The response
 * is stored in AppShared.KuponDetail and in the jsonObject field, and then refreshData copies its
 * fields into the views bound in onCreate. Those views must be bound before onResume starts the
 * load. drawStamps splits the stamp card into rows and getRow inflates the stamps of each row. If
 * the load fails, the screen closes and opens KuponyActivity.
 */
package sk.obvatra.zonecode;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class KuponDetailNotificationActivity extends Activity {

    /**
     * Built in a field initializer, so AppShared.mRequestQueue and the logo memory cache must
     * already exist when the activity is constructed, before onCreate runs.
     */
    ImageLoader imageLoader = new ImageLoader(AppShared.mRequestQueue, AppShared.mMemoryCacheLogos);
    TextView ventureText,titleText,zlavaSubtitleText,kod,buttomText,peciatkyText,validUntilDate;
    Button zlavaButton,pouzitButton;
    NetworkImageView photo;
    RelativeLayout usedCouponLayout,peciatkyLayout,behindPhotoLayout;
    // maximum items in one row
    int maxItemsInOneRow = 5;
    /**
     * Holds whatever AppShared.KuponDetail pointed to at construction; loadDetail re-points it to
     * the fresh response before refreshData reads it.
     */
    JSONObject jsonObject = AppShared.KuponDetail;
    ProgressBar progressBar;
    LinearLayout linearLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kupon_detail);

        ActionBar mActionBar = getActionBar();
        mActionBar.setDisplayHomeAsUpEnabled(true);
        mActionBar.setHomeButtonEnabled(true);
        mActionBar.setDisplayShowHomeEnabled(true);
        mActionBar.setDisplayShowTitleEnabled(true);
        mActionBar.setDisplayUseLogoEnabled(true);

        // These later calls override the ones above, so the bar ends up with the up arrow and
        // title but no home icon or logo.
        mActionBar.setDisplayUseLogoEnabled(false);
        mActionBar.setDisplayShowHomeEnabled(false);


        linearLayout = (LinearLayout)findViewById(R.id.peciatkyGridLinear);
        usedCouponLayout = (RelativeLayout)findViewById(R.id.usedCouponLayout);
        pouzitButton = (Button)findViewById(R.id.pouzitButton);
        ventureText = (TextView)findViewById(R.id.ventureText);
        titleText = (TextView)findViewById(R.id.titleText);
        zlavaButton = (Button)findViewById(R.id.zlavaButton);
        zlavaSubtitleText = (TextView)findViewById(R.id.zlavaSubtitleText);
        kod = (TextView)findViewById(R.id.kod);
        buttomText = (TextView)findViewById(R.id.buttomText);
        validUntilDate = (TextView)findViewById(R.id.validUntilDate);
        peciatkyLayout = (RelativeLayout)findViewById(R.id.peciatkyLayout);
        behindPhotoLayout = (RelativeLayout)findViewById(R.id.behindPhotoLayout);
        peciatkyText = (TextView)findViewById(R.id.peciatkyText);
        progressBar = (ProgressBar)findViewById(R.id.progressBar);
        photo = (NetworkImageView)findViewById(R.id.photo);

        pouzitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Starts the confirmation screen with an intent that carries no extras.
                Intent intent = new Intent(KuponDetailNotificationActivity.this, KuponyConfirmationUseActivity.class);
                KuponDetailNotificationActivity.this.startActivity(intent);

            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();

        // the coupon id is passed as the intent action
        int couponId = Integer.valueOf(getIntent().getAction());
        // Runs on every resume, so coming back from the confirmation screen fetches the coupon
        // again and redraws it.
        loadDetail(couponId);
    }


    public void refreshData(){
        // Hides the spinner that loadDetail showed when the request began.
        progressBar.setVisibility(View.GONE);

        if (AppShared.SHOW_LOG)
            Log.d("KuponDetail", jsonObject.toString());
        titleText.setText(jsonObject.optString("Title"));
        ventureText.setText(jsonObject.optString("VentureName"));

        // zlavaButton

        String discountText = "";
        // Only DiscountType 0 and 1 produce text; any other value leaves the button empty.
        // String.format uses the default locale, so a Discount of 12.5 shows as 12.50 or 12,50,
        // and a missing Discount gives NaN.
        if (jsonObject.optInt("DiscountType") == 0){
            // percent

            discountText = getString(R.string.discount) + " " + String.format("%.2f", jsonObject.optDouble("Discount")) + "%";
        }
        else if (jsonObject.optInt("DiscountType") == 1){
            // currency

            discountText = getString(R.string.discount) + " " + String.format("%.2f", jsonObject.optDouble("Discount")) + getString(R.string.currency_symbol);
        }


        zlavaButton.setText(discountText);

        // A used coupon gets a black backdrop, the used overlay and a faded photo.
        if(jsonObject.optBoolean("Used")){
            behindPhotoLayout.setBackgroundColor(Color.BLACK);
            usedCouponLayout.setVisibility(View.VISIBLE);
            darkenImage(photo);
        }

        // zlavaSubtitleText


        String leftDays = "";
        Date expirationDate = AppShared.serverTimeToDate(jsonObject.optString("ExpirationDate"));

        Date today = new Date();
        // Milliseconds left until expiry; negative once the coupon has expired.
        long diff = expirationDate.getTime() - today.getTime();
        // TimeUnit.convert truncates, so one day is added to count the partial day while time is
        // left. For example, 36 hours left gives 1 + 1 = 2 days, and anything under 24 hours shows
        // as 1 day. An expired coupon gives 0 or less, which leaves the subtitle empty.
        long days = TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS) + (diff > 0 ? 1 : 0);

        // Exactly one day takes the singular strings and more than one takes the plural, so 3 days
        // shows the left_more and days_more texts.
        if (days == 1){
            leftDays = getString(R.string.left_one) + " " + days + " " + getString(R.string.days_one);
        }
        else if (days > 1){
            leftDays = getString(R.string.left_more) + " " + days + " " + getString(R.string.days_more);
        }

        zlavaSubtitleText.setText(leftDays);


        // optBoolean defaults to false, so a response without IsActive also disables the button
        // and greys it.
        if (jsonObject.optBoolean("IsActive") == false || jsonObject.optBoolean("Used", false) == true){
            // show grey button

            pouzitButton.setEnabled(false);
            pouzitButton.setBackgroundColor(Color.parseColor("#cdd9e0"));
            pouzitButton.setTextColor(Color.parseColor("#98aab5"));
        }
        else {
            pouzitButton.setEnabled(true);
        }

        // kod
        kod.setText(jsonObject.optString("Code"));

        // Number of stamps at the card
        int stampsRequired = jsonObject.optInt("StampsRequired");
        // Number of stamps collected
        int stampsCurrent = jsonObject.optInt("StampsCurrent");

        // For example, 3 of 8 stamps collected shows the stamps label followed by 3/8.
        peciatkyText.setText(getString(R.string.stamps) + " " + String.valueOf(stampsCurrent) + "/" + String.valueOf(stampsRequired));

        // A card needing no stamps hides the whole stamp section; otherwise the grid is drawn in
        // rows of maxItemsInOneRow, five by default.
        if (stampsRequired < 1){
            peciatkyLayout.setVisibility(View.GONE);
        }
        else {
            drawStamps(stampsRequired, stampsCurrent, linearLayout, getApplicationContext(), maxItemsInOneRow);
        }

        buttomText.setText(jsonObject.optString("Text"));

        validUntilDate.setText(AppShared.dateToOurFormat(expirationDate) );


        // The cover image is addressed by the coupon Guid with a .jpg suffix, and kupon_default
        // shows while it loads and when loading fails.
        String cover_url = AppShared.COUPON_COVER_ADRESS + jsonObject.optString("Guid") + ".jpg";

        photo.setDefaultImageResId(R.drawable.kupon_default);
        photo.setErrorImageResId(R.drawable.kupon_default);
        photo.setImageUrl(cover_url,imageLoader);


    }



    /**
     * Alpha 0.2 leaves the image at 20 percent opacity, so the black backdrop set behind it shows
     * through.
     */
    public void darkenImage(ImageView imageView){
        imageView.setAlpha(0.2f);
    }

    /**
     * Lays stampsCount stamps out in rows of at most maxItemsInOneRow, and the first numberFull
     * of them are drawn as collected.
     */
    public void drawStamps(int stampsCount, int numberFull, LinearLayout linearLayout, Context context, int maxItemsInOneRow){

        int rows;
        int remainder;
        int totalLocal;
        int fullLocal;


        // count full and remainders - to create full and empty

        rows = stampsCount / maxItemsInOneRow;
        remainder = stampsCount % maxItemsInOneRow;

        if (remainder > 0){
            // create row with remainder
            // example 8 in total that will be 5, 3 items, because 8/5 =1 + 3 remainder
            rows++;
        }


        // Clears earlier rows so that a redraw on each resume does not append a second grid.
        linearLayout.removeAllViews();

        for (int i=0; i<rows; i++){

            // >>> total
            int tmp = stampsCount - ((i+1) * maxItemsInOneRow);
            if (tmp <= 0){
                totalLocal = stampsCount - (i * maxItemsInOneRow);
            }
            else {
                totalLocal = maxItemsInOneRow;
            }
            // <<< total

            // >>> full
            int tmp2 = numberFull - ((i+1) * maxItemsInOneRow);
            if (tmp2 <= 0){
                fullLocal = numberFull - (i * maxItemsInOneRow);
            }
            else {
                fullLocal = maxItemsInOneRow;
            }
            // <<< full

            View row = getRow(totalLocal, fullLocal, context);
            linearLayout.addView(row);
        }

    }



    public View getRow(int total, int full, Context context){
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated with a null parent and returned to drawStamps, which adds it to the grid.
        View row = inflater.inflate(R.layout.kupon_detail_peciatky_row,null);

        LinearLayout insideLinear = (LinearLayout)row.findViewById(R.id.mainLayout);


        // The first full cells keep the image defined in peciatky_layout and the rest are switched
        // to peciatka_round. Since the loop stops at total, a full count above total simply fills
        // the row.
        for (int i = 0; i< total; i++){
            if (i < full){
                View peciatka_full = inflater.inflate(R.layout.peciatky_layout,null);
                insideLinear.addView(peciatka_full);
            }
            else{
                View peciatka_empty = inflater.inflate(R.layout.peciatky_layout,null);
                ImageView image = (ImageView)peciatka_empty.findViewById(R.id.image);
                image.setImageResource(R.drawable.peciatka_round);
                insideLinear.addView(peciatka_empty);
            }
        }
        return row;
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_kupon_detail, menu);
        // Returning true lets the inflated menu be shown.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();



        // The up arrow opens the coupon list as a new activity without finishing this one, and the
        // item is still passed to the superclass.
        if(android.R.id.home == item.getItemId()){

            Intent intent = new Intent(KuponDetailNotificationActivity.this,KuponyActivity.class);
            startActivity(intent);

        }

        return super.onOptionsItemSelected(item);
    }






    private void useCoupon(int id){





        // This local object shadows the jsonObject field and holds only the request body, the
        // coupon id and the current time from AppShared.getDateTime.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("CouponId", id);
            jsonObject.put("DateUsed",AppShared.getDateTime());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        final JsonObjectRequestSecure jsonObjectRequest = new JsonObjectRequestSecure(
                Request.Method.POST,
                AppShared.COUPON_USE,
                jsonObject,
                AppShared.token,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {

                        // optBoolean treats a missing Successful field as false, so only an
                        // explicit true reaches this branch.
                        if (response.optBoolean("Successful") == true){
                            // success
                        }
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {



                    }
                } , AppShared.mRequestQueue);

        jsonObjectRequest.start();


    }


    private void loadDetail(int couponId){

        // Stays visible until refreshData or the error listener hides it.
        progressBar.setVisibility(View.VISIBLE);

        JSONObject params = new JSONObject();
        try {
            params.put("CouponId", couponId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JsonObjectRequestSecure jsonObjectRequestSecure = new JsonObjectRequestSecure(
                Request.Method.POST,
                AppShared.COUPON_DETAILS,
                params,
                AppShared.token,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {

                        // Stored in the shared AppShared.KuponDetail as well, so any code reading
                        // that field afterwards sees this coupon.
                        AppShared.KuponDetail = response;
                        jsonObject = AppShared.KuponDetail;
                        refreshData();

                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {

                        progressBar.setVisibility(View.GONE);

                        Toast.makeText(getApplicationContext(), R.string.text_general_error, Toast.LENGTH_SHORT).show();

                        // finish only takes effect after this callback returns, so the coupon list
                        // below still starts and replaces this screen.
                        KuponDetailNotificationActivity.this.finish();
                        Intent intent = new Intent(KuponDetailNotificationActivity.this, KuponyActivity.class);
                        startActivity(intent);

                    }
                }, AppShared.mRequestQueue);

        jsonObjectRequestSecure.start();
    }






}

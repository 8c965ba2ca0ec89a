/*
 * Shows the coupon held in AppShared.KuponDetail and lets the user confirm using it. refreshData
 * fills the title, venture, discount and days left, and enables the use button only for an active,
 * unused coupon. Confirming queues the coupon as unsent, removes one matching copy from the stamp
 * and extra lists, marks it used, adds it to the used list, saves the lists, switches to the used
 * layout and then tries to send the queued coupons. Cancel, OK and home all close the screen.
 */
package sk.obvatra.zonecode;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KuponyConfirmationUseActivity extends Activity {

    /**
     * Assigned when the instance is created; it is the same object as AppShared.KuponDetail at
     * that moment, so the puts below change the shared detail too.
     */
    JSONObject jsonObject = AppShared.KuponDetail;

    TextView ventureText;
    TextView titleText;
    Button zlavaButton;
    TextView zlavaSubtitleText;
    Button zrusitButton;
    Button pouzitButton;
    RelativeLayout confirmationLayout;
    RelativeLayout usedLayout;
    Button okButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kupony_confirmation_use);

        ventureText = (TextView) findViewById(R.id.ventureText);
        titleText = (TextView) findViewById(R.id.titleText);
        zlavaButton = (Button) findViewById(R.id.zlavaButton);
        zlavaSubtitleText = (TextView) findViewById(R.id.zlavaSubtitleText);
        zrusitButton = (Button) findViewById(R.id.zrusitButton);
        pouzitButton = (Button) findViewById(R.id.pouzitButton);
        confirmationLayout = (RelativeLayout) findViewById(R.id.confirmationLayout);
        usedLayout = (RelativeLayout) findViewById(R.id.usedLayout);
        okButton = (Button) findViewById(R.id.okButton);

        //ACTIVITY CONFIG
        ActionBar mActionBar = getActionBar();
        mActionBar.setDisplayHomeAsUpEnabled(true);
        mActionBar.setHomeButtonEnabled(true);
        mActionBar.setDisplayShowHomeEnabled(true);
        mActionBar.setDisplayShowTitleEnabled(true);
        mActionBar.setDisplayUseLogoEnabled(true);
        mActionBar.setDisplayUseLogoEnabled(false);
        mActionBar.setDisplayShowHomeEnabled(false);

        // The screen starts in the confirmation state; confirming swaps to the used layout.
        confirmationLayout.setVisibility(View.VISIBLE);
        usedLayout.setVisibility(View.GONE);

        pouzitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The coupon is queued as unsent before any list changes, so it is already stored
                // when sendUnsentCoupons runs below.
                AppShared.putIntoUnsentCoupons(AppShared.UnsentCoupons, AppShared.KuponDetail, AppShared.UnsentCouponsFileName, getApplicationContext());



                // Change the state of AppShared.KuponyExtra
                List<JSONObject> temp = new ArrayList<JSONObject>();
                // The list is copied, cleared and rebuilt. If the coupon is active, only the first
                // entry with its Id is dropped: ids [5, 7, 5] with coupon 5 give [7, 5]. If it is
                // inactive, every entry is kept.
                temp.addAll(AppShared.KuponyExtra);
                AppShared.KuponyExtra.clear();
                boolean removedOnce = false;

                for (int i = 0; i  < temp.size(); i++) {

                    if (temp.get(i).optInt("Id") != jsonObject.optInt("Id")) {
                        AppShared.KuponyExtra.add(temp.get(i));
                    } else if (temp.get(i).optInt("Id") == jsonObject.optInt("Id") && jsonObject.optBoolean("IsActive") && !removedOnce) { // jsonObject has the newest state
                        removedOnce = true;
                    } else if (temp.get(i).optInt("Id") == jsonObject.optInt("Id") && !jsonObject.optBoolean("IsActive") && !removedOnce) { // write the older state
                        AppShared.KuponyExtra.add(temp.get(i));
                    } else if (temp.get(i).optInt("Id") == jsonObject.optInt("Id") && removedOnce) { // additional objects for the Id
                        AppShared.KuponyExtra.add(temp.get(i));
                    }
                }

                // Change the state of AppShared.KuponyPeciatky
                temp.clear();
                temp.addAll(AppShared.KuponyPeciatky);
                AppShared.KuponyPeciatky.clear();
                removedOnce = false;

                for (int i = 0; i  < temp.size(); i++) {

                    if (temp.get(i).optInt("Id") != jsonObject.optInt("Id")) {
                        AppShared.KuponyPeciatky.add(temp.get(i));
                    } else if (temp.get(i).optInt("Id") == jsonObject.optInt("Id") && jsonObject.optBoolean("IsActive") && !removedOnce) { // jsonObject has the newest state
                        removedOnce = true;
                    } else if (temp.get(i).optInt("Id") == jsonObject.optInt("Id") && !jsonObject.optBoolean("IsActive") && !removedOnce) { // write the older state
                        AppShared.KuponyPeciatky.add(temp.get(i));
                    } else if (temp.get(i).optInt("Id") == jsonObject.optInt("Id") && removedOnce) { // additional objects for the Id
                        AppShared.KuponyPeciatky.add(temp.get(i));
                    }
                }


                // change json object

                try {
                    // These puts must follow both loops, which read IsActive; setting it false
                    // first would keep every matching entry.
                    jsonObject.put("Used", true);
                    jsonObject.put("IsActive", false);
                    jsonObject.put("IsNew", false); // used coupons are not new
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // put object into used coupons
                AppShared.KuponyPouzite.add(jsonObject);

                // Write the modified AppShared.KuponyPeciatky AppShared.KuponyExtra to file
                AppShared.writeCurrentStateCouponsToFile(getApplicationContext());


                confirmationLayout.setVisibility(View.GONE);
                usedLayout.setVisibility(View.VISIBLE);

                // Queued coupons are sent only after the state is saved; both callbacks are empty,
                // so the result does not change the screen.
                AppShared.sendUnsentCoupons(AppShared.UnsentCoupons, getApplicationContext(), new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {

                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }
                });
            }
        });


        okButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        zrusitButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        refreshData();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_kupony_confirmation_use, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();

        // Home closes the screen, but the item is still passed to the base class.
        if (android.R.id.home == item.getItemId()) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    public void refreshData(){
        titleText.setText(jsonObject.optString("Title"));
        ventureText.setText(jsonObject.optString("VentureName"));

        String discountText = "";
        // DiscountType 0 shows a percentage and 1 shows the currency symbol; any other type leaves
        // the text empty. A Discount of 10 with type 0 gives the discount label, then "10.00%";
        // String.format uses the default locale, so the decimal mark may be a comma.
        if(jsonObject.optInt("DiscountType") == 0){
            discountText = getString(R.string.discount)
                    + " " + String.format("%.2f", jsonObject.optDouble("Discount")) + "%";
        } else if(jsonObject.optInt("DiscountType") == 1) {
            discountText = getString(R.string.discount)
                    + " " + String.format("%.2f", jsonObject.optDouble("Discount")) + getString(R.string.currency_symbol);
        }
        zlavaButton.setText(discountText);

        String leftDays = "";
        Date expirationDate = AppShared.serverTimeToDate(jsonObject.optString("ExpirationDate"));
        Date today = new Date();
        long diff = expirationDate.getTime() - today.getTime();
        // Whole days are cut down and then 1 is added: 30 hours left gives 1 + 1 = 2 days, and 5
        // hours left gives 0 + 1 = 1 day. A result of 0 or less leaves the subtitle empty.
        long days = (TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS)) + 1;
        if (days == 1) {
            leftDays = getString(R.string.left_one)
                    + " " + days + " "
                    + getString(R.string.days_one);
        } else if (days > 1) {
            leftDays = getString(R.string.left_more)
                    + " " + days + " "
                    + getString(R.string.days_more);
        }
        zlavaSubtitleText.setText(leftDays);

        // Used counts as false when missing, so only an active coupon not marked used can be
        // confirmed.
        if (jsonObject.optBoolean("IsActive") && !jsonObject.optBoolean("Used", false)) {
            pouzitButton.setEnabled(true);
        } else {
            pouzitButton.setEnabled(false);
        }
    }
}

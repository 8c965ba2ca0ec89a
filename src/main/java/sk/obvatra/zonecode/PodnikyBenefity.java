/*
 * Shows the benefits a venture offers the user, read from the shared JSON string in
 * AppShared.ventureBenefits. onResume hides the four panels and reads the shared JSON and the logo
 * URL. refreshContent then picks one panel from "DiscountType" (0 flat discount, 1 graded
 * discount, 2 credit) and from whether "MemberSince" formats to a non-empty date. A join button
 * calls addMeToVentureAndRefresh. It posts the venture id, then fetches the venture details,
 * merges them into the shared JSON strings and the cached venture list, and draws the screen
 * again. Logos load through a Volley ImageLoader whose listener crops each image to a circle.
 */
package sk.obvatra.zonecode;

import android.app.ActionBar;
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
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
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

public class PodnikyBenefity extends BaseActivity {

    /**
     * One panel per case. onResume and the join callback set all four to GONE before
     * refreshContent makes one visible, so a fresh render never stacks on an older one. Credit
     * ventures reuse the two flat panels.
     */
    RelativeLayout flatDiscountNotMemberBody;
    RelativeLayout flatDiscountMemberBody;
    RelativeLayout variableDiscountNotMemberBody;
    RelativeLayout variableDiscountMemberBody;
    RelativeLayout mainRelativeLayout;

    ImageView topLogo;
    TextView topTitle;

    /**
     * Join button on the flat/credit non-member panel. refreshContent wires it with discountType
     * 1, so a failed join relabels this button.
     */
    Button statSaClenomButton;
    /**
     * Join button on the graded non-member panel, wired with discountType 2.
     */
    Button statSaClenomButtonVariable;

    /**
     * Copy of AppShared.ventureBenefits, taken in onResume and again after a join; refreshContent
     * parses it.
     */
    String VentureJSON;
    /**
     * Read from the "VentureLogoURL" intent extra in onResume. The flat and credit show methods
     * reuse it, so they depend on onResume having run first.
     */
    String ventureLogoURL;

    /**
     * Built once in the constructor over the shared request queue and logo memory cache; every
     * logo on this screen goes through it.
     */
    private ImageLoader mImageLoader;


    /**
     * A resource id of 0 means "leave the view as it is" for the error case and for a response
     * without a bitmap.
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
                // Volley's ImageLoader calls onResponse at once, with a null bitmap when the image
                // is not cached, so the default image shows until the download arrives.
                if (response.getBitmap() != null) {

                    // The circle's diameter is the bitmap's own height. A 300x200 logo becomes a
                    // 200x200 round image cut from its centre.
                    view.setImageBitmap(getProfileImageBitmap(response.getBitmap(),response.getBitmap().getHeight()));
                } else if (defaultImageResId != 0) {
                    view.setImageResource(defaultImageResId);
                }
            }
        };
    }

    public PodnikyBenefity(){
        // This runs at construction, so AppShared.mRequestQueue and mMemoryCacheLogos must already
        // be set.
        mImageLoader = new ImageLoader(AppShared.mRequestQueue, AppShared.mMemoryCacheLogos);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The view lookups below need setContentView to have run first, otherwise findViewById
        // finds nothing.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_podniky_benefity);
        flatDiscountNotMemberBody = (RelativeLayout)findViewById(R.id.flatDiscountNotMemberBody);
        flatDiscountMemberBody = (RelativeLayout)findViewById(R.id.flatDiscountMemberBody);
        variableDiscountNotMemberBody = (RelativeLayout)findViewById(R.id.variableDiscountNotMemberBody);
        variableDiscountMemberBody = (RelativeLayout)findViewById(R.id.variableDiscountMemberBody);
        mainRelativeLayout = (RelativeLayout)findViewById(R.id.mainRelativeLayout);
        topLogo = (ImageView)findViewById(R.id.topLogo);
        topTitle = (TextView)findViewById(R.id.topTitle);
        statSaClenomButton = (Button)findViewById(R.id.statSaClenomButton);
        statSaClenomButtonVariable = (Button)findViewById(R.id.statSaClenomButtonVariable);

        // Make the system action bar title white
        int actionBarTitleId = Resources.getSystem().getIdentifier("action_bar_title", "id", "android");
        // getIdentifier returns 0 when the platform has no view with that name, so 0 skips the
        // recolouring.
        if (actionBarTitleId > 0) {
            TextView title = (TextView) findViewById(actionBarTitleId);
            if (title != null) {
                title.setTextColor(Color.WHITE);
            }
        }

        final ActionBar mActionBar=getActionBar();


        // Home-as-up is turned on here; a press arrives as android.R.id.home in
        // onOptionsItemSelected. The later setDisplayShowHomeEnabled(false) overrides the earlier
        // true.
        mActionBar.setDisplayHomeAsUpEnabled(true);
        mActionBar.setHomeButtonEnabled(true);
        mActionBar.setDisplayShowHomeEnabled(true);
        mActionBar.setDisplayUseLogoEnabled(false);
        mActionBar.setDisplayShowHomeEnabled(false);

        List<BenefityDescription> benefityCategories = new ArrayList<BenefityDescription>();

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Every resume draws the screen again, so all panels start hidden and only the one
        // refreshContent picks becomes visible.
        flatDiscountNotMemberBody.setVisibility(View.GONE);
        flatDiscountMemberBody.setVisibility(View.GONE);
        variableDiscountNotMemberBody.setVisibility(View.GONE);
        variableDiscountMemberBody.setVisibility(View.GONE);

        // Shared state is read fresh on each resume, so a change made by the join callback shows
        // up when the user comes back.
        VentureJSON = AppShared.ventureBenefits;

        if (AppShared.SHOW_LOG)
            Log.d("BenefityJSON", VentureJSON);

        ventureLogoURL = getIntent().getStringExtra("VentureLogoURL");

        // The header logo uses the same circular listener as the panel logos.
        mImageLoader.get(ventureLogoURL, getImageListener(topLogo,R.drawable.image_default,R.drawable.image_error));

        refreshContent(VentureJSON);


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.podniky_benefity, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Up navigation closes the activity; the item is still passed to the base class.
        if (android.R.id.home == item.getItemId()) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * The JSON is a single venture object. Dispatch is on "DiscountType", and membership is shown
     * by "MemberSince" formatting to a non-empty string. Any JSONException from a required key
     * (getInt, getString, getDouble) skips the rest of the render, and the panels stay hidden. A
     * type outside 0 to 2 also shows nothing. Only the graded branch fills benefityCategories.
     */
    public void refreshContent(String json)  {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        List<BenefityDescription> benefityCategories = new ArrayList<BenefityDescription>();

        try {

            // optString gives "" when "Name" is missing. The getString("Name") calls further down
            // throw instead, which aborts the render.
            topTitle.setText(jsonObject.optString("Name"));
            // FLAT DISCOUNT
            if (jsonObject.getInt("DiscountType") == 0) {

                // A venture counts as joined when its "MemberSince" value converts to a date and
                // formats to a non-empty string.
                String datum = AppShared.dateToOurFormat(AppShared.serverTimeToDate(jsonObject.getString("MemberSince")));
                if (datum != null && !datum.isEmpty()) {
                    final List<String> benefitsString = new ArrayList<String>();
                    try {
                        JSONArray benefits = jsonObject.getJSONArray("Benefits");
                        for (int k = 0; k < benefits.length(); k++) {
                            // A non-string element throws ClassCastException, which the generic
                            // catch takes. The strings added before it are kept: ["a", 5, "b"]
                            // yields ["a"].
                            benefitsString.add((String) benefits.get(k));
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    showFlatDiscountMember(jsonObject.getString("Name"), jsonObject.getDouble("Discount"), benefitsString);
                } else {
                    final List<String> benefitsString = new ArrayList<String>();
                    try {
                        JSONArray benefits = jsonObject.getJSONArray("Benefits");
                        for (int k = 0; k < benefits.length(); k++) {
                            benefitsString.add((String) benefits.get(k));
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The id is copied into a final local so the click listener can capture it.
                    // Passing 1 makes a failed join relabel statSaClenomButton.
                    final int VentureId = jsonObject.getInt("Id");
                    statSaClenomButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            addMeToVentureAndRefresh(VentureId, 1);

                        }
                    });

                    showFlatDiscountNotMember(jsonObject.getString("Name"), jsonObject.getDouble("Discount"), benefitsString);
                }

            }

            // VARIABLE DISCOUNT
            else if (jsonObject.getInt("DiscountType") == 1) {

                // The graded branch parses the original string again and copies "Grades" through
                // toString into a separate array, leaving jsonObject untouched.
                JSONObject ventureCopy = new JSONObject(json);
                JSONArray jsonArray = new JSONArray(ventureCopy.getJSONArray("Grades").toString());
                List<VentureGrades> grades = new ArrayList<VentureGrades>();

                // If several grades are marked UserActive, the last one in the array ends up as
                // currentGrade.
                VentureGrades currentGrade = null;
                int currentMedal = 0;

                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jObj = jsonArray.getJSONObject(i);

                    final List<String> benefitsString = new ArrayList<String>();
                    try {
                        JSONArray benefits = jObj.getJSONArray("Benefits");
                        for (int k = 0; k < benefits.length(); k++) {
                            benefitsString.add((String) benefits.get(k));
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // optDouble gives NaN and optInt 0 for missing keys.
                    // getDouble("AmountRequestedHold") throws instead and aborts the whole render.
                    // Missing dates pass "" to serverTimeToDate.
                    grades.add(new VentureGrades(
                            jObj.optDouble("AmountCurrent"),
                            jObj.optDouble("AmountRequested"),
                            jObj.getDouble("AmountRequestedHold"),
                            benefitsString, jObj.optString("DiscountDescription"),
                            jObj.optString("DiscountDescriptionValue"),
                            jObj.optInt("DurationDays"),
                            AppShared.serverTimeToDate(jObj.optString("EndDate")),
                            jObj.optString("GradeDescription"),
                            jObj.optInt("GradeId"),
                            jObj.optInt("GradeLevel"),
                            AppShared.serverTimeToDate(jObj.optString("StartDate")),
                            jObj.optBoolean("UseGradeCondition"),
                            jObj.optBoolean("UserActive")
                            ));

                }

                // Highest GradeLevel present, or -1 for no grades; the member view compares the
                // active grade with it.
                int topGrade = getTopGradeLevel(grades);
                int buttomGrade = getButtomGradePositionInArray(grades);

                for (int i = 0; i < grades.size(); i++) {
                    VentureGrades grade = grades.get(i);

                    // Levels 0, 1 and 2 each pick their own drawable; any other level keeps the
                    // level-0 drawable.
                    int medal = R.drawable.benefit_bronzovy;
                    if (grade.GradeLevel == 0)
                        medal = R.drawable.benefit_bronzovy;
                    else if (grade.GradeLevel == 1)
                        medal = R.drawable.benefit_strieborny;
                    else if (grade.GradeLevel == 2)
                        medal = R.drawable.benefit_zlaty;

                    // The active grade uses the longer constructor. It adds the flag, the amount
                    // still held back (AmountRequestedHold minus AmountCurrent, e.g. 500 - 320 =
                    // 180) and EndDate. Both forms pass AmountRequestedHold minus AmountRequested.
                    if (grade.UserActive) {
                        benefityCategories.add(new BenefityDescription(medal, grade.DiscountDescription, grade.DiscountDescriptionValue, grade.Benefits, this, grade.GradeDescription, true, grade.AmountRequestedHold - grade.AmountCurrent, grade.EndDate, grade.AmountRequested, grade.AmountRequestedHold - grade.AmountRequested, grade.DurationDays, grade.GradeLevel, grade.UseGradeCondition));
                        currentGrade = grade;
                        currentMedal = medal;
                    } else
                        benefityCategories.add(new BenefityDescription(medal, grade.DiscountDescription, grade.DiscountDescriptionValue, grade.Benefits, this, grade.GradeDescription, grade.AmountRequested, grade.AmountRequestedHold - grade.AmountRequested, grade.DurationDays, grade.GradeLevel, grade.UseGradeCondition));

                }
                // Same membership test as the flat branch, read from the re-parsed copy.
                String datum = AppShared.dateToOurFormat(AppShared.serverTimeToDate(ventureCopy.getString("MemberSince")));
                if (datum != null && !datum.isEmpty()) {
                    if (currentGrade != null) {

                        // Below the top level the member gets a progress bar toward the next
                        // level. At the top level no bar is drawn.
                        if (currentGrade.GradeLevel != topGrade) {

                            // The next level is looked up as the active level + 1 among the parsed
                            // grades, so levels are expected to be consecutive.
                            int nextGradeLevel = (currentGrade.getGradeByGradeLevel(currentGrade.GradeLevel + 1, grades).GradeLevel);
                            VentureGrades nextLevelGrade = null;
                            if (nextGradeLevel != 0)
                                nextLevelGrade = (currentGrade.getGradeByGradeLevel(currentGrade.GradeLevel + 1, grades));

                            // The bar runs from the active grade's threshold to the next one's.
                            // With thresholds 100 and 300 and 180 spent, it sits at 180 and
                            // toSpendToGoUp is 300 - 180 = 120.
                            double minValue = currentGrade.AmountRequested;
                            double maxValue = nextLevelGrade.AmountRequested;

                            double currentValue = currentGrade.AmountCurrent;
                            double toSpendToGoUp = maxValue - currentValue;

                            showVariableDiscountMember(currentMedal, currentGrade.GradeDescription, currentGrade.DiscountDescription + " " + currentGrade.DiscountDescriptionValue, toSpendToGoUp, minValue, maxValue, currentValue, benefityCategories, false, nextLevelGrade.GradeDescription);
                        } else {
                            // Zeros and topGrade true make showVariableDiscountMember skip the bar
                            // entirely.
                            showVariableDiscountMember(currentMedal, currentGrade.GradeDescription, currentGrade.DiscountDescription + " " + currentGrade.DiscountDescriptionValue, 0, 0, 0, 0, benefityCategories, true, "");
                        }
                    } else {

                        // A member without an active grade aims at the lowest level. The strict
                        // comparison keeps the first of equal levels, and grades.get(0) expects at
                        // least one grade.
                        VentureGrades lowestGrade = grades.get(0);
                        for (int i = 0; i < grades.size(); i++) {
                            if (grades.get(i).GradeLevel < lowestGrade.GradeLevel)
                                lowestGrade = grades.get(i);
                        }

                        // The bar starts at 0 here. With a lowest threshold of 100 and 40 spent,
                        // 60 remain.
                        double minValue = 0;
                        double maxValue = lowestGrade.AmountRequested;

                        double currentValue = lowestGrade.AmountCurrent;
                        double toSpendToGoUp = maxValue - currentValue;

                        // The venture's Guid is passed so its image is loaded by URL instead of a
                        // medal drawable.
                        showVariableDiscountMemberNoActive(ventureCopy.getString("Guid"), ventureCopy.getString("Name"), toSpendToGoUp, minValue, maxValue, currentValue, benefityCategories,lowestGrade.GradeDescription);


                    }
                }
                else {
                    // Non-members see every grade as a row. Passing 2 makes a failed join relabel
                    // statSaClenomButtonVariable.
                    final int VentureId = ventureCopy.getInt("Id");

                    statSaClenomButtonVariable.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            addMeToVentureAndRefresh(VentureId, 2);

                        }
                    });
                    showVariableDiscountNotMember(benefityCategories);

                }



            }
            // CREDIT
            else if (jsonObject.getInt("DiscountType") == 2) {
                // Credit ventures reuse the flat panels and show "VendorCredits" where the
                // discount would be.
                String datum = AppShared.dateToOurFormat(AppShared.serverTimeToDate(jsonObject.getString("MemberSince")));
                if (datum != null && !datum.isEmpty()) {

                    final List<String> benefitsString = new ArrayList<String>();
                    try {
                        JSONArray benefits = jsonObject.getJSONArray("Benefits");
                        for (int k = 0; k < benefits.length(); k++) {
                            benefitsString.add((String) benefits.get(k));
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    showCreditMember(jsonObject.getString("Name"), jsonObject.getDouble("VendorCredits"), benefitsString);
                } else {

                    final List<String> benefitsString = new ArrayList<String>();
                    try {
                        JSONArray benefits = jsonObject.getJSONArray("Benefits");
                        for (int k = 0; k < benefits.length(); k++) {
                            benefitsString.add((String) benefits.get(k));
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    final int VentureId = jsonObject.getInt("Id");
                    statSaClenomButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            addMeToVentureAndRefresh(VentureId, 1);

                        }
                    });

                    showCreditsNotMember(jsonObject.getString("Name"), jsonObject.getDouble("VendorCredits"), benefitsString);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Largest GradeLevel in the list. Levels 0, 2, 1 give 2, and an empty list gives -1.
     */
    public int getTopGradeLevel(List<VentureGrades> grades) {

        int ret = -1;
        for (int i = 0; i < grades.size(); i++) {
            VentureGrades grade = grades.get(i);

            if (grade.GradeLevel > ret)
                ret = grade.GradeLevel;

        }

        return ret;
    }

    /**
     * Index of the first grade with the lowest level. Levels [1, 0, 0] give 1, and an empty list
     * gives 0 without touching the list.
     */
    public int getButtomGradePositionInArray(List<VentureGrades> grades) {

        int ret = 0;
        for (int i = 0; i < grades.size(); i++) {
            VentureGrades grade = grades.get(i);

            if (grade.GradeLevel < grades.get(ret).GradeLevel)
                ret = i;

        }

        return ret;
    }


    /**
     * Fills the flat non-member panel. The discount is formatted to one decimal (12.5 becomes
     * "12.5") with the default locale, so the separator may be a comma.
     */
    public void showFlatDiscountNotMember(String ventureName, double discount, List<String> benefits) {
        flatDiscountNotMemberBody.setVisibility(View.VISIBLE);

        ImageView flatDiscountNotMemeberLogo = (ImageView)findViewById(R.id.flatDiscountNotMemeberLogo);

        mImageLoader.get(ventureLogoURL, getImageListener(flatDiscountNotMemeberLogo,R.drawable.image_default,R.drawable.image_error));

        TextView flatDiscountPodnikZakaznik = (TextView)findViewById(R.id.flatDiscountPodnikZakaznik);
        flatDiscountPodnikZakaznik.setText(ventureName + " zákazník");

        TextView flatDiscountZlava = (TextView)findViewById(R.id.flatDiscountZlava);
        flatDiscountZlava.setText("Zľava " + String.format("%.1f", discount) + "%");

        LinearLayout flatDiscountBenefitsRows = (LinearLayout)findViewById(R.id.flatDiscountBenefitsRows);
        // Rows are cleared first because this panel is filled again on every resume and after
        // joining. One benefit layout is inflated per string.
        flatDiscountBenefitsRows.removeAllViews();

        for (int i = 0; i < benefits.size(); i++) {
            RelativeLayout benefit = (RelativeLayout)View.inflate(this, R.layout.benefit, null);
            TextView benefitText = (TextView)benefit.findViewById(R.id.benefitText);
            benefitText.setText(benefits.get(i));
            flatDiscountBenefitsRows.addView(benefit);
        }

    }

    /**
     * Same panel and views as the flat non-member case, but with a credit label. %.0f rounds half
     * up, so 12.5 credits show as "13".
     */
    public void showCreditsNotMember(String ventureName, double credits, List<String> benefits) {
        flatDiscountNotMemberBody.setVisibility(View.VISIBLE);

        ImageView flatDiscountNotMemeberLogo = (ImageView)findViewById(R.id.flatDiscountNotMemeberLogo);

        mImageLoader.get(ventureLogoURL, getImageListener(flatDiscountNotMemeberLogo,R.drawable.image_default,R.drawable.image_error));

        TextView flatDiscountPodnikZakaznik = (TextView)findViewById(R.id.flatDiscountPodnikZakaznik);
        flatDiscountPodnikZakaznik.setText(ventureName + " zákazník");

        TextView flatDiscountZlava = (TextView)findViewById(R.id.flatDiscountZlava);
        flatDiscountZlava.setText("Kreditov " + String.format("%.0f", credits));

        LinearLayout flatDiscountBenefitsRows = (LinearLayout)findViewById(R.id.flatDiscountBenefitsRows);
        flatDiscountBenefitsRows.removeAllViews();

        for (int i = 0; i < benefits.size(); i++) {
            RelativeLayout benefit = (RelativeLayout)View.inflate(this, R.layout.benefit, null);
            TextView benefitText = (TextView)benefit.findViewById(R.id.benefitText);
            benefitText.setText(benefits.get(i));
            flatDiscountBenefitsRows.addView(benefit);
        }

    }

    /**
     * Flat member panel. Same layout steps as the non-member case, but with the member panel's own
     * view ids.
     */
    public void showFlatDiscountMember(String ventureName, double discount, List<String> benefits) {
        flatDiscountMemberBody.setVisibility(View.VISIBLE);

        ImageView flatDiscountMemeberLogo = (ImageView)findViewById(R.id.flatDiscountMemeberLogo);

        mImageLoader.get(ventureLogoURL, getImageListener(flatDiscountMemeberLogo,R.drawable.image_default,R.drawable.image_error));

        TextView flatDiscountMemberName = (TextView)findViewById(R.id.flatDiscountUser);
        flatDiscountMemberName.setText(ventureName + " zákazník");

        TextView flatDiscountMemberDiscount = (TextView)findViewById(R.id.faltDiscountMemberDiscount);
        flatDiscountMemberDiscount.setText("Zľava " + String.format("%.1f", discount) + "%");

        LinearLayout flatDiscountMemberBenefitsRows = (LinearLayout)findViewById(R.id.flatDiscountMemberBenefitsRows);
        flatDiscountMemberBenefitsRows.removeAllViews();

        for (int i = 0; i < benefits.size(); i++) {
            RelativeLayout benefit = (RelativeLayout)View.inflate(this, R.layout.benefit, null);
            TextView benefitText = (TextView)benefit.findViewById(R.id.benefitText);
            benefitText.setText(benefits.get(i));
            flatDiscountMemberBenefitsRows.addView(benefit);
        }

    }

    /**
     * Credit member case on the flat member panel, with credits rounded to a whole number.
     */
    public void showCreditMember(String ventureName, double credits, List<String> benefits) {
        flatDiscountMemberBody.setVisibility(View.VISIBLE);

        ImageView flatDiscountMemeberLogo = (ImageView)findViewById(R.id.flatDiscountMemeberLogo);

        mImageLoader.get(ventureLogoURL, getImageListener(flatDiscountMemeberLogo,R.drawable.image_default,R.drawable.image_error));

        TextView flatDiscountMemberName = (TextView)findViewById(R.id.flatDiscountUser);
        flatDiscountMemberName.setText(ventureName + " zákazník");

        TextView flatDiscountMemberDiscount = (TextView)findViewById(R.id.faltDiscountMemberDiscount);
        flatDiscountMemberDiscount.setText("Kreditov " + String.format("%.0f", credits));

        LinearLayout flatDiscountMemberBenefitsRows = (LinearLayout)findViewById(R.id.flatDiscountMemberBenefitsRows);
        flatDiscountMemberBenefitsRows.removeAllViews();

        for (int i = 0; i < benefits.size(); i++) {
            RelativeLayout benefit = (RelativeLayout)View.inflate(this, R.layout.benefit, null);
            TextView benefitText = (TextView)benefit.findViewById(R.id.benefitText);
            benefitText.setText(benefits.get(i));
            flatDiscountMemberBenefitsRows.addView(benefit);
        }

    }

    /**
     * Each grade row comes from its BenefityDescription's getView, so the row layout is decided
     * there.
     */
    public void showVariableDiscountNotMember(List<BenefityDescription> benefitCatefories) {
        variableDiscountNotMemberBody.setVisibility(View.VISIBLE);

        LinearLayout variableDiscountNotMemberBenefits = (LinearLayout)findViewById(R.id.variableDiscountNotMemberBenefits);
        variableDiscountNotMemberBenefits.removeAllViews();

        for (int i = 0; i < benefitCatefories.size(); i++) {
            variableDiscountNotMemberBenefits.addView(benefitCatefories.get(i).getView());
        }

    }

    /**
     * A progress bar is added only below the top grade. The bar container is cleared first, like
     * the benefit rows, because this runs again on every resume and after joining.
     */
    public void showVariableDiscountMember(int benefitImage ,String benefitTitle, String discountPlusValue, double toSpendToGoUp, double minValue, double maxValue, double currentValue, List<BenefityDescription> benefitsCategories, boolean topGrade, String toBecome) {
        variableDiscountMemberBody.setVisibility(View.VISIBLE);

        ImageView variableDiscountMemberImage = (ImageView)findViewById(R.id.variableDiscountMemberImage);
        // The medal is a drawable resource picked in refreshContent. The no-active variant loads
        // an image by URL instead.
        variableDiscountMemberImage.setImageResource(benefitImage);

        TextView flatDiscountMemberName = (TextView)findViewById(R.id.flatDiscountMemberName);
        flatDiscountMemberName.setText(benefitTitle);

        TextView flatDiscountMemberDiscount = (TextView)findViewById(R.id.flatDiscountMemberDiscount);
        flatDiscountMemberDiscount.setText(discountPlusValue);


        RelativeLayout variableDiscountMemberProgress = (RelativeLayout)findViewById(R.id.variableDiscountMemberProgress);
        variableDiscountMemberProgress.removeAllViews();

        // toBecome names the next grade on the bar; it is "" at the top level, where no bar is
        // built.
        if (topGrade == false ) {
            MineProgressBar mineProg = new MineProgressBar(this, minValue, maxValue, currentValue, toSpendToGoUp, toBecome, topGrade);
            variableDiscountMemberProgress.addView(mineProg.getView());
        }

        LinearLayout variableDiscountMemberBenefitsRows = (LinearLayout)findViewById(R.id.variableDiscountMemberBenefitsRows);
        variableDiscountMemberBenefitsRows.removeAllViews();

        for (int i = 0; i < benefitsCategories.size(); i++) {
            variableDiscountMemberBenefitsRows.addView(benefitsCategories.get(i).getView());
        }

    }

    /**
     * Used for a member who has joined but has no active grade. The discount row is hidden, and
     * the progress bar is always added.
     */
    public void showVariableDiscountMemberNoActive(String benefitImageGuid ,String benefitTitle, double toSpendToGoUp, double minValue, double maxValue, double currentValue, List<BenefityDescription> benefitsCategories, String toBecome) {
        variableDiscountMemberBody.setVisibility(View.VISIBLE);

        ImageView variableDiscountMemberImage = (ImageView)findViewById(R.id.variableDiscountMemberImage);
        // The image URL is the shared logo address, then the venture Guid, then the fixed suffix
        // "-4.png".
        String imageUrl = AppShared.PODNIKY_LOGO_ADRESS+benefitImageGuid+"-4.png";

        mImageLoader.get(imageUrl, getImageListener(variableDiscountMemberImage,R.drawable.image_default,R.drawable.image_error));

        TextView flatDiscountMemberName = (TextView)findViewById(R.id.flatDiscountMemberName);
        flatDiscountMemberName.setText(benefitTitle);

        RelativeLayout variableDiscountZlavaLayout = (RelativeLayout)findViewById(R.id.variableDiscountZlavaLayout);
        variableDiscountZlavaLayout.setVisibility(View.GONE);

        RelativeLayout variableDiscountMemberProgress = (RelativeLayout)findViewById(R.id.variableDiscountMemberProgress);
        variableDiscountMemberProgress.removeAllViews();

        MineProgressBar mineProg = new MineProgressBar(this, minValue, maxValue, currentValue, toSpendToGoUp, toBecome, false);
        variableDiscountMemberProgress.addView(mineProg.getView());

        LinearLayout variableDiscountMemberBenefitsRows = (LinearLayout)findViewById(R.id.variableDiscountMemberBenefitsRows);
        variableDiscountMemberBenefitsRows.removeAllViews();


        for (int i = 0; i < benefitsCategories.size(); i++) {
            variableDiscountMemberBenefitsRows.addView(benefitsCategories.get(i).getView());
        }

    }





    /**
     * Two requests are chained. The add request starts first, only when the network is available.
     * If its reply says the member was added, it starts the details request built up front, whose
     * success merges the reply and renders again.
     */
    private void addMeToVentureAndRefresh(final int ventureId, final int discountType) {

        // Body of the details request: {"VentureId": id}.
        final JSONObject json = new JSONObject();
        try {
            json.put("VentureId", ventureId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        final JsonObjectRequestSecure getVentureDetails = new JsonObjectRequestSecure(Request.Method.POST,
                AppShared.VENTURE_DETAIL_SERVICE, json, AppShared.token,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        JSONObject venture = null;
                        try {
                            // The merge starts from the current shared benefits JSON, so any key
                            // the reply lacks keeps its old value.
                            venture = new JSONObject(AppShared.ventureBenefits);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        if (AppShared.SHOW_LOG)
                            Log.d("JSON before put", venture.toString());

                        if (AppShared.SHOW_LOG)
                            Log.d("JSON response", response.toString());

                        if (venture != null) {
                            try {

                                // isNull is true both for a missing key and for JSON null, so only
                                // present, non-null fields overwrite the stored ones.
                                if (!response.isNull("About"))
                                    venture.put("About", response.getString("About"));

                                if (!response.isNull("AboutEN"))
                                    venture.put("AboutEN", response.getString("AboutEN"));

                                if (!response.isNull("MemberSince"))
                                    venture.put("MemberSince", response.getString("MemberSince"));

                                if (!response.isNull("MyRatingTime"))
                                    venture.put("MyRatingTime", response.getString("MyRatingTime"));

                                if (!response.isNull("Categories"))
                                    venture.put("Categories", response.getJSONArray("Categories"));

                                if (!response.isNull("Name"))
                                    venture.put("Name", response.getString("Name"));

                                if (!response.isNull("UserCount"))
                                    venture.put("UserCount", response.getInt("UserCount"));

                                if (!response.isNull("Guid"))
                                    venture.put("Guid", response.getString("Guid"));

                                if (!response.isNull("Category"))
                                    venture.put("Category", response.getString("Category"));

                                if (!response.isNull("RatingsCount"))
                                    venture.put("RatingsCount", response.getInt("RatingsCount"));

                                if (!response.isNull("UserPurchases"))
                                    venture.put("UserPurchases", response.getInt("UserPurchases"));

                                // Replacing "Grades" brings in the new UserActive flags, which the
                                // graded member view needs to find the active grade.
                                if (!response.isNull("Grades"))
                                    venture.put("Grades", response.getJSONArray("Grades"));

                                if (!response.isNull("Grade"))
                                    venture.put("Grade", response.getJSONObject("Grade"));

                                if (!response.isNull("Branches"))
                                    venture.put("Branches", response.getJSONArray("Branches"));

                                if (!response.isNull("Rating"))
                                    venture.put("Rating", response.getInt("Rating"));

                                if (!response.isNull("CodeScanCount"))
                                    venture.put("CodeScanCount", response.getInt("CodeScanCount"));

                                if (!response.isNull("Uri"))
                                    venture.put("Uri", response.getString("Uri"));

                                if (!response.isNull("Id"))
                                    venture.put("Id", response.getInt("Id"));

                                if (!response.isNull("Discount"))
                                    venture.put("Discount", response.getDouble("Discount"));

                                if (!response.isNull("Benefits"))
                                    venture.put("Benefits", response.getJSONArray("Benefits"));

                                if (!response.isNull("DiscountType"))
                                    venture.put("DiscountType", response.getInt("DiscountType"));


                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        // Both shared strings get the same merged venture, so other screens that
                        // read them see the new membership.
                        AppShared.ventureBenefits = venture.toString();
                        AppShared.ventureDetailsJSON = venture.toString();
                        if (AppShared.SHOW_LOG)
                            Log.d("addToVentureResponse", response.toString());
                        // The venture list entry gets "MemberSince" set to the current time, so it
                        // counts as joined even before other data refreshes.
                        AppShared.ventureJSON = addMemberSinceDateToJSON(AppShared.ventureJSON);
                        // The active grade from the response is put under "Grade", and this runs
                        // on the string that already has the new date.
                        AppShared.ventureJSON = addNewGradeIfAvailable(AppShared.ventureJSON, response);
                        try {
                            // The cached venture with this id is replaced by the updated object.
                            AppShared.replaceVentureWithId(ventureId, new JSONObject(AppShared.ventureJSON));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // Same reset as onResume: hide every panel, take the new shared JSON and
                        // render once more, so the member panel replaces the join panel.
                        flatDiscountNotMemberBody.setVisibility(View.GONE);
                        flatDiscountMemberBody.setVisibility(View.GONE);
                        variableDiscountNotMemberBody.setVisibility(View.GONE);
                        variableDiscountMemberBody.setVisibility(View.GONE);
                        VentureJSON = AppShared.ventureBenefits;

                        if (AppShared.SHOW_LOG)
                            Log.d("JSON za refresh", VentureJSON);

                        refreshContent(VentureJSON);
                    }

                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed details request only shows a toast. The join itself has already
                // succeeded at this point.
                showToast(getResources().getString(R.string.title_general_error));
            }
        }, AppShared.mRequestQueue);

        // The add request sends the id as decimal text, e.g. 42 becomes "42".
        String ventureIdString = "";

        try {
            ventureIdString = String.valueOf(ventureId);
        }catch (Exception e){
            e.printStackTrace();
        }

        JsonObjectRequestSecureString addMeToVenture = new JsonObjectRequestSecureString(Request.Method.POST, AppShared.ADD_ME_TO_VENTURE_SERVICE, ventureIdString, AppShared.token,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        boolean added = false;
                        try {
                            // A missing "MemberAdded" leaves added false, which is handled as a
                            // failed join.
                            added = response.getBoolean("MemberAdded");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        if (added) {
                            getVentureDetails.start();
                        } else {
                            // discountType picks the button that shows the failure text; any value
                            // other than 1 or 2 changes no label.
                            if (discountType == 1) {
                                statSaClenomButton.setText(getString(R.string.adding_to_venture_failed));
                            } else if (discountType == 2) {
                                statSaClenomButtonVariable.setText(getString(R.string.adding_to_venture_failed));
                            }
                        }


                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (discountType == 1) {
                    statSaClenomButton.setText(getString(R.string.adding_to_venture_failed));
                } else if (discountType == 2) {
                    statSaClenomButtonVariable.setText(getString(R.string.adding_to_venture_failed));
                }
            }
        }, AppShared.mRequestQueue);

        // Only the first request is gated here; the details request runs only from its success
        // callback.
        if (isNetworkAvailable()) {
            addMeToVenture.start();
        } else {
            Toast.makeText(getApplicationContext(), R.string.text_internet_connection_not_available, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns "" for null, empty or unparsable input. Otherwise it returns the object again with
     * "MemberSince" set to AppShared.getDateTime(), overwriting any old value.
     */
    public String addMemberSinceDateToJSON(String json) {
        String result = "";
        JSONObject jsonObject = null;

        if (json != null && !json.isEmpty()) {
            try {
                jsonObject = new JSONObject(json);
                if (jsonObject != null) {
                    jsonObject.put("MemberSince", AppShared.getDateTime());
                    result = jsonObject.toString();
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Puts the grade with UserActive true under "Grade", in place of the empty grade that a
     * non-member's venture holds, so that it stays an object as the lists read it. If an error
     * occurs midway, a grade put before it is kept.
     */
    public String addNewGradeIfAvailable(String ventureJSON, JSONObject response) {
        JSONObject jsonObject = null;

        if (ventureJSON != null && !ventureJSON.isEmpty()) {
            try {
                jsonObject = new JSONObject(ventureJSON);
                // A reply without "Grades" throws here, and the venture is returned as parsed.
                JSONArray jsonArray = response.getJSONArray("Grades");

                // If several grades are active, each one overwrites "Grade", so the last wins.
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject grade = jsonArray.getJSONObject(i);
                    if (grade.getBoolean("UserActive"))
                        jsonObject.put("Grade", grade);
                }


            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return jsonObject.toString();
    }

    /**
     * Cuts the centre square out of the image, scales it to pixels x pixels, and masks it to a
     * circle with a transparent outside.
     */
    public static Bitmap getProfileImageBitmap(Bitmap image, int pixels) {
        Bitmap squareBitmap;
        int width = image.getWidth();
        int height = image.getHeight();

        // Crop the centre square before scaling and masking it into a circle
        if (width >= height) {
            // For 300x200, x = 150 - 100 = 50, giving the 200x200 middle. Integer division keeps
            // 301x200 at x = 50 as well.
            squareBitmap = Bitmap.createBitmap(image, width
                    / 2 - height / 2, 0, height, height);
        } else {
            squareBitmap = Bitmap.createBitmap(image, 0, height
                    / 2 - width / 2, width, width);
        }

        int targetWidth = pixels;
        int targetHeight = pixels;
        // filter false scales without smoothing.
        Bitmap targetBitmap = Bitmap.createScaledBitmap(squareBitmap,
                targetWidth,
                targetHeight, false);
        // ARGB_8888 keeps an alpha channel, so the area outside the circle can stay transparent.
        Bitmap output = Bitmap.createBitmap(targetWidth,
                targetHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        Rect rect = new Rect(0, 0, targetBitmap.getWidth(), targetBitmap.getHeight());
        RectF rectF = new RectF(rect);
        // A corner radius of half the side turns the square into a circle. Integer division gives
        // 100 for a side of 201.
        float roundPx = targetWidth/2;

        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        // This colour only marks the mask shape; the image pixels replace it.
        paint.setColor(Color.parseColor("#424242"));

        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

        // SRC_IN draws the image only where the mask is already opaque, so the corners stay
        // transparent.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(targetBitmap, rect, rect, paint);

        return output;

    }
}

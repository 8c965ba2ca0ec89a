/*
 * Runs a sign-up screen that collects name, email, password, gender, city, birth date and two
 * consent boxes, checks them on the device and posts them to a registration service. onCreate
 * finds the views and starts loadCities. loadCities fills the parallel spinnerKeys and
 * spinnerValues arrays, which getCityId later searches to turn the typed city name into an id.
 * register(View) validates every field and either lists all errors in the top panel or calls
 * register(), which builds the JSON body and sends it through the shared Volley queue. A success
 * response is stored as the session token before switching to MainActivity. An error response goes
 * through checkForErrorTypes, which shows a specific message or redirects to the login screen.
 */
package sk.obvatra.zonecode;

import android.app.ActionBar;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends BaseActivity {

    private KeyValueArrayAdapter adapter;
    /**
     * Maps each gender spinner position to the code sent as Gender, so the server gets the value
     * rather than the displayed label.
     */
    private KeyValueArrayAdapter adapterGender;
    /**
     * Parallel arrays filled by loadCities: spinnerKeys[i] is a city id as text and
     * spinnerValues[i] is the name at the same index. Both stay null until a non-empty city list
     * arrives, and getCityId returns -1 while they are null.
     */
    private String[] spinnerKeys = null;
    private String[] spinnerValues = null;

    EditText registerMenoEditText;
    EditText registerPriezviskoEditText;
    EditText registerEmailEditText;
    EditText registerPasswordEditText;
    EditText registerPasswordRepeatEditText;
    TextView registerErrorTitle;
    TextView registerErrorText;
    /**
     * Static so the static DatePickerFragment can write the chosen date into it; it holds the view
     * found by the latest onCreate.
     */
    static TextView registerBirthdateText;
    RelativeLayout errorLayout;
    EditText registerAdresstEditText;
    EditText registerZIPEditText;
    Spinner registerPohlavieSpinner;
    ProgressBar progressBar;
    AutoCompleteTextView registerMestoAutoComplete;
    ScrollView scroll;
    LinearLayout registerErrorTextBox;

    Switch switch1;
    CheckBox registerTermsCheckBox;
    static TextView registerTermsSubitle;
    CheckBox registerPrivacyPolicyCheckBox;
    static TextView registerPrivacyPolicySubitle;
    ProgressBar registerMestoProgress;
    Spinner registerMestoSpinner;

    @Override
    protected void onResume()
    {
        super.onResume();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        // Tapping the birth date text opens the picker; in this class the text is written only by
        // DatePickerFragment.onDateSet, in the d.M.yyyy form that the validators parse.
        registerBirthdateText = (TextView)findViewById(R.id.registerBirthdateText);
        registerBirthdateText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showDatePickerDialog(v);
            }
        });

        ActionBar mActionBar = getActionBar();
        mActionBar.setDisplayHomeAsUpEnabled(true);
        mActionBar.setHomeButtonEnabled(true);
        mActionBar.setDisplayShowHomeEnabled(true);

        {
            // Make the system action bar title white
            int provided_id = Resources.getSystem().getIdentifier("action_bar_title", "id", "android");
            // getIdentifier returns 0 for an unknown name, so the colour change is skipped on
            // systems without that id.
            if (provided_id > 0) {
                final TextView textView = (TextView) findViewById(provided_id);
                if (textView != null) {
                    textView.setTextColor(Color.WHITE);
                }
            }
        }
        mActionBar.setDisplayShowTitleEnabled(true);

        mActionBar.setDisplayUseLogoEnabled(true);
        mActionBar.setDisplayUseLogoEnabled(false);
        mActionBar.setDisplayShowHomeEnabled(false);


        registerMenoEditText = (EditText) findViewById(R.id.registerMenoEditText);
        registerPriezviskoEditText = (EditText) findViewById(R.id.registerPriezviskoEditText);
        registerEmailEditText = (EditText) findViewById(R.id.registerEmailEditText);
        registerPasswordEditText = (EditText) findViewById(R.id.registerPasswordEditText);
        registerPasswordRepeatEditText = (EditText) findViewById(R.id.registerPasswordRepeatEditText);
        registerErrorTitle = (TextView) findViewById(R.id.registerErrorTitle);
        registerErrorText = (TextView) findViewById(R.id.registerErrorText);
        registerPohlavieSpinner = (Spinner) findViewById(R.id.registerPohlavieSpinner);
        switch1 = (Switch) findViewById(R.id.switch1);
        registerTermsCheckBox = (CheckBox) findViewById(R.id.registerTermsCheckBox);
        registerPrivacyPolicyCheckBox = (CheckBox) findViewById(R.id.registerPrivacyPolicyCheckBox);
        progressBar = (ProgressBar)findViewById(R.id.registerProgressBar);
        errorLayout = (RelativeLayout)findViewById(R.id.registerErrorLayout);
        scroll = (ScrollView) findViewById(R.id.registerScrollView);
        registerMestoAutoComplete = (AutoCompleteTextView)findViewById(R.id.registerMestoAutoComplete);
        registerErrorTextBox = (LinearLayout)findViewById(R.id.registerErrorTextBox);
        registerMestoProgress = (ProgressBar)findViewById(R.id.registerMestoProgress);

        // Keys are the displayed labels and values are the codes sent to the server. The value at
        // index 0 is neither "male" nor "female", so leaving the spinner on that prompt entry
        // fails the gender check in register(View).
        String[] spinnerGenderKeys = new String[3];
        String[] spinnerGenderValues = new String[3];
        spinnerGenderKeys[0]="Pohlavie";
        spinnerGenderKeys[1]="Muž";
        spinnerGenderKeys[2]="Žena";

        spinnerGenderValues[0]="";
        spinnerGenderValues[1]="male";
        spinnerGenderValues[2]="female";

        adapterGender = new KeyValueArrayAdapter(getApplicationContext(), android.R.layout.simple_spinner_item);
        adapterGender.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        adapterGender.setEntries(spinnerGenderKeys);
        adapterGender.setEntryValues(spinnerGenderValues);
        registerPohlavieSpinner.setAdapter(adapterGender);

        registerTermsSubitle = (TextView) findViewById(R.id.registerTermsSubitle);
        // This activity is not finished here, so it is still underneath when the user comes back
        // from the terms page.
        registerTermsSubitle.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent intent = new Intent(RegisterActivity.this, PodmienkySluzbyActivity.class);
                    startActivity(intent);
                }
        });

        registerPrivacyPolicySubitle = (TextView) findViewById(R.id.registerPrivacyPolicySubitle);
        registerPrivacyPolicySubitle.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                       Intent intent = new Intent(RegisterActivity.this, OchranaOsobnychUdajovActivity.class);
                       startActivity(intent);
                }
        });


        // Returning false leaves the key unconsumed, so typing in the city field behaves as usual.
        registerMestoAutoComplete.setOnKeyListener(new View.OnKeyListener()
        {
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {
                return false;
            }
        });



        // Runs last because its callbacks use registerMestoProgress and registerMestoAutoComplete,
        // which must already be found.
        loadCities();


    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.register, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The up arrow closes this screen; the item is still passed to the base class afterwards.
        if (android.R.id.home == item.getItemId()) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    public void showDatePickerDialog(View v) {
        DialogFragment newFragment = new DatePickerFragment();
        newFragment.show(getFragmentManager(), "datePicker");
    }

    /**
     * onDateSet writes to the static registerBirthdateText because this static nested fragment has
     * no reference to the activity's instance fields.
     */
    public static class DatePickerFragment extends DialogFragment
            implements DatePickerDialog.OnDateSetListener {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the current date as the default date in the picker
            final Calendar c = Calendar.getInstance();
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);



            // Create a new instance of DatePickerDialog and return it
            return new DatePickerDialog(getActivity(), this, year, month, day);
        }

        public void onDateSet(DatePicker view, int year, int month, int day) {
            // DatePicker months are zero-based, so month+1 is written. Picking 5 March 1990
            // arrives as month 2 and shows "5.3.1990", which "dd.MM.yyyy" still parses because
            // single digits are accepted when parsing.
            registerBirthdateText.setText(Integer.toString(day)+"."+Integer.toString(month+1)+"."+Integer.toString(year));
        }

    }


    /**
     * Called only after register(View) finds no errors. It shows the progress bar, builds the
     * request body from the form and the shared token, and posts it; each outcome path hides the
     * bar again.
     */
    private void register() {



        progressBar.setVisibility(View.VISIBLE);

        JSONObject jsonObject = new JSONObject();

        try {


            jsonObject.accumulate("Login", registerEmailEditText.getText());
            jsonObject.accumulate("Password", registerPasswordEditText.getText());
            jsonObject.accumulate("FirstName", registerMenoEditText.getText());
            jsonObject.accumulate("LastName", registerPriezviskoEditText.getText());
            // Uses the same position-to-value mapping that register(View) checked, so this is
            // "male" or "female".
            jsonObject.accumulate("Gender", adapterGender.getEntryValue(registerPohlavieSpinner.getSelectedItemPosition()));

                // Same lookup as in register(View), where validation has already required a
                // positive id.
                jsonObject.accumulate("CityId", getCityId(registerMestoAutoComplete.getText().toString(), spinnerKeys, spinnerValues));

            Date date =new Date();
            SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy");
            SimpleDateFormat myformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            try {
                // "5.3.1990" parses to 5 March 1990, which myformat sends as "1990-03-05
                // 00:00:00". The fallback to the current date is not reached after validation,
                // because register(View) parses the same way and rejects the current date.
                date = format.parse(registerBirthdateText.getText().toString());
            } catch (ParseException e) {
                e.printStackTrace();
                date = new Date();
            }

            jsonObject.accumulate("DateOfBirth", myformat.format(date));


            if (switch1.isChecked()) {
                jsonObject.accumulate("Newsletter", true);
            }
            else
                jsonObject.accumulate("Newsletter", false);

            // put replaces a value under the key, while accumulate turns a repeated key into an
            // array; each key here is written once.
            jsonObject.put("Platform", AppShared.token.platform);
            jsonObject.put("HardwareId", AppShared.token.hardwareId);
            jsonObject.put("PlatformId", getRegistrationId());

            jsonObject.put("AppVersion", AppShared.AppVersion);


        } catch (JSONException e) {
            e.printStackTrace();
        }



        // The listeners run later, when the response or error arrives, so the progress bar stays
        // visible until one of them hides it.
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.POST , AppShared.REGISTER_WEB_SERVICE, jsonObject, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {

                try {
                    // LocalTime is added before the response is saved with the token. Both
                    // counters are read before the UI changes, so a response missing either field
                    // goes to the catch and shows the parse error instead of logging in.
                    response.accumulate("LocalTime", getDateTime());


                    AppShared.UNREADED_NEWS = response.getInt("UnreadedNews");
                    AppShared.UNSEEN_COUPONS = response.getInt("NewCoupons");

                    progressBar.setVisibility(View.GONE);
                    errorLayout.setVisibility(View.GONE);


                    // Saves the response as the token and reloads it, then records the typed email
                    // and password on it.
                    AppShared.token.saveTokenToMemory(response);
                    AppShared.token.loadTokenFromMemory();
                    AppShared.token.setUserPass(registerEmailEditText.getText().toString(), registerPasswordEditText.getText().toString());
                    if (AppShared.SHOW_LOG) Log.d("register user", AppShared.token.getUsername());

                    Intent intent = new Intent(RegisterActivity.this, MainActivity.class);
                    // The flags clear the task, so the registration screen and everything under it
                    // are removed and back does not return here.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    finish();
                } catch (JSONException e) {
                    e.printStackTrace();
                    addErrorText(getResources().getString(R.string.title_json_from_server_could_not_be_parsed), getResources().getString(R.string.text_json_from_server_could_not_be_parsed), true);
                    progressBar.setVisibility(View.GONE);

                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Hidden first so that every error path below leaves it off.
                progressBar.setVisibility(View.GONE);
                try {
                    // networkResponse is null when no HTTP response arrived, such as on a timeout.
                    // The resulting exception falls through to the generic server error below. An
                    // error type that checkForErrorTypes does not handle shows the general error.
                    String s = new String(error.networkResponse.data);
                    if (!checkForErrorTypes(s))
                        addErrorText(getResources().getString(R.string.title_general_error), getResources().getString(R.string.text_general_error), true);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    addErrorText(getResources().getString(R.string.title_server_error), getResources().getString(R.string.text_server_error), true);
                }

            }
        });


        // Zero retries with a multiplier of 1 means a single attempt that gives up after
        // AppShared.RETRY_TIME_MS.
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(AppShared.RETRY_TIME_MS,
                0, 1f));

        // Without a connection nothing is queued and no listener will run, so the bar is hidden
        // here instead.
        if (isNetworkAvailable()) {
            AppShared.mRequestQueue.add(jsObjRequest);
        }
        else {
            Toast.makeText(getApplicationContext(), R.string.text_internet_connection_not_available, Toast.LENGTH_SHORT).show();
            progressBar.setVisibility(View.GONE);
        }


    }

    /**
     * Formats the current device time as zero-padded, 24-hour yyyy-MM-dd HH:mm:ss in the default
     * locale.
     */
    public static String getDateTime()
    {
        SimpleDateFormat dateFormat = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        Date date = new Date();
        return dateFormat.format(date);
    }


    /**
     * Shows the error panel with the given title and scrolls the form back to its top.
     */
    private void setErrorText(String title, String body)
    {
        errorLayout.setVisibility(View.VISIBLE);
        registerErrorTitle.setText(title);
        scroll.fullScroll(ScrollView.FOCUS_UP);
        scroll.smoothScrollTo(0, 0);

    }

    /**
     * With clear true, earlier lines are removed first; with false, the new lines follow them.
     * Each string becomes its own white 13 sp line, so three failed checks give three lines under
     * one title.
     */
    private void addErrorText(String title, List<String> body, boolean clear)
    {
        errorLayout.setVisibility(View.VISIBLE);
        registerErrorTitle.setText(title);
        if (clear) registerErrorTextBox.removeAllViews();
        for (int i=0;i<body.size();i++)
        {
            TextView text = new TextView(this);
            text.setText(body.get(i));
            text.setTextColor(Color.WHITE);
            text.setTextSize(13);
            text.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            registerErrorTextBox.addView(text);
        }
        // Both scroll calls bring the error panel at the top of the form into view.
        scroll.fullScroll(ScrollView.FOCUS_UP);
        scroll.smoothScrollTo(0, 0);

    }

    /**
     * Single-message form of the list version, used for server and network errors. With clear true
     * it replaces any list shown before.
     */
    private void addErrorText(String title, String body, boolean clear)
    {
        errorLayout.setVisibility(View.VISIBLE);
        registerErrorTitle.setText(title);
        if (clear) registerErrorTextBox.removeAllViews();
        TextView text = new TextView(this);
        text.setText(body);
        text.setTextColor(Color.WHITE);
        text.setTextSize(13);
        text.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        registerErrorTextBox.addView(text);
        scroll.fullScroll(ScrollView.FOCUS_UP);
        scroll.smoothScrollTo(0, 0);

    }

    /**
     * Calendar.add moves by calendar years and clamps the day, so 29 February minus 3 years
     * becomes 28 February.
     */
    public static Date subtractYearsFromDate(int years, Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.YEAR, -years);
        return calendar.getTime();
    }

    // Looks up the city name in Values and returns the matching numeric key, or -1
    public int getCityId(String text, String[] Keys, String[] Values)
    {
        // Every entry is scanned, so when two cities share a name, the last one with a numeric key
        // wins. A key that fails to parse leaves the earlier result, which starts at -1.
        int res = -1;
        if (Values==null) return -1;
        for (int i=0;i<Values.length;i++)
        {
            // text comes from toString() on the field, so it is not null here; a null name left by
            // a failed city parse simply does not match.
            if (text.equals(Values[i]))
            {
                try {
                    res = Integer.parseInt(Keys[i]);
                    if (AppShared.SHOW_LOG) Log.d("CityId", String.valueOf(Keys[i]));

                }
                catch (NumberFormatException nfe)
                {
                    nfe.printStackTrace();
                }
            }
        }
        return res;
    }

    /**
     * Validation entry point: it collects one message per failed check in a fixed order and sends
     * the request only when the list is empty.
     */
    public void register(View view)
    {

        String pass = registerPasswordEditText.getText().toString();
        String pass_repeat = registerPasswordRepeatEditText.getText().toString();
        int cityID = getCityId(registerMestoAutoComplete.getText().toString(), spinnerKeys, spinnerValues);

        String gender = adapterGender.getEntryValue(registerPohlavieSpinner.getSelectedItemPosition());

        Date date =new Date();

        SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy");
        try {
            date = format.parse(registerBirthdateText.getText().toString());
            if (AppShared.SHOW_LOG) Log.d("Datum parsed", date.toString());
        } catch (ParseException e) {
            e.printStackTrace();
            date = new Date();
        }

        // The cutoff is this moment three years ago. A date parsed from the field is at midnight,
        // so it passes only if it is strictly earlier than the cutoff.
        Date dateBefore = subtractYearsFromDate(3, new Date());


        hideSoftKeyboard();
        // The birth date must be more than 3 years ago
        boolean datum;
        if (date.before(dateBefore))
             datum = true;

        else datum=false;

        // Only the two codes in adapterGender pass, so the prompt entry at position 0 fails.
        boolean pohlavie = gender.equals("male") || gender.equals("female");
        // Requires a positive id, so a name not in the loaded list fails, and so does any city
        // when no list has loaded (-1).
        boolean mesto = cityID>0;
        // Lengths 3 to 79 pass: "ab" fails with 2 characters and "abc" passes with 3; the same
        // range applies to the first name below.
        boolean priezvisko = registerPriezviskoEditText.getText().length()>2 &&  registerPriezviskoEditText.getText().length()<80;
        boolean meno = registerMenoEditText.getText().length()>2 && registerMenoEditText.getText().length()<80;
        // The 80-character limit applies on top of the pattern check.
        boolean email = isEmailValid(registerEmailEditText.getText().toString()) && registerEmailEditText.getText().length()<80;
        if (isNetworkAvailable());

        boolean heslo_repeat = pass.equals(pass_repeat);
        // Passwords of length 5 to 79 pass; the length errors and the mismatch error can appear
        // together.
        boolean heslo_dlzka = pass.length()>=5;
        boolean heslo_dlzka_long = pass.length()<80;
        boolean podmienky = registerTermsCheckBox.isChecked();
        boolean policy = registerPrivacyPolicyCheckBox.isChecked();

        List<String> errors = new ArrayList<String>();

        if (!meno) errors.add(getResources().getString(R.string.text_invalid_name));
        if (!priezvisko) errors.add(getResources().getString(R.string.text_invalid_lastname));
        if (!email) errors.add(getResources().getString(R.string.text_invalid_email));
        if (!heslo_dlzka) errors.add(getResources().getString(R.string.text_invalid_password_length));
        if (!heslo_repeat) errors.add(getResources().getString(R.string.register_text_password_confirmation_not_equal));
        if (!heslo_dlzka_long) errors.add(getString(R.string.text_invalid_password_length_too_long));
        if (!mesto) errors.add(getResources().getString(R.string.text_invalid_cityID));
        if (!datum) errors.add(getResources().getString(R.string.text_invalid_birth_date));
        if (!pohlavie) errors.add(getResources().getString(R.string.text_invalid_gender));
        // Exactly one consent message is added: a combined one when both boxes are unchecked,
        // otherwise the one for the box left empty, and none when both are checked.
        if (!podmienky && !policy) errors.add(getResources().getString(R.string.register_terms_and_policy_not_checked));
        else
        if (!podmienky && policy) errors.add(getResources().getString(R.string.register_terms_not_checked));
        else
        if (podmienky && !policy) errors.add(getResources().getString(R.string.register_policy_not_checked));


        // All failing checks are shown together under one title, replacing the previous list.
        if (errors.size()>0) addErrorText("Chyba", errors, true);
        else register();


    }

    public static boolean isEmailValid(String email) {
    boolean isValid = false;

    String expression = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$";
    CharSequence inputStr = email;

    Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
    Matcher matcher = pattern.matcher(inputStr);
    // matches() requires the whole string to fit the pattern.
    if (matcher.matches()) {
        isValid = true;
    }
    return isValid;

}

    public void hideSoftKeyboard() {
        // With nothing focused there is no window token to pass, so the call is skipped.
        if(getCurrentFocus()!=null) {
        InputMethodManager inputMethodManager =
                (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(
                getCurrentFocus().getWindowToken(), 0);
    }
}

    /**
     * Requests the city list, with registerMestoProgress shown while it loads. Until a non-empty
     * reply arrives, spinnerKeys and spinnerValues stay null and getCityId rejects every city.
     */
    private void loadCities()
    {
        registerMestoProgress.setVisibility(View.VISIBLE);
        JsonArrayRequest citiesRequest =
                new JsonArrayRequest(
                        Request.Method.POST,
                        AppShared.GET_CITIES,
                        new Response.Listener<JSONArray>() {

                            @Override
                            public void onResponse(JSONArray response) {
                                // An empty array leaves both arrays and the autocomplete adapter
                                // unchanged.
                                if (response.length()>0)
                                {
                                    spinnerKeys = new String[response.length()];
                                    spinnerValues = new String[response.length()];
                                    for (int i = 0; i < response.length(); i++) {
                                        // A malformed entry is skipped and leaves null at index i
                                        // in both arrays, which keeps the other indices aligned.
                                        try {
                                            JSONObject city = response.getJSONObject(i);
                                            spinnerKeys[i]=Integer.toString(city.getInt("Id"));
                                            spinnerValues[i]=city.getString("Name");
                                        } catch (JSONException e) {
                                            e.printStackTrace();

                                        }
                                    }

                                    // The names become the autocomplete suggestions. Only text
                                    // equal to one of them, compared with equals and so
                                    // case-sensitive, yields an id in getCityId.
                                    HRArrayAdapter<String> citiesAdapter = new HRArrayAdapter<String>(RegisterActivity.this,
                                            android.R.layout.simple_list_item_1, spinnerValues);
                                    registerMestoAutoComplete.setAdapter(citiesAdapter);
                                    registerMestoProgress.setVisibility(View.GONE);
                                }

                            }
                        },
                        new Response.ErrorListener() {

                            @Override
                            public void onErrorResponse(VolleyError error) {

                            // A failed load shows a toast and hides the spinner; in this class
                            // loadCities is called only from onCreate.
                            Toast.makeText(getApplicationContext(), R.string.text_general_error, Toast.LENGTH_SHORT).show();
                            registerMestoProgress.setVisibility(View.GONE);

                            }
                        }
                );

        // A single attempt with the same timeout as the registration request.
        citiesRequest.setRetryPolicy(new DefaultRetryPolicy(AppShared.RETRY_TIME_MS,
                0, 1f));

        if (isNetworkAvailable()) {
            AppShared.mRequestQueue.add(citiesRequest);
        }
        else {
            Toast.makeText(getApplicationContext(), R.string.text_internet_connection_not_available, Toast.LENGTH_SHORT).show();
            registerMestoProgress.setVisibility(View.GONE);
        }
    }


    /**
     * Returns true when it handled the server's ErrorType with its own message or screen change;
     * false tells the caller to show the general error.
     */
    public boolean checkForErrorTypes(String json)
    {
        if (AppShared.SHOW_LOG) Log.d("RegisterResponse", json);

        // A body that is not JSON, or has no ErrorType, leaves 0, which matches none of the cases
        // below.
        int error_type = 0;
        try {
            JSONObject jObject = new JSONObject(json);
            if (jObject!=null)
                error_type = jObject.getInt("ErrorType");

        } catch (JSONException e) {
            error_type = 0;

        }
        boolean ret = false;


        if (error_type == 1) {
            // runOnUiThread runs the action at once when already on the UI thread and posts it
            // otherwise.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    addErrorText(getResources().getString(R.string.title_not_authorized_error), getResources().getString(R.string.text_not_authorized_error), true);
                }
            });
            ret = true;
        }

        if (error_type == 5) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    addErrorText(getResources().getString(R.string.title_username_already_exsists), getResources().getString(R.string.text_username_already_exsists), true);
                }
            });
            ret = true;
        }

        if (error_type == 6) {
            // Account needs activation: remember credentials and go to the login screen
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Stores the typed credentials before leaving, then passes the activation
                    // title and text as extras to LoginActivity, clearing the task as on success.
                    AppShared.token.setUserPass(registerEmailEditText.getText().toString(), registerPasswordEditText.getText().toString());
                    if (AppShared.SHOW_LOG) Log.d("register error user", AppShared.token.getUsername());
                        Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                        intent.putExtra("title_activation_needed", getResources().getString(R.string.title_activation_needed));
                        intent.putExtra("text_activation_needed", getResources().getString(R.string.text_activation_needed));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                }
            });
            ret = true;
        }


        // Any ErrorType other than 1, 5 and 6 returns false.
        return ret;
    }

}

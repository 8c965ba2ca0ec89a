/*
 * Changes the signed-in user's password. The save button, wired in onResume, passes the three
 * fields to changePassword, which first checks locally that both new entries match and that the
 * new password has 5 to 79 characters. It then POSTs the old and new passwords as an authenticated
 * request. The PasswordChangeState in the reply decides between finishing with a success toast and
 * showing one of two error panels, and a failed request shows a general error. Requests are tagged
 * with the class name, so onStop cancels any that are still pending.
 */
package sk.obvatra.zonecode;

import android.app.ActionBar;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONException;
import org.json.JSONObject;

public class ZmenaHeslaActivity extends BaseActivity {
	
	EditText zmenaHeslaStareHeslo, zmenaHeslaNoveHeslo, zmenaHeslaNoveHesloRepeat;
	ProgressBar zmenaHeslaProgressBar;
	Button zmenaHeslaUlozitButton;
	TextView registerErrorTitle, registerErrorText;
	RelativeLayout zmenaHeslaErrorLayout;
	
	int retries = 0;

	public final String TAG = this.getClass().getSimpleName();
	
    @Override
    protected void onResume() {
            super.onResume();
            // The listener is set again on every resume, replacing the previous one; the fields it
            // reads were bound in onCreate, which runs before onResume.
            zmenaHeslaUlozitButton.setOnClickListener(new View.OnClickListener() {
			
				@Override
				public void onClick(View v) {
					changePassword(
						zmenaHeslaStareHeslo.getText().toString(),
						zmenaHeslaNoveHeslo.getText().toString(),
						zmenaHeslaNoveHesloRepeat.getText().toString());
				}
			});
            retries = 0;
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_zmena_hesla);



		// getIdentifier returns 0 when the id is unknown, so the title is turned white only when
		// the system title view exists.
		int titleId = Resources.getSystem().getIdentifier("action_bar_title", "id",
				"android");
		if (titleId > 0) {
		    TextView title = (TextView) findViewById(titleId);
		    if (title != null) {
		        title.setTextColor(Color.WHITE);
		    }
		}

		ActionBar mActionBar = getActionBar();
		mActionBar.setDisplayHomeAsUpEnabled(true);
		mActionBar.setHomeButtonEnabled(true);
		mActionBar.setDisplayShowHomeEnabled(true);
		mActionBar.setDisplayShowTitleEnabled(true);
		mActionBar.setDisplayUseLogoEnabled(true);
		mActionBar.setDisplayUseLogoEnabled(false);
		mActionBar.setDisplayShowHomeEnabled(false);
		
		zmenaHeslaStareHeslo = (EditText)findViewById(R.id.zmenaHeslaStareHeslo);
		zmenaHeslaNoveHeslo = (EditText)findViewById(R.id.zmenaHeslaNoveHeslo);
		zmenaHeslaNoveHesloRepeat = (EditText)findViewById(R.id.zmenaHeslaNoveHesloRepeat);
		zmenaHeslaProgressBar = (ProgressBar)findViewById(R.id.zmenaHeslaProgressBar);
		zmenaHeslaUlozitButton = (Button)findViewById (R.id.zmenaHeslaUlozitButton);
		zmenaHeslaErrorLayout = (RelativeLayout)findViewById (R.id.zmenaHeslaErrorLayout);
		
		registerErrorTitle = (TextView)findViewById(R.id.registerErrorTitle);
		registerErrorText = (TextView)findViewById(R.id.registerErrorText);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.zmena_hesla, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		
		switch (item.getItemId()) {

		// Home finishes the activity and then falls through to the checks below, because the
		// single case has no return or break.
		case android.R.id.home:

			finish();

		}
		
		//noinspection SimplifiableIfStatement
		if (id == R.id.action_settings) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
                AppShared.mRequestQueue.cancelAll(TAG);
	}

	public void changePassword (String oldPassword, String newPassword, String newPasswordRepeat) {
		// Equality is checked before length, so entries that do not match report the confirmation
		// error even when they are also too short.
		if (newPassword.equals(newPasswordRepeat)) {
			// Accepts 5 to 79 characters, so a 4-character password such as "abcd" is rejected,
			// and so is an 80-character one.
			if (newPassword.length()>=5 && newPassword.length()<80) {
				
				String url = AppShared.CHANGE_PASSWORD_SERVICE;
				
				JSONObject params = new JSONObject();
				try {
					
					params.put("OldPassword", oldPassword);
					params.put("NewPassword", newPassword);
					
				} catch (JSONException e) {
					e.printStackTrace();
				}

				JsonObjectRequestSecure jsObjRequest = new JsonObjectRequestSecure(
				Request.Method.POST, url, params, AppShared.token,
						new Response.Listener<JSONObject>() {

							@Override
							public void onResponse(JSONObject response) {

								int passwordChangeState = 0;

								try {
									passwordChangeState = response.getInt("PasswordChangeState");
								} catch (JSONException e) {
									e.printStackTrace();
								}
								
								// State 0 closes the screen, while states 1 and 2 keep it open
								// with an explanation in the error panel.
								if (passwordChangeState == 0) {

									Toast toast = Toast
											.makeText(
													ZmenaHeslaActivity.this,
													ZmenaHeslaActivity.this.getResources().getString(R.string.change_password_success),
													Toast.LENGTH_SHORT);
									toast.show();

									zmenaHeslaErrorLayout.setVisibility(View.GONE);

									ZmenaHeslaActivity.this.finish();

								}

								if (passwordChangeState == 1) {

									setErrorText(
											ZmenaHeslaActivity.this.getResources().getString(R.string.title_change_password_old_password_incorrect),
											ZmenaHeslaActivity.this.getResources().getString(R.string.text_change_password_old_password_incorrect));
									
									zmenaHeslaProgressBar.setVisibility(View.GONE);
								}

								
								if (passwordChangeState == 2) {

									setErrorText(
											ZmenaHeslaActivity.this.getResources().getString(R.string.title_change_password_incorrect_length),
											ZmenaHeslaActivity.this.getResources().getString(R.string.text_change_password_incorrect_length));
									
									zmenaHeslaProgressBar.setVisibility(View.GONE);

								} else {
									
									zmenaHeslaProgressBar.setVisibility(View.GONE);

								}

							}

						}, new Response.ErrorListener() {

							@Override
							public void onErrorResponse(VolleyError error) {
								try {
									// The body is read only for logging. A missing network
									// response throws here and is caught, and the general error is
									// shown either way.
									String response = new String (error.networkResponse.data);
									
									if (AppShared.SHOW_LOG) {
										
										Log.d("ChangePassLog", response);
										
									}
								} catch (Exception e) {

									e.printStackTrace();
								}

								setErrorText(
										ZmenaHeslaActivity.this.getResources().getString(R.string.title_general_error),
										ZmenaHeslaActivity.this.getResources().getString(R.string.text_general_error));

								zmenaHeslaProgressBar.setVisibility(View.GONE);

							}


						}, AppShared.mRequestQueue);
				jsObjRequest.setTag(TAG);
				if (isNetworkAvailable()) {
		                        jsObjRequest.start();
		                } else {
		                        // Offline, nothing is sent and the user gets only a toast.
		                        Toast.makeText(getApplicationContext(), R.string.text_internet_connection_not_available, Toast.LENGTH_SHORT).show();
		                }
			} else {
				
				setErrorText (
						getResources().getString(R.string.title_change_password_incorrect_length),
						getResources().getString(R.string.text_change_password_incorrect_length));
				zmenaHeslaProgressBar.setVisibility(View.GONE);
			}
			
		} else {

			setErrorText (getResources().getString(R.string.title_change_password_incorrect_length),
				getResources().getString(R.string.register_text_password_confirmation_not_equal));
			zmenaHeslaProgressBar.setVisibility(View.GONE);

		}

	}
	
	/**
	 * Maps the PasswordChangeState field of a JSON string to 0, 1 or 2; invalid JSON, a missing
	 * field or any other value gives -1. For example, {"PasswordChangeState":2} returns 2 and
	 * {"PasswordChangeState":7} returns -1.
	 */
	public int checkForErrorTypes(String json) {
		int error_type = -1;
		try {
			JSONObject jsonObject = new JSONObject (json);
			if (jsonObject != null) {
				error_type = jsonObject.getInt("PasswordChangeState");
			}

		} catch (JSONException e) {
		};
		
		int ret =  -1;
		
		if (error_type == 0) {
			ret = 0;
		};
		
		if (error_type == 1) {
			ret = 1;
		};

		if (error_type == 2) {
			ret = 2;
		};
		
		return ret;
	}

	private void setErrorText (String title, String body) {
		zmenaHeslaErrorLayout.setVisibility(View.VISIBLE);
		// Each call replaces both texts, so the panel shows only the latest error.
		registerErrorTitle.setText(title);
		registerErrorText.setText(body);
	}
	
}

package sk.obvatra.zonecode;

import android.app.ActionBar;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Plastic card screen for a user without a card. The user types the number printed on the card,
 * and OdskenovanaKartaActivity (extra "CardNumber") shows it and assigns it to the account.
 */
public class PlastovaKartaActivity extends BaseActivity {

	EditText plastovaKartaNumber;
	Button plastovaKartaButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_plastova_karta);

		// Looks up the platform's own action bar title view by name; 0 or a missing view leave
		// the colour unchanged.
		int actionBarTitleId = Resources.getSystem().getIdentifier("action_bar_title", "id", "android");
		if (actionBarTitleId > 0) {
			TextView title = (TextView) findViewById(actionBarTitleId);
			if (title != null) {
				title.setTextColor(Color.WHITE);
			}
		}

		ActionBar mActionBar = getActionBar();
		mActionBar.setDisplayHomeAsUpEnabled(true);
		mActionBar.setHomeButtonEnabled(true);
		mActionBar.setDisplayShowHomeEnabled(true);
		mActionBar.setDisplayShowTitleEnabled(true);
		mActionBar.setDisplayUseLogoEnabled(false);
		mActionBar.setDisplayShowHomeEnabled(false);

		plastovaKartaNumber = (EditText) findViewById(R.id.plastovaKartaNumber);
		plastovaKartaButton = (Button) findViewById(R.id.plastovaKartaButton);

		plastovaKartaButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Spaces typed while copying the grouped number from the card are dropped.
				String cardNumber = plastovaKartaNumber.getText().toString().replaceAll("\\s", "");
				if (cardNumber.isEmpty()) {
					Toast.makeText(getApplicationContext(), R.string.act_card_number_empty, Toast.LENGTH_SHORT).show();
					return;
				}
				Intent intent = new Intent(PlastovaKartaActivity.this, OdskenovanaKartaActivity.class);
				intent.putExtra("CardNumber", cardNumber);
				startActivity(intent);
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Up closes this screen.
		if (android.R.id.home == item.getItemId()) {
			finish();
		}
		return super.onOptionsItemSelected(item);
	}
}

/*
 * Help screen that turns three views into actions: the hotline number dials a call, the mail
 * address opens an email chooser and the FAQ button opens a web page. It also whitens the system
 * action bar title and sets up the action bar, whose home button closes the screen.
 */
package sk.obvatra.zonecode;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class PomocActivity extends Activity {

    RelativeLayout pomocFaqButton;
    TextView  pomocInfoLinkaNumber, pomocMail;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pomoc);
		
		// getIdentifier returns 0 when the platform has no such id, so the colour change is then
		// skipped.
		int actionBarTitleId = Resources.getSystem().getIdentifier("action_bar_title", "id", "android");
		if (actionBarTitleId > 0) 
		{
		    TextView title = (TextView) findViewById(actionBarTitleId);
		    if (title != null) 
		    {
		    	title.setTextColor(Color.WHITE);
		    }			
		}
		
		// ActionBar
		ActionBar mActionBar = getActionBar();
		// Later calls override earlier ones: logo use ends up disabled and the home icon hidden,
		// while up navigation and the title stay enabled.
		mActionBar.setDisplayHomeAsUpEnabled(true);
		mActionBar.setHomeButtonEnabled(true);
		mActionBar.setDisplayShowHomeEnabled(true);			
		mActionBar.setDisplayShowTitleEnabled(true);
		
		mActionBar.setDisplayUseLogoEnabled(true);
		mActionBar.setDisplayUseLogoEnabled(false);			
		mActionBar.setDisplayShowHomeEnabled(false);	
		
		//click on Infolinka number
		pomocInfoLinkaNumber = (TextView) findViewById(R.id.pomocInfoLinkaNumber);
		pomocInfoLinkaNumber.setOnClickListener(new View.OnClickListener() {  
			@Override
			public void onClick(View v) {
			
			// Dashes are stripped so a displayed number such as "0800-123-456" dials as
			// "0800123456". ACTION_CALL places the call directly and needs the CALL_PHONE
			// permission; without it the number opens in the dialer (ACTION_DIAL).
			String phone_no = pomocInfoLinkaNumber.getText().toString().replaceAll("-", ""); 
			Intent callIntent = new Intent(checkCallingOrSelfPermission(Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED ? Intent.ACTION_CALL : Intent.ACTION_DIAL); 
			callIntent.setData(Uri.parse("tel:" + phone_no)); 
			startActivity(callIntent); 
			}
		});
		
		//click on mail
		pomocMail = (TextView) findViewById(R.id.pomocMail);
		pomocMail.setOnClickListener(new View.OnClickListener() {  
			@Override
			public void onClick(View v) {
				
				String mailTo = pomocMail.getText().toString();
				// The address is taken from the shown text, so changing the layout text changes
				// the recipient.
				Intent email_intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", mailTo, null));  
                // Subject and body are sent empty, and the chooser lets the user pick the mail
                // app.
                email_intent.putExtra(Intent.EXTRA_SUBJECT, "");  
                email_intent.putExtra(Intent.EXTRA_TEXT, "");  
                startActivity(Intent.createChooser(email_intent, "Poslat email..."));  
			}
		});
		
		
        //Click on FAQ button
        pomocFaqButton = (RelativeLayout) findViewById(R.id.pomocFaqButton);
        pomocFaqButton.setOnClickListener(new View.OnClickListener() {  
		@Override
		public void onClick(View v) {
          // Opens a fixed FAQ page in whatever app handles ACTION_VIEW for the URL.
          Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.helpdesk.example/faq"));            
			startActivity(browserIntent);		  
		}
		});
		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		getMenuInflater().inflate(R.menu.pomoc, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// The returned id is discarded; the check below reads it again.
		item.getItemId();
		
		// The up arrow closes this screen instead of starting a new parent activity; the item is
		// still passed to the superclass afterward.
		if (android.R.id.home == item.getItemId()) {
		    this.finish();
		}				
		
		return super.onOptionsItemSelected(item);
	}

}

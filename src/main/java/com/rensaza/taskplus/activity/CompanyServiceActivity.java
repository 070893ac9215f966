/*
 * Shows service contact details and turns each tapped field into an outside action: a direct phone
 * call, a pre-addressed email sent through an app chooser, or a web page opened for viewing. The
 * Up button closes the screen.
 */
package com.rensaza.taskplus.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.rensaza.taskplus.R;

public class CompanyServiceActivity extends Activity {

	TextView phone, email, url;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_company_service);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setTitle(getResources().getString(R.string.CompanyServiceActivity_title));
		phone = (TextView) findViewById(R.id.phone);
		email = (TextView) findViewById(R.id.email);
		url = (TextView) findViewById(R.id.url);
		phone.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// ACTION_CALL places the call directly instead of opening the dialer, which needs
				// the CALL_PHONE permission. The number comes from a string resource with "tel:"
				// added in front.
				Intent phone = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+getResources().getString(R.string.CompanyServiceActivity_phone3)));
				startActivity(phone);
			}		
		});
		email.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
					Intent emailIntent = new Intent(Intent.ACTION_SEND);
					String[] emailReciver = new String[]{"business@company.example"};
					emailIntent.putExtra(Intent.EXTRA_EMAIL, emailReciver);
					emailIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.CompanyServiceActivity_givetask));
					emailIntent.setType("text/html");
					// createChooser makes the user pick an app each time instead of using a
					// default handler for the text/html send.
					startActivity(Intent.createChooser(emailIntent,getResources().getString(R.string.CompanyServiceActivity_giveemail)));
			}
		});
		url.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				intent.setData(Uri.parse("http://"+getResources().getString(R.string.CompanyServiceActivity_wang2)));
				intent.setAction(Intent.ACTION_VIEW);
				startActivity(intent);

			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the home item returns true; every other item reports itself as not handled.
		boolean b = false;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			b = true;
			break;
		default:
			break;
		}
		return b;
	}

}

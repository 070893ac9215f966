/*
 * Lets the user enter a new phone number or email, or a phone number at sign-up. The mode comes
 * from whichever of the CHANGE_PHONE, CHANGE_EMAIL or SIGNUP_PHONE intent extras is present.
 * onCreate sets the hint and titles for that mode, and the button listener checks the input
 * locally before showing a spinner and calling HttpUtil on a background thread. The thread posts
 * the result code to the handler, which closes the spinner and then either passes the typed value
 * to ChangeAffirmActivity or shows an error toast. In sign-up mode a Skip menu item leaves the
 * flow.
 */
package com.rensaza.taskplus.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.rensaza.taskplus.R;
import com.rensaza.taskplus.util.HttpUtil;
import com.rensaza.taskplus.util.TaskPlusConfig;

public class ChangePhoneNumberActivity extends Activity {
	/**
	 * Assigned in onCreate to the most recently created instance, giving other code a static
	 * handle to it.
	 */
	public static ChangePhoneNumberActivity instance = null;
	Button changeButton;
	EditText changeContextEditText;
	TextView changeText;
	private ProgressDialog progressDialog;
	/**
	 * Receives results from the worker threads on the thread that created the activity, so the
	 * dialog and toasts are touched there. A what of 1 is for phone requests (change or sign-up)
	 * and 2 is for email; arg1 carries the code returned by HttpUtil.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				progressDialog.dismiss();
				// A code of 0 continues to confirmation and RESULT_CHANGEEMAIL shows the phone
				// error toast; any other code only closes the spinner.
				int code = msg.arg1;
				if (code == 0) {

					Intent intent = new Intent(ChangePhoneNumberActivity.this,
							ChangeAffirmActivity.class);
					// One message type serves both phone modes, so the extra name is copied from
					// this activity's own intent to tell ChangeAffirmActivity which flow it is in,
					// with the typed number as its value.
					if (getIntent().getStringExtra("CHANGE_PHONE") != null) {
						intent.putExtra("CHANGE_PHONE", changeContextEditText
								.getText().toString());
					}
					if (getIntent().getStringExtra("SIGNUP_PHONE") != null) {
						intent.putExtra("SIGNUP_PHONE", changeContextEditText
								.getText().toString());
					}
					startActivity(intent);
				} else if (code == TaskPlusConfig.RESULT_CHANGEEMAIL) {
					Toast.makeText(
							getApplicationContext(),
							getResources().getString(
									R.string.ContactPhone_phone),
							Toast.LENGTH_SHORT).show();
				}
				break;
			case 2:
				progressDialog.dismiss();
				int code1 = msg.arg1;
				if (code1 == 0) {

					Intent intent = new Intent(ChangePhoneNumberActivity.this,
							ChangeAffirmActivity.class);
					intent.putExtra("CHANGE_EMAIL", changeContextEditText
							.getText().toString());
					startActivity(intent);
				} else if (code1 == TaskPlusConfig.RESULT_CHANGEEMAIL) {
					Toast.makeText(
							getApplicationContext(),
							getResources().getString(
									R.string.ContactPhone_email),
							Toast.LENGTH_SHORT).show();
				}
				break;
			}
		}

	};

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_changephonenumber);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		// Created once and reused: it is shown before each request and dismissed by the handler.
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage(getResources().getString(
				R.string.changeaffirm_Wait));
		instance = this;
		changeContextEditText = (EditText) findViewById(R.id.change_context_edittext);
		changeText = (TextView) findViewById(R.id.change_title_text);
		changeButton = (Button) findViewById(R.id.change_button);
		String changePhone = getIntent().getStringExtra("CHANGE_PHONE");
		String changeEmail = getIntent().getStringExtra("CHANGE_EMAIL");
		String signupPhone = getIntent().getStringExtra("SIGNUP_PHONE");
		// These checks are independent rather than else-if, so when several extras are present the
		// later blocks overwrite hint and title. For example, CHANGE_PHONE plus SIGNUP_PHONE ends
		// with the sign-up hint and title, while changeText keeps the phone verification text.
		if (changePhone != null) {
			changeContextEditText.setHint(getResources().getString(
					R.string.ContactPhone_newphone));
			getActionBar().setTitle(
					getResources().getString(R.string.ContactPhone_Modifyphone));
			changeText.setText(getResources().getString(
					R.string.ContactPhone_Verificationphone));
		}
		if (changeEmail != null) {
			changeText.setText(getResources().getString(
					R.string.ContactPhone_Verificationemail));

			getActionBar().setTitle(
					getResources().getString(R.string.ContactPhone_Modifyemail));
			changeContextEditText.setHint(getResources().getString(
					R.string.ContactPhone_newemail));
		}
		if (signupPhone != null) {
			changeContextEditText.setHint(getResources().getString(
					R.string.ContactPhone_Inputphone));

			getActionBar().setTitle(
					getResources().getString(
							R.string.ContactPhone_phoneVerification));
		}
		changeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Unlike onCreate, the modes are tested in the order CHANGE_PHONE, CHANGE_EMAIL,
				// SIGNUP_PHONE, so the first extra present wins. Checks run in order: empty, then
				// same as the current value carried in the extra, then format. Only input passing
				// all of them starts a request.
				if (getIntent().getStringExtra("CHANGE_PHONE") != null) {
					if (changeContextEditText.getText().toString().equals("")) {
						Toast.makeText(
								getApplicationContext(),
								getResources().getString(
										R.string.ContactPhone_Inputphone),
								Toast.LENGTH_SHORT).show();
					} else if (changeContextEditText
							.getText()
							.toString()
							.equals(getIntent().getStringExtra("CHANGE_PHONE"))) {

						Toast.makeText(
								getApplicationContext(),
								getResources().getString(
										R.string.ContactPhone_phonesame),
								Toast.LENGTH_SHORT).show();
					} else if (!changeContextEditText.getText().toString()
							.matches("^(1)\\d{10}$")) {

						// The pattern accepts exactly eleven digits starting with 1: "12345678901"
						// passes, while "1234567890" (ten digits) and "22345678901" fail.
						Toast.makeText(
								getApplicationContext(),
								getResources().getString(
										R.string.ContactPhone_phoneeorr),
								Toast.LENGTH_SHORT).show();
					} else {
						// The spinner is shown before the thread starts; the network call runs off
						// the UI thread and its result reaches the UI only through handler.
						progressDialog.show();
						new Thread(new Runnable() {
							public void run() {
								int code = HttpUtil.changePhone(
										changeContextEditText.getText()
												.toString(),
										getApplicationContext());
								Message message = new Message();
								message.arg1 = code;
								message.what = 1;
								handler.sendMessage(message);
							}
						}).start();
					}
				} else if (getIntent().getStringExtra("CHANGE_EMAIL") != null) {

					if (changeContextEditText.getText().toString().equals("")) {
						Toast.makeText(
								getApplicationContext(),
								getResources().getString(
										R.string.ContactPhone_Inputemail),
								Toast.LENGTH_SHORT).show();
					} else if (changeContextEditText
							.getText()
							.toString()
							.equals(getIntent().getStringExtra("CHANGE_EMAIL"))) {
						Toast.makeText(
								getApplicationContext(),
								getResources().getString(
										R.string.ContactPhone_emailsame),
								Toast.LENGTH_SHORT).show();
					} else if (!changeContextEditText
							.getText()
							.toString()
							.matches(
									"([\\w-])+(\\.[\\w-]+)*@([\\w-])+((\\.[\\w-]+)+)")) {
						Toast.makeText(
								getApplicationContext(),
								getResources().getString(
										R.string.ContactPhone_emaileorr),
								Toast.LENGTH_SHORT).show();
					} else {
						progressDialog.show();
						
						new Thread(new Runnable() {

							@Override
							public void run() {
								int code = HttpUtil.changeEmail(changeContextEditText.getText().toString(), getApplicationContext());
								Message message = new Message();
								message.arg1 = code;
								// A what of 2 routes the result to the email branch of the
								// handler, which uses the CHANGE_EMAIL extra name.
								message.what = 2;
								handler.sendMessage(message);

							}

						}).start();
					}
				} else if (getIntent().getStringExtra("SIGNUP_PHONE") != null) {
					// Sign-up has no "same as current" check, but it still calls
					// HttpUtil.changePhone and reports with what 1, like a phone change.
					if (changeContextEditText.getText().toString().equals("")) {
						Toast.makeText(
								getApplicationContext(),
								getResources().getString(
										R.string.ContactPhone_Inputphone),
								Toast.LENGTH_SHORT).show();
					} else if (!changeContextEditText.getText().toString()
							.matches("^(1)\\d{10}$")) {

						Toast.makeText(
								getApplicationContext(),
								getResources().getString(
										R.string.ContactPhone_phoneeorr),
								Toast.LENGTH_SHORT).show();
					} else {
						progressDialog.show();
						new Thread(new Runnable() {
							public void run() {
								int code = HttpUtil.changePhone(
										changeContextEditText.getText()
												.toString(),
										getApplicationContext());
								Message message = new Message();
								message.arg1 = code;
								message.what = 1;
								handler.sendMessage(message);
							}
						}).start();
					}
				}
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (getIntent().getStringExtra("SIGNUP_PHONE") != null) {
			// The Skip item has id 1 and is only added when SIGNUP_PHONE is present, so case 1
			// below reads that extra only in sign-up mode.
			MenuItem skipItem = menu.add(0, 1, 1, getResources().getString(R.string.ContactPhone_Skip));
			skipItem.setIcon(R.drawable.sigup_phone);
			skipItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case 1:
			// The SIGNUP_PHONE value names the caller. "SignupPhone" goes on to HomePageActivity,
			// and "ContactPhone" returns to ContactPhoneActivity, passing back the user and Phone
			// extras. Any other value leaves the screen open.
			if (getIntent().getStringExtra("SIGNUP_PHONE").equals(
					"SignupPhone")) {
				intent = new Intent(ChangePhoneNumberActivity.this,
						HomePageActivity.class);
				startActivity(intent);
				finish();
			} else if (getIntent().getStringExtra("SIGNUP_PHONE").equals(
					"ContactPhone")) {
				intent = new Intent(ChangePhoneNumberActivity.this,
						ContactPhoneActivity.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable("user", getIntent()
						.getSerializableExtra("user"));
				intent.putExtra("Phone", getIntent().getStringExtra("Phone"));
				intent.putExtras(bundle);
				startActivity(intent);
				finish();
			}

		default:
			break;
		}
		// Handled items still return the superclass result rather than true.
		return super.onOptionsItemSelected(item);
	}

}

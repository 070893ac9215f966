/*
 * Shows one team member's name, organization, position, email, phone and address as read-only
 * text. The values come from the local row that matches the "Id" and "teamId" string extras, read
 * once in onCreate. The Up button closes the screen.
 */
package com.rensaza.taskplus.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.rensaza.taskplus.DataHelper;
import com.rensaza.taskplus.R;
import com.rensaza.taskplus.model.Account;
import com.rensaza.taskplus.model.TeamMember;

import java.sql.SQLException;

public class ContactDetailActivity extends Activity {

	public static final int RESULT_DELETE = 2;

	public static final int REQUEST_CAMERA = 100;
	public static final int REQUEST_GALLERY = 101;
	public static final int REQUEST_PHOTO = 102;
	/**
	 * Replaced in onCreate with a main-looper handler whose only case, what 0, does nothing.
	 */
	public static Handler handler = new Handler();

	TextView fullnameView;
	TextView orgView;
	TextView positionView;
	TextView emailView;
	TextView phoneView;
	TextView addressView;

	private TeamMember contact;
	int contactid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contact_detail);
		getActionBar().setTitle(getResources().getString(R.string.ContactDetail));
		getActionBar().setDisplayHomeAsUpEnabled(true);
		// Both extras arrive as strings, as ContactActivity sends them, and are parsed to compare
		// against the integer MemberId and TeamId columns.
		contactid = Integer.parseInt(getIntent().getStringExtra("Id"));
		try {
			contact = DataHelper
					.get(getApplicationContext())
					.getTeamMemberDao()
					.queryBuilder()
					.where()
					.eq("MemberId",
							contactid)
					.and()
					.eq("TeamId", Integer.parseInt(getIntent().getExtras().getString("teamId")))
					.queryForFirst();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		fullnameView = (TextView) findViewById(R.id.contact_fullname_text);
		orgView = (TextView) findViewById(R.id.contact_org_text);
		positionView = (TextView) findViewById(R.id.contact_position_text);
		emailView = (TextView) findViewById(R.id.contact_email_text);
		phoneView = (TextView) findViewById(R.id.contact_phone_text);
		addressView = (TextView) findViewById(R.id.contact_address_text);
		
		// Fields are shown exactly as stored and are never reloaded, so a server refresh saved
		// after this read appears only when the screen is reopened.
		fullnameView.setText(contact.FullName);
		orgView.setText(contact.Organization);
		positionView.setText(contact.Position);
		emailView.setText(contact.Email);
		phoneView.setText(contact.Phone);
		addressView.setText(contact.Address);
		handler = new Handler(getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 0:
					break;
				}
			}
		};
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		}
		// Returns false even after finish(), so the selection is reported as not consumed.
		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	public Account getCurrentUser() {
		return DataHelper.get(getApplicationContext()).getAccount();
	}
}

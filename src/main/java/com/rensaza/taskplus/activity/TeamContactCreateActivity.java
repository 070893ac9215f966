/*
 * Finds users to add to the team given by "teamId". A keyword search runs HttpUtil.getUsersList on
 * a worker thread behind a spinner dialog, and handler shows the result on the UI thread. users is
 * the one list shared by the adapter built in the handler and by the item-click listener, so
 * positions line up. Tapping a user passes their profile fields to ContactSeekDetailActivity. The
 * phone-contacts row reads the address book through PhoneUtil and forwards it, with the numbers
 * joined, to ContactPhoneActivity.
 */
package com.rensaza.taskplus.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.rensaza.taskplus.R;
import com.rensaza.taskplus.adapter.TeamContactSeeklistAdapter;
import com.rensaza.taskplus.model.Account;
import com.rensaza.taskplus.model.PhoneContact;
import com.rensaza.taskplus.util.HttpUtil;
import com.rensaza.taskplus.util.PhoneUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 添加成员：按姓名、邮箱或手机号查找用户，在结果里邀请（行上的按钮）或打开其资料
 * （ContactSeekDetailActivity）；"手机联系人"一行把通讯录交给 ContactPhoneActivity。
 * 团队由 "teamId" 指定。
 */
public class TeamContactCreateActivity extends Activity {

	EditText seekEditText;
	Button seekButton;
	LinearLayout phoneContactsLL;
	ListView seekListView;
	List<Account> users = new ArrayList<Account>();
	TeamContactSeeklistAdapter seekAdapter;
	ProgressDialog progressDialog;
	/**
	 * 0 when the intent has no "teamId"; it is passed unchanged to the search, the adapter and
	 * both detail screens.
	 */
	int teamId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contact_create);
		getActionBar().setTitle(getResources().getString(R.string.contactCreate_addmember));
		getActionBar().setDisplayHomeAsUpEnabled(true);
		teamId = getIntent().getIntExtra("teamId", 0);

		// Built once and reused; each search shows it, and handler case 1 dismisses it, which
		// every search thread posts.
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage(getResources().getString(R.string.contactCreate_sousuo));

		seekEditText = (EditText) findViewById(R.id.contact_email_edtext);
		seekButton = (Button) findViewById(R.id.contact_findpeople_btn);
		phoneContactsLL = (LinearLayout) findViewById(R.id.phone_contacts);
		seekListView = (ListView) findViewById(R.id.contact_seek_listview);

		seekButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final String text = seekEditText.getText().toString().trim();
				// Empty input shows a prompt instead of searching; the dialog has not been shown
				// yet, so nothing needs dismissing.
				if (text.length() == 0) {
					Toast.makeText(getApplicationContext(),
							getResources().getString(R.string.contactCreate_guanjian),
							Toast.LENGTH_SHORT).show();
					return;
				}
				progressDialog.show();
				// 查找在子线程进行，结果交给 handler（what=1）
				new Thread(new Runnable() {
					@Override
					public void run() {
						// teamId is sent as a string. A null list still gets posted, and the
						// handler treats it as a network error.
						List<Account> list = HttpUtil.getUsersList(getApplicationContext(), teamId + "", text);
						Message msg = new Message();
						msg.what = 1;
						msg.obj = list;
						handler.sendMessage(msg);
					}
				}).start();
			}
		});

		seekListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position indexes users, which the current adapter also wraps, so it matches the
				// tapped row.
				Account user = users.get(position);
				Intent intent = new Intent(TeamContactCreateActivity.this, ContactSeekDetailActivity.class);
				// The account id goes as a string extra, while teamId stays an int extra.
				intent.putExtra("Id", user.getAccountId() + "");
				intent.putExtra("teamId", teamId);
				intent.putExtra("FullName", user.getFullName());
				intent.putExtra("Email", user.getEmail());
				intent.putExtra("Phone", user.getPhone());
				intent.putExtra("Position", user.getPosition());
				intent.putExtra("Organization", user.getOrganization());
				intent.putExtra("Address", user.getAddress());
				startActivity(intent);
			}
		});

		phoneContactsLL.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 读取失败时 PhoneUtil 已提示
				List<PhoneContact> contacts = new PhoneUtil().getPhone(TeamContactCreateActivity.this);
				if (contacts == null) {
					return;
				}
				// For example, the numbers "12 34" and "56" become "1234,56": spaces are removed,
				// and commas go only between entries.
				StringBuilder phones = new StringBuilder();
				for (int i = 0; i < contacts.size(); i++) {
					if (i > 0) {
						phones.append(",");
					}
					phones.append(contacts.get(i).getNumber().replace(" ", ""));
				}
				Intent intent = new Intent(TeamContactCreateActivity.this, ContactPhoneActivity.class);
				// Wrapped in an ArrayList so that the putExtra(String, Serializable) overload
				// applies.
				intent.putExtra("user", new ArrayList<PhoneContact>(contacts));
				intent.putExtra("Phone", phones.toString());
				intent.putExtra("teamId", teamId);
				startActivity(intent);
			}
		});
	}

	/**
	 * Declared after onCreate, but as a field initializer it already exists when onCreate runs.
	 */
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				progressDialog.dismiss();
				List<Account> list = (List<Account>) msg.obj;
				// Cleared first, so a failed search also removes the previous results.
				users.clear();
				if (list == null) {
					Toast.makeText(getApplicationContext(),
							getResources().getString(R.string.String_network),
							Toast.LENGTH_SHORT).show();
				} else {
					users.addAll(list);
					if (users.size() == 0) {
						Toast.makeText(getApplicationContext(),
								getResources().getString(R.string.ContactSeek_tetile),
								Toast.LENGTH_SHORT).show();
					}
				}
				// A new adapter over the same users list is set every time, even when the list is
				// empty or the search failed.
				seekAdapter = new TeamContactSeeklistAdapter(getApplicationContext(), users, teamId);
				seekListView.setAdapter(seekAdapter);
				break;
			}
		}
	};

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		}
		// Unlike the other team screens, this calls the superclass and returns its result.
		return super.onOptionsItemSelected(item);
	}
}

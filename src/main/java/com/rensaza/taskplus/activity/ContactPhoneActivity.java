/*
 * Shows which of the user's phone contacts the server recognises, so they can be offered for a
 * team. onCreate reads the local contact list and a phone string from the launching intent, shows
 * a spinner and starts a background thread that posts the phone string to the server through
 * syncPhoneContacts. The parsed result comes back to the main thread as a message with what 1. The
 * handler then hides the spinner, shows either the list or the empty placeholder, and builds the
 * adapter from the local list, the server list and the team id. Side-bar letter touches scroll the
 * list only once that adapter exists.
 */
package com.rensaza.taskplus.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.rensaza.taskplus.R;
import com.rensaza.taskplus.adapter.ContactPhoneAdapter;
import com.rensaza.taskplus.model.Account;
import com.rensaza.taskplus.model.PhoneContact;
import com.rensaza.taskplus.model.UserInfo;
import com.rensaza.taskplus.ui.SideBar;
import com.rensaza.taskplus.util.ConfigureUtil;
import com.rensaza.taskplus.util.HttpUtil;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Fields are shared by onCreate, the background thread's message and the handler; views must only
 * be touched from the handler, which runs on the main thread.
 */
public class ContactPhoneActivity extends Activity {
	ListView phoneListView;
	LinearLayout phoneTextView;
	List<Account> phoneContacts;
	/**
	 * Replaced in onCreate by the "user" extra, so this empty list only exists until then.
	 */
	List<PhoneContact> phoneContacts2 = new ArrayList<PhoneContact>();
	ContactPhoneAdapter phoneAdapter;
	private ProgressDialog progressDialog;
	private SideBar sideBar;
	private TextView dialog;
	/**
	 * phone holds the "Phone" extra and is sent to the server unchanged apart from URL encoding.
	 */
	String name, phone;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contact_phones);
		// The spinner is shown before the thread starts and dismissed only in handler case 1.
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		setTitle(getResources().getString(R.string.ContactPhone_add));
		getActionBar().setDisplayHomeAsUpEnabled(true);
		phoneListView = (ListView) findViewById(R.id.contact_phones_list);
		phoneTextView = (LinearLayout) findViewById(R.id.contact_phones_textview);
		sideBar = (SideBar) findViewById(R.id.sidrbar);
		dialog = (TextView) findViewById(R.id.dialog);
		Intent intent = getIntent();
		// Unchecked cast of the serialized extra; getSerializableExtra gives null when the caller
		// did not put "user".
		phoneContacts2 = (List<PhoneContact>) intent.getSerializableExtra("user");
		phone = intent.getStringExtra("Phone");
		progressDialog.setMessage(getResources().getString(
				R.string.ContactPhone_sousuo));
		progressDialog.show();
		sideBar.setTextView(dialog);
		sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
			@Override
			public void onTouchingLetterChanged(String s) {
				// Only the first character of the touched letter is used; -1 means no entry starts
				// with it, so the list is not moved. Before the server answers there is no list yet.
				if (phoneAdapter == null) {
					return;
				}
				int position = phoneAdapter.getPositionForSection(s.charAt(0)); 
				if (position != -1) {
					phoneListView.setSelection(position);
				}
			}
		});
		// Network access runs off the main thread because Android does not allow it there; the
		// result crosses back through handler.
		new Thread(new Runnable() {
			@Override
			public void run() {
				// syncPhoneContacts returns its empty starting list when the request fails or the
				// status is not 200.
				List<UserInfo> Contacts = syncPhoneContacts(getApplicationContext(),phone);
				Message msg = new Message();
				msg.obj = Contacts;
				// The handler acts only on code 1; any other code falls to default and is ignored.
				msg.what = 1;
				handler.sendMessage(msg);
			}
		}).start();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// 获得点击事件的ID
		switch (item.getItemId()) {
		// The action-bar up arrow just closes this screen.
		case android.R.id.home:
			finish();
			break;

		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	// 创建Handler对象

	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		// 接收消息处理消息
		@Override
		public void handleMessage(Message msg) {
			// 判断消息编号
			switch (msg.what) {
			// 获取联系人消息
			case 1:
				// Dismissed first so the spinner ends even when the result is empty.
				progressDialog.dismiss();
				phoneContacts = (List<Account>) msg.obj;
				// An empty result shows the placeholder layout instead of the list, but the
				// adapter below is still built.
				if(phoneContacts.size()==0){
					phoneTextView.setVisibility(View.VISIBLE);
				    phoneListView.setVisibility(View.GONE);
				    
				}else{
					phoneListView.setVisibility(View.VISIBLE);
				    phoneTextView.setVisibility(View.GONE);
				}
				// teamId defaults to 0 when the intent carries no "teamId" extra.
				phoneAdapter = new ContactPhoneAdapter(getApplicationContext(),
						phoneContacts2, phoneContacts, getIntent().getIntExtra("teamId", 0));
				phoneListView.setAdapter(phoneAdapter);
				break;
			default:
				break;
			}
		}
	};
	/**
	 * 获取服务器的联系人列表
	 * 
	 * @param context
	 * @param phones
	 *            上传的电话号码
	 * @return
	 */
	public List<UserInfo> syncPhoneContacts(Context context,String phones) {
		// Starting from an empty list means every failure path returns an empty list rather than
		// nothing.
		List<UserInfo> userList = new ArrayList<UserInfo>();
		try {
			HttpClient client = new DefaultHttpClient();
			HttpPost post = new HttpPost(HttpUtil.GETPHONE_URI);
			// Each request carries the stored access token plus the app's version name and code so
			// the server can identify the client.
			post.addHeader("Access-Token", ConfigureUtil.getAccesstoken(context));
			// "android" and versionName are joined with no separator.
			post.addHeader("Terminal-Type","android"+ HttpUtil.getVersionName(this.getApplicationContext()).versionName);
			// versionCode is turned into text by appending an empty string.
			post.addHeader("Terminal-Version", HttpUtil.getVersionName(this.getApplicationContext()).versionCode + "");
			post.addHeader("Content-Type",
					"application/x-www-form-urlencoded; charset=utf-8");
			// The body is "=" followed by the phone string, form-encoded (a "+" stays a plus sign).
			StringEntity entity2 = new StringEntity("="+URLEncoder.encode(phones, "utf-8"), "utf-8");
			post.setEntity(entity2);
			// Reading a StringEntity for the log does not consume it, so the same body is still
			// sent below.
			Log.i("ContactPhoneActivity", "上传的数据"+EntityUtils.toString(post.getEntity()));
			HttpResponse response = client.execute(post);
			// Only a 200 response is parsed; any other status leaves userList empty.
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				Log.i("ContactPhoneActivity", "服务器状态："+String.valueOf(response.getStatusLine().getStatusCode()));
				String res = EntityUtils.toString(response.getEntity());
				Log.i("ContactPhoneActivity", "返回的数据"+res);
				// TypeToken keeps the generic element type so Gson builds UserInfo objects rather
				// than untyped maps.
				userList = HttpUtil.gson.fromJson(res, new TypeToken<List<UserInfo>>() {}.getType());
			}
		} catch (Exception e) {
			// Network, encoding and JSON errors all end here; the trace is printed and the method
			// carries on to return userList.
			e.printStackTrace();
		}
		return userList;
	}

}

/*
 * Shows one person's profile and lets the user invite them into a team. onCreate chooses the
 * person's id from the intent. When "TeamAddListCreate" is present it uses "TeamCreatorId" and
 * hides the add button. Otherwise it fills the fields from extras and shows the button only if the
 * local TeamMember table has no row for this team and member. A cached avatar is shown at once,
 * then a background thread fetches the account (message 4) and a fresh avatar (message 3) for the
 * handler to apply. Tapping add sends addMemberRequest on another thread; its result arrives as
 * message 2 and its code picks a toast and the button's visibility.
 */
package com.rensaza.taskplus.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.rensaza.taskplus.DataHelper;
import com.rensaza.taskplus.R;
import com.rensaza.taskplus.model.Account;
import com.rensaza.taskplus.model.Task;
import com.rensaza.taskplus.model.TeamMember;
import com.rensaza.taskplus.ui.CircularImage;
import com.rensaza.taskplus.util.AvatarUtil;
import com.rensaza.taskplus.util.HttpUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ContactSeekDetailActivity extends Activity {
	// TextView
	TextView fullnameView, orgView, positionView, emailView, phoneView,
			addressView;
	CircularImage Image;
	/**
	 * Local membership row for teamId and contactid; non-null means the person is already in the
	 * team.
	 */
	TeamMember contact;
	Button addButton;
	UUID taskid;
	/**
	 * Id of the person shown, used for the database lookup, both network calls and the add
	 * request.
	 */
	String contactid;
	int teamId;
	List<Task> tasks = new ArrayList<Task>();
	List<Task> newTasks = new ArrayList<Task>();
	Task task;
	Account contacts = new Account();
	public final static int RESULT_DELETE=2;
	public final static int REQUEST_CAMERA = 100;
	public final static int REQUEST_GALLERY = 101;
	public final static int REQUEST_PHOTO = 102;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_member_seek_detail);
		getActionBar().setTitle(getResources().getString(R.string.ContactSeek));
		getActionBar().setDisplayHomeAsUpEnabled(true);

		// 初始化
		fullnameView = (TextView) findViewById(R.id.profile_fullname_text);
		orgView = (TextView) findViewById(R.id.profile_org_text);
		positionView = (TextView) findViewById(R.id.profile_position_text);
		emailView = (TextView) findViewById(R.id.profile_email_text);
		phoneView = (TextView) findViewById(R.id.profile_phone_text);
		addressView = (TextView) findViewById(R.id.profile_address_text);
		addButton = (Button) findViewById(R.id.add_contact_seek_btn);
		Image = (CircularImage) findViewById(R.id.profile_imageview);

		// In the team-creation path only the id is taken; teamId stays 0 and the text fields keep
		// their layout text until message 4 arrives.
		if (getIntent().getStringExtra("TeamAddListCreate") != null) {// 创建团队中在添加成员
			contactid = getIntent().getStringExtra("TeamCreatorId");
			addButton.setVisibility(View.GONE);
		} else {
			contactid = getIntent().getStringExtra("Id");
			// Defaults to 0 when the caller sends no "teamId".
			teamId = getIntent().getIntExtra("teamId", 0);
			fullnameView.setText(getIntent().getStringExtra("FullName"));
			emailView.setText(getIntent().getStringExtra("Email"));
			phoneView.setText(getIntent().getStringExtra("Phone"));
			// Optional extras overwrite the layout text only when present.
			if (getIntent().getStringExtra("Position") != null) {
				positionView.setText(getIntent().getStringExtra("Position"));
			}
			if (getIntent().getStringExtra("Organization") != null) {
				orgView.setText(getIntent().getStringExtra("Organization"));
			}
			if (getIntent().getStringExtra("Address") != null) {
				addressView.setText(getIntent().getStringExtra("Address"));
			}
				try {
					// Finds the first TeamMember row whose TeamId equals teamId and whose MemberId
					// equals contactid.
					contact = DataHelper
							.get(getApplicationContext()).getTeamMemberDao()
							.queryBuilder().where().eq("TeamId", teamId).and()
							.eq("MemberId", contactid).queryForFirst();
				} catch (SQLException e) {
					// On a query error contact stays null, so the add button below is shown.
					e.printStackTrace();
				}
				if(contact!=null){
					addButton.setVisibility(View.GONE);
				}else{
					addButton.setVisibility(View.VISIBLE);
				}
		}
		// The locally stored avatar appears straight away and is replaced by case 3 if a newer
		// bitmap is fetched.
		Image.setImageBitmap(AvatarUtil.getAvatar(getApplicationContext(), contactid));
		// 开启线程从网络读取更新图片
		new Thread(new Runnable() {
			@Override
			public void run() {
				// A null account sends no message, so the fields keep the values taken from the
				// intent.
				Account account = HttpUtil.getAccount(contactid,getApplicationContext());
				if (account != null) {
					Message msg = new Message();
					msg.obj = account;
					msg.what = 4;
					handler.sendMessage(msg);
				}
				// Both messages come from this one thread in order, so the handler applies the
				// account before the avatar.
				Bitmap accAvatar = AvatarUtil.getBitmap(getApplicationContext(),contactid);
				if (accAvatar != null) {
					Message msg = new Message();
					msg.obj = accAvatar;
					msg.what = 3;
					handler.sendMessage(msg);
				}
			}
		}).start();
		addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						// contactid must be a decimal integer string for parseInt.
						HttpUtil.PayTeam payTeam = HttpUtil.addMemberRequest(
								teamId,Integer.parseInt(contactid), ContactSeekDetailActivity.this);
						// A null result sends no message, leaving the button as it was.
						if (payTeam != null) {
							Message msg = new Message();
							msg.obj = payTeam;
							msg.what = 2;
							handler.sendMessage(msg);
						}
					}
				}).start();
			}
		});

	}

	// 创建Handler对象
	Handler handler = new Handler() {
		// 接收消息处理消息
		@Override
		public void handleMessage(Message msg) {
			// 判断消息编号
			switch (msg.what) {
			case 1:
				// Fills every field from the account and keeps it in the contacts field; null
				// optional values clear their field to "".
				contacts = (Account) msg.obj;
				fullnameView.setText(contacts.getFullName());
				emailView.setText(contacts.getEmail());
				if (contacts.getPhone() != null) {
					phoneView.setText(contacts.getPhone());
				}else{phoneView.setText("");}
				if (contacts.getPosition() != null) {
					positionView.setText(contacts.getPosition());
				}else{positionView.setText("");}
				if (contacts.getOrganization() != null) {
					orgView.setText(contacts.getOrganization());
				}else{orgView.setText("");}
				if (contacts.getAddress() != null) {
					addressView.setText(contacts.getAddress());
				}else{addressView.setText("");}
				break;
			case 4:
				// This local contact is an Account and hides the TeamMember field of the same name
				// inside this case.
				Account contact = (Account) msg.obj;
				fullnameView.setText(contact.getFullName());
				emailView.setText(contact.getEmail());
				if (contact.getPhone() != null) {
					phoneView.setText(contact.getPhone());
				}else{phoneView.setText("");}
				if (contact.getPosition() != null) {
					positionView.setText(contact.getPosition());
				}else{positionView.setText("");}
				if (contact.getOrganization() != null) {
					orgView.setText(contact.getOrganization());
				}else{orgView.setText("");}
				if (contact.getAddress() != null) {
					addressView.setText(contact.getAddress());
				}else{addressView.setText("");}
				break;
			case 2:
				HttpUtil.PayTeam payTeam = (HttpUtil.PayTeam) msg.obj;
				// Code 0 means the invitation was sent and hides the button; 3003 and 3002 show
				// their own toasts and keep it visible; any other code shows nothing.
				if (payTeam.Code == 0) {
					Toast.makeText(ContactSeekDetailActivity.this, 
							getResources().getString(R.string.ContactSeek_sendok),Toast.LENGTH_SHORT).show();
					addButton.setVisibility(View.GONE);
				} else if (payTeam.Code == 3003) {
					Toast.makeText(ContactSeekDetailActivity.this,
							getResources().getString(R.string.ContactSeek_sendno),Toast.LENGTH_SHORT).show();
					addButton.setVisibility(View.VISIBLE);
				} else if (payTeam.Code == 3002) {
					Toast.makeText(ContactSeekDetailActivity.this,
							getResources().getString(R.string.ContactSeek_max),Toast.LENGTH_SHORT).show();
					addButton.setVisibility(View.VISIBLE);
				}
				break;
			case 3:
				// A null bitmap leaves the current avatar in place.
				Bitmap bitmap = (Bitmap) msg.obj;
				if (bitmap != null) {
					Image.setImageBitmap(bitmap);
				}
				break;
			default:
				break;
			}
		}
	};

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// 获得点击事件的ID
		switch (item.getItemId()) {
		// The up arrow closes the screen; the method returns false for every item.
		case android.R.id.home:
			finish();
			break;
		}
		return false;

	}

	/**
	 * 获取当前用户
	 */
	public Account getCurrentUser() {
		// Reads the account stored locally through DataHelper rather than asking the server.
		return DataHelper.get(getApplicationContext()).getAccount();
	}
}

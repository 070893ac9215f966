/*
 * Shows one team's details for the id passed as "teamId" and lets the user apply to join it.
 * onCreate first shows a cached picture. It then starts two independent background loads: the team
 * record from HttpUtil.getOneTeam and the team picture through getTeamImage. Both report to
 * handler, so they may finish in either order. The join button stays hidden until the record
 * arrives, because the label set from IsJoined decides whether a tap sends a request. Tapping the
 * creator's name opens that account once the record is loaded.
 */
package com.rensaza.taskplus.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.rensaza.taskplus.R;
import com.rensaza.taskplus.model.Team;
import com.rensaza.taskplus.util.AvatarUtil;
import com.rensaza.taskplus.util.ConfigureUtil;
import com.rensaza.taskplus.util.HttpUtil;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Details of a team found by the team search ("teamId"): picture, name, id, members, description,
 * expiry, creator (opens the creator's profile) and the join button.
 */
public class TeamAddListActivity extends Activity {

	/**
	 * Receives a team's picture together with the TeamId it was requested for.
	 */
	public interface setTeamImage {
		/**
		 * id is the team id the download was started for, so an implementation can tell which team
		 * the picture belongs to.
		 */
		void teamImage(Bitmap bitmap, int id);
	}

	/**
	 * Downloads the team's picture on a new thread; the callback runs on that thread, and only
	 * when a picture was found.
	 */
	public static void getTeamImage(final Context context, final int teamId, final setTeamImage callback) {
		// Because the callback runs off the UI thread, an implementation must hand the bitmap to
		// the UI thread, as onCreate does through handler case 3.
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The id is passed to AvatarUtil as a string; a null result means no picture, and
				// then nothing is reported.
				Bitmap bitmap = AvatarUtil.getTeamBitmap(context, teamId + "");
				if (bitmap != null) {
					callback.teamImage(bitmap, teamId);
				}
			}
		}).start();
	}

	/**
	 * Read once from the intent; it is 0 when the extra is missing, and that value is still used
	 * for every request.
	 */
	int teamId;
	/**
	 * Null until handler case 1 stores the loaded record; showTeam and the creator-name click both
	 * depend on it.
	 */
	Team team;
	ImageView teamImage;
	TextView nameText, membersText, descriptionText, teamIdText, expireText, createNameText, createTimeText;
	Button joinBtn;
	/**
	 * The pattern does not pad month or day, so month 3 and day 5 print as 3 and 5.
	 */
	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/M/d", Locale.getDefault());

	/**
	 * 1：团队详情（obj 为 Team）；2：申请结果（arg1 为 Code）；3：团队图片（obj 为 Bitmap）；4：取详情失败。
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				team = (Team) msg.obj;
				showTeam();
				break;
			case 2:
				// Code 0 means the application was accepted; any other code shows the refusal
				// message, while the button keeps its applied label.
				if (msg.arg1 == 0) {
					Toast.makeText(TeamAddListActivity.this, getResources().getString(R.string.Teamlist_applyok), Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(TeamAddListActivity.this, getResources().getString(R.string.Teamlist_noapply), Toast.LENGTH_SHORT).show();
				}
				break;
			case 3:
				// The downloaded picture replaces the cached one and is rounded with the same
				// radius of 15.
				teamImage.setBackgroundDrawable(new BitmapDrawable(ConfigureUtil.toRoundCorner((Bitmap) msg.obj, 15)));
				break;
			case 4:
				Toast.makeText(TeamAddListActivity.this, getResources().getString(R.string.String_network), Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_team_add_list_detail);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setTitle(getResources().getString(R.string.TeamDetail));
		teamId = getIntent().getIntExtra("teamId", 0);
		teamImage = (ImageView) findViewById(R.id.team_add_detail_image);
		nameText = (TextView) findViewById(R.id.team_add_detail_teamname);
		membersText = (TextView) findViewById(R.id.team_add_detail_members);
		descriptionText = (TextView) findViewById(R.id.team_add_detail_description);
		teamIdText = (TextView) findViewById(R.id.team_add_detail_teamid);
		expireText = (TextView) findViewById(R.id.team_add_detail_expireTime);
		createNameText = (TextView) findViewById(R.id.team_add_detail_createname);
		createTimeText = (TextView) findViewById(R.id.team_add_detail_createtime);
		joinBtn = (Button) findViewById(R.id.team_add_detail_btn);
		// Shows the locally stored picture named "team" plus the id straight away, so the view is
		// not empty while the download runs. TeamNewCreateActivity saves a new team's picture
		// under this same name.
		teamImage.setBackgroundDrawable(new BitmapDrawable(ConfigureUtil.toRoundCorner(
				AvatarUtil.getTeamAvatar(this, "team" + teamId), 15)));
		// Hidden until showTeam sets a label, because the click handler compares against that
		// label.
		joinBtn.setVisibility(View.GONE);
		joinBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// As in the search list: only the join label sends a request, and it turns into
				// the applied label at once.
				if (joinBtn.getText().toString().equals(getResources().getString(R.string.Teamlist_teamadd))) {
					// The label changes before the request is sent, so a second tap fails the
					// label check and cannot send a duplicate request.
					joinBtn.setText(getResources().getString(R.string.Teamlist_Alreadyapply));
					joinBtn.setBackgroundColor(getResources().getColor(R.color.white));
					joinBtn.setTextColor(getResources().getColor(R.color.darkgray));
					new Thread(new Runnable() {
						public void run() {
							HttpUtil.AccountImage code = HttpUtil.JoinTeam(teamId, getApplicationContext());
							// A null result sends no message, so no toast appears and the button
							// stays on the applied label.
							if (code != null) {
								Message message = new Message();
								message.what = 2;
								message.arg1 = code.Code;
								handler.sendMessage(message);
							}
						}
					}).start();
				}
			}
		});
		createNameText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Taps are ignored until the record is loaded, since the creator id comes from it.
				if (team != null) {
					Intent intent = new Intent(TeamAddListActivity.this, ContactSeekDetailActivity.class);
					// Sends a marker extra whose key and value are both "TeamAddListCreate",
					// together with the creator id as a string.
					intent.putExtra("TeamAddListCreate", "TeamAddListCreate");
					intent.putExtra("TeamCreatorId", team.CreatorId + "");
					startActivity(intent);
				}
			}
		});
		new Thread(new Runnable() {
			public void run() {
				Team result = HttpUtil.getOneTeam(teamId, getApplicationContext());
				Message message = new Message();
				// A null record becomes message 4, which shows the network toast; the join button
				// then stays hidden.
				if (result != null) {
					message.what = 1;
					message.obj = result;
				} else {
					message.what = 4;
				}
				handler.sendMessage(message);
			}
		}).start();
		// Runs alongside the details load; if no picture is found, the callback is never called
		// and the cached picture stays.
		getTeamImage(getApplicationContext(), teamId, new setTeamImage() {
			@Override
			public void teamImage(Bitmap bitmap, int id) {
				Message message = new Message();
				message.what = 3;
				message.obj = bitmap;
				handler.sendMessage(message);
			}
		});
	}

	private void showTeam() {
		nameText.setText(team.TeamName);
		teamIdText.setText(team.TeamId + "");
		membersText.setText(team.CurrentMembers + "/" + team.MaxMembers + getResources().getString(R.string.createteam_member));
		// A literal "null" string is treated the same as a missing description.
		if (team.Description == null || team.Description.equals("null")) {
			descriptionText.setText("");
		} else {
			descriptionText.setText(team.Description);
		}
		// With no expiry date, the unlimited-time text is shown.
		if (team.ExpireDate == null) {
			expireText.setText(getResources().getString(R.string.createteam_timemax));
		} else {
			expireText.setText(dateFormat.format(team.ExpireDate));
		}
		createNameText.setText(team.CreatorName);
		// Without a create time, this field is left unchanged.
		if (team.CreateTime != null) {
			createTimeText.setText(dateFormat.format(team.CreateTime));
		}
		// An already-joined team gets the grey joined label. The click handler does not match that
		// label, so taps do nothing.
		if (team.IsJoined) {
			joinBtn.setText(getResources().getString(R.string.Teamlist_Alreadyadd));
			joinBtn.setBackgroundColor(getResources().getColor(R.color.white));
			joinBtn.setTextColor(getResources().getColor(R.color.darkgray));
		} else {
			joinBtn.setText(getResources().getString(R.string.Teamlist_teamadd));
		}
		// Made visible only here, after the label has been set.
		joinBtn.setVisibility(View.VISIBLE);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		return true;
	}
}

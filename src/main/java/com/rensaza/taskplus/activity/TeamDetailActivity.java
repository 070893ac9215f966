/*
 * Shows one team, chosen by the "teamId" intent extra: its name, description and image, the
 * current account's avatar, up to five other member avatars with a member count, and the team's
 * tasks narrowed by three filter bars. Worker threads do the database and network work and hand
 * results back as numbered messages to the main-thread handler built in onCreate; they do not
 * touch views themselves. onCreate must load the team row before the member and task code runs,
 * because both read team fields. Local data is shown first, and a background pass then copies the
 * server's team and member rows into the database and re-reads the members.
 */
package com.rensaza.taskplus.activity;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.rensaza.taskplus.DataHelper;
import com.rensaza.taskplus.R;
import com.rensaza.taskplus.adapter.TaskReceivedAdapter;
import com.rensaza.taskplus.model.Task;
import com.rensaza.taskplus.model.Team;
import com.rensaza.taskplus.model.TeamMember;
import com.rensaza.taskplus.ui.CircularImage;
import com.rensaza.taskplus.util.AvatarUtil;
import com.rensaza.taskplus.util.CharacterParser;
import com.rensaza.taskplus.util.ConfigureUtil;
import com.rensaza.taskplus.util.HttpUtil;
import com.rensaza.taskplus.util.PinyinComparatorTeamMember;
import com.rensaza.taskplus.view.XListView;

import java.io.File;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Serves as the task adapter's target for its again, delete and done callbacks, and as the click
 * listener for every filter bar and option row that inView registers.
 */
public class TeamDetailActivity extends Activity implements TaskReceivedAdapter.TaskOK, TaskReceivedAdapter.TaskDelete,
		TaskReceivedAdapter.TaskAgain, View.OnClickListener {
	/**
	 * Request code passed when a task row opens TaskProcessActivity; on return, onStart's re-query
	 * is what refreshes the list.
	 */
	public static final int REQUEST_DETAIL = 1;
	/**
	 * Request code for TaskCreateActivity when the empty-panel button is in task mode (isMember
	 * false); the menu route to the same screen uses plain startActivity instead.
	 */
	public static final int REQUEST_TEAM_TASK_EDIT = 104;
	/**
	 * Request code for TeamEditActivity; on RESULT_OK, onActivityResult copies the returned
	 * "teamName" and "teamDescription" extras into the header views without reloading the team
	 * row.
	 */
	public static final int REQUEST_TEAM_EDIT = 103;
	private int count;

	TaskReceivedAdapter tasksAdapter;

	private View moreView;
	/**
	 * Passed after the team id to HttpUtil.getTeamMember by the server sync thread in onCreate, as
	 * 0 and 20; nothing in this class changes either value, so each sync asks with the same pair.
	 */
	int p2 = 0;
	int s2 = 20;
	ImageView teamDetailImage;
	TextView teamDetailName;
	TextView teamDetailDescription;
	/**
	 * The team row read from the local TeamDao by the "teamId" extra in onCreate, and read again
	 * when the edit row is tapped. Most handlers dereference it (TeamId, MaxMembers, CreatorId),
	 * so it has to be loaded before they run.
	 */
	Team team;

	/**
	 * Shows the current account's avatar; avatar1 to avatar5 are the slots for members at list
	 * indices 0 to 4, which message 2 fills.
	 */
	CircularImage avatar;
	CircularImage avatar1;
	CircularImage avatar2;
	CircularImage avatar3;
	CircularImage avatar4;
	CircularImage avatar5;
	/**
	 * Shows the member count over the team maximum followed by 人, for example "3/10人" for three
	 * local member rows and MaxMembers 10.
	 */
	TextView maxMembersText;
	LinearLayout memberll;

	LinearLayout teamEditLL;

	XListView teamTasksLV;
	/**
	 * Replaced as a whole by message 1 with the sorted list from queryTeamMenbers. Its size drives
	 * the count text, the add-member limit and the count string passed to the edit screen. It
	 * starts empty, so before the first message 1 the limit check sees zero members.
	 */
	List<TeamMember> TeamMembers = new ArrayList<TeamMember>();
	/**
	 * Empty-state panel shown in place of the task list when the current filter matches no task;
	 * the four fields below are its texts, image and action button.
	 */
	LinearLayout noTeamMembersLL;
	/**
	 * A click opens TeamContactCreateActivity while isMember is true, and TaskCreateActivity once
	 * message 6 has set isMember to false.
	 */
	Button TeamDetailbtn;
	TextView TeamDetailtext1;
	TextView TeamDetailtext2;
	ImageView TeamDetailImage;
	/**
	 * Set afresh by each run of queryTeamMenbers on its worker thread, where they build the index
	 * letters and sort the member list.
	 */
	public  CharacterParser characterParser;
	public  PinyinComparatorTeamMember pinyinComparator;
	/**
	 * Request codes for changing the team image: a camera or gallery result is sent on to
	 * cropPhoto, and the crop result (REQUEST_PHOTO) starts the upload.
	 */
	public static final int REQUEST_CAMERA = 100;
	public static final int REQUEST_GALLERY = 101;
	public static final int REQUEST_PHOTO = 102;
	
	/**
	 * The three filter bars. Tapping one opens screeningLL with that bar's option group, and the
	 * bar's text then shows the option picked.
	 */
	LinearLayout oneSXLL;
	LinearLayout twoSXLL;
	LinearLayout threeSXLL;
	TextView oneSXText;
	TextView twoSXText;
	TextView threeSXText;
	
	/**
	 * Container for the three option groups; onClick shows it with one group visible and hides it
	 * as soon as any option is picked.
	 */
	LinearLayout screeningLL;

	/**
	 * Each option is a row, a label and a check image. Index 0 of each group is the "all" choice,
	 * which inView marks blue with its check shown, matching the zero starting values of the
	 * filter fields.
	 */
	LinearLayout oneScreeningLL;
	LinearLayout oneScreening0ll;
	TextView oneScreening0Text;
	ImageView oneScreening0Image;
	LinearLayout oneScreening1ll;
	TextView oneScreening1Text;
	ImageView oneScreening1Image;
	LinearLayout oneScreening2ll;
	TextView oneScreening2Text;
	ImageView oneScreening2Image;
	LinearLayout oneScreening3ll;
	TextView oneScreening3Text;
	ImageView oneScreening3Image;
	LinearLayout twoScreeningLL;
	LinearLayout twoScreening0ll;
	TextView twoScreening0Text;
	ImageView twoScreening0Image;
	LinearLayout twoScreening1ll;
	TextView twoScreening1Text;
	ImageView twoScreening1Image;
	LinearLayout twoScreening2ll;
	TextView twoScreening2Text;
	ImageView twoScreening2Image;
	LinearLayout threeScreeningLL;
	LinearLayout threeScreening0ll;
	TextView threeScreening0Text;
	ImageView threeScreening0Image;
	LinearLayout threeScreening1ll;
	TextView threeScreening1Text;
	ImageView threeScreening1Image;
	LinearLayout threeScreening2ll;
	TextView threeScreening2Text;
	ImageView threeScreening2Image;
	LinearLayout threeScreening3ll;
	TextView threeScreening3Text;
	ImageView threeScreening3Image;
	LinearLayout threeScreening4ll;
	TextView threeScreening4Text;
	ImageView threeScreening4Image;
	
	/**
	 * The filter choice belongs to this screen, which opens showing "all". The isMember and
	 * isTeamTeask flags are static, so they are shared by every instance and outlive a single screen.
	 */
	static int show=0;
	/**
	 * Priority filter from the first bar: 0 adds no priority condition, any other value makes
	 * showTasks match Priority = value - 1. The options store 3, 2 and 1 in list order, so the
	 * first option after "all" matches Priority 2 and the last matches Priority 0.
	 */
	int isOneScreening = 0;
	/**
	 * Role filter: 0 keeps every task of the team, 1 keeps tasks whose CreatorId is the current
	 * account, 2 keeps those whose ExecutorId is.
	 */
	int istwoScreening =0;
	/**
	 * Status filter: 0 any status, 1 StatusCode equal to Task.TASK_INITIAL, 2 strictly between
	 * TASK_INITIAL and TASK_COMPLETE, 3 equal to TASK_COMPLETE, 4 equal to TASK_ABANDON.
	 */
	int isthreeScreening =0;
	/**
	 * isMember chooses what TeamDetailbtn opens; message 6 sets it to false and sets isTeamTeask
	 * to true, as onDestroy also does.
	 */
	static boolean isMember = true;
	static boolean isTeamTeask = true;
	/**
	 * Public and static, so it is reachable as TeamDetailActivity.handler. onCreate replaces this
	 * empty placeholder, and every later onCreate replaces it again, so the task adapters' messages
	 * reach the newest instance's handler. This screen's own threads send to screenHandler, the
	 * handler its onCreate made, so a closed screen's late results never reach a newer one.
	 */
	public static Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
		}
	};
	/**
	 * Handler built by this instance's onCreate on the main thread. The worker threads in this
	 * class post to it, so their results reach this screen even after the static handler has moved
	 * on to a newer instance.
	 */
	Handler screenHandler;
	SimpleDateFormat alarmDateFormat = new SimpleDateFormat("yyyy/M/d", Locale.getDefault());
	/**
	 * The list instance handed to the adapter; showTasks clears and refills it in place and then
	 * calls refresh. Item clicks index it as position - 1.
	 */
	List<Task> tasks = new ArrayList<Task>();

	/**
	 * Builds the message handler, binds views and listeners, draws the stored team image and local
	 * team row, starts the member query, hooks the task list to its adapter, and finally starts
	 * one worker that copies the server's team and members into the database. The task list itself
	 * is first filled by onStart, which runs after this.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		handler = screenHandler = new Handler(){
			public void handleMessage(android.os.Message msg) {
				// Message codes: 1 member list, 2 avatar slots, 3 team left, 4 upload result, 5
				// team image, 6 empty state for task creation, 7 task rows to store, 8 stop
				// loading with a toast, 9 sync then re-query, 200 re-query, 10 close. Any other
				// code is ignored.
				switch (msg.what) {
				case 1:
					// obj is the sorted list built by queryTeamMenbers; it replaces the field
					// rather than being merged into it.
					TeamMembers = (List<TeamMember>) msg.obj;
					// Member avatars are downloaded and cached on a worker thread, and only when
					// there is a network. The UI thread never blocks on them. The thread keeps this
					// list, as a later message 1 may replace TeamMembers meanwhile.
					if (HttpUtil.isNetWork(TeamDetailActivity.this)) {
						final List<TeamMember> members = TeamMembers;
						new Thread(new Runnable() {
							public void run() {
								for (int i = 0; i < members.size(); i++) {
									Log.i("teamDetail", i+"-------------");
									// getBitmap is called with the member id as a string, and a
									// non-null result is saved under that same id string, the key
									// message 2 passes to AvatarUtil.getAvatar. A null result is
									// skipped and nothing is saved for that member.
									Bitmap bitmap = AvatarUtil.getBitmap(TeamDetailActivity.this, ""+members.get(i).MemberId);
									if(bitmap != null){
										AvatarUtil.saveBitmap(""+members.get(i).MemberId, bitmap);
									}
								}
							}
						}).start();
					}
					// Needs team loaded, since it reads MaxMembers. Example: three member rows and
					// MaxMembers 10 give "3/10人". The count includes the current account even
					// though its avatar is not placed in a member slot.
					maxMembersText.setText(TeamMembers.size() + "/"
							+ team.MaxMembers +"人" );
					// Slot drawing is queued as message 2 rather than done inline, so it runs
					// after this message finishes and reads the TeamMembers just set.
					Message message = new Message();
					message.what = 2;
					screenHandler.sendMessage(message);
					break;
				case 2:
					// Each of the five slots is hidden first, then shown only when a member exists
					// at that index and is not the current account. With members [me, A, B], slot
					// 1 stays hidden, slots 2 and 3 show A and B, and slots 4 and 5 stay hidden;
					// the current account leaves a gap instead of shifting the others left.
					// Members past index 4 get no slot.
					for (int i = 0; i < 5; i++) {
						if(i == 0){
							avatar1.setVisibility(View.GONE);
						}else if(i == 1){
							avatar2.setVisibility(View.GONE);
						}else if(i == 2){
							avatar3.setVisibility(View.GONE);
						}else if(i == 3){
							avatar4.setVisibility(View.GONE);
						}else if(i == 4){
							avatar5.setVisibility(View.GONE);
						}
						if(i < TeamMembers.size()){
							if (TeamMembers.get(i).MemberId != (DataHelper.get(
									getApplicationContext()).getAccount().getAccountId())) {
								if(i == 0 ){
									avatar1.setVisibility(View.VISIBLE);
									avatar1.setImageBitmap(AvatarUtil.getAvatar(
											getApplicationContext(),
											"" + TeamMembers.get(i).MemberId));
								}else if(i == 1 ){
									avatar2.setVisibility(View.VISIBLE);
									avatar2.setImageBitmap(AvatarUtil.getAvatar(
													getApplicationContext(),
													"" + TeamMembers.get(i).MemberId));
								}else if(i == 2 ){
									avatar3.setVisibility(View.VISIBLE);
									avatar3.setImageBitmap(AvatarUtil.getAvatar(
													getApplicationContext(),
													"" + TeamMembers.get(i).MemberId));
								}else if(i == 3 ){
									avatar4.setVisibility(View.VISIBLE);
									avatar4.setImageBitmap(AvatarUtil.getAvatar(
													getApplicationContext(),
													"" + TeamMembers.get(i).MemberId));
								}else if(i == 4 ){
									avatar5.setVisibility(View.VISIBLE);
									avatar5.setImageBitmap(AvatarUtil.getAvatar(
													getApplicationContext(),
													"" + TeamMembers.get(i).MemberId));
								}
							}
						}
					}
					break;
				// Posted only after the server returned Code 0 and the local team row was deleted;
				// it shows the success toast and closes the screen.
				case 3:
					Toast.makeText(TeamDetailActivity.this, getResources().getString(R.string.TeamDetail_outok), Toast.LENGTH_SHORT).show();
					finish();
					break;
				// arg1 carries the code returned by HttpUtil.uploadTeamFile: 200 gives the success
				// toast, any other value the failure toast. The image was already redrawn before
				// the upload finished.
				case 4:
					if (msg.arg1 == 200) {
						Toast.makeText(TeamDetailActivity.this, getResources().getString(R.string.teamEdit_imageok), Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(TeamDetailActivity.this, getResources().getString(R.string.teamEdit_imagenook), Toast.LENGTH_SHORT).show();
					}
					break;
				// obj is the team image fetched by onCreate's network thread. A null leaves the
				// current image on screen; otherwise it is drawn with corner radius 15 and saved
				// under "team" plus the id, the key onCreate and onStart pass to getTeamAvatar.
				case 5:
					Bitmap bitmap = (Bitmap) msg.obj;
					if(bitmap != null){
						Log.i("TAG", "从网上获得了新的图片数据");
						BitmapDrawable addPerson = new BitmapDrawable(ConfigureUtil.toRoundCorner(
								bitmap, 15));
						teamDetailImage.setBackgroundDrawable(addPerson);
						AvatarUtil.saveBitmap("team"+getIntent().getIntExtra("teamId", 0), bitmap);
					}
					break;
				// obj is a list of tasks to store. Each is looked up by TaskId, updated when a row
				// exists and created otherwise. An SQLException on one task is printed and the
				// loop goes on with the next; afterwards the list is re-queried with the current
				// filters.
				case 7:
					teamTasksLV.stopLoadMore();
					Log.i("已完成任务", "传送到7这里了");
					List<Task> tasksList = (List<Task>) msg.obj;
					for (int i = 0; i < tasksList.size(); i++) {
						try {
							Task v = null;
							v = DataHelper.get(TeamDetailActivity.this).getTaskDao()
									.queryForId(tasksList.get(i).TaskId);
							if (v != null) {
								DataHelper.get(TeamDetailActivity.this).getTaskDao()
										.update(tasksList.get(i));
							} else {
								DataHelper.get(TeamDetailActivity.this).getTaskDao()
										.create(tasksList.get(i));
							}
						} catch (SQLException e) {
							e.printStackTrace();
						}
					}
					showTasks(isOneScreening,istwoScreening,isthreeScreening);
					break;
				// Ends the list's load-more state and shows a toast; stored tasks are left as they
				// are.
				case 8:
					teamTasksLV.stopLoadMore();
					Toast.makeText(TeamDetailActivity.this, getResources().getString(R.string.taskreceived_nooktask),
							Toast.LENGTH_SHORT).show();
					break;
				// Requests a sync, with an empty extras bundle, for the first account returned for
				// this account type and the task authority, then re-queries. The [0] index needs
				// at least one such account on the device.
				case 9:
					ContentResolver.requestSync(
							AccountManager.get(TeamDetailActivity.this).getAccountsByType(
									"com.rensaza.taskplus.account")[0],
							"com.rensaza.taskplus.task", new Bundle());
					showTasks(isOneScreening, istwoScreening, isthreeScreening);
					break;
				// Only re-runs the current filter, for senders that have already changed the
				// stored tasks.
				case 200:
					showTasks(isOneScreening, istwoScreening, isthreeScreening);
					break;
				// Switches the empty-panel button to task creation. If tasks already holds rows
				// the list stays shown; otherwise the empty panel gets the task text, the no-task
				// image and the create-task label.
				case 6:
					isMember = false;
					isTeamTeask = true;
					if(tasks.size()>0){
						teamTasksLV.setVisibility(View.VISIBLE);
						noTeamMembersLL.setVisibility(View.GONE);
					}else{
						TeamDetailtext1.setText(getResources().getString(R.string.taskreceived));
						TeamDetailtext2.setText("");
						TeamDetailImage.setImageBitmap(BitmapFactory.decodeResource(
								getResources(), R.drawable.no_task));
						TeamDetailbtn.setText(getResources().getString(R.string.TeamDetail_creaktask));
						teamTasksLV.setVisibility(View.GONE);
						noTeamMembersLL.setVisibility(View.VISIBLE);
					}
					break;
				case 10:
					finish();
					break;
				}
			}
		};
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setTitle(getResources().getString(R.string.TeamDetail));
		setContentView(R.layout.activity_team_detail);
		avatar = (CircularImage) findViewById(R.id.team_detail_avatar);
		avatar1 = (CircularImage) findViewById(R.id.team_detail_avatar1);
		avatar2 = (CircularImage) findViewById(R.id.team_detail_avatar2);
		avatar3 = (CircularImage) findViewById(R.id.team_detail_avatar3);
		avatar4 = (CircularImage) findViewById(R.id.team_detail_avatar4);
		avatar5 = (CircularImage) findViewById(R.id.team_detail_avatar5);
		maxMembersText = (TextView) findViewById(R.id.team_MaxMembers_text);
		memberll = (LinearLayout) findViewById(R.id.detail_member_ll);
		// Opens the full member screen for the same team id; nothing is returned to this screen.
		memberll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent editIntent = new Intent(TeamDetailActivity.this,
						TeamMembersActivity.class);
				editIntent.putExtra("teamId",
						getIntent().getIntExtra("teamId", 0));
				startActivity(editIntent);
			}
		});
		
		// Must come after setContentView because it looks up the filter views; it also marks
		// option 0 of each group as the current choice.
		inView();
		
		teamDetailImage = (ImageView) findViewById(R.id.team_detail_image);
		teamDetailName = (TextView) findViewById(R.id.team_detail_teamname);
		teamDetailDescription = (TextView) findViewById(R.id.team_detail_description);
		teamDetailDescription.setVisibility(View.GONE);
		teamEditLL = (LinearLayout) findViewById(R.id.team_edit_ll);
		teamTasksLV = (XListView) findViewById(R.id.team_detail_tasks_listview);
		// Pull-to-refresh and load-more are both off; if the listener below is ever called, it
		// only schedules an empty runnable on the static handler one second later.
		teamTasksLV.setPullLoadEnable(false);
		teamTasksLV.setPullRefreshEnable(false);
		teamTasksLV.setXListViewListener(new XListView.IXListViewListener() {
			
			@Override
			public void onRefresh() {
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
					}
				}, 1000);
			}

			@Override
			public void onLoadMore() {
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
					}
				}, 1000);
			}
			
		});
		
		noTeamMembersLL = (LinearLayout) findViewById(R.id.team_detail_member_ll);
		TeamDetailbtn = (Button) findViewById(R.id.team_detail_add_members_btn);
		TeamDetailtext1 = (TextView) findViewById(R.id.team_detail_add_members_text1);
		TeamDetailtext2 = (TextView) findViewById(R.id.team_detail_add_members_text2);
		TeamDetailImage = (ImageView) findViewById(R.id.team_detail_add_members_image);

		// Re-reads the team row before building the intent so the edit screen gets current values.
		// The count string is built the same way as in message 1, and the result returns under
		// REQUEST_TEAM_EDIT.
		teamEditLL.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				try {
					team = DataHelper.get(getApplicationContext())
							.getTeamDao().queryForId(
									getIntent().getIntExtra("teamId", 0));
				} catch (SQLException e) {
					e.printStackTrace();
				}
				Intent editIntent = new Intent(TeamDetailActivity.this,
						TeamEditActivity.class);
				editIntent.putExtra("teamId", team.TeamId);
				editIntent.putExtra("teamMaxMember", TeamMembers.size() + "/"
						+ team.MaxMembers +"人");
				editIntent.putExtra("teamCreateName",
						team.CreatorName);
				startActivityForResult(editIntent, REQUEST_TEAM_EDIT);
			}
		});
		moreView = getLayoutInflater().inflate(R.layout.load,null);
		
		// Draws the image getTeamAvatar returns for key team<id>, rounded with radius 15, before
		// any network result arrives; onStart draws it again each time the screen becomes visible.
		BitmapDrawable addPerson = new BitmapDrawable(
				ConfigureUtil.toRoundCorner(AvatarUtil.getTeamAvatar(TeamDetailActivity.this, 
						"team"+getIntent().getIntExtra("teamId", 0)), 15));
		teamDetailImage.setBackgroundDrawable(addPerson);
		
		
		// A fresh team image is fetched only when there is a network; the result, null or not, is
		// posted as message 5.
		if (HttpUtil.isNetWork(TeamDetailActivity.this)) {
			new Thread(new Runnable() {
				public void run() {
					Bitmap bitmap = AvatarUtil.getTeamBitmap(TeamDetailActivity.this,
							getIntent().getIntExtra("teamId", 0)+"");
					Message message = new Message();
					message.obj = bitmap;
					message.what = 5;
					screenHandler.sendMessage(message);
				}
			}).start();
		}
		
		// Makes sure the avatar folder exists, then opens team<id>.jpg from it in an app that
		// views images, or teamavatar.jpg from the same folder when that file is absent. It uses
		// the loaded team's id, so team must be set.
		teamDetailImage.setOnClickListener(new View.OnClickListener() {
		
			@Override
			public void onClick(View arg0) {
				File file = new File(AvatarUtil.AVATAR_PATH);
				if (!file.exists()) {
					file.mkdirs();
				}
				File f = new File(AvatarUtil.AVATAR_PATH + "/" + "team" + team.TeamId+ ".jpg");
				if(f.exists()){
					Intent it = new Intent(Intent.ACTION_VIEW);
					it.setDataAndType(Uri.fromFile(f), "image/*");
					startActivity(it);
				}else{
					File f2 = new File(AvatarUtil.AVATAR_PATH + "/" + "teamavatar"+ ".jpg");
					Intent it = new Intent(Intent.ACTION_VIEW);
					it.setDataAndType(Uri.fromFile(f2), "image/*");
					startActivity(it);
				}
				
			}
		});
		
		// Loads the team row; on SQLException team keeps its previous value, which on a first
		// creation is null. Message 1's count text, onStart's task query and the sync thread below
		// all read it.
		try {
			team = DataHelper.get(getApplicationContext())
					.getTeamDao().queryForId(
							getIntent().getIntExtra("teamId", 0));
		} catch (SQLException e) {
			e.printStackTrace();
		}
		avatar.setImageBitmap(AvatarUtil.getAvatar(getApplicationContext(),""+DataHelper.get(getApplicationContext()).getAccount().getAccountId()));
		// The first member query; onStart issues another right after, and the sync thread a third
		// once server members are stored.
		queryTeamMenbers();
		
		// Adapter over the shared tasks list, with this activity registered for its again, delete
		// and done callbacks.
		tasksAdapter = new TaskReceivedAdapter(getApplicationContext(),
				tasks,6);
		tasksAdapter.setTaskAgain(this);
		tasksAdapter.setTaskDelete(this);
		tasksAdapter.setTaskOk(this);
		teamTasksLV.setAdapter(tasksAdapter);
		Listui();
		
		if (team != null) {
			teamDetailName.setText(team.TeamName);
			// The description is shown only when it is non-null and not the literal text "null";
			// otherwise the view stays hidden.
			if (team.Description != null) {
				if (!team.Description.equals("null")) {
					teamDetailDescription.setText(team.Description);
					teamDetailDescription.setVisibility(View.VISIBLE);
				} else {
					teamDetailDescription.setVisibility(View.GONE);
				}
			} else {
				teamDetailDescription.setVisibility(View.GONE);
			}
		}
		TeamDetailbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if(isMember){
					Intent intent = new Intent(TeamDetailActivity.this,
							TeamContactCreateActivity.class);
					intent.putExtra("teamId", team.TeamId);
					startActivity(intent);
				}else{
					Intent taskAddIntent = new Intent(TeamDetailActivity.this,
							TaskCreateActivity.class);
					taskAddIntent.putExtra("teamId", ""+team.TeamId);
					startActivityForResult(taskAddIntent, REQUEST_TEAM_TASK_EDIT);
				}
			}
		});
		// One pass that copies server data into the local database. The server team gets AboutMe
		// set to the current account id, is created when no row with its id exists, and is then
		// updated in every case. A null from either HTTP call skips that part.
		new Thread(new Runnable() {
			@Override
			public void run() {
				Team serverTeam = HttpUtil.getOneTeam(getApplicationContext(), team.TeamId);
				if (serverTeam != null) {
					try {
						serverTeam.AboutMe = DataHelper.get(getApplicationContext())
								.getAccount().getAccountId()+"";
						if (DataHelper.get(getApplicationContext()).getTeamDao()
								.queryForId(team.TeamId) == null) {
							DataHelper.get(getApplicationContext()).getTeamDao()
									.create(serverTeam);
						}
						DataHelper.get(getApplicationContext()).getTeamDao()
								.update(serverTeam);
					} catch (SQLException e) {
						e.printStackTrace();
					}
				}

				// All local member rows of this team are deleted first, then each fetched member
				// is looked up by MemberId and TeamId and updated or created. Because the delete
				// has just run, a lookup finds a row only when the fetched list names the same
				// pair twice. The re-query runs only when the fetch returned a list.
				List<TeamMember> members = HttpUtil.getTeamMember(team.TeamId, p2,s2,TeamDetailActivity.this);
				if (members != null) {
					try {
						List<TeamMember> member = DataHelper
								.get(getApplicationContext())
								.getTeamMemberDao()
								.queryBuilder()
								.where()
								.eq("TeamId",
										team.TeamId).query();
						DataHelper.get(getApplicationContext()).getTeamMemberDao().delete(member);
						for (int i = 0; i < members.size(); i++) {
							TeamMember v = DataHelper
									.get(getApplicationContext())
									.getTeamMemberDao()
									.queryBuilder()
									.where()
									.eq("MemberId", members.get(i).MemberId)
									.and()
									.eq("TeamId", members.get(i).TeamId)
									.queryForFirst();

							if (v != null) {
								DataHelper
										.get(getApplicationContext())
										.getTeamMemberDao()
										.update(members.get(i));
							} else {
								DataHelper
										.get(getApplicationContext())
										.getTeamMemberDao()
										.create(members.get(i));
							}
						}
					} catch (SQLException e) {
						e.printStackTrace();
					}
					queryTeamMenbers();
				}

			}
		}).start();

	}
	/**
	 * Binds the bars, the panel and every option row, registers this activity as their click
	 * listener, and colours option 0 of each group blue with its check shown.
	 */
	private void inView() {
		
		oneSXLL = (LinearLayout) findViewById(R.id.one_shaixuan_ll);
		oneSXLL.setOnClickListener(this);
		oneSXText = (TextView) findViewById(R.id.one_shaixuan_text);
		twoSXLL = (LinearLayout) findViewById(R.id.two_shaixuan_ll);
		twoSXLL.setOnClickListener(this);
		twoSXText = (TextView) findViewById(R.id.two_shaixuan_text);
		threeSXLL = (LinearLayout) findViewById(R.id.three_shaixuan_ll);
		threeSXLL.setOnClickListener(this);
		threeSXText = (TextView) findViewById(R.id.three_shaixuan_text);
		
		screeningLL = (LinearLayout) findViewById(R.id.screening_ll);
		oneScreeningLL = (LinearLayout) findViewById(R.id.one_screening_ll);
		oneScreening0ll = (LinearLayout) findViewById(R.id.one_screening_0_ll);
		oneScreening0ll.setOnClickListener(this);
		oneScreening0Text = (TextView) findViewById(R.id.one_screening_0_text);//全部程度
		oneScreening0Image = (ImageView) findViewById(R.id.one_screening_0_image);
		oneScreening0Text.setTextColor(getResources().getColor(R.color.blue));
		oneScreening0Image.setVisibility(View.VISIBLE);
		oneScreening1ll = (LinearLayout) findViewById(R.id.one_screening_1_ll);
		oneScreening1ll.setOnClickListener(this);
		oneScreening1Text = (TextView) findViewById(R.id.one_screening_1_text);//非常重要
		oneScreening1Image = (ImageView) findViewById(R.id.one_screening_1_image);
		oneScreening2ll = (LinearLayout) findViewById(R.id.one_screening_2_ll);
		oneScreening2ll.setOnClickListener(this);
		oneScreening2Text = (TextView) findViewById(R.id.one_screening_2_text);//重要
		oneScreening2Image = (ImageView) findViewById(R.id.one_screening_2_image);
		oneScreening3ll = (LinearLayout) findViewById(R.id.one_screening_3_ll);
		oneScreening3ll.setOnClickListener(this);
		oneScreening3Text = (TextView) findViewById(R.id.one_screening_3_text);//普通
		oneScreening3Image = (ImageView) findViewById(R.id.one_screening_3_image);
		
		twoScreeningLL = (LinearLayout) findViewById(R.id.two_screening_ll);
		twoScreening0ll = (LinearLayout) findViewById(R.id.two_screening_0_ll);
		twoScreening0ll.setOnClickListener(this);
		twoScreening0Text = (TextView) findViewById(R.id.two_screening_0_text);//全部
		twoScreening0Image = (ImageView) findViewById(R.id.two_screening_0_image);
		twoScreening0Text.setTextColor(getResources().getColor(R.color.blue));
		twoScreening0Image.setVisibility(View.VISIBLE);
		twoScreening1ll = (LinearLayout) findViewById(R.id.two_screening_1_ll);
		twoScreening1ll.setOnClickListener(this);
		twoScreening1Text = (TextView) findViewById(R.id.two_screening_1_text);//创建人
		twoScreening1Image = (ImageView) findViewById(R.id.two_screening_1_image);
		twoScreening2ll = (LinearLayout) findViewById(R.id.two_screening_2_ll);
		twoScreening2ll.setOnClickListener(this);
		twoScreening2Text = (TextView) findViewById(R.id.two_screening_2_text);//执行人
		twoScreening2Image = (ImageView) findViewById(R.id.two_screening_2_image);
		
		threeScreeningLL = (LinearLayout) findViewById(R.id.three_screening_ll);
		threeScreening0ll = (LinearLayout) findViewById(R.id.three_screening_0_ll);
		threeScreening0ll.setOnClickListener(this);
		threeScreening0Text = (TextView) findViewById(R.id.three_screening_0_text);//全部状态
		threeScreening0Image = (ImageView) findViewById(R.id.three_screening_0_image);
		threeScreening0Text.setTextColor(getResources().getColor(R.color.blue));
		threeScreening0Image.setVisibility(View.VISIBLE);
		threeScreening1ll = (LinearLayout) findViewById(R.id.three_screening_1_ll);
		threeScreening1ll.setOnClickListener(this);
		threeScreening1Text = (TextView) findViewById(R.id.three_screening_1_text);//新建
		threeScreening1Image = (ImageView) findViewById(R.id.three_screening_1_image);
		threeScreening2ll = (LinearLayout) findViewById(R.id.three_screening_2_ll);
		threeScreening2ll.setOnClickListener(this);
		threeScreening2Text = (TextView) findViewById(R.id.three_screening_2_text);
		threeScreening2Image = (ImageView) findViewById(R.id.three_screening_2_image);
		threeScreening3ll = (LinearLayout) findViewById(R.id.three_screening_3_ll);
		threeScreening3ll.setOnClickListener(this);
		threeScreening3Text = (TextView) findViewById(R.id.three_screening_3_text);
		threeScreening3Image = (ImageView) findViewById(R.id.three_screening_3_image);
		threeScreening4ll = (LinearLayout) findViewById(R.id.three_screening_4_ll);
		threeScreening4ll.setOnClickListener(this);
		threeScreening4Text = (TextView) findViewById(R.id.three_screening_4_text);
		threeScreening4Image = (ImageView) findViewById(R.id.three_screening_4_image);
	}
	/**
	 * Runs each time the screen becomes visible, including on return from child screens:
	 * re-queries tasks with the current filters, redraws the team image and re-reads the members,
	 * so changes made elsewhere show up here. It needs team to be loaded.
	 */
	@Override
	protected void onStart() {
		showTasks(isOneScreening,istwoScreening,isthreeScreening);
		BitmapDrawable addPerson = new BitmapDrawable(
				ConfigureUtil.toRoundCorner(AvatarUtil.getTeamAvatar(TeamDetailActivity.this, 
						"team"+getIntent().getIntExtra("teamId", 0)), 15));
		teamDetailImage.setBackgroundDrawable(addPerson);
		queryTeamMenbers();
		super.onStart();
	}

	/**
	 * The team creator gets the team_invitatiomn menu and everyone else team_invitatiomn2; the
	 * choice compares CreatorId with the current account id when the menu is built.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (team.CreatorId == (DataHelper.get(getApplicationContext())
				.getAccount().getAccountId())) {
			getMenuInflater().inflate(R.menu.team_invitatiomn, menu);
		} else{
		getMenuInflater().inflate(R.menu.team_invitatiomn2, menu);
		}
		return super.onCreateOptionsMenu(menu);
	}
	/**
	 * Uses the same creator test to pick a set of items. The creator branch handles home, add
	 * member and add task; the other branch handles home, add task and leaving the team. Any other
	 * item falls through, and true is returned in every case.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (team.CreatorId == (DataHelper.get(getApplicationContext())
				.getAccount().getAccountId())) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.action_team_add_member:
			boolean isAddMember = true;
			// A null ExpireDate means no expiry; otherwise adding is refused once the expiry time
			// is before now. Then the member count must be below MaxMembers: with MaxMembers 5 and
			// five members loaded, the limit toast shows instead.
			if(team.ExpireDate != null ){
				if(team.ExpireDate.getTime() < new Date().getTime()){
					isAddMember = false;
				}
			}
			if(isAddMember){
				if(TeamMembers.size() < team.MaxMembers ){
					Intent addMemberIntent = new Intent(TeamDetailActivity.this, TeamContactCreateActivity.class);
					addMemberIntent.putExtra("teamId", team.TeamId);
					startActivity(addMemberIntent);
				}else{
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.TeamDetail_addmembermax), Toast.LENGTH_SHORT).show();
				}
			}else{
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.TeamDetail_teamtimemaxadd), Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.action_team_add_team_task:
			boolean isAddMember2 = true;
			// The task limit applies only when both MaxTasks and CurrentTasks are set;
			// CurrentTasks 10 with MaxTasks 10 blocks creation. A blocked creator gets
			// HttpUtil.taskMaxSize with the message text and team id, anyone else a toast.
			if(team.MaxTasks != null && team.CurrentTasks != null){
				if(team.CurrentTasks >= team.MaxTasks ){
					isAddMember2 = false;
				}
			}
			if(isAddMember2){
				Intent addTaskIntent = new Intent(this, TaskCreateActivity.class);
				addTaskIntent.putExtra("teamId", ""+team.TeamId);
				startActivity(addTaskIntent);
			}else{
				// Repeats the outer creator test.
				if(team.CreatorId == (DataHelper.get(getApplicationContext()).getAccount().getAccountId())){
					HttpUtil.taskMaxSize(TeamDetailActivity.this, getResources().getString(R.string.taskCreate_tasknokeep1), team.TeamId);
				}else{
					Toast.makeText(getApplicationContext(), "操作失败，该团队任务数已达到上限，请联系团队管理人员", Toast.LENGTH_SHORT).show();
				}
			}
			break;
		}
		}else{
			switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				break;
			case R.id.action_team_add_team_task:
				boolean isAddMember2 = true;
				// Same limit rule as in the creator branch: both values must be set, and
				// CurrentTasks at or above MaxTasks blocks creation.
				if(team.MaxTasks != null && team.CurrentTasks != null){
					if(team.CurrentTasks >= team.MaxTasks ){
						isAddMember2 = false;
					}
				}
				if(isAddMember2){
					Intent addTaskIntent = new Intent(this, TaskCreateActivity.class);
					addTaskIntent.putExtra("teamId", ""+team.TeamId);
					startActivity(addTaskIntent);
				}else{
					if(team.CreatorId == (DataHelper.get(getApplicationContext()).getAccount().getAccountId())){
						HttpUtil.taskMaxSize(getApplicationContext(), getResources().getString(R.string.taskCreate_tasknokeep1), team.TeamId);
					}else{
						Toast.makeText(getApplicationContext(), "任务数达到上限，无法创建", Toast.LENGTH_SHORT).show();
					}
				}
				break;
			// Asks before leaving the team. OK acts only when there is a network, and then calls
			// delTeam on a worker; Cancel and the no-network case do nothing.
			case R.id.action_team_del:
				AlertDialog.Builder builder = new AlertDialog.Builder(this)
						.setTitle(getResources().getString(R.string.taskreceived_Prompt)).setMessage(getResources().getString(R.string.TeamDetail_outteam));
					builder.setPositiveButton(getResources().getString(R.string.String_ok),new DialogInterface.OnClickListener() {  
					     @Override  
					     public void onClick(DialogInterface dialog, int which) {
					    	if(HttpUtil.isNetWork(getApplicationContext())){
					      		new Thread(new Runnable() {
									public void run() {
										HttpUtil.AccountImage code = HttpUtil.delTeam(team.TeamId, getApplicationContext());
										// The local team row is deleted, and the screen closed
										// through message 3 (with its toast), only when the server
										// returns Code 0.
										if(code.Code==0){
											try {
												DataHelper.get(TeamDetailActivity.this.getApplicationContext())
														.getTeamDao().delete(team);
												Message msg = new Message();
												msg.what = 3;
												screenHandler.sendMessage(msg);
												} catch (SQLException e) {
												e.printStackTrace();
												}
										}
									}
								}).start();
					    	}
					     }  
					}); 
					builder.setNegativeButton(getResources().getString(R.string.String_Cancel),new DialogInterface.OnClickListener() {  
					     @Override  
					     public void onClick(DialogInterface dialog, int which) {
					     }  
					}); 
					builder.create().show();  
				break;
			}
		} 
		return true;
	}

	/**
	 * Reads local member rows by the "teamId" extra on a worker, gives each an index letter and
	 * sorts them with PinyinComparatorTeamMember before sending the list as message 1. On
	 * SQLException nothing is sent and the members on screen stay as they were.
	 */
	private void queryTeamMenbers() {
		// The worker sends its own sorted list; the handler makes it TeamMembers on the main thread
		// (this method is also called from a worker thread, which must not empty the shown list).
		new Thread(new Runnable() {
			public void run() {
				List<TeamMember> list  = new ArrayList<>();
				List<TeamMember> list1  = new ArrayList<>();
				try {
					list = DataHelper.get(getApplicationContext())
							.getTeamMemberDao().queryBuilder().where()
							.eq("TeamId", getIntent().getIntExtra("teamId", 0))
							.query();
					characterParser = CharacterParser.getInstance();
					pinyinComparator = new PinyinComparatorTeamMember();
					for (int i = 0; i < list.size(); i++) {
						String s = list.get(i).FullName;
						String pinyin = characterParser.getSelling(s);
						// The letter is the first character of getSelling's result, upper-cased. A
						// result starting with "z" gives "Z"; one starting with a digit or other
						// symbol fails the [A-Z] test and gives "#".
						String sortString = pinyin.substring(0, 1)
								.toUpperCase();
						// 正则表达式，判断首字母是否是英文字母
						if (sortString.matches("[A-Z]")) {
							list.get(i).flag = sortString
									.toUpperCase();
						} else {
							list.get(i).flag = "#";
						}
					}
					Collections.sort(list, pinyinComparator);
					Message message = new Message();
					message.what = 1;
					message.obj = list;
					screenHandler.sendMessage(message);
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}).start();

	}

	/**
	 * Handles the team edit result, the camera and gallery picks that feed cropPhoto, and the crop
	 * result that starts the upload. Results with other request codes, or without RESULT_OK,
	 * change nothing.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_TEAM_EDIT && resultCode == Activity.RESULT_OK) {
			data.getStringExtra("teamName");
			data.getStringExtra("teamDescription");
			teamDetailName.setText(data.getStringExtra("teamName"));
			// An empty returned description hides the description view; any other value is shown
			// in it.
			if (data.getStringExtra("teamDescription").equals("")) {
				teamDetailDescription.setVisibility(View.GONE);
			} else {
				teamDetailDescription.setText(data
						.getStringExtra("teamDescription"));
				teamDetailDescription.setVisibility(View.VISIBLE);
			}
		}
		if (requestCode == REQUEST_CAMERA && resultCode == RESULT_OK) {
			Log.i("Profile", "相机切图");
			// The camera result is read from temp.png in the avatar folder; a gallery result is
			// cropped only when it carries a data Uri.
			File file = new File(AvatarUtil.AVATAR_PATH + "/temp.png");
			cropPhoto(Uri.fromFile(file));
		} else if (requestCode == REQUEST_GALLERY && resultCode == RESULT_OK) {
			if (data.getData() != null) {
				Log.i("Profile", "相册切图");
				cropPhoto(data.getData());
			}
		} else if (requestCode == REQUEST_PHOTO && resultCode == RESULT_OK) {
			// The upload runs on a worker and reports its code as message 4, while the image is
			// redrawn at once through getTeamAvatar with key team<id>, without waiting for the
			// upload.
			new Thread(new Runnable() {

				@Override
				public void run() {
					Log.i("Profile", "把获得的图片上传到服务器");
					int code = HttpUtil.uploadTeamFile(team.TeamId + "",
							getApplicationContext());
					Message message = new Message();
					message.arg1 = code;
					message.what = 4;
					screenHandler.sendMessage(message);
					
				}
			}).start();
			BitmapDrawable addPerson = new BitmapDrawable(
					ConfigureUtil.toRoundCorner(AvatarUtil.getTeamAvatar(getApplicationContext(), 
							"team"+team.TeamId), 15));
			teamDetailImage.setBackgroundDrawable(addPerson);
		}
	}

	/**
	 * 修剪图片
	 * 
	 * @param uri
	 */
	public void cropPhoto(Uri uri) {
		// Asks the crop intent for a square 1:1 crop scaled to 200 by 200 and saved as JPEG to
		// team<id>.jpg in the avatar folder, the same file the image tap opens. Its result comes
		// back as REQUEST_PHOTO.
		Log.i("Profile", uri.toString());
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", true);
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 200);
		intent.putExtra("outputY", 200);
		intent.putExtra("noFaceDetection", true);
		intent.putExtra("output",
				Uri.parse("file:///" + AvatarUtil.AVATAR_PATH + "/"
						+ "team" + team.TeamId + ".jpg"));
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		startActivityForResult(intent, REQUEST_PHOTO);
	}
	/**
	 * Opening a row starts TaskProcessActivity for that task. List positions run one ahead of
	 * tasks indices, so position 1 opens tasks.get(0); the task id is sent as the string extra
	 * "TaskId".
	 */
	private void Listui() {
		teamTasksLV
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
					Intent intent = new Intent(TeamDetailActivity.this,
							TaskProcessActivity.class);
					String id = tasks.get(arg2 - 1).TaskId + "";
					if (!id.equals("")) {
						intent.putExtra("TaskId", id);
						startActivityForResult(intent,
								REQUEST_DETAIL);
					} else {
						String id2 = tasks.get(arg2 - 1).RowId + "";
						intent.putExtra("RowId", id2);
						startActivityForResult(intent,
								REQUEST_DETAIL);
					}

			}
		});
	}
	/**
	 * Shows a confirm dialog with the team-task delete prompt; both buttons only close it.
	 */
	private void delete(final int position) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
		.setTitle(getResources().getString(R.string.taskreceived_Prompt)).setMessage(getResources().getString(R.string.TeamDetail_deleteteamtask));
	builder.setPositiveButton(getResources().getString(R.string.String_ok),new DialogInterface.OnClickListener() {  
	     @Override  
	     public void onClick(DialogInterface dialog, int which) {
	     }  
	}); 
	builder.setNegativeButton(getResources().getString(R.string.String_Cancel),new DialogInterface.OnClickListener() {  
	     @Override  
	     public void onClick(DialogInterface dialog, int which) {
	     }  
	}); 
	builder.create().show();
	}
	/**
	 * Shows a confirm dialog with the finish-task prompt; both buttons only close it.
	 */
	private void open(final int position) {
		String s = getResources().getString(R.string.taskreceived_processtaskok);
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
			.setTitle(getResources().getString(R.string.taskreceived_Prompt)).setMessage(s);
		builder.setPositiveButton(getResources().getString(R.string.String_ok),new DialogInterface.OnClickListener() {  
		     @Override  
		     public void onClick(DialogInterface dialog, int which) {
		     }  
		}); 
		builder.setNegativeButton(getResources().getString(R.string.String_Cancel),new DialogInterface.OnClickListener() {  
		     @Override  
		     public void onClick(DialogInterface dialog, int which) {
		     }  
		}); 
		builder.create().show();   
	}
	/**
	 * Converts density-independent pixels to pixels with the display metrics, dropping any
	 * fraction: 10 dp at density 1.5 gives 15, and 3 dp at 1.5 gives 4.5, cast to 4.
	 */
	private int dp2px(int dp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				getResources().getDisplayMetrics());
	}
	
	/**
	 * Puts the static isTeamTeask back to true as this screen goes away, because static fields
	 * outlive the instance.
	 */
	@Override
	protected void onDestroy() {
			isTeamTeask = true;
		super.onDestroy();
	}
		/**
		 * Shows a confirm dialog with the process-task prompt; both buttons only close it.
		 */
		private void Again(final int position) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this)
			.setTitle(getResources().getString(R.string.taskreceived_Prompt)).setMessage(getResources().getString(R.string.taskreceived_processtask));
		builder.setPositiveButton(getResources().getString(R.string.String_ok),new DialogInterface.OnClickListener() {  
		     @Override  
		     public void onClick(DialogInterface dialog, int which) {
		     }  
		}); 
		builder.setNegativeButton(getResources().getString(R.string.String_Cancel),new DialogInterface.OnClickListener() {  
		     @Override  
		     public void onClick(DialogInterface dialog, int which) {
		     }  
		}); 
		builder.create().show();
		}
				/**
				 * Adapter callbacks: each passes the row position to the matching dialog, again to
				 * Again, delete to delete and done to open.
				 */
				@Override
				public void setTaskAgain(int position) {
					Again(position);
				}
				@Override
				public void setTaskDelete(int position) {
					delete(position);					
				}
				@Override
				public void setTaskOk(int position) {
					open(position);					
				}
	/**
	 * Tapping a bar opens the shared panel with only that bar's options. Tapping an option closes
	 * the panel, relabels the bar, moves the blue highlight and check mark, stores the choice in
	 * the screen's field, and re-queries.
	 */
	@Override
	public void onClick(View v) {
		// Bar taps only choose which option group the panel shows; the option cases below store
		// the choice and re-query.
		switch (v.getId()) {
		case R.id.one_shaixuan_ll:
			screeningLL.setVisibility(View.VISIBLE);
			oneScreeningLL.setVisibility(View.VISIBLE);
			twoScreeningLL.setVisibility(View.GONE);
			threeScreeningLL.setVisibility(View.GONE);
			break;
		case R.id.two_shaixuan_ll:
			screeningLL.setVisibility(View.VISIBLE);
			oneScreeningLL.setVisibility(View.GONE);
			twoScreeningLL.setVisibility(View.VISIBLE);
			threeScreeningLL.setVisibility(View.GONE);
			break;
		case R.id.three_shaixuan_ll:
			screeningLL.setVisibility(View.VISIBLE);
			oneScreeningLL.setVisibility(View.GONE);
			twoScreeningLL.setVisibility(View.GONE);
			threeScreeningLL.setVisibility(View.VISIBLE);
			break;
		// Choosing option 0 puts the bar's default label back in gray, while every other option
		// shows its label in blue.
		case R.id.one_screening_0_ll:
			screeningLL.setVisibility(View.GONE);
			oneSXText.setText("重要程度");
			oneSXText.setTextColor(getResources().getColor(R.color.textgray));
			oneScreening0Text.setTextColor(getResources().getColor(R.color.blue));
			oneScreening0Image.setVisibility(View.VISIBLE);
			oneScreening1Text.setTextColor(getResources().getColor(R.color.textgray));
			oneScreening1Image.setVisibility(View.GONE);
			oneScreening2Text.setTextColor(getResources().getColor(R.color.textgray));
			oneScreening2Image.setVisibility(View.GONE);
			oneScreening3Text.setTextColor(getResources().getColor(R.color.textgray));
			oneScreening3Image.setVisibility(View.GONE);
			isOneScreening = 0;
			showTasks(isOneScreening,istwoScreening,isthreeScreening);
			break;
		case R.id.one_screening_1_ll:
			screeningLL.setVisibility(View.GONE);
			oneSXText.setText("非常重要");
			oneSXText.setTextColor(getResources().getColor(R.color.blue));
			oneScreening0Text.setTextColor(getResources().getColor(R.color.textgray));
			oneScreening0Image.setVisibility(View.GONE);
			oneScreening1Text.setTextColor(getResources().getColor(R.color.blue));
			oneScreening1Image.setVisibility(View.VISIBLE);
			oneScreening2Text.setTextColor(getResources().getColor(R.color.textgray));
			oneScreening2Image.setVisibility(View.GONE);
			oneScreening3Text.setTextColor(getResources().getColor(R.color.textgray));
			oneScreening3Image.setVisibility(View.GONE);
			// Stores 3, which showTasks turns into Priority 2.
			isOneScreening = 3;
			showTasks(isOneScreening,istwoScreening,isthreeScreening);
			break;
		case R.id.one_screening_2_ll:
			screeningLL.setVisibility(View.GONE);
			oneSXText.setText("重要");
			oneSXText.setTextColor(getResources().getColor(R.color.blue));
			oneScreening0Text.setTextColor(getResources().getColor(R.color.textgray));
			oneScreening0Image.setVisibility(View.GONE);
			oneScreening1Text.setTextColor(getResources().getColor(R.color.textgray));
			oneScreening1Image.setVisibility(View.GONE);
			oneScreening2Text.setTextColor(getResources().getColor(R.color.blue));
			oneScreening2Image.setVisibility(View.VISIBLE);
			oneScreening3Text.setTextColor(getResources().getColor(R.color.textgray));
			oneScreening3Image.setVisibility(View.GONE);
			isOneScreening = 2;
			showTasks(isOneScreening,istwoScreening,isthreeScreening);
			break;
		case R.id.one_screening_3_ll:
			screeningLL.setVisibility(View.GONE);
			oneSXText.setText("普通");
			oneSXText.setTextColor(getResources().getColor(R.color.blue));
			oneScreening0Text.setTextColor(getResources().getColor(R.color.textgray));
			oneScreening0Image.setVisibility(View.GONE);
			oneScreening1Text.setTextColor(getResources().getColor(R.color.textgray));
			oneScreening1Image.setVisibility(View.GONE);
			oneScreening2Text.setTextColor(getResources().getColor(R.color.textgray));
			oneScreening2Image.setVisibility(View.GONE);
			oneScreening3Text.setTextColor(getResources().getColor(R.color.blue));
			oneScreening3Image.setVisibility(View.VISIBLE);
			// Stores 1, which showTasks turns into Priority 0.
			isOneScreening = 1;
			showTasks(isOneScreening,istwoScreening,isthreeScreening);
			break;
			
		// Role options: 0 drops the role condition, 1 and 2 limit the list to tasks created by or
		// executed by the current account.
		case R.id.two_screening_0_ll:
			screeningLL.setVisibility(View.GONE);
			twoSXText.setText("参与形式");
			twoSXText.setTextColor(getResources().getColor(R.color.textgray));
			twoScreening0Text.setTextColor(getResources().getColor(R.color.blue));
			twoScreening0Image.setVisibility(View.VISIBLE);
			twoScreening1Text.setTextColor(getResources().getColor(R.color.textgray));
			twoScreening1Image.setVisibility(View.GONE);
			twoScreening2Text.setTextColor(getResources().getColor(R.color.textgray));
			twoScreening2Image.setVisibility(View.GONE);
			istwoScreening = 0;
			showTasks(isOneScreening,istwoScreening,isthreeScreening);
			break;
		case R.id.two_screening_1_ll:
			screeningLL.setVisibility(View.GONE);
			twoSXText.setText("创建人");
			twoSXText.setTextColor(getResources().getColor(R.color.blue));
			twoScreening0Text.setTextColor(getResources().getColor(R.color.textgray));
			twoScreening0Image.setVisibility(View.GONE);
			twoScreening1Text.setTextColor(getResources().getColor(R.color.blue));
			twoScreening1Image.setVisibility(View.VISIBLE);
			twoScreening2Text.setTextColor(getResources().getColor(R.color.textgray));
			twoScreening2Image.setVisibility(View.GONE);
			istwoScreening = 1;
			showTasks(isOneScreening,istwoScreening,isthreeScreening);
			break;
		case R.id.two_screening_2_ll:
			screeningLL.setVisibility(View.GONE);
			twoSXText.setText("执行人");
			twoSXText.setTextColor(getResources().getColor(R.color.blue));
			twoScreening0Text.setTextColor(getResources().getColor(R.color.textgray));
			twoScreening0Image.setVisibility(View.GONE);
			twoScreening1Text.setTextColor(getResources().getColor(R.color.textgray));
			twoScreening1Image.setVisibility(View.GONE);
			twoScreening2Text.setTextColor(getResources().getColor(R.color.blue));
			twoScreening2Image.setVisibility(View.VISIBLE);
			istwoScreening = 2;
			showTasks(isOneScreening,istwoScreening,isthreeScreening);
			break;
		// Status options store 0 to 4, the values listed at isthreeScreening, and each re-queries
		// at once with the other two filters unchanged.
		case R.id.three_screening_0_ll:
			screeningLL.setVisibility(View.GONE);
			threeSXText.setText("状态");
			threeSXText.setTextColor(getResources().getColor(R.color.textgray));
			threeScreening0Text.setTextColor(getResources().getColor(R.color.blue));
			threeScreening0Image.setVisibility(View.VISIBLE);
			threeScreening1Text.setTextColor(getResources().getColor(R.color.textgray));
			threeScreening1Image.setVisibility(View.GONE);
			threeScreening2Text.setTextColor(getResources().getColor(R.color.textgray));
			threeScreening2Image.setVisibility(View.GONE);
			threeScreening3Text.setTextColor(getResources().getColor(R.color.textgray));
			threeScreening3Image.setVisibility(View.GONE);
			threeScreening4Text.setTextColor(getResources().getColor(R.color.textgray));
			threeScreening4Image.setVisibility(View.GONE);
			isthreeScreening = 0;
			showTasks(isOneScreening,istwoScreening,isthreeScreening);
			break;
		case R.id.three_screening_1_ll:
			screeningLL.setVisibility(View.GONE);
			threeSXText.setText("新建");
			threeSXText.setTextColor(getResources().getColor(R.color.blue));
			threeScreening0Text.setTextColor(getResources().getColor(R.color.textgray));
			threeScreening0Image.setVisibility(View.GONE);
			threeScreening1Text.setTextColor(getResources().getColor(R.color.blue));
			threeScreening1Image.setVisibility(View.VISIBLE);
			threeScreening2Text.setTextColor(getResources().getColor(R.color.textgray));
			threeScreening2Image.setVisibility(View.GONE);
			threeScreening3Text.setTextColor(getResources().getColor(R.color.textgray));
			threeScreening3Image.setVisibility(View.GONE);
			threeScreening4Text.setTextColor(getResources().getColor(R.color.textgray));
			threeScreening4Image.setVisibility(View.GONE);
			isthreeScreening = 1;
			showTasks(isOneScreening,istwoScreening,isthreeScreening);
			break;
		case R.id.three_screening_2_ll:
			screeningLL.setVisibility(View.GONE);
			threeSXText.setText("处理");
			threeSXText.setTextColor(getResources().getColor(R.color.blue));
			threeScreening0Text.setTextColor(getResources().getColor(R.color.textgray));
			threeScreening0Image.setVisibility(View.GONE);
			threeScreening1Text.setTextColor(getResources().getColor(R.color.textgray));
			threeScreening1Image.setVisibility(View.GONE);
			threeScreening2Text.setTextColor(getResources().getColor(R.color.blue));
			threeScreening2Image.setVisibility(View.VISIBLE);
			threeScreening3Text.setTextColor(getResources().getColor(R.color.textgray));
			threeScreening3Image.setVisibility(View.GONE);
			threeScreening4Text.setTextColor(getResources().getColor(R.color.textgray));
			threeScreening4Image.setVisibility(View.GONE);
			isthreeScreening = 2;
			showTasks(isOneScreening,istwoScreening,isthreeScreening);
			break;
		case R.id.three_screening_3_ll:
			screeningLL.setVisibility(View.GONE);
			threeSXText.setText("已完成");
			threeSXText.setTextColor(getResources().getColor(R.color.blue));
			threeScreening0Text.setTextColor(getResources().getColor(R.color.textgray));
			threeScreening0Image.setVisibility(View.GONE);
			threeScreening1Text.setTextColor(getResources().getColor(R.color.textgray));
			threeScreening1Image.setVisibility(View.GONE);
			threeScreening2Text.setTextColor(getResources().getColor(R.color.textgray));
			threeScreening2Image.setVisibility(View.GONE);
			threeScreening3Text.setTextColor(getResources().getColor(R.color.blue));
			threeScreening3Image.setVisibility(View.VISIBLE);
			threeScreening4Text.setTextColor(getResources().getColor(R.color.textgray));
			threeScreening4Image.setVisibility(View.GONE);
			isthreeScreening = 3;
			showTasks(isOneScreening,istwoScreening,isthreeScreening);
			break;
		case R.id.three_screening_4_ll:
			screeningLL.setVisibility(View.GONE);
			threeSXText.setText("已放弃");
			threeSXText.setTextColor(getResources().getColor(R.color.blue));
			threeScreening0Text.setTextColor(getResources().getColor(R.color.textgray));
			threeScreening0Image.setVisibility(View.GONE);
			threeScreening1Text.setTextColor(getResources().getColor(R.color.textgray));
			threeScreening1Image.setVisibility(View.GONE);
			threeScreening2Text.setTextColor(getResources().getColor(R.color.textgray));
			threeScreening2Image.setVisibility(View.GONE);
			threeScreening3Text.setTextColor(getResources().getColor(R.color.textgray));
			threeScreening3Image.setVisibility(View.GONE);
			threeScreening4Text.setTextColor(getResources().getColor(R.color.blue));
			threeScreening4Image.setVisibility(View.VISIBLE);
			isthreeScreening = 4;
			showTasks(isOneScreening,istwoScreening,isthreeScreening);
			break;



		// Clicks from any other view are ignored.
		default:
			break;
		}

	}
	
	/**
	 * Refills tasks from the local task table for this team, choosing one of 30 queries from the
	 * three filter values (5 statuses, 3 roles, priority on or off). Every query ANDs TeamId with
	 * the chosen conditions. A value of two or three outside the ranges onClick sets matches no
	 * branch and leaves the result empty.
	 */
	private void showTasks(int one, int two, int three) {
		// Cleared in place, since this is the list the adapter shows.
		tasks.clear();
		List<Task> queryTasks = new ArrayList<Task>();
		try {
			if(three == 0){
				if(two == 0){
					if(one == 0){
						queryTasks = DataHelper.get(getApplicationContext()).getTaskDao()		
								.queryBuilder().where()
								.eq("TeamId", team.TeamId)
								.query();
					}else{
						queryTasks = DataHelper.get(getApplicationContext()).getTaskDao()		
								.queryBuilder().where()
								.eq("TeamId", team.TeamId)
								.and().eq("Priority", one -1)	
								.query();
					}
				}else if(two == 1){
					if(one == 0){
						// CreatorId and ExecutorId conditions compare with the current account id
						// from DataHelper.
						queryTasks = DataHelper.get(getApplicationContext()).getTaskDao()		
								.queryBuilder().where()
								.eq("TeamId", team.TeamId)
								.and().eq("CreatorId", DataHelper.get(
										getApplicationContext()).getAccount()
										.getAccountId())
								.query();
					}else{
						queryTasks = DataHelper.get(getApplicationContext()).getTaskDao()		
								.queryBuilder().where()
								.eq("TeamId", team.TeamId)
								.and().eq("Priority", one -1)	
								.and()
								.eq("CreatorId",
										DataHelper.get(
												getApplicationContext()).getAccount()
												.getAccountId())
								.query();
					}
				}else if(two == 2){
					if(one == 0){
						queryTasks = DataHelper.get(getApplicationContext()).getTaskDao()		
								.queryBuilder().where()
								.eq("TeamId", team.TeamId)
								.and().eq("ExecutorId",
										DataHelper.get(
												getApplicationContext()).getAccount()
												.getAccountId())
								.query();
					}else{
						queryTasks = DataHelper.get(getApplicationContext()).getTaskDao()		
								.queryBuilder().where()
								.eq("TeamId", team.TeamId)
								.and().eq("Priority", one -1)	
								.and()
								.eq("ExecutorId",
										DataHelper.get(
												getApplicationContext()).getAccount()
												.getAccountId())
										.query();
					}
				}
			}else if(three == 1){
				if(two == 0){
					if(one == 0){
						queryTasks = DataHelper
								.get(getApplicationContext())
								.getTaskDao()
								.queryBuilder()
								.where()
								.eq("TeamId", team.TeamId)
								.and().eq("StatusCode",
										Task.TASK_INITIAL)
										.query();
					}else{
						queryTasks = DataHelper
								.get(getApplicationContext())
								.getTaskDao()
								.queryBuilder()
								.where()
								.eq("TeamId", team.TeamId)
								.and().eq("Priority", one -1)	
								.and().eq("StatusCode",
										Task.TASK_INITIAL)
										.query();
					}
				}else if(two == 1){
					if(one == 0){
						queryTasks = DataHelper
								.get(getApplicationContext())
								.getTaskDao()
								.queryBuilder()
								.where()
								.eq("TeamId", team.TeamId)
								.and()
								.eq("CreatorId",
										DataHelper.get(
												getApplicationContext()).getAccount()
												.getAccountId())
												.and().eq("StatusCode",
														Task.TASK_INITIAL)
														.query();
					}else{
						queryTasks = DataHelper
								.get(getApplicationContext())
								.getTaskDao()
								.queryBuilder()
								.where()
								.eq("TeamId", team.TeamId)
								.and().eq("Priority", one -1)	
								.and()
								.eq("CreatorId",
										DataHelper.get(
												getApplicationContext()).getAccount()
												.getAccountId())
										.and().eq("StatusCode",
												Task.TASK_INITIAL)
												.query();
					}
				}else if(two == 2){
					if(one == 0){
						queryTasks = DataHelper
								.get(getApplicationContext())
								.getTaskDao()
								.queryBuilder()
								.where()
								.eq("TeamId", team.TeamId)
								.and()
								.eq("ExecutorId",
										DataHelper.get(
												getApplicationContext()).getAccount()
												.getAccountId())
												.and().eq("StatusCode",
														Task.TASK_INITIAL)
														.query();
					}else{
						queryTasks = DataHelper
								.get(getApplicationContext())
								.getTaskDao()
								.queryBuilder()
								.where()
								.eq("TeamId", team.TeamId)
								.and().eq("Priority", one -1)	
								.and()
								.eq("ExecutorId",
										DataHelper.get(
												getApplicationContext()).getAccount()
												.getAccountId())
												.and().eq("StatusCode",
														Task.TASK_INITIAL)
														.query();
					}
				}
			}else if(three == 2){
				if(two == 0){
					if(one == 0){
						// Status 2 keeps codes strictly between TASK_INITIAL and TASK_COMPLETE, so
						// both end values are left out.
						queryTasks = DataHelper
								.get(getApplicationContext())
								.getTaskDao()
								.queryBuilder()
								.where()
								.eq("TeamId", team.TeamId)
								.and().lt("StatusCode",
										Task.TASK_COMPLETE)
										.and().gt("StatusCode",
												Task.TASK_INITIAL)
												.query();
					}else{
						queryTasks = DataHelper
								.get(getApplicationContext())
								.getTaskDao()
								.queryBuilder()
								.where()
								.eq("TeamId", team.TeamId)
								.and().eq("Priority", one -1)	
								.and().lt("StatusCode",
										Task.TASK_COMPLETE)
										.and().gt("StatusCode",
												Task.TASK_INITIAL)
												.query();
					}
				}else if(two == 1){
					if(one == 0){
						queryTasks = DataHelper
								.get(getApplicationContext())
								.getTaskDao()
								.queryBuilder()
								.where()
								.eq("TeamId", team.TeamId)
								.and()
								.eq("CreatorId", DataHelper.get(getApplicationContext()).getAccount().getAccountId())
								.and().lt("StatusCode", Task.TASK_COMPLETE)
								.and().gt("StatusCode",Task.TASK_INITIAL)
								.query();
					}else{
						queryTasks = DataHelper
								.get(getApplicationContext())
								.getTaskDao()
								.queryBuilder()
								.where()
								.eq("TeamId", team.TeamId)
								.and().eq("Priority", one -1)	
								.and()
								.eq("CreatorId", DataHelper.get(
										getApplicationContext()).getAccount().getAccountId())
										.and().lt("StatusCode",
												Task.TASK_COMPLETE)
												.and().gt("StatusCode",
														Task.TASK_INITIAL)
														.query();
					}
				}else if(two == 2){
					if(one == 0){
						queryTasks = DataHelper.get(getApplicationContext()).getTaskDao()		
								.queryBuilder().where()
								.eq("TeamId", team.TeamId)
								.and()
								.eq("ExecutorId", DataHelper.get(getApplicationContext()).getAccount().getAccountId())
								.and().lt("StatusCode",
										Task.TASK_COMPLETE)
								.and().gt("StatusCode",Task.TASK_INITIAL)
								.query();
					}else{
						queryTasks = DataHelper.get(getApplicationContext()).getTaskDao()		
								.queryBuilder().where()
								.eq("TeamId", team.TeamId)
								.and().eq("Priority", one -1)
								.and()
								.eq("ExecutorId", DataHelper.get(getApplicationContext()).getAccount().getAccountId())
										.and().lt("StatusCode",
												Task.TASK_COMPLETE)
												.and().gt("StatusCode",Task.TASK_INITIAL)
												.query();
								
								}
				}
			}else if(three == 3){
				if(two == 0){
					if(one == 0){
						queryTasks = DataHelper
								.get(getApplicationContext())
								.getTaskDao()
								.queryBuilder()
								.where()
								.eq("TeamId", team.TeamId)
								.and().eq("StatusCode",
										Task.TASK_COMPLETE)
										.query();
					}else{
						queryTasks = DataHelper
								.get(getApplicationContext())
								.getTaskDao()
								.queryBuilder()
								.where()
								.eq("TeamId", team.TeamId)
								.and().eq("Priority", one -1)	
								.and().eq("StatusCode",
										Task.TASK_COMPLETE)
										.query();
					}
				}else if(two == 1){
					if(one == 0){
						queryTasks = DataHelper
								.get(getApplicationContext())
								.getTaskDao()
								.queryBuilder()
								.where()
								.eq("TeamId", team.TeamId)
								.and()
								.eq("CreatorId", DataHelper.get(getApplicationContext()).getAccount().getAccountId())
								.and().eq("StatusCode",
										Task.TASK_COMPLETE)
										.query();
					}else{
						queryTasks = DataHelper
								.get(getApplicationContext())
								.getTaskDao()
								.queryBuilder()
								.where()
								.eq("TeamId", team.TeamId)
								.and().eq("Priority", one -1)	
								.and()
								.eq("CreatorId", DataHelper.get(
										getApplicationContext()).getAccount().getAccountId())
										.and().eq("StatusCode",
												Task.TASK_COMPLETE).query();
					}
				}else if(two == 2){
					if(one == 0){
						queryTasks = DataHelper
								.get(getApplicationContext())
								.getTaskDao()
								.queryBuilder()
								.where()
								.eq("TeamId", team.TeamId)
								.and()
								.eq("ExecutorId", DataHelper.get(getApplicationContext()).getAccount().getAccountId())
										.and().eq("StatusCode",
												Task.TASK_COMPLETE)
												.query();
					}else{
						queryTasks = DataHelper
								.get(getApplicationContext())
								.getTaskDao()
								.queryBuilder()
								.where()
								.eq("TeamId", team.TeamId)
								.and().eq("Priority", one -1)	
								.and()
								.eq("ExecutorId",
										DataHelper.get(
												getApplicationContext()).getAccount()
												.getAccountId())
												.and().eq("StatusCode",
														Task.TASK_COMPLETE)
														.query();
					}
				}
			}else if(three == 4){
				if(two == 0){
					if(one == 0){
						queryTasks = DataHelper
								.get(getApplicationContext())
								.getTaskDao()
								.queryBuilder()
								.where()
								.eq("TeamId", team.TeamId)
								.and().eq("StatusCode",
										Task.TASK_ABANDON)
										.query();
					}else{
						queryTasks = DataHelper
								.get(getApplicationContext())
								.getTaskDao()
								.queryBuilder()
								.where()
								.eq("TeamId", team.TeamId)
								.and().eq("Priority", one -1)	
								.and().eq("StatusCode",
										Task.TASK_ABANDON)
										.query();
					}
				}else if(two == 1){
					if(one == 0){
						queryTasks = DataHelper
								.get(getApplicationContext())
								.getTaskDao()
								.queryBuilder()
								.where()
								.eq("TeamId", team.TeamId)
								.and()
								.eq("CreatorId", DataHelper.get(getApplicationContext()).getAccount().getAccountId())
								.and().eq("StatusCode",
										Task.TASK_ABANDON)
										.query();
					}else{
						queryTasks = DataHelper
								.get(getApplicationContext())
								.getTaskDao()
								.queryBuilder()
								.where()
								.eq("TeamId", team.TeamId)
								.and().eq("Priority", one -1)	
								.and()
								.eq("CreatorId", DataHelper.get(
										getApplicationContext()).getAccount().getAccountId())
										.and().eq("StatusCode",
												Task.TASK_ABANDON)
												.query();
					}
				}else if(two == 2){
					if(one == 0){
						queryTasks = DataHelper
								.get(getApplicationContext())
								.getTaskDao()
								.queryBuilder()
								.where()
								.eq("TeamId", team.TeamId)
								.and()
								.eq("ExecutorId", DataHelper.get(getApplicationContext()).getAccount().getAccountId())
										.and().eq("StatusCode",
												Task.TASK_ABANDON)
												.query();
					}else{
						queryTasks = DataHelper
								.get(getApplicationContext())
								.getTaskDao()
								.queryBuilder()
								.where()
								.eq("TeamId", team.TeamId)
								.and().eq("Priority", one -1)	
								.and()
								.eq("ExecutorId", DataHelper.get(
										getApplicationContext()).getAccount()
										.getAccountId())
										.and().eq("StatusCode",
												Task.TASK_ABANDON)
												.query();
					}
				}
			}
				
					// A non-empty result shows the list and hides the panel; an empty one shows
					// the panel with the no-task text and image and hides its button. The adapter
					// is refreshed in both cases.
					tasks.addAll(queryTasks);
					if(tasks.size()>0){
						teamTasksLV.setVisibility(View.VISIBLE);
						noTeamMembersLL.setVisibility(View.GONE);
					}else{
						TeamDetailtext1.setText(getResources().getString(R.string.taskreceived2));
						TeamDetailtext2.setText("");
						TeamDetailImage.setImageBitmap(BitmapFactory.decodeResource(
								getResources(), R.drawable.no_task));
						TeamDetailbtn.setVisibility(View.GONE);
						teamTasksLV.setVisibility(View.GONE);
						noTeamMembersLL.setVisibility(View.VISIBLE);
					}
					tasksAdapter.refresh();
		} catch (SQLException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Does no background work; on completion it re-runs showTasks with the current filters on the
	 * main thread and ends the list's refresh state.
	 */
	class RefreshTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			showTasks(isOneScreening,istwoScreening,isthreeScreening);
			teamTasksLV.stopRefresh();
		}
	}
	
}

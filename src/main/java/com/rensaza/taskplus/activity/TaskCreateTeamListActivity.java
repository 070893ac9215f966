/*
 * Lets the user pick one team for a task being created, listing teams the current account created
 * and teams it joined from the local database, each group under a header row. On creation it shows
 * the stored teams at once; with a network, one background thread fetches teams from the server,
 * stores each one tagged with the account id and posts message 1 so the handler requeries and
 * redraws, while a second thread saves team avatars and posts message 2. The choice lives in the
 * static temporaryId, which row taps toggle and the save action copies into
 * TaskCreateActivity.selectedTeamId. Results from child screens are passed upward in
 * onActivityResult.
 */
package com.rensaza.taskplus.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.rensaza.taskplus.DataHelper;
import com.rensaza.taskplus.R;
import com.rensaza.taskplus.adapter.TeamListAdapter;
import com.rensaza.taskplus.model.Team;
import com.rensaza.taskplus.util.AvatarUtil;
import com.rensaza.taskplus.util.HttpUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class TaskCreateTeamListActivity extends Activity {

	public static final int FLAG_CREATE_TEAM = 101;

	/** 为了保存编辑过后的值，记录Contact或者Team的Id */
	public static int temporaryId = 0 ;
	
	/**
	 * Points at the most recently created instance; set in onCreate.
	 */
	public static TaskCreateTeamListActivity instance = null;
	/**
	 * Shared with the adapter: queryTeams clears and refills this same list object, so the adapter
	 * sees new rows without being rebuilt.
	 */
	List<Team> teamList ; 
	private ProgressDialog progressDialog;

	TeamListAdapter teamAdapter;
	ListView teamListView;
	TextView teamName;
	LinearLayout teamLL;

	Button newAddTeam;
	public static final int REQUEST_CONTACT_SELECT = 103;
	ArrayList<String> selectedReceivers = new ArrayList<String>();
	ArrayList<String> selectedReceiversProcess = new ArrayList<String>();
	static String isTeam = "";

	/**
	 * Runs on the main thread. Message 1 comes after the server sync, or straight from onCreate
	 * when offline, and requeries the database and swaps between the list and the empty view.
	 * Message 2 comes after avatars are saved and only redraws the rows.
	 */
	Handler handler = new Handler() {
		@SuppressWarnings("deprecation")
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1://notify it
				teamList = queryTeams();
				// On the offline path the dialog was never shown.
				progressDialog.dismiss();
				if (teamList.size() == 0) {
					teamListView.setVisibility(View.GONE);
					teamLL.setVisibility(View.VISIBLE);
				} else {
					teamListView.setVisibility(View.VISIBLE);
					teamLL.setVisibility(View.GONE);
					teamAdapter.notifyDataSetChanged();
				}
				break;
			case 2://下载头像
				teamAdapter.notifyDataSetChanged();
				break;
			}
		}
	};

	protected void onCreate(Bundle savedInstanceState) {
		Log.i("TeamList","TeamList--onCreate");
		super.onCreate(savedInstanceState);
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setCancelable(false);
		progressDialog.setCanceledOnTouchOutside(false);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		// This value is replaced four lines down by the intent's teamId extra, which falls back to
		// 0 when the extra is absent.
		temporaryId = TaskCreateActivity.selectedTeamId;
		getActionBar().setTitle(getResources().getString(R.string.CreateTeamList_team));
		instance = TaskCreateTeamListActivity.this;
		
		temporaryId = getIntent().getIntExtra("teamId", 0);
		
		teamList = new ArrayList<Team>();
		setContentView(R.layout.activity_create_team_list);
		teamListView = (ListView) findViewById(R.id.team_list);
		teamLL = (LinearLayout) findViewById(R.id.no_team_ll);
		teamName = (TextView) findViewById(R.id.team_name_textview);
		newAddTeam = (Button) findViewById(R.id.team_new_btn);
		
		// The first fill uses only the local database, so rows appear before any server sync
		// finishes.
		teamList = queryTeams();
		if (teamList.size() == 0) {
			teamListView.setVisibility(View.GONE);
			teamLL.setVisibility(View.VISIBLE);
			// Both branches build the same adapter over teamList; only which view is visible
			// differs.
			teamAdapter = new TeamListAdapter(getApplicationContext(), teamList, 1);
			teamListView.setAdapter(teamAdapter);
		}else {
			teamListView.setVisibility(View.VISIBLE);
			teamLL.setVisibility(View.GONE);
			teamAdapter = new TeamListAdapter(getApplicationContext(), teamList, 1);
			teamListView.setAdapter(teamAdapter);
		}
		teamListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					final int position, long id) {
				// Header rows made by queryTeams have a null TeamId, so taps on them do nothing.
				if (teamList.get(position).TeamId == null) return; //分组标题
				// A null ExpireDate counts as never expiring. An expired team cannot be picked:
				// its creator gets a dialog offering renewal, and anyone else gets a toast.
				if (teamList.get(position).ExpireDate != null) {
	    			if (teamList.get(position).ExpireDate.getTime() < System.currentTimeMillis()) {
	    				//Team过期了，不能选中
	    				if (teamList.get(position).CreatorId.intValue() == (DataHelper.get(getApplicationContext())
	    						.getAccount().getAccountId())) {
	    					AlertDialog.Builder  builder = new AlertDialog.Builder(TaskCreateTeamListActivity.this)
	    							.setTitle(getResources().getString(R.string.taskreceived_Prompt))
	    							.setMessage(getResources().getString(R.string.CreateTeamList_teamout));
	    					builder.setPositiveButton(getResources().getString(R.string.String_ok), new DialogInterface.OnClickListener() {
	    						@Override
	    						public void onClick(DialogInterface dialog, int which) {
	    							
	    							// Renewal also needs a network; it opens
	    							// TeamNewUpgradeActivity with the team id and the "Renew"
	    							// flag.
	    							if (teamList.get(position).CreatorId.intValue() == (DataHelper.get(getApplicationContext())
	    			    					.getAccount().getAccountId())) {
	    								//队伍创建者
	    								if (HttpUtil.isNetWork(getApplicationContext())) {//有网
	    									Intent upgradeIntent = new Intent(TaskCreateTeamListActivity.this, TeamNewUpgradeActivity.class);
	    									upgradeIntent.putExtra("teamId", teamList.get(position).TeamId);
	    									upgradeIntent.putExtra("isUpgrade", "Renew");
	    									startActivity(upgradeIntent);
	    								}else {//没有网
	    									Toast.makeText(getApplicationContext(), getResources().getString(R.string.String_network), Toast.LENGTH_SHORT).show();
	    								}
	    							}else {
	    								//无创建者无权升级
	    								Toast.makeText(getApplicationContext(), getResources().getString(R.string.subtask), Toast.LENGTH_SHORT).show();
	    							}
	    						}
	    					});
	    					builder.setNegativeButton(getResources().getString(R.string.String_Cancel), new DialogInterface.OnClickListener() {
	    						@Override
	    						public void onClick(DialogInterface dialog, int which) {
	    						}
	    					});
	    					builder.create().show();
	    				}else {
	    					//添加队伍的人(不是创建者)不能使用队伍
	    					Toast.makeText(getApplicationContext(), 
	    							getResources().getString(R.string.CreateTeamList_thisteamout), Toast.LENGTH_SHORT).show();
	    				}
	    			}else {
						// A visible check image marks the selected row, so tapping it clears the
						// choice to 0, while tapping any other row selects that team; the adapter
						// is then refreshed.
						ImageView imageView = (ImageView) view.findViewById(R.id.team_about_image);
						if (imageView.getVisibility() == View.VISIBLE) {
							temporaryId = 0;
							teamAdapter.refresh();
						}else {
							temporaryId = teamList.get(position).TeamId;
							teamAdapter.refresh();
						}
					}
				} else {
					//Team没有过期
					ImageView imageView = (ImageView) view.findViewById(R.id.team_about_image);
					if (imageView.getVisibility() == View.VISIBLE) {
						temporaryId = 0;
						teamAdapter.refresh();
					}else {
						temporaryId = teamList.get(position).TeamId;
						teamAdapter.refresh();
					}
				}
			}
		});
		newAddTeam.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 新建队伍
				Intent newTeanmIntent = new Intent(TaskCreateTeamListActivity.this, TeamNewCreateActivity.class);
				// Started for a result under FLAG_CREATE_TEAM.
				startActivityForResult(newTeanmIntent, FLAG_CREATE_TEAM);
			}
		});
		// The spinner cannot be cancelled, so the screen stays blocked until message 1 dismisses
		// it.
		if (HttpUtil.isNetWork(getApplicationContext())) {
			progressDialog.setMessage(getResources().getString(R.string.Order_refresh));
			progressDialog.show();
			new Thread(new Runnable() {
				private List<Team> myTems;

				@Override
				public void run() {
					myTems = new ArrayList<Team>();
					// A null reply from the server is treated as an empty list.
					List<Team> serverTeams = HttpUtil.getTeam(getApplicationContext());
					if (serverTeams != null) {
						myTems.addAll(serverTeams);
					}
					List<Team> myCreateTeams = new ArrayList<Team>();
					List<Team> myJoinTeams = new ArrayList<Team>();
					// Reorders the fetched teams so those created by the current account come
					// first, each group keeping the server's order.
					for (int i = 0; i < myTems.size(); i++) {
						if (myTems.get(i).CreatorId.intValue() == 
								(DataHelper.get(getApplicationContext()).getAccount().getAccountId())) {
							myCreateTeams.add(myTems.get(i));
						} else {
							myJoinTeams.add(myTems.get(i));
						}
					}
					myTems.clear();
					myTems.addAll(myCreateTeams);
					myTems.addAll(myJoinTeams);
					// queryForId decides between update and create. Both paths set AboutMe to the
					// account id as a string, and queryTeams relies on that to find joined teams.
					// A SQLException on one team is logged and the loop moves on.
					for (int i = 0; i < myTems.size(); i++) {
						try {
							Team team = null;
							team = DataHelper.get(getApplicationContext()).getTeamDao()
									.queryForId(myTems.get(i).TeamId);
							if (team != null) {
								myTems.get(i).AboutMe = (DataHelper.get(getApplicationContext()).getAccount().getAccountId())+"";
								DataHelper.get(getApplicationContext()).getTeamDao().update(myTems.get(i));
							} else {
								myTems.get(i).AboutMe = (DataHelper.get(getApplicationContext()).getAccount().getAccountId())+"";
								DataHelper.get(getApplicationContext()).getTeamDao().create(myTems.get(i));
							}
						} catch (SQLException e) {
							e.printStackTrace();
						}
					}
					// Posted even when the fetch returned nothing, so the spinner is always
					// dismissed.
					Message msg = new Message();
					msg.what = 1;
					handler.sendMessage(msg);
				}

			}).start();
		} else {
			Message msg = new Message();
			msg.what = 1;
			handler.sendMessage(msg);
		}
		// The copy is taken while onCreate is still running, before the handler can process
		// message 1, so it holds only the locally stored rows. For example, a team first fetched
		// from the server during this visit gets no avatar download until the screen is opened
		// again.
		if (HttpUtil.isNetWork(TaskCreateTeamListActivity.this)) {
			// The thread reads a copy: message 1 clears and refills teamList on the main thread.
			final List<Team> teams = new ArrayList<Team>(teamList);
			new Thread(new Runnable() {
				@Override
				public void run() {
					//查询队伍头像,然后保存到磁盘
					for (int i = 0; i < teams.size(); i++) {
						// Each found avatar is saved under the key "team" plus the team id.
						Bitmap bitmap = AvatarUtil.getTeamBitmap(TaskCreateTeamListActivity.this, teams.get(i).TeamId+"");
						if (bitmap != null) {
							AvatarUtil.saveBitmap("team"
									+ teams.get(i).TeamId, bitmap);
						}
					}
					Message message = new Message();
					message.what = 2;
					handler.sendMessage(message);
				}
			}).start();
		}
	}

	@Override
	protected void onStart() {
		Log.i("TeamList", "TeamList--onStart");
		super.onStart();
	}

	@Override
	protected void onDestroy() {
		progressDialog.dismiss();
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.task_create, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		// Commits the current choice, which may be 0 when nothing is selected.
		case R.id.action_task_save:
			//选择完队伍
			TaskCreateActivity.selectedTeamId = temporaryId;
			// When the caller passed selected_receivers_process and the chosen team differs from
			// TaskProcessActivity.lingShiTeamId, the result holds one "accountId:fullName" entry
			// for the current account. When they are equal, no result is set, so the caller gets
			// RESULT_CANCELED. Without that extra, the result carries the int 0 under the same
			// key.
			if (getIntent().getStringArrayListExtra("selected_receivers_process") != null) {
				if (TaskProcessActivity.lingShiTeamId != TaskCreateActivity.selectedTeamId) {
					ArrayList<String> arrayList = new ArrayList<String>();
					arrayList.add(DataHelper.get(getApplicationContext()).getAccount().getAccountId() +":"
							+ DataHelper.get(getApplicationContext()).getAccount().getFullName());
					Intent intent =new Intent();
					intent.putExtra("selected_receivers_process", arrayList);
					setResult(RESULT_OK, intent);
				}
			}else {
				Intent intent =new Intent();
				intent.putExtra("selected_receivers_process", 0);
				setResult(RESULT_OK, intent);
			}
			finish();
			break;
		}
		return true;
	}
	
	/*
	 * 查询队伍
	 */
	private List<Team> queryTeams() {
		// Clears the shared list in place, and each header is added only when its group is
		// non-empty. For example, two created teams and no joined ones give [header, c1, c2]. On a
		// SQLException the list keeps whatever was added before the failure.
		teamList.clear();
		List<Team> uncreated ;
		List<Team> created ;
		try {
			Team team = new Team();
			team.TeamName = "WaNgPeNgChEnGtEaM1";
			created = new ArrayList<Team>();
			uncreated = new ArrayList<Team>();
			//select * from Team where CreatorId = ?
			created.addAll(DataHelper.get(getApplicationContext()).getTeamDao().queryBuilder().where()
					.eq("CreatorId", DataHelper.get(getApplicationContext()).getAccount().getAccountId()).query());
			if (created.size() > 0) {
				teamList.add(team);
				teamList.addAll(created);
			}
			//select * from Team where CreatorId <> ? and AboutMe = ?
			uncreated.addAll(DataHelper.get(getApplicationContext()).getTeamDao().queryBuilder().where()
					.ne("CreatorId", DataHelper.get(getApplicationContext()).getAccount().getAccountId())
					.and()
					.eq("AboutMe", (DataHelper.get(getApplicationContext()).getAccount().getAccountId())+"").query());
			if (uncreated.size() > 0) {
				team = new Team();
				team.TeamName = "WaNgPeNgChEnGtEaM2";
				teamList.add(team);
				teamList.addAll(uncreated);
			}
			
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return teamList;
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only REQUEST_CONTACT_SELECT (103) results are handled here.
		if (requestCode == REQUEST_CONTACT_SELECT && resultCode == RESULT_OK) {
			Log.i("TaskCreateTeamListActivity", "数据传递到了中间的回调方法");
			// When the child returns the CreateTeamList_teamhuan text under "team", only that
			// marker is stored and the rows redrawn; no result is set.
			if (getResources().getString(R.string.CreateTeamList_teamhuan).equals(data.getStringExtra("team"))) {
				isTeam = getResources().getString(R.string.CreateTeamList_teamhuan);
				teamAdapter.notifyDataSetChanged();
			}else {
				Intent intent = new Intent();
				selectedReceivers = data.getStringArrayListExtra("selected_receivers");
				if (selectedReceivers != null) {
					ArrayList<String> arrayList = data.getStringArrayListExtra("selected_receivers");
					// The team id is forwarded only when more than one receiver came back. For
					// example, with a single receiver, temporaryId is left unchanged and the
					// result has no teamId.
					if (arrayList.size() > 1) {
						temporaryId = data.getIntExtra("teamId", 0);
						intent.putExtra("teamId", temporaryId);
					}
					intent.putStringArrayListExtra("selected_receivers", arrayList);
				}else {
					if (data.getStringArrayListExtra("selected_receivers_process") != null) {
						selectedReceiversProcess = data.getStringArrayListExtra("selected_receivers_process");
						if (selectedReceiversProcess.size() > 1) {
							temporaryId = data.getIntExtra("teamId", 0);
							intent.putExtra("teamId", temporaryId);
						}
						intent.putStringArrayListExtra("selected_receivers_process", selectedReceiversProcess);
					}
				}
				// Clears the marker before passing the receivers up to the caller.
				isTeam = "";
				setResult(RESULT_OK, intent);
				// A "finish" extra also writes the returned team id into
				// TaskCreateActivity.selectedTeamId before closing, so the result travels one more
				// level up; "processFinish" closes without touching it.
				if (data.getStringExtra("finish") != null) {//最上层的finish
					TaskCreateActivity.selectedTeamId = data.getIntExtra("teamId", 0);
					finish();
				}
				
				if (data.getStringExtra("processFinish") != null) {//最上层的finish
					finish();
				}
			}
		}		
	}

}

/*
 * Searches teams by the typed text and lists the matches; tapping a row opens that team's details
 * in TeamAddListActivity, and a separate row opens TeamNewCreateActivity. The search button checks
 * the input and the connection, then runs HttpUtil.SearchTeam on a worker thread and posts the
 * outcome to handler. The handler swaps in the new list and a new adapter on the UI thread. teams
 * is shared by the handler and the item-click listener, so a row position always indexes the list
 * last shown.
 */
package com.rensaza.taskplus.activity;

import android.app.Activity;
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
import com.rensaza.taskplus.adapter.TeamAddAdapter;
import com.rensaza.taskplus.model.Team;
import com.rensaza.taskplus.util.HttpUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 按团队名称或团队 ID 搜索团队；结果行带“申请加入”按钮（TeamAddAdapter），点一行看团队详情。
 */
public class TeamAddActivity extends Activity {

	EditText searchEdit;
	Button searchBtn;
	LinearLayout createTeamLL;
	ListView teamListView;
	TeamAddAdapter adapter;
	/**
	 * Replaced, never appended to, by each successful search, so it always matches the adapter the
	 * list view holds.
	 */
	List<Team> teams = new ArrayList<Team>();

	/**
	 * 1：搜索结果（obj 为 List&lt;Team&gt;）；2：搜索失败。
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// A fresh adapter is built for each search instead of updating the old one, so an
				// empty result still clears the previous rows before the toast.
				teams = (List<Team>) msg.obj;
				adapter = new TeamAddAdapter(getApplicationContext(), teams);
				teamListView.setAdapter(adapter);
				if (teams.size() == 0) {
					Toast.makeText(TeamAddActivity.this, getResources().getString(R.string.Teamlist_nocreatemember), Toast.LENGTH_SHORT).show();
				}
				break;
			case 2:
				Toast.makeText(TeamAddActivity.this, getResources().getString(R.string.String_network), Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_team);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setTitle(getResources().getString(R.string.Teamlist_addteam));
		searchEdit = (EditText) findViewById(R.id.team_email_edtext);
		searchBtn = (Button) findViewById(R.id.team_findpeople_btn);
		createTeamLL = (LinearLayout) findViewById(R.id.team_create_ll);
		teamListView = (ListView) findViewById(R.id.team_seek_listview);
		searchBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final String text = searchEdit.getText().toString().trim();
				// Blank or whitespace-only input sends no request and shows no message.
				if (text.equals("")) {
					return;
				}
				// Checked before starting the thread, so an offline tap gets a toast at once
				// instead of a failed search.
				if (!HttpUtil.isNetWork(getApplicationContext())) {
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.String_network), Toast.LENGTH_SHORT).show();
					return;
				}
				new Thread(new Runnable() {
					public void run() {
						List<Team> list = HttpUtil.SearchTeam(text, getApplicationContext());
						Message message = new Message();
						if (list != null) {
							message.what = 1;
							message.obj = list;
						} else {
							// Only a null from SearchTeam counts as a network failure; an empty
							// list goes through case 1 instead.
							message.what = 2;
						}
						handler.sendMessage(message);
					}
				}).start();
			}
		});
		createTeamLL.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(TeamAddActivity.this, TeamNewCreateActivity.class));
			}
		});
		teamListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(TeamAddActivity.this, TeamAddListActivity.class);
				// Cast to int to match the getIntExtra read in TeamAddListActivity, which falls
				// back to 0 when the extra is missing.
				intent.putExtra("teamId", (int) teams.get(position).TeamId);
				startActivity(intent);
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		// Returns true for every item, so no menu item reaches the superclass.
		return true;
	}
}

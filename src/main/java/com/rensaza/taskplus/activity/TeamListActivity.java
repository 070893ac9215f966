/*
 * Shows the signed-in account's teams in two groups, teams it created and teams it belongs to, and
 * opens the detail, create and add screens. onStart fills the list from the local database at
 * once. With a connection, a worker thread then replaces the local team table with the server's
 * list and posts message 1. The handler reloads the rows on message 1, starts a second worker that
 * caches team avatars, and redraws on message 2; message 500 shows a network toast. queryTeams
 * refills the one list object the adapter was built with, so notifyDataSetChanged is enough to
 * redraw.
 */
package com.rensaza.taskplus.activity;

import android.app.Activity;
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
import android.widget.FrameLayout;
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

public class TeamListActivity extends Activity {

    TeamListAdapter teamAdapter;
    FrameLayout listFrameLayout;
    ListView teamListView;
    TextView textView;
    LinearLayout teamLL;
    Button newAddTeam;
    /**
     * Shared by the adapter and queryTeams: queryTeams clears and refills this same object and
     * returns it, so assigning teamList from its result keeps the adapter's reference valid.
     */
    List<Team> teamList;
    public final static int FLAG_CREATE_TEAM = 101;
    public final static int FLAG_DETAIL_TEAM = 102;
    /**
     * Runs on the thread that created the activity, so background threads post messages here
     * rather than touching views: 1 reloads rows and starts the avatar pass, 2 only redraws, and
     * 500 reports that the server check failed.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1://得到队伍信息

                    teamList = queryTeams();
                    // With no rows the list frame is hidden and the empty-state layout holding the
                    // create button is shown instead.
                    if (teamList.size() == 0) {
                        listFrameLayout.setVisibility(View.GONE);
                        teamLL.setVisibility(View.VISIBLE);
                    } else {
                        listFrameLayout.setVisibility(View.VISIBLE);
                        teamLL.setVisibility(View.GONE);
                        teamAdapter.notifyDataSetChanged();
                    }
                    // Avatars are fetched only when a connection exists; otherwise the list keeps
                    // whatever images were cached before.
                    if(HttpUtil.isNetWork(TeamListActivity.this)){
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // Reads the two groups in the same order queryTeams uses but
                                // without header rows, so every entry has a TeamId for the avatar
                                // lookup.
                                List<Team> teams = new ArrayList<Team>();
                                try {
                                    teams.addAll(DataHelper.get(getApplicationContext()).getTeamDao().queryBuilder().where().eq("CreatorId", DataHelper.get(getApplicationContext()).getAccount().getAccountId()).query());
                                    teams.addAll(DataHelper.get(getApplicationContext()).getTeamDao().queryBuilder().where().ne("CreatorId", DataHelper.get(getApplicationContext()).getAccount().getAccountId()).and().eq("AboutMe", DataHelper.get(getApplicationContext()).getAccount().getAccountId() + "").query());
                                } catch (SQLException e) {
                                    e.printStackTrace();
                                }
                                for (int j = 0; j < teams.size(); j++) {

                                    Bitmap bitmap = AvatarUtil.getTeamBitmap(TeamListActivity.this, "" + teams.get(j).TeamId);
                                    if (bitmap != null) {
                                        // Cached under "team" plus the TeamId, which keeps team
                                        // images apart from member images saved under the bare
                                        // member id.
                                        AvatarUtil.saveBitmap("team" + teams.get(j).TeamId, bitmap);
                                    }
                                }
                                Message message = new Message();
                                message.what = 2;
                                // Sent after every avatar has been tried, so the adapter redraws
                                // once with all newly cached images.
                                handler.sendMessage(message);
                            }
                        }).start();
                    }

                    break;
                case 2:
                    teamAdapter.notifyDataSetChanged();

                    break;
                case 500:
                    Toast.makeText(TeamListActivity.this, getResources().getString(R.string.String_network), Toast.LENGTH_SHORT).show();
                    break;
            }

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i("TeamList", "TeamList--onCreate");
        super.onCreate(savedInstanceState);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setTitle(getResources().getString(R.string.Teamlist));
        teamList = new ArrayList<Team>();
        setContentView(R.layout.activity_team_list);
        listFrameLayout = (FrameLayout) this.findViewById(R.id.team_list_frameLayout);
        teamListView = (ListView) this.findViewById(R.id.team_list);
        textView = (TextView) this.findViewById(R.id.team_text);
        textView.setVisibility(View.GONE);
        teamLL = (LinearLayout) this.findViewById(R.id.no_team_ll);
        newAddTeam = (Button) this.findViewById(R.id.team_new_btn);
        // Built over the teamList object itself; later loads change this object's contents instead
        // of swapping it.
        teamAdapter = new TeamListAdapter(getApplicationContext(), teamList, 0);
        teamListView.setAdapter(teamAdapter);
        teamListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                if (teamList.get(arg2).TeamId == null) return; //分组标题
                // The detail screen receives the integer TeamId under "teamId"; no result handler
                // is defined, but returning here runs onStart again, which reloads the list.
                Intent intent = new Intent(TeamListActivity.this, TeamDetailActivity.class);
                intent.putExtra("teamId", teamList.get(arg2).TeamId);
                startActivityForResult(intent, FLAG_DETAIL_TEAM);
            }
        });
        newAddTeam.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // HttpUtil.isNetWorkService is called off the main thread; when it returns false
                // the handler shows the network toast through message 500, otherwise the create
                // screen opens with FLAG_CREATE_TEAM.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (HttpUtil.isNetWorkService()) {
                            Intent newTeanmIntent = new Intent(TeamListActivity.this, TeamNewCreateActivity.class);
                            startActivityForResult(newTeanmIntent, FLAG_CREATE_TEAM);
                        } else {
                            Message message = new Message();
                            message.what = 500;
                            handler.sendMessage(message);
                        }
                    }
                }).start();
            }
        });
    }

    @Override
    protected void onStart() {
        Log.i("TeamList", "TeamList--onStart");
        TaskCreateTeamListActivity.temporaryId = 0;
        // Shows the locally stored teams immediately, before any server round trip.
        teamList = queryTeams();
        if (teamList.size() == 0) {
            listFrameLayout.setVisibility(View.GONE);
            teamLL.setVisibility(View.VISIBLE);
        } else {
            listFrameLayout.setVisibility(View.VISIBLE);
            teamLL.setVisibility(View.GONE);
        }
        // Message 2 only redraws the adapter over the rows loaded just above.
        Message message = new Message();
        message.what = 2;
        this.handler.sendMessage(message);
        if (HttpUtil.isNetWork(this.getApplicationContext())) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    List<Integer> teamIds = new ArrayList<Integer>();
                    List<Team> teams = new ArrayList<Team>();
                    List<Team> myCreateTeams = new ArrayList<Team>();
                    List<Team> myJoinTeams = new ArrayList<Team>();
                    // A null result leaves the local table untouched and still ends in message 1,
                    // so the local rows are shown again.
                    teams = HttpUtil.getTeam(TeamListActivity.this);
                    if(teams!=null){
                        try {
                            // Every stored team row is deleted before the server list is written
                            // back, so teams the server no longer returns disappear locally.
                            DataHelper.get(getApplicationContext()).getTeamDao().delete(DataHelper.get(getApplicationContext()).getTeamDao().queryBuilder().query());
                        } catch (SQLException e1) {
                            e1.printStackTrace();
                        }
                        // Splits the server list so teams whose CreatorId equals the account id
                        // come first and all others follow, each group keeping server order.
                        // Example: server order [B (other), A (mine), C (other)] becomes [A, B,
                        // C].
                        for (int i = 0; i < teams.size(); i++) {
                            if (teams.get(i).CreatorId == DataHelper.get(getApplicationContext()).getAccount().getAccountId()) {
                                myCreateTeams.add(teams.get(i));
                            } else {
                                myJoinTeams.add(teams.get(i));
                            }
                        }
                        teams.clear();
                        teams.addAll(myCreateTeams);
                        teams.addAll(myJoinTeams);
                        for (int i = 0; i < teams.size(); i++) {
                            try {
                                // Because the table was just emptied, queryForId finds a row only
                                // when the same TeamId occurred earlier in this list or the delete
                                // failed; then the row is updated instead of created.
                                Team team = DataHelper.get(getApplicationContext()).getTeamDao().queryForId(teams.get(i).TeamId);
                                if (team != null) {
                                    // AboutMe is set to the account id as a string in both
                                    // branches; queryTeams and the avatar pass select joined teams
                                    // by this value, so a row written without it would not be
                                    // listed.
                                    teams.get(i).AboutMe = DataHelper.get(getApplicationContext()).getAccount().getAccountId() + "";
                                    DataHelper.get(getApplicationContext()).getTeamDao().update(teams.get(i));
                                } else {
                                    teams.get(i).AboutMe = DataHelper.get(getApplicationContext()).getAccount().getAccountId() + "";
                                    DataHelper.get(getApplicationContext()).getTeamDao().create(teams.get(i));
                                }
                            } catch (SQLException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    // Posted whether or not the download succeeded, so the handler always reloads
                    // from the database after this thread ends.
                    Message msg = new Message();
                    msg.what = 1;
                    handler.sendMessage(msg);
                }
            }).start();
        } else {
            // Without a connection the handler still reloads local rows, and it skips the avatar
            // pass because it checks the connection again.
            Message msg = new Message();
            msg.what = 1;
            handler.sendMessage(msg);
        }

        super.onStart();
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.team, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // The action bar's up arrow, enabled in onCreate, simply closes this screen.
            case android.R.id.home:
                finish();
                break;
            case R.id.action_team_add:
                // A local connectivity check runs on the main thread first; the server
                // reachability check then runs on a worker, which either opens TeamAddActivity or
                // posts message 500.
                if (HttpUtil.isNetWork(this.getApplicationContext())) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            if (HttpUtil.isNetWorkService()) {
                                Intent addTeanmIntent = new Intent(TeamListActivity.this, TeamAddActivity.class);
                                startActivityForResult(addTeanmIntent, FLAG_CREATE_TEAM);
                            } else {
                                Message message = new Message();
                                message.what = 500;
                                handler.sendMessage(message);
                            }
                        }
                    }).start();

                } else {
                    Toast.makeText(this.getApplicationContext(), getResources().getString(R.string.String_network), Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                break;
        }
        // Every item, handled or not, is reported as consumed.
        return true;
    }


    /**
     * Rebuilds teamList as a header row followed by the account's own teams, then a second header
     * row followed by teams created by others whose AboutMe equals the account id. A header is
     * added only when its group is non-empty. Headers have only TeamName set and a null TeamId,
     * which the click listener skips. Example: 2 own teams and 1 joined team give 5 rows.
     */
    private List<Team> queryTeams() {

        this.teamList.clear();
        try {
            Team team = new Team();
            team.TeamName = ("WaNgPeNgChEnGtEaM1");
            List<Team> teams = new ArrayList<Team>();
            List<Team> teams2 = new ArrayList<Team>();
            teams.addAll(DataHelper.get(this.getApplicationContext()).getTeamDao().queryBuilder().where().eq("CreatorId", DataHelper.get(this.getApplicationContext()).getAccount().getAccountId()).query());
            if (teams.size() > 0) {
                teamList.add(team);
                teamList.addAll(teams);
            }
            teams2.addAll(DataHelper.get(this.getApplicationContext()).getTeamDao().queryBuilder().where().ne("CreatorId", DataHelper.get(this.getApplicationContext()).getAccount().getAccountId()).and().eq("AboutMe", DataHelper.get(this.getApplicationContext()).getAccount().getAccountId() + "").query());
            if (teams2.size() > 0) {
                Team team2 = new Team();
                team2.TeamName = "WaNgPeNgChEnGtEaM2";
                teamList.add(team2);
                teamList.addAll(teams2);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return teamList;
    }
}

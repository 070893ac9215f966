/*
 * Lists the members of one team, sorted by an index letter taken from their names, and lets the
 * team's creator add members while the team is unexpired and below its size limit. The team itself
 * is loaded once in onCreate from the "teamId" intent extra. Each onStart clears the shown list
 * and starts a worker that reads the team's members from the local database, tags each with an
 * index letter, sorts them and posts the list as message 1. The handler shows that list through a
 * new adapter. With a connection it also starts a second worker that caches each member's avatar
 * and posts message 2 to redraw.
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.rensaza.taskplus.DataHelper;
import com.rensaza.taskplus.R;
import com.rensaza.taskplus.adapter.TeamMemberAdapter;
import com.rensaza.taskplus.model.Team;
import com.rensaza.taskplus.model.TeamMember;
import com.rensaza.taskplus.util.AvatarUtil;
import com.rensaza.taskplus.util.CharacterParser;
import com.rensaza.taskplus.util.HttpUtil;
import com.rensaza.taskplus.util.PinyinComparatorTeamMember;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class TeamMembersActivity extends Activity {

    /**
     * Request code for the contact screen opened from a row; no result handler is defined, and
     * returning here runs onStart again, which reloads the members.
     */
    public static final int REQUEST_DETAIL = 1;
    /**
     * Loaded once in onCreate; the creator check, the expiry check and the size limit all read
     * this object.
     */
    Team team;
    LinearLayout noMemberLL;
    ListView teamMembersLV;
    public CharacterParser characterParser;
    public PinyinComparatorTeamMember pinyinComparator;
    /**
     * Replaced rather than mutated when message 1 arrives, which is why the adapter is rebuilt
     * there.
     */
    List<TeamMember> TeamMembers = new ArrayList<TeamMember>();
    TeamMemberAdapter memberAdapter;
    int p2 = 1;
    int s2 = 20;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActionBar().setTitle(getResources().getString(R.string.TeamMember));
        getActionBar().setDisplayHomeAsUpEnabled(true);
        this.setContentView(R.layout.activity_teammembers);
        try {
            // The id comes from the int extra "teamId", defaulting to 0 when absent; a
            // SQLException leaves team null.
            team = DataHelper.get(getApplicationContext()).getTeamDao().queryForId(getIntent().getIntExtra("teamId", 0));
        } catch (SQLException e) {
            e.printStackTrace();
        }
        noMemberLL = (LinearLayout) this.findViewById(R.id.team_detail_member_ll);
        teamMembersLV = (ListView) this.findViewById(R.id.team_detail_listview);
        memberAdapter = new TeamMemberAdapter(getApplicationContext(), TeamMembers);
        teamMembersLV.setAdapter(memberAdapter);
        teamMembersLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                // arg2 是所选项在列表中的位置（用于获取 TeamMembers 集合内对象）
                Intent intent = new Intent(TeamMembersActivity.this, NewContactActivity.class);
                // The member id and team id are passed as strings, while CreatorId is added only
                // when the signed-in account created the team, so its presence marks the viewer as
                // the creator.
                intent.putExtra("Id", TeamMembers.get(arg2).MemberId + "");
                intent.putExtra("teamId", team.TeamId + "");
                if (team.CreatorId == DataHelper.get(getApplicationContext()).getAccount().getAccountId()) {
                    intent.putExtra("CreatorId", team.CreatorId);
                }
                //启动intent
                TeamMembersActivity.this.startActivityForResult(intent, REQUEST_DETAIL);
            }
        });

    }

    @Override
    protected void onStart() {
        // Runs on every return to this screen, so members added elsewhere appear without a result
        // callback.
        queryTeamMenbers();
        super.onStart();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        if (team.CreatorId == DataHelper.get(getApplicationContext()).getAccount().getAccountId()) {
            // Only the team's creator gets the add-member action.
            getMenuInflater().inflate(R.menu.team_addmember, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.action_team_add_member:
                // Adding is allowed when the team has no expiry date or the expiry has not passed;
                // an expiry equal to the current millisecond still passes, since only a strictly
                // earlier time blocks.
                if (team.ExpireDate == null || !(team.ExpireDate.getTime() < new Date().getTime())) {
                    // Compares against the rows currently loaded; with MaxMembers 5 and 5 members
                    // shown, the limit toast appears instead of the add screen.
                    if (TeamMembers.size() >= team.MaxMembers) {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.TeamDetail_addmembermax), Toast.LENGTH_SHORT).show();
                    } else {
                        Intent addMemberIntent = new Intent(this, TeamContactCreateActivity.class);
                        addMemberIntent.putExtra("teamId", team.TeamId);
                        // Started without a request code; onStart reloads the list when the user
                        // comes back.
                        startActivity(addMemberIntent);
                    }
                } else {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.TeamDetail_teamtimemaxadd), Toast.LENGTH_SHORT).show();
                }
                break;
        }

        // Returning false for every item, home included, tells the framework the selection was not
        // consumed.
        return false;
    }


    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // msg.obj is the worker's own sorted list; from here on it is the list shown.
                    TeamMembers = (List<TeamMember>) msg.obj;
                    if (HttpUtil.isNetWork(TeamMembersActivity.this)) {
                        // The avatar pass reads a copy: onStart may clear the shown list meanwhile.
                        final List<TeamMember> members = new ArrayList<TeamMember>(TeamMembers);
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                for (int j = 0; j < members.size(); j++) {
                                    Log.i("teamDetail", j + "-------------");
                                    Bitmap bitmap = AvatarUtil.getBitmap(TeamMembersActivity.this, "" + members.get(j).MemberId);
                                    if (bitmap != null) {
                                        AvatarUtil.saveBitmap("" + members.get(j).MemberId, bitmap);
                                    }
                                }
                                Message message = new Message();
                                message.what = 2;
                                handler.sendMessage(message);
                            }
                        }).start();
                    }
                    if (TeamMembers.size() > 0) {
                        teamMembersLV.setVisibility(View.VISIBLE);
                        noMemberLL.setVisibility(View.GONE);
                    } else {
                        teamMembersLV.setVisibility(View.GONE);
                        noMemberLL.setVisibility(View.VISIBLE);
                    }
                    // A fresh adapter is needed because TeamMembers now refers to a different list
                    // from the one the old adapter holds.
                    memberAdapter = new TeamMemberAdapter(getApplicationContext(), TeamMembers);
                    teamMembersLV.setAdapter(memberAdapter);
                    memberAdapter.refresh();
                    break;
                case 2:
                    // Called again once every avatar has been tried, on the adapter built for
                    // message 1.
                    memberAdapter.refresh();
                    break;
            }
        }
    };

    private void queryTeamMenbers() {
        // Cleared on the main thread before the worker thread reads the members, so the list is
        // empty until message 1 brings the worker's own list.
        TeamMembers.clear();
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<TeamMember> list = new ArrayList<TeamMember>();
                List<TeamMember> localMenbers = new ArrayList<TeamMember>();
                try {
                    list.addAll(DataHelper.get(getApplicationContext()).getTeamMemberDao().queryBuilder().where().eq("TeamId", getIntent().getIntExtra("teamId", 0)).query());
                    // The parser and comparator fields are assigned on this worker thread on every
                    // load.
                    characterParser = CharacterParser.getInstance();
                    pinyinComparator = new PinyinComparatorTeamMember();
                    for (int i = 0; i < list.size(); i++) {
                        String pinyin = list.get(i).FullName;
                        // The index letter is the first character of what getSelling returns for
                        // FullName, upper-cased; a letter A–Z is kept and anything else becomes
                        // "#". Example: a result starting with "li" gives "L", one starting with
                        // "3" gives "#". An empty result makes substring(0, 1) throw, which the
                        // SQLException handler does not catch.
                        String sortString = characterParser.getSelling(pinyin).substring(0, 1).toUpperCase();
                        if (sortString.matches("[A-Z]")) {
                            list.get(i).flag = sortString.toUpperCase();
                        } else {
                            list.get(i).flag = "#";
                        }
                    }
                    // Sorting runs only after every member has its flag, since the comparator is
                    // given the tagged members.
                    Collections.sort(list, pinyinComparator);
                    Message message = new Message();
                    message.what = 1;
                    message.obj = list;
                    handler.sendMessage(message);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }).start();

    }
}

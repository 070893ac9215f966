/*
 * Shows the signed-in user's abandoned tasks (executor is the current account, status
 * TASK_ABANDON), first from the local database and then from the server on a background thread.
 * All list changes go through the static handler on the UI thread. A what-1 message swaps in a new
 * list, re-applies any search keyword, switches between the list and the empty layout, and
 * refreshes the adapter. A what-200 message removes one row. The search box filters locally by a
 * LIKE match on Body, and clearing it reloads the full local list. The tasks field is the shared
 * state that the adapter refresh, the item click and the search all read.
 */
package com.rensaza.taskplus.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.j256.ormlite.stmt.SelectArg;
import com.rensaza.taskplus.DataHelper;
import com.rensaza.taskplus.R;
import com.rensaza.taskplus.adapter.TaskReceivedAdapter;
import com.rensaza.taskplus.model.Task;
import com.rensaza.taskplus.util.HttpUtil;
import com.rensaza.taskplus.view.XListView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * 已放弃
 * @ClassName: HavegiveActivity
 */
public class HavegiveActivity extends Activity {

    /**
     * Request code passed with the TaskProcessActivity launch from a list item click.
     */
    public static final int REQUEST_DETAIL = 11;

    /**
     * Static; onCreate resets it, so each visit starts at the first page. It is
     * incremented on every what == 1 message, including local reloads, not only after server
     * loads.
     */
    static int page = 0;
    /**
     * Page size sent with every server request made by loadTasks.
     */
    static int pageSize = 20;
    /**
     * Public and static so other code can send to this screen; this placeholder has no message
     * logic, and onCreate replaces it before loadTasks sends anything.
     */
    public static Handler handler = new Handler() {
    };

    LinearLayout GoHome; //返回按钮所在布局
    XListView listView;
    TaskReceivedAdapter adapter;
    LinearLayout noTaskLayout;  //没有任务显示布局
    EditText searchView;
    ImageView searchdel; //搜索框后的删除键

    /**
     * Current rows in display order. Fresh queries and server lists reassign this reference rather
     * than mutate the old list, so the adapter only sees a new list through refresh.
     */
    private List<Task> tasks = new ArrayList<Task>();
    /**
     * 页面创建
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inbox);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setTitle("已放弃");
        getActionBar().hide();

        //定义一个消息机制,对listview的数据进行操作
        handler = new Handler() {
            // what 1 means tasks was replaced (or obj holds the list that replaces it) and the views
            // must be resynced. what 200 removes the item at index arg1.
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1:
                        // Messages from the search box and the delete button carry no obj, because
                        // they assign tasks before sending.
                        if (msg.obj != null) {
                            tasks = (List<Task>) msg.obj;
                        }
                        //数据改变：判断当前tasks数组内存是否有数据，没数据两个布局互为隐藏
                        if(tasks.size()>0) {
                            listView.setVisibility(View.VISIBLE);
                            noTaskLayout.setVisibility(View.GONE);
                        }
                        else{
                            listView.setVisibility(View.GONE);
                            noTaskLayout.setVisibility(View.VISIBLE);
                        }
                        //如果搜索框不为空，搜索框发生变化
                        if (searchView.getText().toString().length()>0){
                            // Replaces the list just loaded with the keyword matches.
                            tasks.clear();
                            searchBtnTaskAll(searchView.getText().toString());
                        }
                        adapter.refresh(tasks); //新增加了数据，重新刷新
                        page++;
                        break;
                    case 200: //从列表中移除arg1位置的item
                        // arg1 must be a valid index into the current tasks list, otherwise remove
                        // throws IndexOutOfBoundsException.
                        tasks.remove(msg.arg1);
                        if(tasks.size()>0) {
                            listView.setVisibility(View.VISIBLE);
                            noTaskLayout.setVisibility(View.GONE);
                        }
                        else{
                            listView.setVisibility(View.GONE);
                            noTaskLayout.setVisibility(View.VISIBLE);
                        }
                        //如果搜索框不为空，搜索框发生变化
                        if (searchView.getText().toString().length()>0){
                            // With a keyword present the list is rebuilt from the database search,
                            // so a removed row comes back if its database row still matches.
                            tasks.clear();
                            searchBtnTaskAll(searchView.getText().toString());
                        }
                        adapter.refresh(tasks);
                        break;
                }
            }
        };
        //搜索框删除键定义
        searchdel=(ImageView)findViewById(R.id.inbox_del);
        // Hidden until the search box holds text; the text watcher shows it.
        searchdel.setVisibility(View.INVISIBLE);
        searchdel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Setting empty text also runs the text watcher's empty branch, which reloads and
                // sends its own what-1 message, so one tap advances page by two.
                searchView.setText(""); //搜索框置空
                searchView.setHint(getResources().getString(R.string.Teamlist_sousuo)); //提示语为搜索语
                try {
                    // Sorts by StatusTime descending (false in the ORMLite orderBy), unlike the
                    // unsorted initial query in onCreate.
                    tasks = DataHelper.get(HavegiveActivity.this).getTaskDao().queryBuilder().orderBy("StatusTime", false).where().
                            eq("ExecutorId", DataHelper.get(HavegiveActivity.this).getAccount().getAccountId()).and().eq("StatusCode", Task.TASK_ABANDON).query();
                    //数据改变了，重新刷新
                    Message message = new Message();
                    message.what = 1;
                    // Sent through the handler so view switching and the adapter refresh happen in
                    // one place; obj is null, so the handler keeps the tasks just assigned.
                    handler.sendMessage(message);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                // Uses GONE here, while the watcher's empty branch uses INVISIBLE; both hide the
                // icon.
                searchdel.setVisibility(View.GONE);
            }
        });
        //返回按钮设置
        GoHome=(LinearLayout)findViewById(R.id.inbox_home);
        GoHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                finish();
            }
        });
        //搜索文本框内容更改监听器
        searchView=(EditText)findViewById(R.id.inbox_search);
        searchView.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before,int count) {
                //搜索框不为空，搜索框发生变化
                if (searchView.getText().toString().length()>0){
                    // Cleared first because searchBtnTaskAll appends. Without this, matches would
                    // pile up across keystrokes: typing two letters would show both result sets.
                    tasks.clear();
                    searchBtnTaskAll(searchView.getText().toString());
                    // Updates the views directly instead of sending a message, so keyword searches
                    // do not increment page.
                    if(tasks.size()>0) {
                        listView.setVisibility(View.VISIBLE);
                        noTaskLayout.setVisibility(View.GONE);
                    }
                    else{
                        listView.setVisibility(View.GONE);
                        noTaskLayout.setVisibility(View.VISIBLE);
                    }
                    //数据改变，重新刷新
                    adapter.refresh(tasks);
                    searchdel.setVisibility(View.VISIBLE);
                }
                else{
                    try {
                        // Empty text restores the full abandoned list for this account, newest
                        // first.
                        tasks = DataHelper.get(HavegiveActivity.this).getTaskDao().queryBuilder().orderBy("StatusTime", false).where().
                                eq("ExecutorId", DataHelper.get(HavegiveActivity.this).getAccount().getAccountId()).and().eq("StatusCode", Task.TASK_ABANDON).query();
                        //数据改变了，重新刷新
                        Message message = new Message();
                        message.what = 1;
                        handler.sendMessage(message);
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                    searchdel.setVisibility(View.INVISIBLE);
                }
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,int after) {  }
            @Override
            public void afterTextChanged(Editable s) {  }
        });
        //初始化空内容界面
        noTaskLayout = (LinearLayout)findViewById(R.id.inbox_no_task_ll);
        //从数据库内查找当前用户的已放弃任务，复值给tasks
        try {
            // The executor and status filters match the search and reload queries, but no ordering
            // is set here. If the query throws, tasks stays the empty list it was created with.
            tasks = DataHelper.get(this).getTaskDao().queryBuilder().where().
                    eq("ExecutorId", DataHelper.get(this).getAccount().getAccountId()).and().eq("StatusCode", Task.TASK_ABANDON).query();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        //初始化listview当前布局
        listView = (XListView)findViewById(R.id.inbox_task_list);
        // Pull-to-load and pull-to-refresh are switched off; the only server load is the single
        // loadTasks call in onCreate.
        listView.setPullLoadEnable(false);
        listView.setPullRefreshEnable(false);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent,View view, int position, long id) {
                Intent intent = new Intent(HavegiveActivity.this, TaskProcessActivity.class);
                // Subtracts one from the clicked position before indexing tasks, so position 1
                // opens tasks.get(0). The RowId is sent as a string extra.
                String id1 = ""+tasks.get(position - 1).RowId;
                if (!id1.equals(""))
                {
                    intent.putExtra("RowId", id1);
                    startActivityForResult(intent, REQUEST_DETAIL);
                }
            }
        });
        //初始化listview的adapter
        adapter = new TaskReceivedAdapter(getApplicationContext(), tasks, 3);
        //listview当前布局位置确定
        if(tasks.size()>0) {
            listView.setVisibility(View.VISIBLE);
            noTaskLayout.setVisibility(View.GONE);
        }
        else{
            listView.setVisibility(View.GONE);
            noTaskLayout.setVisibility(View.VISIBLE);
        }
        listView.setAdapter(adapter);

        //检索当前已放弃数据
        page = 0;
        // Started after the views and adapter exist, because the what-1 case uses listView,
        // noTaskLayout, searchView and adapter. page was reset just above, so the request asks for
        // page 0.
        loadTasks();
        listView.setXListViewListener(new XListView.IXListViewListener() {
            @Override
            public void onRefresh() {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                    }}, 500);
            }

            @Override
            public void onLoadMore() {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                    }}, 500);
            }
        });
    }
    /**
     * 创建选项菜单
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }
    /**
     * 选项菜单事件处理
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case android.R.id.home:
                finish();
                break;
        }
        // Returns false even after finishing on the home item.
        return false;
    }
    /**
     * 从后台服务器当前用户的检索已放弃任务，并更新页面
     */
    void loadTasks() {
        // Network and database work run off the UI thread; results reach the views only through
        // the handler message.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // page is read when the thread runs, not when loadTasks is called. A null result
                // leaves the local list on screen and sends nothing.
                List<Task> tmp = HttpUtil.getStatus(HavegiveActivity.this,0,0,Task.TASK_ABANDON,page, pageSize);
                if (tmp != null) { //获取任务成功
                    //任务处理
                    for (int i = 0; i < tmp.size(); i++) {
                        //协作者处理，参与者个数赋值
                        if (tmp.get(i).Actors != null) {
                            // Counts come from the server lists. For example, a task with 3 actors
                            // gets ActorsNumber 3 even if some of them are already stored.
                            tmp.get(i).ActorsNumber = tmp.get(i).Actors.size();
                            //如果本地数据库没有这个参与者，新建并加入数据库
                            for (int j = 0; j < tmp.get(i).Actors.size(); j++) {
                                try {
                                    // Each actor is tagged with its task's TaskId before the
                                    // lookup, because the existence check keys on TaskId plus
                                    // ActorId. A matching row is skipped, not updated.
                                    tmp.get(i).Actors.get(j).TaskId = tmp.get(i).TaskId;
                                    if (DataHelper.get(getApplicationContext()).getActorDao().queryBuilder().where().eq("TaskId", tmp.get(i).Actors.get(j).TaskId).
                                            and().eq("ActorId", tmp.get(i).Actors.get(j).ActorId).queryForFirst() == null) {
                                        DataHelper.get(getApplicationContext()).getActorDao().create(tmp.get(i).Actors.get(j));
                                    }
                                } catch (SQLException e) {
                                    // A failed actor write is logged and the loop moves on to the
                                    // next actor.
                                    e.printStackTrace();
                                }
                            }
                        }
                        //附件处理，附件个数赋值
                        if (tmp.get(i).Attachments != null) {
                            tmp.get(i).AttachmentNumber = tmp.get(i).Attachments.size();
                            //如果本地数据库没有这个附件，新建，否则，更新
                            for (int j = 0; j < tmp.get(i).Attachments.size(); j++) {
                                try {
                                    // Attachments key on AdditionId alone: an unknown id is
                                    // created, and a known one is overwritten with the server
                                    // copy.
                                    if (DataHelper.get(getApplicationContext()).getAttachmentDao().queryBuilder().where().eq("AdditionId",
                                            tmp.get(i).Attachments.get(j).AdditionId).queryForFirst() == null) {
                                        DataHelper.get(getApplicationContext()).getAttachmentDao().create(tmp.get(i).Attachments.get(j));
                                    } else
                                        DataHelper.get(getApplicationContext()).getAttachmentDao().update(tmp.get(i).Attachments.get(j));
                                } catch (SQLException exception) {
                                    exception.printStackTrace();
                                }
                            }
                        }
                    }
                    //数据改变了，重新刷新
                    Message msg = new Message();
                    msg.what = 1;
                    // The handler swaps this list into the tasks field on the UI thread.
                    msg.obj = tmp;
                    handler.sendMessage(msg);
                }
            }
        }).start();
    }

    /**
     * 从数据库搜索当前关键词的已放弃
     */
    private void searchBtnTaskAll(String str) {
        try {
            // An empty keyword adds nothing, which leaves tasks empty after the callers' clear.
            if (!str.equals("")) {
                // The pattern is bound through SelectArg as a query parameter. For keyword abc it
                // is %abc%, which matches any Body containing abc, newest StatusTime first.
                tasks.addAll(DataHelper.get(getApplicationContext()).getTaskDao().queryBuilder().orderBy("StatusTime", false).where().like("Body", new SelectArg("%" + str + "%")).and()
                        .eq("ExecutorId"
                                , DataHelper.get(getApplicationContext()).getAccount().getAccountId()).and().eq("StatusCode", Task.TASK_ABANDON).query());
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

}

/*
 * Lets the user type a query, fetches matching tasks from the server one page at a time on a
 * background thread, saves each returned task with its actors and attachments to the local
 * database, and shows them in a pull-up-to-load-more list. The worker thread does not touch views.
 * It posts a message to the static handler, whose main-thread code replaces or extends the cached
 * task list, advances the page counter and re-enables searching. The page counter, the task list
 * and the isget flag are shared between the editor callback, the list callbacks and the handler.
 * Tapping a result opens the task screen with its TaskId, or with its RowId when TaskId is zero.
 */
package com.rensaza.taskplus.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.rensaza.taskplus.DataHelper;
import com.rensaza.taskplus.R;
import com.rensaza.taskplus.adapter.TaskReceivedAdapter;
import com.rensaza.taskplus.model.Task;
import com.rensaza.taskplus.util.HttpUtil;
import com.rensaza.taskplus.view.XListView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class TaskHttpSearchActivity extends Activity {
    public static final String TAG = "TaskHttpSearchActivity";
    public static final int REQUEST_CREATE = 10;
    /**
     * Request code passed with each launch of the task screen; onActivityResult only forwards to
     * the superclass.
     */
    public static final int REQUEST_DETAIL = 11;

    TaskReceivedAdapter adapter;// 搜索结果 适配器
    XListView listView; // 搜索结果 列表
    EditText searchView;// 编辑框，用以搜索
    /**
     * The adapter reads this list directly, so the list view changes by clearing or appending here
     * and then calling adapter.refresh(). The same list object is kept for the activity's life.
     */
    private List<Task> tasks = new ArrayList<Task>();// 缓存搜索得到的任务
    int isAllTask = 0;
    /**
     * Page index sent with the next request. It is reset to 0 for a new query or a clear and
     * incremented once per result message, so after a search returns page 0 the next load-more
     * asks for page 1.
     */
    int page = 0;// 当前页数
    int pageSize = 20;// 每次请求的任务数量
    /**
     * Index into tasks of the last tapped row, kept static so LoadTask can read it.
     */
    public static int position = 0;// 任务处理的位置
    /**
     * False while a new search is in flight, so further Enter presses are ignored. It is set back
     * to true only when a result message (what 1) is handled. Being static, it outlives the
     * activity instance.
     */
    static boolean isget = true; // 标记是否可以触发
    String searchText;// 编辑框获取到的搜索数值
    ProgressBar searchProgressBar;
    TextView searchTextView;
    LinearLayout search;
    ImageView searchImageView, searchdel;
    LinearLayout taskView; // view for no task
    TextView taskText; // text for no task
    LinearLayout searchGoHome;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setTitle(getResources().getString(R.string.TaskHttpSearch));
        getActionBar().hide();
        // Replaces the static handler so that messages from the search thread are handled on the
        // main thread, which is the thread running onCreate. what 1 carries a result list, with
        // arg1 0 for a new query or 1 for load-more. what 2 reports an empty load-more. 200 sets
        // the status of the task at index arg1 to arg2, and 201 removes the task at index arg1.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1:// 搜索或加载更多得到结果后进行刷新
                        // Counted even when the page is empty.
                        page++;// 页数++
                        List<Task> tasks1 = (List<Task>) msg.obj;
                        // arg1 0 means a new query, so earlier results are dropped before the new
                        // page is added; 1 appends.
                        if (msg.arg1 == 0) {// 如果是新获取的，则先清空原缓存
                            tasks.clear();
                        }
                        tasks.addAll(tasks1);// 将获取到的数据放入列表中
                        // Switches between the results state (delete button shown) and the empty
                        // state (hint image and no-task view shown).
                        if (tasks.size() > 0) {
                            taskView.setVisibility(View.GONE);
                            searchdel.setVisibility(View.VISIBLE);
                            searchTextView.setText(getResources().getString(R.string.TaskHttpSearch_text));
                            searchImageView.setVisibility(View.GONE);
                        } else {
                            searchTextView.setText(getResources().getString(R.string.TaskHttpSearch_notask));
                            searchImageView.setVisibility(View.VISIBLE);
                            taskView.setVisibility(View.VISIBLE);
                            searchdel.setVisibility(View.GONE);
                        }
                        searchProgressBar.setVisibility(View.GONE);
                        // Load-more keeps the adapter over the same list, and with it the scroll
                        // position; a new query starts a new one at the top.
                        if (msg.arg1 == 0) {
                            adapter = new TaskReceivedAdapter(TaskHttpSearchActivity.this, tasks, 5);
                        }
                        // 判断任务总数
                        if (tasks.size() <= 0) {
                            taskView.setVisibility(View.VISIBLE);
                        } else {
                            taskView.setVisibility(View.GONE);
                        }
                        // A new query needs its new adapter attached; for load-more the existing
                        // adapter only has to redraw the longer list.
                        if (msg.arg1 == 0) {
                            listView.setAdapter(adapter);// 初始化Adapter
                        } else {
                            adapter.refresh();
                        }
                        listView.stopLoadMore();
                        // Re-enables the editor's search action. Load-more never clears the flag.
                        isget = true;
                        break;
                    case 2: // 已经没有更早的任务
                        // Only load-more produces this code; page, the list and isget are left as
                        // they are.
                        listView.stopLoadMore();
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.TaskHttpSearch_notasks), Toast.LENGTH_SHORT).show();
                        break;
                    case 200:
                        // The status is cast to a byte, so arg2 values above 127 wrap; for
                        // example, 200 becomes -56.
                        tasks.get(msg.arg1).StatusCode = (byte) msg.arg2;
                        adapter.refresh();
                        break;
                    case 201:
                        // Removes by index, so arg1 must be a valid index into tasks, as with code
                        // 200.
                        tasks.remove(msg.arg1);
                        adapter.refresh();
                        break;
                }
            }
        };
        setContentView(R.layout.fragment_task_search);
        listView = (XListView) findViewById(R.id.task_list);
        // Only pull-up load-more is active. Pull-down refresh is disabled, and its callback below
        // does nothing.
        listView.setPullLoadEnable(true);
        listView.setPullRefreshEnable(false);
        // 上拉加载更多
        listView.setXListViewListener(new XListView.IXListViewListener() {
            @Override
            public void onRefresh() {
                // 结束刷新
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        return;
                    }
                }, 500);
            }

            @Override
            public void onLoadMore() {
                // 加载更多
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        getSearchTask(1);
                    }
                }, 500);
            }
        });
        searchView = (EditText) findViewById(R.id.task_search);
        searchGoHome = (LinearLayout) findViewById(R.id.search_home);
        search = (LinearLayout) findViewById(R.id.search);
        searchProgressBar = (ProgressBar) findViewById(R.id.team_search_refresh_progress);
        searchProgressBar.setVisibility(View.GONE);
        searchImageView = (ImageView) findViewById(R.id.team_search_refresh_image);
        searchProgressBar.setVisibility(View.GONE);
        searchTextView = (TextView) findViewById(R.id.team_search_refresh_text);
        searchTextView.setText(getResources().getString(R.string.TaskHttpSearch_text));
        taskView = (LinearLayout) findViewById(R.id.task_llview);
        taskText = (TextView) findViewById(R.id.task_text);
        searchdel = (ImageView) findViewById(R.id.search_del);
        searchdel.setVisibility(View.GONE);
        search.setVisibility(View.VISIBLE);

        searchGoHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TaskHttpSearchActivity.this.finish();
            }
        });
        searchView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Fires on the keyboard's Send action or a hardware Enter key. The null check is
                // there because event can be null for IME actions.
                if (actionId == EditorInfo.IME_ACTION_SEND || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    // True is returned below even when nothing is searched, so the key is consumed
                    // while a search runs or the box is empty.
                    if (isget) {
                        if (searchView.getText().toString().length() > 0) {
                            searchImageView.setVisibility(View.GONE);
                            searchProgressBar.setVisibility(View.VISIBLE);
                            searchTextView.setText(getResources().getString(R.string.TaskHttpSearching));
                            // 获取搜索的数据，新的查询从第一页开始
                            page = 0;
                            getSearchTask(0);
                            // Clearing the flag after the thread starts is enough: the result
                            // message cannot be handled before this line, because the handler runs
                            // on this same main thread.
                            isget = false;
                        } else {
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.TaskHttpSearch_text), Toast.LENGTH_SHORT).show();
                        }
                    }
                    return true;
                }
                return false;
            }
        });

        searchdel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clears the results locally without any request. The adapter attached in onStart
                // or by the last search redraws the now-empty list.
                page = 0;// 清空分页
                searchView.setText("");
                tasks.clear();
                adapter.refresh();
                searchdel.setVisibility(View.GONE);
                searchTextView.setText(getResources().getString(R.string.TaskHttpSearch_text));
                searchImageView.setVisibility(View.GONE);
                taskView.setVisibility(View.VISIBLE);
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int positions, long l) {
                // Row positions are one higher than task indexes, so row 1 opens tasks.get(0). A
                // tap on row 0 gives index -1, and the exception that tasks.get(-1) throws is
                // caught below.
                position = positions - 1;
                try {
                    Intent intent = new Intent(TaskHttpSearchActivity.this, TaskProcessActivity.class);
                    // A TaskId of 0 falls back to passing RowId. Either id is sent as a string.
                    if (tasks.get(positions - 1).TaskId != 0)
                        intent.putExtra("TaskId", "" + tasks.get(positions - 1).TaskId);
                    else
                        intent.putExtra("RowId", "" + tasks.get(positions - 1).RowId);
                    startActivityForResult(intent, REQUEST_DETAIL);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
    }

    @Override
    protected void onStart() {
        // Builds a fresh adapter over the cached list on every start, so coming back from the task
        // screen shows the tasks already fetched without a new request.
        adapter = new TaskReceivedAdapter(this, tasks, 5);
        // 判断任务总数
        if (tasks.size() <= 0) {
            taskView.setVisibility(View.VISIBLE);
        } else {
            taskView.setVisibility(View.GONE);
        }
        listView.setAdapter(adapter);// 初始化Adapter
        super.onStart();
    }

    /**
     * 标题栏
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Up/home closes the screen. Other items are left unhandled by returning false.
            case android.R.id.home:
                this.finish();
                break;
            default:
                return false;
        }
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 加载更多或执行查询，当执行查询时，清空原来缓存数据
     *
     * @param loadMore 0 为新查询，1 为加载更多
     */
    private void getSearchTask(final int loadMore) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The query text is read when the thread runs. A load-more therefore uses whatever
                // is in the box at that moment, which may differ from the text of the first
                // search.
                searchText = searchView.getText().toString();
                Log.i("TaskHttpSearch", "走了一次搜索,填入的参数是，条件：" + searchText
                        + "页数" + page + "个数：" + pageSize);
                // page is read here on the worker thread. It was set to 0 before a new query and
                // advanced by the handler after each result.
                List<Task> tasksthread = HttpUtil.getSearchTasks(
                        TaskHttpSearchActivity.this, searchText, page, pageSize);
                // A failed request (null) is answered like an empty page, so the progress bar stops
                // and isget is set back.
                if (tasksthread == null) {
                    tasksthread = new ArrayList<Task>();
                }
                if (tasksthread != null) {
                    for (int i = 0; i < tasksthread.size(); i++) {
                        try {
                            // Upsert keyed on RowId: update when a local row with that RowId
                            // exists, otherwise create.
                            List<Task> task1 = DataHelper.get(getApplicationContext())
                                    .getTaskDao()
                                    .queryForEq("RowId", tasksthread.get(i).RowId);

                            if (task1 != null && !task1.isEmpty()) {
                                DataHelper.get(getApplicationContext())
                                        .getTaskDao()
                                        .update(tasksthread.get(i));
                            } else
                                DataHelper.get(getApplicationContext())
                                        .getTaskDao().create(tasksthread.get(i));
                            // The actor count is set on the in-memory task after its row has been
                            // saved. Each actor is tagged with its task's TaskId before the
                            // lookup.
                            if (tasksthread.get(i).Actors != null) {
                                tasksthread.get(i).ActorsNumber = tasksthread
                                        .get(i).Actors.size();
                                for (int j = 0; j < tasksthread.get(i).Actors
                                        .size(); j++) {
                                    try {
                                        tasksthread.get(i).Actors.get(j).TaskId = tasksthread
                                                .get(i).TaskId;
                                        // An actor is created only when no row has the same TaskId
                                        // and ActorId. Existing actors are not updated.
                                        if (DataHelper.get(
                                                getApplicationContext())
                                                .getActorDao().queryBuilder()
                                                .where()
                                                .eq("TaskId",
                                                        tasksthread.get(i).Actors
                                                                .get(j).TaskId)
                                                .and()
                                                .eq("ActorId",
                                                        tasksthread.get(i).Actors
                                                                .get(j).ActorId)
                                                .queryForFirst() == null)
                                            DataHelper
                                                    .get(getApplicationContext())
                                                    .getActorDao()
                                                    .create(tasksthread.get(i).Actors
                                                            .get(j));
                                    } catch (SQLException e) {
                                        // A failure on one actor is logged, and the loop goes on
                                        // to the next actor.
                                        e.printStackTrace();
                                    }
                                }
                            }
                            if (tasksthread.get(i).Attachments != null) {
                                tasksthread.get(i).AttachmentNumber = tasksthread
                                        .get(i).Attachments.size();
                                for (int j = 0; j < tasksthread.get(i).Attachments
                                        .size(); j++) {
                                    try {
                                        // Attachments are keyed on AdditionId alone: created when
                                        // absent, otherwise updated.
                                        if (DataHelper.get(
                                                getApplicationContext())
                                                .getAttachmentDao()
                                                .queryBuilder()
                                                .where()
                                                .eq("AdditionId",
                                                        tasksthread.get(i).Attachments
                                                                .get(j).AdditionId)
                                                .queryForFirst() == null)
                                            DataHelper
                                                    .get(getApplicationContext())
                                                    .getAttachmentDao()
                                                    .create(tasksthread.get(i).Attachments
                                                            .get(j));
                                        else
                                            DataHelper
                                                    .get(getApplicationContext())
                                                    .getAttachmentDao()
                                                    .update(tasksthread.get(i).Attachments
                                                            .get(j));
                                    } catch (SQLException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        } catch (SQLException e) {
                            // A failure saving the task row skips its actors and attachments. The
                            // task still stays in tasksthread and is shown in the list.
                            e.printStackTrace();
                        }
                    }
                    // There are three outcomes. A non-empty page goes to what 1. An empty
                    // load-more goes to what 2, which leaves the list as it is. An empty new query
                    // still goes to what 1 with an empty list, so the old results are cleared, the
                    // no-task state shows and isget is reset.
                    if (tasksthread.size() > 0) {
                        Message msg = new Message();
                        msg.what = 1;
                        msg.arg1 = loadMore;
                        msg.obj = tasksthread;
                        handler.sendMessage(msg);
                    } else if (loadMore == 1) {
                        Message msg = new Message();
                        msg.what = 2;
                        msg.arg1 = loadMore;
                        handler.sendMessage(msg);
                    } else {
                        Message msg1 = new Message();
                        msg1.what = 1;
                        msg1.arg1 = loadMore;
                        msg1.obj = tasksthread;
                        handler.sendMessage(msg1);
                    }
                }
            }
        }).start();
    }

    /**
     * Starts as an empty handler that onCreate replaces with the one handling search messages.
     * Being public and static, it can be reached without an activity instance.
     */
    public static Handler handler = new Handler() {
    };

    /**
     * Task item click
     */
    class LoadTask extends AsyncTask<String, Void, Boolean> {
        @Override
        protected Boolean doInBackground(String... params) {
            // Does no background work and always reports success, so onPostExecute always opens
            // the task screen.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                Intent intent = new Intent(TaskHttpSearchActivity.this, TaskProcessActivity.class);
                // Reads the static position set by the last item tap.
                if (tasks.get(position).TaskId != 0)
                    intent.putExtra("TaskId", "" + tasks.get(position).TaskId);
                else
                    intent.putExtra("RowId", "" + tasks.get(position).RowId);
                // The extra is added only when the intent that started this activity has no isAll
                // string.
                if (getIntent().getStringExtra("isAll") == null) {
                    intent.putExtra("TaskCompletedActivity", getResources().getString(R.string.TaskRecrivedAdapter_ok));
                }
                startActivityForResult(intent, REQUEST_DETAIL);
            }
        }
    }
}

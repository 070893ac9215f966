/*
 * Shows the signed-in account's personal tasks: those whose executor is the current account, that
 * have no team, and whose StatusCode is at most Task.TASK_COMPLETE, newest StatusTime first.
 * onCreate fills the list from the local database, and onStart and pull-to-refresh call loadTasks.
 * loadTasks fetches tasks over HTTP on a worker thread, stores their actors and attachments
 * locally, and posts the list to the static handler. The handler swaps the shared tasks list,
 * reapplies any search text and refreshes the adapter on the main thread. The search box narrows
 * the list to tasks whose Body contains the typed text.
 */
package com.rensaza.taskplus.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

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
 * 显示当前登录用户的待办事项
 * 
 */
public class InboxActivity extends Activity  {
	/**
	 * Request code passed to startActivityForResult when a task is opened in TaskProcessActivity.
	 */
	public static final int REQUEST_DETAIL = 11;
	
		
		XListView listView;
		LinearLayout GoHome;
		LinearLayout inboxLayout;
		EditText searchView;
		/** 清空按钮 */
		ImageView searchdel;
		
		TaskReceivedAdapter adapter;
		/**
		 * Shared by the handler, the listeners and the adapter; it is sometimes reassigned and
		 * sometimes cleared and refilled, so adapter.refresh must be called after either kind of
		 * change.
		 */
		private List<Task> tasks = new ArrayList<Task>();
		
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_inbox);
			getActionBar().setDisplayHomeAsUpEnabled(true);
			getActionBar().setTitle("收集箱");
			getActionBar().hide();
			// Created without a looper argument on the main thread, so messages sent here from
			// worker threads are handled on the main thread: what=1 redraws the current list,
			// what=2 replaces it with a fetched list, and what=200 starts loadTasks.
			handler = new Handler(){
				@Override
				public void handleMessage(Message msg) {
					switch (msg.what) {
					case 1:
						if(tasks.size()>0)
						{
							listView.setVisibility(View.VISIBLE);
							inboxLayout.setVisibility(View.GONE);
						}else{
							listView.setVisibility(View.GONE);
							inboxLayout.setVisibility(View.VISIBLE);
						}
						if(searchView.getText().toString().length()>0)
						{
							// searchBtnTaskAll appends to tasks without clearing it first, so the
							// matches are added to whatever list is already there.
							searchBtnTaskAll(searchView.getText().toString());	
						}
						Log.i("InboxActivity", "handler-------");
						adapter.refresh(tasks);
						break;
					case 2:
						List<Task> task=(List<Task>) msg.obj;
						if (task!=null){
							// Clearing and refilling keeps the same list object rather than
							// assigning the fetched one.
							tasks.clear();	
							tasks.addAll(task);						
							if (tasks.size() > 0) {	
								listView.setVisibility(View.VISIBLE);
								inboxLayout.setVisibility(View.GONE);
							} else {
								listView.setVisibility(View.GONE);
								inboxLayout.setVisibility(View.VISIBLE);
							}
							// A non-empty search replaces the reloaded list with its matches
							// before the adapter refreshes.
							if(searchView.getText().toString().length()>0)
							{
								tasks.clear();
								searchBtnTaskAll(searchView.getText().toString());
							}
							Log.i("InboxActivity", "handler-------");
							adapter.refresh(tasks);
						}
						break;
					case 200:
						loadTasks();
						break;
					}
				}
			};
			inboxLayout=(LinearLayout)findViewById(R.id.inbox_no_task_ll);
			inboxLayout.setVisibility(View.GONE);
			try {
				// The empty-state layout is looked up before this query, so the visibility choice
				// below can use it; a SQLException is only logged, leaving tasks as the empty list
				// set at declaration.
				tasks = DataHelper.get(InboxActivity.this).getTaskDao()
					.queryBuilder().orderBy("StatusTime", false).where()
					.eq("ExecutorId", DataHelper.get(InboxActivity.this).getAccount().getAccountId())
					.and().isNull("TeamId").and().le("StatusCode", Task.TASK_COMPLETE).query();
			} catch (SQLException e) {
				e.printStackTrace();
			}
			listView = (XListView) findViewById(R.id.inbox_task_list);
			// Only pull-to-refresh is active; pull-to-load stays off.
			listView.setPullLoadEnable(false);
			listView.setPullRefreshEnable(true);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					Intent intent = new Intent(InboxActivity.this, TaskProcessActivity.class);
					// The click position is reduced by one before indexing tasks, so position 1
					// opens tasks.get(0).
					String taskId = "" + tasks.get(position - 1).RowId;
					if (!taskId.equals("")) {
						intent.putExtra("RowId", taskId);
						startActivityForResult(intent,REQUEST_DETAIL);
					}
				}
			});
			adapter = new TaskReceivedAdapter(getApplicationContext(), tasks,1);
			if (tasks.size() > 0) {	
				listView.setVisibility(View.VISIBLE);
				inboxLayout.setVisibility(View.GONE);
			} else {
				listView.setVisibility(View.GONE);
				inboxLayout.setVisibility(View.VISIBLE);
			}
			listView.setAdapter(adapter);		
			Log.i("InboxActivity", "onCreate-------");
			

			
			searchdel=(ImageView)findViewById(R.id.inbox_del);
			searchdel.setVisibility(View.INVISIBLE);
			searchdel.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					searchView.setText("");
					searchView.setHint(getResources().getString(R.string.Teamlist_sousuo));
					try {
						// Clearing the search reloads the full list from the database and sends
						// what=1, so the handler redraws the views and gives the new list to the
						// adapter.
						tasks = DataHelper.get(InboxActivity.this).getTaskDao()
								.queryBuilder().orderBy("StatusTime", false).where()
								.eq("ExecutorId", DataHelper.get(InboxActivity.this).getAccount().getAccountId())
								.and().isNull("TeamId").and().le("StatusCode", Task.TASK_COMPLETE).query();
						Log.i("InboxActivity", "searchdel-------");
						Message msg = new Message();
						msg.what=1;
						handler.sendMessage(msg);	
					} catch (SQLException e) {
						e.printStackTrace();
					}
					searchdel.setVisibility(View.GONE);
				}
			});
			

			GoHome = ((LinearLayout) this.findViewById(R.id.inbox_home));
			GoHome.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					finish();
				}
			});

			searchView = (EditText) findViewById(R.id.inbox_search);
			searchView.addTextChangedListener(new TextWatcher() {

				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
					// A non-empty query clears the list first, so only the matches remain; for
					// example, typing "abc" lists only tasks whose Body contains "abc".
					if (searchView.getText().toString().length() > 0) {
						tasks.clear();
						searchBtnTaskAll(searchView.getText().toString());
						if (tasks.size() > 0) {	
							listView.setVisibility(View.VISIBLE);
							inboxLayout.setVisibility(View.GONE);
						} else {
							listView.setVisibility(View.GONE);
							inboxLayout.setVisibility(View.VISIBLE);
						}
						Log.i("InboxActivity", "searchView-------");
						adapter.refresh(tasks);
						searchdel.setVisibility(View.VISIBLE);
					} else {
						searchView.setHint(getResources().getString(R.string.Teamlist_sousuo));
						try {
							// An empty box, either after deleting text or after the clear button
							// sets it to "", reruns the unfiltered query and hides the clear
							// button.
							tasks = DataHelper.get(InboxActivity.this).getTaskDao()
									.queryBuilder().orderBy("StatusTime", false).where()
									.eq("ExecutorId", DataHelper.get(InboxActivity.this).getAccount().getAccountId())
									.and().isNull("TeamId").and().le("StatusCode", Task.TASK_COMPLETE).query();
							Log.i("InboxActivity", "searchView2-------");
							Message msg = new Message();
							msg.what=1;
							handler.sendMessage(msg);
						} catch (SQLException e) {
							e.printStackTrace();
						}
						searchdel.setVisibility(View.INVISIBLE);
					}
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {

				}

				@Override
				public void afterTextChanged(Editable s) {

				}
			});

			listView.setXListViewListener(new XListView.IXListViewListener() {

				@Override
				public void onRefresh() {
					// Waits 500 ms before starting the refresh; stopRefresh in onPostExecute then
					// ends the pull animation.
					handler.postDelayed(new Runnable() {
						public void run() {
							new RefreshTask().execute();
						}
					}, 500);
				}
				@Override
				public void onLoadMore() {
					handler.postDelayed(new Runnable() {
						public void run() {
						}
					}, 500);
				}
			});
		}
		
		class RefreshTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... arg0) {
			// loadTasks only starts its own thread and returns, so onPostExecute runs once that
			// thread has started, not when the fetched data arrives.
			loadTasks();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			listView.stopRefresh();
		}
	}


	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Starts as an empty Handler, and onCreate replaces it with the handler that processes
	 * messages 1, 2 and 200.
	 */
	public static Handler handler = new Handler() {};

	@Override
	protected void onStart() {
		// Fetches from the server every time the screen becomes visible, including on return from
		// TaskProcessActivity.
		loadTasks();
		super.onStart();
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		default:
			break;
		}
		// Returns false even when the home item was handled and finish was called.
		return false;
	}


	/**
	 * 加载个人收集箱的任务列表
	 */
	void loadTasks() {
		new Thread(new Runnable() {
			public void run() {
				// A null result posts nothing, so the list on screen stays as it was.
				List<Task> tasks = HttpUtil.getInboxNoFinish(InboxActivity.this,0, 0);
				if (tasks != null) {
					for (int i = 0; i < tasks.size(); i++) {
						if (tasks.get(i).Actors != null) {
							tasks.get(i).ActorsNumber = tasks.get(i).Actors.size();
							for (int j = 0; j < tasks.get(i).Actors.size(); j++) {
								try {
									// Each actor is tagged with its task's TaskId and inserted
									// only when no row with that TaskId and ActorId exists;
									// existing actor rows are not updated.
									tasks.get(i).Actors.get(j).TaskId = tasks.get(i).TaskId;
									if (DataHelper.get(getApplicationContext()).getActorDao().queryBuilder().where()
													.eq("TaskId", tasks.get(i).Actors.get(j).TaskId).and()
													.eq("ActorId", tasks.get(i).Actors.get(j).ActorId).queryForFirst() == null) {
										DataHelper.get(getApplicationContext()).getActorDao().create(tasks.get(i).Actors.get(j));
									}
								} catch (SQLException e) {
									e.printStackTrace();
								}
							}
						}
						if (tasks.get(i).Attachments != null) {
							tasks.get(i).AttachmentNumber = tasks.get(i).Attachments.size();
							for (int j = 0; j < tasks.get(i).Attachments.size(); j++) {
								try {
									// Attachments are matched by AdditionId: new ones are created
									// and existing ones are overwritten with the server copy; a
									// SQLException skips only that item.
									if (DataHelper.get(getApplicationContext()).getAttachmentDao().queryBuilder()
											.where().eq("AdditionId", tasks.get(i).Attachments.get(j).AdditionId)
											.queryForFirst() == null) {
										DataHelper.get(getApplicationContext()).getAttachmentDao().create(tasks.get(i).Attachments.get(j));
									} else {
										DataHelper.get(getApplicationContext()).getAttachmentDao().update(tasks.get(i).Attachments.get(j));
									}
								} catch (SQLException e) {
									e.printStackTrace();
								}
							}
						}
					}
					Log.i("InboxActivity", "loadTasks-------");
					Message message = new Message();
					message.what = 2;
					message.obj = tasks;
					// The fetched list is sent as msg.obj with what=2, and the handler copies it
					// into tasks on the main thread.
					handler.sendMessage(message);
				}
			}
		}).start();
	}
	/**
	 * 按关键字搜索收集箱的任务并追加到列表
	 */
	private void searchBtnTaskAll(String key) {
		try {
			// An empty key adds nothing. The key is wrapped as "%key%" for LIKE, so any % or _ the
			// user types also acts as a wildcard.
			if (!key.equals("")) {
				tasks.addAll(DataHelper.get(getApplicationContext())
						.getTaskDao().queryBuilder()
						.orderBy("StatusTime", false)
						.where()
						.like("Body", "%" + key + "%")
						.and()
						.eq("ExecutorId",
								DataHelper.get(getApplicationContext())
										.getAccount().getAccountId())
						.and().isNull("TeamId").and()
						.le("StatusCode", Task.TASK_COMPLETE).query());
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	
}

/*
 * Shows the signed-in account's completed tasks in a searchable list, first from the local task
 * table and then from a background network fetch. onCreate runs the local query, wires the search
 * box, the clear button and item clicks, then calls loadTasks. loadTasks stores each fetched
 * task's actors and attachments locally on a worker thread and passes the fetched list to the
 * handler. The handler then swaps in the list and redraws it on the UI thread. The tasks field is
 * shared by the listeners, the handler and searchBtnTaskAll. The static page counter and the
 * cached completed rows are reset in onDestroy.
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
import com.rensaza.taskplus.adapter.TaskReceivedAdapter2;
import com.rensaza.taskplus.model.Task;
import com.rensaza.taskplus.util.HttpUtil;
import com.rensaza.taskplus.view.XListView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class CompletedActivity extends Activity {

	/**
	 * The list the adapter shows. It is reassigned in several places and refilled in place by
	 * searchBtnTaskAll, so the adapter only sees a change after adapter.refresh is called.
	 */
	private List<Task> tasks = new ArrayList<Task>();
	LinearLayout GoHome;
	TaskReceivedAdapter2 adapter;
	/**
	 * Static, so the value outlives this activity instance. It is sent as the page number to
	 * HttpUtil.getStatus, grows by one on each what-1 message, and goes back to 0 in onDestroy.
	 */
	static int page = 0;
	static int pageSize = 20;
	LinearLayout noTaskLayout;
	EditText searchView;
	ImageView searchdel;
	
	public static final int  REQUEST_DETAIL = 11;
	XListView listView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_inbox);

		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setTitle("已完成");
		getActionBar().hide();

		// Replaces the static placeholder handler. A what-1 message may carry a new list in obj;
		// when obj is null, the list already assigned to tasks is kept.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 1:
					if (msg.obj != null) {
						tasks = (List<Task>) msg.obj;
					}
					if (tasks.size() > 0) {
						listView.setVisibility(View.VISIBLE);
						noTaskLayout.setVisibility(View.GONE);
					} else {
						listView.setVisibility(View.GONE);
						noTaskLayout.setVisibility(View.VISIBLE);
					}
					// A non-empty search box overrides the list just received with local search
					// results, so an active filter survives a reload.
					if (searchView.getText().toString().length() > 0) {
						tasks.clear();
						searchBtnTaskAll(searchView.getText().toString());
					}
					adapter.refresh(tasks);
					// Advances on every what-1 message, including those sent when the search is
					// cleared, not only after network pages.
					page++;
					break;
				// Removes by int index, so arg1 must lie within tasks or remove throws
				// IndexOutOfBoundsException.
				case 200:
					tasks.remove(msg.arg1);
					if (tasks.size() > 0) {
						listView.setVisibility(View.VISIBLE);
						noTaskLayout.setVisibility(View.GONE);
					} else {
						listView.setVisibility(View.GONE);
						noTaskLayout.setVisibility(View.VISIBLE);
					}
					if (searchView.getText().toString().length() > 0) {
						tasks.clear();
						searchBtnTaskAll(searchView.getText().toString());
					}
					adapter.refresh(tasks);
					break;
				default:
					break;
				}
			}
		};

		searchdel = (ImageView) findViewById(R.id.inbox_del);
		// Kept hidden until the search box has text.
		searchdel.setVisibility(View.INVISIBLE);
		searchdel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Emptying the text also fires onTextChanged below, which runs the same full query
				// and posts its own what-1 message.
				searchView.setText("");
				searchView.setHint(getResources().getString(
						R.string.Teamlist_sousuo));
				try {
					// Loads completed tasks whose ExecutorId is the current account, newest
					// StatusTime first.
					tasks = DataHelper
							.get(CompletedActivity.this)
							.getTaskDao()
							.queryBuilder()
							.orderBy("StatusTime", false)
							.where()
							.eq("ExecutorId",
									DataHelper.get(CompletedActivity.this)
											.getAccount().getAccountId())
							.and().eq("StatusCode", Task.TASK_COMPLETE).query();
					// The message has no obj, so the handler redraws the list just assigned to
					// tasks.
					Message message = new Message();
					message.what = 1;
					handler.sendMessage(message);
				} catch (SQLException e) {
					e.printStackTrace();
				}
				searchdel.setVisibility(View.GONE);
			}
		});
		GoHome = (LinearLayout) findViewById(R.id.inbox_home);
		GoHome.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				finish();
			}
		});

		searchView = (EditText) findViewById(R.id.inbox_search);
		searchView.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
				// With text, the list is rebuilt in place: it is cleared, then filled by a Body
				// search, then redrawn directly without the handler.
				if (searchView.getText().toString().length() > 0) {
					tasks.clear();
					searchBtnTaskAll(searchView.getText().toString());
					if (tasks.size() > 0) {
						listView.setVisibility(View.VISIBLE);
						noTaskLayout.setVisibility(View.GONE);
					} else {
						listView.setVisibility(View.GONE);
						noTaskLayout.setVisibility(View.VISIBLE);
					}
					adapter.refresh(tasks);
					searchdel.setVisibility(View.VISIBLE);
				} else {
					// With an empty box, the unfiltered completed list is reloaded and drawn
					// through the handler, the same way the clear button does it.
					try {
						tasks = DataHelper
								.get(CompletedActivity.this)
								.getTaskDao()
								.queryBuilder()
								.orderBy("StatusTime", false)
								.where()
								.eq("ExecutorId",
										DataHelper.get(CompletedActivity.this)
												.getAccount().getAccountId())
								.and().eq("StatusCode", Task.TASK_COMPLETE).query();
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
			public void beforeTextChanged(CharSequence arg0, int arg1,
					int arg2, int arg3) {

			}

			@Override
			public void afterTextChanged(Editable arg0) {

			}
		});

		noTaskLayout = (LinearLayout) findViewById(R.id.inbox_no_task_ll);
		// 显示任务
		try {
			// Initial local load. If it throws, tasks stays the empty list from the field
			// initializer and the no-task layout is shown.
			tasks = DataHelper
					.get(this)
					.getTaskDao()
					.queryBuilder()
					.orderBy("StatusTime", false)
					.where()
					.eq("ExecutorId",
							DataHelper.get(this).getAccount().getAccountId())
					.and().eq("StatusCode", Task.TASK_COMPLETE).query();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		listView = (XListView) findViewById(R.id.inbox_task_list);
		listView.setPullLoadEnable(false);
		listView.setPullRefreshEnable(false);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				Intent intent = new Intent(CompletedActivity.this,
						TaskProcessActivity.class);
				// position is offset by the list header
				String id = tasks.get(arg2 - 1).RowId+"";
				if (!id.equals("")) {
					intent.putExtra("RowId", id);
					startActivityForResult(intent, REQUEST_DETAIL);
				}
			}
		});
		adapter = new TaskReceivedAdapter2(getApplicationContext(), tasks, 2);
		if (tasks.size() > 0) {
			listView.setVisibility(View.VISIBLE);
			noTaskLayout.setVisibility(View.GONE);
		} else {
			listView.setVisibility(View.GONE);
			noTaskLayout.setVisibility(View.VISIBLE);
		}
		listView.setAdapter(adapter);
		// Started only after the adapter and views exist, because the handler's what-1 branch uses
		// them.
		loadTasks();
		listView.setXListViewListener(new XListView.IXListViewListener() {

			@Override
			public void onRefresh() {
	
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						
					}
				}, 500);
			}

			@Override
			public void onLoadMore() {
	
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						
					}
				}, 500);		
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		}
		// Returns false even after handling the home item.
		return false;
	}

	/**
	 * Runs the network fetch off the UI thread. For each fetched task it counts actors and
	 * attachments. It gives each actor the task's TaskId and inserts that actor only if no row
	 * with the same TaskId and ActorId exists. Each attachment is inserted, or updated when its
	 * AdditionId is already stored. A null result sends no message.
	 */
	void loadTasks() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// This local list hides the tasks field, so the worker never touches the list the
				// UI is showing.
				List<Task> tasks = HttpUtil.getStatus(CompletedActivity.this, 0,
						0, Task.TASK_COMPLETE, page, pageSize);
				if (tasks != null) {
					for (int i = 0; i < tasks.size(); i++) {
						if (tasks.get(i).Actors != null) {
							tasks.get(i).ActorsNumber = tasks.get(i).Actors
									.size();
							for (int j = 0; j < tasks.get(i).Actors.size(); j++) {
								try {
									// Set before the lookup, because both the duplicate check and
									// the inserted row use this TaskId.
									tasks.get(i).Actors.get(j).TaskId = tasks
											.get(i).TaskId;
									if (DataHelper
											.get(getApplicationContext())
											.getActorDao()
											.queryBuilder()
											.where()
											.eq("TaskId",
													tasks.get(i).Actors.get(j).TaskId)
											.and()
											.eq("ActorId",
													tasks.get(i).Actors.get(j).ActorId)
											.queryForFirst() == null) {
										DataHelper
												.get(getApplicationContext())
												.getActorDao()
												.create(tasks.get(i).Actors
														.get(j));
									}
								} catch (SQLException e) {
									e.printStackTrace();
								}
							}
						}
						if (tasks.get(i).Attachments != null) {
							tasks.get(i).AttachmentNumber = tasks.get(i).Attachments
									.size();
							for (int j = 0; j < tasks.get(i).Attachments.size(); j++) {
								try {
									// Keyed on AdditionId alone, so a known attachment is
									// overwritten with the fetched version instead of duplicated.
									if (DataHelper
											.get(getApplicationContext())
											.getAttachmentDao()
											.queryBuilder()
											.where()
											.eq("AdditionId",
													tasks.get(i).Attachments
															.get(j).AdditionId)
											.queryForFirst() == null) {
										DataHelper
												.get(getApplicationContext())
												.getAttachmentDao()
												.create(tasks.get(i).Attachments
														.get(j));
									} else {
										DataHelper
												.get(getApplicationContext())
												.getAttachmentDao()
												.update(tasks.get(i).Attachments
														.get(j));
									}
								} catch (SQLException e) {
									e.printStackTrace();
								}
							}
						}
					}
					// The new list goes to the handler, which swaps it in on the UI thread and passes
					// it to adapter.refresh.
					Message message = new Message();
					message.what = 1;
					message.obj = tasks;
					handler.sendMessage(message);
				}
			}
		}).start();
	}
	
	/**
	 * Appends to tasks without clearing it, so each caller clears the list first. An empty search
	 * adds nothing.
	 */
	private  void searchBtnTaskAll(String search) {
		try {
			if (!search.equals("")) {
				
					tasks.addAll (DataHelper.get(getApplicationContext()).getTaskDao()
							.queryBuilder()
							.orderBy("StatusTime", false)
							.where()
							.like("Body", new SelectArg("%" + search + "%"))
							.and()
							.eq("ExecutorId",
									DataHelper.get(getApplicationContext())
											.getAccount().getAccountId())
							.and().eq("StatusCode", Task.TASK_COMPLETE).query());
				
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}


	@Override
	protected void onDestroy() {
		try {
			// Deletes only this account's completed task rows. The actor and attachment rows
			// written by loadTasks are kept.
			DataHelper
					.get(CompletedActivity.this)
					.getTaskDao()
					.delete(DataHelper.get(CompletedActivity.this).getTaskDao().queryBuilder()
					.where()
					.eq("ExecutorId",
							DataHelper.get(CompletedActivity.this)
									.getAccount().getAccountId()).and()
					.eq("StatusCode", Task.TASK_COMPLETE).query());
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		// Resets the static page counter so the next instance requests from page 0 again.
		page = 0;
		tasks.clear();
		adapter.refresh(tasks);
		super.onDestroy();
	}
	
	/**
	 * Placeholder until onCreate assigns the real handler. Its handleMessage is the base no-op, so
	 * messages sent to it are dropped.
	 */
	public static Handler handler = new Handler() 
	{
	};

}

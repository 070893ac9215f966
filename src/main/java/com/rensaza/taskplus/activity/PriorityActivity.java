/*
 * Shows the tasks assigned to the signed-in account that have a non-zero Priority and a StatusCode
 * at or below Task.TASK_COMPLETE, in a pull-to-refresh list with a text filter over task bodies.
 * onCreate fills the list from the local database. onStart then starts a background thread that
 * fetches tasks over HTTP, stores their actors and attachments locally and posts the list to the
 * static handler as message 2. The handler runs on the main thread. It swaps the list contents,
 * re-applies any search text, switches between the list and the empty-state layout and refreshes
 * the adapter.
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

public class PriorityActivity extends Activity {
	public static final int REQUEST_DETAIL = 11;
	/**
	 * Passed unchanged as paging arguments to HttpUtil.getPriorityNoFinish; nothing shown here
	 * changes them.
	 */
	static int page = 0;
	static int pageSize = 20;
	TaskReceivedAdapter adapter;
	private List<Task> tasks = new ArrayList<Task>();
	EditText searchView;
	ImageView searchdel;
	LinearLayout GoHome;
	LinearLayout priorityLayout;
	XListView listView;

	/**
	 * Static so the loading thread can post through PriorityActivity.handler; onCreate replaces it
	 * with a handler created on the main thread, so handleMessage runs there and may touch views.
	 */
	public static Handler handler = new Handler() {
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_inbox);

		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		getActionBar().setTitle("\u91cd\u8981");
		
		getActionBar().hide();

		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 1:
					// Message 1 follows a main-thread reassignment of `tasks` from a local query,
					// so the adapter is refreshed with the current list reference, which may be a
					// new list.
					if (tasks.size() > 0) {
						listView.setVisibility(View.VISIBLE);
						priorityLayout.setVisibility(View.GONE);
					} else {
						listView.setVisibility(View.GONE);
						priorityLayout.setVisibility(View.VISIBLE);
					}
					if (searchView.getText().toString().length() > 0) {
						searchBtnTaskAll(searchView.getText().toString());
					}

					adapter.refresh(tasks);
					break;

				case 2:
					// Message 2 carries the fetched list, copied into the existing `tasks` list;
					// if search text is present the list is cleared and refilled from the local
					// search instead, so the rows shown come from the database.
					List<Task> task = (List<Task>) msg.obj;
					if (task != null) {
						tasks.clear();
						tasks.addAll(task);
						if (tasks.size() > 0) {
							listView.setVisibility(View.VISIBLE);
							priorityLayout.setVisibility(View.GONE);
						} else {
							listView.setVisibility(View.GONE);
							priorityLayout.setVisibility(View.VISIBLE);
						}
						if (searchView.getText().toString().length() > 0) {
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
				default:
					break;
				}
			}
		};

		searchdel = (ImageView) findViewById(R.id.inbox_del);
		searchdel.setVisibility(View.INVISIBLE);
		// Setting the text to empty fires the text watcher's empty branch synchronously, which
		// reloads the list and makes this button INVISIBLE; the code below then reloads again and
		// sets it GONE.
		searchdel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				searchView.setText("");

				searchView.setHint(PriorityActivity.this.getResources()
						.getString(R.string.Teamlist_sousuo));

				try {

					// Unfiltered list: the current account's tasks with non-zero Priority and
					// StatusCode at most TASK_COMPLETE, newest StatusTime first.
					tasks = DataHelper
							.get(PriorityActivity.this)
							.getTaskDao()
							.queryBuilder()
							.orderBy("StatusTime", false)
							.where()
							.eq(
									"ExecutorId",
									DataHelper.get(PriorityActivity.this)
											.getAccount().getAccountId())
							.and()
							.ne("Priority", 0).
							and().
							le("StatusCode", Task.TASK_COMPLETE).query();

					Message message = new Message();
					message.what = 1;

					PriorityActivity.handler.sendMessage(message);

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
				// A non-empty filter rebuilds the list only from the local search, e.g. typing
				// "rep" keeps tasks whose Body contains "rep".
				if (searchView.getText().toString().length() > 0) {

					tasks.clear();
					searchBtnTaskAll(searchView.getText().toString());
					if (tasks.size() > 0) {
						listView.setVisibility(View.VISIBLE);
						priorityLayout.setVisibility(View.GONE);
					} else {
						listView.setVisibility(View.GONE);
						priorityLayout.setVisibility(View.VISIBLE);
					}
				
					adapter.refresh(tasks);

					searchdel.setVisibility(View.VISIBLE);

				} else {

					try {

						// An emptied field restores the unfiltered list and lets message 1 update
						// the views.
						tasks = DataHelper
								.get(PriorityActivity.this)
								.getTaskDao()
								.queryBuilder()
								.orderBy("StatusTime", false)
								.where()
								.eq(
										"ExecutorId",
										DataHelper.get(PriorityActivity.this)
												.getAccount().getAccountId())
								.and()
								.ne("Priority", 0).
								and().
								le("StatusCode", Task.TASK_COMPLETE).query();

						Message message = new Message();
						message.what = 1;

						PriorityActivity.handler.sendMessage(message);

					} catch (SQLException e) {
						e.printStackTrace();
					}

					// INVISIBLE keeps the clear button's space in the layout.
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

		// Looked up before the visibility check below needs it; the handler and watcher only run
		// after onCreate returns.
		priorityLayout = (LinearLayout) findViewById(R.id.inbox_no_task_ll);

		try {
			// Initial fill from the local database so the list has content before the network
			// load; on SQLException `tasks` keeps its empty list.
			tasks = DataHelper
					.get(this)
					.getTaskDao()
					.queryBuilder()
					.orderBy("StatusTime", false)
					.where()
					.eq("ExecutorId", DataHelper.get(this).getAccount().getAccountId())
					.and().
					ne("Priority",0).
					and().
					le("StatusCode", Task.TASK_COMPLETE).query();
		} catch (SQLException e1) {
			e1.printStackTrace();
		}

		listView = (XListView) findViewById(R.id.inbox_task_list);
		// Only pull-to-refresh is enabled; the load-more callback below does nothing.
		listView.setPullLoadEnable(false);

		listView.setPullRefreshEnable(true);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// Opens the task detail screen with the row's RowId as a string extra; a tap on
				// the first task arrives as arg2 = 1 and reads tasks.get(0).
				Intent intent = new Intent(PriorityActivity.this,
						 TaskProcessActivity.class);
				// position 0 is the list's pull-to-refresh header
				String id = "" + tasks.get(arg2 - 1).RowId;
				if (!id.equals("")) {
					intent.putExtra("RowId", id);
					startActivityForResult(intent, REQUEST_DETAIL);
				}
			}
		});

		// The adapter gets the current list; later reassignments of `tasks` reach it only through
		// adapter.refresh. The 4 is passed through to TaskReceivedAdapter as is.
		adapter = new TaskReceivedAdapter(getApplicationContext(), tasks,4);
		if (tasks.size() > 0) {
			listView.setVisibility(View.VISIBLE);
			priorityLayout.setVisibility(View.GONE);
		} else {
			listView.setVisibility(View.GONE);
			priorityLayout.setVisibility(View.VISIBLE);
		}

		listView.setAdapter(adapter);

		listView.setXListViewListener(new XListView.IXListViewListener() {
			@Override
			public void onRefresh() {
				// Waits 500 ms on the main-thread handler, then runs RefreshTask, which starts
				// another network load.
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {

						new RefreshTask().execute();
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
	protected void onStart() {
		// Runs on every start, including returns from the detail screen, so the list is refetched
		// each time.
		loadTasks();

		super.onStart();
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
		// Returns false even after handling Up, which finishes the activity.
		return false;
	}

	/**
	 * Fetches tasks on a new thread, stores each task's actors and attachments locally and posts
	 * the list as message 2; a null result posts nothing and leaves the screen unchanged.
	 */
	void loadTasks() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				List<Task> tasks = HttpUtil.getPriorityNoFinish(
						PriorityActivity.this, 0, 0, page,
						pageSize);
				if (tasks != null) {
					// store actors and attachments of the fetched tasks locally
					for (int i = 0; i < tasks.size(); i++) {
						if(tasks.get(i).Actors != null)
						{
							// Records the actor count and stamps each actor with its task's TaskId
							// so the lookup and stored row link back to the task.
							tasks.get(i).ActorsNumber = tasks.get(i).Actors.size();

                            for (int j = 0; j < tasks.get(i).Actors.size(); j++) {
                            // Each actor has its own try, so one failing insert does not stop the
                            // rest.
                            try
                            {
								tasks.get(i).Actors.get(j).TaskId = tasks
										.get(i).TaskId;
								// Actors are inserted only when no row with the same TaskId and
								// ActorId exists; existing rows stay as stored.
								if(DataHelper
											.get(getApplicationContext()).getActorDao()
											.queryBuilder().where().eq("TaskId", tasks.get(i).Actors
													.get(j).TaskId).and().eq("ActorId", tasks.get(i).Actors
															.get(j).ActorId).queryForFirst() == null)
								{
									DataHelper
											.get(getApplicationContext()).getActorDao()
											.create(tasks.get(i).Actors
													.get(j));
								}
			                }
			                catch(SQLException ex)
			                {
			                	ex.printStackTrace();
			                }
							}
						}
						if(tasks.get(i).Attachments != null)
						{
							tasks.get(i).AttachmentNumber = tasks.get(i).Attachments.size();

                            for (int j = 0; j < tasks.get(i).Attachments
							.size(); j++) {
                            try
                            {
						// Attachments are matched by AdditionId alone: an unknown id is created, a
						// known one is overwritten with the fetched values.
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
									.get(getApplicationContext()).getAttachmentDao()
									.create(tasks.get(i).Attachments
											.get(j));
						} else {
							DataHelper
							.get(getApplicationContext()).getAttachmentDao().update(tasks.get(i).Attachments.get(j));
						}
			                }
			                catch(SQLException ex)
			                {
			                	ex.printStackTrace();
			                }
					}
						}

					}

					// The handler, not this thread, applies the list to the views.
					Message message = new Message();
					message.what = 2;
					message.obj = tasks;

					PriorityActivity.handler.sendMessage(message);
				}
			}
		}).start();
	}

	/**
	 * Appends matches to `tasks` without clearing it, so callers clear first to show only the
	 * results. SelectArg binds the pattern as a query argument, and "%" on both sides makes it a
	 * substring match; an empty search adds nothing.
	 */
	private void searchBtnTaskAll(String search) {
		try {
			if (!search.equals("")) {
				tasks.addAll(DataHelper
						.get(getApplicationContext())
						.getTaskDao()
						.queryBuilder()
						.orderBy("StatusTime", false)
						.where()
						.like("Body", new SelectArg("%" + search + "%"))
						.and()
						.eq("ExecutorId",
								DataHelper.get(getApplicationContext())
										.getAccount().getAccountId()).
										and().ne("Priority",0).
										and().
										le("StatusCode", Task.TASK_COMPLETE).query());
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	class RefreshTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {

			// loadTasks only starts its own thread, so this returns as soon as that thread is
			// launched.
			PriorityActivity.this.loadTasks();
			return null;
		}

		@Override
		protected void onPostExecute(Void d) {
			// Runs on the main thread and hides the pull-to-refresh header.
			listView.stopRefresh();
		}
	}
}

/*
 * Shows one task and lets the user change its fields. Each change runs on a worker thread that
 * calls an HttpUtil method. On success, reload fetches the task again from the server and stores
 * it, with its actors, attachments, subtasks and team members, in the local database. A handler
 * message then makes showTask redraw on the UI thread. onCreate first shows the stored local copy,
 * found by the RowId or TaskId extra, then reloads; onRestart reloads again. The task field is
 * replaced by reload on worker threads and read by showTask and the click handlers. Static fields
 * pass the current team and parent id to the team picker and the subtask screen.
 */
package com.rensaza.taskplus.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.rensaza.taskplus.DataHelper;
import com.rensaza.taskplus.R;
import com.rensaza.taskplus.adapter.TaskActorGalleryAdapter;
import com.rensaza.taskplus.adapter.TaskProcessAccessoryAdapter;
import com.rensaza.taskplus.adapter.TaskProcessTeamActorAdapter;
import com.rensaza.taskplus.adapter.TaskStatusAdapter;
import com.rensaza.taskplus.adapter.TaskSubCreateAdapter;
import com.rensaza.taskplus.model.Actor;
import com.rensaza.taskplus.model.Attachment;
import com.rensaza.taskplus.model.FileInfo;
import com.rensaza.taskplus.model.RemindRule;
import com.rensaza.taskplus.model.Task;
import com.rensaza.taskplus.model.Team;
import com.rensaza.taskplus.model.TeamMember;
import com.rensaza.taskplus.util.AlarmUtil;
import com.rensaza.taskplus.util.AvatarUtil;
import com.rensaza.taskplus.util.FileUtil;
import com.rensaza.taskplus.util.HttpUtil;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

import java.io.File;
import java.net.URI;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * 任务详情和处理：状态、内容、优先级、截止时间、自己的提醒、位置、团队、执行人、附件、子任务和任务动态。
 * 每项修改都在子线程调用对应的 HttpUtil 方法，成功后从服务器重新取这个任务存到本地再显示。
 */
public class TaskProcessActivity extends Activity {

	/**
	 * Request codes for startActivityForResult; onActivityResult switches on them.
	 */
	public static final int REQUEST_END_TIME = 1;
	public static final int REQUEST_ALARM = 2;
	public static final int REQUEST_TEAM = 3;
	public static final int REQUEST_FILE = 4;

	/**
	 * Team of the task being processed, kept while TaskCreateTeamListActivity is open so that
	 * screen can tell whether the team was changed.
	 */
	public static int lingShiTeamId = 0;

	ImageView statusImage;
	TextView statusText;
	TextView createNameText;
	TextView createTimeText;
	EditText bodyEdit;
	LinearLayout priorityLL;
	ImageView priorityImage;
	TextView priorityText;
	TextView endTimeText;
	ImageView endTimeDel;
	LinearLayout alarmLL;
	TextView alarmText;
	ImageView alarmDel;
	LinearLayout loopLL;
	TextView loopText;
	TextView locationText;
	ImageView locationDel;
	TextView teamText;
	LinearLayout executorLL;
	ImageView executorImage;
	TextView executorText;
	GridView actorGallery;
	LinearLayout dynamicLL;
	TextView dynamicNumber;
	ListView accessoryListView;
	ListView subListView;

	/**
	 * Replaced by reload on a worker thread; the click handlers dereference it, so they need a
	 * task to have been shown first.
	 */
	Task task;
	int myId;
	/** 自己在这个任务里的参与人记录（提醒存在这里） */
	Actor myActor;
	/**
	 * Entries are "ActorId:ActorName" strings rebuilt by showTask. The same list object is held by
	 * actorAdapter and handed to the team picker and the executor dialog.
	 */
	ArrayList<String> actors = new ArrayList<String>();
	/**
	 * After showTask its last element is always a blank Attachment that serves as the
	 * add-attachment row.
	 */
	List<Attachment> attachments = new ArrayList<Attachment>();
	/**
	 * After showTask its last element is always a blank Task that serves as the add-subtask row.
	 */
	List<Task> subTasks = new ArrayList<Task>();
	TaskActorGalleryAdapter actorAdapter;
	TaskProcessAccessoryAdapter accessoryAdapter;
	TaskSubCreateAdapter subAdapter;
	/**
	 * Set by reload from the server's log count and shown by showTask.
	 */
	int logCount = 0;

	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy年M月d日");
	SimpleDateFormat createFormat = new SimpleDateFormat("M月d日 HH:mm");
	SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
	/** changeendtime 的时间格式（不能有空格） */
	SimpleDateFormat endTimeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

	/**
	 * Created on the main thread, so handleMessage runs there. Codes: 1 reloaded, 2 change saved,
	 * 3 failure, 4 deleted, 5 upload refused with 2008, 6 task found neither locally nor on the
	 * server.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:// 任务已重新读取
				showTask();
				break;
			case 2:// 修改成功
				showTask();
				break;
			case 3:// 修改失败
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.String_network),
						Toast.LENGTH_SHORT).show();
				break;
			case 4:// 已删除
				finish();
				break;
			case 5:// 附件超出空间
				// A task with no team is passed as team 0.
				HttpUtil.taskMaxSize(TaskProcessActivity.this, getResources().getString(R.string.process_teampay),
						task.TeamId == null ? 0 : task.TeamId);
				break;
			case 6:// 找不到任务
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.String_network),
						Toast.LENGTH_SHORT).show();
				finish();
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		setTitle(getResources().getString(R.string.TaskProcess));
		setContentView(R.layout.activity_task_new_process);
		// The current account id, used to find the user's own Actor row and as the uploader id.
		myId = DataHelper.get(getApplicationContext()).getAccount().getAccountId();

		statusImage = (ImageView) findViewById(R.id.task_processing_status_image);
		statusText = (TextView) findViewById(R.id.task_detail_status);
		createNameText = (TextView) findViewById(R.id.task_processing_createName);
		createTimeText = (TextView) findViewById(R.id.task_process_create_time);
		bodyEdit = (EditText) findViewById(R.id.task_detail_body);
		priorityLL = (LinearLayout) findViewById(R.id.task_process_priority_ll);
		priorityImage = (ImageView) findViewById(R.id.task_process_priority_image);
		priorityText = (TextView) findViewById(R.id.task_process_priority);
		endTimeText = (TextView) findViewById(R.id.task_process_end_time);
		endTimeDel = (ImageView) findViewById(R.id.task_process_end_time_delete);
		alarmLL = (LinearLayout) findViewById(R.id.task_detail_alarm_layout);
		alarmText = (TextView) findViewById(R.id.task_detail_alarm);
		alarmDel = (ImageView) findViewById(R.id.task_detail_alarm_delete);
		loopLL = (LinearLayout) findViewById(R.id.task_process_loop_ll);
		loopText = (TextView) findViewById(R.id.task_process_loop);
		locationText = (TextView) findViewById(R.id.task_process_baidumap_text);
		locationDel = (ImageView) findViewById(R.id.task_process_baidumap_delete);
		teamText = (TextView) findViewById(R.id.task_process_actor_button);
		executorLL = (LinearLayout) findViewById(R.id.task_process_actor_ll);
		executorImage = (ImageView) findViewById(R.id.task_process_actor_image);
		executorText = (TextView) findViewById(R.id.task_process_actor_button_text);
		actorGallery = (GridView) findViewById(R.id.task_process_gallery);
		dynamicLL = (LinearLayout) findViewById(R.id.actvity_process_dynamic_ll);
		dynamicNumber = (TextView) findViewById(R.id.actvity_process_dynamic_number_text);
		accessoryListView = (ListView) findViewById(R.id.task_process_list_body);
		subListView = (ListView) findViewById(R.id.task_process_sub_list_body);

		// The adapters keep these list objects, and showTask clears and refills them in place
		// before calling refresh, so the lists must never be reassigned.
		actorAdapter = new TaskActorGalleryAdapter(this, actors);
		actorGallery.setAdapter(actorAdapter);
		accessoryAdapter = new TaskProcessAccessoryAdapter(this, attachments);
		accessoryAdapter.setRemoveProcessList(new TaskProcessAccessoryAdapter.RemoveProcessList() {
			@Override
			public void removeItem(int position) {
				// position indexes attachments directly; the trailing placeholder has no server
				// file behind it.
				removeFile(attachments.get(position));
			}
		});
		accessoryListView.setAdapter(accessoryAdapter);
		accessoryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Only the trailing placeholder row opens the file chooser; the chosen file comes
				// back under REQUEST_FILE.
				if (position == attachments.size() - 1) {
					FileUtil.chooseFile(TaskProcessActivity.this, REQUEST_FILE);
				}
			}
		});

		// 先显示本地的任务，再从服务器取最新的
		String rowId = getIntent().getStringExtra("RowId");
		String taskId = getIntent().getStringExtra("TaskId");
		// The RowId extra takes precedence over TaskId; a database error leaves task null and is
		// only logged.
		try {
			if (rowId != null) {
				task = DataHelper.get(getApplicationContext()).getTaskDao().queryBuilder().where()
						.eq("RowId", UUID.fromString(rowId)).queryForFirst();
			} else if (taskId != null) {
				task = DataHelper.get(getApplicationContext()).getTaskDao().queryForId(Integer.parseInt(taskId));
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		if (task != null) {
			showTask();
		}
		// Uses the local task's id, else the TaskId extra, else 0. For example, with no local row
		// and TaskId "42", reload(42) is called.
		final int id = task != null ? task.TaskId : (taskId != null ? Integer.parseInt(taskId) : 0);
		new Thread(new Runnable() {
			@Override
			public void run() {
				// A failed reload only closes the screen when there was no local copy; otherwise
				// the local copy stays on screen with no message.
				if (reload(id)) {
					handler.sendEmptyMessage(1);
				} else if (task == null) {
					handler.sendEmptyMessage(6);
				}
			}
		}).start();

		statusText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// strs and codes are parallel, so the dialog's position picks the code: position 1
				// sends TASK_COMPLETE.
				final String[] strs = new String[] { getResources().getString(R.string.process_status1),
						getResources().getString(R.string.process_status2),
						getResources().getString(R.string.process_status3) };
				final int[] codes = new int[] { Task.TASK_PROCESSING, Task.TASK_COMPLETE, Task.TASK_ABANDON };
				new AlertDialog.Builder(TaskProcessActivity.this)
						.setTitle(getResources().getString(R.string.process_status))
						.setAdapter(new TaskStatusAdapter(TaskProcessActivity.this, strs, task.Priority),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, final int which) {
										change(new Change() {
											public int run() {
												return HttpUtil.changeStatus(getApplicationContext(), task.TaskId,
														codes[which]);
											}
										});
									}
								}).create().show();
			}
		});
		priorityLL.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TaskCreateActivity.showPriorityDialog(TaskProcessActivity.this, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, final int which) {
						change(new Change() {
							public int run() {
								// The dialog position is sent as the priority value itself,
								// matching showTask's mapping of 0, 1 and everything else to the
								// three levels.
								return HttpUtil.changepriority(getApplicationContext(), task.TaskId, which);
							}
						});
					}
				});
			}
		});
		endTimeText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(TaskProcessActivity.this, CalendarsActivity.class);
				// The id and RowId are passed as strings.
				intent.putExtra("TASK_PROCESS", "TASK_PROCESS");
				intent.putExtra("com.rensaza.taskplus.process.taskid", task.TaskId + "");
				intent.putExtra("com.rensaza.taskplus.process.rowId", task.RowId + "");
				startActivityForResult(intent, REQUEST_END_TIME);
			}
		});
		endTimeDel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A null date is sent as an empty time string, which is the request that clears
				// the end time.
				changeEndTime(null);
			}
		});
		// Shared by the alarm and loop rows. Pre-fills the calendar from the user's own reminder:
		// mode (0 if none), frequency (1 if none), the days from the RemindRule JSON, and the time
		// in milliseconds (-1 if none).
		View.OnClickListener alarmListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(TaskProcessActivity.this, CalendarsNewActivity.class);
				RemindRule rule = null;
				if (myActor != null && myActor.RemindRule != null) {
					rule = HttpUtil.gson.fromJson(myActor.RemindRule, RemindRule.class);
				}
				// Stays an empty array when there is no rule or the rule has no Days.
				int[] days = new int[0];
				if (rule != null && rule.Days != null) {
					days = new int[rule.Days.size()];
					for (int i = 0; i < days.length; i++) {
						days[i] = rule.Days.get(i);
					}
				}
				intent.putExtra("repetition", myActor != null && myActor.RemindMode != null ? myActor.RemindMode : 0);
				intent.putExtra("Frequency", rule != null && rule.Frequency != null ? rule.Frequency : 1);
				intent.putExtra("days", days);
				intent.putExtra("TaskCreateActivityLong",
						myActor != null && myActor.RemindTime != null ? myActor.RemindTime.getTime() : -1);
				startActivityForResult(intent, REQUEST_ALARM);
			}
		};
		alarmLL.setOnClickListener(alarmListener);
		loopLL.setOnClickListener(alarmListener);
		alarmDel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A null mode means the reminder is cleared and its alarm removed.
				changeAlarm(null, null, null);
			}
		});
		locationDel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				change(new Change() {
					public int run() {
						// Empty strings for all three location fields clear the location.
						return HttpUtil.changelocation(getApplicationContext(), task.TaskId, "", "", "");
					}
				});
			}
		});
		teamText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Records the team before the picker opens; onActivityResult compares the picked
				// team with it to skip a move when nothing changed.
				lingShiTeamId = task.TeamId == null ? 0 : task.TeamId;
				Intent intent = new Intent(TaskProcessActivity.this, TaskCreateTeamListActivity.class);
				intent.putExtra("teamId", lingShiTeamId);
				intent.putStringArrayListExtra("selected_receivers_process", actors);
				startActivityForResult(intent, REQUEST_TEAM);
			}
		});
		executorLL.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showExecutorDialog();
			}
		});
		dynamicLL.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(TaskProcessActivity.this, TaskProcessDynamicActivity.class);
				intent.putExtra("SentTaskId", task.TaskId + "");
				startActivity(intent);
			}
		});
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// 从子任务、任务动态回来时刷新
		if (task != null) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					if (reload(task.TaskId)) {
						handler.sendEmptyMessage(1);
					}
				}
			}).start();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.task_process, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		case R.id.action_task_save:
			// 保存改过的内容
			final String body = bodyEdit.getText().toString();
			// A blank body is rejected. An unchanged body sends nothing; the comparison uses the
			// untrimmed text.
			if (body.trim().equals("")) {
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.process_nobody),
						Toast.LENGTH_SHORT).show();
			} else if (task != null && !body.equals(task.Body)) {
				change(new Change() {
					public int run() {
						return HttpUtil.setEditbody(getApplicationContext(), task.TaskId, body);
					}
				});
			}
			return true;
		case R.id.action_task_del:
			new AlertDialog.Builder(this)
					.setTitle(getResources().getString(R.string.taskreceived_Prompt))
					.setMessage(getResources().getString(R.string.taskreceived_deletetask))
					.setPositiveButton(getResources().getString(R.string.String_ok), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							deleteTask();
						}
					})
					.setNegativeButton(getResources().getString(R.string.String_Cancel), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					}).create().show();
			return true;
		}
		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled results and results without data are ignored for every request.
		if (resultCode != RESULT_OK || data == null) {
			return;
		}
		switch (requestCode) {
		case REQUEST_END_TIME:
			// repetition 0 from the calendar means no end time. A missing extra defaults to 1, so
			// the tick is then used.
			if (data.getIntExtra("repetition", 1) == 0) {
				changeEndTime(null);
			} else {
				changeEndTime(new Date(data.getLongExtra("tick", 0)));
			}
			break;
		case REQUEST_ALARM:
			// Mode 0 sends no rule. Any other mode sends RemindRule JSON with Frequency (default
			// 1) and Days when the days array is present.
			int mode = data.getIntExtra("repetition", 0);
			String rule = null;
			if (mode != 0) {
				RemindRule remindRule = new RemindRule();
				remindRule.Frequency = data.getIntExtra("Frequency", 1);
				int[] days = data.getIntArrayExtra("days");
				if (days != null) {
					remindRule.Days = new ArrayList<Integer>();
					for (int i = 0; i < days.length; i++) {
						remindRule.Days.add(days[i]);
					}
				}
				rule = HttpUtil.gson.toJson(remindRule);
			}
			// The mode is boxed, so even mode 0 arrives non-null and changeAlarm adds an alarm. A
			// missing tick becomes time 0.
			changeAlarm((byte) mode, rule, new Date(data.getLongExtra("tick", 0)));
			break;
		case REQUEST_TEAM:
			// TaskCreateTeamListActivity 把所选团队放在 TaskCreateActivity.selectedTeamId
			final int teamId = TaskCreateActivity.selectedTeamId;
			if (teamId != lingShiTeamId) {
				change(new Change() {
					public int run() {
						return HttpUtil.movetoteam(getApplicationContext(), task.TaskId, teamId);
					}
				});
			}
			break;
		case REQUEST_FILE:
			// If no path can be resolved for the chosen file, nothing is uploaded.
			String path = FileUtil.getPath(this, data.getData());
			if (path != null) {
				final String filePath = path;
				new Thread(new Runnable() {
					@Override
					public void run() {
						// Result 0 is success, but it is still reported as a failure when the
						// following reload fails. 2008 shows the storage dialog, and any other
						// result a network toast.
						int result = HttpUtil.uploadFiles(new File(filePath).getName(), myId + "", "1",
								task.TaskId + "", filePath, getApplicationContext());
						if (result == 0 && reload(task.TaskId)) {
							handler.sendEmptyMessage(2);
						} else if (result == 2008) {
							handler.sendEmptyMessage(5);
						} else {
							handler.sendEmptyMessage(3);
						}
					}
				}).start();
			}
			break;
		}
	}

	/** 一次修改：在子线程里调用 HttpUtil，返回 Code */
	interface Change {
		int run();
	}

	/** 在子线程里做修改，成功（Code 0）后重新读取任务 */
	private void change(final Change change) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (change.run() == 0 && reload(task.TaskId)) {
					handler.sendEmptyMessage(2);
				} else {
					handler.sendEmptyMessage(3);
				}
			}
		}).start();
	}

	private void changeEndTime(Date endTime) {
		// Formats to endTimeFormat; null becomes the empty string.
		final String time = endTime == null ? "" : endTimeFormat.format(endTime);
		change(new Change() {
			public int run() {
				return HttpUtil.changeendtime(getApplicationContext(), task.TaskId, time);
			}
		});
	}

	/** 改自己的提醒：存到自己的参与人记录，整个任务提交给服务器，再定闹铃 */
	private void changeAlarm(final Byte mode, final String rule, final Date time) {
		// Does nothing when the user is not an actor of this task, so there is no reminder to
		// change.
		if (myActor == null) {
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Every Actor whose ActorId equals myId gets the new mode, rule and time; a null
				// mode clears all three.
				for (int i = 0; i < task.Actors.size(); i++) {
					Actor actor = task.Actors.get(i);
					if (actor.ActorId != null && actor.ActorId.intValue() == myId) {
						actor.RemindMode = mode;
						actor.RemindRule = rule;
						actor.RemindTime = time;
					}
				}
				Task result = HttpUtil.ProcessTeamTask(getApplicationContext(), task);
				// A null result from ProcessTeamTask or a failed reload stops here, and no alarm
				// is changed.
				if (result == null || !reload(task.TaskId)) {
					handler.sendEmptyMessage(3);
					return;
				}
				if (mode == null) {
					AlarmUtil.getInstance(getApplicationContext()).removeTaskAlarm(task);
				} else {
					AlarmUtil.getInstance(getApplicationContext()).addTaskAlarm(task);
				}
				handler.sendEmptyMessage(2);
			}
		}).start();
	}

	private void deleteTask() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Only -1 counts as failure; any other result goes on to clean up locally.
				if (HttpUtil.deleteTask(getApplicationContext(), task.TaskId) == -1) {
					handler.sendEmptyMessage(3);
					return;
				}
				// Removes the alarm (only when Body is set), this task's attachment and actor
				// rows, then the task row. A database error is logged and the screen still closes.
				try {
					if (task.Body != null) {
						AlarmUtil.getInstance(getApplicationContext()).removeTaskAlarm(task);
					}
					DataHelper.get(getApplicationContext()).getAttachmentDao().delete(DataHelper
							.get(getApplicationContext()).getAttachmentDao().queryBuilder().where()
							.eq("TaskId", task.TaskId).query());
					DataHelper.get(getApplicationContext()).getActorDao().delete(DataHelper
							.get(getApplicationContext()).getActorDao().queryBuilder().where()
							.eq("TaskId", task.TaskId).query());
					DataHelper.get(getApplicationContext()).getTaskDao().deleteById(task.TaskId);
				} catch (SQLException e) {
					e.printStackTrace();
				}
				handler.sendEmptyMessage(4);
			}
		}).start();
	}

	/** 删除服务器上的附件（store/removefile），成功后删本地记录 */
	private void removeFile(final Attachment attachment) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// attachment.Text holds FileInfo JSON; its FileId is sent as the fileid query
					// parameter.
					FileInfo info = HttpUtil.gson.fromJson(attachment.Text, FileInfo.class);
					HttpGet get = new HttpGet(new URI(HttpUtil.GET_DEL_FILE_URI + "fileid=" + info.FileId));
					HttpUtil.setHttpGet(get, getApplicationContext(), 1);
					HttpClient httpClient = new DefaultHttpClient();
					HttpResponse response = httpClient.execute(get);
					String json = EntityUtils.toString(response.getEntity());
					// Success needs HTTP 200 and Code 0. The local row is then deleted before the
					// reload, so a failed reload still leaves it removed.
					if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK
							&& HttpUtil.gson.fromJson(json, HttpUtil.CodeTask.class).Code == 0) {
						DataHelper.get(getApplicationContext()).getAttachmentDao().deleteById(attachment.AdditionId);
						if (reload(task.TaskId)) {
							handler.sendEmptyMessage(2);
							return;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Reached for any exception, any non-success response or a failed reload.
				handler.sendEmptyMessage(3);
			}
		}).start();
	}

	/**
	 * 从服务器取任务（task/find）存到本地：任务、参与人、附件、子任务，再读回 task 和界面要的列表。在子线程调用。
	 */
	private boolean reload(int taskId) {
		Task server = HttpUtil.getSentAndDaily(taskId, getApplicationContext());
		if (server == null) {
			return false;
		}
		try {
			// Local actor rows for the task are replaced, not merged, and each one gets the task's
			// TaskId before saving. ActorsNumber is taken from the list size.
			if (server.Actors != null) {
				server.ActorsNumber = server.Actors.size();
				DataHelper.get(getApplicationContext()).getActorDao().delete(DataHelper
						.get(getApplicationContext()).getActorDao().queryBuilder().where()
						.eq("TaskId", server.TaskId).query());
				for (int i = 0; i < server.Actors.size(); i++) {
					server.Actors.get(i).TaskId = server.TaskId;
					DataHelper.get(getApplicationContext()).getActorDao().createOrUpdate(server.Actors.get(i));
				}
			}
			// Attachments are only created or updated here; existing local rows for the task are
			// not cleared.
			if (server.Attachments != null) {
				server.AttachmentNumber = server.Attachments.size();
				for (int i = 0; i < server.Attachments.size(); i++) {
					DataHelper.get(getApplicationContext()).getAttachmentDao().createOrUpdate(server.Attachments.get(i));
				}
			}
			DataHelper.get(getApplicationContext()).getTaskDao().createOrUpdate(server);
			// Subtasks are saved after the parent; showTask later finds them by ParentId.
			if (server.SubTasks != null) {
				for (int i = 0; i < server.SubTasks.size(); i++) {
					DataHelper.get(getApplicationContext()).getTaskDao().createOrUpdate(server.SubTasks.get(i));
				}
			}
			logCount = HttpUtil.getTaskLogsCount(getApplicationContext(), server.TaskId + "");
			// 换执行人时从本地的团队成员里选
			if (server.TeamId != null && server.TeamId != 0) {
				// When the server returns a list, the local members of that team are replaced by
				// it; a null result keeps the old rows.
				List<TeamMember> members = HttpUtil.getTeamMember(server.TeamId, 0, 20, getApplicationContext());
				if (members != null) {
					DataHelper.get(getApplicationContext()).getTeamMemberDao().delete(DataHelper
							.get(getApplicationContext()).getTeamMemberDao().queryBuilder().where()
							.eq("TeamId", server.TeamId).query());
					for (int i = 0; i < members.size(); i++) {
						DataHelper.get(getApplicationContext()).getTeamMemberDao().createOrUpdate(members.get(i));
					}
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		// Actors is never null after a reload, so changeAlarm can iterate it.
		server.Actors = server.Actors == null ? new ArrayList<Actor>() : server.Actors;
		// Assigned last, from the worker thread, just before the handler message that makes
		// showTask read it.
		task = server;
		return true;
	}

	/** 把 task 显示到界面 */
	private void showTask() {
		bodyEdit.setText(task.Body);
		createNameText.setText(task.CreatorName);
		if (task.CreateTime != null) {
			createTimeText.setText(createFormat.format(task.CreateTime));
		}
		// 状态：0 待处理，90 已完成，91 已放弃，其余处理中
		String[] states = new String[] { getResources().getString(R.string.process_daiprocess),
				getResources().getString(R.string.process_status1), getResources().getString(R.string.process_status2),
				getResources().getString(R.string.process_status3) };
		// For example, TASK_COMPLETE with priority 1 picks states[2] and icons[1][2].
		int state = task.StatusCode == Task.TASK_INITIAL ? 0 : (task.StatusCode < Task.TASK_COMPLETE ? 1 : (task.StatusCode == Task.TASK_COMPLETE ? 2 : 3));
		statusText.setText(states[state]);
		int[][] icons = new int[][] { { R.drawable.onestate0, R.drawable.onestate1, R.drawable.onestate2, R.drawable.onestate3 },
				{ R.drawable.twostate0, R.drawable.twostate1, R.drawable.twostate2, R.drawable.twostate3 },
				{ R.drawable.threestate0, R.drawable.threestate1, R.drawable.threestate2, R.drawable.threestate3 } };
		// Priority 0 maps to 0, 1 to 1 and anything else to 2. The level selects the icon row, the
		// priority name and the significance image.
		int level = task.Priority == 0 ? 0 : (task.Priority == 1 ? 1 : 2);
		statusImage.setImageBitmap(BitmapFactory.decodeResource(getResources(), icons[level][state]));
		priorityText.setText(TaskCreateActivity.priorityNames(this)[level]);
		int[] significants = new int[] { R.drawable.significant1, R.drawable.significant2, R.drawable.significant3 };
		priorityImage.setImageBitmap(BitmapFactory.decodeResource(getResources(), significants[level]));

		if (task.EndTime == null) {
			endTimeText.setText("");
			endTimeDel.setVisibility(View.GONE);
		} else {
			endTimeText.setText(dateFormat.format(task.EndTime));
			endTimeDel.setVisibility(View.VISIBLE);
		}
		if (task.LocationAddress == null || task.LocationAddress.equals("")) {
			locationText.setText("");
			locationDel.setVisibility(View.GONE);
		} else {
			locationText.setText(task.LocationAddress);
			locationDel.setVisibility(View.VISIBLE);
		}

		// 团队：子任务也建在这个团队里
		TaskCreateActivity.selectedTeamId = task.TeamId == null ? 0 : task.TeamId;
		TaskSubCreateActivity.parentId = task.TaskId;
		// The default "none" label is replaced only when the team row exists locally.
		teamText.setText(getResources().getString(R.string.String_wu));
		if (task.TeamId != null && task.TeamId != 0) {
			try {
				Team team = DataHelper.get(getApplicationContext()).getTeamDao().queryForId(task.TeamId);
				if (team != null) {
					teamText.setText(team.TeamName);
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		executorText.setText(task.ExecutorName);
		executorImage.setImageBitmap(AvatarUtil.getAvatar(getApplicationContext(), task.ExecutorId + ""));

		// 参与人和自己的提醒
		actors.clear();
		myActor = null;
		try {
			List<Actor> list = DataHelper.get(getApplicationContext()).getActorDao().queryBuilder().where()
					.eq("TaskId", task.TaskId).query();
			if (task.Actors == null) {
				task.Actors = list;
			}
			for (int i = 0; i < list.size(); i++) {
				actors.add(list.get(i).ActorId + ":" + list.get(i).ActorName);
				if (list.get(i).ActorId != null && list.get(i).ActorId.intValue() == myId) {
					myActor = list.get(i);
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		actorAdapter.refresh();
		// A reminder is shown only when both mode and time are set. Mode 0 shows date and time
		// with "no loop". Other modes show only the time plus a loop label: 1 day, 2 week,
		// anything else month, formatted with Frequency (default 1). For example, mode 2 with
		// Frequency 3 formats the week string with 3.
		if (myActor == null || myActor.RemindMode == null || myActor.RemindTime == null) {
			alarmText.setText("");
			loopText.setText(getResources().getString(R.string.TaskProcess_noloop));
			alarmDel.setVisibility(View.GONE);
		} else {
			alarmDel.setVisibility(View.VISIBLE);
			if (myActor.RemindMode == 0) {
				alarmText.setText(createFormat.format(myActor.RemindTime));
				loopText.setText(getResources().getString(R.string.TaskProcess_noloop));
			} else {
				alarmText.setText(timeFormat.format(myActor.RemindTime));
				RemindRule rule = HttpUtil.gson.fromJson(myActor.RemindRule, RemindRule.class);
				int n = rule != null && rule.Frequency != null ? rule.Frequency : 1;
				int name = myActor.RemindMode == 1 ? R.string.TaskProcess_day
						: (myActor.RemindMode == 2 ? R.string.TaskProcess_week : R.string.TaskProcess_moth);
				loopText.setText(String.format(getResources().getString(name), n));
			}
		}
		dynamicNumber.setText(logCount + "");

		// 附件（文件类的动态），最后一项是"添加附件"
		attachments.clear();
		try {
			attachments.addAll(DataHelper.get(getApplicationContext()).getAttachmentDao().queryBuilder().where()
					.eq("TaskId", task.TaskId).and().eq("AdditionType", 1).query());
		} catch (SQLException e) {
			e.printStackTrace();
		}
		attachments.add(new Attachment());
		accessoryAdapter.refresh();

		// 子任务，最后一项是"添加子任务"
		subTasks.clear();
		try {
			subTasks.addAll(DataHelper.get(getApplicationContext()).getTaskDao().queryBuilder().where()
					.eq("ParentId", task.TaskId).query());
		} catch (SQLException e) {
			e.printStackTrace();
		}
		// A new adapter is set on each display, given the creator id (0 when null) and the fixed
		// arguments 0 and 1.
		subTasks.add(new Task());
		subAdapter = new TaskSubCreateAdapter(this, subTasks, (byte) 0,
				task.CreatorId == null ? 0 : task.CreatorId, 1);
		subListView.setAdapter(subAdapter);
	}

	/** 从团队成员里换执行人 */
	private void showExecutorDialog() {
		View view = LayoutInflater.from(this).inflate(R.layout.activity_task_create_actor, null);
		TextView title = (TextView) view.findViewById(R.id.task_create_actor_text);
		ListView list = (ListView) view.findViewById(R.id.task_create_actor_list);
		TextView ok = (TextView) view.findViewById(R.id.add_person_textview);
		TextView cancel = (TextView) view.findViewById(R.id.cancel_person_textview);
		final TaskProcessTeamActorAdapter teamActorAdapter = new TaskProcessTeamActorAdapter(this,
				task.ExecutorId + ":" + task.ExecutorName, actors, task.TeamId == null ? 0 : task.TeamId);
		// With no members to choose from, the title switches to the no-member text, but the dialog
		// still opens.
		if (teamActorAdapter.getCount() == 0) {
			title.setText(getResources().getString(R.string.createactor_nomember2));
		}
		list.setAdapter(teamActorAdapter);
		final AlertDialog dialog = new AlertDialog.Builder(this).setView(view).create();
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// Tapping a row marks that position as checked; the adapter decides the selection
				// held in getSelectedReceivers.
				teamActorAdapter.setChecked(position, true);
				teamActorAdapter.refresh();
			}
		});
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final String selected = teamActorAdapter.getSelectedReceivers();
				dialog.dismiss();
				// Sends nothing when the selection equals the current executor. Otherwise it
				// splits at the first colon: "17:name" sends id 17 and name "name".
				if (!selected.equals(task.ExecutorId + ":" + task.ExecutorName)) {
					change(new Change() {
						public int run() {
							return HttpUtil.changeExecutor(getApplicationContext(), task.TaskId,
									Integer.parseInt(selected.substring(0, selected.indexOf(":"))),
									selected.substring(selected.indexOf(":") + 1));
						}
					});
				}
			}
		});
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}
}

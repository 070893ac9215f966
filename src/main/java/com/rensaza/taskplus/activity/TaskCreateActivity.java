package com.rensaza.taskplus.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import com.rensaza.taskplus.adapter.TaskAccessoryAdapter;
import com.rensaza.taskplus.adapter.TaskCreateTeamActorAdapter;
import com.rensaza.taskplus.adapter.TaskEditGalleryAdapter;
import com.rensaza.taskplus.adapter.TaskPriorityAdapter;
import com.rensaza.taskplus.adapter.TaskSubCreateAdapter;
import com.rensaza.taskplus.model.Accessory;
import com.rensaza.taskplus.model.Actor;
import com.rensaza.taskplus.model.RemindRule;
import com.rensaza.taskplus.model.Task;
import com.rensaza.taskplus.model.Team;
import com.rensaza.taskplus.model.TeamMember;
import com.rensaza.taskplus.util.AlarmUtil;
import com.rensaza.taskplus.util.FileUtil;
import com.rensaza.taskplus.util.HttpUtil;

import java.io.File;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * 新建任务：内容、截止时间、提醒、优先级、团队和执行人、附件、子任务。保存时在子线程调用
 * HttpUtil.CreateTeamTask，成功后存入本地库、逐个上传附件并设置提醒闹铃。
 */
public class TaskCreateActivity extends Activity {

	public static final int REQUEST_END_TIME = 1;
	public static final int REQUEST_ALARM = 2;
	public static final int REQUEST_TEAM = 3;
	public static final int REQUEST_FILE = 4;

	/**
	 * Team chosen for the task being created (0 = personal task). Set by
	 * TaskCreateTeamListActivity's save and reset to 0 by HttpUtil.taskDialog after a failed
	 * create.
	 */
	public static int selectedTeamId = 0;

	/**
	 * 正在新建的任务的子任务，最后一项是"添加子任务"行。TaskSubCreateActivity 保存时往这里加或改，
	 * 回到本页时刷新。
	 */
	public static List<Task> subList = new ArrayList<Task>();

	EditText bodyEdit;
	LinearLayout endTimeLL;
	TextView endTimeText;
	ImageView endTimeDel;
	LinearLayout alarmLL;
	TextView alarmText;
	ImageView alarmDel;
	LinearLayout loopLL;
	TextView loopText;
	TextView significanceText;
	TextView teamText;
	LinearLayout personLL;
	GridView personGallery;
	ListView accessoryListView;
	ListView subListView;

	TaskEditGalleryAdapter galleryAdapter;
	TaskAccessoryAdapter accessoryAdapter;
	TaskSubCreateAdapter subAdapter;
	ProgressDialog progressDialog;

	int myId;
	String myName;
	/** 截止时间，null 为无截止时间 */
	Date endTime;
	byte priority = 0;
	/** 提醒方式：-1 未设置，0 一次，1 每天，2 每周，3 每月（同 CalendarsNewActivity 的 repetition） */
	int remindMode = -1;
	int frequency = 1;
	int[] days;
	Date remindTime;
	/** 执行人，"id:name" */
	ArrayList<String> receivers = new ArrayList<String>();
	List<Accessory> accessoryList = new ArrayList<Accessory>();

	SimpleDateFormat endFormat = new SimpleDateFormat("yyyy年M月d日");
	SimpleDateFormat alarmFormat = new SimpleDateFormat("M月d日 HH:mm");
	SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");

	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:// 创建成功
				progressDialog.dismiss();
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.taskCreate_ok),
						Toast.LENGTH_SHORT).show();
				// 任务列表重新加载当前的日期页
				TaskReceivedProcessingActivity.handler.sendEmptyMessage(200);
				selectedTeamId = 0;
				finish();
				break;
			case 2:// 服务器拒绝创建
				progressDialog.dismiss();
				String message = (String) msg.obj;
				Team team = null;
				try {
					team = DataHelper.get(getApplicationContext()).getTeamDao().queryForId(selectedTeamId);
				} catch (SQLException e) {
					e.printStackTrace();
				}
				// 团队任务数到了上限，团队创建者可以去升级团队
				if (team != null && team.CreatorId != null && team.CreatorId.intValue() == myId) {
					HttpUtil.taskMaxSize(TaskCreateActivity.this, message, selectedTeamId);
				} else {
					HttpUtil.taskDialog(TaskCreateActivity.this, message, 0);
				}
				break;
			case 3:// 网络错误
				progressDialog.dismiss();
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.String_network),
						Toast.LENGTH_SHORT).show();
				break;
			case 4:// 任务已创建，附件超出空间
				progressDialog.dismiss();
				TaskReceivedProcessingActivity.handler.sendEmptyMessage(200);
				HttpUtil.taskDialog(TaskCreateActivity.this, getResources().getString(R.string.process_teampay), 0);
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		setTitle(getResources().getString(R.string.taskCreate_taskCreate));
		setContentView(R.layout.activity_task_new_create);
		progressDialog = new ProgressDialog(this);
		progressDialog.setCancelable(false);
		progressDialog.setMessage(getResources().getString(R.string.changeaffirm_Wait));

		myId = DataHelper.get(getApplicationContext()).getAccount().getAccountId();
		myName = DataHelper.get(getApplicationContext()).getAccount().getFullName();

		// 团队详情、成员名片传来的团队（字符串），没有时为个人任务
		selectedTeamId = 0;
		if (getIntent().getStringExtra("teamId") != null) {
			selectedTeamId = Integer.parseInt(getIntent().getStringExtra("teamId"));
		}
		// 成员名片"发任务"预设的执行人，否则执行人是自己
		if (getIntent().getStringExtra("contact_receiver") != null) {
			receivers.add(getIntent().getStringExtra("contact_receiver"));
		} else {
			receivers.add(myId + ":" + myName);
		}
		// 任务列表选中的日期页决定默认截止日期：0 今天 …… 4 四天后，其他（过期、以后）不设
		int isDay = getIntent().getIntExtra("isDay", 0);
		if (isDay >= 0 && isDay <= 4) {
			Calendar cal = Calendar.getInstance();
			cal.add(Calendar.DATE, isDay);
			cal.set(Calendar.HOUR_OF_DAY, 21);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);
			endTime = cal.getTime();
		}

		bodyEdit = (EditText) findViewById(R.id.task_edit_body);
		endTimeLL = (LinearLayout) findViewById(R.id.task_edit_endtime);
		endTimeText = (TextView) findViewById(R.id.task_edit_endtime_text);
		endTimeDel = (ImageView) findViewById(R.id.task_edit_endtime_delete);
		alarmLL = (LinearLayout) findViewById(R.id.task_create_alarmtime);
		alarmText = (TextView) findViewById(R.id.task_create_alarmtime_text);
		alarmDel = (ImageView) findViewById(R.id.task_create_alarmtime_delete);
		loopLL = (LinearLayout) findViewById(R.id.task_create_loop_ll);
		loopText = (TextView) findViewById(R.id.task_create_loop);
		significanceText = (TextView) findViewById(R.id.task_create_significance);
		teamText = (TextView) findViewById(R.id.task_edit_person_button);
		personLL = (LinearLayout) findViewById(R.id.task_create_add_person_ll);
		personGallery = (GridView) findViewById(R.id.task_edit_gallery);
		accessoryListView = (ListView) findViewById(R.id.task_list_body);
		subListView = (ListView) findViewById(R.id.task_list_sub_body);

		showEndTime();
		showAlarm();
		significanceText.setText(priorityNames(this)[priority]);
		showTeam();
		galleryAdapter = new TaskEditGalleryAdapter(this, receivers, selectedTeamId);
		personGallery.setAdapter(galleryAdapter);
		if (selectedTeamId != 0) {
			loadMembers();
		}

		endTimeLL.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(TaskCreateActivity.this, CalendarsActivity.class);
				intent.putExtra("TaskCreateActivity", "TaskCreateActivity");
				intent.putExtra("TASK_PROCESS", "TASK_PROCESS");
				intent.putExtra("TaskCreateActivityLong", endTime == null ? -1 : endTime.getTime());
				startActivityForResult(intent, REQUEST_END_TIME);
			}
		});
		endTimeDel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				endTime = null;
				showEndTime();
			}
		});
		View.OnClickListener alarmListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(TaskCreateActivity.this, CalendarsNewActivity.class);
				intent.putExtra("repetition", remindMode == -1 ? 0 : remindMode);
				intent.putExtra("Frequency", frequency);
				intent.putExtra("days", days == null ? new int[0] : days);
				intent.putExtra("TaskCreateActivityLong", remindTime == null ? -1 : remindTime.getTime());
				startActivityForResult(intent, REQUEST_ALARM);
			}
		};
		alarmLL.setOnClickListener(alarmListener);
		loopLL.setOnClickListener(alarmListener);
		alarmDel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				remindMode = -1;
				remindTime = null;
				days = null;
				frequency = 1;
				showAlarm();
			}
		});
		significanceText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final String[] strs = priorityNames(TaskCreateActivity.this);
				showPriorityDialog(TaskCreateActivity.this, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						priority = (byte) which;
						significanceText.setText(strs[which]);
					}
				});
			}
		});
		teamText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(TaskCreateActivity.this, TaskCreateTeamListActivity.class);
				intent.putExtra("teamId", selectedTeamId);
				startActivityForResult(intent, REQUEST_TEAM);
			}
		});
		personLL.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (selectedTeamId == 0) {
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.createactor_nomember),
							Toast.LENGTH_SHORT).show();
				} else {
					showActorDialog();
				}
			}
		});

		// 附件：最后一项是"添加附件"
		Accessory add = new Accessory();
		add.fileName = getResources().getString(R.string.TaskProcess_addaccessory);
		accessoryList.add(add);
		accessoryAdapter = new TaskAccessoryAdapter(this, accessoryList);
		accessoryAdapter.setRemoveList(new TaskAccessoryAdapter.RemoveList() {
			@Override
			public void removeItem(int position) {
				accessoryList.remove(position);
				accessoryAdapter.refresh();
			}
		});
		accessoryListView.setAdapter(accessoryAdapter);
		accessoryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (position == accessoryList.size() - 1) {
					FileUtil.chooseFile(TaskCreateActivity.this, REQUEST_FILE);
				}
			}
		});

		// 子任务：最后一项是"添加子任务"
		subList.clear();
		subList.add(new Task());
		subAdapter = new TaskSubCreateAdapter(this, subList, (byte) 0, myId, 0);
		subAdapter.setSubDelList(new TaskSubCreateAdapter.SubDelList() {
			@Override
			public void delSubItem(int position) {
				subList.remove(position);
				subAdapter.refresh();
			}
		});
		subListView.setAdapter(subAdapter);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// TaskSubCreateActivity 改过 subList
		subAdapter.refresh();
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
			back();
			return true;
		case R.id.action_task_save:
			if (bodyEdit.getText().toString().trim().equals("")) {
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.process_nobody),
						Toast.LENGTH_SHORT).show();
				return true;
			}
			if (!HttpUtil.isNetWork(getApplicationContext())) {
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.String_network),
						Toast.LENGTH_SHORT).show();
				return true;
			}
			progressDialog.show();
			final Task task = buildTask();
			new Thread(new Runnable() {
				@Override
				public void run() {
					Task data = createTask(getApplicationContext(), task, handler);
					if (data == null) {
						return;
					}
					saveTask(data);
					if (data.SubTasks != null) {
						for (int i = 0; i < data.SubTasks.size(); i++) {
							saveTask(data.SubTasks.get(i));
						}
					}
					// 逐个上传附件，2008 为空间不足
					boolean isFull = false;
					for (int i = 0; i < accessoryList.size() - 1; i++) {
						int result = HttpUtil.uploadFiles(accessoryList.get(i).fileName, myId + "", "1",
								data.TaskId + "", accessoryList.get(i).filePath, getApplicationContext());
						if (result == 2008) {
							isFull = true;
							break;
						}
					}
					// 自己是参与人且设了提醒时定闹铃
					if (remindMode != -1 && remindTime != null && data.ExecutorId != null
							&& data.ExecutorId.intValue() == myId) {
						AlarmUtil.getInstance(getApplicationContext()).addTaskAlarm(data);
					}
					handler.sendEmptyMessage(isFull ? 4 : 1);
				}
			}).start();
			return true;
		}
		return false;
	}

	@Override
	public void onBackPressed() {
		back();
	}

	/** 内容没保存时先确认再退出 */
	private void back() {
		if (bodyEdit.getText().toString().trim().equals("")) {
			finish();
			return;
		}
		new AlertDialog.Builder(this)
				.setTitle(getResources().getString(R.string.taskreceived_Prompt))
				.setMessage(getResources().getString(R.string.taskCreate_tasknokeep))
				.setPositiveButton(getResources().getString(R.string.String_ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				})
				.setNegativeButton(getResources().getString(R.string.String_Cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				}).create().show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode != RESULT_OK || data == null) {
			return;
		}
		switch (requestCode) {
		case REQUEST_END_TIME:
			// repetition 0 是"清除"
			if (data.getIntExtra("repetition", 1) == 0) {
				endTime = null;
			} else {
				endTime = new Date(data.getLongExtra("tick", 0));
			}
			showEndTime();
			break;
		case REQUEST_ALARM:
			remindMode = data.getIntExtra("repetition", 0);
			remindTime = new Date(data.getLongExtra("tick", 0));
			frequency = data.getIntExtra("Frequency", 1);
			days = data.getIntArrayExtra("days");
			showAlarm();
			break;
		case REQUEST_TEAM:
			// TaskCreateTeamListActivity 把所选团队放在 selectedTeamId；换了团队执行人回到自己
			receivers.clear();
			receivers.add(myId + ":" + myName);
			galleryAdapter = new TaskEditGalleryAdapter(this, receivers, selectedTeamId);
			personGallery.setAdapter(galleryAdapter);
			showTeam();
			if (selectedTeamId != 0) {
				loadMembers();
			}
			break;
		case REQUEST_FILE:
			String path = FileUtil.getPath(this, data.getData());
			if (path != null) {
				Accessory accessory = new Accessory();
				accessory.fileName = new File(path).getName();
				accessory.filePath = path;
				accessory.CreateTime = new Date();
				accessory.peopleid = myId;
				accessory.FullName = myName;
				accessoryList.add(accessoryList.size() - 1, accessory);
				accessoryAdapter.refresh();
			}
			break;
		}
	}

	private void showEndTime() {
		if (endTime == null) {
			endTimeText.setText("");
			endTimeDel.setVisibility(View.GONE);
		} else {
			endTimeText.setText(endFormat.format(endTime));
			endTimeDel.setVisibility(View.VISIBLE);
		}
	}

	private void showAlarm() {
		if (remindMode == -1) {
			alarmText.setText("");
			loopText.setText(getResources().getString(R.string.TaskProcess_noloop));
			alarmDel.setVisibility(View.GONE);
			return;
		}
		alarmDel.setVisibility(View.VISIBLE);
		if (remindMode == 0) {
			alarmText.setText(alarmFormat.format(remindTime));
			loopText.setText(getResources().getString(R.string.TaskProcess_noloop));
		} else {
			alarmText.setText(timeFormat.format(remindTime));
			loopText.setText(loopName(remindMode, frequency));
		}
	}

	/** 普通、重要、非常重要（TaskPriorityAdapter 按这几个字配图标） */
	static String[] priorityNames(Context context) {
		return new String[] { context.getResources().getString(R.string.process_important1),
				context.getResources().getString(R.string.process_important2),
				context.getResources().getString(R.string.process_important3) };
	}

	/** 选优先级的对话框（新建任务、子任务、处理任务共用），选中的一项交给 listener */
	static void showPriorityDialog(Activity activity, DialogInterface.OnClickListener listener) {
		new AlertDialog.Builder(activity)
				.setTitle(activity.getResources().getString(R.string.taskCreate_biaoshi))
				.setAdapter(new TaskPriorityAdapter(activity, priorityNames(activity)), listener).create().show();
	}

	/** 每 n 天/周/月 */
	private String loopName(int mode, int n) {
		if (mode == 1) {
			return String.format(getResources().getString(R.string.TaskProcess_day), n);
		} else if (mode == 2) {
			return String.format(getResources().getString(R.string.TaskProcess_week), n);
		}
		return String.format(getResources().getString(R.string.TaskProcess_moth), n);
	}

	private void showTeam() {
		if (selectedTeamId == 0) {
			teamText.setText(getResources().getString(R.string.String_wu));
			return;
		}
		try {
			Team team = DataHelper.get(getApplicationContext()).getTeamDao().queryForId(selectedTeamId);
			if (team != null) {
				teamText.setText(team.TeamName);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/** 把团队成员存到本地，执行人列表从本地读 */
	private void loadMembers() {
		final int teamId = selectedTeamId;
		new Thread(new Runnable() {
			@Override
			public void run() {
				List<TeamMember> members = HttpUtil.getTeamMember(teamId, 0, 20, TaskCreateActivity.this);
				if (members == null) {
					return;
				}
				try {
					List<TeamMember> old = DataHelper.get(getApplicationContext()).getTeamMemberDao()
							.queryBuilder().where().eq("TeamId", teamId).query();
					DataHelper.get(getApplicationContext()).getTeamMemberDao().delete(old);
					for (int i = 0; i < members.size(); i++) {
						DataHelper.get(getApplicationContext()).getTeamMemberDao().createOrUpdate(members.get(i));
					}
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/** 从团队成员里选执行人 */
	private void showActorDialog() {
		View view = LayoutInflater.from(this).inflate(R.layout.activity_task_create_actor, null);
		TextView title = (TextView) view.findViewById(R.id.task_create_actor_text);
		ListView list = (ListView) view.findViewById(R.id.task_create_actor_list);
		TextView ok = (TextView) view.findViewById(R.id.add_person_textview);
		TextView cancel = (TextView) view.findViewById(R.id.cancel_person_textview);
		final TaskCreateTeamActorAdapter actorAdapter = new TaskCreateTeamActorAdapter(this,
				receivers.size() > 0 ? receivers.get(0) : "", receivers, selectedTeamId);
		if (actorAdapter.getCount() == 0) {
			title.setText(getResources().getString(R.string.createactor_nomember2));
		}
		list.setAdapter(actorAdapter);
		final AlertDialog dialog = new AlertDialog.Builder(this).setView(view).create();
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				actorAdapter.setChecked(position, true);
				actorAdapter.refresh();
			}
		});
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!actorAdapter.getSelectedReceivers().equals("")) {
					receivers.clear();
					receivers.add(actorAdapter.getSelectedReceivers());
					galleryAdapter.notifyDataSetChanged();
				}
				dialog.dismiss();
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

	/** 按界面上的内容组装要提交的任务 */
	private Task buildTask() {
		Task task = new Task();
		task.RowId = UUID.randomUUID();
		task.Body = bodyEdit.getText().toString();
		task.Summary = task.Body.split("\\n")[0];
		task.StatusCode = Task.TASK_INITIAL;
		task.Priority = priority;
		task.EndTime = endTime;
		task.CreateTime = new Date();
		task.TeamId = selectedTeamId == 0 ? null : selectedTeamId;
		task.CreatorId = myId;
		task.CreatorName = myName;
		String receiver = receivers.get(0);
		task.ExecutorId = Integer.parseInt(receiver.substring(0, receiver.indexOf(":")));
		task.ExecutorName = receiver.substring(receiver.indexOf(":") + 1);

		// 提醒是执行人自己的
		Actor executor = new Actor();
		executor.ActorId = task.ExecutorId;
		executor.ActorName = task.ExecutorName;
		if (remindMode != -1) {
			task.RemindMode = (byte) remindMode;
			task.RemindTime = remindTime;
			if (remindMode != 0) {
				RemindRule rule = new RemindRule();
				rule.Frequency = frequency;
				if (days != null) {
					rule.Days = new ArrayList<Integer>();
					for (int i = 0; i < days.length; i++) {
						rule.Days.add(days[i]);
					}
				}
				task.RemindRule = HttpUtil.gson.toJson(rule);
			}
			executor.RemindMode = task.RemindMode;
			executor.RemindRule = task.RemindRule;
			executor.RemindTime = task.RemindTime;
		}
		task.Actors = new ArrayList<Actor>();
		task.Actors.add(executor);
		// 创建者也是参与人
		if (task.ExecutorId.intValue() != myId) {
			Actor creator = new Actor();
			creator.ActorId = myId;
			creator.ActorName = myName;
			task.Actors.add(creator);
		}

		task.SubTasks = new ArrayList<Task>();
		for (int i = 0; i < subList.size() - 1; i++) {
			Task sub = subList.get(i);
			sub.TeamId = task.TeamId;
			task.SubTasks.add(sub);
		}
		return task;
	}

	/**
	 * 在子线程提交新任务（新建任务、子任务共用）：成功时返回服务器存下的任务；网络错误时给 handler 发 3，
	 * 服务器拒绝时发 2（obj 为服务器的 Message），都返回 null
	 */
	static Task createTask(Context context, Task task, Handler handler) {
		HttpUtil.CodeTask codeTask = HttpUtil.CreateTeamTask(context, task);
		if (codeTask == null) {
			handler.sendEmptyMessage(3);
			return null;
		}
		if (codeTask.Code != 0 || codeTask.Data == null) {
			Message msg = new Message();
			msg.what = 2;
			msg.obj = codeTask.Message;
			handler.sendMessage(msg);
			return null;
		}
		return codeTask.Data;
	}

	/** 存服务器返回的任务和参与人（同任务列表的做法） */
	private void saveTask(Task task) {
		try {
			if (task.Actors != null) {
				task.ActorsNumber = task.Actors.size();
			}
			if (task.Attachments != null) {
				task.AttachmentNumber = task.Attachments.size();
			}
			DataHelper.get(getApplicationContext()).getTaskDao().createOrUpdate(task);
			if (task.Actors != null) {
				for (int i = 0; i < task.Actors.size(); i++) {
					task.Actors.get(i).TaskId = task.TaskId;
					if (DataHelper.get(getApplicationContext()).getActorDao().queryBuilder().where()
							.eq("TaskId", task.TaskId).and().eq("ActorId", task.Actors.get(i).ActorId)
							.queryForFirst() == null) {
						DataHelper.get(getApplicationContext()).getActorDao().create(task.Actors.get(i));
					}
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
}

/*
 * Builds a subtask from a small form prefilled from string, long and int intent extras. When
 * isCreate is not 1, the Task goes into TaskCreateActivity.subList: it replaces the element at
 * position, or is inserted just before the list's last element, and the screen closes. When
 * isCreate is 1, it takes the static parentId that TaskProcessActivity set as its ParentId. It is
 * then created on the server through TaskCreateActivity.createTask on a worker thread and saved
 * locally. The handler closes the progress dialog and reports the result.
 */
package com.rensaza.taskplus.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.rensaza.taskplus.DataHelper;
import com.rensaza.taskplus.R;
import com.rensaza.taskplus.model.Task;
import com.rensaza.taskplus.util.HttpUtil;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

/**
 * 新建或修改子任务（TaskSubCreateAdapter 打开）。在新建任务页里打开时把子任务交回
 * TaskCreateActivity.subList；在处理任务页里打开（isCreate 1）时直接在服务器上创建，父任务是 parentId。
 */
public class TaskSubCreateActivity extends Activity {

	/**
	 * Request code for the calendar screen.
	 */
	public static final int REQUEST_END_TIME = 1;

	/** 处理任务页当前任务的 TaskId，isCreate 为 1 时作为子任务的 ParentId */
	public static int parentId = 0;

	EditText bodyEdit;
	LinearLayout endTimeLL;
	TextView endTimeText;
	ImageView endTimeDel;
	TextView significanceText;
	LinearLayout locationLL;
	TextView locationText;
	ProgressDialog progressDialog;

	/**
	 * A null endTime means no deadline.
	 */
	Date endTime;
	byte priority = 0;
	String location;
	int teamId = 0;
	/**
	 * 1 means create on the server; any other value returns the subtask to
	 * TaskCreateActivity.subList.
	 */
	int isCreate = 0;
	/** 修改的是 subList 里的第几项，-1 为新加 */
	int position = -1;

	SimpleDateFormat endFormat = new SimpleDateFormat("yyyy年M月d日");

	/**
	 * Every message first dismisses the progress dialog. 1 confirms and closes, 2 shows msg.obj as
	 * a String through HttpUtil.taskDialog, 3 shows the network toast.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			progressDialog.dismiss();
			switch (msg.what) {
			case 1:
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.taskCreate_ok),
						Toast.LENGTH_SHORT).show();
				finish();
				break;
			case 2:
				HttpUtil.taskDialog(TaskSubCreateActivity.this, (String) msg.obj, 1);
				break;
			case 3:
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.String_network),
						Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		setTitle(getResources().getString(R.string.subtask_add2));
		setContentView(R.layout.activity_subtask_create);
		progressDialog = new ProgressDialog(this);
		progressDialog.setCancelable(false);
		progressDialog.setMessage(getResources().getString(R.string.changeaffirm_Wait));

		bodyEdit = (EditText) findViewById(R.id.task_edit_body);
		endTimeLL = (LinearLayout) findViewById(R.id.task_edit_endtime);
		endTimeText = (TextView) findViewById(R.id.task_edit_endtime_text);
		endTimeDel = (ImageView) findViewById(R.id.task_edit_endtime_delete);
		significanceText = (TextView) findViewById(R.id.task_create_significance);
		locationLL = (LinearLayout) findViewById(R.id.task_create_baidumap_ll);
		locationText = (TextView) findViewById(R.id.task_create_baidumap_text);

		// 修改时带着原来的内容
		if (getIntent().getStringExtra("editText") != null) {
			bodyEdit.setText(getIntent().getStringExtra("editText"));
		}
		// Only a positive time is used; -1 or 0 leaves no deadline.
		if (getIntent().getLongExtra("endTime", -1) > 0) {
			endTime = new Date(getIntent().getLongExtra("endTime", -1));
		}
		if (getIntent().getStringExtra("Priority") != null) {
			// The priority arrives as a string and is used directly as an index into
			// priorityNames, so it must be within that array.
			priority = Byte.parseByte(getIntent().getStringExtra("Priority"));
		}
		location = getIntent().getStringExtra("location");
		if (getIntent().getStringExtra("teamId") != null) {
			teamId = Integer.parseInt(getIntent().getStringExtra("teamId"));
		}
		isCreate = getIntent().getIntExtra("isCreate", 0);
		position = getIntent().getIntExtra("position", -1);

		showEndTime();
		significanceText.setText(TaskCreateActivity.priorityNames(this)[priority]);
		// The location is passed through unchanged; without one its row is hidden.
		if (location == null) {
			locationLL.setVisibility(View.GONE);
		} else {
			locationText.setText(location);
		}

		endTimeLL.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(TaskSubCreateActivity.this, CalendarsActivity.class);
				intent.putExtra("TaskCreateActivity", "TaskSubCreateActivity");
				intent.putExtra("TASK_PROCESS", "TASK_PROCESS");
				// Passes the current deadline in milliseconds, or -1 when there is none.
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
		significanceText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final String[] strs = TaskCreateActivity.priorityNames(TaskSubCreateActivity.this);
				TaskCreateActivity.showPriorityDialog(TaskSubCreateActivity.this, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The dialog position becomes the priority byte.
						priority = (byte) which;
						significanceText.setText(strs[which]);
					}
				});
			}
		});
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
			finish();
			return true;
		case R.id.action_task_save:
			if (bodyEdit.getText().toString().trim().equals("")) {
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.process_nobody),
						Toast.LENGTH_SHORT).show();
				return true;
			}
			// Each save builds a fresh Task with a new RowId, so an edit replaces the list element
			// entirely.
			final Task sub = new Task();
			sub.RowId = UUID.randomUUID();
			sub.Body = bodyEdit.getText().toString();
			// Summary is the first line of the body: "Buy\nmilk" gives "Buy".
			sub.Summary = sub.Body.split("\\n")[0];
			sub.StatusCode = Task.TASK_INITIAL;
			sub.Priority = priority;
			sub.EndTime = endTime;
			sub.LocationAddress = location;
			// Team 0 is stored as no team.
			sub.TeamId = teamId == 0 ? null : teamId;
			sub.CreateTime = new Date();
			sub.CreatorId = DataHelper.get(getApplicationContext()).getAccount().getAccountId();
			sub.CreatorName = DataHelper.get(getApplicationContext()).getAccount().getFullName();
			// The creator is also the executor.
			sub.ExecutorId = sub.CreatorId;
			sub.ExecutorName = sub.CreatorName;
			if (isCreate != 1) {
				// 交给新建任务页，随父任务一起提交
				if (position >= 0 && position < TaskCreateActivity.subList.size() - 1) {
					TaskCreateActivity.subList.set(position, sub);
				} else {
					TaskCreateActivity.subList.add(TaskCreateActivity.subList.size() - 1, sub);
				}
				finish();
				return true;
			}
			sub.ParentId = parentId;
			progressDialog.show();
			new Thread(new Runnable() {
				@Override
				public void run() {
					// The handler is passed to createTask. On a null result this thread posts
					// nothing itself.
					Task data = TaskCreateActivity.createTask(getApplicationContext(), sub, handler);
					if (data == null) {
						return;
					}
					try {
						// A local save error is logged and success is still reported.
						DataHelper.get(getApplicationContext()).getTaskDao().createOrUpdate(data);
					} catch (SQLException e) {
						e.printStackTrace();
					}
					handler.sendEmptyMessage(1);
				}
			}).start();
			return true;
		}
		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_END_TIME && resultCode == RESULT_OK && data != null) {
			// repetition 0 clears the deadline; a missing extra defaults to 1, so the tick is
			// used.
			if (data.getIntExtra("repetition", 1) == 0) {
				endTime = null;
			} else {
				endTime = new Date(data.getLongExtra("tick", 0));
			}
			showEndTime();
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
}

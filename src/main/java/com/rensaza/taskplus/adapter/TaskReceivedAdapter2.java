/*
 * Backs a swipeable list of tasks. Each row view is inflated here, and fillValues fills it with
 * the member count, an alarm icon, the attachment count, a cached executor avatar, the first line
 * of the body, the team name and a priority/status icon. The two swipe buttons toggle a task
 * between complete and processing, or delete it. Each button runs its server call on a new thread
 * and, on success, updates the local database and posts a message to the static handler of the
 * activity selected by screen. The swipe row closes as soon as the thread starts, without waiting
 * for the reply.
 */
package com.rensaza.taskplus.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.rensaza.taskplus.DataHelper;
import com.rensaza.taskplus.R;
import com.rensaza.taskplus.activity.CompletedActivity;
import com.rensaza.taskplus.activity.HavegiveActivity;
import com.rensaza.taskplus.activity.InboxActivity;
import com.rensaza.taskplus.activity.PriorityActivity;
import com.rensaza.taskplus.activity.TaskHttpSearchActivity;
import com.rensaza.taskplus.activity.TaskReceivedProcessingActivity;
import com.rensaza.taskplus.activity.TeamDetailActivity;
import com.rensaza.taskplus.model.Actor;
import com.rensaza.taskplus.model.Task;
import com.rensaza.taskplus.ui.CircularImage;
import com.rensaza.taskplus.util.AvatarUtil;
import com.rensaza.taskplus.util.HttpUtil;
import com.rensaza.taskplus.view.SwipeLayout;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

//抽象实现listView之侧滑效果
public class TaskReceivedAdapter2 extends BaseSwipeAdapter2 {

	/**
	 * Used to inflate rows, read resources, and reach DataHelper, AvatarUtil and HttpUtil.
	 */
	private Context context;
	/**
	 * Items are changed in place: the ok action rewrites StatusCode on the same Task object the
	 * row shows.
	 */
	private List<Task> tasks;

	TaskDelete delete;
	TaskOK ok;
	TaskAgain again;

	/**
	 * Avatar cache keyed by ExecutorId as a string; this class only adds entries, so each
	 * executor's bitmap stays for the adapter's lifetime.
	 */
	HashMap<String, Bitmap> map = new HashMap<String, Bitmap>();
	static int count = 0;

	/**
	 * Picks the activity handler that gets the result: 0 TaskReceivedProcessingActivity, 1
	 * InboxActivity, 2 CompletedActivity, 3 HavegiveActivity, 4 PriorityActivity, 5
	 * TaskHttpSearchActivity, 6 TeamDetailActivity; any other value sends nothing.
	 */
	int screen = 0;

	public TaskReceivedAdapter2(Context context, List<Task> tasks,
			int screen) {
		this.context = context;
		this.tasks = new ArrayList<Task>();
		// The caller's list itself is kept, so changes the caller makes to it appear after
		// refresh().
		this.tasks = tasks;
		this.screen = screen;
	}
	
	/**
	 * Swaps in a new backing list; the no-argument refresh only redraws after in-place changes to
	 * the current list.
	 */
	public void refresh(List<Task> tasks) {
		this.tasks = tasks;
		notifyDataSetChanged();
	}

	public void refresh() {
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// A null list yields zero rows, so the list can be attached before data arrives.
		return tasks == null ? 0 : tasks.size();
	}

	@Override
	public Object getItem(int position) {
		return tasks.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getSwipeLayoutResourceId(int position) {
		// Every row uses the same swipe id, and fillValues looks up the row's SwipeLayout through
		// it.
		return R.id.swipe;
	}

	//新加一个Item
	@Override
	public View generateView(int position, ViewGroup parent) {
		// Inflated without a parent, so the layout's root parameters are not resolved against the
		// list.
		return LayoutInflater.from(context).inflate(
				R.layout.item_new_processing_task, null);
	}

	//填充每个Item的空间值
	@SuppressWarnings("deprecation")
	@Override
	public void fillValues(final int position, View convertView, ViewHolder v) {
		//单个View,方便停止滑动
		final SwipeLayout swipeLayout = (SwipeLayout) convertView
				.findViewById(getSwipeLayoutResourceId(position));
		// With an empty list nothing is bound and no click listeners are set.
		if (tasks.size() > 0) {
			final Task task = tasks.get(position);
			v.okText.setText(context.getResources().getString(
					R.string.TaskRecrivedAdapter_ok));
			v.deleteText.setText(context.getResources().getString(
					R.string.TaskRecrivedAdapter_delete));
			// When ActorsNumber is null, the member text and alarm icon are left untouched.
			if (task.ActorsNumber != null) {
				v.memberText.setText("" + task.ActorsNumber);
				v.naozhongImage.setVisibility(View.GONE);
				// The alarm shows only if an actor row for this task belongs to the logged-in
				// account, has a RemindMode and has a RemindTime later than now; e.g. a reminder
				// one hour ahead shows it, one a minute past hides it. If several rows match, the
				// last one decides.
				try {
					//获取共享员列表
					List<Actor> actors = DataHelper
							.get(context)
							.getActorDao()
							.queryBuilder()
							.where()
							.eq("TaskId", task.TaskId).query();
					if (actors != null) {
						for (int i = 0; i < actors.size(); i++) {
							if (actors.get(i).ActorId == DataHelper
									.get(context).getAccount().getAccountId()) {
								if (actors.get(i).RemindMode != null) { //提醒模式
									if (actors.get(i).RemindTime != null) { //提醒时间
										if (actors.get(i).RemindTime.getTime() > System.currentTimeMillis()) {
											v.naozhongImage.setVisibility(View.VISIBLE);
										} else {
											v.naozhongImage.setVisibility(View.GONE);
										}
									} else {
										v.naozhongImage.setVisibility(View.GONE);
									}
								} else {
									v.naozhongImage.setVisibility(View.GONE);
								}
							}

						}
					}
				} catch (SQLException e) {
					// On a query failure the alarm stays hidden, as set just above.
					e.printStackTrace();
				}
			}
			if (task.AttachmentNumber != null) {//附件数量
				v.accessoryText.setText("" + task.AttachmentNumber);
			}
			// The first row for an executor loads the avatar through AvatarUtil and stores it;
			// later rows for the same executor reuse that bitmap.
			if (map.get(task.ExecutorId + "") != null) { //头像缓存
				v.avatar.setImageBitmap(map.get(task.ExecutorId + ""));
			} else {
				v.avatar.setImageBitmap(AvatarUtil.getAvatar(context, task.ExecutorId
						+ ""));
				map.put(task.ExecutorId + "",
						AvatarUtil.getAvatar(context, task.ExecutorId + ""));
			}
			if (task.Body.trim().split("\n").equals("")) {
				v.body.setText("");
			} else {
				if (task.Body.trim().split("\n") == null) {
					v.body.setText("");
				} else {
					// Only the first line of the trimmed body is shown; e.g. "  Buy milk\nand
					// eggs" shows "Buy milk". Body must not be null here.
					v.body.setText(task.Body.trim().split("\n")[0]);
				}
			}

			// The team label is hidden by default and shown only for a non-null, non-zero TeamId
			// whose lookup does not throw.
			v.teamName.setVisibility(View.GONE);
			if (task.TeamId != null) {//团队名称
				if (task.TeamId !=0) {
					try {
						if (DataHelper.get(context).getTeamDao().queryForId(task.TeamId) != null
								&& DataHelper
										.get(context)
										.getTeamDao()
										.queryForId(task.TeamId) != null) {
							v.teamName.setText(DataHelper.get(context)
									.getTeamDao().queryForId(task.TeamId).TeamName);
						}
						v.teamName.setVisibility(View.VISIBLE);
					} catch (SQLException e) {
						e.printStackTrace();
					}
				} else {
					v.teamName.setVisibility(View.GONE);
				}
			} else {
				v.teamName.setVisibility(View.GONE);
			}

			//优先级别
			if(task.Priority==0){
				// Priority 0 uses the one* icons, 1 the two* icons and any other value the three*
				// icons. Within each set, TASK_INITIAL picks state0, a status strictly between
				// initial and complete picks state1, TASK_COMPLETE picks state2, and any other
				// status picks state3.
				if(task.StatusCode==Task.TASK_INITIAL){
					v.stateImage.setImageDrawable(context.getResources().getDrawable(R.drawable.onestate0));
				}else if(task.StatusCode>Task.TASK_INITIAL&&task.StatusCode<Task.TASK_COMPLETE){
					v.stateImage.setImageDrawable(context.getResources().getDrawable(R.drawable.onestate1));
				}else if(task.StatusCode==Task.TASK_COMPLETE){
					v.stateImage.setImageDrawable(context.getResources().getDrawable(R.drawable.onestate2));
				}else{
					v.stateImage.setImageDrawable(context.getResources().getDrawable(R.drawable.onestate3));
				}
			}else if(task.Priority==1){
				if(task.StatusCode==Task.TASK_INITIAL){
					v.stateImage.setImageDrawable(context.getResources().getDrawable(R.drawable.twostate0));
				}else if(task.StatusCode>Task.TASK_INITIAL&&task.StatusCode<Task.TASK_COMPLETE){
					v.stateImage.setImageDrawable(context.getResources().getDrawable(R.drawable.twostate1));
				}else if(task.StatusCode==Task.TASK_COMPLETE){
					v.stateImage.setImageDrawable(context.getResources().getDrawable(R.drawable.twostate2));
				}else{
					v.stateImage.setImageDrawable(context.getResources().getDrawable(R.drawable.twostate3));
				}
			}else{
				if(task.StatusCode==Task.TASK_INITIAL){
					v.stateImage.setImageDrawable(context.getResources().getDrawable(R.drawable.threestate0));
				}else if(task.StatusCode>Task.TASK_INITIAL&&task.StatusCode<Task.TASK_COMPLETE){
					v.stateImage.setImageDrawable(context.getResources().getDrawable(R.drawable.threestate1));
				}else if(task.StatusCode==Task.TASK_COMPLETE){
					v.stateImage.setImageDrawable(context.getResources().getDrawable(R.drawable.threestate2));
				}else{
					v.stateImage.setImageDrawable(context.getResources().getDrawable(R.drawable.threestate3));
				}
			}

			//任务状态
			if (task.StatusCode == Task.TASK_COMPLETE) {
				// For a completed task the ok button reopens it, so its label changes to match.
				v.okText.setText(context.getResources().getString(
						R.string.TaskRecrivedAdapter_Handle));
			} else {
				v.okText.setText(context.getResources().getString(
						R.string.TaskRecrivedAdapter_ok));
			}

			v.okText.setOnClickListener(new View.OnClickListener() { //处理
				@Override
				public void onClick(View v) {
					// The network call runs off the UI thread; results reach the screen only
					// through the activity handlers.
					new Thread(new Runnable() {

						@Override
						public void run() {
							int code = 0;
							if (task.StatusCode == Task.TASK_COMPLETE) {
								code = HttpUtil.changeStatus(context, task.TaskId, Task.TASK_PROCESSING);
							} else {
								code = HttpUtil.changeStatus(context, task.TaskId, Task.TASK_COMPLETE);
							}
							// A -1 result counts as failure: no local change is made and no
							// message is sent.
							if (-1 != code) {
								try {
									// Mirrors the status just sent to the server, e.g. completed
									// becomes processing, so the saved row matches.
									if (task.StatusCode == Task.TASK_COMPLETE) {
										task.StatusCode = Task.TASK_PROCESSING;
									} else {
										task.StatusCode = Task.TASK_COMPLETE;
									}
									DataHelper.get(context).getTaskDao()
											.update(task);
									Message message = new Message();
									message.what = 200;
									if (screen == 0) {
										TaskReceivedProcessingActivity.handler
												.sendMessage(message);
									} else if (screen == 1) {
										InboxActivity.handler
												.sendMessage(message);
									} else if (screen == 2) {
										// Screens 2, 3 and 5 also receive the row position in
										// arg1; screen 5 gets the new status in arg2 as well.
										message.arg1 = position;
										CompletedActivity.handler
												.sendMessage(message);
									} else if (screen == 3) {
										message.arg1 = position;
										HavegiveActivity.handler
												.sendMessage(message);
									} else if (screen == 4) {
										PriorityActivity.handler
												.sendMessage(message);
									} else if (screen == 5) {
										message.arg1 = position;
										message.arg2 = task.StatusCode;
										TaskHttpSearchActivity.handler
												.sendMessage(message);
									} else if (screen == 6) {
										TeamDetailActivity.handler.sendMessage(message);
									}
								} catch (SQLException e) {
									e.printStackTrace();
								}
							}
						}
					}).start();
					// Closes right after the thread starts, before the server has answered.
					swipeLayout.close();

				}
			});
			v.deleteText.setOnClickListener(new View.OnClickListener() { //删除

						@Override
						public void onClick(View v) {
							new Thread(new Runnable() {
								@Override
								public void run() {
									int code = HttpUtil
											.deleteTask(context, task.TaskId);
									// Local rows are removed only after the server delete does not
									// return -1.
									if (-1 != code) {
										try {
											// 删除所有共享列表
											DataHelper
													.get(context)
													.getActorDao()
													.delete(DataHelper.get(context).getActorDao()
													.queryForEq("TaskId",
															task.TaskId));
											// 删除所有附件列表
											DataHelper
													.get(context)
													.getAttachmentDao()
													.delete(DataHelper.get(context).getAttachmentDao()
													.queryForEq("TaskId",
															task.TaskId));
											DataHelper.get(context)
													.getTaskDao().delete(task);
											Message message = new Message();
											message.what = 200;
											if (screen == 0) {
												TaskReceivedProcessingActivity.handler
														.sendMessage(message);
											} else if (screen == 1) {
												InboxActivity.handler
														.sendMessage(message);
											} else if (screen == 2) {
												message.arg1 = position;
												CompletedActivity.handler
														.sendMessage(message);
											} else if (screen == 3) {
												message.arg1 = position;
												HavegiveActivity.handler
														.sendMessage(message);
											} else if (screen == 4) {
												PriorityActivity.handler
														.sendMessage(message);
											} else if (screen == 5) {
												// The search screen gets 201 instead of 200, telling
												// it this was a deletion, along with the position.
												message.what = 201;
												message.arg1 = position;
												TaskHttpSearchActivity.handler
														.sendMessage(message);
											} else if (screen == 6) {
												TeamDetailActivity.handler
														.sendMessage(message);
											}
										} catch (SQLException e) {
											e.printStackTrace();
										}
									}
								}
							}).start();
							// As with ok, the row closes without waiting for the delete to finish.
							swipeLayout.close();

						}
					});

		}
	}

	//ListView的每一行
	public static class ViewHolder {
		public View view;
		public TextView memberText;
		public CircularImage avatar;
		public TextView teamName;
		/**
		 * Alarm icon, visible only while the current account has a pending reminder on the task.
		 */
		public ImageView naozhongImage;
		public TextView okText;
		public TextView deleteText;

		public TextView body;
		public ImageView accessoryImage;
		public TextView accessoryText;

		public ImageView memberImage;

		public ImageView stateImage;
	}

	public void setTaskDelete(TaskDelete d) {
		this.delete = d;
	}

	public void setTaskOk(TaskOK ok) {
		this.ok = ok;
	}

	public void setTaskAgain(TaskAgain again) {
		this.again = again;
	}

	public interface TaskDelete {
		void setTaskDelete(int position);
	}

	public interface TaskOK {
		void setTaskOk(int position);
	}

	public interface TaskAgain {
		void setTaskAgain(int position);
	}

}

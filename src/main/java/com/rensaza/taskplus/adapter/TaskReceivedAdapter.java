/*
 * Binds a list of tasks to swipeable rows, each showing the executor's avatar, the first line of
 * the task body, member and attachment counts, a reminder clock, the team name and a state icon
 * picked by priority and status. Avatars are cached in a map keyed by executor id and shared by
 * all rows until mapQC clears it. Each row has two swipe actions: one toggles the task between
 * complete and processing, the other deletes it. Both call the server on a new thread, then change
 * the local database and post a message to the static handler of the screen chosen by the
 * constructor's screen value.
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
import com.rensaza.taskplus.model.Attachment;
import com.rensaza.taskplus.model.Task;
import com.rensaza.taskplus.model.Team;
import com.rensaza.taskplus.ui.CircularImage;
import com.rensaza.taskplus.util.AvatarUtil;
import com.rensaza.taskplus.util.HttpUtil;
import com.rensaza.taskplus.view.BaseSwipeAdapter;
import com.rensaza.taskplus.view.SwipeLayout;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TaskReceivedAdapter extends BaseSwipeAdapter{

	private Context context;
	private List<Task> tasks;

	static int index = 0;
	/**
	 * Avatar cache keyed by the executor id as text; an entry stays until mapQC runs, so a changed
	 * avatar shows only after the cache is cleared.
	 */
	HashMap<String,Bitmap> map = new HashMap<String,Bitmap>();
	/**
	 * Picks which screen's handler gets the result message after a swipe action; it is fixed when
	 * the adapter is built.
	 */
	int screen = 0;

	/**
	 * Keeps the caller's list reference, not a copy, so later changes to that list show once a
	 * refresh call redraws the rows.
	 */
	public TaskReceivedAdapter(Context context, List<Task> tasks, int screen) {
		this.context = context;
		this.tasks = new ArrayList<>();
		this.tasks = tasks;
		this.screen = screen;
	}

	/**
	 * Replaces the whole data set and redraws; pair with mapQC when avatars may have changed.
	 */
	public void refresh(List<Task> tasks){
		this.tasks = tasks;
		// 更新数据集，通知关联的view重新加载该数据集
		this.notifyDataSetChanged();
	}

	public void mapQC(){
		map.clear();
	}

	public void refresh(){
		this.notifyDataSetChanged();
	}
	//要加载数据的数量
	@Override
	public int getCount(){
		// A null list is treated as zero rows instead of failing.
		return tasks == null ? 0 : tasks.size();
	}

	//获取当前数据项
	@Override
	public Object getItem(int position){
		return tasks.get(position);
	}

	//返回当前数据所在位置
	@Override
	public long getItemId(int position){
		// The id is only the position, so ids shift when a task is removed from the list.
		return position;
	}
	@Override
	public int getSwipeLayoutResourceId(int position){
		// Every row uses the same swipe container id, which fillValues looks up to close the row
		// after an action.
		return R.id.swipe;
	}

	@Override
	public View generateView(int position, ViewGroup view){
		//通过LayoutInflater初始化一个布局文件
		return LayoutInflater.from(
				context).inflate(R.layout.item_new_processing_task, null);
	}
	public static class ViewHolder {//用来放置控件
		public CircularImage avatar;//头像
		public TextView deleteText;
		public TextView okText;
		public TextView body;
		public ImageView accessoryImage,memberImage,naozhongImage;
		public ImageView stateImage;
		public TextView memberText,teamName,accessoryText;//成员数，任务所属的团队，附件
		public View view;
	}

	@Override
	public void fillValues(final int position, View convertView, final ViewHolder holder){//对数据赋值
		// Kept final so both click handlers can close this row's swipe layout after starting their
		// request.
		final SwipeLayout swipeLayout = (SwipeLayout) convertView.findViewById(getSwipeLayoutResourceId(position));
		// Guard so nothing is bound while the list is empty.
		if(tasks.size()>0){
			final Task task = tasks.get(position);
			holder.okText.setText(context.getResources().getString(R.string.TaskRecrivedAdapter_ok));
			holder.deleteText.setText(context.getResources().getString(R.string.TaskRecrivedAdapter_delete));
			// The clock starts hidden and is shown only when the current account's actor row for
			// this task has a reminder mode and a remind time still in the future; with a remind
			// time of 10:00 and a clock reading 9:00 it is shown, at 10:30 it is hidden.
			if(task.ActorsNumber != null){
				holder.memberText.setText(task.ActorsNumber + "");//赋值成员数
				holder.naozhongImage.setVisibility(View.GONE);
				try {
					// Actors are read from the local database on every bind, once per row.
					List<Actor> actors =  DataHelper.get(context).getActorDao().queryBuilder().where().eq
							("TaskId",task.TaskId).query();

					if(actors!=null){
						for(int i=0;i<actors.size();i++){
							// Only the actor whose id matches the logged-in account decides the
							// clock; other actors of the task are skipped.
							if(actors.get(i).ActorId.intValue() == DataHelper.get(context).getAccount().getAccountId()){
								if(actors.get(i).RemindMode!=null){//不设置没提醒
									if(actors.get(i).RemindTime != null){//设置了时间
										if(actors.get(i).RemindTime.getTime() > System.currentTimeMillis()){
											holder.naozhongImage.setVisibility(View.VISIBLE);
										}else{
											holder.naozhongImage.setVisibility(View.GONE);
										}
									}else{//时间没设置
										holder.naozhongImage.setVisibility(View.GONE);
									}
								}else{
									holder.naozhongImage.setVisibility(View.GONE);
								}
							}
						}
					}
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
			if(task.AttachmentNumber != null){
				holder.accessoryText.setText(task.AttachmentNumber + "");//附件数
			}
			// With executor 42 the key is "42"; the first row for that executor loads the avatar
			// and stores it, later rows for 42 take it from the map.
			if(map.get(task.ExecutorId+"")!=null){
				holder.avatar.setImageBitmap(map.get(task.ExecutorId+""));
			}else{
				Bitmap bitmap = AvatarUtil.getAvatar(context,task.ExecutorId+"");
				holder.avatar.setImageBitmap(AvatarUtil.getAvatar(context,task.ExecutorId+""));
				map.put(task.ExecutorId+"",bitmap);
			}//赋值头像

			// The row shows only the first line of the trimmed body; for "Buy milk\nat noon" it
			// shows "Buy milk".
			if(task.Body.trim().split("\n").equals("")){//赋值任务内容
				holder.body.setText("");
			}else if(task.Body.trim().split("\n") == null){
				holder.body.setText("");
			}else{
				holder.body.setText(task.Body.trim().split("\n")[0]);
			}
			// The team label is hidden first and shown only for a nonzero TeamId, so a null or
			// zero TeamId leaves it hidden.
			holder.teamName.setVisibility(View.GONE);
			if(task.TeamId != null){
				if(task.TeamId == 0){//团队id为0
					holder.teamName.setVisibility(View.GONE);
				}else{
					try {
						// Looks the team up in the local team table by id; the name is set only
						// when a row is found.
						Team team = DataHelper.get(context).getTeamDao().queryForId(task.TeamId);
						if(team != null){
							if( DataHelper.get(context).getTeamDao().queryForId(task.TeamId)!= null){
								Team teams = DataHelper.get(context).getTeamDao().queryForId(task.TeamId);
								holder.teamName.setText(teams.TeamName);//不为空就设置任务所在团队的名字
							}
						}
						holder.teamName.setVisibility(View.VISIBLE);
					} catch (SQLException e) {
						e.printStackTrace();
					}
				}
			}else{
				holder.teamName.setVisibility(View.GONE);
			}
			// Priority 0 selects the "one" icons, 1 the "two" icons and any other value the
			// "three" icons. Within each set, status initial gives state0, a status between
			// initial and complete gives state1, complete gives state2, and anything else gives
			// state3. A priority 1 task with a status between the two gets twostate1.
			if(task.Priority == 0){//按优先级和状态赋值图标
				if(task.StatusCode == Task.TASK_INITIAL){//task.StatusCode==0
					holder.stateImage.setImageDrawable(context.getResources().getDrawable(R.drawable.onestate0));
				}else if(task.StatusCode > Task.TASK_INITIAL && task.StatusCode < Task.TASK_COMPLETE){
					holder.stateImage.setImageDrawable(context.getResources().getDrawable(R.drawable.onestate1));
				}else if(task.StatusCode == Task.TASK_COMPLETE){//task.StatusCode==90
					holder.stateImage.setImageDrawable(context.getResources().getDrawable(R.drawable.onestate2));
				}else{
					holder.stateImage.setImageDrawable(context.getResources().getDrawable(R.drawable.onestate3));
				}
			}else if(task.Priority == 1){
				if(task.StatusCode == Task.TASK_INITIAL){//task.StatusCode==0
					holder.stateImage.setImageDrawable(context.getResources().getDrawable(R.drawable.twostate0));
				}else if(task.StatusCode > Task.TASK_INITIAL && task.StatusCode < Task.TASK_COMPLETE){
					holder.stateImage.setImageDrawable(context.getResources().getDrawable(R.drawable.twostate1));
				}else if(task.StatusCode == Task.TASK_COMPLETE){//task.StatusCode==90
					holder.stateImage.setImageDrawable(context.getResources().getDrawable(R.drawable.twostate2));
				}else{
					holder.stateImage.setImageDrawable(context.getResources().getDrawable(R.drawable.twostate3));
				}
			}else{
				if(task.StatusCode == Task.TASK_INITIAL){//task.StatusCode==0
					holder.stateImage.setImageDrawable(context.getResources().getDrawable(R.drawable.threestate0));
				}else if(task.StatusCode > Task.TASK_INITIAL && task.StatusCode < Task.TASK_COMPLETE){
					holder.stateImage.setImageDrawable(context.getResources().getDrawable(R.drawable.threestate1));
				}else if(task.StatusCode == Task.TASK_COMPLETE){//task.StatusCode==90
					holder.stateImage.setImageDrawable(context.getResources().getDrawable(R.drawable.threestate2));
				}else{
					holder.stateImage.setImageDrawable(context.getResources().getDrawable(R.drawable.threestate3));
				}
			}
			// The label follows the toggle direction used by the click handler: a completed task
			// offers the Handle text, which moves it back to processing, and any other task offers
			// the ok text.
			if(task.StatusCode == Task.TASK_COMPLETE){
				holder.okText.setText(context.getResources().getString(R.string.TaskRecrivedAdapter_Handle));
			}else{
				holder.okText.setText(context.getResources().getString(R.string.TaskRecrivedAdapter_ok));
			}

			holder.okText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The request runs on a worker thread, so the local record and the screen
					// change only after the server answers. A result of -1 means the network call
					// failed, and then nothing local is touched. The status is read from the row's
					// captured task, the object that is updated and saved, not from the list, which
					// may have changed by then.
					new Thread(new Runnable(){
						@Override
						public void run(){// 在子线程中请求接口
							int result = 0;
							// A completed task is sent back to processing; any other status,
							// including initial, is sent as complete.
							if(task.StatusCode == Task.TASK_COMPLETE){
								result = HttpUtil.changeStatus(context, task.TaskId, Task.TASK_PROCESSING);
							}else{
								result = HttpUtil.changeStatus(context, task.TaskId, Task.TASK_COMPLETE);
							}
							if (-1 != result){// 网络连接成功
								try {
									if(task.StatusCode == Task.TASK_COMPLETE){
										task.StatusCode = Task.TASK_PROCESSING;
									}else{
										task.StatusCode = Task.TASK_COMPLETE;
									}
									// Saves the whole captured task object, so any other field
									// changed on it locally is written too.
									DataHelper.get(context).getTaskDao().update(task);// 更新记录
									Message msg = new Message();
									msg.what = 200;//请求成功

									// screen picks which list screen's static handler gets the result
									// message. 0 to 6 are the known screens; any other value saves
									// the change but notifies no screen. what is 200 on success;
									// screens 2, 3 and 5 also get the row position in arg1, and
									// screen 5 gets the new status in arg2.
									if(screen == 0){//TaskReceivedProcessingActivity
										TaskReceivedProcessingActivity.handler.sendMessage(msg);
									}else if(screen == 1){//InboxActivity
										InboxActivity.handler.sendMessage(msg);
									}else if(screen == 2){
										// position is the row index captured when the row was
										// bound, not when the click happened.
										msg.arg1 = position;
										CompletedActivity.handler.sendMessage(msg);//CompletedActivity
									}else if(screen == 3){
										msg.arg1 = position;
										HavegiveActivity.handler.sendMessage(msg);//HavegiveActivity
									}else if(screen == 4){
										PriorityActivity.handler.sendMessage(msg);//PriorityActivity
									}else if(screen == 5){//TaskHttpSearchActivity
										msg.arg1 = position;
										msg.arg2 = task.StatusCode;
										TaskHttpSearchActivity.handler.sendMessage(msg);
									}else if(screen == 6){//TeamDetailActivity
										TeamDetailActivity.handler.sendMessage(msg);
									}
								}catch(SQLException e){
									e.printStackTrace();
								}
							}
						}
					}).start();
					// The row closes at once, before the worker thread has an answer from the
					// server.
					swipeLayout.close();
				}
			});

			holder.deleteText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					new Thread(new Runnable(){
						@Override
						public void run(){// 在子线程中请求接口
							// Attachment rows for the task are deleted before the task row, and
							// only once the server reports something other than -1. The search
							// screen (screen 5) gets what 201 instead of 200, with the position
							// in arg1.
							int result = HttpUtil.deleteTask(context,task.TaskId);
							if (-1 != result){// 网络连接成功
								try {
									// Fetches the task's attachment rows by TaskId so they are
									// removed together with the task.
									List<Attachment> list = DataHelper.get(context).getAttachmentDao().queryBuilder().where().eq
											("TaskId",task.TaskId).query();
									if(list!=null)
										DataHelper.get(context).getAttachmentDao().delete(list);// 删除附件记录
									// The task row is removed only after its attachments, and only
									// after the server call did not return -1.
									DataHelper.get(context).getTaskDao().delete(task);
									Message msg =new Message();//请求成功
									msg.what=200;

									// Same screen routing as the status toggle, with what 200 and
									// arg1 set for screens 2 and 3.
									if(screen == 0){//TaskReceivedProcessingActivity
										TaskReceivedProcessingActivity.handler.sendMessage(msg);
									}else if(screen == 1){//InboxActivity
										InboxActivity.handler.sendMessage(msg);
									}else if(screen == 2){
										msg.arg1 = position;
										CompletedActivity.handler.sendMessage(msg);//CompletedActivity
									}else if(screen == 3){
										msg.arg1 = position;
										HavegiveActivity.handler.sendMessage(msg);//HavegiveActivity
									}else if(screen == 4){
										PriorityActivity.handler.sendMessage(msg);//PriorityActivity
									}else if(screen == 5){//TaskHttpSearchActivity
										msg.what = 201;
										msg.arg1 = position;
										TaskHttpSearchActivity.handler.sendMessage(msg);
									}else if(screen == 6){//TeamDetailActivity
										TeamDetailActivity.handler.sendMessage(msg);
									}
								}catch(SQLException e){
									e.printStackTrace();
								}
							}
						}
					}).start();
					// As with the ok action, the row closes without waiting for the delete to
					// finish.
					swipeLayout.close();
				}
			});
		}
	}
	/**
	 * Listener fields filled by the setters at the end of the class.
	 */
	TaskAgain again;
	TaskDelete delete;
	TaskOK ok;
	/**
	 * Listener types, each taking one int.
	 */
	public interface TaskAgain{
		public void setTaskAgain(int i);
	}
	public interface TaskDelete{
		public void setTaskDelete(int i);
	}

	public interface TaskOK{
		public void setTaskOk(int i);
	}
	/**
	 * Each setter replaces any listener set earlier; passing null clears it.
	 */
	public void setTaskAgain(TaskAgain again){
		this.again = again;
	}
	public void setTaskDelete(TaskDelete delete){
		this.delete = delete;
	}
	public void setTaskOk(TaskOK ok){
		this.ok = ok;
	}
}

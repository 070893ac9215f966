/*
 * Backs a list of subtasks under a task, where the final list entry is treated as an "add" row
 * rather than a real subtask. Each real row shows the executor's name and avatar, and a status
 * icon chosen from the subtask's status and priority. Row taps open either TaskSubCreateActivity
 * or TaskProcessActivity, depending on isCreate. Tapping a delete icon hands the row position to
 * the SubDelList callback registered by the host. Two values set in the constructor gate every
 * click and visibility decision: taskCreateId (compared with the signed-in account) and isCreate.
 */
package com.rensaza.taskplus.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.rensaza.taskplus.DataHelper;
import com.rensaza.taskplus.R;
import com.rensaza.taskplus.activity.TaskCreateActivity;
import com.rensaza.taskplus.activity.TaskProcessActivity;
import com.rensaza.taskplus.activity.TaskSubCreateActivity;
import com.rensaza.taskplus.model.Task;
import com.rensaza.taskplus.util.AvatarUtil;

import java.util.List;

public class TaskSubCreateAdapter extends BaseAdapter{
	Context context;
	/**
	 * getView and the listeners treat the element at size()-1 as the add row, so a list with n
	 * subtasks holds n+1 entries.
	 */
	List<Task> subList;//数据
	boolean isShow = false;
	/**
	 * Compared with the current account id to decide whether delete icons show, whether the add
	 * row responds and whether the non-creator toast appears.
	 */
	int taskCreateId = -1;
	/**
	 * 1 hides delete icons, makes body taps open the process screen for the executor and passes
	 * isCreate to the add screen; 0 makes body taps open the subtask editor.
	 */
	int isCreate = 0;
	public TaskSubCreateAdapter(Context context,List<Task> subList,byte isContact,int taskCreateId,int isCreate) {
		this.context = context;
		this.subList = subList;
		this.taskCreateId = taskCreateId;
		this.isCreate = isCreate;
		imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);		
	}
	
//	提供刷新后执行的方法
	public void refresh() {
		notifyDataSetChanged();
	}
	@Override
	public int getCount() {
		// A null list yields zero rows instead of throwing.
		return subList == null ? 0 : subList.size();
	}

	@Override
	public Object getItem(int position) {
		return subList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View view, ViewGroup arg2) {
		// 每次都重新创建条目视图，不复用convertView
		view = View.inflate(context, R.layout.item_subtask_item, null);
		view.getHeight();
		LinearLayout LL = (LinearLayout) view.findViewById(R.id.subtask_ll);
		LinearLayout LL2 = (LinearLayout) view.findViewById(R.id.subtask_ll2);
		TextView editText = (TextView) view.findViewById(R.id.list_sub_task_text);
		TextView addEditText = (TextView) view.findViewById(R.id.list_sub_task_text_add);
		TextView textView = (TextView) view.findViewById(R.id.list_sub_task_name);
		ImageView stateImageView = (ImageView) view.findViewById(R.id.list_sub_task_add_image);
		ImageView addImageView = (ImageView) view.findViewById(R.id.list_add_image);
		ImageView delImageView = (ImageView) view.findViewById(R.id.sub_task_del_image);
		ImageView imageView = (ImageView) view.findViewById(R.id.profile_new_avatar);
		
		stateImageView.setVisibility(View.VISIBLE);
		textView.setText(subList.get(position).ExecutorName);
		imageView.setImageBitmap(AvatarUtil.getAvatar(context, "" + subList.get(position).ExecutorId));
		// Delete shows only when the current account created the task and isCreate is not 1;
		// otherwise it is hidden.
		if(taskCreateId==DataHelper.get(context).getAccount().getAccountId()){
			if(isCreate==1){
				delImageView.setVisibility(View.GONE);
			}else{
				delImageView.setVisibility(View.VISIBLE);
			}
		}else{
			delImageView.setVisibility(View.GONE);
		}
		// Icon row is picked by status: TASK_INITIAL gives state0, values strictly between initial
		// and complete give state1, TASK_COMPLETE gives state2 and TASK_ABANDON gives state3. The
		// column is picked by priority: 0 gives "one", 1 gives "two", anything else gives "three".
		// For example, an in-progress subtask with Priority 1 shows twostate1. A status matching
		// none of these keeps the layout's default image.
		if(subList.get(position).StatusCode == Task.TASK_INITIAL) {
			if (subList.get(position).Priority == 0) {
				stateImageView.setImageBitmap(BitmapFactory.decodeResource(context.getResources(),R.drawable.onestate0));
			}else if(subList.get(position).Priority == 1){
				stateImageView.setImageBitmap(BitmapFactory.decodeResource(context.getResources(),R.drawable.twostate0));
			}else {
				stateImageView.setImageBitmap(BitmapFactory.decodeResource(context.getResources(),R.drawable.threestate0));
			}
		}else if (subList.get(position).StatusCode > Task.TASK_INITIAL && subList.get(position).StatusCode < Task.TASK_COMPLETE) {
			if (subList.get(position).Priority == 0) {
				stateImageView.setImageBitmap(BitmapFactory.decodeResource(context.getResources(),R.drawable.onestate1));
			}else if(subList.get(position).Priority == 1){
				stateImageView.setImageBitmap(BitmapFactory.decodeResource(context.getResources(),R.drawable.twostate1));
			}else {
				stateImageView.setImageBitmap(BitmapFactory.decodeResource(context.getResources(),R.drawable.threestate1));
			}
		}else if(subList.get(position).StatusCode == Task.TASK_COMPLETE) {
			if (subList.get(position).Priority == 0) {
				stateImageView.setImageBitmap(BitmapFactory.decodeResource(context.getResources(),R.drawable.onestate2));
			}else if(subList.get(position).Priority == 1){
				stateImageView.setImageBitmap(BitmapFactory.decodeResource(context.getResources(),R.drawable.twostate2));
			}else {
				stateImageView.setImageBitmap(BitmapFactory.decodeResource(context.getResources(),R.drawable.threestate2));
			}
		}else if(subList.get(position).StatusCode == Task.TASK_ABANDON) {
			if (subList.get(position).Priority == 0) {
				stateImageView.setImageBitmap(BitmapFactory.decodeResource(context.getResources(),R.drawable.onestate3));
			}else if(subList.get(position).Priority == 1){
				stateImageView.setImageBitmap(BitmapFactory.decodeResource(context.getResources(),R.drawable.twostate3));
			}else {
				stateImageView.setImageBitmap(BitmapFactory.decodeResource(context.getResources(),R.drawable.threestate3));
			}
		}
		// A null Body leaves both text views at their layout text.
		if(subList.get(position).Body != null) {
			editText.setText(subList.get(position).Body);
			addEditText.setText(subList.get(position).Body);
		}
		// The last position is the add row. For example, with size 3, position 2 hides the avatar,
		// name, status and delete views and shows only the add image and add text.
		if(position+1 == subList.size()) {
			Log.i("aaaaaaaaa",(position+1)+",,,,,,,"+subList.size());
			delImageView.setVisibility(View.GONE);
			imageView.setVisibility(View.GONE);
			textView.setVisibility(View.GONE);
			stateImageView.setVisibility(View.GONE);
			addImageView.setVisibility(View.VISIBLE);
			addEditText.setVisibility(View.VISIBLE);
			editText.setVisibility(View.GONE);
			LL2.setVisibility(View.GONE);
		}else {
			addImageView.setVisibility(View.GONE);
			addEditText.setVisibility(View.GONE);
			stateImageView.setVisibility(View.VISIBLE);
			textView.setVisibility(View.VISIBLE);
			editText.setVisibility(View.VISIBLE);
			LL2.setVisibility(View.VISIBLE);
		}
		
//		监听事件
		editText.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Taps on the add row fall through here and do nothing.
				if(position < subList.size()-1){
					if(isCreate==0){
						Intent intent = new Intent(context,TaskSubCreateActivity.class);
						// FLAG_ACTIVITY_NEW_TASK is required when the adapter's context is not an
						// Activity.
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						// The end time travels as epoch milliseconds. It and the location are put
						// only when present, so the editor must tolerate missing extras.
						if(subList.get(position).EndTime!=null)
							intent.putExtra("endTime", subList.get(position).EndTime.getTime());
						if(subList.get(position).LocationAddress!=null)
							intent.putExtra("location", subList.get(position).LocationAddress);
						intent.putExtra("editText", subList.get(position).Body);
						intent.putExtra("Priority", subList.get(position).Priority+"");
						// Team id comes from a static field on TaskCreateActivity and is sent as a
						// string, like Priority.
						intent.putExtra("teamId", TaskCreateActivity.selectedTeamId+"");
						// Position lets the editor identify which list entry it is changing.
						intent.putExtra("position", position);
						context.startActivity(intent);
					}else{
						// In create mode, only the subtask's own executor can open its process
						// screen, which receives RowId as a string.
						if(subList.get(position).ExecutorId.intValue()==DataHelper.get(context).getAccount().getAccountId()){
							Intent intent = new Intent(context,TaskProcessActivity.class);
							String rowId=subList.get(position).RowId+"";
							if(!rowId.equals("")){
								intent.putExtra("RowId", rowId);
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								context.startActivity(intent);
							}	
						}
					}	
				}
			}
		});
		LL.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// The add row starts a new subtask only for the task creator. Any row tapped by
				// someone else shows the subtask message instead.
				if(taskCreateId==DataHelper.get(context).getAccount().getAccountId()){
					if(position == subList.size()-1) {
						Intent intent = new Intent(context,TaskSubCreateActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						if(isCreate==1){
							intent.putExtra("isCreate", 1);
						}
						intent.putExtra("teamId", TaskCreateActivity.selectedTeamId+"");
						context.startActivity(intent);
					}
				}else{
					Toast.makeText(context, context.getResources().getString(R.string.subtask), Toast.LENGTH_SHORT).show();
				}
			}
		});
		delImageView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
					// The add row cannot be deleted. setSubDelList must be called before any
					// delete icon can be tapped, because the callback is dereferenced here.
					if(position != subList.size()-1){
					delList.delSubItem(position);
				}
			}
		});
		
		return view;
	}

	protected InputMethodManager getSystemService(String inputMethodService) {
		return null;
	}
	
	SubAddList addList;	
	SubDelList delList;
	SubAmendList amendList;
	SubAmendOKList amendOKList;
	
	/**
	 * Each callback receives the list position of the row concerned.
	 */
	public interface SubAddList {
		void addSubItem(int position);
	}
	public interface SubDelList {
		void delSubItem(int position);
	}
	public interface SubAmendOKList{
		void amendOKSubItem(int position);
	}
	public interface SubAmendList {
		void amendSubItem(int position);
	}
	public void setSubAddList(SubAddList addList) {
		this.addList = addList;
	}
	public void setSubDelList(SubDelList delList) {
		this.delList = delList;
	}
	public void setSubAmendOKList(SubAmendOKList amendOKList) {
		this.amendOKList = amendOKList;
	}
	public void setSubAmendList(SubAmendList amendList) {
		this.amendList = amendList;
	}

	InputMethodManager imm;
	public interface TaskAgain{
		void setTaskAgain(int taskAgain);
	}
	public interface TaskOK{
		void setTaskOk(int taskOk);
	}
	public interface TaskDelete{
		void setTaskDelete(int taskDelete);
	}
	TaskAgain again;
	TaskDelete delete;
	TaskOK ok;
	public void setTaskAgain(TaskAgain again){
		this.again=again;
	}
	public void setTaskDelete(TaskDelete delete){
		this.delete=delete;
	}
	public void setTaskOk(TaskOK ok){
		this.ok=ok;
	}
	
}

/*
 * Builds rows for a task's attachment list, where the last entry acts as an "add" row that shows
 * only its icon and name in dark gray. Every other row shows the name, the text after the first
 * dot as a type label, and an icon. On each bind, the row's uploader id is compared with the
 * signed-in account id from DataHelper. The user's own attachments get a delete button, and other
 * people's show the uploader's name instead. A confirmed delete passes the position to the
 * ProcessRemoveList set through setProcessRemoveList.
 */
package com.rensaza.taskplus.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.rensaza.taskplus.DataHelper;
import com.rensaza.taskplus.R;
import com.rensaza.taskplus.model.Accessory;

import java.util.List;

public class TaskAccessoryProcessAdapter extends BaseAdapter {
	Context context;
	List<Accessory> accessoryList;
	ProcessRemoveList mRemoveList;
	int teamId=0;

	public TaskAccessoryProcessAdapter(Context context,
			List<Accessory> accessoryList,int teamId) {
		super();
		this.context = context;
		this.accessoryList = accessoryList;
		this.teamId=teamId;
	}

	public void refresh() {
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return accessoryList == null ? 0 : accessoryList.size();
	}

	@Override
	public Object getItem(int position) {
		return accessoryList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View arg1, ViewGroup arg2) {
		// A new view is inflated on every call; the recycled view is ignored.
		View itemView = View.inflate(context, R.layout.item_accessory, null);
		TextView text = (TextView) itemView
				.findViewById(R.id.list_accessory_text);
		TextView nameText = (TextView) itemView
				.findViewById(R.id.list_accessory_name_text);
		TextView otherText = (TextView) itemView
				.findViewById(R.id.list_accessory_other_text);
		ImageView imageDel = (ImageView) itemView.findViewById(R.id.list_accessory_del);
		ImageView addimage = (ImageView) itemView.findViewById(R.id.list_accessory_image);
		ImageView image = (ImageView) itemView.findViewById(R.id.list_accessory_image2);
		// Hidden first, and shown again only for an attachment uploaded by someone else.
		otherText.setVisibility(View.GONE);
		
		// The last position is the add row, so it hides the label, icon, uploader text and delete
		// button.
		if(position == accessoryList.size()-1){
			addimage.setVisibility(View.VISIBLE);
			text.setVisibility(View.GONE);
			otherText.setVisibility(View.GONE);
			image.setVisibility(View.GONE);
			imageDel.setVisibility(View.GONE);	
			nameText.setTextColor(context.getResources().getColor(R.color.darkgray));
		}else{
			addimage.setVisibility(View.GONE);
			text.setVisibility(View.VISIBLE);
			image.setVisibility(View.VISIBLE);
			nameText.setTextColor(context.getResources().getColor(R.color.black));
		}
			
		// The signed-in account is read on every bind.
		int id = DataHelper.get(context).getAccount().getAccountId();
		// This runs after the add-row branch and can override it. If the add row's peopleid equals
		// the account id, the delete button reappears. If its peopleid is 0 and the id is not, the
		// else branch shows the name, and the next check hides it again.
		if(accessoryList.get(position).peopleid == id){
			otherText.setVisibility(View.GONE);
			imageDel.setVisibility(View.VISIBLE);
		}else{
			otherText.setText(accessoryList.get(position).FullName);
			
			otherText.setVisibility(View.VISIBLE);
			imageDel.setVisibility(View.GONE);
		}
		// A peopleid of 0 is treated as having no uploader, so no name is shown even though the
		// else branch made the text visible.
		if(accessoryList.get(position).peopleid == 0){
			otherText.setVisibility(View.GONE);
		}
		nameText.setText(accessoryList.get(position).fileName);

		if (accessoryList.get(position).fileName.contains(".")) {
			// For example, "plan.docx" shows "docx"; a name with no dot keeps the layout text.
			text.setText(accessoryList.get(position).fileName.split("\\.", -1)[1]);
		}
		
		imageDel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(context.getResources().getString(R.string.taskreceived_Prompt))
						.setMessage(context.getResources().getString(R.string.Accessory));

				builder.setPositiveButton(context.getResources().getString(R.string.String_ok),
						new android.content.DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// setProcessRemoveList must have been called first, because
								// mRemoveList is used without a check.
								mRemoveList.removeProcessItem(position);
							}
						});
				builder.setNegativeButton(context.getResources().getString(R.string.String_Cancel),
						new android.content.DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
							}
						});
				builder.create().show();
			}
		});
		return itemView;
	}

	

	public void setProcessRemoveList(ProcessRemoveList removeList) {
		this.mRemoveList = removeList;

	}
	/**
	 * @Description:响应ProcessListView中的删除按钮，然后执行接口中的事件
	 */
	public interface ProcessRemoveList{
		/**
		 * Receives the adapter position; removing the item and refreshing are left to the
		 * implementer.
		 */
		public void removeProcessItem(int position);
	}
}

/*
 * Builds one row per attachment for a list view, where the last list entry is drawn as an "add"
 * tile rather than a file. Other rows show the file name, an upload-date line when a creation time
 * exists, the text after the first dot as a type label, and a thumbnail for files whose extension
 * is "jpg". The delete button opens a confirmation dialog. On OK it passes the row position to the
 * RemoveList callback registered through setRemoveList. The adapter never changes the list itself,
 * so the caller owns removal and refresh.
 */
package com.rensaza.taskplus.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rensaza.taskplus.R;
import com.rensaza.taskplus.model.Accessory;
import com.rensaza.taskplus.util.AvatarUtil;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

/**
 * 
 * @Description:任务附件的Adapter
 * 
 */
public class TaskAccessoryAdapter extends BaseAdapter {
	/**
	 * Used to inflate rows, read resources and build the confirmation dialog.
	 */
	Context context;
	List<Accessory> accessoryList;
	/**
	 * Stays null until setRemoveList is called, and is read without a check when a delete is
	 * confirmed.
	 */
	RemoveList mRemoveList;
	/**
	 * Month and day only, without padding; for example, March 5 formats as "3月5日".
	 */
	SimpleDateFormat taskDateFormat = new SimpleDateFormat("M月d日", Locale.getDefault());

	public TaskAccessoryAdapter(Context context, List<Accessory> accessoryList) {
		super();
		this.context = context;
		this.accessoryList = accessoryList;
	}

	public  void refresh(){
		this.notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		// A null list counts as empty, so the view shows no rows instead of failing.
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
		// A new view is inflated on every call and arg1 is ignored, so each bind also reloads any
		// thumbnail.
		View itemView = View.inflate(context, R.layout.item_new_accessory, null);
		TextView text = (TextView) itemView.findViewById(R.id.list_accessory_text);//组件中心Text
		RelativeLayout layout = (RelativeLayout) itemView.findViewById(R.id.accessory_rl);//组件中心背景
		TextView nameText = (TextView) itemView.findViewById(R.id.list_accessory_name_text);//名字
		TextView otherAndTimeText = (TextView) itemView.findViewById(R.id.list_accessory_other_text);//上传人和上传时间
		LinearLayout imageDel = (LinearLayout) itemView.findViewById(R.id.list_accessory_del);//删除键
		ImageView addimage = (ImageView) itemView.findViewById(R.id.list_accessory_image); //组件图像背景
		ImageView bGimage = (ImageView) itemView.findViewById(R.id.list_accessory_iamge_bg); //组件图像背景
		// Hidden by default; only the last row, the add tile, turns it back on.
		bGimage.setVisibility(View.GONE);
				
		nameText.setText(accessoryList.get(position).fileName);

		// With no creation time the text keeps whatever the layout defines.
		if(accessoryList.get(position).CreateTime != null){
			otherAndTimeText.setText("我于"+taskDateFormat.format(accessoryList.get(position).CreateTime)+"上传");
		}

		// Applies to every row except the last. The extension is the second piece of a split on
		// dots: "photo.jpg" gives "jpg", while "a.b.jpg" gives "b" and "photo.JPG" does not match.
		if (position < accessoryList.size() - 1) {
			if (accessoryList.get(position).fileName.contains(".")
					&& accessoryList.get(position).fileName.split("\\.", -1)[1].equals("jpg")) {
				Log.i("TaskAccessoryAdapter", "文件的路径" + accessoryList.get(position).filePath);
				Bitmap bm = AvatarUtil.getfileImage(context, accessoryList.get(position).filePath);
				if (bm != null) {
					addimage.setBackgroundDrawable(new BitmapDrawable(bm));
				} else {
					addimage.setVisibility(View.INVISIBLE);
				}
			} else {
				addimage.setVisibility(View.INVISIBLE);
			}
		}

		// The last position is the add tile, so it gets no type label and no delete button.
		if (position == accessoryList.size() - 1) {
			text.setVisibility(View.GONE);
			imageDel.setVisibility(View.GONE);
		}

		// Uses the text after the first dot, e.g. "report.pdf" shows "pdf"; a name without a dot
		// keeps the layout text.
		if (accessoryList.get(position).fileName.contains(".")) {
			text.setText(accessoryList.get(position).fileName.split("\\.", -1)[1]);
		}
		// This runs after the label code, so the add tile ends up showing only the add icon inside
		// a bordered frame.
		if (position == accessoryList.size() - 1) {
			layout.setVisibility(View.INVISIBLE);
			bGimage.setVisibility(View.VISIBLE);
			bGimage.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.ic_action_new_dr));
			addimage.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.bg_border_stroke));
		}
		// The final position ties each listener to the row it was built for.
		imageDel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(context.getResources().getString(R.string.taskreceived_Prompt)).setMessage(context.getResources().getString(R.string.Accessory));

				builder.setPositiveButton(context.getResources().getString(R.string.String_ok), new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// setRemoveList must have been called before this point, because
						// mRemoveList is used directly.
						mRemoveList.removeItem(position);
					}
				});
				builder.setNegativeButton(context.getResources().getString(R.string.String_Cancel), new android.content.DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				builder.create().show();
			}
		});
		return itemView;
	}

	public void setRemoveList(RemoveList removeList) {
		this.mRemoveList = removeList;

	}

	/**
	 * @Description:响应ListView中的删除按钮，然后执行接口中的方法
	 */
	public interface RemoveList {
		/**
		 * Receives only the adapter position; changing the list and calling refresh is up to the
		 * implementer.
		 */
		public void removeItem(int position);
	}
}

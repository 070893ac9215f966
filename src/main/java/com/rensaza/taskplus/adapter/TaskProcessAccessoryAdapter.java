/*
 * Builds one row per attachment for a task's file list, and draws the final element of the
 * caller's list as an "add attachment" tile instead of a file. Each file row decodes its Text
 * field as JSON into a FileInfo, shows the file name and its extension, and loads a thumbnail from
 * local storage keyed by the file id. When AddTime is set, the uploader name and upload day form a
 * caption. Tapping a row's delete area opens a confirmation dialog, and confirming passes the row
 * position to the RemoveProcessList registered through setRemoveProcessList.
 */
package com.rensaza.taskplus.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rensaza.taskplus.R;
import com.rensaza.taskplus.model.Attachment;
import com.rensaza.taskplus.model.FileInfo;
import com.rensaza.taskplus.util.AvatarUtil;
import com.rensaza.taskplus.util.HttpUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class TaskProcessAccessoryAdapter extends BaseAdapter {

	/**
	 * This is the caller's list itself, not a copy, so changes the caller makes to it appear after
	 * refresh(). Its last element is always drawn as the add tile.
	 */
	List<Attachment> accessoryList;
	Context context;
	RemoveProcessList mRemoveList;
	/**
	 * Formats AddTime as month and day without leading zeros, for use inside the upload caption.
	 */
	SimpleDateFormat taskDateFormat = new SimpleDateFormat("M月d日", Locale.getDefault());

	/**
	 * Receives the position of a row whose deletion the user confirmed.
	 */
	public interface RemoveProcessList {

		public void removeItem(int position);
	}

	public TaskProcessAccessoryAdapter(Context context, List<Attachment> accessorys) {
		this.context = context;
		accessoryList = new ArrayList<Attachment>();
		this.accessoryList = accessorys;
	}

	public void refresh() {
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return accessoryList.size();
	}

	@Override
	public Object getItem(int position) {
		return accessoryList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return  position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A fresh row is inflated on every call, so no view state from an earlier row carries
		// over.
		View view = LayoutInflater.from(context).inflate(R.layout.item_new_accessory, null);
	
		final TextView text = (TextView) view.findViewById(R.id.list_accessory_text);
		RelativeLayout relativelayout =(RelativeLayout)view.findViewById(R.id.accessory_rl);
		TextView namehouText =(TextView)view.findViewById(R.id.list_accessory_name_text);
		TextView nameOtherAndtime = (TextView)view.findViewById(R.id.list_accessory_other_text);
		LinearLayout imageDel = (LinearLayout) view.findViewById(R.id.list_accessory_del);
		ImageView addimage =(ImageView)view.findViewById(R.id.list_accessory_image);
		ImageView bGimage =(ImageView)view.findViewById(R.id.list_accessory_iamge_bg);
		// Hidden by default; only a file row without a local thumbnail, or the add tile, turns it
		// back on.
		bGimage.setVisibility(View.GONE);
		// Without AddTime the caption keeps whatever text the layout provides.
		if(accessoryList.get(position).AddTime!=null){
			nameOtherAndtime.setText(accessoryList.get(position).AccountName+"于"+taskDateFormat.format(accessoryList.get(position).AddTime)+"上传");
		}
		// Only rows before the last one describe real files; the placeholder has no Text to parse.
		if(position <accessoryList.size()-1){
			if(accessoryList.get(position).Text!=null){
				// The extension label is set only when the name contains a dot; a name like
				// "notes" leaves the label at the layout default.
				if (HttpUtil.gson.fromJson(accessoryList.get(position).Text, FileInfo.class).FileName.contains(".")) {
					text.setText(HttpUtil.gson.fromJson(accessoryList.get(position).Text, FileInfo.class).FileName.split("\\.")[HttpUtil.gson.fromJson(accessoryList.get(position).Text, FileInfo.class).FileName.split("\\.").length-1]);
				}
				namehouText.setText(HttpUtil.gson.fromJson(accessoryList.get(position).Text, FileInfo.class).FileName);
				// The extension is the part after the last dot: "report.final.pdf" splits into
				// three parts and gives "pdf". A name with no dot gives the whole name here.
				String namehou = HttpUtil.gson.fromJson(accessoryList.get(position).Text, FileInfo.class).FileName.split("\\.")[HttpUtil.gson.fromJson(accessoryList.get(position).Text, FileInfo.class).FileName.split("\\.").length-1];
				// The thumbnail path is FILEIMAGE_PATH + "/" + FileId + "." + extension, so FileId
				// 42 with "pdf" gives FILEIMAGE_PATH/42.pdf.
				Bitmap bitmap = AvatarUtil.getfileImage(context, AvatarUtil.FILEIMAGE_PATH + "/" + HttpUtil.gson.fromJson(accessoryList.get(position).Text, FileInfo.class).FileId+"."+namehou);
				if(bitmap!=null){
					addimage.setBackgroundDrawable(new BitmapDrawable(bitmap));				
				}else {
					// With no local image, the background view and the icon stay visible as a
					// generic file tile.
					bGimage.setVisibility(View.VISIBLE);
					addimage.setVisibility(View.VISIBLE);
                }
			}
		}
		// The last item is the "add attachment" placeholder
		if (position == accessoryList.size() -1) {
			text.setVisibility(View.GONE);
			imageDel.setVisibility(View.GONE);
		}
          
		// The add tile hides the file details and draws the new-item icon over a bordered frame.
		if (position == accessoryList.size() -1) {
			relativelayout.setVisibility(View.INVISIBLE);
			bGimage.setVisibility(View.VISIBLE);
			bGimage.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.ic_action_new_dr));
			addimage.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.bg_border_stroke));
		}

		imageDel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						context)
						.setTitle(
								context.getResources().getString(
										R.string.taskreceived_Prompt))
						.setMessage(context.getResources().getString(R.string.Accessory));
				builder.setPositiveButton(context.getResources().getString(R.string.String_ok),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// mRemoveList must be set through setRemoveProcessList before the
								// user confirms, or this call hits a null reference. The position
								// is the one this row was built for.
								mRemoveList.removeItem(position);
							}
						});
				// Cancel only dismisses the dialog and leaves the list unchanged.
				builder.setNegativeButton(context.getResources().getString(R.string.String_Cancel),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {

							}
						});
				builder.create().show();
			}
		});
		return view;
	}

	public void setRemoveProcessList(RemoveProcessList removeList) {
		mRemoveList = removeList;
	}
}

/*
 * Shows one avatar per entry in a list of "id:name" strings, taking the avatar key from the part
 * before the first colon and using the edit-screen row layout.
 */
package com.rensaza.taskplus.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.rensaza.taskplus.R;
import com.rensaza.taskplus.util.AvatarUtil;

import java.util.ArrayList;

public class TaskEditGalleryAdapter extends BaseAdapter {
	Context context;
	/**
	 * The constructor replaces this with the caller's list, which may be null; getCount then
	 * reports zero.
	 */
	ArrayList<String> contacts = new ArrayList<String>();
	int teamId=0;
	private LayoutInflater mLayoutInflater;
	public TaskEditGalleryAdapter(Context context, ArrayList<String> contacts,int teamId) {
		super();
		this.context = context;
		this.contacts = contacts;
		this.mLayoutInflater = LayoutInflater.from(context);
		this.teamId=teamId;
	}

	@Override
	public int getCount() {
		return contacts == null ? 0 : contacts.size();
	}

	@Override
	public Object getItem(int position) {
		return contacts.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View arg1, ViewGroup arg2) {
		// A fresh row is inflated on every call, so every bind reloads the avatar.
		View itemView = mLayoutInflater.inflate(R.layout.item_task_edit, null);
		ImageView im = (ImageView) itemView.findViewById(R.id.list_task_gallry_imageView);
		LinearLayout layout = (LinearLayout) itemView.findViewById(R.id.item_task_edit_ll);
		// "42:Name" gives "42"; with no colon, the whole entry becomes the key.
		String[] ids = contacts.get(position).split("\\:");
		im.setImageBitmap(AvatarUtil.getAvatar(context, ids[0] == "" ? "" : ids[0]));
		return itemView;
	}

}

/*
 * Shows one avatar per entry in a list of "id:name" strings, using the part before the first colon
 * as the avatar key.
 */
package com.rensaza.taskplus.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.rensaza.taskplus.R;
import com.rensaza.taskplus.util.AvatarUtil;

import java.util.ArrayList;

public class TaskActorGalleryAdapter extends BaseAdapter {

	Context context;
	/**
	 * The constructor replaces this with the list it is given, so the empty starting list is never
	 * shown.
	 */
	ArrayList<String> contacts = new ArrayList<String>();
	private LayoutInflater mLayoutInflater;

	public TaskActorGalleryAdapter(Context context, ArrayList<String> contacts) {
		super();
		this.context = context;
		this.contacts = contacts;
		this.mLayoutInflater = LayoutInflater.from(context);
	}

	public void refresh() {
		this.notifyDataSetChanged();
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
		// A new view is inflated for each position; no views are reused.
		View itemView = mLayoutInflater.inflate(R.layout.item_task_actor, null);
		ImageView im = (ImageView) itemView.findViewById(R.id.list_task_gallry_imageView);
		// "42:Name" gives ids[0] as "42"; an entry with no colon uses the whole string as the key.
		String[] ids = contacts.get(position).split("\\:");
		im.setImageBitmap(AvatarUtil.getAvatar(context, ids[0] == "" ? "" : ids[0]));

		return itemView;
	}

}

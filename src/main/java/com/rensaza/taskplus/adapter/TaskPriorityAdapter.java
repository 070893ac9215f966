/*
 * Shows a list of priority labels, each with a matching significance icon chosen by exact text.
 */
package com.rensaza.taskplus.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.rensaza.taskplus.R;

public class TaskPriorityAdapter extends BaseAdapter {

	Context context;
	/**
	 * Must be non-null, because getCount reads its length directly.
	 */
	String[] strs;

	public TaskPriorityAdapter(Context context, String[] strs) {
		super();
		this.context = context;
		this.strs = strs;
	}

	@Override
	public int getCount() {
		return strs.length;
	}

	@Override
	public Object getItem(int position) {
		return strs[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressLint("CutPasteId")
	@Override
	public View getView(int position, View arg1, ViewGroup arg2) {
		// A new row is inflated for each position, and the icon bitmap is decoded again each time.
		View itemView = View.inflate(context, R.layout.item_status, null);
		ImageView imageView = (ImageView) itemView
				.findViewById(R.id.item_status_image);
		TextView textView = (TextView) itemView
				.findViewById(R.id.item_status_text);
		textView.setText(strs[position]);
		// Only the exact labels "普通", "重要" and "非常重要" map to icons significant1 to significant3.
		// Any other label, including one with extra spaces, keeps the layout's default image.
		if (strs[position].equals("普通")) {
			imageView.setImageBitmap(BitmapFactory.decodeResource(
					context.getResources(), R.drawable.significant1));
		} else if (strs[position].equals("重要")) {
			imageView.setImageBitmap(BitmapFactory.decodeResource(
					context.getResources(), R.drawable.significant2));
		} else if (strs[position].equals("非常重要")) {
			imageView.setImageBitmap(BitmapFactory.decodeResource(
					context.getResources(), R.drawable.significant3));
		}

		return itemView;
	}
}

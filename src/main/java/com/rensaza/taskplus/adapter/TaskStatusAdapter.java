/*
 * Lists status label strings, drawing each row with an icon chosen by the label text and the
 * priority given at construction. Priority 0 uses the one* icons, 1 the two* icons and anything
 * else the three* icons. The labels 处理中 (processing), 已完成 (completed) and 已放弃 (abandoned) map to
 * state1, state2 and state3.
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

public class TaskStatusAdapter extends BaseAdapter{

	Context context;
	String[] strs;
	/**
	 * Picks the icon set for every row; it is fixed at construction.
	 */
	int priority = 0;
	public TaskStatusAdapter(Context context,String[] strs,int priority){
		this.context = context;
		this.strs = strs;
		this.priority = priority;
	}
	
	@Override
	public int getCount() {
		// strs must not be null; each array entry becomes one row.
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
	public View getView(int position, View convertView, ViewGroup parent) {
		// A fresh row is inflated on every call; convertView is not reused.
		View v = View.inflate(context, R.layout.item_status, null);
		ImageView statusImage = (ImageView)v.findViewById(R.id.item_status_image);
		TextView statusText = (TextView)v.findViewById(R.id.item_status_text);
		statusText.setText(strs[position]);
		// Matching is by exact string, so any other label, e.g. one with extra spaces, gets no
		// icon and keeps the layout's default image.
		if(priority == 0){
			if(strs[position].equals("处理中")){
				statusImage.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.onestate1));
			}else if(strs[position].equals("已完成")){
				statusImage.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.onestate2));
			}else if(strs[position].equals("已放弃")){
				statusImage.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.onestate3));
			}
		}else if(priority == 1){
			if(strs[position].equals("处理中")){
				statusImage.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.twostate1));
			}else if(strs[position].equals("已完成")){
				statusImage.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.twostate2));
			}else if(strs[position].equals("已放弃")){
				statusImage.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.twostate3));
			}
		}else{
			if(strs[position].equals("处理中")){
				statusImage.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.threestate1));
			}else if(strs[position].equals("已完成")){
				statusImage.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.threestate2));
			}else if(strs[position].equals("已放弃")){
				statusImage.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.threestate3));
			}
		}
		
		return v;
	}

}

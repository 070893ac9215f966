/*
 * Draws one tile per entry of the caller's array, labels it by position and colours it from the
 * entry's value, reusing recycled tile views.
 */
package com.rensaza.taskplus.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.rensaza.taskplus.R;

/**
 * Day tiles of a monthly reminder: 1..28 and, in the last slot, the last day of the month.
 * A slot is selected when its value in the caller's array is not "0"; the array is read on every
 * draw, so the caller changes it and calls refresh().
 */
public class CalendarMonthAdapter extends BaseAdapter {

	Context context;
	/**
	 * Kept by reference, not copied, which is how the caller's edits appear after refresh(); its
	 * length sets the tile count.
	 */
	String[] months;

	public CalendarMonthAdapter(Context context, String[] months) {
		this.context = context;
		this.months = months;
	}

	public void refresh() {
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return months.length;
	}

	@Override
	public Object getItem(int position) {
		return months[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.item_calendar_month, parent, false);
		}
		TextView monthText = (TextView) convertView.findViewById(R.id.calendar_month_text);
		// The last tile gets the last-day label whatever the array's length, for example the 29th
		// tile of a 29-entry array.
		if (position == months.length - 1) {
			monthText.setText("最后一天");
		} else {
			monthText.setText((position + 1) + "");
		}
		// Same look as the weekday tiles of the weekly mode: blue with white text when chosen.
		if (!"0".equals(months[position])) {
			// Both branches set both colours because a recycled tile keeps the colours of the day
			// it showed before.
			monthText.setBackgroundColor(context.getResources().getColor(R.color.blue));
			monthText.setTextColor(context.getResources().getColor(R.color.white));
		} else {
			monthText.setBackgroundColor(context.getResources().getColor(R.color.white));
			monthText.setTextColor(context.getResources().getColor(R.color.black));
		}
		return convertView;
	}
}

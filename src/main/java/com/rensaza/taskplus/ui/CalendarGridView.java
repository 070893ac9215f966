/*
 * Configures a GridView entirely in its constructor and overrides only measurement. It has no XML
 * constructor, so it is created in code.
 */
package com.rensaza.taskplus.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.GridView;

import com.rensaza.taskplus.R;

/**
 * One month of the date picker: a 7-column grid (Monday first) whose 1 px gaps show the
 * calendar_background colour as grid lines between the day cells.
 */
public class CalendarGridView extends GridView {

	public CalendarGridView(Context context) {
		super(context);
		setNumColumns(7);
		setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
		setGravity(Gravity.CENTER_VERTICAL);
		setHorizontalSpacing(1);
		setVerticalSpacing(1);
		setBackgroundColor(getResources().getColor(R.color.calendar_background));
		// Cells draw their own selection; the list selector would only flash over them.
		setSelector(new android.graphics.drawable.ColorDrawable(Color.TRANSPARENT));
		setVerticalScrollBarEnabled(false);
		setFocusable(false);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// A month always shows all its rows: the grid is as tall as its content and never scrolls.
		int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,
				MeasureSpec.AT_MOST);
		// Integer.MAX_VALUE >> 2 fits within a MeasureSpec's size bits. With AT_MOST, GridView
		// measures every row instead of limiting itself to the parent's height.
		super.onMeasure(widthMeasureSpec, expandSpec);
	}
}

/*
 * The 42 dates are computed once in the constructor and never change, so a different month needs a
 * new adapter. getView builds a new cell on every call and colours it in a fixed order. Days
 * outside the shown month are greyed, weekends and festivals are coloured, today is made bold, and
 * the selected day is painted last so that it overrides everything before it.
 */
package com.rensaza.taskplus.adapter;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rensaza.taskplus.R;
import com.rensaza.taskplus.util.CalendarUtil;
import com.rensaza.taskplus.util.CommonUtil;
import com.rensaza.taskplus.util.GregorianUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * The 42 day cells (6 weeks, Monday first) of the month that contains the given day. Each cell
 * is a LinearLayout with id position + 5000 and its Date as the tag, which is how
 * CalendarsActivity finds the tapped day. A cell shows the day number and, below it, the
 * Gregorian festival of that day or else the lunar day.
 */
public class CalendarGridViewAdapter extends BaseAdapter {

	private static final int CELL_COUNT = 42;

	private Activity activity;
	// The month shown by this grid (0..11) and its year.
	private int iMonthViewCurrentMonth;
	private int iMonthViewCurrentYear;
	/**
	 * Captured once when the adapter is built, so an adapter kept past midnight still marks the
	 * earlier day as today.
	 */
	private Calendar calToday = Calendar.getInstance();
	// No day is drawn as selected until setSelectedDate is called.
	private Calendar calSelected = null;
	/**
	 * The 42 dates in display order; the first is always a Monday.
	 */
	private ArrayList<Date> titles;

	/**
	 * @param cal any day of the month to show; its time of day is kept on every cell's Date
	 */
	public CalendarGridViewAdapter(Activity activity, Calendar cal) {
		this.activity = activity;
		Calendar calStartDate = Calendar.getInstance();
		calStartDate.setTime(cal.getTime());
		iMonthViewCurrentMonth = calStartDate.get(Calendar.MONTH);
		iMonthViewCurrentYear = calStartDate.get(Calendar.YEAR);
		// From the 1st back to the Monday on or before it (Sunday counts as the 7th day).
		calStartDate.set(Calendar.DAY_OF_MONTH, 1);
		// DAY_OF_WEEK counts Sunday as 1 and Monday as 2. If the 1st is a Wednesday (4), the grid
		// starts 2 days earlier; on a Monday it starts on the 1st; on a Sunday, 1 - 2 = -1 becomes
		// 6 days back.
		int iDay = calStartDate.get(Calendar.DAY_OF_WEEK) - Calendar.MONDAY;
		if (iDay < 0) {
			iDay = 6;
		}
		calStartDate.add(Calendar.DAY_OF_MONTH, -iDay);
		titles = new ArrayList<Date>();
		// 42 cells always cover the month: at most 6 leading days plus 31 days is 37.
		for (int i = 0; i < CELL_COUNT; i++) {
			titles.add(calStartDate.getTime());
			calStartDate.add(Calendar.DAY_OF_MONTH, 1);
		}
	}

	/** The day drawn as selected; only its date counts. */
	public void setSelectedDate(Calendar cal) {
		// Copies the caller's time into a new Calendar, so later changes to cal do not move the
		// selection; it shows on the next getView.
		calSelected = Calendar.getInstance();
		calSelected.setTime(cal.getTime());
	}

	@Override
	public int getCount() {
		return titles.size();
	}

	@Override
	public Object getItem(int position) {
		return titles.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Date myDate = titles.get(position);
		Calendar calCalendar = Calendar.getInstance();
		calCalendar.setTime(myDate);

		// convertView is ignored, so no colour or tag from another cell can carry over.
		LinearLayout iv = new LinearLayout(activity);
		iv.setId(position + 5000);
		iv.setTag(myDate);
		iv.setOrientation(LinearLayout.VERTICAL);
		iv.setGravity(Gravity.CENTER);
		iv.setLayoutParams(new AbsListView.LayoutParams(
				AbsListView.LayoutParams.MATCH_PARENT, CommonUtil.dip2px(activity, 48)));

		TextView txtDay = new TextView(activity);
		txtDay.setGravity(Gravity.CENTER_HORIZONTAL);
		txtDay.setTextSize(16);
		txtDay.setText(String.valueOf(calCalendar.get(Calendar.DAY_OF_MONTH)));

		TextView txtToDay = new TextView(activity);
		txtToDay.setGravity(Gravity.CENTER_HORIZONTAL);
		txtToDay.setTextSize(10);
		txtToDay.setSingleLine(true);

		// A festival of the Gregorian calendar replaces the lunar day.
		String festival = new GregorianUtil(calCalendar).getGremessage();
		// A null or empty festival falls back to the lunar day.
		boolean isFestival = festival != null && festival.length() > 0;
		if (isFestival) {
			txtToDay.setText(festival);
		} else {
			txtToDay.setText(lunarText(calCalendar));
		}

		boolean inMonth = calCalendar.get(Calendar.MONTH) == iMonthViewCurrentMonth
				&& calCalendar.get(Calendar.YEAR) == iMonthViewCurrentYear;
		int dayOfWeek = calCalendar.get(Calendar.DAY_OF_WEEK);
		boolean weekend = dayOfWeek == Calendar.SATURDAY || dayOfWeek == Calendar.SUNDAY;

		// White is set first so that only the selection rule below can change the background.
		iv.setBackgroundColor(activity.getResources().getColor(R.color.white));
		if (!inMonth) {
			txtDay.setTextColor(activity.getResources().getColor(R.color.noMonth));
			txtToDay.setTextColor(activity.getResources().getColor(R.color.noMonth));
		} else {
			if (weekend) {
				txtDay.setTextColor(activity.getResources().getColor(R.color.calendar_zhe_day));
			} else {
				txtDay.setTextColor(activity.getResources().getColor(R.color.black));
			}
			txtToDay.setTextColor(activity.getResources().getColor(
					isFestival ? R.color.red : R.color.textgray));
		}

		// Today is always bold, but turns blue only inside the shown month; a greyed today in a
		// leading or trailing week stays grey.
		if (sameDay(calCalendar, calToday)) {
			txtDay.setTypeface(Typeface.DEFAULT_BOLD);
			if (inMonth) {
				txtDay.setTextColor(activity.getResources().getColor(R.color.blue));
			}
		}

		if (calSelected != null && sameDay(calCalendar, calSelected)) {
			iv.setBackgroundColor(activity.getResources().getColor(R.color.selection));
			txtDay.setTextColor(activity.getResources().getColor(R.color.white));
			txtToDay.setTextColor(activity.getResources().getColor(R.color.white));
		}

		iv.addView(txtDay);
		iv.addView(txtToDay);
		return iv;
	}

	/**
	 * The day part of the lunar date ("十五"), or the lunar month name on its first day ("正月").
	 */
	private String lunarText(Calendar calendar) {
		String lunar = new CalendarUtil(calendar).getDay();
		// Null and texts of one or two characters are returned unchanged.
		if (lunar == null || lunar.length() <= 2) {
			return lunar;
		}
		String day = lunar.substring(lunar.length() - 2);
		if ("初一".equals(day)) {
			return lunar.substring(0, lunar.length() - 2);
		}
		return day;
	}

	/**
	 * Compares only the year and day of year, so the time of day kept on every cell's Date does
	 * not matter.
	 */
	private static boolean sameDay(Calendar a, Calendar b) {
		return a.get(Calendar.YEAR) == b.get(Calendar.YEAR)
				&& a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
	}
}

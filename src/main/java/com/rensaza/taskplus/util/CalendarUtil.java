/*
 * Formats dates for the calendar screen. The constructor converts a Gregorian Calendar to a lunar
 * month, day and leap flag through ICU's ChineseCalendar, and the static helpers format the
 * weekday and Gregorian date and compare days.
 */
package com.rensaza.taskplus.util;

import java.util.Calendar;
import java.util.Date;

import android.icu.util.ChineseCalendar;

/**
 * 日历界面用的日期文字：星期、公历日期和农历日期。
 */
public class CalendarUtil {

	private static final String[] WEEKS = { "星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六" };
	private static final String[] LUNAR_MONTHS = { "正月", "二月", "三月", "四月", "五月", "六月",
			"七月", "八月", "九月", "十月", "冬月", "腊月" };
	private static final String[] LUNAR_DAY_TENS = { "初", "十", "廿", "三" };
	private static final String[] LUNAR_DAY_UNITS = { "一", "二", "三", "四", "五", "六", "七", "八", "九", "十" };

	private final int lunarMonth; // 0..11
	private final int lunarDay; // 1..30
	private final boolean leapMonth;

	public CalendarUtil(Calendar calendar) {
		ChineseCalendar chinese = new ChineseCalendar(calendar.getTime());
		// ChineseCalendar months are 0-based, so 0 indexes 正月 in LUNAR_MONTHS.
		lunarMonth = chinese.get(ChineseCalendar.MONTH);
		lunarDay = chinese.get(ChineseCalendar.DAY_OF_MONTH);
		leapMonth = chinese.get(ChineseCalendar.IS_LEAP_MONTH) == 1;
	}

	/**
	 * 农历月日，例如 "正月初一"、"闰四月十五"、"腊月三十"。
	 */
	public String getDay() {
		String day;
		if (lunarDay == 10) {
			day = "初十";
		} else if (lunarDay == 20) {
			day = "二十";
		} else if (lunarDay == 30) {
			day = "三十";
		} else {
			// The tens digit picks the prefix and the units digit the numeral: 15 gives 十五, 1
			// gives 初一 and 21 gives 廿一. Days 10, 20 and 30 are handled above because their unit
			// index would be -1.
			day = LUNAR_DAY_TENS[lunarDay / 10] + LUNAR_DAY_UNITS[lunarDay % 10 - 1];
		}
		return (leapMonth ? "闰" : "") + LUNAR_MONTHS[lunarMonth] + day;
	}

	/**
	 * date 与 now 同一天或在其之后时为 true（按天比较，不看时分秒）。
	 */
	public static boolean compare(Date date, Date now) {
		return dayStart(date) >= dayStart(now);
	}

	public static String getWeek(Calendar calendar) {
		// DAY_OF_WEEK runs from 1 (Sunday) to 7, matching WEEKS from index 0.
		return WEEKS[calendar.get(Calendar.DAY_OF_WEEK) - 1];
	}

	/**
	 * 公历日期，例如 "2015年3月8日"。
	 */
	public static String getDay(Calendar calendar) {
		return calendar.get(Calendar.YEAR) + "年" + (calendar.get(Calendar.MONTH) + 1) + "月"
				+ calendar.get(Calendar.DAY_OF_MONTH) + "日";
	}

	/**
	 * Midnight in the default time zone, so two times on the same local day compare equal.
	 */
	private static long dayStart(Date date) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}
}

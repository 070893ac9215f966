/*
 * Returns the Constants.GRE_FESTIVAL entry at the calendar's zero-based month and its day of month
 * minus one.
 */
package com.rensaza.taskplus.util;

import java.util.Calendar;

public class GregorianUtil {
	private int mMonth;
	private int mDay;

	public GregorianUtil(Calendar calernal) {
		mMonth = calernal.get(Calendar.MONTH);
		mDay = calernal.get(Calendar.DAY_OF_MONTH);
	}

	public String getGremessage() {
		return Constants.GRE_FESTIVAL[mMonth][mDay - 1];
	}
}

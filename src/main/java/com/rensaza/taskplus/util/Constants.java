/*
 * Builds the Gregorian festival lookup table once, when the class loads.
 */
package com.rensaza.taskplus.util;

import java.util.Arrays;

/**
 * 公历节日表，GregorianUtil 以 [Calendar.MONTH][日 - 1] 取值，没有节日的日子为空串。
 */
public class Constants {

	/**
	 * 12 行 31 列，每格是该日的公历节日名称或 ""。
	 */
	public static final String[][] GRE_FESTIVAL = new String[12][31];

	// "MMdd" 加节日名称
	private static final String[] FESTIVALS = {
			"0101元旦", "0214情人节", "0308妇女节", "0312植树节", "0315消费者权益日",
			"0401愚人节", "0501劳动节", "0504青年节", "0512护士节", "0601儿童节",
			"0701建党节", "0801建军节", "0910教师节", "1001国庆节", "1224平安夜",
			"1225圣诞节" };

	static {
		// Pre-fills every cell, including dates that don't exist such as [1][30], so lookups never
		// see null.
		for (String[] month : GRE_FESTIVAL) {
			Arrays.fill(month, "");
		}
		for (String festival : FESTIVALS) {
			// The first four characters are MMdd, so 1224平安夜 lands at [11][23].
			int month = Integer.parseInt(festival.substring(0, 2));
			int day = Integer.parseInt(festival.substring(2, 4));
			GRE_FESTIVAL[month - 1][day - 1] = festival.substring(4);
		}
	}
}

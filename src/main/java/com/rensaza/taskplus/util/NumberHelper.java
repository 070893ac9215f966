package com.rensaza.taskplus.util;

import java.text.DecimalFormat;

public class NumberHelper {
	/**
	 * leftpading two zero
	 * @param num
	 * @return String
	 * */
	public static String LeftPad_Tow_Zero(int num) {
		// Pads to at least two digits: 5 gives "05", and 123 stays "123".
		DecimalFormat df = new DecimalFormat("00");
		return df.format(num);
	}
}

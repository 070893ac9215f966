/*
 * Construction passes every argument straight to TimePickerDialog; the empty onStop override below
 * is the only change.
 */
package com.rensaza.taskplus.util;

import android.app.TimePickerDialog;
import android.content.Context;

/**
 * Behaves like TimePickerDialog except that onStop does nothing.
 */
public class MyTimePickerDialog extends TimePickerDialog {

	public MyTimePickerDialog(Context context, OnTimeSetListener callBack,
			int hourOfDay, int minute, boolean is24HourView) {
		// 调用父类的构造方法
		super(context, callBack, hourOfDay, minute, is24HourView);
	}

	@Override
	protected void onStop() {
		// 不调用父类的onStop
	}

}

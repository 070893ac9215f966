/*
 * DatePickerDialog whose onStop is overridden with an empty body, so the parent's stop handling
 * never runs.
 */
package com.rensaza.taskplus.util;

import android.app.DatePickerDialog;
import android.content.Context;

public class MyDatePickerDialog extends DatePickerDialog{


	public MyDatePickerDialog(Context context, OnDateSetListener callBack,
			int year, int monthOfYear, int dayOfMonth) {
		// 调用父类的构造方法
		super(context, callBack, year, monthOfYear, dayOfMonth);

	}

	@Override
	protected void onStop () {
		// 不调用父类的onStop
	}

}

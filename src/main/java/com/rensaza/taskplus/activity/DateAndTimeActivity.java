/*
 * Shows a date picker and a time picker in the same space, with only one visible at a time. The
 * date and time labels switch between them; the chosen values are not read anywhere in this class.
 */
package com.rensaza.taskplus.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.rensaza.taskplus.R;

public class DateAndTimeActivity extends Activity {
	TextView timeText,dateText,determine,cancel;
	DatePicker datePicker;
	TimePicker timePicker;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dateandtime);
		// The action bar is hidden, so this screen offers no up arrow.
		getActionBar().hide();
		timeText=(TextView)findViewById(R.id.time_text);
		dateText=(TextView)findViewById(R.id.date_text);
		datePicker=(DatePicker)findViewById(R.id.datePicker1);
		timePicker=(TimePicker)findViewById(R.id.timePicker1);

		// Only the time picker is hidden at start, so the date picker opens in view unless its
		// layout hides it.
		timePicker.setVisibility(View.GONE);
		dateText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each label makes its own picker visible and hides the other.
				datePicker.setVisibility(View.VISIBLE);
				timePicker.setVisibility(View.GONE);
				}
			});
		timeText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				datePicker.setVisibility(View.GONE);
				timePicker.setVisibility(View.VISIBLE);
			}
		});
	}

}

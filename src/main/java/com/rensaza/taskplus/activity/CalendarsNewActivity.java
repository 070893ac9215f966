/*
 * Lets the user choose when a task reminder fires and how it repeats, then hands the choice back
 * to the calling activity as result extras. onCreate restores the mode, interval and chosen days
 * from the launching intent after initView has looked up and wired the views. The mode dialog,
 * interval dialogs, weekday buttons, month-day grid and date and time pickers all change the
 * shared fields RemindMode, calendarRate, monday, months and calendar, and each change rewrites
 * the one-line summary. Nothing is returned until the save menu item packs those fields into an
 * intent; the home button cancels instead.
 */
package com.rensaza.taskplus.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.rensaza.taskplus.R;
import com.rensaza.taskplus.adapter.CalendarMonthAdapter;
import com.rensaza.taskplus.util.MyDatePickerDialog;
import com.rensaza.taskplus.util.MyTimePickerDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Acts as the one click listener for the four setting rows and all nine weekday buttons, and
 * onClick dispatches on the view id.
 */
public class CalendarsNewActivity extends Activity implements View.OnClickListener{
	/**
	 * The four setting rows, each made clickable in initView. The rate row and the date row are
	 * shown or hidden by mode; no shown code hides the time row.
	 */
	LinearLayout calendarTypeLL;
	LinearLayout calendarRateLL;
	LinearLayout calendarDateLL;
	LinearLayout calendarTimeLL;
	/**
	 * One-line summary of the current setting, rebuilt after each change to mode, interval or
	 * chosen days.
	 */
	TextView calendarText;
	TextView calendarTypeText;
	TextView calendarDateText;
	TextView calendarTimeText;
	/**
	 * Assigned each time the mode dialog is inflated. GetModeList fills it, so it must be set
	 * before that call.
	 */
	ListView listCalendarMode;
	TextView calendarRateText;
	
	/**
	 * Row of weekday buttons, shown only in weekly mode. Buttons 1 to 6 stand for Monday to
	 * Saturday and 7 for Sunday. Button 8 picks the weekend and button 9 picks Monday to Friday.
	 */
	LinearLayout calendarMONDAYLL;
	TextView calendarMONDAY1;
	TextView calendarMONDAY2;
	TextView calendarMONDAY3;
	TextView calendarMONDAY4;
	TextView calendarMONDAY5;
	TextView calendarMONDAY6;
	TextView calendarMONDAY7;
	TextView calendarMONDAY8;
	TextView calendarMONDAY9;
	/**
	 * Weekly selection, indexed like Calendar.DAY_OF_WEEK minus one. Slot 0 holds Sunday's label
	 * 周日, slots 1 to 6 hold Monday to Saturday, and "0" means not chosen. No code here sets slots
	 * 7 and 8, so they stay "0" and add nothing to the summaries or the saved days.
	 */
	String[] monday={"0","0","0","0","0","0","0","0","0"};
	
	
	/**
	 * Monthly selection over 29 slots. When chosen, slot i holds the day number i+1 as text, so
	 * slot 4 holds "5". The last slot holds "-1" for the month's last day, and "0" means not
	 * chosen. The grid adapter is built over this same array, so a grid position and a slot index
	 * match.
	 */
	String[] months={"0","0","0","0","0","0","0","0","0","0","0","0","0","0","0","0","0","0","0","0","0","0","0","0","0","0","0","0","0"};
	GridView calendarMONTHLL;
	/**
	 * Built over months. refresh() is called after each change to that array so the grid shows it.
	 */
	CalendarMonthAdapter adapter;
	
	/**
	 * Repeat interval in the current mode's unit. The dialogs offer 1 to 365 days, 1 to 52 weeks
	 * or 1 to 12 months, and every mode switch resets it to 1.
	 */
	int calendarRate=1;
	/**
	 * Mode numbers equal the row positions in the list built by GetModeList and are sent back as the
	 * repetition extra.
	 */
	int RemindMode=0; //0只提醒一次，1每天，2每周，3每月
	/**
	 * Display formats for the date and time rows. Both format the same calendar, so the rows show
	 * the moment that save returns.
	 */
	final SimpleDateFormat sdfplanDate = new SimpleDateFormat("yyyy年 M月 d日");
	final SimpleDateFormat sdfplanTime = new SimpleDateFormat("HH:mm");
	/**
	 * Moment of the reminder. The date picker changes only year, month and day, the time picker
	 * only hour and minute, and both zero seconds and milliseconds. Its millisecond value is what
	 * save returns as tick.
	 */
	Calendar calendar = Calendar.getInstance();
	
	/**
	 * Rebuilds the screen from the launching intent. repetition gives the mode, Frequency the
	 * interval, days the chosen weekdays or month days, and TaskCreateActivityLong the reminder
	 * time. A Frequency of -1 is turned into 1, and a missing one already defaults to 1.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("设置提醒");
		getActionBar().setDisplayHomeAsUpEnabled(true);
		setContentView(R.layout.calendar_new);
		// initView must run first. Every branch below writes to views it looks up, and monthly
		// mode calls the adapter it creates.
		initView();
		// Default summary for one-time mode; the branches below replace it in the repeating modes.
		calendarText.setText("任务只提醒一次");
		RemindMode=getIntent().getIntExtra("repetition", 0);
		calendarRate=getIntent().getIntExtra("Frequency", 1);
		if(calendarRate==-1)
		{
			calendarRate=1;
		}
		
		// Daily mode has no day choice, so only the interval row is shown. Every repeating mode
		// hides the date row.
		if(RemindMode==1)
		{
			calendarTypeText.setText(getResources().getString(R.string.CalendarsNewActivity_2));
			calendarRateText.setText("每"+calendarRate+"天");
			calendarRateLL.setVisibility(View.VISIBLE);
			calendarDateLL.setVisibility(View.GONE);
		}
		else if(RemindMode==2)
		{
			calendarTypeText.setText(getResources().getString(R.string.CalendarsNewActivity_3));
			calendarRateText.setText("每"+calendarRate+"周");
			// days holds weekday numbers from 0 for Sunday to 6 for Saturday, the same numbers
			// that save writes. Each number marks its slot in monday and highlights its button,
			// and values outside 0 to 6 are ignored. With no days extra, no button is marked and
			// the one-time summary stays.
			int day[]=getIntent().getIntArrayExtra("days");
			if(day!=null)
			{
			for(int i=0;i<day.length;i++)
			{
				if(day[i]==0)
				{
					monday[0]="周日";
					calendarMONDAY7.setBackgroundColor(getResources().getColor(R.color.blue));
					calendarMONDAY7.setTextColor(getResources().getColor(R.color.white));
				}
				else if(day[i]==1)
				{
					monday[1]="周一";
					calendarMONDAY1.setBackgroundColor(getResources().getColor(R.color.blue));
					calendarMONDAY1.setTextColor(getResources().getColor(R.color.white));
				}
				else if(day[i]==2)
				{
					monday[2]="周二";
					calendarMONDAY2.setBackgroundColor(getResources().getColor(R.color.blue));
					calendarMONDAY2.setTextColor(getResources().getColor(R.color.white));
				}
				else if(day[i]==3)
				{
					monday[3]="周三";
					calendarMONDAY3.setBackgroundColor(getResources().getColor(R.color.blue));
					calendarMONDAY3.setTextColor(getResources().getColor(R.color.white));
				}
				else if(day[i]==4)
				{
					monday[4]="周四";
					calendarMONDAY4.setBackgroundColor(getResources().getColor(R.color.blue));
					calendarMONDAY4.setTextColor(getResources().getColor(R.color.white));
				}
				else if(day[i]==5)
				{
					monday[5]="周五";
					calendarMONDAY5.setBackgroundColor(getResources().getColor(R.color.blue));
					calendarMONDAY5.setTextColor(getResources().getColor(R.color.white));
				}
				else if(day[i]==6)
				{
					monday[6]="周六";
					calendarMONDAY6.setBackgroundColor(getResources().getColor(R.color.blue));
					calendarMONDAY6.setTextColor(getResources().getColor(R.color.white));
				}
			}
			StringBuffer str=new StringBuffer();
			// The summary is rewritten on every pass, so only the last pass counts, and by then
			// str holds every chosen label. Example: days {1,3} build "周一,周三,", and with the
			// trailing comma cut the text names Monday and Wednesday.
			for(int i=0;i<monday.length;i++)
			{
				if(!monday[i].equals("0"))
				{
					str.append(monday[i]+",");
				}
				if(str.length()-1>0)
				{
					calendarText.setText("任务每"+calendarRate+"周,于"+str.substring(0, str.length()-1)+"提醒");
				}
				else
				{
					calendarText.setText("任务每"+calendarRate+"周提醒");
				}
			}
			}
			calendarMONDAYLL.setVisibility(View.VISIBLE);
			calendarRateLL.setVisibility(View.VISIBLE);
			calendarDateLL.setVisibility(View.GONE);
		}
		else if(RemindMode==3)
		{
			calendarTypeText.setText(getResources().getString(R.string.CalendarsNewActivity_4));
			calendarRateText.setText("每"+calendarRate+"月");
			// days here holds month days 1 to 28, or -1 for the last day. Day d marks slot d-1
			// with its own number, and -1 marks the last slot.
			int month[]=getIntent().getIntArrayExtra("days");
			for(int i=0;i<month.length;i++)
			{
				if(month[i]==-1)
				{
					months[months.length-1]="-1";
				}
				else
				{
				months[month[i]-1]=month[i]+"";
				}
			}
			StringBuffer str=new StringBuffer();
			// Day labels come only from slots 0 to 27, and the last-day slot is reported
			// separately as 和最后一天. Example: days {5,-1} with rate 1 give 任务每1月,于5日和最后一天提醒.
			for(int i=0;i<months.length;i++)
			{
				if(!months[i].equals("0")&&i!=months.length-1)
				{
					str.append(months[i]+"日,");
				}
			}
			if(str.length()-1>0)
			{
				if(!months[months.length-1].equals("0"))
				{
					calendarText.setText("任务每"+calendarRate+"月,于"+str.substring(0, str.length()-1)+"和最后一天提醒");
				}
				else
				{
					calendarText.setText("任务每"+calendarRate+"月,于"+str.substring(0, str.length()-1)+"提醒");
				}
			}
			else
			{
				// With no numbered day chosen, the text names either the interval alone or, if
				// that slot is set, only the last day.
				calendarText.setText("任务每"+calendarRate+"月提醒");
				if(!months[months.length-1].equals("0"))
				{
					calendarText.setText("任务每"+calendarRate+"月,最后一天提醒");
				}
			}
			
			// The adapter reads months, so it is refreshed only after the slots above are set.
			adapter.refresh();
			calendarMONTHLL.setVisibility(View.VISIBLE);
			calendarRateLL.setVisibility(View.VISIBLE);
			calendarDateLL.setVisibility(View.GONE);
		}
		// A stored time above 1 ms is reused as it is. Otherwise, including the -1 default, the
		// reminder starts at the next whole hour: opened at 14:37, the hour becomes 15 and the
		// minute 0, giving 15:00. At 23:40, add() rolls into the next day, so the date row shows
		// tomorrow. In this case seconds and milliseconds keep their current values until a picker
		// zeroes them.
		if(getIntent().getLongExtra("TaskCreateActivityLong", -1)>1)
		{
		calendar.setTime(new Date(getIntent().getLongExtra("TaskCreateActivityLong", -1)));
		String planDateText = sdfplanDate.format(calendar.getTime());
		String planTimeText = sdfplanTime.format(calendar.getTime());
		calendarDateText.setText(planDateText);
		calendarTimeText.setText(planTimeText);
		}
		else
		{
			calendar.setTime(new Date(System.currentTimeMillis()));
		    calendar.add(Calendar.HOUR_OF_DAY, 1);
			calendar.set(Calendar.MINUTE, 0);
			String planDateText = sdfplanDate.format(calendar.getTime());
			String planTimeText = sdfplanTime.format(calendar.getTime());
			calendarDateText.setText(planDateText);
			calendarTimeText.setText(planTimeText);
		}
	}
	


	/**
	 * Looks up every view and attaches the listeners. The rate row, the weekday row and the month
	 * grid start hidden, so the one-time layout shows unless onCreate or the mode dialog reveals
	 * them.
	 */
	private void initView() {
		calendarTypeLL=(LinearLayout)findViewById(R.id.calendarsnew_type_ll);
		calendarRateLL=(LinearLayout)findViewById(R.id.calendarsnew_rate_ll);
		calendarRateLL.setVisibility(View.GONE);
		calendarDateLL=(LinearLayout)findViewById(R.id.calendarsnew_date_ll);
		calendarTimeLL=(LinearLayout)findViewById(R.id.calendarsnew_time_ll);
		calendarText=(TextView)findViewById(R.id.calendar_text);
		
		
		calendarMONDAYLL = (LinearLayout) findViewById(R.id.calendar_MONDAY_LL);
		calendarMONDAYLL.setVisibility(View.GONE);
		calendarMONDAY1 = (TextView) findViewById(R.id.calendar_MONDAY_1);
		calendarMONDAY2 = (TextView) findViewById(R.id.calendar_MONDAY_2);
		calendarMONDAY3 = (TextView) findViewById(R.id.calendar_MONDAY_3);
		calendarMONDAY4 = (TextView) findViewById(R.id.calendar_MONDAY_4);
		calendarMONDAY5 = (TextView) findViewById(R.id.calendar_MONDAY_5);
		calendarMONDAY6 = (TextView) findViewById(R.id.calendar_MONDAY_6);
		calendarMONDAY7 = (TextView) findViewById(R.id.calendar_MONDAY_7);
		calendarMONDAY8 = (TextView) findViewById(R.id.calendar_MONDAY_8);
		calendarMONDAY9 = (TextView) findViewById(R.id.calendar_MONDAY_9);
		calendarMONDAY1.setOnClickListener(this);
		calendarMONDAY2.setOnClickListener(this);
		calendarMONDAY3.setOnClickListener(this);
		calendarMONDAY4.setOnClickListener(this);
		calendarMONDAY5.setOnClickListener(this);
		calendarMONDAY6.setOnClickListener(this);
		calendarMONDAY7.setOnClickListener(this);
		calendarMONDAY8.setOnClickListener(this);
		calendarMONDAY9.setOnClickListener(this);
		
		
		calendarMONTHLL = (GridView) findViewById(R.id.calendar_MONTH_gv);
		// The adapter and the grid's click handler share months: a tap edits a slot and refresh()
		// redraws the grid.
		adapter=new CalendarMonthAdapter(getApplicationContext(), months);
		calendarMONTHLL.setAdapter(adapter);
		calendarMONTHLL.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				
				
				// A tap toggles the slot at the tapped position. Position 4 goes from "0" to "5"
				// and back. The last position toggles "-1", the last-day marker, instead of a
				// number.
				if(months[arg2].equals("0"))
				{
					if(arg2==months.length-1)
					{
					months[arg2]="-1";
					}
					else
					{
					months[arg2]=(arg2+1)+"";
					}
				}
				else
				{
					months[arg2]="0";
				}
				
				// Same summary rule as onCreate's monthly branch, rebuilt from all slots after the
				// toggle.
				StringBuffer str=new StringBuffer();
				for(int i=0;i<months.length;i++)
				{
					if(!months[i].equals("0")&&i!=months.length-1)
					{
						str.append(months[i]+"日,");
					}
				}
				if(str.length()-1>0)
				{
					if(!months[months.length-1].equals("0"))
					{
						calendarText.setText("任务每"+calendarRate+"月,于"+str.substring(0, str.length()-1)+"和最后一天提醒");
					}
					else
					{
						calendarText.setText("任务每"+calendarRate+"月,于"+str.substring(0, str.length()-1)+"提醒");
					}
				}
				else
				{
					calendarText.setText("任务每"+calendarRate+"月提醒");
					if(!months[months.length-1].equals("0"))
					{
						calendarText.setText("任务每"+calendarRate+"月,最后一天提醒");
					}
				}
				
				adapter.refresh();
				
			}
		});
		// The grid stays hidden until monthly mode is chosen or restored.
		calendarMONTHLL.setVisibility(View.GONE);
		
		
		
		calendarTypeText=(TextView)findViewById(R.id.calendarsnew_type_text);
		calendarRateText=(TextView)findViewById(R.id.calendarsnew_rate_text);
		calendarDateText=(TextView)findViewById(R.id.calendarsnew_date_text);
		calendarTimeText=(TextView)findViewById(R.id.calendarsnew_time_text);
		
		calendarTypeLL.setOnClickListener(this);
		calendarRateLL.setOnClickListener(this);
		calendarDateLL.setOnClickListener(this);
		calendarTimeLL.setOnClickListener(this);
	}

	/**
	 * The task_create menu supplies the save item handled in onOptionsItemSelected.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.task_create, menu);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Home finishes with RESULT_CANCELED and no data. Save returns RESULT_OK with tick (calendar
	 * in milliseconds), repetition (the mode) and TASKALARM_CHANGE set to "yes". The repeating
	 * modes also send Frequency, and weekly and monthly mode send days. Any other item returns
	 * false so the framework handles it.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			setResult(RESULT_CANCELED);
			CalendarsNewActivity.this.finish();
			return true;
		case R.id.action_task_save:
			// A one-time reminder must lie in the future. Otherwise a toast says the chosen time
			// is earlier than now, and the activity stays open. The repeating modes skip this
			// check, so a past start time is accepted for them.
			if (RemindMode == 0) {
				if (calendar.getTimeInMillis() > System.currentTimeMillis()) {
					Intent intent = new Intent();
					intent.putExtra("tick", calendar.getTimeInMillis());
					intent.putExtra("repetition", RemindMode);
					intent.putExtra("TASKALARM_CHANGE", "yes");
					setResult(RESULT_OK, intent);
					finish();
				} else {
					Toast.makeText(getApplicationContext(), "设置的时间小于当前时间", Toast.LENGTH_SHORT)
							.show();
				}
			} else {
				// Frequency is sent only for the repeating modes, since one-time mode has no
				// interval.
				Intent intent = new Intent();
				intent.putExtra("tick", calendar.getTimeInMillis());
				intent.putExtra("repetition", RemindMode);
				intent.putExtra("TASKALARM_CHANGE", "yes");
				intent.putExtra("Frequency", calendarRate);
				if (RemindMode == 2) {
					List<Integer> days = new ArrayList<Integer>();
					// Only slots 0 to 6 are read. Each chosen label maps back to its weekday
					// number by the character after 周, so 周日 gives 0 and 周三 gives 3. The order
					// follows the slots, Sunday first.
					for (int i = 0; i < 7; i++) {
						if (!monday[i].equals("0")) {
							if (monday[i].contains("日"))
								days.add(0);
							if (monday[i].contains("一"))
								days.add(1);
							if (monday[i].contains("二"))
								days.add(2);
							if (monday[i].contains("三"))
								days.add(3);
							if (monday[i].contains("四"))
								days.add(4);
							if (monday[i].contains("五"))
								days.add(5);
							if (monday[i].contains("六"))
								days.add(6);
						}
					}
					// Copied into an int[] because the result extra is an int array, the same type
					// onCreate reads back.
					int dayList[] = new int[days.size()];
					for (int i = 0; i < days.size(); i++) {
						dayList[i] = days.get(i);
					}
					intent.putExtra("days", dayList);
				} else if (RemindMode == 3) {
					List<Integer> days = new ArrayList<Integer>();
					// Every slot that is not "0" is parsed, so numbered days give 1 to 28 and the
					// last slot gives -1. Example: slots 4 and 28 chosen give days {5,-1}.
					for (int i = 0; i < months.length; i++) {
						if (!months[i].equals("0")) {
							days.add(Integer.parseInt(months[i]));
						}
					}
					int dayList[] = new int[days.size()];
					for (int i = 0; i < days.size(); i++) {
						dayList[i] = days.get(i);
					}
					intent.putExtra("days", dayList);
				}
				setResult(RESULT_OK, intent);
				finish();
			}
			return true;

		default:
			return false;
		}
	}

	/**
	 * Dispatches on the view id. The rate row opens the interval list for the current mode. In
	 * one-time mode it does nothing, and that row is hidden then.
	 */
	@Override
	public void onClick(View arg0) {
		switch (arg0.getId()) {
		case R.id.calendarsnew_type_ll:
			ShowModeDialog();
			break;
		case R.id.calendarsnew_rate_ll:
			if(RemindMode==1)
			{
				DayDialog();
			}
			else if(RemindMode==2)
			{
				WeekDialog();
			}
			else if(RemindMode==3)
			{
				MonthDialog();
			}
			break;
		// Each weekday button flips its slot between its label and "0". It turns blue with white
		// text when chosen and white with black text when not, then the summary is rebuilt. Button
		// 7 drives slot 0, Sunday, because monday follows the DAY_OF_WEEK numbering; buttons 1 to
		// 6 drive slots 1 to 6.
		case R.id.calendar_MONDAY_7:
			if(monday[0].equals("周日"))
			{
				monday[0]="0";
				calendarMONDAY7.setBackgroundColor(getResources().getColor(R.color.white));
				calendarMONDAY7.setTextColor(getResources().getColor(R.color.black));
			}
			else
			{
				monday[0]="周日";
				calendarMONDAY7.setBackgroundColor(getResources().getColor(R.color.blue));
				calendarMONDAY7.setTextColor(getResources().getColor(R.color.white));
			}
			StringBuffer str=new StringBuffer();
			for(int i=0;i<monday.length;i++)
			{
				if(!monday[i].equals("0"))
				{
					str.append(monday[i]+",");
				}
			}
			// If any label was added, the text reads 任务每N周,于 followed by the comma-joined labels.
			// With nothing chosen, it names only the interval.
			if(str.length()-1>0)
			{
				calendarText.setText("任务每"+calendarRate+"周,于"+str.substring(0, str.length()-1)+"提醒");
			}
			else
			{
				calendarText.setText("任务每"+calendarRate+"周提醒");
			}
			break;
		case R.id.calendar_MONDAY_1:
			if(monday[1].equals("周一"))
			{
				monday[1]="0";
				calendarMONDAY1.setBackgroundColor(getResources().getColor(R.color.white));
				calendarMONDAY1.setTextColor(getResources().getColor(R.color.black));
			}
			else
			{
				monday[1]="周一";
				calendarMONDAY1.setBackgroundColor(getResources().getColor(R.color.blue));
				calendarMONDAY1.setTextColor(getResources().getColor(R.color.white));
			}
			StringBuffer str1=new StringBuffer();
			for(int i=0;i<monday.length;i++)
			{
				if(!monday[i].equals("0"))
				{
					str1.append(monday[i]+",");
				}
			}
			if(str1.length()-1>0)
			{
				calendarText.setText("任务每"+calendarRate+"周,于"+str1.substring(0, str1.length()-1)+"提醒");
			}
			else
			{
				calendarText.setText("任务每"+calendarRate+"周提醒");
			}
			break;
		case R.id.calendar_MONDAY_2:
			if(monday[2].equals("周二"))
			{
				monday[2]="0";
				calendarMONDAY2.setBackgroundColor(getResources().getColor(R.color.white));
				calendarMONDAY2.setTextColor(getResources().getColor(R.color.black));
			}
			else
			{
				monday[2]="周二";
				calendarMONDAY2.setBackgroundColor(getResources().getColor(R.color.blue));
				calendarMONDAY2.setTextColor(getResources().getColor(R.color.white));
			}
			StringBuffer str2=new StringBuffer();
			for(int i=0;i<monday.length;i++)
			{
				if(!monday[i].equals("0"))
				{
					str2.append(monday[i]+",");
				}
			}
			if(str2.length()-1>0)
			{
				calendarText.setText("任务每"+calendarRate+"周,于"+str2.substring(0, str2.length()-1)+"提醒");
			}
			else
			{
				calendarText.setText("任务每"+calendarRate+"周提醒");
			}
			break;
		case R.id.calendar_MONDAY_3:
			if(monday[3].equals("周三"))
			{
				monday[3]="0";
				calendarMONDAY3.setBackgroundColor(getResources().getColor(R.color.white));
				calendarMONDAY3.setTextColor(getResources().getColor(R.color.black));
			}
			else
			{
				monday[3]="周三";
				calendarMONDAY3.setBackgroundColor(getResources().getColor(R.color.blue));
				calendarMONDAY3.setTextColor(getResources().getColor(R.color.white));
			}
			StringBuffer str3=new StringBuffer();
			for(int i=0;i<monday.length;i++)
			{
				if(!monday[i].equals("0"))
				{
					str3.append(monday[i]+",");
				}
			}
			if(str3.length()-1>0)
			{
				calendarText.setText("任务每"+calendarRate+"周,于"+str3.substring(0, str3.length()-1)+"提醒");
			}
			else
			{
				calendarText.setText("任务每"+calendarRate+"周提醒");
			}
			break;
		case R.id.calendar_MONDAY_4:
			if(monday[4].equals("周四"))
			{
				monday[4]="0";
				calendarMONDAY4.setBackgroundColor(getResources().getColor(R.color.white));
				calendarMONDAY4.setTextColor(getResources().getColor(R.color.black));
			}
			else
			{
				monday[4]="周四";
				calendarMONDAY4.setBackgroundColor(getResources().getColor(R.color.blue));
				calendarMONDAY4.setTextColor(getResources().getColor(R.color.white));
			}
			StringBuffer str4=new StringBuffer();
			for(int i=0;i<monday.length;i++)
			{
				if(!monday[i].equals("0"))
				{
					str4.append(monday[i]+",");
				}
			}
			if(str4.length()-1>0)
			{
				calendarText.setText("任务每"+calendarRate+"周,于"+str4.substring(0, str4.length()-1)+"提醒");
			}
			else
			{
				calendarText.setText("任务每"+calendarRate+"周提醒");
			}
			break;
		case R.id.calendar_MONDAY_5:
			if(monday[5].equals("周五"))
			{
				monday[5]="0";
				calendarMONDAY5.setBackgroundColor(getResources().getColor(R.color.white));
				calendarMONDAY5.setTextColor(getResources().getColor(R.color.black));
			}
			else
			{
				monday[5]="周五";
				calendarMONDAY5.setBackgroundColor(getResources().getColor(R.color.blue));
				calendarMONDAY5.setTextColor(getResources().getColor(R.color.white));
			}
			StringBuffer str5=new StringBuffer();
			for(int i=0;i<monday.length;i++)
			{
				if(!monday[i].equals("0"))
				{
					str5.append(monday[i]+",");
				}
			}
			if(str5.length()-1>0)
			{
				calendarText.setText("任务每"+calendarRate+"周,于"+str5.substring(0, str5.length()-1)+"提醒");
			}
			else
			{
				calendarText.setText("任务每"+calendarRate+"周提醒");
			}
			break;
		case R.id.calendar_MONDAY_6:
			if(monday[6].equals("周六"))
			{
				monday[6]="0";
				calendarMONDAY6.setBackgroundColor(getResources().getColor(R.color.white));
				calendarMONDAY6.setTextColor(getResources().getColor(R.color.black));
			}
			else
			{
				monday[6]="周六";
				calendarMONDAY6.setBackgroundColor(getResources().getColor(R.color.blue));
				calendarMONDAY6.setTextColor(getResources().getColor(R.color.white));
			}
			StringBuffer str6=new StringBuffer();
			for(int i=0;i<monday.length;i++)
			{
				if(!monday[i].equals("0"))
				{
					str6.append(monday[i]+",");
				}
			}
			if(str6.length()-1>0)
			{
				calendarText.setText("任务每"+calendarRate+"周,于"+str6.substring(0, str6.length()-1)+"提醒");
			}
			else
			{
				calendarText.setText("任务每"+calendarRate+"周提醒");
			}
			break;
		// Weekend preset: replaces the whole selection with Saturday and Sunday (slots 6 and 0)
		// and sets a fixed summary instead of rebuilding it.
		case R.id.calendar_MONDAY_8:
			monday[0]="周日";
			monday[1]="0";
			monday[2]="0";
			monday[3]="0";
			monday[4]="0";
			monday[5]="0";
			monday[6]="周六";
			calendarMONDAY1.setBackgroundColor(getResources().getColor(R.color.white));
			calendarMONDAY1.setTextColor(getResources().getColor(R.color.black));
			calendarMONDAY2.setBackgroundColor(getResources().getColor(R.color.white));
			calendarMONDAY2.setTextColor(getResources().getColor(R.color.black));
			calendarMONDAY3.setBackgroundColor(getResources().getColor(R.color.white));
			calendarMONDAY3.setTextColor(getResources().getColor(R.color.black));
			calendarMONDAY4.setBackgroundColor(getResources().getColor(R.color.white));
			calendarMONDAY4.setTextColor(getResources().getColor(R.color.black));
			calendarMONDAY5.setBackgroundColor(getResources().getColor(R.color.white));
			calendarMONDAY5.setTextColor(getResources().getColor(R.color.black));
			calendarMONDAY6.setBackgroundColor(getResources().getColor(R.color.blue));
			calendarMONDAY6.setTextColor(getResources().getColor(R.color.white));
			calendarMONDAY7.setBackgroundColor(getResources().getColor(R.color.blue));
			calendarMONDAY7.setTextColor(getResources().getColor(R.color.white));
			calendarText.setText("任务每"+calendarRate+"周,于周六，周日提醒");
			break;
		// Weekday preset: Monday to Friday chosen, Saturday and Sunday cleared, with a fixed
		// summary naming that range.
		case R.id.calendar_MONDAY_9:
			monday[0]="0";
			monday[1]="周一";
			monday[2]="周二";
			monday[3]="周三";
			monday[4]="周四";
			monday[5]="周五";
			monday[6]="0";
			calendarMONDAY1.setBackgroundColor(getResources().getColor(R.color.blue));
			calendarMONDAY1.setTextColor(getResources().getColor(R.color.white));
			calendarMONDAY2.setBackgroundColor(getResources().getColor(R.color.blue));
			calendarMONDAY2.setTextColor(getResources().getColor(R.color.white));
			calendarMONDAY3.setBackgroundColor(getResources().getColor(R.color.blue));
			calendarMONDAY3.setTextColor(getResources().getColor(R.color.white));
			calendarMONDAY4.setBackgroundColor(getResources().getColor(R.color.blue));
			calendarMONDAY4.setTextColor(getResources().getColor(R.color.white));
			calendarMONDAY5.setBackgroundColor(getResources().getColor(R.color.blue));
			calendarMONDAY5.setTextColor(getResources().getColor(R.color.white));
			calendarMONDAY6.setBackgroundColor(getResources().getColor(R.color.white));
			calendarMONDAY6.setTextColor(getResources().getColor(R.color.black));
			calendarMONDAY7.setBackgroundColor(getResources().getColor(R.color.white));
			calendarMONDAY7.setTextColor(getResources().getColor(R.color.black));
			calendarText.setText("任务每"+calendarRate+"周,于（周一至周五）提醒");
			break;
		case R.id.calendarsnew_date_ll:
			// The picker opens on calendar's current date. Its listener writes the year, the month
			// (zero-based, as Calendar uses it) and the day into calendar and leaves hour and
			// minute alone, so date and time can be chosen in either order.
			MyDatePickerDialog datedialog=new MyDatePickerDialog(CalendarsNewActivity.this,new DatePickerDialog.OnDateSetListener() {
				
				@Override
				public void onDateSet(DatePicker picker, int year, int month, int dayOfMonth) {
					calendar.set(Calendar.YEAR, year);
					calendar.set(Calendar.MONTH, month);
					calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
					calendar.set(Calendar.SECOND, 0);
					calendar.set(Calendar.MILLISECOND, 0);
					String planDateText = sdfplanDate.format(calendar.getTime());
					calendarDateText.setText(planDateText);
					
					
				}
			}, calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
			// The positive button gets the dialog itself as its listener. The cancel listener is
			// empty, so cancelling leaves calendar unchanged.
			datedialog.setButton(getResources().getString(R.string.String_ok), datedialog);
			datedialog.setButton2(getResources().getString(R.string.String_Cancel), new DatePickerDialog.OnClickListener() {

				@Override
				public void onClick(DialogInterface arg0, int arg1) {

				}
			});
			datedialog.show();
			break;
		case R.id.calendarsnew_time_ll:
			// Same pattern for the time. The picker opens at calendar's hour and minute in 24-hour
			// form (the true argument), and its listener sets only the hour and the minute.
			MyTimePickerDialog timeDialog=new MyTimePickerDialog(CalendarsNewActivity.this,new TimePickerDialog.OnTimeSetListener() {
				@Override
				public void onTimeSet(TimePicker picker, int hourOfDay, int minute) {
					calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
					calendar.set(Calendar.MINUTE, minute);
					calendar.set(Calendar.SECOND, 0);
					calendar.set(Calendar.MILLISECOND, 0);
					String planTimeText = sdfplanTime.format(calendar.getTime());
					calendarTimeText.setText(planTimeText);
					
				}
			}, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true);
			timeDialog.setButton(getResources().getString(R.string.String_ok), timeDialog);
			timeDialog.setButton2(getResources().getString(R.string.String_Cancel), new TimePickerDialog.OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int arg1) {

				}
			});
			timeDialog.show();
			break;
		}
		
	}

	/**
	 * Shows a list of 365 rows, every 1 day to every 365 days, in the reused dialogcity layout. A
	 * tap stores the position plus one as calendarRate, so the tenth row, position 9, gives every
	 * 10 days.
	 */
	private void DayDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.CalendarsNewActivity_typetitle2));

		View view = LayoutInflater.from(this).inflate(R.layout.dialogcity, null);
		ListView listDay=(ListView)view.findViewById(R.id.listCity);
		ArrayList<HashMap<String, String>> listData = new ArrayList<HashMap<String, String>>();
		HashMap<String, String> hmItem;
		for(int i=1;i<366;i++)
		{
			hmItem = new HashMap<String, String>();
			hmItem.put("city", "每"+i+"天");
			listData.add(hmItem);
		}
		SimpleAdapter sim = new SimpleAdapter(this, listData,
				android.R.layout.simple_list_item_1, new String[] { "city" },
				new int[] { android.R.id.text1 });
		listDay.setAdapter(sim);
		builder.setView(view);
		// The Dialog returned by builder.show() is kept so the item listener can dismiss it once a
		// row is picked.
		final Dialog dialog = builder.show();
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
		listDay.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				calendarRateText.setText("每"+(arg2+1)+"天");
				// Daily mode has no day choice, so the summary names only the interval.
				calendarRate=arg2+1;
				calendarText.setText("任务每"+(arg2+1)+"天提醒");
				dialog.dismiss();
			}
		});
	}
	
	/**
	 * Same list dialog with 52 rows, every 1 week to every 52 weeks. After a choice, the summary
	 * is rebuilt from monday with the new interval, so the chosen weekdays stay named.
	 */
	private void WeekDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.CalendarsNewActivity_typetitle2));

		View view = LayoutInflater.from(this).inflate(R.layout.dialogcity, null);
		ListView listDay=(ListView)view.findViewById(R.id.listCity);
		ArrayList<HashMap<String, String>> listData = new ArrayList<HashMap<String, String>>();
		HashMap<String, String> hmItem;
		for(int i=1;i<53;i++)
		{
			hmItem = new HashMap<String, String>();
			hmItem.put("city", "每"+i+"周");
			listData.add(hmItem);
		}
		SimpleAdapter sim = new SimpleAdapter(this, listData,
				android.R.layout.simple_list_item_1, new String[] { "city" },
				new int[] { android.R.id.text1 });
		listDay.setAdapter(sim);
		builder.setView(view);
		final Dialog dialog = builder.show();
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
		listDay.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				calendarRateText.setText("每"+(arg2+1)+"周");
				// The interval is stored before the loop because the summary below reads
				// calendarRate.
				calendarRate=arg2+1;
				StringBuffer str=new StringBuffer();
				for(int i=0;i<monday.length;i++)
				{
					if(!monday[i].equals("0"))
					{
						str.append(monday[i]+",");
					}
					}
				if(str.length()-1>0)
				{
					calendarText.setText("任务每"+calendarRate+"周,于"+str.substring(0, str.length()-1)+"提醒");
				}
				else
				{
					calendarText.setText("任务每"+(arg2+1)+"周提醒");
				}
				dialog.dismiss();
			}
		});
		
	}


	/**
	 * Twelve rows, every 1 month to every 12 months. A tap sets calendarRate to the position plus
	 * one and rebuilds the summary from months.
	 */
	private void MonthDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.CalendarsNewActivity_typetitle2));

		View view = LayoutInflater.from(this).inflate(R.layout.dialogcity, null);
		ListView listDay=(ListView)view.findViewById(R.id.listCity);
		ArrayList<HashMap<String, String>> listData = new ArrayList<HashMap<String, String>>();
		HashMap<String, String> hmItem;
		for(int i=1;i<13;i++)
		{
			hmItem = new HashMap<String, String>();
			hmItem.put("city", "每"+i+"月");
			listData.add(hmItem);
		}
		SimpleAdapter sim = new SimpleAdapter(this, listData,
				android.R.layout.simple_list_item_1, new String[] { "city" },
				new int[] { android.R.id.text1 });
		listDay.setAdapter(sim);
		builder.setView(view);
		final Dialog dialog = builder.show();
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
		listDay.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				calendarRateText.setText("每"+(arg2+1)+"月");
				calendarRate=arg2+1;
				StringBuffer str=new StringBuffer();
				for(int i=0;i<months.length;i++)
				{
					if(!months[i].equals("0"))
					{
						str.append(months[i]+"日,");
					}
				}
				if(str.length()-1>0)
				{
					calendarText.setText("任务每"+calendarRate+"月,于"+str.substring(0, str.length()-1)+"提醒");
				}
				else
				{
					calendarText.setText("任务每"+(arg2+1)+"月提醒");
				}
				dialog.dismiss();
			}
		});
	}

	/**
	 * Offers the four modes built by GetModeList, and the tapped row position becomes RemindMode.
	 * Each branch shows the views its mode needs, hides the others and resets calendarRate to 1,
	 * so an interval chosen under one mode is not carried into another. A switch does not clear
	 * earlier choices in monday and months.
	 */
	private void ShowModeDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.CalendarsNewActivity_typetitle));

		View view = LayoutInflater.from(this).inflate(R.layout.dialogcity, null);
		listCalendarMode = (ListView) view.findViewById(R.id.listCity);
		GetModeList();
		builder.setView(view);
		final Dialog dialog = builder.show();
		dialog.show();
		listCalendarMode.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// One-time mode brings back the date row, which the repeating modes hide.
				if (arg2 == 0) {
					RemindMode = 0;
					calendarTypeText.setText(getResources().getString(R.string.CalendarsNewActivity_1));
					calendarTypeText.setTextColor(getResources().getColor(
							R.color.black));
					calendarMONDAYLL.setVisibility(View.GONE);
					calendarMONTHLL.setVisibility(View.GONE);
					calendarDateLL.setVisibility(View.VISIBLE);
					calendarRateLL.setVisibility(View.GONE);
					calendarText.setText("任务只提醒一次");
					calendarRate=1;
				} else if (arg2 == 1) {
					RemindMode = 1;
					calendarTypeText.setText(getResources().getString(R.string.CalendarsNewActivity_2));
					calendarTypeText.setTextColor(getResources().getColor(
							R.color.black));
					calendarMONDAYLL.setVisibility(View.GONE);
					calendarMONTHLL.setVisibility(View.GONE);
					calendarDateLL.setVisibility(View.GONE);
					calendarRateLL.setVisibility(View.VISIBLE);
					calendarRateText.setText("每1天");
					calendarText.setText("任务每1天提醒");
					calendarRate=1;
				} else if (arg2 == 2) {
					RemindMode = 2;
					calendarTypeText.setText(getResources().getString(R.string.CalendarsNewActivity_3));
					calendarTypeText.setTextColor(getResources().getColor(
							R.color.black));
					// Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday. Minus one
					// matches the slot numbering in monday, so on a Wednesday (4) slot 3 and
					// button 3 are marked.
					int today = Calendar.getInstance().get(
							Calendar.DAY_OF_WEEK);
					today -= 1;
					if (today == 0) {
						monday[0]="周日";
						calendarMONDAY7.setBackgroundColor(getResources().getColor(R.color.blue));
						calendarMONDAY7.setTextColor(getResources().getColor(R.color.white));
					} else if (today == 1) {
						monday[1]="周一";
						calendarMONDAY1.setBackgroundColor(getResources().getColor(R.color.blue));
						calendarMONDAY1.setTextColor(getResources().getColor(R.color.white));
					} else if (today == 2) {
						monday[2]="周二";
						calendarMONDAY2.setBackgroundColor(getResources().getColor(R.color.blue));
						calendarMONDAY2.setTextColor(getResources().getColor(R.color.white));
					} else if (today == 3) {
						monday[3]="周三";
						calendarMONDAY3.setBackgroundColor(getResources().getColor(R.color.blue));
						calendarMONDAY3.setTextColor(getResources().getColor(R.color.white));
					} else if (today == 4) {
						monday[4]="周四";
						calendarMONDAY4.setBackgroundColor(getResources().getColor(R.color.blue));
						calendarMONDAY4.setTextColor(getResources().getColor(R.color.white));
					} else if (today == 5) {
						monday[5]="周五";
						calendarMONDAY5.setBackgroundColor(getResources().getColor(R.color.blue));
						calendarMONDAY5.setTextColor(getResources().getColor(R.color.white));
					} else if (today == 6) {
						monday[6]="周六";
						calendarMONDAY6.setBackgroundColor(getResources().getColor(R.color.blue));
						calendarMONDAY6.setTextColor(getResources().getColor(R.color.white));
					}
					StringBuffer str=new StringBuffer();
					for(int i=0;i<monday.length;i++)
					{
						if(!monday[i].equals("0"))
						{
							str.append(monday[i]+",");
						}
						if(str.length()-1>0)
						{
							calendarText.setText("任务每"+calendarRate+"周,于"+str.substring(0, str.length()-1)+"提醒");
						}
						else
						{
							calendarText.setText("任务每"+calendarRate+"周提醒");
						}
					}
					// After the rows are revealed, the rate and summary texts are set to the
					// one-week defaults, matching calendarRate being reset to 1.
					calendarMONDAYLL.setVisibility(View.VISIBLE);
					calendarMONTHLL.setVisibility(View.GONE);
					calendarDateLL.setVisibility(View.GONE);
					calendarRateLL.setVisibility(View.VISIBLE);
					calendarRateText.setText("每1周");
					calendarText.setText("任务每1周提醒");
					calendarRate=1;
				} else if (arg2 == 3) {
					RemindMode = 3;
					calendarTypeText.setText(getResources().getString(R.string.CalendarsNewActivity_4));
					calendarTypeText.setTextColor(getResources().getColor(
							R.color.black));
					// Today's day of the month is preselected. The 15th sets slot 14 to "15". Only days
					// 1 to 28 have a slot of their own, so from the 29th on none is preselected.
					int day=Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
					if(day<months.length)
						months[day-1]=day+"";
					
					// Same summary rule as the grid handler: numbered days first, then the
					// last-day marker.
					StringBuffer str=new StringBuffer();
					for(int i=0;i<months.length;i++)
					{
						if(!months[i].equals("0")&&i!=months.length-1)
						{
							str.append(months[i]+"日,");
						}
					}
					if(str.length()-1>0)
					{
						if(!months[months.length-1].equals("0"))
						{
							calendarText.setText("任务每"+calendarRate+"月,于"+str.substring(0, str.length()-1)+"和最后一天提醒");
						}
						else
						{
							calendarText.setText("任务每"+calendarRate+"月,于"+str.substring(0, str.length()-1)+"提醒");
						}
					}
					else
					{
						calendarText.setText("任务每"+calendarRate+"月提醒");
						if(!months[months.length-1].equals("0"))
						{
							calendarText.setText("任务每"+calendarRate+"月,最后一天提醒");
						}
					}
					
					// Refreshed so the grid shows the preselected day before it becomes visible.
					adapter.refresh();
					
					calendarMONDAYLL.setVisibility(View.GONE);
					calendarMONTHLL.setVisibility(View.VISIBLE);
					calendarDateLL.setVisibility(View.GONE);
					calendarRateLL.setVisibility(View.VISIBLE);
					calendarRateText.setText("每1月");
					calendarText.setText("任务每1月提醒");
					calendarRate=1;
				}
				dialog.dismiss();
			}
		});
	}


	/**
	 * Fills listCalendarMode with four rows in the order of the mode numbers 0 to 3, using the
	 * same string resources that name the mode in calendarTypeText. The key "city" only links each
	 * row's text to text1 in SimpleAdapter.
	 */
	private void GetModeList() {
		ArrayList<HashMap<String, String>> listData = new ArrayList<HashMap<String, String>>();
		HashMap<String, String> hmItem = new HashMap<String, String>();
		hmItem.put("city",getResources().getString(R.string.CalendarsNewActivity_1));
		listData.add(hmItem);
		HashMap<String, String> hmItem1 = new HashMap<String, String>();
		hmItem1.put("city", getResources().getString(R.string.CalendarsNewActivity_2));
		listData.add(hmItem1);
		HashMap<String, String> hmItem2 = new HashMap<String, String>();
		hmItem2.put("city",  getResources().getString(R.string.CalendarsNewActivity_3));
		listData.add(hmItem2);
		HashMap<String, String> hmItem3 = new HashMap<String, String>();
		hmItem3.put("city", getResources().getString(R.string.CalendarsNewActivity_4));
		listData.add(hmItem3);
		SimpleAdapter sim = new SimpleAdapter(this, listData,
				android.R.layout.simple_list_item_1, new String[] { "city" },
				new int[] { android.R.id.text1 });
		// Depends on listCalendarMode having been assigned in ShowModeDialog just before this
		// call.
		listCalendarMode.setAdapter(sim);
	}
}

/*
 * Turns the current account's reminder settings for a task into a single alarm broadcast, and
 * manages fixed daily alarms, through an AlarmUtil shared across the process and built on the
 * first Context passed to getInstance. addTaskAlarm and addTaskAlarm2 first cancel the task's old
 * alarm with removeTaskAlarm. They then load the Actor row that links the task to the account,
 * work out the next RemindTime from its RemindMode and the JSON RemindRule (an interval in days,
 * weekdays or days of the month), schedule that time and write it back to the Actor. The weekly
 * and monthly paths use getNextMonday, getNextMonthFirst and getDefaultDay, and all three count
 * from the present moment rather than from RemindTime. Cancelling works because each remove method
 * rebuilds an Intent with the same receiver, action and request code as the matching add method.
 */
package com.rensaza.taskplus.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.rensaza.taskplus.DataHelper;
import com.rensaza.taskplus.TaskPlusReceiver;
import com.rensaza.taskplus.model.Actor;
import com.rensaza.taskplus.model.RemindRule;
import com.rensaza.taskplus.model.Task;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Schedules broadcasts to TaskPlusReceiver. Task reminders use action ...action.Alarm with request
 * code task.RowId.hashCode(). Daily alarms use action ...action.SetAlarm with request code
 * alarmId.
 */
public class AlarmUtil {
	/**
	 * Used for database access, system services and every PendingIntent; through getInstance it is
	 * the Context of the first call, kept for the life of the process.
	 */
	private Context mContext;
	public static final String TAG = AlarmUtil.class.getSimpleName();

	/**
	 * Created lazily under the class lock; the public constructor still lets callers build
	 * separate instances that do not share it.
	 */
	private static AlarmUtil mAlarmUtil;

	/**
	 * 返回提醒的所有列表
	 */
	public List<Task> getTaskAlarms(){
		// Stays null if the query throws. Otherwise it selects tasks whose RemindMode is not 0,
		// that are executed by the current account, and whose StatusCode is below 90.
		List<Task> mTaskList = null;
		try {
			 mTaskList = DataHelper.get(mContext).getTaskDao().queryBuilder().where().ne("RemindMode", 0)
							.and().eq("ExecutorId",DataHelper.get(mContext).getAccount().getAccountId())
							.and().lt("StatusCode", Task.TASK_COMPLETE).query();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return mTaskList;
	}
	
	/**
	 * Keeps the Context and does no other setup, so a directly built instance behaves like the
	 * shared one.
	 */
	public AlarmUtil(Context c) {
		mContext = c;
	}

	/**
	 * Only the first Context is kept; later calls return the same object whatever Context they
	 * pass.
	 */
	public static synchronized AlarmUtil getInstance(Context c) {
		if (mAlarmUtil == null) {
			mAlarmUtil = new AlarmUtil(c);
		}
		return mAlarmUtil;
	}

	

	/**
	 * 添加提醒
	 */
	public void addTaskAlarm(Task task) {
		// Cancelling first clears the previous alarm, so branches that schedule nothing, such as a
		// one-off time already past, leave the task with no alarm.
		removeTaskAlarm(task);
		Actor mActor = null;
		// Finds the Actor row for this task and the signed-in account; everything below reads and
		// changes this in-memory row.
		try {
			mActor = DataHelper.get(mContext).getActorDao().queryBuilder().where()
					.eq("TaskId", task.TaskId).and().eq("ActorId", 
					DataHelper.get(mContext).getAccount().getAccountId()).queryForFirst();

			if(task != null)
			{
				// The task is saved with a fresh RowVersion before any branch runs, and each
				// branch that runs below saves it again.
				task.RowVersion = new Date();
				try {
					DataHelper.get(mContext).getTaskDao().update(task);
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
			
			// Mode 0 is a single time, 1 repeats every Frequency days, 2 uses chosen weekdays and
			// 3 uses chosen days of the month; a null or other mode schedules nothing but still
			// reaches the write-back at the end.
			if (mActor.RemindMode != null) {
				if (mActor.RemindMode == 0) {// 点击事件，
					if (mActor.RemindTime != null) {// 如果已设置点击事件，
						if (mActor.RemindTime.getTime() > System
								.currentTimeMillis()) {// 且设置的时间大于当前时间
							// 设置闹铃事件
							Intent intent = new Intent(mContext,
									TaskPlusReceiver.class);
							// The receiver gets the row id as a String, the whole body as content,
							// and the body's first line plus a suffix as the title; every
							// scheduling branch and removeTaskAlarm build these same extras.
							intent.putExtra("task_id", task.RowId + "");//传值
							intent.putExtra("alarm_content",
									task.Body);
							intent.putExtra("alarm_title",
									task.Body.split("\\n")[0] + ":提醒");
							intent.setAction("com.rensaza.taskplus.action.Alarm");
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							// The request code is the hash of RowId, so all reminders of one task
							// share one PendingIntent slot, and FLAG_UPDATE_CURRENT replaces the
							// extras of any existing one.
							PendingIntent pendingIntent = PendingIntent
									.getBroadcast(mContext,
											task.RowId.hashCode(), intent,
											PendingIntent.FLAG_UPDATE_CURRENT);
							AlarmManager mAlarmManager = (AlarmManager) mContext
									.getSystemService(Context.ALARM_SERVICE);
							// RTC_WAKEUP takes wall-clock milliseconds and wakes the device; set
							// fires only once, so each later occurrence needs another scheduling
							// call.
							mAlarmManager.set(AlarmManager.RTC_WAKEUP,
									mActor.RemindTime.getTime(),
									pendingIntent);
							mActor.RemindMode = 1;// 设置为定时事件
							
							task.RowVersion = new Date();
							
							try {
								DataHelper.get(mContext).getTaskDao().update(task);
							} catch (SQLException e) {
								e.printStackTrace();
							}
						} else {// 提醒事件小于等于当前时间，则关闭该闹铃
							mActor.RemindMode = 0;
							// The null set here is what the write-back stores, which clears the
							// saved reminder time.
							mActor.RemindTime = null;
							
							task.RowVersion = new Date();
							
							try {
								DataHelper.get(mContext).getTaskDao().update(task);
							} catch (SQLException e) {
								e.printStackTrace();
							}
						}
					} else {// 当前处于点击模式下
						mActor.RemindMode = 0;
						mActor.RemindTime = null;
						
						task.RowVersion = new Date();
						
						try {
							DataHelper.get(mContext).getTaskDao().update(task);
						} catch (SQLException e) {
							e.printStackTrace();
						}
					}
				} else if (mActor.RemindMode == 1) {// 每隔几天提醒
					// Steps of Frequency days are added until the time is ahead again: day 10 with
					// Frequency 3 becomes day 13, or day 16 if day 13 has passed too.
					while (mActor.RemindTime.getTime() < System
							.currentTimeMillis()) {
						Calendar cal = Calendar.getInstance();
						cal.setTime(mActor.RemindTime);
						// The rule is parsed again on each pass. Frequency must be at least 1,
						// because with 0 the time never moves and the loop does not end.
						RemindRule re = HttpUtil.gson.fromJson(
								mActor.RemindRule, RemindRule.class);
						cal.add(Calendar.DATE,
								re.Frequency);

						mActor.RemindTime = cal.getTime();
					}

					// 设置闹铃事件
					Intent intent = new Intent(mContext,
							TaskPlusReceiver.class);

					intent.putExtra("task_id", task.RowId + "");//传值
					intent.putExtra("alarm_content", task.Body);
					intent.putExtra("alarm_title", task.Body
							.split("\\n")[0] + ":提醒");
					intent.setAction("com.rensaza.taskplus.action.Alarm");
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					PendingIntent pendingIntent = PendingIntent.getBroadcast(
							mContext, task.RowId.hashCode(), intent,
							PendingIntent.FLAG_UPDATE_CURRENT);

					AlarmManager mAlarmManager = (AlarmManager) mContext
							.getSystemService(Context.ALARM_SERVICE);
					mAlarmManager.set(AlarmManager.RTC_WAKEUP,
							mActor.RemindTime.getTime(),
							pendingIntent);
					mActor.RemindMode = 1;// 设置为定时事件
					
					task.RowVersion = new Date();
					
					
					try {
						DataHelper.get(mContext).getTaskDao().update(task);
					} catch (SQLException e) {
						e.printStackTrace();
					}
				} else if (mActor.RemindMode == 2) {// 每周某天

					Calendar cal = Calendar.getInstance();
					cal.setTime(mActor.RemindTime);
					// DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting 1 gives
					// 0 for Sunday through 6 for Saturday, the scale the Days values are compared
					// on.
					int before_day = cal.get(Calendar.DAY_OF_WEEK) - 1;// 修改之前的日期
					int after_day = cal.get(Calendar.DAY_OF_WEEK) - 1;// 修改之后的日期

					RemindRule re = HttpUtil.gson.fromJson(
							mActor.RemindRule, RemindRule.class);
					int[] arr = CommonUtil.sort(re.Days);
					// Takes the first entry of arr after RemindTime's weekday, or on that weekday
					// too while RemindTime is still ahead. If none qualifies, after_day falls back
					// to arr[0], and an empty Days leaves it at before_day. Example: RemindTime on
					// a Wednesday (3), already past, Days {1,3,5}: 1 and 3 fail and 5 is taken.
					for (int i = 0; i < arr.length; i++) {
						if (mActor.RemindTime.getTime() > System
								.currentTimeMillis()) {
							if (arr[i] >= before_day) {
								after_day = arr[i];
								break;
							} else {
								after_day = arr[0];// 保证arr的顺序是从小到大
							}
						} else {
							if (arr[i] > before_day) {
								after_day = arr[i];
								break;
							} else {
								after_day = arr[0];
							}
						}
					}

					// A later weekday is reached inside the same week by adding the difference:
					// Tuesday (2) to Friday (5) adds 3 days and keeps the time of day.
					if (after_day > cal.get(Calendar.DAY_OF_WEEK) - 1) {// 同一星期内即可处理
						// after_day-before_day，如果大于0，表示当前星期的的后几天
						cal.setTime(mActor.RemindTime);
						cal.add(Calendar.DAY_OF_WEEK, after_day
								- (cal.get(Calendar.DAY_OF_WEEK) - 1));
						mActor.RemindTime = cal.getTime();

						SimpleDateFormat sdf = new SimpleDateFormat(
								"yyyy-MM-dd  HH:mm");
						String datestr = sdf.format(mActor.RemindTime);
						Log.i("AlarmUtil", "闹铃设定的时间是：-------" + datestr);

					} else if (after_day == cal.get(Calendar.DAY_OF_WEEK) - 1) {// 日期相等
						// 时间点已经过期，推到下一周,如果当周已经激活过，则新激活
						if (mActor.RemindTime.getTime() > System
								.currentTimeMillis()) {
							// Same weekday with RemindTime still ahead: the difference is zero, so
							// the time stays as it is.
							cal.setTime(mActor.RemindTime);
							cal.add(Calendar.DAY_OF_WEEK, after_day
									- (cal.get(Calendar.DAY_OF_WEEK) - 1));
							mActor.RemindTime = cal.getTime();

							SimpleDateFormat sdf = new SimpleDateFormat(
									"yyyy-MM-dd  HH:mm");
							String datestr = sdf.format(mActor.RemindTime);
							Log.i("AlarmUtil", "闹铃设定的时间是：-------" + datestr);

						} else {
							SimpleDateFormat sdf = new SimpleDateFormat(
									"yyyy-MM-dd  HH:mm");
							// getNextMonday counts from today, so a RemindTime several weeks old
							// lands in the coming week, not one week after itself.
							Date date = getNextMonday();
							String datestr1 = sdf.format(date);

							Calendar cal1 = Calendar.getInstance();
							cal1.setTime(date);

							// Year, month and day of getNextMonday() are copied, so cal moves to
							// next week's Monday. RemindTime's time of day is kept.
							cal.set(Calendar.YEAR, cal1.get(Calendar.YEAR));
							cal.set(Calendar.MONTH, cal1.get(Calendar.MONTH));
							cal.set(Calendar.DAY_OF_MONTH,
									cal1.get(Calendar.DAY_OF_MONTH));

							// week_day is the offset from Monday: Monday (1) gives 0 and Saturday
							// (6) gives 5, while Sunday (0) becomes 6 so it lands on the Sunday
							// that ends that week.
							int week_day = after_day - 1;
							if (week_day == -1) {// 如果是周日程改为6
								week_day = 6;
							}

							cal.add(Calendar.DAY_OF_WEEK, week_day);
							mActor.RemindTime = cal.getTime();

							datestr1 = sdf.format(mActor.RemindTime);
							Log.i("AlarmUtil",
									"闹铃设定的时间是：-------" + datestr1);
						}
					} else {
						// 时间点已经过期，推到下一周,如果当周已经激活过，则新激活
						SimpleDateFormat sdf = new SimpleDateFormat(
								"yyyy-MM-dd  HH:mm");
						// An earlier weekday than RemindTime's wraps into the week that starts on
						// getNextMonday(), keeping RemindTime's time of day.
						Date date = getNextMonday();
						String datestr1 = sdf.format(date);

						Calendar cal1 = Calendar.getInstance();
						cal1.setTime(date);

						cal.set(Calendar.YEAR, cal1.get(Calendar.YEAR));
						cal.set(Calendar.MONTH, cal1.get(Calendar.MONTH));
						cal.set(Calendar.DAY_OF_MONTH,
								cal1.get(Calendar.DAY_OF_MONTH));

						int week_day = after_day - 1;
						if (week_day == -1) {// 如果是周日程改为6
							week_day = 6;
						}

						cal.add(Calendar.DAY_OF_WEEK, week_day);
						mActor.RemindTime = cal.getTime();

						datestr1 = sdf.format(mActor.RemindTime);
						Log.i("AlarmUtil", "闹铃设定的时间是：-------" + datestr1);
					}

					// 设置闹铃事件
					Intent intent = new Intent(mContext,
							TaskPlusReceiver.class);
					intent.putExtra("task_id", task.RowId + "");//传值
					intent.putExtra("alarm_content", task.Body);
					intent.putExtra("alarm_title", task.Body
							.split("\\n")[0] + ":提醒");
					intent.setAction("com.rensaza.taskplus.action.Alarm");
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					PendingIntent pendingIntent = PendingIntent.getBroadcast(
							mContext, task.RowId.hashCode(), intent,
							PendingIntent.FLAG_UPDATE_CURRENT);

					AlarmManager mAlarmManager = (AlarmManager) mContext
							.getSystemService(Context.ALARM_SERVICE);
					mAlarmManager.set(AlarmManager.RTC_WAKEUP,
							mActor.RemindTime.getTime(),
							pendingIntent);
					mActor.RemindMode = 1;
					
					task.RowVersion = new Date();
					
					
					try {
						DataHelper.get(mContext).getTaskDao().update(task);
					} catch (SQLException e) {
						e.printStackTrace();
					}
				} else if (mActor.RemindMode == 3) {// 每月某天

					Calendar cal = Calendar.getInstance();
					cal.setTime(mActor.RemindTime);

					// DAY_OF_MONTH starts at 1, so a Days entry of -1 never exceeds before_day; it
					// can become after_day only when it is arr[0] and the scan falls back to it.
					int before_day = cal.get(Calendar.DAY_OF_MONTH);// 修改之前的日期
					int after_day = cal.get(Calendar.DAY_OF_MONTH);// 修改之后的日期

					RemindRule re = HttpUtil.gson.fromJson(
							mActor.RemindRule, RemindRule.class);
					int[] arr = CommonUtil.sort(re.Days);
					// Same choice as the weekly scan, on days of the month. Example: RemindTime on
					// the 20th and already past, Days {5,10}: no entry is later, so after_day
					// becomes 5.
					for (int i = 0; i < arr.length; i++) {
						if (mActor.RemindTime.getTime() > System
								.currentTimeMillis()) {
							if (arr[i] >= before_day) {
								after_day = arr[i];
								break;
							} else {
								after_day = arr[0];// 保证arr的顺序是从小到大
							}
						} else {
							if (arr[i] > before_day) {
								after_day = arr[i];
								break;
							} else {
								after_day = arr[0];// 保证arr的顺序是从小到大
							}
						}
					}
					// A later day is reached within RemindTime's month by adding the difference:
					// the 8th to the 15th adds 7 days. An entry beyond the month's length rolls
					// over into the following month, because add carries over.
					if (after_day > cal.get(Calendar.DAY_OF_MONTH)) {
						// 同一月内可以处理
						cal.setTime(mActor.RemindTime);
						cal.add(Calendar.DATE,
								after_day - cal.get(Calendar.DAY_OF_MONTH));
						mActor.RemindTime = cal.getTime();

						SimpleDateFormat sdf = new SimpleDateFormat(
								"yyyy-MM-dd  HH:mm");
						String datestr = sdf.format(mActor.RemindTime);
						Log.i("AlarmUtil", "闹铃设定的时间是：-------" + datestr);
					} else if (after_day == cal.get(Calendar.DAY_OF_MONTH)) {
						if (mActor.RemindTime.getTime() > System
								.currentTimeMillis()) {

							cal.setTime(mActor.RemindTime);
							// A day of -1 stands for the last day of the month, as the reminder
							// screen stores it. getDefaultDay() gives the last day of the current
							// month, not of RemindTime's month.
							if (after_day == -1) {// 如果是本月的最后一天，则重新获取日

								after_day = getDefaultDay().get(
										Calendar.DAY_OF_MONTH);
								cal.set(Calendar.DAY_OF_MONTH, after_day);

							} else {
								cal.add(Calendar.DATE, after_day
										- cal.get(Calendar.DAY_OF_MONTH));
							}

							mActor.RemindTime = cal.getTime();

							SimpleDateFormat sdf = new SimpleDateFormat(
									"yyyy-MM-dd  HH:mm");
							String datestr = sdf.format(mActor.RemindTime);
							Log.i("AlarmUtil",
									"闹铃设定的时间是：-------" + datestr);

						} else {
							SimpleDateFormat sdf = new SimpleDateFormat(
									"yyyy-MM-dd  HH:mm");
							if (after_day == -1) {// 表示本月的最后一天
								cal.set(Calendar.DAY_OF_MONTH, getDefaultDay().get(
										Calendar.DAY_OF_MONTH));
							} else {
								// Only year, month and day are copied from the first of next
								// month, so the result keeps RemindTime's time of day.
								Date date = getNextMonthFirst();
								String datestr1 = sdf.format(date);
								Calendar cal1 = Calendar.getInstance();
								cal1.setTime(date);
								cal.set(Calendar.YEAR, cal1.get(Calendar.YEAR));
								cal.set(Calendar.MONTH,
										cal1.get(Calendar.MONTH));
								cal.set(Calendar.DAY_OF_MONTH,
										cal1.get(Calendar.DAY_OF_MONTH));
							}

							// Adding after_day - 1 to the first of the month lands on day
							// after_day: 15 adds 14 days and gives the 15th.
							cal.add(Calendar.DATE, after_day - 1);
							mActor.RemindTime = cal.getTime();

							String datestr = sdf.format(mActor.RemindTime);
							Log.i("AlarmUtil",
									"闹铃设定的时间是：-------" + datestr);
						}
					} else {
						// 时间点已经过期，推到下一月,如果当月已经激活过，则新激活
						SimpleDateFormat sdf = new SimpleDateFormat(
								"yyyy-MM-dd  HH:mm");

						// On this path -1 keeps RemindTime's year and month and sets the day to
						// the number of days in the current month.
						if (after_day == -1) {// 表示本月的最后一天
							cal.set(Calendar.DAY_OF_MONTH, getDefaultDay().get(
									Calendar.DAY_OF_MONTH));
						} else {
							// Other days wrap to the month after the current one: with the example
							// above, a passed 20th and Days {5,10} give the 5th of next month.
							Date date = getNextMonthFirst();
							String datestr1 = sdf.format(date);
							Calendar cal1 = Calendar.getInstance();
							cal1.setTime(date);
							cal.set(Calendar.YEAR, cal1.get(Calendar.YEAR));
							cal.set(Calendar.MONTH, cal1.get(Calendar.MONTH));
							cal.set(Calendar.DAY_OF_MONTH,
									cal1.get(Calendar.DAY_OF_MONTH));
							cal.add(Calendar.DATE, after_day - 1);
						}

						mActor.RemindTime = cal.getTime();

						String datestr = sdf.format(mActor.RemindTime);
						Log.i("AlarmUtil", "闹铃设定的时间是：-------" + datestr);
					}
					// 设置闹铃事件
					Intent intent = new Intent(mContext,
							TaskPlusReceiver.class);
					intent.putExtra("task_id", task.RowId + "");//传值
					intent.putExtra("alarm_content", task.Body);
					intent.putExtra("alarm_title", task.Body
							.split("\\n")[0] + ":提醒");
					intent.setAction("com.rensaza.taskplus.action.Alarm");
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					PendingIntent pendingIntent = PendingIntent.getBroadcast(
							mContext, task.RowId.hashCode(), intent,
							PendingIntent.FLAG_UPDATE_CURRENT);

					AlarmManager mAlarmManager = (AlarmManager) mContext
							.getSystemService(Context.ALARM_SERVICE);
					mAlarmManager.set(AlarmManager.RTC_WAKEUP,
							mActor.RemindTime.getTime(),
							pendingIntent);
					mActor.RemindMode = 1;// 设置为每隔几日模式
					
					task.RowVersion = new Date();
					
					
					try {
						DataHelper.get(mContext).getTaskDao().update(task);
					} catch (SQLException e) {
						e.printStackTrace();
					}
				}
			}
			// 新的提醒时间存回参与人，下次触发从它算起
			Actor saved = DataHelper.get(mContext).getActorDao().queryForId(mActor.Id);
			saved.RemindTime = mActor.RemindTime;
			DataHelper.get(mContext).getActorDao().update(saved);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		
	}

	/**
	 * 添加提醒
	 */
	public void addTaskAlarm2(Task task) {
		// Same steps as addTaskAlarm with these differences: nothing is scheduled unless
		// RemindTime is set, there is no mode 0, weekly and monthly wraps use Frequency, and
		// RemindTime's own day always moves forward even when it is still ahead.
		removeTaskAlarm(task);

		Actor mActor = null;
		try {
			mActor = DataHelper.get(mContext).getActorDao().queryBuilder().where()
					.eq("TaskId", task.TaskId).and().eq("ActorId", 
					DataHelper.get(mContext).getAccount().getAccountId()).queryForFirst();
			
			if(task != null)
			{
				task.RowVersion = new Date();
				// This update has no inner handler, so if it fails the outer catch skips both the
				// scheduling and the write-back.
				DataHelper.get(mContext).getTaskDao().update(task);
			}

			// With no RemindTime, control goes straight to the write-back.
			if (mActor.RemindTime != null) {

				if (mActor.RemindMode == 1) {// 每隔几天提醒
					while (mActor.RemindTime.getTime() < System.currentTimeMillis()) {
						Calendar cal = Calendar.getInstance();
						cal.setTime(mActor.RemindTime);
						RemindRule re = HttpUtil.gson.fromJson(mActor.RemindRule,
								RemindRule.class);
						cal.add(Calendar.DATE, re.Frequency);

						mActor.RemindTime = cal.getTime();
					}

					// 设置闹铃事件
					Intent intent = new Intent(mContext,
							TaskPlusReceiver.class);
					intent.putExtra("task_id", task.RowId + "");//传值
					intent.putExtra("alarm_content", task.Body);
					intent.putExtra("alarm_title", task.Body
							.split("\\n")[0] + ":提醒");
					intent.setAction("com.rensaza.taskplus.action.Alarm");
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					PendingIntent pendingIntent = PendingIntent.getBroadcast(
							mContext, task.RowId.hashCode(), intent,
							PendingIntent.FLAG_UPDATE_CURRENT);

					AlarmManager mAlarmManager = (AlarmManager) mContext
							.getSystemService(Context.ALARM_SERVICE);
					mAlarmManager.set(AlarmManager.RTC_WAKEUP,
							mActor.RemindTime.getTime(),
							pendingIntent);
					mActor.RemindMode = 1;
					
					task.RowVersion = new Date();
					
					try {
						DataHelper.get(mContext).getTaskDao().update(task);
					} catch (SQLException e) {
						e.printStackTrace();
					}
				} else if (mActor.RemindMode == 2) {//
					// 每周某天
					Calendar cal = Calendar.getInstance();
					cal.setTime(mActor.RemindTime);
					int before_day = cal.get(Calendar.DAY_OF_WEEK) - 1;// 修改之前的日期
					int after_day = cal.get(Calendar.DAY_OF_WEEK) - 1;// 修改之后的日期

					RemindRule re = HttpUtil.gson.fromJson(mActor.RemindRule,
							RemindRule.class);
					int[] arr = CommonUtil.sort(re.Days);
					// Both branches compare strictly, so RemindTime's own weekday is never taken
					// as later; it comes back only through the fallback to arr[0].
					for (int i = 0; i < arr.length; i++) {
						if (mActor.RemindTime.getTime() > System
								.currentTimeMillis()) {

							if (arr[i] > before_day) {
								after_day = arr[i];
								break;
							} else {
								after_day = arr[0];//保证arr的顺序是从小到大
							}
						} else {
							if (arr[i] > before_day) {
								after_day = arr[i];
								break;
							} else {
								after_day = arr[0];//保证arr的顺序是从小到大
							}
						}
					}

					// An earlier or the same weekday jumps past getNextMonday() by Frequency - 1
					// weeks and then by week_day. With Frequency 2 and Friday (5) that is one week
					// after that Monday plus 4 days.
					if (after_day <= cal.get(Calendar.DAY_OF_WEEK) - 1) {// 推到好几周以后

						SimpleDateFormat sdf = new SimpleDateFormat(
								"yyyy-MM-dd  HH:mm");
						Date date = getNextMonday();
						String datestr = sdf.format(date);

						Calendar cal1 = Calendar.getInstance();
						cal1.setTime(date);

						cal1.add(Calendar.DATE,
								(re.Frequency - 1) * 7);

						cal.set(Calendar.YEAR, cal1.get(Calendar.YEAR));
						cal.set(Calendar.MONTH, cal1.get(Calendar.MONTH));
						cal.set(Calendar.DAY_OF_MONTH,
								cal1.get(Calendar.DAY_OF_MONTH));

						int week_day = after_day - 1;
						if (week_day == -1) {// 如果是周日程改为6
							week_day = 6;
						}

						cal.add(Calendar.DAY_OF_WEEK, week_day);
						mActor.RemindTime = cal.getTime();

						datestr = sdf.format(mActor.RemindTime);
						Log.i("AlarmUtil", "闹铃设定的时间是：-------" + datestr);

					} else {
						// 当前周能处理
						cal.setTime(mActor.RemindTime);
						// A later weekday stays within RemindTime's week and ignores Frequency.
						cal.add(Calendar.DAY_OF_WEEK, after_day
								- (cal.get(Calendar.DAY_OF_WEEK) - 1));
						mActor.RemindTime = cal.getTime();
						// 闹铃设定的时间
						SimpleDateFormat sdf = new SimpleDateFormat(
								"yyyy-MM-dd  HH:mm");
						String datestr = sdf.format(mActor.RemindTime);
						Log.i("AlarmUtil", "闹铃设定的时间是：-------" + datestr);

					}

					// 设置闹铃事件
					Intent intent = new Intent(mContext,
							TaskPlusReceiver.class);
					intent.putExtra("task_id", task.RowId + "");//传值
					intent.putExtra("alarm_content", task.Body);
					intent.putExtra("alarm_title", task.Body
							.split("\\n")[0] + ":提醒");
					intent.setAction("com.rensaza.taskplus.action.Alarm");
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					PendingIntent pendingIntent = PendingIntent.getBroadcast(
							mContext, task.RowId.hashCode(), intent,
							PendingIntent.FLAG_UPDATE_CURRENT);

					AlarmManager mAlarmManager = (AlarmManager) mContext
							.getSystemService(Context.ALARM_SERVICE);
					mAlarmManager.set(AlarmManager.RTC_WAKEUP,
							mActor.RemindTime.getTime(),
							pendingIntent);
					mActor.RemindMode = 1;
					
					task.RowVersion = new Date();
					
					try {
						DataHelper.get(mContext).getTaskDao().update(task);
					} catch (SQLException e) {
						e.printStackTrace();
					}
				} else if (mActor.RemindMode == 3) {// 每月某天
					Calendar cal = Calendar.getInstance();
					cal.setTime(mActor.RemindTime);

					int before_day = cal.get(Calendar.DAY_OF_MONTH);// 修改之前的日期
					int after_day = cal.get(Calendar.DAY_OF_MONTH);// 修改之后的日期

					RemindRule re = HttpUtil.gson.fromJson(mActor.RemindRule,
							RemindRule.class);
					int[] arr = CommonUtil.sort(re.Days);
					// There is no check for a future RemindTime here: only a strictly later day
					// counts, so RemindTime's own day always wraps.
					for (int i = 0; i < arr.length; i++) {
						if (arr[i] > before_day) {
							after_day = arr[i];
							break;
						} else {
							after_day = arr[0];//保证arr的顺序是从小到大
						}
					}

					if (after_day <= cal.get(Calendar.DAY_OF_MONTH)) {
						SimpleDateFormat sdf = new SimpleDateFormat(
								"yyyy-MM-dd  HH:mm");

						// -1 puts the reminder on the last day of the current month's length
						// within RemindTime's year and month, and Frequency is not used.
						if (after_day == -1) {// 表示本月的最后一天
							cal.set(Calendar.DAY_OF_MONTH, getDefaultDay().get(
									Calendar.DAY_OF_MONTH));
						} else {
							Date date = getNextMonthFirst();
							String datestr1 = sdf.format(date);
							Calendar cal1 = Calendar.getInstance();
							cal1.setTime(date);
							// Frequency 1 stays on next month. Example: in March, with Frequency 3
							// and day 10, April 1 becomes June 1 and then June 10.
							cal1.add(Calendar.MONTH, re.Frequency - 1);
							cal.set(Calendar.YEAR, cal1.get(Calendar.YEAR));
							cal.set(Calendar.MONTH, cal1.get(Calendar.MONTH));
							cal.set(Calendar.DAY_OF_MONTH,
									cal1.get(Calendar.DAY_OF_MONTH));
							cal.add(Calendar.DATE, after_day - 1);
						}

						mActor.RemindTime = cal.getTime();

						String datestr = sdf.format(mActor.RemindTime);
						Log.i("AlarmUtil", "闹铃设定的时间是：-------" + datestr);

					} else {
						// A later day stays in RemindTime's month, as in addTaskAlarm.
						cal.setTime(mActor.RemindTime);
						cal.add(Calendar.DATE, after_day
								- cal.get(Calendar.DAY_OF_MONTH));
						mActor.RemindTime = cal.getTime();

						SimpleDateFormat sdf = new SimpleDateFormat(
								"yyyy-MM-dd  HH:mm");
						String datestr = sdf.format(mActor.RemindTime);
						Log.i("AlarmUtil", "闹铃设定的时间是：-------" + datestr);
					}

					// 设置闹铃事件
					Intent intent = new Intent(mContext,
							TaskPlusReceiver.class);
					intent.putExtra("task_id", task.RowId + "");//传值
					intent.putExtra("alarm_content", task.Body);
					intent.putExtra("alarm_title", task.Body
							.split("\\n")[0] + ":提醒");
					intent.setAction("com.rensaza.taskplus.action.Alarm");
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					PendingIntent pendingIntent = PendingIntent.getBroadcast(
							mContext, task.RowId.hashCode(), intent,
							PendingIntent.FLAG_UPDATE_CURRENT);

					AlarmManager mAlarmManager = (AlarmManager) mContext
							.getSystemService(Context.ALARM_SERVICE);
					mAlarmManager.set(AlarmManager.RTC_WAKEUP,
									mActor.RemindTime.getTime(),
									pendingIntent);
					mActor.RemindMode = 1;// 设置为定时闹铃，每隔多少天
					
					task.RowVersion = new Date();
					try {
						DataHelper.get(mContext).getTaskDao().update(task);
					} catch (SQLException e) {
						e.printStackTrace();
					}
				}
			}
			// 新的提醒时间存回参与人，下次触发从它算起
			Actor saved = DataHelper.get(mContext).getActorDao().queryForId(mActor.Id);
			saved.RemindTime = mActor.RemindTime;
			DataHelper.get(mContext).getActorDao().update(saved);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * 移除提醒事件
	 */
	public void removeTaskAlarm(Task task) {
		// Rebuilds the scheduling Intent. AlarmManager.cancel matches on component, action and the
		// other fields Intent.filterEquals compares, and the request code must equal
		// task.RowId.hashCode().
		Intent intent = new Intent(mContext, TaskPlusReceiver.class);
		intent.putExtra("task_id", task.RowId + "");//传值
		intent.putExtra("alarm_content", task.Body);
		intent.putExtra("alarm_title", task.Body.split("\\n")[0]
				+ ":提醒");
		intent.setAction("com.rensaza.taskplus.action.Alarm");
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// FLAG_CANCEL_CURRENT drops any existing PendingIntent with this key and makes a new one,
		// which cancel then uses to remove the matching alarm. For a task with no alarm there is
		// nothing to remove.
		PendingIntent pi = PendingIntent.getBroadcast(mContext,
				task.RowId.hashCode(), intent, PendingIntent.FLAG_CANCEL_CURRENT);
		AlarmManager am = (AlarmManager) mContext
				.getSystemService(Context.ALARM_SERVICE);
		am.cancel(pi);
	}

	/**
	 * 添加定闹铃
	 */
	public void addSetAlarm(Calendar cal, String content, int alarmId) {
		// Cancelling first keeps one daily alarm per alarmId.
		removeSetAlarm(content, alarmId);

		// A time still ahead becomes the first trigger as given; otherwise the next branch moves
		// it first.
		if (cal.getTimeInMillis() > System.currentTimeMillis()) {
			Intent intent = new Intent(mContext, TaskPlusReceiver.class);
			intent.putExtra("alarm_id", alarmId);//传值
			intent.putExtra("alarm_content", content);
			intent.putExtra("alarm_title","任务+:提醒");
			intent.setAction("com.rensaza.taskplus.action.SetAlarm");
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// The request code alarmId keeps daily alarms apart from each other. The SetAlarm
			// action keeps them apart from task reminders even when the numbers are equal.
			PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext,
					alarmId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			AlarmManager mAlarmManager = (AlarmManager) mContext
					.getSystemService(Context.ALARM_SERVICE);
			// setRepeating with INTERVAL_DAY fires at this time every day until removeSetAlarm
			// cancels it.
			mAlarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
					cal.getTimeInMillis(), AlarmManager.INTERVAL_DAY,
					pendingIntent);
		} else {
			// 时间已过，推迟一天
			cal.add(Calendar.HOUR_OF_DAY, 24);
			// cal is the caller's own Calendar, moved 24 hours here: 08:00 requested at 09:30
			// becomes 08:00 tomorrow. A time more than a day past is still in the past after this
			// one step, and AlarmManager then fires it at once.
			Intent intent = new Intent(mContext, TaskPlusReceiver.class);
			intent.putExtra("alarm_id", alarmId);//传值
			intent.putExtra("alarm_content", content);
			intent.putExtra("alarm_title", "任务+:提醒");
			intent.setAction("com.rensaza.taskplus.action.SetAlarm");
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext,
					alarmId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			AlarmManager mAlarmManager = (AlarmManager) mContext
					.getSystemService(Context.ALARM_SERVICE);
			mAlarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
					cal.getTimeInMillis(), AlarmManager.INTERVAL_DAY,
					pendingIntent);

		}

	}

	/**
	 * 删除定时闹铃时间
	 */
	public void removeSetAlarm(String content, int alarmId) {
		Intent intent = new Intent(mContext, TaskPlusReceiver.class);
		// alarm_id is a String here and an int in addSetAlarm. Extras do not take part in
		// PendingIntent matching, so the cancel still finds the alarm by action and the request
		// code alarmId.
		intent.putExtra("alarm_id", alarmId+"");//传值
		intent.putExtra("alarm_content", content);
		intent.putExtra("alarm_title", "任务+:提醒");
		intent.setAction("com.rensaza.taskplus.action.SetAlarm");
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// content plays no part in which alarm is cancelled; alarmId, the action and the receiver
		// decide it.
		PendingIntent pi = PendingIntent.getBroadcast(mContext,
				alarmId, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		AlarmManager am = (AlarmManager) mContext
				.getSystemService(Context.ALARM_SERVICE);
		am.cancel(pi);
	}

	/**
	 * 获取下周一的日期
	 */
	public Date getNextMonday() {
		int mondayPlus;
		Date date = null;

		mondayPlus = this.getMondayPlus();
		GregorianCalendar currentDate = new GregorianCalendar();
		// Adds mondayPlus + 7 days to now: on a Wednesday mondayPlus is -2, giving 5 days ahead;
		// on a Monday 7 days; on a Sunday it is 1, giving 8 days. The current time of day is kept,
		// and callers copy only the date.
		currentDate.add(GregorianCalendar.DATE, mondayPlus + 7);
		date = currentDate.getTime();
		return date;
	}

	private int getMondayPlus() {
		Calendar cd = Calendar.getInstance();
		// 0 is Sunday and 6 is Saturday. The result is the offset back to this week's Monday,
		// except on Sunday, where it is +1.
		int dayOfWeek = cd.get(Calendar.DAY_OF_WEEK) - 1;

		if (dayOfWeek == 1) {
			return 0;
		} else {
			return 1 - dayOfWeek;
		}
	}

	public Date getNextMonthFirst() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		// Starts from now, so the result is the first of next month at the current time of day. On
		// 31 January, adding a month gives the end of February, and setting day 1 gives 1
		// February.
		Calendar lastDate = Calendar.getInstance();
		lastDate.add(Calendar.MONTH, 1);// 加一个月
		lastDate.set(Calendar.DATE, 1);// 设置为该月第一天
		Date date = new Date();
		date.setTime(lastDate.getTimeInMillis());
		return date;
	}

	public Calendar getDefaultDay() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		Calendar lastDate = Calendar.getInstance();
		// Day 1, plus a month, minus a day gives the last day of the current month at the current
		// time: on 10 February in a leap year that is 1 February, then 1 March, then 29 February.
		lastDate.set(Calendar.DATE, 1);// 设为当前月的1号
		lastDate.add(Calendar.MONTH, 1);// 加一个月，变为下月的1号
		lastDate.add(Calendar.DATE, -1);// 减去一天，变为当月最后一天
		return lastDate;

	}
}

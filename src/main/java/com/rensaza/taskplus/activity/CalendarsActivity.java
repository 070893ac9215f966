/*
 * Lets the user pick a date on a swipeable month grid and an hour and minute, then hands that
 * moment back to the caller as a result Intent carrying "tick" and "repetition" extras. onCreate
 * picks a title from the TASK_PROCESS extra, and initView seeds calSelected from the intent: a
 * passed millisecond value, a stored Task's EndTime or RemindTime, or the current time.
 * updateStartDateForMonth and generateContetView then build three month grids inside a
 * ViewFlipper. calSelected is the shared state: the time controls set its hour and minute, grid
 * taps set its date, and the confirm handlers read it back. Month navigation moves the month
 * counters and calStartDate, and the grids are rebuilt whenever a slide animation ends.
 */
package com.rensaza.taskplus.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.method.NumberKeyListener;
import android.util.Log;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.rensaza.taskplus.DataHelper;
import com.rensaza.taskplus.R;
import com.rensaza.taskplus.adapter.CalendarGridViewAdapter;
import com.rensaza.taskplus.model.Task;
import com.rensaza.taskplus.ui.CalendarGridView;
import com.rensaza.taskplus.util.CalendarUtil;
import com.rensaza.taskplus.util.NumberHelper;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

/**
 * Registers itself as the touch listener of every month grid, so grid touches reach mGesture,
 * which turns them into month flips and day selections.
 */
public class CalendarsActivity extends Activity implements OnTouchListener {

	private Button mBtn_Back;
	private Button mBtn_Today;
	private LinearLayout mCalendarMainLayout;
	private TextView mText_DayMessage;
	private ImageView mImg_PreMonth;
	private ImageView mImg_NextMonth;
	LinearLayout hourAndMinuteLL;
	ImageView reductionHour, addHour, reductionMinute, addMinute;
	TextView hourEditText, minuteEditText;

	private Context mContext = this;

	/**
	 * First date handed to the grid adapters. getCalendarStartDate overwrites it with
	 * calSelected's instant, and the month navigation methods move it to day 1 of a month.
	 */
	private Calendar calStartDate = Calendar.getInstance();
	/**
	 * The moment being picked. Its date comes from grid taps or the Today button, and its hour and
	 * minute come from the two time fields. Every confirm handler returns its getTimeInMillis as
	 * "tick".
	 */
	private Calendar calSelected = Calendar.getInstance();
	private Calendar calToday = Calendar.getInstance();

	/**
	 * Index 0 of the flipper holds current, "first" is the month before it and "last" the month
	 * after. The views and their adapters are replaced as a set by CreateGirdView.
	 */
	private GridView currentGridView;
	private GridView firstGridView;
	private GridView lastGridView;
	private CalendarGridViewAdapter currentGridAdapter;
	private CalendarGridViewAdapter firstGridAdapter;
	private CalendarGridViewAdapter lastGridAdapter;

	/**
	 * Zero-based like Calendar.MONTH, running 0 to 11, and kept in step with mMonthViewCurrentYear
	 * by the wrap-around in setPrevViewItem and setNextViewItem.
	 */
	private int mMonthViewCurrentMonth = 0; // 当前视图月
	private int mMonthViewCurrentYear = 0; // 当前视图年

	/**
	 * Read by getCalendarStartDate. updateStartDateForMonth declares its own local of the same
	 * name and value.
	 */
	private int iFirstDayOfWeek = Calendar.MONDAY;

	private ViewFlipper viewFlipper;
	private Animation mSlideLeftIn;
	private Animation mSlideLeftOut;
	private Animation mSlideRightIn;
	private Animation mSlideRightOut;
	/**
	 * Created in onCreate only after the grids exist; onTouch dereferences it for every grid
	 * touch.
	 */
	GestureDetector mGesture = null;

	TextView quxiao, qingchu, queding;
	UUID taskid;

	/**
	 * "H" and "m" give unpadded numbers, for example 9 and 5 at 09:05. Wherever a minute is shown
	 * it is zero-padded by hand; the hour is shown as formatted, so "9".
	 */
	SimpleDateFormat formatH = new SimpleDateFormat("H");
	SimpleDateFormat formatM = new SimpleDateFormat("m");

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// A TASK_PROCESS extra equal to "TASK_PROCESS" means deadline mode, which hides the time
		// row in initView and makes the OK button pin the time of day. Any other value means
		// reminder mode.
		if ("TASK_PROCESS".equals(getIntent().getStringExtra("TASK_PROCESS"))) {
			setTitle("设置截止日期");
		} else {
			setTitle("设置提醒");
		}
		// The up arrow arrives in onOptionsItemSelected as android.R.id.home and closes with
		// RESULT_CANCELED.
		getActionBar().setDisplayHomeAsUpEnabled(true);
		setContentView(R.layout.calendar);
		//初始化控件
		initView();
		//将月视图开始日期设置为月的第一天
		updateStartDateForMonth();

		// initView must run first, because it seeds calSelected and binds mText_DayMessage.
		// getCalendarStartDate, called inside generateContetView, then replaces calStartDate with
		// calSelected's instant, so the grids start from the selected moment.
		generateContetView(mCalendarMainLayout);

		//减小时
		reductionHour.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {

				// Hours run from 1 to 24 here, not 0 to 23, so stepping down from 1 wraps to 24. A
				// preset in the midnight hour shows 0, which steps down to 23. Afterwards both text
				// fields are written back into calSelected with seconds and milliseconds zeroed,
				// which keeps the stored time equal to what the two fields show.
				if (Integer.parseInt(hourEditText.getText().toString()) - 1 == 0) {

					hourEditText.setText("24");

				} else if (Integer.parseInt(hourEditText.getText().toString()) - 1 == -1) {

					hourEditText.setText("23");

				} else if (Integer.parseInt(hourEditText.getText().toString()) - 1 < 10) {

					// Results from 1 to 9 get a leading zero, so "10" steps down to "09".
					hourEditText
							.setText("0"
									+ (Integer.parseInt(hourEditText.getText()
											.toString()) - 1));

				} else {

					hourEditText.setText(""
							+ (Integer.parseInt(hourEditText.getText()
									.toString()) - 1));
				}

				calSelected.set(Calendar.HOUR_OF_DAY,
						Integer.parseInt(hourEditText.getText().toString()));
				calSelected.set(Calendar.MINUTE,
						Integer.parseInt(minuteEditText.getText().toString()));
				calSelected.set(Calendar.SECOND, 0);
				calSelected.set(Calendar.MILLISECOND, 0);

			}
		});
		//加小时
		addHour.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {

				// Stepping up from 24 wraps to "01", so the field cycles through 1 to 24.
				if (Integer.parseInt(hourEditText.getText().toString()) + 1 == 25) {

					hourEditText.setText("01");

				} else if (Integer.parseInt(hourEditText.getText().toString()) + 1 < 10) {

					hourEditText
							.setText("0"
									+ (Integer.parseInt(hourEditText.getText()
											.toString()) + 1));

				} else {

					hourEditText.setText(""
							+ (Integer.parseInt(hourEditText.getText()
									.toString()) + 1));
				}

				// Calendar is lenient by default, so an hour of 24 written here is read back as 00
				// of the following day.
				calSelected.set(Calendar.HOUR_OF_DAY,
						Integer.parseInt(hourEditText.getText().toString()));
				calSelected.set(Calendar.MINUTE,
						Integer.parseInt(minuteEditText.getText().toString()));
				calSelected.set(Calendar.SECOND, 0);
				calSelected.set(Calendar.MILLISECOND, 0);
			}
		});
		//减分钟
		reductionMinute.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {

				// The minute wraps from "00" down to "59". The hour is not changed by the wrap.
				if (Integer.parseInt(minuteEditText.getText().toString()) - 1 == -1) {

					minuteEditText.setText("59");

				} else if (Integer.parseInt(minuteEditText.getText().toString()) - 1 < 10) {

					minuteEditText
							.setText("0"
									+ (Integer.parseInt(minuteEditText.getText()
											.toString()) - 1));

				} else {

					minuteEditText.setText(""
							+ (Integer.parseInt(minuteEditText.getText()
									.toString()) - 1));
				}

				calSelected.set(Calendar.HOUR_OF_DAY,
						Integer.parseInt(hourEditText.getText().toString()));
				calSelected.set(Calendar.MINUTE,
						Integer.parseInt(minuteEditText.getText().toString()));
				calSelected.set(Calendar.SECOND, 0);
				calSelected.set(Calendar.MILLISECOND, 0);

			}
		});
		//加分钟
		addMinute.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {

				// 59 plus one wraps to "00" without carrying into the hour.
				if (Integer.parseInt(minuteEditText.getText().toString()) + 1 == 60) {

					minuteEditText.setText("00");

				} else if (Integer.parseInt(minuteEditText.getText().toString()) + 1 < 10) {

					minuteEditText
							.setText("0"
									+ (Integer.parseInt(minuteEditText.getText()
											.toString()) + 1));

				} else {

					minuteEditText.setText(""
							+ (Integer.parseInt(minuteEditText.getText()
									.toString()) + 1));
				}

				calSelected.set(Calendar.HOUR_OF_DAY,
						Integer.parseInt(hourEditText.getText().toString()));
				calSelected.set(Calendar.MINUTE,
						Integer.parseInt(minuteEditText.getText().toString()));
				calSelected.set(Calendar.SECOND, 0);
				calSelected.set(Calendar.MILLISECOND, 0);

			}
		});
		//点击时分
		hourEditText.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {

				// A throwaway EditText, seeded with the shown hour, is the dialog body. Its key
				// listener admits only the ten digits and asks for the phone keypad.
				final EditText orgText = new EditText(CalendarsActivity.this);
				orgText.setText(hourEditText.getText().toString());
				orgText.setKeyListener(new NumberKeyListener() {

					@Override
					protected char[] getAcceptedChars() {

						char[] numberChars = { '1', '2', '3', '4', '5', '6',
								'7', '8', '9', '0' };
						return numberChars;
					}

					@Override
					public int getInputType() {

						return android.text.InputType.TYPE_CLASS_PHONE;
					}
				});

				AlertDialog dialog = new AlertDialog.Builder(
						CalendarsActivity.this)
						.setTitle("输入小时")
						.setView(orgText)
						.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										// Empty input, and values outside 1 to 24, close the
										// dialog and leave the field and calSelected unchanged.
										// The single "&" evaluates both comparisons.
										if (orgText.getText().toString()
												.equals("")) {

										} else if (Integer.parseInt(orgText
												.getText().toString()) <= 24
												& Integer.parseInt(orgText
														.getText().toString()) > 0) {

											// Re-printing the parsed value normalises the input,
											// so "7" and "007" both show as "07".
											if (Integer.parseInt(orgText
													.getText().toString()) < 10) {

												hourEditText
														.setText("0"
																+ Integer
																		.parseInt(orgText
																				.getText()
																				.toString()));

											} else {

												hourEditText
														.setText(""
																+ Integer
																		.parseInt(orgText
																				.getText()
																				.toString()));
											}

											calSelected
													.set(Calendar.HOUR_OF_DAY,
															Integer.parseInt(hourEditText
																	.getText()
																	.toString()));
											calSelected
													.set(Calendar.MINUTE,
															Integer.parseInt(minuteEditText
																	.getText()
																	.toString()));
											calSelected
													.set(Calendar.SECOND, 0);
											calSelected.set(
													Calendar.MILLISECOND, 0);
										}
									}

								})
						.setNegativeButton("取消",
								new DialogInterface.OnClickListener() {

									public void onClick(DialogInterface dialog,
											int arg1) {
									}

								}).create();
				dialog.show();
			}
		});

		minuteEditText.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {

				// Same dialog as for the hour, except that the accepted range is 0 to 59.
				final EditText orgText = new EditText(CalendarsActivity.this);
				orgText.setText(minuteEditText.getText().toString());
				orgText.setKeyListener(new NumberKeyListener() {

					@Override
					protected char[] getAcceptedChars() {

						char[] numberChars = { '1', '2', '3', '4', '5', '6',
								'7', '8', '9', '0' };
						return numberChars;
					}

					@Override
					public int getInputType() {

						return android.text.InputType.TYPE_CLASS_PHONE;
					}
				});

				AlertDialog dialog = new AlertDialog.Builder(
						CalendarsActivity.this)
						.setTitle("输入分钟")
						.setView(orgText)
						.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										// Empty input, and values outside 0 to 59, are ignored and
										// change nothing.
										if (orgText.getText().toString()
												.equals("")) {

										} else if (Integer.parseInt(orgText
												.getText().toString()) <= 59
												& Integer.parseInt(orgText
														.getText().toString()) >= 0) {

											if (Integer.parseInt(orgText
													.getText().toString()) < 10) {

												minuteEditText
														.setText("0"
																+ Integer
																		.parseInt(orgText
																				.getText()
																				.toString()));
											} else {

												minuteEditText
														.setText(""
																+ Integer
																		.parseInt(orgText
																				.getText()
																				.toString()));
											}
											calSelected
													.set(Calendar.HOUR_OF_DAY,
															Integer.parseInt(hourEditText
																	.getText()
																	.toString()));
											calSelected
													.set(Calendar.MINUTE,
															Integer.parseInt(minuteEditText
																	.getText()
																	.toString()));
											calSelected
													.set(Calendar.SECOND, 0);
											calSelected.set(
													Calendar.MILLISECOND, 0);
										}
									}

								})
						.setNegativeButton("取消",
								new DialogInterface.OnClickListener() {

									public void onClick(DialogInterface dialog,
											int arg1) {
									}

								}).create();
				dialog.show();
			}
		});

		// 加载切换动画
		mSlideLeftIn = AnimationUtils.loadAnimation(this, R.anim.slide_left_in);
		// All four slide animations share animationListener, whose onAnimationEnd rebuilds the
		// three grids for the month the counters now name.
		mSlideLeftOut = AnimationUtils.loadAnimation(this,
				R.anim.slide_left_out);
		mSlideRightIn = AnimationUtils.loadAnimation(this,
				R.anim.slide_right_in);
		mSlideRightOut = AnimationUtils.loadAnimation(this,
				R.anim.slide_right_out);
		mSlideLeftIn.setAnimationListener(animationListener);
		mSlideLeftOut.setAnimationListener(animationListener);
		mSlideRightIn.setAnimationListener(animationListener);
		mSlideRightOut.setAnimationListener(animationListener);
		mGesture = new GestureDetector(this, new GestureListener());

		// The adapters exist only after generateContetView. Passing calSelected here highlights
		// the preset day from the first frame.
		currentGridAdapter.setSelectedDate(calSelected);
		currentGridAdapter.notifyDataSetChanged();
		firstGridAdapter.setSelectedDate(calSelected);
		firstGridAdapter.notifyDataSetChanged();
		lastGridAdapter.setSelectedDate(calSelected);
		lastGridAdapter.notifyDataSetChanged();

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only unmatched items return false, which leaves them to the default handling.
		boolean isSuccess = true;
		switch (item.getItemId()) {
		// 当选择本项时要进行的操作
		case 1:
			// A menu item with id 1 returns only a moment later than now, with repetition 1 and
			// TASKALARM_CHANGE "yes". A past moment shows a toast and the screen stays open.
			if (calSelected.getTimeInMillis() > System.currentTimeMillis()) {

				Intent addAlarmIntent = new Intent();
				addAlarmIntent.putExtra("tick", calSelected.getTimeInMillis());
				addAlarmIntent.putExtra("repetition", 1);
				addAlarmIntent.putExtra("TASKALARM_CHANGE", "yes");
				setResult(RESULT_OK, addAlarmIntent);
				finish();

			} else {

				Toast toast = Toast.makeText(getApplicationContext(), "设置的时间小于当前时间",
						Toast.LENGTH_SHORT);
				toast.show();
			}

			break;
		case android.R.id.home:
			// Closes with RESULT_CANCELED and no data Intent.
			setResult(RESULT_CANCELED);
			finish();
			break;

		default:
			isSuccess = false;
			break;

		}
		return isSuccess;

	}

	private void initView() {

		hourAndMinuteLL = (LinearLayout) findViewById(R.id.hour_and_minute_ll);
		reductionHour = (ImageView) findViewById(R.id.reduction_hour);
		addHour = (ImageView) findViewById(R.id.add_hour);
		reductionMinute = (ImageView) findViewById(R.id.reduction_minute);
		addMinute = (ImageView) findViewById(R.id.add_minute);
		hourEditText = (TextView) findViewById(R.id.hour_edittext);
		minuteEditText = (TextView) findViewById(R.id.minute_edittext);
		// Both time fields use a font loaded from the app's assets, and they are plain TextViews
		// whose cursor is hidden. Their text changes only through the step buttons and the input
		// dialogs.
		Typeface tf = Typeface.createFromAsset(this.getAssets(),
				"lcd/Lcdd.ttf");
		hourEditText.setTypeface(tf);
		minuteEditText.setTypeface(tf);
		hourEditText.setCursorVisible(false);
		minuteEditText.setCursorVisible(false);

		mBtn_Today = (Button) findViewById(R.id.today_btn);
		mBtn_Back = (Button) findViewById(R.id.btn_cal_back);
		mText_DayMessage = (TextView) findViewById(R.id.day_message);
		mCalendarMainLayout = (LinearLayout) findViewById(R.id.calendar_main);
		mImg_PreMonth = (ImageView) this.findViewById(R.id.left_img);
		mImg_NextMonth = (ImageView) this.findViewById(R.id.right_img);

		quxiao = (TextView) findViewById(R.id.calendars_quxiao);
		qingchu = (TextView) findViewById(R.id.calendars_del);
		queding = (TextView) findViewById(R.id.calendars_ok);

		mBtn_Today.setOnClickListener(onTodayClickListener);
		mImg_PreMonth.setOnClickListener(onPreMonthClickListener);
		mImg_NextMonth.setOnClickListener(onNextMonthClickListener);

		// Requires an extras bundle. A non-null "TaskCreateActivity" string selects the new-task
		// path, which never reads a stored Task.
		if (getIntent().getExtras().getString("TaskCreateActivity") != null) {

			hourAndMinuteLL.setVisibility(View.VISIBLE);

			if ("TASK_PROCESS".equals(getIntent().getExtras().getString(
					"TASK_PROCESS"))) {

				hourAndMinuteLL.setVisibility(View.GONE);
			}

			// Only values above 1 count as a preset instant. The -1 default, or 0 or 1, falls
			// through to the next full hour.
			if (getIntent().getLongExtra("TaskCreateActivityLong", -1) > 1) {

				calSelected
						.setTime(new Date(getIntent().getLongExtra(
								"TaskCreateActivityLong", -1)));
				hourEditText.setText(formatH.format(calSelected.getTime()));
				// The minute is padded by hand because formatM gives no leading zero: 5 becomes
				// "05", while 45 stays "45".
				if (Integer.parseInt(formatM.format(calSelected.getTime())) < 10) {

					minuteEditText.setText("0"
							+ formatM.format(calSelected.getTime()));
				} else {

					minuteEditText.setText(""
							+ formatM.format(calSelected.getTime()));
				}

			} else {

				// Next full hour: at 14:37 calSelected becomes 15:00 and the fields show "15" and
				// "00". The seconds and milliseconds still come from now.
				calSelected.setTime(new Date(System.currentTimeMillis()));
				calSelected.add(Calendar.HOUR_OF_DAY, +1);
				calSelected.set(Calendar.MINUTE, 0);
				hourEditText.setText(formatH.format(calSelected.getTime()));

				if (Integer.parseInt(formatM.format(calSelected.getTime())) < 10) {

					minuteEditText.setText("0"
							+ formatM.format(calSelected.getTime()));
				} else {

					minuteEditText.setText(""
							+ formatM.format(calSelected.getTime()));
				}
			}
			Log.i("TAG", "" + System.currentTimeMillis());

		} else {

			// Otherwise the screen edits an existing task. Deadline mode hides the time row and
			// presets from the task's EndTime.
			if ("TASK_PROCESS".equals(getIntent().getStringExtra(
					"TASK_PROCESS"))) {

				hourAndMinuteLL.setVisibility(View.GONE);

				Task task = null;
				// When the id extra is present, a UUID is parsed from the row-id extra and the
				// first Task whose RowId column matches is loaded. On SQLException the trace is
				// printed and task stays null.
				if (getIntent().getExtras().getString(
						"com.rensaza.taskplus.process.taskid") != null) {

					taskid = UUID
							.fromString(getIntent()
									.getExtras()
									.getString(
											"com.rensaza.taskplus.process.rowId"));

					try {
						task = DataHelper
								.get(mContext)
								.getTaskDao()
								.queryBuilder()
								.where()
								.eq("RowId", taskid).queryForFirst();
					} catch (SQLException e) {

						e.printStackTrace();
					}
				}

				// With no task found, calSelected keeps the time it was constructed with, and the
				// fields keep whatever the layout shows.
				if (task != null) {

					if (task.EndTime != null) {

						calSelected.setTime(task.EndTime);
						hourEditText.setText(formatH.format(calSelected
								.getTime()));
						if (Integer
								.parseInt(formatM.format(calSelected.getTime())) < 10) {

							minuteEditText.setText("0"
									+ formatM.format(calSelected.getTime()));
						} else {

							minuteEditText.setText(""
									+ formatM.format(calSelected.getTime()));
						}
					} else {

						// A task without an EndTime presets to the current moment, seconds
						// included.
						calSelected.setTime(new Date(System.currentTimeMillis()));
						hourEditText.setText(formatH.format(calSelected
								.getTime()));
						if (Integer
								.parseInt(formatM.format(calSelected.getTime())) < 10) {

							minuteEditText.setText("0"
									+ formatM.format(calSelected.getTime()));
						} else {

							minuteEditText.setText(""
									+ formatM.format(calSelected.getTime()));
						}
					}
				}

			} else {

				// Reminder mode shows the time row. It presets from RemindTime, or else from the
				// next full hour, as on the new-task path.
				hourAndMinuteLL.setVisibility(View.VISIBLE);

				if (getIntent().getExtras().getString(
						"com.rensaza.taskplus.process.taskid") != null) {

					taskid = UUID
							.fromString(getIntent()
									.getExtras()
									.getString(
											"com.rensaza.taskplus.process.rowId"));

					try {
						Task task = DataHelper
								.get(mContext)
								.getTaskDao()
								.queryBuilder()
								.where()
								.eq("RowId", taskid).queryForFirst();

						// queryForFirst yields null when no row matches, and then calSelected and
						// the fields are left as they were.
						if (task != null) {

							if (task.RemindTime != null) {

								calSelected.setTime(task.RemindTime);

								hourEditText.setText(formatH.format(calSelected
										.getTime()));

								if (Integer
										.parseInt(formatM
												.format(calSelected.getTime())) < 10) {

									minuteEditText.setText("0"
											+ formatM.format(calSelected
													.getTime()));
								} else {

									minuteEditText.setText(""
											+ formatM.format(calSelected
													.getTime()));
								}

							} else {

								calSelected.setTime(new Date(System
										.currentTimeMillis()));
								calSelected.add(Calendar.HOUR_OF_DAY, +1);
								calSelected.set(Calendar.MINUTE, 0);
								hourEditText.setText(formatH.format(calSelected
										.getTime()));
								if (Integer
										.parseInt(formatM
												.format(calSelected.getTime())) < 10) {

									minuteEditText.setText("0"
											+ formatM.format(calSelected
													.getTime()));
								} else {

									minuteEditText.setText(""
											+ formatM.format(calSelected
													.getTime()));
								}
							}
						}
					} catch (SQLException e) {
						e.printStackTrace();
					}
				}
			}
		}

		//清除按钮点击事件
		qingchu.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {

				// Returns RESULT_OK with repetition 0 and the tick currently held, where the
				// confirm paths send 1.
				Intent addAlarmIntent = new Intent();
				addAlarmIntent.putExtra("tick", calSelected.getTimeInMillis());
				addAlarmIntent.putExtra("repetition", 0);
				//设置返回结果
				setResult(RESULT_OK, addAlarmIntent);
				finish();
			}
		});

		//取消按钮点击事件
		quxiao.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Finishing without setResult delivers RESULT_CANCELED to the caller, which is the
				// Activity default.
				finish();
			}
		});

		//确定按钮点击事件
		queding.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {

				//显示截止时间时点击确定
				if ("TASK_PROCESS".equals(getIntent().getExtras().getString(
						"TASK_PROCESS"))) {

					calSelected.set(Calendar.HOUR_OF_DAY, 23);
					calSelected.set(Calendar.MINUTE, 59);
					calSelected.set(Calendar.SECOND, 59);
					calSelected.set(Calendar.MILLISECOND, 999);
					if (calSelected.getTimeInMillis() > System
							.currentTimeMillis()) {

						// Example: picking today at 22:30 passes the end-of-day check, yet the
						// tick sent back is 21:00 of today.
						calSelected.set(Calendar.HOUR_OF_DAY, 21);
						calSelected.set(Calendar.MINUTE, 0);
						calSelected.set(Calendar.SECOND, 0);
						calSelected.set(Calendar.MILLISECOND, 0);

						Intent addAlarmIntent = new Intent();
						addAlarmIntent.putExtra("tick",
								calSelected.getTimeInMillis());
						addAlarmIntent.putExtra("repetition", 1);
						setResult(RESULT_OK, addAlarmIntent);
						finish();

					} else {

						Toast toast = Toast.makeText(getApplicationContext(),
								"设置的时间小于当前时间", Toast.LENGTH_SHORT);
						toast.show();
					}

				} else {

					// In reminder mode the full selected moment is compared with now, and seconds
					// and milliseconds are zeroed only after the check passes.
					if (calSelected.getTimeInMillis() > System
							.currentTimeMillis()) {

						// 秒和毫秒清零
						calSelected.set(Calendar.SECOND, 0);
						calSelected.set(Calendar.MILLISECOND, 0);
						Intent addAlarmIntent = new Intent();
						addAlarmIntent.putExtra("tick",
								calSelected.getTimeInMillis());
						addAlarmIntent.putExtra("repetition", 1);
						setResult(RESULT_OK, addAlarmIntent);
						finish();

					} else {

						Toast toast = Toast.makeText(getApplicationContext(),
								"设置的时间小于当前时间", Toast.LENGTH_SHORT);
						toast.show();
					}
				}
			}
		});

	}

	public void btnBack(View v) {
		// Finishes without setting a result.
		finish();
	}

	private void generateContetView(LinearLayout layout) {
		// The flipper gets id 55 so that the strip added below it can be placed with
		// RelativeLayout.BELOW 55. The strip is created with height 0.
		viewFlipper = new ViewFlipper(this);
		viewFlipper.setId(55);
		// getCalendarStartDate returns calStartDate itself, reset to calSelected's instant or to
		// now, and CreateGirdView copies it.
		calStartDate = getCalendarStartDate();
		//创建当月，前一个月，下一个月视图
		CreateGirdView();
		RelativeLayout.LayoutParams params_cal = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		layout.addView(viewFlipper, params_cal);
		LinearLayout br = new LinearLayout(this);
		RelativeLayout.LayoutParams params_br = new RelativeLayout.LayoutParams(
				LayoutParams.FILL_PARENT, 0);
		params_br.addRule(RelativeLayout.BELOW, 55);
		br.setBackgroundColor(getResources().getColor(R.color.calendar_background));
		layout.addView(br, params_br);

	}

	/*
	 * 创建当月，前一个月，下一个月视图
	 */
	private void CreateGirdView() {

		//月视图为月的第一天
		Calendar firstCalendar = Calendar.getInstance();
		// Three copies of calStartDate let the previous and next months be shifted by one month
		// without moving calStartDate.
		Calendar currentCalendar = Calendar.getInstance();
		Calendar lastCalendar = Calendar.getInstance();

		firstCalendar.setTime(calStartDate.getTime());
		currentCalendar.setTime(calStartDate.getTime());
		lastCalendar.setTime(calStartDate.getTime());

		//前一个月 并创建视图
		firstGridView = new CalendarGridView(mContext);
		firstCalendar.add(Calendar.MONTH, -1);
		firstGridAdapter = new CalendarGridViewAdapter(this, firstCalendar);
		firstGridView.setAdapter(firstGridAdapter);
		firstGridView.setId(55);

		// 当前月创建视图
		currentGridView = new CalendarGridView(mContext);
		currentGridAdapter = new CalendarGridViewAdapter(this, currentCalendar);
		currentGridView.setAdapter(currentGridAdapter);
		currentGridView.setId(55);

		//下一个月 并创建视图
		lastGridView = new CalendarGridView(mContext);
		lastCalendar.add(Calendar.MONTH, 1);
		lastGridAdapter = new CalendarGridViewAdapter(this, lastCalendar);
		lastGridView.setAdapter(lastGridAdapter);
		lastGridView.setId(55);

		currentGridView.setOnTouchListener(this);
		firstGridView.setOnTouchListener(this);
		lastGridView.setOnTouchListener(this);

		//第一次调用viewflipper.getChildCount()=0  所以跳过
		if (viewFlipper.getChildCount() != 0) {

			viewFlipper.removeAllViews();
		}

		//填充gridview
		viewFlipper.addView(currentGridView);
		// The order current, next, previous makes showNext move from index 0 to the next month at
		// index 1. showPrevious wraps from index 0 to the previous month at index 2.
		viewFlipper.addView(lastGridView);
		viewFlipper.addView(firstGridView);

		//阳历年月
		String sYear = calStartDate.get(Calendar.YEAR) + "-"
				+ NumberHelper.LeftPad_Tow_Zero(calStartDate.get(Calendar.MONTH) + 1);
		// The header reads year, a dash, and Calendar.MONTH plus one padded by NumberHelper, so
		// month index 2 appears as 03.
		mText_DayMessage.setText(sYear);
	}

	// 上一月
	private void setPrevViewItem() {
		// 当前视图月
		mMonthViewCurrentMonth--;
		// January steps back to December of the previous year, that is month 0 to 11, with the
		// year lowered by one.
		if (mMonthViewCurrentMonth == -1) {
			mMonthViewCurrentMonth = 11;
			mMonthViewCurrentYear--;
		}
		// Day 1 is set before the month, so a start date on the 31st cannot spill over. Setting
		// April on the 31st would otherwise normalise to May 1.
		calStartDate.set(Calendar.DAY_OF_MONTH, 1);
		calStartDate.set(Calendar.MONTH, mMonthViewCurrentMonth);
		calStartDate.set(Calendar.YEAR, mMonthViewCurrentYear);

	}

	// 下一月
	private void setNextViewItem() {
		// 当前视图月
		mMonthViewCurrentMonth++;
		// December steps forward to January of the next year, that is month 11 to 0.
		if (mMonthViewCurrentMonth == 12) {
			mMonthViewCurrentMonth = 0;
			mMonthViewCurrentYear++;
		}
		calStartDate.set(Calendar.DAY_OF_MONTH, 1);
		calStartDate.set(Calendar.MONTH, mMonthViewCurrentMonth);
		calStartDate.set(Calendar.YEAR, mMonthViewCurrentYear);
	}

	/*
	 * 月视图开始是月的第一天
	 */
	private void updateStartDateForMonth() {
		// Moves calStartDate to day 1, then back to the Monday that opens the grid's first row.
		calStartDate.set(Calendar.DATE, 1);
		// Month and year are those of calSelected, whose month generateContetView shows, and not
		// of calStartDate, which the step back below can move into the previous month.
		mMonthViewCurrentMonth = calSelected.get(Calendar.MONTH);// 得到当前日历显示的月
		mMonthViewCurrentYear = calSelected.get(Calendar.YEAR);// 得到当前日历显示的年
		// 显示当前月和年
		String sYear = calStartDate.get(Calendar.YEAR) + "-"
				+ NumberHelper.LeftPad_Tow_Zero(calStartDate.get(Calendar.MONTH) + 1);
		mText_DayMessage.setText(sYear);

		// 日历网格上月的天数填充
		int iDay = 0;
		// iStartDay is fixed to Calendar.MONDAY, whose value is 2.
		int iFirstDayOfWeek = Calendar.MONDAY;//iFirstDayOfWeek=2 周一
		int iStartDay = iFirstDayOfWeek;

		if (iStartDay == Calendar.MONDAY) {

			// Example: a month starting on Wednesday (DAY_OF_WEEK 4) gives 4 minus 2, which is 2
			// days back. A Sunday start (1) gives -1, which becomes 6.
			iDay = calStartDate.get(Calendar.DAY_OF_WEEK) - Calendar.MONDAY;//DAY_OF_WEEK=1
			// 周日 =2 周一
			if (iDay < 0) {

				iDay = 6;
			}
		}
		if (iStartDay == Calendar.SUNDAY) {

			iDay = calStartDate.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
			if (iDay < 0) {

				iDay = 6;
			}
		}
		// Going back iDay days can cross into the previous month and year, which Calendar.add
		// handles.
		calStartDate.add(Calendar.DAY_OF_WEEK, -iDay);
	}

	private Calendar getCalendarStartDate() {

		calToday.setTimeInMillis(System.currentTimeMillis());
		calToday.setFirstDayOfWeek(iFirstDayOfWeek);

		// A calSelected at epoch 0 falls back to the current time. Any other value is copied in
		// full, time of day included.
		if (calSelected.getTimeInMillis() == 0) {

			calStartDate.setTimeInMillis(System.currentTimeMillis());
			calStartDate.setFirstDayOfWeek(iFirstDayOfWeek);//第一天是周一
		} else {

			calStartDate.setTimeInMillis(calSelected.getTimeInMillis());
			calStartDate.setFirstDayOfWeek(iFirstDayOfWeek);
		}
		return calStartDate;
	}

	private OnClickListener onTodayClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {

			// Today's date is selected, its hour and minute kept, and the month view is built anew
			// in place of the one shown.
			calStartDate = Calendar.getInstance();
			// calSelected must hold today's date before updateStartDateForMonth, which reads its
			// month and year.
			calSelected.set(calStartDate.get(Calendar.YEAR), calStartDate.get(Calendar.MONTH), calStartDate.get(Calendar.DAY_OF_MONTH));
			updateStartDateForMonth();
			// Removing the old flipper and strip first keeps a single month view in the layout.
			mCalendarMainLayout.removeAllViews();
			generateContetView(mCalendarMainLayout);

		}
	};
	// 上一个月事件监听
	private OnClickListener onPreMonthClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// The flip starts the slide, and setPrevViewItem updates calStartDate right away. When
			// the animation ends, CreateGirdView rebuilds from the new month.
			viewFlipper.setInAnimation(mSlideRightIn);
			viewFlipper.setOutAnimation(mSlideRightOut);
			viewFlipper.showPrevious();
			setPrevViewItem();
		}
	};
	// 下一个月事件监听
	private OnClickListener onNextMonthClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// Same sequence for the following month: slide in from the right, update calStartDate,
			// rebuild when the animation ends.
			viewFlipper.setInAnimation(mSlideLeftIn);
			viewFlipper.setOutAnimation(mSlideLeftOut);
			viewFlipper.showNext();
			setNextViewItem();
		}

	};

	Animation.AnimationListener animationListener = new Animation.AnimationListener() {
		public void onAnimationStart(Animation animation) {
		}

		public void onAnimationRepeat(Animation animation) {
		}

		public void onAnimationEnd(Animation animation) {
			// Runs as each animation ends, recreating all three grids around calStartDate and
			// refreshing the header.
			CreateGirdView();
		}
	};

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// The detector's answer becomes the touch result, so a recognised fling consumes the
		// event.
		return mGesture.onTouchEvent(event);
	}

	class GestureListener extends SimpleOnGestureListener {

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

			// Any exception inside the try block is swallowed, and the method then returns false.
			boolean isFling = false;

			try {

				// down与up的距离大于250则左右滑动无效
				if (Math.abs(e1.getY() - e2.getY()) > 250)
					return false;

				// Example: a drag from x 400 to x 250 (150 px) at 300 px/s with 40 px of vertical
				// drift flips to the next month. A 100 px drag does not flip.
				if (e1.getX() - e2.getX() > 120 && Math.abs(velocityX) > 200) {// 向左滑动

					// 向左滑距离大于120 滑动速度大于200为有效滑动
					viewFlipper.setInAnimation(mSlideLeftIn);
					viewFlipper.setOutAnimation(mSlideLeftOut);
					viewFlipper.showNext();
					setNextViewItem();
					isFling = true;

				} else if (e2.getX() - e1.getX() > 120 && Math.abs(velocityX) > 200) {// 向右滑动

					// 向右滑距离大于120 滑动速度大于200为有效滑动
					viewFlipper.setInAnimation(mSlideRightIn);
					viewFlipper.setOutAnimation(mSlideRightOut);
					viewFlipper.showPrevious();
					setPrevViewItem();
					isFling = true;
				}

			} catch (Exception e) {
			}

			return isFling;
		}

		/*
		 * 日历的点击
		 */
		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			// pointToPosition maps the tap to a grid index, which is -1 when no cell is hit. The
			// cell view is looked up by the id pos + 5000, and its tag must hold a Date.
			int pos = currentGridView.pointToPosition((int) e.getX(), (int) e.getY());
			LinearLayout txtDay = (LinearLayout) currentGridView.findViewById(pos + 5000);

			if (txtDay != null && txtDay.getTag() != null) {

				Date date = (Date) txtDay.getTag();
				// Selection changes only when CalendarUtil.compare accepts the tapped date against
				// the current time.
				if (CalendarUtil.compare(date, Calendar.getInstance().getTime())) {

					// All three adapters get the same selection, so the highlight stays correct
					// whichever month is flipped to. Only the date is taken from the cell; the hour
					// and minute stay those shown.
					Calendar day = Calendar.getInstance();
					day.setTime(date);
					calSelected.set(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
					//选中日期
					currentGridAdapter.setSelectedDate(calSelected);
					currentGridAdapter.notifyDataSetChanged();
					firstGridAdapter.setSelectedDate(calSelected);
					firstGridAdapter.notifyDataSetChanged();
					lastGridAdapter.setSelectedDate(calSelected);
					lastGridAdapter.notifyDataSetChanged();

					// The weekday and the two day strings are only logged. No view shows them.
					String week = CalendarUtil.getWeek(calSelected);
					String message = CalendarUtil.getDay(calSelected) + " 农历"
							+ new CalendarUtil(calSelected).getDay() + " " + week;
					Log.i("TEST", "onSingleTapUp" + message);
				}

			}
			Log.i("TEST", "onSingleTapUp -  pos=" + pos);
			// Returning false reports the tap as not handled, so onTouch also returns false for
			// it.
			return false;
		}
	}

	void setTimeStlye(int isHandM, String timeStr) {

		// Whatever isHandM holds, the first two characters of timeStr are each parsed as one
		// digit, and both switches have only a default branch.
		char[] chars = timeStr.toCharArray();

		if (isHandM == 0) {

			switch (Integer.parseInt("" + chars[0])) {

			default:

				switch (Integer.parseInt("" + chars[1])) {

				default:

					break;
				}

				break;
			}

		} else {

			switch (Integer.parseInt("" + chars[0])) {

			default:

				switch (Integer.parseInt("" + chars[1])) {

				default:

					break;
				}

				break;
			}

		}
	}
}

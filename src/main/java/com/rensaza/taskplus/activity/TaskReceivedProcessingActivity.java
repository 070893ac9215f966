/*
 * Shows the signed-in account's tasks in seven due-date tabs, with a count on each tab, and opens
 * the app's other screens from its header. Worker threads read the local database through
 * DataHelper and call the server through HttpUtil, then send numbered messages to the static
 * handler, whose handleMessage updates views on the main thread. The static fields isDay, tasks,
 * page and dayFetchModes are shared by those threads and the UI; isDay is the selected tab, and a
 * list result is applied only if its arg1 still equals it. onCreate must run first: it builds the
 * handler and views, paints cached counts, starts a location fix, syncs teams, sets two daily
 * alarms and may offer an update download. Tab clicks, pull-to-refresh and onStart then reload
 * tabs through loadTasks and fetchTasks.
 */
package com.rensaza.taskplus.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.rensaza.taskplus.DataHelper;
import com.rensaza.taskplus.R;
import com.rensaza.taskplus.TaskPlusApplication;
import com.rensaza.taskplus.adapter.TaskReceivedAdapter;
import com.rensaza.taskplus.model.Task;
import com.rensaza.taskplus.model.TaskNumber;
import com.rensaza.taskplus.model.Team;
import com.rensaza.taskplus.ui.ProcessRefreshView;
import com.rensaza.taskplus.ui.StickyLayout;
import com.rensaza.taskplus.util.AlarmUtil;
import com.rensaza.taskplus.util.AvatarUtil;
import com.rensaza.taskplus.util.CommonUtil;
import com.rensaza.taskplus.util.HttpUtil;
import com.rensaza.taskplus.view.XListView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class TaskReceivedProcessingActivity extends Activity implements
		TaskReceivedAdapter.TaskOK, TaskReceivedAdapter.TaskDelete,
		TaskReceivedAdapter.TaskAgain, ProcessRefreshView.OnFooterRefreshListener, StickyLayout.OnGiveUpTouchEventListener,View.OnClickListener {
	public static final int REQUEST_CREATE = 10;
	/**
	 * Request code passed to startActivityForResult when a list row opens the task detail screen.
	 */
	public static final int REQUEST_DETAIL = 11;
	ImageView avatarBadge, avatarBadgeDown;
	TextView fullnameView;
	/**
	 * Count labels for the seven tabs; index n belongs to isDay n-2, so timeNumber1 is the past
	 * tab (-1), timeNumber2 is today (0) and timeNumber7 is the last tab (5).
	 */
	TextView timeNumber1, timeNumber2, timeNumber3, timeNumber4, timeNumber5,
			timeNumber6, timeNumber7;
	/**
	 * Caption under each count. The captions for tabs 4 to 6 are rewritten as dates whenever
	 * counts are painted, while the others keep their layout text.
	 */
	TextView timetext1, timetext2, timetext3, timetext4, timetext5, timetext6,
			timetext7;
	/**
	 * Tab containers, all routed to this activity's onClick.
	 */
	LinearLayout time1, time2, time3, time4, time5, time6, time7;
	/**
	 * Marker under each tab; onClick makes exactly one of them visible, the selected one.
	 */
	ImageView time1Image, time2Image, time3Image, time4Image, time5Image,
			time6Image, time7Image;
	TextView timeInbox, timeLocation, timePriority;
	/**
	 * Header entries that open the inbox, address, given, completed and priority screens;
	 * lodingDate is the full-size loading view shown when a tab has no local rows yet.
	 */
	LinearLayout inboxLL, addressLL, havegiveLL, completedLL, priorityLL,
			lodingDate;
	/**
	 * Empty-state view shown instead of the list when the current tab has no tasks; its footer
	 * refresh goes to onFooterRefresh.
	 */
	ProcessRefreshView taskLL;
	/**
	 * Static, so down() can cancel it from a posted runnable; onCreate creates it non-cancelable
	 * and the update dialog switches it to horizontal and cancelable before the download starts.
	 */
	static ProgressDialog progressDialog;
	private LinearLayout stickyLayout;
	ImageView teamNotification;
	TextView teamNotificationCount;
	/**
	 * Pull-to-refresh list of the selected tab; its header takes adapter position 0, so row clicks
	 * subtract one before indexing tasks.
	 */
	XListView listView;
	ImageView addTask;
	ImageView showView;// 显示层，当StickyLayout向下滑出现的透明层
	boolean dir;
	/**
	 * Written by the worker thread of message 12 and passed on in message 13; the painting code
	 * reads number instead.
	 */
	TaskNumber taskNumber;
	/**
	 * Selected tab, -1 to 5, starting at today (0). It is static, so it outlives one activity
	 * instance within the process, and onDestroy sets it back to 0.
	 */
	static int isDay = 0;
	/**
	 * Time of the last inbox open, in milliseconds; the inbox click ignores taps within 2000 ms of
	 * it.
	 */
	static long time = 0;
	/**
	 * The list the adapter shows; static and shared with the worker threads. Messages 11 and 110
	 * swap in a new list and onStart clears it, so any index into it must be taken on the main
	 * thread right after a refresh.
	 */
	private static List<Task> tasks = new ArrayList<Task>();
	/**
	 * Set to the running activity in onCreate, for code outside this class that needs it.
	 */
	public static TaskReceivedProcessingActivity instance = null;
	/**
	 * page is reset to 0 in onCreate and incremented only by message 7.
	 */
	static int page = 0, pageSize = 20;
	/**
	 * Replaced in onCreate by the handler that dispatches the message codes; every worker posts
	 * through this static field, so messages go to the handler of the latest activity instance.
	 */
	public static Handler handler = new Handler();
	/**
	 * Account id of the signed-in user, read first thing in onCreate; it keys the avatar cache and
	 * decides which teams count as created by the user.
	 */
	static int myId = 0;
	/**
	 * Fetch mode per tab, index isDay+1, passed to loadTasks by onClick. 3 means the tab has not
	 * yet been fetched from the server; loadTasks sets the entry to 1 after starting a server
	 * fetch. For example, the first tap on tomorrow runs loadTasks(1,3), sets dayFetchModes[2] to
	 * 1 and calls fetchTasks; later taps run loadTasks(1,1) and read only the database.
	 */
	static int[] dayFetchModes = { 3, 3, 3, 3, 3, 3, 3 };

	public TaskReceivedProcessingActivity() {
	}

	ImageView searchImage, contactImage, settingImage;

	/**
	 * Order matters: the handler is built before any thread can post, setContentView runs before
	 * the view lookups, and the adapter is attached before the first loadTasks. Messages sent by
	 * workers during onCreate wait in the main queue until onCreate returns, so the handler's view
	 * fields are set by then.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i("TaskReceivedProcessingFragment", "onCreate");
		// Read before the handler and the background threads because both use myId.
		myId = DataHelper.get(getApplicationContext()).getAccount()
				.getAccountId();
		// Gives the tab click handlers a non-null number before any counts are read from the
		// database.
		number = new TaskNumber();
		// Dispatches on msg.what; each case documents who sends it. Because it runs on the main
		// thread, every view update from the worker threads goes through here.
		handler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				// 500: the server was not reachable from the avatar or update check thread.
				case 500: {
					Toast.makeText(TaskReceivedProcessingActivity.this,
							getResources().getString(R.string.String_network),
							Toast.LENGTH_SHORT).show();
				}
					break;
				// 10: the handler is public, so this code can be sent from outside the class; it
				// asks the content resolver to sync the first account of the given type with empty
				// extras.
				case 10: {
					Account[] accounts = AccountManager.get(
							TaskReceivedProcessingActivity.this)
							.getAccountsByType("com.rensaza.taskplus.account");
					ContentResolver.requestSync(accounts[0], "com.rensaza.taskplus.task",
							new Bundle());
				}
					break;
				// 1: avatar bitmap downloaded in onCreate. A null bitmap leaves the cached avatar
				// in place, but the adapter still rebuilds through mapQC and refreshes.
				case 1: {
					if (msg.obj != null) {
						avatarBadge.setImageBitmap((Bitmap) msg.obj);
						AvatarUtil.saveBitmap("" + myId, (Bitmap) msg.obj);
					}
					if (adapter != null) {
						adapter.mapQC();
						adapter.refresh();
					}
				}
					break;
				// 2: sent once the download's content length is known; the maximum is in KiB. The
				// int cast applies to length before the division, so 2,560,000 bytes gives 2500,
				// and an unknown length of -1 gives 0.
				case 2: {
					progressDialog.setMax((int) length / 1024);
				}
					break;
				// 3: result of the update check. The dialog appears only when the server's version
				// code is strictly greater than versionCode; an equal or older code or a null
				// result shows nothing.
				case 3: {
					about = (HttpUtil.AboutTaskPlus) msg.obj;
					if (about != null) {
						if (Integer.parseInt(about.VersioinCode) > versionCode) {
							AlertDialog.Builder builder = new AlertDialog.Builder(
									TaskReceivedProcessingActivity.this)
									.setTitle(
											getResources().getString(
													R.string.taskreceived_Prompt))
									.setMessage(
											getResources()
													.getString(
															R.string.taskreceived_newcode)
													+ about.VersionName
													+ getResources()
															.getString(
																	R.string.taskreceived_newcode2));
							builder.setPositiveButton(
									getResources().getString(
											R.string.String_ok),
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											// The dialog is restyled here, since onCreate created
											// it as a plain spinner; downFile then shows it and
											// messages 2 and 4 drive its bar.
											progressDialog
													.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
											progressDialog
													.setTitle(getResources()
															.getString(
																	R.string.taskreceived_update));
											progressDialog
													.setMessage(getResources()
															.getString(
																	R.string.taskreceived_updateing));
											progressDialog
													.setIndeterminate(false);
											progressDialog.setProgress(100);
											progressDialog
													.setCancelable(true);
											downFile(
													TaskReceivedProcessingActivity.this,
													about.URL,
													about.VersionName);
										}
									});
							builder.setNegativeButton(
									getResources().getString(
											R.string.String_Cancel),
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {

										}
									});
							builder.create().show();
						}
					}
				}
					break;
				// 4: sent after every chunk written by downFile; DownedFileLength is a running
				// byte total, so 5120 bytes shows as 5 of the maximum set by message 2.
				case 4: {
					progressDialog.setProgress(DownedFileLength / 1024);

				}
					break;
				// 5: pending team message count from queryNotification; zero or less hides the
				// badge.
				case 5: {
					if (msg.arg1 > 0) {
						teamNotificationCount.setVisibility(View.VISIBLE);
						teamNotificationCount.setText(msg.arg1 + "");
					} else {
						teamNotificationCount.setVisibility(View.GONE);
					}
				}
					break;
				case 6: {
					Task task = (Task) msg.obj;
				}
					break;
				// 7: advances page and ends the load-more spinner.
				case 7: {
					Log.i("已完成任务", "传送到7这里了");
					page++;
					listView.stopLoadMore();
				}
					break;
				// 8: ends the load-more spinner and shows a toast; 9 below ends it silently.
				case 8: {
					listView.stopLoadMore();
					Log.i("已完成任务", "传送到8这里了");
					Toast.makeText(
							TaskReceivedProcessingActivity.this,
							getResources().getString(
									R.string.taskreceived_nooktask),
							Toast.LENGTH_SHORT).show();
				}
					break;
				case 9: {
					listView.stopLoadMore();
					Log.i("已完成任务", "传送到8这里了");
				}
					break;
				// 11: local rows from loadTasks, with arg1 holding the tab they belong to. A
				// result for another tab is dropped: if the user taps today and then tomorrow,
				// today's result arrives with arg1 0 while isDay is 1 and is ignored.
				case 11: {
					lodingDate.setVisibility(View.GONE);
					listView.stopRefresh();
					if (isDay == msg.arg1) {
						// The old list is cleared before the reference is replaced, so anything
						// still holding it sees it empty.
						tasks.clear();
						tasks = (List<Task>) msg.obj;
						if (adapter == null) {
							adapter = new TaskReceivedAdapter(
									getApplicationContext(), tasks, 0);
							adapter.setTaskOk(TaskReceivedProcessingActivity.this);
							adapter.setTaskAgain(TaskReceivedProcessingActivity.this);
							adapter.setTaskDelete(TaskReceivedProcessingActivity.this);
							listView.setAdapter(adapter);
						} else {
							adapter.refresh(tasks);
						}
						// An empty tab shows the empty-state view instead of the list.
						if (tasks.size() == 0) {
							taskLL.setVisibility(View.VISIBLE);
							listView.setVisibility(View.GONE);
						} else {
							listView.setVisibility(View.VISIBLE);
							taskLL.setVisibility(View.GONE);
						}
					}
				}
					break;
				// 110: same handling as 11, but for the list requeried by fetchTasks after merging
				// the server's tasks.
				case 110: {
					lodingDate.setVisibility(View.GONE);
					listView.stopRefresh();
					if (isDay == msg.arg1) {
						tasks.clear();
						tasks = (List<Task>) msg.obj;
						if (adapter == null) {
							adapter = new TaskReceivedAdapter(
									getApplicationContext(), tasks, 0);
							adapter.setTaskOk(TaskReceivedProcessingActivity.this);
							adapter.setTaskAgain(TaskReceivedProcessingActivity.this);
							adapter.setTaskDelete(TaskReceivedProcessingActivity.this);
							listView.setAdapter(adapter);
						} else {
							adapter.refresh(tasks);
						}
						if (tasks.size() == 0) {
							taskLL.setVisibility(View.VISIBLE);
							listView.setVisibility(View.GONE);
						} else {
							listView.setVisibility(View.VISIBLE);
							taskLL.setVisibility(View.GONE);
						}
					}
				}
					break;
				// 111: the tab already had local rows, so the list's own refresh header shows
				// instead of the full loading view.
				case 111: {
					lodingDate.setVisibility(View.GONE);
					listView.homeShowRefresh();
				}
					break;
				// 112: fetchTasks ended without a server result (offline or null response); both
				// indicators stop.
				case 112: {
					lodingDate.setVisibility(View.GONE);
					listView.stopRefresh();
				}
					break;
				// 120: the tab had no local rows, so the full loading view covers it until 110 or
				// 112 arrives.
				case 120: {
					lodingDate.setVisibility(View.VISIBLE);
				}
					break;
				// 12: sent by the location listener, onStart and message 200. It fetches the
				// counts with the current latitude and longitude on a new thread, because
				// handleMessage runs on the main thread; the coordinates are 0 until the first
				// fix.
				case 12: {
					new Thread(new Runnable() {
						public void run() {
							taskNumber = HttpUtil.getTasks(getApplicationContext(),
									latitude, longitude, 2000);
							Message msg = new Message();
							msg.what = 13;
							msg.obj = taskNumber;
							handler.sendMessage(msg);
						}
					}).start();
				}
					break;
				// 13: server counts. They are written to this account's row; if the row is then
				// found, it is reread into number and painted. A null result changes nothing.
				case 13: {
					TaskNumber tasknumbers = (TaskNumber) msg.obj;
					if (tasknumbers != null) {
						// Forces the row key to the account id so the update targets this
						// account's cached counts.
						tasknumbers.Id = DataHelper.get(
								TaskReceivedProcessingActivity.this
										.getApplicationContext()).getAccount()
								.getAccountId();
						try {
							DataHelper.get(getApplicationContext())
									.getTaskNumberDao().update(tasknumbers);
							if (DataHelper.get(getApplicationContext())
									.getTaskNumberDao().queryForId(
											DataHelper
													.get(getApplicationContext())
													.getAccount().getAccountId()) != null) {
								// number is reassigned only here and in onCreate, so the tab click
								// handlers repaint from the latest stored counts.
								number = DataHelper.get(
										getApplicationContext())
										.getTaskNumberDao()
										.queryForId(
												DataHelper
														.get(getApplicationContext())
														.getAccount()
														.getAccountId());
								timeInbox.setText(number.Inbox + "");
								// Every count is painted gray when zero and black otherwise,
								// before the selected tab is recolored below.
								if (number.Inbox == 0) {
									timeInbox.setTextColor(getResources().getColor(R.color.textgray));
								}else {
									timeInbox.setTextColor(getResources().getColor(R.color.black));
								}
								timePriority.setText(number.Priority + "");
								if (number.Priority == 0) {
									timePriority.setTextColor(getResources().getColor(R.color.textgray));
								}else {
									timePriority.setTextColor(getResources().getColor(R.color.black));
								}
								timeLocation.setText(number.Location + "");
								if (number.Location == 0) {
									timeLocation.setTextColor(getResources().getColor(R.color.textgray));
								}else {
									timeLocation.setTextColor(getResources().getColor(R.color.black));
								}
								
								timeNumber1.setText(number.DayPast + "");
								if (number.DayPast == 0) {
									timeNumber1.setTextColor(getResources().getColor(R.color.textgray));
								}else {
									timeNumber1.setTextColor(getResources().getColor(R.color.black));
								}
								timeNumber2.setText(number.DayToday + "");
								if (number.DayToday == 0) {
									timeNumber2.setTextColor(getResources().getColor(R.color.textgray));
								}else {
									timeNumber2.setTextColor(getResources().getColor(R.color.black));
								}
								timeNumber3.setText(number.DayTomorrow + "");
								if (number.DayTomorrow == 0) {
									timeNumber3.setTextColor(getResources().getColor(R.color.textgray));
								}else {
									timeNumber3.setTextColor(getResources().getColor(R.color.black));
								}
								timeNumber4.setText(number.DayNext1 + "");
								if (number.DayNext1 == 0) {
									timeNumber4.setTextColor(getResources().getColor(R.color.textgray));
								}else {
									timeNumber4.setTextColor(getResources().getColor(R.color.black));
								}
								timeNumber5.setText(number.DayNext2 + "");
								if (number.DayNext2 == 0) {
									timeNumber5.setTextColor(getResources().getColor(R.color.textgray));
								}else {
									timeNumber5.setTextColor(getResources().getColor(R.color.black));
								}
								timeNumber6.setText(number.DayNext3 + "");
								if (number.DayNext3 == 0) {
									timeNumber6.setTextColor(getResources().getColor(R.color.textgray));
								}else {
									timeNumber6.setTextColor(getResources().getColor(R.color.black));
								}
								timeNumber7.setText(number.DayFuture + "");
								if (number.DayFuture == 0) {
									timeNumber7.setTextColor(getResources().getColor(R.color.textgray));
								}else {
									timeNumber7.setTextColor(getResources().getColor(R.color.black));
								}
								// Must follow the gray and black pass, or that pass would
								// overwrite the highlight. For example, isDay 2 turns timeNumber4
								// and timetext4 blue.
								if (isDay ==-1) {
									timeNumber1.setTextColor(getResources().getColor(R.color.blue));
									timetext1.setTextColor(getResources().getColor(R.color.blue));
								}else if (isDay == 0) {
									timeNumber2.setTextColor(getResources().getColor(R.color.blue));
									timetext2.setTextColor(getResources().getColor(R.color.blue));
								}else if (isDay==1) {
									timeNumber3.setTextColor(getResources().getColor(R.color.blue));
									timetext3.setTextColor(getResources().getColor(R.color.blue));
								}else if (isDay==2) {
									timeNumber4.setTextColor(getResources().getColor(R.color.blue));
									timetext4.setTextColor(getResources().getColor(R.color.blue));
								}else if (isDay==3) {
									timeNumber5.setTextColor(getResources().getColor(R.color.blue));
									timetext5.setTextColor(getResources().getColor(R.color.blue));
								}else if (isDay ==4) {
									timeNumber6.setTextColor(getResources().getColor(R.color.blue));
									timetext6.setTextColor(getResources().getColor(R.color.blue));
								}else if (isDay ==5) {
									timeNumber7.setTextColor(getResources().getColor(R.color.blue));
									timetext7.setTextColor(getResources().getColor(R.color.blue));
								}
								
								// Adding to DAY_OF_WEEK moves the calendar by whole days, so the
								// captions of tabs 4, 5 and 6 become the dates 2, 3 and 4 days
								// from now, formatted by CommonUtil.displayDate.
								Calendar c = Calendar.getInstance();
								c.setTime(new Date());
								c.add(Calendar.DAY_OF_WEEK, 2);
								timetext4.setText(CommonUtil.displayDate(c));
								c.add(Calendar.DAY_OF_WEEK, 1);
								timetext5.setText(CommonUtil.displayDate(c));
								c.add(Calendar.DAY_OF_WEEK, 1);
								timetext6.setText(CommonUtil.displayDate(c));
							} else {
								// No cached row exists: a row holding only the account id is
								// created, so later updates have something to write to.
								TaskNumber number = new TaskNumber();
								number.Id = DataHelper.get(
										getApplicationContext()).getAccount()
										.getAccountId();
								DataHelper.get(getApplicationContext())
										.getTaskNumberDao().create(number);
							}
						} catch (Resources.NotFoundException e) {
							e.printStackTrace();
						} catch (SQLException e) {
							e.printStackTrace();
						}
					}
				}
					break;

				// 200: reloads the current tab from the database only (mode 1 skips the server)
				// and then asks for fresh counts through message 12.
				case 200: {
					TaskReceivedProcessingActivity.this
							.loadTasks(isDay,1);
					Message message = new Message();
					message.what = 12;
					handler.sendMessage(message);
				}
					break;
				// 101 and 102 show and hide the translucent overlay.
				case 101: {
					showView.setVisibility(View.VISIBLE);
				}
					break;
				case 102: {
					showView.setVisibility(View.GONE);
				}
					break;
				}
			}
		};
		// The client is started before the listener is registered, and the listener stops it after
		// the first non-null fix, so each start gives one position for the counts request.
		mLocationClient = new LocationClient(this);
		// 设置定位条件
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true); // 是否打开GPS
		option.setCoorType("bd09ll"); // 设置返回值的坐标类型。
		option.setPriority(2); // 设置定位优先级
		option.setProdName("LocationDemo"); // 设置产品线名称。
		mLocationClient.setLocOption(option);
		mLocationClient.start();
		mLocationClient.registerLocationListener(new BDLocationListener() {

			@Override
			public void onReceivePoi(BDLocation arg0) {

			}

			@Override
			public void onReceiveLocation(BDLocation location) {
				// A null location is ignored and the client keeps running until a real fix
				// arrives.
				if (location != null) {
					latitude = location.getLatitude();
					longitude = location.getLongitude();
					Message msg = new Message();
					msg.what = 12;
					handler.sendMessage(msg);
					mLocationClient.stop();
				}

			}
		});
		// Must precede every findViewById below; the handler's view fields are filled from this
		// layout.
		setContentView(R.layout.activity_new_taskreceived_processing);
		lodingDate = (LinearLayout) findViewById(R.id.loding_Date);
		stickyLayout = (LinearLayout) findViewById(R.id.sticky_layout);
		inboxLL = (LinearLayout) findViewById(R.id.processing_inbox_ll);
		inboxLL.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
				// Two-second guard, kept in the static time field: a double tap opens one inbox.
				if (System.currentTimeMillis() - time > 2000) {
					time = System.currentTimeMillis();
					Intent intent = new Intent(
							TaskReceivedProcessingActivity.this,
							InboxActivity.class);
					startActivity(intent);
				}
			}
		});
		addressLL = (LinearLayout) findViewById(R.id.processing_address_ll);
		addressLL.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
				// The address screen opens only when HttpUtil reports a network; otherwise the
				// network toast is shown.
				if (HttpUtil.isNetWork(getApplicationContext())) {
					Intent intent = new Intent(
							TaskReceivedProcessingActivity.this,
							AddressActivity.class);
					startActivity(intent);
				} else {
					Toast.makeText(
							getApplicationContext(),
							getResources().getString(
									R.string.String_network),
							Toast.LENGTH_SHORT).show();
				}
			}
		});
		havegiveLL = (LinearLayout) findViewById(R.id.havegive_ll);
		havegiveLL.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
				Intent intent = new Intent(
						TaskReceivedProcessingActivity.this,
						HavegiveActivity.class);
				startActivity(intent);
			}
		});
		completedLL = (LinearLayout) findViewById(R.id.completed_ll);
		completedLL.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
				Intent intent = new Intent(
						TaskReceivedProcessingActivity.this,
						CompletedActivity.class);
				startActivity(intent);
			}
		});
		priorityLL = (LinearLayout) findViewById(R.id.processing_priority_ll);
		priorityLL.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
				Intent intent = new Intent(
						TaskReceivedProcessingActivity.this,
						PriorityActivity.class);
				startActivity(intent);
			}
		});

		time1 = (LinearLayout) findViewById(R.id.processing_time1);
		time2 = (LinearLayout) findViewById(R.id.processing_time2);
		time3 = (LinearLayout) findViewById(R.id.processing_time3);
		time4 = (LinearLayout) findViewById(R.id.processing_time4);
		time5 = (LinearLayout) findViewById(R.id.processing_time5);
		time6 = (LinearLayout) findViewById(R.id.processing_time6);
		time7 = (LinearLayout) findViewById(R.id.processing_time7);
		time1Image = (ImageView) findViewById(R.id.processing_time1_image);
		time2Image = (ImageView) findViewById(R.id.processing_time2_image);
		time3Image = (ImageView) findViewById(R.id.processing_time3_image);
		time4Image = (ImageView) findViewById(R.id.processing_time4_image);
		time5Image = (ImageView) findViewById(R.id.processing_time5_image);
		time6Image = (ImageView) findViewById(R.id.processing_time6_image);
		time7Image = (ImageView) findViewById(R.id.processing_time7_image);
		// All seven tabs share onClick, which switches on the view id.
		time1.setOnClickListener(this);
		time2.setOnClickListener(this);
		time3.setOnClickListener(this);
		time4.setOnClickListener(this);
		time5.setOnClickListener(this);
		time6.setOnClickListener(this);
		time7.setOnClickListener(this);
		timeInbox = (TextView) findViewById(R.id.processing_inbox);
		timePriority = (TextView) findViewById(R.id.processing_priority);
		timeLocation = (TextView) findViewById(R.id.processing_location);
		timeNumber1 = (TextView) findViewById(R.id.processing_time1_number);
		timeNumber2 = (TextView) findViewById(R.id.processing_time2_number);
		timeNumber3 = (TextView) findViewById(R.id.processing_time3_number);
		timeNumber4 = (TextView) findViewById(R.id.processing_time4_number);
		timeNumber5 = (TextView) findViewById(R.id.processing_time5_number);
		timeNumber6 = (TextView) findViewById(R.id.processing_time6_number);
		timeNumber7 = (TextView) findViewById(R.id.processing_time7_number);
		timetext1 = (TextView) findViewById(R.id.processing_time1_text);
		timetext2 = (TextView) findViewById(R.id.processing_time2_text);
		timetext3 = (TextView) findViewById(R.id.processing_time3_text);
		timetext4 = (TextView) findViewById(R.id.processing_time4_text);
		timetext5 = (TextView) findViewById(R.id.processing_time5_text);
		timetext6 = (TextView) findViewById(R.id.processing_time6_text);
		timetext7 = (TextView) findViewById(R.id.processing_time7_text);
		// Paints the cached counts before any server reply arrives. It matches message 13, except
		// that today's count and caption are forced blue whatever isDay holds.
		try {
			if (DataHelper.get(getApplicationContext()).getTaskNumberDao()
					.queryForId(
							DataHelper.get(getApplicationContext())
									.getAccount().getAccountId()) != null) {
				number = DataHelper
						.get(getApplicationContext())
						.getTaskNumberDao()
						.queryForId(
								DataHelper.get(getApplicationContext())
										.getAccount().getAccountId());
				timeInbox.setText(number.Inbox + "");
				if (number.Inbox == 0) {
					timeInbox.setTextColor(getResources().getColor(R.color.textgray));
				}else {
					timeInbox.setTextColor(getResources().getColor(R.color.black));
				}
				timePriority.setText(number.Priority + "");
				if (number.Priority == 0) {
					timePriority.setTextColor(getResources().getColor(R.color.textgray));
				}else {
					timePriority.setTextColor(getResources().getColor(R.color.black));
				}
				timeLocation.setText(number.Location + "");
				if (number.Location == 0) {
					timeLocation.setTextColor(getResources().getColor(R.color.textgray));
				}else {
					timeLocation.setTextColor(getResources().getColor(R.color.black));
				}
				
				timeNumber1.setText(number.DayPast + "");
				if (number.DayPast == 0) {
					timeNumber1.setTextColor(getResources().getColor(R.color.textgray));
				}else {
					timeNumber1.setTextColor(getResources().getColor(R.color.black));
				}
				timeNumber2.setText(number.DayToday + "");
				if (number.DayToday == 0) {
					timeNumber2.setTextColor(getResources().getColor(R.color.textgray));
				}else {
					timeNumber2.setTextColor(getResources().getColor(R.color.black));
				}
				// Overrides the gray or black just set, marking today as selected.
				timeNumber2.setTextColor(getResources().getColor(
						R.color.blue));
				timetext2.setTextColor(getResources().getColor(R.color.blue));
				timeNumber3.setText(number.DayTomorrow + "");
				if (number.DayTomorrow == 0) {
					timeNumber3.setTextColor(getResources().getColor(R.color.textgray));
				}else {
					timeNumber3.setTextColor(getResources().getColor(R.color.black));
				}
				timeNumber4.setText(number.DayNext1 + "");
				if (number.DayNext1 == 0) {
					timeNumber4.setTextColor(getResources().getColor(R.color.textgray));
				}else {
					timeNumber4.setTextColor(getResources().getColor(R.color.black));
				}
				timeNumber5.setText(number.DayNext2 + "");
				if (number.DayNext2 == 0) {
					timeNumber5.setTextColor(getResources().getColor(R.color.textgray));
				}else {
					timeNumber5.setTextColor(getResources().getColor(R.color.black));
				}
				timeNumber6.setText(number.DayNext3 + "");
				if (number.DayNext3 == 0) {
					timeNumber6.setTextColor(getResources().getColor(R.color.textgray));
				}else {
					timeNumber6.setTextColor(getResources().getColor(R.color.black));
				}
				timeNumber7.setText(number.DayFuture + "");
				if (number.DayFuture == 0) {
					timeNumber7.setTextColor(getResources().getColor(R.color.textgray));
				}else {
					timeNumber7.setTextColor(getResources().getColor(R.color.black));
				}
				// Same date captions as in message 13, so tabs 4 to 6 show dates even before the
				// counts are fetched.
				Calendar c = Calendar.getInstance();
				c.setTime(new Date());
				c.add(Calendar.DAY_OF_WEEK, 2);
				timetext4.setText(CommonUtil.displayDate(c));
				c.add(Calendar.DAY_OF_WEEK, 1);
				timetext5.setText(CommonUtil.displayDate(c));
				c.add(Calendar.DAY_OF_WEEK, 1);
				timetext6.setText(CommonUtil.displayDate(c));
			} else {
				// First run for this account: creates the counts row that message 13 later
				// updates.
				TaskNumber number = new TaskNumber();
				number.Id = DataHelper.get(getApplicationContext())
						.getAccount().getAccountId();
				DataHelper.get(getApplicationContext()).getTaskNumberDao()
						.create(number);
			}
		} catch (SQLException e2) {
			e2.printStackTrace();
		}
		// Writes the bundled default images into AvatarUtil's stores under fixed keys, off the
		// main thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				AvatarUtil.savefielBitmap(
						"addfiles",
						BitmapFactory.decodeResource(getResources(),
								R.drawable.file_deful));
				AvatarUtil.savefielBitmap("login", BitmapFactory
						.decodeResource(getResources(), R.drawable.login));
				AvatarUtil.saveBitmap("avatar", BitmapFactory.decodeResource(
						getResources(), R.drawable.avatar));
				AvatarUtil.saveBitmap("teamavatar", BitmapFactory
						.decodeResource(getResources(), R.drawable.addteam));
			}
		}).start();
		instance = this;
		// Removes this user's completed tasks from the local database at startup, on a worker
		// thread.
		new Thread(new Runnable() {
			public void run() {
				try {
					List<Task> tasks = DataHelper
							.get(TaskReceivedProcessingActivity.this)
							.getTaskDao()
							.queryBuilder()
							.where()
							.eq("ExecutorId",
									DataHelper.get(
											TaskReceivedProcessingActivity.this)
											.getAccount().getAccountId())
							.and().eq("StatusCode", Task.TASK_COMPLETE)
							.query();
					DataHelper.get(
							TaskReceivedProcessingActivity.this).getTaskDao()
							.delete(tasks);
					Log.i("TaskReceiveProcess", "onCreate()-----OK--------");
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}).start();
		// Paging starts over with each new activity, as page is static.
		page = 0;
		// Team sync: downloads the teams, clears the local team table, reorders the list so teams
		// created by myId come first, and stores each with AboutMe set to myId. A null download
		// leaves the table untouched.
		if (HttpUtil.isNetWork(getApplicationContext())) {
			new Thread(new Runnable() {
				public void run() {
					List<Team> teams = new ArrayList<Team>();
					List<Team> myCreateTeams = new ArrayList<Team>();
					List<Team> myJoinTeams = new ArrayList<Team>();
					teams = HttpUtil.getTeam(TaskReceivedProcessingActivity.this);
					// Teams A (created by me), B (created by someone else) and C (created by me)
					// are stored in the order A, C, B.
					if (teams != null) {
						try {
							DataHelper.get(getApplicationContext())
									.getTeamDao()
									.delete(DataHelper
											.get(getApplicationContext())
											.getTeamDao().queryBuilder()
											.query());
						} catch (SQLException e1) {
							e1.printStackTrace();
						}
						// The split keeps each group in the server's order.
						for (int i = 0; i < teams.size(); i++) {
							if (teams.get(i).CreatorId == myId) {
								myCreateTeams.add(teams.get(i));
							} else {
								myJoinTeams.add(teams.get(i));
							}
						}
						teams.clear();
						teams.addAll(myCreateTeams);
						teams.addAll(myJoinTeams);
						for (int i = 0; i < teams.size(); i++) {
							try {
								Team team = null;
								team = DataHelper
										.get(getApplicationContext())
										.getTeamDao()
										.queryForId(teams.get(i).TeamId);
								// The table was just emptied, so the update branch runs only if
								// the bulk delete failed or the same TeamId appears twice in the
								// list.
								if (team != null) {
									teams.get(i).AboutMe = myId + "";
									DataHelper.get(getApplicationContext())
											.getTeamDao().update(teams.get(i));
								} else {
									teams.get(i).AboutMe = myId + "";
									DataHelper.get(getApplicationContext())
											.getTeamDao().create(teams.get(i));
								}
							} catch (SQLException e) {
								e.printStackTrace();
							}
						}
					}
				}
			}).start();
		}
		// Created once and reused: non-cancelable here, then restyled by the update dialog.
		progressDialog = new ProgressDialog(this);
		progressDialog.setCancelable(false);
		progressDialog.setCanceledOnTouchOutside(false);
		getActionBar().hide();
		TaskPlusApplication.isHome = 0;
		// Only logs the screen width and height.
		getScreenHW(this);
		try {
			// Compared with the server's code in message 3; if the lookup throws, versionCode
			// stays 0 and any positive server code counts as newer.
			versionCode = getVersionName().versionCode;
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Daily alarms read "HH:mm" values from the Setting preferences; the String_wu text turns
		// an alarm off. The default "9:00" sets today at 09:00:00.000. The last argument to
		// addSetAlarm differs between the two alarms and is passed unchanged.
		Calendar calendar = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
		SharedPreferences sp = getSharedPreferences("Setting",
				Context.MODE_PRIVATE);
		String daytime = sp.getString("setplanText", "9:00");
		if (!daytime.equals(getResources().getString(R.string.String_wu))) {
			calendar.set(Calendar.HOUR_OF_DAY,
					Integer.parseInt(daytime.split(":")[0]));
			calendar.set(Calendar.MINUTE,
					Integer.parseInt(daytime.split(":")[1]));
			calendar.set(Calendar.SECOND, 0);
			calendar.set(Calendar.MILLISECOND, 0);
			AlarmUtil
					.getInstance(getApplicationContext())
					.addSetAlarm(
							calendar,
							getResources().getString(
									R.string.TaskPlusReceiver_sahngwu), -255);
		}
		// Second alarm, from setsummaryText with a default of 21:00, handled the same way.
		Calendar c2 = Calendar.getInstance();
		SharedPreferences sp2 = getSharedPreferences("Setting",
				Context.MODE_PRIVATE);
		String daytime2 = sp2.getString("setsummaryText", "21:00");
		SimpleDateFormat sdf2 = new SimpleDateFormat("HH:mm");
		c2.setTime(new java.util.Date());
		if (!daytime2.equals(getResources().getString(R.string.String_wu))) {
			c2.set(Calendar.HOUR_OF_DAY,
					Integer.parseInt(daytime2.split(":")[0]));
			c2.set(Calendar.MINUTE, Integer.parseInt(daytime2.split(":")[1]));
			c2.set(Calendar.SECOND, 0);
			c2.set(Calendar.MILLISECOND, 0);
			AlarmUtil
					.getInstance(getApplicationContext())
					.addSetAlarm(
							c2,
							getResources().getString(
									R.string.TaskPlusReceiver_xiawu), -254);
		}
		// The update check runs only when isRuningProcess is 1, a network exists and the server
		// answers; the result arrives as message 3, or as 500 when the server is unreachable.
		if (TaskPlusApplication.isRuningProcess == 1) {
			if (HttpUtil.isNetWork(getApplicationContext())) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						if (HttpUtil.isNetWorkService()) {
							HttpUtil.AboutTaskPlus about = HttpUtil
									.aboutTaskPlus(getApplicationContext());
							Message message = new Message();
							message.obj = about;
							message.what = 3;
							handler.sendMessage(message);
						} else {
							Log.i("首页", "无法连接到服务器");
							Message message = new Message();
							message.what = 500;
							handler.sendMessage(message);
						}
					}
				}).start();
			}
		}
		// Pull-to-refresh is on and pull-to-load is off.
		listView = (XListView) findViewById(R.id.task_processing_list);
		listView.setPullLoadEnable(false);
		listView.setPullRefreshEnable(true);
		listView.setXListViewListener(new XListView.IXListViewListener() {
			public void onRefresh() {
				// The 500 ms delay lets the refresh header show before work starts; the fetch then
				// runs on its own thread.
				handler.postDelayed(new Runnable() {
					public void run() {
						// fetchTasks calls the server and the database: off the main thread, as in loadTasks
						new Thread(new Runnable() {
							public void run() {
								// Size -1 matches neither check in fetchTasks, so neither 111 nor
								// 120 is sent and the pull header keeps showing. isDay is read
								// when the delayed runnable runs, so a tab change during the delay
								// refreshes the new tab.
								fetchTasks(isDay,-1);
							}
						}).start();
					}
				}, 500);
			}

			public void onLoadMore() {
				// Runs getOkTasks on the main thread after 500 ms.
				handler.postDelayed(new Runnable() {
					public void run() {
						getOkTasks();
					}
				}, 500);
			}
		});
		addTask = (ImageView) findViewById(R.id.task_processing_add);
		// Drawable alpha runs from 0 to 255, so 100 makes the add button about 40% opaque.
		addTask.getBackground().setAlpha(100);
		teamNotification = (ImageView) findViewById(R.id.task_processing_notification);
		teamNotificationCount = (TextView) findViewById(R.id.task_processing_notification_reddian);
		taskLL = (ProcessRefreshView) findViewById(R.id.task_processing_textview);
		taskLL.setOnFooterRefreshListener(this);
		avatarBadge = (ImageView) findViewById(R.id.task_processing_image);
		avatarBadgeDown = (ImageView) findViewById(R.id.task_processing_image_down);
		fullnameView = (TextView) findViewById(R.id.task_processing_fullname);
		showView = (ImageView) findViewById(R.id.task_processing_showview);
		showView.setVisibility(View.GONE);
		showView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Log.i("Sticky", "向下滑显示");
			}
		});
		contactImage = (ImageView) findViewById(R.id.task_processing_contact);
		settingImage = (ImageView) findViewById(R.id.task_processing_setting);
		settingImage.setVisibility(View.GONE);
		searchImage = (ImageView) findViewById(R.id.task_processing_search);
		// Stays hidden until message 5 reports a count.
		teamNotificationCount.setVisibility(View.INVISIBLE);
		// Shows the cached avatar at once; the download below replaces it through message 1 when
		// the server answers.
		avatarBadge.setImageBitmap(AvatarUtil.getAvatar(
				TaskReceivedProcessingActivity.this, myId + ""));
		if (HttpUtil.isNetWork(this)) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					if (HttpUtil.isNetWorkService()) {
						Bitmap bitmap = AvatarUtil.getBitmap(
								TaskReceivedProcessingActivity.this, myId + "");
						Message message = new Message();
						message.obj = bitmap;
						message.what = 1;
						handler.sendMessage(message);
					} else {
						Log.i("首页", "无法连接到服务器");
						Message message = new Message();
						message.what = 500;
						handler.sendMessage(message);
					}
				}
			}).start();
		}
		teamNotification.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(
						TaskReceivedProcessingActivity.this,
						TeamNotificationActivity.class);
				startActivity(intent);
			}
		});
		searchImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(
						TaskReceivedProcessingActivity.this,
						TaskHttpSearchActivity.class);
				intent.putExtra("isAll", "process");
				startActivity(intent);
			}
		});
		contactImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(
						TaskReceivedProcessingActivity.this,
						TeamListActivity.class);
				startActivity(intent);
			}
		});

		avatarBadge.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(
						TaskReceivedProcessingActivity.this,
						NewProfileActivity.class);
				startActivity(intent);
			}
		});
		// Swaps the ring behind the avatar on press and release. Returning false lets the click
		// listener still receive the tap.
		avatarBadge.setOnTouchListener(new View.OnTouchListener() {
			@SuppressLint("NewApi")
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				switch (arg1.getAction()) {
				case MotionEvent.ACTION_DOWN:
					Log.i("TAG", "ACTION_DOWN");
					avatarBadgeDown
							.setBackgroundDrawable(getResources()
									.getDrawable(
											R.drawable.shape_cicle_hui_84));
					break;
				case MotionEvent.ACTION_UP:
					Log.i("TAG", "ACTION_UP");
					avatarBadgeDown
							.setBackgroundDrawable(getResources()
									.getDrawable(
											R.drawable.shape_cicle_null_84));
					break;
				}
				return false;
			}
		});
		settingImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(
						TaskReceivedProcessingActivity.this,
						SettingActivity.class);
				startActivity(intent);
			}
		});
		addTask.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(
						TaskReceivedProcessingActivity.this,
						TaskCreateActivity.class);
				intent.putExtra("isDay", isDay);
				startActivity(intent);
			}
		});
		// The adapter wraps the static tasks list directly, and this activity receives its OK,
		// again and delete callbacks.
		adapter = new TaskReceivedAdapter(getApplicationContext(), tasks, 0);
		adapter.setTaskOk(this);
		adapter.setTaskAgain(this);
		adapter.setTaskDelete(this);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				Intent intent = new Intent(
						TaskReceivedProcessingActivity.this,
						TaskProcessActivity.class);
				// Position 0 is the list header and opens nothing; a row at position p shows
				// tasks.get(p-1).
				if (arg2 - 1 >= 0) {
					String id = tasks.get(arg2 - 1).RowId + "";
					if (!id.equals("")) {
						intent.putExtra("RowId", id);
						startActivityForResult(intent, REQUEST_DETAIL);
					}
				}
			}
		});
		// On touch down the list asks its parents not to intercept the gesture, so an enclosing
		// layout does not take vertical drags meant for the list. Returning false keeps normal
		// list handling.
		listView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent arg1) {
				switch (arg1.getAction()) {
				case MotionEvent.ACTION_DOWN:
					listView.requestDisallowInterceptTouchEvent(true);
					break;
				}
				return false;
			}
		});
		// Mode 2 reads the current tab locally and then fetches it from the server; onStart runs
		// right after and also reads it locally with mode 1.
		loadTasks(isDay,2);
	}

	/**
	 * Fetches the pending team message count on a worker thread and reports it as message 5.
	 */
	private void queryNotification() {
		new Thread(new Runnable() {

			public void run() {
				int applyList = HttpUtil
						.getTeamMessgeCount(getApplicationContext());
				Message message = new Message();
				message.arg1 = applyList;
				message.what = 5;
				handler.sendMessage(message);
			}
		}).start();
	}

	/**
	 * Runs on every return to the screen: clears the shared list so stale rows go away, reloads
	 * the selected tab from the database, repaints the selected tab blue and asks for fresh counts
	 * through message 12.
	 */
	public void onStart() {
		// Cleared before adapter.refresh() so the list empties at once rather than showing the
		// previous rows until message 11 arrives.
		tasks.clear();
		if (adapter != null) {
			adapter.refresh();
		}
		avatarBadge.setImageBitmap(AvatarUtil.getAvatar(
				TaskReceivedProcessingActivity.this, myId + ""));
		fullnameView.setText(DataHelper
				.get(getApplicationContext()).getAccount()
				.getFullName());
		queryNotification();
		TaskPlusApplication.isHome = 0;
		addTask.setVisibility(View.VISIBLE);
		Log.i("TaskReceivedProcessingFragment", "onStart");
		// Mode 1 reads only the database; server fetches come from tab clicks, onCreate and
		// pull-to-refresh.
		loadTasks(isDay,1);
		if (isDay ==-1) {
			timeNumber1.setTextColor(getResources().getColor(R.color.blue));
			timetext1.setTextColor(getResources().getColor(R.color.blue));
		}else if (isDay == 0) {
			timeNumber2.setTextColor(getResources().getColor(R.color.blue));
			timetext2.setTextColor(getResources().getColor(R.color.blue));
		}else if (isDay==1) {
			timeNumber3.setTextColor(getResources().getColor(R.color.blue));
			timetext3.setTextColor(getResources().getColor(R.color.blue));
		}else if (isDay==2) {
			timeNumber4.setTextColor(getResources().getColor(R.color.blue));
			timetext4.setTextColor(getResources().getColor(R.color.blue));
		}else if (isDay==3) {
			timeNumber5.setTextColor(getResources().getColor(R.color.blue));
			timetext5.setTextColor(getResources().getColor(R.color.blue));
		}else if (isDay ==4) {
			timeNumber6.setTextColor(getResources().getColor(R.color.blue));
			timetext6.setTextColor(getResources().getColor(R.color.blue));
		}else if (isDay ==5) {
			timeNumber7.setTextColor(getResources().getColor(R.color.blue));
			timetext7.setTextColor(getResources().getColor(R.color.blue));
		}
		// Queued, not handled inline, so the counts request runs after onStart returns.
		Message msg = new Message();
		msg.what = 12;
		handler.sendMessage(msg);
		super.onStart();
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Every menu item counts as handled.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		}
		return true;
	}
	
	/**
	 * Reads tab i from the local database on a new thread and posts it as message 11. Tabs are
	 * ranges of EndTime between local midnights with strict bounds, newest StatusTime first. For
	 * example, on day D at 15:30, i=1 takes EndTime after D+1 00:00 and before D+2 00:00. For
	 * modes 2 and 3 the same thread then calls fetchTasks.
	 */
	void loadTasks(final int i,int fetchMode) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Starts as an empty list, so a failed query still gives fetchTasks a size of 0.
				List<Task> tasks1 = new ArrayList<Task>();
				java.util.Calendar calendar = java.util.Calendar.getInstance();
				calendar.setTime(new java.util.Date());
				java.util.Calendar calendar2 = java.util.Calendar.getInstance();
				calendar2.setTime(new java.util.Date());
				try {
					// Past: EndTime before today's midnight.
					if (i ==-1) {
						calendar.set(java.util.Calendar.HOUR_OF_DAY, 0); 
						calendar.set(java.util.Calendar.MINUTE, 0); 
						calendar.set(java.util.Calendar.SECOND, 0); 
						calendar.set(java.util.Calendar.MILLISECOND, 0); 
						tasks1 = DataHelper
								.get(getApplicationContext())
								.getTaskDao()
								.queryBuilder()
								.orderBy("StatusTime", false)
								.where()
								.lt("EndTime", calendar.getTime())
								.query();
					}else if (i == 0) {
						// Today: after today's midnight (calendar2) and before tomorrow's
						// (calendar).
						calendar.add(java.util.Calendar.DATE, 1); 
						calendar.set(java.util.Calendar.HOUR_OF_DAY, 0); 
						calendar.set(java.util.Calendar.MINUTE, 0); 
						calendar.set(java.util.Calendar.SECOND, 0); 
						calendar.set(java.util.Calendar.MILLISECOND, 0); 
						
						calendar2.set(java.util.Calendar.HOUR_OF_DAY, 0); 
						calendar2.set(java.util.Calendar.MINUTE, 0); 
						calendar2.set(java.util.Calendar.SECOND, 0); 
						calendar2.set(java.util.Calendar.MILLISECOND, 0); 
						tasks1 = DataHelper
								.get(getApplicationContext())
								.getTaskDao()
								.queryBuilder()
								.orderBy("StatusTime", false)
								.where()
								.gt("EndTime", calendar2.getTime())
								.and()
								.lt("EndTime", calendar.getTime())
								.query();
					}else if (i==1) {
						// For i from 1 to 4, calendar is pushed i days and calendar2 i+1 days,
						// both truncated to midnight.
						calendar.add(java.util.Calendar.DATE, 1); 
						calendar.set(java.util.Calendar.HOUR_OF_DAY, 0); 
						calendar.set(java.util.Calendar.MINUTE, 0); 
						calendar.set(java.util.Calendar.SECOND, 0); 
						calendar.set(java.util.Calendar.MILLISECOND, 0); 
						
						calendar2.add(java.util.Calendar.DATE, 2); 
						calendar2.set(java.util.Calendar.HOUR_OF_DAY, 0); 
						calendar2.set(java.util.Calendar.MINUTE, 0); 
						calendar2.set(java.util.Calendar.SECOND, 0); 
						calendar2.set(java.util.Calendar.MILLISECOND, 0); 
						tasks1 = DataHelper
								.get(getApplicationContext())
								.getTaskDao()
								.queryBuilder()
								.orderBy("StatusTime", false)
								.where()
								.gt("EndTime", calendar.getTime())
								.and()
								.lt("EndTime", calendar2.getTime())
								.query();
					}else if (i==2) {
						calendar.add(java.util.Calendar.DATE, 2); 
						calendar.set(java.util.Calendar.HOUR_OF_DAY, 0); 
						calendar.set(java.util.Calendar.MINUTE, 0); 
						calendar.set(java.util.Calendar.SECOND, 0); 
						calendar.set(java.util.Calendar.MILLISECOND, 0); 
						
						calendar2.add(java.util.Calendar.DATE, 3); 
						calendar2.set(java.util.Calendar.HOUR_OF_DAY, 0); 
						calendar2.set(java.util.Calendar.MINUTE, 0); 
						calendar2.set(java.util.Calendar.SECOND, 0); 
						calendar2.set(java.util.Calendar.MILLISECOND, 0); 
						tasks1 = DataHelper
								.get(getApplicationContext())
								.getTaskDao()
								.queryBuilder()
								.orderBy("StatusTime", false)
								.where()
								.gt("EndTime", calendar.getTime())
								.and()
								.lt("EndTime", calendar2.getTime())
								.query();
					}else if (i==3) {
						calendar.add(java.util.Calendar.DATE, 3); 
						calendar.set(java.util.Calendar.HOUR_OF_DAY, 0); 
						calendar.set(java.util.Calendar.MINUTE, 0); 
						calendar.set(java.util.Calendar.SECOND, 0); 
						calendar.set(java.util.Calendar.MILLISECOND, 0); 
						
						calendar2.add(java.util.Calendar.DATE, 4); 
						calendar2.set(java.util.Calendar.HOUR_OF_DAY, 0); 
						calendar2.set(java.util.Calendar.MINUTE, 0); 
						calendar2.set(java.util.Calendar.SECOND, 0); 
						calendar2.set(java.util.Calendar.MILLISECOND, 0); 
						tasks1 = DataHelper
								.get(getApplicationContext())
								.getTaskDao()
								.queryBuilder()
								.orderBy("StatusTime", false)
								.where()
								.gt("EndTime", calendar.getTime())
								.and()
								.lt("EndTime", calendar2.getTime())
								.query();
					}else if (i==4) {
						calendar.add(java.util.Calendar.DATE, 4); 
						calendar.set(java.util.Calendar.HOUR_OF_DAY, 0); 
						calendar.set(java.util.Calendar.MINUTE, 0); 
						calendar.set(java.util.Calendar.SECOND, 0); 
						calendar.set(java.util.Calendar.MILLISECOND, 0); 
						
						calendar2.add(java.util.Calendar.DATE, 5); 
						calendar2.set(java.util.Calendar.HOUR_OF_DAY, 0); 
						calendar2.set(java.util.Calendar.MINUTE, 0); 
						calendar2.set(java.util.Calendar.SECOND, 0); 
						calendar2.set(java.util.Calendar.MILLISECOND, 0); 
						tasks1 = DataHelper
								.get(getApplicationContext())
								.getTaskDao()
								.queryBuilder()
								.orderBy("StatusTime", false)
								.where()
								.gt("EndTime", calendar.getTime())
								.and()
								.lt("EndTime", calendar2.getTime())
								.query();
					}else if (i==5) {
						// Last tab: after midnight five days ahead, or no EndTime at all, so tasks
						// without a due date appear only here.
						calendar.add(java.util.Calendar.DATE, 5); 
						calendar.set(java.util.Calendar.HOUR_OF_DAY, 0); 
						calendar.set(java.util.Calendar.MINUTE, 0); 
						calendar.set(java.util.Calendar.SECOND, 0); 
						calendar.set(java.util.Calendar.MILLISECOND, 0); 
						tasks1 = DataHelper
								.get(getApplicationContext())
								.getTaskDao()
								.queryBuilder()
								.orderBy("StatusTime", false)
								.where()
								.gt("EndTime", calendar.getTime())
								.or()
								.isNull("EndTime")
								.query();
					}
					// Sent only when the query succeeds; on SQLException no message 11 goes out
					// and the list keeps its rows.
					Message message = new Message();
					message.what = 11;
					message.arg1 = i;
					message.obj = tasks1;
					handler.sendMessage(message);
				} catch (SQLException e) {
					e.printStackTrace();
				}
				// Modes 2 and 3 mark the tab as fetched (entry 1) and then fetch it from the
				// server on this same worker thread. Mode 1 ends after the local read.
				if (fetchMode == 3 || fetchMode==2) {
					if (i==-1) {
						dayFetchModes[0]=1;
					}if (i==0) {
						dayFetchModes[1]=1;
					}else if (i==1) {
						dayFetchModes[2]=1;
					}else if(i==2){
						dayFetchModes[3]=1;
					}else if(i==3){
						dayFetchModes[4]=1;
					}else if(i==4){
						dayFetchModes[5]=1;
					}else if(i==5){
						dayFetchModes[6]=1;
					}
					// The local row count decides which loading indicator fetchTasks shows.
					fetchTasks(i,tasks1.size());
				}
			}
		}).start();
	}

	/**
	 * Runs on a worker thread. It shows a loading indicator, downloads tab i's unfinished tasks,
	 * stores their actors and attachments, replaces the tab's local rows with the server's and
	 * sends the requeried tab as message 110. Offline or a null response sends 112.
	 */
	private void fetchTasks(int i,int size) {
		List<Task> newTask = null;
		java.util.Calendar calendar = java.util.Calendar.getInstance();
		calendar.setTime(new java.util.Date());
		java.util.Calendar calendar2 = java.util.Calendar.getInstance();
		calendar2.setTime(new java.util.Date());
		// size above 0 keeps the rows visible under the list's refresh header (111); size 0 shows
		// the full loading view (120); a negative size, as from pull-to-refresh, sends neither.
		if (size > 0) {
			Message message2 = new Message();
			message2.what = 111;
			handler.sendMessage(message2);
		} else if (size == 0) {
			Message message2 = new Message();
			message2.what = 120;
			handler.sendMessage(message2);
		}
		if (HttpUtil.isNetWork(getApplicationContext())) {
			// Fetches the unfinished tasks for tab i; the two zero arguments are passed unchanged.
			List<Task> tasks1 = HttpUtil.getNoFinishTeam(
					TaskReceivedProcessingActivity.this, 0, 0,i);
			if (tasks1 != null) {
				for (int j = 0; j < tasks1.size(); j++) {
					// ActorsNumber and AttachmentNumber are set from the downloaded lists before
					// the task rows are written below, so the stored tasks carry these counts.
					if (tasks1.get(j).Actors != null) {
						tasks1.get(j).ActorsNumber = tasks1.get(j).Actors
								.size();
						for (int m = 0; m < tasks1.get(j).Actors.size(); m++) {
							try {
								// Each actor gets its task's TaskId before lookup, and the pair
								// (TaskId, ActorId) then decides between create and update.
								tasks1.get(j).Actors.get(m).TaskId = tasks1
										.get(j).TaskId;
								// 判断本地数据库有没有这条数据
								if (DataHelper
										.get(getApplicationContext())
										.getActorDao()
										.queryBuilder()
										.where()
										.eq("TaskId",
												tasks1.get(j).Actors
														.get(m).TaskId)
										.and()
										.eq("ActorId",
												tasks1.get(j).Actors
														.get(m).ActorId)
										.queryForFirst() == null) {
									// 没有这条数据
									DataHelper
											.get(getApplicationContext())
											.getActorDao()
											.create(tasks1
													.get(j).Actors.get(m));
								} else {
									// 有这条数据
									DataHelper
											.get(getApplicationContext())
											.getActorDao()
											.update(tasks1
													.get(j).Actors.get(m));
								}
							} catch (SQLException e) {
								e.printStackTrace();
							}
						}
					}
					if (tasks1.get(j).Attachments != null) {
						tasks1.get(j).AttachmentNumber = tasks1.get(j).Attachments
								.size();
						for (int m = 0; m < tasks1.get(j).Attachments.size(); m++) {
							try {
								// Attachments are matched on AdditionId alone.
								if (DataHelper
										.get(getApplicationContext())
										.getAttachmentDao()
										.queryBuilder()
										.where()
										.eq("AdditionId",
												tasks1.get(j).Attachments
														.get(m).AdditionId)
										.queryForFirst() == null) {
									// 没有这条数据
									DataHelper
											.get(getApplicationContext())
											.getAttachmentDao()
											.create(tasks1
													.get(j).Attachments
													.get(m));
								} else {
									// 有这条数据
									DataHelper
											.get(getApplicationContext())
											.getAttachmentDao()
											.update(tasks1
													.get(j).Attachments
													.get(m));
								}
							} catch (SQLException e) {
								e.printStackTrace();
							}
						}
					}
				}
				// The same three steps for every tab: delete every local task in the tab's range,
				// upsert each server task by RowId, then requery the range sorted by StatusTime. A
				// task the server no longer returns for this tab drops out of it locally.
				try {
					List<Task> tasks2 = null;
					if (i==-1) {
						calendar.set(java.util.Calendar.HOUR_OF_DAY, 0); 
						calendar.set(java.util.Calendar.MINUTE, 0); 
						calendar.set(java.util.Calendar.SECOND, 0); 
						calendar.set(java.util.Calendar.MILLISECOND, 0); 
						tasks2 = DataHelper
								.get(getApplicationContext())
								.getTaskDao()
								.queryBuilder()
								.where()
								.lt("EndTime", calendar.getTime())
								.query();
						// Deleting first means a RowId match in the loop below can only be a task
						// stored outside this range, for example one whose EndTime moved; it is
						// updated in place.
						if (tasks2 != null) {
							DataHelper
									.get(TaskReceivedProcessingActivity.this)
									.getTaskDao()
									.delete(tasks2);
						}
						for (int v = 0; v < tasks1.size(); v++) {
							if (DataHelper
									.get(getApplicationContext())
									.getTaskDao()
									.queryBuilder()
									.where()
									.eq("RowId", tasks1.get(v).RowId)
									.queryForFirst() != null) {
								DataHelper
										.get(TaskReceivedProcessingActivity.this)
										.getTaskDao().update(tasks1.get(v));
							} else {
								DataHelper
										.get(TaskReceivedProcessingActivity.this)
										.getTaskDao().create(tasks1.get(v));
							}
						}
						// Requeried instead of posting tasks1, so the list keeps the database's
						// ordering and only rows that fall inside the range.
						newTask = DataHelper
								.get(getApplicationContext())
								.getTaskDao()
								.queryBuilder()
								.orderBy("StatusTime", false)
								.where()
								.lt("EndTime", calendar.getTime())
								.query();
					}else {
						// Today differs from the other tabs: a row found by RowId is deleted and
						// created again rather than updated.
						if (i == 0) {
							calendar.add(java.util.Calendar.DATE, 1); 
							calendar.set(java.util.Calendar.HOUR_OF_DAY, 0); 
							calendar.set(java.util.Calendar.MINUTE, 0); 
							calendar.set(java.util.Calendar.SECOND, 0); 
							calendar.set(java.util.Calendar.MILLISECOND, 0); 
							
							calendar2.set(java.util.Calendar.HOUR_OF_DAY, 0); 
							calendar2.set(java.util.Calendar.MINUTE, 0); 
							calendar2.set(java.util.Calendar.SECOND, 0); 
							calendar2.set(java.util.Calendar.MILLISECOND, 0); 
							tasks2 = DataHelper
									.get(getApplicationContext())
									.getTaskDao()
									.queryBuilder()
									.where()
									.gt("EndTime", calendar2.getTime())
									.and()
									.lt("EndTime", calendar.getTime())
									.query();
							if (tasks2 != null) {
								DataHelper
										.get(TaskReceivedProcessingActivity.this)
										.getTaskDao()
										.delete(tasks2);
							}
							for (int v = 0; v < tasks1.size(); v++) {
								Task task = DataHelper
										.get(getApplicationContext())
										.getTaskDao()
										.queryBuilder()
										.where()
										.eq("RowId", tasks1.get(v).RowId)
										.queryForFirst();
								if (task != null) {
									DataHelper
											.get(TaskReceivedProcessingActivity.this)
											.getTaskDao().delete(task);
									DataHelper
											.get(TaskReceivedProcessingActivity.this)
											.getTaskDao().create(tasks1.get(v));
								} else {
									DataHelper
											.get(TaskReceivedProcessingActivity.this)
											.getTaskDao().create(tasks1.get(v));
								}
							}
							newTask = DataHelper
									.get(getApplicationContext())
									.getTaskDao()
									.queryBuilder()
									.orderBy("StatusTime", false)
									.where()
									.gt("EndTime", calendar2.getTime())
									.and()
									.lt("EndTime", calendar.getTime())
									.query();
						}else if (i==1) {
							calendar.add(java.util.Calendar.DATE, 1); 
							calendar.set(java.util.Calendar.HOUR_OF_DAY, 0); 
							calendar.set(java.util.Calendar.MINUTE, 0); 
							calendar.set(java.util.Calendar.SECOND, 0); 
							calendar.set(java.util.Calendar.MILLISECOND, 0); 
							
							calendar2.add(java.util.Calendar.DATE, 2); 
							calendar2.set(java.util.Calendar.HOUR_OF_DAY, 0); 
							calendar2.set(java.util.Calendar.MINUTE, 0); 
							calendar2.set(java.util.Calendar.SECOND, 0); 
							calendar2.set(java.util.Calendar.MILLISECOND, 0); 
							tasks2 = DataHelper
									.get(getApplicationContext())
									.getTaskDao()
									.queryBuilder()
									.where()
									.gt("EndTime", calendar.getTime())
									.and()
									.lt("EndTime", calendar2.getTime())
									.query();
							if (tasks2 != null) {
								DataHelper
										.get(TaskReceivedProcessingActivity.this)
										.getTaskDao()
										.delete(tasks2);
							}
							for (int v = 0; v < tasks1.size(); v++) {
								if (DataHelper
										.get(getApplicationContext())
										.getTaskDao()
										.queryBuilder()
										.where()
										.eq("RowId", tasks1.get(v).RowId)
										.queryForFirst() != null) {
									DataHelper
											.get(TaskReceivedProcessingActivity.this)
											.getTaskDao().update(tasks1.get(v));
								} else {
									DataHelper
											.get(TaskReceivedProcessingActivity.this)
											.getTaskDao().create(tasks1.get(v));
								}
							}
							newTask = DataHelper
									.get(getApplicationContext())
									.getTaskDao()
									.queryBuilder()
									.orderBy("StatusTime", false)
									.where()
									.gt("EndTime", calendar.getTime())
									.and()
									.lt("EndTime", calendar2.getTime())
									.query();
						}else if (i==2) {
							calendar.add(java.util.Calendar.DATE, 2); 
							calendar.set(java.util.Calendar.HOUR_OF_DAY, 0); 
							calendar.set(java.util.Calendar.MINUTE, 0); 
							calendar.set(java.util.Calendar.SECOND, 0); 
							calendar.set(java.util.Calendar.MILLISECOND, 0); 
							
							calendar2.add(java.util.Calendar.DATE, 3); 
							calendar2.set(java.util.Calendar.HOUR_OF_DAY, 0); 
							calendar2.set(java.util.Calendar.MINUTE, 0); 
							calendar2.set(java.util.Calendar.SECOND, 0); 
							calendar2.set(java.util.Calendar.MILLISECOND, 0); 
							tasks2 = DataHelper
									.get(getApplicationContext())
									.getTaskDao()
									.queryBuilder()
									.where()
									.gt("EndTime", calendar.getTime())
									.and()
									.lt("EndTime", calendar2.getTime())
									.query();
							if (tasks2 != null) {
								DataHelper
										.get(TaskReceivedProcessingActivity.this)
										.getTaskDao()
										.delete(tasks2);
							}
							for (int v = 0; v < tasks1.size(); v++) {
								if (DataHelper
										.get(getApplicationContext())
										.getTaskDao()
										.queryBuilder()
										.where()
										.eq("RowId", tasks1.get(v).RowId)
										.queryForFirst() != null) {
									DataHelper
											.get(TaskReceivedProcessingActivity.this)
											.getTaskDao().update(tasks1.get(v));
								} else {
									DataHelper
											.get(TaskReceivedProcessingActivity.this)
											.getTaskDao().create(tasks1.get(v));
								}
							}
							newTask = DataHelper
									.get(getApplicationContext())
									.getTaskDao()
									.queryBuilder()
									.orderBy("StatusTime", false)
									.where()
									.gt("EndTime", calendar.getTime())
									.and()
									.lt("EndTime", calendar2.getTime())
									.query();
						}else if (i==3) {
							calendar.add(java.util.Calendar.DATE, 3); 
							calendar.set(java.util.Calendar.HOUR_OF_DAY, 0); 
							calendar.set(java.util.Calendar.MINUTE, 0); 
							calendar.set(java.util.Calendar.SECOND, 0); 
							calendar.set(java.util.Calendar.MILLISECOND, 0); 
							
							calendar2.add(java.util.Calendar.DATE, 4); 
							calendar2.set(java.util.Calendar.HOUR_OF_DAY, 0); 
							calendar2.set(java.util.Calendar.MINUTE, 0); 
							calendar2.set(java.util.Calendar.SECOND, 0); 
							calendar2.set(java.util.Calendar.MILLISECOND, 0); 
							tasks2 = DataHelper
									.get(getApplicationContext())
									.getTaskDao()
									.queryBuilder()
									.where()
									.gt("EndTime", calendar.getTime())
									.and()
									.lt("EndTime", calendar2.getTime())
									.query();
							if (tasks2 != null) {
								DataHelper
										.get(TaskReceivedProcessingActivity.this)
										.getTaskDao()
										.delete(tasks2);
							}
							for (int v = 0; v < tasks1.size(); v++) {
								if (DataHelper
										.get(getApplicationContext())
										.getTaskDao()
										.queryBuilder()
										.where()
										.eq("RowId", tasks1.get(v).RowId)
										.queryForFirst() != null) {
									DataHelper
											.get(TaskReceivedProcessingActivity.this)
											.getTaskDao().update(tasks1.get(v));
								} else {
									DataHelper
											.get(TaskReceivedProcessingActivity.this)
											.getTaskDao().create(tasks1.get(v));
								}
							}
							newTask = DataHelper
									.get(getApplicationContext())
									.getTaskDao()
									.queryBuilder()
									.orderBy("StatusTime", false)
									.where()
									.gt("EndTime", calendar.getTime())
									.and()
									.lt("EndTime", calendar2.getTime())
									.query();
						}else if (i==4) {
							calendar.add(java.util.Calendar.DATE, 4); 
							calendar.set(java.util.Calendar.HOUR_OF_DAY, 0); 
							calendar.set(java.util.Calendar.MINUTE, 0); 
							calendar.set(java.util.Calendar.SECOND, 0); 
							calendar.set(java.util.Calendar.MILLISECOND, 0); 
							
							calendar2.add(java.util.Calendar.DATE, 5); 
							calendar2.set(java.util.Calendar.HOUR_OF_DAY, 0); 
							calendar2.set(java.util.Calendar.MINUTE, 0); 
							calendar2.set(java.util.Calendar.SECOND, 0); 
							calendar2.set(java.util.Calendar.MILLISECOND, 0); 
							tasks2 = DataHelper
									.get(getApplicationContext())
									.getTaskDao()
									.queryBuilder()
									.where()
									.gt("EndTime", calendar.getTime())
									.and()
									.lt("EndTime", calendar2.getTime())
									.query();
							if (tasks2 != null) {
								DataHelper
										.get(TaskReceivedProcessingActivity.this)
										.getTaskDao()
										.delete(tasks2);
							}
							for (int v = 0; v < tasks1.size(); v++) {
								if (DataHelper
										.get(getApplicationContext())
										.getTaskDao()
										.queryBuilder()
										.where()
										.eq("RowId", tasks1.get(v).RowId)
										.queryForFirst() != null) {
									DataHelper
											.get(TaskReceivedProcessingActivity.this)
											.getTaskDao().update(tasks1.get(v));
								} else {
									DataHelper
											.get(TaskReceivedProcessingActivity.this)
											.getTaskDao().create(tasks1.get(v));
								}
							}
							newTask = DataHelper
									.get(getApplicationContext())
									.getTaskDao()
									.queryBuilder()
									.orderBy("StatusTime", false)
									.where()
									.gt("EndTime", calendar.getTime())
									.and()
									.lt("EndTime", calendar2.getTime())
									.query();
						}else if (i==5) {
							// Last tab: the same open range as in loadTasks, including tasks with
							// no EndTime.
							calendar.add(java.util.Calendar.DATE, 5); 
							calendar.set(java.util.Calendar.HOUR_OF_DAY, 0); 
							calendar.set(java.util.Calendar.MINUTE, 0); 
							calendar.set(java.util.Calendar.SECOND, 0); 
							calendar.set(java.util.Calendar.MILLISECOND, 0); 
							tasks2 = DataHelper
									.get(getApplicationContext())
									.getTaskDao()
									.queryBuilder()
									.where()
									.gt("EndTime", calendar.getTime())
									.or()
									.isNull("EndTime")
									.query();
							if (tasks2 != null) {
								DataHelper
										.get(TaskReceivedProcessingActivity.this)
										.getTaskDao()
										.delete(tasks2);
							}
							for (int v = 0; v < tasks1.size(); v++) {
								if (DataHelper
										.get(getApplicationContext())
										.getTaskDao()
										.queryBuilder()
										.where()
										.eq("RowId", tasks1.get(v).RowId)
										.queryForFirst() != null) {
									DataHelper
											.get(TaskReceivedProcessingActivity.this)
											.getTaskDao().update(tasks1.get(v));
								} else {
									DataHelper
											.get(TaskReceivedProcessingActivity.this)
											.getTaskDao().create(tasks1.get(v));
								}
							}
							newTask = DataHelper
									.get(getApplicationContext())
									.getTaskDao()
									.queryBuilder()
									.orderBy("StatusTime", false)
									.where()
									.gt("EndTime", calendar.getTime())
									.or()
									.isNull("EndTime")
									.query();
						}
					}
				} catch (SQLException e) {
					e.printStackTrace();
				}
				// arg1 carries the tab, so the handler drops the result if the user has switched
				// tabs during the download.
				Message message = new Message();
				message.what = 110;
				message.arg1 = i;
				message.obj = newTask;
				handler.sendMessage(message);
			} else {
				// Server returned null; sends 112 so the indicators stop.
				Message message = new Message();
				message.what = 112;
				handler.sendMessage(message);
			}
		} else {
			// No network: the local rows stay and only the indicators stop.
			Message message = new Message();
			message.what = 112;
			handler.sendMessage(message);
		}
	}

	class RefreshTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			return null;
		}

		@Override
		protected void onPostExecute(Void d) {

		}
	}

	private void Listui() {
	}

	/**
	 * Reached from the adapter through setTaskDelete; shows a two-button prompt built from string
	 * resources.
	 */
	private void delete(int position) {
		AlertDialog.Builder builder = new AlertDialog.Builder(
				TaskReceivedProcessingActivity.this)
				.setTitle(
						getResources().getString(
								R.string.taskreceived_Prompt))
				.setMessage(
						getResources().getString(
								R.string.taskreceived_deletetask));
		builder.setPositiveButton(getResources().getString(
				R.string.String_ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

					}
				});
		builder.setNegativeButton(getResources().getString(
				R.string.String_Cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		builder.create().show();
	}

	/**
	 * Reached through setTaskAgain; builds the same kind of prompt with the process-task text.
	 */
	private void Again(int position) {
		AlertDialog.Builder builder = new AlertDialog.Builder(
				TaskReceivedProcessingActivity.this)
				.setTitle(
						getResources().getString(
								R.string.taskreceived_Prompt))
				.setMessage(
						getResources().getString(
								R.string.taskreceived_processtask));
		builder.setPositiveButton(getResources().getString(
				R.string.String_ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				});
		builder.setNegativeButton(getResources().getString(
				R.string.String_Cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		builder.create().show();
	}

	/**
	 * Reached through setTaskOk; shows a prompt with the task-complete text.
	 */
	private void open(int position) {
		String s = getResources().getString(
				R.string.taskreceived_processtaskok);
		AlertDialog.Builder builder = new AlertDialog.Builder(
				TaskReceivedProcessingActivity.this)
				.setTitle(
						getResources().getString(
								R.string.taskreceived_Prompt))
				.setMessage(s);
		builder.setPositiveButton(getResources().getString(
				R.string.String_ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

					}
				});
		builder.setNegativeButton(getResources().getString(
				R.string.String_Cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		builder.create().show();
	}

	/**
	 * Converts dp to pixels using the display density; at density 2.0, 16 dp gives 32 px, and the
	 * cast truncates any fraction.
	 */
	private int dp2px(int dp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				getResources().getDisplayMetrics());
	}

	// 测量屏幕尺寸
	public void getScreenHW(Context context) {
		// Reads the default display's metrics and only logs the width and height.
		WindowManager manager = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics dm = new DisplayMetrics();
		manager.getDefaultDisplay().getMetrics(dm);
		int width2 = dm.widthPixels;
		int height2 = dm.heightPixels;
		Log.i("width2", String.valueOf(width2));
		Log.i("height2", String.valueOf(height2));
	}

	/**
	 * Returns the whole PackageInfo; onCreate reads versionCode from it.
	 */
	public PackageInfo getVersionName() throws Exception {
		// 获取packagemanager的实例
		PackageManager packageManager = getPackageManager();
		PackageInfo packInfo = packageManager.getPackageInfo(getPackageName(),
				0);
		String version = packInfo.versionName;
		return packInfo;
	}

	/**
	 * Running total of bytes written, updated on the download thread and read by message 4 on the
	 * main thread.
	 */
	private int DownedFileLength = 0;

	/**
	 * Shows the progress dialog, then downloads url on a new thread into external storage under
	 * name. It reports the total size (message 2) and each chunk (message 4), and finally hands
	 * the file to down() for installing. Errors are only printed.
	 */
	public void downFile(final Context context, final String url,
			final String name) {
		progressDialog.show();
		new Thread() {
			public void run() {
				HttpClient client = new DefaultHttpClient();
				HttpGet get = new HttpGet(url);
				HttpResponse response;
				try {
					response = client.execute(get);
					HttpEntity entity = response.getEntity();
					// getContentLength is -1 when the server sends no length; message 2 reads this
					// field.
					length = entity.getContentLength();
					Message message = new Message();
					message.what = 2;
					handler.sendMessage(message);
					InputStream is = entity.getContent();
					FileOutputStream fileOutputStream = null;
					if (is != null) {
						// resolveDownloadFile rejects names that would resolve outside external
						// storage, which ends the download with an IOException.
						File file = resolveDownloadFile(name);
						fileOutputStream = new FileOutputStream(file);
						byte[] buf = new byte[1024];
						int ch = -1;
						while ((ch = is.read(buf)) != -1) {
							fileOutputStream.write(buf, 0, ch);
							// One message per read, so a 1 MB file sends about 1024 updates.
							DownedFileLength += ch;
							Message message2 = new Message();
							message2.what = 4;
							handler.sendMessage(message2);
						}
					}
					fileOutputStream.flush();
					if (fileOutputStream != null) {
						fileOutputStream.close();
					}
					// Called on the download thread; down() moves the rest onto the application
					// handler.
					down(context, name);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * Keeps name inside external storage by comparing canonical paths. With a base of /storage/x,
	 * "app.apk" resolves to /storage/x/app.apk and is returned, while "../app.apk" resolves to
	 * /storage/app.apk and throws. Adding the separator stops a sibling such as /storage/x2 from
	 * passing the prefix test.
	 */
	private static File resolveDownloadFile(String name) throws IOException {
		File base = Environment.getExternalStorageDirectory();
		File file = new File(base, name);
		String basePath = base.getCanonicalPath();
		if (!basePath.endsWith(File.separator)) {
			basePath = basePath + File.separator;
		}
		if (!file.getCanonicalPath().startsWith(basePath)) {
			throw new IOException("Invalid file name: " + name);
		}
		return file;
	}

	/**
	 * Posts to the application-wide handler, so the dialog is cancelled and the install intent
	 * sent there rather than on the download thread.
	 */
	void down(final Context context, final String name) {
		TaskPlusApplication.handler.post(new Runnable() {
			public void run() {
				progressDialog.cancel();
				update(context, name);
			}
		});
	}

	/**
	 * Rebuilds the path from the same base and name that resolveDownloadFile used, and opens it
	 * with the APK MIME type so the package installer handles it.
	 */
	void update(Context context, String name) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(Environment
				.getExternalStorageDirectory(), name)),
				"application/vnd.android.package-archive");
		context.startActivity(intent);
	}

	void getOkTasks() {
	}
	/**
	 * Puts the next instance back on today; dayFetchModes is not reset, so tabs already fetched in
	 * this process keep mode 1.
	 */
	@Override
	protected void onDestroy() {
		isDay = 0;
		super.onDestroy();
	}

	/**
	 * The three adapter callbacks pass the row position to the matching prompt.
	 */
	@Override
	public void setTaskAgain(int position) {
		Again(position);
	}

	@Override
	public void setTaskDelete(int position) {
		delete(position);
	}

	@Override
	public void setTaskOk(int position) {
		open(position);
	}

	/**
	 * Footer refresh on the empty-state view runs getOkTasks after 500 ms on the main thread.
	 */
	@Override
	public void onFooterRefresh(ProcessRefreshView view) {
		taskLL.postDelayed(new Runnable() {
			public void run() {
				getOkTasks();
			}
		}, 500);
	}

	/**
	 * Returns true only when the list is scrolled to its very top, meaning its first child's top
	 * is at or below the list's edge; the sticky layout then takes the gesture. An empty list has
	 * no child 0 and returns false.
	 */
	@Override
	public boolean giveUpTouchEvent(MotionEvent event) {
		if (listView.getFirstVisiblePosition() == 0) {
			View view = listView.getChildAt(0);
			if (view != null && view.getTop() >= 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Installed version code, set in onCreate; 0 if the lookup failed.
	 */
	int versionCode;
	boolean isNotification = true;
	int isAllTask=0;
	Task task = new Task();
	TaskReceivedAdapter adapter;
	HttpUtil.AboutTaskPlus about;
	/**
	 * Written by the download thread, read by message 2.
	 */
	long length;
	// 定位
	private LocationClient mLocationClient = null;
	/**
	 * Filled by the first location fix; until then message 12 sends zeros.
	 */
	double latitude = 0, longitude = 0;// 经纬度
	/**
	 * Counts last read from the database; the tab clicks repaint from it without fetching.
	 */
	TaskNumber number;

	/**
	 * Tab selection. Each case stops the pull refresh, sets isDay, starts loadTasks with that
	 * tab's fetch mode, turns every label dark gray, turns the chosen one blue, then repaints the
	 * other counts gray or black and shows only the chosen marker. The chosen count is written
	 * without a color check so it stays blue.
	 */
	@Override
	public void onClick(View arg0) {
		switch (arg0.getId()) {
		case R.id.processing_time1:
			listView.stopRefresh();
			// loadTasks runs asynchronously, so the repainting below finishes before message 11
			// arrives.
			isDay = -1;
			loadTasks(-1,dayFetchModes[0]);
			timeNumber1.setTextColor(getResources().getColor(R.color.blue));
			timetext1.setTextColor(getResources().getColor(R.color.blue));
			timeNumber2.setTextColor(getResources().getColor(R.color.darkgray));
			timetext2.setTextColor(getResources().getColor(R.color.darkgray));
			timeNumber3.setTextColor(getResources().getColor(R.color.darkgray));
			timetext3.setTextColor(getResources().getColor(R.color.darkgray));
			timeNumber4.setTextColor(getResources().getColor(R.color.darkgray));
			timetext4.setTextColor(getResources().getColor(R.color.darkgray));
			timeNumber5.setTextColor(getResources().getColor(R.color.darkgray));
			timetext5.setTextColor(getResources().getColor(R.color.darkgray));
			timeNumber6.setTextColor(getResources().getColor(R.color.darkgray));
			timetext6.setTextColor(getResources().getColor(R.color.darkgray));
			timeNumber7.setTextColor(getResources().getColor(R.color.darkgray));
			timetext7.setTextColor(getResources().getColor(R.color.darkgray));
			
			// Counts come from number as last stored, so they can lag the server until the next
			// message 13.
			timeNumber1.setText(number.DayPast + "");
			timeNumber2.setText(number.DayToday + "");
			if (number.DayToday == 0) {
				timeNumber2.setTextColor(getResources().getColor(R.color.textgray));
			}else {
				timeNumber2.setTextColor(getResources().getColor(R.color.black));
			}
			timeNumber3.setText(number.DayTomorrow + "");
			if (number.DayTomorrow == 0) {
				timeNumber3.setTextColor(getResources().getColor(R.color.textgray));
			}else {
				timeNumber3.setTextColor(getResources().getColor(R.color.black));
			}
			timeNumber4.setText(number.DayNext1 + "");
			if (number.DayNext1 == 0) {
				timeNumber4.setTextColor(getResources().getColor(R.color.textgray));
			}else {
				timeNumber4.setTextColor(getResources().getColor(R.color.black));
			}
			timeNumber5.setText(number.DayNext2 + "");
			if (number.DayNext2 == 0) {
				timeNumber5.setTextColor(getResources().getColor(R.color.textgray));
			}else {
				timeNumber5.setTextColor(getResources().getColor(R.color.black));
			}
			timeNumber6.setText(number.DayNext3 + "");
			if (number.DayNext3 == 0) {
				timeNumber6.setTextColor(getResources().getColor(R.color.textgray));
			}else {
				timeNumber6.setTextColor(getResources().getColor(R.color.black));
			}
			timeNumber7.setText(number.DayFuture + "");
			if (number.DayFuture == 0) {
				timeNumber7.setTextColor(getResources().getColor(R.color.textgray));
			}else {
				timeNumber7.setTextColor(getResources().getColor(R.color.black));
			}
			
			
			time1Image.setVisibility(View.VISIBLE);
			time2Image.setVisibility(View.INVISIBLE);
			time3Image.setVisibility(View.INVISIBLE);
			time4Image.setVisibility(View.INVISIBLE);
			time5Image.setVisibility(View.INVISIBLE);
			time6Image.setVisibility(View.INVISIBLE);
			time7Image.setVisibility(View.INVISIBLE);
			break;
		// Today: isDay 0 and dayFetchModes[1].
		case R.id.processing_time2:
			listView.stopRefresh();
			isDay = 0;
			loadTasks(0,dayFetchModes[1]);
			timeNumber1.setTextColor(getResources().getColor(R.color.darkgray));
			timetext1.setTextColor(getResources().getColor(R.color.darkgray));
			timeNumber2.setTextColor(getResources().getColor(R.color.blue));
			timetext2.setTextColor(getResources().getColor(R.color.blue));
			timeNumber3.setTextColor(getResources().getColor(R.color.darkgray));
			timetext3.setTextColor(getResources().getColor(R.color.darkgray));
			timeNumber4.setTextColor(getResources().getColor(R.color.darkgray));
			timetext4.setTextColor(getResources().getColor(R.color.darkgray));
			timeNumber5.setTextColor(getResources().getColor(R.color.darkgray));
			timetext5.setTextColor(getResources().getColor(R.color.darkgray));
			timeNumber6.setTextColor(getResources().getColor(R.color.darkgray));
			timetext6.setTextColor(getResources().getColor(R.color.darkgray));
			timeNumber7.setTextColor(getResources().getColor(R.color.darkgray));
			timetext7.setTextColor(getResources().getColor(R.color.darkgray));
			
			timeNumber1.setText(number.DayPast + "");
			if (number.DayPast ==0) {
				timeNumber1.setTextColor(getResources().getColor(R.color.textgray));
			}else {
				timeNumber1.setTextColor(getResources().getColor(R.color.black));
			}
			// The selected count's text is set without the gray or black check, so the blue set
			// above is kept.
			timeNumber2.setText(number.DayToday+"");
			timeNumber3.setText(number.DayTomorrow + "");
			if (number.DayTomorrow==0) {
				timeNumber3.setTextColor(getResources().getColor(R.color.textgray));
			}else {
				timeNumber3.setTextColor(getResources().getColor(R.color.black));
			}
			timeNumber4.setText(number.DayNext1 + "");
			if (number.DayNext1==0) {
				timeNumber4.setTextColor(getResources().getColor(R.color.textgray));
			}else {
				timeNumber4.setTextColor(getResources().getColor(R.color.black));
			}
			timeNumber5.setText(number.DayNext2 + "");
			if (number.DayNext2==0) {
				timeNumber5.setTextColor(getResources().getColor(R.color.textgray));
			}else {
				timeNumber5.setTextColor(getResources().getColor(R.color.black));
			}
			timeNumber6.setText(number.DayNext3 + "");
			if (number.DayNext3==0) {
				timeNumber6.setTextColor(getResources().getColor(R.color.textgray));
			}else {
				timeNumber6.setTextColor(getResources().getColor(R.color.black));
			}
			timeNumber7.setText(number.DayFuture + "");
			if (number.DayFuture==0) {
				timeNumber7.setTextColor(getResources().getColor(R.color.textgray));
			}else {
				timeNumber7.setTextColor(getResources().getColor(R.color.black));
			}
			
			time1Image.setVisibility(View.INVISIBLE);
			time2Image.setVisibility(View.VISIBLE);
			time3Image.setVisibility(View.INVISIBLE);
			time4Image.setVisibility(View.INVISIBLE);
			time5Image.setVisibility(View.INVISIBLE);
			time6Image.setVisibility(View.INVISIBLE);
			time7Image.setVisibility(View.INVISIBLE);
			break;
		// Tomorrow: isDay 1 and dayFetchModes[2].
		case R.id.processing_time3:
			listView.stopRefresh();
			isDay = 1;
			loadTasks(1,dayFetchModes[2]);
			timeNumber1.setTextColor(getResources().getColor(R.color.darkgray));
			timetext1.setTextColor(getResources().getColor(R.color.darkgray));
			timeNumber2.setTextColor(getResources().getColor(R.color.darkgray));
			timetext2.setTextColor(getResources().getColor(R.color.darkgray));
			timeNumber3.setTextColor(getResources().getColor(R.color.blue));
			timetext3.setTextColor(getResources().getColor(R.color.blue));
			timeNumber4.setTextColor(getResources().getColor(R.color.darkgray));
			timetext4.setTextColor(getResources().getColor(R.color.darkgray));
			timeNumber5.setTextColor(getResources().getColor(R.color.darkgray));
			timetext5.setTextColor(getResources().getColor(R.color.darkgray));
			timeNumber6.setTextColor(getResources().getColor(R.color.darkgray));
			timetext6.setTextColor(getResources().getColor(R.color.darkgray));
			timeNumber7.setTextColor(getResources().getColor(R.color.darkgray));
			timetext7.setTextColor(getResources().getColor(R.color.darkgray));
			
			timeNumber1.setText(number.DayPast+"");
			if (number.DayPast==0) {
				timeNumber1.setTextColor(getResources().getColor(R.color.textgray));
			}else {
				timeNumber1.setTextColor(getResources().getColor(R.color.black));
			}
			timeNumber2.setText(number.DayToday + "");
			if (number.DayToday==0) {
				timeNumber2.setTextColor(getResources().getColor(R.color.textgray));
			}else {
				timeNumber2.setTextColor(getResources().getColor(R.color.black));
			}
			timeNumber3.setText(number.DayTomorrow + "");
			timeNumber4.setText(number.DayNext1+"" );
			if (number.DayNext1==0) {
				timeNumber4.setTextColor(getResources().getColor(R.color.textgray));
			}else {
				timeNumber4.setTextColor(getResources().getColor(R.color.black));
			}
			
			timeNumber5.setText(number.DayNext2+"");
			if (number.DayNext2==0) {
				timeNumber5.setTextColor(getResources().getColor(R.color.textgray));
			}else {
				timeNumber5.setTextColor(getResources().getColor(R.color.black));
			}
			timeNumber6.setText(number.DayNext3+"");
			if (number.DayNext3==0) {
				timeNumber6.setTextColor(getResources().getColor(R.color.textgray));
			}else {
				timeNumber6.setTextColor(getResources().getColor(R.color.black));
			}
			timeNumber7.setText(number.DayFuture+"");
			if (number.DayFuture==0) {
				timeNumber7.setTextColor(getResources().getColor(R.color.textgray));
			}else {
				timeNumber7.setTextColor(getResources().getColor(R.color.black));
			}
			
			time1Image.setVisibility(View.INVISIBLE);
			time2Image.setVisibility(View.INVISIBLE);
			time3Image.setVisibility(View.VISIBLE);
			time4Image.setVisibility(View.INVISIBLE);
			time5Image.setVisibility(View.INVISIBLE);
			time6Image.setVisibility(View.INVISIBLE);
			time7Image.setVisibility(View.INVISIBLE);
			break;
		// isDay 2 and dayFetchModes[3]; its caption is a date, set when counts are painted.
		case R.id.processing_time4:
			listView.stopRefresh();
			isDay = 2;
			loadTasks(2,dayFetchModes[3]);
			timeNumber1.setTextColor(getResources().getColor(R.color.darkgray));
			timetext1.setTextColor(getResources().getColor(R.color.darkgray));
			timeNumber2.setTextColor(getResources().getColor(R.color.darkgray));
			timetext2.setTextColor(getResources().getColor(R.color.darkgray));
			timeNumber3.setTextColor(getResources().getColor(R.color.darkgray));
			timetext3.setTextColor(getResources().getColor(R.color.darkgray));
			timeNumber4.setTextColor(getResources().getColor(R.color.blue));
			timetext4.setTextColor(getResources().getColor(R.color.blue));
			timeNumber5.setTextColor(getResources().getColor(R.color.darkgray));
			timetext5.setTextColor(getResources().getColor(R.color.darkgray));
			timeNumber6.setTextColor(getResources().getColor(R.color.darkgray));
			timetext6.setTextColor(getResources().getColor(R.color.darkgray));
			timeNumber7.setTextColor(getResources().getColor(R.color.darkgray));
			timetext7.setTextColor(getResources().getColor(R.color.darkgray));
			
			timeNumber1.setText(number.DayPast+"");
			if (number.DayPast==0) {
				timeNumber1.setTextColor(getResources().getColor(R.color.textgray));
			}else {
				timeNumber1.setTextColor(getResources().getColor(R.color.black));
			}
			timeNumber2.setText(number.DayToday + "");
			if (number.DayToday==0) {
				timeNumber2.setTextColor(getResources().getColor(R.color.textgray));
			}else {
				timeNumber2.setTextColor(getResources().getColor(R.color.black));
			}
			timeNumber3.setText(number.DayTomorrow + "");
			if (number.DayTomorrow==0) {
				timeNumber3.setTextColor(getResources().getColor(R.color.textgray));
			}else {
				timeNumber3.setTextColor(getResources().getColor(R.color.black));
			}
			timeNumber4.setText(number.DayNext1 + "");
			timeNumber5.setText(number.DayNext2+"");
			if (number.DayNext2==0) {
				timeNumber5.setTextColor(getResources().getColor(R.color.textgray));
			}else {
				timeNumber5.setTextColor(getResources().getColor(R.color.black));
			}
			timeNumber6.setText(number.DayNext3+"");
			if (number.DayNext3==0) {
				timeNumber6.setTextColor(getResources().getColor(R.color.textgray));
			}else {
				timeNumber6.setTextColor(getResources().getColor(R.color.black));
			}
			timeNumber7.setText(number.DayFuture+"");
			if (number.DayFuture==0) {
				timeNumber7.setTextColor(getResources().getColor(R.color.textgray));
			}else {
				timeNumber7.setTextColor(getResources().getColor(R.color.black));
			}
			
			time1Image.setVisibility(View.INVISIBLE);
			time2Image.setVisibility(View.INVISIBLE);
			time3Image.setVisibility(View.INVISIBLE);
			time4Image.setVisibility(View.VISIBLE);
			time5Image.setVisibility(View.INVISIBLE);
			time6Image.setVisibility(View.INVISIBLE);
			time7Image.setVisibility(View.INVISIBLE);
			break;
		// isDay 3 and dayFetchModes[4].
		case R.id.processing_time5:
			listView.stopRefresh();
			isDay = 3;
			loadTasks(3,dayFetchModes[4]);
			timeNumber1.setTextColor(getResources().getColor(R.color.darkgray));
			timetext1.setTextColor(getResources().getColor(R.color.darkgray));
			timeNumber2.setTextColor(getResources().getColor(R.color.darkgray));
			timetext2.setTextColor(getResources().getColor(R.color.darkgray));
			timeNumber3.setTextColor(getResources().getColor(R.color.darkgray));
			timetext3.setTextColor(getResources().getColor(R.color.darkgray));
			timeNumber4.setTextColor(getResources().getColor(R.color.darkgray));
			timetext4.setTextColor(getResources().getColor(R.color.darkgray));
			timeNumber5.setTextColor(getResources().getColor(R.color.blue));
			timetext5.setTextColor(getResources().getColor(R.color.blue));
			timeNumber6.setTextColor(getResources().getColor(R.color.darkgray));
			timetext6.setTextColor(getResources().getColor(R.color.darkgray));
			timeNumber7.setTextColor(getResources().getColor(R.color.darkgray));
			timetext7.setTextColor(getResources().getColor(R.color.darkgray));
			
			timeNumber1.setText(number.DayPast + "");
			if (number.DayPast==0) {
				timeNumber1.setTextColor(getResources().getColor(R.color.textgray));
			}else {
				timeNumber1.setTextColor(getResources().getColor(R.color.black));
			}
			timeNumber2.setText(number.DayToday + "");
			if (number.DayToday==0) {
				timeNumber2.setTextColor(getResources().getColor(R.color.textgray));
			}else {
				timeNumber2.setTextColor(getResources().getColor(R.color.black));
			}
			timeNumber3.setText(number.DayTomorrow + "");
			if (number.DayTomorrow==0) {
				timeNumber3.setTextColor(getResources().getColor(R.color.textgray));
			}else {
				timeNumber3.setTextColor(getResources().getColor(R.color.black));
			}
			timeNumber4.setText(number.DayNext1+"");
			if (number.DayNext1==0) {
				timeNumber4.setTextColor(getResources().getColor(R.color.textgray));
			}else {
				timeNumber4.setTextColor(getResources().getColor(R.color.black));
			}
			timeNumber5.setText(number.DayNext2+"");
			timeNumber6.setText(number.DayNext3+"");
			if (number.DayNext3==0) {
				timeNumber6.setTextColor(getResources().getColor(R.color.textgray));
			}else {
				timeNumber6.setTextColor(getResources().getColor(R.color.black));
			}
			timeNumber7.setText(number.DayFuture+"");
			if (number.DayFuture==0) {
				timeNumber7.setTextColor(getResources().getColor(R.color.textgray));
			}else {
				timeNumber7.setTextColor(getResources().getColor(R.color.black));
			}
			
			time1Image.setVisibility(View.INVISIBLE);
			time2Image.setVisibility(View.INVISIBLE);
			time3Image.setVisibility(View.INVISIBLE);
			time4Image.setVisibility(View.INVISIBLE);
			time5Image.setVisibility(View.VISIBLE);
			time6Image.setVisibility(View.INVISIBLE);
			time7Image.setVisibility(View.INVISIBLE);
			break;
		// isDay 4 and dayFetchModes[5].
		case R.id.processing_time6:
			listView.stopRefresh();
			isDay = 4;
			loadTasks(4,dayFetchModes[5]);
			timeNumber1.setTextColor(getResources().getColor(R.color.darkgray));
			timetext1.setTextColor(getResources().getColor(R.color.darkgray));
			timeNumber2.setTextColor(getResources().getColor(R.color.darkgray));
			timetext2.setTextColor(getResources().getColor(R.color.darkgray));
			timeNumber3.setTextColor(getResources().getColor(R.color.darkgray));
			timetext3.setTextColor(getResources().getColor(R.color.darkgray));
			timeNumber4.setTextColor(getResources().getColor(R.color.darkgray));
			timetext4.setTextColor(getResources().getColor(R.color.darkgray));
			timeNumber5.setTextColor(getResources().getColor(R.color.darkgray));
			timetext5.setTextColor(getResources().getColor(R.color.darkgray));
			timeNumber6.setTextColor(getResources().getColor(R.color.blue));
			timetext6.setTextColor(getResources().getColor(R.color.blue));
			timeNumber7.setTextColor(getResources().getColor(R.color.darkgray));
			timetext7.setTextColor(getResources().getColor(R.color.darkgray));
			
			timeNumber1.setText(number.DayPast + "");
			if (number.DayPast==0) {
				timeNumber1.setTextColor(getResources().getColor(R.color.textgray));
			}else {
				timeNumber1.setTextColor(getResources().getColor(R.color.black));
			}
			timeNumber2.setText(number.DayToday + "");
			if (number.DayToday==0) {
				timeNumber2.setTextColor(getResources().getColor(R.color.textgray));
			}else {
				timeNumber2.setTextColor(getResources().getColor(R.color.black));
			}
			timeNumber3.setText(number.DayTomorrow + "");
			if (number.DayTomorrow==0) {
				timeNumber3.setTextColor(getResources().getColor(R.color.textgray));
			}else {
				timeNumber3.setTextColor(getResources().getColor(R.color.black));
			}
			timeNumber4.setText(number.DayNext1 + "");
			if (number.DayNext1==0) {
				timeNumber4.setTextColor(getResources().getColor(R.color.textgray));
			}else {
				timeNumber4.setTextColor(getResources().getColor(R.color.black));
			}
			timeNumber5.setText(number.DayNext2 + "");
			if (number.DayNext2==0) {
				timeNumber5.setTextColor(getResources().getColor(R.color.textgray));
			}else {
				timeNumber5.setTextColor(getResources().getColor(R.color.black));
			}
			timeNumber6.setText(number.DayNext3 + "");
			timeNumber7.setText(number.DayFuture+"");
			if (number.DayFuture==0) {
				timeNumber7.setTextColor(getResources().getColor(R.color.textgray));
			}else {
				timeNumber7.setTextColor(getResources().getColor(R.color.black));
			}
			
			time1Image.setVisibility(View.INVISIBLE);
			time2Image.setVisibility(View.INVISIBLE);
			time3Image.setVisibility(View.INVISIBLE);
			time4Image.setVisibility(View.INVISIBLE);
			time5Image.setVisibility(View.INVISIBLE);
			time6Image.setVisibility(View.VISIBLE);
			time7Image.setVisibility(View.INVISIBLE);
			break;
		// Last tab: isDay 5 and dayFetchModes[6].
		case R.id.processing_time7:
			listView.stopRefresh();
			isDay = 5;
			loadTasks(5,dayFetchModes[6]);
			timeNumber1.setTextColor(getResources().getColor(R.color.darkgray));
			timetext1.setTextColor(getResources().getColor(R.color.darkgray));
			timeNumber2.setTextColor(getResources().getColor(R.color.darkgray));
			timetext2.setTextColor(getResources().getColor(R.color.darkgray));
			timeNumber3.setTextColor(getResources().getColor(R.color.darkgray));
			timetext3.setTextColor(getResources().getColor(R.color.darkgray));
			timeNumber4.setTextColor(getResources().getColor(R.color.darkgray));
			timetext4.setTextColor(getResources().getColor(R.color.darkgray));
			timeNumber5.setTextColor(getResources().getColor(R.color.darkgray));
			timetext5.setTextColor(getResources().getColor(R.color.darkgray));
			timeNumber6.setTextColor(getResources().getColor(R.color.darkgray));
			timetext6.setTextColor(getResources().getColor(R.color.darkgray));
			timeNumber7.setTextColor(getResources().getColor(R.color.blue));
			timetext7.setTextColor(getResources().getColor(R.color.blue));
			
			timeNumber1.setText(number.DayPast + "");
			if (number.DayPast==0) {
				timeNumber1.setTextColor(getResources().getColor(R.color.textgray));
			}else {
				timeNumber1.setTextColor(getResources().getColor(R.color.black));
			}
			timeNumber2.setText(number.DayToday+ "");
			if (number.DayToday==0) {
				timeNumber2.setTextColor(getResources().getColor(R.color.textgray));
			}else {
				timeNumber2.setTextColor(getResources().getColor(R.color.black));
			}
			timeNumber3.setText(number.DayTomorrow + "");
			if (number.DayTomorrow==0) {
				timeNumber3.setTextColor(getResources().getColor(R.color.textgray));
			}else {
				timeNumber3.setTextColor(getResources().getColor(R.color.black));
			}
			timeNumber4.setText(number.DayNext1 + "");
			if (number.DayNext1==0) {
				timeNumber4.setTextColor(getResources().getColor(R.color.textgray));
			}else {
				timeNumber4.setTextColor(getResources().getColor(R.color.black));
			}
			timeNumber5.setText(number.DayNext2 + "");
			if (number.DayNext2==0) {
				timeNumber5.setTextColor(getResources().getColor(R.color.textgray));
			}else {
				timeNumber5.setTextColor(getResources().getColor(R.color.black));
			}
			timeNumber6.setText(number.DayNext3 + "");
			if (number.DayNext3==0) {
				timeNumber6.setTextColor(getResources().getColor(R.color.textgray));
			}else {
				timeNumber6.setTextColor(getResources().getColor(R.color.black));
			}
			timeNumber7.setText(number.DayFuture+"");
			
			// Only the last tab's marker is visible.
			time1Image.setVisibility(View.INVISIBLE);
			time2Image.setVisibility(View.INVISIBLE);
			time3Image.setVisibility(View.INVISIBLE);
			time4Image.setVisibility(View.INVISIBLE);
			time5Image.setVisibility(View.INVISIBLE);
			time6Image.setVisibility(View.INVISIBLE);
			time7Image.setVisibility(View.VISIBLE);
			break;
		}
	}

}

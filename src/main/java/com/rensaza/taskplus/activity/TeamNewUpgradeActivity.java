/*
 * Lets the user choose how many extra tasks and how much extra storage to buy for one team, shows
 * the server's price for the current choice, and places an order that leads to a payment page.
 * onCreate reads the team row from the local database to show its current usage and limits. It
 * wires the four step buttons, each of which rewrites its edit box and calls queryPrice, and the
 * order button, which starts a worker thread that posts its result as message 2. Every network
 * call runs on a new thread and reports back through handler on the main thread. Price answers are
 * tagged with the amounts they were asked for, so late answers are dropped. showAlipay then swaps
 * this activity's layout for the payment page and checks the order state whenever the user taps
 * refresh.
 */
package com.rensaza.taskplus.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.rensaza.taskplus.DataHelper;
import com.rensaza.taskplus.R;
import com.rensaza.taskplus.model.Order;
import com.rensaza.taskplus.model.Team;
import com.rensaza.taskplus.util.HttpUtil;
import com.rensaza.taskplus.util.HttpUtil.CreateOrder;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * 团队升级（"isUpgrade" 为 "Upgrade"）或续费（"Renew"）。选择要增加的任务数和存储空间，价格由服务器
 * calcutlateprice 计算；下单后进入支付页。团队的上限和到期时间只在订单支付后由服务器改变。
 */
public class TeamNewUpgradeActivity extends Activity {

	/** 每点一次 + / - 增减的任务数和空间（M） */
	static final int TASK_STEP = 100;
	static final int SPACE_STEP = 100;

	/**
	 * Stays null when the row is missing or the query throws; the team info block in onCreate is
	 * then skipped and those labels keep their layout text.
	 */
	Team team;
	int teamId;
	/**
	 * Only the exact value "Renew" selects the renewal titles; any other value, null included,
	 * gets the upgrade titles.
	 */
	String isUpgrade;
	ProgressBar taskProgress, spaceProgress;
	TextView taskText2, spaceText2, feeText, teamNameText, maxMemberText, teamTimeText, upgradeText;
	EditText taskEdit, spaceEdit;
	ImageView taskJian, taskAdd, spaceJian, spaceAdd;
	LinearLayout upgradeLL;
	/**
	 * Prints the year in full and the month and day without zero padding.
	 */
	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/M/d", Locale.getDefault());

	/**
	 * 1：价格（obj 为 Double，-1 为失败；arg1、arg2 为查询的任务数和空间）；2：下订单的结果（obj 为 CreateOrder，可能为 null）。
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// 只显示当前所选数量的价格（先发出的查询可能后返回）
				if (msg.arg1 != number(taskEdit) || msg.arg2 != number(spaceEdit)) {
					break;
				}
				double price = (Double) msg.obj;
				// getPresentPrice's negative result is the failure marker described above; the
				// label then shows dashes instead of a number.
				if (price < 0) {
					feeText.setText("--");
				} else {
					feeText.setText(String.format(Locale.getDefault(), "%.2f", price));
				}
				break;
			case 2:
				// Re-enabled for every outcome because the order click disables the button so that
				// only one order request runs at a time.
				upgradeLL.setEnabled(true);
				CreateOrder order = (CreateOrder) msg.obj;
				if (order == null) {
					Toast.makeText(TeamNewUpgradeActivity.this, getResources().getString(R.string.String_network), Toast.LENGTH_SHORT).show();
				} else if (order.Code == 0 && order.Data != null) {
					// From here the activity shows the payment layout; the views found in onCreate
					// are no longer on screen.
					showAlipay(TeamNewUpgradeActivity.this, order.Data, teamId);
				} else {
					Toast.makeText(TeamNewUpgradeActivity.this, order.Message, Toast.LENGTH_SHORT).show();
				}
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_team_new_upgrade);
		// A missing extra leaves 0, which showAlipay treats as a new-team order and so fetches no
		// team after payment.
		teamId = getIntent().getIntExtra("teamId", 0);
		isUpgrade = getIntent().getStringExtra("isUpgrade");
		getActionBar().setDisplayHomeAsUpEnabled(true);
		taskProgress = (ProgressBar) findViewById(R.id.progress_horizontal_taskcount);
		taskText2 = (TextView) findViewById(R.id.upgrade_taskcount_text2);
		taskJian = (ImageView) findViewById(R.id.upgrade_taskcount_jian);
		taskEdit = (EditText) findViewById(R.id.upgrade_taskcount_edittext);
		taskAdd = (ImageView) findViewById(R.id.upgrade_taskcount_add);
		spaceProgress = (ProgressBar) findViewById(R.id.progress_horizontal_spaces);
		spaceText2 = (TextView) findViewById(R.id.upgrade_spaces_text2);
		spaceJian = (ImageView) findViewById(R.id.upgrade_spaces_jian);
		spaceEdit = (EditText) findViewById(R.id.upgrade_spaces_edittext);
		spaceAdd = (ImageView) findViewById(R.id.upgrade_spaces_add);
		feeText = (TextView) findViewById(R.id.upgrade_fee_text);
		teamNameText = (TextView) findViewById(R.id.upgrade_teamname_text);
		maxMemberText = (TextView) findViewById(R.id.upgrade_teammaxmember_text);
		teamTimeText = (TextView) findViewById(R.id.upgrade_teamtime_text);
		upgradeText = (TextView) findViewById(R.id.team_upgrade_text);
		upgradeLL = (LinearLayout) findViewById(R.id.team_upgrade_ll);
		if ("Renew".equals(isUpgrade)) {
			getActionBar().setTitle(getResources().getString(R.string.TeamUpgrade_teamxufei));
			upgradeText.setText(getResources().getString(R.string.TeamUpgrade_teamxufei));
		} else {
			getActionBar().setTitle(getResources().getString(R.string.TeamUpgrade_teamshenji));
			upgradeText.setText(getResources().getString(R.string.TeamUpgrade_teamshenji));
		}
		try {
			team = DataHelper.get(getApplicationContext()).getTeamDao().queryForId(teamId);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		if (team != null) {
			teamNameText.setText(team.TeamName);
			maxMemberText.setText(team.CurrentMembers + "/" + team.MaxMembers + getResources().getString(R.string.createteam_member));
			if (team.ExpireDate == null) {
				teamTimeText.setText(getResources().getString(R.string.createteam_timemax));
			} else {
				teamTimeText.setText(dateFormat.format(team.ExpireDate));
			}
			// Null limits and counts are shown as 0, so a team without a task limit gets a
			// progress bar with maximum 0.
			int maxTasks = team.MaxTasks == null ? 0 : team.MaxTasks;
			int currentTasks = team.CurrentTasks == null ? 0 : team.CurrentTasks;
			taskProgress.setMax(maxTasks);
			taskProgress.setProgress(currentTasks);
			taskText2.setText(getResources().getString(R.string.createteam_Already) + currentTasks + "/" + maxTasks
					+ getResources().getString(R.string.createteam_count));
			int maxSpaces = team.MaxSpaces == null ? 0 : team.MaxSpaces;
			spaceProgress.setMax(maxSpaces);
			spaceProgress.setProgress((int) team.CurrentSpaces);
			spaceText2.setText(getResources().getString(R.string.createteam_Already) + (int) team.CurrentSpaces + "/" + maxSpaces
					+ getResources().getString(R.string.createteam_M));
		}
		// Both amounts start at zero, so the first price query at the end of onCreate asks for (0,
		// 0).
		taskEdit.setText("0");
		spaceEdit.setText("0");
		taskJian.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clamped at zero: a typed 50 minus the step of 100 gives 0, and non-numeric text
				// reads as 0 first.
				taskEdit.setText(Math.max(0, number(taskEdit) - TASK_STEP) + "");
				queryPrice();
			}
		});
		taskAdd.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// No upper bound; text that is not a number counts as 0, so it becomes 100.
				taskEdit.setText(number(taskEdit) + TASK_STEP + "");
				queryPrice();
			}
		});
		spaceJian.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				spaceEdit.setText(Math.max(0, number(spaceEdit) - SPACE_STEP) + "");
				queryPrice();
			}
		});
		spaceAdd.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				spaceEdit.setText(number(spaceEdit) + SPACE_STEP + "");
				queryPrice();
			}
		});
		upgradeLL.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Checked before disabling the button, so an offline tap leaves it clickable.
				if (!HttpUtil.isNetWork(getApplicationContext())) {
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.String_network), Toast.LENGTH_SHORT).show();
					return;
				}
				upgradeLL.setEnabled(false);
				// Read on the main thread when the button is tapped, so edits made while the
				// request runs do not change the order.
				final int taskCount = number(taskEdit);
				final int spaceSize = number(spaceEdit);
				new Thread(new Runnable() {
					public void run() {
						// A null result reaches the handler and is shown as the network error
						// toast.
						CreateOrder order = HttpUtil.getCreateRenewalOrder(teamId, taskCount, spaceSize, getApplicationContext());
						Message message = new Message();
						message.what = 2;
						message.obj = order;
						handler.sendMessage(message);
					}
				}).start();
			}
		});
		queryPrice();
	}

	/** 输入框里的数字，空或非数字为 0 */
	private int number(EditText edit) {
		// Examples: " 200 " gives 200 after trim, "" gives 0 and "12a" gives 0.
		try {
			return Integer.parseInt(edit.getText().toString().trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** 在子线程向服务器取当前所选数量的价格 */
	private void queryPrice() {
		// Captured now and sent back in arg1 and arg2, which is how handler tells whether the
		// answer still matches the boxes.
		final int taskCount = number(taskEdit);
		final int spaceSize = number(spaceEdit);
		new Thread(new Runnable() {
			public void run() {
				double price = HttpUtil.getPresentPrice(taskCount, spaceSize, getApplicationContext());
				Message message = new Message();
				message.what = 1;
				message.arg1 = taskCount;
				message.arg2 = spaceSize;
				message.obj = price;
				handler.sendMessage(message);
			}
		}).start();
	}

	/**
	 * 支付页（alipay）：显示订单；点刷新向服务器查询订单是否已支付。已支付则处理订单并取回团队，
	 * 未支付则提示，订单保持未支付。teamId 为 0 表示新建团队的订单。
	 */
	static void showAlipay(final Activity activity, final Order order, final int teamId) {
		// Static and given the activity, so the payment page can replace the layout of whichever
		// activity placed the order; that activity stays open until the order is paid.
		activity.setContentView(R.layout.alipay);
		TextView title = (TextView) activity.findViewById(R.id.AlipayTitle);
		title.setText(order.Subject);
		WebView webView = (WebView) activity.findViewById(R.id.webView);
		// The fee is printed with two decimals, for example 30 becomes ¥30.00; there is no base
		// URL, so the page only shows this inline HTML.
		webView.loadDataWithBaseURL(null, "<html><body><p>" + order.Subject + "</p><p>"
				+ String.format(Locale.getDefault(), "¥%.2f", order.Fee) + "</p><p>"
				+ activity.getResources().getString(R.string.Order_Payment) + "</p></body></html>",
				"text/html", "utf-8", null);
		// 1 means paid and processed, so the activity closes; 2 means not paid, or paid but not
		// processed; 3 means the order could not be read.
		final Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 1:
					Toast.makeText(activity, activity.getResources().getString(R.string.TeamUpgrade_teampay), Toast.LENGTH_SHORT).show();
					activity.finish();
					break;
				case 2:
					Toast.makeText(activity, activity.getResources().getString(R.string.TeamUpgrade_teampay2), Toast.LENGTH_SHORT).show();
					break;
				case 3:
					Toast.makeText(activity, activity.getResources().getString(R.string.String_network), Toast.LENGTH_SHORT).show();
					break;
				}
			}
		};
		activity.findViewById(R.id.btn_refresh).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				new Thread(new Runnable() {
					public void run() {
						Message message = new Message();
						// A null result means the order state could not be read and is reported
						// with the network message.
						Order state = HttpUtil.getOrder(order.OrderId, activity.getApplicationContext());
						if (state == null) {
							message.what = 3;
						} else if (state.StatusCode != null && state.StatusCode == 1
								&& HttpUtil.setProcessOrder(order.OrderId, activity.getApplicationContext()) != null) {
							// 已支付：取回团队的新上限和到期时间
							if (teamId != 0) {
								// When this fetch fails the outcome is still reported as paid and
								// the local team row is left as it was.
								Team team = HttpUtil.getOneTeam(activity.getApplicationContext(), teamId);
								if (team != null) {
									try {
										// The row is tagged with the current account id before it
										// is stored, the same way NotificationAdapter stores a
										// joined team.
										team.AboutMe = DataHelper.get(activity.getApplicationContext()).getAccount().getAccountId() + "";
										DataHelper.get(activity.getApplicationContext()).getTeamDao().createOrUpdate(team);
									} catch (SQLException e) {
										e.printStackTrace();
									}
								}
							}
							message.what = 1;
						} else {
							message.what = 2;
						}
						handler.sendMessage(message);
					}
				}).start();
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the up button closes the activity, but every item is reported as handled.
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		return true;
	}
}

/*
 * On first launch, when the flag in welcomeState preferences is true, shows a swipeable guide with
 * dot indicators and clears the flag. It also saves device account names that look like email
 * addresses to account.obj and account.obj2, which the signup screen reads to prefill its email
 * field. On later launches, the first start within the process shows a welcome layout for two
 * seconds, and any other start routes at once. Routing goes to LoginActivity when DataHelper has
 * no account and to HomePageActivity otherwise, then finishes.
 */
package com.rensaza.taskplus.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.rensaza.taskplus.DataHelper;
import com.rensaza.taskplus.R;
import com.rensaza.taskplus.TaskPlusApplication;
import com.rensaza.taskplus.adapter.StartLoginAdapter;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

public class StartLoginActivity extends Activity implements View.OnClickListener,
        ViewPager.OnPageChangeListener {

	private ViewPager viewPager;
	private StartLoginAdapter slAdapter;
	private ArrayList<View> views;
	private ImageView[] points;
	/**
	 * Page whose dot is disabled to mark it as current; starts at 0.
	 */
	private int currentIndex;
	/**
	 * Four images: the first three become guide pages and the last slot is taken by an inflated
	 * layout, but all four still get a dot.
	 */
	private int[] pics = { R.drawable.startlogin_1, R.drawable.startlogin_2,R.drawable.startlogin_3, R.drawable.startlogin_4 };

	private SharedPreferences sp;
	private boolean flag;
	private SharedPreferences.Editor mEditor;
	private ArrayList<String> mList = new ArrayList<String>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sp = getSharedPreferences("welcomeState", MODE_PRIVATE);
		flag = sp.getBoolean("flag", true);
		if (flag) {
			loadNavigation();
			Pattern emailPattern = Patterns.EMAIL_ADDRESS;
			AccountManager manager = AccountManager
					.get(getApplicationContext());
			Account[] accounts = manager.getAccounts();
			// mList begins empty, so remove-then-add keeps each name once with the latest match
			// last. Both files are rewritten with the whole list on every match, so after the loop
			// they hold every matching name.
			for (Account account : accounts) {
				if (emailPattern.matcher(account.name).matches()) {
					String possibleEmail = account.name;
					mList.remove(possibleEmail);
					mList.add(possibleEmail);
					ObjectOutputStream oos = null;
					try {
						FileOutputStream fos = openFileOutput("account.obj",
								MODE_PRIVATE);
						FileOutputStream fos2 = openFileOutput("account.obj2",
								MODE_PRIVATE);
						// account.obj2 is written and closed first. oos is then reused for
						// account.obj, so the finally block closes that second stream.
						oos = new ObjectOutputStream(fos2);
						oos.writeObject(mList);
						oos.close();
						oos = new ObjectOutputStream(fos);
						oos.writeObject(mList);
					} catch (Exception e) {
					} finally {
						if (oos != null) {
							try {
								oos.close();
							} catch (IOException e1) {
								e1.printStackTrace();
							}
						}
					}
				}
			}

		} else {

			// isRuningProcess is a static field on TaskPlusApplication. Setting it to 1 means the
			// timed splash shows only once while the process lives.
			if (TaskPlusApplication.isRuningProcess == 0) {
				loadWelcome();
				TaskPlusApplication.isRuningProcess = 1;
			} else {
				if (DataHelper.get(getApplicationContext()).getAccount() == null) {
					Intent intent = new Intent(StartLoginActivity.this,
							LoginActivity.class);
					startActivity(intent);
					finish();
				} else {
					Intent intent = new Intent(StartLoginActivity.this,
							HomePageActivity.class);
					startActivity(intent);
					finish();
				}

			}
		}
	}

	private void loadWelcome() {
		setContentView(R.layout.activity_startlogin);

		try {
			// The task runs on the Timer's thread after 2000 ms and routes the same way as
			// paly_login.
			Timer timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					if (DataHelper.get(getApplicationContext()).getAccount() == null) {
						Intent intent = new Intent(StartLoginActivity.this,
								LoginActivity.class);
						startActivity(intent);
						finish();
					} else {
						Intent intent = new Intent(StartLoginActivity.this,
								HomePageActivity.class);
						startActivity(intent);
						finish();
					}
				}
			}, 2000);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void loadNavigation() {
		setContentView(R.layout.activity_startlogin_welcome);

		initView();
		initData();

		// The flag is cleared as soon as the guide shows, so it appears only once even if the user
		// leaves before the last page.
		mEditor = sp.edit();
		mEditor.putBoolean("flag", false);
		mEditor.commit();

		initPoint();

	}

	private void initData() {
		// 初始化引导图片列表
		for (int i = 0; i < pics.length - 1; i++) {
			View iv = new View(this);
			iv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
			iv.setBackgroundResource(pics[i]);
			views.add(iv);

		}
		View v = LayoutInflater.from(this).inflate(
				R.layout.activity_startlogin_view, null);
		views.add(v);
		// 设置数据
		viewPager.setAdapter(slAdapter);
		// 设置监听
		viewPager.setOnPageChangeListener(this);

		// 初始化底部小点
		initPoint();
	}

	// 初始化组件
	private void initView() {
		// 实例化列表
		views = new ArrayList<View>();
		viewPager = (ViewPager) findViewById(R.id.welcome_suning_viewpager);
		// 实例化ViewPager的适配器
		slAdapter = new StartLoginAdapter(views);
	}

	private void initPoint() {
		LinearLayout linearLayout = (LinearLayout) findViewById(R.id.ll);
		// 定义底部小点图片
		points = new ImageView[pics.length];

		// Takes the first pics.length children of the ll layout as dots, so that layout must hold
		// at least four ImageViews. All are enabled, then the current one is disabled.
		for (int i = 0; i < pics.length; i++) {
			points[i] = (ImageView) linearLayout.getChildAt(i);
			points[i].setEnabled(true);
			points[i].setTag(i);
		}

		points[currentIndex].setEnabled(false);
	}

	private void setCurView(int position) {
		// Positions outside 0 to 3 are ignored.
		if (position < 0 || position >= pics.length) {
			return;
		}

		viewPager.setCurrentItem(position);
	}

	@Override
	public void onClick(View v) {
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}

	@Override
	public void onPageSelected(int position) {
		setCurDot(position);

	}

	// 设置当前小点
	private void setCurDot(int position) {
		// Ignores out-of-range positions and repeats. For example, moving from page 0 to 2
		// disables dot 2, re-enables dot 0 and stores 2.
		if (position < 0 || position > pics.length - 1 || currentIndex == position) {
			return;
		}

		points[position].setEnabled(false);
		points[currentIndex].setEnabled(true);

		currentIndex = position;
	}

	/**
	 * Routes to LoginActivity or HomePageActivity depending on whether DataHelper holds an
	 * account, and finishes this screen.
	 */
	public void paly_login(View view) {
		if (DataHelper.get(getApplicationContext()).getAccount() == null) {
			Intent intent = new Intent(StartLoginActivity.this,
					LoginActivity.class);
			startActivity(intent);
			finish();
		} else {
			Intent intent = new Intent(StartLoginActivity.this,
					HomePageActivity.class);
			startActivity(intent);
			finish();
		}
	}

}

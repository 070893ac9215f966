/*
 * Checks where the start screens hand on in three states. A first launch goes from
 * HomePageActivity to the four-page guide, and a later launch shows the splash and then the login
 * screen. A stored account, local and in the system, opens the task list and registers its id as
 * the push alias.
 */
package com.rensaza.taskplus;

import static com.rensaza.taskplus.TestSupport.idle;
import static com.rensaza.taskplus.TestSupport.nextStarted;
import static com.rensaza.taskplus.TestSupport.waitStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;

import com.rensaza.taskplus.activity.HomePageActivity;
import com.rensaza.taskplus.activity.LoginActivity;
import com.rensaza.taskplus.activity.StartLoginActivity;
import com.rensaza.taskplus.activity.TaskReceivedProcessingActivity;
import com.rensaza.taskplus.model.Account;

import cn.jpush.android.api.JPushInterface;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start: the launcher hands on to the start screens or the task list. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	private final Context context = RuntimeEnvironment.getApplication();

	/** The work that the screens still have under way ends within the test that started it. */
	@After
	public void letTheWorkEnd() {
		TestSupport.finishWork();
	}

	@Test
	public void firstLaunchShowsTheGuideWithTheStartButtonOnItsLastPage() {
		Robolectric.buildActivity(HomePageActivity.class).setup();
		Intent next = nextStarted();
		assertEquals(StartLoginActivity.class.getName(), next.getComponent().getClassName());

		StartLoginActivity guide = Robolectric.buildActivity(StartLoginActivity.class, next).setup().get();
		ViewPager pager = (ViewPager) guide.findViewById(R.id.welcome_suning_viewpager);
		assertEquals(4, pager.getAdapter().getCount());
		// Before the last page, the start button is either not in the view tree or hidden.
		assertTrue(guide.findViewById(R.id.start) == null || !guide.findViewById(R.id.start).isShown());
		// Page index 3 is the last of the four.
		pager.setCurrentItem(3);
		idle();
		assertTrue(guide.findViewById(R.id.start).isShown());
		// Read with true as the default, so only a stored false passes: the guide has marked
		// itself as seen.
		assertFalse(context.getSharedPreferences("welcomeState", Context.MODE_PRIVATE).getBoolean("flag", true));
	}

	@Test
	public void laterLaunchShowsTheSplashThenTheLogin() throws Exception {
		// A stored false skips the guide, so StartLoginActivity shows the splash image.
		context.getSharedPreferences("welcomeState", Context.MODE_PRIVATE).edit().putBoolean("flag", false).commit();
		TaskPlusApplication.isRuningProcess = 0;
		StartLoginActivity splash = Robolectric.buildActivity(StartLoginActivity.class).setup().get();
		assertNotNull(splash.findViewById(R.id.iv));
		// The splash starts nothing at once; the login screen comes later and is waited for.
		assertEquals(null, nextStarted());
		waitStarted(LoginActivity.class);
	}

	@Test
	public void launchWithAStoredAccountOpensTheTaskListAndSetsThePushAlias() throws Exception {
		Account account = new Account();
		account.setAccountId(42);
		account.setFullName("张三");
		// Both a local Account row and a system account of the app's type with the same id, 42,
		// are stored before the launch.
		DataHelper.get(context).getAccountDao().create(account);
		AccountManager.get(context).addAccountExplicitly(
				new android.accounts.Account("42", "com.rensaza.taskplus.account"), "secret", null);

		Robolectric.buildActivity(HomePageActivity.class).setup();
		idle();
		assertEquals(TaskReceivedProcessingActivity.class.getName(), nextStarted().getComponent().getClassName());
		// The alias is the account id as a string.
		assertEquals("42", JPushInterface.alias);
	}
}

/*
 * Drives the app's real screens in Robolectric tests as a user would, then waits for the app's
 * background work before the test goes on. server() starts the in-process ReplacementServer, and
 * signup and login fill in and click the real activities. They then poll with waitUntil, which
 * moves the main looper's clock on in 50 ms steps and sleeps 50 ms of real time so that worker
 * threads can run too. noWorkUnderWay finds quiet by reading every live thread's stack, and
 * finishWork and settle use it so that one step's workers do not run into the next. The account
 * helpers share the AccountManager accounts and the application's started-activity queue, so
 * switchTo clears both around its login.
 */
package com.rensaza.taskplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.rensaza.taskplus.activity.HomePageActivity;
import com.rensaza.taskplus.activity.LoginActivity;
import com.rensaza.taskplus.activity.SignupActivity;
import com.rensaza.taskplus.model.Account;
import com.rensaza.taskplus.server.ReplacementServer;

import java.lang.reflect.Field;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Shared setup and steps of the tests: the replacement server, in-process, where the test settings point the app. */
public final class TestSupport {

	private TestSupport() {
	}

	/** Starts the replacement server once, on the port of the taskplus.url setting that the build passes. */
	public static ReplacementServer server() throws Exception {
		// The port comes from the taskplus.url system property. When the property is absent,
		// URI.create is handed null and throws a NullPointerException.
		return ReplacementServer.start(URI.create(System.getProperty("taskplus.url")).getPort());
	}

	// ---------------------------------------------------------------- the main looper

	/** Runs the main looper's work that is due now. */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Runs the main looper, its clock moving on (AsyncTask results, posted and delayed work), until the
	 * condition holds; false after 20 s.
	 */
	public static boolean waitUntil(BooleanSupplier condition) {
		// There are 400 rounds, each of 50 ms of looper time plus a 50 ms real sleep, so 400 × 50
		// ms gives the 20 s limit. The condition is checked only after idling, so even a condition
		// that already holds moves the clock on 50 ms.
		for (int i = 0; i < 400; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (condition.getAsBoolean()) {
				return true;
			}
			// idleFor moves only the looper's clock, so this real sleep gives worker threads, such
			// as AsyncTask work and requests to the server, wall-clock time to get on.
			sleep();
		}
		return false;
	}

	/** As waitUntil, and fails the test when the condition does not come to hold. */
	public static void waitFor(String what, BooleanSupplier condition) {
		if (!waitUntil(condition)) {
			fail("timed out waiting for " + what);
		}
	}

	/** Lets the background work that is under way, and what is posted for the next 1.5 s, run to its end. */
	public static void settle() {
		// This runs 30 rounds whatever the state: 30 × 50 ms gives 1.5 s of looper time and about
		// 1.5 s of real sleep. finishWork then waits for quiet.
		for (int i = 0; i < 30; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			sleep();
		}
		finishWork();
	}

	/** Runs the main looper until the work that the screens have under way has ended. */
	public static void finishWork() {
		waitFor("the background work to end", TestSupport::noWorkUnderWay);
	}

	/**
	 * True when nothing is due on the main looper and no other thread runs the app's code: its
	 * workers have ended and what they posted has run. A countdown asleep between its ticks is no work.
	 */
	private static boolean noWorkUnderWay() {
		// Main-looper work due now counts as work even when no thread is busy, for example a
		// result posted but not yet delivered.
		if (!shadowOf(Looper.getMainLooper()).isIdle()) {
			return false;
		}
		for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
			StackTraceElement[] stack = thread.getValue();
			// The test thread itself and any thread asleep in Thread.sleep are skipped; matching
			// on startsWith also covers a top frame named sleep0. This is how a countdown between
			// its ticks counts as no work.
			if (thread.getKey() == Thread.currentThread()
					|| stack.length > 0 && stack[0].getClassName().equals("java.lang.Thread")
							&& stack[0].getMethodName().startsWith("sleep")) {
				continue;
			}
			// a worker just started shows no frames yet, or none but Thread's own before its Runnable
			if (thread.getKey().getThreadGroup() == Thread.currentThread().getThreadGroup()
					&& Arrays.stream(stack).allMatch(frame -> frame.getClassName().equals("java.lang.Thread"))) {
				return false;
			}
			// A frame of any app class means that app code is running. Frames of the server
			// package are left out, so the in-process ReplacementServer's threads never count as
			// work.
			for (StackTraceElement frame : stack) {
				if (frame.getClassName().startsWith("com.rensaza.taskplus.")
						&& !frame.getClassName().startsWith("com.rensaza.taskplus.server.")) {
					return false;
				}
			}
		}
		return true;
	}

	private static void sleep() {
		try {
			Thread.sleep(50);
		} catch (InterruptedException e) {
			// The interrupt becomes an unchecked exception, so the helpers need not declare
			// InterruptedException.
			throw new IllegalStateException(e);
		}
	}

	// ---------------------------------------------------------------- accounts

	/** Signs up a new account on the server through SignupActivity, as a user does. */
	public static void signup(String fullName, String email, String password) throws Exception {
		// This is called only for its effect, so the server is up before the screen sends its
		// request.
		server();
		// setup() takes the activity through create, start and resume, so its views exist before
		// they are filled in.
		Activity signup = Robolectric.buildActivity(SignupActivity.class).setup().get();
		((EditText) signup.findViewById(R.id.text_fullname)).setText(fullName);
		((EditText) signup.findViewById(R.id.text_email)).setText(email);
		((EditText) signup.findViewById(R.id.text_password)).setText(password);
		signup.findViewById(R.id.submit).performClick();
		// A finishing signup screen is the sign of success. A failed signup leaves it open, and
		// the assertion fails after waitUntil's 20 s.
		assertTrue("signup of " + email, waitUntil(signup::isFinishing));
		// Success must also hand on to HomePageActivity. When no activity was started,
		// getNextStartedActivity gives null and this line throws instead of failing the assertion.
		assertEquals(HomePageActivity.class.getName(),
				shadowOf(signup).getNextStartedActivity().getComponent().getClassName());
	}

	/**
	 * Logs in through LoginActivity, as a user does, and returns the logged-in account. Its hand-on to
	 * HomePageActivity is left as the next started activity.
	 */
	public static Account login(String email, String password) throws Exception {
		server();
		Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.Address)).setText(email);
		((EditText) login.findViewById(R.id.password)).setText(password);
		login.findViewById(R.id.login_bt).performClick();
		DataHelper data = DataHelper.get(RuntimeEnvironment.getApplication());
		// Both must hold: an account is stored and the login screen is finishing. The account
		// returned is read after that.
		assertTrue("login of " + email, waitUntil(() -> data.getAccount() != null && login.isFinishing()));
		return data.getAccount();
	}

	/**
	 * Drops the Android account, as a log out does, without the screens; first the work that the
	 * screens have under way ends, as no user logs out while a screen is still loading.
	 */
	public static void logOutLocally() {
		finishWork();
		AccountManager accounts = AccountManager.get(RuntimeEnvironment.getApplication());
		// Every account of the app's type is removed, so none remains even when earlier logins
		// left several.
		for (android.accounts.Account a : accounts.getAccountsByType("com.rensaza.taskplus.account")) {
			accounts.removeAccountExplicitly(a);
		}
	}

	/**
	 * Logs in as that account, the stored one dropped first (the app reads the first account); the
	 * activities started so far, the login's hand-on among them, are taken off the queue.
	 */
	public static Account switchTo(String email, String password) throws Exception {
		logOutLocally();
		Account account = login(email, password);
		// Clearing the queue keeps later nextStarted and waitStarted calls from returning the
		// login's hand-on to HomePageActivity instead of what the test itself starts.
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		return account;
	}

	/** A new account, signed up and logged in through the app (as switchTo). */
	public static Account signUpAndLogIn(String fullName, String email, String password) throws Exception {
		signup(fullName, email, password);
		// The login goes through switchTo, so any stored account is dropped before it and the
		// queued hand-ons are cleared after it.
		return switchTo(email, password);
	}

	// ---------------------------------------------------------------- screens

	public static String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	public static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	public static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	public static void type(Activity screen, int id, String value) {
		((EditText) screen.findViewById(id)).setText(value);
	}

	public static boolean toastSays(int id) {
		// Only the latest toast is compared, so an earlier toast with this text is missed once
		// another toast has shown.
		return string(id).equals(ShadowToast.getTextOfLatestToast());
	}

	public static Intent nextStarted() {
		// Robolectric takes the intent off the application's queue, so each started activity is
		// returned once; the result is null when the queue is empty.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** The next activity started, waiting for it (it may be started from a worker thread). */
	public static Intent waitStarted() {
		Intent[] next = new Intent[1];
		// The one-slot array carries the intent out of the lambda. nextStarted consumes it, so a
		// second call would give the next intent or null.
		assertTrue("no activity started", waitUntil(() -> (next[0] = nextStarted()) != null));
		return next[0];
	}

	public static Intent waitStarted(Class<?> screen) {
		Intent next = waitStarted();
		// A different activity fails here, and its intent has already been taken off the queue.
		assertEquals(screen.getName(), next.getComponent().getClassName());
		return next;
	}

	/** Clicks the view and checks the activity it starts (possibly from a worker thread). */
	public static Intent assertOpens(Activity screen, int id, Class<?> opened) {
		screen.findViewById(id).performClick();
		return waitStarted(opened);
	}

	/** The task bodies a task list shows, top to bottom (none while the list is hidden). */
	public static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<String>();
		// A list that is not shown, because it or a parent is hidden, gives an empty list instead
		// of its stale children.
		if (!list.isShown()) {
			return rows;
		}
		// Only the children laid out are read, so rows scrolled out of view are missing. Children
		// without the body view are skipped.
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView body = (TextView) list.getChildAt(i).findViewById(R.id.item_new_processing_task_avatar_body);
			if (body != null) {
				rows.add(body.getText().toString());
			}
		}
		return rows;
	}

	/** The task list's row that shows that body. */
	public static View row(ListView list, String body) {
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView text = (TextView) list.getChildAt(i).findViewById(R.id.item_new_processing_task_avatar_body);
			if (text != null && body.equals(text.getText().toString())) {
				return list.getChildAt(i);
			}
		}
		// The failure message lists the bodies that are shown, so a missing row can be told from a
		// wrong body text.
		throw new AssertionError("no row " + body + " in " + rows(list));
	}

	/** The row the list's adapter makes for that position. */
	public static View row(ListView list, int position) {
		// The adapter makes a fresh view with no convertView. This works for rows that are not
		// laid out, but the view is not a child of the list.
		return list.getAdapter().getView(position, null, list);
	}

	/** Sets a static field, e.g. state a class keeps from one test to the next. */
	public static void setStatic(Class<?> c, String name, Object value) throws Exception {
		Field f = c.getDeclaredField(name);
		// setAccessible lets a private static field be set, but a static final field still throws
		// IllegalAccessException.
		f.setAccessible(true);
		f.set(null, value);
	}
}

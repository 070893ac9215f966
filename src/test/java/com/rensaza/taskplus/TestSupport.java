package com.rensaza.taskplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.EditText;

import com.rensaza.taskplus.activity.HomePageActivity;
import com.rensaza.taskplus.activity.LoginActivity;
import com.rensaza.taskplus.activity.SignupActivity;
import com.rensaza.taskplus.model.Account;
import com.rensaza.taskplus.server.ReplacementServer;

import java.net.URI;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Shared setup of the tests: the replacement server, in-process, where the test settings point the app. */
public final class TestSupport {

	private TestSupport() {
	}

	/** Starts the replacement server once, on the port of the taskplus.url setting that the build passes. */
	public static ReplacementServer server() throws Exception {
		return ReplacementServer.start(URI.create(System.getProperty("taskplus.url")).getPort());
	}

	/** Runs the main looper (AsyncTask results, posted work) until the condition holds; false after 10 s. */
	public static boolean waitUntil(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return true;
			}
			Thread.sleep(50);
		}
		return false;
	}

	/** Signs up a new account on the server through SignupActivity, as a user does. */
	public static void signup(String fullName, String email, String password) throws Exception {
		server();
		Activity signup = Robolectric.buildActivity(SignupActivity.class).setup().get();
		((EditText) signup.findViewById(R.id.text_fullname)).setText(fullName);
		((EditText) signup.findViewById(R.id.text_email)).setText(email);
		((EditText) signup.findViewById(R.id.text_password)).setText(password);
		signup.findViewById(R.id.submit).performClick();
		assertTrue("signup of " + email, waitUntil(signup::isFinishing));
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
		assertTrue("login of " + email, waitUntil(() -> data.getAccount() != null && login.isFinishing()));
		return data.getAccount();
	}
}

/*
 * Runs the account screens under Robolectric against an HTTP server that is set up before each
 * test, and waits for their background work after it. Each test signs up a fresh address made from
 * System.nanoTime, so tests do not meet each other's accounts on the shared server. Results are
 * checked both through what the app shows or stores (dialogs, toasts, started intents,
 * preferences, database, AccountManager) and by asking the server directly over HTTP with small
 * GET and POST helpers. TestSupport supplies the steps shared with other tests: sign-up, login,
 * waiting, and reading the started intents.
 */
package com.rensaza.taskplus;

import static com.rensaza.taskplus.TestSupport.idle;
import static com.rensaza.taskplus.TestSupport.login;
import static com.rensaza.taskplus.TestSupport.nextStarted;
import static com.rensaza.taskplus.TestSupport.signup;
import static com.rensaza.taskplus.TestSupport.string;
import static com.rensaza.taskplus.TestSupport.toastSays;
import static com.rensaza.taskplus.TestSupport.waitStarted;
import static com.rensaza.taskplus.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.rensaza.taskplus.activity.ActivationActivity;
import com.rensaza.taskplus.activity.HomePageActivity;
import com.rensaza.taskplus.activity.LoginActivity;
import com.rensaza.taskplus.activity.SignupActivity;
import com.rensaza.taskplus.activity.SignupActivity2;
import com.rensaza.taskplus.activity.StartLoginActivity;
import com.rensaza.taskplus.activity.TaskReceivedProcessingActivity;
import com.rensaza.taskplus.model.Account;
import com.rensaza.taskplus.service.Authenticator;
import com.rensaza.taskplus.service.AuthenticatorService;
import com.rensaza.taskplus.util.HttpUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Accounts: sign up, log in, forgot password, the agreement page, activation, the authenticator. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	/**
	 * The application context the app under test uses, so reads of preferences, the database and
	 * AccountManager see what the screens wrote.
	 */
	private final Context context = RuntimeEnvironment.getApplication();

	/** The work that the screens still have under way ends within the test that started it. */
	@After
	public void letTheWorkEnd() {
		TestSupport.finishWork();
	}

	@Before
	public void startServer() throws Exception {
		TestSupport.server();
	}

	private static String newEmail() {
		return "u" + System.nanoTime() + "@mail.example";
	}

	/** A plain GET to the server: the status and the body. */
	private static String get(String url) throws Exception {
		// Responses of 400 and above are read from the error stream, so the result is a status and
		// body, such as "404 …", rather than an exception.
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
		return c.getResponseCode() + " " + new String(in.readAllBytes(), StandardCharsets.UTF_8);
	}

	/** A login straight to the server, the password in the POST form body as the app sends it. */
	private static String serverLogin(String email, String password) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(HttpUtil.ACCOUNT_URI + "Login").openConnection();
		// Turning on output makes the request a POST, with the form written as the body.
		c.setDoOutput(true);
		c.getOutputStream().write(("account=" + URLEncoder.encode(email, "UTF-8") + "&password="
				+ URLEncoder.encode(password, "UTF-8")).getBytes(StandardCharsets.UTF_8));
		return c.getResponseCode() + " " + new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	private static boolean dialogSays(String message) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Matches only a dialog that is still showing and whose message is exactly the given text.
		return d != null && d.isShowing() && message.equals(shadowOf(d).getMessage().toString());
	}

	private Activity signupScreen(String name, String email, String password) {
		// Fills in the form without submitting, so each test chooses when to click.
		Activity signup = Robolectric.buildActivity(SignupActivity.class).setup().get();
		((EditText) signup.findViewById(R.id.text_fullname)).setText(name);
		((EditText) signup.findViewById(R.id.text_email)).setText(email);
		((EditText) signup.findViewById(R.id.text_password)).setText(password);
		return signup;
	}

	@Test
	public void signUpCreatesTheAccountAndGoesBackToTheStart() throws Exception {
		String email = newEmail();
		signup("李四", email, "secret1");
		// The login response carries the stored full name, which shows that the sign-up reached
		// the server with the name intact.
		assertTrue(serverLogin(email, "secret1").contains("\"FullName\":\"李四\""));
		// A home page started with no logged-in account is expected to send the user to the start
		// screen.
		Robolectric.buildActivity(HomePageActivity.class).setup();
		assertEquals(StartLoginActivity.class.getName(),
				nextStarted().getComponent().getClassName());

		// Signing up the same address again must show the refusal dialog and keep the form open.
		Activity again = signupScreen("王五", email, "other12");
		again.findViewById(R.id.submit).performClick();
		assertTrue(waitUntil(() -> dialogSays(string(R.string.Signup_nosignup))));
		assertFalse(again.isFinishing());
	}

	@Test
	public void signUpWithoutANameShowsItsErrorAndSendsNothing() throws Exception {
		String email = newEmail();
		Activity signup = signupScreen("", email, "secret1");
		signup.findViewById(R.id.submit).performClick();
		// The pause and idle give any request a chance to be sent before the checks that nothing
		// was sent.
		Thread.sleep(300);
		idle();
		assertEquals(string(R.string.Signup_fullname), ShadowToast.getTextOfLatestToast());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// The server login for the address answers with code 1001 instead of an account.
		assertTrue(serverLogin(email, "secret1").contains("\"Code\":1001"));
	}

	@Test
	public void logInStoresTheTokenAndTheAccountAndRemembersTheEmail() throws Exception {
		String email = newEmail();
		signup("赵六", email, "secret1");
		Account account = login(email, "secret1");
		assertEquals(email, account.getEmail());
		assertFalse(context.getSharedPreferences("AccessToken", Context.MODE_PRIVATE).getString("accesstoken", "").trim().isEmpty());
		assertNotNull(DataHelper.get(context).getAccountDao().queryForId(account.getAccountId()));
		android.accounts.Account[] accounts = AccountManager.get(context).getAccountsByType("com.rensaza.taskplus.account");
		// The system account is named after the account id, as text.
		assertEquals("" + account.getAccountId(), accounts[0].name);
		Intent home = nextStarted();
		assertEquals(HomePageActivity.class.getName(), home.getComponent().getClassName());
		// The home page, started with the intent that login produced, is expected to go on to the
		// task screen.
		Robolectric.buildActivity(HomePageActivity.class, home).setup();
		assertEquals(TaskReceivedProcessingActivity.class.getName(),
				nextStarted().getComponent().getClassName());

		Activity next = Robolectric.buildActivity(LoginActivity.class).setup().get();
		EditText address = (EditText) next.findViewById(R.id.Address);
		assertEquals(email, address.getText().toString());
		// Clearing the field and picking the first saved address must fill it in again.
		address.setText("");
		next.findViewById(R.id.show).performClick();
		// The "show" button opens a popup whose content view is the list of saved addresses.
		ListView list = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		View row = list.getAdapter().getView(0, null, list);
		assertEquals(email, ((TextView) row.findViewById(R.id.save_email)).getText().toString());
		list.performItemClick(row, 0, 0);
		assertEquals(email, address.getText().toString());
	}

	@Test
	public void logInWithAWrongPasswordShowsTheErrorDialog() throws Exception {
		String email = newEmail();
		signup("孙七", email, "secret1");
		Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.Address)).setText(email);
		((EditText) login.findViewById(R.id.password)).setText("wrong12");
		login.findViewById(R.id.login_bt).performClick();
		assertTrue(waitUntil(() -> dialogSays(string(R.string.Login_eorr))));
		// A failed login must leave no account stored.
		assertNull(DataHelper.get(context).getAccount());
		assertFalse(login.isFinishing());
	}

	@Test
	public void anEmailWithHyphensSignsUpAndLogsIn() throws Exception {
		// Hyphens in both the local part and the domain.
		String email = "li-si" + System.nanoTime() + "@mail-box.example";
		signup("李思", email, "secret1");
		assertEquals(email, login(email, "secret1").getEmail());
	}

	@Test
	public void theAppStartedWithAnAccountSyncsItHourly() throws Exception {
		String email = newEmail();
		signup("钱进", email, "secret1");
		Account account = login(email, "secret1");
		// Running onCreate again acts like a fresh start with the stored account.
		RuntimeEnvironment.getApplication().onCreate();
		android.accounts.Account a = new android.accounts.Account("" + account.getAccountId(), "com.rensaza.taskplus.account");
		for (String authority : new String[] { "com.rensaza.taskplus.contact", "com.rensaza.taskplus.task" }) {
			// PeriodicSync periods are in seconds, so 3600 means hourly, for both the contact and
			// task authorities.
			assertEquals(60 * 60, ContentResolver.getPeriodicSyncs(a, authority).get(0).period);
		}
	}

	private void forgotPassword(Activity login, String email, int toast) throws Exception {
		login.findViewById(R.id.forgetpassword).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(email);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Waits for the toast with the given string id, which tells a known address from an
		// unknown one.
		assertTrue(waitUntil(() -> toastSays(toast)));
	}

	@Test
	public void forgotPasswordSendsTheMailForAKnownEmailOnly() throws Exception {
		String email = newEmail();
		signup("周八", email, "secret1");
		Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		forgotPassword(login, email, R.string.Login_eorr_goemail);
		forgotPassword(login, newEmail(), R.string.Login_eorr_noemail);
	}

	@Test
	public void theAgreementLinkOpensTheServersAgreementPage() throws Exception {
		Activity signup = Robolectric.buildActivity(SignupActivity.class).setup().get();
		signup.findViewById(R.id.user_agreement_text).performClick();
		Intent next = waitStarted(SignupActivity2.class);
		Activity page = Robolectric.buildActivity(SignupActivity2.class, next).setup().get();
		WebView web = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
		String url = shadowOf(web).getLastLoadedUrl();
		// The page URL comes from the taskplus.url.noapi system property.
		assertEquals(System.getProperty("taskplus.url.noapi") + "/agreement", url);
		// The page must load with status 200 and contain the agreement title; each get call is a
		// separate request.
		assertTrue(get(url).startsWith("200 ") && get(url).contains("用户协议"));
	}

	@Test
	public void activationClosesOnceThePrintedLinkIsOpened() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Every printed byte goes to the real output and into a buffer, so the activation link
		// printed in this JVM can be found later.
		System.setOut(new PrintStream(new OutputStream() {
			@Override
			public void write(int b) {
				out.write(b);
				printed.write(b);
			}
		}, true));
		try {
			String email = newEmail();
			signup("吴九", email, "secret1");
			Activity activation = Robolectric.buildActivity(ActivationActivity.class,
					new Intent(context, ActivationActivity.class).putExtra("email", email)).setup().get();
			assertTrue(((TextView) activation.findViewById(R.id.activation_text)).getText().toString().contains(email));
			activation.findViewById(R.id.activation_go).performClick();
			// Before activation, the go button shows the not-yet-activated dialog.
			assertTrue(waitUntil(() -> dialogSays(string(R.string.Activation_eorr2))));

			activation.findViewById(R.id.activation_send).performClick();
			assertTrue(waitUntil(() -> toastSays(R.string.Activation_ok)));
			Matcher link = Pattern.compile("activation link for " + Pattern.quote(email) + ": (\\S+)")
					.matcher(printed.toString("UTF-8"));
			String last = null;
			// Takes the last matching link, the one printed after the latest send.
			while (link.find()) {
				last = link.group(1);
			}
			// Opening the link activates the account, after which the go button closes the screen.
			assertTrue(get(last).startsWith("200 "));
			activation.findViewById(R.id.activation_go).performClick();
			assertTrue(waitUntil(activation::isFinishing));
		} finally {
			// Restores standard output even when an assertion fails.
			System.setOut(out);
		}
	}

	@Test
	public void addingAnAccountFromTheSystemHandsOnToLoginAndReportsBack() throws Exception {
		Intent bind = new Intent("android.accounts.AccountAuthenticator").setPackage(context.getPackageName());
		// The manifest must route the authenticator bind action to AuthenticatorService, and
		// onBind must return a binder.
		assertEquals(AuthenticatorService.class.getName(),
				context.getPackageManager().queryIntentServices(bind, 0).get(0).serviceInfo.name);
		assertNotNull(Robolectric.buildService(AuthenticatorService.class).create().get().onBind(bind));

		String email = newEmail();
		signup("郑十", email, "secret1");
		AtomicReference<Bundle> reported = new AtomicReference<Bundle>();
		// A response whose stub only records the result bundle, so the test can see what login
		// reports back.
		AccountAuthenticatorResponse response = new AccountAuthenticatorResponse(new IAccountAuthenticatorResponse.Stub() {
			public void onResult(Bundle value) {
				reported.set(value);
			}

			public void onRequestContinued() {
			}

			public void onError(int errorCode, String errorMessage) {
			}
		});
		Bundle added = new Authenticator(context).addAccount(response, "com.rensaza.taskplus.account", null, null, null);
		// addAccount answers with an intent for the login screen, not an account.
		Intent intent = added.getParcelable(AccountManager.KEY_INTENT);
		Activity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
		((EditText) login.findViewById(R.id.Address)).setText(email);
		((EditText) login.findViewById(R.id.password)).setText("secret1");
		login.findViewById(R.id.login_bt).performClick();
		// Login must report the result through the response it was handed.
		assertTrue(waitUntil(() -> reported.get() != null));
		assertEquals("com.rensaza.taskplus.account", reported.get().getString(AccountManager.KEY_ACCOUNT_TYPE));
	}
}

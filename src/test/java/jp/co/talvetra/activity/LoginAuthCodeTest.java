/*
 * Robolectric tests of the login and code-entry screens against StandInServer, using a new member
 * whose mailed codes appear in the server log. They walk the flow: field checks and the server's
 * refusal on login, and the pending login kept in AppState after acceptance. They cover refusal of
 * empty and wrong codes, and a correct code that saves the login to the settings, brings back the
 * splash and works only once. They also cover resending, cancel versus the back key, and the
 * dialogs shown when no server listens.
 */
package jp.co.talvetra.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static jp.co.talvetra.api.StartDriver.runUntil;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import jp.co.talvetra.api.StartDriver;
import jp.co.talvetra.core.AppSettings;
import jp.co.talvetra.core.AppState;
import jp.co.talvetra.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class LoginAuthCodeTest {
	private static final String FAILED = "通信に失敗しました。\nネットワーク状態が良い場所で起動してください";
	private String mail;
	private StandInServer.User member;

	@Before
	public void setUp() throws Exception {
		StandInServer.start();
		mail = "m" + StandInServer.newToken(4) + "@example.com";
		// newUser(1) gives the member the grade that the acceptance test later expects in
		// loginGrade.
		member = StandInServer.newUser(1);
		member.mail = mail;
		member.password = "secret";
		// A new settings object and cleared login fields keep one test's saved mail or pending
		// login out of the next.
		AppState.settings = new AppSettings(Robolectric.buildActivity(Activity.class).get());
		AppState.loginUniqueId = "";
		AppState.loginUserId = "";
		AppState.loginPassword = "";
		AppState.loginGrade = 0;
		AppState.splashRequested = false;
	}

	private static View find(Activity a, String name) {
		return a.findViewById(a.getResources().getIdentifier(name, "id", a.getPackageName()));
	}

	/** Clicks the button and returns the alert dialog it brings up (title + "/" + message). */
	private static String dialogOf(Activity a, String button) {
		// Reset first so the wait below only sees a dialog raised by this click.
		ShadowAlertDialog.reset();
		find(a, button).performClick();
		// The dialog may come from a background task's onPostExecute, so the test polls instead of
		// checking at once.
		runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(d.isShowing());
		return shadowOf(d).getTitle() + "/" + shadowOf(d).getMessage();
	}

	private static LoginActivity loginScreen(String mail, String password) {
		LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) find(a, "login_mail")).setText(mail);
		((EditText) find(a, "login_password")).setText(password);
		return a;
	}

	/** Logs in on the login screen and opens the code screen it starts. */
	private AuthCodeActivity codeScreen() {
		LoginActivity login = loginScreen(mail, "secret");
		find(login, "login_button").performClick();
		// Waits for the login task to finish and start the next screen.
		runUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(AuthCodeActivity.class.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(AuthCodeActivity.class, next).setup().get();
	}

	/** The codes "mailed" to the member, oldest first. */
	private List<String> codes() {
		List<String> codes = new ArrayList<String>();
		// The log is filled from the server's threads, so it is read while holding its lock.
		synchronized (StandInServer.log) {
			for (String line : StandInServer.log) {
				if (line.startsWith("mail to " + mail + ": code ")) {
					// The code is the last space-separated word of a line such as "mail to <mail>:
					// code <code>".
					codes.add(line.substring(line.lastIndexOf(' ') + 1));
				}
			}
		}
		return codes;
	}

	private String mailedCode() {
		List<String> codes = codes();
		// The newest code, since codes() keeps log order.
		return codes.get(codes.size() - 1);
	}

	private static String enterCode(AuthCodeActivity a, String code) {
		((EditText) find(a, "authcodeentry")).setText(code);
		return dialogOf(a, "authnextbutton");
	}

	@After
	public void tearDown() {
		StartDriver.awaitTasks();
	}

	@Test
	public void loginChecksFieldsAndShowsTheServersRefusal() {
		assertEquals("エラー/メールアドレスを入力してください", dialogOf(loginScreen("", "secret"), "login_button"));
		assertEquals("エラー/パスワードを入力してください", dialogOf(loginScreen(mail, ""), "login_button"));
		assertEquals("エラー/メールアドレスまたはパスワードが違います", dialogOf(loginScreen(mail, "wrong"), "login_button"));
		// With no accepted login, the pending unique id stays as setUp left it.
		assertEquals("", AppState.loginUniqueId);
	}

	@Test
	public void acceptedLoginKeepsThePendingLoginAndOpensTheCodeScreen() {
		AuthCodeActivity a = codeScreen();
		// The accepted login mailed exactly one code.
		assertEquals(1, codes().size());
		assertFalse(AppState.loginUniqueId.isEmpty());
		assertEquals(member.id, AppState.loginUserId);
		assertEquals("secret", AppState.loginPassword);
		assertEquals(1, AppState.loginGrade);
		assertEquals(mail, AppState.settings.getMailAddress());
		assertEquals(mail, ((TextView) find(a, "mail")).getText().toString());
	}

	@Test
	public void codeScreenRefusesEmptyAndWrongCodesAndLogsInWithTheRightOneOnce() {
		// The main screen is set up and its splash hidden first, so the test can see a correct
		// code bring the splash back.
		AppState.versionChecked = true;
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		AppState.splashRequested = false;
		AppState.hideSplash();
		AuthCodeActivity a = codeScreen();
		String code = mailedCode();
		String uniqueId = AppState.loginUniqueId;

		assertEquals("エラー/認証コードを入力してください", enterCode(a, ""));
		// Prefixing x gives a code that differs from the mailed one.
		assertEquals("エラー/認証コードが違います", enterCode(a, "x" + code));
		// Neither refusal requests the splash.
		assertFalse(AppState.splashRequested);

		((EditText) find(a, "authcodeentry")).setText(code);
		find(a, "authnextbutton").performClick();
		// A correct code finishes the screen; idling the main looper then lets MainActivity show
		// imageView1 again.
		runUntil(a::isFinishing);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(AppState.splashRequested);
		assertEquals(View.VISIBLE, find(main, "imageView1").getVisibility());
		// The pending login is now saved in the settings with the unique id it had before the code
		// was entered.
		assertEquals(uniqueId, AppState.settings.getUniqueId());
		assertEquals(AppState.loginUserId, AppState.settings.getUserName());
		assertEquals("secret", AppState.settings.getPassword());
		assertEquals(1, AppState.settings.getGrade());

		// the server takes a code once
		AuthCodeActivity again = Robolectric.buildActivity(AuthCodeActivity.class).setup().get();
		// The used code now fails with the same message as a wrong one.
		assertEquals("エラー/認証コードが違います", enterCode(again, code));
	}

	@Test
	public void resendMailsANewCode() {
		AuthCodeActivity a = codeScreen();
		assertEquals("再送信しました/認証コードを登録されたメールアドレスに送信しました", dialogOf(a, "resendauthcode"));
		// Two codes are now in the log: the login's and the resend's.
		assertEquals(2, codes().size());
	}

	@Test
	public void cancelOpensLoginAndBackKeyStays() {
		AuthCodeActivity a = Robolectric.buildActivity(AuthCodeActivity.class).setup().get();
		// A full down-and-up back-key press leaves this screen open.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertFalse(a.isFinishing());

		find(a, "authcanclebutton").performClick();
		assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertTrue(a.isFinishing());
	}

	@Test
	public void unreachableServerFailsOnEveryButton() throws Exception {
		int port;
		// Port 0 picks a free port; closing the socket leaves nothing listening there, so
		// connections are refused.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		// Sets the private serverUrl field by reflection so every ApiClient call in this test
		// fails to connect.
		ReflectionHelpers.setField(AppState.settings, "serverUrl", "http://localhost:" + port);
		assertEquals("エラー/" + FAILED, dialogOf(loginScreen(mail, "secret"), "login_button"));

		AuthCodeActivity a = Robolectric.buildActivity(AuthCodeActivity.class).setup().get();
		// A non-empty code gets past the empty-field check, so the request reaches the closed port
		// and the code screen shows its own title with the same message.
		assertEquals("通信エラー/" + FAILED, enterCode(a, "123456"));
		assertEquals("通信エラー/" + FAILED, dialogOf(a, "resendauthcode"));
	}
}

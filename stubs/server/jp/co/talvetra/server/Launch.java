/*
 * The start command (README, Start): starts the stand-in server, launches MainActivity under
 * Robolectric, lets the splash timer, SyncTask and DownloadTask run and prints what the screen then
 * shows; loads the game page as the WebView would; then runs the app a second time on the same
 * install, which logs the same user in again. Named Launch, not *Test, so `mvn test` leaves it out:
 *     mvn test -Dtest=Launch -Dsurefire.failIfNoSpecifiedTests=false
 */
package jp.co.talvetra.server;

import android.view.View;
import android.webkit.CookieManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import jp.co.talvetra.api.StartDriver;
import jp.co.talvetra.core.AppState;

@RunWith(RobolectricTestRunner.class)
public class Launch {

	@Test
	public void start() throws Exception {
		StandInServer.start();
		System.out.println("stand-in server on http://localhost:" + StandInServer.PORT + "/");
		// the version check asks an outside market, which is not part of the start
		AppState.versionChecked = true;

		System.out.println("== first run (new install)");
		StartDriver first = run();
		first.controller.pause().stop().destroy();

		System.out.println("== second run (same install, the app started again)");
		AppState.serverSyncToken = null;
		AppState.audioPlayer = null;
		run();
	}

	private static StartDriver run() throws Exception {
		ShadowToast.reset();
		StartDriver d = StartDriver.launch();
		String id = AppState.settings.getUserName();
		System.out.println("stored user: " + id + " (grade " + AppState.settings.getGrade() + ")");
		if (StartDriver.error() != null) {
			System.out.println("error dialog: " + StartDriver.error());
			return d;
		}
		System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		System.out.println("webView1.postUrl: " + d.urls.get(d.urls.size() - 1));
		System.out.println("  post data: " + d.posts.get(d.posts.size() - 1));
		System.out.println("  the server's user of that st: " + StandInServer.sessions.get(AppState.serverSyncToken));
		Object bridge = Shadows.shadowOf(AppState.webView).getJavascriptInterface("api");
		System.out.println("bridge \"api\": " + (bridge == null ? "none" : bridge.getClass().getSimpleName()));
		screen("splash flag " + AppState.splashRequested);

		String page = d.loadGamePage();
		System.out.println("game page loaded as the WebView would: " + page.replaceAll(".*<title>(.*)</title>.*", "$1")
				+ ", cookie " + CookieManager.getInstance().getCookie(AppState.settings.getGameUrl())
				+ ", app's session " + AppState.gameSessionId);
		screen("after the page");
		StartDriver.awaitTasks();
		return d;
	}

	private static void screen(String when) {
		System.out.println("screen (" + when + "): splash " + shown("imageView1") + ", header menu " + shown("headerMenu")
				+ ", bottom menu " + shown("bottomMenu"));
	}

	private static String shown(String name) {
		View v = AppState.mainActivity.findViewById(AppState.mainActivity.getResources().getIdentifier(name, "id",
				AppState.mainActivity.getPackageName()));
		return v.getVisibility() == View.VISIBLE ? "visible" : "hidden";
	}
}

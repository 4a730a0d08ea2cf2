/*
 * Lets tests control MainActivity's start under Robolectric. start builds the activity and puts a
 * Proxy, with this object as handler, in place of the WebView's provider, so postUrl calls land in
 * urls and posts while every other call reaches the real provider. launch adds splashTimer, which
 * moves the clock past the splash and waits for a post or an error dialog. loadGamePage can then
 * follow the last post. runUntil and awaitTasks are the waits all the tests share, and awaitTasks
 * must end every test that starts app tasks.
 */
package jp.co.talvetra.api;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebView;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import jp.co.talvetra.activity.MainActivity;
import jp.co.talvetra.core.AppState;

/**
 * Drives the app's start under Robolectric for the start tests and the start command: launches
 * MainActivity, lets the splash timer and the tasks run, and plays the WebView's part, which
 * Robolectric's WebView does not: it records what postUrl is given and loads a page for real.
 */
public final class StartDriver implements InvocationHandler {
	/**
	 * The network failure message that the start tests compare error() with.
	 */
	public static final String FAILED = "通信に失敗しました。\nネットワーク状態が良い場所で起動してください。";

	/** The URLs and post data given to webView1's postUrl, in order. */
	public final List<String> urls = new ArrayList<String>();
	/**
	 * Post bodies decoded as UTF-8, at the same indexes as urls.
	 */
	public final List<String> posts = new ArrayList<String>();
	/**
	 * Used by tests to pause, stop and destroy the activity between launches.
	 */
	public ActivityController<MainActivity> controller;
	/**
	 * The provider from before the swap; invoke passes every call but postUrl to it.
	 */
	private Object provider;

	/** Launches MainActivity and runs until the game page is posted or an error dialog shows. */
	public static StartDriver launch() {
		StartDriver d = start();
		d.splashTimer();
		return d;
	}

	/** Launches MainActivity: its splash shows and its timer has not yet started the login. */
	public static StartDriver start() {
		StartDriver d = new StartDriver();
		d.controller = Robolectric.buildActivity(MainActivity.class).setup();
		// postUrl goes to the WebView's provider: record it there
		d.provider = ReflectionHelpers.getField(AppState.webView, "mProvider");
		// The proxy implements only the first interface of the provider's class, so mProvider's
		// declared type must be that interface for the assignment to work.
		Class<?> type = d.provider.getClass().getInterfaces()[0];
		ReflectionHelpers.setField(AppState.webView, "mProvider",
				Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, d));
		return d;
	}

	/** Lets the splash timer start the login and waits for its end. */
	public void splashTimer() {
		// Counts the posts already made, so only a new post ends the wait.
		int before = urls.size();
		// Forgets earlier dialogs so error() sees only one shown during this start.
		ShadowAlertDialog.reset();
		// Advances the main looper's clock by 2 s so the splash timer fires, then waits for the
		// login tasks.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		runUntil(() -> urls.size() > before || error() != null);
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		// postUrl is recorded and not passed on, so the WebView loads nothing; loadGamePage does
		// the load when a test needs it.
		if (method.getName().equals("postUrl")) {
			urls.add((String) args[0]);
			posts.add(new String((byte[]) args[1], StandardCharsets.UTF_8));
			return null;
		}
		try {
			return method.invoke(provider, args);
		} catch (InvocationTargetException e) {
			// Rethrows the provider's own exception instead of the reflection wrapper.
			throw e.getCause();
		}
	}

	/** Idles the main looper while background tasks run, until done (at most 30 s). */
	public static void runUntil(BooleanSupplier done) {
		// Each round checks done, idles the main looper, then sleeps 10 ms so background threads
		// can hand over results.
		long end = System.currentTimeMillis() + 30000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/**
	 * Idles the main looper until every AsyncTask started so far, and those their results start,
	 * have ended (at most 30 s each): a task that outlives its test waits for ever on the torn-down
	 * looper, and every later task waits behind it. Each test that starts app tasks calls this last.
	 * A round in which the main looper ran anything goes again: a task that a result started may
	 * have been handed to a pool thread that does not yet count as active.
	 */
	public static void awaitTasks() {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		AtomicBoolean reached = new AtomicBoolean();
		AtomicBoolean ran = new AtomicBoolean();
		do {
			reached.set(false);
			ran.set(false);
			// The marker runs only once every task queued before it on SERIAL_EXECUTOR has ended.
			AsyncTask.SERIAL_EXECUTOR.execute(() -> reached.set(true));
			runUntil(() -> {
				// Records whether the main looper had work at any check in this round;
				// compareAndSet keeps true once it is set.
				ran.compareAndSet(false, !shadowOf(Looper.getMainLooper()).isIdle());
				return reached.get();
			});
			// Checks once more after the marker, then runs whatever is queued.
			ran.compareAndSet(false, !shadowOf(Looper.getMainLooper()).isIdle());
			shadowOf(Looper.getMainLooper()).idle();
		} while (ran.get() || pool.getActiveCount() > 0 || !pool.getQueue().isEmpty());
	}

	/** The message of the error dialog on screen, or null. */
	public static String error() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// ProgressDialog extends AlertDialog, so it is left out here to report only message
		// dialogs.
		if (d == null || !d.isShowing() || d instanceof ProgressDialog) {
			return null;
		}
		return String.valueOf(shadowOf(d).getMessage());
	}

	/**
	 * Loads the last posted game page as the WebView would (its cookies kept in CookieManager)
	 * and tells the page's client it has finished; returns the page.
	 */
	public String loadGamePage() throws IOException {
		// Needs a launch that posted; with urls empty, get throws.
		String url = urls.get(urls.size() - 1);
		CookieManager cookies = CookieManager.getInstance();
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		// Sends the cookies kept from earlier loads of this URL.
		if (cookies.getCookie(url) != null) {
			c.setRequestProperty("Cookie", cookies.getCookie(url));
		}
		try (OutputStream out = c.getOutputStream()) {
			out.write(posts.get(posts.size() - 1).getBytes(StandardCharsets.UTF_8));
		}
		// For a non-200 response the error body is read, so a failed load still returns its text.
		String page = new String((c.getResponseCode() == 200 ? c.getInputStream() : c.getErrorStream()).readAllBytes(), StandardCharsets.UTF_8);
		for (Map.Entry<String, List<String>> h : c.getHeaderFields().entrySet()) {
			// Header names are compared ignoring case; each Set-Cookie value is stored for the URL
			// so later loads send it.
			if ("Set-Cookie".equalsIgnoreCase(h.getKey())) {
				h.getValue().forEach(each -> cookies.setCookie(url, each));
			}
		}
		WebView w = AppState.webView;
		// Runs the client's page-finished handling, which Robolectric does not trigger, then idles
		// so what it posts has run.
		shadowOf(w).getWebViewClient().onPageFinished(w, url);
		shadowOf(Looper.getMainLooper()).idle();
		return page;
	}
}

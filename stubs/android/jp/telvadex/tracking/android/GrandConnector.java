// Stand-in for the Telvadex ad-tracking SDK's connector: it records each call with its arguments
// and the access code stored at that time (see getCalls) and sends nothing.
package jp.telvadex.tracking.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import jp.telvadex.tracking.android.code.MetaData;
import jp.telvadex.tracking.android.utils.MetaDataProxy;

public final class GrandConnector {

	/** One recorded call. */
	public static final class Call {
		public final String method;
		public final String accessCode;
		public final List<String> args;

		Call(String method, String accessCode, String... args) {
			this.method = method;
			this.accessCode = accessCode;
			this.args = Collections.unmodifiableList(Arrays.asList(args));
		}

		@Override
		public String toString() {
			return method + args + " code=" + accessCode;
		}
	}

	private static final List<Call> calls = new ArrayList<Call>();

	private GrandConnector() {
	}

	static void record(Context context, String method, String... args) {
		Call call = new Call(method, MetaDataProxy.getString(context, MetaData.AccessCode), args);
		synchronized (calls) {
			calls.add(call);
		}
	}

	/** The calls recorded so far, oldest first. */
	public static List<Call> getCalls() {
		synchronized (calls) {
			return new ArrayList<Call>(calls);
		}
	}

	public static void clearCalls() {
		synchronized (calls) {
			calls.clear();
		}
	}

	public static void addCourse(Context context, String courseId, String courseName) {
		record(context, "addCourse", courseId, courseName);
	}

	public static void changeCourse(Context context, String courseId, String courseName) {
		record(context, "changeCourse", courseId, courseName);
	}

	public static void removeCourse(Context context, String courseId, String courseName) {
		record(context, "removeCourse", courseId, courseName);
	}

	public static void event(Context context, String eventName, String eventValue) {
		record(context, "event", eventName, eventValue);
	}

	/** There is no tracking site here: the page is "about:blank". */
	public static String getBrowserUrl(Context context, String page) {
		record(context, "getBrowserUrl", page);
		return "about:blank";
	}
}

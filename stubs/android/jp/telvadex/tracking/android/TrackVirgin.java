// Stand-in for the Telvadex ad-tracking SDK's first-launch browser visit: it never opens a
// browser, only records the calls in GrandConnector.getCalls(). Sends nothing.
package jp.telvadex.tracking.android;

import android.app.Activity;
import android.content.Context;

public final class TrackVirgin {

	/** @return false: the visit is never forced. */
	public static boolean isOpenBlowserByFoce(Context context) {
		return false;
	}

	public void openBrowserByForce(Activity activity, String url) {
		GrandConnector.record(activity, "openBrowserByForce", url);
	}

	/** @return false: no browser was opened. */
	public boolean openBrowser(Activity activity, String url, Application application) {
		GrandConnector.record(activity, "openBrowser", url, application == null ? null : application.getPackageName());
		return false;
	}
}

// Stand-in for the Telvadex ad-tracking SDK's REST sender: track() only records the call in
// GrandConnector.getCalls(); nothing is sent.
package jp.telvadex.tracking.android;

import android.content.Context;

public final class Rest {
	private final Context context;

	public Rest(Context context) {
		this.context = context;
	}

	public void track() {
		GrandConnector.record(context, "track", context.getPackageName());
	}
}

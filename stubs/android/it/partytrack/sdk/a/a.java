// Stand-in for the Partytrack ad-tracking SDK's start call: it records the app id and key it is
// given and sends nothing.
package it.partytrack.sdk.a;

import android.content.Context;

public class a {
	public static Context context;
	public static int appId;
	public static String appKey;

	/** Records the app id and key; d.events() then holds "start:<appId>". */
	public static synchronized void a(Context ctx, int id, String key) {
		context = ctx != null && ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
		appId = id;
		appKey = key;
		d.record("start:" + id);
	}
}

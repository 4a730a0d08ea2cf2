/*
 * Stores the context of each GCM broadcast in ContextHolder, then hands the same intent to
 * GcmIntentService under a wake lock that the service releases.
 */
package jp.co.talvetra.push;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// This is set before the service starts because the service reads it.
		ContextHolder.context = context;
        ComponentName comp = new ComponentName(context.getPackageName(),GcmIntentService.class.getName());
        startWakefulService(context, (intent.setComponent(comp)));
        setResultCode(Activity.RESULT_OK);
	}

}

package jp.co.talvetra.push;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import jp.co.talvetra.activity.MainActivity;

/**
 * Handles one GCM intent at a time on a worker thread; only MESSAGE_TYPE_MESSAGE payloads are
 * stored and can raise a notification.
 */
public class GcmIntentService extends IntentService {

	/**
	 * Every notification reuses this ID, so a new push replaces the previous one instead of
	 * stacking.
	 */
	private static int notificationId = 1;
	private static String logTag = "GCM Service";

	public GcmIntentService() {
		super("GcmIntentService");
	}

	@SuppressWarnings("deprecation")
	private void showNotification(String title, String description) {

		NotificationManager notificationManager = (NotificationManager) getSystemService(GcmIntentService.this.NOTIFICATION_SERVICE);
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so tapping always
		// opens MainActivity.
		PendingIntent intent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);

		//Scale the launcher icon for the large icon
        Bitmap largeicon = BitmapFactory.decodeResource(getResources(), getResources().getIdentifier("ic_launcher", "drawable", getPackageName()));
        Resources res = getApplicationContext().getResources();
        int height = (int) res.getDimension(android.R.dimen.notification_large_icon_height);
        int width = (int) res.getDimension(android.R.dimen.notification_large_icon_width);
        // Scales the launcher bitmap to the platform's large-icon dimensions.
        Bitmap bitmap = Bitmap.createScaledBitmap(largeicon, width, height, true);

		// Vibration starts at once, then three 200 ms pulses with 100 ms gaps; the LED blinks blue
		// 3 s on, 3 s off.
		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
				.setAutoCancel(true)
				.setSmallIcon(getResources().getIdentifier("ic_launcher", "drawable", getPackageName()))
				.setLargeIcon(bitmap)
				.setContentTitle(title)
				.setStyle(new NotificationCompat.BigTextStyle().bigText(description))
				.setVibrate(new long[] {0,200,100,200,100,200})
				.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
			    .setLights(Color.BLUE, 3000, 3000)
			    .setContentText(description);

		notificationBuilder.setContentIntent(intent);

		notificationManager.notify(notificationId, notificationBuilder.build());

		//Show the push dialog.
		if (ContextHolder.context != null) {
			// ContextHolder.context comes from the receiver and is not an Activity, so NEW_TASK is
			// required; CLEAR_TOP closes anything above an existing dialog instance.
			Intent i = new Intent(ContextHolder.context, GcmPushDialogActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			ContextHolder.context.startActivity(i);
		}

	}

	@Override
	protected void onHandleIntent(Intent intent) {

		// Title and description come from the GCM payload extras; either is null if the sender
		// omitted it.
		Bundle extras = intent.getExtras();
		String title = intent.getExtras().getString("title");
		String description = intent.getStringExtra("description");

		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);

		// The getMessageType() intent parameter must be the intent you received
		// in your BroadcastReceiver.
		String messageType = gcm.getMessageType(intent);

		if (!extras.isEmpty()) { // has effect of unparcelling Bundle
			/**
			 * Filter messages based on message type; any other message
			 * type is ignored.
			 * */
			if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR
					.equals(messageType)) {
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED
					.equals(messageType)) {
				// If it's a regular GCM message, do some work.
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
					.equals(messageType)) {
				// This loop represents the service doing some work.
				for (int i = 0; i < 5; i++) {
					// Five 500 ms sleeps delay each message by about 2.5 seconds before it is
					// stored.
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				// Post notification of received message.
				// Relies on GcmBroadcastReceiver having set ContextHolder.context before this
				// service ran. Status defaults to 1, and only 1 shows the notification.
				SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ContextHolder.context.getApplicationContext());
				int notificationStatus = settings.getInt("push_notification_status", 1);

				SharedPreferences.Editor editor = settings.edit();
				// Saved for GcmPushDialogActivity, which reads these same keys.
				editor.putString("push_notification_title", title);
		        editor.putString("push_notification_description", description);
		        // commit() writes synchronously, so the dialog started afterwards sees the new
		        // values.
		        editor.commit();

		        if (notificationStatus == 1) {
		        	showNotification(title, description);
		        }
			}
		}

		// Release the wake lock provided by the WakefulBroadcastReceiver.
		GcmBroadcastReceiver.completeWakefulIntent(intent);

	}
}

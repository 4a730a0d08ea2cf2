package jp.co.talvetra.push;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import jp.co.talvetra.core.AppState;

public final class GcmRegistrar {
    /** GCM client */
    GoogleCloudMessaging gcm;

    /** Related Activity */
    private Activity activity;

    /**
     * Registers with GCM when no registration ID is stored or when the app's versionCode differs
     * from the stored one.
     */
    public final void checkRegistration() {
        activity = AppState.mainActivity;
        gcm = GoogleCloudMessaging.getInstance(activity.getApplicationContext());

        String senderIdLog = "Gcm Sender ID: " + AppState.settings.getGcmSenderId();
        String registrationIdLog = "Gcm Registration ID: " + AppState.settings.getGcmRegisteredId();
        String appVersionLog = "Gcm App Version: " + AppState.settings.getGcmAppVersion();

        //Get the appversion
        PackageInfo packageInfo = null;
		try {
			packageInfo = activity.getPackageManager()
					.getPackageInfo(activity.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
        int appversion = packageInfo.versionCode;

        if (AppState.settings.getGcmRegisteredId().equals("") || AppState.settings.getGcmAppVersion() != appversion) {
        	// The version is saved and the old ID cleared before registering, so a failed
        	// registration leaves an empty stored ID, which triggers another attempt.
        	AppState.settings.setGcmAppVersion(appversion);
        	AppState.settings.setGcmRegisteredId("");
        	AppState.settings.savePreferences();
        	RegisterTask registerTask = new RegisterTask(this);
        	registerTask.execute();
        }
    }

}

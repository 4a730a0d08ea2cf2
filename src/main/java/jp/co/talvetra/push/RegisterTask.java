package jp.co.talvetra.push;

import android.os.AsyncTask;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

import jp.co.talvetra.api.HttpRequestTask;
import jp.co.talvetra.core.AppState;

/**
 * Runs GCM registration off the main thread because register() blocks on the network.
 */
final class RegisterTask extends AsyncTask {
    private GcmRegistrar registrar;

    RegisterTask(GcmRegistrar r) {
        super();
        this.registrar = r;
    }

    private String registerDevice() {
        String logData = "";
        try {
            if (registrar.gcm == null) {
                registrar.gcm = GoogleCloudMessaging.getInstance(AppState.mainActivity.getApplicationContext());
            }
            // An IOException skips the steps below and leaves the stored ID unchanged.
            String regid = registrar.gcm.register(AppState.settings.getGcmSenderId());
            logData = "Device registered, registration ID = " + regid;
            // The POST runs as its own task, so the ID is saved locally without waiting for the
            // server's reply; RegistrationResponseHandler clears it again if the server refuses it.
            sendRegistrationId(regid);
            AppState.settings.setGcmRegisteredId(regid);
            AppState.settings.savePreferences();
            } catch (IOException ex) {
            logData = "Error :" + ex.getMessage();
            }
        return logData;
    }

    private void sendRegistrationId(String regid) {
    	String body = "regid=" + regid;
        // The session is sent from AppState.gameSessionId as a query parameter; the body is
        // form-style "regid=<id>".
        String api = "js/sp/pushGoogleGcmRegister.php?ccswf=0.6&ses=" + AppState.gameSessionId;

        HttpRequestTask request = new HttpRequestTask(AppState.settings.getGameUrl() + api, "POST", body, new RegistrationResponseHandler(this));
        request.execute();
    }

    @Override
    protected final Object doInBackground(final Object... params) {
        return registerDevice();
    }

    @Override
    protected final void onPostExecute(final Object msg) {
    }

	private static void logResult(String msg) {

	}
}

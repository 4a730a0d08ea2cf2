package jp.co.talvetra.push;

import java.net.HttpURLConnection;
import java.util.Map;

import jp.co.talvetra.api.MapCallback;
import jp.co.talvetra.core.AppState;

final class RegistrationResponseHandler implements MapCallback {
	private RegisterTask task;

	RegistrationResponseHandler(RegisterTask task) {
	}

	/**
	 * The server reply is read under the key retData. An ID the server did not take is cleared,
	 * so the next registration check registers and sends it again.
	 */
	@Override
	public final Map execute(Map map) {
		map.get("retData");
		if ((Integer) map.get("retStatus") != HttpURLConnection.HTTP_OK) {
			AppState.settings.setGcmRegisteredId("");
			AppState.settings.savePreferences();
		}

		return null;
	}
}

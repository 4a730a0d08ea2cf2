/*
 * Stores a successful schedule response in AppState and redraws the schedule-dependent chrome. It
 * receives the map built by ScheduleFetchTask on the UI thread. Results with status 0 or any
 * non-200 status are ignored.
 */
package jp.co.talvetra.core;

import java.net.HttpURLConnection;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import jp.co.talvetra.api.MapCallback;

final class ScheduleCallback implements MapCallback {
	private GameWebViewClient owner;

	ScheduleCallback(GameWebViewClient owner) {
		this.owner = owner;
	}

	@Override
    public final Map execute(Map data) {
		try {
			int status = (Integer) data.get("retStatus");
			if (status != 0) {
				String responseData = (String) data.get("retData");
				if (status == HttpURLConnection.HTTP_OK) {
					JSONObject json = new JSONObject(responseData);
					// Must be stored before refreshScheduleView runs, because that method reads
					// the schedule only from AppState.scheduleJson.
					AppState.scheduleJson = json;
					owner.refreshScheduleView();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
}

/*
 * Fetches the current user's game status over HTTP GET in the background and hands the result to a
 * MapCallback. doInBackground runs the request and leaves the status code and body in fields.
 * onPostExecute then runs on the UI thread, packs those fields under "retStatus" and "retData",
 * and calls the callback. AsyncTask runs onPostExecute only after doInBackground returns, which is
 * what makes the shared fields safe to read there.
 */
package jp.co.talvetra.core;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import jp.co.talvetra.api.MapCallback;

@SuppressWarnings("unused")
public final class GameStatusFetchTask extends AsyncTask {
	private MapCallback callback = null;
	private GameWebViewClient owner;
	/**
	 * Stays 0 when the request fails before a response code is read. Callbacks treat 0 as "no
	 * response".
	 */
	private int responseStatus = 0;
	/**
	 * Starts empty, and lines are appended to it only on a 200 reply, so any other status is
	 * delivered with an empty body.
	 */
	private String responseData = "";

	public GameStatusFetchTask(GameWebViewClient owner, MapCallback callback) {
		this.callback = callback;
	}

	private Void requestGameStatus() {
		try {
			// The endpoint sits under the configured game URL, and the session id from AppState is
			// appended as the ses parameter. Callers start the task only once gameSessionId is
			// non-empty.
			String requestUrl = new StringBuilder(String.valueOf(AppState.settings.getGameUrl()))
					.append("js/sp/get_user_game_status.php?ccswf=0.6&ses=")
					.append(AppState.gameSessionId).toString();
			URL url = new URL(requestUrl);
			HttpURLConnection conn = (HttpURLConnection) ConnectionFactory.open(url);
			conn.setRequestMethod("GET");
			conn.setDoOutput(false);
			conn.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded; charset=UTF-8");
			conn.addRequestProperty("User-Agent", ApiClient.getUserAgent());
			conn.connect();

			responseStatus = conn.getResponseCode();

			if (responseStatus == HttpURLConnection.HTTP_OK) {
				try (BufferedReader br = new BufferedReader(new InputStreamReader(
						conn.getInputStream()))) {
					// Lines are joined without separators, which keeps a JSON body parseable
					// because JSON does not depend on line breaks between tokens.
					while (true) {
						String line = br.readLine();
						if (line == null) {
							break;
						}
						responseData += line;
					}
				}
			}
			conn.disconnect();
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		return null;
	}

	private void deliverResult() {
		Map map = new HashMap();
		map.put("retData", responseData);
		map.put("retStatus", responseStatus);
		callback.execute(map);
	}

	@Override
	protected final Object doInBackground(Object... params) { 
		return requestGameStatus(); 
	}

	@Override
	protected final void onPostExecute(Object result) {
		Map map = new HashMap();
		map.put("retData", responseData);
		map.put("retStatus", responseStatus);
		callback.execute(map);
	}
}

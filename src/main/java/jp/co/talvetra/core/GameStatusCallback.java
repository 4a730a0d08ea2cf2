/*
 * Turns the player-status response into text for six header views. A GameStatusFetchTask calls
 * execute on the UI thread with the HTTP status under "retStatus" and the body under "retData".
 * When the status is 200, the JSON body is parsed and its level, AP, nickname, daily score, yale
 * points and gill are written into views found by resource name. Any other status leaves the views
 * untouched.
 */
package jp.co.talvetra.core;

import android.widget.TextView;

import java.net.HttpURLConnection;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import jp.co.talvetra.api.MapCallback;

final class GameStatusCallback implements MapCallback {
	private GameWebViewClient owner;

	GameStatusCallback(GameWebViewClient owner) {
		this.owner = owner;
	}

	@Override
    public final Map execute(Map data) {
		try {
			// A status of 0 means the fetch task never read a response code, for example because
			// the connection threw. Such a result is skipped along with any non-200 reply.
			int status = (Integer) data.get("retStatus");
			if (status != 0) {
				String responseData = (String) data.get("retData");
				if (status == HttpURLConnection.HTTP_OK) {
					JSONObject json = new JSONObject(responseData);
					// All six keys are read before any view is touched. If one key is missing, the
					// JSONException jumps past every setText, so the header never shows a mix of
					// old and new values.
					int lv = json.getInt("level");
					int ap = json.getInt("nowAp");
					String name = json.getString("nickname");
					int score = json.getInt("dailyGp");
					int yaile = json.getInt("yalePoint");
					int gill = json.getInt("gill");

					// Views are looked up by name through getIdentifier on every call, not through
					// generated R ids. The layout must therefore contain views with exactly these
					// id names.
					TextView lvText = (TextView) (owner.activity
							.findViewById(owner.activity
									.getResources()
									.getIdentifier("lvText", "id",
											owner.activity.getPackageName())));
					TextView apText = (TextView) (owner.activity
							.findViewById(owner.activity
									.getResources()
									.getIdentifier("apText", "id",
											owner.activity.getPackageName())));
					TextView nicknameText = (TextView) (owner.activity
							.findViewById(owner.activity
									.getResources()
									.getIdentifier("nicknameText", "id",
											owner.activity.getPackageName())));
					TextView scoreText = (TextView) (owner.activity
							.findViewById(owner.activity
									.getResources()
									.getIdentifier("scoreText", "id",
											owner.activity.getPackageName())));
					TextView yealText = (TextView) (owner.activity
							.findViewById(owner.activity
									.getResources()
									.getIdentifier("yealText", "id",
											owner.activity.getPackageName())));
					TextView gillText = (TextView) (owner.activity
							.findViewById(owner.activity
									.getResources()
									.getIdentifier("gillText", "id",
											owner.activity.getPackageName())));
					lvText.setText(String.valueOf(lv));
					apText.setText(String.valueOf(ap));
					nicknameText.setText(name);
					scoreText.setText(String.valueOf(score));
					yealText.setText(String.valueOf(yaile));
					gillText.setText(String.valueOf(gill));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The return value is never read by the fetch task, so null is enough.
		return null;
	}
}

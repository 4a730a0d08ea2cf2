/*
 * Wraps each platform call as a form-encoded POST built by request, which returns the parsed JSON
 * object only for a 200 answer and null for any I/O, status or parse failure. fetch then requires
 * a named key and puts its string into the caller's ValueHolder. login, the token calls and
 * fetchAccountInfo store the whole object, a Pair or the JSON text instead. Every call blocks on
 * the network, so callers such as UserLoginTask run them off the main thread. fetchUserId and
 * fetchAccountInfo also read AppState.settings, and fetchUserId writes to it.
 */
package jp.co.talvetra.core;

import android.app.Activity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

import jp.co.talvetra.data.Pair;
import jp.co.talvetra.data.ValueHolder;

/**
 * Client of the platform REST API under AppSettings.getServerUrl(). Every call returns false when
 * the request fails or the server refuses it, and otherwise fills its holder.
 */
public final class ApiClient {
	private Activity activity = null;

	public ApiClient(Activity activity) {
		this.activity = activity;
	}

	/** The WebView's own agent followed by the app's name and version. */
	public static String getUserAgent() {
		// Both parts come from AppState, so they must be set before the first request.
		return AppState.userAgent + " Talvetra/" + AppState.version;
	}

	/**
	 * Sends one form request and returns the JSON answer, or null unless the server answered 200.
	 */
	private JSONObject request(String path, String... params) {
		try {
			StringBuilder body = new StringBuilder();
			// Params alternate name and value, and the i + 1 bound drops a trailing name that has
			// no value. Names go in unencoded and values are UTF-8 URL-encoded, so ("a", "x y")
			// gives a=x+y.
			for (int i = 0; i + 1 < params.length; i += 2) {
				if (body.length() > 0) body.append('&');
				body.append(params[i]).append('=').append(URLEncoder.encode(String.valueOf(params[i + 1]), "UTF-8"));
			}
			// ConnectionFactory sets the timeouts and, for https, the TLS setup.
			HttpURLConnection conn = ConnectionFactory.open(new URL(AppState.settings.getServerUrl() + path));
			conn.addRequestProperty("User-Agent", getUserAgent());
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			// Closing the writer sends the body; getResponseCode then waits for the server's
			// answer.
			OutputStreamWriter out = new OutputStreamWriter(conn.getOutputStream(), "UTF-8");
			out.write(body.toString());
			out.close();
			// Any other status, including an error page, yields null, so callers see the same
			// false as for a network failure.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
			StringBuilder sb = new StringBuilder();
			String line;
			// readLine drops line breaks, which JSON does not need between tokens.
			while ((line = br.readLine()) != null) {
				sb.append(line);
			}
			br.close();
			return new JSONObject(sb.toString());
		} catch (IOException e) {
			return null;
		} catch (JSONException e) {
			return null;
		}
	}

	/** Puts the named string of the answer into the holder. */
	private boolean fetch(ValueHolder holder, String key, String path, String... params) {
		JSONObject json = request(path, params);
		// A 200 answer without the key also counts as failure and leaves the holder unchanged.
		if (json == null || !json.has(key)) {
			return false;
		}
		// optString turns a non-string value into its text, so a JSON true under result reaches
		// the holder as "true".
		holder.setValue(json.optString(key));
		return true;
	}

	/** A token that the mail-code calls hand back. */
	public final boolean checkConnection(ValueHolder holder) {
		return fetch(holder, "token", "/api/rest/connection/@check");
	}

	/** "true" once the server has sent a new code for the pending login. */
	public final boolean resendAuthCode(String token, String uniqueId, ValueHolder holder) {
		return fetch(holder, "result", "/api/rest/auth/@resend", "token", token, "unique_id", uniqueId);
	}

	/** "true" when the code is the one sent for the pending login. */
	public final boolean verifyAuthCode(String token, String uniqueId, String code, ValueHolder holder) {
		return fetch(holder, "result", "/api/rest/auth/@verify", "token", token, "unique_id", uniqueId, "code", code);
	}

	/**
	 * Starts a login by mail address and password; the holder gets the server's answer (unique_id,
	 * user_id, password, grade, or error).
	 */
	public final boolean login(String mail, String password, ValueHolder holder) {
		// Unlike fetch, any parsable 200 answer succeeds here; a refusal stays in the object's
		// error field for the caller to read.
		JSONObject json = request("/api/rest/auth/@login", "mail", mail, "password", password);
		if (json == null) {
			return false;
		}
		holder.setValue(json);
		return true;
	}

	/** The stored user id; a new install first registers as a guest and keeps its id and password. */
	public final boolean fetchUserId(ValueHolder holder) {
		// An empty stored user name marks a device that has not registered yet.
		if (AppState.settings.getUserName().length() == 0) {
			JSONObject json = request("/api/rest/user/@guest");
			if (json == null) {
				return false;
			}
			// Missing fields become empty strings, and an empty name would trigger a new guest
			// registration on the next call.
			AppState.settings.setUserName(json.optString("user_id"));
			AppState.settings.setPassword(json.optString("password"));
			// A guest starts at grade 0; savePreferences persists the name, password and grade
			// before the id is returned.
			AppState.settings.setGrade(0);
			AppState.settings.savePreferences();
		}
		holder.setValue(AppState.settings.getUserName());
		return true;
	}

	/** Pair(accessToken, zacToken) of a guest. */
	public final boolean fetchTokens(String userId, String password, String zacToken, ValueHolder holder) {
		JSONObject json = request("/api/rest/token/@guest", "user_id", userId, "password", password, "zac_token", zacToken);
		if (json == null) {
			return false;
		}
		// Missing tokens become empty strings inside the Pair rather than failing the call.
		holder.setValue(new Pair(json.optString("access_token"), json.optString("zac_token")));
		return true;
	}

	/** Pair(accessToken, zacToken) of a member. */
	public final boolean fetchAccessToken(String userId, String password, String zacToken, String type, ValueHolder holder) {
		JSONObject json = request("/api/rest/token/@member", "user_id", userId, "password", password, "zac_token", zacToken, "type", type);
		if (json == null) {
			return false;
		}
		holder.setValue(new Pair(json.optString("access_token"), json.optString("zac_token")));
		return true;
	}

	/** The st value of a guest's session. */
	public final boolean fetchServerSync(String userId, String accessToken, String zacToken, ValueHolder holder) {
		// Same endpoint as fetchServerSyncGrade1; only the grade value differs, 0 here and 1
		// there.
		return fetch(holder, "st", "/api/rest/sync/@server", "user_id", userId, "access_token", accessToken, "zac_token", zacToken, "grade", "0");
	}

	/** The st value of a member's session. */
	public final boolean fetchServerSyncGrade1(String userId, String accessToken, String zacToken, ValueHolder holder) {
		return fetch(holder, "st", "/api/rest/sync/@server", "user_id", userId, "access_token", accessToken, "zac_token", zacToken, "grade", "1");
	}

	/** The account information as the server's JSON text. */
	public final boolean fetchAccountInfo(String userId, ValueHolder holder) {
		// The access token is read from the settings, not passed in, so it must be stored before
		// this call.
		JSONObject json = request("/api/rest/user/@info", "user_id", userId, "access_token", AppState.settings.getAccessToken());
		if (json == null) {
			return false;
		}
		// Stored as text, so the holder carries a String here, not the JSONObject.
		holder.setValue(json.toString());
		return true;
	}

	/** The payment server's public key (Base64 X.509). */
	public final boolean loadServerPublicKey(ValueHolder holder) {
		return fetch(holder, "public_key", "/api/rest/payment/@publickey");
	}
}

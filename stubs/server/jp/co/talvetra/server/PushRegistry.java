/*
 * Stand-in server, the game site's js/sp/pushGoogleGcmRegister.php: keeps the GCM registration id
 * posted as "regid" for the user of the game session in the "ses" query parameter.
 * Part of StandInServer.
 */
package jp.co.talvetra.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jp.co.talvetra.server.StandInServer.User;

public final class PushRegistry implements HttpHandler {
	/** user id → the registration id last posted for that user */
	public static final Map<String, String> registrationIds = new ConcurrentHashMap<String, String>();

	@Override
	public void handle(HttpExchange ex) throws IOException {
		StandInServer.record(ex);
		if (!ex.getRequestMethod().equals("POST")) {
			StandInServer.json(ex, 405, "error", "POST only");
			return;
		}
		User u = StandInServer.userOfGameSession(StandInServer.query(ex).get("ses"));
		String regid = StandInServer.form(ex).get("regid");
		if (u == null) {
			StandInServer.json(ex, 401, "error", "invalid session");
			return;
		}
		if (regid == null || regid.isEmpty()) {
			StandInServer.json(ex, 400, "error", "no regid");
			return;
		}
		registrationIds.put(u.id, regid);
		StandInServer.log.add("push: registered " + regid + " for user " + u.id);
		StandInServer.json(ex, 200, "result", "ok");
	}
}

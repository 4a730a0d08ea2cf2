/*
 * Stand-in server, the game site under /game/: the game page (which sets the session cookie
 * named in setting.xml), js/sp/stVerify.php, js/sp/jsapi.js, and the parts of the other issues.
 * Part of StandInServer.
 */
package jp.co.talvetra.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;

final class GameSite implements HttpHandler {
	private final HttpHandler status = new GameStatus();
	private final HttpHandler push = new PushRegistry();

	@Override
	public void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		if (path.endsWith("/league_schedule.php") || path.endsWith("/get_user_game_status.php")) {
			status.handle(ex);
			return;
		}
		if (path.endsWith("/pushGoogleGcmRegister.php")) {
			push.handle(ex);
			return;
		}
		StandInServer.record(ex);
		StandInServer.json(ex, 404, "error", "not found");
	}
}

/*
 * Stand-in server, the game site under /game/: the game page (which sets the session cookie
 * named in setting.xml), js/sp/stVerify.php, js/sp/jsapi.js, and the parts of the other issues.
 * Part of StandInServer.
 */
package jp.co.talvetra.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;

import jp.co.talvetra.server.StandInServer.User;

final class GameSite implements HttpHandler {
	/** The cookie of a game session, as setting.xml's game-session key names it. */
	static final String SESSION_COOKIE = "ses";

	/** The page script the app injects: `jsapi` calls the activity's "api" bridge. */
	static final String JSAPI = """
			var jsapi = {
				playBgm: function (name) { api.playBgm(name); },
				stopBgm: function () { api.stopBgm(); },
				playSe: function (name, callback) { var id = api.playSe(name); if (callback) callback(id); return id; },
				stopSe: function (id) { api.stopSe(id); },
				setVolumeBgm: function (vol) { api.setVolumeBgm(vol); },
				getVolumeBgm: function (callback) { var v = api.getVolumeBgm(); if (callback) callback(v); return v; },
				setVolumeSe: function (vol) { api.setVolumeSe(vol); },
				getVolumeSe: function (callback) { var v = api.getVolumeSe(); if (callback) callback(v); return v; },
				setVolumeHistoryBgm: function (vol) { api.setVolumeHistoryBgm(vol); },
				getVolumeHistoryBgm: function () { return api.getVolumeHistoryBgm(); },
				setVolumeHistorySe: function (vol) { api.setVolumeHistorySe(vol); },
				getVolumeHistorySe: function () { return api.getVolumeHistorySe(); },
				setBackButtonCallback: function (name) { api.setBackButtonCallback(name); },
				vibrate: function (ms) { api.vibrate(ms || 0); },
				getViewWidth: function () { return api.getViewWidth(); },
				getViewHeight: function () { return api.getViewHeight(); },
				getPushNotificationStatus: function () { return api.getPushNotificationStatus(); },
				setPushNotificationStatus: function (on) { api.setPushNotificationStatus(on); },
				getOs: function () { return api.getOs(); },
				resetGame: function () { api.resetGame(); },
				showLogin: function () { api.showLogin(); },
				showPay: function () { api.showPay(); },
				showCommunity: function () { api.showCommunity(); },
				showItemPay: function (coin, name, price, amount, description, img, payId, callback, endpoint) {
					api.showItemPay(coin, name, price, amount, description, img, payId, callback, endpoint);
				},
				pay: function (productId, title, autoRenewing, callback) { api.pay(productId, title, !!autoRenewing, callback); }
			};
			""";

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
		if (path.equals("/game/")) {
			gamePage(ex);
		} else if (path.equals("/game/js/sp/stVerify.php")) {
			// the timer's check: is the game session of ?ses= still known
			User u = StandInServer.userOfGameSession(StandInServer.query(ex).get("ses"));
			StandInServer.json(ex, 200, "result", u != null);
		} else if (path.equals("/game/js/sp/jsapi.js")) {
			StandInServer.send(ex, 200, "text/javascript; charset=UTF-8", JSAPI);
		} else {
			StandInServer.json(ex, 404, "error", "not found");
		}
	}

	/**
	 * The top of the game: posted with the st of a sync, it opens a game session for that user and
	 * sets its cookie; later visits show the page for the session in the cookie.
	 */
	private static void gamePage(HttpExchange ex) throws IOException {
		String st = StandInServer.form(ex).get("st");
		String id = st == null ? null : StandInServer.sessions.get(st);
		String ses;
		if (id != null) {
			ses = StandInServer.newToken(16);
			StandInServer.gameSessions.put(ses, id);
			ex.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=" + ses + "; Path=/game/");
		} else {
			ses = StandInServer.cookies(ex).get(SESSION_COOKIE);
		}
		User u = StandInServer.userOfGameSession(ses);
		if (u == null) {
			StandInServer.send(ex, 403, "text/html; charset=UTF-8",
					"<html><head><title>403 ログインしてください</title></head><body>ログインしてください</body></html>");
			return;
		}
		StandInServer.send(ex, 200, "text/html; charset=UTF-8", "<html><head><meta charset=\"UTF-8\"><title>Talvetra</title>"
				+ "<script src=\"js/sp/jsapi.js\"></script></head><body>"
				+ "<p>" + u.nickname + "</p>"
				+ "<p><a href=\"mypage.php?ses=" + ses + "\">マイページ</a></p>"
				+ "</body></html>");
	}
}

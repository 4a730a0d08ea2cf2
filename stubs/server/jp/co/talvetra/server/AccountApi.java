/*
 * Stand-in server, platform REST API: guests and members, tokens, the st of a sync, account info
 * and the login by mail code. Part of StandInServer.
 */
package jp.co.talvetra.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import jp.co.talvetra.server.StandInServer.User;

final class AccountApi implements HttpHandler {
	/** A login waiting for its mail code. */
	private static final class PendingLogin {
		final String userId;
		String code;

		PendingLogin(String userId, String code) {
			this.userId = userId;
			this.code = code;
		}
	}

	private static final Map<String, PendingLogin> pending = new ConcurrentHashMap<String, PendingLogin>();
	private static final Set<String> connectionTokens = ConcurrentHashMap.newKeySet();
	/** zac token → user id */
	private static final Map<String, String> zacTokens = new ConcurrentHashMap<String, String>();

	/** Makes a member (grade 1) that can log in by mail and password. */
	static User addMember(String mail, String password) {
		User u = StandInServer.newUser(1);
		u.mail = mail;
		u.password = password;
		return u;
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		StandInServer.record(ex);
		String path = ex.getRequestURI().getPath().substring("/api/rest".length());
		Map<String, String> f = StandInServer.form(ex);
		User u = f.containsKey("user_id") ? StandInServer.users.get(f.get("user_id")) : null;
		switch (path) {
		case "/user/@guest": {
			User g = StandInServer.newUser(0);
			StandInServer.json(ex, 200, "user_id", g.id, "password", g.password);
			return;
		}
		case "/token/@guest":
		case "/token/@member": {
			int grade = path.equals("/token/@guest") ? 0 : 1;
			if (u == null || u.grade != grade || !u.password.equals(f.get("password"))) {
				StandInServer.json(ex, 401, "error", "invalid user or password");
				return;
			}
			String access = StandInServer.newToken(16);
			StandInServer.accessTokens.put(access, u.id);
			// the zac token stays with the device and follows the user who logs in on it
			String zac = f.get("zac_token");
			if (zac == null || !zacTokens.containsKey(zac)) {
				zac = StandInServer.newToken(16);
			}
			zacTokens.put(zac, u.id);
			StandInServer.json(ex, 200, "access_token", access, "zac_token", zac);
			return;
		}
		case "/sync/@server": {
			if (u == null || !u.id.equals(StandInServer.accessTokens.get(f.get("access_token")))
					|| !u.id.equals(zacTokens.get(f.get("zac_token"))) || !String.valueOf(u.grade).equals(f.get("grade"))) {
				StandInServer.json(ex, 401, "error", "invalid token");
				return;
			}
			String st = StandInServer.newToken(16);
			StandInServer.sessions.put(st, u.id);
			StandInServer.json(ex, 200, "st", st);
			return;
		}
		case "/user/@info": {
			if (u == null || !u.id.equals(StandInServer.accessTokens.get(f.get("access_token")))) {
				StandInServer.json(ex, 401, "error", "invalid token");
				return;
			}
			StandInServer.json(ex, 200, "user_id", u.id, "nickname", u.nickname, "grade", u.grade, "coin", u.coins);
			return;
		}
		case "/connection/@check": {
			String token = StandInServer.newToken(8);
			connectionTokens.add(token);
			StandInServer.json(ex, 200, "token", token);
			return;
		}
		case "/auth/@login": {
			User member = null;
			for (User each : StandInServer.users.values()) {
				if (each.grade == 1 && each.mail.equals(f.get("mail"))) {
					member = each;
				}
			}
			if (member == null || !member.password.equals(f.get("password"))) {
				StandInServer.json(ex, 200, "error", "メールアドレスまたはパスワードが違います");
				return;
			}
			String uniqueId = StandInServer.newToken(8);
			pending.put(uniqueId, new PendingLogin(member.id, sendCode(member)));
			StandInServer.json(ex, 200, "unique_id", uniqueId, "user_id", member.id, "password", member.password, "grade", member.grade);
			return;
		}
		case "/auth/@resend":
		case "/auth/@verify": {
			PendingLogin login = pending.get(String.valueOf(f.get("unique_id")));
			if (!connectionTokens.remove(String.valueOf(f.get("token")))) {
				StandInServer.json(ex, 403, "error", "invalid token");
				return;
			}
			boolean ok = login != null;
			if (ok && path.equals("/auth/@resend")) {
				login.code = sendCode(StandInServer.users.get(login.userId));
			} else if (ok) {
				ok = login.code.equals(f.get("code"));
				if (ok) {
					pending.remove(f.get("unique_id"));
				}
			}
			StandInServer.json(ex, 200, "result", String.valueOf(ok));
			return;
		}
		default:
			StandInServer.json(ex, 404, "error", "not found");
		}
	}

	/** "Mails" a new code: the log holds it. */
	private static String sendCode(User u) {
		String code = String.valueOf(100000 + (int) (Math.random() * 900000));
		StandInServer.log.add("mail to " + u.mail + ": code " + code);
		return code;
	}
}

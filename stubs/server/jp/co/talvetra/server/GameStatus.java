/*
 * Stand-in server, the game site's league schedule (js/sp/league_schedule.php) and a player's
 * game status (js/sp/get_user_game_status.php), both for the game session in ?ses=.
 * Leagues open every leagueEvery ms from leagueStart and stay open leagueLength ms; the schedule
 * lists today's leagues (local time, "HH:mm", a league over midnight closes today at "24:00").
 * Part of StandInServer.
 */
package jp.co.talvetra.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jp.co.talvetra.server.StandInServer.User;

public final class GameStatus implements HttpHandler {
	private static final long HOUR = 60 * 60 * 1000L;

	/** A user's game state. */
	public static final class Player {
		public int level = 1;
		public int nowAp = 10;
		public int dailyGp = 0;
		public int yalePoint = 0;
		public int gill = 500;
	}

	/** user id → game state */
	private static final Map<String, Player> players = new ConcurrentHashMap<String, Player>();

	/** The opening of one league (ms since the epoch); by default today's 12:00. */
	public static long leagueStart = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli() + 12 * HOUR;
	public static long leagueEvery = 6 * HOUR;
	public static long leagueLength = HOUR;

	public static Player player(User u) {
		return players.computeIfAbsent(u.id, id -> new Player());
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		StandInServer.record(ex);
		User u = StandInServer.userOfGameSession(StandInServer.query(ex).get("ses"));
		if (u == null) {
			StandInServer.json(ex, 403, "error", "invalid session");
			return;
		}
		if (ex.getRequestURI().getPath().endsWith("/league_schedule.php")) {
			StandInServer.json(ex, 200, "schedule", new StandInServer.Raw(schedule(System.currentTimeMillis())));
			return;
		}
		Player p = player(u);
		StandInServer.json(ex, 200, "level", p.level, "nowAp", p.nowAp, "nickname", u.nickname,
				"dailyGp", p.dailyGp, "yalePoint", p.yalePoint, "gill", p.gill);
	}

	/** Today's leagues at the time now, cut at the day's ends. */
	static String schedule(long now) {
		ZoneId zone = ZoneId.systemDefault();
		LocalDate today = new Date(now).toInstant().atZone(zone).toLocalDate();
		long dayStart = today.atStartOfDay(zone).toInstant().toEpochMilli();
		long dayEnd = today.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli();
		SimpleDateFormat hm = new SimpleDateFormat("HH:mm");
		List<String> items = new ArrayList<String>();
		long open = leagueStart + Math.floorDiv(dayStart - leagueStart, leagueEvery) * leagueEvery;
		for (; open < dayEnd; open += leagueEvery) {
			long close = open + leagueLength;
			if (close <= dayStart) {
				continue;
			}
			items.add(StandInServer.object("open_dt", hm.format(new Date(Math.max(open, dayStart))),
					"close_dt", close >= dayEnd ? "24:00" : hm.format(new Date(close))));
		}
		return StandInServer.array(items);
	}
}

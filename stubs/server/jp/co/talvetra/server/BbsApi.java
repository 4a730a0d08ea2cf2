/*
 * Stand-in server, the board: boards, their threads and comments in memory, the poster known by
 * the st cookie. Answers /api/rest/bbs/... as the callbacks of jp.co.talvetra.bbs read it
 * (a JSON object with total_results and entry; result "true" for a post or a delete).
 * Part of StandInServer.
 */
package jp.co.talvetra.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jp.co.talvetra.server.StandInServer.User;

final class BbsApi implements HttpHandler {
	private static final class Comment {
		final int id;
		final String userId;
		final String text;
		final String createDt;

		Comment(int id, String userId, String text) {
			this.id = id;
			this.userId = userId;
			this.text = text;
			this.createDt = now();
		}
	}

	private static final class Topic {
		final int id;
		final String userId;
		final String title;
		final String comment;
		final String createDt;
		String lastUpdateDt;
		/** order of the last post, newest first in the list */
		long lastUpdate;
		final List<Comment> comments = new ArrayList<Comment>();

		Topic(int id, String userId, String title, String comment) {
			this.id = id;
			this.userId = userId;
			this.title = title;
			this.comment = comment;
			this.createDt = now();
			this.lastUpdateDt = createDt;
			this.lastUpdate = ++sequence;
		}
	}

	private static final class Board {
		final int id;
		final String name;
		final String description;
		final List<Topic> topics = new ArrayList<Topic>();

		Board(int id, String name, String description) {
			this.id = id;
			this.name = name;
			this.description = description;
		}
	}

	private static final Map<Integer, Board> boards = new LinkedHashMap<Integer, Board>();
	private static long sequence = 0;
	private static int nextId = 0;

	static {
		addBoard("お知らせ", "運営からのお知らせです。\n書き込みは各掲示板へどうぞ。");
		addBoard("雑談", "なんでも自由に話そう。");
		addBoard("攻略・質問", "攻略情報の交換や質問はこちら。\n先に過去のスレッドを探してみよう。");
	}

	private static void addBoard(String name, String description) {
		Board b = new Board(boards.size() + 1, name, description);
		boards.put(b.id, b);
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		StandInServer.record(ex);
		String[] p = ex.getRequestURI().getPath().substring("/api/rest/bbs/".length()).split("/");
		boolean get = ex.getRequestMethod().equals("GET");
		Map<String, String> f = get ? null : StandInServer.form(ex);
		User u = StandInServer.userOfSt(ex);
		if (u == null) {
			StandInServer.json(ex, 401, "error", "not logged in");
			return;
		}
		synchronized (boards) {
			try {
				if (get && p.length == 1 && p[0].equals("@all")) {
					listBoards(ex);
					return;
				}
				Board b = boards.get(Integer.valueOf(p[0]));
				if (b == null) {
					StandInServer.json(ex, 404, "error", "no such board");
				} else if (get && p.length == 2 && p[1].equals("@all")) {
					listTopics(ex, b, u);
				} else if (get && p.length == 3 && p[2].equals("@all")) {
					listComments(ex, topic(b, p[1]), u);
				} else if (!get && p.length == 3 && p[1].equals("create") && p[2].equals("@thread")) {
					String title = f.get("title");
					String comment = f.get("comment");
					if (title == null || title.isEmpty() || comment == null || comment.isEmpty()) {
						StandInServer.json(ex, 400, "error", "title and comment are needed");
						return;
					}
					b.topics.add(new Topic(++nextId, u.id, title, comment));
					StandInServer.json(ex, 200, "result", "true");
				} else if (!get && p.length == 4 && p[1].equals("create") && p[3].equals("@comment")) {
					Topic t = topic(b, p[2]);
					String comment = f.get("comment");
					if (t == null || comment == null || comment.isEmpty()) {
						StandInServer.json(ex, t == null ? 404 : 400, "error", "no such thread or no comment");
						return;
					}
					Comment c = new Comment(++nextId, u.id, comment);
					t.comments.add(c);
					t.lastUpdateDt = c.createDt;
					t.lastUpdate = ++sequence;
					StandInServer.json(ex, 200, "result", "true");
				} else if (!get && (p.length == 3 || p.length == 4) && p[1].equals("delete")) {
					delete(ex, b, topic(b, p[2]), p.length == 4 ? p[3] : null, u);
				} else {
					StandInServer.json(ex, 404, "error", "not found");
				}
			} catch (NumberFormatException e) {
				StandInServer.json(ex, 404, "error", "not found");
			}
		}
	}

	private static Topic topic(Board b, String id) {
		for (Topic t : b.topics) {
			if (t.id == Integer.parseInt(id)) {
				return t;
			}
		}
		return null;
	}

	private static String nickname(String userId) {
		User u = StandInServer.users.get(userId);
		return u == null ? "" : u.nickname;
	}

	private static void list(HttpExchange ex, List<String> entries) throws IOException {
		StandInServer.json(ex, 200, "total_results", entries.size(), "entry", new StandInServer.Raw(StandInServer.array(entries)));
	}

	private static void listBoards(HttpExchange ex) throws IOException {
		List<String> entries = new ArrayList<String>();
		for (Board b : boards.values()) {
			entries.add(StandInServer.object("bbs_id", b.id, "name", b.name, "description", b.description));
		}
		list(ex, entries);
	}

	private static void listTopics(HttpExchange ex, Board b, User u) throws IOException {
		List<Topic> sorted = new ArrayList<Topic>(b.topics);
		sorted.sort((x, y) -> Long.compare(y.lastUpdate, x.lastUpdate));
		List<String> entries = new ArrayList<String>();
		for (Topic t : sorted) {
			entries.add(StandInServer.object("bbs_thread_id", t.id, "title", t.title, "nickname", nickname(t.userId),
					"user_id", t.userId, "comment", t.comment, "create_dt", t.createDt, "msg_count", t.comments.size(),
					"last_update_dt", t.lastUpdateDt, "can_delete", t.userId.equals(u.id)));
		}
		list(ex, entries);
	}

	private static void listComments(HttpExchange ex, Topic t, User u) throws IOException {
		if (t == null) {
			StandInServer.json(ex, 404, "error", "no such thread");
			return;
		}
		List<String> entries = new ArrayList<String>();
		for (Comment c : t.comments) {
			entries.add(StandInServer.object("bbs_comment_id", c.id, "nickname", nickname(c.userId), "user_id", c.userId,
					"comment", c.text, "create_dt", c.createDt, "can_delete", c.userId.equals(u.id)));
		}
		list(ex, entries);
	}

	/** Deletes a thread (commentId null) or one of its comments; only its poster may. */
	private static void delete(HttpExchange ex, Board b, Topic t, String commentId, User u) throws IOException {
		Comment c = null;
		if (t != null && commentId != null) {
			for (Comment each : t.comments) {
				if (each.id == Integer.parseInt(commentId)) {
					c = each;
				}
			}
		}
		if (t == null || (commentId != null && c == null)) {
			StandInServer.json(ex, 404, "error", "not found");
		} else if (!(c == null ? t.userId : c.userId).equals(u.id)) {
			StandInServer.json(ex, 403, "error", "not your post");
		} else {
			if (c == null) {
				b.topics.remove(t);
			} else {
				t.comments.remove(c);
			}
			StandInServer.json(ex, 200, "result", "true");
		}
	}
}

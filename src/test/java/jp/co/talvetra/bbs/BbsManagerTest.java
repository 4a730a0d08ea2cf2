package jp.co.talvetra.bbs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import jp.co.talvetra.activity.BbsActivity;
import jp.co.talvetra.api.StartDriver;
import jp.co.talvetra.core.AppSettings;
import jp.co.talvetra.core.AppState;
import jp.co.talvetra.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class BbsManagerTest {
	/**
	 * The exact call that ends every load and every rejected input; tests compare whole entries
	 * against it.
	 */
	private static final String HIDE = "javascript:$.mobile.loading('hide');";

	/** Keeps every script Java sends to the page, with \\uXXXX read back. */
	static final class PageView extends WebView {
		final List<String> urls = new ArrayList<String>();
		final List<String> raw = new ArrayList<String>();

		PageView(Context c) {
			super(c);
		}

		@Override
		public void loadUrl(String url) {
			raw.add(url);
			Matcher m = Pattern.compile("\\\\u([0-9a-f]{4})").matcher(url);
			StringBuffer sb = new StringBuffer();
			while (m.find()) {
				// quoteReplacement is needed because a decoded character such as $ or \ would
				// otherwise be read as a group reference or escape by appendReplacement.
				m.appendReplacement(sb, Matcher.quoteReplacement(String.valueOf((char) Integer.parseInt(m.group(1), 16))));
			}
			urls.add(m.appendTail(sb).toString());
		}
	}

	private BbsActivity activity;
	private PageView page;
	private BbsManager bbs;
	private StandInServer.User user;
	private String ownSt;
	private final String tag = StandInServer.newToken(3);

	@Before
	public void setUp() throws Exception {
		StandInServer.start();
		activity = Robolectric.buildActivity(BbsActivity.class).setup().get();
		AppState.settings = new AppSettings(activity);
		user = login();
		ownSt = AppState.serverSyncToken;
		page = new PageView(activity);
		bbs = new BbsManager(activity, page);
	}

	private static StandInServer.User login() {
		StandInServer.User u = StandInServer.newUser(0);
		String st = StandInServer.newToken(16);
		// The server maps the token to the user id, and BbsManager sends whatever token AppState
		// holds, so this user becomes the poster of later requests.
		StandInServer.sessions.put(st, u.id);
		AppState.serverSyncToken = st;
		return u;
	}

	private List<String> calls(String call) {
		List<String> found = new ArrayList<String>();
		// Iterates over a copy, so a loadUrl that arrives during the loop cannot break the
		// iteration.
		for (String u : new ArrayList<String>(page.urls)) {
			if (u.startsWith("javascript:" + call)) found.add(u);
		}
		return found;
	}

	/** Idles the main looper until the page got n calls starting with the call, and returns them. */
	private List<String> await(String call, int n) throws InterruptedException {
		// Up to 1000 rounds of idle plus 10 ms, about ten seconds in all; the assert afterwards
		// fails both on a timeout and on too many matching calls.
		for (int i = 0; i < 1000 && calls(call).size() < n; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertEquals(call, n, calls(call).size());
		return calls(call);
	}

	private String createThread(int bbsId, String title, String comment) throws InterruptedException {
		// Earlier results are counted first, so get(n) returns the result of this create and not
		// an older one.
		int n = calls("btnCreateThreadResult").size();
		bbs.createBbsThread(bbsId, title, comment);
		return await("btnCreateThreadResult", n + 1).get(n);
	}

	private void createComment(int bbsId, int threadId, String comment) throws InterruptedException {
		int n = calls("btnCreateCommentResult").size();
		bbs.createBbsComment(bbsId, threadId, comment);
		assertEquals("javascript:btnCreateCommentResult(\"true\");", await("btnCreateCommentResult", n + 1).get(n));
	}

	/** The addBbsThreadItem of the titled thread in a fresh list, or null. */
	private String threadItem(int bbsId, String title) throws InterruptedException {
		page.urls.clear();
		bbs.loadBbsThreadPage(bbsId);
		await("$.mobile.loading('hide')", 1);
		for (String u : page.urls) {
			// The title is the second argument, so matching `, "title", ` skips the id and the
			// comment fields.
			if (u.startsWith("javascript:addBbsThreadItem(") && u.contains(", \"" + title + "\", ")) return u;
		}
		return null;
	}

	private int threadId(int bbsId, String title) throws InterruptedException {
		// Takes the first quoted number, the thread id: `addBbsThreadItem("12", ...` gives 12.
		return Integer.parseInt(threadItem(bbsId, title).replaceAll("^[^\"]*\"(\\d+)\".*", "$1"));
	}

	@After
	public void tearDown() {
		// Waits for the manager's background tasks so none outlive the test and write into the
		// next one.
		StartDriver.awaitTasks();
	}

	@Test
	public void boardsAreAddedEscapedWithLineBreaksThenLoadingHides() throws Exception {
		bbs.loadBbsPage();
		await("$.mobile.loading('hide')", 1);
		// Three addBbsItem calls for the three boards, then HIDE.
		assertEquals(page.urls.toString(), 4, page.urls.size());
		assertEquals("javascript:addBbsItem(\"1\", \"お知らせ\", \"運営からのお知らせです。<br />書き込みは各掲示板へどうぞ。\");", page.urls.get(0));
		assertTrue(page.raw.get(0), page.raw.get(0).matches("[ -;=?-~]*"));
		assertTrue(page.urls.get(2).startsWith("javascript:addBbsItem(\"3\", \"攻略・質問\""));
		assertEquals(HIDE, page.urls.get(3));
	}

	@Test
	public void latestThreeThreadsAreMarkedNewOrUpdated() throws Exception {
		// Four threads on board 3, then a reply to T3. The expected description lists T3 as 更新
		// first, then T4 and T2 as 新規, and leaves out T1, the oldest.
		for (int i = 1; i <= 4; i++) {
			createThread(3, "T" + i + tag, "c");
		}
		createComment(3, threadId(3, "T3" + tag), "re");
		page.urls.clear();
		bbs.loadBbsLatest3Thread(3);
		String d = await("setBbsItemDescription", 1).get(0);
		String dt = "\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d ";
		assertTrue(d, d.matches("javascript:setBbsItemDescription\\(\"3\", \"\\[更新\\] " + dt + "T3" + tag + " <br/>\\[新規\\] "
				+ dt + "T4" + tag + " <br/>\\[新規\\] " + dt + "T2" + tag + " <br/>\"\\);"));
		// HIDE is the second entry, so exactly one description call comes before it.
		assertEquals(HIDE, page.urls.get(1));
	}

	@Test
	public void threadListSendsNineFieldsAndCanDeleteOnlyOwnThreads() throws Exception {
		createThread(2, "nine" + tag, "first\nline");
		String dt = "\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d";
		String item = threadItem(2, "nine" + tag);
		// Nine fields: id, title, nickname, user id, comment with its newline intact, a date, 0,
		// another date, and "true" because the current login created the thread.
		assertTrue(item, item.matches("javascript:addBbsThreadItem\\(\"\\d+\", \"nine" + tag + "\", \"" + user.nickname + "\", \""
				+ user.id + "\", \"first\nline\", \"" + dt + "\", \"0\", \"" + dt + "\", \"true\"\\);"));
		login();
		// After another user logs in, the same thread ends in "false".
		assertTrue(threadItem(2, "nine" + tag).endsWith("\"false\");"));
		page.urls.clear();
		// An unknown board yields only the HIDE call, with no items.
		bbs.loadBbsThreadPage(999);
		await("$.mobile.loading('hide')", 1);
		assertEquals(1, page.urls.size());
	}

	@Test
	public void commentsAreListedThenTheBasedItemAndTextArrivesWhole() throws Exception {
		createThread(1, "talk" + tag, "c");
		int id = threadId(1, "talk" + tag);
		// The characters & = % are posted to check that the text arrives unchanged.
		createComment(1, id, "a&b=c 100%");
		StandInServer.User other = login();
		createComment(1, id, "second");
		page.urls.clear();
		bbs.loadBbsCommentPage(1, id);
		await("$.mobile.loading('hide')", 1);
		// Two comments in posting order, then the based item, then HIDE. The last field is "true"
		// only for the second comment, posted by the current login.
		assertEquals(page.urls.toString(), 4, page.urls.size());
		assertTrue(page.urls.get(0), page.urls.get(0).matches("javascript:addBbsCommentItem\\(\"\\d+\", \"" + user.nickname
				+ "\", \"" + user.id + "\", \"a&b=c 100%\", \"[-0-9 :]+\", \"false\"\\);"));
		assertTrue(page.urls.get(1), page.urls.get(1).matches("javascript:addBbsCommentItem\\(\"\\d+\", \"" + other.nickname
				+ "\", \"" + other.id + "\", \"second\", \"[-0-9 :]+\", \"true\"\\);"));
		assertEquals("javascript:addBbsCommentBasedItem()", page.urls.get(2));
		assertEquals(HIDE, page.urls.get(3));
	}

	@Test
	public void emptyInputShowsItsErrorHidesLoadingAndSendsNothing() throws Exception {
		// The request count is taken before the invalid calls, to prove that none of them reaches
		// the server.
		int sent = StandInServer.requests.size();
		bbs.createBbsThread(1, "", "");
		assertEquals("タイトルを入力してください", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		bbs.createBbsThread(1, "title", "");
		assertEquals("コメントを入力してください", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		bbs.createBbsComment(1, 1, "");
		assertEquals("コメントを入力してください", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// Each of the three rejected inputs still sends one HIDE.
		await("$.mobile.loading('hide')", 3);
		// Gives a late request time to reach the server before the count is compared.
		Thread.sleep(200);
		assertEquals(sent, StandInServer.requests.size());
	}

	@Test
	public void createdThreadIsListedWithTitleAndCommentWhole() throws Exception {
		assertEquals("javascript:btnCreateThreadResult(\"true\");", createThread(2, "Q&A=1+1 " + tag, "x=1&y=2"));
		assertTrue(threadItem(2, "Q&A=1+1 " + tag).contains("\"x=1&y=2\""));
	}

	private void answer(String button) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// 削除 is the positive button and any other label the negative one; the assert checks that
		// the label really sits on that button.
		int which = button.equals("削除") ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE;
		assertEquals(button, d.getButton(which).getText().toString());
		d.getButton(which).performClick();
		// Idles so the click's handler and any request it posts actually run.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void deleteAsksFirstAndOnlyTheConfirmedOwnPostGoes() throws Exception {
		createThread(1, "del" + tag, "c");
		int id = threadId(1, "del" + tag);
		createComment(1, id, "gone");
		int sent = StandInServer.requests.size();
		bbs.deleteBbsThread(1, id);
		assertEquals("スレッドを削除しますか", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		answer("キャンセル");
		Thread.sleep(200);
		assertEquals(sent, StandInServer.requests.size());

		page.urls.clear();
		bbs.loadBbsCommentPage(1, id);
		// The id of the only comment, parsed the same way as a thread id.
		int commentId = Integer.parseInt(await("addBbsCommentItem", 1).get(0).replaceAll("^[^\"]*\"(\\d+)\".*", "$1"));
		bbs.deleteBbsComment(1, id, commentId);
		assertEquals("コメントを削除しますか", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		answer("削除");
		page.urls.clear();
		bbs.loadBbsCommentPage(1, id);
		await("addBbsCommentBasedItem", 1);
		// With the comment deleted, the first call of the new list is no longer a comment item.
		assertFalse(page.urls.get(0).startsWith("javascript:addBbsCommentItem"));

		// A different user confirms deleting the thread, yet threadItem still finds it.
		login();
		bbs.deleteBbsThread(1, id);
		answer("削除");
		assertTrue(threadItem(1, "del" + tag) != null);
		// Back under the creator's token, the confirmed delete removes the thread.
		AppState.serverSyncToken = ownSt;
		bbs.deleteBbsThread(1, id);
		answer("削除");
		assertEquals(null, threadItem(1, "del" + tag));
	}
}

/*
 * Tests HomeActivity's My page: its profile header, four tabbed lists with their counts, and the
 * new-message labels. It also holds the static helpers the other My page tests use. ask,
 * askWithPicture and answer build server state through call, and logIn stores an account in
 * PfConfig. rows, row, text and title read ListView contents: rows counts only the wrapped
 * adapter, while row positions include the pull-down header at 0. tasksOnMainLooper must be called
 * before activities start, so that their AsyncTasks run on the main looper.
 */
package cn.lorrelix.mama.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.lorrelix.mama.AppTestBase;
import cn.lorrelix.mama.config.MamaConfig;
import cn.lorrelix.mama.config.PfConfig;

import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

public class MyPageTest extends AppTestBase {

	@Test
	public void myPageShowsMyProfileAndFourListsAndClearsTheMarks() throws Exception {
		final JSONObject me = newUser("0");
		final JSONObject her = newUser("0");
		// me gets one question that she answers and one question she asks me. me also answers her
		// question and collects it.
		JSONObject mine = ask(me, "我的问题", "");
		answer(her, mine, "多喝水");
		ask(her, "问我的问题", me.getString("uid"));
		JSONObject hers = ask(her, "她的问题", "");
		answer(me, hers, "早点睡");
		call(MamaConfig.getStorageQuestionUrl(), "uid", me.getString("uid"), "hash", me.getString("hash"), "qid", hers.getString("qid"));
		logIn(me);
		PfConfig pf = PfConfig.getInstance(RuntimeEnvironment.getApplication());
		pf.setNewAnswersCount(1); // as the new-message poll leaves them
		pf.setNewAskmeCount(1);
		FirstPageActivityNew first = start(FirstPageActivityNew.class);
		first.findViewById(R.id.btnMine).performClick();
		final HomeActivity home = start(HomeActivity.class, nextStarted(first));
		final ListView asked = (ListView) home.findViewById(R.id.my_pag_listView1);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Waits for both the first list and the collection count, so every number read
				// below has loaded.
				return rows(asked) == 1 && text(home, R.id.num4).equals("1");
			}
		});
		// Each of the four counts is 1, as the setup made one item of each kind.
		assertEquals(me.getString("username") + " 聪明豆3 备孕 广州 1 1 1 1", text(home, R.id.user_name) + " "
				+ text(home, R.id.user_bean) + " " + text(home, R.id.user_age) + " " + text(home, R.id.user_location)
				+ " " + text(home, R.id.num1) + " " + text(home, R.id.num2) + " " + text(home, R.id.num3) + " " + text(home, R.id.num4));
		// The reply line joins the answerer's name, the time since the reply, and the answer text.
		assertEquals(her.getString("username") + " 1分钟前回复：多喝水", text(row(asked, 1), R.id.reply_info));
		assertEquals(View.VISIBLE, home.findViewById(R.id.new_label_one).getVisibility());
		assertEquals(View.VISIBLE, home.findViewById(R.id.new_label_two).getVisibility());

		// Opening tab one hides its label and tells the server, whose answer count drops to 0
		// while asked stays at 1.
		home.findViewById(R.id.my_page_neck_layout_one).performClick();
		assertEquals(View.INVISIBLE, home.findViewById(R.id.new_label_one).getVisibility());
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return newMessages(me).equals("0 1");
			}
		});
		// Opening tab two clears the asked count in turn, leaving both at 0.
		assertEquals("问我的问题", title(home, R.id.my_page_neck_layout_two, R.id.my_pag_listView2));
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return newMessages(me).equals("0 0");
			}
		});
		// Her question is in both my answers tab and my collection tab.
		assertEquals("她的问题", title(home, R.id.my_page_neck_layout_three, R.id.my_pag_listView3));
		assertEquals("她的问题", title(home, R.id.my_page_neck_layout_four, R.id.my_pag_listView4));
	}

	@Test
	public void anExpiredHashLogsInAgainWithTheStoredAccount() throws Exception {
		final JSONObject me = newUser("0");
		ask(me, "我的问题", "");
		logIn(me);
		// An unknown token makes the page log in again with the stored account; the stored token
		// must then be the user's hash.
		PfConfig.getInstance(RuntimeEnvironment.getApplication()).setLoginToken("expired");
		final HomeActivity home = start(HomeActivity.class);
		final ListView asked = (ListView) home.findViewById(R.id.my_pag_listView1);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return rows(asked) == 1;
			}
		});
		assertEquals(me.getString("username"), text(home, R.id.user_name));
		assertEquals(me.getString("hash"), PfConfig.getInstance(home).getLoginToken());
	}

	@Test
	public void pullingUpMyCollectionKeepsTheRowsInView() throws Exception {
		tasksOnMainLooper();
		JSONObject me = newUser("0");
		for (int i = 1; i <= 12; i++) {
			JSONObject q = ask(me, "问题" + i, "");
			call(MamaConfig.getStorageQuestionUrl(), "uid", me.getString("uid"), "hash", me.getString("hash"), "qid", q.getString("qid"));
		}
		logIn(me);
		HomeActivity home = start(HomeActivity.class);
		home.findViewById(R.id.my_page_neck_layout_four).performClick();
		final ListView list = (ListView) home.findViewById(R.id.my_pag_listView4);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The collection pages in tens, so 10 of the 12 collected questions come first.
				return rows(list) == 10;
			}
		});
		// Selecting position 8 scrolls the list; idling for 100 ms lets the layout settle.
		list.setSelection(8);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// The last adapter position, after the rows, is clicked to load the next page.
		row(list, list.getAdapter().getCount() - 1).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return rows(list) == 12;
			}
		});
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// The first visible position must still be 8 after the two new rows arrive, so loading did
		// not move the list.
		assertEquals(8, list.getFirstVisiblePosition());
	}

	@Test
	public void myAnswersPageOnInFivesAndAReopenedPageStartsAtTheFirst() throws Exception {
		tasksOnMainLooper();
		JSONObject asker = newUser("0");
		JSONObject me = newUser("0");
		for (int i = 1; i <= 7; i++) {
			answer(me, ask(asker, "问题" + i, ""), "回答" + i);
		}
		logIn(me);
		HomeActivity home = start(HomeActivity.class);
		// Newest first: question 7 heads the answers tab.
		assertEquals("问题7", title(home, R.id.my_page_neck_layout_three, R.id.my_pag_listView3));
		ListView list = (ListView) home.findViewById(R.id.my_pag_listView3);
		// Answers page in fives: 5 of 7 at first, then the other 2 on pull-up.
		assertEquals(5, rows(list));
		SearchTest.pullUp(list);
		assertEquals(7, rows(list));
		// A new HomeActivity starts again at page one, with question 7 first.
		assertEquals("问题7", title(start(HomeActivity.class), R.id.my_page_neck_layout_three, R.id.my_pag_listView3));
	}

	@Test
	public void myQuestionsPageOnAfterMyCollectionHasLoaded() throws Exception {
		tasksOnMainLooper();
		JSONObject me = newUser("0");
		JSONObject q = null;
		for (int i = 1; i <= 12; i++) {
			q = ask(me, "问题" + i, "");
		}
		// Only the last question is collected, so the collection shows question 12.
		call(MamaConfig.getStorageQuestionUrl(), "uid", me.getString("uid"), "hash", me.getString("hash"), "qid", q.getString("qid"));
		logIn(me);
		HomeActivity home = start(HomeActivity.class);
		ListView mine = myQuestions(home);
		assertEquals("问题12", title(home, R.id.my_page_neck_layout_four, R.id.my_pag_listView4));
		// After the collection tab has loaded, going back to tab one and pulling up must still
		// bring the other two questions.
		home.findViewById(R.id.my_page_neck_layout_one).performClick();
		SearchTest.pullUp(mine);
		assertEquals(12, rows(mine));
	}

	@Test
	public void aReloadAfterAPullUpShowsMyFirstQuestionsOnce() throws Exception {
		tasksOnMainLooper();
		JSONObject me = newUser("0");
		JSONObject her = newUser("0");
		JSONObject q = null;
		for (int i = 1; i <= 12; i++) {
			q = ask(me, "问题" + i, "");
		}
		logIn(me);
		// With one new answer counted, clicking tab one after a pull-up reloads the first list
		// back to 10 rows.
		PfConfig.getInstance(RuntimeEnvironment.getApplication()).setNewAnswersCount(1);
		HomeActivity home = start(HomeActivity.class);
		final ListView mine = myQuestions(home);
		SearchTest.pullUp(mine);
		home.findViewById(R.id.my_page_neck_layout_one).performClick(); // shows the new answers
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return mine.getVisibility() == View.VISIBLE;
			}
		});
		assertEquals(10, rows(mine));
		SearchTest.pullUp(mine);
		// A new answer on my last question, followed by a poll from GetUserInfoService, causes
		// another reload.
		answer(her, q, "多喝水");
		Robolectric.buildService(GetUserInfoService.class).create().startCommand(0, 1);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Waits for the list to leave 12 rows, then requires exactly 10: page one shown
				// once, not appended to the 12 already there.
				return rows(mine) != 12;
			}
		});
		assertEquals(10, rows(mine));
	}

	/** The My page's first list once it shows its first ten questions. */
	private static ListView myQuestions(HomeActivity home) throws Exception {
		final ListView mine = (ListView) home.findViewById(R.id.my_pag_listView1);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return rows(mine) == 10;
			}
		});
		return mine;
	}

	private static String newMessages(JSONObject user) throws Exception {
		// Gives the server's counts as "answer asked"; for example "0 1" means no unread answers
		// and one unread question to the user.
		JSONObject n = call(MamaConfig.getNewMsgUrl(), "hash", user.getString("hash"), "uid", user.getString("uid"));
		return n.getInt("answer") + " " + n.getInt("asked");
	}

	/** Opens a tab of the My page and gives the title of its first row. */
	static String title(HomeActivity home, int tab, int listId) throws Exception {
		// The tab is clicked first, because its list may stay empty until then.
		home.findViewById(tab).performClick();
		final ListView list = (ListView) home.findViewById(listId);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return rows(list) > 0;
			}
		});
		// Position 1 is the first row after the pull-down header.
		return text(row(list, 1), R.id.title_tv);
	}

	static JSONObject ask(JSONObject who, String title, String toUid) throws Exception {
		// An empty toUid posts a plain question; any other toUid goes to the ask-somebody URL. The
		// server's reply is returned, and callers read qid from it.
		return call(toUid.isEmpty() ? MamaConfig.getSubmitQuestion() : MamaConfig.getAskSbUrl(), "hash", who.getString("hash"),
				"title", title, "description", "", "cid1", "", "cid2", "", "ageid", "0", "cityid", "", "to_uid", toUid);
	}

	/** Asks with the text typed and a jpg picture: the description the server keeps, text then tag. */
	static JSONObject askWithPicture(JSONObject who, String title, String text) throws Exception {
		// The image URL is built from the mama.server system property, followed by an img tag
		// after the typed text.
		return call(MamaConfig.getSubmitQuestion(), "hash", who.getString("hash"), "title", title, "description",
				text + "<img src=\"" + System.getProperty("mama.server") + "/files/b.jpg\">", "cid1", "", "cid2", "", "ageid", "0", "cityid", "", "to_uid", "");
	}

	static void answer(JSONObject who, JSONObject question, String content) throws Exception {
		// who's uid goes in vestid, so the answer is posted as that user without a hash.
		call(MamaConfig.getAddAnswerUrl(), "sub", "sub", "qid", question.getString("qid"), "vestid", who.getString("uid"),
				"content", content, "comment", "", "queuid", "");
	}

	static int rows(ListView list) {
		HeaderViewListAdapter adapter = (HeaderViewListAdapter) list.getAdapter();
		// A missing adapter or wrapped adapter counts as 0, so waits can poll before the list is
		// filled; header and footer views are not counted.
		return adapter == null || adapter.getWrappedAdapter() == null ? 0 : adapter.getWrappedAdapter().getCount();
	}

	/** The view of a list position (0 is the pull-down header). */
	static View row(ListView list, int position) {
		// Passing null makes the adapter build a new view for the position instead of taking the
		// one on screen.
		return list.getAdapter().getView(position, null, list);
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/**
	 * Runs the app's AsyncTask work on the main looper, between layout passes, so a test meets
	 * each load whole.
	 */
	static void tasksOnMainLooper() {
		ShadowPausedAsyncTask.overrideExecutor(new Executor() {
			public void execute(Runnable task) {
				// Each task then runs only when a test idles the main looper, never on a
				// background thread.
				new Handler(Looper.getMainLooper()).post(task);
			}
		});
	}

	/** Stores the account the way a login does. */
	static void logIn(JSONObject user) throws Exception {
		PfConfig pf = PfConfig.getInstance(RuntimeEnvironment.getApplication());
		pf.setIsLogin(true);
		pf.setLoginUserName(user.getString("username"));
		pf.setLoginPassword("secret");
		pf.setLoginToken(user.getString("hash"));
		pf.setLoginUid(user.getString("uid"));
	}
}

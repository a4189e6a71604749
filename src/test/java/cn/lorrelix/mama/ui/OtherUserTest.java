/*
 * Robolectric tests that reach the profile screen OtherUser from three places: an answer's avatar
 * in my question's details, a first-page avatar while logged out, and an avatar in my home
 * screen's third list. Each test seeds users and questions on the server through MyPageTest's
 * helpers and logs in by writing preferences. It then starts each activity from the intent the
 * previous one launched, via start(..., nextStarted(...)). List rows arrive off the UI thread, so
 * every read first polls with waitFor. The private title helper switches tab and reads the first
 * row's title.
 */
package cn.lorrelix.mama.ui;

import static cn.lorrelix.mama.ui.MyPageTest.row;
import static cn.lorrelix.mama.ui.MyPageTest.rows;
import static cn.lorrelix.mama.ui.MyPageTest.text;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import cn.lorrelix.mama.AppTestBase;
import cn.lorrelix.mama.config.PfConfig;

import java.text.SimpleDateFormat;
import java.util.Date;

import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class OtherUserTest extends AppTestBase {

	@Test
	public void herAvatarShowsHerHeaderAndThreeListsAndAsksHer() throws Exception {
		// The seeding gives her one row on each of her three tabs. My question "我的问题" gets her
		// answer, she asks "她的问题" herself, and "问她的问题" is asked of her uid.
		JSONObject me = newUser("0");
		JSONObject her = newUser("0");
		MyPageTest.answer(her, MyPageTest.ask(me, "我的问题", ""), "她的回答");
		MyPageTest.ask(her, "她的问题", "");
		MyPageTest.ask(me, "问她的问题", her.getString("uid"));
		MyPageTest.logIn(me);
		final HomeActivity home = start(HomeActivity.class);
		final ListView mine = (ListView) home.findViewById(R.id.my_pag_listView1);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Both of my questions must be listed before a position can be clicked.
				return rows(mine) == 2;
			}
		});
		mine.performItemClick(null, 2, 0);
		MyQuestionDetailsActivity details = start(MyQuestionDetailsActivity.class, nextStarted(home));
		final ListView answers = (ListView) details.findViewById(R.id.answer_listview);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return rows(answers) == 2;
			}
		});
		// In the details list the question row comes first, so once two rows are in, row 2 is her
		// answer and its avatar opens her profile.
		row(answers, 2).findViewById(R.id.avatar_iv).performClick();
		OtherUser other = start(OtherUser.class, nextStarted(details));
		// Tab 0 is the tab already shown, so nothing is clicked before reading.
		assertEquals("她的问题", title(other, 0, R.id.other_user_lv1));
		// The three trailing 1s match the single question seeded for each of her tabs.
		assertEquals(her.getString("username") + " 聪明豆3 备孕 广州 1 1 1", text(other, R.id.user_name) + " "
				+ text(other, R.id.user_bean) + " " + text(other, R.id.user_age) + " " + text(other, R.id.user_location)
				+ " " + text(other, R.id.num1) + " " + text(other, R.id.num2) + " " + text(other, R.id.num3));
		assertEquals("问她的问题", title(other, R.id.other_user_two, R.id.other_user_lv2));
		assertEquals("我的问题", title(other, R.id.other_user_three, R.id.other_user_lv3));
		// The right button must start AskSomebodyActivity addressed to her through the "to_uid"
		// extra.
		other.findViewById(R.id.right_button).performClick();
		Intent ask = nextStarted(other);
		assertEquals(AskSomebodyActivity.class.getName(), ask.getComponent().getClassName());
		assertEquals(her.getString("uid"), ask.getStringExtra("to_uid"));
	}

	@Test
	public void loggedOutAnAvatarLeadsToLogin() throws Exception {
		// The due date is 150 days ahead. The L makes the product long: 150 × 86,400,000 ms =
		// 12,960,000,000, past the int range.
		String due = new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() + 150L * 86400000));
		MyPageTest.ask(newUser(due), "同龄问题", "");
		// Setting the device's expected date to the asker's due date lets the first page list her
		// question.
		PfConfig.getInstance(RuntimeEnvironment.getApplication()).setExpectedDate(due);
		FirstPageActivityNew first = start(FirstPageActivityNew.class);
		final ListView list = (ListView) first.findViewById(R.id.First_page_center_listView);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return rows(list) > 0;
			}
		});
		// No login is written in this test, so the avatar tap must show the login toast and start
		// LoginActivity instead of OtherUser.
		row(list, 1).findViewById(R.id.avatar_iv).performClick();
		assertEquals("请先登录，才能才看用户信息", ShadowToast.getTextOfLatestToast());
		assertEquals(LoginActivity.class.getName(), nextStarted(first).getComponent().getClassName());
	}

	@Test
	public void herQuestionsTabAfterAPullUpShowsHerFirstQuestionsOnce() throws Exception {
		MyPageTest.tasksOnMainLooper();
		JSONObject me = newUser("0");
		JSONObject her = newUser("0");
		for (int i = 1; i <= 12; i++) {
			MyPageTest.ask(her, "她的问题" + i, "");
		}
		MyPageTest.answer(me, MyPageTest.ask(her, "她的问题13", ""), "多喝水");
		MyPageTest.logIn(me);
		HomeActivity home = start(HomeActivity.class);
		assertEquals("她的问题13", MyPageTest.title(home, R.id.my_page_neck_layout_three, R.id.my_pag_listView3));
		row((ListView) home.findViewById(R.id.my_pag_listView3), 1).findViewById(R.id.avatar_iv).performClick();
		OtherUser other = start(OtherUser.class, nextStarted(home));
		assertEquals("她的问题13", title(other, 0, R.id.other_user_lv1));
		final ListView hers = (ListView) other.findViewById(R.id.other_user_lv1);
		SearchTest.pullUp(hers);
		// The first load gives 10 rows and the pull-up adds the remaining 3, 10 + 3 = 13.
		assertEquals(13, rows(hers));
		other.findViewById(R.id.other_user_one).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return hers.getVisibility() == View.VISIBLE;
			}
		});
		// Reselecting the tab reloads only the first page: 10 rows, neither 13 nor 23 with
		// repeats.
		assertEquals(10, rows(hers));
	}

	/** Opens a tab (0: the one shown first) and gives the title of its first row. */
	private static String title(OtherUser other, int tab, int listId) throws Exception {
		// Tab 0 means the list already showing, so no click is needed.
		if (tab != 0) {
			other.findViewById(tab).performClick();
		}
		final ListView list = (ListView) other.findViewById(listId);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return rows(list) > 0;
			}
		});
		return text(row(list, 1), R.id.title_tv);
	}
}

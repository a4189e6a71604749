/*
 * Tests MyQuestionDetailsActivity and MyQuestionEditActivity, opened by openMyQuestion from the
 * first list of the My page. Tests adopt an answer, edit a title, and take the server down through
 * ServerState to check failed collecting and paging. failedPullUpIsRetried and
 * waitForToastAfterClick are static so that MyAnswerTest and ModifyMyInfoTest can use them.
 * failedPullUpIsRetried leaves the server up, and the @After hook restores it when a test ends
 * with it down.
 */
package cn.lorrelix.mama.ui;

import static cn.lorrelix.mama.ui.MyPageTest.row;
import static cn.lorrelix.mama.ui.MyPageTest.rows;
import static cn.lorrelix.mama.ui.MyPageTest.text;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import cn.lorrelix.mama.AppTestBase;
import cn.lorrelix.mama.config.MamaConfig;
import cn.lorrelix.mama.server.ServerState;

import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class MyQuestionTest extends AppTestBase {

	@After
	public void serverUp() {
		ServerState.setDown(server, false);
	}

	@Test
	public void adoptingAnAnswerResolvesMyQuestionOnceAndCollectWorks() throws Exception {
		JSONObject me = newUser("0");
		JSONObject her = newUser("0");
		MyPageTest.answer(her, MyPageTest.ask(me, "宝宝不爱吃饭", ""), "换个口味");
		MyPageTest.logIn(me);
		MyQuestionDetailsActivity details = openMyQuestion();
		ListView list = (ListView) details.findViewById(R.id.answer_listview);
		assertEquals("换个口味", text(row(list, 2), R.id.content));
		// The first adoption earns its toast; a second tap on the same row must be refused.
		waitForToastAfterClick(row(list, 2).findViewById(R.id.btn_adopt), "问题采纳成功：获取得聪明豆1个");
		row(list, 2).findViewById(R.id.btn_adopt).performClick();
		assertEquals("亲，该问题已解决，请勿重复采纳", ShadowToast.getTextOfLatestToast());
		waitForToastAfterClick(details.findViewById(R.id.store_btn), "收藏成功");

		// A reopened activity shows the adopted mark, and the refusal still holds there.
		list = (ListView) openMyQuestion().findViewById(R.id.answer_listview);
		assertEquals(android.view.View.VISIBLE, row(list, 2).findViewById(R.id.img_adopted).getVisibility());
		row(list, 2).findViewById(R.id.btn_adopt).performClick();
		assertEquals("亲，该问题已解决，请勿重复采纳", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void editingMyQuestionRefusesBadTitlesAndShowsTheNewOne() throws Exception {
		JSONObject me = newUser("0");
		JSONObject q = MyPageTest.ask(me, "宝宝不爱吃饭", "");
		MyPageTest.logIn(me);
		MyQuestionDetailsActivity details = openMyQuestion();
		row((ListView) details.findViewById(R.id.answer_listview), 1).findViewById(R.id.btn_edit).performClick();
		MyQuestionEditActivity editor = start(MyQuestionEditActivity.class, nextStarted(details));
		EditText title = (EditText) editor.findViewById(R.id.contentEt);
		// Each pair is a title and its toast: empty, unchanged, and a single character, one short
		// of the two-character minimum.
		String[][] refusals = { { "", "问题不能为空" }, { "宝宝不爱吃饭", "您未做任何修改" }, { "宝", "提交的问题不得少于2个字" } };
		for (String[] r : refusals) {
			title.setText(r[0]);
			editor.findViewById(R.id.right_button).performClick();
			assertEquals(r[1], ShadowToast.getTextOfLatestToast());
		}
		title.setText("宝宝不爱吃饭怎么办");
		editor.findViewById(R.id.right_button).performClick();
		// Saving returns to the details activity, whose one row is the question itself.
		final ListView list = (ListView) start(MyQuestionDetailsActivity.class, nextStarted(editor)).findViewById(R.id.answer_listview);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return rows(list) == 1;
			}
		});
		assertEquals("宝宝不爱吃饭怎么办", text(row(list, 1), R.id.question_title));
		// The server keeps the new title as well.
		assertEquals("宝宝不爱吃饭怎么办", call(MamaConfig.getAnswerDetailUrl(), "qid", q.getString("qid")).getString("title"));
	}

	@Test
	public void aFailedPullUpOffersARetryThatKeepsItsPageAndAFailedCollectSaysSo() throws Exception {
		JSONObject me = newUser("0");
		JSONObject her = newUser("0");
		JSONObject q = MyPageTest.askWithPicture(me, "宝宝不爱吃饭", "照着a.png做的");
		for (int i = 1; i <= 12; i++) {
			MyPageTest.answer(her, q, "回答" + i);
		}
		MyPageTest.logIn(me);
		MyQuestionDetailsActivity details = openMyQuestion();
		final ListView list = (ListView) details.findViewById(R.id.answer_listview);
		// With a picture attached, the description row shows only the typed text.
		assertEquals("照着a.png做的", text(row(list, 1), R.id.question_description));
		ServerState.setDown(server, true);
		// With the server down, collecting fails with its own toast.
		waitForToastAfterClick(details.findViewById(R.id.store_btn), "收藏失败，请重新收藏");
		failedPullUpIsRetried(details, list);
	}

	/** Opens the My page and the details of its first question, and waits for them. */
	private MyQuestionDetailsActivity openMyQuestion() throws Exception {
		final HomeActivity home = start(HomeActivity.class);
		final ListView mine = (ListView) home.findViewById(R.id.my_pag_listView1);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return rows(mine) > 0;
			}
		});
		// Position 1, after the header, opens the first question.
		mine.performItemClick(null, 1, 0);
		MyQuestionDetailsActivity details = start(MyQuestionDetailsActivity.class, nextStarted(home));
		final ListView list = (ListView) details.findViewById(R.id.answer_listview);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Only the adapter is awaited here; callers check the rows they need.
				return list.getAdapter() != null;
			}
		});
		return details;
	}

	/** Pulls the list up with the server down, then taps the retry with it back: page 1 again, then page 2 on. */
	static void failedPullUpIsRetried(android.app.Activity details, final ListView list) throws Exception {
		ServerState.setDown(server, true);
		// The failed pull-up replaces the list with an empty view showing the timeout text.
		SearchTest.pullUp(list);
		assertEquals("连接超时，请点击屏幕重新获取", text(details, R.id.empty_view_tv));
		ServerState.setDown(server, false);
		details.findViewById(R.id.lv_empty_view).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.getVisibility() == View.VISIBLE;
			}
		});
		// The retry reloads page 1: 11 rows, the question plus ten of the twelve answers.
		assertEquals(11, rows(list));
		SearchTest.pullUp(list);
		// The next pull-up fetches page 2 and brings the last two answers, 13 rows.
		assertEquals(13, rows(list));
	}

	static void waitForToastAfterClick(android.view.View v, final String toast) throws Exception {
		// The click comes before the wait, and the wait only compares the latest toast's text, so
		// an earlier toast with the same text also satisfies it; ModifyMyInfoTest resets toasts
		// for that reason.
		v.performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return toast.equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}
}

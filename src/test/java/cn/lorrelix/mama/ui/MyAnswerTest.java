/*
 * Covers MyAnswerQuestionDetailsActivity, reached by openMyAnswer from the answers tab of the My
 * page. Each test first builds questions and answers on the server through the MyPageTest helpers,
 * then logs in. In the detail list, position 0 is the pull-down header, position 1 the question,
 * and later positions the answers. Tests cover answering, collecting, a pull-down reload, paging
 * after a failed pull-up, editing an answer, and a description that names a picture. The @After
 * hook brings the server back up, since the paging test takes it down through
 * failedPullUpIsRetried.
 */
package cn.lorrelix.mama.ui;

import static cn.lorrelix.mama.ui.MyPageTest.row;
import static cn.lorrelix.mama.ui.MyPageTest.rows;
import static cn.lorrelix.mama.ui.MyPageTest.text;
import static cn.lorrelix.mama.ui.MyQuestionTest.waitForToastAfterClick;
import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;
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

public class MyAnswerTest extends AppTestBase {

	@After
	public void serverUp() {
		// Runs after every test, so a test that ends with the server down cannot break the next
		// one.
		ServerState.setDown(server, false);
	}

	@Test
	public void aQuestionIAnsweredShowsItsAnswersTakesAnotherAndIsCollected() throws Exception {
		MyPageTest.tasksOnMainLooper();
		JSONObject asker = newUser("0");
		JSONObject me = newUser("0");
		MyPageTest.answer(me, MyPageTest.ask(asker, "孕吐怎么办", ""), "吃点饼干");
		MyPageTest.logIn(me);
		// 2 rows: the question and its one answer.
		MyAnswerQuestionDetailsActivity details = openMyAnswer(2);
		final ListView list = (ListView) details.findViewById(R.id.answer_listview);
		assertEquals("孕吐怎么办", text(row(list, 1), R.id.question_title));
		assertEquals("吃点饼干", text(row(list, 2), R.id.content));
		EditText answer = (EditText) details.findViewById(R.id.answer_edit);
		answer.setText("少食多餐");
		// The expected toast also names the reward for answering.
		waitForToastAfterClick(details.findViewById(R.id.answer_btn), "回答成功：获取聪明豆2个");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// 3 rows: the question and both answers.
				return rows(list) == 3;
			}
		});
		// The newest answer takes position 2, ahead of the older one.
		assertEquals("少食多餐", text(row(list, 2), R.id.content));
		waitForToastAfterClick(details.findViewById(R.id.store_btn), "收藏成功");
	}

	@Test
	public void aPullDownReloadsTheAnswersAndEndsItsRefresh() throws Exception {
		MyPageTest.tasksOnMainLooper();
		JSONObject asker = newUser("0");
		JSONObject me = newUser("0");
		JSONObject q = MyPageTest.ask(asker, "孕吐怎么办", "");
		for (int i = 1; i <= 6; i++) {
			MyPageTest.answer(me, q, "回答" + i);
		}
		MyPageTest.logIn(me);
		// 7 rows: the question and its six answers.
		final ListView list = (ListView) openMyAnswer(7).findViewById(R.id.answer_listview);
		// asker answers after the list has loaded, so only a reload can show this answer.
		MyPageTest.answer(asker, q, "谢谢");
		long t = SystemClock.uptimeMillis();
		// A drag from y 10 to y 600 within 100 ms pulls the list down past its header and starts
		// the refresh.
		list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		list.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 10, 600, 0));
		list.onTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 10, 600, 0));
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// 8 rows: the question plus seven answers.
				return rows(list) == 8;
			}
		});
		assertEquals("谢谢", text(row(list, 2), R.id.content));
		// The header text is back to its pull-down prompt, which shows the refresh has ended.
		assertEquals(list.getContext().getString(R.string.app_list_header_refresh_down), text(row(list, 0), R.id.refresh_list_header_text));
	}

	@Test
	public void pagingGoesOnAtPage2AfterAFailedPullUpsRetryAndAfterAnswering() throws Exception {
		JSONObject asker = newUser("0");
		JSONObject me = newUser("0");
		JSONObject q = MyPageTest.ask(asker, "孕吐怎么办", "");
		for (int i = 1; i <= 12; i++) {
			MyPageTest.answer(me, q, "回答" + i);
		}
		MyPageTest.logIn(me);
		// 11 rows: the question and the first ten of the twelve answers.
		final MyAnswerQuestionDetailsActivity details = openMyAnswer(11);
		final ListView list = (ListView) details.findViewById(R.id.answer_listview);
		MyQuestionTest.failedPullUpIsRetried(details, list);
		((EditText) details.findViewById(R.id.answer_edit)).setText("少食多餐");
		waitForToastAfterClick(details.findViewById(R.id.answer_btn), "回答成功：获取聪明豆2个");
		// Answering reloads page 1: the question and ten of the now thirteen answers.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return rows(list) == 11;
			}
		});
		// The next pull-up must fetch page 2 and bring the other three answers, 14 rows in all.
		SearchTest.pullUp(list);
		assertEquals(14, rows(list));
	}

	@Test
	public void editingMyAnswerRefusesEmptyOrUnchangedTextAndShowsTheNewOne() throws Exception {
		JSONObject asker = newUser("0");
		JSONObject me = newUser("0");
		JSONObject q = MyPageTest.ask(asker, "孕吐怎么办", "");
		MyPageTest.answer(me, q, "吃点饼干");
		MyPageTest.logIn(me);
		MyAnswerQuestionDetailsActivity details = openMyAnswer(2);
		// On an answer row of this screen, btn_adopt starts MyAnswerEditActivity.
		row((ListView) details.findViewById(R.id.answer_listview), 2).findViewById(R.id.btn_adopt).performClick();
		MyAnswerEditActivity editor = start(MyAnswerEditActivity.class, nextStarted(details));
		EditText content = (EditText) editor.findViewById(R.id.contentEt);
		// Each pair is a text and the toast it must raise: an empty answer, then the unchanged
		// one.
		String[][] refusals = { { "", "提交的回答不能为空" }, { "吃点饼干", "您未做任何修改" } };
		for (String[] r : refusals) {
			content.setText(r[0]);
			editor.findViewById(R.id.right_button).performClick();
			assertEquals(r[1], ShadowToast.getTextOfLatestToast());
		}
		content.setText("吃点苏打饼干");
		editor.findViewById(R.id.right_button).performClick();
		// Saving returns to the details activity, which reloads its two rows.
		final ListView list = (ListView) start(MyAnswerQuestionDetailsActivity.class, nextStarted(editor)).findViewById(R.id.answer_listview);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return rows(list) == 2;
			}
		});
		assertEquals("吃点苏打饼干", text(row(list, 2), R.id.content));
		// The server's copy of the only answer must hold the new text as well.
		assertEquals("吃点苏打饼干", call(MamaConfig.getAnswerDetailUrl(), "qid", q.getString("qid"))
				.getJSONObject("answerlist").getJSONArray("list").getJSONObject(0).getString("content"));
	}

	@Test
	public void aDescriptionThatNamesAPictureFileShowsItsTextAndPicture() throws Exception {
		JSONObject asker = newUser("0");
		JSONObject me = newUser("0");
		// The description carries the typed text plus an img tag for b.jpg, as askWithPicture
		// builds it.
		MyPageTest.answer(me, MyPageTest.askWithPicture(asker, "孕吐怎么办", "照着a.png做的"), "吃点饼干");
		MyPageTest.logIn(me);
		View header = row((ListView) openMyAnswer(2).findViewById(R.id.answer_listview), 1);
		// Only the typed text shows as the description, while the tag makes the photo view
		// visible.
		assertEquals("照着a.png做的", text(header, R.id.question_description));
		assertEquals(View.VISIBLE, header.findViewById(R.id.question_photo).getVisibility());
	}

	/** Opens the My page's answers tab and the question of its first row, and waits for its rows. */
	private MyAnswerQuestionDetailsActivity openMyAnswer(final int rowCount) throws Exception {
		HomeActivity home = start(HomeActivity.class);
		home.findViewById(R.id.my_page_neck_layout_three).performClick();
		final ListView mine = (ListView) home.findViewById(R.id.my_pag_listView3);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return rows(mine) > 0;
			}
		});
		// Row 1 is the first question after the header; its relative layout is what opens the
		// details.
		row(mine, 1).findViewById(R.id.relative).performClick();
		MyAnswerQuestionDetailsActivity details = start(MyAnswerQuestionDetailsActivity.class, nextStarted(home));
		final ListView list = (ListView) details.findViewById(R.id.answer_listview);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// rowCount counts the question plus the answers loaded so far.
				return rows(list) == rowCount;
			}
		});
		return details;
	}
}

/*
 * Robolectric tests for the answer screen's three tabs (related questions, questions asked to me,
 * same city), its header web page and paging. Questions are created on the server through ask
 * before the screen starts, and lists are awaited by polling their rows. Some tests swap in
 * bareServer to script answers, such as an empty second page or no answer at all, and inspect the
 * recorded request paths.
 */
package cn.lorrelix.mama.ui;

import static cn.lorrelix.mama.ui.SearchTest.pullUp;
import static cn.lorrelix.mama.ui.SearchTest.rows;
import static cn.lorrelix.mama.ui.SearchTest.text;
import static cn.lorrelix.mama.ui.SearchTest.title;
import static cn.lorrelix.mama.ui.SearchTest.waitForRows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import cn.lorrelix.mama.AppTestBase;
import cn.lorrelix.mama.config.MamaConfig;
import cn.lorrelix.mama.sharedata.SharedData;

import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class AnswerTest extends AppTestBase {

	@Test
	public void answerTabListsRelatedAskedAndSameCityQuestions() throws Exception {
		AnswerActivity visitor = start(AnswerActivity.class);
		// A visitor tapping the asked-to-me tab is sent to the login screen instead.
		visitor.findViewById(R.id.reply_page_button_two).performClick();
		assertEquals(LoginActivity.class.getName(), nextStarted(visitor).getComponent().getClassName());

		JSONObject me = newUser(firstMonthDueDate());
		JSONObject asker = newUser(firstMonthDueDate());
		// One question goes to me through to_uid, the other to nobody, so only the first belongs
		// on the asked-to-me tab.
		ask(asker, me, "问她的问题");
		ask(asker, null, "同阶段的新问题");
		loggedIn(me);
		AnswerActivity answer = start(AnswerActivity.class);
		ListView related = (ListView) answer.findViewById(R.id.ask_pulltorefresh_lv1);
		waitForSome(related);
		// Row 0 is the newest question.
		assertEquals("同阶段的新问题", title(related, 0));

		answer.findViewById(R.id.reply_page_button_two).performClick();
		ListView askedMe = (ListView) answer.findViewById(R.id.ask_pulltorefresh_lv2);
		waitForRows(askedMe, 1);
		assertEquals("问她的问题", title(askedMe, 0));

		// The third tab is labelled with the city name, here 广州 for the city the screen asks
		// about.
		assertEquals("广州", text(answer, R.id.reply_page_button_three));
		answer.findViewById(R.id.reply_page_button_three).performClick();
		ListView sameCity = (ListView) answer.findViewById(R.id.ask_pulltorefresh_lv3);
		waitForSome(sameCity);
		assertEquals("同阶段的新问题", title(sameCity, 0));
	}

	@Test
	public void theListHeaderOpensItsWebPageUnderALoadDialog() throws Exception {
		ask(newUser(firstMonthDueDate()), null, "一个问题");
		AnswerActivity answer = start(AnswerActivity.class);
		ListView related = (ListView) answer.findViewById(R.id.ask_pulltorefresh_lv1);
		waitForSome(related);
		// Adapter position 1 is the header row that opens the web page.
		related.getAdapter().getView(1, null, related).performClick();
		Intent page = nextStarted(answer);
		assertEquals("答题赚豆豆", page.getStringExtra("title"));
		WebviewActivity web = start(WebviewActivity.class, page);
		assertEquals("答题赚豆豆", text(web, R.id.title));
		WebView view = (WebView) web.findViewById(R.id.bshare_web);
		assertEquals("http://m.parenting.example/ask/index.php?g=Wap&a=Answer", shadowOf(view).getLastLoadedUrl());
		LoadDialog dialog = (LoadDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("数据加载中", ((TextView) dialog.findViewById(R.id.msg)).getText().toString());
		// Progress 100 from the chrome client is what closes the load dialog.
		shadowOf(view).getWebChromeClient().onProgressChanged(view, 100);
		assertFalse(dialog.isShowing());
	}

	@Test
	public void askedToMePullUpEndsItsFooter() throws Exception {
		JSONObject me = newUser(firstMonthDueDate());
		JSONObject asker = newUser(firstMonthDueDate());
		// Six questions are more than the first page shows: five rows arrive first and the sixth
		// comes only after pulling up.
		for (int i = 1; i <= 6; i++) {
			ask(asker, me, "第" + i + "个问她的问题");
		}
		loggedIn(me);
		// City 32 has no questions, so the same-city tab below ends on its empty text.
		SharedData.cityid = "32";
		final AnswerActivity answer = start(AnswerActivity.class);
		answer.findViewById(R.id.reply_page_button_two).performClick();
		final ListView askedMe = (ListView) answer.findViewById(R.id.ask_pulltorefresh_lv2);
		waitForRows(askedMe, 5);
		// The same-city tab is visited and left before pulling up, so the footer must still page
		// the asked-to-me list afterwards.
		answer.findViewById(R.id.reply_page_button_three).performClick();
		waitFor(() -> text(answer, R.id.empty_view_tv).equals("无相关数据"));
		answer.findViewById(R.id.reply_page_button_two).performClick();
		pullUp(askedMe);
		waitForRows(askedMe, 6);
		// The oldest question lands last, at row 5, after the second page is appended.
		assertEquals("第1个问她的问题", title(askedMe, 5));

		AnswerActivity again = start(AnswerActivity.class);
		again.findViewById(R.id.reply_page_button_two).performClick();
		ListView askedAgain = (ListView) again.findViewById(R.id.ask_pulltorefresh_lv2);
		waitForSome(askedAgain);
		assertEquals("第6个问她的问题", title(askedAgain, 0));
	}

	@Test
	public void relatedToMeKeepsItsRowsWhenTheNextPageComesBackEmpty() throws Exception {
		final String item = "{\"id\":\"1\",\"title\":\"旧问题\",\"author\":\"妈妈\",\"authorid\":\"1\",\"avatar\":\"\",\"ageid\":1,"
				+ "\"creattime\":\"1400000000\",\"city\":\"广州\",\"answers\":0}";
		// Only page 1 gets five rows with maxpage 2; any other page, including the next one, gets
		// an empty body.
		bareServer(r -> !r.contains("&page=1&") ? "" : "{\"status\":1,\"data\":{\"maxpage\":2,\"curpage\":1,\"List\":["
				+ item + "," + item + "," + item + "," + item + "," + item + "]}}");
		AnswerActivity answer = start(AnswerActivity.class);
		final ListView related = (ListView) answer.findViewById(R.id.ask_pulltorefresh_lv1);
		waitForRows(related, 5);
		pullUp(related);
		// The empty second page must not clear the five rows already shown.
		assertEquals(5, rows(related));
	}

	@Test
	public void sameCityRetryAsksForTheCityAgain() throws Exception {
		// A null answer gives the screen no data, so it shows its timeout text.
		final List<String> requests = bareServer(r -> null);
		final AnswerActivity answer = start(AnswerActivity.class);
		answer.findViewById(R.id.reply_page_button_three).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return sameCity(requests).size() == 1 && text(answer, R.id.empty_view_tv).equals("连接超时，请点击屏幕重新获取");
			}
		});
		answer.findViewById(R.id.lv_empty_view).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return sameCity(requests).size() == 2;
			}
		});
		// Both the first request and the retry ask for city 2.
		assertTrue(sameCity(requests).get(0), sameCity(requests).get(0).startsWith("/sameCity?cityid=2&"));
		assertTrue(sameCity(requests).get(1), sameCity(requests).get(1).startsWith("/sameCity?cityid=2&"));
	}

	/**
	 * Copies the same-city paths while holding the list's lock, since requests can be appended
	 * from another thread during the copy.
	 */
	private static List<String> sameCity(List<String> requests) {
		List<String> found = new java.util.ArrayList<String>();
		synchronized (requests) {
			for (String r : requests) {
				if (r.startsWith("/sameCity?")) {
					found.add(r);
				}
			}
		}
		return found;
	}

	/**
	 * Posts a question as from through the ask endpoint; a null to leaves to_uid empty, which
	 * makes it a general question.
	 */
	private static void ask(JSONObject from, JSONObject to, String title) throws Exception {
		call(MamaConfig.getAskSbUrl(), "hash", from.getString("hash"), "title", title, "description", "", "cid1", "",
				"cid2", "", "ageid", "0", "cityid", "", "to_uid", to == null ? "" : to.getString("uid"));
	}

	/**
	 * Waits until the list is visible and holds at least one row.
	 */
	private static void waitForSome(final ListView list) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.getVisibility() == android.view.View.VISIBLE && rows(list) > 0;
			}
		});
	}
}

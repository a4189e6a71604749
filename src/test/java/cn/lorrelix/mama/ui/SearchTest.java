/*
 * Robolectric tests for SearchActivity and ResultOfSearchActivity: hot and recent words, the
 * two-character rule, three result tabs paged ten rows at a time, pull-up paging and retry after a
 * failed load. Some tests seed the live server with a keyword made unique by nanoTime. Others call
 * bareServer with a handler given each request path, which returns a canned body or null. The
 * static helpers at the end are shared with other tests, which use pullUp, rows, row and text. row
 * and title index the wrapped adapter, so 0 is the first data row.
 */
package cn.lorrelix.mama.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.lorrelix.mama.AppTestBase;
import cn.lorrelix.mama.config.MamaConfig;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class SearchTest extends AppTestBase {

	@Test
	public void searchShowsTheStageHotWordsKeepsFourRecentWordsAndOpensResults() throws Exception {
		final SearchActivity search = start(SearchActivity.class);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return text(search, R.id.sixth_hot_word).length() > 0;
			}
		});
		String[] hot = { "产检", "胎动", "孕吐", "胎教", "孕期饮食", "妊娠纹" };
		int[] hotIds = { R.id.first_hot_word, R.id.second_hot_word, R.id.third_hot_word, R.id.fourth_hot_word,
				R.id.fifth_hot_word, R.id.sixth_hot_word };
		for (int i = 0; i < 6; i++) {
			assertEquals(hot[i], text(search, hotIds[i]));
		}
		EditText keyword = (EditText) search.findViewById(R.id.keyword_et);
		View ok = search.findViewById(R.id.ok_btn);
		// The button is disabled while the box is empty and enabled by one character. A
		// one-character search is still refused with a toast and starts nothing.
		assertFalse(ok.isEnabled());
		keyword.setText("胎");
		assertTrue(ok.isEnabled());
		ok.performClick();
		assertEquals("至少需要两个字哦，亲", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(search).getNextStartedActivity());

		// Five searches are made; each must start ResultOfSearchActivity with its word.
		String[] words = { "一号词", "二号词", "三号词", "四号词", "五号词" };
		for (String w : words) {
			keyword.setText(w);
			ok.performClick();
			Intent results = nextStarted(search);
			assertEquals(ResultOfSearchActivity.class.getName(), results.getComponent().getClassName());
			assertEquals(w, results.getStringExtra("keyword"));
			// The short sleep keeps the searches' times apart.
			Thread.sleep(5);
		}
		search.findViewById(R.id.second_hot_word).performClick();
		assertEquals("胎动", nextStarted(search).getStringExtra("keyword"));

		SearchActivity again = start(SearchActivity.class);
		// Only four recent words are kept. 一号词, the oldest, is gone, and the rest read 五, 二, 三, 四.
		assertEquals("五号词", text(again, R.id.first_recent_word));
		assertEquals("二号词", text(again, R.id.second_recent_word));
		assertEquals("三号词", text(again, R.id.third_recent_word));
		assertEquals("四号词", text(again, R.id.fourth_recent_word));
		again.findViewById(R.id.fourth_recent_word).performClick();
		assertEquals("四号词", nextStarted(again).getStringExtra("keyword"));
	}

	@Test
	public void resultsArePagedByOneSizeUnderTheirThreeTabsAndARowOpensItsDetails() throws Exception {
		// The remainder gives a suffix of at most five digits, enough to keep the keyword rare
		// across runs.
		String word = "搜" + System.nanoTime() % 100000;
		JSONObject mother = newUser(firstMonthDueDate());
		JSONObject other = newUser(firstMonthDueDate());
		String hash = mother.getString("hash");
		String[] qids = new String[12];
		for (int i = 1; i <= 12; i++) {
			qids[i - 1] = call(MamaConfig.getSubmitQuestion(), "hash", hash, "title", word + "第" + i + "问",
					"description", "", "cid1", "", "cid2", "", "ageid", "0", "cityid", "").getString("qid");
		}
		// Question 3 gets one adopted answer and question 5 gets two. This puts 3 alone in the
		// resolved tab, and 5 ahead of 3 in the most-answered tab.
		String aid = answer(qids[2], other).getString("aid");
		call(MamaConfig.getAdoptAnswerUrl(), "aid", aid, "hash", hash, "qid", qids[2]);
		answer(qids[4], other);
		answer(qids[4], other);

		ResultOfSearchActivity results = start(ResultOfSearchActivity.class,
				new Intent().putExtra("keyword", word));
		assertEquals(word, text(results, R.id.title));
		final ListView all = (ListView) results.findViewById(R.id.search_all_listView);
		waitForRows(all, 10);
		// Results come newest first: 第12问 leads page one, and after the pull-up 第2问 and 第1问 are
		// rows 10 and 11.
		assertEquals(word + "第12问", title(all, 0));
		pullUp(all);
		waitForRows(all, 12);
		assertEquals(word + "第2问", title(all, 10));
		assertEquals(word + "第1问", title(all, 11));

		results.findViewById(R.id.search_result_neck_button_two).performClick();
		ListView resolved = (ListView) results.findViewById(R.id.search_resolved_listView);
		waitForRows(resolved, 1);
		assertEquals(word + "第3问", title(resolved, 0));

		results.findViewById(R.id.search_result_neck_button_three).performClick();
		ListView most = (ListView) results.findViewById(R.id.search_most_listView);
		waitForRows(most, 10);
		assertEquals(word + "第5问", title(most, 0));
		assertEquals(word + "第3问", title(most, 1));

		row(most, 0).findViewById(R.id.relative).performClick();
		Intent details = nextStarted(results);
		assertEquals(QuestionDetailsActivity.class.getName(), details.getComponent().getClassName());
		assertTrue(details.hasExtra("question"));

		// A keyword with no matches must end in the "无相关数据" empty text.
		final ResultOfSearchActivity none = start(ResultOfSearchActivity.class,
				new Intent().putExtra("keyword", word + "无"));
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return text(none, R.id.empty_view_tv).equals("无相关数据");
			}
		});
	}

	@Test
	public void fewerThanSixHotWordsAreShown() throws Exception {
		// Only the hot-keyword request gets the canned body, with two words. The remaining
		// hot-word slots must stay empty.
		bareServer(r -> !r.startsWith("/hotKeywords?") ? null
				: "{\"status\":1,\"errmsg\":{\"errno\":0,\"msg\":\"\"},\"data\":[{\"zh_name\":\"产检\"},{\"zh_name\":\"胎动\"}]}");
		final SearchActivity search = start(SearchActivity.class);
		waitFor(() -> text(search, R.id.second_hot_word).length() > 0);
		assertEquals("产检", text(search, R.id.first_hot_word));
		assertEquals("", text(search, R.id.third_hot_word));
	}

	@Test
	public void aPullUpPagesByItsOwnTabAfterAnotherTabLoaded() throws Exception {
		String word = "翻" + System.nanoTime() % 100000;
		String hash = newUser(firstMonthDueDate()).getString("hash");
		for (int i = 1; i <= 12; i++) {
			call(MamaConfig.getSubmitQuestion(), "hash", hash, "title", word + "第" + i + "问", "description", "", "cid1", "",
					"cid2", "", "ageid", "0", "cityid", "");
		}
		final ResultOfSearchActivity results = start(ResultOfSearchActivity.class, new Intent().putExtra("keyword", word));
		ListView all = (ListView) results.findViewById(R.id.search_all_listView);
		waitForRows(all, 10);
		// The resolved tab loads empty first. The later pull-up on the all tab must still fetch
		// the all tab's page two, giving 12.
		results.findViewById(R.id.search_result_neck_button_two).performClick();
		waitFor(() -> text(results, R.id.empty_view_tv).equals("无相关数据"));
		results.findViewById(R.id.search_result_neck_button_one).performClick();
		pullUp(all);
		assertEquals(12, rows(all));
	}

	@Test
	public void aRetryReloadsTheSelectedTab() throws Exception {
		final List<String> searches = new CopyOnWriteArrayList<String>();
		// Every search request is recorded and none is answered, so each load ends in the timeout
		// text.
		bareServer(r -> {
			if (r.startsWith("/searchQueList?")) {
				searches.add(r);
			}
			return null;
		});
		final ResultOfSearchActivity results = start(ResultOfSearchActivity.class, new Intent().putExtra("keyword", "产检"));
		final String timeout = "连接超时，请点击屏幕重新获取";
		waitFor(() -> text(results, R.id.empty_view_tv).equals(timeout));
		results.findViewById(R.id.search_result_neck_button_two).performClick();
		waitFor(() -> text(results, R.id.empty_view_tv).equals(timeout));
		results.findViewById(R.id.lv_empty_view).performClick();
		// The three requests are the all tab, the resolved tab and the retry. The retry must carry
		// the resolved tab's param=bestanswer, and the assertion message shows the URL.
		waitFor(() -> searches.size() == 3 && text(results, R.id.empty_view_tv).equals(timeout));
		assertTrue(searches.get(2), searches.get(2).contains("&param=bestanswer&"));
	}

	private static JSONObject answer(String qid, JSONObject by) throws Exception {
		return call(MamaConfig.getAddAnswerUrl(), "sub", "1", "qid", qid, "vestid", by.getString("uid"),
				"content", "回答" + qid, "comment", "", "queuid", "");
	}

	static String text(android.app.Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static int rows(ListView list) {
		HeaderViewListAdapter adapter = (HeaderViewListAdapter) list.getAdapter();
		return adapter == null || adapter.getWrappedAdapter() == null ? 0 : adapter.getWrappedAdapter().getCount();
	}

	/**
	 * The list must be visible as well as hold n rows before the wait ends.
	 */
	static void waitForRows(final ListView list, final int n) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.getVisibility() == View.VISIBLE && rows(list) == n;
			}
		});
	}

	static View row(ListView list, int i) {
		HeaderViewListAdapter adapter = (HeaderViewListAdapter) list.getAdapter();
		// The index goes to the wrapped adapter, so the header is skipped and 0 is the first data
		// row.
		return adapter.getWrappedAdapter().getView(i, null, list);
	}

	static String title(ListView list, int i) {
		return ((TextView) row(list, i).findViewById(R.id.title_tv)).getText().toString();
	}

	/**
	 * Taps the list's "more" footer, as a pull up past the last row does, and waits until that load has ended:
	 * the rows fill off the UI thread before it has, the footer says "more" again once it has.
	 */
	static void pullUp(ListView list) throws Exception {
		// The last position of the header adapter is the footer, and HeaderViewListAdapter returns
		// the footer view itself, so the click reaches the list's real footer.
		View footer = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
		footer.performClick();
		final TextView text = (TextView) footer.findViewById(R.id.refresh_list_footer_text);
		final String more = list.getContext().getString(R.string.app_list_footer_more);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return more.equals(text.getText().toString());
			}
		});
	}
}

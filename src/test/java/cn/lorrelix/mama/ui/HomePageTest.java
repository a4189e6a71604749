/*
 * Drives the home screen (FirstPageActivityNew) through Robolectric against the stub server from
 * AppTestBase: the stage menu on the left, the category menu on the right, the tab lists, the
 * update offer, the guide overlay, the bottom bar and the daily login toast. Each test builds its
 * data through the server's own HTTP endpoints (ask, solve, qqUserIn) and then reaches the screen
 * through openHome, which runs the launcher activity first, as a real start would. The app's
 * shared settings (pf) are the state that links the tests to the screen, and tests seed them
 * before opening home. ServerState can take the server down to test the timeout and retry paths.
 * The @After hook always brings the server back up.
 */
package cn.lorrelix.mama.ui;

import static cn.lorrelix.mama.ui.SearchTest.pullUp;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.CheckBox;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.lorrelix.mama.AppTestBase;
import cn.lorrelix.mama.common.MenuHorizontalScrollView;
import cn.lorrelix.mama.config.MamaConfig;
import cn.lorrelix.mama.config.PfConfig;
import cn.lorrelix.mama.protocol.HttpUtils;
import cn.lorrelix.mama.server.ServerState;
import cn.lorrelix.mama.util.TokenUtil;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class HomePageTest extends AppTestBase {

	/**
	 * Runs after every test, passing or failing, so a test that took the server down cannot leave
	 * it down for the next one.
	 */
	@After
	public void serverUp() {
		ServerState.setDown(server, false);
	}

	@Test
	public void pickingAStageFromTheLeftMenuReloadsItsQuestions() throws Exception {
		// nanoTime suffixes keep titles unique across runs, so the row-0 checks below find this
		// run's questions and not older ones on a shared server.
		String title = "第三阶段的问题" + System.nanoTime(), mine = "第二阶段的问题" + System.nanoTime();
		ask(newUser(dueIn(200)), title, "");
		ask(newUser(dueIn(242)), mine, "");
		// Sets the user's own due date equal to the second asker's, so that asker's stage is the
		// one the menu marks with my_stage.
		pf().setExpectedDate(dueIn(242));
		FirstPageActivityNew home = openHome();
		home.findViewById(R.id.left_button).performClick();
		assertTrue(MenuHorizontalScrollView.menuOut);
		assertEquals(View.VISIBLE, home.findViewById(R.id.left_layout).getVisibility());
		ListView stages = (ListView) home.findViewById(R.id.menuList);
		assertEquals(52, stages.getAdapter().getCount());
		assertEquals(View.VISIBLE, stages.getAdapter().getView(1, null, stages).findViewById(R.id.my_stage).getVisibility());
		assertEquals(View.INVISIBLE, stages.getAdapter().getView(2, null, stages).findViewById(R.id.my_stage).getVisibility());

		// The view is null because the list's click listener is only given the position and id
		// here.
		stages.performItemClick(null, 2, 2);
		assertEquals("孕3个月", text(home, R.id.neck_boutton_one));
		ListView list = (ListView) home.findViewById(R.id.First_page_center_listView);
		// waitFor is needed because the reload is asynchronous; the check also needs the list to
		// be non-empty first, since rowTitle on an empty adapter would fail.
		waitFor(() -> rows(list) > 0 && title.equals(rowTitle(list, 0)));
		assertFalse(MenuHorizontalScrollView.menuOut);

		home.findViewById(R.id.left_button).performClick();
		stages.performItemClick(null, 11, 11);
		assertEquals("宝宝2个月", text(home, R.id.neck_boutton_one));
		waitFor(() -> "无相关数据".equals(text(home, R.id.empty_view_tv)));
		// btnFirst returns to the user's own stage, which the label and the list must both show
		// again.
		home.findViewById(R.id.btnFirst).performClick();
		// Shown again, the list must hold as many rows as its adapter, or its next layout throws.
		assertEquals(list.getAdapter().getCount(), list.getCount());
		assertEquals("孕2个月", text(home, R.id.neck_boutton_one));
		waitFor(() -> rows(list) > 0 && mine.equals(rowTitle(list, 0)));
	}

	@Test
	public void theHomeButtonWorksBeforeTheStagesAreLoaded() throws Exception {
		// With the server down before launch, the stages never load, so the home button is pressed
		// while no_data is still showing.
		ServerState.setDown(server, true);
		pf().setFirstStartApp(false);
		FirstPageActivityNew home = start(FirstPageActivityNew.class, nextStarted(start(FirstViewActivity.class)));
		assertEquals(View.VISIBLE, home.findViewById(R.id.no_data).getVisibility());
		home.findViewById(R.id.btnFirst).performClick();
		waitFor(() -> "连接超时，请点击屏幕重新获取".equals(text(home, R.id.empty_view_tv)));
	}

	/** Also: the retry shows each subcategory once. */
	@Test
	public void aLibraryLoadThatBreaksOffPartWayFailsAndIsRetried() throws Exception {
		// Fetches the full category response once while the server is up; it is later served whole
		// or with one entry removed.
		String whole = HttpUtils.post(MamaConfig.getCateUrl(), FirstPageActivityNew.getTreeMap());
		JSONObject cut = new JSONObject(whole);
		// Dropping one key from "data" gives a response that still parses but is incomplete, which
		// is the break-off the test needs.
		cut.getJSONObject("data").remove("82");
		ServerState.setDown(server, true);
		pf().setFirstStartApp(false);
		FirstPageActivityNew home = start(FirstPageActivityNew.class, nextStarted(start(FirstViewActivity.class)));
		// A one-element array lets the lambda below count requests, since a lambda cannot assign a
		// captured local.
		int[] cates = { 0 };
		// The first "/cate?" request gets the cut body and every later one gets the whole body;
		// for any other request the lambda returns null.
		bareServer(r -> !r.startsWith("/cate?") ? null : cates[0]++ == 0 ? cut.toString() : whole);
		home.findViewById(R.id.right_button).performClick();
		home.findViewById(R.id.no_data2).performClick();
		// no_data2 becomes clickable again once the failed load has finished, which is the only
		// sign that it is done.
		waitFor(() -> home.findViewById(R.id.no_data2).isClickable());
		assertEquals(home.getString(R.string.loading_failed), text(home, R.id.no_data_text_2));

		home.findViewById(R.id.no_data2).performClick();
		ListView children = (ListView) home.findViewById(R.id.detailList2);
		waitFor(() -> children.getVisibility() == View.VISIBLE);
		// If the failed attempt had left its entries behind, the retry would add to them and this
		// count would be higher.
		assertEquals(18, children.getAdapter().getCount());
	}

	/** Also: a category's first page asks for the page size its next pages use; a new category clears all three tabs. */
	@Test
	public void pickingACategoryShowsItsAllResolvedAndUnresolvedQuestions() throws Exception {
		// Home opens before the questions are posted, so the lists shown later must come from
		// fresh requests made on the category click.
		FirstPageActivityNew home = openHome();
		JSONObject mother = newUser(firstMonthDueDate());
		long n = System.nanoTime();
		for (int i = 1; i <= 5; i++) {
			ask(mother, "小猫问题" + i + "_" + n, "93");
		}
		// Posted last, the solved question comes first in the All tab, which orders newest first.
		solve(mother, ask(mother, "已采纳的小猫问题" + n, "93"));
		String trip = "旅行问题" + n, solvedTrip = "已采纳的旅行问题" + n;
		ask(mother, trip, "94");
		solve(mother, ask(mother, solvedTrip, "94"));

		home.findViewById(R.id.right_button).performClick();
		assertTrue(MenuHorizontalScrollView.detailOut);
		assertEquals(View.VISIBLE, home.findViewById(R.id.right_layout).getVisibility());
		ListView parents = (ListView) home.findViewById(R.id.detailList), children = (ListView) home.findViewById(R.id.detailList2);
		assertEquals("生活", parents.getAdapter().getItem(8));
		// The positions are those of the categories' items in the two adapters, checked against
		// their labels just before each click.
		parents.performItemClick(null, 8, 8);
		assertEquals("宠物", children.getAdapter().getItem(10));
		children.performItemClick(null, 10, 10);
		assertEquals("宠物", text(home, R.id.title));
		assertEquals("全部", text(home, R.id.neck_boutton_one));
		ListView all = (ListView) home.findViewById(R.id.First_page_center_listView4);
		waitFor(() -> rows(all) > 0);
		// Six questions are in the category but the first page holds five, so exactly five rows
		// show before any paging.
		assertEquals(5, rows(all));
		assertEquals("已采纳的小猫问题" + n, rowTitle(all, 0));
		assertEquals("小猫问题5_" + n, rowTitle(all, 1));
		assertTabShows(home, R.id.neck_boutton_two, R.id.First_page_center_listView5, "已采纳的小猫问题" + n);
		// Back on All, its next page is there whatever page count the resolved list had.
		home.findViewById(R.id.neck_boutton_one).performClick();
		// pullUp comes from SearchTest; the sixth question must arrive as the next page of All.
		pullUp(all);
		waitFor(() -> rows(all) == 6);
		// The Unresolved tab leads with the newest unsolved question, 小猫问题5, and the solved one
		// must not show there.
		assertTabShows(home, R.id.neck_boutton_three, R.id.First_page_center_listView6, "小猫问题5_" + n);

		home.findViewById(R.id.right_button).performClick();
		// Picking a second category must replace all three tabs. The row-0 checks fail if a tab
		// still shows the first category's questions.
		children.performItemClick(null, 11, 11);
		assertEquals("旅游", text(home, R.id.title));
		waitFor(() -> rows(all) > 0 && solvedTrip.equals(rowTitle(all, 0)));
		assertTabShows(home, R.id.neck_boutton_two, R.id.First_page_center_listView5, solvedTrip);
		assertTabShows(home, R.id.neck_boutton_three, R.id.First_page_center_listView6, trip);
	}

	@Test
	public void aListRetriesAfterTheServerWasDownReloadsAndPagesToItsEnd() throws Exception {
		FirstPageActivityNew home = openHome();
		JSONObject mother = newUser(firstMonthDueDate());
		long n = System.nanoTime();
		for (int i = 1; i <= 6; i++) {
			ask(mother, "拍照问题" + i + "_" + n, "95");
		}
		home.findViewById(R.id.right_button).performClick();
		((ListView) home.findViewById(R.id.detailList)).performItemClick(null, 8, 8);
		// The server is taken down after the parent click but before the child click, so only the
		// category's first list load fails.
		ServerState.setDown(server, true);
		((ListView) home.findViewById(R.id.detailList2)).performItemClick(null, 12, 12);
		waitFor(() -> "连接超时，请点击屏幕重新获取".equals(text(home, R.id.empty_view_tv)));

		ServerState.setDown(server, false);
		home.findViewById(R.id.lv_empty_view).performClick();
		ListView all = (ListView) home.findViewById(R.id.First_page_center_listView4);
		// Five rows again: six were posted and the first page holds five, newest (number 6) first.
		waitFor(() -> rows(all) == 5);
		assertEquals("拍照问题6_" + n, rowTitle(all, 0));

		ask(mother, "新的拍照问题" + n, "95");
		// pullDown waits for the header's end-of-refresh text, so the question posted just before
		// must now top the list.
		pullDown(all);
		waitFor(() -> rows(all) > 0 && ("新的拍照问题" + n).equals(rowTitle(all, 0)));
		// Asks the server for the category's whole list in one page of up to 1000 so the
		// paged-through rows can be compared with it.
		List<String> everything = titles(call(MamaConfig.getAnswerLibraryUrl(), "cid2", "95", "status", "0", "page", "1", "limit", "1000"));
		// Each round either adds rows or ends on the no-more-data toast; the wait accepts both, so
		// the last pull, which adds nothing, does not hang.
		while (!"无更多数据".equals(ShadowToast.getTextOfLatestToast())) {
			int before = rows(all);
			pullUp(all);
			waitFor(() -> rows(all) > before || "无更多数据".equals(ShadowToast.getTextOfLatestToast()));
		}
		// Equality in order proves the pages neither repeat nor skip a question.
		assertEquals(everything, titles(all));
	}

	/** Also: after the server was down, the retry asks for the stage week's articles. */
	@Test
	public void mustKnowShowsTheWeeksArticlesAndTheNextStagesQuestions() throws Exception {
		String next = "下个阶段的问题" + System.nanoTime();
		ask(newUser(dueIn(200)), next, "");
		// This due date differs from the asker's, so the asker's question is expected in the
		// second group, the next stage's questions.
		pf().setExpectedDate(dueIn(224));
		FirstPageActivityNew home = openHome();
		ServerState.setDown(server, true);
		home.findViewById(R.id.neck_boutton_two).performClick();
		waitFor(() -> "连接超时，请点击屏幕重新获取".equals(text(home, R.id.empty_view_tv)));
		ServerState.setDown(server, false);
		home.findViewById(R.id.lv_empty_view).performClick();

		ExpandableListView list = (ExpandableListView) home.findViewById(R.id.First_page_center_listView2);
		// Both conditions are needed: the adapter is set and the list is shown only after the
		// retried load succeeds.
		waitFor(() -> list.getExpandableListAdapter() != null && list.getVisibility() == View.VISIBLE);
		ExpandableListAdapter groups = list.getExpandableListAdapter();
		assertEquals("孕2个月必读", groups.getGroup(0));
		assertEquals("孕3个月的妈妈正在问--", groups.getGroup(1));
		assertEquals(2, groups.getChildrenCount(0));
		// Child views are built straight from the adapter with no recycled view, the same way the
		// screen builds them.
		View article = groups.getChildView(0, 0, false, null, list);
		assertEquals("孕2个月 · 早孕反应", ((TextView) article.findViewById(R.id.sub_title)).getText().toString());
		assertTrue(((TextView) article.findViewById(R.id.content)).getText().toString().startsWith("孕吐多在孕6周左右开始"));
		assertEquals(next, ((TextView) groups.getChildView(1, 0, false, null, list).findViewById(R.id.title_tv)).getText().toString());

		article.findViewById(R.id.linarLayout).performClick();
		MamaNecessaryDetailActivity detail = start(MamaNecessaryDetailActivity.class, nextStarted(home));
		assertEquals("孕吐怎么缓解", text(detail, R.id.detail_title));
		assertEquals("孕吐多在孕6周左右开始，可以少吃多餐，起床前吃几片饼干，避开油腻和气味重的食物。孕吐严重、吃不下喝不下时要及时就医。",
				text(detail, R.id.detail_content));
		ImageView picture = (ImageView) detail.findViewById(R.id.detail_iv);
		assertEquals(View.VISIBLE, picture.getVisibility());
		// The picture loads asynchronously, so the view is visible before it has a drawable.
		waitFor(() -> picture.getDrawable() != null);
		detail.findViewById(R.id.detail_btn).performClick();
		Intent related = nextStarted(detail);
		assertEquals(RelatedQuestionActivity.class.getName(), related.getComponent().getClassName());
		assertEquals("9003", related.getStringExtra("qid"));
		detail.findViewById(R.id.right_button).performClick();
		Intent share = nextStarted(detail);
		assertEquals(MyShareActivity.class.getName(), share.getComponent().getClassName());
		assertEquals("孕吐怎么缓解", share.getStringExtra("content"));
	}

	/** Also: the first load asks for a whole page, and the retry after the server was down asks for the same city. */
	@Test
	public void sameCityShowsTheQuestionsOfTheCityFoundByItsName() throws Exception {
		// Questions posted by this account are filed under its city, which the same-city list
		// later finds by the name set in pf.
		JSONObject beijing = qqUserIn("北京市");
		long n = System.nanoTime();
		// Eleven questions make sure a second page exists beyond the first page of ten.
		for (int i = 1; i <= 11; i++) {
			ask(beijing, "北京的问题" + i + "_" + n, "");
		}
		List<String> everything = titles(call(MamaConfig.getSameCityUrl(), "cityid", "1", "param", "", "psize", "1000", "page", "1"));
		pf().setLocation("北京");
		FirstPageActivityNew home = openHome();
		assertEquals("北京", text(home, R.id.neck_boutton_three));
		home.findViewById(R.id.neck_boutton_three).performClick();
		ListView list = (ListView) home.findViewById(R.id.First_page_center_listView3);
		waitFor(() -> rows(list) > 0);
		assertEquals(everything.subList(0, 10), titles(list));
		pullUp(list);
		waitFor(() -> rows(list) > 10);
		// Math.min keeps the expected slice in range when the server holds fewer than twenty
		// questions for the city.
		assertEquals(everything.subList(0, Math.min(20, everything.size())), titles(list));


		// A second home activity starts the same-city tab from nothing, so the retry's result is
		// not mixed with the rows loaded above.
		FirstPageActivityNew again = openHome();
		ServerState.setDown(server, true);
		again.findViewById(R.id.neck_boutton_three).performClick();
		waitFor(() -> "连接超时，请点击屏幕重新获取".equals(text(again, R.id.empty_view_tv)));
		ServerState.setDown(server, false);
		again.findViewById(R.id.lv_empty_view).performClick();
		ListView retried = (ListView) again.findViewById(R.id.First_page_center_listView3);
		waitFor(() -> retried.getVisibility() == View.VISIBLE);
		// The retry must bring back exactly the first page of ten, the same as the first load.
		assertEquals(everything.subList(0, 10), titles(retried));
	}

	@Test
	public void aNewerVersionIsOfferedUnlessHeldBackForAWeek() throws Exception {
		openHome();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(offer.getContext().getString(R.string.soft_update_version_name) + "1.1", text(offer, R.id.tv_version_name));
		assertEquals("修复了一些已知问题，提升了稳定性", text(offer, R.id.upgrade_description));
		((CheckBox) offer.findViewById(R.id.isAlertSeven)).setChecked(true);
		offer.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Running the main looper's queue lets the dialog's click handler store the hold-back time
		// before it is read.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// The stored time must be within the last minute, that is, set by the click just made.
		assertTrue(System.currentTimeMillis() - pf().getAlertUpgradeTime() < 60000);

		ShadowAlertDialog.reset();
		openHome();
		assertTrue(pf().getIsPopupUpdate());
		// Eight days in milliseconds moves the stored time past the one-week hold-back, so the
		// next start offers the update again.
		pf().setAlertUpgradeTime(System.currentTimeMillis() - 8 * 86400000L);
		FirstPageActivityNew home = openHome();
		assertFalse(pf().getIsPopupUpdate());
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Intent install = nextStarted(home);
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The installer intent must point to a downloaded file whose bytes match the stub server's
		// APK.
		assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/data/files/mama-1.1.apk")),
				Files.readAllBytes(Paths.get(install.getData().getPath())));
	}

	@Test
	public void theGuideShowsOnTheFirstVisitOnlyUntilTapped() throws Exception {
		View guide = openHome().findViewById(R.id.guide_layout);
		assertEquals(View.VISIBLE, guide.getVisibility());
		guide.performClick();
		assertEquals(View.GONE, guide.getVisibility());
		// A second openHome builds a new activity, so the guide staying gone shows the tap was
		// saved in settings.
		assertEquals(View.GONE, openHome().findViewById(R.id.guide_layout).getVisibility());
	}

	@Test
	public void theBottomBarLeadsToLoginForAskAndMineUntilLoggedIn() throws Exception {
		FirstPageActivityNew home = openHome();
		assertBarLeads(home, R.id.btnSearch, SearchActivity.class);
		assertBarLeads(home, R.id.btnAnswer, AnswerActivity.class);
		// The Ask intent must carry come_from_stage set to false; true is the default, so a
		// missing extra fails the check.
		assertFalse(assertBarLeads(home, R.id.btnAsk, LoginActivity.class).getBooleanExtra("come_from_stage", true));
		assertBarLeads(home, R.id.btnMine, LoginActivity.class);
		// Leaving for login while logged out finishes the home activity.
		assertTrue(home.isFinishing());

		logIn(newUser(firstMonthDueDate()));
		home = openHome();
		assertBarLeads(home, R.id.btnAsk, AskActivity.class);
		assertBarLeads(home, R.id.btnMine, HomeActivity.class);
	}

	@Test
	public void theFirstStartOfADayLoggedInSaysSoOnce() throws Exception {
		logIn(newUser(firstMonthDueDate()));
		// The last login time is stored in seconds; one day earlier makes this start the first of
		// a new day.
		pf().setLastLoginTime(System.currentTimeMillis() / 1000 - 86400);
		openHome();
		assertEquals("今天第一次登陆：获取聪明豆2个", ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		openHome();
		// The second start on the same day must show no toast at all, so the toast record is
		// cleared before it.
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	// ---- helpers

	private static PfConfig pf() {
		return PfConfig.getInstance(RuntimeEnvironment.getApplication());
	}

	/**
	 * Starts the app the way its launcher does, as on any start but the first (the rows a screen holds are
	 * measured once), and opens the home page.
	 */
	private static FirstPageActivityNew openHome() throws Exception {
		// Skipping the first-start flow and the screen-row measurement takes the launcher straight
		// to home.
		pf().setFirstStartApp(false);
		pf().setScreenNumSet(true);
		Intent home = nextStarted(start(FirstViewActivity.class));
		// The launcher saves the library and city lists in the background, and the home screen
		// reads them, so both must be saved before it opens.
		waitFor(() -> pf().getLibrarySaved() && pf().getCitySaved());
		return start(FirstPageActivityNew.class, home);
	}

	private static void logIn(JSONObject user) throws Exception {
		pf().setIsLogin(true);
		pf().setLoginToken(user.getString("hash"));
		pf().setLoginUid(user.getString("uid"));
		pf().setLoginBabyAge(firstMonthDueDate());
	}

	/** An account made by a QQ login from the given city (the server files it under that city). */
	private static JSONObject qqUserIn(String city) throws Exception {
		TreeMap<String, String> map = new TreeMap<String, String>();
		map.put("flat", "1");
		// The timestamp is in seconds, and every entry must be in the map before the token is
		// worked out from it.
		map.put("t", String.valueOf(System.currentTimeMillis() / 1000));
		map.put("openid", "o" + System.nanoTime());
		// The modulo keeps the name's number to at most eight digits, e.g. a nanoTime ending
		// ...123456789 gives qq23456789.
		map.put("username", "qq" + System.nanoTime() % 100000000);
		map.put("bb_birthday", "0");
		map.put("bb_type", "1");
		map.put("cityname", city);
		// The token is computed from the entries put so far and then added itself, so it must stay
		// the last put.
		map.put("token", TokenUtil.getToken3(map));
		JSONObject bound = new JSONObject(HttpUtils.post(MamaConfig.getNewUserBindQqUrl(), map)).getJSONObject("data");
		// A QQ login takes two steps: binding returns a uid and connect_token, and the final login
		// turns them into the user object with hash and uid.
		return call(MamaConfig.getFinalLoginUrl(), "uid", bound.getString("uid"), "connect_token", bound.getString("connect_token"));
	}

	private static String dueIn(int days) {
		// The long literal keeps days times milliseconds from overflowing an int; 242 days is
		// about 2.09e10 ms, far past the int limit.
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() + days * 86400000L));
	}

	/** Posts a question as the user in the given category ("" lets the server sort it); returns its id. */
	private static String ask(JSONObject user, String title, String cid2) throws Exception {
		// An empty cid2 leaves the category to the server, as the stage tests do; the other fields
		// are sent empty or zero.
		return call(MamaConfig.getSubmitQuestion(), "hash", user.getString("hash"), "title", title, "description", "",
				"cid1", "", "cid2", cid2, "ageid", "0", "cityid", "").getString("qid");
	}

	/** A guest answers the question and its author adopts that answer. */
	private static void solve(JSONObject author, String qid) throws Exception {
		// The answer is posted without a hash, so it comes from a guest; adopting needs the
		// author's hash and the returned aid.
		String aid = call(MamaConfig.getAddAnswerUrl(), "qid", qid, "vestid", "", "content", "试试看", "comment", "").getString("aid");
		call(MamaConfig.getAdoptAnswerUrl(), "hash", author.getString("hash"), "qid", qid, "aid", aid);
	}

	private static Intent assertBarLeads(FirstPageActivityNew home, int button, Class<?> screen) throws Exception {
		home.findViewById(button).performClick();
		// Returns the started intent so a caller can check its extras, as the Ask check does.
		Intent next = nextStarted(home);
		assertEquals(screen.getName(), next.getComponent().getClassName());
		return next;
	}

	private static void assertTabShows(FirstPageActivityNew home, int tab, int listId, String firstTitle) throws Exception {
		// Clicking a tab starts its load, and the wait covers rows appearing and the expected
		// title reaching row 0.
		home.findViewById(tab).performClick();
		ListView list = (ListView) home.findViewById(listId);
		waitFor(() -> rows(list) > 0 && firstTitle.equals(rowTitle(list, 0)));
	}

	/**
	 * Scrolls back to the top, drags the list down past its header and waits until the refresh has ended
	 * (its rows fill while it loads, so they alone don't tell).
	 */
	private static void pullDown(ListView list) throws Exception {
		// The large negative scroll brings the list back to its top, since the pull gesture below
		// only counts from there.
		list.scrollListBy(-100000);
		// Runs queued main-thread work so the scroll has been applied before the touch events
		// arrive.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		long t = SystemClock.uptimeMillis();
		// Down at y 10, move to y 800 and up there: a drag of 790 pixels, enough to pass the
		// refresh header's threshold.
		list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, 800, 0));
		list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 800, 0));
		// Row 0 of the outer adapter is the refresh header, whose text changes as the refresh
		// proceeds.
		TextView header = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.refresh_list_header_text);
		String done = list.getContext().getString(R.string.app_list_header_refresh_down);
		waitFor(() -> done.equals(header.getText().toString()));
	}

	private static String text(android.app.Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private static String text(AlertDialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	private static Adapter rowsOf(ListView list) {
		// The list's adapter wraps the real one with header and footer views; rows are counted on
		// the wrapped adapter so row 0 is the first question.
		HeaderViewListAdapter adapter = (HeaderViewListAdapter) list.getAdapter();
		return adapter == null ? null : adapter.getWrappedAdapter();
	}

	private static int rows(ListView list) {
		// Returns zero before any adapter is set, which lets waitFor conditions call it safely
		// early.
		return rowsOf(list) == null ? 0 : rowsOf(list).getCount();
	}

	private static String rowTitle(ListView list, int row) {
		// Builds the row from the wrapped adapter with no recycled view and reads its title_tv,
		// the same view the screen shows.
		return ((TextView) rowsOf(list).getView(row, null, list).findViewById(R.id.title_tv)).getText().toString();
	}

	private static List<String> titles(ListView list) {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < rows(list); i++) {
			titles.add(rowTitle(list, i));
		}
		return titles;
	}

	private static List<String> titles(JSONObject page) throws Exception {
		// Reads the "list" array of a server page in order, matching how titles(ListView) reads
		// the rows so the two lists can be compared.
		JSONArray rows = page.getJSONArray("list");
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < rows.length(); i++) {
			titles.add(rows.getJSONObject(i).getString("title"));
		}
		return titles;
	}
}

/*
 * Robolectric tests for the question details screens against a live server. Questions, answers,
 * adoptions and collections are seeded with call or UploadTask, and login state is written
 * straight into PfConfig. A screen is opened either from a real list row or through open, which
 * builds the QuestionListParcel the lists would build. The tests cover the display of question,
 * picture, answers, adopted mark, favourite state and the one-time guide. They also cover posting
 * answers logged in, as a guest or after logging in from the dialog, the refusals, dictation,
 * collecting, related questions, network failure and logins made after a screen opened. ask and
 * find read questions back through search, so tests hold the same fields the lists use.
 */
package cn.lorrelix.mama.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.lorrelix.mama.AppTestBase;
import cn.lorrelix.mama.common.PullToRefreshListViewNew;
import cn.lorrelix.mama.config.MamaConfig;
import cn.lorrelix.mama.config.PfConfig;
import cn.lorrelix.mama.model.QuestionListParcel;
import cn.lorrelix.mama.ui.app.MamaAskApplication;
import cn.lorrelix.mama.util.TokenUtil;
import cn.lorrelix.mama.util.UploadTask;

import com.iflytek.ui.RecognizerDialog;

import java.io.File;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class QuestionDetailsTest extends AppTestBase {

	@Test
	public void detailsShowTheQuestionItsPictureAnswersAdoptedMarkFavouriteAndTheGuideOnce() throws Exception {
		final JSONObject mother = newUser(firstMonthDueDate());
		// The nanoTime suffix keeps the title unique, so the first-page row and the assertions
		// match this run's question only.
		final String title = "宝宝的小床怎么选" + System.nanoTime();
		final String[] qid = new String[1];
		TreeMap<String, String> map = new TreeMap<String, String>();
		map.put("flat", "1");
		map.put("t", "" + System.currentTimeMillis());
		map.put("hash", mother.getString("hash"));
		map.put("title", title);
		map.put("description", "想买实木的，像bed.png这样");
		// The token is computed from the entries already in the map, so it is put last.
		map.put("token", TokenUtil.getToken(map));
		// The upload sends user1.png as "pic" so the question has a picture. The listener stores
		// the raw response, which is parsed for data.qid once waitFor sees it set.
		new UploadTask(MamaConfig.getSubmitQuestion(), "pic", map, new File("src/main/res/drawable/user1.png"), new UploadTask.OnUploadListener() {
			public void onResult(String result) {
				qid[0] = result;
			}
			public void onProgress(int progress) {
			}
			public void onFail() {
			}
		}).execute();
		waitFor(() -> qid[0] != null);
		qid[0] = new JSONObject(qid[0]).getJSONObject("data").getString("qid");
		JSONObject helper = newUser(firstMonthDueDate()), viewer = newUser(firstMonthDueDate());
		// The helper answers first and the viewer second. The mother then adopts the viewer's
		// answer and the viewer collects the question, so the logged-in viewer must see it as
		// stored.
		call(MamaConfig.getAddAnswerUrl(), "sub", "sub", "qid", qid[0], "vestid", helper.getString("uid"), "content", "选有围栏的", "comment", "", "queuid", mother.getString("uid"));
		String aid = call(MamaConfig.getAddAnswerUrl(), "sub", "sub", "qid", qid[0], "vestid", viewer.getString("uid"), "content", "实木的好", "comment", "", "queuid", mother.getString("uid")).getString("aid");
		call(MamaConfig.getAdoptAnswerUrl(), "aid", aid, "hash", mother.getString("hash"), "qid", qid[0]);
		call(MamaConfig.getStorageQuestionUrl(), "uid", viewer.getString("uid"), "hash", viewer.getString("hash"), "qid", qid[0]);
		logIn(viewer);

		FirstPageActivityNew home = start(FirstPageActivityNew.class);
		final PullToRefreshListViewNew homeList = (PullToRefreshListViewNew) home.findViewById(R.id.First_page_center_listView);
		waitFor(() -> rows(homeList) > 0);
		// Index 0 of the header adapter is the header, so index 1 is the newest question, expected
		// to be this one.
		View homeRow = homeList.getAdapter().getView(1, null, homeList);
		assertEquals(title, text(homeRow, R.id.title_tv));
		homeRow.findViewById(R.id.relative).performClick();
		Intent open = nextStarted(home);
		QuestionDetailsActivity details = start(QuestionDetailsActivity.class, open);
		final PullToRefreshListViewNew list = (PullToRefreshListViewNew) details.findViewById(R.id.answer_listview);
		// rows counts the wrapped adapter: one question row plus two answers gives 3.
		waitFor(() -> rows(list) == 3);
		assertEquals("2个回答", text(details.getWindow().getDecorView(), R.id.title));
		View question = list.getAdapter().getView(1, null, list);
		assertEquals(mother.getString("username"), text(question, R.id.user_name));
		assertEquals("孕1个月", text(question, R.id.user_pregnancy));
		assertEquals("广州", text(question, R.id.user_location));
		assertEquals(new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date()), text(question, R.id.answer_time));
		assertEquals(title, text(question, R.id.question_title));
		assertEquals("想买实木的，像bed.png这样", text(question, R.id.question_description));
		final ImageView photo = (ImageView) question.findViewById(R.id.question_photo);
		assertEquals(View.VISIBLE, photo.getVisibility());
		waitFor(() -> photo.getDrawable() != null);
		photo.performClick();
		Dialog picture = ShadowDialog.getLatestDialog();
		assertTrue(picture.isShowing());
		assertNotNull(picture.findViewById(R.id.wv_pic));
		// The picture dialog is 65% of the screen width, truncated to int; a 1080 px screen gives
		// 702.
		assertEquals((int) (MamaAskApplication.getScreenWidth() * 0.65), picture.getWindow().getAttributes().width);

		// The adopted answer "实木的好" is listed at index 2 ahead of the helper's earlier answer at
		// 3, and only it shows the adopted mark.
		View adopted = list.getAdapter().getView(2, null, list), other = list.getAdapter().getView(3, null, list);
		assertEquals("实木的好", text(adopted, R.id.content));
		assertEquals(View.VISIBLE, adopted.findViewById(R.id.img_adopted).getVisibility());
		assertEquals(View.GONE, other.findViewById(R.id.img_adopted).getVisibility());
		assertEquals(R.drawable.btn_been_storaged, background(details, R.id.store_btn));

		View guide = details.findViewById(R.id.guide_layout);
		assertEquals(View.VISIBLE, guide.getVisibility());
		guide.performClick();
		assertEquals(View.GONE, guide.getVisibility());
		// Reopening with the same intent must not show the guide again, so its dismissal outlives
		// the activity instance.
		assertEquals(View.GONE, start(QuestionDetailsActivity.class, open).findViewById(R.id.guide_layout).getVisibility());
	}

	@Test
	public void aLoggedInAnswerIsPostedAndTheListReloadsWithIt() throws Exception {
		JSONObject mother = newUser(firstMonthDueDate()), helper = newUser(firstMonthDueDate());
		JSONObject item = ask(mother, "怀孕可以吃西瓜吗");
		logIn(helper);
		QuestionDetailsActivity details = open(QuestionDetailsActivity.class, item);
		final PullToRefreshListViewNew list = (PullToRefreshListViewNew) details.findViewById(R.id.answer_listview);
		answer(details, "适量吃没问题");
		shadowOf(details).setCurrentFocus(null);
		waitFor(() -> rows(list) == 2);
		// The toast text reports two beans earned, the box is cleared and the server's answer
		// count rises to 1.
		assertEquals("回答成功：获取聪明豆2个", ShadowToast.getTextOfLatestToast());
		assertEquals("适量吃没问题", text(list.getAdapter().getView(2, null, list), R.id.content));
		assertEquals("", ((EditText) details.findViewById(R.id.answer_edit)).getText().toString());
		assertEquals(1, find(item.getString("title")).getInt("answers"));
	}

	@Test
	public void tooShortAndOwnAnswersAreRefused() throws Exception {
		JSONObject mother = newUser(firstMonthDueDate()), helper = newUser(firstMonthDueDate());
		JSONObject item = ask(mother, "孕吐严重怎么办");
		logIn(helper);
		// A one-character answer is refused with a toast.
		answer(open(QuestionDetailsActivity.class, item), "吃");
		assertEquals("请输入最少两个字", ShadowToast.getTextOfLatestToast());
		// Logged in as the asker, answering her own question is refused.
		logIn(mother);
		answer(open(QuestionDetailsActivity.class, item), "我自己答");
		assertEquals("不能回答自己的问题！", ShadowToast.getTextOfLatestToast());
		// Neither refused answer reached the server, so the count stays 0.
		assertEquals(0, find(item.getString("title")).getInt("answers"));
	}

	@Test
	public void aGuestAnswersFromTheDialogOrLogsInThereAndCanCollectAfterwards() throws Exception {
		JSONObject mother = newUser(firstMonthDueDate()), helper = newUser(firstMonthDueDate());
		JSONObject item = ask(mother, "胎动频繁正常吗");
		// No login is written here, so the answer button opens the guest dialog instead of
		// posting.
		final QuestionDetailsActivity details = open(QuestionDetailsActivity.class, item);
		answer(details, "正常的");
		// The direct button posts without an account; the stored answer then has authorid 0.
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_answer_diect).performClick();
		waitFor(() -> "游客回答成功".equals(ShadowToast.getTextOfLatestToast()));
		JSONObject guest = call(MamaConfig.getAnswerDetailUrl(), "qid", item.getString("id"), "psize", "10", "page", "1")
				.getJSONObject("answerlist").getJSONArray("list").getJSONObject(0);
		assertEquals("正常的", guest.getString("content"));
		assertEquals(0, guest.getInt("authorid"));

		answer(details, "再答一次");
		// The dialog's login button starts LoginActivity. After it finishes, the details screen
		// that was already open must collect as the new user.
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_answer_login).performClick();
		LoginActivity login = start(LoginActivity.class, nextStarted(details));
		((EditText) login.findViewById(R.id.username_et)).setText(helper.getString("username"));
		((EditText) login.findViewById(R.id.password_et)).setText("secret");
		login.findViewById(R.id.login_btn).performClick();
		waitFor(() -> login.isFinishing());
		details.findViewById(R.id.store_btn).performClick();
		waitFor(() -> "收藏成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(item.getInt("id"), collection(helper).getJSONObject(0).getInt("id"));
	}

	@Test
	public void dictationGoesIntoTheAnswerBox() throws Exception {
		QuestionDetailsActivity details = open(QuestionDetailsActivity.class, ask(newUser(firstMonthDueDate()), "宝宝几个月能翻身"));
		EditText box = (EditText) details.findViewById(R.id.answer_edit);
		box.setText("一般");
		// Sets the text the recognizer gives back; it is reset to null after the click so later
		// tests get none.
		RecognizerDialog.setResultText("四个月左右");
		details.findViewById(R.id.voice).performClick();
		RecognizerDialog.setResultText(null);
		// The dictated text is appended to what was typed, not put in its place.
		assertEquals("一般四个月左右", box.getText().toString());
	}

	@Test
	public void collectingStoresTheQuestionOrAsksToLogIn() throws Exception {
		JSONObject mother = newUser(firstMonthDueDate()), fan = newUser(firstMonthDueDate());
		JSONObject item = ask(mother, "待产包要准备什么");
		QuestionDetailsActivity details = open(QuestionDetailsActivity.class, item);
		// Without a login the store button only shows "请先登录" and stores nothing.
		details.findViewById(R.id.store_btn).performClick();
		assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
		logIn(fan);
		final QuestionDetailsActivity again = open(QuestionDetailsActivity.class, item);
		again.findViewById(R.id.store_btn).performClick();
		waitFor(() -> "收藏成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(R.drawable.btn_been_storaged, background(again, R.id.store_btn));
		assertEquals(item.getInt("id"), collection(fan).getJSONObject(0).getInt("id"));
	}

	@Test
	public void relatedQuestionsListAPageOpenTheirDetailsWithTheAuthorAndShareTheTitle() throws Exception {
		JSONObject mother = newUser(firstMonthDueDate());
		// The three questions are asked in this order. Related questions are expected newest first
		// without the question itself: second at index 1, first at index 2.
		JSONObject first = ask(mother, "孕期瑜伽怎么练"), second = ask(mother, "孕期散步多久合适"), item = ask(mother, "孕期运动注意什么");
		logIn(newUser(firstMonthDueDate()));
		QuestionDetailsActivity details = open(QuestionDetailsActivity.class, item);
		final PullToRefreshListViewNew answers = (PullToRefreshListViewNew) details.findViewById(R.id.answer_listview);
		answers.getAdapter().getView(1, null, answers).findViewById(R.id.relative_question_button).performClick();
		RelatedQuestionActivity related = start(RelatedQuestionActivity.class, nextStarted(details));
		assertEquals(item.getString("title"), text(related.getWindow().getDecorView(), R.id.questionTv));
		final PullToRefreshListViewNew list = (PullToRefreshListViewNew) related.findViewById(R.id.related_question_listview);
		waitFor(() -> rows(list) >= 2);
		assertEquals(second.getString("title"), text(list.getAdapter().getView(1, null, list), R.id.title_tv));
		View row = list.getAdapter().getView(2, null, list);
		assertEquals(first.getString("title"), text(row, R.id.title_tv));

		row.findViewById(R.id.relative).performClick();
		Intent open = nextStarted(related);
		QuestionListParcel parcel = open.getParcelableExtra("question");
		assertEquals(first.getInt("id"), parcel.getId());
		assertEquals(mother.getString("username"), parcel.getAuthor());
		// Position 2 counts the header, so it is the same row. An item click must carry the
		// authorid as the row click above carries id and author.
		list.performItemClick(row, 2, 0);
		assertEquals(mother.getString("uid"), ((QuestionListParcel) nextStarted(related).getParcelableExtra("question")).getAuthorid());
		QuestionDetailsActivity firstDetails = start(QuestionDetailsActivity.class, open);
		final PullToRefreshListViewNew firstList = (PullToRefreshListViewNew) firstDetails.findViewById(R.id.answer_listview);
		waitFor(() -> firstList.getVisibility() == View.VISIBLE);
		// The question row's avatar must open OtherUser with the author's uid in "authorid".
		firstList.getAdapter().getView(1, null, firstList).findViewById(R.id.user_icon).performClick();
		Intent user = nextStarted(firstDetails);
		assertEquals(OtherUser.class.getName(), user.getComponent().getClassName());
		assertEquals(mother.getString("uid"), user.getStringExtra("authorid"));

		related.findViewById(R.id.right_button).performClick();
		Intent share = nextStarted(related);
		assertEquals(MyShareActivity.class.getName(), share.getComponent().getClassName());
		// The share text is the title followed by the share_suffix string.
		assertEquals(item.getString("title") + related.getString(R.string.share_suffix), share.getStringExtra("content"));
	}

	@Test
	public void aNetworkFailureIsNoSuccessOnAnyDetailsScreen() throws Exception {
		JSONObject mother = newUser(firstMonthDueDate()), helper = newUser(firstMonthDueDate());
		JSONObject item = ask(mother, "孕期失眠怎么办");
		logIn(helper);
		// All three screens are opened while the server is reachable, so only the answer and
		// collect requests below fail.
		Activity[] screens = {open(QuestionDetailsActivity.class, item), open(MyAnswerQuestionDetailsActivity.class, item),
				open(MyQuestionDetailsActivity.class, item)};
		String server = System.getProperty("mama.server");
		// Port 1 on localhost has nothing listening, so every request fails; finally puts the old
		// server back.
		System.setProperty("mama.server", "http://localhost:1");
		try {
			for (final Activity screen : screens) {
				// Answering is checked only on the two screens other than
				// MyQuestionDetailsActivity.
				if (!(screen instanceof MyQuestionDetailsActivity)) {
					ShadowToast.reset();
					answer(screen, "睡前泡脚");
					waitFor(() -> "提交失败，请重新提交".equals(ShadowToast.getTextOfLatestToast()));
				}
				ShadowToast.reset();
				screen.findViewById(R.id.store_btn).performClick();
				// After the reset exactly one toast must appear. The store button must not take
				// the stored background, and only QuestionDetailsActivity's failure text is
				// checked word for word.
				waitFor(() -> ShadowToast.shownToastCount() == 1);
				assertFalse(background(screen, R.id.store_btn) == R.drawable.btn_been_storaged);
				if (screen instanceof QuestionDetailsActivity) {
					assertEquals("收藏失败，请重新收藏", ShadowToast.getTextOfLatestToast());
				}
			}
		} finally {
			System.setProperty("mama.server", server);
		}
	}

	@Test
	public void theMyDetailsScreensSeeALoginMadeAfterTheyOpened() throws Exception {
		JSONObject mother = newUser(firstMonthDueDate()), helper = newUser(firstMonthDueDate());
		JSONObject item = ask(mother, "孕期补钙吃什么");
		// Both screens are opened before the login, so each must read the login at click time.
		Activity mine = open(MyQuestionDetailsActivity.class, item), answered = open(MyAnswerQuestionDetailsActivity.class, item);
		logIn(helper);
		for (Activity screen : new Activity[] {mine, answered}) {
			ShadowToast.reset();
			screen.findViewById(R.id.store_btn).performClick();
			waitFor(() -> ShadowToast.shownToastCount() == 1);
		}
		// The first screen stores the question and the second is then told it is already stored,
		// which is the last toast.
		assertEquals("您已经收藏过这个问题了", ShadowToast.getTextOfLatestToast());
		assertEquals(item.getInt("id"), collection(helper).getJSONObject(0).getInt("id"));
	}

	/**
	 * Logging in here is only the three preference writes, with no server call.
	 */
	private static void logIn(JSONObject user) throws Exception {
		PfConfig pf = PfConfig.getInstance(RuntimeEnvironment.getApplication());
		pf.setIsLogin(true);
		pf.setLoginToken(user.getString("hash"));
		pf.setLoginUid(user.getString("uid"));
	}

	/** Asks a question as the user and returns it as the lists give it. */
	private static JSONObject ask(JSONObject user, String title) throws Exception {
		// A nanoTime suffix keeps the title unique, so find returns this question and not an
		// earlier run's.
		title += System.nanoTime();
		call(MamaConfig.getSubmitQuestion(), "hash", user.getString("hash"), "title", title, "description", "",
				"cid1", "", "cid2", "", "ageid", "0", "cityid", "");
		return find(title);
	}

	private static JSONObject find(String title) throws Exception {
		// With page size 1 the first result is the only row. An empty list makes getJSONObject(0)
		// throw a JSONException.
		return call(MamaConfig.getSearchQueListUrl(), "keyword", title, "psize", "1", "page", "1", "param", "")
				.getJSONArray("list").getJSONObject(0);
	}

	private static JSONArray collection(JSONObject user) throws Exception {
		return call(MamaConfig.getMyCollectionUrl(), "authorid", user.getString("uid"), "hash", user.getString("hash"),
				"psize", "10", "page", "1").getJSONArray("list");
	}

	/** Opens a details screen with the parcel the question lists build from a row, once its answers are loaded. */
	private static <T extends Activity> T open(Class<T> cls, JSONObject item) throws Exception {
		// The parcel is filled from the search row's fields as a list row would fill it.
		QuestionListParcel q = new QuestionListParcel();
		q.setId(item.getInt("id"));
		q.setTitle(item.getString("title"));
		q.setAuthor(item.getString("author"));
		q.setAuthorid(item.getString("authorid"));
		q.setAvatar(item.getString("avatar"));
		q.setAge(item.getString("age"));
		q.setCity(item.getString("city"));
		q.setCreattime(item.getString("creattime"));
		q.setAnswers(item.getInt("answers"));
		final T screen = start(cls, new Intent(RuntimeEnvironment.getApplication(), cls).putExtra("question", q));
		// The screen is returned only after its answer list is visible, which tests take as its
		// first load having ended.
		waitFor(() -> screen.findViewById(R.id.answer_listview).getVisibility() == View.VISIBLE);
		return screen;
	}

	private static void answer(Activity screen, String text) {
		EditText box = (EditText) screen.findViewById(R.id.answer_edit);
		// Focus is put on the box before typing and clicking, as a user's tap would.
		shadowOf(screen).setCurrentFocus(box);
		box.setText(text);
		screen.findViewById(R.id.answer_btn).performClick();
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private static int background(Activity screen, int id) {
		// Gives the resource id the button's background drawable was created from, compared with
		// btn_been_storaged.
		return shadowOf(screen.findViewById(id).getBackground()).getCreatedFromResId();
	}

	private static int rows(ListView list) {
		HeaderViewListAdapter adapter = (HeaderViewListAdapter) list.getAdapter();
		// Returns 0 while there is no adapter or no wrapped adapter yet. Only the wrapped rows are
		// counted, so header and footer never add to it.
		return adapter == null || adapter.getWrappedAdapter() == null ? 0 : adapter.getWrappedAdapter().getCount();
	}
}

/*
 * Shows the search results for a keyword passed in the launching intent, split into three tabs
 * (all, resolved, most answered). Each tab has its own pull-to-refresh list, question list,
 * next-page counter and maxpage. onCreate binds the views in init, then manageData loads page 1 of
 * the all tab and registers pull-down and pull-up listeners on each list. Each AsyncTask builds a
 * signed request with getMap, posts it, and parses the JSON off the UI thread. Its onPostExecute
 * then replaces or extends that tab's list and sends a message to the list's handler. The refresh
 * flags and msg are shared by all three tabs and are read by whichever task finishes.
 */
package cn.lorrelix.mama.ui;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.lorrelix.mama.adapter.RelatedQuestionAdapter;
import cn.lorrelix.mama.common.PullToRefreshListViewNew;
import cn.lorrelix.mama.config.MamaConfig;
import cn.lorrelix.mama.jb.QuestionsList;
import cn.lorrelix.mama.protocol.HttpUtils;
import cn.lorrelix.mama.sharedata.SharedData;
import cn.lorrelix.mama.util.TimeUtil;
import cn.lorrelix.mama.util.ToastUtil;
import cn.lorrelix.mama.util.TokenUtil;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Date;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @description 搜索结果
 *
 */
public class ResultOfSearchActivity extends Activity implements View.OnClickListener {
	private static final String TAG = "ResultOfSearchActivity";

	/**
	 * Each task passes one of these as the "param" entry of its request map, which selects the
	 * tab's result set.
	 */
	private static final String TYPE_ALL = "";// 全部
	private static final String TYPE_RESOLVED = "bestanswer";// 已解决
	private static final String TYPE_MOST = "answer";// 最多回答

	private LinearLayout mEmptyView;
	private Button mBackBtn;
	private TextView mTitle;

	private PullToRefreshListViewNew mListViewAll;// 全部
	private PullToRefreshListViewNew mListViewResolved;// 已解决
	private PullToRefreshListViewNew mListViewMost;// 最多回答

	private String keyword;// 问题

	private ProgressBar mPB;
	private TextView mText;

	/**
	 * Set by a background task to "connecting failed" when the post returns that text; the all
	 * tab's task also stores the server's error message here. onPostExecute compares it to pick
	 * the empty-view text, and only the empty-view retry clears it.
	 */
	private String msg = "";

	private Button mAllBtn;
	private Button mResolveBtn;
	private Button mMoreAnswerBtn;
	/**
	 * Null until a tab is clicked; the retry branch in onClick treats null the same as the all
	 * tab.
	 */
	private Button mSelectedBtn;// 选中的标签

	ArrayList<QuestionsList> questionAllList = new ArrayList<QuestionsList>();// 全部
	ArrayList<QuestionsList> questionResolvedList = new ArrayList<QuestionsList>();// 已解决
	ArrayList<QuestionsList> questionMostList = new ArrayList<QuestionsList>();// 最多回答

	/**
	 * Next page to request on pull-up. It starts at 2 because the first load of a tab always
	 * fetches page 1, and a pull-down resets it to 2 for the same reason.
	 */
	private int page_all = 2;
	private int page_resolved = 2;
	private int page_most = 2;

	/**
	 * One pair for all three lists. The refresh listeners set them, and each onPostExecute reads
	 * them to choose between clear and append and to pick the handler message. Tab-click and retry
	 * loads leave them as the last pull set them.
	 */
	private boolean isBottomRefresh = false;// 底部刷新标志位
	private boolean isHeadRefresh = false;// 下拉刷新标志位

	/** Each tab's maxpage from its last response. */
	private int maxpage_all = -1;
	private int maxpage_resolved = -1;
	private int maxpage_most = -1;
	/**
	 * One field for all tabs: every successful response from any tab overwrites it.
	 */
	private int curpage = 1;

	private static int HEAD_REFRESH_DONE = 1;
	private Handler mHandlerHeader;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before init looks up its views, and init must run before
		// manageData, which registers listeners on the lists that init found.
		setContentView(R.layout.acitivity_search_result_layout);
		init();
		manageData();
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	public void init() {
		// The keyword becomes the title and goes into every request map built by getMap.
		keyword = getIntent().getExtras().getString("keyword");

		// 搜索结果按钮
		mAllBtn = (Button) findViewById(R.id.search_result_neck_button_one);
		// The all tab starts out highlighted, while mSelectedBtn stays null; onClick's retry
		// treats that as the all tab.
		mAllBtn.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.tap_left_on));
		mAllBtn.setOnClickListener(this);

		mResolveBtn = (Button) findViewById(R.id.search_result_neck_button_two);
		mResolveBtn.setOnClickListener(this);

		mMoreAnswerBtn = (Button) findViewById(R.id.search_result_neck_button_three);
		mMoreAnswerBtn.setOnClickListener(this);

		mBackBtn = (Button) findViewById(R.id.left_button);
		mBackBtn.setOnClickListener(this);

		mTitle = (TextView) findViewById(R.id.title);
		mTitle.setText(keyword);
		
		// 搜索结果list
		mListViewAll = (PullToRefreshListViewNew) findViewById(R.id.search_all_listView);
		mListViewResolved = (PullToRefreshListViewNew) findViewById(R.id.search_resolved_listView);
		mListViewMost = (PullToRefreshListViewNew) findViewById(R.id.search_most_listView);

		// Empty view
		mEmptyView = (LinearLayout) findViewById(R.id.lv_empty_view);
		// The listener is registered now, but the view only reacts once a task has shown the
		// timeout text and made it clickable.
		mEmptyView.setOnClickListener(this);
		mEmptyView.setClickable(false);
		mPB = (ProgressBar) findViewById(R.id.empty_view_pb);
		mText = (TextView) this.findViewById(R.id.empty_view_tv);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.left_button:
			finish();
			break;

		// 首次加载 加载更新页面
		// 点击empty view 的时候显示加载更新
		case R.id.lv_empty_view:

			// The retry makes the view unclickable again and clears msg, so a stale failure cannot
			// bring the timeout text back if the reload simply finds no data.
			mPB.setVisibility(View.VISIBLE);
			mText.setText("正在加载...");
			mEmptyView.setClickable(false);
			msg = "";
			// A retry reloads page 1 of the selected tab.
			if (mSelectedBtn == mResolveBtn) {
				new LoadResolvedAsyncTask().execute(10, 1);
			} else if (mSelectedBtn == mMoreAnswerBtn) {
				new LoadMostAsyncTask().execute(10, 1);
			} else {
				new LoadAllAsyncTask().execute(10, 1);
			}
			break;

		// Switching tabs resets all three backgrounds and text colours and hides the other two
		// lists. Cached items are rebound with a fresh adapter and no request; an empty list shows
		// the loading view and fetches page 1.
		case R.id.search_result_neck_button_one:
			mSelectedBtn = mAllBtn;

			mResolveBtn.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.tap_mid));
			mAllBtn.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.tap_left_on));
			mMoreAnswerBtn.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.tap_right));

			mAllBtn.setTextColor(getResources().getColor(R.color.white));
			mResolveBtn.setTextColor(getResources().getColor(R.color.tab_button));
			mMoreAnswerBtn.setTextColor(getResources().getColor(R.color.tab_button));

			mListViewResolved.setVisibility(View.GONE);
			mListViewMost.setVisibility(View.GONE);

			// For example, if the all tab already holds 10 items, clicking it just rebinds those
			// 10. If it holds none, a LoadAllAsyncTask for page 1 starts.
			if (questionAllList.size() > 0) {
				mListViewAll.setVisibility(View.VISIBLE);
				mEmptyView.setVisibility(View.GONE);
				mListViewAll.setAdapter(new RelatedQuestionAdapter(this, questionAllList));
			} else {
				mEmptyView.setVisibility(View.VISIBLE);
				mPB.setVisibility(View.VISIBLE);
				mText.setText("正在加载中");
				mListViewAll.setVisibility(View.GONE);
				new LoadAllAsyncTask().execute(10, 1);
			}
			break;

		case R.id.search_result_neck_button_two:
			mSelectedBtn = mResolveBtn;
			mResolveBtn.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.tap_mid_on));
			mAllBtn.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.tap_left));
			mMoreAnswerBtn.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.tap_right));

			mAllBtn.setTextColor(getResources().getColor(R.color.tab_button));
			mResolveBtn.setTextColor(getResources().getColor(R.color.white));
			mMoreAnswerBtn.setTextColor(getResources().getColor(R.color.tab_button));
			mListViewAll.setVisibility(View.GONE);
			mListViewMost.setVisibility(View.GONE);
			if (questionResolvedList.size() > 0) {
				mListViewResolved.setVisibility(View.VISIBLE);
				mEmptyView.setVisibility(View.GONE);
				mListViewResolved.setAdapter(new RelatedQuestionAdapter(this, questionResolvedList));
			} else {
				mEmptyView.setVisibility(View.VISIBLE);
				mPB.setVisibility(View.VISIBLE);
				mText.setText("正在加载中");
				mListViewResolved.setVisibility(View.GONE);
				new LoadResolvedAsyncTask().execute(10, 1);
			}
			break;

		case R.id.search_result_neck_button_three:
			mSelectedBtn = mMoreAnswerBtn;
			mResolveBtn.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.tap_mid));
			mAllBtn.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.tap_left));
			mMoreAnswerBtn.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.tap_right_on));
			mListViewResolved.setVisibility(View.GONE);
			mListViewAll.setVisibility(View.GONE);

			mAllBtn.setTextColor(getResources().getColor(R.color.tab_button));
			mResolveBtn.setTextColor(getResources().getColor(R.color.tab_button));
			mMoreAnswerBtn.setTextColor(getResources().getColor(R.color.white));

			if (questionMostList.size() > 0) {
				mListViewMost.setVisibility(View.VISIBLE);
				mEmptyView.setVisibility(View.GONE);
				mListViewMost.setAdapter(new RelatedQuestionAdapter(this, questionMostList));
			} else {
				mListViewMost.setVisibility(View.GONE);
				mEmptyView.setVisibility(View.VISIBLE);
				mPB.setVisibility(View.VISIBLE);
				mText.setText("正在加载中");
				new LoadMostAsyncTask().execute(10, 1);
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Builds the request parameters for one page. A TreeMap keeps the keys sorted, so
	 * TokenUtil.getToken sees flat, keyword, page, param, psize and t in that order. The
	 * millisecond timestamp in "t" makes each map differ even for the same page.
	 */
	private TreeMap<String, String> getMap(String type, int psize, int page) {
		TreeMap<String, String> map = new TreeMap<String, String>();

		map.put("flat", "1");
		map.put("t", (new Date().getTime()) + "");
		map.put("keyword", keyword);
		map.put("psize", psize + "");
		map.put("page", page + "");
		map.put("param", type);

		// The token is computed before it is added, so it is derived only from the six entries
		// above.
		String token = TokenUtil.getToken(map);
		map.put("token", token);

		return map;
	}

	private void manageData() {
		// Every request asks for 10 items.
		new LoadAllAsyncTask().execute(10, 1);

		// The resolved list's listener. Pull-down reloads page 1 and replaces the list; pull-up
		// fetches the next page and appends.
		mListViewResolved.setOnRefreshListener(new PullToRefreshListViewNew.RefreshListener() {

			// 下拉刷新
			@Override
			public Object headRefreshing() {
				// Page 1 is refetched here and isBottomRefresh is false, so onPostExecute clears
				// the list; the next pull-up must therefore ask for page 2.
				page_resolved = 2;
				isBottomRefresh = false;
				isHeadRefresh = true;
				new LoadResolvedAsyncTask().execute(10, 1);
				return null;
			}

			@Override
			public void headRefreshed(Object result) {

			}

			@Override
			public Object bottomRefreshing() {
				// The flags are set before the task starts so that its onPostExecute appends and
				// sends message 7.
				isBottomRefresh = true;
				isHeadRefresh = false;
				// The limit is the maxpage from this tab's last response. It starts at -1, so a
				// pull-up before any response stops here at once. With maxpage 3, pages 2 and 3 are
				// fetched, then a counter of 4 stops. Returning true makes bottomRefreshed show
				// the no-more-data toast.
				if (page_resolved > maxpage_resolved) {
					Looper.prepare();
					Message msg = mListViewResolved.mHandler.obtainMessage();
					msg.what = 7;
					mListViewResolved.mHandler.sendMessage(msg);
					return true;
				}

				// The counter is bumped right after launch, so the next pull-up asks for the
				// following page whether or not this one has arrived.
				new LoadResolvedAsyncTask().execute(10,
						page_resolved);
				page_resolved++;
				return false;
			}

			@Override
			public void bottomRefreshed(Object result) {
				// Null is ignored; true comes only from the limit branch of bottomRefreshing, and
				// false means a page request was started.
				if (result == null) {
					return;
				}

				if ((Boolean) result) {
					ToastUtil.show(ResultOfSearchActivity.this, "无更多数据");
					mListViewResolved.setFooterInvisible();
				}
			}
		});

		// The all list's listener, with the same pattern over page_all, maxpage_all and
		// LoadAllAsyncTask.
		mListViewAll.setOnRefreshListener(new PullToRefreshListViewNew.RefreshListener() {

			// 下拉刷新
			@Override
			public Object headRefreshing() {
				page_all = 2;
				isBottomRefresh = false;
				isHeadRefresh = true;
				new LoadAllAsyncTask().execute(10, 1);
				return null;
			}

			@Override
			public void headRefreshed(Object result) {

			}

			@Override
			public Object bottomRefreshing() {
				isBottomRefresh = true;
				isHeadRefresh = false;
				// This limit check works like the resolved tab's. For example, with maxpage_all 2,
				// one pull-up fetches page 2 and the next finds 3 > 2 and stops.
				if (page_all > maxpage_all) {
					Looper.prepare();
					Message msg = mListViewAll.mHandler.obtainMessage();
					msg.what = 7;
					mListViewAll.mHandler.sendMessage(msg);
					return true;
				}

				new LoadAllAsyncTask().execute(10,
						page_all);
				page_all++;
				return false;
			}

			@Override
			public void bottomRefreshed(Object result) {
				// True only when the limit branch above returned it; then the no-more-data toast
				// shows and the footer is hidden.
				if ((Boolean) result) {
					ToastUtil.show(ResultOfSearchActivity.this, "无更多数据");
					mListViewAll.setFooterInvisible();
				}
			}
		});
		
		// The most-answered list's listener, mirroring the two above with page_most, maxpage_most
		// and LoadMostAsyncTask.
		mListViewMost.setOnRefreshListener(new PullToRefreshListViewNew.RefreshListener() {

			// 下拉刷新
			@Override
			public Object headRefreshing() {
				page_most = 2;
				isBottomRefresh = false;
				isHeadRefresh = true;
				new LoadMostAsyncTask().execute(10, 1);
				return null;
			}

			@Override
			public void headRefreshed(Object result) {

			}

			@Override
			public Object bottomRefreshing() {
				isBottomRefresh = true;
				isHeadRefresh = false;
				// For example, before any response maxpage_most is -1, so even the first pull-up
				// (2 > -1) stops here.
				if (page_most > maxpage_most) {
					Looper.prepare();
					Message msg = mListViewMost.mHandler.obtainMessage();
					msg.what = 7;
					mListViewMost.mHandler.sendMessage(msg);
					return true;
				}
				
				new LoadMostAsyncTask().execute(10,
						page_most);
				page_most++;
				return false;
			}
			
            @Override
            public void bottomRefreshed(Object result) {
                if (result == null) {
                    return;
                }

                if ((Boolean) result) {
                    ToastUtil.show(ResultOfSearchActivity.this, "无更多数据");
                    mListViewMost.setFooterInvisible();
                }
            }
        });
	}

	/**
	 * Loads one page of the "all" tab. params[0] is the page size and params[1] the page number.
	 * The page is parsed on the background thread and put into the list in onPostExecute.
	 */
	private class LoadAllAsyncTask extends
			AsyncTask<Integer, Void, ArrayList<QuestionsList>> {
		@Override
		protected ArrayList<QuestionsList> doInBackground(Integer... params) {
			
			// params[0] is the page size (always 10 in this class) and params[1] the page number.
			TreeMap<String, String> map = getMap(TYPE_ALL, params[0], params[1]);

			// When the result is the literal "connecting failed", msg is flagged. Parsing that
			// text as a JSONObject then throws, and the catch leaves the returned list empty.
			String result = HttpUtils.post(MamaConfig.getSearchQueListUrl(), map);
			ArrayList<QuestionsList> questions = new ArrayList<QuestionsList>();
			
			if (result != null && result.equals("connecting failed")) {
				msg = "connecting failed";
			}

			if (result != null) {
				try {
					JSONObject jo = new JSONObject(result);

					// Only status "1" is parsed as data. Any other status copies errmsg.msg into
					// msg, which the empty-view check does not match, so "no related data" is
					// shown.
					String status = jo.getString("status");
					if ("1".equals(status)) {
						JSONObject data = jo.getJSONObject("data");
						JSONArray list = data.getJSONArray("List");
						JSONObject json;
						// A missing key or a wrongly typed field throws JSONException to the catch
						// below. Items already added in earlier iterations are still returned, and
						// maxpage_all is then not updated.
						for (int i = 0; i < list.length(); i++) {
							json = list.getJSONObject(i);
							QuestionsList question = new QuestionsList();
							question.setId(Integer.parseInt(json.getString("id")));
							question.setTitle(json.getString("title"));
							question.setAuthor(json.getString("author"));
							question.setAuthorid(json.getString("authorid"));
							question.setAvatar(json.getString("avatar"));
							question.setAge(TimeUtil.getAgeByAgeId(json.getInt("ageid")));
							question.setCreattime(json.getString("creattime"));
							question.setCity(json.getString("city"));
							question.setAnswers(json.getInt("answers"));
							questions.add(question);
						}
						// Each tab keeps its own maxpage for its pull-up check; curpage is one
						// field shared by all three tabs.
						maxpage_all = data.getInt("maxpage");
						data.getInt("nums");
						curpage = data.getInt("curpage");
					} else {
						JSONObject errmsg = jo.getJSONObject("errmsg");
						msg = errmsg.getString("msg");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			return questions;
		}

		@Override
		protected void onPostExecute(ArrayList<QuestionsList> result) {
			// Runs on the UI thread. The list is replaced unless this was a pull-up load; for
			// example, page 1 with 10 items followed by a pull-up returning 4 leaves 14 items.
			if (!isBottomRefresh) {
				questionAllList.clear();
			}
			questionAllList.addAll(result);
			// Nothing to show, whether after a replace or an append to an empty list. Only a
			// connection failure makes the empty view clickable for a retry.
			if (questionAllList.size() == 0) {
				mListViewAll.setVisibility(View.GONE);
				mEmptyView.setVisibility(View.VISIBLE);
				mPB.setVisibility(View.GONE);
				if (msg.equals("connecting failed")) {
					mText.setText("连接超时，请点击屏幕重新获取");
					mEmptyView.setClickable(true);
				} else {
					mText.setText("无相关数据");
				}
			} else {
				mEmptyView.setVisibility(View.GONE);
				mListViewAll.setVisibility(View.VISIBLE);

				// With fewer items than one screen holds, both the footer and the header are
				// hidden on this list.
				if (questionAllList.size() < SharedData.AMOUNT_A_SCREEN) {
					mListViewAll.setFooterInvisible();
					mListViewAll.setHeaderInVisible();
				}
				// A new adapter wraps the same backing list each time. Appends go through
				// setBottomAdapter and replacements through setAdapter.
				RelatedQuestionAdapter adapter = new RelatedQuestionAdapter(
						ResultOfSearchActivity.this, questionAllList);

				if (isBottomRefresh) {
					mListViewAll.setBottomAdapter(adapter);
				} else {
					mListViewAll.setAdapter(adapter);
				}
				adapter.notifyDataSetChanged();
			}

			// Message 3 follows a pull-down load and 7 a pull-up load; neither flag set means no
			// message. Both are read from the shared flags, so they reflect the last pull on any
			// list.
			if (isHeadRefresh) {
				Message msg = mListViewAll.mHandler.obtainMessage();
				msg.what = 3;
				mListViewAll.mHandler.sendMessage(msg);
			} else if (isBottomRefresh) {
				Message msg = mListViewAll.mHandler.obtainMessage();
				msg.what = 7;
				mListViewAll.mHandler.sendMessage(msg);
			}
		}
	}

	/**
	 * Loads one page of the resolved tab in the same way as LoadAllAsyncTask, but sends
	 * TYPE_RESOLVED and records maxpage_resolved. On an error status the server message is read
	 * but not stored in msg, so the empty view says "no related data" unless the connection
	 * failed.
	 */
	private class LoadResolvedAsyncTask extends
			AsyncTask<Integer, Void, ArrayList<QuestionsList>> {
		@Override
		protected ArrayList<QuestionsList> doInBackground(Integer... params) {

			
			TreeMap<String, String> map = getMap(TYPE_RESOLVED, params[0], params[1]);
			String result = HttpUtils.post(MamaConfig.getSearchQueListUrl(), map);
			ArrayList<QuestionsList> questions = new ArrayList<QuestionsList>();
			if (result != null && result.equals("connecting failed")) {
				msg = "connecting failed";
			}

			if (result != null) {
				try {
					JSONObject jo = new JSONObject(result);

					String status = jo.getString("status");
					if ("1".equals(status)) {
						JSONObject data = jo.getJSONObject("data");
						JSONArray list = data.getJSONArray("List");
						JSONObject json;
						for (int i = 0; i < list.length(); i++) {
							json = list.getJSONObject(i);
							QuestionsList question = new QuestionsList();
							question.setId(Integer.parseInt(json.getString("id")));
							question.setTitle(json.getString("title"));
							question.setAuthor(json.getString("author"));
							question.setAuthorid(json.getString("authorid"));
							question.setAvatar(json.getString("avatar"));
							question.setAge(TimeUtil.getAgeByAgeId(json.getInt("ageid")));
							question.setCreattime(json.getString("creattime"));
							question.setCity(json.getString("city"));
							question.setAnswers(json.getInt("answers"));
							questions.add(question);
						}
						// This becomes the limit that the resolved list's bottomRefreshing
						// compares page_resolved against.
						maxpage_resolved = data.getInt("maxpage");
						data.getInt("nums");
						curpage = data.getInt("curpage");

					} else {
						JSONObject errmsg = jo.getJSONObject("errmsg");
						errmsg.getString("msg");

					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			return questions;
		}

		@Override
		protected void onPostExecute(ArrayList<QuestionsList> result) {
			// The same clear-or-append rule as the all tab, applied to questionResolvedList.
			if (!isBottomRefresh) {
				questionResolvedList.clear();
			}
			questionResolvedList.addAll(result);

			if (questionResolvedList.size() == 0) {
				mListViewResolved.setVisibility(View.GONE);
				mEmptyView.setVisibility(View.VISIBLE);
				mPB.setVisibility(View.GONE);
				if (msg.equals("connecting failed")) {
					mText.setText("连接超时，请点击屏幕重新获取");
					mEmptyView.setClickable(true);
				} else {
					mText.setText("无相关数据");
				}
			} else {
				mEmptyView.setVisibility(View.GONE);
				mListViewResolved.setVisibility(View.VISIBLE);

				if (questionResolvedList.size() < SharedData.AMOUNT_A_SCREEN) {
					mListViewResolved.setFooterInvisible();
					mListViewResolved.setHeaderInVisible();
				}
				RelatedQuestionAdapter adapter = new RelatedQuestionAdapter(
						ResultOfSearchActivity.this, questionResolvedList);

				if (isBottomRefresh) {
					mListViewResolved.setBottomAdapter(adapter);
				} else {
					mListViewResolved.setAdapter(adapter);
				}
				adapter.notifyDataSetChanged();
			}

			// Same message choice as the all tab, sent to the resolved list's handler.
			if (isHeadRefresh) {
				Message msg = mListViewResolved.mHandler.obtainMessage();
				msg.what = 3;
				mListViewResolved.mHandler.sendMessage(msg);
			} else if (isBottomRefresh) {
				Message msg = mListViewResolved.mHandler.obtainMessage();
				msg.what = 7;
				mListViewResolved.mHandler.sendMessage(msg);
			}
		}
	}

	/**
	 * Loads one page of the most-answered tab in the same way as the resolved task: it sends
	 * TYPE_MOST, records maxpage_most and reads the error message without storing it.
	 */
	private class LoadMostAsyncTask extends AsyncTask<Integer, Void, ArrayList<QuestionsList>> {
		@Override
		protected ArrayList<QuestionsList> doInBackground(Integer... params) {

			
			TreeMap<String, String> map = getMap(TYPE_MOST, params[0], params[1]);
			String result = HttpUtils.post(MamaConfig.getSearchQueListUrl(), map);
			ArrayList<QuestionsList> questions = new ArrayList<QuestionsList>();
			if (result != null && result.equals("connecting failed")) {
				msg = "connecting failed";
			}

			if (result != null) {
				try {
					JSONObject jo = new JSONObject(result);

					String status = jo.getString("status");
					if ("1".equals(status)) {
						JSONObject data = jo.getJSONObject("data");
						JSONArray list = data.getJSONArray("List");
						JSONObject json;
						for (int i = 0; i < list.length(); i++) {
							json = list.getJSONObject(i);
							QuestionsList question = new QuestionsList();
							question.setId(Integer.parseInt(json.getString("id")));
							question.setTitle(json.getString("title"));
							question.setAuthor(json.getString("author"));
							question.setAuthorid(json.getString("authorid"));
							question.setAvatar(json.getString("avatar"));
							question.setAge(TimeUtil.getAgeByAgeId(json.getInt("ageid")));
							question.setCreattime(json.getString("creattime"));
							question.setCity(json.getString("city"));
							question.setAnswers(json.getInt("answers"));
							questions.add(question);
						}
						// This sets the limit for page_most in the most list's bottomRefreshing; a
						// response that fails to parse leaves the previous value.
						maxpage_most = data.getInt("maxpage");
						data.getInt("nums");
						curpage = data.getInt("curpage");

					} else {
						JSONObject errmsg = jo.getJSONObject("errmsg");
						errmsg.getString("msg");

					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			return questions;
		}

		@Override
		protected void onPostExecute(ArrayList<QuestionsList> result) {
			// Pull-down and first loads replace questionMostList; pull-up loads append to it.
			if (!isBottomRefresh) {
				questionMostList.clear();
			}
			questionMostList.addAll(result);

			if (questionMostList.size() == 0) {
				mListViewMost.setVisibility(View.GONE);
				mEmptyView.setVisibility(View.VISIBLE);
				mPB.setVisibility(View.GONE);
				if (msg.equals("connecting failed")) {
					mText.setText("连接超时，请点击屏幕重新获取");
					mEmptyView.setClickable(true);
				} else {
					mText.setText("无相关数据");
				}
			} else {
				mEmptyView.setVisibility(View.GONE);
				mListViewMost.setVisibility(View.VISIBLE);

				if (questionMostList.size() < SharedData.AMOUNT_A_SCREEN) {
					mListViewMost.setFooterInvisible();
					mListViewMost.setHeaderInVisible();
				}
				RelatedQuestionAdapter adapter = new RelatedQuestionAdapter(
						ResultOfSearchActivity.this, questionMostList);

				if (isBottomRefresh) {
					mListViewMost.setBottomAdapter(adapter);
				} else {
					mListViewMost.setAdapter(adapter);
				}
				adapter.notifyDataSetChanged();
			}

			// Same message choice as the other tabs, sent to the most list's handler.
			if (isHeadRefresh) {
				Message msg = mListViewMost.mHandler.obtainMessage();
				msg.what = 3;
				mListViewMost.mHandler.sendMessage(msg);
			} else if (isBottomRefresh) {
				Message msg = mListViewMost.mHandler.obtainMessage();
				msg.what = 7;
				mListViewMost.mHandler.sendMessage(msg);
			}
		}
	}
}

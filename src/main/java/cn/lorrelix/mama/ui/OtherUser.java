/*
 * Shows another user's profile and three paged question lists, fetched from the my-ask, ask-me and
 * my-answer URLs and switched by three tabs. onCreate binds the views and starts
 * OtherUserInfoLoad, which posts a signed profile request. On success it fills the header and, on
 * the first pass, starts loading list 1. On errno -2 it logs in again with stored credentials and
 * then reloads the profile. Each list loader builds its rows in the background, swaps them in on
 * the UI thread, rebinds an adapter and tells the list view's handler that a pull has ended. The
 * page counters, refresh flags, msg and which_list are shared by all loaders and by the retry tap.
 */
package cn.lorrelix.mama.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.lorrelix.mama.ui.R;
import cn.lorrelix.mama.adapter.MyQuestionAdapter;
import cn.lorrelix.mama.adapter.RelatedQuestionAdapter;
import cn.lorrelix.mama.common.PullToRefreshListViewNew;
import cn.lorrelix.mama.config.MamaConfig;
import cn.lorrelix.mama.config.PfConfig;
import cn.lorrelix.mama.jb.MyQuestionPojo;
import cn.lorrelix.mama.jb.QuestionsList;
import cn.lorrelix.mama.jb.User;
import cn.lorrelix.mama.model.QuestionListParcel;
import cn.lorrelix.mama.protocol.HttpUtils;
import cn.lorrelix.mama.sharedata.SharedData;
import cn.lorrelix.mama.util.DialogUtil;
import cn.lorrelix.mama.util.IntentUtil;
import cn.lorrelix.mama.util.TimeUtil;
import cn.lorrelix.mama.util.TokenUtil;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Date;
import java.util.TreeMap;

import net.tsz.afinal.FinalBitmap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OtherUser extends Activity implements View.OnClickListener {
	/**
	 * Rows requested per list page, sent as the psize string "10" with every list request,
	 * including retries.
	 */
	private static final int PSIZE = 10;
	private static final String TAG = "OtherUser";
	private TextView mTitle;
	private Button mBtnRight, other_back;
	private ImageView user_icon;
	private TextView user_name, user_bean, user_age, user_location, num1,
			num2, num3;
	private TextView text1, text2, text3;
	private RelativeLayout other_user_one, other_user_two, other_user_three;
	private PullToRefreshListViewNew other_user_lv1, other_user_lv2,
			other_user_lv3;

	/**
	 * All four endpoint URLs are read once from MamaConfig when the activity object is
	 * constructed.
	 */
	private String url_info = MamaConfig.getUserInfoUrl();
	private String url_myask = MamaConfig.getMyAskUrl();
	private String url_askme = MamaConfig.getAskMeUrl();
	private String url_answer = MamaConfig.getMyAnswerUrl();
	private Drawable drawable, drawable_on;

	/**
	 * hash is the login token: read in init, sent by the profile and answer requests, and replaced
	 * after a successful re-login. msg is one marker shared by all three loaders; when it equals
	 * "connecting failed", an empty list shows the timeout text, and only the retry tap clears it.
	 */
	private String hash,msg = "", uid, author;
	/**
	 * Static string counts written by the loaders in the background and shown in num1..num3; being
	 * static, they outlive this activity instance.
	 */
	public static String mNum1 = "0", mNum2 = "0", mNum3 = "0";
	/**
	 * Holds 1, 2 or 3: the list whose loader finished last. The retry tap on the empty view
	 * reloads page "1" of that list.
	 */
	private int which_list = 1;

	ArrayList<MyQuestionPojo> other_ask_list = new ArrayList<MyQuestionPojo>();
	ArrayList<QuestionsList> other_list_askMe = new ArrayList<QuestionsList>();
	ArrayList<QuestionsList> other_question_answer = new ArrayList<QuestionsList>();

	private TextView mText;
	private ProgressBar mPB;

	private LinearLayout mEmptyLinearLayout;

	private FrameLayout mEmptyView;

	/**
	 * These refresh flags are shared by all three lists and stay set until the next pull on any
	 * list or tab load (which clears isBottomRefresh). Retry loads therefore also follow them.
	 */
	private boolean isBottomRefresh = false, isHeadRefresh = false,
			isFirstInOther = true;
	/**
	 * Error number from the last failed profile response; -2 makes OtherUserInfoLoad start a
	 * re-login instead of retrying.
	 */
	private int errno = 0;
	
	/**
	 * Page numbers are 1-based, one per list: reset to 1 on a tab tap or head pull, and raised by
	 * one on each bottom pull. Two bottom pulls on list 1 leave page1 at 3.
	 */
	private int page1 = 1,page2 = 1,page3 = 1;

	/**
	 * Filled by OtherUserInfoLoad on its background thread and read by setUserinfo on the UI
	 * thread after a status of "1".
	 */
	User mUser = new User();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.other_user_layout);
		init();
		managerData();
		setListener();
		setOnItemClick();
	}

	/**
	 * Binds the views and reads the extras; the starting intent must carry "authorid" and
	 * "author", because getExtras() returns null without extras and the getString call would then
	 * throw.
	 */
	public void init() {
		mEmptyView = (FrameLayout) findViewById(R.id.lv_empty_parent_view);
		mEmptyLinearLayout = (LinearLayout) findViewById(R.id.lv_empty_view);
		mPB = (ProgressBar) findViewById(R.id.empty_view_pb);
		mText = (TextView) findViewById(R.id.empty_view_tv);

		// The empty view gets this click listener but stays unclickable until a loader shows the
		// connection-failed text, so taps during loading do nothing.
		mEmptyLinearLayout.setOnClickListener(this);
		mEmptyLinearLayout.setClickable(false);

		other_user_one = (RelativeLayout) findViewById(R.id.other_user_one);
		other_user_two = (RelativeLayout) findViewById(R.id.other_user_two);
		other_user_three = (RelativeLayout) findViewById(R.id.other_user_three);

		other_user_lv1 = (PullToRefreshListViewNew) findViewById(R.id.other_user_lv1);
		other_user_lv2 = (PullToRefreshListViewNew) findViewById(R.id.other_user_lv2);
		other_user_lv3 = (PullToRefreshListViewNew) findViewById(R.id.other_user_lv3);

		text1 = (TextView) findViewById(R.id.text1);
		text2 = (TextView) findViewById(R.id.text2);
		text3 = (TextView) findViewById(R.id.text3);
		other_back = (Button) findViewById(R.id.left_button);

		mBtnRight = (Button) findViewById(R.id.right_button);
		// The right button opens the ask-question screen for this user (see the right_button case
		// in onClick).
		mBtnRight.setVisibility(View.VISIBLE);
		mBtnRight.setText("提问她");
		mBtnRight.setOnClickListener(this);

		mTitle = (TextView) findViewById(R.id.title);

		num1 = (TextView) findViewById(R.id.num1);
		num2 = (TextView) findViewById(R.id.num2);
		num3 = (TextView) findViewById(R.id.num3);

		user_icon = (ImageView) findViewById(R.id.user_icon);
		user_name = (TextView) findViewById(R.id.user_name);
		user_bean = (TextView) findViewById(R.id.user_bean);
		user_age = (TextView) findViewById(R.id.user_age);
		user_location = (TextView) findViewById(R.id.user_location);

		// Token of the logged-in viewer, not of the profile being shown; uid holds the profile's
		// id.
		hash = PfConfig.getInstance(this).getLoginToken();
		Bundle bundle = getIntent().getExtras();
		uid = bundle.getString("authorid");
		author = bundle.getString("author");
		mTitle.setText(author);
		// Unselected and selected tab backgrounds; onClick gives drawable_on to the tapped tab and
		// drawable to the other two.
		drawable = getResources().getDrawable(R.drawable.user_btn);
		drawable_on = getResources().getDrawable(R.drawable.user_btn_on);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left_button:
			this.finish();
			break;
		// Retry: shows the spinner again and makes the empty view unclickable so a second tap
		// cannot start another load.
		case R.id.lv_empty_view:
			mPB.setVisibility(View.VISIBLE);
			mText.setText("正在加载...");
			mEmptyLinearLayout.setClickable(false);
			// Clearing msg means an empty result from this retry shows the no-data text, unless
			// this request fails to connect again.
			msg="";
			switch (which_list) {
			case 1:
				// Sends page "1" but leaves page1 and the refresh flags as they are, so a later
				// bottom pull goes on from the old page number.
				new LoadDataMyAsk().execute(url_myask, uid, PSIZE + "",
						"1");
				break;
			case 2:
				new LoadDataAskMe().execute(url_askme, uid, PSIZE + "", "1");
				break;
			case 3:
				new LoadDataAnswer().execute(url_answer, uid, PSIZE + "", "1");
				break;
			default:
				break;
			}

			break;
		case R.id.right_button:
			// Passes the viewer's token, the target uid and the display name to
			// AskSomebodyActivity.
			Bundle bundle = new Bundle();
			bundle.putString("hash", hash);
			bundle.putString("to_uid", uid);
			bundle.putString("author", author);
			IntentUtil.redirect(this, AskSomebodyActivity.class, false, bundle);
			break;
		// Tab 1: highlights the tab and its text, then hides lv1 again behind the loading view;
		// LoadDataMyAsk shows it only if rows come back.
		case R.id.other_user_one:
			other_user_one.setBackgroundDrawable(drawable_on);
			other_user_two.setBackgroundDrawable(drawable);
			other_user_three.setBackgroundDrawable(drawable);
			other_user_lv1.setVisibility(View.VISIBLE);
			other_user_lv2.setVisibility(View.GONE);
			other_user_lv3.setVisibility(View.GONE);

			text1.setTextColor(this.getResources().getColor(R.color.text1));
			num1.setTextColor(this.getResources().getColor(R.color.text1));
			text2.setTextColor(this.getResources().getColor(R.color.text2));
			num2.setTextColor(this.getResources().getColor(R.color.text2));
			text3.setTextColor(this.getResources().getColor(R.color.text2));
			num3.setTextColor(this.getResources().getColor(R.color.text2));

			// The same loading view serves all three lists; each loader shows or hides it when it
			// finishes.
			mEmptyView.setVisibility(View.VISIBLE);
			mPB.setVisibility(View.VISIBLE);
			mText.setText("正在加载中");
			other_user_lv1.setVisibility(View.GONE);
					// Reloads the list from page 1 in place of the rows shown, also after pulls.
					isBottomRefresh = false;
					page1 = 1;
					new LoadDataMyAsk().execute(url_myask, uid, PSIZE + "",
							page1 + "");
			break;
		// Tab 2 works like tab 1 but loads the ask-me list through LoadDataAskMe.
		case R.id.other_user_two:
			other_user_one.setBackgroundDrawable(drawable);
			other_user_two.setBackgroundDrawable(drawable_on);
			other_user_three.setBackgroundDrawable(drawable);
			other_user_lv1.setVisibility(View.GONE);
			other_user_lv2.setVisibility(View.VISIBLE);
			other_user_lv3.setVisibility(View.GONE);

			text1.setTextColor(this.getResources().getColor(R.color.text2));
			num1.setTextColor(this.getResources().getColor(R.color.text2));
			text2.setTextColor(this.getResources().getColor(R.color.text1));
			num2.setTextColor(this.getResources().getColor(R.color.text1));
			text3.setTextColor(this.getResources().getColor(R.color.text2));
			num3.setTextColor(this.getResources().getColor(R.color.text2));
			Log.d(TAG, "other_list_askMe.size()" + other_list_askMe.size());
			mEmptyView.setVisibility(View.VISIBLE);
			mPB.setVisibility(View.VISIBLE);
			mText.setText("正在加载中");
			other_user_lv2.setVisibility(View.GONE);
					isBottomRefresh = false;
					page2 = 1;
					new LoadDataAskMe().execute(url_askme, uid, PSIZE + "",
							page2 + "");
			break;
		// Tab 3 works like tab 1 but loads the answer list through LoadDataAnswer.
		case R.id.other_user_three:
			other_user_one.setBackgroundDrawable(drawable);
			other_user_two.setBackgroundDrawable(drawable);
			other_user_three.setBackgroundDrawable(drawable_on);
			other_user_lv1.setVisibility(View.GONE);
			other_user_lv2.setVisibility(View.GONE);
			other_user_lv3.setVisibility(View.VISIBLE);

			text1.setTextColor(this.getResources().getColor(R.color.text2));
			num1.setTextColor(this.getResources().getColor(R.color.text2));
			text2.setTextColor(this.getResources().getColor(R.color.text2));
			num2.setTextColor(this.getResources().getColor(R.color.text2));
			text3.setTextColor(this.getResources().getColor(R.color.text1));
			num3.setTextColor(this.getResources().getColor(R.color.text1));

			mEmptyView.setVisibility(View.VISIBLE);
			mPB.setVisibility(View.VISIBLE);
			mText.setText("正在加载中");
			other_user_lv3.setVisibility(View.GONE);
					isBottomRefresh = false;
					page3 = 1;
					new LoadDataAnswer().execute(url_answer, uid, PSIZE + "",
							page3 + "");
			break;

		default:
			break;
		}
	}

	/**
	 * Wires the tab, back and pull listeners. Each list's head pull reloads page 1 with
	 * isHeadRefresh set, and its bottom pull loads the next page with isBottomRefresh set, so the
	 * loader appends instead of replacing.
	 */
	public void setListener() {
		other_user_one.setOnClickListener(this);
		other_user_two.setOnClickListener(this);
		other_user_three.setOnClickListener(this);
		other_back.setOnClickListener(this);

		other_user_lv1
				.setOnRefreshListener(new PullToRefreshListViewNew.RefreshListener() {

					@Override
					public Object headRefreshing() {
						try {
							// Waits 2000 ms before starting the load. Both return values are null
							// and the refreshed callbacks are empty, so the end of a pull is
							// signalled only by the loader's mHandler message.
							Thread.sleep(2000);
							isHeadRefresh = true;
							isBottomRefresh = false;
							page1=1;
							new LoadDataMyAsk().execute(url_myask, uid, PSIZE + "",
									page1 + "");
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						return null;
					}

					@Override
					public void headRefreshed(Object result) {

					}

					@Override
					public Object bottomRefreshing() {
						try {
							Thread.sleep(2000);
							isHeadRefresh = false;
							isBottomRefresh = true;
							// With page1 at 1, a bottom pull sends page=2 and psize=10.
							page1++;
							new LoadDataMyAsk().execute(url_myask, uid, PSIZE + "",
									page1 + "");
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						return null;
					}

					@Override
					public void bottomRefreshed(Object result) {

					}
				});

		// List 2 pulls mirror list 1 but use page2 and LoadDataAskMe.
		other_user_lv2
				.setOnRefreshListener(new PullToRefreshListViewNew.RefreshListener() {

					@Override
					public Object headRefreshing() {
						try {
							Thread.sleep(2000);
							isHeadRefresh = true;
							isBottomRefresh = false;
							page2=1;
							new LoadDataAskMe().execute(url_askme, uid, PSIZE + "",
									page2 + "");
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						return null;
					}

					@Override
					public void headRefreshed(Object result) {

					}

					@Override
					public Object bottomRefreshing() {
						try {
							Thread.sleep(2000);
							isHeadRefresh = false;
							isBottomRefresh = true;
							page2++;
							new LoadDataAskMe().execute(url_askme, uid, PSIZE + "",
									page2 + "");
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						return null;
					}

					@Override
					public void bottomRefreshed(Object result) {

					}
				});

		// List 3 pulls mirror list 1 but use page3 and LoadDataAnswer.
		other_user_lv3
				.setOnRefreshListener(new PullToRefreshListViewNew.RefreshListener() {

					@Override
					public Object headRefreshing() {
						try {
							Thread.sleep(2000);
							isHeadRefresh = true;
							isBottomRefresh = false;
							page3=1;
							new LoadDataAnswer().execute(url_answer, uid, PSIZE + "",
									page3 + "");
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						return null;
					}

					@Override
					public void headRefreshed(Object result) {

					}

					@Override
					public Object bottomRefreshing() {
						try {
							Thread.sleep(2000);
							isHeadRefresh = false;
							isBottomRefresh = true;
							page3++;
							new LoadDataAnswer().execute(url_answer, uid, PSIZE + "",
									page3 + "");
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						return null;
					}

					@Override
					public void bottomRefreshed(Object result) {

					}
				});

	}

	/**
	 * Shows the loading view and starts only the profile request; the first load of list 1 is
	 * chained from OtherUserInfoLoad.onPostExecute.
	 */
	public void managerData() {
		mEmptyView.setVisibility(View.VISIBLE);
		mPB.setVisibility(View.VISIBLE);
		mText.setText("正在加载中");
		other_user_lv1.setVisibility(View.GONE);
		new OtherUserInfoLoad().execute();
	}

	/**
	 * Builds the profile request with t (Unix seconds, e.g. 1700000000123 ms becomes 1700000000),
	 * flat, hash and uid. TokenUtil.getToken signs that sorted map, and the token is added last so
	 * it is not part of its own input.
	 */
	private String getResult() {
		TreeMap<String, String> treeMap = new TreeMap<String, String>();
		long t = System.currentTimeMillis() / 1000;
		treeMap.put("t", t + "");
		treeMap.put("flat", "1");
		treeMap.put("hash", hash);
		treeMap.put("uid", uid);
		treeMap.put("token", TokenUtil.getToken(treeMap));
		return HttpUtils.post(url_info, treeMap);
	}
	
	/**
	 * List 1 request: the same signing scheme, with userid, psize and page and no hash.
	 */
	public String getResult1(String url,String userid,String psize,String page) {
		TreeMap<String, String> map = new TreeMap<String, String>();
		long t = System.currentTimeMillis() / 1000;
		map.put("t", t + "");
		map.put("flat", "1");
		map.put("userid", userid);
		map.put("psize", psize);
		map.put("page", page);
		map.put("token", TokenUtil.getToken(map));
		return HttpUtils.post(url, map);
	}

	/**
	 * List 2 request: like getResult1 but the user id goes under the touid key.
	 */
	public String getResult2(String url,String touid,String psize,String page) {
		TreeMap<String, String> map = new TreeMap<String, String>();
		long t = System.currentTimeMillis() / 1000;
		map.put("t", t + "");
		map.put("flat", "1");
		map.put("touid", touid);
		map.put("psize", psize + "");
		map.put("page", page + "");
		map.put("token", TokenUtil.getToken(map));
		return HttpUtils.post(url, map);
	}
	
	/**
	 * List 3 request: like getResult1 plus the viewer's hash, which is included before the token
	 * is computed.
	 */
	public String getResult3(String url,String userid,String psize,String page) {
		TreeMap<String, String> map = new TreeMap<String, String>();
		long t = System.currentTimeMillis() / 1000;
		map.put("t", t + "");
		map.put("flat", "1");
		map.put("userid", userid);
		map.put("psize", psize);
		map.put("page", page);
		map.put("hash", hash);
		map.put("token", TokenUtil.getToken(map));
		return HttpUtils.post(url, map);
	}

	/**
	 * time4 counts profile-load retries; time_login and time_third_login count re-login retries.
	 * Each counter lasts for the life of this activity instance.
	 */
	int time4 = 0;
	int time1 = 0;
	int time2 = 0;
	int time3 = 0;
	private int time_login = 0;
	private int time_third_login = 0;

	/**
	 * Loads the profile in the background and returns its status string; onPostExecute chooses
	 * between showing the profile, logging in again and retrying.
	 */
	private class OtherUserInfoLoad extends AsyncTask<String, Void, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... Params) {
			// status stays "0" if the response cannot be parsed (including the "connecting failed"
			// text), so onPostExecute treats that as an ordinary failure.
			String result = getResult();
			String status = "0";
			JSONObject json;
			try {
				json = new JSONObject(result);
				status = json.getString("status");
				if ("1".equals(status)) {
					JSONObject data = json.getJSONObject("data");
					mUser.setUsername(data.getString("username"));
					mUser.setAvatar(data.getString("avatar"));
					mUser.setCity(data.getString("city"));
					mUser.setCredits(data.getInt("credits"));
					mUser.setAgeid(data.getString("ageid"));
					mUser.setQuestions(data.getInt("questions"));
					mUser.setAnswers(data.getInt("answers"));
					mUser.setToquestions(data.getInt("toquestions"));
					mUser.setFavorites(data.getInt("favorites"));
				} else {
					// On a non-"1" status, errmsg.errno is stored so onPostExecute can spot -2.
					JSONObject errmsg = json.getJSONObject("errmsg");
					errmsg.getString("msg");
					errno = errmsg.getInt("errno");
				}
			} catch (JSONException e) {
				DialogUtil.getInstance().dismissProgressBar();
				e.printStackTrace();
			}
			return status;
		}

		@Override
		protected void onPostExecute(String result) {
			DialogUtil.getInstance().dismissProgressBar();
			// Success path: fill the header, then start list 1 only once per login, as guarded by
			// isFirstInOther.
			if ("1".equals(result)) {
				setUserinfo(mUser);
				if (isFirstInOther) {
					new LoadDataMyAsk()
							.execute(url_myask, uid, PSIZE + "", "1");
					isFirstInOther = false;
				}
			} else if (errno == -2) {
				if (!TextUtils.isEmpty(PfConfig.getInstance(OtherUser.this)
						.getLastUid())) {
					new CommitLastLoginAsyncTask().execute(0);
				} else {
					new CommitLoginAsyncTask().execute(0);
				}
			} else {
				// Any other failure retries: time4 becomes 1, 2 and 3 with a retry each time, and
				// stops at 4, so there are at most four attempts in all.
				time4++;
				if (time4 < 4) {
					new OtherUserInfoLoad().execute();
				}
			}
		}
	}

	/**
	 * Loads the avatar through FinalBitmap with user1 as both the loading and the failure bitmap.
	 * ageid must hold an integer string, or parseInt throws. num1 shows questions, num2
	 * toquestions and num3 answers.
	 */
	private void setUserinfo(User mUser) {
		FinalBitmap finalBitmap = FinalBitmap.create(this);
		Bitmap bitmapLocal = BitmapFactory.decodeResource(getResources(),
				R.drawable.user1);
		finalBitmap.display(user_icon, mUser.getAvatar(), bitmapLocal, bitmapLocal);
		user_name.setText(mUser.getUsername());
		user_bean.setText("聪明豆" + mUser.getCredits());
		user_age.setText(TimeUtil.getAgeByAgeId(Integer.parseInt(mUser
				.getAgeid())));
		user_location.setText(mUser.getCity());
		num1.setText(mUser.getQuestions() + "");
		num2.setText(mUser.getToquestions() + "");
		num3.setText(mUser.getAnswers() + "");
	}

	/**
	 * Loads list 1 into a private row list and hands it to other_ask_list only in onPostExecute.
	 */
	private class LoadDataMyAsk extends AsyncTask<String, Void, String> {
		private ArrayList<MyQuestionPojo> rows;// filled in the background, handed over on the UI thread
		@Override
		protected String doInBackground(String... Params) {
			// Starting from a copy means the list the current adapter holds is not changed while
			// the response is parsed.
			rows = new ArrayList<MyQuestionPojo>(other_ask_list);
			String result = getResult1(Params[0], Params[1], Params[2], Params[3]);
			// The response text "connecting failed" marks a failed connection; parsing it as JSON
			// throws below, so status stays 0.
			if (result != null && result.equals("connecting failed")) {
				msg = "connecting failed";
			}
			int status = 0;
			if (result != null) {
				try {
					// Rows are cleared before parsing unless paging down. With 10 rows shown, a
					// bottom pull returning 10 gives 20, and a head pull gives 10. A parse error
					// after the clear leaves the list empty.
					if (!isBottomRefresh) {
						rows.clear();
					}
					JSONObject json = new JSONObject(result);
					status = json.getInt("status");

					if (status == 1) {
						JSONObject data = json.getJSONObject("data");
						mNum1 = data.getString("nums");
						JSONArray List = data.getJSONArray("List");
						int length = List.length();
						if (length > 0) {
							for (int i = 0; i < length; i++) {
								JSONObject json1 = List.getJSONObject(i);
								MyQuestionPojo question = new MyQuestionPojo();
								question.setId(json1.getInt("id"));
								question.setTitle(json1.getString("title"));
								question.setAuthor(json1.getString("author"));
								question.setAuthorid(json1.getString("authorid"));
								question.setCreattime(json1.getString("creattime"));
								question.setAnswers(json1.getInt("answers"));
								question.setAvatar(json1.getString("avatar"));
								question.setCity(json1.getString("city"));
								question.setAge(json1.getString("age"));
								// The answer field's brackets are stripped so a one-element array
								// becomes an object string; "[]" becomes "" and is skipped,
								// leaving the reply fields unset.
								String answer = json1.getString("answer")
										.toString().replace("[", "")
										.replace("]", "");

								if (!answer.equals("") && answer != null) {
									JSONObject mAnswer = new JSONObject(answer);
									question.setrAAuthor(mAnswer
											.getString("author"));
									question.setrATime(mAnswer.getString("time"));
									question.setrAContent(mAnswer
											.getString("content"));
								}
								rows.add(question);
							}
						}

					} else {
						msg = json.getString("message");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}else{
				msg = "connecting failed";
			}
			// The status is returned as a string, but onPostExecute does not read it.
			return status + "";
		}

		@Override
		protected void onPostExecute(String result) {

			// The swap happens on the UI thread; which_list is updated so a later retry tap
			// reloads this list.
			other_ask_list = rows;
			which_list = 1;
			num1.setText(mNum1);
			if (other_ask_list.size() > 0) {
				mEmptyView.setVisibility(View.GONE);
				other_user_lv1.setVisibility(View.VISIBLE);
				// Header and footer are hidden when there are fewer than AMOUNT_A_SCREEN + 2 rows;
				// lists 2 and 3 use AMOUNT_A_SCREEN without the +2.
				if (other_ask_list.size() < SharedData.AMOUNT_A_SCREEN + 2) {
					other_user_lv1.setFooterInvisible();
					other_user_lv1.setHeaderInVisible();
				}
				MyQuestionAdapter adapter=new MyQuestionAdapter(
						OtherUser.this, other_ask_list);
				// A bottom pull rebinds through setBottomAdapter; any other load uses setAdapter.
				if (isBottomRefresh)
					other_user_lv1.setBottomAdapter(adapter);
				else
					other_user_lv1.setAdapter(adapter);
				adapter.notifyDataSetChanged();
			} else {
				other_user_lv1.setVisibility(View.GONE);
				mEmptyView.setVisibility(View.VISIBLE);
				mPB.setVisibility(View.GONE);
				if (msg.equals("connecting failed")) {
					mText.setText("连接超时，请点击屏幕重新获取");
					mEmptyLinearLayout.setClickable(true);
				} else {
					mText.setText("无相关数据");
				}
			}
			// Sends what=3 to the list view's handler after a head pull and what=7 after a bottom
			// pull; nothing is sent when neither flag is set.
			if (isHeadRefresh) {
				Message msg = other_user_lv1.mHandler.obtainMessage();
				msg.what = 3;
				other_user_lv1.mHandler.sendMessage(msg);
			} else if (isBottomRefresh) {
				Message msg = other_user_lv1.mHandler.obtainMessage();
				msg.what = 7;
				other_user_lv1.mHandler.sendMessage(msg);
			}
		}
	}

	/**
	 * Loads list 2 like LoadDataMyAsk, using getResult2 and the QuestionsList rows shown by
	 * RelatedQuestionAdapter.
	 */
	private class LoadDataAskMe extends AsyncTask<String, Void, String> {
		private ArrayList<QuestionsList> rows;// filled in the background, handed over on the UI thread
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... Params) {
			// Copy of the shown rows, as in LoadDataMyAsk; a null response leaves this copy and
			// msg as they were.
			rows = new ArrayList<QuestionsList>(other_list_askMe);
			String result = getResult2(Params[0], Params[1], Params[2],
					Params[3]);
			if (result != null && result.equals("connecting failed")) {
				msg = "connecting failed";
			}
			int status = 0;
			if (result != null) {
				// Cleared whenever a response arrived and this is not a bottom pull, even if its
				// status is not 1.
				if (!isBottomRefresh)
					rows.clear();
				try {
					JSONObject json = new JSONObject(result);
					status = json.getInt("status");
					if (status == 1) {

						json = json.getJSONObject("data");
						JSONArray list = json.getJSONArray("List");
						// nums is read after List; if either key is missing, the JSONException
						// skips the row loop and keeps the list cleared.
						mNum2 = json.getString("nums");
						int num = list.length();
						if (num > 0) {
							for (int i = 0; i < num; i++) {
								JSONObject json1 = list.getJSONObject(i);
								QuestionsList questions = new QuestionsList();
								questions.setId(json1.getInt("id"));
								questions.setTitle(json1.getString("title"));
								questions.setAuthor(json1.getString("author"));
								questions.setAuthorid(json1
										.getString("authorid"));
								questions.setCreattime(json1
										.getString("creattime"));
								questions.setAnswers(json1.getInt("answers"));
								questions.setAvatar(json1.getString("avatar"));
								questions.setCity(json1.getString("city"));
								questions.setAge(json1.getString("age"));
								rows.add(questions);
							}
						}

					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return status + "";
		}

		@Override
		protected void onPostExecute(String result) {
			// The swap and the display rules match LoadDataMyAsk, with AMOUNT_A_SCREEN as the
			// header and footer threshold.
			other_list_askMe = rows;
			which_list = 2;
			num2.setText(mNum2);

			if (other_list_askMe.size() > 0) {
				mEmptyView.setVisibility(View.GONE);
				other_user_lv2.setVisibility(View.VISIBLE);
				if (other_list_askMe.size() < SharedData.AMOUNT_A_SCREEN) {
					other_user_lv2.setFooterInvisible();
					other_user_lv2.setHeaderInVisible();
				}
				RelatedQuestionAdapter adapter = new RelatedQuestionAdapter(
						OtherUser.this, other_list_askMe);
				if (isBottomRefresh)
					other_user_lv2.setBottomAdapter(adapter);
				else
					other_user_lv2.setAdapter(adapter);
				
				adapter.notifyDataSetChanged();
			} else {
				other_user_lv2.setVisibility(View.GONE);
				mEmptyView.setVisibility(View.VISIBLE);
				mPB.setVisibility(View.GONE);
				if(msg.equals("connecting failed")){
					mText.setText("连接超时，请点击屏幕重新获取");
					mEmptyLinearLayout.setClickable(true);
				}else{
					mText.setText("无相关数据");
				}
			}
			if (isHeadRefresh) {
				Message msg = other_user_lv2.mHandler.obtainMessage();
				msg.what = 3;
				other_user_lv2.mHandler.sendMessage(msg);
			} else if (isBottomRefresh) {
				Message msg = other_user_lv2.mHandler.obtainMessage();
				msg.what = 7;
				other_user_lv2.mHandler.sendMessage(msg);
			}
		}
	}

	/**
	 * Loads list 3 like LoadDataAskMe but calls getResult3, which sends the viewer's hash.
	 */
	private class LoadDataAnswer extends AsyncTask<String, Void, String> {
		private ArrayList<QuestionsList> rows;// filled in the background, handed over on the UI thread
		@Override
		protected String doInBackground(String... Params) {
			rows = new ArrayList<QuestionsList>(other_question_answer);
			String result = getResult3(Params[0], Params[1], Params[2],
					Params[3]);

			if (result != null && result.equals("connecting failed")) {
				msg = "connecting failed";
			}
			if (result != null) {
				try {
					JSONObject json = new JSONObject(result);
					int status = json.getInt("status");
					if (status == 1) {
						// Clearing happens only after status == 1, so a failed or unparsable
						// response keeps the rows shown before.
						if (!isBottomRefresh) {
							rows.clear();
						}
						JSONObject data = json.getJSONObject("data");
						mNum3 = data.getString("nums");
						JSONArray list = data.getJSONArray("List");
						int length = list.length();
						if (length > 0) {
							for (int i = 0; i < length; i++) {
								JSONObject json1 = list.getJSONObject(i);
								QuestionsList questions = new QuestionsList();
								questions.setId(json1.getInt("id"));
								questions.setTitle(json1.getString("title"));
								questions.setAuthor(json1.getString("author"));
								questions.setAuthorid(json1
										.getString("authorid"));
								questions.setCreattime(json1
										.getString("creattime"));
								questions.setAnswers(json1.getInt("answers"));
								questions.setAvatar(json1.getString("avatar"));
								questions.setCity(json1.getString("city"));
								questions.setAge(json1.getString("age"));
								rows.add(questions);
							}
						}

					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// Returns the count string rather than the status; onPostExecute does not read it.
			return mNum3;
		}

		@Override
		protected void onPostExecute(String result) {
			// The same UI-thread swap and rules as list 2, with which_list set to 3.
			other_question_answer = rows;
			which_list = 3;
			num3.setText(mNum3);
			if (other_question_answer.size() > 0) {
				mEmptyView.setVisibility(View.GONE);
				other_user_lv3.setVisibility(View.VISIBLE);
				if (other_question_answer.size() < SharedData.AMOUNT_A_SCREEN) {
					other_user_lv3.setFooterInvisible();
					other_user_lv3.setHeaderInVisible();
				}
				RelatedQuestionAdapter adapter = new RelatedQuestionAdapter(
						OtherUser.this, other_question_answer);
				if (isBottomRefresh)
					other_user_lv3.setBottomAdapter(adapter);
				else
					other_user_lv3.setAdapter(adapter);
				adapter.notifyDataSetChanged();
			} else {
				other_user_lv3.setVisibility(View.GONE);
				mEmptyView.setVisibility(View.VISIBLE);
				mPB.setVisibility(View.GONE);
				if(msg.equals("connecting failed")){
					mText.setText("连接超时，请点击屏幕重新获取");
					mEmptyLinearLayout.setClickable(true);
				}else{
					mText.setText("无相关数据");
				}
			}

			if (isHeadRefresh) {
				Message msg = other_user_lv3.mHandler.obtainMessage();
				msg.what = 3;
				other_user_lv3.mHandler.sendMessage(msg);
			} else if (isBottomRefresh) {
				Message msg = other_user_lv3.mHandler.obtainMessage();
				msg.what = 7;
				other_user_lv3.mHandler.sendMessage(msg);
			}
		}
	}

	/**
	 * Only list 1 gets an item listener here; lists 2 and 3 are not wired to an item listener.
	 */
	public void setOnItemClick() {
		other_user_lv1.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Bundle bundle = new Bundle();
				QuestionListParcel parcelable = new QuestionListParcel();
				// the list view's first row is the pull-to-refresh header
				QuestionsList question = other_ask_list.get(position-1);
				parcelable.setId(question.getId());
				parcelable.setAvatar(question.getAvatar());
				parcelable.setAge(question.getAge());
				parcelable.setAnswers(question.getAnswers());
				parcelable.setTitle(question.getTitle());
				parcelable.setAuthor(question.getAuthor());
				parcelable.setAuthorid(question.getAuthorid());
				parcelable.setCreattime(question.getCreattime());
				parcelable.setCity(question.getCity());
				// The chosen question's fields travel to QuestionDetailsActivity as a parcel under
				// the "question" key.
				bundle.putParcelable("question", parcelable);
				IntentUtil.redirect(OtherUser.this,QuestionDetailsActivity.class,false,bundle);

			}

		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Starts a Umeng analytics session for this screen; onPause ends it.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * Username/password login request, with t in Unix seconds and the token computed over the
	 * sorted map before it is added.
	 */
	private TreeMap<String, String> getMap() {
		TreeMap<String, String> map = new TreeMap<String, String>();
		map.put("flat", "1");
		map.put("username", PfConfig.getInstance(this).getLoginUserName());
		map.put("password", PfConfig.getInstance(this).getLoginPassword());
		map.put("t", new Date().getTime() / 1000 + "");
		String token = TokenUtil.getToken(map);
		map.put("token", token);
		return map;
	}

	/**
	 * 最后一次登陆
	 */
	private TreeMap<String, String> getFinallyLoginMap() {
		TreeMap<String, String> map = new TreeMap<String, String>();
		map.put("flat", "1");
		map.put("avatar", PfConfig.getInstance(OtherUser.this).getLastAvatar());
		map.put("bb_birthday",
				PfConfig.getInstance(OtherUser.this).getLastBBBirthday());
		map.put("bb_type",
				PfConfig.getInstance(OtherUser.this).getLastBBType());
		map.put("connect_token",
				PfConfig.getInstance(OtherUser.this).getLastConnectToken());
		map.put("email", "");
		map.put("time", PfConfig.getInstance(OtherUser.this).getLastTime());
		map.put("uid", PfConfig.getInstance(OtherUser.this).getLastUid());
		map.put("username",
				PfConfig.getInstance(OtherUser.this).getLastUsername());
		map.put("t", new Date().getTime() / 1000 + "");
		String token = TokenUtil.getToken(map);
		map.put("token", token);
		return map;
	}

	/**
	 * Repeats the stored last login. On status "1" it saves the new hash to PfConfig and to the
	 * field, so the profile reload uses it.
	 */
	private class CommitLastLoginAsyncTask extends AsyncTask<Integer, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Integer... params) {
			TreeMap<String, String> map = new TreeMap<String, String>();
			map = getFinallyLoginMap();
			boolean isSuccess = false;
			String result = HttpUtils.post(MamaConfig.getFinalLoginUrl(), map);
			if (result != null) {
				if (result.equals("connecting failed")) {
					return false;
				}
				try {
					JSONObject jo = new JSONObject(result);
					String status = jo.getString("status");
					// errmsg is read before status is checked, so a response without errmsg counts
					// as a failure even when status is "1".
					JSONObject jsonObject = jo.getJSONObject("errmsg");
					int errno = jsonObject.getInt("errno");
					if ("1".equals(status)) {
						isSuccess = true;
						JSONObject dataObject = jo.getJSONObject("data");
						if (dataObject != null) {
							PfConfig.getInstance(OtherUser.this)
									.setLoginToken(dataObject.getString("hash"));
							hash = dataObject.getString("hash");
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return isSuccess;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// A failure retries while time_third_login is below 2: two retries, three attempts in
			// all. Success sets isFirstInOther again so the reloaded profile also reloads list 1.
			if (!result) {
				if (time_third_login < 2) {
					new CommitLastLoginAsyncTask().execute(0);
					time_third_login++;
				}
			} else {
				isFirstInOther = true;
				new OtherUserInfoLoad().execute();
			}
		}
	}

	/**
	 * Same flow as CommitLastLoginAsyncTask, but logs in with the stored username and password at
	 * the login URL.
	 */
	private class CommitLoginAsyncTask extends AsyncTask<Integer, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Integer... params) {
			TreeMap<String, String> map = new TreeMap<String, String>();
			map = getMap();
			boolean isSuccess = false;
			String result = HttpUtils.post(MamaConfig.getLoginUrl(), map);
			if (result != null) {
				if (result.equals("connecting failed")) {
					return false;
				}
				try {
					JSONObject jo = new JSONObject(result);
					String status = jo.getString("status");
					jo.getJSONObject("errmsg");
					if ("1".equals(status)) {
						isSuccess = true;
						JSONObject dataObject = jo.getJSONObject("data");
						if (dataObject != null) {
							PfConfig.getInstance(OtherUser.this).setLoginToken(
									dataObject.getString("hash"));
							hash = dataObject.getString("hash");
						} else {
							isSuccess = false;
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return isSuccess;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// A failure retries while time_login is below 2, for at most three attempts; success
			// reloads the profile and then list 1.
			if (!result) {
				if (time_login < 2) {
					new CommitLoginAsyncTask().execute(0);
					time_login++;
				}
			} else {
				isFirstInOther = true;
				new OtherUserInfoLoad().execute();
			}
		}
	}
}

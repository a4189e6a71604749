/*
 * Shows three paged question lists on one screen: questions related to the user's age stage and
 * category, questions put to the logged-in user, and questions from the user's city. Three top
 * buttons switch between three pull-to-refresh list views. onCreate calls init, which resolves the
 * city, wires the views and lets manageData start the first load and attach the refresh listeners.
 * Each list has its own AsyncTask: it posts a signed request off the main thread, parses the reply
 * with getArrayList, then merges the items into that list's ArrayList in onPostExecute. The fields
 * msg, which_list and the two refresh flags are shared by all three tasks and listeners.
 */
package cn.lorrelix.mama.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import cn.lorrelix.mama.ui.R;
import cn.lorrelix.mama.adapter.RelatedQuestionAdapter;
import cn.lorrelix.mama.common.PullToRefreshListViewNew;
import cn.lorrelix.mama.config.MamaConfig;
import cn.lorrelix.mama.config.PfConfig;
import cn.lorrelix.mama.database.DbHelperMamaAsk;
import cn.lorrelix.mama.jb.QuestionsList;
import cn.lorrelix.mama.protocol.HttpUtils;
import cn.lorrelix.mama.sharedata.SharedData;
import cn.lorrelix.mama.util.IntentUtil;
import cn.lorrelix.mama.util.TimeUtil;
import cn.lorrelix.mama.util.ToastUtil;
import cn.lorrelix.mama.util.TokenUtil;

import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * onClick serves the three top tab buttons and the retry tap on the empty view. onCheckedChanged
 * serves the bottom navigation bar.
 */
public class AnswerActivity extends BaseActivity implements View.OnClickListener,
		RadioGroup.OnCheckedChangeListener {
	private static final String TAG = AnswerActivity.class.getSimpleName();
	private LinearLayout mEmptyLinearLayout;
	private ProgressBar mPB;
	private TextView mText;
	private FrameLayout mEmptyView;
	private TextView mTitle;
	private Button mLeftBtn;
	private Button mRelativeMeBtn;
	private Button mAskmeBtn;
	private Button mLocatonBtn;
	private DbHelperMamaAsk mDbHelperMamaAsk;
	private RadioGroup buttomBar;
	private RadioButton btnMy;
	private RadioButton mBtnAnswer;
	/**
	 * The three endpoints are read from MamaConfig once, when the instance is built. url_AskMe is
	 * passed to LoadDataAskMe as its first parameter, while the other two tasks read their field
	 * directly.
	 */
	private String url_AboutMe = MamaConfig.getAboutMeUrl();
	private String url_AskMe = MamaConfig.getAskMeUrl();
	private String url_city = MamaConfig.getSameCityUrl();
	/**
	 * Any loader sets this to "connecting failed" when HttpUtils.post returns that text. Every
	 * onPostExecute reads it to choose between the retry text and the no-data text. Only the retry
	 * tap clears it, so after one failure an empty result from any list offers retry until the
	 * user taps.
	 */
	private String msg = "";

	/**
	 * Each onPostExecute writes its own number here (1, 2 or 3). The retry tap therefore reloads
	 * whichever list's task finished last.
	 */
	private int which_list = 1;
	// true :刷新是在底端 false:刷新是在顶部
	private boolean isBottomRefresh = false, isHeadRefresh = false;
	private PullToRefreshListViewNew mListView1;//相关的问题
	private PullToRefreshListViewNew mListView2;//问我的
	private PullToRefreshListViewNew mListView3;//本地的问题
	//都是从服务器拉下的数据
	private ArrayList<QuestionsList> questionList_AboutMe = new ArrayList<QuestionsList>();
	private ArrayList<QuestionsList> questionListTC = new ArrayList<QuestionsList>();
	private ArrayList<QuestionsList> list_askMe = new ArrayList<QuestionsList>();
	/**
	 * The page size is kept as a string for the string-typed tasks and parsed to an int for the
	 * city task.
	 */
	private static final String PSIZE = "5";
	/**
	 * ageid and cid1 are copied from SharedData once per instance, so later changes to SharedData
	 * don't reach loads made by this screen.
	 */
	final String ageid = SharedData.ageid_user;// 逻辑年龄
	final String cid1 = SharedData.cid1;//一级目录
	private TextView tv_ac_message;
	/**
	 * One value for each list (1 related, 2 asked of me, 3 same city): the maxpage that
	 * getArrayList parsed last for it. It stays -1 until a successful parse, so before then any
	 * bottom refresh finds its page number above it and reports no more data.
	 */
	private int[] maxpage = { -1, -1, -1, -1 };
	/**
	 * Static, so page numbers are shared by every instance of this activity; init starts them at
	 * 1 again, since a new instance's lists are empty.
	 */
	private static int curpage1 = 1;
	private static int curpage2 = 1;
	private static int curpage3 = 1;
	private int cityId;
	private String cityName;
	private TextView mAskMeNumTv;
	/**
	 * Only switches the bottom "mine" tab to its new-item background when either flag is true. It
	 * never switches it back. It is registered in onResume and unregistered in onStop.
	 */
	private BroadcastReceiver UserInfoReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("action.send.data")) {
				Bundle mBundle = intent.getExtras();
				//如果有新的资讯
				if (mBundle.getBoolean("isNewAnswer")
						|| mBundle.getBoolean("isNewAskMe")) {
					btnMy.setBackgroundResource(R.drawable.tab_btn_my_new_bg);
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.acitivity_reply_layout);
		mDbHelperMamaAsk = new DbHelperMamaAsk(this);
		// init runs after setContentView because every findViewById inside it needs the inflated
		// layout.
		init();
	}

	@Override
	public void onResume() {
		super.onResume();
		//注册一个用户信息接受者
		IntentFilter mIntentFilter = new IntentFilter();
		mIntentFilter.addAction("action.send.data");
		// A new filter is registered on every resume, matching the unregister in onStop.
		registerReceiver(UserInfoReceiver, mIntentFilter);
		// ------友盟统计
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onStop() {
		unregisterReceiver(UserInfoReceiver);// unregist the user info receiver
		super.onStop();
	}

	public void init() {
		// Resets the static page counters so a new instance, whose lists start empty, asks for
		// page 1.
		curpage1 = curpage2 = curpage3 = 1;
		//list根布局 和一个空试图
		mEmptyView = (FrameLayout) findViewById(R.id.lv_empty_parent_view);
	
		//是线性根布局
		mEmptyLinearLayout =   (LinearLayout) findViewById(R.id.lv_empty_view);
		// 空界面的进度条和文本

		mPB = (ProgressBar) findViewById(R.id.empty_view_pb);
		mText = (TextView) findViewById(R.id.empty_view_tv);
		mEmptyLinearLayout.setOnClickListener(this);
		//默认是不能点击的
		mEmptyLinearLayout.setClickable(false);
		//管理城市
		manageCity();
		
		// 各种视图
		mLeftBtn = (Button) findViewById(R.id.left_button);
		mLeftBtn.setVisibility(View.GONE);
		mTitle = (TextView) findViewById(R.id.title);
		mTitle.setText(R.string.reply_title_label);

		buttomBar = (RadioGroup) findViewById(R.id.bottom_radio_group);
		buttomBar.setOnCheckedChangeListener(this);
		mBtnAnswer = (RadioButton) findViewById(R.id.btnAnswer);
		mBtnAnswer.setBackgroundResource(R.drawable.btn_answer_on);

		btnMy = (RadioButton) findViewById(R.id.btnMine);
		
		// Shows the new-item marker at start-up as well, not only when a broadcast arrives while
		// the screen is resumed.
		if (TimeUtil.isNewMessageExist(this)) {
			btnMy.setBackgroundResource(R.drawable.tab_btn_my_new_bg);
		}
		
		mRelativeMeBtn = (Button) findViewById(R.id.reply_page_button_one);
		mAskmeBtn = (Button) findViewById(R.id.reply_page_button_two);
		mLocatonBtn = (Button) findViewById(R.id.reply_page_button_three);
		// cityName holds the value chosen by manageCity earlier in this method.
		mLocatonBtn.setText(cityName);
		mAskmeBtn.setOnClickListener(this);
		mRelativeMeBtn.setOnClickListener(this);
		mLocatonBtn.setOnClickListener(this);

		mListView1 = (PullToRefreshListViewNew) findViewById(R.id.ask_pulltorefresh_lv1);
		mListView2 = (PullToRefreshListViewNew) findViewById(R.id.ask_pulltorefresh_lv2);
		mListView3 = (PullToRefreshListViewNew) findViewById(R.id.ask_pulltorefresh_lv3);
		// Each list gets its own inflated header. Because initListViewHead overwrites
		// tv_ac_message on every call, the field ends up pointing to the third list's header.
		mListView1.addHeaderView(initListViewHead());
		mListView2.addHeaderView(initListViewHead());
		mListView3.addHeaderView(initListViewHead());
		//这是从网络拉去数据
		manageData();
	}

	/**
	 * Inflates a header row that opens a WebviewActivity with a fixed page URL and title when
	 * tapped. The header is returned to be added to a list view.
	 */
	private View initListViewHead() {
		View headerView = LayoutInflater.from(this).inflate(
				R.layout.web_answer_doudou, null);
		headerView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(AnswerActivity.this,
						WebviewActivity.class);
				String url = "http://m.parenting.example/ask/index.php?g=Wap&a=Answer";
				intent.putExtra("url", url);
				intent.putExtra("title", "答题赚豆豆");
				startActivity(intent);
			}
		});
		tv_ac_message = (TextView) headerView.findViewById(R.id.tv_ac_message);
		return headerView;
	}

	@Override
	public void onClick(View v) {
		// Each tab case restyles the three buttons so only the chosen one uses its "on" drawable
		// and white text, and shows only its own list. It then loads page curpageN if that list's
		// data is empty, or otherwise rebinds the cached data without fetching again.
		switch (v.getId()) {
		//---相关
		case R.id.reply_page_button_one:
			MobclickAgent.onEvent(this, "Related tab_abuout myself");//mobclick的统计
			mRelativeMeBtn.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.tap_left_on));
			//设置背景图片
			mAskmeBtn.setBackgroundResource(R.drawable.tap_mid);
			mLocatonBtn.setBackgroundResource(R.drawable.tap_right);

			mRelativeMeBtn.setTextColor(getResources().getColor(R.color.white));
			mAskmeBtn
					.setTextColor(getResources().getColor(R.color.tab_button));
			mLocatonBtn.setTextColor(getResources()
					.getColor(R.color.tab_button));
			//显示第一个
			mListView1.setVisibility(View.VISIBLE);
			mListView2.setVisibility(View.GONE);
			mListView3.setVisibility(View.GONE);
			//list为空的时候 进行网络请求
			if (questionList_AboutMe.size() == 0) {
				//显示空的矩阵
				mEmptyView.setVisibility(View.VISIBLE);
				//令pb显示
				mPB.setVisibility(View.VISIBLE);
				//text显示 正在加载中...
				mText.setText("正在加载中");
				//隐藏list
				mListView1.setVisibility(View.GONE);
				//加载数据
				new LoadDataAboutMe().execute(ageid, cid1, PSIZE, ""
						+ curpage1);

			}else {
				//有数据的时候隐藏空的view 显示List
				mEmptyView.setVisibility(View.GONE);
				//显示list
				mListView1.setVisibility(View.VISIBLE);
				//设置适配器
				mListView1.setAdapter(new RelatedQuestionAdapter(this,
						questionList_AboutMe));
			}

			break;
		//---问我的
		case R.id.reply_page_button_two:
			MobclickAgent.onEvent(this, "Ask me");
			//如果 没有登录
			if (PfConfig.getInstance(this).getLoginToken() == null
					|| PfConfig.getInstance(this).getLoginToken().equals("")) {
				Bundle bundle = new Bundle();
				bundle.putBoolean("come_from_stage", false);
				IntentUtil.redirect(this, LoginActivity.class, true, bundle);
				return;
			} else {
				mRelativeMeBtn
						.setBackgroundDrawable(getResources().getDrawable(
								R.drawable.tap_left));
				//变化
				mAskmeBtn.setBackgroundResource(R.drawable.tap_mid_on);
				mLocatonBtn.setBackgroundResource(R.drawable.tap_right);

				mAskmeBtn.setTextColor(getResources().getColor(R.color.white));
				mRelativeMeBtn.setTextColor(getResources().getColor(
						R.color.tab_button));
				mLocatonBtn.setTextColor(getResources().getColor(
						R.color.tab_button));

				mListView1.setVisibility(View.GONE);
				mListView2.setVisibility(View.VISIBLE);
				mListView3.setVisibility(View.GONE);

				// Like the other tabs, a list that already has data is just rebound. Only a pull
				// refresh fetches newer data for it.
				if (list_askMe.size() == 0) {
					mEmptyView.setVisibility(View.VISIBLE);
					mPB.setVisibility(View.VISIBLE);
					mText.setText("正在加载中");
					mListView2.setVisibility(View.GONE);
					new LoadDataAskMe().execute(url_AskMe, PfConfig
							.getInstance(this).getLoginUid(), PSIZE, ""
							+ curpage2);
				} else {
					mEmptyView.setVisibility(View.GONE);
					mListView2.setVisibility(View.VISIBLE);
					mListView2.setAdapter(new RelatedQuestionAdapter(this,
							list_askMe));
				}
			}
			break;
			//---同城地区
		case R.id.reply_page_button_three:
			MobclickAgent.onEvent(this, "Ask ctiy");
			mRelativeMeBtn
					.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.tap_left));
			mAskmeBtn.setBackgroundResource(R.drawable.tap_mid);
			mLocatonBtn.setBackgroundResource(R.drawable.tap_right_on);

			mLocatonBtn.setTextColor(getResources().getColor(R.color.white));
			mRelativeMeBtn.setTextColor(getResources().getColor(
					R.color.tab_button));
			mAskmeBtn.setTextColor(getResources()
					.getColor(R.color.tab_button));

			mListView1.setVisibility(View.GONE);
			mListView2.setVisibility(View.GONE);
			mListView3.setVisibility(View.VISIBLE);

			if (questionListTC.size() == 0) {
				mEmptyView.setVisibility(View.VISIBLE);
				mPB.setVisibility(View.VISIBLE);
				mText.setText("正在加载中");
				mListView3.setVisibility(View.GONE);
				// The city task takes Integer parameters (city id, page size, page), unlike the
				// two string-typed tasks.
				new loadAsynDataTC().execute(cityId, Integer.parseInt(PSIZE), curpage3);
			} else {
				mEmptyView.setVisibility(View.GONE);
				mListView3.setVisibility(View.VISIBLE);
				mListView3
						.setAdapter(new RelatedQuestionAdapter(this,
								questionListTC));
			}
			break;
		// Retry always asks for page 1 of the list in which_list. It leaves curpage1 to curpage3
		// untouched.
		case R.id.lv_empty_view:
			mPB.setVisibility(View.VISIBLE);
			mText.setText("正在加载...");
			mEmptyLinearLayout.setClickable(false);
			// msg is cleared so that an empty reply after a successful connection shows the
			// no-data text instead of the retry text again.
			msg = "";
			switch (which_list) {
			case 1:
				new LoadDataAboutMe().execute(ageid, cid1, PSIZE, "" + 1);
				break;
			case 2:
				new LoadDataAskMe().execute(url_AskMe, PfConfig.getInstance(
						this).getLoginUid(), PSIZE, "" + 1);
				break;
			case 3:
				new loadAsynDataTC().execute(cityId, Integer.parseInt(PSIZE), 1);
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}
	}
    /**
     * Builds the request in a TreeMap, so keys stay in sorted order when TokenUtil.getToken signs
     * them. The token is computed from every other entry and put in last, so it is not part of its
     * own input. t is the current Unix time in seconds. Example: psize "5" and page "2" ask for
     * the second block of five questions. The caller checks the returned body for null, empty or
     * "connecting failed".
     */
    public String getResult1(String url,String ageid,String ckey,String psize,String page){
    	TreeMap<String,String> t1=new TreeMap<String,String>();
    	long tt=System.currentTimeMillis()/1000;
    	t1.put("t", tt+"");
    	t1.put("flat","1");
    	t1.put("ckey", ckey);
    	t1.put("ageid",ageid);
    	t1.put("psize",psize);
    	t1.put("page", page);
    	t1.put("token",TokenUtil.getToken(t1));
    	return HttpUtils.post(url, t1);
    }
    /**
     * Same signing scheme as getResult1. touid is the logged-in user's uid, which LoadDataAskMe
     * reads from PfConfig.
     */
    public String getResult2(String url,String touid,String psize,String page){
    	TreeMap<String,String> t1=new TreeMap<String,String>();
    	long tt=System.currentTimeMillis()/1000;
    	t1.put("t", tt+"");
    	t1.put("flat","1");
    	t1.put("touid", touid);
    	t1.put("psize", psize);
    	t1.put("page", page);
    	t1.put("token",TokenUtil.getToken(t1));
    	return HttpUtils.post(url, t1);
    }
    /**
     * Same signing scheme. The empty "param" entry is still part of the map that is signed and
     * posted.
     */
    public String getResult3(String url,String cityid,String psize,String page){
    	TreeMap<String,String> t1=new TreeMap<String,String>();
    	long tt=System.currentTimeMillis()/1000;
    	t1.put("t", tt+"");
    	t1.put("flat","1");
    	t1.put("cityid", cityid);
    	t1.put("param", "");
    	t1.put("psize", psize);
    	t1.put("page", page);
    	t1.put("token",TokenUtil.getToken(t1));
    	return HttpUtils.post(url, t1);
    }
	/**
	 * Appends parsed items into the list passed in and returns that same list. A null result or a
	 * status other than "1" leaves it unchanged. On a JSONException the items added before the bad
	 * element stay in the list. maxpage[which] is updated as a side effect.
	 */
	public ArrayList<QuestionsList> getArrayList(String result,
			ArrayList<QuestionsList> list, String param, int which) {
		if (result != null) {
			try {
				JSONObject jo = new JSONObject(result);
				String status = jo.getString("status");
				// Only status "1" is parsed. Any other status leaves the list as it was, and
				// maxpage[which] keeps its earlier value.
				if ("1".equals(status)) {
					JSONObject data = jo.getJSONObject("data");
					// maxpage is stored before the items are read, so it is updated even if a
					// later item fails to parse.
					maxpage[which] = data.getInt("maxpage");
					JSONArray ja = data.getJSONArray(param);

					SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd");
					for (int i = 0; i < ja.length(); i++) {
						JSONObject js = ja.getJSONObject(i);
						QuestionsList post = new QuestionsList();
						// The id comes as a string and is parsed. A non-numeric id raises
						// NumberFormatException, which is not a JSONException, so it leaves this
						// method.
						post.setId(Integer.parseInt(js.getString("id")));
						post.setTitle(js.getString("title"));
						post.setAuthor(js.getString("author"));
						post.setAuthorid(js.getString("authorid"));
						post.setAvatar(js.getString("avatar"));
						// 设置年龄阶段
						post.setAge(TimeUtil.getAgeByAgeId(js.getInt("ageid")));
						post.setCreattime(js.getString("creattime"));
						post.setCity(js.getString("city"));
						post.setAnswers(js.getInt("answers"));

						list.add(post);
					}

					maxpage[which] = data.getInt("maxpage");
					curpage = data.getInt("curpage");

				} else {
					String message = jo.getString("message");
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return list;
	}

	private int curpage = 1;

	/**
	 * If the first list already holds data, it is rebound at once. Otherwise the empty view shows
	 * a progress bar and page curpage1 is requested. The listener blocks below are the same for
	 * the three lists apart from the page counter, the maxpage slot and the task they start.
	 */
	public void manageData() {
		if (questionList_AboutMe.size() > 0) {
			mEmptyView.setVisibility(View.GONE);
			mListView1.setVisibility(View.VISIBLE);
			mListView1.setAdapter(new RelatedQuestionAdapter(this,
					questionList_AboutMe));
		} else {
			mEmptyView.setVisibility(View.VISIBLE);
			mPB.setVisibility(View.VISIBLE);
			mText.setText("正在加载中");
			mListView1.setVisibility(View.GONE);

			new LoadDataAboutMe().execute(ageid, cid1, PSIZE, ""
					+ curpage1);
		}
		mListView1
				.setOnRefreshListener(new PullToRefreshListViewNew.RefreshListener() {
					@Override
					public Object headRefreshing() {
						isBottomRefresh = false;
						isHeadRefresh = true;
						// A head refresh starts again at page 1. With isBottomRefresh false,
						// onPostExecute clears the list before adding, so the fresh page replaces
						// the old one.
						curpage1 = 1;
						new LoadDataAboutMe().execute(ageid, cid1,
								PSIZE, ""
										+ curpage1);
						return null;
					}

					@Override
					public void headRefreshed(Object result) {
					}

					@Override
					public Object bottomRefreshing() {
						isBottomRefresh = true;
						isHeadRefresh = false;
						curpage1 = curpage1 + 1;
						// Example: when maxpage[1] is 3 and curpage1 was 3, the pull makes it 4,
						// which is above 3. No request is sent, message code 7 goes to the list's
						// handler and true is returned. While maxpage[1] is still -1, every bottom
						// pull ends here.
						if (curpage1 > maxpage[1]) {
							Looper.prepare();
							Message msg = mListView1.mHandler.obtainMessage();
							msg.what = 7;
							mListView1.mHandler.sendMessage(msg);
							return true;
						} else {
							new LoadDataAboutMe().execute(ageid, cid1,
									PSIZE, ""
											+ curpage1);
						}
						// false tells bottomRefreshed that a load was started, so no "no more
						// data" toast appears. The task later sends code 7 itself.
						return false;
					}

					@Override
					public void bottomRefreshed(Object result) {
						// bottomRefreshing in this listener always returns a Boolean, so the cast
						// holds here.
						if (((Boolean) result).booleanValue()) {
							ToastUtil.show(AnswerActivity.this, "无更多数据");
							mListView1.setFooterInvisible();
						}
					}
				});
		mListView2
				.setOnRefreshListener(new PullToRefreshListViewNew.RefreshListener() {
					@Override
					public Object headRefreshing() {
						isBottomRefresh = false;
						isHeadRefresh = true;
						curpage2 = 1;
						new LoadDataAskMe().execute(url_AskMe,
								PfConfig.getInstance(AnswerActivity.this)
										.getLoginUid(), PSIZE, ""
										+ curpage2);
						return null;
					}

					@Override
					public void headRefreshed(Object result) {
					}

					@Override
					public Object bottomRefreshing() {
						isBottomRefresh = true;
						isHeadRefresh = false;
						curpage2 = curpage2 + 1;
						if (curpage2 > maxpage[2]) {
							Looper.prepare();
							Message msg = mListView2.mHandler.obtainMessage();
							msg.what = 7;
							mListView2.mHandler.sendMessage(msg);
							return true;
						} else {
							new LoadDataAskMe().execute(url_AskMe,
									PfConfig.getInstance(AnswerActivity.this)
											.getLoginUid(), PSIZE, ""
											+ curpage2);
						}
						return false;
					}

					@Override
					public void bottomRefreshed(Object result) {
						if (((Boolean) result).booleanValue()) {
							ToastUtil.show(AnswerActivity.this, "无更多数据");
							mListView2.setFooterInvisible();
						}
					}
				});
		mListView3
		.setOnRefreshListener(new PullToRefreshListViewNew.RefreshListener() {
			@Override
			public Object headRefreshing() {
				isBottomRefresh = false;
				isHeadRefresh = true;
				curpage3 = 1;
				new loadAsynDataTC().execute(cityId, Integer.parseInt(PSIZE),
						curpage3);
				return null;
			}

			@Override
			public void headRefreshed(Object result) {
			}

			@Override
			public Object bottomRefreshing() {
				isBottomRefresh = true;
				isHeadRefresh = false;
				curpage3 = curpage3 + 1;
				if (curpage3 > maxpage[3]) {
					Looper.prepare();
					Message msg = mListView3.mHandler.obtainMessage();
					msg.what = 7;
					mListView3.mHandler.sendMessage(msg);
					return true;
				} else {
					new loadAsynDataTC().execute(cityId,
							Integer.parseInt(PSIZE), curpage3);
				}
				return false;
			}

			@Override
			public void bottomRefreshed(Object result) {
				// The city listener checks for null before casting, although its bottomRefreshing
				// also returns a Boolean on both paths.
				if (result != null) {
					if (((Boolean) result).booleanValue()) {
						ToastUtil.show(AnswerActivity.this, "无更多数据");
						mListView3.setFooterInvisible();
					}
				}
			}
		});
	}

	/**
	 * Parameters in order are ageid, cid1 (sent as ckey), page size and page number, all as
	 * strings. Parsed items go into a fresh list, not straight into questionList_AboutMe.
	 */
	private class LoadDataAboutMe extends
			AsyncTask<String, Void, ArrayList<QuestionsList>> {
		@Override
		protected ArrayList<QuestionsList> doInBackground(String... params) {
			String result = getResult1(url_AboutMe, params[0],
					params[1], params[2], params[3]);
			if (result != null && result.equals("connecting failed")) {
				msg = "connecting failed";
			}
			// A null or empty body returns null, and onPostExecute then leaves the stored list
			// untouched. Example: a "connecting failed" body is not empty, so it reaches
			// getArrayList, fails JSON parsing and comes back as an empty list. On a non-bottom
			// load that empty list clears the stored one, and the empty view then offers retry.
			if (TextUtils.isEmpty(result)) {
				return null;
			}
			return getArrayList(result, new ArrayList<QuestionsList>(), "List", 1);
		}

		@Override
		protected void onPostExecute(ArrayList<QuestionsList> result) {
			which_list = 1;
			if (result != null) {
				// A bottom refresh appends the new page. Any other load replaces the list.
				if (!isBottomRefresh)
					questionList_AboutMe.clear();
				questionList_AboutMe.addAll(result);
			}
			if (questionList_AboutMe.size() > 0) {
				mEmptyView.setVisibility(View.GONE);
				mListView1.setVisibility(View.VISIBLE);

				// With fewer items than one screen holds, both pull areas are hidden, because
				// there is nothing to scroll to.
				if (questionList_AboutMe.size() < SharedData.AMOUNT_A_SCREEN) {
					mListView1.setFooterInvisible();
					mListView1.setHeaderInVisible();
				}
				RelatedQuestionAdapter adapter = new RelatedQuestionAdapter(
						AnswerActivity.this, questionList_AboutMe);
				// An append binds with setBottomAdapter, while a replace binds with setAdapter. In
				// both cases the adapter wraps the whole accumulated list.
				if (isBottomRefresh) {
					mListView1.setBottomAdapter(adapter);
				} else {
					mListView1.setAdapter(adapter);
				}
				adapter.notifyDataSetChanged();
			} else {
				mListView1.setVisibility(View.GONE);
				mEmptyView.setVisibility(View.VISIBLE);
				mPB.setVisibility(View.GONE);
				if (msg.equals("connecting failed")) {
					mText.setText("连接超时，请点击屏幕重新获取");
					mEmptyLinearLayout.setClickable(true);
				} else
					mText.setText("无相关数据");
			}

			// The list's own handler gets code 3 after a head refresh and code 7 after a bottom
			// refresh. Code 7 is the same one the bottom listener sends when there are no more
			// pages. Loads with neither flag set send nothing.
			if (isHeadRefresh) {
				Message msg = mListView1.mHandler.obtainMessage();
				msg.what = 3;
				mListView1.mHandler.sendMessage(msg);
			} else if (isBottomRefresh) {
				Message msg = mListView1.mHandler.obtainMessage();
				msg.what = 7;
				mListView1.mHandler.sendMessage(msg);
			}
		}

	}

	/**
	 * Parameters are the endpoint URL, the logged-in uid, page size and page. The rest of the flow
	 * matches LoadDataAboutMe, using list_askMe and maxpage[2].
	 */
	private class LoadDataAskMe extends AsyncTask<String, Void, ArrayList<QuestionsList>> {

		@Override
		protected ArrayList<QuestionsList> doInBackground(String... params) {
			String result = getResult2(params[0], params[1], params[2],
					params[3]);
			if (result != null && result.equals("connecting failed")) {
				msg = "connecting failed";
			}
			if (TextUtils.isEmpty(result)) {
				return null;
			}
			return getArrayList(result, new ArrayList<QuestionsList>(), "List", 2);
		}

		protected void onPostExecute(ArrayList<QuestionsList> result) {
			// This makes a later retry tap reload the "asked of me" list.
			which_list = 2;
			if (result != null) {
				if (!isBottomRefresh)
					list_askMe.clear();
				list_askMe.addAll(result);
			}

			if (list_askMe.size() > 0) {
				mEmptyView.setVisibility(View.GONE);
				mListView2.setVisibility(View.VISIBLE);

				if (list_askMe.size() < SharedData.AMOUNT_A_SCREEN) {
					mListView2.setFooterInvisible();
					mListView2.setHeaderInVisible();
				}
				RelatedQuestionAdapter adapter = new RelatedQuestionAdapter(
						AnswerActivity.this, list_askMe);
				if (isBottomRefresh) {
					mListView2.setBottomAdapter(adapter);
				} else {
					mListView2.setAdapter(adapter);
				}
				adapter.notifyDataSetChanged();
			} else {
				mListView2.setVisibility(View.GONE);
				mEmptyView.setVisibility(View.VISIBLE);
				mPB.setVisibility(View.GONE);
				if (msg.equals("connecting failed")) {
					mText.setText("连接超时，请点击屏幕重新获取");
					mEmptyLinearLayout.setClickable(true);
				} else
					mText.setText("无相关数据");
			}

			if (isHeadRefresh) {
				Message msg = mListView2.mHandler.obtainMessage();
				msg.what = 3;
				mListView2.mHandler.sendMessage(msg);
			} else if (isBottomRefresh) {
				Message msg = mListView2.mHandler.obtainMessage();
				msg.what = 7;
				mListView2.mHandler.sendMessage(msg);
			}
		}
	}

	/**
	 * Parameters are city id, page size and page as Integers, turned into strings for getResult3.
	 * Results feed questionListTC and maxpage[3].
	 */
	private class loadAsynDataTC extends
			AsyncTask<Integer, Void, ArrayList<QuestionsList>> {
		@Override
		protected ArrayList<QuestionsList> doInBackground(Integer... params) {
			String result = getResult3(url_city,params[0]+"",params[1]+"",params[2]+"");
			if (result != null && result.equals("connecting failed")) {
				msg = "connecting failed";
			}
			// Unlike the other loaders this one has no empty-response check. getArrayList returns
			// the list unchanged for a null result, and an empty string fails JSON parsing and is
			// caught.
			// The array key here is lowercase "list", while the other two lists read "List".
			return getArrayList(result, new ArrayList<QuestionsList>(), "list", 3);
		}

		@Override
		protected void onPostExecute(ArrayList<QuestionsList> result) {
			which_list = 3;
			// result is never null here, because getArrayList always returns the fresh list it was
			// given. A failed or unparsable reply therefore arrives as an empty list, and on a
			// non-bottom load it still clears the stored items.
			if (!isBottomRefresh)
				questionListTC.clear();
			questionListTC.addAll(result);
			if (questionListTC.size() > 0) {
				mEmptyView.setVisibility(View.GONE);
				mListView3.setVisibility(View.VISIBLE);

				if (questionListTC.size() < SharedData.AMOUNT_A_SCREEN) {
					mListView3.setFooterInvisible();
					mListView3.setHeaderInVisible();
				}
				RelatedQuestionAdapter adapter = new RelatedQuestionAdapter(
						AnswerActivity.this, questionListTC);
				if (isBottomRefresh) {
					mListView3.setBottomAdapter(adapter);
				} else {
					mListView3.setAdapter(adapter);
				}
				adapter.notifyDataSetChanged();
			} else {
				mListView3.setVisibility(View.GONE);
				mEmptyView.setVisibility(View.VISIBLE);
				mPB.setVisibility(View.GONE);
				if (msg.equals("connecting failed")) {
					mText.setText("连接超时，请点击屏幕重新获取");
					mEmptyLinearLayout.setClickable(true);
				} else
					mText.setText("无相关数据");
			}

			if (isHeadRefresh) {
				Message msg = mListView3.mHandler.obtainMessage();
				msg.what = 3;
				mListView3.mHandler.sendMessage(msg);
			} else if (isBottomRefresh) {
				Message msg = mListView3.mHandler.obtainMessage();
				msg.what = 7;
				mListView3.mHandler.sendMessage(msg);
			}
		}
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// The id is read back from the group rather than taken from checkedId. No case handles the
		// answer tab, so checking it does nothing. Home and search open without a login check. Ask
		// and mine send the user to LoginActivity first when the login token is null or empty.
		int mCheckedId = buttomBar.getCheckedRadioButtonId();
		switch (mCheckedId) {
		case R.id.btnFirst:
			IntentUtil.redirect(this, FirstPageActivityNew.class, true, null);
			break;
		case R.id.btnSearch:
			IntentUtil.redirect(this, SearchActivity.class, true, null);
			break;
		case R.id.btnAsk:
			if (PfConfig.getInstance(this).getLoginToken() == null
					|| PfConfig.getInstance(this).getLoginToken().equals("")) {
				Bundle bundle = new Bundle();
				bundle.putBoolean("come_from_stage", false);
				IntentUtil.redirect(this, LoginActivity.class, true, bundle);
			} else {
				IntentUtil.redirect(this, AskActivity.class, true, null);
			}

			break;
		case R.id.btnMine:
			if (PfConfig.getInstance(this).getLoginToken() == null
					|| PfConfig.getInstance(this).getLoginToken().equals("")) {
				Bundle bundle = new Bundle();
				bundle.putBoolean("come_from_stage", false);
				IntentUtil.redirect(this, LoginActivity.class, true, bundle);
			} else {
				IntentUtil.redirect(this, HomeActivity.class, true, null);
			}

			break;
		}
	}

	/**
	 * Opens the database for the lookup and closes it afterwards. A missing or empty id string
	 * yields 0, and a non-numeric one makes Integer.parseInt throw.
	 */
	private int getCityIdByCityName(String cityName) {
		int cityId = 0;
		mDbHelperMamaAsk.open();
		String cityIdStr = mDbHelperMamaAsk.getCityIdByCityName(cityName);
		if (!TextUtils.isEmpty(cityIdStr)) {
			cityId = Integer.parseInt(cityIdStr);
		}
		mDbHelperMamaAsk.close();
		return cityId;
	}

	/**
	 * When not logged in, the city comes from the stored location. It falls back to a fixed
	 * default name with id 2 when there is no location or SharedData.cityName is empty, and
	 * otherwise the id is looked up in the database. When logged in, both values come from
	 * SharedData, and parseInt throws if SharedData.cityid is not numeric.
	 */
	private void manageCity() {
		//判断是否登陆
		if (!PfConfig.getInstance(this).getIsLogin()) {
			//得到定位的城市
			cityName = PfConfig.getInstance(this).getLocation().toString();
			if (cityName == null || cityName == ""  || SharedData.cityName.size()<=0) {
				
				cityName = "广州";
				cityId = 2;
			} else {
				//根据cityName找cityId
				cityId = getCityIdByCityName(cityName);
			}

		} else {
			cityName = SharedData.cityname;
			cityId = Integer.parseInt(SharedData.cityid);
		}
	}
}

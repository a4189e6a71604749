/*
 * Runs a search screen that lists up to four recent keywords from the local database and up to six
 * hot keywords fetched from the server in the background, each shown in a random colour. Typing
 * enables the OK button. OK, or tapping any shown word, opens the result screen with the word
 * under "keyword", and OK also stores the typed word in the local history. The database helper is
 * opened in init and closed in onDestroy, and a broadcast receiver registered in onResume and
 * unregistered in onStop marks the "my" tab when new items arrive. The bottom radio bar switches
 * screens, sending ask and mine to login when no login token is stored.
 */
package cn.lorrelix.mama.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import cn.lorrelix.mama.ui.R;
import cn.lorrelix.mama.config.MamaConfig;
import cn.lorrelix.mama.config.PfConfig;
import cn.lorrelix.mama.database.DbHelperMamaAsk;
import cn.lorrelix.mama.protocol.HttpUtils;
import cn.lorrelix.mama.sharedata.SharedData;
import cn.lorrelix.mama.util.IntentUtil;
import cn.lorrelix.mama.util.TimeUtil;
import cn.lorrelix.mama.util.TokenUtil;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchActivity extends BaseActivity implements View.OnClickListener,
		RadioGroup.OnCheckedChangeListener {

	/**
	 * Matches the four recent-word views; once four words are stored, a new word overwrites the
	 * earliest instead of being inserted.
	 */
	private static final int LOCAL_KEYWORD_MAX = 4;

	private static final String TAG = "[MamaAsk]SearchActivity";

	private RadioGroup buttomBar;
	private RadioButton mBtnSearch;
	private RadioButton btnMy;

	private TextView mFirstRecentWordTv;
	private TextView mSecondRecentWordTv;
	private TextView mThirdRecentWordTv;
	private TextView mFourthRecentWordTv;

	private TextView mFirstHotWordTv;
	private TextView mSecondHotWordTv;
	private TextView mThirdHotWordTv;
	private TextView mFourthHotWordTv;
	private TextView mFifthHotWordTv;
	private TextView mSixthHotWordTv;

	private TextView mTitle;

	private EditText mKeyWordEt;

	private Button mOkBtn;

	private Button mLeftBtn;

	/**
	 * Filled on the background thread in getHotKeywordsFromNet and read on the UI thread in
	 * onPostExecute; it starts empty, so the fetch in onCreate runs for each new activity
	 * instance.
	 */
	private List<String> mHotKeywords = new ArrayList<String>();

	/**
	 * Opened in init and closed in onDestroy; setLocalKeyword and insertOrUpdateLocalKeywordInDb
	 * both need it open.
	 */
	private DbHelperMamaAsk mDbHelperMamaAsk;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_layout);
		// Must run first, because every later step uses the views and the database helper it sets
		// up.
		init();
		if (mHotKeywords.size() == 0)
			getHotKeywordsFromNet();
		setTextViewRandomColor(); 
		setLocalKeyword();
		setOnclickListener();
	}

	public void init() {
		mDbHelperMamaAsk = new DbHelperMamaAsk(this);
		mDbHelperMamaAsk.open();
		mFirstRecentWordTv = (TextView) findViewById(R.id.first_recent_word);
		mSecondRecentWordTv = (TextView) findViewById(R.id.second_recent_word);
		mThirdRecentWordTv = (TextView) findViewById(R.id.third_recent_word);
		mFourthRecentWordTv = (TextView) findViewById(R.id.fourth_recent_word);

		mFirstHotWordTv = (TextView) findViewById(R.id.first_hot_word);
		mSecondHotWordTv = (TextView) findViewById(R.id.second_hot_word);
		mThirdHotWordTv = (TextView) findViewById(R.id.third_hot_word);
		mFourthHotWordTv = (TextView) findViewById(R.id.fourth_hot_word);
		mFifthHotWordTv = (TextView) findViewById(R.id.fifth_hot_word);
		mSixthHotWordTv = (TextView) findViewById(R.id.sixth_hot_word);

		mKeyWordEt = (EditText) findViewById(R.id.keyword_et);

		mKeyWordEt.addTextChangedListener(textWatcher);

		mOkBtn = (Button) findViewById(R.id.ok_btn);

		// Stays disabled until the text watcher sees at least one character.
		mOkBtn.setEnabled(false);
		
		buttomBar = (RadioGroup) findViewById(R.id.bottom_radio_group);
		buttomBar.setOnCheckedChangeListener(this);
		mBtnSearch = (RadioButton) findViewById(R.id.btnSearch);
		mBtnSearch.setBackgroundResource(R.drawable.btn_search_on);
		btnMy = (RadioButton) findViewById(R.id.btnMine);
		// Sets the badge at startup; UserInfoReceiver can set it later while the screen is
		// running.
		if (TimeUtil.isNewMessageExist(this)) {
			btnMy.setBackgroundResource(R.drawable.tab_btn_my_new_bg);
		}

		mLeftBtn = (Button) findViewById(R.id.left_button);
		mLeftBtn.setVisibility(View.GONE);
		mTitle = (TextView) findViewById(R.id.title);
		mTitle.setText(R.string.search_title_lable);
	}

	TextWatcher textWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence charSequence, int start, int before,
				int count) {

			// Any non-empty text, even a single space, enables OK, and clearing the box disables
			// it again; the two-character minimum is checked only on click.
			if (charSequence.length() > 0 && !charSequence.toString().equals("")
					&& charSequence != null) {
				mOkBtn.setEnabled(true);
			} else {
				mOkBtn.setEnabled(false);
			}

		}

		@Override
		public void beforeTextChanged(CharSequence charSequence, int start, int count,
				int after) {

		}

		@Override
		public void afterTextChanged(Editable editable) {

		}
	};

	/**
	 * 点击逻辑
	 * 
	 * @param v
	 */
	@Override
	public void onClick(View v) {

		// Each view given this listener in setOnclickListener matches one case below, so the
		// bundle carries a keyword whenever the redirect is reached.
		Bundle bundle = new Bundle();

		switch (v.getId()) {
		// 输入关键字然后跳往结果页面
		case R.id.ok_btn:

			MobclickAgent.onEvent(this, "Search");

			String inputKeyWord = mKeyWordEt.getText().toString();
			// Counts characters, so "a" shows the toast and returns before any database write or
			// navigation, while "ab" goes on.
			if (inputKeyWord.length() < 2) {
				Toast.makeText(this, "至少需要两个字哦，亲", Toast.LENGTH_SHORT).show();
				return;
			}

			bundle.putString("keyword", inputKeyWord);
			// History is written before the redirect, so onResume can list the new word when the
			// user comes back.
			insertOrUpdateLocalKeywordInDb(inputKeyWord);
			break;
		// 直接跳往结果页面
		case R.id.first_recent_word:
		case R.id.second_recent_word:
		case R.id.third_recent_word:
		case R.id.fourth_recent_word:
		case R.id.second_hot_word:
		case R.id.first_hot_word:
		case R.id.third_hot_word:
		case R.id.fourth_hot_word:
		case R.id.fifth_hot_word:
		case R.id.sixth_hot_word:
			bundle.putString("keyword", ((TextView) v).getText().toString());
			break;
		}

		IntentUtil.redirect(this, ResultOfSearchActivity.class, false, bundle);
	}

	private int getRandomColor() {
		Random random = new Random();
		// nextInt gives 0 to 0xfffffe, and OR with 0xff000000 sets full alpha, e.g. 0x123456
		// becomes 0xff123456, an opaque colour that is never pure white.
		return 0xff000000 | random.nextInt(0x00ffffff);
	}

	/**
	 * Shows up to six words; the caller has checked that the list holds at least one, and views
	 * past its end stay empty.
	 */
	private void setHotKeyword() {
		mFirstHotWordTv.setText(mHotKeywords.get(0));
		if (mHotKeywords.size() > 1)
			mSecondHotWordTv.setText(mHotKeywords.get(1));
		if (mHotKeywords.size() > 2)
			mThirdHotWordTv.setText(mHotKeywords.get(2));
		if (mHotKeywords.size() > 3)
			mFourthHotWordTv.setText(mHotKeywords.get(3));
		if (mHotKeywords.size() > 4)
			mFifthHotWordTv.setText(mHotKeywords.get(4));
		if (mHotKeywords.size() > 5)
			mSixthHotWordTv.setText(mHotKeywords.get(5));
	}

	/**
	 * Called from onCreate and onResume, so the list is re-read from the database each time the
	 * screen returns; views beyond the list size keep their earlier text, and a size above four
	 * matches no case and changes nothing.
	 */
	private void setLocalKeyword() {
		List<String> mLocalKeywords = mDbHelperMamaAsk.getLocalKeywords();

		switch (mLocalKeywords.size()) {
		case 0:
			break;
		case 1:
			mFirstRecentWordTv.setText(mLocalKeywords.get(0).toString());
			break;
		case 2:
			mFirstRecentWordTv.setText(mLocalKeywords.get(0).toString());
			mSecondRecentWordTv.setText(mLocalKeywords.get(1).toString());
			break;
		case 3:
			mFirstRecentWordTv.setText(mLocalKeywords.get(0).toString());
			mSecondRecentWordTv.setText(mLocalKeywords.get(1).toString());
			mThirdRecentWordTv.setText(mLocalKeywords.get(2).toString());
			break;
		case 4:
			mFirstRecentWordTv.setText(mLocalKeywords.get(0).toString());
			mSecondRecentWordTv.setText(mLocalKeywords.get(1).toString());
			mThirdRecentWordTv.setText(mLocalKeywords.get(2).toString());
			mFourthRecentWordTv.setText(mLocalKeywords.get(3).toString());
			break;
		}
	}

	private void setTextViewRandomColor() {
		mFirstRecentWordTv.setTextColor(getRandomColor());
		mSecondRecentWordTv.setTextColor(getRandomColor());
		mThirdRecentWordTv.setTextColor(getRandomColor());
		mFourthRecentWordTv.setTextColor(getRandomColor());
		mFirstHotWordTv.setTextColor(getRandomColor());
		mSecondHotWordTv.setTextColor(getRandomColor());
		mThirdHotWordTv.setTextColor(getRandomColor());
		mFourthHotWordTv.setTextColor(getRandomColor());
		mFifthHotWordTv.setTextColor(getRandomColor());
		mSixthHotWordTv.setTextColor(getRandomColor());
	}

	private void setOnclickListener() {

		mFirstRecentWordTv.setOnClickListener(this);
		mSecondRecentWordTv.setOnClickListener(this);
		mThirdRecentWordTv.setOnClickListener(this);
		mFourthRecentWordTv.setOnClickListener(this);

		mFirstHotWordTv.setOnClickListener(this);
		mSecondHotWordTv.setOnClickListener(this);
		mThirdHotWordTv.setOnClickListener(this);
		mFourthHotWordTv.setOnClickListener(this);

		mFifthHotWordTv.setOnClickListener(this);
		mSixthHotWordTv.setOnClickListener(this);

		mOkBtn.setOnClickListener(this);
	}

	private void getHotKeywordsFromNet() {

		new AsyncTask<Void, String, ArrayList<String>>() {
			@Override
			protected ArrayList<String> doInBackground(Void... params) {
				// Built on the worker thread together with the token, so the request parameters
				// carry the time of sending.
				TreeMap<String, String> treeMap = getMap();

				String url = MamaConfig.getHotKeywordsUrl();
				String response = HttpUtils.post(url, treeMap);

				// A null response adds nothing; the task always returns null, so onPostExecute
				// works from mHotKeywords, not from its parameter.
				if (response != null) {
					try {
						JSONObject jsonObject_Root = new JSONObject(response);
						int status = jsonObject_Root.getInt("status");

						// Only status 1 reads the "data" array, appending each element's
						// "zh_name"; a JSONException stops the loop but keeps words already
						// appended.
						if (status == 1) {

							JSONObject errmsg = jsonObject_Root
									.getJSONObject("errmsg");
							int errno = errmsg.getInt("errno");
							String msg = errmsg.getString("msg");

							JSONArray array = (JSONArray) jsonObject_Root
									.get("data");

							for (int i = 0; i < array.length(); i++) {
								JSONObject dataJson = (JSONObject) array
										.get(i);
								// Appends to the shared field from the background thread, before
								// onPostExecute reads it on the UI thread.
								mHotKeywords.add(dataJson.getString("zh_name"));
							}

						} else {
							String message = jsonObject_Root
									.getString("message");
						}

					} catch (JSONException e) {
						e.printStackTrace();
					}

				}
				return null;
			}

			@Override
			protected void onPostExecute(ArrayList<String> hotKeywords) {

				// Needed because setHotKeyword reads index 0 unconditionally.
				if (mHotKeywords.size() != 0) {
					setHotKeyword();
				}
			}
		}.execute();

	}

	private TreeMap<String, String> getMap() {
		// 以下是请求参数
		String ageid;
		// Visitors and logged-in users send different ageid values, chosen from SharedData by
		// login state.
		PfConfig pfConfig = PfConfig.getInstance(this);
		if (pfConfig.getIsLogin() == false) {
			ageid = SharedData.ageid_visitor;
		} else {
			ageid = SharedData.ageid_user;
		}
		String t = "";
		String flat = "1";
		// TreeMap keeps keys sorted, ageid, flat, t; the token is computed from these three and
		// added only afterwards, so it does not cover itself.
		TreeMap<String, String> treeMap = new TreeMap<String, String>();
		treeMap.put("ageid", ageid + "");
		treeMap.put("flat", flat);
		t = new Date().getTime() + "";
		treeMap.put("t", t);

		String token = TokenUtil.getToken(treeMap);
		treeMap.put("token", token);
		return treeMap;
	}

	/**
	 * 
	 * @param inputKeyWord
	 *            用户输入的新关键字
	 */
	private void insertOrUpdateLocalKeywordInDb(String inputKeyWord) {

		// onClick already guarantees at least two characters, so this guard matters only for other
		// callers.
		if (inputKeyWord == null || inputKeyWord.equals(""))
			return;

		List<String> mLocalKeywods = mDbHelperMamaAsk.getLocalKeywords();
		// Three cases: with fewer than four words and a new one, it is inserted with number
		// size+1, e.g. two stored gives 3; with four stored and a new word, the earliest entry is
		// overwritten; a word already stored changes nothing and keeps its old time.
		if (mLocalKeywods.size() < LOCAL_KEYWORD_MAX
				&& !mLocalKeywods.contains(inputKeyWord)) {

			// The stored text is read again from the edit box, which equals inputKeyWord when
			// called from onClick.
			mDbHelperMamaAsk.insertToKeyword(mDbHelperMamaAsk
					.getLocalKeywords().size() + 1, System
					.currentTimeMillis(), mKeyWordEt.getText().toString());

		} else if (mLocalKeywods.size() == LOCAL_KEYWORD_MAX
				&& !mLocalKeywods.contains(inputKeyWord)) {
			mDbHelperMamaAsk.updateKeyword(mDbHelperMamaAsk
					.getNumOfEarliestKeyword(), System.currentTimeMillis(),
					mKeyWordEt.getText().toString());
		}

	}

	@Override
	protected void onResume() {
		// Picks up a keyword saved just before going to the result screen.
		setLocalKeyword();
		MobclickAgent.onResume(this);
		IntentFilter filter = new IntentFilter();
		filter.addAction("action.send.data");
		// Registered on every resume and removed in onStop, so the receiver is only active between
		// those two calls.
		registerReceiver(UserInfoReceiver, filter);
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// Closes the helper opened in init; nothing may use mDbHelperMamaAsk after this.
		mDbHelperMamaAsk.close();
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	private BroadcastReceiver UserInfoReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// The receiver only sets the badge; nothing here clears it.
			if (intent.getAction().equals("action.send.data")) {
				Bundle bundle = intent.getExtras();
				if (bundle.getBoolean("isNewAnswer") || bundle.getBoolean("isNewAskMe")) {
					btnMy.setBackgroundResource(R.drawable.tab_btn_my_new_bg);
				}
			}
		}

	};
	@Override
	protected void onStop() {
		unregisterReceiver(UserInfoReceiver);
		super.onStop();
	};

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Reads the checked id from the group itself, which is the same value as checkedId.
		int mCheckedId = buttomBar.getCheckedRadioButtonId();
		switch (mCheckedId) {
		case R.id.btnAsk:
			// A non-null, non-empty login token opens the ask screen; otherwise login opens with
			// come_from_stage set to false.
			if (PfConfig.getInstance(this).getLoginToken() != null
					&& !PfConfig.getInstance(this).getLoginToken().equals("")) {
				IntentUtil.redirect(this, AskActivity.class, true, null);
			} else {
				Bundle bundle = new Bundle();
				bundle.putBoolean("come_from_stage", false);
				IntentUtil.redirect(this, LoginActivity.class, true, bundle);
			}
			break;
		case R.id.btnFirst:
			IntentUtil.redirect(this, FirstPageActivityNew.class, true, null);
			break;
		case R.id.btnMine:
			// Same login check as for ask: a stored token opens HomeActivity, otherwise the login
			// screen.
			if (PfConfig.getInstance(this).getLoginToken() != null
					&& !PfConfig.getInstance(this).getLoginToken().equals("")) {
				IntentUtil.redirect(this, HomeActivity.class, true, null);
			} else {
				Bundle bundle = new Bundle();
				bundle.putBoolean("come_from_stage", false);
				IntentUtil.redirect(this, LoginActivity.class, true, bundle);
			}
			break;
		case R.id.btnAnswer:
			IntentUtil.redirect(this, AnswerActivity.class, true, null);
			break;
		
		}
	}
}

/*
 * Shows one question's answers, loaded from the server ten at a time, and lets the user answer the
 * question, favorite it, share it or dictate an answer by voice. onCreate calls init to bind
 * views, then manageData to fetch page 1 and wire pull-to-refresh: a head pull reloads page 1, and
 * a bottom pull fetches the next page until max_page is reached. Each request runs in an AsyncTask
 * whose doInBackground builds a signed TreeMap of parameters and posts it. That step also writes
 * shared fields (msg, isGetDataSuccess, isfavorite, question_status, max_page), which
 * onPostExecute then reads on the UI thread together with the isHeadRefresh/isBottomRefresh flags.
 */
package cn.lorrelix.mama.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.lorrelix.mama.ui.R;
import cn.lorrelix.mama.adapter.AnswerAdapter;
import cn.lorrelix.mama.common.InputMethodImageView;
import cn.lorrelix.mama.common.InputMethodImageView.InputMethodUIChangeListener;
import cn.lorrelix.mama.common.PullToRefreshListViewNew;
import cn.lorrelix.mama.common.PullToRefreshListViewNew.RefreshListener;
import cn.lorrelix.mama.config.MamaConfig;
import cn.lorrelix.mama.config.PfConfig;
import cn.lorrelix.mama.jb.Answer;
import cn.lorrelix.mama.model.QuestionListParcel;
import cn.lorrelix.mama.protocol.HttpUtils;
import cn.lorrelix.mama.sharedata.SharedData;
import cn.lorrelix.mama.util.DialogUtil;
import cn.lorrelix.mama.util.IntentUtil;
import cn.lorrelix.mama.util.ToastUtil;
import cn.lorrelix.mama.util.TokenUtil;

import com.iflytek.speech.RecognizerResult;
import com.iflytek.speech.SpeechConfig;
import com.iflytek.speech.SpeechError;
import com.iflytek.ui.RecognizerDialog;
import com.iflytek.ui.RecognizerDialogListener;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Date;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One onClick dispatches on view id for every button here, and the voice recognizer reports its
 * text back through onResults.
 */
public class QuestionDetailsActivity extends Activity implements OnClickListener, RecognizerDialogListener {
	private static final String TAG = "[MamaAsk]QuestionDetailsActivity";
	QuestionListParcel mQuestion;
	private Button mBackBtn = null;
	private Button mShareBtn = null;
	private Button mStorageBtn = null;
	private EditText mAnswerEt = null;
	private Button mAnswerBtn = null;
	private TextView mTitleTv = null;

	private TextView mUserNameTv = null;
	private TextView mPregnancyTv = null;
	private TextView mLocationTv = null;
	private TextView mTimeTv = null;
	private TextView mQuestionTitleTv = null;
	private TextView mQuestionDescriptionTv = null;
	/**
	 * qid and queuid come from the question parcel. queuid is compared with the login uid to stop
	 * a user from answering their own question.
	 */
	private int qid = 0;
	private String queuid = "";
	/**
	 * The next page a bottom pull will request; it starts at 2 because page 1 is fetched by the
	 * first load and by head refresh.
	 */
	private int page_number = 2;

	/**
	 * The refresh listener sets these flags. They make onPostExecute append rows instead of
	 * replacing them, and pick which finish message (3 or 7) goes to the list's handler.
	 */
	private boolean isBottomRefresh = false;
	private boolean isHeadRefresh = false;
	/**
	 * Set only from a successful response's "maxpage". Until then it is 0, so any bottom pull
	 * takes the no-more-data branch.
	 */
	private int max_page;

	private FrameLayout mEmptyView;
	private LinearLayout mEmptyLinearLayout;
	private ProgressBar mPB;
	private TextView mText;
	private View mViewCommit;

	private PullToRefreshListViewNew mAnswerListView;
	/**
	 * Collects rows across pages; each load wraps it in a new AnswerAdapter instead of keeping one
	 * adapter.
	 */
	ArrayList<Answer> mAnswerList = new ArrayList<Answer>();
	/**
	 * Holds the last error text; the exact value "connecting failed" switches the empty view into
	 * tap-to-retry mode.
	 */
	private String msg = "";
	private String mMsgStorge = "";
	private String mAnswerContent = "";
	private boolean isGetDataSuccess = false;

	private String hash;
	private String uid;
	private RecognizerDialog iatDialog;
	private ImageButton mVoice;

	/**
	 * oldDistance is the last visible-frame height applied to the layout; screenHeight keeps the
	 * first nonzero measurement, and flag stops later measurements from replacing it.
	 */
	private int oldDistance = 0;
	private int screenHeight = 0;
	private boolean flag = true;
	private InputMethodImageView mInputIV;
	private Handler myHandler;
	private LinearLayout mVisibleView;
	private FrameLayout mFrameView;

	private int isfavorite = 0;	//是否收藏了此问题, 0-未收藏, 其他-已收藏
	private String question_status = "";

	private View guideView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// init must run before manageData, because manageData uses the list view and fields that
		// init binds.
		setContentView(R.layout.activity_question_details);
		init();
		manageData();
	}

	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	public void init() {
		// Voice recognizer built with the app id resource, the "sms" engine and a 16 kHz sample
		// rate; recognized text arrives in onResults.
		iatDialog = new RecognizerDialog(this, "appid=" + getString(R.string.app_id));
		iatDialog.setListener(QuestionDetailsActivity.this);
		iatDialog.setEngine("sms", null, null);
		iatDialog.setSampleRate(SpeechConfig.RATE.rate16k);

		mViewCommit = findViewById(R.id.bottom);

		mEmptyView = (FrameLayout) findViewById(R.id.lv_empty_parent_view);
		mEmptyLinearLayout = (LinearLayout) findViewById(R.id.lv_empty_view);
		mPB = (ProgressBar) findViewById(R.id.empty_view_pb);
		mText = (TextView) findViewById(R.id.empty_view_tv);
		mEmptyLinearLayout.setOnClickListener(this);
		// The empty view starts unclickable and becomes clickable only after a connection failure,
		// so a tap means "retry".
		mEmptyLinearLayout.setClickable(false);

		guideView = findViewById(R.id.guide_layout);
		// The guide overlay appears while the first-visit preference is true; tapping it hides it
		// and clears the preference so it does not return.
		if (PfConfig.getInstance(this).getFirstInDetail()) {
			guideView.setVisibility(View.VISIBLE);
			guideView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					guideView.setVisibility(View.GONE);
					PfConfig.getInstance(QuestionDetailsActivity.this).setFirstInDetail(false);
				}
			});
		}

		mVoice = (ImageButton) findViewById(R.id.voice);
		mVoice.setOnClickListener(this);
		mAnswerEt = (EditText) findViewById(R.id.answer_edit);
		mAnswerBtn = (Button) findViewById(R.id.answer_btn);
		mAnswerBtn.setOnClickListener(this);

		mAnswerListView = (PullToRefreshListViewNew) findViewById(R.id.answer_listview);
		mBackBtn = (Button) findViewById(R.id.left_button);
		mBackBtn.setOnClickListener(this);
		mTitleTv = (TextView) findViewById(R.id.title);

		mShareBtn = (Button) findViewById(R.id.right_button);
		mShareBtn.setVisibility(View.VISIBLE);
		mShareBtn.setBackgroundResource(R.drawable.btn_zhuanfa_bg);
		mShareBtn.setText("");
		mShareBtn.setOnClickListener(this);
		mStorageBtn = (Button) findViewById(R.id.store_btn);
		mStorageBtn.setVisibility(View.VISIBLE);
		mStorageBtn.setOnClickListener(this);

		// The "question" extra is required; every later read of the title, id and author goes
		// through mQuestion.
		mQuestion = (QuestionListParcel) getIntent().getParcelableExtra("question");
		mTitleTv.setText(mQuestion.getAnswers() + "个回答");
		qid = mQuestion.getId();
		queuid = mQuestion.getAuthorid();
		uid = PfConfig.getInstance(this).getLoginUid();
		mInputIV = (InputMethodImageView) findViewById(R.id.transparet);
		mVisibleView = (LinearLayout) findViewById(R.id.visbible_view);
		mFrameView = (FrameLayout) findViewById(R.id.frame_view);
		
		// Message 1 splits the screen: the visible view gets oldDistance, and the frame gets the
		// rest minus 20. Example: screenHeight 1200 and a visible frame of 700 give heights 700
		// and 480.
		myHandler = new Handler(){
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case 1:
					LinearLayout.LayoutParams oParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, oldDistance);
					mVisibleView.setLayoutParams(oParams);
					
					LinearLayout.LayoutParams oParams2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, screenHeight - oldDistance - 20);
					mFrameView.setLayoutParams(oParams2);
					break;
				default:
					break;
				}
			}
		};
		// Measures the window's visible frame whenever the input method changes it. Zero or
		// unchanged heights are skipped, and the resize is posted through myHandler instead of
		// being applied here.
		mInputIV.setOnInputMethodUIChangeListener(new InputMethodUIChangeListener() {

			@Override
			public void onInputMethodUIChange(int left) {
				final int height = (mVisibleView != null) ? mVisibleView.getHeight() : 0;
				Rect r = new Rect();  
				getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
				if(mVisibleView != null){
					if(flag){
						screenHeight = r.bottom - r.top;
					}
					if(screenHeight > 0){
						flag = false;
					}
					int distance = r.bottom - r.top;
					if (distance == 0 || oldDistance == distance) {
						return;
					}
					oldDistance = distance;
					Message msg = new Message();
					msg.what = 1;
					myHandler.sendMessage(msg);
				}
			}
		});
	}
	/**
	 * Offered to users who are not logged in: one button submits the typed answer without login,
	 * the other opens the login screen.
	 */
	public void showAnswerDialog(){
		final Dialog dialog = new Dialog(this,R.style.exitDialog);
		View view = getLayoutInflater().inflate(R.layout.answer_dialog, null);
		Button btn_answer = (Button) view.findViewById(R.id.btn_answer_diect);
		Button btn_login = (Button) view.findViewById(R.id.btn_answer_login);

		btn_answer.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The text must be at least two characters long (length > 1); a single character
				// such as "好" only shows the toast.
				if(!mAnswerContent.equals("") && mAnswerContent != null && mAnswerContent.length() > 1){
					DialogUtil.getInstance().showProgressBar(QuestionDetailsActivity.this, "提交中,请稍后...");
					new CommitAnswerAsyncTask().execute(1);
				}else{
					Toast.makeText(QuestionDetailsActivity.this, "请输入最少两个字", Toast.LENGTH_SHORT).show();
				}
				dialog.dismiss();
			}
		});

		btn_login.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// SharedData.isGesture is set before dismissing the dialog and redirecting to
				// LoginActivity.
				SharedData.isGesture = true;
				dialog.dismiss();
				IntentUtil.redirect(QuestionDetailsActivity.this, LoginActivity.class, false, null);
			}

		});
		dialog.setCanceledOnTouchOutside(true);
		dialog.setContentView(view);
		dialog.show();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.voice:
			iatDialog.show();
			break;
		case R.id.answer_btn:
			// Answering is blocked when the login uid equals the question author's id; otherwise
			// login state picks between submitting directly and showing the guest/login dialog.
			if (uid.equals(queuid)) {
				ToastUtil.show(QuestionDetailsActivity.this, "不能回答自己的问题！");
			} else {
				mAnswerContent = mAnswerEt.getText().toString();
				if (PfConfig.getInstance(this).getIsLogin()) {
					if(!mAnswerContent.equals("") && mAnswerContent != null && mAnswerContent.length() > 1){
						DialogUtil.getInstance().showProgressBar(this, "提交中,请稍后...");
						new CommitAnswerAsyncTask().execute(1);
					}else{
						Toast.makeText(this, "请输入最少两个字", Toast.LENGTH_SHORT).show();
					}
				} else {
					showAnswerDialog();
				}
			}
			break;
		case R.id.left_button:
			finish();
			break;

		case R.id.right_button:
			Intent intent = new Intent(QuestionDetailsActivity.this, MyShareActivity.class);
			Bundle bundle = new Bundle();
			// The shared text is the question title followed by the share_suffix string, with an
			// empty path.
			bundle.putString("content", mQuestion.getTitle() + getResources().getString(R.string.share_suffix));
			bundle.putString("path", "");
			intent.putExtras(bundle);
			startActivity(intent);
			break;

		case R.id.store_btn:
			// hash must be assigned here before the task starts, because getStorageMap reads the
			// field rather than fetching the token itself.
			hash = PfConfig.getInstance(this).getLoginToken();
			if (!hash.equals("") && hash != null) {
				DialogUtil.getInstance().showProgressBar(this, "正在收藏...");
				new CommitStorageAsyncTask().execute(1);
			} else {
				Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show();
			}
			break;

		// Retry path: msg is cleared so an old error cannot be shown again, and page 1 is
		// reloaded.
		case R.id.lv_empty_view:
			mPB.setVisibility(View.VISIBLE);
			mText.setText("正在加载...");
			mEmptyLinearLayout.setClickable(false);
			msg = "";
			new LoadAsyncTask().execute(10, 1);
			break;
		}
	}

	@SuppressWarnings("unchecked")
	private TreeMap<String, String> getMap(int psize,int page) {
		TreeMap<String, String> map = new TreeMap();
		map.put("flat", "1");
		map.put("t", new Date().getTime() + "");
		map.put("qid", qid + "");
		map.put("psize", psize + "");
		map.put("page", page + "");
		if (PfConfig.getInstance(QuestionDetailsActivity.this).getIsLogin())
			map.put("hash", PfConfig.getInstance(this).getLoginToken());
		String token = TokenUtil.getToken(map);
		map.put("token", token);
		return map;
	}

	@SuppressWarnings("unchecked")
	private TreeMap<String, String> getStorageMap() {
		TreeMap<String, String> map = new TreeMap();
		map.put("flat", "1");
		map.put("t", new Date().getTime() + "");
		map.put("uid", uid);
		map.put("hash", hash);
		map.put("qid", qid + "");
		String token = TokenUtil.getToken(map);
		map.put("token", token);
		return map;
	}

	@SuppressWarnings("unchecked")
	private TreeMap<String, String> getCommitAnswerMap() {
		TreeMap<String, String> map = new TreeMap();
		uid = PfConfig.getInstance(this).getLoginUid();
		map.put("flat", "1");
		map.put("sub", "sub");
		map.put("t", new Date().getTime() / 1000 + "");
		map.put("qid", qid + "");
		map.put("vestid", uid);
		map.put("content", mAnswerContent);
		map.put("comment", "");
		map.put("queuid", queuid);
		String token = TokenUtil.getToken(map);
		map.put("token", token);
		return map;
	}

	@SuppressWarnings("rawtypes")
	private void manageData() {
		new LoadAsyncTask().execute(10, 1);

		mAnswerListView.setOnRefreshListener(new RefreshListener() {

			@Override
			public void headRefreshed(Object result) {
			}

			@Override
			public Object headRefreshing() {
				page_number = 2;
				isBottomRefresh = false;
				isHeadRefresh = true;
				new LoadAsyncTask().execute(10, 1);
				return null;
			}

			@Override
			public Object bottomRefreshing() {
				isBottomRefresh = true;
				isHeadRefresh = false;
				Boolean b;
				if (page_number <= max_page) {
					new LoadAsyncTask().execute(10, page_number);
					page_number++;
					b = false;
				} else {
					Looper.prepare();
					Message msg = mAnswerListView.mHandler.obtainMessage();
					msg.what = 7;
					mAnswerListView.mHandler.sendMessage(msg);
					b = true;
				}
				return b;
			}

			@Override
			public void bottomRefreshed(Object result) {
				// result is the Boolean returned by bottomRefreshing; true means paging is
				// exhausted, so the footer is hidden.
				boolean b = (Boolean) result;
				if (b) {
					ToastUtil.show(QuestionDetailsActivity.this, "无更多数据");
					mAnswerListView.setBottomAdapter(new AnswerAdapter(QuestionDetailsActivity.this, mAnswerList, mQuestion, qid));
					mAnswerListView.setFooterInvisible();
				}
			}

		});
	}

	/**
	 * Parameters are page size, then page number.
	 */
	private class LoadAsyncTask extends AsyncTask<Integer,Void,ArrayList<Answer>>{

		@Override
		protected ArrayList<Answer> doInBackground(Integer... params) {
			TreeMap<String, String> map = getMap(params[0],params[1]);
			ArrayList<Answer> answers = new ArrayList<Answer>();
			String result = HttpUtils.post(MamaConfig.getAnswerDetailUrl(), map);
			// A null response and the literal "connecting failed" both set msg to the retry
			// sentinel.
			if(result != null && result.equals("connecting failed")){
				msg = "connecting failed";
			}
			if (result != null) {
				try {
					JSONObject jo = new JSONObject(result);
					String status = jo.getString("status");
					if ("1".equals(status)) {
						JSONObject data = jo.getJSONObject("data");
						// The per-answer fields and isfavorite/status are optional. But
						// description, answerlist, list and maxpage are read unconditionally: if
						// one is missing, a JSONException is thrown, and the rows parsed so far
						// are still returned.
						if (!data.isNull("isfavorite"))
							isfavorite = data.getInt("isfavorite");
						if (!data.isNull("status"))
							question_status = data.getString("status");
						mQuestion.setDescription(data.getString("description"));
						JSONObject answerList = data.getJSONObject("answerlist");
						JSONArray list = answerList.getJSONArray("list");
						for (int i = 0; i < list.length(); i++) {
							JSONObject json = list.getJSONObject(i);
							Answer answer = new Answer();
							if(!json.isNull("age"))
								answer.setAge(json.getString("age"));
							if(!json.isNull("city"))
								answer.setCity(json.getString("city"));
							if(!json.isNull("author"))
								answer.setAuthor(json.getString("author"));
							if(!json.isNull("authorid"))
								answer.setAuthorid(json.getInt("authorid"));
							if(!json.isNull("avatar"))
								answer.setAvatar(json.getString("avatar"));
							if(!json.isNull("content"))
								answer.setContent(json.getString("content").trim());
							if(!json.isNull("creattime"))
								answer.setCreatetime(json.getString("creattime"));
							if(!json.isNull("adopttime"))
								answer.setAdopttime(json.getLong("adopttime"));
							answers.add(answer);
						}
						max_page = answerList.getInt("maxpage");
						isGetDataSuccess = true;
					} else {
						// For any status other than "1", the server's errmsg.msg becomes the text
						// shown in the empty view.
						JSONObject errmsg = jo.getJSONObject("errmsg");
						msg = errmsg.getString("msg");
						isGetDataSuccess = false;
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				msg = "connecting failed";
			}
			// The task returns this page's rows; onPostExecute puts them into mAnswerList on the UI
			// thread and decides from isGetDataSuccess, isfavorite and question_status, all set above.
			return answers;
		}
		
		protected void onPostExecute(ArrayList<Answer> result) {
			if(result.size() > 0 && !isBottomRefresh){		//没有更多数据时刷新无需清空列表
				mAnswerList.clear();
			}
			mAnswerList.addAll(result);
			// On success the answer box is hidden unless the question status is "1", and a
			// positive isfavorite marks the favorite button.
			if (isGetDataSuccess) {
				if(!question_status.equals("1"))
					mViewCommit.setVisibility(View.GONE);
				if(isfavorite > 0){
					mStorageBtn.setBackgroundResource(R.drawable.btn_been_storaged);
				}
				mAnswerListView.setVisibility(View.VISIBLE);
				mEmptyView.setVisibility(View.GONE);
				AnswerAdapter adapter = new AnswerAdapter(QuestionDetailsActivity.this, mAnswerList, mQuestion, qid);
				// When all rows fit on one screen (SharedData.AMOUNT_A_SCREEN), both the header
				// and the footer are hidden.
				if (mAnswerList.size() <= SharedData.AMOUNT_A_SCREEN){
					mAnswerListView.setFooterInvisible();
					mAnswerListView.setHeaderInVisible();
				}else{
					mAnswerListView.setFooterVisible();
				}
				// Bottom loads go through setBottomAdapter; first loads and head reloads use
				// setAdapter.
				if(isBottomRefresh){
					mAnswerListView.setBottomAdapter(adapter);
				}else{
					mAnswerListView.setAdapter(adapter);
				}
				adapter.notifyDataSetChanged();
			} else {
				// Failure shows the empty view. Any message other than "connecting failed" is
				// replaced by the no-data text, and only a connection failure enables
				// tap-to-retry.
				mAnswerListView.setVisibility(View.GONE);
				mEmptyView.setVisibility(View.VISIBLE);
				mPB.setVisibility(View.GONE);
				mText.setText(msg);

				if (msg.equals("connecting failed")) {
					mText.setText("连接超时，请点击屏幕重新获取");
					mEmptyLinearLayout.setClickable(true);
				} else {
					mText.setText("无相关数据");
				}
			}
			// Message 3 ends the header refresh and message 7 ends the footer; the first load
			// sends neither.
			if (isHeadRefresh) {
				Message msg = mAnswerListView.mHandler.obtainMessage();
				msg.what = 3;
				mAnswerListView.mHandler.sendMessage(msg);
			} else if (isBottomRefresh) {
				Message msg = mAnswerListView.mHandler.obtainMessage();
				msg.what = 7;
				mAnswerListView.mHandler.sendMessage(msg);
			}
		}
	}

	private class CommitAnswerAsyncTask extends AsyncTask<Integer, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Integer... params) {
			TreeMap<String, String> map = getCommitAnswerMap();
			boolean isSuccess = false;
			String result = HttpUtils.post(MamaConfig.getAddAnswerUrl(), map);
			if (result != null) {
				try {
					JSONObject jo = new JSONObject(result);
					String status = jo.getString("status");
					if ("1".equals(status)) {
						isSuccess = true;
					} else {
						JSONObject errmsg = jo.getJSONObject("errmsg");
						String msg = errmsg.getString("msg");
						isSuccess = false;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return isSuccess;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// After a successful answer, both flags are cleared so the reload of page 1 replaces
			// the list instead of appending to it. The keyboard is hidden whatever the outcome.
			DialogUtil.getInstance().dismissProgressBar();
			if (result) {
				if (PfConfig.getInstance(QuestionDetailsActivity.this).getIsLogin())
					ToastUtil.showInCenter(QuestionDetailsActivity.this, "回答成功：获取聪明豆2个");
				else
					ToastUtil.showInCenter(QuestionDetailsActivity.this, "游客回答成功");
				isBottomRefresh = false;
				isHeadRefresh = false;
				mAnswerEt.setText("");
				new LoadAsyncTask().execute(10, 1);
			} else {
				Toast.makeText(QuestionDetailsActivity.this, "提交失败，请重新提交", Toast.LENGTH_SHORT).show();
			}
			InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			im.hideSoftInputFromWindow(mAnswerEt.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

		}
	}

	private class CommitStorageAsyncTask extends AsyncTask<Integer, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Integer... params) {
			// The failure text is the default; it is replaced by the success text or by the
			// server's errmsg.msg, and the toast shows whichever is left.
			TreeMap<String, String> map = getStorageMap();
			boolean isSuccess = false;
			mMsgStorge = "收藏失败，请重新收藏";
			String result = HttpUtils.post(MamaConfig.getStorageQuestionUrl(), map);
			if (result != null) {
				try {
					JSONObject jo = new JSONObject(result);
					String status = jo.getString("status");
					if ("1".equals(status)) {
						isSuccess = true;
						mMsgStorge = "收藏成功";
					} else {
						JSONObject errmsg = jo.getJSONObject("errmsg");
						mMsgStorge = errmsg.getString("msg");
						isSuccess = false;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return isSuccess;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// The favorite button changes only on success; the progress bar is dismissed either
			// way.
			if(result)
				mStorageBtn.setBackgroundResource(R.drawable.btn_been_storaged);
			DialogUtil.getInstance().dismissProgressBar();
			Toast.makeText(QuestionDetailsActivity.this, mMsgStorge, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onEnd(SpeechError arg0) {

	}

	@Override
	public void onResults(ArrayList<RecognizerResult> resultList, boolean isLast) {
		if (iatDialog.isShowing())
			iatDialog.dismiss();
		StringBuilder builder = new StringBuilder();
		for (RecognizerResult recognizerResult : resultList) {
			builder.append(recognizerResult.text);
		}
		mAnswerEt.append(builder);
		mAnswerEt.setSelection(mAnswerEt.length());
	}
}

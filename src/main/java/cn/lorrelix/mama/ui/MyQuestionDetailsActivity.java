/*
 * Shows one question's answers in a pull-to-refresh list and lets the user share the question or
 * store it as a favorite. The question arrives as a parcel in the launching intent; init reads its
 * id and author, then manageData loads page 1 and wires pull-down and pull-up to LoadAsyncTask.
 * Each load posts a signed map from getMap and parses the reply off the UI thread into shared
 * fields (isGetDataSuccess, msg, isfavorite, question_status, max_page) and a new answer list.
 * onPostExecute applies them to the views and tells the list the refresh ended. The favorite
 * button posts getStorageMap through CommitStorageAsyncTask behind a progress dialog.
 */
package cn.lorrelix.mama.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.lorrelix.mama.ui.R;
import cn.lorrelix.mama.adapter.MyQuestionAnswerAdapter;
import cn.lorrelix.mama.common.PullToRefreshListViewNew;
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

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Date;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyQuestionDetailsActivity extends Activity implements View.OnClickListener{
	private static final String TAG = "MyQuestionDetailsActivity";
	private Button mBackBtn = null;
	private Button mShareBtn = null;
	private Button mStorageBtn = null;
	private TextView mTitleTv = null;
	private PullToRefreshListViewNew mAnswerListView;
	private FrameLayout mEmptyView;
	private LinearLayout mEmptyLinearLayout;
	private ProgressBar mPB;
	private TextView mText;
	private View mAnswerLayout;
	/**
	 * Question id and its author id, both copied from the parcel in init; qid goes into every
	 * request map.
	 */
	private int qid = 0;
	private String queuid = "";
	/**
	 * Next page a pull-up loads. Page 1 comes from the first load and from every pull-down or
	 * retry, so paging starts at 2.
	 */
	private int page_number = 2;
	/**
	 * Last page number the server reported in answerlist.maxpage; it stays 0 until a load
	 * succeeds, so a pull-up before then takes the no-more-data branch.
	 */
	private int max_page;
	/**
	 * Which gesture started the current load: bottom makes the parsed page append and selects
	 * setBottomAdapter, head only selects the finish message sent afterwards. Both are false for
	 * the first load and a retry.
	 */
	private boolean isBottomRefresh = false;
    private boolean isHeadRefresh = false;
	ArrayList<Answer> mAnswerList = new ArrayList<Answer>();
	/**
	 * Error text from the last failed load; onPostExecute compares it with "connecting failed" to
	 * decide whether the empty view becomes a retry button.
	 */
	private String msg = "";
	private String mMsgStorge = "";
	private String mAnswerContent = "";
	private String hash;
	private String uid;
	QuestionListParcel mQuestion;
	/**
	 * Written by the background parse and read in onPostExecute to choose between showing the list
	 * and the empty view.
	 */
	private boolean isGetDataSuccess = false;
	/**
	 * Favorite flag from the last successful load; above zero, the store button shows its stored
	 * image.
	 */
	private int isfavorite = 0;
	private String question_status = "";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_question_details);
		init();
		manageData();
	}
	
	public void init() {
		mEmptyView = (FrameLayout)findViewById(R.id.lv_empty_parent_view);
		mEmptyLinearLayout = (LinearLayout)findViewById(R.id.lv_empty_view);
		mPB = (ProgressBar)findViewById(R.id.empty_view_pb);
		mText = (TextView)findViewById(R.id.empty_view_tv);
		mEmptyLinearLayout.setOnClickListener(this);
		// The empty view accepts clicks only after a connection failure; onPostExecute enables it
		// and the retry branch of onClick disables it again.
		mEmptyLinearLayout.setClickable(false);
        mAnswerLayout = 	(RelativeLayout)findViewById(R.id.bottom);
        mAnswerLayout.setVisibility(View.GONE);
	    mAnswerListView = (PullToRefreshListViewNew)findViewById(R.id.answer_listview);
		mBackBtn = (Button)findViewById(R.id.left_button);
		mBackBtn.setOnClickListener(this);
		mTitleTv = (TextView)findViewById(R.id.title);
		
		mShareBtn = (Button)findViewById(R.id.right_button);
		mShareBtn.setVisibility(View.VISIBLE);
		mShareBtn.setBackgroundResource(R.drawable.btn_zhuanfa);
		mShareBtn.setText("");
		mShareBtn.setOnClickListener(this);
		mStorageBtn = (Button)findViewById(R.id.store_btn);
		mStorageBtn.setVisibility(View.VISIBLE);
		mStorageBtn.setOnClickListener(this);
		
		Intent intent = getIntent();
		// The launching intent must carry a question parcel under "question"; the title below
		// reads its answer count at once.
		mQuestion = intent.getParcelableExtra("question");
		mTitleTv.setText(mQuestion.getAnswers()+"个回答");
		qid = mQuestion.getId();
		queuid = mQuestion.getAuthorid();
		// Login uid, sent as uid in the favorite request.
		uid = PfConfig.getInstance(this).getLoginUid();
	}
	
	public void onResume() {
		super.onResume();
		// MobclickAgent expects onResume and onPause calls in pairs for each activity.
		MobclickAgent.onResume(this);
	}

	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.left_button:
	        	finish();
	        	break;
			case R.id.right_button:
				Bundle bund = new Bundle();
				bund.putString("content", mQuestion.getTitle().toString()+getResources().getString(R.string.share_suffix));
				bund.putString("path", "");
				IntentUtil.redirect(this,MyShareActivity.class, false, bund);
				break;
			case R.id.store_btn:
				// The login token is read at click time, so logging in after the screen opened
				// still works; getStorageMap sends this hash.
				hash = PfConfig.getInstance(this).getLoginToken();
				if(hash == null || hash.equals("")){
					Toast.makeText(MyQuestionDetailsActivity.this, "请先登录", Toast.LENGTH_SHORT).show();
				}else{
					// This dialog is dismissed in CommitStorageAsyncTask.onPostExecute on success
					// and failure alike.
					DialogUtil.getInstance().showProgressBar(this, "正在收藏...");
					new CommitStorageAsyncTask().execute(1); 
				}
				break;
			case R.id.lv_empty_view:
				mPB.setVisibility(View.VISIBLE);
				mText.setText("正在加载...");
				mEmptyLinearLayout.setClickable(false);
				msg = "";
				// The retry reloads page 1 in place of the list, so paging restarts at 2.
				page_number = 2;
				isBottomRefresh = false;
				new LoadAsyncTask().execute(10,1);
				break;
		}
	}
	
	/**
	 * Builds the signed parameters for one answer page. The TreeMap keeps keys sorted, and the
	 * token is computed from every entry before token itself is added, so it covers flat, t, qid,
	 * psize, page, and hash when logged in. Example: getMap(10, 2) asks for the second page of ten
	 * answers.
	 */
	private TreeMap<String,String> getMap(int psize, int page){
		TreeMap<String, String> map = new TreeMap<String,String> ();
		map.put("flat", "1");
		map.put("t", new Date().getTime() + "");
		map.put("qid", qid + "");
		map.put("psize", psize + "");
		map.put("page", page + "");
		if(PfConfig.getInstance(this).getIsLogin())
			map.put("hash", PfConfig.getInstance(this).getLoginToken());
		String token = TokenUtil.getToken(map);
		map.put("token", token);
		return map;
	}

	/**
	 * Same signing scheme for the favorite request; hash must already be set by the store_btn
	 * click.
	 */
	private TreeMap<String,String> getStorageMap(){
		TreeMap<String, String> map = new TreeMap<String,String> ();
		
		map.put("flat", "1");
		map.put("t", new Date().getTime() + "");
		map.put("uid", uid);
		map.put("hash", hash);
		map.put("qid", qid+"");
		
		String token = TokenUtil.getToken(map);
		map.put("token", token);
		return map;
	}
	
    private TreeMap<String, String> getCommitAnswerMap(){
		
		TreeMap<String, String> map = new TreeMap<String, String>();
		map.put("flat", "1");
		map.put("sub", "sub");
		map.put("t", new Date().getTime()/1000 + "");
		map.put("qid", qid + "");
		map.put("vestid", uid);
		map.put("content", mAnswerContent);
		map.put("comment", "");
		map.put("queuid", queuid);
		
		String token = TokenUtil.getToken(map);
		map.put("token", token);

		return map;
	}
	private void manageData(){
		// First load: page 1 of ten answers with both refresh flags false, so the result replaces
		// the list and setAdapter is used.
		new LoadAsyncTask().execute(10,1);
		mAnswerListView.setOnRefreshListener(new PullToRefreshListViewNew.RefreshListener() {
            @Override
            public Object headRefreshing() {
            	// A pull-down reloads page 1 and restarts paging, as the retry does.
            	page_number = 2;
                isBottomRefresh = false;
                isHeadRefresh = true;
                new LoadAsyncTask().execute(10, 1);
                return null;

            }

            @Override
            public void headRefreshed(Object obj) {}

            @Override
            public Object bottomRefreshing() {
            	Boolean b;
            	isBottomRefresh = true;
            	isHeadRefresh = false;
                // Loads page_number and advances it at once, so repeated pull-ups walk the pages.
                // Example: with max_page 3, pull-ups request pages 2 and 3, and a third pull-up
                // finds 4 > 3 and returns true instead.
                if(page_number <= max_page){
                	new LoadAsyncTask().execute(10, page_number);
                    page_number++;
                    b = false;
                }else{
                	Looper.prepare();
                	Message msg = mAnswerListView.mHandler.obtainMessage();
                    // bottom refresh finished
                    msg.what = 7;
                    mAnswerListView.mHandler.sendMessage(msg);
                    b = true;
                }
                return b;
            }

            @Override
            public void bottomRefreshed(Object obj) {
               // A true value, which bottomRefreshing returns once page_number passed max_page,
               // shows the no-more-data toast, resets the bottom adapter to the current answers
               // and hides the footer.
               if((Boolean)obj){
                   ToastUtil.show(MyQuestionDetailsActivity.this, "无更多数据");
                   mAnswerListView.setBottomAdapter(new MyQuestionAnswerAdapter(MyQuestionDetailsActivity.this, mAnswerList, mQuestion, qid, question_status));
                   mAnswerListView.setFooterInvisible();
               }
            }
        });
	}
	private class LoadAsyncTask extends AsyncTask<Integer, Void, ArrayList<Answer>>{
		@Override
		protected ArrayList<Answer> doInBackground(Integer... params) {
			// Starts from a copy of the current answers so a pull-up can append to it while
			// mAnswerList itself stays untouched until onPostExecute replaces it.
			ArrayList<Answer> rows = new ArrayList<Answer>(mAnswerList);
			String result;
			TreeMap<String, String> param = new TreeMap<String, String>();
			param = getMap(params[0], params[1]);
			result = HttpUtils.post(MamaConfig.getAnswerDetailUrl(), param);
			// A reply equal to "connecting failed" records that text in msg; such a reply is not
			// JSON, so parsing below throws and the load counts as failed.
			if(result != null && result.equals("connecting failed"))
				msg = "connecting failed";
			if (result != null) {
				try {
					JSONObject jo;
					jo = new JSONObject(result);
					String status = jo.getString("status");
					if ("1".equals(status)) {
						JSONObject data = jo.getJSONObject("data");
						if(!data.isNull("isfavorite")){
							isfavorite = data.getInt("isfavorite");
						}
						if(!data.isNull("status")){
							question_status = data.getString("status");
						}
						mQuestion.setDescription(data.getString("description"));
						JSONObject answerList = data.getJSONObject("answerlist");
						JSONArray list = answerList.getJSONArray("list");
						// Old answers are dropped only when the page brought answers and the load
						// was not a pull-up; an empty page 1 keeps the previous answers on screen.
						if(list.length()>0 && !isBottomRefresh)rows.clear();
						for(int i = 0;i<list.length();i++){
							JSONObject json = list.getJSONObject(i);
							Answer answer = new Answer();
							// Each field is set only when present and non-null, so missing fields
							// keep the Answer defaults.
							if(!json.isNull("age")){
								answer.setAge(json.getString("age"));
							}
							if(!json.isNull("city")){
								answer.setCity(json.getString("city"));
							}
							if(!json.isNull("author")){
								answer.setAuthor(json.getString("author"));
							}
							if(!json.isNull("authorid")){
								answer.setAuthorid(json.getInt("authorid"));
							}
							if(!json.isNull("aid")){
								answer.setAnswerid(json.getInt("aid"));
							}
							if(!json.isNull("avatar")){
								answer.setAvatar(json.getString("avatar"));
							}
							if(!json.isNull("content")){
								answer.setContent(json.getString("content"));
							}
							if(!json.isNull("creattime")){
								answer.setCreatetime(json.getString("creattime"));
							}
							if(!json.isNull("adopttime")){
								answer.setAdopttime(json.getLong("adopttime"));
							}
							rows.add(answer);
						}
						// maxpage bounds later pull-ups in bottomRefreshing; success is marked
						// only after the whole parse, since any missing required key throws first.
						max_page = answerList.getInt("maxpage");
						isGetDataSuccess = true;
					} else {
						// A non-1 status carries the server's message in errmsg.msg; a missing
						// errmsg throws and also counts as failure.
						JSONObject errmsg = jo.getJSONObject("errmsg");
						msg = errmsg.getString("msg");
						isGetDataSuccess = false;
					}
				} catch (JSONException e) {
					isGetDataSuccess = false;
					e.printStackTrace();
				}
			}else{
				msg = "connecting failed";
				isGetDataSuccess = false;
			}
			// Returns a new list, filled here; onPostExecute hands it to the list on the UI thread.
			return rows;
		}
		@Override
		protected void onPostExecute(ArrayList<Answer> result) {
			// The result replaces mAnswerList on success and failure alike; when the request
			// failed before parsing, it equals the previous answers.
			mAnswerList = result;
			if(isGetDataSuccess == true){
				if(isfavorite > 0){
					mStorageBtn.setBackgroundResource(R.drawable.btn_been_storaged);
				}
				mAnswerListView.setVisibility(View.VISIBLE);
				mEmptyView.setVisibility(View.GONE);
				MyQuestionAnswerAdapter adapter = new MyQuestionAnswerAdapter(MyQuestionDetailsActivity.this, mAnswerList, mQuestion, qid, question_status);
				// When all answers fit on one screen (at most SharedData.AMOUNT_A_SCREEN) the
				// footer and header are hidden; otherwise the footer is shown for pull-ups.
				if(mAnswerList.size() <= SharedData.AMOUNT_A_SCREEN){
                    mAnswerListView.setFooterInvisible();
                    mAnswerListView.setHeaderInVisible();
                }else{
                    mAnswerListView.setFooterVisible();
                }
				// A pull-up hands the grown list to setBottomAdapter; every other load uses
				// setAdapter.
				if(isBottomRefresh){
                    mAnswerListView.setBottomAdapter(adapter);
                }else{
                     mAnswerListView.setAdapter(adapter);
                }
				adapter.notifyDataSetChanged();
			}else{
				mAnswerListView.setVisibility(View.GONE);
				mEmptyView.setVisibility(View.VISIBLE);
				mPB.setVisibility(View.GONE);
				mText.setText(msg);
				// Only a connection failure makes the empty view clickable for a retry; a server
				// error or a parse failure shows the no-data text.
				if(msg.equals("connecting failed")){
					mText.setText("连接超时，请点击屏幕重新获取");
					mEmptyLinearLayout.setClickable(true);
				}else{
					mText.setText("无相关数据");
				}
			}
			// Runs after success or failure, so the list learns that the refresh gesture ended
			// either way.
			if(isHeadRefresh){
				Message msg = mAnswerListView.mHandler.obtainMessage();
                // head refresh finished
                msg.what = 3;
                mAnswerListView.mHandler.sendMessage(msg);
			}else if(isBottomRefresh){
				Message msg = mAnswerListView.mHandler.obtainMessage();
                // bottom refresh finished
                msg.what = 7;
                mAnswerListView.mHandler.sendMessage(msg);
			}
		}
		
	}
	
	private class CommitStorageAsyncTask extends AsyncTask<Integer, Void, Boolean>{

		@Override
		protected Boolean doInBackground(Integer... params) {
			String result;
			boolean isSuccess = false;
			// Set before the request so every path out of this method leaves a message for the
			// toast.
			mMsgStorge = "收藏失败，请重新收藏";
			TreeMap<String, String> map = new TreeMap<String, String>();
			map = getStorageMap();
			result = HttpUtils.post(MamaConfig.getStorageQuestionUrl(), map);
			if (result != null) {
				try {
					JSONObject jo;
					jo = new JSONObject(result);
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
			// Only a reported success changes the button. The toast shows the success text, the
			// server's message, or the failure text when no reply parsed.
			if (result) {
				mStorageBtn.setBackgroundResource(R.drawable.btn_been_storaged);
			}
			DialogUtil.getInstance().dismissProgressBar();
			Toast.makeText(MyQuestionDetailsActivity.this, mMsgStorge, Toast.LENGTH_SHORT).show();
		}
	}
}

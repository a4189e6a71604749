/*
 * Shows the questions related to one question, whose title and id arrive as intent extras, and
 * lets the user open one, share the title or go back. onCreate reads the extras, init wires the
 * views and the item click, and manageData starts the first load and registers the pull-to-refresh
 * callbacks. Every load runs LoadAsyncTask, which posts a signed request built by getMap and
 * parses the JSON reply into QuestionsList items. The refresh callbacks set the flags
 * isHeadRefresh and isBottomRefresh and the page counter before starting a task, and onPostExecute
 * reads the flags to decide whether to replace or append and which handler message to send.
 */
package cn.lorrelix.mama.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.lorrelix.mama.adapter.RelatedQuestionAdapter;
import cn.lorrelix.mama.common.PullToRefreshListViewNew;
import cn.lorrelix.mama.config.MamaConfig;
import cn.lorrelix.mama.jb.QuestionsList;
import cn.lorrelix.mama.model.QuestionListParcel;
import cn.lorrelix.mama.protocol.HttpUtils;
import cn.lorrelix.mama.sharedata.SharedData;
import cn.lorrelix.mama.util.IntentUtil;
import cn.lorrelix.mama.util.PhotoUtil;
import cn.lorrelix.mama.util.TimeUtil;
import cn.lorrelix.mama.util.TokenUtil;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Date;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *相关问题页面
 */
public class RelatedQuestionActivity extends Activity implements View.OnClickListener {
	
	private static final String TAG = RelatedQuestionActivity.class.getSimpleName(); 
	/**
	 * Backing data for the adapter; the item at list position p is at index p - 1.
	 */
	ArrayList<QuestionsList> questionList = new ArrayList<QuestionsList>();
	/** 相关问题列表 */
	private PullToRefreshListViewNew mListView; 
	/** 顶部标题 */
	private TextView mTitle;
	/** 返回按钮 */
	private Button mBackBtn;
	/** 右侧按钮 */
	private Button mRightBtn;
	/** 问题文本 */
	private TextView mQuestionTv;
	/** 问题内容 */
	private String mQuestionTitle;
	/** 问题id */
	private String mQid;
	/**
	 * Both flags are false for the first load, which onPostExecute treats like a head refresh
	 * (clears the list) but for which it sends no handler message.
	 */
	private boolean isBottomRefresh = false;
	private boolean isHeadRefresh = false;
	/**
	 * Next page for a bottom refresh; starts at 2 because the first load always fetches page 1.
	 */
	private int page = 2;
    /** 空控件部分 */
	private LinearLayout mEmptyView;
	private ProgressBar mPB;
	private TextView mText;
	
	/**
	 * Decides whether going back opens FirstPageActivityNew or just finishes this activity.
	 */
	private boolean isFromAsk = false;
	
	private String photoPath = null;
	
	/**
	 * Text for the empty view; written on the background thread and read in onPostExecute, and it
	 * keeps its last value across loads.
	 */
	private String msg;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_related_question_layout);
		// The starting intent must carry extras, or getExtras() returns null and these reads fail.
		mQuestionTitle = getIntent().getExtras().getString("title");
		mQid = getIntent().getExtras().getString("qid");
		isFromAsk = getIntent().getExtras().getBoolean("isFromAsk");
		// init must run before manageData, which uses mListView.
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
	
	/**
	 * 初始化控件
	 */
	private void init() {
		mBackBtn = (Button) findViewById(R.id.left_button);
		mBackBtn.setOnClickListener(this);
		mRightBtn = (Button) findViewById(R.id.right_button);
		mRightBtn.setVisibility(View.VISIBLE);
		mRightBtn.setText("");
		mRightBtn.setBackgroundResource(R.drawable.btn_relative_share_bg);
		mRightBtn.setOnClickListener(this);
		mTitle = (TextView) findViewById(R.id.title);
		mTitle.setText(mQuestionTitle);
		mQuestionTv = (TextView) findViewById(R.id.questionTv);
		mQuestionTv.setText(mQuestionTitle);
		
		mListView = (PullToRefreshListViewNew) findViewById(R.id.related_question_listview);
		
		mEmptyView = (LinearLayout) findViewById(R.id.lv_empty_view);
		mPB = (ProgressBar) findViewById(R.id.empty_view_pb);
		mText = (TextView) findViewById(R.id.empty_view_tv);
		
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Bundle bundle = new Bundle();
				QuestionListParcel mQuestion = new QuestionListParcel();
				// Positions include a header row, so the first question (position 1) is at index
				// 0; the chosen item's fields are copied into a parcel for
				// QuestionDetailsActivity.
				mQuestion.setId(questionList.get(position - 1).getId());
				mQuestion.setAge(questionList.get(position - 1).getAge());
				mQuestion.setAuthor(questionList.get(position - 1).getAuthor());
				mQuestion.setAuthorid(questionList.get(position - 1).getAuthorid());
				mQuestion.setAnswers(questionList.get(position - 1).getAnswers());
				mQuestion.setAvatar(questionList.get(position - 1).getAvatar());
				mQuestion.setTitle(questionList.get(position - 1).getTitle());
				mQuestion.setDescription(questionList.get(position - 1).getDescription());
				mQuestion.setCity(questionList.get(position - 1).getCity());
				mQuestion.setCreattime(questionList.get(position - 1).getCreattime());
				bundle.putParcelable("question", mQuestion);
				
				IntentUtil.redirect(RelatedQuestionActivity.this, QuestionDetailsActivity.class, false, bundle);
			}
			
		});
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left_button:
			if(isFromAsk){
				IntentUtil.redirect(this, FirstPageActivityNew.class, true, null);
			} else {
				finish();
			}
			break;
		case R.id.right_button:
			Intent intent = new Intent(this, MyShareActivity.class);
			Bundle bund = new Bundle();
			// The share text is the question title followed by a fixed suffix string; an empty
			// path means no image.
			bund.putString("content", mQuestionTitle + getResources().getString(R.string.share_suffix));
			bund.putString("path", "");
			intent.putExtras(bund);
			startActivity(intent);
			break;

		default:
			break;
		}
	}
	/**
	 * 获取图片地址
	 */
	public void getPhotoPath() {
		// photoPath is set later on the worker thread, so it is not yet filled in when this method
		// returns.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				Looper.prepare();
				photoPath = PhotoUtil.getPhotoPath(RelatedQuestionActivity.this);
			}
		}).start();
	}

	/**
	 * A TreeMap keeps the keys sorted; the token is computed over all other parameters and added
	 * last, so no parameter may be added after it. For example, getMap(10, 3) gives flat=1,
	 * page=3, pSize=10, qid, t, then token.
	 */
	private TreeMap<String, String> getMap(int pSize,int page) {
		TreeMap<String, String> map = new TreeMap<String, String>();
		map.put("flat", "1");
		// Timestamp in milliseconds.
		map.put("t", new Date().getTime() + "");
		map.put("pSize", pSize + "");
		map.put("page", page + "");
		map.put("qid", mQid);
		String token = TokenUtil.getToken(map);
		map.put("token", token);
		
		return map;
	}

	/**
	 * 处理请求数据
	 * 
	 */
	private void manageData() {
		// First load: 10 items, page 1.
		new LoadAsyncTask().execute(10, 1);
		
		mListView.setOnRefreshListener(new PullToRefreshListViewNew.RefreshListener() {
			
			@Override
			public void headRefreshed(Object result) {
				
			}
			
			@Override
			public Object headRefreshing() {
				// A head refresh reloads page 1, so the next bottom refresh must start again at
				// page 2.
				page = 2;
				isBottomRefresh = false;
				isHeadRefresh = true;
				new LoadAsyncTask().execute(10, 1);
				return null;
			}
			
			@Override
			public void bottomRefreshed(Object result) {
				
			}
			
			@Override
			public Object bottomRefreshing() {
				isBottomRefresh = true;
				isHeadRefresh = false;
				
				// Requests the current page and then advances at once, so successive bottom pulls
				// ask for pages 2, 3, 4, even if a request fails.
				new LoadAsyncTask().execute(10, page);
				page += 1;
				return null;
			}
		});
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if(isFromAsk){
				IntentUtil.redirect(this, FirstPageActivityNew.class, true, null);
			} else {
				finish();
			}
		}
		// Runs after the redirect or finish as well.
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * 异步处理网络请求
	 * 
	 */
	private class LoadAsyncTask extends AsyncTask<Integer, Void, ArrayList<QuestionsList>> {

		@Override
		protected ArrayList<QuestionsList> doInBackground(Integer... params) {
			// params[0] is the page size and params[1] the page number.
			TreeMap<String, String> mTreeMap = getMap(params[0], params[1]);
			
			String result = HttpUtils.post(MamaConfig.getRelatedQuestionUrl(), mTreeMap);
			ArrayList<QuestionsList> list = new ArrayList<QuestionsList>();
			// For this reply text the message is set, and the JSON parse below then throws, so the
			// list comes back empty.
			if(result != null && result.equals("connecting failed")){
				msg = "网络不给力";
			}
			
			if (result != null) {
				JSONObject jo;
				try {
					jo = new JSONObject(result);
					String status = jo.getString("status");
					// Status "1" means success, with items under data.list; any other status
					// carries its text in errmsg.msg.
					if ("1".equals(status)) {
						JSONArray jsonArr = jo.getJSONObject("data")
								.getJSONArray("list");
						for (int i = 0; i < jsonArr.length(); i++) {
							JSONObject json = jsonArr.getJSONObject(i);
							QuestionsList questions = new QuestionsList();
							
							// The id arrives as a string and is parsed to an int.
							questions.setId(Integer.parseInt(json.getString("id")));
							questions.setTitle(json.getString("title"));
							questions.setAuthor(json.getString("author"));
							questions.setAuthorid(json.getString("authorid"));
							// A null avatar leaves the avatar unset.
							if (!json.isNull("avatar"))
								questions.setAvatar(json.getString("avatar"));
							// The age text is derived from the numeric ageid by TimeUtil.
							questions.setAge(TimeUtil.getAgeByAgeId(json.getInt("ageid")));
							questions.setCreattime(json.getString("creattime"));
							questions.setCity(json.getString("city"));
							questions.setAnswers(json.getInt("answers"));
							list.add(questions);
						}
					} else {
						JSONObject js = jo.getJSONObject("errmsg");
						msg = js.getString("msg");
					}
				} catch (JSONException e) {
					// On a JSON error, the items parsed before the error are still returned.
					e.printStackTrace();
				}
			}
			return list;
		}

		@Override
		protected void onPostExecute(ArrayList<QuestionsList> list) {
			//如果刷新就清空
			if(!isBottomRefresh){
				questionList.clear();
			}
			questionList.addAll(list);
			// Empty after merging: hides the spinner and shows msg, while the list stays hidden.
			if (questionList.size() == 0) {
				mPB.setVisibility(View.GONE);
				mText.setText(msg);
			} else {
				mEmptyView.setVisibility(View.GONE);
				mListView.setVisibility(View.VISIBLE);
				// When the merged list is shorter than SharedData.AMOUNT_A_SCREEN, the header and
				// footer are hidden.
				if(questionList.size() < SharedData.AMOUNT_A_SCREEN){
					mListView.setFooterInvisible();
					mListView.setHeaderInVisible();
				}
				// A new adapter is built over the whole list on every load; setBottomAdapter is
				// used when items were appended.
				RelatedQuestionAdapter adapter = new RelatedQuestionAdapter(RelatedQuestionActivity.this, questionList);
				if(isBottomRefresh){
					mListView.setBottomAdapter(adapter);
				} else {
					mListView.setAdapter(adapter);
				}
				adapter.notifyDataSetChanged();
			
			}
			// Sends code 3 to the list view's handler after a head refresh and code 7 after a
			// bottom refresh; the first load sends neither.
			if(isHeadRefresh){
				Message msg = mListView.mHandler.obtainMessage();
				msg.what = 3;
				mListView.mHandler.sendMessage(msg);
			}else if(isBottomRefresh){
				Message msg = mListView.mHandler.obtainMessage();
				msg.what = 7;
				mListView.mHandler.sendMessage(msg);
			}
		}
	}
	
	
}

/*
 * Shows one question with its answers in a pull-to-refresh list and lets the user post an answer,
 * favorite the question, share it, or dictate an answer by speech. Answer pages come from
 * LoadAsyncTask, which sends a signed request built by getMap, parses the JSON into a copy of
 * mAnswerList on a background thread, and swaps that copy in on the UI thread, where it also picks
 * between the list and the empty or error view. The flags isHeadRefresh and isBottomRefresh,
 * together with page_number and max_page, are shared by the refresh listener, the load task and
 * the answer task. They decide whether rows are replaced or appended and which completion code
 * goes to the list's handler. A keyboard listener resizes two layout regions through a handler
 * whenever the visible window height changes.
 */
package cn.lorrelix.mama.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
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
import cn.lorrelix.mama.adapter.MyAnswerAdapter;
import cn.lorrelix.mama.common.InputMethodImageView;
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
 * @Description 问题详情
 */

public class MyAnswerQuestionDetailsActivity extends Activity implements View.OnClickListener, RecognizerDialogListener {
    /**
     * Comes from the intent extra "question" and must be present, since init reads it at once; its
     * id and author id fill qid and queuid, and each successful load overwrites its description.
     */
    QuestionListParcel mQuestion;
    private Button mBackBtn = null;
    private Button mShareBtn = null;
    private Button mStorageBtn = null;
    private EditText mAnswerEt = null;
    private Button mAnswerBtn = null;
    private TextView mTitleTv = null;
    private View mViewCommit;
    private int qid = 0;
    private String queuid = "";
    /**
     * Next page for a bottom pull. It starts at 2 because page 1 is always the first load, and a
     * head pull, a retry or an answer's reload resets it to 2.
     */
    private int page_number = 2;
    /**
     * When true at load time, the new page is appended to the old rows rather than replacing them,
     * and the adapter is set through setBottomAdapter.
     */
    private boolean isBottomRefresh = false;//底部刷新
    private boolean isHeadRefresh = false;//顶部刷新
    /**
     * Each load replaces this reference with the list its task returns, rather than changing the
     * old list in place.
     */
    ArrayList<Answer> mAnswerList = new ArrayList<Answer>();

    private String uid;
    /**
     * Carries a failure reason from doInBackground to onPostExecute; the value "connecting failed"
     * marks a network failure, which is the only case that makes the empty view clickable for
     * retry.
     */
    private String msg = "";
    private String mMsgStorge = "";
    private String mAnswerContent = "";
    /**
     * Written by each load's background work and read by its onPostExecute to choose between the
     * list and the empty view.
     */
    private boolean isGetDataSuccess = false;
    private String hash;
    private static final String TAG = "[MamaAsk]MyQuestionDetailsActivity";
    private FrameLayout mEmptyView;
    private ProgressBar mPB;
    private TextView mText;
    private LinearLayout mEmptyLinearLayout;
    private FrameLayout mFrameView;
    private InputMethodImageView mInputIV;
    private LinearLayout mVisibleView;
    /**
     * Set from answerlist.maxpage on each successful load; it stays 0 until then, so a bottom pull
     * before any success reports that no more data exists.
     */
    private int max_page;
    private Handler myHandler;
    /**
     * Last non-zero visible window height, used as the visible view's height; a new layout is
     * posted only when this value changes.
     */
    private int oldDistance = 0;
    /**
     * Full visible height, recorded once; the flag below stops later, keyboard-shrunk measurements
     * from overwriting it.
     */
    private int screenHeight = 0;
    private boolean flag = true;
    /**
     * Any value above 0 from the server switches the favorite button to its stored look.
     */
    private int isfavorite = 0;
    /**
     * Any value other than "1" hides the answer bar; it keeps its previous value when a reply
     * lacks "status", and starts empty.
     */
    private String question_status = "";

    private PullToRefreshListViewNew mAnswerListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_question_details);
        // init must run first, because manageData starts a load that needs qid and uses the list
        // view that init finds.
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
        iatDialog = new RecognizerDialog(this, "appid=" + getString(R.string.app_id));
        iatDialog.setListener(this);
        iatDialog.setEngine("sms", null, null);
        iatDialog.setSampleRate(SpeechConfig.RATE.rate16k);

        mViewCommit = findViewById(R.id.bottom);

        mEmptyView = (FrameLayout) findViewById(R.id.lv_empty_parent_view);
        mEmptyLinearLayout = (LinearLayout) findViewById(R.id.lv_empty_view);
        mPB = (ProgressBar) findViewById(R.id.empty_view_pb);
        mText = (TextView) findViewById(R.id.empty_view_tv);

        mEmptyLinearLayout.setOnClickListener(this);
        // The empty view has a listener from the start but accepts taps only after a connection
        // failure enables it.
        mEmptyLinearLayout.setClickable(false);

        mAnswerEt = (EditText) findViewById(R.id.answer_edit);
        mAnswerBtn = (Button) findViewById(R.id.answer_btn);
        mAnswerBtn.setOnClickListener(this);

        mAnswerListView = (PullToRefreshListViewNew) findViewById(R.id.answer_listview);

        mBackBtn = (Button) findViewById(R.id.left_button);
        mBackBtn.setOnClickListener(this);

        mVoice = (ImageButton) findViewById(R.id.voice);
        mVoice.setOnClickListener(this);

        mTitleTv = (TextView) findViewById(R.id.title);

        mShareBtn = (Button) findViewById(R.id.right_button);
        mShareBtn.setVisibility(View.VISIBLE);
        mShareBtn.setBackgroundResource(R.drawable.btn_zhuanfa);
        mShareBtn.setText("");
        mShareBtn.setOnClickListener(this);

        mStorageBtn = (Button) findViewById(R.id.store_btn);
        mStorageBtn.setVisibility(View.VISIBLE);
        mStorageBtn.setOnClickListener(this);

        Intent intent = getIntent();
        mQuestion = intent.getParcelableExtra("question");
        // The title shows the answer count taken from the parcel, not from the loaded list.
        mTitleTv.setText(mQuestion.getAnswers()
                + "个回答");

        qid = mQuestion.getId();
        queuid = mQuestion.getAuthorid();
        uid = PfConfig.getInstance(this).getLoginUid();
        mInputIV = (InputMethodImageView) findViewById(R.id.transparet);
        mVisibleView = (LinearLayout) findViewById(R.id.visbible_view);
        mFrameView = (FrameLayout) findViewById(R.id.frame_view);
        // Code 1 gives the visible view the current visible height and gives the frame the rest of
        // the recorded full height minus 20. For example, with screenHeight 1200 and a keyboard
        // that leaves 700 visible, the visible view gets 700 and the frame gets 1200 - 700 - 20 =
        // 480.
        myHandler = new Handler() {
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1: {
                        LinearLayout.LayoutParams oParams = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT, oldDistance);
                        mVisibleView.setLayoutParams(oParams);
                        LinearLayout.LayoutParams oParams1 = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT, screenHeight - oldDistance - 20);
                        mFrameView.setLayoutParams(oParams1);
                        break;
                    }
                }
                super.handleMessage(msg);
            }
        };
        mInputIV.setOnInputMethodUIChangeListener(new InputMethodImageView.InputMethodUIChangeListener() {

            @Override
            public void onInputMethodUIChange(int distance) {
                if (mVisibleView != null) {
                    int layout_height = mVisibleView.getHeight();
                }
                Rect r = new Rect();
                // The decor view's visible frame excludes the area covered by the soft keyboard,
                // so its height shrinks when the keyboard opens.
                getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
                if (mVisibleView != null) {
                    // The full height is taken while flag is still true; flag clears only once a
                    // positive height has been stored, so a zero first reading is retried on the
                    // next call.
                    if (flag) {
                        screenHeight = r.bottom - r.top;
                    }
                    if (screenHeight > 0) {
                        flag = false;
                    }
                    int temp = r.bottom - r.top;
                    // A zero height is ignored, and an unchanged height sends no message, so the
                    // layouts are reset only on a real change.
                    if (temp != 0) {
                        if (oldDistance != temp) {
                            oldDistance = temp;
                            Message msg = new Message();
                            msg.what = 1;
                            myHandler.sendMessage(msg);
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        // The token is read again on every click, so a login made after the activity opened is
        // honoured.
        hash = PfConfig.getInstance(this).getLoginToken();
        switch (v.getId()) {

            case R.id.voice: {
                // Recognised text arrives later in onResults, which appends it to the answer box.
                Toast.makeText(this, "tip", Toast.LENGTH_SHORT).show();
                iatDialog.show();
            }
            break;
            case R.id.answer_btn:
                if (hash.equals("") || hash == null) {
                    Toast.makeText(MyAnswerQuestionDetailsActivity.this, "请先登录", Toast.LENGTH_SHORT).show();
                } else {
                    if (uid.equals(queuid)) {
                        ToastUtil.show(MyAnswerQuestionDetailsActivity.this, "不能回答自己的问题！");
                    } else {
                        mAnswerContent = mAnswerEt.getText().toString();
                        // A length of 1 or less rejects both empty and one-character input: "a" is
                        // refused, while "ab" is sent.
                        if (mAnswerContent.equals("") || mAnswerContent == null || mAnswerContent.length() <= 1) {
                            Toast.makeText(MyAnswerQuestionDetailsActivity.this, "请输入最少两个字", Toast.LENGTH_SHORT).show();
                        } else {
                            // The dialog shown here is dismissed in the answer task's
                            // onPostExecute, whether the post succeeds or fails.
                            DialogUtil.getInstance().showProgressBar(MyAnswerQuestionDetailsActivity.this, "提交中,请稍后...");
                            new CommitAnswerAsyncTask().execute(1);
                        }
                    }
                }
                break;
            case R.id.left_button:
                finish();
                break;
            case R.id.right_button:
                Bundle bundle = new Bundle();
                // The shared text is the question title followed by the share_suffix string; the
                // image path is left empty.
                bundle.putString("content", mQuestion.getTitle().toString() + getResources().getString(R.string.share_suffix));
                bundle.putString("path", "");
                IntentUtil.redirect(MyAnswerQuestionDetailsActivity.this, MyShareActivity.class, false, bundle);
                break;
            case R.id.store_btn:
                if (hash.equals("") || hash == null) {
                    Toast.makeText(MyAnswerQuestionDetailsActivity.this, "请先登录", Toast.LENGTH_SHORT).show();
                } else {
                    // The dialog shown here is dismissed in the favorite task's onPostExecute.
                    DialogUtil.getInstance().showProgressBar(MyAnswerQuestionDetailsActivity.this, "正在收藏...");
                    new CommitStorageAsyncTask().execute(1);
                }
                break;
            // Retry hides the error text, resets msg so an old failure does not carry over, and
            // loads page 1 again in place of the list, so paging restarts at 2.
            case R.id.lv_empty_view:
                mPB.setVisibility(View.VISIBLE);
                mText.setText("正在加载...");
                mEmptyLinearLayout.setClickable(false);
                msg = "";
                page_number = 2;
                isBottomRefresh = false;
                new LoadAsyncTask().execute(10, 1);
                break;
            default:
                break;
        }
    }

    private class LoadAsyncTask extends AsyncTask<Integer, Void, ArrayList<Answer>> {
        @Override
        protected ArrayList<Answer> doInBackground(Integer... params) {
            // The task copies the current list, so background parsing never changes the list the
            // adapter is showing; on any failure the copy comes back unchanged.
            ArrayList<Answer> rows = new ArrayList<Answer>(mAnswerList);// 新列表，在UI线程里换上
            TreeMap<String, String> map = getMap(params[0], params[1]);
            String result = HttpUtils.post(MamaConfig.getAnswerDetailUrl(), map);
            // This marker string from HttpUtils is recorded as a network failure; parsing it as
            // JSON then fails, so isGetDataSuccess ends up false.
            if (result != null
                    && result.equals("connecting failed")) {
                msg = "connecting failed";
            }
            if (result != null) {
                try {
                    JSONObject jo = new JSONObject(result);
                    String status = jo.getString("status");
                    if ("1".equals(status)) {
                        JSONObject data = jo.getJSONObject("data");

                        // The favorite and status fields are optional; when they are absent, the
                        // values from the last load stay in place.
                        if (!data.isNull("isfavorite")) {
                            isfavorite = data.getInt("isfavorite");
                        }
                        if (!data.isNull("status")) {
                            question_status = data.getString("status");
                        }
                        mQuestion.setDescription(data.getString("description"));
                        JSONObject answerList = data.getJSONObject("answerlist");
                        JSONArray list = answerList.getJSONArray("list");
                        // Old rows are cleared only when the new page has entries, so a head
                        // refresh that returns an empty page keeps the rows already shown.
                        if (list.length() > 0) {
                            if (!isBottomRefresh) {//非底部刷新清空原来数据，防止重复数据
                                rows.clear();
                            }
                        }
                        for (int i = 0; i < list.length(); i++) {
                            JSONObject json = list.getJSONObject(i);
                            Answer answer = new Answer();
                            // Each answer field is set only when present and non-null, so a
                            // missing key leaves the Answer's default value instead of throwing.
                            if (!json.isNull("age"))
                                answer.setAge(json.getString("age"));
                            if (!json.isNull("city"))
                                answer.setCity(json.getString("city"));
                            if (!json.isNull("author"))
                                answer.setAuthor(json.getString("author"));
                            if (!json.isNull("authorid"))
                                answer.setAuthorid(json.getInt("authorid"));
                            if (!json.isNull("aid"))
                                answer.setAnswerid(json.getInt("aid"));
                            if (!json.isNull("avatar"))
                                answer.setAvatar(json.getString("avatar"));
                            if (!json.isNull("content"))
                                answer.setContent(json.getString("content"));
                            if (!json.isNull("creattime"))
                                answer.setCreatetime(json.getString("creattime"));
                            if (!json.isNull("adopttime")) {
                                long adopt_time = json.getLong("adopttime");
                                answer.setAdopttime(adopt_time);
                            }
                            rows.add(answer);
                        }
                        // max_page and the success flag are set only after every row has parsed; a
                        // bad row throws before this point and the load counts as failed.
                        max_page = answerList.getInt("maxpage");
                        isGetDataSuccess = true;
                    } else {
                        // A reply whose status is not "1" stores the server's message in msg, but
                        // onPostExecute shows "无相关数据" for any message other than the network
                        // marker.
                        JSONObject errmsg = jo.getJSONObject("errmsg");
                        msg = errmsg.getString("msg");
                        isGetDataSuccess = false;
                    }
                } catch (JSONException e) {
                    isGetDataSuccess = false;
                    e.printStackTrace();
                }
            } else {
                msg = "connecting failed";
                isGetDataSuccess = false;
            }
            return rows;
        }

        @Override
        protected void onPostExecute(ArrayList<Answer> result) {
            mAnswerList = result;
            // isGetDataSuccess is false after a reply that is missing or does not parse, even
            // when an earlier load succeeded.
            if (isGetDataSuccess) {
                if (!question_status.equals("1")) {
                    mViewCommit.setVisibility(View.GONE);
                }
                if (isfavorite > 0) {
                    mStorageBtn.setBackgroundResource(R.drawable.btn_been_storaged);
                }
                mAnswerListView.setVisibility(View.VISIBLE);
                mEmptyView.setVisibility(View.GONE);
                MyAnswerAdapter adapter = new MyAnswerAdapter(MyAnswerQuestionDetailsActivity.this, mAnswerList, mQuestion, qid,uid);
                // When the list fits on one screen (no more than AMOUNT_A_SCREEN rows), both pull
                // areas are hidden; otherwise only the footer is shown.
                if (mAnswerList.size() <= SharedData.AMOUNT_A_SCREEN) {
                    mAnswerListView.setFooterInvisible();
                    mAnswerListView.setHeaderInVisible();
                } else {
                    mAnswerListView.setFooterVisible();
                }
                // An append goes through setBottomAdapter, while a first load or head refresh sets
                // a fresh adapter.
                if (isBottomRefresh) {
                    mAnswerListView.setBottomAdapter(adapter);
                } else {
                    mAnswerListView.setAdapter(adapter);
                }
                adapter.notifyDataSetChanged();
            } else {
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
            // Code 3 ends a head pull and code 7 ends a bottom pull; one of them is sent whether
            // or not the load succeeded, so the list does not stay in its refreshing state.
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
            String result = HttpUtils.post(MamaConfig.getAddAnswerUrl(), map);
            // The result is false unless the reply parses and has status "1"; a null reply or a
            // JSON error leaves it false.
            boolean isSuccess = false;
            if (result != null) {
                try {
                    JSONObject jo = new JSONObject(result);
                    String status = jo.getString("status");
                    if ("1".equals(status)) {
                        isSuccess = true;
                    } else {
                        JSONObject errmsg = jo.getJSONObject("errmsg");
                        errmsg.getString("msg");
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
            DialogUtil.getInstance().dismissProgressBar();
            if (result) {
                ToastUtil.showInCenter(MyAnswerQuestionDetailsActivity.this, "回答成功：获取聪明豆2个");
                // After a successful answer, page 1 is reloaded as a head refresh so the new
                // answer shows, and paging restarts at 2. The input is cleared only on success.
                page_number = 2;
                isBottomRefresh = false;
                isHeadRefresh = true;
                new LoadAsyncTask().execute(10, 1);
                mAnswerEt.setText("");
            } else {
                Toast.makeText(MyAnswerQuestionDetailsActivity.this, "提交失败，请重新提交", Toast.LENGTH_SHORT).show();
            }
            //隐藏虚拟键盘
            InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            // The keyboard is hidden after both success and failure.
            im.hideSoftInputFromWindow(mAnswerEt.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    private class CommitStorageAsyncTask extends AsyncTask<Integer, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Integer... params) {
            TreeMap<String, String> map = getStorageMap();
            String result = HttpUtils.post(MamaConfig.getStorageQuestionUrl(), map);
            boolean isSuccess = false;
            // This default message stays when the reply is null or fails to parse; a success or a
            // server error message replaces it.
            mMsgStorge = "收藏失败，请重新收藏";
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
            if (result) {
                // The button changes look only on success, while the toast shows mMsgStorge in
                // every case.
                mStorageBtn.setBackgroundResource(R.drawable.btn_been_storaged);
            }
            DialogUtil.getInstance().dismissProgressBar();
            Toast.makeText(MyAnswerQuestionDetailsActivity.this, mMsgStorge, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds the sorted parameter map for one page of answers, with t in milliseconds and hash
     * added only when logged in. The token is computed from every other entry and added last, so
     * it is not part of its own input.
     */
    private TreeMap<String, String> getMap(int psize, int page) {

        TreeMap<String, String> map = new TreeMap<String, String>();
        map.put("flat", "1");
        map.put("t", new Date().getTime() + "");
        map.put("qid", qid + "");
        map.put("psize", psize + "");
        map.put("page", page + "");
        if (PfConfig.getInstance(this).getIsLogin()) {
            map.put("hash", PfConfig.getInstance(this).getLoginToken());
        }
        String token = TokenUtil.getToken(map);
        map.put("token", token);

        return map;
    }

    /**
     * Uses the hash read at the last click and the uid from init, then signs the map the same way
     * as getMap.
     */
    private TreeMap<String, String> getStorageMap() {
        TreeMap<String, String> map = new TreeMap<String, String>();
        map.put("flat", "1");
        map.put("t", new Date().getTime() + "");
        map.put("uid", uid);
        map.put("hash", hash);
        map.put("qid", qid + "");
        String token = TokenUtil.getToken(map);
        map.put("token", token);
        return map;
    }

    private TreeMap<String, String> getCommitAnswerMap() {
        TreeMap<String, String> map = new TreeMap<String, String>();
        map.put("flat", "1");
        map.put("sub", "sub");
        // Here t is divided by 1000, so it is sent in seconds, whereas the other two maps send
        // milliseconds.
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

    /**
     * Starts the first load, page 1 with 10 answers, and registers the pull handlers that drive
     * later loads.
     */
    private void manageData() {

        new LoadAsyncTask().execute(10, 1);

        mAnswerListView.setOnRefreshListener(new PullToRefreshListViewNew.RefreshListener() {
            @Override
            public Object headRefreshing() {
                // The reload replaces the adapter and then sends code 3 to end the pull-down.
                page_number = 2;
                isBottomRefresh = false;
                isHeadRefresh = true;
                new LoadAsyncTask().execute(10, 1);
                return null;
            }

            @Override
            public void headRefreshed(Object object) {

            }

            @Override
            public Object bottomRefreshing() {
                boolean reachBottom = false;

                // The flags are set before the page check, so the load started here takes the
                // append path when it completes.
                isBottomRefresh = true;
                isHeadRefresh = false;
                // Example with max_page 3: page_number 2 loads page 2 and becomes 3; the next pull
                // loads page 3 and becomes 4; the pull after that finds 4 > 3, sends code 7, and
                // returns true.
                if (page_number <= max_page) {
                    new LoadAsyncTask().execute(10, page_number);
                    // The counter advances as soon as the load starts, not when it succeeds, so a
                    // failed page is skipped by the next pull rather than retried.
                    page_number++;
                } else {
                    Looper.prepare();
                    Message msg = mAnswerListView.mHandler.obtainMessage();
                    msg.what = 7;
                    mAnswerListView.mHandler.sendMessage(msg);
                    reachBottom = true;
                }
                return reachBottom;
            }

            @Override
            public void bottomRefreshed(Object object) {
                // The object is bottomRefreshing's return value; true means the last page was
                // passed, so the full list is rebound through setBottomAdapter and the footer is
                // hidden.
                if ((Boolean) object) {
                    ToastUtil.show(MyAnswerQuestionDetailsActivity.this, "无更多数据");
                    mAnswerListView.setBottomAdapter(new MyAnswerAdapter(MyAnswerQuestionDetailsActivity.this, mAnswerList, mQuestion, qid,uid));
                    mAnswerListView.setFooterInvisible();
                }
            }
        });
    }

    //语音模块
    private RecognizerDialog iatDialog;
    private ImageButton mVoice;

    @Override
    public void onEnd(SpeechError arg0) {

    }
    @Override
    public void onResults(ArrayList<RecognizerResult> results, boolean arg1) {
        // The dialog is closed, the text of every result fragment is joined in order, and the
        // joined text is appended to what is already typed, with the cursor moved to the end.
        if (iatDialog.isShowing()) {
            iatDialog.dismiss();
        }
        StringBuilder builder = new StringBuilder();
        for (RecognizerResult text : results) {
            builder.append(text.text);
        }
        mAnswerEt.append(builder);
        mAnswerEt.setSelection(mAnswerEt.length());
    }
}

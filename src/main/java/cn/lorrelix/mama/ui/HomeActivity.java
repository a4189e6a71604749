/*
 * Shows the signed-in user's profile header and four paged question lists (my questions, questions
 * to me, my answers, favourites) behind four tab headers, all sharing one loading/empty view. Each
 * list has its own AsyncTask. The task posts a signed form, parses the JSON reply on the worker
 * thread into a copy of the cached list, and swaps that copy in on the UI thread, where the
 * adapter, footer and refresh messages are set. Start-up runs the user-info task first, and its
 * first success loads list 1; an errno of -2 instead starts a re-login. New-answer and new-ask-me
 * markers come from stored counters and a broadcast, and clearing them posts a reset request to
 * the server.
 */
package cn.lorrelix.mama.ui;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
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
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.lorrelix.mama.ui.R;
import cn.lorrelix.mama.adapter.MyAnswerQuestionAdapter;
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
import cn.lorrelix.mama.util.IntentUtil;
import cn.lorrelix.mama.util.NotificationUtil;
import cn.lorrelix.mama.util.TimeUtil;
import cn.lorrelix.mama.util.ToastUtil;
import cn.lorrelix.mama.util.TokenUtil;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Date;
import java.util.TreeMap;

import net.tsz.afinal.FinalBitmap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 首页的HomeActivity,主要完成的功能有：
 * 1.进行个人信息的显示,四种问题问题的列表显示
 * */
public class HomeActivity extends BaseActivity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {
    public final String TAG = HomeActivity.class.getSimpleName();
    /**
     * 四种List的地址url
     * */
    private String url_myask = MamaConfig.getMyAskUrl();
    /**
     * Endpoint URLs are read from MamaConfig once, when the activity instance is constructed.
     * Every request, pull and retry below then reuses them.
     */
    private String url_askme = MamaConfig.getAskMeUrl();
    private String url_answer = MamaConfig.getMyAnswerUrl();
    private String url_collection = MamaConfig.getMyCollectionUrl();
    private String url_userinfo = MamaConfig.getUserInfoUrl();
    /**
     * Last error text, written by the background tasks and read in each loader's onPostExecute.
     * The exact value "connecting failed" is what turns the empty view into a tap-to-retry target.
     * Only the retry branch of onClick resets it to empty, so a value left by an earlier load is
     * what the next empty result is compared against.
     */
    private String msg = "";
    /**
     * errno from the last failed user-info reply. LoadDataUserInfo.onPostExecute checks it for -2
     * to choose a re-login over a plain retry. It keeps its previous value when a later reply is
     * empty or cannot be parsed.
     */
    private int errno = 0;
    /**
     * 空view帧布局，正在加载中的框架。
     * 用于每个list，给它们都设置释放可点击
     * */
    private LinearLayout mEmptyLinearLayout;
    private ProgressBar mPB;
    private TextView mText;
    private FrameLayout mEmptyView;
    /**
     * 1表示第一个list选项属性,2表示第二个list选项属性;3,4同。
     * */
    private int which_list = 1;
    /**
     * 接口一次性加载的条数
     * */
    private int PSIZE = 10;
    /**
     * 接口是否在向下加载数据
     * */
    private boolean isBottomRefresh = false;
    /**
     * 接口是否加载更新数据
     * */
    private boolean isHeadRefresh = false;
    /**
     * Replaced with a fresh User at the start of every user-info load and filled only when the
     * reply has status 1. For that reason the profile click checks for a non-empty username before
     * reading it.
     */
    private User mUser = null;
    /**
     * 用户信息中的提问、问我、回答、收藏数
     * */
    int questions = 0, toquestions = 0, answers = 0, favorites = 0;
    private int new_questions = 0, new_toquestions = 0, new_answers = 0, new_favorites = 0;
    /**
     * Current page per list, starting at 1. A head pull resets it to 1, and a bottom pull
     * increments it before comparing it with the matching maxpage.
     */
    private int page1 = 1, page2 = 1, page3 = 1, page4 = 1;
    /**
     * Cached rows per list. Loaders never edit these on the worker thread: they copy the list, add
     * to the copy, and assign the copy to this field in onPostExecute. A tab click with cached
     * rows and no new marker rebinds them without a request.
     */
    private ArrayList<MyQuestionPojo> ask_list = new ArrayList<MyQuestionPojo>();
    private ArrayList<QuestionsList> list_askMe = new ArrayList<QuestionsList>();
    private ArrayList<QuestionsList> question_answer = new ArrayList<QuestionsList>();
    private ArrayList<QuestionsList> list_collection = new ArrayList<QuestionsList>();
    /**
     * Last page count reported by the server for each list. They start at -1, so a bottom pull
     * before any successful load already counts as past the end (page 2 > -1) and sends no
     * request.
     */
    private int maxpage1 = -1, maxpage2 = -1, maxpage3 = -1, maxpage4 = -1;
    /**
     * Lets the first successful user-info load also start loading list 1. A successful re-login
     * sets it back to true so list 1 reloads once the new hash is in place.
     */
    private boolean isFirstInHome = true;
    /**
     * Public static totals. The answers loader overwrites mNum3 from the reply's "nums" field, and
     * the favourites loader overwrites mNum4 from "totalRows".
     */
    public static String mNum1 = "0", mNum2 = "0", mNum3 = "0", mNum4 = "0";
    private PullToRefreshListViewNew my_pag_listView1, my_pag_listView2,
            my_pag_listView3, my_pag_listView4;
    private TextView num1, num2, num3, num4, text1, text2, text3, text4;
    private RelativeLayout btn1, btn2, btn3, btn4, mUserInfoRt;
    private TextView newLabelOne, newLabelTwo, newLabelThree, newLabelFour;
    /**
     * Tab header backgrounds: drawable_on marks the selected header and drawable the other three.
     * Every tab click sets all four.
     */
    private Drawable drawable, drawable_on;
    private Button mLeftBtn, mMoreBtn;
    private TextView mTitle;
    private ImageView user_icon;
    private TextView user_name, user_bean, user_age, user_location;
    /**
     * Read from PfConfig in init. hash is overwritten by either login task on success, and later
     * requests built from this field send the new value.
     */
    private String uid, hash;
    int time1 = 0;
    private int time2 = 0, time3 = 0;
    private boolean isBotttomCollection = false;
    private boolean isHeadCollection = false;
    /**
     * Counts user-info failures that are not errno -2. A retry starts while it is below 4, so at
     * most three retries follow the first attempt, and nothing resets it.
     */
    private int time4 = 0, userInfoFailures = 0;
    /**
     * One counter shared by every LoadResetData retry, whatever its type. All resets together
     * therefore get at most three retries for the life of the activity.
     */
    private int timeNew = 0;
    /**
     * Retry counters for the two login tasks. Each allows two extra attempts after a failure and
     * is never reset, even after a later success.
     */
    private int time_login = 0;
    private int time_third_login = 0;
    private RadioGroup buttomBar;
    private RadioButton mBtnMine;
    public static AlarmManager alarmManager;
    public static PendingIntent pendingIntent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_layout);
        MobclickAgent.onEvent(HomeActivity.this, "home");
        // Notification 0 is cleared here and again in onStart, so it is dismissed both on creation
        // and whenever the screen becomes visible again.
        NotificationUtil.clearNotification(this, 0);
        // init must run first, because managerData and setOnItemClick use the views and the uid
        // and hash that init reads.
        init();
        // managerData shows the loading view, starts the user-info load that later triggers the
        // first list load, and installs the four pull-to-refresh listeners.
        managerData();
        setOnItemClick();
    }

    @Override
    protected void onStart() {
        NotificationUtil.clearNotification(this, 0);
        super.onStart();
    }

    /**
     * 初始化控件的方法体
     */
    public void init() {
        mEmptyView = (FrameLayout) findViewById(R.id.lv_empty_parent_view);
        mEmptyLinearLayout = (LinearLayout) findViewById(R.id.lv_empty_view);
        mPB = (ProgressBar) findViewById(R.id.empty_view_pb);
        mText = (TextView) findViewById(R.id.empty_view_tv);
        // The empty view's click listener is installed now but stays off. Only a loader that ends
        // empty with the connection-failure message makes it clickable, and the retry click turns
        // it off again.
        mEmptyLinearLayout.setOnClickListener(HomeActivity.this);
        mEmptyLinearLayout.setClickable(false);
        buttomBar = (RadioGroup) findViewById(R.id.bottom_radio_group);
        buttomBar.setOnCheckedChangeListener(this);
        mBtnMine = (RadioButton) findViewById(R.id.btnMine);
        // The Mine button starts with its "new" background when TimeUtil reports a pending new
        // message. The tab clicks, item click and broadcast later switch it between the two
        // backgrounds.
        if (TimeUtil.isNewMessageExist(this)) {
            mBtnMine.setBackgroundResource(R.drawable.btn_my_new_on);
        } else {
            mBtnMine.setBackgroundResource(R.drawable.btn_my_on);
        }
        mUserInfoRt = (RelativeLayout) findViewById(R.id.user_info);
        mMoreBtn = (Button) findViewById(R.id.right_button);
        mMoreBtn.setVisibility(View.VISIBLE);
        mMoreBtn.setText(R.string.more_label);
        mLeftBtn = (Button) findViewById(R.id.left_button);
        mLeftBtn.setVisibility(View.GONE);
        mTitle = (TextView) findViewById(R.id.title);
        mTitle.setText(R.string.my_page_title_label);
        btn1 = (RelativeLayout) findViewById(R.id.my_page_neck_layout_one);
        btn2 = (RelativeLayout) findViewById(R.id.my_page_neck_layout_two);
        btn3 = (RelativeLayout) findViewById(R.id.my_page_neck_layout_three);
        btn4 = (RelativeLayout) findViewById(R.id.my_page_neck_layout_four);
        my_pag_listView1 = (PullToRefreshListViewNew) findViewById(R.id.my_pag_listView1);
        my_pag_listView2 = (PullToRefreshListViewNew) findViewById(R.id.my_pag_listView2);
        my_pag_listView3 = (PullToRefreshListViewNew) findViewById(R.id.my_pag_listView3);
        my_pag_listView4 = (PullToRefreshListViewNew) findViewById(R.id.my_pag_listView4);
        num1 = (TextView) findViewById(R.id.num1);
        num2 = (TextView) findViewById(R.id.num2);
        num3 = (TextView) findViewById(R.id.num3);
        num4 = (TextView) findViewById(R.id.num4);
        text1 = (TextView) findViewById(R.id.text1);
        text2 = (TextView) findViewById(R.id.text2);
        text3 = (TextView) findViewById(R.id.text3);
        text4 = (TextView) findViewById(R.id.text4);
        newLabelOne = (TextView) findViewById(R.id.new_label_one);
        newLabelTwo = (TextView) findViewById(R.id.new_label_two);
        newLabelThree = (TextView) findViewById(R.id.new_label_three);
        newLabelFour = (TextView) findViewById(R.id.new_label_four);
        user_icon = (ImageView) findViewById(R.id.user_icon);
        user_name = (TextView) findViewById(R.id.user_name);
        user_bean = (TextView) findViewById(R.id.user_bean);
        user_age = (TextView) findViewById(R.id.user_age);
        user_location = (TextView) findViewById(R.id.user_location);
        drawable = getResources().getDrawable(R.drawable.user_btn);
        drawable_on = getResources().getDrawable(R.drawable.user_btn_on);
        mUserInfoRt.setOnClickListener(this);
        mMoreBtn.setOnClickListener(this);
        btn1.setOnClickListener(this);
        btn2.setOnClickListener(this);
        btn3.setOnClickListener(this);
        btn4.setOnClickListener(this);
        // Every list and user-info request below is built from these two fields. Changing the
        // stored login elsewhere does not affect this screen until it is created again, except for
        // hash, which a re-login here replaces.
        uid = PfConfig.getInstance(this).getLoginUid();
        hash = PfConfig.getInstance(this).getLoginToken();
        // The new-answer and new-ask-me markers are shown from counters kept in preferences.
        // Opening the matching tab, or an item of list 1, zeroes the counter and hides the marker.
        if (PfConfig.getInstance(this).getNewAnswersCount() > 0) {
            newLabelOne.setVisibility(View.VISIBLE);
        }
        if (PfConfig.getInstance(this).getNewAskmeCount() > 0) {
            newLabelTwo.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void onClick(View v) {
        // All clickable views share this handler and are told apart by view id. The four tab
        // branches follow one pattern: highlight the header, show one list, then either fetch or
        // rebind.
        int id = v.getId();
        switch (id) {
            case R.id.user_info:
                // The profile editor opens only after a user-info load succeeded. mUser is
                // replaced with an empty User at the start of each load, so a failed or running
                // load leaves the username empty and the click does nothing.
                if (mUser != null && !TextUtils.isEmpty(mUser.getUsername())) {
                    Bundle bundle = new Bundle();
                    bundle.putString("avatar", mUser.getAvatar());
                    bundle.putString("bday", mUser.getBday());
                    bundle.putString("city", mUser.getCity());
                    bundle.putString("ageid", mUser.getAgeid());
                    MobclickAgent.onEvent(this, "mu_Personal");// 友盟数据统计
                    IntentUtil
                            .redirect(this, ModifyMyInfoActivity.class, true, bundle);
                }
                break;
            case R.id.my_page_neck_layout_one:
                MobclickAgent.onEvent(HomeActivity.this, "mu_ask");
                btn1.setBackgroundDrawable(drawable_on);
                btn2.setBackgroundDrawable(drawable);
                btn3.setBackgroundDrawable(drawable);
                btn4.setBackgroundDrawable(drawable);
                my_pag_listView1.setVisibility(View.VISIBLE);
                my_pag_listView2.setVisibility(View.GONE);
                my_pag_listView3.setVisibility(View.GONE);
                my_pag_listView4.setVisibility(View.GONE);
                text1.setTextColor(getResources().getColor(R.color.text1));
                num1.setTextColor(getResources().getColor(R.color.text1));
                text2.setTextColor(getResources().getColor(R.color.text2));
                text3.setTextColor(getResources().getColor(R.color.text2));
                num2.setTextColor(getResources().getColor(R.color.text2));
                num3.setTextColor(getResources().getColor(R.color.text2));
                text4.setTextColor(getResources().getColor(R.color.text2));
                num4.setTextColor(getResources().getColor(R.color.text2));
                // No cached rows yet, so the loading view is shown and page1 is fetched. The list
                // stays hidden until onPostExecute decides between showing rows and the empty
                // text.
                if (ask_list.size() == 0) {
                    mEmptyView.setVisibility(View.VISIBLE);
                    mPB.setVisibility(View.VISIBLE);
                    mText.setText("正在加载中");
                    my_pag_listView1.setVisibility(View.GONE);
                    new LoadDataMyAsk().execute(url_myask, uid, PSIZE + "", page1 + "");
                } else {
                    // The marker is read here, before the block below hides it. A tab with new
                    // answers therefore refetches from page 1, resetting the shared
                    // isBottomRefresh so the reply replaces rows instead of being appended.
                    if (newLabelOne.getVisibility() == View.VISIBLE) {
                        mEmptyView.setVisibility(View.VISIBLE);
                        mPB.setVisibility(View.VISIBLE);
                        mText.setText("正在加载中");
                        my_pag_listView1.setVisibility(View.GONE);
                        isBottomRefresh = false;// 有新回答时从第一页重新加载
                        page1 = 1;
                        new LoadDataMyAsk().execute(url_myask, uid, PSIZE + "", page1 + "");
                    } else {
                        mEmptyView.setVisibility(View.GONE);
                        my_pag_listView1.setVisibility(View.VISIBLE);
                        // Short lists get neither refresh header nor footer. This first list uses
                        // AMOUNT_A_SCREEN + 2 as the limit, while the other three lists use
                        // AMOUNT_A_SCREEN alone.
                        if (ask_list.size() < SharedData.AMOUNT_A_SCREEN + 2) {
                            my_pag_listView1.setFooterInvisible();
                            my_pag_listView1.setHeaderInVisible();
                        }
                        my_pag_listView1.setAdapter(new MyQuestionAdapter(HomeActivity.this,
                                ask_list));
                    }
                }
                // Clearing new answers: the Mine button keeps its "new" look only while ask-me
                // items are still pending. Then the notification is cleared, the stored count
                // drops to 0, and type "2" is posted to the reset endpoint, which retries on
                // failure.
                if (PfConfig.getInstance(this).getNewAnswersCount() > 0) {
                    // 清除新回答标记
                    newLabelOne.setVisibility(View.INVISIBLE);
                    if (PfConfig.getInstance(this).getNewAskmeCount() > 0) {
                        mBtnMine.setBackgroundResource(R.drawable.btn_my_new_on);
                    } else {
                        mBtnMine.setBackgroundResource(R.drawable.btn_my_on);
                    }
                    NotificationUtil.clearNotification(this, 0);
                    PfConfig.getInstance(this).setNewAnswersCount(0);
                    new LoadResetData().execute(hash, uid, "2");
                }
                break;
            case R.id.my_page_neck_layout_two:
                MobclickAgent.onEvent(HomeActivity.this, "mu_askMe");
                btn1.setBackgroundDrawable(drawable);
                btn2.setBackgroundDrawable(drawable_on);
                btn3.setBackgroundDrawable(drawable);
                btn4.setBackgroundDrawable(drawable);
                my_pag_listView1.setVisibility(View.GONE);
                my_pag_listView2.setVisibility(View.VISIBLE);
                my_pag_listView3.setVisibility(View.GONE);
                my_pag_listView4.setVisibility(View.GONE);
                text1.setTextColor(getResources().getColor(R.color.text2));
                num1.setTextColor(getResources().getColor(R.color.text2));
                text2.setTextColor(getResources().getColor(R.color.text1));
                text3.setTextColor(getResources().getColor(R.color.text2));
                num2.setTextColor(getResources().getColor(R.color.text1));
                num3.setTextColor(getResources().getColor(R.color.text2));
                text4.setTextColor(getResources().getColor(R.color.text2));
                num4.setTextColor(getResources().getColor(R.color.text2));
                // Same flow as the first tab, for the list of questions asked of the user. It uses
                // page2 and RelatedQuestionAdapter, and rebinding cached rows uses the plain
                // AMOUNT_A_SCREEN limit.
                if (list_askMe.size() == 0) {
                    mEmptyView.setVisibility(View.VISIBLE);
                    mPB.setVisibility(View.VISIBLE);
                    mText.setText("正在加载中");
                    my_pag_listView2.setVisibility(View.GONE);
                    new LoadDataAskMe().execute(url_askme, uid, PSIZE + "", page2 + "");
                } else {
                    if (newLabelTwo.getVisibility() == View.VISIBLE) {
                        mEmptyView.setVisibility(View.VISIBLE);
                        mPB.setVisibility(View.VISIBLE);
                        mText.setText("正在加载中");
                        my_pag_listView2.setVisibility(View.GONE);
                        isBottomRefresh = false;// 有新问我时从第一页重新加载
                        page2 = 1;
                        new LoadDataAskMe().execute(url_askme, uid, PSIZE + "", page2 + "");
                    } else {
                        mEmptyView.setVisibility(View.GONE);
                        my_pag_listView2.setVisibility(View.VISIBLE);
                        if (list_askMe.size() < SharedData.AMOUNT_A_SCREEN) {
                            my_pag_listView2.setFooterInvisible();
                            my_pag_listView2.setHeaderInVisible();
                        }
                        my_pag_listView2.setAdapter(new RelatedQuestionAdapter(
                                HomeActivity.this, list_askMe));
                    }
                }
                // Clears the ask-me marker. The Mine button stays marked only while new answers
                // remain; then type "1" is posted for reset, and the stored count and notification
                // 0 are cleared.
                if (PfConfig.getInstance(this).getNewAskmeCount() > 0) {
                    newLabelTwo.setVisibility(View.INVISIBLE);
                    if (PfConfig.getInstance(this).getNewAnswersCount() > 0) {
                        mBtnMine.setBackgroundResource(R.drawable.btn_my_new_on);
                    } else {
                        mBtnMine.setBackgroundResource(R.drawable.btn_my_on);
                    }
                    new LoadResetData().execute(hash, uid, "1");
                    PfConfig.getInstance(this).setNewAskmeCount(0);
                    NotificationUtil.clearNotification(this, 0);
                }
                break;
            case R.id.my_page_neck_layout_three:
                MobclickAgent.onEvent(HomeActivity.this, "mu_answer");
                btn1.setBackgroundDrawable(drawable);
                btn2.setBackgroundDrawable(drawable);
                btn3.setBackgroundDrawable(drawable_on);
                btn4.setBackgroundDrawable(drawable);
                my_pag_listView1.setVisibility(View.GONE);
                my_pag_listView2.setVisibility(View.GONE);
                my_pag_listView3.setVisibility(View.VISIBLE);
                my_pag_listView4.setVisibility(View.GONE);
                text1.setTextColor(getResources().getColor(R.color.text2));
                num1.setTextColor(getResources().getColor(R.color.text2));
                text2.setTextColor(getResources().getColor(R.color.text2));
                text3.setTextColor(getResources().getColor(R.color.text1));
                num2.setTextColor(getResources().getColor(R.color.text2));
                num3.setTextColor(getResources().getColor(R.color.text1));
                text4.setTextColor(getResources().getColor(R.color.text2));
                num4.setTextColor(getResources().getColor(R.color.text2));
                if (question_answer.size() == 0) {
                    mEmptyView.setVisibility(View.VISIBLE);
                    mPB.setVisibility(View.VISIBLE);
                    mText.setText("正在加载中");
                    my_pag_listView3.setVisibility(View.GONE);
                    // The answers list always asks for 5 rows per page rather than PSIZE. The pull
                    // listeners and the retry branch use the same literal 5.
                    new LoadDataAnswer().execute(url_answer, uid,
                            (5) + "", page3 + "");
                } else {
                    // Unlike the first two tabs, a visible marker here reloads page3 as it stands,
                    // without resetting page3 or isBottomRefresh. The reply is therefore merged
                    // according to whatever those hold.
                    if (newLabelThree.getVisibility() == View.VISIBLE) {
                        mEmptyView.setVisibility(View.VISIBLE);
                        mPB.setVisibility(View.VISIBLE);
                        mText.setText("正在加载中");
                        my_pag_listView3.setVisibility(View.GONE);
                        new LoadDataAnswer().execute(url_answer, uid,
                                (5) + "", page3 + "");
                    } else {
                        mEmptyView.setVisibility(View.GONE);
                        my_pag_listView3.setVisibility(View.VISIBLE);
                        if (question_answer.size() < SharedData.AMOUNT_A_SCREEN) {
                            my_pag_listView3.setFooterInvisible();
                            my_pag_listView3.setHeaderInVisible();
                        }
                        my_pag_listView3
                                .setAdapter(new MyAnswerQuestionAdapter(HomeActivity.this,
                                        question_answer));
                    }
                }
                // This marker is hidden on every visit to the tab. No reset request is sent and no
                // stored counter is changed for this list.
                newLabelThree.setVisibility(View.INVISIBLE);
                break;
            case R.id.my_page_neck_layout_four:
                MobclickAgent.onEvent(HomeActivity.this, "mu_favoies");
                btn1.setBackgroundDrawable(drawable);
                btn2.setBackgroundDrawable(drawable);
                btn3.setBackgroundDrawable(drawable);
                btn4.setBackgroundDrawable(drawable_on);
                my_pag_listView1.setVisibility(View.GONE);
                my_pag_listView2.setVisibility(View.GONE);
                my_pag_listView3.setVisibility(View.GONE);
                my_pag_listView4.setVisibility(View.VISIBLE);
                text1.setTextColor(getResources().getColor(R.color.text2));
                num1.setTextColor(getResources().getColor(R.color.text2));
                text2.setTextColor(getResources().getColor(R.color.text2));
                text3.setTextColor(getResources().getColor(R.color.text2));
                num2.setTextColor(getResources().getColor(R.color.text2));
                num3.setTextColor(getResources().getColor(R.color.text2));
                text4.setTextColor(getResources().getColor(R.color.text1));
                num4.setTextColor(getResources().getColor(R.color.text1));
                // Favourites tab: same fetch-or-rebind choice as the answers tab, using page4 and
                // PSIZE. The merge mode comes from the favourites' own flag pair rather than
                // isBottomRefresh.
                if (list_collection.size() == 0) {
                    mEmptyView.setVisibility(View.VISIBLE);
                    mPB.setVisibility(View.VISIBLE);
                    mText.setText("正在加载中");
                    my_pag_listView4.setVisibility(View.GONE);
                    new LoadDataCollection().execute(url_collection, uid,
                            (PSIZE) + "", page4 + "");
                } else {
                    if (newLabelFour.getVisibility() == View.VISIBLE) {
                        mEmptyView.setVisibility(View.VISIBLE);
                        mPB.setVisibility(View.VISIBLE);
                        mText.setText("正在加载中");
                        my_pag_listView4.setVisibility(View.GONE);
                        new LoadDataCollection().execute(url_collection, uid,
                                (PSIZE) + "", page4 + "");
                    } else {
                        mEmptyView.setVisibility(View.GONE);
                        my_pag_listView4.setVisibility(View.VISIBLE);
                        if (list_collection.size() < SharedData.AMOUNT_A_SCREEN) {
                            my_pag_listView4.setFooterInvisible();
                            my_pag_listView4.setHeaderInVisible();
                        }
                        RelatedQuestionAdapter adapter = new RelatedQuestionAdapter(
                                this, list_collection);
                        my_pag_listView4.setAdapter(adapter);
                        adapter.notifyDataSetChanged();
                    }
                }
                // Like the answers marker, this one is hidden on every visit, with no reset
                // request and no stored counter.
                newLabelFour.setVisibility(View.INVISIBLE);
                break;
            case R.id.right_button:
                IntentUtil.redirect(this, MoreActivity.class, false, null);
                break;
            case R.id.lv_empty_view:
                // Retry after a connection failure. It resets msg so the next empty result is
                // judged afresh, disables the view until another failure, and always requests page
                // "1".
                mPB.setVisibility(View.VISIBLE);
                mText.setText("正在加载...");
                mEmptyLinearLayout.setClickable(false);
                msg = "";
                // which_list is set by each loader's onPostExecute, not by the tab clicks, so the
                // list retried is the one whose load finished last.
                switch (which_list) {
                    case 1:
                        new LoadDataMyAsk().execute(url_myask, uid,
                                (PSIZE) + "", "1");
                        break;
                    case 2:
                        new LoadDataAskMe()
                                .execute(url_askme, uid, (PSIZE) + "", "1");
                        break;
                    case 3:
                        new LoadDataAnswer().execute(url_answer, uid, 5 + "", "1");
                        break;
                    case 4:
                        new LoadDataCollection().execute(url_collection, uid,
                                (PSIZE) + "", "1");
                        break;
                }
                break;
        }
    }

    /**
     * Signed form for the my-questions list: a Unix time in seconds, flat=1, userid, psize and
     * page. The TreeMap keeps its keys in sorted order. The token is computed before being put, so
     * it never covers itself. The result is whatever HttpUtils.post returns, which the loaders
     * test against null and "connecting failed".
     */
    public String getResult1(String url, String userid, String psize,
                             String page) {
        TreeMap<String, String> map = new TreeMap<String, String>();
        // Dividing milliseconds by 1000 truncates to whole seconds; for example, 1,234,567 ms
        // becomes 1234.
        long t = System.currentTimeMillis() / 1000L;
        map.put("t", t + "");
        map.put("flat", 1 + "");
        map.put("userid", userid);
        map.put("psize", psize);
        map.put("page", page);
        map.put("token", TokenUtil.getToken(map));
        return HttpUtils.post(url, map);
    }

    /**
     * Same signed form for the ask-me list, except that the user id is sent under the key touid.
     */
    public String getResult2(String url, String touid, String psize,
                             String page) {
        TreeMap<String, String> map = new TreeMap<String, String>();
        long t = System.currentTimeMillis() / 1000L;
        map.put("t", t + "");
        map.put("flat", 1 + "");
        map.put("touid", touid);
        map.put("psize", (psize) + "");
        map.put("page", (page) + "");
        String token = TokenUtil.getToken(map);
        map.put("token", token);
        return HttpUtils.post(url, map);
    }

    /**
     * Answers-list form: the same keys as getResult1 plus the login hash field, read at call time,
     * so a hash refreshed by a re-login is sent from then on.
     */
    public String getResult3(String url, String userid, String psize,
                             String page) {
        TreeMap<String, String> map = new TreeMap<String, String>();
        long t = System.currentTimeMillis() / 1000L;
        map.put("t", t + "");
        map.put("flat", 1 + "");
        map.put("userid", userid);
        map.put("psize", (psize) + "");
        map.put("page", (page) + "");
        map.put("hash", hash);
        String token = TokenUtil.getToken(map);
        map.put("token", token);
        return HttpUtils.post(url, map);
    }

    /**
     * Favourites form: the user id goes under authorid, and the current hash is added before
     * signing.
     */
    public String getResult4(String url, String authorid, String psize,
                             String page) {
        TreeMap<String, String> map = new TreeMap<String, String>();
        long t = System.currentTimeMillis() / 1000L;
        map.put("t", t + "");
        map.put("flat", 1 + "");
        map.put("authorid", authorid);
        map.put("psize", (psize) + "");
        map.put("page", (page) + "");
        map.put("hash", hash);
        String token = TokenUtil.getToken(map);
        map.put("token", token);
        return HttpUtils.post(url, map);
    }

    /**
     * Signed user-info request carrying hash and uid. LoadDataUserInfo parses the returned string
     * and treats an empty or unparsable reply as status "0".
     */
    public String getUserInfo(String url, String hash, String uid) {
        TreeMap<String, String> map = new TreeMap<String, String>();
        Long t = System.currentTimeMillis() / 1000L;
        map.put("t", t + "");
        map.put("flat", 1 + "");
        map.put("hash", hash);
        map.put("uid", uid);
        map.put("token", TokenUtil.getToken(map));
        return HttpUtils.post(url_userinfo, map);
    }

    private void managerData() {
        // The loading view covers the first list until LoadDataMyAsk finishes. That task is not
        // started here: LoadDataUserInfo starts it after a successful reply while isFirstInHome is
        // true.
        mEmptyView.setVisibility(View.VISIBLE);
        mPB.setVisibility(View.VISIBLE);
        mText.setText("正在加载中");
        my_pag_listView1.setVisibility(View.GONE);
        new LoadDataUserInfo().execute(url_userinfo, hash, uid);
        // Each list gets a listener. A head pull resets its page to 1 and reloads. A bottom pull
        // increments the page and loads it unless it has passed maxpage.
        my_pag_listView1.setOnRefreshListener(new PullToRefreshListViewNew.RefreshListener() {

            @Override
            public Object headRefreshing() {
                // The flags are set before the task starts because doInBackground reads them to
                // choose between replacing and appending rows. They are shared with lists 2 and 3,
                // so a pull here also changes how their next load merges.
                isBottomRefresh = false;
                isHeadRefresh = true;
                page1 = 1;
                new LoadDataMyAsk().execute(url_myask, uid, (PSIZE) + "", page1 + "");
                return null;
            }

            @Override
            public void headRefreshed(Object o) {

            }

            @Override
            public Object bottomRefreshing() {
                isBottomRefresh = true;
                isHeadRefresh = false;
                page1++;
                // Past the last page. With maxpage1 = 3, a pull at page 3 makes page1 4, so no
                // request is sent, message 7 goes to the list's handler and true is returned.
                // page1 stays incremented, so every later pull ends here until a head pull or a
                // tab reload resets it.
                if (page1 > maxpage1) {
                    Looper.prepare();
                    Message msg = my_pag_listView1.mHandler.obtainMessage();
                    msg.what = 7;
                    my_pag_listView1.mHandler.sendMessage(msg);
                    return true;
                }
                new LoadDataMyAsk().execute(url_myask, uid, (PSIZE) + "", page1 + "");
                return false;
            }

            @Override
            public void bottomRefreshed(Object isOverPage) {
                // A true argument marks the page-limit case: the user is told there is no more
                // data and the footer is hidden.
                if ((Boolean) isOverPage) {
                    ToastUtil.show(HomeActivity.this, "无更多数据");
                    my_pag_listView1.setFooterInvisible();
                }
            }
        });
        // Listener for the ask-me list. It repeats the first listener's logic with page2 and
        // maxpage2 and shares the same isBottomRefresh and isHeadRefresh flags.
        my_pag_listView2
                .setOnRefreshListener(new PullToRefreshListViewNew.RefreshListener() {

                    @Override
                    public Object headRefreshing() {
                        isBottomRefresh = false;
                        isHeadRefresh = true;
                        page2 = 1;
                        new LoadDataAskMe().execute(url_askme, uid, (PSIZE) + "",
                                page2 + "");
                        return null;
                    }

                    @Override
                    public void headRefreshed(Object o) {

                    }

                    @Override
                    public Object bottomRefreshing() {
                        isBottomRefresh = true;
                        isHeadRefresh = false;
                        page2++;
                        if (page2 > maxpage2) {
                            Looper.prepare();
                            Message msg = my_pag_listView2.mHandler.obtainMessage();
                            msg.what = 7;
                            my_pag_listView2.mHandler.sendMessage(msg);
                            return true;
                        }
                        new LoadDataAskMe().execute(url_askme, uid, (PSIZE) + "", page2 + "");
                        return false;
                    }

                    @Override
                    public void bottomRefreshed(Object isOverPage) {
                        if ((Boolean) isOverPage) {
                            ToastUtil.show(HomeActivity.this, "无更多数据");
                            my_pag_listView2.setFooterInvisible();
                        }
                    }
                });
        // Listener for the answers list. It uses page3 and maxpage3, always requests 5 rows, and
        // also shares the common flags.
        my_pag_listView3
                .setOnRefreshListener(new PullToRefreshListViewNew.RefreshListener() {

                    @Override
                    public Object headRefreshing() {
                        isBottomRefresh = false;
                        isHeadRefresh = true;
                        page3 = 1;
                        new LoadDataAnswer().execute(url_answer, uid, 5 + "",
                                page3 + "");
                        return null;
                    }

                    @Override
                    public void headRefreshed(Object o) {

                    }

                    @Override
                    public Object bottomRefreshing() {
                        isBottomRefresh = true;
                        isHeadRefresh = false;
                        page3++;
                        if (page3 > maxpage3) {
                            Looper.prepare();
                            Message msg = my_pag_listView3.mHandler.obtainMessage();
                            msg.what = 7;
                            my_pag_listView3.mHandler.sendMessage(msg);
                            return true;
                        }
                        new LoadDataAnswer().execute(url_answer, uid, 5 + "", page3 + "");
                        return false;
                    }

                    @Override
                    public void bottomRefreshed(Object isOverPage) {
                        if ((Boolean) isOverPage) {
                            ToastUtil.show(HomeActivity.this, "无更多数据");
                            my_pag_listView3.setFooterInvisible();
                        }
                    }
                });
        my_pag_listView4
                .setOnRefreshListener(new PullToRefreshListViewNew.RefreshListener() {

                    @Override
                    public Object headRefreshing() {
                        // The favourites list uses its own flag pair, so its pulls do not change
                        // how lists 1 to 3 merge their next load, and theirs do not affect it.
                        isBotttomCollection = false;
                        isHeadCollection = true;
                        page4 = 1;
                        new LoadDataCollection().execute(url_collection, uid,
                                (PSIZE) + "", page4 + "");
                        return null;
                    }

                    @Override
                    public void headRefreshed(Object o) {

                    }

                    @Override
                    public Object bottomRefreshing() {
                        isBotttomCollection = true;
                        isHeadCollection = false;
                        page4++;
                        if (page4 > maxpage4) {
                            Looper.prepare();
                            Message msg = my_pag_listView4.mHandler.obtainMessage();
                            msg.what = 7;
                            my_pag_listView4.mHandler.sendMessage(msg);
                            return true;
                        }
                        new LoadDataCollection().execute(url_collection, uid,
                                (PSIZE) + "", page4 + "");
                        return false;
                    }

                    @Override
                    public void bottomRefreshed(Object isOverPage) {
                        if ((Boolean) isOverPage) {
                            ToastUtil.show(HomeActivity.this, "无更多数据");
                            my_pag_listView4.setFooterInvisible();
                        }
                    }
                });
    }

    /**
     * Loads one page of the user's own questions through getResult1. params are url, uid, page
     * size and page number, in that order. Parsing runs on the worker thread into rows, and
     * onPostExecute swaps rows in and updates the views.
     */
    private class LoadDataMyAsk extends AsyncTask<String, Void, String> {
        private ArrayList<MyQuestionPojo> rows;// 后台填的新列表，在UI线程里换上
        @Override
        protected String doInBackground(String... params) {
            // The copy is taken when the task runs. A non-bottom load with a non-empty page clears
            // it, and a bottom load appends to it. For example, 10 cached rows plus a 10-row page
            // 2 gives 20 rows.
            rows = new ArrayList<MyQuestionPojo>(ask_list);
            String result = getResult1(params[0], params[1], params[2], params[3]);
            // HttpUtils.post's failure string is stored in msg. A null reply also sets it in the
            // else branch below, so both cases allow a retry tap.
            if (result != null && result.equals("connecting failed")) {
                msg = "connecting failed";
            }
            if (result != null) {
                try {
                    JSONObject json = new JSONObject(result);
                    if (json.getInt("status") == 1) {
                        json = json.getJSONObject("data");
                        // maxpage1 is written here on the worker thread and read later by the
                        // bottom-pull callback on the UI thread.
                        maxpage1 = json.getInt("maxpage");
                        JSONArray list = json.getJSONArray("List");
                        int num = list.length();
                        // An empty page leaves rows untouched, so a head refresh that returns
                        // nothing keeps the old rows on screen.
                        if (num > 0) {
                            if (!isBottomRefresh) {
                                rows.clear();
                            }
                            for (int i = 0; i < num; i++) {
                                json = list.getJSONObject(i);
                                MyQuestionPojo question = new MyQuestionPojo();
                                question.setId(json.getInt("id"));
                                question.setTitle(json.getString("title"));
                                question.setAuthor(json.getString("author"));
                                question.setAuthorid(json.getString("authorid"));
                                question.setCreattime(json.getString("creattime"));
                                question.setAnswers(json.getInt("answers"));
                                question.setAvatar(json.getString("avatar"));
                                question.setCity(json.getString("city"));
                                question.setAge(TimeUtil.getAgeByAgeId(json.getInt("ageid")));
                                //解析回复，如无回复，则回复内容为空
                                String answer = json.getString("answer").toString().replace("[", "").replace("]", "");
                                // The answer text above is converted to a string and has its
                                // brackets stripped. A one-element array [{...}] becomes {...} and
                                // is parsed as an object whose author, time and content fill the
                                // reply fields. An empty array [] becomes an empty string, which
                                // leaves the reply fields unset.
                                if (!answer.equals("") && answer != null) {
                                    JSONObject mAnswer = new JSONObject(answer);
                                    question.setrAAuthor(mAnswer.getString("author"));//回复作者
                                    question.setrATime(mAnswer.getString("time"));//回复时间
                                    question.setrAContent(mAnswer.getString("content"));//回复内容
                                }
                                rows.add(question);
                            }
                        }
                    } else {
                        msg = json.getString("message");
                    }
                } catch (JSONException e) {
                    // A JSON error ends parsing where it occurred. Rows added before it are still
                    // swapped in, and msg keeps whatever value it held.
                    e.printStackTrace();
                }
            } else {
                msg = "connecting failed";
            }
            return mNum1;
        }

        @Override
        protected void onPostExecute(String nums) {
            // The swap happens on the UI thread, so adapters never see the list while the worker
            // is still adding to it.
            ask_list = rows;
            // Recorded after every finished load, successful or not, so the retry click knows
            // which list to reload.
            which_list = 1;
            if (ask_list.size() > 0) {
                mEmptyView.setVisibility(View.GONE);
                my_pag_listView1.setVisibility(View.VISIBLE);
                if (ask_list.size() < SharedData.AMOUNT_A_SCREEN + 2) {
                    my_pag_listView1.setFooterInvisible();
                    my_pag_listView1.setHeaderInVisible();
                }
                MyQuestionAdapter adapter = new MyQuestionAdapter(HomeActivity.this, ask_list);
                // Both paths build a new adapter over the swapped list. Which setter is used
                // depends on the shared isBottomRefresh flag, not on which list was last pulled.
                if (isBottomRefresh) {
                    my_pag_listView1.setBottomAdapter(adapter);
                } else {
                    my_pag_listView1.setAdapter(adapter);
                }
                adapter.notifyDataSetChanged();
            } else {
                my_pag_listView1.setVisibility(View.GONE);
                mEmptyView.setVisibility(View.VISIBLE);
                mPB.setVisibility(View.GONE);
                // Only the failure string enables the tap-to-retry. Any other empty result,
                // including one where the server sent its own message, shows the no-data text.
                if (msg.equals("connecting failed")) {
                    mText.setText("连接超时，请点击屏幕重新获取");
                    mEmptyLinearLayout.setClickable(true);
                } else {
                    mText.setText("无相关数据");
                }
            }
            // After a head pull, message 3 is sent to the list's handler, and after a bottom pull,
            // message 7. The flags keep their last values, so a later tab or retry load sends the
            // message of the most recent pull, and neither is sent before any pull.
            if (isHeadRefresh) {
                Message msg = my_pag_listView1.mHandler.obtainMessage();
                msg.what = 3;
                my_pag_listView1.mHandler.sendMessage(msg);
            } else {
                if (isBottomRefresh) {
                    Message msg = my_pag_listView1.mHandler.obtainMessage();
                    msg.what = 7;
                    my_pag_listView1.mHandler.sendMessage(msg);
                }
            }
        }
    }

    /**
     * Loads a page of questions asked of the user through getResult2, using the same copy-and-swap
     * scheme as LoadDataMyAsk.
     */
    private class LoadDataAskMe extends AsyncTask<String, Void, String> {
        private ArrayList<QuestionsList> rows;// 后台填的新列表，在UI线程里换上
        @Override
        protected String doInBackground(String... params) {
            rows = new ArrayList<QuestionsList>(list_askMe);
            String result = getResult2(params[0], params[1], params[2], params[3]);
            if (result != null && result.equals("connecting failed")) {
                msg = "connecting failed";
            }
            Log.i("debug4", "askme_" + result);
            // A null reply leaves msg unchanged here, unlike LoadDataMyAsk, so whether a retry tap
            // is offered depends on the earlier value.
            if (result != null) {
                // Rows are cleared before the status is checked. Any non-null reply on a
                // non-bottom load therefore empties the list, even an error reply or an empty
                // page.
                if (!isBottomRefresh) {
                    rows.clear();
                }
                try {
                    JSONObject json = new JSONObject(result);
                    if (json.getInt("status") == 1) {
                        json = json.getJSONObject("data");
                        JSONArray list = json.getJSONArray("List");
                        // maxpage2 feeds the bottom-pull check of the second listener.
                        maxpage2 = json.getInt("maxpage");
                        int num = list.length();
                        if (num > 0) {
                            for (int i = 0; i < num; i++) {
                                json = list.getJSONObject(i);
                                QuestionsList question = new QuestionsList();
                                question.setId(json.getInt("id"));
                                question.setTitle(json.getString("title"));
                                question.setAuthor(json.getString("author"));
                                question.setAuthorid(json.getString("authorid"));
                                question.setCreattime(json.getString("creattime"));
                                question.setAnswers(json.getInt("answers"));
                                question.setAvatar(json.getString("avatar"));
                                question.setCity(json.getString("city"));
                                question.setAge(TimeUtil.getAgeByAgeId(json.getInt("ageid")));
                                rows.add(question);
                            }
                        }
                    } else {
                        msg = json.getString("message");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return mNum2;
        }

        @Override
        protected void onPostExecute(String num) {
            list_askMe = rows;
            which_list = 2;
            if (list_askMe.size() > 0) {
                mEmptyView.setVisibility(View.GONE);
                my_pag_listView2.setVisibility(View.VISIBLE);
                // This list and the next two hide header and footer below AMOUNT_A_SCREEN rows,
                // without the +2 used by the first list.
                if (list_askMe.size() < SharedData.AMOUNT_A_SCREEN) {
                    my_pag_listView2.setFooterInvisible();
                    my_pag_listView2.setHeaderInVisible();
                }
                RelatedQuestionAdapter adapter = new RelatedQuestionAdapter(HomeActivity.this, list_askMe);
                if (isBottomRefresh) {
                    my_pag_listView2.setBottomAdapter(adapter);
                } else {
                    my_pag_listView2.setAdapter(adapter);
                }
                adapter.notifyDataSetChanged();
            } else {
                my_pag_listView2.setVisibility(View.GONE);
                mEmptyView.setVisibility(View.VISIBLE);
                mPB.setVisibility(View.GONE);
                if (msg.equals("connecting failed")) {
                    mText.setText("连接超时，请点击屏幕重新获取");
                    mEmptyLinearLayout.setClickable(true);
                } else {
                    mText.setText("无相关数据");
                }
            }
            // Same 3/7 handler messages as the first list, chosen by the shared flags.
            if (isHeadRefresh) {
                Message msg = my_pag_listView2.mHandler.obtainMessage();
                msg.what = 3;
                my_pag_listView2.mHandler.sendMessage(msg);
            } else {
                if (isBottomRefresh) {
                    Message msg = my_pag_listView2.mHandler.obtainMessage();
                    msg.what = 7;
                    my_pag_listView2.mHandler.sendMessage(msg);
                }
            }
        }
    }

    /**
     * Loads the user's answered questions through getResult3, which also sends the hash. It uses
     * the same copy-and-swap scheme.
     */
    private class LoadDataAnswer extends AsyncTask<String, Void, String> {
        private ArrayList<QuestionsList> rows;// 后台填的新列表，在UI线程里换上
        @Override
        protected String doInBackground(String... params) {
            rows = new ArrayList<QuestionsList>(question_answer);
            String result = getResult3(params[0], params[1], params[2], params[3]);
            if (result != null && result.equals("connecting failed")) {
                msg = "connecting failed";
            }
            if (result != null) {
                try {
                    JSONObject json = new JSONObject(result);
                    if (json.getInt("status") == 1) {
                        // Here rows are cleared only after status 1, so a server error keeps the
                        // old rows, while a successful empty page on a non-bottom load empties the
                        // list.
                        if (!isBottomRefresh) {
                            rows.clear();
                        }
                        json = json.getJSONObject("data");
                        maxpage3 = json.getInt("maxpage");
                        // The reply's nums value is stored in the static mNum3.
                        mNum3 = json.getString("nums");
                        JSONArray list = json.getJSONArray("List");
                        int num = list.length();
                        if (num > 0) {
                            for (int i = 0; i < num; i++) {
                                json = list.getJSONObject(i);
                                QuestionsList question = new QuestionsList();
                                question.setId(json.getInt("id"));
                                question.setTitle(json.getString("title"));
                                question.setAuthor(json.getString("author"));
                                question.setAuthorid(json.getString("authorid"));
                                question.setCreattime(json.getString("creattime"));
                                question.setAnswers(json.getInt("answers"));
                                question.setAvatar(json.getString("avatar"));
                                question.setCity(json.getString("city"));
                                question.setAge(TimeUtil.getAgeByAgeId(json.getInt("ageid")));
                                rows.add(question);
                            }
                        }
                    } else {
                        msg = json.getString("message");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return mNum3;
        }

        @Override
        protected void onPostExecute(String nums) {
            question_answer = rows;
            which_list = 3;
            if (question_answer.size() > 0) {
                mEmptyView.setVisibility(View.GONE);
                my_pag_listView3.setVisibility(View.VISIBLE);
                if (question_answer.size() < SharedData.AMOUNT_A_SCREEN) {
                    my_pag_listView3.setFooterInvisible();
                    my_pag_listView3.setHeaderInVisible();
                }
                MyAnswerQuestionAdapter adapter = new MyAnswerQuestionAdapter(HomeActivity.this, question_answer);
                if (isBottomRefresh) {
                    my_pag_listView3.setBottomAdapter(adapter);
                } else {
                    my_pag_listView3.setAdapter(adapter);
                }
                adapter.notifyDataSetChanged();
            } else {
                my_pag_listView3.setVisibility(View.GONE);
                mEmptyView.setVisibility(View.VISIBLE);
                mPB.setVisibility(View.GONE);
                if (msg.equals("connecting failed")) {
                    mText.setText("连接超时，请点击屏幕重新获取");
                    mEmptyLinearLayout.setClickable(true);
                } else {
                    mText.setText("无相关数据");
                }
            }
            // Same 3/7 messages as the other lists, driven by the shared isHeadRefresh and
            // isBottomRefresh flags.
            if (isHeadRefresh) {
                Message msg = my_pag_listView3.mHandler.obtainMessage();
                msg.what = 3;
                my_pag_listView3.mHandler.sendMessage(msg);
            } else {
                if (isBottomRefresh) {
                    Message msg = my_pag_listView3.mHandler.obtainMessage();
                    msg.what = 7;
                    my_pag_listView3.mHandler.sendMessage(msg);
                }
            }
        }
    }

    /**
     * Loads favourites through getResult4. It reads isBotttomCollection instead of
     * isBottomRefresh, and its reply uses the keys "list" and "totalRows" where the others use
     * "List" and "nums".
     */
    private class LoadDataCollection extends AsyncTask<String, Void, String> {
        private ArrayList<QuestionsList> rows;// 后台填的新列表，在UI线程里换上
        @Override
        protected String doInBackground(String... params) {
            rows = new ArrayList<QuestionsList>(list_collection);
            String result = getResult4(params[0], params[1], params[2], params[3]);
            if (result != null && result.equals("connecting failed")) {
                msg = "connecting failed";
            }
            if (result != null) {
                try {
                    JSONObject json = new JSONObject(result);
                    if (json.getInt("status") == 1) {
                        // As in the answers loader, clearing happens only on status 1. Merge mode
                        // depends only on the favourites' own bottom flag.
                        if (!isBotttomCollection) {
                            rows.clear();
                        }
                        json = json.getJSONObject("data");
                        maxpage4 = json.getInt("maxpage");
                        mNum4 = json.getString("totalRows");
                        JSONArray list = json.getJSONArray("list");
                        int num = list.length();
                        if (num > 0) {
                            for (int i = 0; i < num; i++) {
                                json = list.getJSONObject(i);
                                QuestionsList question = new QuestionsList();
                                question.setId(json.getInt("id"));
                                question.setTitle(json.getString("title"));
                                question.setAuthor(json.getString("author"));
                                question.setAuthorid(json.getString("authorid"));
                                question.setCreattime(json.getString("creattime"));
                                question.setAnswers(json.getInt("answers"));
                                // avatar, city and ageid may be JSON null in this reply. Each
                                // falls back to an empty value instead of throwing and stopping
                                // the loop.
                                if (!json.isNull("avatar"))
                                    question.setAvatar(json.getString("avatar"));
                                else
                                    question.setAvatar("");
                                if (!json.isNull("city"))
                                    question.setCity(json.getString("city"));
                                else
                                    question.setCity("");

                                if (!json.isNull("ageid"))
                                    question.setAge(TimeUtil.getAgeByAgeId(json.getInt("ageid")));
                                else
                                    question.setAge("");
                                rows.add(question);
                            }
                        }
                    } else {
                        msg = json.getString("message");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return mNum4;
        }

        @Override
        protected void onPostExecute(String nums) {
            list_collection = rows;
            which_list = 4;
            if (list_collection.size() > 0) {
                mEmptyView.setVisibility(View.GONE);
                my_pag_listView4.setVisibility(View.VISIBLE);
                if (list_collection.size() < SharedData.AMOUNT_A_SCREEN) {
                    my_pag_listView4.setFooterInvisible();
                    my_pag_listView4.setHeaderInVisible();
                }
                RelatedQuestionAdapter adapter = new RelatedQuestionAdapter(HomeActivity.this, list_collection);
                if (isBotttomCollection) {
                    my_pag_listView4.setBottomAdapter(adapter);
                } else {
                    my_pag_listView4.setAdapter(adapter);
                }
                adapter.notifyDataSetChanged();
            } else {
                my_pag_listView4.setVisibility(View.GONE);
                mEmptyView.setVisibility(View.VISIBLE);
                mPB.setVisibility(View.GONE);
                if (msg.equals("connecting failed")) {
                    mText.setText("连接超时，请点击屏幕重新获取");
                    mEmptyLinearLayout.setClickable(true);
                } else {
                    mText.setText("无相关数据");
                }
            }
            // The favourites flag pair picks the same handler messages: 3 after a head pull and 7
            // after a bottom pull.
            if (isHeadCollection) {
                Message msg = my_pag_listView4.mHandler.obtainMessage();
                msg.what = 3;
                my_pag_listView4.mHandler.sendMessage(msg);
            } else {
                if (isBotttomCollection) {
                    Message msg = my_pag_listView4.mHandler.obtainMessage();
                    msg.what = 7;
                    my_pag_listView4.mHandler.sendMessage(msg);
                }
            }
        }
    }

    /**
     * Fetches the profile and counters. On status 1 it fills mUser, the four count fields and
     * SharedData's city and age values. Otherwise it records the error's msg and errno for
     * onPostExecute, which either starts a re-login or retries.
     */
    private class LoadDataUserInfo extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            // status stays "0" when the reply is empty or cannot be parsed, which onPostExecute
            // treats as an ordinary failure, using whatever errno was left from before.
            String status = "0";
            mUser = new User();
            String result = getUserInfo(params[0], params[1], params[2]);
            if (!TextUtils.isEmpty(result)) {
                try {
                    JSONObject json = new JSONObject(result);
                    status = json.getString("status");
                    if ("1".equals(status)) {
                        json = json.getJSONObject("data");
                        int credits = json.getInt("credits");
                        String city = json.getString("city");
                        String cityid = json.getString("cityid");
                        String username = json.getString("username");
                        String avatar = json.getString("avatar");
                        String ageid = json.getString("ageid");
                        // These count fields are written here on the worker thread and saved to
                        // preferences in onPostExecute after the header is filled.
                        questions = json.getInt("questions");
                        int caina = json.getInt("caina");
                        answers = json.getInt("answers");
                        favorites = json.getInt("favorites");
                        toquestions = json.getInt("toquestions");
                        String age = json.getString("age");
                        mUser.setCredits(credits);
                        mUser.setCity(city);
                        mUser.setUsername(username);
                        mUser.setAvatar(avatar);
                        mUser.setAgeid(ageid);
                        mUser.setAge(age);
                        mUser.setQuestions(questions);
                        mUser.setCaina(caina);
                        mUser.setAnswers(answers);
                        mUser.setFavorites(favorites);
                        mUser.setToquestions(toquestions);
                        mUser.setBday(json.getString("bday"));
                        // The reply's bday is also saved in preferences as the login baby age.
                        PfConfig.getInstance(HomeActivity.this).setLoginBabyAge(json.getString("bday"));
                        // The city id, city name and age id are published to SharedData's static
                        // fields for other screens.
                        SharedData.cityid = cityid;
                        SharedData.cityname = city;
                        SharedData.ageid_user = ageid;
                    } else {
                        // A non-1 status must carry an errmsg object with msg and errno. If it
                        // does not, the JSONException leaves errno at its old value.
                        JSONObject errmsg = json.getJSONObject("errmsg");
                        msg = errmsg.getString("msg");
                        errno = errmsg.getInt("errno");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return status;
        }

        @Override
        protected void onPostExecute(String status) {
            if ("1".equals(status)) {
                // Only the first success, or the first after a re-login, starts loading list 1.
                // Later successes only refresh the header and stored counts.
                if (isFirstInHome) {
                    new LoadDataMyAsk().execute(url_myask, uid,
                            (PSIZE) + "", "1");
                    isFirstInHome = false;
                }
                setUserinfo();
                PfConfig.getInstance(HomeActivity.this).setMyAnswersCount(answers);
                PfConfig.getInstance(HomeActivity.this).setMyQuestionCount(questions);
                PfConfig.getInstance(HomeActivity.this).setMyToMeQuestionsCount(toquestions);
                PfConfig.getInstance(HomeActivity.this).setMyCollectionCount(favorites);
            } else {
                // errno -2 leads to a re-login. Stored last-login data is used when a last uid
                // exists, otherwise the saved username and password. Each login task reloads user
                // info itself on success, so no retry is counted here.
                if (errno == -2) {
                    if (!TextUtils.isEmpty(PfConfig.getInstance(HomeActivity.this).getLastUid())) {
                        new CommitLastLoginAsyncTask().execute(0);//先用历史数据尝试登陆
                    } else {
                        new CommitLoginAsyncTask().execute(0);//否则使用保存的用户名和密码登陆
                    }
                } else {
                    // Any other failure retries. Counter values 1, 2 and 3 start a new load, and
                    // the fourth failure stops further attempts.
                    userInfoFailures++;
                    if (userInfoFailures < 4) {
                        new LoadDataUserInfo().execute(url_userinfo, hash, uid);
                    }
                }
            }
        }
    }

    /**
     * Logs in again with the saved username and password. On status 1 it stores the returned hash
     * both in preferences and in the hash field, then onPostExecute reloads user info.
     */
    private class CommitLoginAsyncTask extends AsyncTask<Integer, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Integer... params) {
            TreeMap<String, String> map = new TreeMap<String, String>();
            map = getMap();
            boolean isSuccess = false;
            String result = HttpUtils.post(MamaConfig.getLoginUrl(), map);
            if (result != null) {
                // A connection failure returns false without parsing. A reply whose status is not
                // "1" also returns false.
                if (result.equals("connecting failed")) {
                    isSuccess = false;
                } else {
                    try {
                        JSONObject jo = new JSONObject(result);
                        String status = jo.getString("status");
                        JSONObject errmsg = jo.getJSONObject("errmsg");
                        if ("1".equals(status)) {
                            isSuccess = true;

                            JSONObject dataObject = jo.getJSONObject("data");
                            if (dataObject != null) {
                                // The new hash goes to preferences and to the field, so the
                                // user-info reload and every later list request use it.
                                PfConfig.getInstance(HomeActivity.this).setLoginToken(dataObject.getString("hash"));
                                hash = dataObject.getString("hash");
                            } else {
                                isSuccess = false;
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            return isSuccess;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (!result) {
                // time_login values 0 and 1 each allow one more attempt, so there are at most
                // three login tries in total.
                if (time_login < 2) {
                    new CommitLoginAsyncTask().execute(0);
                    time_login++;
                }
            } else {
                // isFirstInHome is set again so the reloaded user info also reloads list 1. hash
                // is passed by value at this call and is already the new one.
                isFirstInHome = true;
                new LoadDataUserInfo().execute(url_userinfo, hash, uid);
            }
        }
    }

    private void setUserinfo() {
        // FinalBitmap loads the avatar URL into user_icon, showing the bundled user1 bitmap while
        // it loads and if it fails.
        FinalBitmap finalBitmap = FinalBitmap.create(this);
        Bitmap bitmapLocal = BitmapFactory.decodeResource(this.getResources(), R.drawable.user1);
        finalBitmap.display(user_icon, mUser.getAvatar(), bitmapLocal, bitmapLocal);// 默认bitmap
        user_name.setText(mUser.getUsername());
        user_bean.setText("聪明豆" + mUser.getCredits());
        // An empty age shows the label 备孕 instead of a blank.
        if (TextUtils.isEmpty(mUser.getAge())) {
            user_age.setText("备孕");
        } else {
            user_age.setText(mUser.getAge());
        }
        user_location.setText(mUser.getCity());
        // The four tab counters come from the same reply as the profile fields and are set as
        // plain numbers.
        num1.setText(mUser.getQuestions() + "");
        num2.setText(mUser.getToquestions() + "");
        num3.setText(mUser.getAnswers() + "");
        num4.setText(mUser.getFavorites() + "");
    }

    /**
     * Posts a counter reset and retries on failure. params are hash, uid and type; callers use
     * type "1" for ask-me and "2" for new answers.
     */
    private class LoadResetData extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            String status = "0";
            String type = params[2];
            String result = getResetResult(params[0], params[1], params[2]);
            if (!TextUtils.isEmpty(result)) {
                try {
                    JSONObject json = new JSONObject(result);
                    status = json.getString("status");
                    if (!"1".equals(status)) {
                        JSONObject errmsg = json.getJSONObject("errmsg");
                        String msg = errmsg.getString("msg");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // A failed reset is signalled by prefixing the type with "-", so "2" becomes "-2".
            // onPostExecute can then retry with the original type. A reply that cannot be parsed
            // also counts as failed.
            if (!"1".equals(status)) {
                type = "-" + type;
            }
            return type;
        }

        @Override
        protected void onPostExecute(String type) {
            if (type.startsWith("-")) {
                timeNew++;
                // timeNew values 1 to 3 start a retry with the "-" removed and the current hash.
                // From the fourth failure on, counted over all reset types, no more are sent.
                if (timeNew < 4) {
                    new LoadResetData().execute(hash, uid, type.replace("-", ""));
                }
            }
        }
    }

    @Override
    protected void onResume() {
        // The receiver is registered here and unregistered in onStop, so broadcasts reach this
        // screen only between those two callbacks.
        super.onResume();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("action.send.data");
        registerReceiver(UserInfoReceiver, intentFilter);
        MobclickAgent.onResume(this);
    }

    public void setOnItemClick() {
        // Only list 1 gets an item handler. Opening one of the user's questions also clears the
        // new-answer marker, zeroes the stored count and posts a type "2" reset.
        my_pag_listView1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                newLabelOne.setVisibility(View.INVISIBLE);
                // Unlike the tab click, this sets the plain Mine background without checking for
                // pending ask-me items.
                mBtnMine.setBackgroundResource(R.drawable.btn_my_on);
                PfConfig.getInstance(HomeActivity.this).setNewAnswersCount(0);//标记为已读取状态
                new LoadResetData().execute(hash, uid, "2");
                Bundle bundle = new Bundle();
                QuestionListParcel question = new QuestionListParcel();
                // position - 1 skips the list's first row, which is not a row of ask_list. The
                // chosen question is copied field by field into a parcel for the detail screen.
                QuestionsList qestionsList = ask_list.get(position - 1);
                question.setId(qestionsList.getId());
                question.setAvatar(qestionsList.getAvatar());
                question.setAge(qestionsList.getAge());
                question.setAnswers(qestionsList.getAnswers());
                question.setTitle(qestionsList.getTitle());
                question.setAuthor(qestionsList.getAuthor());
                question.setAuthorid(qestionsList.getAuthorid());
                question.setCreattime(qestionsList.getCreattime());
                question.setCity(qestionsList.getCity());
                bundle.putParcelable("question", question);
                IntentUtil.redirect(HomeActivity.this, MyQuestionDetailsActivity.class, false, bundle);
            }
        });
    }

    /**
     * Handles action.send.data. It reloads page 1 of list 1 so the swap replaces the cached rows,
     * then shows whichever new markers the boolean extras name.
     */
    private BroadcastReceiver UserInfoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("action.send.data")) {
                isBottomRefresh = false;// 从第一页重新加载，不接在已加载的页后
                page1 = 1;
                // page1 is reset too, so a later bottom pull continues from page 2. isHeadRefresh
                // is left as it was, so the handler message depends on the last pull.
                new LoadDataMyAsk().execute(url_myask, uid, (PSIZE) + "", "1");
                Bundle bundle = intent.getExtras();
                if (bundle.getBoolean("isNewAnswer")) {//有新回答时显示新标记
                    newLabelOne.setVisibility(View.VISIBLE);
                    mBtnMine.setBackgroundResource(R.drawable.btn_my_new_on);
                }
                if (bundle.getBoolean("isNewAskMe")) { //有新的问我时显示新标记
                    newLabelTwo.setVisibility(View.VISIBLE);
                    mBtnMine.setBackgroundResource(R.drawable.btn_my_new_on);
                }
            }
        }
    };

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // The checked id is read back from the group and matches checkedId. The Mine button has no
        // case, so checking it does nothing.
        int mCheckedId = buttomBar.getCheckedRadioButtonId();
        switch (mCheckedId) {
            case R.id.btnFirst:
                IntentUtil.redirect(this, FirstPageActivityNew.class, true, null);
                break;
            case R.id.btnSearch:
                IntentUtil.redirect(this, SearchActivity.class, true, null);
                break;
            case R.id.btnAsk:
                IntentUtil.redirect(this, AskActivity.class, true, null);
                break;
            case R.id.btnAnswer:
                IntentUtil.redirect(this, AnswerActivity.class, true, null);
                break;
        }
    }

    /**
     * Logs in again from the last saved login data against the final-login URL, storing the
     * returned hash on success. It has its own counter, time_third_login, allowing two extra
     * attempts, and it never falls back to the username and password login.
     */
    private class CommitLastLoginAsyncTask extends AsyncTask<Integer, Void, Boolean> {
        @Override
        //true登录成功，false登录失败
        protected Boolean doInBackground(Integer... params) {
            TreeMap<String, String> map = new TreeMap<String, String>();
            map = getFinallyLoginMap();
            boolean isSuccess = false;
            String result = HttpUtils.post(MamaConfig.getFinalLoginUrl(), map);
            if (result != null) {
                if (result.equals("connecting failed")) {
                    isSuccess = false;
                } else {
                    try {
                        JSONObject jo = new JSONObject(result);
                        String status = jo.getString("status");
                        // errmsg is read before the status check, so a reply without it fails with
                        // a JSONException and the task returns false.
                        JSONObject errmsg = jo.getJSONObject("errmsg");
                        int errno = errmsg.getInt("errno");
                        if ("1".equals(status)) {
                            isSuccess = true;
                            JSONObject dataObject = jo.getJSONObject("data");
                            if (dataObject != null) {
                                PfConfig.getInstance(HomeActivity.this).setLoginToken(dataObject.getString("hash"));
                                hash = dataObject.getString("hash");
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            return isSuccess;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (!result) {
                if (time_third_login < 2) {
                    new CommitLastLoginAsyncTask().execute(0);
                    time_third_login++;
                }
            } else {
                isFirstInHome = true;
                new LoadDataUserInfo().execute(url_userinfo, hash, uid);
            }
        }
    }

    private TreeMap<String, String> getMap() {
        // Signed login form built from the saved username and password. t is seconds since the
        // epoch, taken from Date here, which gives the same value as System.currentTimeMillis() /
        // 1000.
        TreeMap<String, String> map = new TreeMap<String, String>();
        map.put("flat", "1");
        map.put("username", PfConfig.getInstance(HomeActivity.this).getLoginUserName());
        map.put("password", PfConfig.getInstance(HomeActivity.this).getLoginPassword());
        Date date = new Date();
        String t = date.getTime() / 1000 + "";
        map.put("t", t);
        // The token is computed after every other key is in, so it covers flat, password, t and
        // username.
        String token = TokenUtil.getToken(map);
        map.put("token", token);
        return map;
    }

    //用上次保存的登录信息构造登录参数
    private TreeMap<String, String> getFinallyLoginMap() {
        // The keys time and t are different: time is the stored last-login value, while t is the
        // current second. The token covers all ten entries, including connect_token.
        TreeMap<String, String> map = new TreeMap<String, String>();
        map.put("flat", "1");
        map.put("avatar", PfConfig.getInstance(HomeActivity.this).getLastAvatar());
        map.put("bb_birthday", PfConfig.getInstance(HomeActivity.this).getLastBBBirthday());
        map.put("bb_type", PfConfig.getInstance(HomeActivity.this).getLastBBType());
        map.put("connect_token", PfConfig.getInstance(HomeActivity.this).getLastConnectToken());
        map.put("email", "");
        map.put("time", PfConfig.getInstance(HomeActivity.this).getLastTime());
        map.put("uid", PfConfig.getInstance(HomeActivity.this).getLastUid());
        map.put("username", PfConfig.getInstance(HomeActivity.this).getLastUsername());
        Date date = new Date();
        String t = date.getTime() / 1000 + "";
        map.put("t", t);
        String token = TokenUtil.getToken(map);
        map.put("token", token);
        return map;
    }

    private void setPolling() {
        alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        Intent get_userInfo_intent = new Intent(this, GetUserInfoService.class);
        pendingIntent = PendingIntent.getService(this, 0, get_userInfo_intent, 0);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with MobclickAgent.onResume in onResume, so usage time is counted only while the
        // screen is in the foreground.
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onStop() {
        // Undoes the registerReceiver call made in onResume. unregisterReceiver throws for a
        // receiver that is not registered, so the two calls must stay paired.
        unregisterReceiver(UserInfoReceiver);
        super.onStop();
    }

    /**
     * Signed form for the count-reset endpoint: t, flat, hash, uid and type, with the token added
     * last. LoadResetData treats status "1" as success.
     */
    public String getResetResult(String hash, String uid, String type) {
        TreeMap<String, String> map = new TreeMap<String, String>();
        Long t = System.currentTimeMillis() / 1000L;
        map.put("t", t + "");
        map.put("flat", 1 + "");
        map.put("hash", hash);
        map.put("uid", uid);
        map.put("type", type);
        map.put("token", TokenUtil.getToken(map));
        return HttpUtils.post(MamaConfig.getCountResetUrl(), map);
    }
}

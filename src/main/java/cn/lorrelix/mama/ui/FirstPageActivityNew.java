package cn.lorrelix.mama.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import cn.lorrelix.mama.ui.R;
import cn.lorrelix.mama.adapter.ExpandableAdapter;
import cn.lorrelix.mama.adapter.LibraryAdapter;
import cn.lorrelix.mama.adapter.LibraryLeftAdapter;
import cn.lorrelix.mama.adapter.RelatedQuestionAdapter;
import cn.lorrelix.mama.adapter.StageAdapter;
import cn.lorrelix.mama.common.MenuHorizontalScrollView;
import cn.lorrelix.mama.common.PullToRefreshExpandableListView;
import cn.lorrelix.mama.common.PullToRefreshListViewNew;
import cn.lorrelix.mama.common.SizeCallBackForMenu;
import cn.lorrelix.mama.common.UpdateManager;
import cn.lorrelix.mama.config.MamaConfig;
import cn.lorrelix.mama.config.PfConfig;
import cn.lorrelix.mama.database.DbHelperMamaAsk;
import cn.lorrelix.mama.jb.MamaNecessary;
import cn.lorrelix.mama.jb.QuestionsList;
import cn.lorrelix.mama.protocol.HttpUtils;
import cn.lorrelix.mama.sharedata.SharedData;
import cn.lorrelix.mama.util.DialogUtil;
import cn.lorrelix.mama.util.IntentUtil;
import cn.lorrelix.mama.util.TimeUtil;
import cn.lorrelix.mama.util.ToastUtil;
import cn.lorrelix.mama.util.TokenUtil;

import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as click listener for the header, tab, home and retry views, as checked-change listener
 * for the bottom bar and as item-click listener for the three side-menu lists, dispatching in each
 * case on the view or list id.
 */
public class FirstPageActivityNew extends BaseActivity implements View.OnClickListener,
        RadioGroup.OnCheckedChangeListener, AdapterView.OnItemClickListener {
    private static final String TAG = "FirstPageActivityNew";
    private LayoutInflater inflater;
    /**
     * The three children handed to scrollView.initViews: a transparent view, the centre page and
     * another transparent view, in that order.
     */
    private View[] children;
    //定义左按钮
    private Button menuBtn;
    //定义右按钮
    private Button detailBtn;
    //定义标题
    private TextView mTitle;
    /**
     * Status text inside the shared empty view; the load tasks set it to a loading, timeout or
     * no-data message, and the timeout text asks the user to tap for another try.
     */
    private TextView mText;
    /**
     * Spinner inside the shared empty view, shown while a load runs and hidden when a task ends
     * with no rows to show.
     */
    private ProgressBar mPB;
    //定义中间按钮，分别是孕期、妈妈必修、同城
    private Button pregnancy = null , mamaRequired = null, location = null;
    /**
     * Holds the stage menu, the centre page and the library menu; clickMenuBtn and clickDetailBtn
     * open a side menu from a header button and close it again from a list tap or the back key.
     */
    private MenuHorizontalScrollView scrollView;
    /**
     * mNoData and mNoData2 are the tap-to-retry views for an empty stage list and an empty
     * library; menuLoadingBar, menuLoadingBar2, menuText and menuText2 show the progress and
     * result of those retries.
     */
    private View left_layout, right_layout, guideView, menuLoadingBar,
            menuLoadingBar2, mNoData, mNoData2;
    private View firstPage;
    //---------------definition for view in first page------------------------------------
    //LinearLayout
    private LinearLayout mEmptyLinearLayout;
    //FrameLayout
    private FrameLayout mEmptyView;
    //TextView
    private TextView menuText, menuText2;
    //ListView（listView手动刷新listView）
    private PullToRefreshListViewNew mPrlListView1 , mPrlListView3 , mPrlListView4 , mPrlListView5, mPrlListView6;
    //ExpandableListView（listView手动刷新listView）
    private PullToRefreshExpandableListView mPrlListView2;
    //---------definition for bottom view--------------------------------------------
    private RadioGroup buttomBar;
    private RadioButton btnFirst , btnMy;
    //--------------slideMenu------------------------------------------------------
    private ListView menuList, detailList, detailList2;
    //stage adapter
    private StageAdapter mStageAdapter;
    /**
     * Which of the six centre lists loaded last, set to 1 through 6 by each task's onPostExecute;
     * a tap on the empty view repeats the load that matches this number.
     */
    private int which_list = 1;
    //FirstPage adapter
    ExpandableAdapter mExpandableAdapter;
    private LibraryAdapter mLibraryAdapter;
    /**
     * Left library adapter over SharedData.listParent; its rows are redrawn with
     * notifyDataSetInvalidated after the pressed state of the categories changes.
     */
    private LibraryLeftAdapter mLibraryLeftAdapter;
    //--------------------------------------------------------------------------
    private DbHelperMamaAsk mDbHelperMamaAsk;
    /**
     * Endpoint addresses are read from MamaConfig once, when the activity object is constructed,
     * and reused by every request method below.
     */
    private String sameAgeUrl = MamaConfig.getSameAgeUrl();
    private String sameCityUrl = MamaConfig.getSameCityUrl();
    private String mamaRequiredUrl = MamaConfig.getMamaRequiredUrl();
    private String answerLibraryUrl = MamaConfig.getAnswerLibraryUrl();
    /**
     * Shared status text: background tasks set it to "connecting failed" when HttpUtils.post
     * returns that string, or to a server message, and onPostExecute compares it to choose the
     * timeout text over the no-data text. This code empties it only before an empty-view retry, so
     * a failure text stays until then.
     */
    private String msg = "";

    /**
     * Page counters and page sizes of the library lists (all, resolved, resolving), five rows per
     * page; being static they keep their values for the whole process, and a subcategory tap
     * resets the three pages to 1.
     */
    private static int page1 = 1, limit1 = 5, page2 = 1, limit2 = 5,
            page3 = 1, limit3 = 5;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept in a field because init uses it again to inflate the centre page.
        inflater = LayoutInflater.from(this);

        // Analytics event recorded each time the home screen is created.
        MobclickAgent.onEvent(this, "home");

        // The content view supplies the scroll view, both side menus and their retry views, which
        // init looks up with this.findViewById.
        setContentView(inflater.inflate(R.layout.menu_scroll_view, null));

        mDbHelperMamaAsk = new DbHelperMamaAsk(this);
        // A logged-in start on another day than the stored last login time toasts the day's bonus;
        // now, in seconds, is then stored as the last login time.
        if(PfConfig.getInstance(this).getIsLogin()){

            long now = System.currentTimeMillis() / 1000;
            // The stored time is read here, before the new time is written below, so the
            // comparison sees the previous login rather than this one.
            if(TimeUtil.isFirstLoginToday(this, PfConfig.getInstance(this).getLastLoginTime())){
                ToastUtil.showInCenter(this , "今天第一次登陆：获取聪明豆2个");
            }
            PfConfig.getInstance(this).setLastLoginTime(now);

        }
        // Clears the first-start flag in preferences each time this activity is created.
        PfConfig.getInstance(this).setFirstStartApp(false);

        // Order matters: init finds the views and sets ageid, week and cityId; initMenuPressed
        // sizes the pressed-state array before any stage tap; initListView builds the stage
        // adapter with that ageid; manageData needs the empty view and the lists from init before
        // it starts the first same-age load.
        init();
        initMenuPressed();
        initDetailOnePressed();
        initListView();
        manageData();
        // 距上次提示升级超过7天，检查更新
        if (PfConfig.getInstance(this).getIsPopupUpdate()) {
            long alertUpgradeTime = PfConfig.getInstance(this)
                    .getAlertUpgradeTime();
            long timeNow = System.currentTimeMillis();
            // A stored time of 0 means no earlier prompt, so the check runs at once; after a check
            // the popup flag is cleared, and while it stays false this code does not check again.
            if(alertUpgradeTime != 0){
                // Whole days by integer division of milliseconds: 8.5 days gives 8, which passes
                // the test; 7.9 days gives 7, which does not, so at least 8 full days must have
                // passed.
                if( ((timeNow - alertUpgradeTime) / (1000*60*60*24)) > 7 ){
                    UpdateManager updateManager = new UpdateManager(this);
                    updateManager.checkUpdate();

                    PfConfig.getInstance(this).setIsPopupUpdate(false);
                }
            }
            else{
                UpdateManager updateManager = new UpdateManager(this);
                updateManager.checkUpdate();

                PfConfig.getInstance(this).setIsPopupUpdate(false);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registers the new-message receiver on each resume for the "action.send.data" action;
        // onStop removes it again.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("action.send.data");
        registerReceiver(UserInfoReceiver, intentFilter);
        // Analytics session start for this screen; onPause closes it.
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);

    }

    @Override
    protected void onStop() {
        // Unregistered before super.onStop, pairing the registration made in onResume.
        unregisterReceiver(UserInfoReceiver);
        super.onStop();
    }

    /**
     * 控件初始化
     */
    private void init() {
        //初始化基本组件
        scrollView = (MenuHorizontalScrollView) this
                .findViewById(R.id.mScrollView);
        // Side-menu views come from the activity content; the two retry views get this activity as
        // click listener so onClick can reload stages or categories.
        left_layout = this.findViewById(R.id.left_layout);
        right_layout = this.findViewById(R.id.right_layout);
        mNoData = this.findViewById(R.id.no_data);
        mNoData.setOnClickListener(this);
        mNoData2 = this.findViewById(R.id.no_data2);
        mNoData2.setOnClickListener(this);
        menuList = (ListView) this.findViewById(R.id.menuList);
        detailList = (ListView) this.findViewById(R.id.detailList);
        detailList2 = (ListView) this.findViewById(R.id.detailList2);
        menuLoadingBar = this.findViewById(R.id.stage_loading);
        menuText = (TextView) this.findViewById(R.id.no_data_text);
        menuLoadingBar2 = this.findViewById(R.id.stage_loading2);
        menuText2 = (TextView) this.findViewById(R.id.no_data_text_2);

        // The centre page is inflated apart from the content view and later placed between the two
        // side placeholders in scrollView, so all its views are looked up on firstPage.
        firstPage = inflater.inflate(R.layout.first_page_layout, null);
        mEmptyView = (FrameLayout)firstPage.findViewById(R.id.lv_empty_parent_view);
        mEmptyLinearLayout = (LinearLayout) firstPage
                .findViewById(R.id.lv_empty_view);
        mPB = (ProgressBar) firstPage.findViewById(R.id.empty_view_pb);
        mText = (TextView) firstPage.findViewById(R.id.empty_view_tv);
        // A tap on the empty view reaches onClick, which repeats the last list load only while
        // isContinueDownload is true.
        mEmptyLinearLayout.setOnClickListener(this);
        guideView = firstPage.findViewById(R.id.guide_layout);
        // The guide overlay shows only while the first-in-index flag is set; a tap hides it and
        // clears the flag, so later openings skip it.
        if (PfConfig.getInstance(this).getFirstInIndex()) {
            guideView.setVisibility(View.VISIBLE);
            guideView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    guideView.setVisibility(View.GONE);

                    PfConfig.getInstance(FirstPageActivityNew.this)
                            .setFirstInIndex(false);

                }
            });
        }
        //---------------------------------底部按钮-----------------------------
        btnFirst = (RadioButton) firstPage.findViewById(R.id.btnFirst);
        btnFirst.setOnClickListener(this);	//底部首页监听
        //----------------------------------------------------------------------
        btnMy = (RadioButton) firstPage.findViewById(R.id.btnMine);
        // The new-message badge background is chosen at start from TimeUtil; the broadcast
        // receiver can set it later, and nothing in this code sets it back.
        if (TimeUtil.isNewMessageExist(this)) {
            btnMy.setBackgroundResource(R.drawable.tab_btn_my_new_bg);
        }
        //----------------------------------------------------------------------
        menuBtn = (Button) firstPage.findViewById(R.id.left_button);
        // The left header button opens the stage menu and the right one, made visible here, opens
        // the library; both taps are routed through onClick.
        menuBtn.setText(R.string.first_page_stage_button);
        menuBtn.setBackgroundResource(R.drawable.btn_bg);
        mTitle = (TextView) firstPage.findViewById(R.id.title);
        mTitle.setText(R.string.first_page_title);
        detailBtn = (Button) firstPage.findViewById(R.id.right_button);
        detailBtn.setVisibility(View.VISIBLE);
        detailBtn.setText(R.string.first_page_library_button);
        // Six centre lists in one layout: 1 same age, 2 expandable required reading, 3 same city,
        // 4 all, 5 resolved, 6 resolving; visibility decides which one the user sees.
        mPrlListView1 = (PullToRefreshListViewNew) firstPage
                .findViewById(R.id.First_page_center_listView);
        mPrlListView2 = (PullToRefreshExpandableListView) firstPage
                .findViewById(R.id.First_page_center_listView2);
        mPrlListView3 = (PullToRefreshListViewNew) firstPage
                .findViewById(R.id.First_page_center_listView3);
        mPrlListView4 = (PullToRefreshListViewNew) firstPage
                .findViewById(R.id.First_page_center_listView4);
        mPrlListView5 = (PullToRefreshListViewNew) firstPage
                .findViewById(R.id.First_page_center_listView5);
        mPrlListView6 = (PullToRefreshListViewNew) firstPage
                .findViewById(R.id.First_page_center_listView6);
        // Bottom bar changes go to onCheckedChanged, which opens the search, ask, answer and my
        // screens.
        buttomBar = (RadioGroup) firstPage.findViewById(R.id.bottom_radio_group);
        buttomBar.setOnCheckedChangeListener(this);

        // Looks up the same btnFirst view a second time and gives it the selected home-tab
        // background.
        mBtnFirst = (RadioButton) firstPage.findViewById(R.id.btnFirst);
        mBtnFirst.setBackgroundResource(R.drawable.btn_index_on);

        //点击事件监听
        menuBtn.setOnClickListener(this);
        detailBtn.setOnClickListener(this);

        // Transparent placeholders sit on both sides of the centre page in the children array; the
        // real side menus are passed to initViews separately as left_layout and right_layout.
        View leftView = new View(this);
        View rightView = new View(this);
        rightView.setBackgroundColor(Color.TRANSPARENT);
        leftView.setBackgroundColor(Color.TRANSPARENT);
        children = new View[] { leftView, firstPage, rightView };
        scrollView.initViews(children, new SizeCallBackForMenu(menuBtn),
                left_layout, right_layout);
        scrollView.setMenuBtn(menuBtn);
        scrollView.setDetailBtn(detailBtn);
        //-------------------------------------------------------------------
        pregnancy = (Button) firstPage.findViewById(R.id.neck_boutton_one);
        // manageAgeId must run before the stage label below is set, and manageWeek before any
        // required-reading load, since that request sends week.
        manageAgeId();
        manageWeek();
        //孕一个月（当前月）
        if (ageid == 0) // 未设置预产期或宝宝年龄
        {
            pregnancy.setText("孕一个月");
            // An ageid of 0 means no due date or baby age is known; it is mapped to 1 so the
            // label, the group titles and the requests get a valid stage.
            ageid = 1;
        } else {
            pregnancy.setText(TimeUtil.getAgeByAgeId(ageid));
        }
        pregnancy.setBackgroundDrawable(getResources().getDrawable(
                R.drawable.tap_left_on)); // 按钮的颜色初始化
        pregnancy.setOnClickListener(this);

        mamaRequired = (Button) firstPage.findViewById(R.id.neck_boutton_two);
        mamaRequired.setOnClickListener(this);

        location = (Button) firstPage.findViewById(R.id.neck_boutton_three);

        // manageCity sets cityName and cityId, which the third tab label and the same-city
        // requests use.
        manageCity();

        location.setText(cityName); // 同城
        location.setOnClickListener(this);
        // Two group titles for the expandable list: required reading for ageid and the questions
        // of the next stage, ageid + 1; ageid 3 gives titles for stages 3 and 4.
        list_group.clear();
        list_group.add(TimeUtil.getAgeByAgeId(ageid) + "必读");
        list_group.add(TimeUtil.getAgeByAgeId(ageid + 1) + "的妈妈正在问--");
        mPrlListView2.setGroupIndicator(null); // 去掉expandableList自带的小箭头
        // 拦截群组点击，使群组不会折叠
        mPrlListView2.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v,
                                        int groupPosition, long id) {
                return true;
            }
        });
    }

    /**
     * Binds the side-menu lists to whatever SharedData already holds; an empty stage list or
     * library shows its retry view instead, whose tap runs StageInformation or
     * CategoryInformation.
     */
    private void initListView(){
        // 初始化ListView
        if(SharedData.listAgeName.size() != 0){
            mStageAdapter = new StageAdapter(this, SharedData.listAgeName, ageid);
            menuList.setAdapter(mStageAdapter);
            mNoData.setVisibility(View.GONE);
            menuList.setVisibility(View.VISIBLE);
            mStageAdapter.notifyDataSetChanged();
        }
        else{
            mNoData.setVisibility(View.VISIBLE);
            menuList.setVisibility(View.GONE);
        }
        // Item listeners are set in both branches, so adapters that the load tasks bind later
        // still report taps to onItemClick.
        menuList.setOnItemClickListener(this);
        // 初始化LibraryView
        if(SharedData.listParent.size() != 0 && SharedData.child.size() != 0){
            // Both parent names and child lists are present here; the right pane starts on child
            // list 0, matching the first flag that initDetailOnePressed sets.
            mLibraryLeftAdapter = new LibraryLeftAdapter(this, SharedData.listParent);
            detailList.setAdapter(mLibraryLeftAdapter);
            mLibraryLeftAdapter.notifyDataSetChanged();
            mLibraryAdapter = new LibraryAdapter(this, SharedData.child.get(0));
            detailList2.setAdapter(mLibraryAdapter);
            mNoData2.setVisibility(View.GONE);
            detailList.setVisibility(View.VISIBLE);
            detailList2.setVisibility(View.VISIBLE);
            mLibraryAdapter.notifyDataSetChanged();
        }
        else{
            mNoData2.setVisibility(View.VISIBLE);
            detailList.setVisibility(View.GONE);
            detailList2.setVisibility(View.GONE);
        }
        detailList.setOnItemClickListener(this);
        detailList2.setOnItemClickListener(this);
    }



    public MenuHorizontalScrollView getScrollView() {
        return scrollView;
    }

    public void setScrollView(MenuHorizontalScrollView scrollView) {
        this.scrollView = scrollView;
    }

    // 同龄问题列表请求
    public String getResult(String url, String ageid, String psize, String curPage) {
        // TreeMap keeps the keys sorted; the token is computed over the map before "token" is put
        // into it, so it covers t, flat, ageid, psize and page, with t in whole seconds.
        TreeMap<String, String> map = new TreeMap<String, String>();
        long t = System.currentTimeMillis() / 1000;
        map.put("t", String.valueOf(t));
        map.put("flat", "1");
        map.put("ageid", ageid);
        map.put("psize", psize);
        map.put("page", curPage);
        map.put("token", TokenUtil.getToken(map));

        // Callers treat a null body and the text "connecting failed" as failures and parse
        // anything else as JSON.
        return HttpUtils.post(url, map);
    }

    /**
     * Same parameter set and signing as getResult; LoadAsyncTask2 uses it with the next-stage
     * question URL.
     */
    public String getResultNext(String url, String ageid, String psize, String curPage) {
        TreeMap<String, String> map = new TreeMap<String, String>();
        long t = System.currentTimeMillis() / 1000;

        map.put("t", String.valueOf(t));
        map.put("flat", "1");
        map.put("ageid", ageid);
        map.put("psize", psize);
        map.put("page", curPage);
        map.put("token", TokenUtil.getToken(map));

        return HttpUtils.post(url, map);
    }
    /**
     * Appends the questions of a status "1" reply to list1 and returns list1, also overwriting
     * maxpage and curpage with the reply's values. A null reply leaves list1 unchanged; another
     * status stores the reply's message in msg. On a JSON error it dismisses the progress dialog
     * and returns list1 with the rows added before the error.
     */
    public ArrayList<QuestionsList> getArrayList(String result, ArrayList<QuestionsList> list1)
    {
        try
        {
            if (result != null)
            {
                JSONObject jo = new JSONObject(result);
                String status = jo.getString("status");
                // status is read with getString, so the reply's status is compared in its string
                // form against "1".
                if ("1".equals(status))
                {
                    JSONObject data = jo.getJSONObject("data");
                    JSONArray list = data.getJSONArray("list");
                    SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd");
                    for (int i = 0; i < list.length(); i++)
                    {
                        JSONObject json = list.getJSONObject(i);
                        QuestionsList question = new QuestionsList();
                        // id arrives as a string and is parsed to an int here, while answers is
                        // read directly as a number.
                        question.setId(Integer.parseInt(json.getString("id")));
                        question.setTitle(json.getString("title"));
                        question.setAuthor(json.getString("author"));
                        question.setAuthorid(json.getString("authorid"));
                        question.setAvatar(json.getString("avatar"));
                        question.setAge(json.getString("age"));
                        question.setCreattime(json.getString("creattime"));
                        question.setCity(json.getString("city"));
                        question.setAnswers(json.getInt("answers"));
                        list1.add(question);
                    }
                    // A reply with curpage 2 and maxpage 5 leaves curpage at 2, so the next bottom
                    // pull asks for page 3 and a pull after page 5 stops without a request.
                    maxpage = data.getInt("maxpage");
                    curpage = data.getInt("curpage");
                    return list1;
                }
                else
                {
                    msg = jo.getString("message");
                }
            }
        }
        catch (JSONException e)
        {
            DialogUtil.getInstance().dismissProgressBar();
            e.printStackTrace();
        }
        return list1;
    }
    /**
     * Shows the loading state, starts the first same-age load with the current ageid and page,
     * then installs refresh listeners on all six lists. Head pulls reset that list's page to 1;
     * bottom pulls advance it and, past the last page, send message 7 and return true so
     * bottomRefreshed shows the no-more-data toast and hides the footer.
     */
    public void manageData(){

        mEmptyView.setVisibility(View.VISIBLE);
        mPB.setVisibility(View.VISIBLE);
        mText.setText("正在加载中");
        mPrlListView1.setVisibility(View.GONE);
        // Runs before any refresh flag is set; both are still false, so the task replaces the rows
        // and sends no refresh message to the list's handler.
        new LoadAsyncTask().execute(ageid, PSIZE, curpage);
        mPrlListView1.setOnRefreshListener(new PullToRefreshListViewNew.RefreshListener() {
            @Override
            public Object headRefreshing() {
                // Clearing isBottomRefresh makes LoadAsyncTask replace the rows, and isHeadRefresh
                // makes it send message 3 when it finishes.
                isBottomRefresh = false;
                isHeadRefresh = true;
                curpage = 1;
                new LoadAsyncTask().execute(ageid, PSIZE, curpage);
                return null;
            }

            @Override
            public void headRefreshed(Object result) {
            }

            // Waits two seconds, then moves to the next page; with maxpage 3 and curpage 3,
            // curpage becomes 4, no request is made and true is returned.
            @Override
            public Object bottomRefreshing() {
                try {
                    Thread.sleep(2000);
                    isBottomRefresh = true;
                    isHeadRefresh = false;
                    Message msg;
                    curpage++;
                    if (curpage > maxpage) {
                        Looper.prepare();
                        msg = mPrlListView1.mHandler.obtainMessage();
                        msg.what = 7;
                        mPrlListView1.mHandler.sendMessage(msg);
                        return true;
                    }
                    new LoadAsyncTask().execute(ageid, PSIZE, curpage);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // false tells bottomRefreshed that more data may follow; the appended rows arrive
                // later through LoadAsyncTask's onPostExecute.
                return false;
            }

            @Override
            public void bottomRefreshed(Object result) {
                // Expects the Boolean that bottomRefreshing returns; true, meaning the last page
                // was passed, shows the toast and hides the footer.
                if ((Boolean) result) {
                    ToastUtil.show(FirstPageActivityNew.this, "无更多数据");
                    mPrlListView1.setFooterInvisible();
                }
            }
        });

        //pregnancy month
        mPrlListView2.setOnRefreshListener(new PullToRefreshExpandableListView.RefreshListener() {

            // After a two-second wait, sets isFirst so LoadAsyncTask2 scrolls the new adapter to
            // row 1, then reloads required reading for week, which chains the next-stage questions
            // from page 1.
            @Override
            public Object headRefreshing() {
                try {
                    Thread.sleep(2000);
                    isHeadRefresh = true;
                    isBottomRefresh = false;
                    isFirst = true;

                    curpage = 1;
                    new LoadAsynBX().execute(1, week, 10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            public void headRefreshed(Object result) {
            }

            // Loads only the next-stage questions and appends them to questionList2; required
            // reading is not fetched again on a bottom pull.
            @Override
            public Object bottomRefreshing() {
                try {
                    Thread.sleep(2000);
                    isHeadRefresh = false;
                    isBottomRefresh = true;
                    isFirst = false;

                    curpage ++;
                    if (curpage > maxpage) {
                        Looper.prepare();
                        Message msg = mPrlListView2.mHandler.obtainMessage();
                        msg.what = 7;
                        mPrlListView2.mHandler.sendMessage(msg);
                        return true;
                    }
                    int i;
                    // The next stage is ageid + 1, except stage 52 which stays 52: ageid 10 asks
                    // for 11, ageid 52 asks for 52.
                    if(ageid > 51){
                        i = ageid;
                    }
                    else{
                        i = ageid + 1;
                    }
                    new LoadAsyncTask2().execute(i, PSIZE, curpage);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                return false;
            }
            @Override
            public void bottomRefreshed(Object result) {
                if ((Boolean) result) {
                    ToastUtil.show(FirstPageActivityNew.this, "无更多数据");
                    mPrlListView2.setFooterInvisible();
                }
            }
        });

        //same city
        mPrlListView3.setOnRefreshListener(new PullToRefreshListViewNew.RefreshListener() {
            // Same pattern as the same-age list but with the TC flags, cityId and loadAsynDataTC;
            // curpage and maxpage are shared with the age-mode lists.
            @Override
            public Object headRefreshing() {
                isBottomRefreshTC = false;
                isHeadRefrshTC = true;
                curpage = 1;
                new loadAsynDataTC().execute(cityId, PSIZE, curpage);
                return null;
            }

            @Override
            public void headRefreshed(Object result) {
            }

            // No delay here, unlike the age-mode lists; past maxpage it returns true without
            // making a request.
            @Override
            public Object bottomRefreshing() {
                isBottomRefreshTC = true;
                isHeadRefrshTC = false;
                curpage++;
                Message msg;
                if (curpage > maxpage) {
                    Looper.prepare();
                    msg = mPrlListView3.mHandler.obtainMessage();
                    msg.what = 7;
                    mPrlListView3.mHandler.sendMessage(msg);
                    return true;
                }
                new loadAsynDataTC().execute(cityId, PSIZE, curpage);
                return false;
            }

            @Override
            public void bottomRefreshed(Object result) {
                if ((Boolean) result) {
                    ToastUtil.show(FirstPageActivityNew.this, "无更多数据");
                    mPrlListView3.setFooterInvisible();
                }
            }
        });

        // 全部
        mPrlListView4.setOnRefreshListener(new PullToRefreshListViewNew.RefreshListener() {

            @Override
            public Object headRefreshing() {
                isBottomReflush_all = false;
                isHeadRefresh_all = true;
                // The "all" list pages with page1 and limit1 and stops at maxpage1.
                page1 = 1;
                new LoadDataStage_All().execute("0", "" + page1, ""
                        + limit1);
                return null;
            }

            @Override
            public void headRefreshed(Object result) {
            }

            @Override
            public Object bottomRefreshing() {
                isBottomReflush_all = true;
                isHeadRefresh_all = false;
                // page1 passes maxpage1 on the bottom pull after the last page: with maxpage1 2,
                // page1 becomes 3 and no request is made.
                page1++;
                Message msg;
                if (page1 > maxpage1) {
                    Looper.prepare();
                    msg = mPrlListView4.mHandler.obtainMessage();
                    msg.what = 7;
                    mPrlListView4.mHandler.sendMessage(msg);
                    return true;
                }
                new LoadDataStage_All().execute("0", "" + page1, ""
                        + limit1);
                return false;
            }

            @Override
            public void bottomRefreshed(Object result) {

                if ((Boolean) result) {
                    ToastUtil.show(FirstPageActivityNew.this, "无更多数据");
                    mPrlListView4.setFooterInvisible();
                }
            }
        });

        // 已解决
        mPrlListView5.setOnRefreshListener(new PullToRefreshListViewNew.RefreshListener() {

            // The resolved list uses status "2" with page2, limit2 and maxpage2, and its own head
            // and bottom flags.
            @Override
            public Object headRefreshing() {
                isBottomReflush_resolved = false;
                isHeadReflush_resolved = true;
                page2 = 1;
                new LoadDataStage_Resolved().execute("2", "" + page2, ""
                        + limit2);
                return null;
            }

            @Override
            public void headRefreshed(Object result) {
            }

            @Override
            public Object bottomRefreshing() {
                isBottomReflush_resolved = true;
                isHeadReflush_resolved = false;
                // page2 advances before the check, so a request asks for the page after the one
                // last shown.
                page2++;
                Message msg;
                if (page2 > maxpage2) {
                    Looper.prepare();
                    msg = mPrlListView5.mHandler.obtainMessage();
                    msg.what = 7;
                    mPrlListView5.mHandler.sendMessage(msg);
                    return true;
                }
                new LoadDataStage_Resolved().execute("2", "" + page2, ""
                        + limit2);
                return false;
            }

            @Override
            public void bottomRefreshed(Object result) {
                if ((Boolean) result) {
                    ToastUtil.show(FirstPageActivityNew.this, "无更多数据");
                    mPrlListView5.setFooterInvisible();
                }
            }
        });

        // 待解决
        mPrlListView6.setOnRefreshListener(new PullToRefreshListViewNew.RefreshListener() {

            // The resolving list uses status "1" with page3, limit3 and maxpage3, following the
            // same head and bottom pattern.
            @Override
            public Object headRefreshing() {
                isBottomReflush_resolving = false;
                isHeadReflush_resolving = true;
                page3 = 1;
                new LoadDataStage_Resolving()
                        .execute("1", "" + page3, "" + limit3);
                return null;
            }

            @Override
            public void headRefreshed(Object result) {
            }

            @Override
            public Object bottomRefreshing() {
                isBottomReflush_resolving = true;
                isHeadReflush_resolving = false;
                page3++;
                Message msg;
                if (page3 > maxpage3) {
                    Looper.prepare();
                    msg = mPrlListView6.mHandler.obtainMessage();
                    msg.what = 7;
                    mPrlListView6.mHandler.sendMessage(msg);
                    return true;
                }
                new LoadDataStage_Resolving().execute("1", "" + page3, ""
                        + limit3);
                return false;
            }

            @Override
            public void bottomRefreshed(Object result) {
                if ((Boolean) result) {
                    ToastUtil.show(FirstPageActivityNew.this, "无更多数据");
                    mPrlListView6.setFooterInvisible();
                }
            }
        });




    }
    /**
     * Builds the minimal signed map with flat and t for the stage and category requests; the token
     * is computed before it is added, so it covers only those two keys.
     */
    public static TreeMap<String, String> getTreeMap() {
        TreeMap<String, String> map = new TreeMap<String, String>();
        map.put("flat", "1");
        map.put("t",
                String.valueOf(System.currentTimeMillis() / 1000));
        String token = TokenUtil.getToken(map);
        map.put("token", token);
        return map;
    }

    /**
     * Page size sent with the same-age, next-stage and same-city requests.
     */
    private final static int PSIZE = 10;
    /**
     * Same-age rows; LoadAsyncTask replaces this reference with its result on the UI thread, and
     * the first tab rebinds from it when it is not empty.
     */
    public static ArrayList<QuestionsList> questionList = new ArrayList<QuestionsList>();
    /**
     * Next-stage questions, cleared before a non-bottom load and appended to by getArrayList
     * inside LoadAsyncTask2.
     */
    ArrayList<QuestionsList> questionList2 = new ArrayList<QuestionsList>();
    /**
     * Same-city rows, cleared by loadAsynDataTC before a load that is not a bottom pull.
     */
    ArrayList<QuestionsList> questionListTC = new ArrayList<QuestionsList>();
    /**
     * Group titles of the expandable list, two entries built from the current stage names.
     */
    ArrayList<String> list_group = new ArrayList<String>();
    /**
     * Required-reading items of the current week, at most ten per load, cleared when a stage is
     * picked or the home tab reloads.
     */
    static ArrayList<MamaNecessary> mama_list = new ArrayList<MamaNecessary>();
    /**
     * curpage and maxpage are shared by the same-age, pregnancy-month and same-city lists. The
     * all, resolved and resolving lists compare page1, page2 and page3 against maxpage1, maxpage2
     * and maxpage3. Every successful parse overwrites its page count with the count from the
     * latest response. ageid runs from 1 to 52 once init has mapped 0 to 1.
     */
    private int curpage = 1, maxpage = 1, maxpage1 = 1, maxpage2 = 1, maxpage3 = 1, ageid = 1, cityId;
    /**
     * week is sent with the required-reading request: manageWeek derives it from preferences and a
     * stage tap sets it to ageid * 4, so stage 3 gives 12. parentPosition is the last library
     * category tapped, used to pick a subcategory id.
     */
    int curPage2 = 1, week = 0, parentPosition = 0;
    private String cityName;
    /**
     * When true, LoadAsyncTask2 also scrolls the new expandable adapter to row 1; a head pull sets
     * it and a bottom pull clears it.
     */
    boolean isFirst = true;
    /**
     * LoadAsynBX clears mama_list before filling it unless this flag is true.
     */
    boolean isBottomReflush_mama = false;
    /**
     * Gate for the empty-view retry: a timeout sets it true, a no-data result sets it false, and a
     * retry clears it while it runs, so further taps do nothing until the next timeout.
     */
    boolean isContinueDownload = true;
    /**
     * Head and bottom flags of the same-age and next-stage loads, plus the TC pair for same city;
     * a bottom flag makes a task append and use setBottomAdapter, a head flag makes it send
     * message 3, and a bottom flag message 7.
     */
    boolean isBottomRefresh = false, isHeadRefresh = false,
            isBottomRefreshTC = false, isHeadRefrshTC = false;

    /**
     * Rows of the library tabs for the chosen subcategory, each list with its own head and bottom
     * flags, cleared when a new subcategory is picked.
     */
    ArrayList<QuestionsList> question_all = new ArrayList<QuestionsList>();
    private boolean isBottomReflush_all = false;
    private boolean isHeadRefresh_all = false;

    ArrayList<QuestionsList> question_resolved = new ArrayList<QuestionsList>();
    private boolean isBottomReflush_resolved = false, isHeadReflush_resolved = false;

    ArrayList<QuestionsList> question_resolving = new ArrayList<QuestionsList>();
    private boolean isBottomReflush_resolving = false, isHeadReflush_resolving = false;
    /**
     * Status codes of the library requests; the calls in this class pass the same string literals.
     */
    private static final String STATUS_ALL = "0";
    private static final String STATUS_RESOLVED = "2";
    private static final String STATUS_RESOLVING = "1";
    /**
     * Subcategory names per parent category, filled by CategoryInformation; the number suffix is
     * the parent's JSON key, and each has a matching _id list of the same length.
     */
    private static ArrayList<String> listChild1 = new ArrayList<String>();
    private static ArrayList<String> listChild2 = new ArrayList<String>();
    private static ArrayList<String> listChild3 = new ArrayList<String>();
    private static ArrayList<String> listChild4 = new ArrayList<String>();
    private static ArrayList<String> listChild7 = new ArrayList<String>();
    private static ArrayList<String> listChild8 = new ArrayList<String>();
    private static ArrayList<String> listChild9 = new ArrayList<String>();
    private static ArrayList<String> listChild81 = new ArrayList<String>();
    private static ArrayList<String> listChild82 = new ArrayList<String>();

    String ageName = "";
    /**
     * Added to SharedData.cidList2 in the same order as the name lists go into SharedData.child,
     * so child.get(i).get(j) and cidList2.get(i).get(j) describe the same subcategory.
     */
    private static ArrayList<String> listChild1_id = new ArrayList<String>();
    private static ArrayList<String> listChild2_id = new ArrayList<String>();
    private static ArrayList<String> listChild3_id = new ArrayList<String>();
    private static ArrayList<String> listChild4_id = new ArrayList<String>();
    private static ArrayList<String> listChild7_id = new ArrayList<String>();
    private static ArrayList<String> listChild8_id = new ArrayList<String>();
    private static ArrayList<String> listChild9_id = new ArrayList<String>();
    private static ArrayList<String> listChild81_id = new ArrayList<String>();
    private static ArrayList<String> listChild82_id = new ArrayList<String>();
    /**
     * One flag per stage row and per library category, sized by initMenuPressed and
     * initDetailOnePressed; the change methods leave exactly one flag true.
     */
    public static boolean[] isPressed, isRightPressed;

    /**
     * Handles taps in the stage menu, the library's category list and its subcategory list.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        switch (parent.getId()) {
            case R.id.menuList:
                // Puts the centre back in age mode before the new stage's state is applied.
                changeView1();

                // Marks the tapped row, sends its analytics event and redraws the stage rows with
                // the new pressed state.
                changePressedState(position);
                selectAgeState(position);
                mStageAdapter.notifyDataSetInvalidated();

                // isFirstView true makes the three tab buttons act on the age-mode lists.
                SharedData.isFirstView = true;
                String ageid_temp = SharedData.listAgeId.get(position);

                pregnancy.setText(SharedData.listAgeName.get(position));
                list_group.clear();
                list_group.add(SharedData.listAgeName.get(position) + "必读");
                // The last stage has no next one, so its own name titles the second group; with 52
                // stages, row 51 uses row 51 for both titles.
                if(position == (SharedData.listAgeName.size() - 1)){
                    list_group.add(SharedData.listAgeName.get(position) + "的妈妈正在问");
                }
                else{
                    list_group.add(SharedData.listAgeName.get(position + 1) + "的妈妈正在问");
                }

                // A new stage starts from page 1 with no refresh flags, so the task replaces the
                // rows and sends no refresh message.
                curpage = 1;
                isBottomRefresh = false;
                isHeadRefresh = false;

                mEmptyView.setVisibility(View.VISIBLE);
                mPB.setVisibility(View.VISIBLE);
                mText.setText("正在加载中");
                mPrlListView1.setVisibility(View.GONE);
                pregnancy.setTextColor(getResources().getColor(R.color.white));
                mamaRequired.setTextColor(getResources().getColor(
                        R.color.tab_button));
                location.setTextColor(getResources().getColor(
                        R.color.tab_button));
                // The task gets the parsed id as a parameter, so it does not depend on ageid being
                // set on the next line.
                new LoadAsyncTask().execute(Integer.parseInt(ageid_temp), PSIZE, curpage);

                ageid = Integer.parseInt(ageid_temp);
                // Required reading is requested by week; stage ageid maps to week ageid * 4, so
                // stage 5 gives week 20.
                week = ageid * 4;

                isBottomReflush_mama = false;
                // Drops the previous stage's required reading and next-stage rows before the
                // second tab is shown again.
                mama_list.clear();
                questionList2.clear();
                // Closes the stage menu; the back key uses the same call when this menu is open.
                scrollView.clickMenuBtn();

                break;

            case R.id.detailList:
                // 设置library项目被点击时背景颜色的改变
                changeDetailOnePressedState(position);
                mLibraryLeftAdapter.notifyDataSetInvalidated();
                // Shows the tapped category's subcategories and stores the position, which the
                // next subcategory tap uses to find ids in SharedData.cidList2.
                loadData(position);
                parentPosition = position;
                break;

            case R.id.detailList2:
                // Switches the centre to library mode: the tab buttons now mean all, resolved and
                // unresolved for this subcategory.
                changeView2();
                SharedData.isFirstView = false;
                // cid2 is read by getResultByStatus for all three library requests.
                SharedData.cid2 = SharedData.cidList2.get(parentPosition).get(
                        position);

                mEmptyView.setVisibility(View.VISIBLE);
                mPB.setVisibility(View.VISIBLE);
                mText.setText("正在加载中");
                mPrlListView4.setVisibility(View.GONE);
                pregnancy.setTextColor(getResources().getColor(R.color.white));
                mamaRequired.setTextColor(getResources().getColor(
                        R.color.tab_button));
                location.setTextColor(getResources().getColor(
                        R.color.tab_button));

                // The title shows the subcategory's name, looked up in SQLite by its id.
                mDbHelperMamaAsk.open();
                mTitle.setText(mDbHelperMamaAsk
                        .getSmallTypeBySmallId(SharedData.cid2));
                mDbHelperMamaAsk.close();
                // Rows of the previous subcategory are dropped and the three pages reset, so each
                // tab loads from page 1 when it is first shown.
                question_all.clear();
                question_resolved.clear();
                question_resolving.clear();
                page1 = page2 = page3 = 1;
                // Only the all tab loads now; resolved and resolving load when their tab is
                // tapped, because their lists are empty.
                new LoadDataStage_All().execute("0", "" + page1, "" + limit1);
                // Closes the library menu so the results are visible.
                scrollView.clickDetailBtn();

                break;

            default:
                break;

        }
    }

    /**
     * Restores the age-mode centre: default title, required and city labels, first tab highlighted
     * and only the same-age list visible among the six.
     */
    private void changeView1() {
        mTitle.setText(R.string.first_page_title);
        mamaRequired.setText("妈妈必修");
        location.setText(cityName);
        mPrlListView1.setVisibility(View.VISIBLE);
        pregnancy.setBackgroundDrawable(getResources().getDrawable(
                R.drawable.tap_left_on));
        mamaRequired.setBackgroundDrawable(getResources().getDrawable(
                R.drawable.tap_mid));
        location.setBackgroundDrawable(getResources().getDrawable(
                R.drawable.tap_right));
        pregnancy.setTextColor(getResources().getColor(R.color.white));
        mamaRequired.setTextColor(getResources().getColor(R.color.tab_button));
        location.setTextColor(getResources().getColor(R.color.tab_button));
        mPrlListView2.setVisibility(View.GONE);
        mPrlListView3.setVisibility(View.GONE);
        mPrlListView4.setVisibility(View.GONE);
        mPrlListView5.setVisibility(View.GONE);
        mPrlListView6.setVisibility(View.GONE);
    }

    /**
     * Relabels the tabs for library mode and leaves only the all list visible, with the first tab
     * highlighted.
     */
    private void changeView2() {
        pregnancy.setText("全部");
        mamaRequired.setText("已解决");
        location.setText("未解决");
        mPrlListView1.setVisibility(View.GONE);
        mPrlListView2.setVisibility(View.GONE);
        mPrlListView3.setVisibility(View.GONE);
        mPrlListView5.setVisibility(View.GONE);
        mPrlListView6.setVisibility(View.GONE);
        mPrlListView4.setVisibility(View.VISIBLE);
        pregnancy.setBackgroundDrawable(getResources().getDrawable(
                R.drawable.tap_left_on));
        mamaRequired.setBackgroundDrawable(getResources().getDrawable(
                R.drawable.tap_mid));
        location.setBackgroundDrawable(getResources().getDrawable(
                R.drawable.tap_right));
    }

    /**
     * Shows the subcategory names of the category at position; position must be below
     * SharedData.child.size().
     */
    public void loadData(int position) {
        detailList2.setAdapter(new LibraryAdapter(this, SharedData.child.get(position)));
    }

    /**
     * Allocates a flag per stage row at the list's current size, all false; it runs again after
     * StageInformation refills the list so the array length follows it.
     */
    private void initMenuPressed() {
        isPressed = new boolean[SharedData.listAgeName.size()];
        for (int i = 0; i < SharedData.listAgeName.size(); i++) {
            isPressed[i] = false;
        }
    }

    /**
     * Clears every flag and sets the tapped one; position must be below isPressed.length.
     */
    private void changePressedState(int position) {
        for (int i = 0; i < SharedData.listAgeName.size(); i++) {
            isPressed[i] = false;
        }
        isPressed[position] = true;
    }

    /**
     * The first parent starts selected, matching mLibraryAdapter showing child list 0.
     */
    private void initDetailOnePressed() {
        // With no categories the array is empty and no flag is set.
        isRightPressed = new boolean[SharedData.listParent.size()];
        if(SharedData.listParent.size() > 0){
            isRightPressed[0] = true;
        }
        for (int i = 1; i < SharedData.listParent.size(); i++) {
            isRightPressed[i] = false;
        }
    }

    /**
     * Same single-selection rule for the library categories, over the array sized by
     * initDetailOnePressed.
     */
    private void changeDetailOnePressedState(int position) {
        for (int i = 0; i < SharedData.listParent.size(); i++) {
            isRightPressed[i] = false;
        }
        isRightPressed[position] = true;
    }

    /**
     * Sets ageid from preferences: a visitor with an expected date gets the stage TimeUtil
     * computes from it, also stored in SharedData.ageid_visitor; a logged-in user with a baby age
     * gets SharedData.ageid_user parsed. A null date in either case gives 0, which callers treat
     * as unset.
     */
    private void manageAgeId(){
        String date = PfConfig.getInstance(this).getExpectedDate();
        //if never login
        if (!PfConfig.getInstance(this).getIsLogin()){
            // A date equal to TimeUtil.getNullDate counts as not set.
            if(!date.equals(TimeUtil.getNullDate())){
                ageid = TimeUtil.getStage(date);
                SharedData.ageid_visitor = ageid + "";
            }
            else {
                ageid = 0;
            }
        }
        else{
            //if login
            if (PfConfig.getInstance(this).getLoginBabyAge()
                    .equals(TimeUtil.getNullDate())) {
                ageid = 0;
            } else {
                ageid = Integer.parseInt(SharedData.ageid_user);
            }
        }
    }

    /**
     * Sets cityName and cityId: a logged-in user takes them from SharedData; a visitor takes the
     * stored location and looks its id up in SQLite, with a default city and id 2 when no usable
     * name or shared city list is present.
     */
    private void manageCity(){
        if(!PfConfig.getInstance(this).getIsLogin()){
            cityName = PfConfig.getInstance(this).getLocation().toString();
            if(cityName == null || cityName == "" || SharedData.cityName.size() <= 0){
                cityName = "广州";
                cityId = 2;
            }
            else{
                // The lookup gives 0 when the database has no match for the name.
                cityId = getCityIdByCityName(cityName);
            }
        }
        else{
            cityName = SharedData.cityname;
            cityId = Integer.parseInt(SharedData.cityid);
        }
    }

    /**
     * Appends one question with id 98 and fixed field text to questionList2.
     */
    public void loadData() {
        QuestionsList question = new QuestionsList();
        question.setId(98);
        question.setTitle("title");
        question.setDescription("description");
        question.setAuthor("author");
        question.setAuthorid("authorid");
        question.setAvatar("avatar");
        question.setAge("age");
        question.setCreattime("create");
        question.setCity("city");
        questionList2.add(question);
    }

    // 同龄问题列表
    private class LoadAsyncTask extends
            AsyncTask<Integer, Void, ArrayList<QuestionsList>> {
        /**
         * params are ageid, page size and page, sent as strings.
         */
        @Override
        protected ArrayList<QuestionsList> doInBackground(Integer... params) {
            String result = getResult(sameAgeUrl, "" + params[0], "" + params[1],
                    "" + params[2]);

            // Head loads and first loads replace the rows, and bottom loads append to them. They
            // fill a copy here, which onPostExecute makes questionList on the UI thread.
            ArrayList<QuestionsList> rows = new ArrayList<QuestionsList>(questionList);
            if(!isBottomRefresh)
            {
                rows.clear();
            }

            // HttpUtils reports a failed connection with this text, which onPostExecute turns into
            // the tap-to-retry message.
            if (result != null && result.equals("connecting failed")){
                msg = "connecting failed";
            }
            return getArrayList(result, rows);
        }

        @Override
        protected void onPostExecute(ArrayList<QuestionsList> list){
            // Recorded so a tap on the empty view repeats this same-age load.
            which_list = 1;
            // The parsed copy becomes questionList here, on the UI thread.
            questionList = list;
            Message msg ;
            if (list.size() == 0){
                mPrlListView1.setVisibility(View.GONE);
                // Its rows were cleared under the list's adapter: it gets an empty one before it
                // can be shown again, which later loads leave alone.
                mPrlListView1.setAdapter(new RelatedQuestionAdapter(FirstPageActivityNew.this,
                        new ArrayList<QuestionsList>()));
                mEmptyView.setVisibility(View.VISIBLE);
                mPB.setVisibility(View.GONE);
                // Only the connection-failure text allows a retry; a server message or an empty
                // reply shows no data and blocks the retry tap.
                if(FirstPageActivityNew.this.msg.equals("connecting failed")){
                    mText.setText("连接超时，请点击屏幕重新获取");
                    isContinueDownload = true;
                }
                else{
                    mText.setText("无相关数据");
                    isContinueDownload = false;
                }
            }
            else{
                mEmptyView.setVisibility(View.GONE);
                mPrlListView1.setVisibility(View.VISIBLE);


                // Fewer rows than a screen holds hide the pull header and footer: with
                // AMOUNT_A_SCREEN at 8, a list of 5 rows cannot be pulled.
                if(list.size() < SharedData.AMOUNT_A_SCREEN){
                    mPrlListView1.setFooterInvisible();
                    mPrlListView1.setHeaderInVisible();
                }
                RelatedQuestionAdapter adapter = new RelatedQuestionAdapter(
                        FirstPageActivityNew.this, list);
                // A bottom load passes the adapter through setBottomAdapter, and a head or first
                // load through setAdapter.
                if(isBottomRefresh){
                    mPrlListView1.setBottomAdapter(adapter);
                }
                else{
                    mPrlListView1.setAdapter(adapter);
                }
                // 首次显示后记录一屏可显示的条目数
                if(!PfConfig.getInstance(FirstPageActivityNew.this).getScreenNumSet()){
                    mPrlListView1.post(new Runnable() {
                        @Override
                        public void run(){
                            // Measured after layout through post: with rows 0 to 7 visible, 7 is
                            // stored, and the preference flag stops later measuring.
                            SharedData.AMOUNT_A_SCREEN = mPrlListView1.getLastVisiblePosition()
                                    -  mPrlListView1.getFirstVisiblePosition( );
                            PfConfig.getInstance(FirstPageActivityNew.this).setScreenNumSet(true);
                        }
                    });
                }
                adapter.notifyDataSetChanged();
            }
            // Message 3 follows a head refresh and 7 a bottom refresh; a plain load, with both
            // flags false, sends neither.
            if (isHeadRefresh){
                msg = mPrlListView1.mHandler.obtainMessage();
                msg.what = 3;
                mPrlListView1.mHandler.sendMessage(msg);
            }
            else if (isBottomRefresh){
                msg = mPrlListView1.mHandler.obtainMessage();
                msg.what = 7;
                mPrlListView1.mHandler.sendMessage(msg);
            }
        }
    }

    /**
     * Handles the home tab, the three tab buttons, both header buttons, the empty view and both
     * side-menu retry views by view id.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnFirst:
                System.out.println("我是第一个按钮");
                System.out.println("ageid_one=" + ageid);
                // The home tab reloads only when TimeUtil.isEffect returns true; it then
                // re-derives stage, week and city and shows page 1 of the same-age list.
                if(TimeUtil.isEffect()){
                    changeView1();

                    SharedData.isFirstView = true;
                    manageAgeId();
                    manageWeek();
                    if (ageid == 0) // 未设置预产期或宝宝年龄
                    {
                        pregnancy.setText("孕一个月");
                        ageid = 1;
                    } else {
                        pregnancy.setText(TimeUtil.getAgeByAgeId(ageid));
                    }

                    // ageid is 1-based and the stage list is 0-based, so stage 5 selects row 4.
                    // Before the stages are loaded there is no row to select.
                    if (mStageAdapter != null) {
                        changePressedState(ageid-1);
                        mStageAdapter.notifyDataSetInvalidated();
                    }

                    curpage = 1;
                    isBottomRefresh = false;
                    new LoadAsyncTask().execute(ageid, PSIZE,
                            curpage);

                    manageCity();

                    location.setText(cityName); // 同城
                    location.setOnClickListener(this);
                    list_group.clear();
                    list_group.add(TimeUtil.getAgeByAgeId(ageid) + "必读");
                    list_group.add(TimeUtil.getAgeByAgeId(ageid + 1) + "的妈妈正在问--");
                    // Required reading of the old stage is dropped, and the group click block is
                    // installed again as in init.
                    isBottomReflush_mama = false;
                    mama_list.clear();

                    mPrlListView2.setGroupIndicator(null); // 去掉expandableList自带的小箭头
                    // 拦截群组点击，使群组不会折叠
                    mPrlListView2.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
                        @Override
                        public boolean onGroupClick(ExpandableListView parent, View v,
                                                    int groupPosition, long id) {
                            return true;
                        }
                    });
                }
                break;

            // First tab: in library mode it shows the all list, loading page 1 when empty and
            // otherwise rebinding the cached rows; in age mode it does the same with the same-age
            // list.
            case R.id.neck_boutton_one:
                mamaRequired.setBackgroundDrawable(getResources().getDrawable(
                        R.drawable.tap_mid));
                pregnancy.setBackgroundDrawable(getResources().getDrawable(
                        R.drawable.tap_left_on));
                location.setBackgroundDrawable(getResources().getDrawable(
                        R.drawable.tap_right));
                pregnancy.setTextColor(getResources().getColor(R.color.white));
                mamaRequired.setTextColor(getResources().getColor(
                        R.color.tab_button));
                location.setTextColor(getResources().getColor(
                        R.color.tab_button));
                // isFirstView false means the tabs act on the subcategory lists.
                if (!SharedData.isFirstView) {
                    MobclickAgent.onEvent(this, "Tab_All");
                    mPrlListView5.setVisibility(View.GONE);
                    mPrlListView6.setVisibility(View.GONE);
                    mPrlListView4.setVisibility(View.VISIBLE);
                    mEmptyView.setVisibility(View.GONE);
                    if (question_all.size() == 0) {
                        page1 = 1;
                        mEmptyView.setVisibility(View.VISIBLE);
                        mPB.setVisibility(View.VISIBLE);
                        mText.setText("正在加载中");
                        mPrlListView1.setVisibility(View.GONE);
                        new LoadDataStage_All().execute("0", "" + page1,
                                "" + limit1);
                    } else {
                        mPrlListView4.setAdapter(new RelatedQuestionAdapter(
                                this, question_all));
                    }
                } else {
                    mPrlListView2.setVisibility(View.GONE);
                    mPrlListView3.setVisibility(View.GONE);
                    mPrlListView1.setVisibility(View.VISIBLE);
                    mEmptyView.setVisibility(View.GONE);
                    if (questionList.size() == 0) {
                        mEmptyView.setVisibility(View.VISIBLE);
                        mPB.setVisibility(View.VISIBLE);
                        mText.setText("正在加载中");
                        mPrlListView1.setVisibility(View.GONE);
                        new LoadAsyncTask().execute(ageid, PSIZE,
                                curpage);
                    } else {
                        mPrlListView1.setAdapter(new RelatedQuestionAdapter(this,
                                questionList));
                    }
                    mPrlListView2.setSelection(1);
                }
                break;

            // Second tab: the resolved list in library mode; in age mode it reloads required
            // reading on every tap, with no cached rebind.
            case R.id.neck_boutton_two:
                mamaRequired.setBackgroundDrawable(getResources().getDrawable(
                        R.drawable.tap_mid_on));
                pregnancy.setBackgroundDrawable(getResources().getDrawable(
                        R.drawable.tap_left));
                location.setBackgroundDrawable(getResources().getDrawable(
                        R.drawable.tap_right));
                mamaRequired.setTextColor(getResources().getColor(
                        R.color.white));
                pregnancy
                        .setTextColor(getResources().getColor(R.color.tab_button));
                location.setTextColor(getResources().getColor(
                        R.color.tab_button));
                if (!SharedData.isFirstView) {
                    MobclickAgent.onEvent(this, "Tab_Resolved");
                    mPrlListView4.setVisibility(View.GONE);
                    mPrlListView6.setVisibility(View.GONE);
                    mPrlListView5.setVisibility(View.VISIBLE);
                    mEmptyView.setVisibility(View.GONE);
                    if (question_resolved.size() == 0) {
                        page2 = 1;
                        mEmptyView.setVisibility(View.VISIBLE);
                        mPB.setVisibility(View.VISIBLE);
                        mText.setText("正在加载中");
                        mPrlListView5.setVisibility(View.GONE);
                        new LoadDataStage_Resolved().execute("2", "" + page2,
                                "" + limit2);
                    } else {
                        mPrlListView5.setAdapter(new RelatedQuestionAdapter(
                                this, question_resolved));

                  }
                } else {
                    // As a head refresh, LoadAsyncTask2 clears questionList2, scrolls to row 1 and
                    // sends message 3 when done.
                    isHeadRefresh = true;
                    isBottomRefresh = false;

                    mPrlListView1.setVisibility(View.GONE);
                    mPrlListView3.setVisibility(View.GONE);
                    mPrlListView2.setVisibility(View.VISIBLE);
                    mEmptyView.setVisibility(View.GONE);

                    mEmptyView.setVisibility(View.VISIBLE);
                    mPB.setVisibility(View.VISIBLE);
                    mText.setText("正在加载中");
                    mPrlListView5.setVisibility(View.GONE);
                    new LoadAsynBX().execute(1, week, 10);
                }
                break;

            // Third tab: the resolving list in library mode, the same-city list in age mode,
            // loaded from page 1 only when no rows are cached.
            case R.id.neck_boutton_three:
                mamaRequired.setBackgroundDrawable(getResources().getDrawable(
                        R.drawable.tap_mid));
                pregnancy.setBackgroundDrawable(getResources().getDrawable(
                        R.drawable.tap_left));
                location.setBackgroundDrawable(getResources().getDrawable(
                        R.drawable.tap_right_on));
                location.setTextColor(getResources().getColor(R.color.white));
                mamaRequired.setTextColor(getResources().getColor(
                        R.color.tab_button));
                pregnancy.setTextColor(getResources()
                        .getColor(R.color.tab_button));
                if (!SharedData.isFirstView) {
                    MobclickAgent.onEvent(this, "Tab_UnResolved");
                    mPrlListView4.setVisibility(View.GONE);
                    mPrlListView5.setVisibility(View.GONE);
                    mPrlListView6.setVisibility(View.VISIBLE);
                    mEmptyView.setVisibility(View.GONE);
                    if (question_resolving.size() == 0) {
                        page3 = 1;
                        mEmptyView.setVisibility(View.VISIBLE);
                        mPB.setVisibility(View.VISIBLE);
                        mText.setText("正在加载中");
                        mPrlListView6.setVisibility(View.GONE);
                        new LoadDataStage_Resolving().execute("1", "" + page3,
                                "" + limit3);
                    } else {
                        mPrlListView6.setAdapter(new RelatedQuestionAdapter(
                                this, question_resolving));
                    }
                } else {
                    mPrlListView3.setVisibility(View.VISIBLE);
                    mPrlListView1.setVisibility(View.GONE);
                    mPrlListView2.setVisibility(View.GONE);
                    mEmptyView.setVisibility(View.GONE);

                    if (questionListTC.size() == 0) {
                        mEmptyView.setVisibility(View.VISIBLE);
                        mPB.setVisibility(View.VISIBLE);
                        mText.setText("正在加载中");
                        mPrlListView3.setVisibility(View.GONE);
                        new loadAsynDataTC().execute(cityId, PSIZE, 1);
                    } else {
                        mPrlListView3.setAdapter(new RelatedQuestionAdapter(this,
                                questionListTC));
                    }
                }
                break;

            case R.id.left_button:
                // 点击快捷按钮时被执行事件
                MobclickAgent.onEvent(this, "Home_Stage");
                // Sets MenuHorizontalScrollView.FROM to 1 before opening the stage menu.
                MenuHorizontalScrollView.FROM = 1;
                scrollView.clickMenuBtn();
                break;

            case R.id.right_button:
                MobclickAgent.onEvent(this, "Home_Answer");
                scrollView.clickDetailBtn();
                break;

            case R.id.lv_empty_view:
                // The retry runs only when the last result was a timeout; clearing the flag first
                // makes further taps wait for this load's result.
                if (isContinueDownload) {
                    isContinueDownload = false;
                    mPB.setVisibility(View.VISIBLE);
                    mText.setText("正在加载...");
                    // msg is emptied so a stale failure text does not decide the next result's
                    // message.
                    msg = "";
                    // 加载数据
                    switch (which_list) {
                        case 1: // 相同年龄
                            new LoadAsyncTask().execute(ageid, PSIZE, 1);
                            break;
                        case 2: // 妈妈必备
                            new LoadAsynBX().execute(1, week, 10);
                            break;
                        case 3:// 同城
                            new loadAsynDataTC().execute(cityId, PSIZE, 1);
                            break;
                        case 4: // 全部
                            new LoadDataStage_All().execute("0",
                                    "" + page1, "" + limit1);
                            break;
                        case 5: // 已解决
                            new LoadDataStage_Resolved().execute("2",
                                    "" + page2, "" + limit2);
                            break;
                        case 6:// 待解决
                            new LoadDataStage_Resolving().execute("1",
                                    "" + page3, "" + limit3);
                            break;
                    }
                }
                break;

            case R.id.no_data:
                // The retry view is disabled until StageInformation fails, so taps cannot start
                // parallel loads; on success the view is hidden.
                mNoData.setClickable(false);
                menuLoadingBar.setVisibility(View.VISIBLE);
                menuText.setText(R.string.loading);

                new StageInformation().execute();

                break;

            case R.id.no_data2:
                // Same for the library: CategoryInformation makes the view clickable again only on
                // failure.
                mNoData2.setClickable(false);
                menuLoadingBar2.setVisibility(View.VISIBLE);
                menuText2.setText(R.string.loading);

                new CategoryInformation().execute();

                break;
            default:
                break;
        }

    }

    /**
     * Loads the required-reading items for a week and, unless the connection failed, chains
     * LoadAsyncTask2 for the next stage's questions; both results fill the expandable list. params
     * are type, week and item count.
     */
    private class LoadAsynBX extends
            AsyncTask<Object, Void, ArrayList<MamaNecessary>> {

        @Override
        protected ArrayList<MamaNecessary> doInBackground(Object... params) {
            String result = getResultMamaRequired(mamaRequiredUrl, params[0].toString(),
                    params[1].toString(), params[2].toString());
            if (result != null && result.equals("connecting failed")){
                msg = "connecting failed";
            }
            if (result != null) {

                if(!isBottomReflush_mama){
                    mama_list.clear();
                }
                try {
                    JSONObject jo = new JSONObject(result);
                    int status = jo.getInt("status");
                    String msg;
                    if (1 == status) // 获取数据成功
                    {
                        JSONObject data = jo.getJSONObject("data");
                        // Items are keyed "0" to "9" inside data; reading stops at the first
                        // missing key, so at most ten are added, and keys 0 to 3 give four.
                        for (int i = 0; i < 10; i++) {
                            if (data.isNull(i + "")) {
                                break;
                            }
                            JSONObject obj = data.getJSONObject(i + "");
                            MamaNecessary necessary = new MamaNecessary();
                            necessary.setId(obj.getInt("id"));
                            necessary.setTitle(obj.getString("title"));
                            necessary.setSub_title(obj.getString("sub_title"));
                            necessary.setContent(obj.getString("content"));
                            mama_list.add(necessary);
                        }
                        return mama_list;
                    }
                    // A status other than 1 stores errmsg.msg in the activity's msg field; the
                    // local msg only carries it there.
                    JSONObject errmsg = jo.getJSONObject("errmsg");
                    msg = errmsg.getString("msg");
                    FirstPageActivityNew.this.msg = msg;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // null unless the status was 1; onPostExecute does not read its argument.
            return null;
        }

        @Override
        protected void onPostExecute(ArrayList<MamaNecessary> result) {
            // Set before the decision below, so a retry tap reloads required reading.
            which_list = 2;
            if(msg.equals("connecting failed")){
                mPrlListView2.setVisibility(View.GONE);
                mEmptyView.setVisibility(View.VISIBLE);
                mPB.setVisibility(View.GONE);
                if(msg.equals("connecting failed")){
                    mText.setText("连接超时，请点击屏幕重新获取");
                    isContinueDownload = true;
                }
                else{
                    mText.setText(msg);
                    isContinueDownload = false;
                }
            }
            else{
                // Unless msg holds the connection failure, the next-stage load follows with page
                // curpage, and it is that task which shows the list.
                int i;
                if(ageid > 51){
                    i = ageid;
                }
                else{
                    i = ageid + 1;
                }
                new LoadAsyncTask2().execute(i, PSIZE, curpage);
            }
        }
    }

    // 下一阶段妈妈正在问的问题列表
    private class LoadAsyncTask2 extends
            AsyncTask<Integer, Void, ArrayList<QuestionsList>> {

        /**
         * params are the next stage's ageid, page size and page.
         */
        @Override
        protected ArrayList<QuestionsList> doInBackground(Integer... params) {
            String result = getResultNext(MamaConfig.getMotherAskReadNextUrl(), "" + params[0], "" + params[1],
                    "" + params[2]);

            if (result != null && result.equals("connecting failed")) {
                msg = "connecting failed";
            }

            // A non-bottom load replaces questionList2; a bottom pull appends the next page.
            if (!isBottomRefresh) {
                questionList2.clear();
            }

            return getArrayList(result, questionList2);
        }

        @Override
        protected void onPostExecute(ArrayList<QuestionsList> list1) {
            which_list = 2;
            // A new adapter over the group titles, questionList2 and mama_list is built for each
            // result.
            mExpandableAdapter = new ExpandableAdapter(list_group, questionList2,
                    mama_list, FirstPageActivityNew.this);

            // Empty when there are no group titles or neither list has rows; with required reading
            // but no next-stage questions the list still shows.
            if(list_group.size() == 0 || (mama_list.size() == 0 &&  questionList2.size() == 0)){
                mPrlListView2.setVisibility(View.GONE);
                mEmptyView.setVisibility(View.VISIBLE);
                mPB.setVisibility(View.GONE);
                if(msg.equals("connecting failed")){
                    mText.setText("连接超时，请点击屏幕重新获取");
                    isContinueDownload = true;
                }
                else{
                    mText.setText("无相关数据");
                    isContinueDownload = false;
                }
            }
            else{
                mEmptyView.setVisibility(View.GONE);
                mPrlListView2.setVisibility(View.VISIBLE);

                // Counts group titles plus required-reading items: 2 titles and 3 items make 5,
                // which hides header and footer when a screen holds 8.
                if (list_group.size() + mama_list.size() < SharedData.AMOUNT_A_SCREEN) {
                    mPrlListView2.setFooterInvisible();
                    mPrlListView2.setHeaderInVisible();
                }

                if (isFirst) {
                    mPrlListView2.setAdapter(mExpandableAdapter);

                    // Groups are expanded after each setAdapter because group clicks are consumed,
                    // so a collapsed group could not be opened by a tap.
                    for (int i = 0; i < (mExpandableAdapter.getGroupCount()); i++) {
                        mPrlListView2.expandGroup(i);
                    }
                    mPrlListView2.setSelection(1);
                }
                else {
                    mPrlListView2.setAdapter(mExpandableAdapter);
                    mExpandableAdapter.notifyDataSetChanged();
                    for (int i = 0; i < (mExpandableAdapter.getGroupCount()); i++) {
                        mPrlListView2.expandGroup(i);
                    }

                }

                // A head refresh scrolls to row 1; otherwise to questionList2.size() - 1, so 10
                // questions give position 9.
                if (isHeadRefresh) {
                    mPrlListView2.setSelection(1);
                }
                else{
                    mPrlListView2.setSelection(questionList2.size() - 1);
                }
            }

            if (isHeadRefresh){
                Message msg = mPrlListView2.mHandler.obtainMessage();
                msg.what = 3;
                mPrlListView2.mHandler.sendMessage(msg);
            }
            else if (isBottomRefresh){
                Message msg = mPrlListView2.mHandler.obtainMessage();
                msg.what = 7;
                mPrlListView2.mHandler.sendMessage(msg);
            }
        }
    }

    /**
     * Signs with TokenUtil.getToken2 instead of getToken. The pn argument is sent as prepage,
     * while pn and page are fixed to "1": called with ("1", "12", "10") it sends type 1, week 12
     * and prepage 10.
     */
    public String getResultMamaRequired(String url, String type, String week, String pn) {
        TreeMap<String, String> map = new TreeMap<String, String>();
        long t = System.currentTimeMillis() / 1000;
        map.put("t", String.valueOf(t));
        map.put("flat", "1");
        map.put("type", type);
        map.put("week", week);
        map.put("pn", "1");
        map.put("page", "1");
        map.put("prepage", pn);
        map.put("token", TokenUtil.getToken2(map));
        return HttpUtils.post(url, map);
    }

    /**
     * Loads same-city questions; params are cityId, page size and page.
     */
    private class loadAsynDataTC extends
            AsyncTask<Integer, Void, ArrayList<QuestionsList>> {

        @Override
        protected ArrayList<QuestionsList> doInBackground(Integer... params) {
            String result = getResultSameCity(sameCityUrl, "" + params[0], "" + params[1],
                    "" + params[2]);
            if (result != null && result.equals("connecting failed")) {
                msg = "connecting failed";
            }
            // Rows are replaced unless isBottomRefreshTC is set.
            if (!isBottomRefreshTC) {
                questionListTC.clear();
            }
            return getArrayList(result,
                    questionListTC);
        }

        @Override
        protected void onPostExecute(ArrayList<QuestionsList> list2) {
            which_list = 3;
            // Checks questionListTC, the list just filled, to choose between rows and the empty
            // view.
            if(questionListTC.size() > 0){
                mEmptyView.setVisibility(View.GONE);
                mPrlListView3.setVisibility(View.VISIBLE);
                if(list2.size() < SharedData.AMOUNT_A_SCREEN){
                    mPrlListView3.setFooterInvisible();
                    mPrlListView3.setHeaderInVisible();
                }
                RelatedQuestionAdapter adapter = new RelatedQuestionAdapter(
                        FirstPageActivityNew.this, list2);
                // A bottom pull hands the adapter to setBottomAdapter, other loads to setAdapter.
                if(isBottomRefreshTC){
                    mPrlListView3.setBottomAdapter(adapter);
                }
                else{
                    mPrlListView3.setAdapter(adapter);
                }
                adapter.notifyDataSetChanged();

            }
            else{
                mPrlListView3.setVisibility(View.GONE);
                mEmptyView.setVisibility(View.VISIBLE);
                mPB.setVisibility(View.GONE);
                if(msg.equals("connecting failed")){
                    mText.setText("连接超时，请点击屏幕重新获取");
                    isContinueDownload = true;
                }
                else{
                    mText.setText("无相关数据");
                    isContinueDownload = false;
                }
            }

            if (isHeadRefrshTC){
                Message msg = mPrlListView3.mHandler.obtainMessage();
                msg.what = 3;
                mPrlListView3.mHandler.sendMessage(msg);
            }
            else if (isBottomRefreshTC){
                Message msg = mPrlListView3.mHandler.obtainMessage();
                msg.what = 7;
                mPrlListView3.mHandler.sendMessage(msg);

            }
        }
    }

    // 同城问题列表请求
    public String getResultSameCity(String url, String cityid, String psize,
                             String curPage) {
        // Same signing as getResult with cityid in place of ageid and an empty "param" entry,
        // which the token also covers.
        TreeMap<String, String> map = new TreeMap<String, String>();
        long t = System.currentTimeMillis() / 1000;
        map.put("t", String.valueOf(t));
        map.put("flat", "1");
        map.put("cityid", cityid);
        map.put("param", "");
        map.put("psize", psize);
        map.put("page", curPage);
        map.put("token", TokenUtil.getToken(map));
        return HttpUtils.post(url, map);
    }

    // ------------------------------选中妈妈全部的适配器--------------------------------
    private class LoadDataStage_All extends AsyncTask<String, Void, String> {

        /**
         * params are status, page and limit; the subcategory comes from SharedData.cid2 inside
         * getResultByStatus.
         */
        @Override
        protected String doInBackground(String... params) {
            String result = getResultByStatus(params[0], params[1] + "",
                    params[2] + "");

            if (result != null && result.equals("connecting failed")){
                msg = "connecting failed";
            }
            // An empty or null reply skips parsing, and msg keeps what it held before.
            if (!TextUtils.isEmpty(result)) {
                try {
                    JSONObject json = new JSONObject(result);
                    int status = json.getInt("status");
                    if (status == 1) {

                        // Rows are cleared only after a status 1 reply, so a failed head refresh
                        // keeps the old rows on screen.
                        if(!isBottomReflush_all){
                            question_all.clear();
                        }
                        JSONObject data = json.getJSONObject("data");
                        JSONArray list = data.getJSONArray("list");
                        for (int i = 0; i < list.length(); i++) {
                            JSONObject js = list.getJSONObject(i);
                            QuestionsList question = new QuestionsList();
                            question.setId(js.getInt("id"));
                            // avatar, age and city may be JSON null and become empty strings;
                            // author, authorid, title, creattime and answers are required, and a
                            // missing one ends the parse with a JSONException.
                            if (!js.isNull("avatar")) {
                                question.setAvatar(js.getString("avatar"));
                            } else {
                                question.setAvatar("");
                            }
                            if (!js.isNull("age")) {
                                question.setAge(js.getString("age"));
                            } else {
                                question.setAge("");
                            }
                            if (!js.isNull("city")) {
                                question.setCity(js.getString("city"));
                            } else {
                                question.setCity("");
                            }
                            question.setAuthor(js.getString("author"));
                            question.setAuthorid(js.getString("authorid"));
                            question.setTitle(js.getString("title"));
                            question.setCreattime(js.getString("creattime"));
                            question.setAnswers(js.getInt("answers"));
                            question_all.add(question);
                        }
                        maxpage1 = data.getInt("maxpage");
                    }
                    // errmsg is read even after a successful list. If it is missing, the
                    // JSONException lands after the rows and maxpage1 are already stored, so they
                    // are kept.
                    JSONObject errmsg = json.getJSONObject("errmsg");
                    msg = errmsg.getString("msg");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // onPostExecute reads the msg field rather than this return value.
            return msg;

        }

        @Override
        protected void onPostExecute(String result) {
            // Records tab 4 for a retry and decides on question_all, the list just filled.
            which_list = 4;
            if (question_all.size() > 0) {
                mEmptyView.setVisibility(View.GONE);
                mPrlListView4.setVisibility(View.VISIBLE);
                // Same screen-size test as the other lists, on the full accumulated row count.
                if(question_all.size() < SharedData.AMOUNT_A_SCREEN){
                    mPrlListView4.setFooterInvisible();
                    mPrlListView4.setHeaderInVisible();
                }
                RelatedQuestionAdapter adapter = new RelatedQuestionAdapter(
                        FirstPageActivityNew.this, question_all);
                // A bottom pull hands the adapter to setBottomAdapter, other loads to setAdapter.
                if(isBottomReflush_all){
                    mPrlListView4.setBottomAdapter(adapter);
                }
                else{
                    mPrlListView4.setAdapter(adapter);
                }
                adapter.notifyDataSetChanged();
            } else {
                mPrlListView4.setVisibility(View.GONE);
                mEmptyView.setVisibility(View.VISIBLE);
                mPB.setVisibility(View.GONE);
                if(msg.equals("connecting failed")){
                    mText.setText("连接超时，请点击屏幕重新获取");
                    isContinueDownload = true;
                }
                else{
                    mText.setText("无相关数据");
                    isContinueDownload = false;
                }
            }
            if (isHeadRefresh_all){
                Message msg = mPrlListView4.mHandler.obtainMessage();
                msg.what = 3;
                mPrlListView4.mHandler.sendMessage(msg);
            }
            else if (isBottomReflush_all){
                Message msg = mPrlListView4.mHandler.obtainMessage();
                msg.what = 7;
                mPrlListView4.mHandler.sendMessage(msg);
            }
        }

    }

    // ------------------------------选中妈妈已解决的适配器--------------------------------
    private class LoadDataStage_Resolved extends
            AsyncTask<String, Void, String> {

        /**
         * Same request and parse as the all task with status "2", page2 and maxpage2, filling
         * question_resolved.
         */
        @Override
        protected String doInBackground(String... params) {
            String result = getResultByStatus(params[0], params[1] + "",
                    params[2] + "");

            if (result != null && result.equals("connecting failed")){
                msg = "connecting failed";
            }

            if (!TextUtils.isEmpty(result)) {
                try {
                    JSONObject json = new JSONObject(result);
                    int status = json.getInt("status");
                    if (status == 1) {

                        // Cleared only on status 1 and when the load is not a bottom pull.
                        if(!isBottomReflush_resolved){
                            question_resolved.clear();
                        }

                        JSONObject data = json.getJSONObject("data");
                        JSONArray list = data.getJSONArray("list");
                        for (int i = 0; i < list.length(); i++) {
                            JSONObject js = list.getJSONObject(i);
                            QuestionsList question = new QuestionsList();
                            question.setId(js.getInt("id"));
                            if (!js.isNull("avatar")) {
                                question.setAvatar(js.getString("avatar"));
                            } else {
                                question.setAvatar("");
                            }
                            if (!js.isNull("age")) {
                                question.setAge(js.getString("age"));
                            } else {
                                question.setAge("");
                            }
                            if (!js.isNull("city")) {
                                question.setCity(js.getString("city"));
                            } else {
                                question.setCity("");
                            }
                            question.setAuthor(js.getString("author"));
                            question.setAuthorid(js.getString("authorid"));
                            question.setTitle(js.getString("title"));
                            question.setCreattime(js.getString("creattime"));
                            question.setAnswers(js.getInt("answers"));
                            question_resolved.add(question);
                        }
                        maxpage2 = data.getInt("maxpage");
                    }
                    JSONObject errmsg = json.getJSONObject("errmsg");
                    msg = errmsg.getString("msg");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return msg;

        }

        @Override
        protected void onPostExecute(String result) {
            // Records tab 5 for a retry and decides on question_resolved.
            which_list = 5;
            if (question_resolved.size() > 0) {
                mEmptyView.setVisibility(View.GONE);
                mPrlListView5.setVisibility(View.VISIBLE);
                if(question_resolved.size() < SharedData.AMOUNT_A_SCREEN){
                    mPrlListView5.setFooterInvisible();
                    mPrlListView5.setHeaderInVisible();
                }
                RelatedQuestionAdapter adapter = new RelatedQuestionAdapter(
                        FirstPageActivityNew.this, question_resolved);
                if(isBottomReflush_resolved){
                    mPrlListView5.setBottomAdapter(adapter);
                }
                else{
                    mPrlListView5.setAdapter(adapter);
                }
                adapter.notifyDataSetChanged();

            } else {
                mPrlListView5.setVisibility(View.GONE);
                mEmptyView.setVisibility(View.VISIBLE);
                mPB.setVisibility(View.GONE);
                if(msg.equals("connecting failed")){
                    mText.setText("连接超时，请点击屏幕重新获取");
                    isContinueDownload = true;
                }
                else{
                    mText.setText("无相关数据");
                    isContinueDownload = false;
                }

            }
            if (isHeadReflush_resolved){
                Message msg = mPrlListView5.mHandler.obtainMessage();
                msg.what = 3;
                mPrlListView5.mHandler.sendMessage(msg);
            }
            else if (isBottomReflush_resolved){
                Message msg = mPrlListView5.mHandler.obtainMessage();
                msg.what = 7;
                mPrlListView5.mHandler.sendMessage(msg);

            }
        }
    }

    // ------------------------------选中妈妈待解决--------------------------------
    private class LoadDataStage_Resolving extends
            AsyncTask<String, Void, String> {

        /**
         * Same as the resolved task with status "1", page3 and maxpage3, filling
         * question_resolving.
         */
        @Override
        protected String doInBackground(String... params) {
            String result = getResultByStatus(params[0], params[1] + "",
                    params[2] + "");

            if (result != null && result.equals("connecting failed")){
                msg = "connecting failed";
            }

            if (!TextUtils.isEmpty(result)) {
                try {
                    JSONObject json = new JSONObject(result);
                    int status = json.getInt("status");
                    if (status == 1) {

                        if(!isBottomReflush_resolving){
                            question_resolving.clear();
                        }

                        JSONObject data = json.getJSONObject("data");
                        JSONArray list = data.getJSONArray("list");
                        for (int i = 0; i < list.length(); i++) {
                            JSONObject js = list.getJSONObject(i);
                            QuestionsList question = new QuestionsList();
                            question.setId(js.getInt("id"));
                            if (!js.isNull("avatar")) {
                                question.setAvatar(js.getString("avatar"));
                            } else {
                                question.setAvatar("");
                            }
                            if (!js.isNull("age")) {
                                question.setAge(js.getString("age"));
                            } else {
                                question.setAge("");
                            }
                            if (!js.isNull("city")) {
                                question.setCity(js.getString("city"));
                            } else {
                                question.setCity("");
                            }
                            question.setAuthor(js.getString("author"));
                            question.setAuthorid(js.getString("authorid"));
                            question.setTitle(js.getString("title"));
                            question.setCreattime(js.getString("creattime"));
                            question.setAnswers(js.getInt("answers"));
                            question_resolving.add(question);
                        }
                        maxpage3 = data.getInt("maxpage");
                    }
                    JSONObject errmsg = json.getJSONObject("errmsg");
                    msg = errmsg.getString("msg");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Returns null; onPostExecute reads only the fields.
            return null;

        }

        @Override
        protected void onPostExecute(String result) {
            // Records tab 6 for a retry and decides on question_resolving.
            which_list = 6;
            if (question_resolving.size() > 0) {
                mEmptyView.setVisibility(View.GONE);
                mPrlListView6.setVisibility(View.VISIBLE);
                if(question_resolving.size() < SharedData.AMOUNT_A_SCREEN){
                    mPrlListView6.setFooterInvisible();
                    mPrlListView6.setHeaderInVisible();
                }
                RelatedQuestionAdapter adapter = new RelatedQuestionAdapter(
                        FirstPageActivityNew.this, question_resolving);
                if(isBottomReflush_resolving){
                    mPrlListView6.setBottomAdapter(adapter);
                }
                else{
                    mPrlListView6.setAdapter(adapter);
                }
                adapter.notifyDataSetChanged();

            } else {
                mPrlListView6.setVisibility(View.GONE);
                mEmptyView.setVisibility(View.VISIBLE);
                mPB.setVisibility(View.GONE);
                if(msg.equals("connecting failed")){
                    mText.setText("连接超时，请点击屏幕重新获取");
                    isContinueDownload = true;
                }
                else{
                    mText.setText("无相关数据");
                    isContinueDownload = false;
                }
            }
            if (isHeadReflush_resolving){
                Message msg = mPrlListView6.mHandler.obtainMessage();
                msg.what = 3;
                mPrlListView6.mHandler.sendMessage(msg);
            }
            else if (isBottomReflush_resolving){

                Message msg = mPrlListView6.mHandler.obtainMessage();
                msg.what = 7;
                mPrlListView6.mHandler.sendMessage(msg);
            }
        }
    }

    // 答疑类别以及信息获取　AsyncTask
    private class CategoryInformation extends
            AsyncTask<Void, String, Boolean> {

        /**
         * Rebuilds the library from the category reply: SharedData.listParent, cidList1, child and
         * cidList2 are cleared first and refilled in one order, so index i of each refers to the
         * same parent category.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            SharedData.listParent.clear();
            SharedData.cidList1.clear();
            SharedData.cidList2.clear();
            SharedData.child.clear();
            // The static child lists may hold what an earlier load, also one broken off part way, added.
            for (ArrayList<String> list : Arrays.asList(listChild1, listChild2, listChild3, listChild4,
                    listChild7, listChild8, listChild9, listChild81, listChild82, listChild1_id,
                    listChild2_id, listChild3_id, listChild4_id, listChild7_id, listChild8_id,
                    listChild9_id, listChild81_id, listChild82_id)) {
                list.clear();
            }

            // Signed with flat and t only.
            TreeMap<String, String> treeMap = getTreeMap();
            String result = HttpUtils.post(MamaConfig.getCateUrl(), treeMap);
            boolean isSuccess = false;
            // A null reply leaves isSuccess false and the shared lists empty.
            if (result != null) {
                try {
                    JSONObject jo = new JSONObject(result);
                    int status = jo.getInt("status");
                    String msg; // 消息提示内容

                    if (status == 1) {
                        isSuccess = true;
                        JSONObject data = jo.getJSONObject("data");
                        // 大类1至9（跳过5、6），各自的小类id为固定区间
                        for (int i = 1; i <= 9; i++) {
                            // Parents 1, 2, 3, 4, 7, 8 and 9 come from this loop and 81 and 82
                            // from the next, nine in all, matching the nine child lists added
                            // below.
                            if (i != 5 && i != 6) {
                                JSONObject data1 = data
                                        .getJSONObject(i + "");
                                SharedData.listParent.add(data1
                                        .getString("name"));
                                SharedData.cidList1.add(data1
                                        .getString("id"));
                                JSONObject child = data1
                                        .getJSONObject("child");
                                if (i == 1) {
                                    // Key ranges give 18 subcategories for parent 1, 12 for 2, 9
                                    // for 3, 11 plus key "5" for 4, 10 for 7, 10 for 8 and 11 for
                                    // 9; a missing key throws and fails the load.
                                    for (int j = 22; j <= 39; j++) {
                                        JSONObject ch = child
                                                .getJSONObject(j
                                                        + "");
                                        listChild1.add(ch
                                                .getString("name"));
                                        listChild1_id
                                                .add(ch.getString("id"));
                                    }
                                }
                                else if (i == 2) {
                                    for (int j = 10; j <= 21; j++) {
                                        JSONObject ch = child
                                                .getJSONObject(j
                                                        + "");
                                        listChild2.add(ch
                                                .getString("name"));
                                        listChild2_id
                                                .add(ch.getString("id"));
                                    }
                                }
                                else if (i == 3) {
                                    for (int j = 40; j <= 48; j++) {
                                        JSONObject ch = child
                                                .getJSONObject(j
                                                        + "");
                                        listChild3.add(ch
                                                .getString("name"));
                                        listChild3_id
                                                .add(ch.getString("id"));
                                    }
                                }
                                else if (i == 4) {
                                    for (int j = 49; j <= 59; j++) {
                                        JSONObject ch = child
                                                .getJSONObject(j
                                                        + "");
                                        listChild4.add(ch
                                                .getString("name"));
                                        listChild4_id
                                                .add(ch.getString("id"));

                                    }
                                    // Parent 4 also takes the child keyed "5", appended after its
                                    // range.
                                    JSONObject ch = child
                                            .getJSONObject("5");
                                    listChild4.add(ch
                                            .getString("name"));
                                    listChild4_id
                                            .add(ch.getString("id"));
                                }
                                else if (i == 7) {
                                    for (int j = 108; j <= 117; j++) {
                                        JSONObject ch = child
                                                .getJSONObject(j
                                                        + "");
                                        listChild7.add(ch
                                                .getString("name"));
                                        listChild7_id
                                                .add(ch.getString("id"));
                                    }
                                }
                                else if (i == 8) {
                                    for (int j = 60; j <= 69; j++) {
                                        JSONObject ch = child
                                                .getJSONObject(j
                                                        + "");
                                        listChild8.add(ch
                                                .getString("name"));
                                        listChild8_id
                                                .add(ch.getString("id"));
                                    }
                                }
                                else if (i == 9) {
                                    for (int j = 70; j <= 80; j++) {
                                        JSONObject ch = child
                                                .getJSONObject(j
                                                        + "");
                                        listChild9.add(ch
                                                .getString("name"));
                                        listChild9_id
                                                .add(ch.getString("id"));
                                    }
                                }
                            }
                        }
                        // Parents 81 and 82 have 8 and 17 subcategories, keys 100 to 107 and 83 to
                        // 99.
                        for (int j = 81; j <= 82; j++) {
                            JSONObject data1 = data
                                    .getJSONObject(j + "");
                            SharedData.listParent.add(data1
                                    .getString("name"));
                            SharedData.cidList1.add(data1
                                    .getString("id"));
                            JSONObject child = data1
                                    .getJSONObject("child");
                            if (j == 81) {
                                for (int k = 100; k <= 107; k++) {
                                    JSONObject ch = child
                                            .getJSONObject(k
                                                    + "");
                                    listChild81.add(ch
                                            .getString("name"));
                                    listChild81_id
                                            .add(ch.getString("id"));
                                }
                            }

                            else {
                                for (int k = 83; k <= 99; k++) {
                                    JSONObject ch = child
                                            .getJSONObject(k
                                                    + "");
                                    listChild82.add(ch
                                            .getString("name"));
                                    listChild82_id
                                            .add(ch.getString("id"));
                                }
                            }
                        }
                        // Order must match listParent (1, 2, 3, 4, 7, 8, 9, 81, 82), since taps
                        // index child and cidList2 by the parent's row.
                        SharedData.child.add(listChild1);
                        SharedData.child.add(listChild2);
                        SharedData.child.add(listChild3);
                        SharedData.child.add(listChild4);
                        SharedData.child.add(listChild7);
                        SharedData.child.add(listChild8);
                        SharedData.child.add(listChild9);
                        SharedData.child.add(listChild81);
                        SharedData.child.add(listChild82);
                        SharedData.cidList2.add(listChild1_id);
                        SharedData.cidList2.add(listChild2_id);
                        SharedData.cidList2.add(listChild3_id);
                        SharedData.cidList2.add(listChild4_id);
                        SharedData.cidList2.add(listChild7_id);
                        SharedData.cidList2.add(listChild8_id);
                        SharedData.cidList2.add(listChild9_id);
                        SharedData.cidList2.add(listChild81_id);
                        SharedData.cidList2.add(listChild82_id);
                    } else
                    {
                        isSuccess = false;
                        // The server's message is read into a local and not shown.
                        JSONObject errmsg = jo.getJSONObject("errmsg");
                        msg = errmsg.getString("msg");

                    }
                } catch (JSONException e) {
                    // A parse that breaks off part way leaves the child lists unfilled.
                    isSuccess = false;
                    e.printStackTrace();
                }
            }
            return isSuccess;
        }

        @Override
        protected void onPostExecute(Boolean result) {

            if (result) // 获取网络数据成功
            {
                //若SQLite数据没有保存好，保存到SQLite里边
                if(!PfConfig.getInstance(FirstPageActivityNew.this).getLibrarySaved()){
                    insertLibraryToDB();
                }

                // Pressed state is resized for the new categories with the first one marked,
                // matching child list 0 shown on the right.
                initDetailOnePressed();
                mLibraryLeftAdapter = new LibraryLeftAdapter(FirstPageActivityNew.this, SharedData.listParent);
                detailList.setAdapter(mLibraryLeftAdapter);

                mLibraryAdapter = new LibraryAdapter(FirstPageActivityNew.this,  SharedData.child.get(0));

                detailList2.setAdapter(mLibraryAdapter);

                menuText2.setText(R.string.loading_failed);
                menuLoadingBar2.setVisibility(View.GONE);
                mNoData2.setVisibility(View.GONE);
                detailList.setVisibility(View.VISIBLE);
                detailList2.setVisibility(View.VISIBLE);
            } else
            {
                // On failure the retry view is made clickable again with the failure text.
                menuLoadingBar2.setVisibility(View.GONE);
                menuText2.setText(R.string.loading_failed);
                mNoData2.setClickable(true);
            }
        }
    }

    // 阶段列表获取 AsyncTask
    private class StageInformation extends
            AsyncTask<Void, String, Boolean> {

        /**
         * Refills SharedData.listAgeName and listAgeId from keys "1" to "52" of the stage reply,
         * keeping names and ids at the same index.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            SharedData.listAgeName.clear();
            SharedData.listAgeId.clear();
            TreeMap<String, String> treeMap = getTreeMap();
            String result = HttpUtils.post(MamaConfig.getStageUrl(), treeMap);
            boolean isSuccess = false;
            if (result != null) {
                try {
                    JSONObject jo = new JSONObject(result);
                    if (jo.getInt("status") == 1) // 获取数据成功
                    {
                        JSONObject data = jo.getJSONObject("data");
                        isSuccess = true;
                        for (int i = 1; i <= 52; i++) {
                            String name = data.getJSONObject("" + i).getString("name");
                            String ageId = data.getJSONObject("" + i).getString("ageid");
                            SharedData.listAgeName.add(name);
                            SharedData.listAgeId.add(ageId);
                        }
                    } else {
                        isSuccess = false;
                        // The error message is read and dropped.
                        jo.getJSONObject("errmsg").getString("msg");

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            return isSuccess;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result) // 获取网络数据成功
            {
                // Saves the stages to SQLite while the saved flag is unset.
                if(!PfConfig.getInstance(FirstPageActivityNew.this).getStageSaved()){
                    insertStageToDatabase(FirstPageActivityNew.this);
                }
                // Resizes isPressed to the refilled stage list before the new adapter is bound.
                initMenuPressed();
                mStageAdapter = new StageAdapter(FirstPageActivityNew.this,
                        SharedData.listAgeName, ageid);
                menuList.setAdapter(mStageAdapter);
                menuText.setText(R.string.loading_failed);
                menuLoadingBar.setVisibility(View.GONE);
                mNoData.setVisibility(View.GONE);
                menuList.setVisibility(View.VISIBLE);
            } else {
                menuLoadingBar.setVisibility(View.GONE);
                menuText.setText(R.string.loading_failed);
                mNoData.setClickable(true);
            }
        }
    }

    /**
     * Looks up the city id in SQLite; an empty or null result gives 0.
     */
    private int getCityIdByCityName(String cityName) {
        mDbHelperMamaAsk.open();
        int cityId;
        String result = mDbHelperMamaAsk.getCityIdByCityName(cityName);
        if(!TextUtils.isEmpty(result)){
            cityId = Integer.parseInt(result);
        }
        else{
            cityId = 0;
        }
        mDbHelperMamaAsk.close();
        return cityId;
    }

    /**
     * Back first closes whichever side menu is out, stage menu before library; the super call,
     * with the platform's back handling, runs only when both are closed, so closing a menu returns
     * false.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean flag = false;
        // 按下的如果是BACK
        if (keyCode == KeyEvent.KEYCODE_BACK){
            // 左侧阶段菜单已经打开
            if (MenuHorizontalScrollView.menuOut){
                // 让菜单复位
                scrollView.clickMenuBtn();
            }
            // 右侧答疑菜单已经打开
            else if (MenuHorizontalScrollView.detailOut){
                // 让菜单复位
                scrollView.clickDetailBtn();
            }
            // 两个菜单都关闭
            else{
                flag = super.onKeyDown(keyCode, event);
            }
        }// 其他按键
        else{
            flag = super.onKeyDown(keyCode, event);
        }
        return flag;
    }

    /**
     * Second field for the btnFirst view, used in init only to set its selected background.
     */
    private RadioButton mBtnFirst;

    /**
     * Writes one stage row per name with the id at the same index and sets the saved flag only
     * when both lists are non-empty; listAgeId must be at least as long as listAgeName.
     */
    private void insertStageToDatabase(Context context) {
        mDbHelperMamaAsk.open();
        if(SharedData.listAgeName.size() > 0 && SharedData.listAgeId.size() > 0){
            for( int i = 0 ; i < SharedData.listAgeName.size() ; i++ ){
                mDbHelperMamaAsk.insertToStage(SharedData.listAgeName.get(i), SharedData.listAgeId.get(i));
            }
            PfConfig.getInstance( context ).setStageSaved(true);
        }
        mDbHelperMamaAsk.close();
    }

    /**
     * Writes one row per subcategory with its parent's name and id and its own name and id, 107
     * rows for the layout CategoryInformation builds; the saved flag is set only when all four
     * lists are non-empty.
     */
    private void insertLibraryToDB(){
        mDbHelperMamaAsk.open();
        if( SharedData.listParent.size() > 0 && SharedData.child.size() > 0 &&
                SharedData.cidList2.size() > 0 && SharedData.cidList1.size() > 0 ){
            for( int i = 0 ; i < SharedData.listParent.size() ; i++ ){
                for(int j = 0 ; j < SharedData.child.get(i).size() ; j++ ){
                    mDbHelperMamaAsk.insertToLibrary(SharedData.listParent.get(i).toString(),
                            SharedData.cidList1.get(i).toString(),SharedData.child.get(i).get(j),
                            SharedData.cidList2.get(i).get(j));
                }
            }
            PfConfig.getInstance(this).setLibrarySaved(true);
        }
        mDbHelperMamaAsk.close();
    }

    /**
     * Sets week for the required-reading request from the baby age when logged in, or from the
     * expected date for a visitor: a null date gives 4, a computed 0 gives 99, and any other value
     * is used as is.
     */
    private void manageWeek(){

        if (PfConfig.getInstance(this).getIsLogin()) {

            String mbabyAge = PfConfig.getInstance(this)
                    .getLoginBabyAge().toString();

            if (mbabyAge.equals(TimeUtil.getNullDate())) {
                week = 4;
            } else {
                int mWeek = TimeUtil.getWeekByLoginBabyAge(mbabyAge);
                if (mWeek == 0) {
                    week = 99;
                } else {
                    week = mWeek;
                }

            }

        } else {

            String expectDate = PfConfig.getInstance(this)
                    .getExpectedDate().toString();

            if (expectDate.equals(TimeUtil.getNullDate())) {
                week = 4;
            } else {
                int mWeek = TimeUtil.getWeekByLoginBabyAge(expectDate);
                if (mWeek == 0) {
                    week = 99;
                } else {
                    week = mWeek;
                }
            }
        }
    }

    // 按小类和解决状态获取问题列表
    private String getResultByStatus(String status, String page, String limit) {
        // cid2 must be set by a subcategory tap before this runs; status, page and limit are
        // signed along with t and flat.
        TreeMap<String, String> map = new TreeMap<String, String>();
        long t = System.currentTimeMillis() / 1000;
        map.put("t", String.valueOf(t));
        map.put("flat", "1");
        map.put("cid2", SharedData.cid2);
        map.put("status", status);
        map.put("page", page);
        map.put("limit", limit);
        map.put("token", TokenUtil.getToken(map));
        return HttpUtils.post(answerLibraryUrl, map);
    }


    // -------广播用来接收主页是否有新消息---------------
    private BroadcastReceiver UserInfoReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction(); // 获取消息行为

            // Either flag in the extras switches the my tab to its new-message background; nothing
            // in this code switches it back.
            if (action.equals("action.send.data"))
            {
                Bundle bundle = intent.getExtras(); // 是否有新回答/新的向我提问

                if (bundle.getBoolean("isNewAnswer")
                        || bundle.getBoolean("isNewAskMe")) {
                    btnMy.setBackgroundResource(R.drawable.tab_btn_my_new_bg);
                }
            }
        }
    };

    /**
     * Sends an analytics event per stage row: rows 0 to 9 use the yun_ events, rows 10 to 51 the
     * bao_ events, and other positions send nothing.
     */
    public void selectAgeState(int position){
        switch(position){
            case 0:MobclickAgent.onEvent(this, "yun_01");
                break;
            case 1:MobclickAgent.onEvent(this, "yun_02");
                break;
            case 2:MobclickAgent.onEvent(this,"yun_03");
                break;
            case 3:MobclickAgent.onEvent(this,"yun_04");
                break;
            case 4:MobclickAgent.onEvent(this,"yun_05");
                break;
            case 5:MobclickAgent.onEvent(this,"yun_06");
                break;
            case 6:MobclickAgent.onEvent(this,"yun_07");
                break;
            case 7:MobclickAgent.onEvent(this,"yun_08");
                break;
            case 8:MobclickAgent.onEvent(this,"yun_09");
                break;
            case 9:MobclickAgent.onEvent(this,"yun_10");
                break;
            case 10:MobclickAgent.onEvent(this,"bao_0001");
                break;
            case 11:MobclickAgent.onEvent(this,"bao_0002");
                break;
            case 12:MobclickAgent.onEvent(this,"bao_0003");
                break;
            case 13:MobclickAgent.onEvent(this,"bao_0004");
                break;
            case 14:MobclickAgent.onEvent(this,"bao_0005");
                break;
            case 15:MobclickAgent.onEvent(this,"bao_0006");
                break;
            case 16:MobclickAgent.onEvent(this,"bao_0007");
                break;
            case 17:MobclickAgent.onEvent(this,"bao_0008");
                break;
            case 18:MobclickAgent.onEvent(this,"bao_0009");
                break;
            case 19:MobclickAgent.onEvent(this,"bao_0010");
                break;
            case 20:MobclickAgent.onEvent(this,"bao_0011");
                break;
            case 21:MobclickAgent.onEvent(this,"bao_0012");
                break;
            case 22:MobclickAgent.onEvent(this,"bao_0101");
                break;
            case 23:MobclickAgent.onEvent(this,"bao_0102");
                break;
            case 24:MobclickAgent.onEvent(this,"bao_0103");
                break;
            case 25:MobclickAgent.onEvent(this,"bao_0104");
                break;
            case 26:MobclickAgent.onEvent(this,"bao_0105");
                break;
            case 27:MobclickAgent.onEvent(this,"bao_0106");
                break;
            case 28:MobclickAgent.onEvent(this,"bao_0107");
                break;
            case 29:MobclickAgent.onEvent(this,"bao_0108");
                break;
            case 30:MobclickAgent.onEvent(this,"bao_0109");
                break;
            case 31:MobclickAgent.onEvent(this,"bao_0110");
                break;
            case 32:MobclickAgent.onEvent(this,"bao_0111");
                break;
            case 33:MobclickAgent.onEvent(this,"bao_0200");
                break;
            case 34:MobclickAgent.onEvent(this,"bao_0201");
                break;
            case 35:MobclickAgent.onEvent(this,"bao_0202");
                break;
            case 36:MobclickAgent.onEvent(this,"bao_0203");
                break;
            case 37:MobclickAgent.onEvent(this,"bao_0204");
                break;
            case 38:MobclickAgent.onEvent(this,"bao_0205");
                break;
            case 39:MobclickAgent.onEvent(this,"bao_0206");
                break;
            case 40:MobclickAgent.onEvent(this,"bao_0207");
                break;
            case 41:MobclickAgent.onEvent(this,"bao_0208");
                break;
            case 42:MobclickAgent.onEvent(this,"bao_0209");
                break;
            case 43:MobclickAgent.onEvent(this,"bao_0210");
                break;
            case 44:MobclickAgent.onEvent(this,"bao_0211");
                break;
            case 45:MobclickAgent.onEvent(this,"bao_0300");
                break;
            case 46:MobclickAgent.onEvent(this,"bao_0306");
                break;
            case 47:MobclickAgent.onEvent(this,"bao_0400");
                break;
            case 48:MobclickAgent.onEvent(this,"bao_0406");
                break;
            case 49:MobclickAgent.onEvent(this,"bao_0500");
                break;
            case 50:MobclickAgent.onEvent(this,"bao_0506");
                break;
            case 51:MobclickAgent.onEvent(this,"bao_0600");
                break;
        }
    }

    /**
     * Opens the screen for the checked bottom button; btnFirst has no case here, since its taps go
     * through onClick.
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // 获取当前选中ID
        int mCheckedId = buttomBar.getCheckedRadioButtonId();
        switch (mCheckedId) {
            case R.id.btnSearch:
                MobclickAgent.onEvent(this, "Nav_Search");
                IntentUtil.redirect(this, SearchActivity.class, true, null);

                break;

            case R.id.btnAsk:
                MobclickAgent.onEvent(this, "Nav_QA");
                // Ask and my need a non-empty login token; without one they open LoginActivity
                // with come_from_stage false.
                if (PfConfig.getInstance(this).getLoginToken() == null
                        || PfConfig.getInstance(this).getLoginToken().equals("")) {
                    // 未登录
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("come_from_stage", false);
                    IntentUtil.redirect(this, LoginActivity.class, true, bundle);
                } else {
                    IntentUtil.redirect(this, AskActivity.class, true, null);
                }
                break;

            case R.id.btnAnswer:
                MobclickAgent.onEvent(this, "Nav_Answer");
                IntentUtil.redirect(this, AnswerActivity.class, true, null);

                break;

            case R.id.btnMine:
                MobclickAgent.onEvent(this, "Nav_My");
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


}

/*
 * Edits the title of an existing question, which arrives as a parcelable extra, and submits the
 * change to the server. The text box is capped at MAX_COUNT characters by a TextWatcher, and a
 * counter shows how many remain. Pressing submit checks the text, shows a progress dialog and
 * starts CommitAsyncTask. That task posts a signed parameter map built by getMap, then on success
 * goes back to the details screen with the updated parcel. A keyboard-change listener and a
 * Handler resize the middle area to the visible window height. Camera and album picks come back
 * through onActivityResult and show a preview image.
 */
package cn.lorrelix.mama.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.lorrelix.mama.ui.R;
import cn.lorrelix.mama.common.InputMethodImageView;
import cn.lorrelix.mama.config.MamaConfig;
import cn.lorrelix.mama.config.PfConfig;
import cn.lorrelix.mama.model.QuestionListParcel;
import cn.lorrelix.mama.protocol.HttpUtils;
import cn.lorrelix.mama.util.DialogUtil;
import cn.lorrelix.mama.util.IntentUtil;
import cn.lorrelix.mama.util.PicUploadUtil;
import cn.lorrelix.mama.util.ToastUtil;
import cn.lorrelix.mama.util.TokenUtil;
import cn.lorrelix.mama.util.UploadTask;

import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.TreeMap;

import org.apache.http.entity.mime.content.FileBody;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles every click on the screen and in the picture dialog in one onClick, switching on view
 * id.
 */
public class MyQuestionEditActivity extends Activity implements View.OnClickListener{
    private Button mBackBtn;
    private TextView mTitle;
    private Button mPublishBtn;
    private EditText mContentEt;
    private ImageView mPicIv;

    /**
     * Created lazily on the first picture_ib click and then reused, so the same mPicDialogView is
     * shown again rather than inflated again.
     */
    private Dialog mPicDg;
    private View mPicDialogView;
    private TextView textCounter;
    private FileBody mPicFileBody;
    /**
     * Set before the camera is launched so onActivityResult can read the same path for request
     * code 0; it also feeds the share bundle.
     */
    private String mPicPath;
    private String mQuestionTitle;
    private String mQid;

    /**
     * Carries the question's id and current title; it is updated and passed back to the details
     * screen after a successful edit.
     */
    QuestionListParcel mQuestion;

    private static final int MAX_COUNT = 50;
    private static final String TAG = "[MamaAsk]AskActivity";
    private RelativeLayout mMiddle;
    private InputMethodImageView mInputIV;
    private View mHeader;
    /**
     * Captured from the first keyboard callback that measures a nonzero height, while flag is
     * still true.
     */
    private int oldTotal = 0;
    /**
     * Visible window height minus the header; the Handler reads it as the new height of mMiddle.
     */
    private int total = 0;
    private RelativeLayout mBar;
    /**
     * Last height sent to the Handler, so a message is only posted when the height really changes.
     */
    private int oldDistance = 0;
    private int mEditTextHeight = 0;
    /**
     * Stays true until oldTotal is first nonzero, so oldTotal keeps the earliest measured height.
     */
    private boolean flag = true;

    /**
     * Expects a "question" parcelable extra; its title seeds the text box and its id becomes the
     * qid sent to the server.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_question_edit_layout);
        mQuestion = getIntent().getParcelableExtra("question");
        mQuestionTitle = mQuestion.getTitle();
        mQid = mQuestion.getId()+"";
        init();
    }

    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    /**
     * Finds views, fills the text box, wires click listeners and sets up the keyboard resize path;
     * myHandler must exist before the keyboard listener can fire.
     */
    private void init(){

        mBackBtn = (Button) findViewById(R.id.left_button);
        mTitle = (TextView) findViewById(R.id.title);
        mTitle.setText(R.string.edit_question);

        mPublishBtn = (Button) findViewById(R.id.right_button);
        mPublishBtn.setText(R.string.submit);
        mPublishBtn.setVisibility(View.VISIBLE);
        mContentEt = (EditText) findViewById(R.id.contentEt);
        mPicIv = (ImageView) findViewById(R.id.pic_iv);
        mContentEt.setText(mQuestionTitle);
        // Puts the cursor at the end of the prefilled title, which the watcher below relies on
        // when it trims text.
        mContentEt.setSelection(mQuestionTitle.length());
        mContentEt.addTextChangedListener(watchlistener);
        textCounter = (TextView)findViewById(R.id.text_counter);
        // Runs after textCounter is found, so the initial remaining count matches the prefilled
        // title.
        setLeftCount();

        mBackBtn.setOnClickListener(this);
        mPublishBtn.setOnClickListener(this);

        // Inflated once here; its three buttons route back to this activity's onClick.
        mPicDialogView = LayoutInflater.from(this).inflate(R.layout.dialog_select_pic, null);
        Button paiBtn = (Button) mPicDialogView.findViewById(R.id.paiBtn);
        Button selectBtn = (Button) mPicDialogView.findViewById(R.id.selectBtn);
        Button picCancel = (Button) mPicDialogView.findViewById(R.id.piccancel);
        paiBtn.setOnClickListener(this);
        selectBtn.setOnClickListener(this);
        picCancel.setOnClickListener(this);



        mInputIV = (InputMethodImageView) findViewById(R.id.transparet);
        mHeader = findViewById(R.id.header);
        mMiddle = (RelativeLayout) findViewById(R.id.middle);
        mBar = (RelativeLayout)findViewById(R.id.toolbar_layout);

        myHandler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                switch(msg.what){
                    case 1:
                        // Applies the heights computed in the keyboard listener: mMiddle gets
                        // total and the text box gets total minus the toolbar height.
                        LinearLayout.LayoutParams oParams = new LinearLayout.LayoutParams( android.view.ViewGroup.LayoutParams.MATCH_PARENT, total);
                        mMiddle.setLayoutParams(oParams);
                        RelativeLayout.LayoutParams oParams2 = new RelativeLayout.LayoutParams( android.view.ViewGroup.LayoutParams.MATCH_PARENT, mEditTextHeight);
                        mContentEt.setLayoutParams(oParams2);
                        break;
                }
                super.handleMessage(msg);
            }
        };

        // Resize the content area to the visible window height when the soft keyboard shows or hides
        mInputIV.setOnInputMethodUIChangeListener(new InputMethodImageView.InputMethodUIChangeListener() {
            @Override
            public void onInputMethodUIChange(int bottom) {
                if(mMiddle != null) {
                    mMiddle.getHeight();
                }
                Rect rect = new Rect();
                getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);

                if(mMiddle != null) {
                    total = 0;
                    int topHeight = mHeader.getHeight();
                    int barHeight = mBar.getHeight();
                    // For example rect.top 50, rect.bottom 1200 and header 100 give total 1050;
                    // with a toolbar of 80, mEditTextHeight becomes 970.
                    if(flag) {
                        oldTotal = rect.bottom - topHeight - rect.top;
                    }
                    if(oldTotal != 0)
                        flag = false;
                    total = rect.bottom - topHeight - rect.top;
                    mEditTextHeight = total - barHeight;
                    // Skips zero heights and repeats of the last applied height, so layout is only
                    // posted when the visible area changes.
                    if(total != 0 && oldDistance != total){
                        oldDistance = total;
                        Message msg = new Message();
                        msg.what = 1;
                        myHandler.sendMessage(msg);
                    }
                }

            }
        });
    }


    @Override
    public void onClick(View v) {


        switch (v.getId()){

            case R.id.picture_ib:
                // The first click builds and shows the dialog; later clicks re-show the same
                // dialog, anchored at the bottom of the window.
                if(mPicDg==null){
                    mPicDg =  DialogUtil.getInstance().showDialog(this ,mPicDialogView,R.style.MamaDialog);
                }else{
                    if(!mPicDg.isShowing()){
                        mPicDg.show();
                        mPicDg.getWindow().setGravity(Gravity.BOTTOM);
                    }
                }
                break;

            case R.id.share_ib:

                Bundle bund = new Bundle();
                // Shares the current text plus a fixed suffix string, and an empty path when no
                // picture was picked.
                bund.putString("content", new StringBuilder(mContentEt.getText().toString()).append(getResources().getString(R.string.share_suffix)).toString());
                if(TextUtils.isEmpty(mPicPath))
                    bund.putString("path", "");
                else
                    bund.putString("path", mPicPath);
                IntentUtil.redirect(MyQuestionEditActivity.this, MyShareActivity.class, false, bund);
                break;

            case R.id.paiBtn:
                if(mPicDg!=null && mPicDg.isShowing()){
                    mPicDg.dismiss();
                }
                // Keeps the camera output path now, because the result callback for request code 0
                // has only this field to find the photo.
                mPicPath = PicUploadUtil.startGetPicFromPai(MyQuestionEditActivity.this);
                break;
            case R.id.selectBtn:
                if(mPicDg!=null && mPicDg.isShowing()){
                    mPicDg.dismiss();
                }
                PicUploadUtil.startGetPicFromPhotoAlbum(MyQuestionEditActivity.this);
                break;
            case R.id.piccancel:
                if(mPicDg!=null && mPicDg.isShowing()){
                    mPicDg.dismiss();
                }
                break;
            case R.id.left_button:
                Bundle bundle= new Bundle();
                bundle.putParcelable("question",mQuestion);
                // Goes back with the unchanged parcel, so the details screen keeps the old title.
                IntentUtil.redirect(MyQuestionEditActivity.this, MyQuestionDetailsActivity.class, true, bundle);
                break;
            case R.id.right_button:
                // Checks in order: non-empty, then different from the original title, then at
                // least 2 characters; each failure shows a message and stops.
                if(mContentEt.getText().toString()!=null && !mContentEt.getText().toString().equals("")) {
                    if(mContentEt.getText().toString().equals(mQuestionTitle)) {
                        Toast.makeText(MyQuestionEditActivity.this, "\u60a8\u672a\u505a\u4efb\u4f55\u4fee\u6539", Toast.LENGTH_SHORT).show();
                        return;
                    }else if (mContentEt.getText().toString().length()<2){
                        ToastUtil.show(MyQuestionEditActivity.this, "\u63d0\u4ea4\u7684\u95ee\u9898\u4e0d\u5f97\u5c11\u4e8e2\u4e2a\u5b57");
                        return;
                    }
                    DialogUtil.getInstance().showProgressBar(MyQuestionEditActivity.this, "\u63d0\u4ea4\u4e2d,\u8bf7\u7a0d\u540e...");
                    // The integer argument is not read by doInBackground; the progress bar shown
                    // above is dismissed in onPostExecute.
                    new CommitAsyncTask().execute(1);
                }else{
                    Toast.makeText(MyQuestionEditActivity.this, "\u95ee\u9898\u4e0d\u80fd\u4e3a\u7a7a", Toast.LENGTH_SHORT).show();
                }

                break;
            default:
                break;

        }

    }


    /**
     * Request code 1 is an album pick whose path comes from the result Intent; code 0 is a camera
     * shot whose path was stored when it was launched. Any other code or result, including a
     * cancel, shows the failure toast.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        Log.e("AskActivity=>onActivityResult", "requestCode:" + requestCode);
        if (resultCode == RESULT_OK&& (requestCode == 0||requestCode == 1)) {
            if (requestCode == 1) {
                mPicPath =PicUploadUtil.getPhotoAlbumPath(data, MyQuestionEditActivity.this);
                mPicFileBody = PicUploadUtil.handlePic(mPicPath);
                mPicIv.setVisibility(View.VISIBLE);
                // try-with-resources closes the image stream after the preview bitmap is decoded.
                try (InputStream in = mPicFileBody.getInputStream()) {
                    mPicIv.setImageBitmap(BitmapFactory.decodeStream(in));
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            } else if(requestCode == 0){

                mPicFileBody = PicUploadUtil.handlePic(mPicPath);
                mPicIv.setVisibility(View.VISIBLE);
                try (InputStream in = mPicFileBody.getInputStream()) {
                    mPicIv.setImageBitmap(BitmapFactory.decodeStream(in));
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        } else {
            Toast.makeText(MyQuestionEditActivity.this, getString(R.string.get_pic_failly), Toast.LENGTH_SHORT).show();
        }

    }


    /**
     * Every path through onResult ends by dismissing the progress bar. A status other than "1"
     * hides the keyboard. A missing errmsg object throws JSONException, which is caught.
     */
    UploadTask.OnUploadListener onUploadListener=new UploadTask.OnUploadListener() {
        @Override
        public void onResult(String result) {
            if(!TextUtils.isEmpty(result)){
                try {
                    JSONObject json = new JSONObject(result);
                    json.getJSONObject("errmsg").getString("msg");
                    String status = json.getString("status");
                    if(!"1".equals(status)){
                        InputMethodManager im= ( InputMethodManager ) getSystemService(INPUT_METHOD_SERVICE);
                        im.hideSoftInputFromWindow(mContentEt.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    DialogUtil.getInstance().dismissProgressBar();
                }
            }
            DialogUtil.getInstance().dismissProgressBar();
        }

        @Override
        public void onProgress(int progress) {
        }

        @Override
        public void onFail() {
            DialogUtil.getInstance().dismissProgressBar();
            ToastUtil.show(MyQuestionEditActivity.this, "\u7f51\u7edc\u9519\u8bef\uff0c\u8bf7\u91cd\u8bd5");
        }
    };

    /**
     * Enforces MAX_COUNT on every edit and refreshes the remaining-count label.
     */
    private TextWatcher watchlistener = new TextWatcher() {
        private int editStart;
        private int editEnd;
        public void afterTextChanged(Editable s) {


            editStart = mContentEt.getSelectionStart();
            editEnd = mContentEt.getSelectionEnd();

            // Detach while editing so the deletions below don't re-trigger this watcher
            mContentEt.removeTextChangedListener(watchlistener);

            // Drop characters before the cursor until the text fits the limit
            while (calculateLength(s.toString()) > MAX_COUNT) {
                // Removes one character before the cursor per pass. For example, with a limit of
                // 50, 52 characters and the cursor at 52, it deletes 51–52 and then 50–51, leaving
                // 50.
                s.delete(editStart - 1, editEnd);
                editStart--;
                editEnd--;
            }
            // Puts the cursor back where the trimmed text ends, so typing resumes at the same
            // place.
            mContentEt.setSelection(editStart);

            // Re-attaching after the edits means the next keystroke is checked again.
            mContentEt.addTextChangedListener(watchlistener);

            setLeftCount();
        }

        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {

        }

        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
        }
    };

    /**
     * A TreeMap keeps the keys sorted. The token is computed over all the other entries, including
     * the millisecond timestamp "t", before "token" itself is added, so it must be put last.
     */
    private TreeMap<String, String> getMap() {
        String hash = PfConfig.getInstance(MyQuestionEditActivity.this).getLoginToken();
        TreeMap<String, String> map = new TreeMap<String, String>();
        map.put("flat", "1");
        map.put("title", mContentEt.getText().toString());
        map.put("qid", mQid);
        map.put("hash", hash);
        map.put("description","");
        map.put("cid1","");
        map.put("t", new Date().getTime()+"");
        String token = TokenUtil.getToken(map);
        map.put("token", token);
        return map;
    }

    /**
     * Runs the edit request off the UI thread and reports the outcome in onPostExecute.
     */
    private class CommitAsyncTask extends AsyncTask<Integer, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Integer... params) {
            TreeMap<String, String> map = new TreeMap<String, String>();
            map = getMap();
            boolean isSuccess = false;
            String result = null;
            // A null response leaves isSuccess false, so a network failure is reported as an
            // update failure.
            result = HttpUtils.post(MamaConfig.getEditQuestion(), map);

            if(result!=null) {
                try {
                    JSONObject jo = new JSONObject(result);
                    String status = jo.getString("status");

                    if ("1".equals(status)) {
                        isSuccess = true;
                    } else {
                        // Only reads the error message; if errmsg is missing, the JSONException is
                        // caught and the result stays false.
                        jo.getJSONObject("errmsg").getString("msg");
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
            // Runs on the UI thread, so it can dismiss the progress bar, show toasts and navigate.
            DialogUtil.getInstance().dismissProgressBar();
            if(result) {
                Toast.makeText(MyQuestionEditActivity.this, "\u66f4\u65b0\u95ee\u9898\u6210\u529f", Toast.LENGTH_SHORT).show();
                // Puts the submitted text into the parcel before passing it on, so the details
                // screen shows the new title.
                mQuestion.setTitle(mContentEt.getText().toString());
                Bundle bundle= new Bundle();
                bundle.putParcelable("question", mQuestion);
                IntentUtil.redirect(MyQuestionEditActivity.this, MyQuestionDetailsActivity.class, true, bundle);
                // Clears the text box after the redirect is started; the watcher then updates the
                // counter for the empty text.
                mContentEt.setText("");
            }else{
                Toast.makeText(MyQuestionEditActivity.this, "\u66f4\u65b0\u5931\u8d25\uff0c\u8bf7\u91cd\u8bd5", Toast.LENGTH_SHORT).show();
            }
            InputMethodManager im= ( InputMethodManager ) getSystemService(INPUT_METHOD_SERVICE);
            im.hideSoftInputFromWindow(mContentEt.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Every character counts as one, whatever its code, so the result equals the string length;
     * for example, "ab" plus one CJK character gives 3.
     */
    private long calculateLength(CharSequence c) {
        double len = 0;
        for (int i = 0; i < c.length(); i++) {
            int tmp = c.charAt(i);
            if (tmp > 0 && tmp < 127) {
                len += 1;
            } else {
                len += 1;
            }
        }
        return Math.round(len);
    }

    /**
     * Shows MAX_COUNT minus the current length; for example, 12 characters leaves 38.
     */
    private void setLeftCount()  {
        textCounter.setText(getResources().getString(
                R.string.word_limit_label, (int)(MAX_COUNT - getInputCount())));
    }

    private long getInputCount() {
        return calculateLength(mContentEt.getText().toString());
    }

    /**
     * Assigned in init before the keyboard listener is registered, so onInputMethodUIChange always
     * has a Handler to post to.
     */
    private Handler myHandler;

}

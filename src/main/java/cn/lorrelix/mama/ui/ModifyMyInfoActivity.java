/*
 * Runs a profile editing screen: init fills the views from the launching intent's extras (avatar
 * URL, birthday, city, ageid), and taps are routed through one onClick. A bottom wheel dialog,
 * rebuilt by initCityDialog on each open, picks either a stage label or a city. The stage choice
 * sets the static flag, which decides which date picker the date row opens and what the save
 * button posts through UploadBirthdayData. A picture taken with the camera or picked from the
 * album comes back in onActivityResult; a small copy is shown as a preview and the full path is
 * handed to PhotoCompressUtil.UploadData, whose outcome arrives in onUploadListener. The fields
 * kind, flag, cityWV and mCityDialog are shared state, so onClick must set kind and call
 * initCityDialog before the dialog's own buttons are handled.
 */
package cn.lorrelix.mama.ui;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ParseException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.lorrelix.mama.common.ArrayListWheelAdapter;
import cn.lorrelix.mama.common.OnWheelChangedListener;
import cn.lorrelix.mama.common.WheelView;
import cn.lorrelix.mama.config.MamaConfig;
import cn.lorrelix.mama.config.PfConfig;
import cn.lorrelix.mama.protocol.HttpUtils;
import cn.lorrelix.mama.sharedata.SharedData;
import cn.lorrelix.mama.ui.app.MamaAskApplication;
import cn.lorrelix.mama.util.DialogUtil;
import cn.lorrelix.mama.util.IntentUtil;
import cn.lorrelix.mama.util.PhotoCompressUtil;
import cn.lorrelix.mama.util.PicUploadUtil;
import cn.lorrelix.mama.util.ProgressDialogUtils;
import cn.lorrelix.mama.util.TimeUtil;
import cn.lorrelix.mama.util.ToastUtil;
import cn.lorrelix.mama.util.TokenUtil;
import cn.lorrelix.mama.util.UploadTask;

import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;
import java.util.TreeMap;

import net.tsz.afinal.FinalBitmap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class ModifyMyInfoActivity extends Activity implements OnClickListener {
    private static final String TAG = "ModifyMyInfoActivity";
    private View mCitySelectView;
    private Button mDialogCancelBtn;
    private Button mDialogOKBtn;
    private WheelView cityWV;
    private View mInternetError;
    private RelativeLayout relative1, relative2, relative3;
    private Button mLeftBtn, right_button, save_info;
    private TextView mTitle, btn_state, btn_time, pre_tv, btn_location;
    private ImageView my_avatar;
    private Dialog mCityDialog;
    private LinearLayout mGetLocation;
    Dialog mPicDg;
    private View mPicDialogView;
    private ImageView mPicIv;
    private FileBody mPicFileBody;
    private String mPicPath;

    Dialog dialog = null;
    private TextView title;
    /**
     * Selects what the wheel dialog lists: 1 means the status labels and any other value means
     * SharedData.cityName. onClick sets it before initCityDialog, and the dialog's OK branch reads
     * it to know which list the wheel index points into.
     */
    private int kind = 1; 
    private String avatar, bday, city, ageid;

    private Bundle bundle;

    /**
     * Date mode for the date row and the save button: -1 hides the row and saves "0", 1 opens the
     * expected-date picker, 2 opens the birthday picker. Because it is static, the value outlives
     * the activity, so init sets it again from ageid on every creation.
     */
    static int flag = 1; 
    
    /**
     * Passes the picked date through TimeUtil.isExpectedDateValid, which returns a date string,
     * then turns it into milliseconds and back with msToDate so the text is in one format. If
     * either conversion throws, dataFormated stays "" and the date row is set to an empty text.
     */
    DatePickerDialog.OnDateSetListener expectedDateListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker arg0, int year, int month, int day) {
        	
        	String date = TimeUtil.isExpectedDateValid(ModifyMyInfoActivity.this, year, month, day);
        	String dataFormated="";
            try {
            	dataFormated=TimeUtil.msToDate(TimeUtil.dateToMs(date)+"");
            } catch (ParseException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            btn_time.setText(""+dataFormated);
        }
    };
    /**
     * Same path as expectedDateListener, but the picked date goes through TimeUtil.isBirthdayValid
     * instead. A failed conversion again leaves btn_time empty.
     */
    DatePickerDialog.OnDateSetListener babyBirthdayListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker arg0, int year, int month, int day) {
        	String date = TimeUtil.isBirthdayValid(ModifyMyInfoActivity.this, year, month, day);
        	String dataFormated="";
        	try {
				try {
					dataFormated=TimeUtil.msToDate(TimeUtil.dateToMs(date)+"");
				} catch (Exception e) {
					e.printStackTrace();
				}
			} catch (ParseException e) {
				e.printStackTrace();
			}
        	btn_time.setText(dataFormated);
        }
    };
    /**
     * Stage labels for the wheel, filled in init. Both the OK handler and the wheel listener use
     * the wheel's current index into this list, so the order of the add calls defines what each
     * index means.
     */
    private ArrayList<String> status = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_my_info_layout);
        init();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Umeng session analytics needs onResume and onPause called as a pair, so both overrides
        // forward to MobclickAgent.
        MobclickAgent.onResume(ModifyMyInfoActivity.this);
    }
    
    @Override
    public void onPause(){
    	super.onPause();
        MobclickAgent.onPause(ModifyMyInfoActivity.this);
    }
    
    
    /**
     * Finds the views, wires the click listeners, fills the stage list and then sets the screen's
     * starting values from the intent extras. The extras must be present, and ageid must parse as
     * an integer.
     */
    public void init() {
        relative1 = (RelativeLayout) findViewById(R.id.relative1);
        relative2 = (RelativeLayout) findViewById(R.id.relative2);
        relative3 = (RelativeLayout) findViewById(R.id.relative3);
       
        mLeftBtn = (Button) findViewById(R.id.left_button);
        mLeftBtn.setOnClickListener(this);
        mTitle = (TextView) findViewById(R.id.title);
        mTitle.setText(R.string.modify_my_info_title);
        mPicIv = (ImageView) findViewById(R.id.my_avatar);
        save_info = (Button) findViewById(R.id.save_btn);

        
        btn_state = (TextView) findViewById(R.id.btn_state);
        btn_time = (TextView) findViewById(R.id.btn_time); 
        pre_tv = (TextView) findViewById(R.id.pre_tv);
        my_avatar =(ImageView) findViewById(R.id.my_avatar); 
        btn_location = (TextView) findViewById(R.id.btn_location);
        // This is replaced at the end of init by the city passed in the extras, so the
        // application's location only shows until then.
        btn_location.setText(MamaAskApplication.getInstance().locationItem.city);

        right_button = (Button) findViewById(R.id.right_button);
        right_button.setVisibility(View.VISIBLE);
        right_button.setOnClickListener(this);

        relative1.setOnClickListener(this);
        relative2.setOnClickListener(this);
        relative3.setOnClickListener(this);
        modify_avatar_layout = (RelativeLayout) findViewById(R.id.modify_avatar_layout);
        modify_avatar_layout.setOnClickListener(this);

        
        // The picture-source dialog view is inflated once and reused for every open. Its three
        // buttons are routed to this activity's onClick.
        mPicDialogView = LayoutInflater.from(this).inflate(R.layout.dialog_select_pic, null);
        Button paiBtn = (Button) mPicDialogView.findViewById(R.id.paiBtn);
        Button selectBtn = (Button) mPicDialogView.findViewById(R.id.selectBtn);
        Button picCancel = (Button) mPicDialogView.findViewById(R.id.piccancel);
        paiBtn.setOnClickListener(this);
        selectBtn.setOnClickListener(this);
        picCancel.setOnClickListener(this);

        
        // Index 2, the third label, is the item the stage dialog selects when it opens. The first
        // and fourth labels are the ones that hide the date row.
        status.add("准备怀孕");
        status.add("正在怀孕");
        status.add("已有宝宝");
        status.add("其        它");

        // getExtras and the four getString calls assume the launcher supplied all four keys. bday
        // is used with equals below, so it must not be null.
        bundle = getIntent().getExtras();
        avatar = bundle.getString("avatar");
        bday = bundle.getString("bday");
        city = bundle.getString("city");
        ageid = bundle.getString("ageid");

        // ageid picks the starting stage. For example, "0" selects the first label, hides the date
        // row and sets flag -1. "7" falls in the <= 10 branch and sets flag 1 with the
        // expected-date caption, while "12" sets flag 2 with the birthday caption. A negative
        // value also takes the <= 10 branch.
        int ageValue = Integer.parseInt(ageid);
        if (ageValue == 0) {
            btn_state.setText("准备怀孕");
            relative2.setVisibility(View.GONE);
            flag = -1;
        } else if (ageValue <= 10) {
            btn_state.setText("正在怀孕");
            pre_tv.setText("预产期  :");
            flag = 1;
            
        } else {
            btn_state.setText("已有宝宝");
            pre_tv.setText("宝宝生日:");
            flag = 2;
        }
        
        
        // FinalBitmap loads the avatar URL into my_avatar, and the decoded user1 drawable serves
        // as both the loading image and the failure image.
        FinalBitmap finalBitmap = FinalBitmap.create(this);
        Bitmap bitmap = BitmapFactory.decodeResource(this.getResources(),R.drawable.user1);
        
        finalBitmap.display(my_avatar, avatar, bitmap, bitmap);
        // When bday equals TimeUtil.getNullDate(), no date was stored, so today's date is shown
        // instead. It passes through the same dateToMs/msToDate round trip as picked dates, so the
        // format matches.
        if(bday.equals(TimeUtil.getNullDate())){
        	
        	try {
				btn_time.setText(TimeUtil.msToDate(TimeUtil.dateToMs(TimeUtil.getCurrentDate())+""));
			} catch (java.text.ParseException e) {
				e.printStackTrace();
			} 
        }else{
        	btn_time.setText(bday);
        }
        btn_location.setText(city);
    }

    private static final String URL_AVATAR = MamaConfig.getUploadAvatarUrl();
    private RelativeLayout modify_avatar_layout;
    
    /**
     * Builds the signed parameters for a picture upload. TokenUtil.getToken sees only uid, appkey
     * and t, because upload is added after the token. A TreeMap keeps the keys in sorted order for
     * whatever TokenUtil does with them.
     */
    public Map getUploadMap(String path) {
        TreeMap<String, String> map = new TreeMap<String, String>();
        // The timestamp is in whole seconds, e.g. 1700000000123 ms becomes 1700000000.
        long t = System.currentTimeMillis() / 1000;
        PfConfig config = PfConfig.getInstance(this);
        map.put("uid", config.getLoginUid());
        map.put("appkey", "ask");
        map.put("t", t + "");
        map.put("token", TokenUtil.getToken(map));
        map.put("upload",path); 
        return map;
    }
    
    private static final String URL_BIRTHDAY = MamaConfig.getUpdateBirthdayUrl();

    /**
     * Signs t, flat, hash and bb_birthday with TokenUtil.getToken, adds the token, and makes a
     * blocking HttpUtils.post. It returns the raw response body. Because the call blocks, it is
     * only called from UploadBirthdayData.doInBackground.
     */
    public String postBirthday(String birthday) {
        TreeMap<String, String> map = new TreeMap<String, String>();
        long t = System.currentTimeMillis() / 1000;
        map.put("t", t + "");
        map.put("flat", "1");
        PfConfig config = PfConfig.getInstance(this);
        map.put("hash", config.getLoginToken());
        map.put("bb_birthday", birthday);
        map.put("token", TokenUtil.getToken(map));
        String response = HttpUtils.post(URL_BIRTHDAY, map);
        return response;
    }
    
    /**
     * Builds the form fields for the avatar upload, signed with TokenUtil.getToken3 over t,
     * source, uid and appkey. The file itself is attached separately by
     * PhotoCompressUtil.UploadData under the "upload" part name.
     */
    public TreeMap<String, String> getAvatarMap() {
        TreeMap<String, String> map = new TreeMap<String, String>();
        long t = System.currentTimeMillis() / 1000;
        map.put("t", t + "");
        map.put("source", "1");
        
        PfConfig config = PfConfig.getInstance(this);
        map.put("uid", config.getLoginUid());
        map.put("appkey", "ask");
        map.put("token", TokenUtil.getToken3(map));
        return map;
    }
    
    /**
     * Saves the date in three steps: a progress dialog is shown, the birthday is posted off the
     * main thread and errmsg.msg is taken from the JSON reply, and the result is shown as a toast.
     * An empty message means failure.
     */
    class UploadBirthdayData extends AsyncTask<String, Void, String> {
        
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            ProgressDialogUtils.show(ModifyMyInfoActivity.this, "保存中。。。");
        }

        @Override
        protected String doInBackground(String... params) {
            String result = postBirthday(params[0]);
            String msg = "";
            if (!TextUtils.isEmpty(result)) {
                JSONObject json;
                try {
                    json = new JSONObject(result);
                    // This local int hides the status field, the stage list, inside this block. A
                    // status of 1 only records an analytics event, and the message is read
                    // whatever the status is.
                    int status = json.getInt("status");
                    if (1 == status) {
                        MobclickAgent.onEvent(ModifyMyInfoActivity.this, "set_Birthday");
                    }
                    JSONObject erroMsg = json.getJSONObject("errmsg");
                    msg = erroMsg.getString("msg");
                } catch (JSONException e) {
                    e.printStackTrace();
                    ProgressDialogUtils.dismiss();
                }
            }
            return msg;
        }

        @Override
        protected void onPostExecute(String msg) {
            super.onPostExecute(msg);
            if (!TextUtils.isEmpty(msg)) {
                MobclickAgent.onEvent(ModifyMyInfoActivity.this, "set_Birthdayok");
                
                // The server's exact success text is replaced by a shorter toast, and any other
                // server message is shown as it came.
                if(msg.equals("宝宝生日设置成功")){
                	ToastUtil.show(ModifyMyInfoActivity.this, "修改成功");
                }else{
                	ToastUtil.show(ModifyMyInfoActivity.this, msg);
                }
            } else {
                ToastUtil.show(ModifyMyInfoActivity.this, "修改失败");
            }
            ProgressDialogUtils.dismiss();
        }
    }
    
    @Override
    public void onClick(View v) {
        // One handler serves the activity's buttons, the picture dialog's buttons and the wheel
        // dialog's Cancel and OK buttons. These are told apart only by view id.
        switch (v.getId()) {
        case R.id.left_button:
        	MobclickAgent.onEvent(this, "Return");
            IntentUtil.redirect(ModifyMyInfoActivity.this, HomeActivity.class, true, null);
            break;
        case R.id.modify_avatar_layout:
        	MobclickAgent.onEvent(this, "set_Upload_pic");
            // The first tap creates the dialog through DialogUtil.showDialog. Later taps show the
            // same dialog again and pin it to the bottom of the screen.
            if (mPicDg == null) {
                mPicDg = DialogUtil.getInstance().showDialog(this, mPicDialogView, R.style.MamaDialog);
            } else if (!mPicDg.isShowing()) {
                mPicDg.show();
                mPicDg.getWindow().setGravity(Gravity.BOTTOM);
            }
            break;
        case R.id.relative1:
        	MobclickAgent.onEvent(this, "set_Stage");
            // mCityDialog is set to null and the view is rebuilt, so the null branch always runs
            // here. Each tap therefore builds a new dialog around the new view and preselects
            // index 2.
            kind = 1;
            mCityDialog = null;
            initCityDialog(status, kind);
            if (mCityDialog == null) {
                mCityDialog = DialogUtil.getInstance().showDialog(ModifyMyInfoActivity.this, mCitySelectView,
                        R.style.citySelectDialog);
                mCityDialog.getWindow().setGravity(Gravity.BOTTOM);
                cityWV.setCurrentItem(2);
            } else if (!mCityDialog.isShowing()) {
                mCityDialog.show();
                cityWV.setCurrentItem(2);
            }
            break;
        case R.id.relative3:
            // Opens a new city dialog on each tap, built from SharedData.cityName, with no item
            // preselected.
            kind = 2;
            initCityDialog(SharedData.cityName, kind);
            mCityDialog = DialogUtil.getInstance().showDialog(ModifyMyInfoActivity.this, mCitySelectView,
                    R.style.citySelectDialog);
            mCityDialog.getWindow().setGravity(Gravity.BOTTOM);
            break;
        case R.id.relative2:
        	MobclickAgent.onEvent(this, "set_Birthday");
            // Only flag 1 opens the expected-date picker, and every other value opens the birthday
            // picker. With flag -1 the row is hidden, so it cannot be tapped.
            if (flag == 1) {
                setExpectedDate();
            } else {
                setBabyBirthday();
            }
            break;
        case R.id.dialog_left_button:
        	mCityDialog.dismiss();
        	break;
        // OK in the wheel dialog applies the pick only while the dialog is showing. The date text
        // is read first so it can be kept if it still suits the new stage.
        case R.id.dialog_right_button:
            if (kind == 1) {
                int position = cityWV.getCurrentItem();
                String date = btn_time.getText().toString();
               
                if (mCityDialog != null && mCityDialog.isShowing()) {
                    mCityDialog.dismiss();
                    // The index is used before the size check. status always holds four entries by
                    // this point, so the lookup stays in range.
                    String action = status.get(position);
                    if (status.size() > 0) {
                        btn_state.setText(action);
                        // The first and fourth labels hide the date row and set flag -1, so saving
                        // then posts "0". The break leaves the whole switch.
                        if ("准备怀孕".equals(action)
                                || "其        它".equals(action)) {
                            relative2.setVisibility(View.GONE);
                            flag = -1;
                            break;
                        } else if ("正在怀孕".equals(action)) {
                            pre_tv.setText("预产期  :");
                            relative2.setVisibility(View.VISIBLE);
                            // The current date is kept if it is still a valid expected date.
                            // Otherwise it is reset to today, so switching from the baby stage
                            // does not carry over a past birthday.
                            if(TimeUtil.isExpectedDateValid(this, date)){
                            	btn_time.setText(date);
                            }else{
                            	
                            	try {
    								btn_time.setText(TimeUtil.msToDate(TimeUtil.dateToMs(TimeUtil.getCurrentDate())+""));
    							} catch (java.text.ParseException e) {
    								e.printStackTrace();
    							}
                            }
                            
                            flag = 1;
                            break;
                        } else {

                            // Any remaining label, here the third, gets the birthday caption. The
                            // current date is kept only if it passes isBirthdayValid, and
                            // otherwise today is shown.
                            pre_tv.setText("宝宝生日:");
                            relative2.setVisibility(View.VISIBLE);
                            if(TimeUtil.isBirthdayValid(this, date)){
                            	btn_time.setText(date);
                            }else{
                            	try {
    								btn_time.setText(TimeUtil.msToDate(TimeUtil.dateToMs(TimeUtil.getCurrentDate())+""));
    							} catch (java.text.ParseException e) {
    								e.printStackTrace();
    							}
                            }
                            flag = 2;
                            break;
                        }
                    }
                }
            } else {
                // The city branch maps the wheel index into SharedData.cityName, the same list
                // initCityDialog gave the wheel.
                int position = cityWV.getCurrentItem();
                if (mCityDialog != null && mCityDialog.isShowing()) {
                    mCityDialog.dismiss();
                    String action = SharedData.cityName.get(position);
                    btn_location.setText(action);
                }
            }
            break;
        case R.id.paiBtn: 
            if (mPicDg != null && mPicDg.isShowing()) {
                mPicDg.dismiss();
            }
            // The camera flow returns the path where the photo will be written. It is kept in
            // mPicPath so onActivityResult can read the file when request code 0 comes back.
            mPicPath = PicUploadUtil.startGetPicFromPai(this);// 照相，得到照片路径
            break;
        case R.id.selectBtn: 
            if (mPicDg != null && mPicDg.isShowing()) {
                mPicDg.dismiss();
            }
            PicUploadUtil.startGetPicFromPhotoAlbum(this);
            break;
        case R.id.piccancel: 
            if (mPicDg != null && mPicDg.isShowing()) {
                mPicDg.dismiss();
            }
            break;
        case R.id.right_button:
        	MobclickAgent.onEvent(this, "Save");
            // flag -1 sends "0" in place of a date. Both other modes post whatever btn_time
            // currently shows.
            if (flag == -1) {
                new UploadBirthdayData().execute("0");
            } else if (flag == 1) {
                new UploadBirthdayData().execute(btn_time.getText().toString());
            } else {
                new UploadBirthdayData().execute(btn_time.getText().toString());
            }
            break;
        default:
            break;
        }
    }

    /**
     * 预产期
     */
    public void setExpectedDate() {
        // Opens on today's date, and the choice goes to expectedDateListener for checking and
        // formatting.
        Calendar cal = Calendar.getInstance();
        DatePickerDialog dialog = new DatePickerDialog(this, expectedDateListener, cal.get(Calendar.YEAR),
                cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
        dialog.show();
    }

    /**
     * 宝宝出生日
     */
    public void setBabyBirthday() {
        // Opens on today's date, and the choice goes to babyBirthdayListener.
        Calendar cal = Calendar.getInstance();
        DatePickerDialog dialog = new DatePickerDialog(this, babyBirthdayListener, cal.get(Calendar.YEAR),
                cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
        dialog.show();
    }

    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.e("AskActivity=>onActivityResult", "requestCode:" + requestCode);
        // Only request code 1 (album) and code 0 (camera) with RESULT_OK are handled. Any other
        // result, including a cancel, shows the failure toast.
        if ((resultCode == RESULT_OK) && ((requestCode == 0) || (requestCode == 1))) {
            File aFile = null;
            if (requestCode == 1) { // 选取照片
                // Resolves the chosen album item from the result intent into a file path.
                mPicPath = PicUploadUtil.getPhotoAlbumPath(data, this);
                mPicFileBody = PicUploadUtil.handlePic(mPicPath);
                    try {
                    	mPicIv.setVisibility(View.VISIBLE);
                        // The 100x100 sample is only for the preview. mPicPath still points at the
                        // full picture, from which UploadData makes the smaller copy it posts.
                        aFile = PhotoCompressUtil.decodeSampledBitmapFromPath(mPicPath, 100, 100);
                        // If the downsampled copy could not be made, the preview falls back to
                        // decoding the full picture.
                        if (aFile != null) {
                            FileBody filebody = PicUploadUtil.handlePic(aFile.getAbsolutePath());
                            // try-with-resources closes the stream after decoding; if closing
                            // throws, the outer IOException catch handles it.
                            try (InputStream in = filebody.getInputStream()) {
                                Bitmap bitmap = BitmapFactory.decodeStream(in);
                                mPicIv.setImageBitmap(bitmap);
                            }
                        } else {
                            mPicFileBody = PicUploadUtil.handlePic(mPicPath);
                            try (InputStream in = mPicFileBody.getInputStream()) {
                                mPicIv.setImageBitmap(BitmapFactory.decodeStream(in));
                            }
                        }
                        // The progress bar is shown before the upload starts, and onUploadListener
                        // dismisses it on both result and failure.
                        if (!TextUtils.isEmpty(mPicPath)) {
                            DialogUtil.getInstance().showProgressBar(ModifyMyInfoActivity.this, "上传中...");
                            PhotoCompressUtil.UploadData(MamaConfig.getUploadAvatarUrl(), "upload",  getAvatarMap(), mPicPath, onUploadListener);
                        }
                        
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
            } else if (requestCode == 0) {// 拍照上传图片
                // The camera photo may not be at the path returned before capture. If that file is
                // missing, the most recent picture on the device is used instead, and that path is
                // what gets previewed and uploaded.
                mPicFileBody = PicUploadUtil.handlePic(mPicPath);
                try {
                    File file = new File(mPicPath);
                    if (!file.exists()) {
                        mPicPath = PicUploadUtil.getMostRecentPicturePath(this);
                    }
                        aFile = PhotoCompressUtil.decodeSampledBitmapFromPath(mPicPath, 100, 100);
                    
                    if (aFile != null) {
                        FileBody filebody = PicUploadUtil.handlePic(aFile.getAbsolutePath());
                        mPicIv.setVisibility(View.VISIBLE);
                        
                        try (InputStream in = filebody.getInputStream()) {
                            mPicIv.setImageBitmap(BitmapFactory.decodeStream(in));
                        }
                    } else {
                        mPicFileBody = PicUploadUtil.handlePic(mPicPath);
                        // A null FileBody leaves the preview unchanged, but the upload below still
                        // runs if the path is not empty.
                        if (mPicFileBody != null) {
                            mPicIv.setVisibility(View.VISIBLE);
                            try (InputStream in = mPicFileBody.getInputStream()) {
                                mPicIv.setImageBitmap(BitmapFactory.decodeStream(in));
                            }
                        }
                    }
                    if (!TextUtils.isEmpty(mPicPath)) {
                        DialogUtil.getInstance().showProgressBar(ModifyMyInfoActivity.this, "上传中...");
                        PhotoCompressUtil.UploadData(MamaConfig.getUploadAvatarUrl(), "upload",  getAvatarMap(), mPicPath, onUploadListener);
                    }
                    
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else {
            Toast.makeText(this, getString(R.string.get_pic_failly), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Posts the file as the multipart part "avatar" with a blocking HttpClient call, so the caller
     * must be off the main thread. Only HTTP 200 counts as success. The connection manager is shut
     * down only when execute returns without throwing.
     */
    public void upLoadAvatar(String url, String avatarPath) {
        HttpClient httpClient = new DefaultHttpClient();
        HttpPost post = new HttpPost(url);
        File file = new File(avatarPath);
        MultipartEntity mpEntity = new MultipartEntity();
        ContentBody cbFile = new FileBody(file);
        mpEntity.addPart("avatar", cbFile); 
        post.setEntity(mpEntity);
        HttpResponse response;
        try {
            response = httpClient.execute(post);
            HttpEntity resEntity = response.getEntity();
            if (response.getStatusLine().getStatusCode() == 200) {// 成功
                ToastUtil.show(ModifyMyInfoActivity.this, "上传成功");
                
                MobclickAgent.onEvent(this, "set_Upload_picok");
            } else {
                ToastUtil.show(ModifyMyInfoActivity.this, "上传失败");
            }
            if (resEntity != null) {
                resEntity.consumeContent();
            }
            httpClient.getConnectionManager().shutdown();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } 
    }

    /**
     * 
     * @param list
     *            城市列表
     * @param kind
     *            城市或是状态
     */
    private void initCityDialog(ArrayList<String> list, int kind) {

        // A fresh view is inflated on every call, and cityWV, the buttons and title are rebound to
        // it. The OK handler then reads the wheel of the dialog that is currently open, and
        // listeners from older wheels are not kept.
        mCitySelectView = LayoutInflater.from(this).inflate(R.layout.city_select_dialog_layout, null);
        mDialogCancelBtn = (Button) mCitySelectView.findViewById(R.id.dialog_left_button);
        title = (TextView) mCitySelectView.findViewById(R.id.title);
        mDialogCancelBtn.setOnClickListener(this);
        mDialogOKBtn = (Button) mCitySelectView.findViewById(R.id.dialog_right_button);
        mDialogOKBtn.setOnClickListener(this);
        cityWV = (WheelView) mCitySelectView.findViewById(R.id.city);
        mInternetError = mCitySelectView.findViewById(R.id.internet_error);
        // Five rows of the wheel are visible at once.
        cityWV.setVisibleItems(5);
        
        cityWV.setVisibility(View.VISIBLE);
        mInternetError.setVisibility(View.GONE);

        if (kind == 1) {
            title.setText("请选择状态");
            cityWV.setAdapter(new ArrayListWheelAdapter(status, this));
        } else {
            title.setText("请选择城市");
            
            // With an empty city list the error view replaces the wheel, so there is nothing to
            // pick from.
            if (SharedData.cityName.size() > 0) {
            	cityWV.setVisibility(View.VISIBLE);
                mInternetError.setVisibility(View.GONE);
                
                cityWV.setAdapter(new ArrayListWheelAdapter(SharedData.cityName, this));
            } else {
                mInternetError.setVisibility(View.VISIBLE);
                cityWV.setVisibility(View.GONE);
            }
        }
        // Here kind is the method parameter, which hides the field of the same name. The listener
        // updates the label as the wheel turns, so btn_state or btn_location change before OK, and
        // Cancel does not undo them.
        cityWV.addChangingListener(new OnWheelChangedListener() {
            
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                if (kind == 1) {
                    if (status.size() > 0) {
                        btn_state.setText(status.get(newValue));
                    }
                } else {
                    if (SharedData.cityName.size() > 0) {
                        btn_location.setText(SharedData.cityName.get(newValue));
                    }
                }
            }
        });
    }
   
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	
        // Back goes to HomeActivity, and the event is still passed to super so the default back
        // handling also runs.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            IntentUtil.redirect(ModifyMyInfoActivity.this, HomeActivity.class, true, null);
        }
        return super.onKeyDown(keyCode, event);
    }
    /**
     * Receives the outcome of PhotoCompressUtil.UploadData. onResult clears FinalBitmap's whole
     * cache so the changed avatar is not served from a stored copy. onFail only dismisses the
     * progress bar and reports the failure.
     */
    UploadTask.OnUploadListener onUploadListener = new UploadTask.OnUploadListener() {
        
        @Override
        public void onResult(String result) {
            String msg = null;
            if (!TextUtils.isEmpty(result)) {
                JSONObject json;
                try {
                    FinalBitmap fb = FinalBitmap.create(ModifyMyInfoActivity.this);
                    fb.clearAllCache();
                    json = new JSONObject(result);
                    
                    // getInt throws if status is missing, which skips the message toast. The
                    // status value itself is not checked.
                    json.getInt("status");
                    JSONObject errmsg = json.getJSONObject("errmsg");
                    msg = errmsg.getString("msg");
                    ToastUtil.show(ModifyMyInfoActivity.this, msg);   
                    
                } catch (JSONException e) {
                    e.printStackTrace();
                    DialogUtil.getInstance().dismissProgressBar();
                }
            }
            // Runs for every result, including empty or unparsable ones, so the progress bar never
            // stays open after onResult.
            DialogUtil.getInstance().dismissProgressBar();
        }
        @Override
        public void onProgress(int pro) {
        }
        @Override
        public void onFail() {
            DialogUtil.getInstance().dismissProgressBar(); 
            ToastUtil.show(ModifyMyInfoActivity.this, "上传头像失败");
        }
    };
    
}

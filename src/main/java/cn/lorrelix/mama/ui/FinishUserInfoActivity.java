/*
 * Collects the rest of the user's profile after a pregnancy stage has been chosen: a due date or
 * baby birthday, and a city. The stage text in the launching intent decides which date field is
 * shown and which value Save writes. The date pickers write the chosen date to preferences as soon
 * as it is set. The city comes either from a location broadcast, handled only while the screen is
 * resumed, or from a bottom wheel dialog filled from the shared city lists, which a retry tap
 * reloads from the server on a background task. Save marks first start as done and opens the first
 * page, while back returns to stage selection.
 */
package cn.lorrelix.mama.ui;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.lorrelix.mama.ui.R;
import cn.lorrelix.mama.common.ArrayListWheelAdapter;
import cn.lorrelix.mama.common.OnWheelChangedListener;
import cn.lorrelix.mama.common.WheelView;
import cn.lorrelix.mama.config.MamaConfig;
import cn.lorrelix.mama.config.PfConfig;
import cn.lorrelix.mama.database.DbHelperMamaAsk;
import cn.lorrelix.mama.protocol.HttpUtils;
import cn.lorrelix.mama.sharedata.SharedData;
import cn.lorrelix.mama.ui.app.MamaAskApplication;
import cn.lorrelix.mama.util.DialogUtil;
import cn.lorrelix.mama.util.IntentUtil;
import cn.lorrelix.mama.util.PfUtil;
import cn.lorrelix.mama.util.TimeUtil;
import cn.lorrelix.mama.util.TokenUtil;

import com.umeng.analytics.MobclickAgent;

import java.util.Calendar;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class FinishUserInfoActivity extends Activity implements View.OnClickListener{

	private static final String TAG = "[MamaAsk]FinishUserInfoActivity";
	private Button mBackBtn;
	private Button mSaveBtn;
	private ImageView mStageIconIv;
	private TextView mTitle; 
	private TextView mStageNameTv;
	private TextView mStageRemindTv;
	private TextView mExpectedDateEt;
	private TextView mBabyBirthDayEt;
	/**
	 * Stage code read by Save: 0 stores an empty-date marker, 1 the due date, 2 the baby birthday.
	 * It starts at 1 and is replaced in init from the stage text.
	 */
	private int position = 1;	
	
	/**
	 * Built lazily on the first tap on the city field, then reused and only re-shown on later
	 * taps.
	 */
	private Dialog mCityDialog;
    private View mCitySelectView;
    private WheelView cityWV;
    private Button mDialogCancelBtn;
    private Button mDialogOKBtn;
    private TextView mLocationEt;
    private LinearLayout mGetLocation;
    private DbHelperMamaAsk mDbHelperMamaAsk;
    private View mInternetError;
    private TextView mLoadingText;
    private View cityLoadingBar;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_finish_user_infomation);
		mDbHelperMamaAsk = new DbHelperMamaAsk(this);
		// Location starts before the views exist and before the receiver is registered in
		// onResume, so a result that arrives earlier is read only through the status and city held
		// by the application.
		startLocation();
		init();
	}

	public void init()
	{
		mBackBtn = (Button)findViewById(R.id.left_button);
		mBackBtn.setOnClickListener(this);
		mSaveBtn = (Button)findViewById(R.id.right_button);
		mSaveBtn.setVisibility(View.VISIBLE);
		mSaveBtn.setText(R.string.save_label);
		mSaveBtn.setOnClickListener(this);
		mTitle = (TextView)findViewById(R.id.title);
		mTitle.setVisibility(View.GONE);
		mStageIconIv = (ImageView)findViewById(R.id.stage_icon);
		mStageNameTv = (TextView)findViewById(R.id.stage_name_tv);
		mStageRemindTv = (TextView)findViewById(R.id.stage_remind_tv);
		mExpectedDateEt = (TextView)findViewById(R.id.expected_date_et);
		mBabyBirthDayEt = (TextView) findViewById(R.id.baby_birthday_et);
		// Runs before the stage branch below, so both date fields get text even when one of them
		// is later hidden.
		initDate();
		mExpectedDateEt.setOnClickListener(this);
		mBabyBirthDayEt.setOnClickListener(this);
		mLocationEt = (TextView)findViewById(R.id.location_et);
		mLocationEt.setOnClickListener(this);
		
		mGetLocation = (LinearLayout)findViewById(R.id.get_location);
		initCityDialog();
				
		Intent it = getIntent();
		// The launching intent must carry a "stage" string, because equals is called on it
		// directly.
		String stage = it.getExtras().getString("stage");
		mStageNameTv.setText(stage);
		// These are exact matches, trailing dots included. Any other text, such as the pregnant
		// stage, falls to the last branch with position 1 and the due-date field.
		if(stage.equals("准备怀孕..."))
		{
			position = 0;
			mStageIconIv.setImageDrawable(getResources().getDrawable(R.drawable.img_zhunbei));
			mStageRemindTv.setVisibility(View.GONE);
			mExpectedDateEt.setVisibility(View.GONE);
		}else if(stage.equals("其他..."))
		{
			position = 0;
			mStageIconIv.setImageDrawable(getResources().getDrawable(R.drawable.img_qita));
			mStageRemindTv.setVisibility(View.GONE);
			mExpectedDateEt.setVisibility(View.GONE);
		}else if(stage.equals("已有宝宝..."))
		{
			position = 2;
			mStageIconIv.setImageDrawable(getResources().getDrawable(R.drawable.img_baobao));
			mStageRemindTv.setText("宝宝生日：");
			mExpectedDateEt.setVisibility(View.GONE);
			mBabyBirthDayEt.setVisibility(View.VISIBLE);
		}else
		{
			position = 1;
			mStageIconIv.setImageDrawable(getResources().getDrawable(R.drawable.img_yunfu));
			mStageRemindTv.setText("预产期：");
		}
		
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.expected_date_et:
			MobclickAgent.onEvent(this, "first_due");
			setExpectedDate();
			break;
		case R.id.baby_birthday_et:
			MobclickAgent.onEvent(this, "first_Birthday");
			setBabyBirthday();
			break;
		case R.id.location_et:
			MobclickAgent.onEvent(this, "first_city");
			// setCurrentItem(1) preselects the second city each time the dialog opens, so the list
			// needs at least two entries for that index to exist.
			if (mCityDialog == null) {
			    mCityDialog = DialogUtil.getInstance().showDialog(this,
					    mCitySelectView, R.style.citySelectDialog);
				Window window = mCityDialog.getWindow();
				window.setGravity(Gravity.BOTTOM);
				cityWV.setCurrentItem(1);
                
			}else {
				if (!mCityDialog.isShowing()) {
					mCityDialog.show();
					cityWV.setCurrentItem(1);
				}
			}
			break;
		case R.id.dialog_left_button:
			if(mCityDialog != null && mCityDialog.isShowing()){
				mCityDialog.dismiss();
			}
			// Cancel restores the field from the saved location, undoing any text the wheel
			// listener wrote while scrolling.
			mLocationEt.setText(PfConfig.getInstance(this).getLocation().toString());
			break;
		case R.id.dialog_right_button:
		{
			// This local shadows the stage field of the same name. It is the wheel index used to
			// pick from SharedData.cityName.
			int position=cityWV.getCurrentItem();
			if(mCityDialog != null && mCityDialog.isShowing()){
				mCityDialog.dismiss();
				// The size check covers the case where a reload has cleared the lists and not yet
				// refilled them.
				if(SharedData.cityName.size() >0 ){
					mLocationEt.setText(SharedData.cityName.get(position));
					PfConfig.getInstance(this).setLocation(SharedData.cityName.get(position));
				}
			}
			break;	
		}	
		case R.id.internet_error:
			// Clicks stay disabled while the request runs and are only re-enabled on failure in
			// onPostExecute, so repeated taps cannot start overlapping loads.
			mInternetError.setClickable(false);
			cityLoadingBar.setVisibility(View.VISIBLE);
			mLoadingText.setText(R.string.loading);
			getDataFromNet();
			break;
			
		case R.id.left_button:
			IntentUtil.redirect(FinishUserInfoActivity.this, SettingStageActivity.class, true, null);
			break;
			
		case R.id.right_button:
			// Both fields are read, but only the one matching the stage is saved. A birthday is
			// saved through setExpectedDate, the same setting as a due date.
			String date = mExpectedDateEt.getText().toString();
			String birthday = mBabyBirthDayEt.getText().toString();
			switch (this.position) {
			case 0:
				PfConfig.getInstance(this).setExpectedDate(TimeUtil.getNullDate());
				break;
			case 1:
				PfConfig.getInstance(this).setExpectedDate(date);
				break;
			case 2:
				PfConfig.getInstance(this).setExpectedDate(birthday);
				break;
			default:
				break;
			}
			// Clearing the first-start flag before leaving means this setup flow is not shown on
			// the next launch.
			PfConfig.getInstance(this).setFirstStartApp(false);
			IntentUtil.redirect(FinishUserInfoActivity.this,FirstPageActivityNew.class, true, null);
			break;
		default:
			break;
		}
	}
	
	
	public void setExpectedDate(){
		final Calendar cal = Calendar.getInstance();
		DatePickerDialog dialog = new DatePickerDialog(
				FinishUserInfoActivity.this, expectedDateListener,
				cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
				cal.get(Calendar.DAY_OF_MONTH));
		dialog.show();
	}

	public void setBabyBirthday(){
		final Calendar cal = Calendar.getInstance();
		DatePickerDialog dialog = new DatePickerDialog(
				FinishUserInfoActivity.this, babyBirthdayListener,
				cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
				cal.get(Calendar.DAY_OF_MONTH));
		dialog.show();
	}

	/**
	 * The String-returning TimeUtil check produces the text that is both stored under
	 * "expected_date" and shown, so the preference changes before Save is pressed.
	 */
	DatePickerDialog.OnDateSetListener expectedDateListener = new DatePickerDialog.OnDateSetListener() {

		    @Override
		    public void onDateSet(DatePicker view, int year, int monthOfYear,
				    int dayOfMonth) {
			    String date = TimeUtil.isExpectedDateValid(FinishUserInfoActivity.this, year, monthOfYear, dayOfMonth);
			    PfUtil.getInstance(FinishUserInfoActivity.this, 
						"MamaPrefsFile").putString("expected_date", date);
				mExpectedDateEt.setText(date);
		    }
	    };

    // The baby's birthday is stored under the same key as the expected date
    DatePickerDialog.OnDateSetListener babyBirthdayListener = new DatePickerDialog.OnDateSetListener() {
		    @Override
		    public void onDateSet(DatePicker view, int year, int monthOfYear,int dayOfMonth) {
		    	String date = TimeUtil.isBirthdayValid(FinishUserInfoActivity.this, year, monthOfYear, dayOfMonth);
			    PfUtil.getInstance(FinishUserInfoActivity.this, "MamaPrefsFile").putString("expected_date", date);
				mBabyBirthDayEt.setText(date);
		    }
	    };

	/**
	 * Prefills both date fields from the stored "expected_date", using today's date for whichever
	 * field the stored value does not fit.
	 */
	private void initDate(){
		String date = PfUtil.getInstance(FinishUserInfoActivity.this, 
				"MamaPrefsFile").getString("expected_date", "");
		  
		if (date == null || date.equals("")) {
			mExpectedDateEt.setText(TimeUtil.getCurrentDate());
			mBabyBirthDayEt.setText(TimeUtil.getCurrentDate());
		} else{
		    // The two checks are independent. If a date passes both, the birthday branch runs
		    // second and wins: the birthday field shows the date and the due-date field shows
		    // today.
		    if(TimeUtil.isExpectedDateValid(this, date)){
			        mExpectedDateEt.setText(date);
			        mBabyBirthDayEt.setText(TimeUtil.getCurrentDate());
		    }
		    if(TimeUtil.isBirthdayValid(this, date)){
		    	mExpectedDateEt.setText(TimeUtil.getCurrentDate());
				mBabyBirthDayEt.setText(date);
		    }
		}
	}
	/**
	 * Inflates the dialog body once so its buttons, wheel and retry panel exist before the dialog
	 * itself is created in onClick.
	 */
	private void initCityDialog() {
		 mCitySelectView = LayoutInflater
				.from(FinishUserInfoActivity.this).inflate(
						R.layout.city_select_dialog_layout, null);
		 mDialogCancelBtn = (Button)mCitySelectView.findViewById(R.id.dialog_left_button);
		 mDialogCancelBtn.setOnClickListener(this);
		 mDialogOKBtn =(Button)mCitySelectView.findViewById(R.id.dialog_right_button);
		 mDialogOKBtn.setOnClickListener(this);
		 cityWV = (WheelView)mCitySelectView.findViewById(R.id.city);
		 mInternetError = mCitySelectView.findViewById(R.id.internet_error);
		 mInternetError.setOnClickListener(this);
		 mLoadingText = (TextView) mCitySelectView.findViewById(R.id.internet_error_text);
		 cityLoadingBar = mCitySelectView.findViewById(R.id.city_loading);
		 cityWV.setVisibleItems(5);
		 
		 // The wheel is shown only when the shared city list is already filled. Otherwise the
		 // retry panel is shown, and getDataFromNet later swaps them.
		 if(SharedData.cityName.size() >0){
			 cityWV.setVisibility(View.VISIBLE);
			 mInternetError.setVisibility(View.GONE);
			 cityWV.setAdapter(new ArrayListWheelAdapter(SharedData.cityName,this));
		 }else {
			 mInternetError.setVisibility(View.VISIBLE);
			 cityWV.setVisibility(View.GONE);	
		 }
		 
		 // Scrolling writes the city under the wheel straight into the field. Only the OK button
		 // persists it through PfConfig.
		 cityWV.addChangingListener(new OnWheelChangedListener() {
				public void onChanged(WheelView wheel, int oldValue, int newValue) {
					if(SharedData.cityName.size() >0){
						mLocationEt.setText(SharedData.cityName.get(newValue));
					}
				
				}
			});		
	}
	
	// Location status 2 means success, 3 means failure
	private BroadcastReceiver mReceiver = new BroadcastReceiver(){
		 @Override 
        public void onReceive(Context context, Intent intent) { 
   		    if(intent.getAction().equals("cn.mama.location")){
   			   // The status comes from PfConfig and the city from the application's location item,
   			   // so both must be set before the "cn.mama.location" broadcast is sent.
   			   int status = PfConfig.getInstance(FinishUserInfoActivity.this).getLocationStatus();
   			   String location = MamaAskApplication.getInstance().locationItem.city;
   			   if(status == 2){
   				   // A success with an empty city is handled like a failure: the field shows the
   				   // failure text and a fixed default city is stored.
   				   if(TextUtils.isEmpty(location)){
   					   mLocationEt.setText("获取位置失败，请点击直接选择");
   					   mLocationEt.setVisibility(View.VISIBLE);
   					   mGetLocation.setVisibility(View.GONE);
   					   PfUtil.getInstance(FinishUserInfoActivity.this,"MamaPrefsFile").putString("location", "广州");
   				   }else {
   					   mLocationEt.setText(location);
   					   mLocationEt.setVisibility(View.VISIBLE);
   					   mGetLocation.setVisibility(View.GONE);
   					   // The last character of the city is dropped before storing, so a
   					   // six-character value is saved as its first five.
   					   PfUtil.getInstance(FinishUserInfoActivity.this,"MamaPrefsFile").putString("location", location.substring(0,location.length()-1));
   				   }
   				  
   			   }else if(status == 3){
   				    mLocationEt.setText("获取位置失败，请点击直接选择");
					mLocationEt.setVisibility(View.VISIBLE);
					mGetLocation.setVisibility(View.GONE);
					PfUtil.getInstance(FinishUserInfoActivity.this,"MamaPrefsFile").putString("location", "广州");
   			   }
   		  }
   	   } 
	};
	@Override
	protected void onResume() {
		super.onResume();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("cn.mama.location");
		// The receiver is registered here and removed in onPause, so broadcasts arrive only while
		// the screen is in the foreground.
		registerReceiver(mReceiver, intentFilter);
		// mGetLocation is hidden once a broadcast is handled, so location is restarted only while
		// no result has been shown.
		if (mGetLocation.getVisibility() == View.VISIBLE)
			startLocation();
		MobclickAgent.onResume(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Location stopped here starts again on resume while no fix has come.
		MamaAskApplication.getInstance().stopLocation();
		unregisterReceiver(mReceiver);
		MobclickAgent.onPause(this);
	}
	private void startLocation(){
		MamaAskApplication.getInstance().startLocation();
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back opens the stage-selection screen, and the key is still passed to the superclass.
		// Other keys go only to the superclass.
		if(KeyEvent.KEYCODE_BACK == keyCode){
			IntentUtil.redirect(FinishUserInfoActivity.this, 
					SettingStageActivity.class, true, null);
		}
		return super.onKeyDown(keyCode, event);
	}
	
	private void getDataFromNet(){
		// Both shared lists are emptied before the request, so during loading the OK button and
		// wheel listener see size 0 and read nothing.
		SharedData.cityName.clear();
		SharedData.cityId.clear();

		new AsyncTask<Void, String, Boolean>(){                                                                                                                                                     
			protected Boolean doInBackground(Void... params) {				
				TreeMap<String, String> treeMap = getTreeMap();
				String result = HttpUtils.post(MamaConfig.getCityListUrl(), treeMap);
				// Stays false when the post returns null, so a failed connection shows the failure
				// text like a bad status.
				boolean isSuccess = false;
				if(result != null){
					try {
						JSONObject jo = new JSONObject(result);
						int status = jo.getInt("status");
						if(status == 1){
							isSuccess = true;
							JSONObject data = jo.getJSONObject("data");
							// The data object is read under the keys "1" through "32", so exactly
							// 32 names and ids are appended, each pair in the same order. A
							// missing key throws JSONException, which ends the loop and fails
							// the load.
							for(int i=1; i<33; i++){					
								String cityName = data.getJSONObject("" + i).getString("name");
								String cityID = data.getJSONObject("" + i).getString("id");
								SharedData.cityName.add(cityName);
								SharedData.cityId.add(cityID);
							}
						}else {
							isSuccess = false;
							JSONObject jerrmsg = jo.getJSONObject("errmsg");
							String msg = jerrmsg.getString("msg");
						}
						
					} catch (JSONException e) {
						e.printStackTrace();
						isSuccess = false;
					}	
				}
				return isSuccess;	
			}	
		
			protected void onPostExecute(Boolean result) {
				if (result) {
					// The cities are written to the database only until the saved flag is set, so
					// later successful loads update the wheel but not the table.
					if(!PfConfig.getInstance(FinishUserInfoActivity.this).getCitySaved()){
						insertCityToDatabase(FinishUserInfoActivity.this);
					}					
					cityWV.setAdapter(new ArrayListWheelAdapter(SharedData.cityName,FinishUserInfoActivity.this));				
					cityWV.setVisibility(View.VISIBLE);
					// Reselects the second city, matching the index chosen when the dialog opens.
					cityWV.setCurrentItem(1);
					mInternetError.setVisibility(View.GONE);
				}
				else{
					cityLoadingBar.setVisibility(View.GONE);
					mLoadingText.setText(R.string.city_loading_failed);
					mInternetError.setClickable(true);
				}
			}
		}.execute();		
		
	}
	
	// Request parameters signed with a token computed over the sorted map
	private TreeMap<String, String> getTreeMap() {
	        TreeMap<String, String> map = new TreeMap<String, String>();
		map.put("flat", "1");
		// "t" is in whole seconds: 12,345,678 ms gives "12345".
		map.put("t", (System.currentTimeMillis() / 1000) + "");
		// The token is computed from "flat" and "t" alone, in key order, because it is added to
		// the map only after getToken runs.
		String token = TokenUtil.getToken(map);
		map.put("token", token);
		return map;
	}
	
	/**
	 * Pairs cityName.get(i) with cityId.get(i), which relies on the two lists being filled in
	 * lockstep, as getDataFromNet does.
	 */
	private void insertCityToDatabase(Context context) {
		mDbHelperMamaAsk.open();
		if (SharedData.cityName.size() > 0 && SharedData.cityId.size() > 0) {
			for (int i = 0; i < SharedData.cityName.size(); i++) {
				mDbHelperMamaAsk.insertToCity(SharedData.cityName.get(i),SharedData.cityId.get(i));
			}
			// The flag is set only when rows were inserted, so an empty list leaves it false and
			// the insert is tried again after the next successful load.
			PfConfig.getInstance(context).setCitySaved(true);
		}
		// Closing here keeps each insert pass self-contained; the helper is opened again on every
		// call.
		mDbHelperMamaAsk.close();
	}
}

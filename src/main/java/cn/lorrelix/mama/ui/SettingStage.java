/*
 * Lets the user pick a parenting stage and, where the stage needs one, a due date or the baby's
 * birthday, then uploads that date and loads the user profile before leaving the screen. The four
 * stage buttons set a stage code that the save button reads to choose what to upload. The city
 * comes either from the application's location service, reported through a broadcast, or from a
 * wheel dialog backed by the shared city lists, which are fetched from the network when empty and
 * cached in the database once. Saving chains two background tasks: a successful birthday upload
 * starts the profile load, which retries on failure and then resolves a city id and either
 * finishes or opens the first page.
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
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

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
import cn.lorrelix.mama.util.ProgressDialogUtils;
import cn.lorrelix.mama.util.TimeUtil;
import cn.lorrelix.mama.util.ToastUtil;
import cn.lorrelix.mama.util.TokenUtil;

import com.umeng.analytics.MobclickAgent;

import java.text.ParseException;
import java.util.Calendar;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 填写资料，待产妈妈
 */
public class SettingStage extends Activity implements View.OnClickListener {

	private static final String TAG = "[MamaAsk]" + SettingStage.class.getSimpleName();

	/**
	 * Endpoint for the birthday upload in postBirthday; the profile endpoint below is used by
	 * getUserInfo.
	 */
	private static final String URL_BIRTHDAY = MamaConfig.getUpdateBirthdayUrl();

	private String url_userinfo = MamaConfig.getUserInfoUrl();

	private RadioButton prepareBtn; // 孕期准备中
	private RadioButton beingBtn; // 宝宝在我肚子里
	private RadioButton haveBabyBtn; // 宝宝已出生
	private RadioButton otherBtn;

	private Button bt_save; // 右上保存按钮
	private String hash, uid;
	private Button mBtnLeft;
	private TextView mTitle;

	private TextView tv_pretime; // 预产期
	private TextView tv_babyBirthday; // 宝宝生日
	private TextView tv_stageRemind; // "预产期"or"宝宝生日"

	/**
	 * Stage code read by the save button: 0 for preparing or other (uploads "0"), 1 for expecting
	 * (uploads the due date), 2 for baby born (uploads the birthday). It starts at 1, so saving
	 * without touching a stage button uploads the due date.
	 */
	private int position = 1;
	
	
	private TextView tv_address;

	/**
	 * 城市选择对话框
	 */
	private Dialog mCityDialog;
	/**
	 * 城市选择框
	 */
	private WheelView cityWV;

	private View mCitySelectView;

	private Button mDialogCancelBtn;

	private Button mDialogOKBtn;

	private View mInternetError;
	
	private TextView mLoadingText;
	
	private View cityLoadingBar;
	
	private LinearLayout mGetLocation;
	
	/**
	 * Both date listeners write to the same "expected_date" preference key, so whichever kind of
	 * date was picked last is what initDate restores on the next visit.
	 */
	DatePickerDialog.OnDateSetListener expectedDateListener = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			// The helper's returned string, not the raw picked fields, is what gets stored and
			// shown.
			String str = TimeUtil.isExpectedDateValid(SettingStage.this, year, monthOfYear, dayOfMonth);
			PfUtil.getInstance(SettingStage.this, "MamaPrefsFile").putString("expected_date",
					str);
			tv_pretime.setText(str);
		}
	};

	DatePickerDialog.OnDateSetListener babyBirthdayListener = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			String str = TimeUtil.isBirthdayValid(SettingStage.this, year, monthOfYear, dayOfMonth);
			PfUtil.getInstance(SettingStage.this, "MamaPrefsFile").putString("expected_date",
					str);
			tv_babyBirthday.setText(str);
		}
	};
	
	private DbHelperMamaAsk mDbHelperMamaAsk;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settingstage_layout);

		// Requires the launching intent to carry extras with "hash" and "uid"; these are passed to
		// the profile request after a successful upload.
		hash = getIntent().getExtras().getString("hash");
		uid = getIntent().getExtras().getString("uid");
		
		mDbHelperMamaAsk = new DbHelperMamaAsk(this);
		
		// Location starts before the views exist, but the receiver that shows its result is only
		// registered in onResume, which runs after onCreate.
		startLocation();
		init();
	}

	public void init() {
		mBtnLeft = (Button) findViewById(R.id.left_button);
		mBtnLeft.setVisibility(View.GONE);

		mTitle = (TextView) findViewById(R.id.title);
		mTitle.setText(R.string.finish_user_infomation_title);

		bt_save = (Button) findViewById(R.id.right_button);
		bt_save.setVisibility(View.VISIBLE);

		prepareBtn = (RadioButton) findViewById(R.id.prepareBtn);
		beingBtn = (RadioButton) findViewById(R.id.beingBtn);
		haveBabyBtn = (RadioButton) findViewById(R.id.haveBabyBtn);
		otherBtn = (RadioButton) findViewById(R.id.otherBtn);
		
		tv_pretime = (TextView) findViewById(R.id.tv_pretime);
		tv_babyBirthday = (TextView) findViewById(R.id.tv_baby_birthday);
		
		tv_address = (TextView) findViewById(R.id.tv_address);
		tv_address.setOnClickListener(this);
		
		mGetLocation = (LinearLayout) findViewById(R.id.get_location);
		
		// Built up front so the wheel, the retry view and their click handling exist before the
		// address row can open the dialog.
		initCityDialog();
		
		// Needs tv_pretime and tv_babyBirthday, which are looked up just above.
		initDate();

		tv_stageRemind = (TextView) findViewById(R.id.stage_remind_tv);

		tv_pretime.setOnClickListener(this);
		tv_babyBirthday.setOnClickListener(this);
		bt_save.setOnClickListener(this);

		prepareBtn.setOnClickListener(this);
		beingBtn.setOnClickListener(this);
		haveBabyBtn.setOnClickListener(this);
		otherBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.prepareBtn: // 孕期准备中
			position = 0;
			setChecked(prepareBtn);
			hideDates();
			break;

		case R.id.beingBtn: // 宝宝在我肚子里
			position = 1;
			setChecked(beingBtn);
			showExpectedDateRow();
			break;

		case R.id.haveBabyBtn: // 已有宝宝
			position = 2;
			setChecked(haveBabyBtn);
			showBabyBirthdayRow();
			break;
			
		case R.id.otherBtn: // 其他
			position = 0;
			setChecked(otherBtn);
			hideDates();
			break;
		// Cancel button of the city dialog; it only closes the dialog and leaves the shown address
		// as it is.
		case R.id.dialog_left_button: {
			if(mCityDialog!=null&&mCityDialog.isShowing()){
				mCityDialog.dismiss();
			}
		}
			break;
		case R.id.dialog_right_button: {
			// This local position is the wheel index and shadows the stage field, so picking a
			// city does not change the stage code.
			int position = cityWV.getCurrentItem();
			if(mCityDialog!=null&&mCityDialog.isShowing()){
				mCityDialog.dismiss();
				// With an empty city list the dialog just closes and neither the label nor the
				// stored location changes.
				if(SharedData.cityName.size()>0){
					tv_address.setText(SharedData.cityName.get(position));
					PfConfig.getInstance(this).setLocation(SharedData.cityName.get(position));
				}
			}
		}
			break;
		case R.id.internet_error:{
			// Turned off so repeated taps cannot start overlapping downloads; the failure path of
			// getDataFromNet turns it back on.
			mInternetError.setClickable(false);
			cityLoadingBar.setVisibility(View.VISIBLE);
			mLoadingText.setText(R.string.loading);
			getDataFromNet();
		}
			break;
		case R.id.right_button: // 保存
			// Each case starts its own task, and the progress dialog is shown from the task's
			// onPreExecute.
			switch (position) {
			case 0: // 未知/其他
				new UploadBirthdayData().execute("0"); // 上传待产的生日：0
				break;
			case 1: // 待产妈妈
				try {
					new UploadBirthdayData().execute(getFormattedDate(tv_pretime
							.getText().toString())); // 上传预产期
				} catch (ParseException e) {
					e.printStackTrace();
				}
				break;
			case 2: // 新手妈妈
				try {
					new UploadBirthdayData().execute(getFormattedDate(tv_babyBirthday
							.getText().toString())); // 上传宝宝的生日
				} catch (ParseException e) {
					e.printStackTrace();
				}
				
				break;
			}
			
			break;
			
		case R.id.tv_pretime:
			setExpectedDate();
			break;
			
		case R.id.tv_baby_birthday:
			setBabyBirthday();
			break;
			
		case R.id.tv_address: {
			// On the first tap the dialog is created from the inflated view and docked at the
			// bottom; later taps only show it again if it is hidden. Either way the wheel jumps to
			// index 3, the fourth city.
			if(mCityDialog == null) {
				mCityDialog = DialogUtil.getInstance().showDialog(this, mCitySelectView, R.style.citySelectDialog);
				mCityDialog.getWindow().setGravity(Gravity.BOTTOM);
				cityWV.setCurrentItem(3); // 位置从0开始
			} else if (!mCityDialog.isShowing()){
				mCityDialog.show();
				cityWV.setCurrentItem(3);
			}
			
		}
			break;
		}
	}

	//修改按钮状态
	private void setChecked(RadioButton rb) {
		// All four buttons are cleared before the chosen one is checked, so exactly one stays
		// checked.
		prepareBtn.setChecked(false);
		beingBtn.setChecked(false);
		haveBabyBtn.setChecked(false);
		otherBtn.setChecked(false);
		rb.setChecked(true);
	}

	/**
	 * 填写预产期
	 */
	public void setExpectedDate() {
		Calendar cal = Calendar.getInstance();
		// The picker opens on today's date each time rather than on the date already shown in the
		// row.
		DatePickerDialog dialog = new DatePickerDialog(SettingStage.this,
				expectedDateListener, cal.get(Calendar.YEAR),
				cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
		dialog.show();
	}

	/**
	 * 填写宝宝生日
	 */
	public void setBabyBirthday() {
		Calendar cal = Calendar.getInstance();
		DatePickerDialog dialog = new DatePickerDialog(SettingStage.this,
				babyBirthdayListener, cal.get(Calendar.YEAR),
				cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
		dialog.show();
	}

	/**
	 * 孕期准备中或其他状态
	 */
	public void hideDates() {
		tv_stageRemind.setVisibility(View.GONE);
		tv_pretime.setVisibility(View.GONE);
		tv_babyBirthday.setVisibility(View.GONE);
	}

	/**
	 * 待产妈妈状态
	 */
	public void showExpectedDateRow() {
		tv_stageRemind.setVisibility(View.VISIBLE);
		tv_pretime.setVisibility(View.VISIBLE);
		tv_babyBirthday.setVisibility(View.GONE);
		tv_stageRemind.setText("预产期:");
	}

	/**
	 * 已有宝宝
	 */
	public void showBabyBirthdayRow() {
		tv_stageRemind.setVisibility(View.VISIBLE);
		tv_pretime.setVisibility(View.GONE);
		tv_babyBirthday.setVisibility(View.VISIBLE);
		tv_stageRemind.setText("宝宝生日:");
	}

	/**
	 * 初始化预产期和宝宝生日
	 */
	private void initDate() {
		// A single stored date serves both rows, and the validity checks decide which row it
		// belongs to.
		String str = PfUtil.getInstance(this, "MamaPrefsFile").getString(
				"expected_date", "");
		// With nothing stored, both rows show today's date.
		if (str == null || str.equals("")) {
			tv_pretime.setText(TimeUtil.getCurrentDate());
			tv_babyBirthday.setText(TimeUtil.getCurrentDate());
		} else {
			// The two checks run one after another, so if the stored date passes both, the second
			// one wins: the birthday row gets it and the due date goes back to today. If it passes
			// neither, both rows keep their layout text.
			if (TimeUtil.isExpectedDateValid(this, str)) {
				tv_pretime.setText(str);
				tv_babyBirthday.setText(TimeUtil.getCurrentDate()); // 默认宝宝生日为当天
			} 
			if (TimeUtil.isBirthdayValid(this, str)) {
				tv_pretime.setText(TimeUtil.getCurrentDate()); // 默认预产期为当天
				tv_babyBirthday.setText(str);
			}
		}
	}
	
	/**
	 * 初始化城市选择列表
	 */
	private void initCityDialog() {
		mCitySelectView = LayoutInflater.from(this).inflate(R.layout.city_select_dialog_layout, null);
		mDialogCancelBtn = (Button) mCitySelectView.findViewById(R.id.dialog_left_button);
		mDialogCancelBtn.setOnClickListener(this);
		mDialogOKBtn = (Button) mCitySelectView.findViewById(R.id.dialog_right_button);
		mDialogOKBtn.setOnClickListener(this);
		cityWV = (WheelView) mCitySelectView.findViewById(R.id.city);
		
		mInternetError = mCitySelectView.findViewById(R.id.internet_error);
		mInternetError.setOnClickListener(this);
		mLoadingText = (TextView) mCitySelectView.findViewById(R.id.internet_error_text);
		cityLoadingBar = mCitySelectView.findViewById(R.id.city_loading);
		// The wheel shows five rows at a time.
		cityWV.setVisibleItems(5);
		// Uses the city list already held in SharedData if it has entries; otherwise the dialog
		// opens on the retry view, and tapping it starts getDataFromNet.
		if(SharedData.cityName.size()>0){
			cityWV.setVisibility(View.VISIBLE);
			mInternetError.setVisibility(View.GONE);
			cityWV.setAdapter(new ArrayListWheelAdapter(SharedData.cityName, this));
		}else{
			mInternetError.setVisibility(View.VISIBLE);
			cityWV.setVisibility(View.GONE);
		}
		cityWV.addChangingListener(new OnWheelChangedListener() {
			
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				// Scrolling the wheel updates the label at once, but the choice is only saved to
				// PfConfig when the OK button is pressed.
				if(SharedData.cityName.size()>0){
					tv_address.setText(SharedData.cityName.get(newValue));
				}
			}
		});
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("cn.mama.location");
		// Registered here and unregistered in onPause, so location broadcasts are only handled
		// while the screen is in the foreground.
		registerReceiver(mReceiver, intentFilter);
		// The locating row is hidden once the receiver has shown any result, so location restarts
		// only while none has arrived.
		if (mGetLocation.getVisibility() == View.VISIBLE)
			startLocation();
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		// Location stopped here starts again on resume while no fix has come.
		MamaAskApplication.getInstance().stopLocation();
		unregisterReceiver(mReceiver);
	}
	
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals("cn.mama.location")){
				// Status 2 means the service finished and status 3 means it failed; any other
				// status leaves the screen unchanged.
				int isLocation = PfConfig.getInstance(SettingStage.this).getLocationStatus();
				String location = MamaAskApplication.getInstance().locationItem.city;
				if(isLocation == 2){
					// A finished lookup with no city name is treated like a failure: the address
					// row asks the user to pick a city, and a fixed default city is stored.
					if(TextUtils.isEmpty(location)){
						tv_address.setText("获取位置失败，请点击直接选择");
						tv_address.setVisibility(View.VISIBLE);
						mGetLocation.setVisibility(View.GONE);
						PfUtil.getInstance(SettingStage.this, "MamaPrefsFile").putString("location", "广州");//默认添加广州市
					}else{
						tv_address.setText(location);
						tv_address.setVisibility(View.VISIBLE);
						mGetLocation.setVisibility(View.GONE);
						//将'市'去掉
						Log.i("debug2", "location.substring(0, location.length()-1)"
								+location.substring(0, location.length()-1));
						// Drops the last character of the city name before storing it; for
						// example, a three-character name is stored as its first two characters.
						// The label still shows the full name.
						PfUtil.getInstance(SettingStage.this, "MamaPrefsFile").putString("location", location.substring(0, location.length()-1));
					}
				}else if(isLocation == 3){ //没有获取到位置
					tv_address.setText("获取位置失败，请直接选择");
					tv_address.setVisibility(View.VISIBLE);
					mGetLocation.setVisibility(View.GONE);
					PfUtil.getInstance(SettingStage.this, "MamaPrefsFile").putString("location", "广州");//默认添加广州市
				}
			}
		}
	};
	
	private void startLocation() {
		MamaAskApplication.getInstance().startLocation();
	}
	
	/**
	 * 从网络获取城市列表
	 */
	private void getDataFromNet(){
		// The shared lists are emptied on the UI thread before the request, so the dialog's empty
		// checks see no cities until the download finishes.
		SharedData.cityName.clear();
		SharedData.cityId.clear();
		new AsyncTask<Void, String, Boolean>(){
			
			protected Boolean doInBackground(Void... params) {
				boolean result = false;
				TreeMap<String, String> treeMap = getTreeMap();
				String url = MamaConfig.getCityListUrl();
				// The response is assumed to be null or a JSON object with an int "status"; any
				// other body ends in JSONException and a false result.
				String str = HttpUtils.post(url, treeMap);
				if(str!=null){
					try {
						JSONObject jo = new JSONObject(str);
						int status = jo.getInt("status");
						if(status==1){
							result = true;
							JSONObject dataInfo = jo.getJSONObject("data");
							// Reads the entries keyed "1" through "32" under "data" (32 cities),
							// keeping names and ids in matching positions of the two lists.
							for (int i = 1; i < 33; i++) {
								String city = dataInfo.getJSONObject(i + "").getString("name");
								String cityid = dataInfo.getJSONObject(i + "").getString("id");
								SharedData.cityName.add(city);
								SharedData.cityId.add(cityid);
							}
						}else{
							result = false;
							JSONObject msgInfo = jo.getJSONObject("errmsg");
							msgInfo.getString("msg");

						}
					} catch (JSONException e) {
						e.printStackTrace();
						result = false;
					}
				}
				return result;
			}
			
			protected void onPostExecute(Boolean result) {
				if(result){
					// The database copy is written only once; a PfConfig flag marks that it has
					// already been saved.
					if(!PfConfig.getInstance(SettingStage.this).getCitySaved()){
						insertCityToDatabase(SettingStage.this);
					}
					
					cityWV.setAdapter(new ArrayListWheelAdapter(SharedData.cityName, SettingStage.this));
					cityWV.setVisibility(View.VISIBLE);
					mInternetError.setVisibility(View.GONE);
				}else{
					cityLoadingBar.setVisibility(View.GONE);
					mLoadingText.setText(R.string.city_loading_failed);
					mInternetError.setClickable(true);
				}
			}
			
		}.execute();
	}
	
	/**
	 * 生成获取城市列表的请求参数
	 * 
	 * @return
	 */
	private TreeMap<String, String> getTreeMap() {
		// A TreeMap iterates its keys in sorted order, whatever order they were put in.
		TreeMap<String, String> treeMap = new TreeMap<String, String>();
		treeMap.put("flat", "1");
		long t = System.currentTimeMillis() / 1000;
		treeMap.put("t", String.valueOf(t));
		// The token is computed over "flat" and "t" only, and is added after being computed, so it
		// is never part of its own input.
		String token = TokenUtil.getToken(treeMap);
		treeMap.put("token", token);
		return treeMap;
	}
	
	/**
	 * 将城市列表存入数据库
	 * 
	 * @param context
	 */
	private void insertCityToDatabase(Context context) {
		mDbHelperMamaAsk.open();
		
		// Names and ids are paired by index, and the saved flag is set only when both lists have
		// entries, so an empty download can be saved again later.
		if(SharedData.cityName.size()>0&&SharedData.cityId.size()>0){
			for (int i = 0; i < SharedData.cityName.size(); i++) {
				mDbHelperMamaAsk.insertToCity(SharedData.cityName.get(i), SharedData.cityId.get(i));
			}
			PfConfig.getInstance(context).setCitySaved(true);
		}
		
		mDbHelperMamaAsk.close();
	}
	
	public String postBirthday(String bir) {
		TreeMap<String, String> treeMap = new TreeMap<String, String>();
		long t = System.currentTimeMillis() / 1000;
		treeMap.put("t", String.valueOf(t));
		treeMap.put("flat", "1");
		// Sends the login token from PfConfig as "hash", not the hash passed in the intent.
		treeMap.put("hash", PfConfig.getInstance(this).getLoginToken());
		// bir is either "0" for the no-date stages or a date normalized by getFormattedDate.
		treeMap.put("bb_birthday", bir);
		String token = TokenUtil.getToken(treeMap);
		treeMap.put("token", token);

		return HttpUtils.post(URL_BIRTHDAY, treeMap);
	}

	private class UploadBirthdayData extends AsyncTask<String, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			ProgressDialogUtils.show(SettingStage.this, "正在登录...");
		}
		
		@Override
		protected Boolean doInBackground(String... params) {
			// Returns true only when the server answers with status 1; an empty response or a body
			// that is not JSON returns false.
			String result = postBirthday(params[0]);
			boolean status = false;
			if (!TextUtils.isEmpty(result)) {
				try {
					JSONObject json = new JSONObject(result);
					int st = json.getInt("status");
					if (st == 1) {
						status = true;
					} else {
						status = false;
						json.getJSONObject("errmsg").getString("msg");
					}
				} catch (JSONException e) {
					e.printStackTrace();
					ProgressDialogUtils.dismiss();
				}
			}
			return status;
		}

		@Override
		protected void onPostExecute(Boolean success) {
			super.onPostExecute(success);
			if(success) { // 时间提交成功
				// Arguments are url, hash and uid, in the order getUserInfo takes them.
				new LoadDataUserInfo().execute(url_userinfo, hash, uid);
			} else {
				ToastUtil.show(SettingStage.this, "时间提交失败,请重新保存");
			}
			ProgressDialogUtils.dismiss();
		}

	}

	/**
	 * Only ever incremented, so the retry limit applies for the whole life of this activity.
	 */
	private int userInfoFailures = 0;

	private class LoadDataUserInfo extends AsyncTask<String, Void, String> {
		
		@Override
		protected String doInBackground(String... params) {
			String user = getUserInfo(params[0], params[1], params[2]);
			// Stays "0" when the response is empty or not JSON, so onPostExecute treats those
			// cases as failures and retries.
			String status = "0";
			if (!TextUtils.isEmpty(user)) {
				try {
					JSONObject json = new JSONObject(user);
					status = json.getString("status");
					if ("1".equals(status)) {
						//获取用户登录状态后，判断用户的地理位置信息，然后存储
						json = json.getJSONObject("data");
						json.getString("city");
						json.getString("cityid");
						// On success the profile's age id goes to SharedData and its "bday" field
						// goes to PfConfig.
						SharedData.ageid_user = json.getString("ageid");
						PfConfig.getInstance(SettingStage.this).setLoginBabyAge(json.getString("bday"));
					} else {
						json.getJSONObject("errmsg").getString("msg");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return status;
		}

		@Override
		protected void onPostExecute(String status) {
			if ("1".equals(status)) { // 登录成功
				
				String localCity = PfConfig.getInstance(SettingStage.this).getLocation().toString();
				int cityid;
				// The database is searched only when a location is stored and the city list is
				// loaded; otherwise the id defaults to 2. A name with no match in the database
				// gives 0.
				if(localCity != null && !localCity.equals("") && SharedData.cityName.size()>0) {
					cityid = getCityIdByCityName(localCity);
				} else {
					cityid = 2;
				}
				
				SharedData.cityname = localCity;
				SharedData.cityid = String.valueOf(cityid);
				
				// isGesture is cleared on both paths. When set, the screen just closes and returns
				// to its caller; otherwise the first page is opened through IntentUtil.
				if(SharedData.isGesture){
					SettingStage.this.finish();
					SharedData.isGesture = false;
				}else{
					SharedData.isGesture = false;
					IntentUtil.redirect(SettingStage.this, FirstPageActivityNew.class, true, null);
				}
			} else { // 登录失败，最多重试3次
				// userInfoFailures counts failed attempts across chained tasks. Failures 1, 2 and 3 each
				// start a new request; the fourth stops, so at most four requests are sent in all.
				userInfoFailures++;
				if (userInfoFailures < 4) {
					new LoadDataUserInfo().execute(url_userinfo, hash, uid);
				}
			}
		}

	}

	public String getUserInfo(String url, String hash, String uid) {
		TreeMap<String, String> treeMap = new TreeMap<String, String>();
		long t = System.currentTimeMillis() / 1000;
		treeMap.put("t", t + "");
		treeMap.put("flat", "1");
		treeMap.put("hash", hash);
		treeMap.put("uid", uid);
		String token = TokenUtil.getToken(treeMap);
		treeMap.put("token", token);

		// The request always goes to url_userinfo.
		return HttpUtils.post(url_userinfo, treeMap);
	}

	/**
	 * 日期格式转换
	 */
	private String getFormattedDate(String date) throws ParseException{
		// Parses the shown text into milliseconds and formats it back, which normalizes the date
		// text. Unparsable text throws ParseException, and onClick then skips the upload.
		return TimeUtil.msToDate(String.valueOf(TimeUtil.dateToMs(date)));
	}
	
	private int getCityIdByCityName(String cityName) {
		// Opens and closes the database around a single lookup; an empty result gives id 0.
		mDbHelperMamaAsk.open();
		int id = 0;
		
		String cid = mDbHelperMamaAsk.getCityIdByCityName(cityName);
		if(!TextUtils.isEmpty(cid))
			id = Integer.parseInt(cid);
		
		mDbHelperMamaAsk.close();
		return id;
	}
	
	

}

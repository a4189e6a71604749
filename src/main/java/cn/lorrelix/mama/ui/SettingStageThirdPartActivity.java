/*
 * Collects a third-party-login user's name, child stage, date and city, registers them with the
 * server, then finishes login. Tapping one of four stage radio buttons sets position (1 to 4) and
 * shows the matching date row. The save button picks the bind task by type: "sina" goes to
 * CommitWeiboBindAsyncTask and anything else to CommitQqBindAsyncTask. A successful bind fills the
 * last_* fields, which CommitWeiboLastLoginAsyncTask posts to the final login URL before storing
 * the returned uid and hash and opening FirstPageActivityNew. The city wheel reads the shared
 * SharedData.cityName list, refetched on demand, and a location broadcast can fill tv_address
 * automatically.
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
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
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
import cn.lorrelix.mama.util.TimeUtil;
import cn.lorrelix.mama.util.ToastUtil;
import cn.lorrelix.mama.util.TokenUtil;

import com.umeng.analytics.MobclickAgent;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click listener, so the stage buttons, date fields, save button, address field
 * and the city dialog's buttons and retry view are all routed through onClick.
 */
public class SettingStageThirdPartActivity extends Activity implements View.OnClickListener {
	private RadioButton prepareBtn, beingBtn, haveBabyBtn, otherBtn;
	private TextView tv_pretime;
	private TextView tv_babyBirthday;
	private TextView tv_stageRemind;
	private Button bt_save;
	private EditText mUserName;
	private static final String TAG = "[MamaAsk]SettingStage";
	private static final String URL_BIRTHDAY = MamaConfig.getUpdateBirthdayUrl();
	private String hash, uid;
	private String type;
	private String url_userinfo = MamaConfig.getUserInfoUrl();
	private DbHelperMamaAsk mDbHelperMamaAsk;
	private View mInternetError;
	private TextView mLoadingText;
	private View cityLoadingBar;
	private Button mBtnLeft;
	private TextView mTitle;

	/**
	 * Selected stage: 1 prepareBtn, 2 beingBtn, 3 haveBabyBtn, 4 otherBtn. It starts at 2, so a
	 * save with no tap sends stage 2 with the tv_pretime date.
	 */
	private int position = 2;
	private String loginid;
	private String bb_day;
	/**
	 * Text for the toast shown after a bind or login task. It comes from the server's errmsg.msg
	 * or from a local network or parse error text, and is written on the background thread before
	 * onPostExecute reads it.
	 */
	private String msg;
	private WheelView cityWV;
	private Button mDialogCancelBtn, mDialogOKBtn;
	private Dialog mCityDialog;
	private View mCitySelectView;
	/**
	 * Set from the final-login task's argument: 1 after CommitWeiboBindAsyncTask and 2 after
	 * CommitQqBindAsyncTask. It decides which bind status flag is set on success.
	 */
	private int loginType = 0;
	private TextView tv_address;
	private String uidFromQqBind;
	private LinearLayout mGetLocation;

	/**
	 * Filled from the bind response's data object and sent on by getWeiBoFinallyLoginMap, which
	 * also stores each one in PfConfig. They stay null until a bind succeeds.
	 */
	String last_uid;
	String last_username;
	String last_bb_type;
	String last_bb_birthday;
	String last_avatar;
	String last_connect_token;
	String last_time;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.third_part_settingstage_layout);

		// getExtras() is dereferenced directly, so the launching intent must carry a bundle.
		// loginid becomes weibo_uid or openid in the bind request, and type picks the bind path.
		loginid = getIntent().getExtras().getString("loginid");
		type = getIntent().getExtras().getString("type");

		mDbHelperMamaAsk = new DbHelperMamaAsk(SettingStageThirdPartActivity.this);
		// Location is stopped in onPause and started again in onResume while no fix has come.
		startLocation();
		// init looks up views in the layout set above, so it must follow setContentView.
		init();
	}

	public void init() {
		mUserName = (EditText) findViewById(R.id.username);
		mBtnLeft = (Button) this.findViewById(R.id.left_button);
		mBtnLeft.setVisibility(View.GONE);
		mTitle = (TextView) this.findViewById(R.id.title);
		mTitle.setText(R.string.finish_user_infomation_title);
		bt_save = (Button) this.findViewById(R.id.right_button);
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

		// The city dialog view is built once here and reused each time the address is tapped.
		// initDate fills both date rows up front, so either row already has a value when it
		// becomes visible.
		initCityDialog();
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
		switch (v.getId()) {
		case R.id.prepareBtn:
			position = 1;
			setChecked(prepareBtn);
			hideDates();
			break;
		case R.id.beingBtn:
			position = 2;
			setChecked(beingBtn);
			showExpectedDateRow();
			break;
		case R.id.haveBabyBtn:
			position = 3;
			setChecked(haveBabyBtn);
			showBabyBirthdayRow();
			break;
		case R.id.otherBtn:
			position = 4;
			setChecked(otherBtn);
			hideDates();
			break;
		// Cancel only closes the dialog; tv_address keeps whatever the wheel's change listener
		// last wrote.
		case R.id.dialog_left_button:
			if (mCityDialog != null && mCityDialog.isShowing()) {
				mCityDialog.dismiss();
			}
			break;
		case R.id.dialog_right_button: {
			// This local position shadows the stage field only inside this block, so the stage
			// choice is untouched. The chosen name goes to tv_address and to PfConfig's location,
			// which the bind maps later send as cityname; with an empty list nothing is stored.
			int position = cityWV.getCurrentItem();
			if (mCityDialog != null && mCityDialog.isShowing()) {
				mCityDialog.dismiss();
				if (SharedData.cityName.size() > 0) {
					tv_address.setText(SharedData.cityName.get(position));
					PfConfig.getInstance(this).setLocation(SharedData.cityName.get(position));
				}
			}
			break;
		}
		// Retry disables further taps on the error view and shows the spinner while getDataFromNet
		// refetches. A failed fetch makes the view clickable again.
		case R.id.internet_error:
			mInternetError.setClickable(false);
			cityLoadingBar.setVisibility(View.VISIBLE);
			mLoadingText.setText(R.string.loading);
			getDataFromNet();
			break;
		case R.id.right_button:
			// type "sina" posts to the Weibo bind URL; any other type, including null, takes the
			// QQ path. Stages 1 and 4 send "0" as the birthday, while stages 2 and 3 convert the
			// shown date text with TimeUtil.getFormattedDate. If that conversion throws
			// ParseException, no task starts and no message is shown.
			if (type != null && type.equals("sina")) {
				switch (position) {
				case 1:
					new CommitWeiboBindAsyncTask().execute(position + "", "0");
					break;
				case 2:
					try {
						new CommitWeiboBindAsyncTask().execute(position + "", TimeUtil.getFormattedDate(tv_pretime.getText().toString()));
					} catch (ParseException e) {
						e.printStackTrace();
					}
					break;
				case 3:
					try {
						new CommitWeiboBindAsyncTask().execute(position + "", TimeUtil.getFormattedDate(tv_babyBirthday.getText().toString()));
					} catch (ParseException e) {
						e.printStackTrace();
					}
					break;
				case 4:
					new CommitWeiboBindAsyncTask().execute(position + "", "0");
					break;
				}
			} else {
				switch (position) {
				case 1:
					new CommitQqBindAsyncTask().execute(position + "", "0");
					break;
				case 2:
					try {
						new CommitQqBindAsyncTask().execute(position + "", TimeUtil.getFormattedDate(tv_pretime.getText().toString()));
					} catch (ParseException e) {
						e.printStackTrace();
					}
					break;
				case 3:
					try {
						new CommitQqBindAsyncTask().execute(position + "", TimeUtil.getFormattedDate(tv_babyBirthday.getText().toString()));
					} catch (ParseException e) {
						e.printStackTrace();
					}
					break;
				case 4:
					new CommitQqBindAsyncTask().execute(position + "", "0");
					break;
				}
			}
			break;
		case R.id.tv_pretime:
			setExpectedDate();
			break;
		case R.id.tv_baby_birthday:
			setBabyBirthday();
			break;
		// The dialog is created lazily on the first tap and anchored to the bottom of the window;
		// later taps reshow it. Both branches move the wheel to item 3, the fourth city. A tap
		// while the dialog is already showing does nothing.
		case R.id.tv_address:
			if (mCityDialog == null) {
				mCityDialog = DialogUtil.getInstance().showDialog(this, mCitySelectView, R.style.citySelectDialog);
				mCityDialog.getWindow().setGravity(Gravity.BOTTOM);
				cityWV.setCurrentItem(3);
			} else if (!mCityDialog.isShowing()) {
				mCityDialog.show();
				cityWV.setCurrentItem(3);
			}
			break;
		default:
			break;
		}

	}

	/**
	 * Clears all four buttons before checking rb, so only rb ends up checked.
	 */
	private void setChecked(RadioButton rb) {
		prepareBtn.setChecked(false);
		beingBtn.setChecked(false);
		haveBabyBtn.setChecked(false);
		otherBtn.setChecked(false);
		rb.setChecked(true);
	}

	/**
	 * 预产期日期监听
	 */
	DatePickerDialog.OnDateSetListener expectedDateListener = new DatePickerDialog.OnDateSetListener() {
		// The string returned by TimeUtil.isExpectedDateValid is both stored and shown. Saving it
		// under "expected_date" lets initDate restore it on the next visit.
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			String date = TimeUtil.isExpectedDateValid(SettingStageThirdPartActivity.this, year, monthOfYear, dayOfMonth);
			PfUtil.getInstance(SettingStageThirdPartActivity.this, "MamaPrefsFile").putString("expected_date", date);
			tv_pretime.setText(date);
		}
	};

	/**
	 * 设置预产期
	 */
	public void setExpectedDate() {
		Calendar cal = Calendar.getInstance();
		// The picker opens on today's date. Calendar.MONTH is zero-based, which matches
		// DatePickerDialog's month argument.
		DatePickerDialog dialog = new DatePickerDialog(SettingStageThirdPartActivity.this, expectedDateListener, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
				cal.get(Calendar.DAY_OF_MONTH));
		dialog.show();
	}

	/**
	 * 宝宝生日监听
	 */
	DatePickerDialog.OnDateSetListener babyBirthdayListener = new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			// Stores the birthday under the same "expected_date" key as the expected date, so the
			// prefs hold only the last date picked of either kind. initDate tells the two apart
			// with validity checks.
			String date = TimeUtil.isBirthdayValid(SettingStageThirdPartActivity.this, year, monthOfYear, dayOfMonth);
			PfUtil.getInstance(SettingStageThirdPartActivity.this, "MamaPrefsFile").putString("expected_date", date);
			tv_babyBirthday.setText(date);
		}
	};

	/**
	 * 设置宝宝生日
	 */
	public void setBabyBirthday() {
		Calendar cal = Calendar.getInstance();
		DatePickerDialog dialog = new DatePickerDialog(SettingStageThirdPartActivity.this, babyBirthdayListener, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
				cal.get(Calendar.DAY_OF_MONTH));
		dialog.show();
	}

	/**
	 * Used for stages 1 and 4, which send "0" instead of a date.
	 */
	public void hideDates() {
		tv_stageRemind.setVisibility(View.GONE);
		tv_pretime.setVisibility(View.GONE);
		tv_babyBirthday.setVisibility(View.GONE);
	}

	/**
	 * Stage 2 shows only the expected-date field, and the label text is set in code.
	 */
	public void showExpectedDateRow() {
		tv_stageRemind.setVisibility(View.VISIBLE);
		tv_pretime.setVisibility(View.VISIBLE);
		tv_babyBirthday.setVisibility(View.GONE);
		tv_stageRemind.setText("预产期:");
	}

	/**
	 * Stage 3 shows only the birthday field under its own label.
	 */
	public void showBabyBirthdayRow() {
		tv_stageRemind.setVisibility(View.VISIBLE);
		tv_pretime.setVisibility(View.GONE);
		tv_babyBirthday.setVisibility(View.VISIBLE);
		tv_stageRemind.setText("宝宝生日:");
	}

	/**
	 * With no saved date, both fields show today. Otherwise the saved date goes to whichever
	 * field's validity check accepts it, and the other field shows today. When both checks pass,
	 * the birthday check runs last and wins; when neither passes, both fields keep their layout
	 * text.
	 */
	private void initDate() {
		String date = PfUtil.getInstance(SettingStageThirdPartActivity.this, "MamaPrefsFile").getString("expected_date", "");
		if (date == null || date.equals("")) {
			tv_pretime.setText(TimeUtil.getCurrentDate());
			tv_babyBirthday.setText(TimeUtil.getCurrentDate());
		} else {
			if (TimeUtil.isExpectedDateValid(this, date)) {
				tv_pretime.setText(date);
				tv_babyBirthday.setText(TimeUtil.getCurrentDate());
			}
			if (TimeUtil.isBirthdayValid(this, date)) {
				tv_pretime.setText(TimeUtil.getCurrentDate());
				tv_babyBirthday.setText(date);
			}
		}
	}

	/**
	 * The wheel shows 5 rows. If SharedData.cityName already holds cities, the list appears at
	 * once; otherwise the error view is shown, and tapping it calls getDataFromNet.
	 */
	private void initCityDialog() {
		mCitySelectView = LayoutInflater.from(SettingStageThirdPartActivity.this).inflate(R.layout.city_select_dialog_layout, null);
		mDialogCancelBtn = (Button) mCitySelectView.findViewById(R.id.dialog_left_button);
		mDialogCancelBtn.setOnClickListener(SettingStageThirdPartActivity.this);
		mDialogOKBtn = (Button) mCitySelectView.findViewById(R.id.dialog_right_button);
		mDialogOKBtn.setOnClickListener(SettingStageThirdPartActivity.this);
		cityWV = (WheelView) mCitySelectView.findViewById(R.id.city);
		mInternetError = mCitySelectView.findViewById(R.id.internet_error);
		mInternetError.setOnClickListener(SettingStageThirdPartActivity.this);
		mLoadingText = (TextView) mCitySelectView.findViewById(R.id.internet_error_text);
		cityLoadingBar = mCitySelectView.findViewById(R.id.city_loading);
		cityWV.setVisibleItems(5);
		if (SharedData.cityName.size() > 0) {
			cityWV.setVisibility(View.VISIBLE);
			mInternetError.setVisibility(View.GONE);
			cityWV.setAdapter(new ArrayListWheelAdapter(SharedData.cityName, SettingStageThirdPartActivity.this));
		} else {
			mInternetError.setVisibility(View.VISIBLE);
			cityWV.setVisibility(View.GONE);
		}

		// Scrolling writes the current city to tv_address at once, but only the OK button saves it
		// to PfConfig.
		cityWV.addChangingListener(new OnWheelChangedListener() {

			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				if (SharedData.cityName.size() > 0) {
					tv_address.setText(SharedData.cityName.get(newValue));
				}
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// The receiver is registered here and unregistered in onPause, so location broadcasts are
		// handled only while the screen is in the foreground.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("cn.mama.location");
		registerReceiver(mReceiver, intentFilter);
		// mGetLocation is hidden once a broadcast reports status 2 or 3, and after that location
		// is not restarted.
		if (mGetLocation.getVisibility() == View.VISIBLE)
			startLocation();
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		MamaAskApplication.getInstance().stopLocation();
		unregisterReceiver(mReceiver);
	}

	private void startLocation() {
		MamaAskApplication.getInstance().startLocation();
	};

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// PfConfig's location status decides the outcome, and the city itself is read from the
			// application's locationItem.
			if (intent.getAction().equals("cn.mama.location")) {
				int status = PfConfig.getInstance(SettingStageThirdPartActivity.this).getLocationStatus();
				String location = MamaAskApplication.getInstance().locationItem.city;
				// 2: location succeeded, 3: location failed
				if (status == 2) {
					// Located but with no city name: shows a prompt to pick by hand and stores a
					// fixed default city.
					if (TextUtils.isEmpty(location)) {
						tv_address.setText("获取位置失败，请点击直接选择");
						tv_address.setVisibility(View.VISIBLE);
						mGetLocation.setVisibility(View.GONE);
						PfUtil.getInstance(SettingStageThirdPartActivity.this, "MamaPrefsFile").putString("location", "广州");

					} else {
						tv_address.setText(location);
						tv_address.setVisibility(View.VISIBLE);
						mGetLocation.setVisibility(View.GONE);
						// Drops the last character before saving: a name of n characters keeps its
						// first n-1, and a one-character name is saved empty.
						PfUtil.getInstance(SettingStageThirdPartActivity.this, "MamaPrefsFile")
								.putString("location", location.substring(0, location.length() - 1));
					}

				} else if (status == 3) {
					tv_address.setText("获取位置失败，请直接选择");
					tv_address.setVisibility(View.VISIBLE);
					mGetLocation.setVisibility(View.GONE);
					PfUtil.getInstance(SettingStageThirdPartActivity.this, "MamaPrefsFile").putString("location", "广州");
				}
			}

		}
	};

	private void getDataFromNet() {
		// Both shared lists are emptied first, so the wheel's listener and the OK handler see no
		// cities until the task refills them.
		SharedData.cityName.clear();
		SharedData.cityId.clear();

		AsyncTask<Void, String, Boolean> getCityTask = new AsyncTask<Void, String, Boolean>() {

			@Override
			protected Boolean doInBackground(Void... params) {
				TreeMap<String, String> dataMap = getTreeMap();
				String result = HttpUtils.post(MamaConfig.getCityListUrl(), dataMap);
				JSONObject jo;
				boolean isSuccess = false;
				if (result != null) {

					try {
						jo = new JSONObject(result);
						// status is read as an int and compared as text, so only a numeric 1
						// counts as success.
						String status = jo.getInt("status") + "";
						if (status.equals("1")) {
							isSuccess = true;
							JSONObject data = jo.getJSONObject("data");
							// Reads keys "1" through "32" of data, 32 entries, appending names and
							// ids in step so index i of cityName matches index i of cityId. A
							// missing key throws JSONException and fails the fetch, but entries
							// already added stay in the lists.
							for (int i = 1; i < 33; i++) {
								String cityName = data.getJSONObject(i + "").getString("name");
								String cityID = data.getJSONObject(i + "").getString("id");
								SharedData.cityName.add(cityName);
								SharedData.cityId.add(cityID);
							}

						} else {
							isSuccess = false;
							JSONObject errorObject = jo.getJSONObject("errmsg");
							errorObject.getString("msg");
						}

					} catch (JSONException e) {
						e.printStackTrace();
						isSuccess = false;
					}

				}

				return isSuccess;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				if (result) {
					// Cities are written to the database only while the getCitySaved flag is
					// false; insertCityToDatabase sets that flag, so later fetches skip the
					// insert.
					if (!PfConfig.getInstance(SettingStageThirdPartActivity.this).getCitySaved()) {
						insertCityToDatabase(SettingStageThirdPartActivity.this);

					}

					cityWV.setAdapter(new ArrayListWheelAdapter(SharedData.cityName, SettingStageThirdPartActivity.this));
					cityWV.setVisibility(View.VISIBLE);
					mInternetError.setVisibility(View.GONE);
				} else {
					// On failure the error view stays visible and becomes clickable for another
					// retry.
					cityLoadingBar.setVisibility(View.GONE);
					mLoadingText.setText(R.string.city_loading_failed);
					mInternetError.setClickable(true);
				}

			}

		};
		getCityTask.execute();
	}

	/**
	 * A TreeMap keeps the parameters in key order. The token is computed over flat and t before
	 * the token key itself is added. t is Unix seconds: for example, 123456789012 ms gives
	 * 123456789.
	 */
	private TreeMap<String, String> getTreeMap() {
		TreeMap<String, String> dataMap = new TreeMap<String, String>();

		dataMap.put("flat", "1");
		dataMap.put("t", System.currentTimeMillis() / 1000 + "");
		String token = TokenUtil.getToken(dataMap);
		dataMap.put("token", token);

		return dataMap;
	}

	/**
	 * Pairs name and id by index and marks the cities saved only when both lists are non-empty.
	 * The helper is opened before and closed after in either case.
	 */
	private void insertCityToDatabase(Context context) {
		mDbHelperMamaAsk.open();
		if (SharedData.cityName.size() > 0 && SharedData.cityId.size() > 0) {
			for (int i = 0; i < SharedData.cityName.size(); i++) {
				mDbHelperMamaAsk.insertToCity(SharedData.cityName.get(i), SharedData.cityId.get(i));
			}
			PfConfig.getInstance(context).setCitySaved(true);
		}

		mDbHelperMamaAsk.close();

	}

	/**
	 * Signs t, flat, hash and uid with TokenUtil.getToken, posts them to url_userinfo and returns
	 * the raw response string.
	 */
	public String getUserInfo(String url, String hash, String uid) {
		TreeMap<String, String> dataMap = new TreeMap<String, String>();
		long t = System.currentTimeMillis() / 1000;
		dataMap.put("t", "" + t);
		dataMap.put("flat", "1");
		dataMap.put("hash", hash);
		dataMap.put("uid", uid);
		String token = TokenUtil.getToken(dataMap);
		dataMap.put("token", token);
		return HttpUtils.post(url_userinfo, dataMap);
	}

	/**
	 * Builds the signed Weibo bind request. type is the stage as text, and bb_day is the formatted
	 * date or "0". cityname comes from PfConfig's location, which the city dialog's OK button
	 * sets. This map is signed with getToken3, while the city and final-login maps use getToken.
	 */
	private TreeMap<String, String> getWeiBoMap(String type, String bb_day) {
		TreeMap<String, String> dataMap = new TreeMap<String, String>();
		dataMap.put("source", "1");
		dataMap.put("appkey", "ask");
		dataMap.put("username", mUserName.getText().toString());
		dataMap.put("weibo_uid", loginid);
		dataMap.put("bb_type", type);
		dataMap.put("bb_birthday", bb_day);
		dataMap.put("provincename", "");
		dataMap.put("cityname", PfConfig.getInstance(this).getLocation());
		dataMap.put("t", new Date().getTime() / 1000 + "");
		String token = TokenUtil.getToken3(dataMap);
		dataMap.put("token", token);
		return dataMap;
	}

	/**
	 * Carries the same fields as getWeiBoMap, except that the login id goes under openid.
	 */
	private TreeMap<String, String> getQqMap(String type, String bb_day) {
		TreeMap<String, String> dataMap = new TreeMap<String, String>();
		dataMap.put("source", "1");
		dataMap.put("appkey", "ask");
		dataMap.put("username", mUserName.getText().toString());
		dataMap.put("openid", loginid);
		dataMap.put("bb_type", type);
		dataMap.put("bb_birthday", bb_day);
		dataMap.put("provincename", "");
		dataMap.put("cityname", PfConfig.getInstance(this).getLocation());
		dataMap.put("t", new Date().getTime() / 1000 + "");
		String token = TokenUtil.getToken3(dataMap);
		dataMap.put("token", token);
		return dataMap;

	}

	/**
	 * Posts the Weibo bind. On success it hands off to CommitWeiboLastLoginAsyncTask with 1, and
	 * the progress dialog stays open until that task ends.
	 */
	private class CommitWeiboBindAsyncTask extends AsyncTask<String, Void, Boolean> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			DialogUtil.getInstance().showProgressBar(SettingStageThirdPartActivity.this, "正在登录...");
		}

		@Override
		protected Boolean doInBackground(String... params) {
			JSONObject jo;

			TreeMap<String, String> dataMap = getWeiBoMap(params[0], params[1]);
			String result = HttpUtils.post(MamaConfig.getNewUserBindWeiboUrl(), dataMap);
			boolean isSuccess = false;
			if (result != null) {
				// HttpUtils.post can return this exact text, so it is checked before JSON parsing.
				// A null result fails with msg unchanged from any earlier value.
				if (result.equals("connecting failed")) {
					msg = "网络错误，请重试";
					isSuccess = false;
				} else {
					try {
						jo = new JSONObject(result);

						String status = jo.getString("status");
						// errmsg must be present even on success, and its errno must read as an
						// int, or the JSONException branch runs.
						JSONObject errorObject = jo.getJSONObject("errmsg");
						errorObject.getInt("errno");
						msg = errorObject.getString("msg");

						if ("1".equals(status)) {
							isSuccess = true;
							JSONObject dataObject = jo.getJSONObject("data");
							if (dataObject != null) {
								last_uid = dataObject.getString("uid");
								last_username = dataObject.getString("username");
								last_bb_type = dataObject.getString("bb_type");
								last_bb_birthday = dataObject.getString("bb_birthday");
								last_avatar = dataObject.getString("avatar");
								last_connect_token = dataObject.getString("connect_token");
								last_time = dataObject.getString("time");

							}

						} else {
							isSuccess = false;
						}
					} catch (JSONException e) {
						msg = "解析错误，请重试";
						e.printStackTrace();
					}
				}

			}
			return isSuccess;
		}

		@Override
		protected void onPostExecute(Boolean result) {

			if (result) {
				// The argument 1 makes the final-login task set the Weibo bind status.
				new CommitWeiboLastLoginAsyncTask().execute(1);
			} else {

				ToastUtil.show(SettingStageThirdPartActivity.this, msg);
				DialogUtil.getInstance().dismissProgressBar();
			}
		}
	}

	/**
	 * Copies the bind result into the final-login request and also persists each last_* value to
	 * PfConfig, so each call writes to preferences. It runs on the background thread inside
	 * CommitWeiboLastLoginAsyncTask.
	 */
	private TreeMap<String, String> getWeiBoFinallyLoginMap() {
		TreeMap<String, String> dataMap = new TreeMap<String, String>();
		dataMap.put("flat", "1");
		dataMap.put("avatar", last_avatar);
		dataMap.put("bb_birthday", last_bb_birthday);
		dataMap.put("bb_type", last_bb_type);
		dataMap.put("connect_token", last_connect_token);
		dataMap.put("email", "");
		dataMap.put("time", last_time);
		dataMap.put("uid", last_uid);
		dataMap.put("username", last_username);
		dataMap.put("t", new Date().getTime() / 1000 + "");

		String token = TokenUtil.getToken(dataMap);
		dataMap.put("token", token);

		PfConfig.getInstance(this).setLastAvatar(last_avatar);
		PfConfig.getInstance(this).setLastBBBirthday(last_bb_birthday);
		PfConfig.getInstance(this).setLastBBType(last_bb_type);
		PfConfig.getInstance(this).setLastConnectToken(last_connect_token);
		PfConfig.getInstance(this).setLastTime(last_time);
		PfConfig.getInstance(this).setLastUid(last_uid);
		PfConfig.getInstance(this).setLastUsername(last_username);
		return dataMap;
	}

	/**
	 * Final-login step shared by both bind paths. params[0] sets loginType: 1 after the Weibo bind
	 * and 2 after the QQ bind.
	 */
	private class CommitWeiboLastLoginAsyncTask extends AsyncTask<Integer, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Integer... params) {
			JSONObject jo;

			loginType = params[0];
			TreeMap<String, String> dataMap = getWeiBoFinallyLoginMap();
			String result = HttpUtils.post(MamaConfig.getFinalLoginUrl(), dataMap);
			boolean isSuccess = false;
			if (result != null) {
				if (result.equals("connecting failed")) {
					msg = "网络错误，请重试";
					isSuccess = false;
				} else {
					try {
						jo = new JSONObject(result);

						String status = jo.getString("status");
						JSONObject errorObject = jo.getJSONObject("errmsg");
						errorObject.getInt("errno");
						msg = errorObject.getString("msg");

						if ("1".equals(status)) {
							isSuccess = true;
							JSONObject dataObject = jo.getJSONObject("data");
							if (dataObject != null) {
								uid = dataObject.getString("uid");
								hash = dataObject.getString("hash");
								// Optional fields are copied only when present and non-null;
								// absent ones keep their earlier values in SharedData and bb_day.
								if (!dataObject.isNull("ageid")) {
									SharedData.ageid_user = dataObject.getString("ageid");
								}
								if (!dataObject.isNull("city")) {
									SharedData.cityname = dataObject.getString("city");
								}
								if (!dataObject.isNull("cityid")) {
									SharedData.cityid = dataObject.getString("cityid");
								}
								if (!dataObject.isNull("baby_age")) {
									bb_day = dataObject.getString("baby_age");
								}
								PfConfig.getInstance(SettingStageThirdPartActivity.this).setLoginToken(hash);
								PfConfig.getInstance(SettingStageThirdPartActivity.this).setLoginUid(uid);

							}

						} else {
							isSuccess = false;
						}
					} catch (JSONException e) {
						msg = "解析错误，请重试";
						e.printStackTrace();
						isSuccess = false;
					}
				}

			}
			return isSuccess;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// The progress dialog opened by the bind task is closed here on both outcomes, and msg
			// is shown either way.
			DialogUtil.getInstance().dismissProgressBar();
			ToastUtil.show(SettingStageThirdPartActivity.this, msg);
			if (result) {
				if (loginType == 1) {
					PfConfig.getInstance(SettingStageThirdPartActivity.this).setBindWeiboStatus(true);
				} else if (loginType == 2) {
					PfConfig.getInstance(SettingStageThirdPartActivity.this).setBindQqStatus(true);
				}
				// Login state, token, uid and baby age are saved before the redirect, so the next
				// screen can read them.
				PfConfig.getInstance(SettingStageThirdPartActivity.this).setIsLogin(true);
				PfConfig.getInstance(SettingStageThirdPartActivity.this).setLoginToken(hash);
				PfConfig.getInstance(SettingStageThirdPartActivity.this).setLoginUid(uid);
				PfConfig.getInstance(SettingStageThirdPartActivity.this).setLoginBabyAge(bb_day);
				IntentUtil.redirect(SettingStageThirdPartActivity.this, FirstPageActivityNew.class, true, null);

			}
		}
	}

	/**
	 * QQ counterpart of CommitWeiboBindAsyncTask: it posts getQqMap to the QQ bind URL.
	 */
	private class CommitQqBindAsyncTask extends AsyncTask<String, Void, Boolean> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			DialogUtil.getInstance().showProgressBar(SettingStageThirdPartActivity.this, "正在绑定...");
		}

		@Override
		protected Boolean doInBackground(String... params) {
			JSONObject jo;

			TreeMap<String, String> dataMap = getQqMap(params[0], params[1]);
			String result = HttpUtils.post(MamaConfig.getNewUserBindQqUrl(), dataMap);
			boolean isSuccess = false;
			if (result != null) {
				if (result.equals("connecting failed")) {
					msg = "网络错误，请重试";
					isSuccess = false;
				} else {
					try {
						jo = new JSONObject(result);

						String status = jo.getString("status");
						JSONObject errorObject = jo.getJSONObject("errmsg");
						errorObject.getInt("errno");
						msg = errorObject.getString("msg");

						if ("1".equals(status)) {
							isSuccess = true;
							JSONObject dataObject = jo.getJSONObject("data");
							if (dataObject != null) {
								last_uid = dataObject.getString("uid");
								last_username = dataObject.getString("username");
								last_bb_type = dataObject.getString("bb_type");
								last_bb_birthday = dataObject.getString("bb_birthday");
								last_avatar = dataObject.getString("avatar");
								last_connect_token = dataObject.getString("connect_token");
								last_time = dataObject.getString("time");
							}

						} else {
							isSuccess = false;
						}
					} catch (JSONException e) {
						msg = "解析错误，请重试";
						e.printStackTrace();
					}
				}

			}
			return isSuccess;
		}

		@Override
		protected void onPostExecute(Boolean result) {

			if (result) {
				// The argument 2 makes the final-login task set the QQ bind status instead of the
				// Weibo one.
				new CommitWeiboLastLoginAsyncTask().execute(2);
			} else {

				ToastUtil.show(SettingStageThirdPartActivity.this, msg);
				DialogUtil.getInstance().dismissProgressBar();
			}
		}
	}

}

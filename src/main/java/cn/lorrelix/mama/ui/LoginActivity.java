/*
 * Signs a user in with either a typed username and password or a Weibo, QQ or WeChat
 * authorization, then records the session in PfConfig and leaves the screen. Clicks handled in
 * onClick start each flow. The password path validates input and runs CommitLoginAsyncTask. The
 * third-party paths first get an access token and platform id from the SDK, store them in fields,
 * then run CommitLastLoginAsyncTask with a type number (1 Weibo, 2 QQ, 3 WeChat) that picks the
 * signed parameter map and URL. Every task posts a TreeMap signed by TokenUtil, parses status,
 * errmsg and data off the UI thread, and in onPostExecute saves uid, hash and baby age, then
 * finishes or opens FirstPageActivityNew. Fields such as accesstoken, openid, uid, hash and msg
 * are shared between callbacks and tasks, so a token must be stored before the task that reads it
 * starts.
 */
package cn.lorrelix.mama.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.lorrelix.mama.config.MamaConfig;
import cn.lorrelix.mama.config.PfConfig;
import cn.lorrelix.mama.protocol.HttpUtils;
import cn.lorrelix.mama.sharedata.SharedData;
import cn.lorrelix.mama.util.DialogUtil;
import cn.lorrelix.mama.util.IntentUtil;
import cn.lorrelix.mama.util.NetCheckUtil;
import cn.lorrelix.mama.util.PhoneInfoUtil;
import cn.lorrelix.mama.util.SlideUtil;
import cn.lorrelix.mama.util.ToastUtil;
import cn.lorrelix.mama.util.TokenUtil;
import cn.lorrelix.mama.util.WeChatLoginUtil;

import com.tencent.open.HttpStatusException;
import com.tencent.open.NetworkUnavailableException;
import com.tencent.tauth.IRequestListener;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.RequestType;
import com.umeng.socialize.controller.UMInfoAgent;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.exception.SocializeException;
import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.Weibo;
import com.weibo.sdk.android.WeiboAuthListener;
import com.weibo.sdk.android.WeiboDialogError;
import com.weibo.sdk.android.WeiboException;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Login screen; every listener, callback and task below is an inner class that reads and writes
 * this activity's fields directly.
 */
public class LoginActivity extends Activity implements View.OnClickListener {
	private static final String TAG = "LoginActivity";
	private EditText mUserNameEt;
	private EditText mPassWordEt;
	private TextView mForgetTv;
	private Button mRegisterBtn;
	private Button mLoginBtn;
	private Button mBackBtn;
	private TextView mTitle;
	private String mUserNameStr;
	private String mPassWordStr;
	private Handler mHandler;
	/**
	 * 微博绑定
	 */
	private Weibo mWeibo;
	/**
	 * Static, so the last Weibo token set by AuthDialogListener stays reachable through the class
	 * after this activity is gone.
	 */
	public static Oauth2AccessToken accessToken;
	// 获取到的微博id
	private String uidSina = "";
	private Tencent mTencent;
	private Button mBtnWeiboLogin;
	private Button mBtnQQLogin;
	private Button mBtnWXLogin;

	String last_avatar;
	String last_bb_birthday;
	String last_bb_type;
	String last_connect_token;
	String last_time;
	String last_uid;
	String last_username;

	/**
	 * Filled by the QQ paths or the WeChat callback and read by getQqLoginMap and getWXMap; stays
	 * empty if no callback has set it.
	 */
	private String openid = "";

	private String unionid = "";

	/**
	 * One token field shared by all three platforms; whichever callback ran last decides what the
	 * next map sends.
	 */
	private String accesstoken = "";

	private String uid;
	private String hash;
	/**
	 * Written on the background thread by each task and shown as a toast in its onPostExecute, so
	 * it carries the server message, a network error text or a parse error text.
	 */
	private String msg;
	private String uidFromBind;
	private String uidFromQqBind;

	/**
	 * Set only by CommitLastLoginAsyncTask from its argument; every task's onPostExecute reads it
	 * to choose which bind flag to set.
	 */
	private int loginType = 0;// 1 微博登录 2 qq登录 3 微信登录

	private String bb_day;
	/**
	 * Server lastlogin value from the password login, saved to PfConfig on success.
	 */
	private long last_login_time;

	/**
	 * When true, back navigation just finishes this screen instead of opening
	 * FirstPageActivityNew.
	 */
	private boolean comeFromStage;

	/**
	 * Social service from initUM, used by the Weibo button to check, fetch or start authorization.
	 */
	UMSocialService controller;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The SDK clients are created before init() wires the buttons, so no click can reach a
		// null client.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login_layout);
		initWeibo();
		initTencent();
		initUM();
		// In gesture mode the extras and stage data are skipped; this screen is then only finished
		// on back or success.
		if (!SharedData.isGesture) {
			if (SharedData.isFromExit) {
				// Extras are read only after an exit, so comeFromStage stays false for every other
				// entry.
				comeFromStage = getIntent().getExtras().getBoolean("come_from_stage");
			}
			/**
			 * 判断是否数据为空,为空则获取数据
			 */
			if (SharedData.listAgeName.size() == 0 || SharedData.listParent.size() == 0 || SharedData.child.size() == 0) {
				// Runs when any of the three shared lists is empty, so the stage and library data
				// are loaded before later screens use them.
				SlideUtil.getStageAndLibrary(LoginActivity.this);
			}
		}
		init();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Paired with onPause so analytics sees each visible session of this screen.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	private void init() {
		mUserNameEt = (EditText) findViewById(R.id.username_et);
		mPassWordEt = (EditText) findViewById(R.id.password_et);
		// Runs right after the two EditTexts are found, because it writes into them.
		setDefaultUsernameAndPsd();

		mForgetTv = (TextView) findViewById(R.id.forget_tv);
		mForgetTv.setOnClickListener(this);
		mRegisterBtn = (Button) findViewById(R.id.register_btn);
		mRegisterBtn.setOnClickListener(this);
		mLoginBtn = (Button) findViewById(R.id.login_btn);
		mLoginBtn.setOnClickListener(this);
		mBackBtn = (Button) findViewById(R.id.left_button);
		mBackBtn.setOnClickListener(this);
		mTitle = (TextView) findViewById(R.id.title);
		mTitle.setText(R.string.user_login_label);
		// 点击微博登录
		mBtnWeiboLogin = (Button) findViewById(R.id.sina_login_btn);
		mBtnWeiboLogin.setOnClickListener(this);
		// 点击qq登录
		mBtnQQLogin = (Button) findViewById(R.id.tencent_login_btn);
		mBtnQQLogin.setOnClickListener(this);
		// 点击微信登录
		mBtnWXLogin = (Button) findViewById(R.id.wx_login_btn);
		mBtnWXLogin.setOnClickListener(this);
		// Built on the main thread inside onCreate, so Runnables posted by showResult run on the
		// UI thread.
		mHandler = new Handler();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.forget_tv:
			Toast.makeText(this, "忘记密码?", Toast.LENGTH_SHORT).show();
			break;
		case R.id.register_btn:
			// Passes the current gesture flag as the redirect flag, so the two branches differ
			// only in that argument.
			if (SharedData.isGesture) {
				IntentUtil.redirect(this, RegisterActivity.class, true, null);
			} else
				IntentUtil.redirect(this, RegisterActivity.class, false, null);
			break;
		case R.id.login_btn:
			// The event is logged before the network and input checks, so it counts every tap, not
			// just sent requests.
			MobclickAgent.onEvent(this, "first_login");
			if (NetCheckUtil.checkNet(this)) {
				if (checkInputValid()) {
					new CommitLoginAsyncTask().execute(1);
				}
			}
			break;
		case R.id.left_button:
			// Mirrors the back-key handling in onKeyDown for the case where gesture mode is off.
			if (comeFromStage) {
				finish();
			} else
				IntentUtil.redirect(this, FirstPageActivityNew.class, true, null);
			break;
		case R.id.sina_login_btn:
			// If Weibo is already authorized, the stored platform info supplies uid and token
			// without a new authorization dialog.
			boolean isOauthed = UMInfoAgent.isOauthed(this, SHARE_MEDIA.SINA);
			if (isOauthed) {
				controller.getPlatformInfo(LoginActivity.this, SHARE_MEDIA.SINA, new SocializeListeners.UMDataListener() {
					@Override
					public void onStart() {
					}

					@Override
					public void onComplete(int status, Map<String, Object> info) {
						// Only a 200 status with a non-null map goes on; the uid and access_token
						// entries then feed getWeiBoLoginMap through the shared fields.
						if (status == 200 && info != null) {
							uidSina = info.get("uid").toString();
							accesstoken = info.get("access_token").toString();
							new CommitLastLoginAsyncTask().execute(1);
						}
					}
				});
				// Returns so the fresh authorization below does not also start.
				return;
			}
			// First-time path: the authorization result bundle supplies the uid and token
			// directly.
			controller.doOauthVerify(LoginActivity.this, SHARE_MEDIA.SINA, new SocializeListeners.UMAuthListener() {
				@Override
				public void onStart(SHARE_MEDIA arg0) {
				}

				@Override
				public void onError(SocializeException arg0, SHARE_MEDIA arg1) {
				}

				@Override
				public void onComplete(Bundle value, SHARE_MEDIA arg1) {
					// An empty uid counts as failure; note the token here comes from the
					// access_key entry rather than access_token.
					if (value != null && !TextUtils.isEmpty(value.getString("uid"))) {
						uidSina = value.getString("uid");
						accesstoken = value.getString("access_key");
						new CommitLastLoginAsyncTask().execute(1);
					} else {
						Toast.makeText(LoginActivity.this, "授权失败", Toast.LENGTH_SHORT).show();
					}
				}

				@Override
				public void onCancel(SHARE_MEDIA arg0) {
				}
			});
			break;
		case R.id.wx_login_btn:
			// 微信登陆
			new WeChatLoginUtil(this, wxResult);
			// The auth request is sent only when isExistWX reports true; otherwise the tap does
			// nothing.
			if (WeChatLoginUtil.isExistWX()) {
				WeChatLoginUtil.reqAuth();
			}
			break;
		case R.id.tencent_login_btn:
			// QQ needs its own helper because it may reuse a cached token or run the SDK login.
			authorizeToQQAndLogin(this);
			break;
		default:
			break;
		}
	}

	private void setDefaultUsernameAndPsd() {
		String pfUsername = PfConfig.getInstance(LoginActivity.this).getLoginUserName();
		String pfPassword = PfConfig.getInstance(LoginActivity.this).getLoginPassword();
		// Prefills only when both saved values are non-empty, so a saved username alone never
		// appears.
		if (pfUsername != null && !pfUsername.equals("") && pfPassword != null && !pfPassword.equals("")) {
			mUserNameEt.setText(pfUsername);
			// Puts the cursor after the username so typing appends to it.
			mUserNameEt.setSelection(pfUsername.length());
			mPassWordEt.setText(pfPassword);
		}
	}

	private boolean checkInputValid() {
		// Copies the field text into mUserNameStr and mPassWordStr, which getMap and the success
		// path read later, so this must run before the login task.
		mUserNameStr = mUserNameEt.getText().toString();
		mPassWordStr = mPassWordEt.getText().toString();
		// Username is checked first, so an empty form shows only the username dialog and returns
		// false.
		if (mUserNameStr == null || mUserNameStr.equals("")) {
			DialogUtil.getInstance().showDialog(LoginActivity.this, R.string.app_name,
					getString(R.string.input_username_label), getString(R.string.ok_label), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			return false;
		} else {
			if (mPassWordStr == null || mPassWordStr.equals("")) {
				DialogUtil.getInstance().showDialog(LoginActivity.this, R.string.app_name,
						getString(R.string.input_pw_label), getString(R.string.ok_label), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
				return false;
			}
		}
		return true;
	}

	/**
	 * 获取登录需要的 参数
	 * 
	 * @return
	 */
	private TreeMap<String, String> getMap() {
		// TreeMap keeps keys in sorted order, so TokenUtil sees the same key order on every call.
		TreeMap<String, String> map = new TreeMap<String, String>();
		map.put("flat", "1");
		map.put("username", mUserNameStr);
		map.put("password", mPassWordStr);
		// Converts milliseconds to whole seconds by integer division, e.g. 5250 ms gives "5".
		map.put("t", (new Date().getTime() / 1000) + "");
		// The token is computed over the four entries before it is added, so it never covers
		// itself.
		String token = TokenUtil.getToken(map);
		map.put("token", token);
		return map;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Gesture mode always just finishes; otherwise the choice matches the left button.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (SharedData.isGesture) {
				finish();
			} else {
				if (comeFromStage) {
					finish();
				} else
					IntentUtil.redirect(this, FirstPageActivityNew.class, true, null);
			}
		}
		// The event is still passed to super, so default back handling follows the finish or
		// redirect above.
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 登录任务类
	 * 
	 */
	private class CommitLoginAsyncTask extends AsyncTask<Integer, Void, Boolean> {
		/**
		 * Shows the progress dialog on the UI thread before the request; onPostExecute always
		 * dismisses it.
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			DialogUtil.getInstance().showProgressBar(LoginActivity.this, "正在登录...");
		}

		@Override
		protected Boolean doInBackground(Integer... types) {
			boolean isSuccess = false;
			TreeMap<String, String> map = getMap();
			// HttpUtils.post is compared with the "connecting failed" text for a network error; a
			// null result skips parsing and returns false with msg left as it was.
			String result = HttpUtils.post(MamaConfig.getLoginUrl(), map);
			if (result != null) {
				if (result.equals("connecting failed")) {
					msg = "网络错误，请重试";
					isSuccess = false;
				} else {
					try {
						JSONObject jo = new JSONObject(result);
						// Only the string "1" counts as success; msg is taken from errmsg before
						// that check, so the server text is shown on both outcomes.
						String status = jo.getString("status");// status为"1"时登陆成功
						// errmsg and its errno and msg entries are required; if any is missing,
						// the catch below sets the parse error text.
						JSONObject errorObject = jo.getJSONObject("errmsg");
						int errno = errorObject.getInt("errno");
						msg = errorObject.getString("msg");
						if ("1".equals(status)) {
							isSuccess = true;
							JSONObject dataObject = jo.getJSONObject("data");
							// getJSONObject throws rather than returning null, so a missing data
							// object ends in the catch below.
							if (dataObject != null) {
								uid = dataObject.getString("uid");
								hash = dataObject.getString("hash");
								// Optional keys are guarded with isNull; when absent, the shared
								// SharedData values keep whatever they held before.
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
								if (!dataObject.isNull("lastlogin")) {
									last_login_time = dataObject.getLong("lastlogin");
								}
								// connect_qq and connect_weibo are required booleans; a true value
								// sets the bind flag, and false leaves any earlier flag unchanged.
								if (dataObject.getBoolean("connect_qq")) {
									PfConfig.getInstance(LoginActivity.this).setBindQqStatus(true);
								}
								if (dataObject.getBoolean("connect_weibo")) {
									PfConfig.getInstance(LoginActivity.this).setBindWeiboStatus(true);
								}
								// Token and uid are saved here on the worker thread and again in
								// onPostExecute.
								PfConfig.getInstance(LoginActivity.this).setLoginToken(hash);
								PfConfig.getInstance(LoginActivity.this).setLoginUid(uid);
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

		@SuppressWarnings("static-access")
		@Override
		protected void onPostExecute(Boolean result) {
			DialogUtil.getInstance().dismissProgressBar();
			// The toast shows whatever msg holds, success or not, before the result branch.
			ToastUtil.show(LoginActivity.this, msg);
			if (result) {
				PfConfig.getInstance(LoginActivity.this).setIsLogin(true);
				PfConfig.getInstance(LoginActivity.this).setLoginUserName(mUserNameStr);
				// Saving the password is what lets setDefaultUsernameAndPsd prefill both fields
				// next time.
				PfConfig.getInstance(LoginActivity.this).setLoginPassword(mPassWordStr);
				PfConfig.getInstance(LoginActivity.this).setLoginToken(hash);
				PfConfig.getInstance(LoginActivity.this).setLoginUid(uid);
				PfConfig.getInstance(LoginActivity.this).setLoginBabyAge(bb_day);
				PfConfig.getInstance(LoginActivity.this).setLastLoginTime(last_login_time);
				// Registers the device for push using the hash just received, so it must follow
				// the assignments above.
				new PushDeviceAsyncTask().execute();
				MobclickAgent.onEvent(LoginActivity.this, "first_loginok");
				// Gesture mode returns to the screen that opened this one; otherwise the home
				// screen opens. The flag is cleared in both branches.
				if (SharedData.isGesture) {
					SharedData.isGesture = false;
					finish();
				} else {
					SharedData.isGesture = false;
					IntentUtil.redirect(LoginActivity.this, FirstPageActivityNew.class, true, null);
				}
			}
		}
	}

	/**
	 * Sends the device id and session hash to the push endpoint; the outcome is only logged.
	 */
	private class PushDeviceAsyncTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Void... params) {
			boolean isSuccess = false;
			TreeMap<String, String> map = new TreeMap<String, String>();
			String device;
			// A null device id is sent as an empty string, so send_token is never null in the map.
			if (PhoneInfoUtil.getInstance(LoginActivity.this).getDeviceId() == null) {
				device = "";
			} else
				device = PhoneInfoUtil.getInstance(LoginActivity.this).getDeviceId();
			map.put("send_token", device);
			map.put("t", (new Date().getTime() / 1000) + "");
			map.put("flat", "1");
			// hash is set before this task starts, because it is only started from a successful
			// onPostExecute.
			map.put("hash", hash);
			String token = TokenUtil.getToken(map);
			map.put("token", token);
			String result = HttpUtils.post(MamaConfig.getPushDeviceUrl(), map);
			if (result != null) {
				if (!result.equals("connecting failed")) {
					try {
						JSONObject jo = new JSONObject(result);
						String status = jo.getString("status");// status为"1"时登陆成功
						if ("1".equals(status)) {
							isSuccess = true;
							Log.i(TAG, "login is ok");
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			return isSuccess;
		}

	}

	private void initWeibo() {
		// Creates the Weibo client from MamaConfig's key and redirect URL.
		mWeibo = Weibo.getInstance(MamaConfig.SINA_CONSUMER_KEY, MamaConfig.SINA_REDIRECT_URL);
	}

	private void initTencent() {
		// Uses the application context, so the client does not hold this activity.
		mTencent = Tencent.createInstance(MamaConfig.TENCENT_CONSUMER_KEY, getApplicationContext());
	}

	private void initUM() {
		// The empty descriptor string is passed straight to the social service factory.
		controller = UMServiceFactory.getUMSocialService("", RequestType.SOCIAL);
	}

	/**
	 * 获取登录需要的 参数
	 * 
	 * @return
	 */
	private TreeMap<String, String> getWXMap() {
		// WeChat parameters; accesstoken, openid and unionid come from wxResult, and source is
		// fixed to "1" for this map.
		TreeMap<String, String> map = new TreeMap<String, String>();
		map.put("flat", "1");
		map.put("access_token", accesstoken);
		map.put("openid", openid);
		map.put("unionid", unionid);
		map.put("source", "1");

		// Same whole-second timestamp and signing order as getMap.
		map.put("t", (new Date().getTime() / 1000) + "");
		String token = TokenUtil.getToken(map);
		map.put("token", token);
		return map;
	}

	private TreeMap<String, String> getWeiBoLoginMap() {
		// Weibo parameters, using uidSina and accesstoken as set by the Weibo callbacks.
		TreeMap<String, String> map = new TreeMap<String, String>();
		map.put("access_token", accesstoken);
		map.put("uid", uidSina);
		map.put("source", "ask");

		map.put("flat", "1");
		map.put("t", (new Date().getTime() / 1000) + "");
		String token = TokenUtil.getToken(map);
		map.put("token", token);
		return map;
	}

	private TreeMap<String, String> getQqLoginMap() {
		// QQ parameters, using the openid and accesstoken set by authorizeToQQAndLogin or
		// BaseUiListener.
		TreeMap<String, String> map = new TreeMap<String, String>();
		map.put("access_token", accesstoken);
		map.put("openid", openid);
		map.put("appkey", "ask");

		map.put("flat", "1");
		map.put("t", (new Date().getTime() / 1000) + "");
		String token = TokenUtil.getToken(map);
		map.put("token", token);
		return map;
	}

	/**
	 * 微信授权结果接口回调
	 */
	WeChatLoginUtil.onWXResult wxResult = new WeChatLoginUtil.onWXResult() {
		@Override
		public void onResult(String jsonInfo, String access_token) {
			// The token is stored before parsing, so it is kept even if the JSON cannot be read.
			accesstoken = access_token;
			try {
				JSONObject jo = new JSONObject(jsonInfo);
				// optString returns an empty string for a missing key instead of throwing.
				openid = jo.optString("openid");
				unionid = jo.optString("unionid");
			} catch (Exception e) {
			}

			// Runs even when parsing failed, in which case openid and unionid keep their earlier
			// values.
			new CommitLastLoginAsyncTask().execute(3);
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Forwards results to the Tencent client so the QQ login listener gets its callback.
		mTencent.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Weibo SDK dialog callback: saves the token and uid and starts the Weibo login when the
	 * session is valid.
	 */
	class AuthDialogListener implements WeiboAuthListener {

		@Override
		public void onComplete(Bundle values) {
			String token = values.getString("access_token");
			accesstoken = token;
			String expires_in = values.getString("expires_in");
			uidSina = values.getString("uid");
			// 保存accessToken
			accessToken = new Oauth2AccessToken(token, expires_in);
			// An expired or invalid token stops here without a toast or request.
			if (accessToken.isSessionValid()) {
				Toast.makeText(LoginActivity.this, "认证成功", Toast.LENGTH_SHORT).show();
				new CommitLastLoginAsyncTask().execute(1);
			}
		}

		@Override
		public void onError(WeiboDialogError e) {
			Toast.makeText(getApplicationContext(), "Auth error : " + e.getMessage(), Toast.LENGTH_LONG).show();
		}

		@Override
		public void onCancel() {
			Toast.makeText(getApplicationContext(), "Auth cancel", Toast.LENGTH_LONG).show();
		}

		@Override
		public void onWeiboException(WeiboException e) {
			Toast.makeText(getApplicationContext(), "Auth exception : " + e.getMessage(), Toast.LENGTH_LONG).show();
		}

	}

	/**
	 * Shared third-party login: the first argument picks the platform map and URL, so the fields
	 * that map reads must be set first.
	 */
	private class CommitLastLoginAsyncTask extends AsyncTask<Integer, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			DialogUtil.getInstance().showProgressBar(LoginActivity.this, "正在登录...");
		}

		@Override
		protected Boolean doInBackground(Integer... types) {

			boolean isSuccess = false;
			TreeMap<String, String> map = new TreeMap<String, String>();
			String url = "";
			// Only 1, 2 or 3 is handled; any other value leaves url empty and posts an empty map.
			loginType = types[0];
			if (loginType == 1) {
				map = getWeiBoLoginMap();
				url = MamaConfig.getLoginWeiboUrl();
			} else if (loginType == 2) {
				map = getQqLoginMap();
				url = MamaConfig.getLoginQqUrl();
			} else if (loginType == 3) {
				map = getWXMap();
				url = MamaConfig.getLoginWXUrl();
			}
			// Same reply handling as the password task, without the lastlogin and connect_*
			// fields.
			String result = HttpUtils.post(url, map);
			if (result != null) {
				if (result.equals("connecting failed")) {
					msg = "网络错误，请重试";
					isSuccess = false;
				} else {
					try {
						JSONObject jo = new JSONObject(result);
						String status = jo.getString("status");// status为"1"时登陆成功
						JSONObject errorObject = jo.getJSONObject("errmsg");
						int errno = errorObject.getInt("errno");
						msg = errorObject.getString("msg");
						if ("1".equals(status)) {
							isSuccess = true;
							JSONObject dataObject = jo.getJSONObject("data");
							if (dataObject != null) {
								uid = dataObject.getString("uid");
								hash = dataObject.getString("hash");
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
								PfConfig.getInstance(LoginActivity.this).setLoginToken(hash);
								PfConfig.getInstance(LoginActivity.this).setLoginUid(uid);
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

		@SuppressWarnings("static-access")
		@Override
		protected void onPostExecute(Boolean result) {
			DialogUtil.getInstance().dismissProgressBar();
			ToastUtil.show(LoginActivity.this, msg);
			if (result) {
				// The bind flag follows loginType, which this task set in doInBackground from its
				// own argument.
				if (loginType == 1) {
					PfConfig.getInstance(LoginActivity.this).setBindWeiboStatus(true);
				} else if (loginType == 2) {
					PfConfig.getInstance(LoginActivity.this).setBindQqStatus(true);
				} else if (loginType == 3) {
					PfConfig.getInstance(LoginActivity.this).setBindWXStatus(true);
				}
				// The password and last login time are not saved on this path, only the session
				// fields.
				PfConfig.getInstance(LoginActivity.this).setIsLogin(true);
				PfConfig.getInstance(LoginActivity.this).setLoginToken(hash);
				PfConfig.getInstance(LoginActivity.this).setLoginUid(uid);
				PfConfig.getInstance(LoginActivity.this).setLoginBabyAge(bb_day);
				// Same gesture or home choice as the password task.
				if (SharedData.isGesture) {
					SharedData.isGesture = false;
					finish();
				} else
					IntentUtil.redirect(LoginActivity.this, FirstPageActivityNew.class, true, null);
			}
		}
	}

	/**
	 * 微博登录任务类
	 * 
	 */
	private class CommitWeiboLoginAsyncTask extends AsyncTask<Integer, Void, Boolean> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Weibo-only variant that always uses getWeiBoLoginMap and the Weibo URL.
			DialogUtil.getInstance().showProgressBar(LoginActivity.this, "正在登录...");
		}

		@Override
		protected Boolean doInBackground(Integer... types) {
			boolean isSuccess = false;
			TreeMap<String, String> map = getWeiBoLoginMap();
			String result = HttpUtils.post(MamaConfig.getLoginWeiboUrl(), map);
			if (result != null) {
				if (result.equals("connecting failed")) {
					msg = "网络错误，请重试";
					isSuccess = false;
				} else {
					try {
						JSONObject jo = new JSONObject(result);
						String status = jo.getString("status");// status为"1"时登陆成功
						JSONObject errorObject = jo.getJSONObject("errmsg");
						int errno = errorObject.getInt("errno");
						msg = errorObject.getString("msg");
						if ("1".equals(status)) {
							isSuccess = true;
							JSONObject dataObject = jo.getJSONObject("data");
							if (dataObject != null) {
								uid = dataObject.getString("uid");
								hash = dataObject.getString("hash");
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
								PfConfig.getInstance(LoginActivity.this).setLoginToken(hash);
								PfConfig.getInstance(LoginActivity.this).setLoginUid(uid);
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

		@SuppressWarnings("static-access")
		@Override
		protected void onPostExecute(Boolean result) {
			DialogUtil.getInstance().dismissProgressBar();
			ToastUtil.show(LoginActivity.this, msg);
			if (result) {
				// This task never sets loginType, so the flag chosen here follows whatever value
				// it last held.
				if (loginType == 1) {
					PfConfig.getInstance(LoginActivity.this).setBindWeiboStatus(true);
				} else if (loginType == 2) {
					PfConfig.getInstance(LoginActivity.this).setBindQqStatus(true);
				} else if (loginType == 3) {
					PfConfig.getInstance(LoginActivity.this).setBindWXStatus(true);
				}
				PfConfig.getInstance(LoginActivity.this).setIsLogin(true);
				PfConfig.getInstance(LoginActivity.this).setLoginToken(hash);
				PfConfig.getInstance(LoginActivity.this).setLoginUid(uid);
				PfConfig.getInstance(LoginActivity.this).setLoginBabyAge(bb_day);
				if (SharedData.isGesture) {
					SharedData.isGesture = false;
					finish();
				} else
					IntentUtil.redirect(LoginActivity.this, FirstPageActivityNew.class, true, null);
			}
		}
	}

	/**
	 * 微信登录任务类
	 * 
	 */
	private class WXLoginAsyncTask extends AsyncTask<Integer, Void, Boolean> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// WeChat-only variant that always uses getWXMap and the WeChat URL.
			DialogUtil.getInstance().showProgressBar(LoginActivity.this, "正在登录...");
		}

		@Override
		protected Boolean doInBackground(Integer... types) {
			boolean isSuccess = false;
			TreeMap<String, String> map = getWXMap();
			String result = HttpUtils.post(MamaConfig.getLoginWXUrl(), map);
			if (result != null) {
				if (result.equals("connecting failed")) {
					msg = "网络错误，请重试";
					isSuccess = false;
				} else {
					try {
						JSONObject jo = new JSONObject(result);
						String status = jo.getString("status");// status为"1"时登陆成功
						JSONObject errorObject = jo.getJSONObject("errmsg");
						int errno = errorObject.getInt("errno");
						msg = errorObject.getString("msg");
						if ("1".equals(status)) {
							isSuccess = true;
							JSONObject dataObject = jo.getJSONObject("data");
							if (dataObject != null) {
								uid = dataObject.getString("uid");
								hash = dataObject.getString("hash");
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
								PfConfig.getInstance(LoginActivity.this).setLoginToken(hash);
								PfConfig.getInstance(LoginActivity.this).setLoginUid(uid);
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

		@SuppressWarnings("static-access")
		@Override
		protected void onPostExecute(Boolean result) {
			DialogUtil.getInstance().dismissProgressBar();
			ToastUtil.show(LoginActivity.this, msg);
			if (result) {
				// As in the Weibo variant, loginType is read but not set here.
				if (loginType == 1) {
					PfConfig.getInstance(LoginActivity.this).setBindWeiboStatus(true);
				} else if (loginType == 2) {
					PfConfig.getInstance(LoginActivity.this).setBindQqStatus(true);
				} else if (loginType == 3) {
					PfConfig.getInstance(LoginActivity.this).setBindWXStatus(true);
				}
				PfConfig.getInstance(LoginActivity.this).setIsLogin(true);
				PfConfig.getInstance(LoginActivity.this).setLoginToken(hash);
				PfConfig.getInstance(LoginActivity.this).setLoginUid(uid);
				PfConfig.getInstance(LoginActivity.this).setLoginBabyAge(bb_day);
				if (SharedData.isGesture) {
					SharedData.isGesture = false;
					finish();
				} else
					IntentUtil.redirect(LoginActivity.this, FirstPageActivityNew.class, true, null);
			}
		}
	}

	private void authorizeToQQAndLogin(Activity currentActivity) {

		/**
		 * 在主线程中创建Tencent(mTencent)对象
		 */
		currentActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {

				// Recreates the client on the UI thread each time, replacing the one built in
				// initTencent.
				mTencent = Tencent.createInstance(MamaConfig.TENCENT_CONSUMER_KEY,
						currentActivity.getApplicationContext());
				String qqOpenid = PfConfig.getInstance(currentActivity).getQQOpenId();
				String access_token = PfConfig.getInstance(currentActivity).getQqAccessToken();
				accesstoken = access_token;
				long expires_in = PfConfig.getInstance(currentActivity).getQQExpires_in();
				// The cached expiry is an absolute time in milliseconds; zero or a past value
				// sends the user through SDK login.
				if (qqOpenid != null && access_token != null && expires_in != 0
						&& expires_in - System.currentTimeMillis() > 0) {
					mTencent.setOpenId(qqOpenid);
					// The SDK gets the remaining lifetime in seconds, e.g. expiry 9,000,000 ms and
					// now 1,800,000 ms gives "7200".
					mTencent.setAccessToken(access_token, (expires_in - System.currentTimeMillis()) / 1000 + "");
					openid = PfConfig.getInstance(LoginActivity.this).getQQOpenId();
					// A cached token skips the SDK dialog and goes straight to the server login as
					// type 2.
					new CommitLastLoginAsyncTask().execute(2);
				} else {
					// With no usable cache, an invalid session starts the SDK login; a session the
					// SDK still sees as valid is only logged out, and no login request is sent.
					if (!mTencent.isSessionValid()) {
						// QQ登录回调
						IUiListener listener = new IUiListener() {

							@Override
							public void onError(UiError arg0) {
								Toast.makeText(currentActivity, "登录错误", Toast.LENGTH_SHORT).show();

							}

							@Override
							public void onComplete(JSONObject response) {
								String qqOpenid = null;
								String access_token = null;
								long expires_in = 0;
								try {
									qqOpenid = response.getString("openid");
									access_token = response.getString("access_token");
									// expires_in from the reply is a lifetime in seconds.
									expires_in = response.getLong("expires_in");
									accesstoken = access_token;
								} catch (JSONException e) {
									e.printStackTrace();
								}
								// On a JSONException the null and zero defaults are saved, so the
								// next tap fails the cache check and asks again.
								PfConfig.getInstance(currentActivity).setQQOpenId(qqOpenid);
								PfConfig.getInstance(currentActivity).setQQAccessToken(access_token);
								// Turns a relative lifetime into an absolute expiry, e.g. 7200 s
								// becomes now + 7,200,000 ms; expires_in is long, so the multiply
								// is done in long.
								PfConfig.getInstance(currentActivity).setQQExpires_in(
										System.currentTimeMillis() + expires_in * 1000);
								openid = qqOpenid;
								new CommitLastLoginAsyncTask().execute(2);

							}

							@Override
							public void onCancel() {
								Log.v("登录取消", "登录取消");

							}
						};
						// Requests the "all" scope; results arrive through onActivityResult into
						// the listener above.
						mTencent.login(currentActivity, "all", listener);
					} else {
						mTencent.logout(currentActivity);
					}
				}
			}
		});

	}

	/**
	 * QQ-only variant that always uses getQqLoginMap and the QQ URL; BaseUiListener starts it.
	 */
	private class CommitQqLoginAsyncTask extends AsyncTask<Integer, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Same progress dialog as the other login tasks.
			DialogUtil.getInstance().showProgressBar(LoginActivity.this, "正在登录...");
		}

		@Override
		protected Boolean doInBackground(Integer... types) {

			boolean isSuccess = false;
			TreeMap<String, String> map = getQqLoginMap();
			String result = HttpUtils.post(MamaConfig.getLoginQqUrl(), map);
			if (result != null) {
				if (result.equals("connecting failed")) {
					msg = "网络错误，请重试";
					isSuccess = false;
				} else {
					try {
						JSONObject jo = new JSONObject(result);
						String status = jo.getString("status");// status为"1"时登陆成功
						JSONObject errorObject = jo.getJSONObject("errmsg");
						int errno = errorObject.getInt("errno");
						msg = errorObject.getString("msg");

						if ("1".equals(status)) {
							isSuccess = true;
							JSONObject dataObject = jo.getJSONObject("data");
							if (dataObject != null) {
								uid = dataObject.getString("uid");
								hash = dataObject.getString("hash");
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
								PfConfig.getInstance(LoginActivity.this).setLoginToken(hash);
								PfConfig.getInstance(LoginActivity.this).setLoginUid(uid);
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

		@SuppressWarnings("static-access")
		@Override
		protected void onPostExecute(Boolean result) {
			DialogUtil.getInstance().dismissProgressBar();
			ToastUtil.show(LoginActivity.this, msg);
			if (result) {
				// loginType is read but not set here, so the bind flag follows its last value.
				if (loginType == 1) {
					PfConfig.getInstance(LoginActivity.this).setBindWeiboStatus(true);
				} else if (loginType == 2) {
					PfConfig.getInstance(LoginActivity.this).setBindQqStatus(true);
				} else if (loginType == 3) {
					PfConfig.getInstance(LoginActivity.this).setBindWXStatus(true);
				}
				PfConfig.getInstance(LoginActivity.this).setIsLogin(true);
				PfConfig.getInstance(LoginActivity.this).setLoginToken(hash);
				PfConfig.getInstance(LoginActivity.this).setLoginUid(uid);
				PfConfig.getInstance(LoginActivity.this).setLoginBabyAge(bb_day);
				if (SharedData.isGesture) {
					SharedData.isGesture = false;
					finish();
				} else
					IntentUtil.redirect(LoginActivity.this, FirstPageActivityNew.class, true, null);
			}
		}
	}

	/**
	 * Generic QQ listener: stores openid and token, then starts CommitQqLoginAsyncTask.
	 */
	private class BaseUiListener implements IUiListener {
		@Override
		public void onComplete(JSONObject response) {
			doComplete(response);
		}

		protected void doComplete(JSONObject values) {
			try {
				// If either key is missing, the exception skips the login task entirely.
				openid = values.getString("openid");
				accesstoken = values.getString("access_token");
				new CommitQqLoginAsyncTask().execute(1);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onError(UiError e) {

		}

		@Override
		public void onCancel() {

		}
	}

	/**
	 * Request listener that shows a successful reply through showResult; the error callbacks do
	 * nothing.
	 */
	private class ShareBaseApiListener implements IRequestListener {

		@Override
		public void onComplete(final JSONObject response, Object state) {
			// SDK callbacks may run off the main thread, so the text goes through showResult
			// rather than straight to the UI.
			showResult(response.toString());
		}

		@Override
		public void onIOException(IOException e, Object state) {
		}

		@Override
		public void onMalformedURLException(MalformedURLException e, Object state) {
		}

		@Override
		public void onJSONException(JSONException e, Object state) {
		}

		@Override
		public void onConnectTimeoutException(ConnectTimeoutException e, Object state) {
		}

		@Override
		public void onSocketTimeoutException(SocketTimeoutException e, Object state) {
		}

		@Override
		public void onUnknowException(Exception e, Object state) {
		}

		@Override
		public void onHttpStatusException(HttpStatusException e, Object state) {
		}

		@Override
		public void onNetworkUnavailableException(NetworkUnavailableException e, Object state) {
		}

	}

	private void showResult(final String msg) {

		// Posting to mHandler runs the dismiss and toast on the main thread whatever thread calls
		// showResult.
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				DialogUtil.getInstance().dismissProgressBar();
				ToastUtil.show(LoginActivity.this, msg);
			}
		});
	}
}

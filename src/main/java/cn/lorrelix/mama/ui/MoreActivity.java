/*
 * Runs the settings screen. It binds the logged-in account to Sina Weibo or QQ, opens the about
 * and feedback pages, and logs out. A bind first gets a third-party id, either through the Umeng
 * social controller for Sina or the Tencent SDK for QQ, and stores it in a field. It then starts
 * an AsyncTask that posts a signed parameter map. The task stores the bound flag in PfConfig and
 * updates the label. Logging out clears the stored login, bind and QQ session values, cookies and
 * image cache, then redirects to LoginActivity.
 */
package cn.lorrelix.mama.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.lorrelix.mama.config.MamaConfig;
import cn.lorrelix.mama.config.PfConfig;
import cn.lorrelix.mama.protocol.HttpUtils;
import cn.lorrelix.mama.sharedata.SharedData;
import cn.lorrelix.mama.util.DialogUtil;
import cn.lorrelix.mama.util.IntentUtil;
import cn.lorrelix.mama.util.ToastUtil;
import cn.lorrelix.mama.util.TokenUtil;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.umeng.analytics.MobclickAgent;
import com.umeng.fb.UMFeedbackService;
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

import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

import net.tsz.afinal.FinalBitmap;

import org.json.JSONException;
import org.json.JSONObject;

public class MoreActivity extends Activity implements View.OnClickListener {

	private static final String TAG = "[MamaAsk]MoreActivity";

	private Button mBackBtn;
	private Button mExitBtn;
	private Button mAboutBtn;
	private Button mSuggestionBtn;
	private TextView mTitle;
	
	private TextView mBindWeibo;
	private TextView mBindQQ;
	private TextView mBindWX;
	
	private RelativeLayout mSinaLayout;
	private RelativeLayout mQqLayout;
	
	public static Oauth2AccessToken accessToken;

	private Tencent mTencent;
	/**
	 * QQ openid sent by getBindQqMap. It must be set before CommitExistUserQqBindAsyncTask is
	 * executed, because the map is built inside doInBackground.
	 */
	private String openid = "";
	
	private Weibo mWeibo;
	/**
	 * Server or error message shared by both bind tasks. It is written in doInBackground and shown
	 * in onPostExecute. When the post returns null, nothing writes it, so the toast shows whatever
	 * the previous attempt left ("" at first).
	 */
	private String msg = "";
	/**
	 * Sina uid taken from the OAuth result or the platform info, and read later by getBindWeiBoMap
	 * on the worker thread.
	 */
	private String uidSina = "";
	
    /**
     * Umeng social controller created in initUM. It must exist before a sina_layout click, since
     * that path calls it directly.
     */
    UMSocialService controller;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_more_layout);
		init();
	}
	
	public void onResume(){
		super.onResume();
		MobclickAgent.onResume(this);
	}
	
	public void onPause(){
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.sina_layout:
			MobclickAgent.onEvent(this, "set_sinalogin");
			// A locally stored bound flag stops the flow before any OAuth or network call.
			if (PfConfig.getInstance(MoreActivity.this).getBindWeiboStatus()) {
				ToastUtil.show(this, "亲，该账号已绑定微博账号,请勿重复绑定");
				return;
			}
			
			// Two paths lead to the same bind task. An account that is already authorized only
			// fetches its platform info to get the uid; otherwise a full OAuth verification
			// returns the uid in a Bundle.
			final boolean isOauthed = UMInfoAgent.isOauthed(this, SHARE_MEDIA.SINA);
			if (isOauthed) {
				controller.getPlatformInfo(this, SHARE_MEDIA.SINA, new SocializeListeners.UMDataListener() {
					
					@Override
					public void onStart() {						
					}
					
					@Override
					public void onComplete(int status, Map<String, Object> info) {
						// The bind runs only on status 200 with a non-null map. The "uid" entry is
						// then assumed present, since toString is called on it.
						if (status == 200 && info != null) {
							uidSina = info.get("uid").toString();
							new CommitExistUserBindAsyncTask().execute();
						}
					}
				});
			}else {
				
				controller.doOauthVerify(MoreActivity.this, SHARE_MEDIA.SINA, new SocializeListeners.UMAuthListener() {
					
					@Override
					public void onStart(SHARE_MEDIA platform) {
						
					}
					
					@Override
					public void onError(SocializeException e, SHARE_MEDIA platform) {
						
					}
					
					@Override
					public void onComplete(Bundle value, SHARE_MEDIA platform) {
						// Cancel, error and an empty uid all end silently, with no bind and no
						// toast.
						if (null != value && !TextUtils.isEmpty(value.getString("uid"))) {
							uidSina = value.getString("uid");
							new CommitExistUserBindAsyncTask().execute();
						}
					}
					
					@Override
					public void onCancel(SHARE_MEDIA platform) {
						
					}
				});
			}
			break;
		case R.id.qq_layout:
			MobclickAgent.onEvent(this, "set_qqlogin");
			if (PfConfig.getInstance(MoreActivity.this).getBindQqStatus()) {
				ToastUtil.show(this, "亲,该账号已绑定QQ,请勿重复绑定");
				return;
			}
			authorizeToQQAndLogin(MoreActivity.this);
			break;
		case R.id.about_software: {
			MobclickAgent.onEvent(this, "set_about");
			IntentUtil.redirect(this, AboutActivity.class, false, null);
		}
			break;
		case R.id.suggest_label: {
			UMFeedbackService.openUmengFeedbackSDK(this);
		}
			break;
		// Logout runs entirely on the UI thread, so the progress dialog is shown and dismissed
		// within this one click handler.
		case R.id.exit_login: {
			DialogUtil.getInstance().showProgressBar(this, "正在退出...");

			MobclickAgent.onEvent(this, "set_logout");

			PfConfig.getInstance(MoreActivity.this).setLoginToken("");
			PfConfig.getInstance(MoreActivity.this).setLoginUid("");
			PfConfig.getInstance(MoreActivity.this).setLoginUserName("");
			PfConfig.getInstance(MoreActivity.this).setLoginPassword("");
			PfConfig.getInstance(MoreActivity.this).setIsLogin(false);

			// Cached counts are reset to -1 rather than 0.
			PfConfig.getInstance(MoreActivity.this).setMyAnswersCount(-1);
			PfConfig.getInstance(MoreActivity.this).setMyCollectionCount(-1);
			PfConfig.getInstance(MoreActivity.this).setMyQuestionCount(-1);
			PfConfig.getInstance(MoreActivity.this).setMyToMeQuestionsCount(-1);
			PfConfig.getInstance(MoreActivity.this).setLoginBabyAge("");
			PfConfig.getInstance(MoreActivity.this).setBindQqStatus(false);
			PfConfig.getInstance(MoreActivity.this).setBindWeiboStatus(false);
			PfConfig.getInstance(MoreActivity.this).setBindWXStatus(false);
			// Clearing the QQ openid, token and expiry makes the reuse check in
			// authorizeToQQAndLogin fail, so the next QQ bind goes through a full login.
			PfConfig.getInstance(MoreActivity.this).setQQOpenId(null);
			PfConfig.getInstance(MoreActivity.this).setQQExpires_in(0);
			PfConfig.getInstance(MoreActivity.this).setQQAccessToken(null);
			// Empties the static question list held by FirstPageActivityNew, so the next user does
			// not see the previous user's list.
			clearAllData();

			// Removes every WebView cookie so web sessions do not outlive the login.
			CookieSyncManager.createInstance(getApplicationContext());
			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.removeAllCookie();

			FinalBitmap finalBitmap = FinalBitmap.create(this);
			finalBitmap.clearAllCache();
			
			// Removing the Sina authorization makes isOauthed false, so the next Weibo bind goes
			// through doOauthVerify again.
			UMInfoAgent.removeOauth(this, SHARE_MEDIA.SINA);
			PfConfig.getInstance(MoreActivity.this).setLastAvatar("");
			PfConfig.getInstance(MoreActivity.this).setLastBBBirthday("");
			PfConfig.getInstance(MoreActivity.this).setLastBBType("");
			PfConfig.getInstance(MoreActivity.this).setLastConnectToken("");
			PfConfig.getInstance(MoreActivity.this).setLastTime("");
			PfConfig.getInstance(MoreActivity.this).setLastUid("");
			PfConfig.getInstance(MoreActivity.this).setLastUsername("");
			
			Bundle bundle = new Bundle();
			bundle.putBoolean("come_from_stage", false);
			SharedData.isFromExit = true;
			DialogUtil.getInstance().dismissProgressBar();
			IntentUtil.redirect(this, LoginActivity.class, true, bundle);
		}
			break;
		case R.id.left_button:
			finish();
			break;
		}
	}

	/**
	 * Binds the views and click listeners, shows "已绑定" for each platform whose stored flag is
	 * true, and creates the Tencent, Weibo and Umeng handles. The labels are only ever switched to
	 * bound here; otherwise the layout's text stays.
	 */
	private void init() {
		mBackBtn = (Button) this.findViewById(R.id.left_button);
		mBackBtn.setOnClickListener(this);

		mTitle = (TextView) this.findViewById(R.id.title);
		mTitle.setText(R.string.more_label);

		mExitBtn = (Button) this.findViewById(R.id.exit_login);
		mExitBtn.setOnClickListener(this);

		mAboutBtn = (Button) this.findViewById(R.id.about_software);
		mAboutBtn.setOnClickListener(this);

		mSuggestionBtn = (Button) this.findViewById(R.id.suggest_label);
		mSuggestionBtn.setOnClickListener(this);

		mSinaLayout = (RelativeLayout) findViewById(R.id.sina_layout);
		mSinaLayout.setOnClickListener(this);

		mQqLayout = (RelativeLayout) findViewById(R.id.qq_layout);
		mQqLayout.setOnClickListener(this);

		mBindWeibo = (TextView) findViewById(R.id.sina_is_bind);
		mBindQQ = (TextView) findViewById(R.id.tencent_is_bind);
		mBindWX = (TextView) findViewById(R.id.wx_is_bind);

		if (PfConfig.getInstance(MoreActivity.this).getBindQqStatus()) {
			mBindQQ.setText("已绑定");
		}
		if (PfConfig.getInstance(MoreActivity.this).getBindWeiboStatus()) {
			mBindWeibo.setText("已绑定");
		}
		
		if (PfConfig.getInstance(MoreActivity.this).getBindWXStatus()) {
			mBindWX.setText("已绑定");
		}

		initTencent();
		initWeibo();
		initUM();
	}

	/**
	 * Static, so it clears the shared list no matter which screen calls it.
	 */
	public static void clearAllData() {
		FirstPageActivityNew.questionList.clear();
	}

	private void initTencent() {
		mTencent = Tencent.createInstance(MamaConfig.TENCENT_CONSUMER_KEY,
				getApplicationContext());
	}
	
	private void initWeibo() {
		mWeibo = Weibo.getInstance(MamaConfig.SINA_CONSUMER_KEY,
				MamaConfig.SINA_REDIRECT_URL);
	}
	
	private void initUM() {
        controller = UMServiceFactory.getUMSocialService("", RequestType.SOCIAL);
	}
	
	/**
	 * Forwards activity results to the Tencent SDK so its login listener gets the QQ authorization
	 * result.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		mTencent.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Posts the Weibo bind for the logged-in user with uidSina. Success is recorded in PfConfig so
	 * later clicks are stopped early.
	 */
	private class CommitExistUserBindAsyncTask extends
			AsyncTask<Void, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Blocks the screen with a progress dialog until onPostExecute dismisses it.
			DialogUtil.getInstance().showProgressBar(MoreActivity.this, "正在绑定...");
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			TreeMap<String, String> map = getBindWeiBoMap();

			boolean isSuccess = false;
			String result = HttpUtils
					.post(MamaConfig.getExistUserBindWeiboUrl(), map);

			if (result != null) {
				// HttpUtils.post returns this exact string on a connection failure, which is
				// treated as a network error rather than parsed.
				if (result.equals("connecting failed")) {
					msg = "网络错误，请重试";
					isSuccess = false;
				} else {
					try {
						// The reply must contain "status" and an "errmsg" object with "errno" and
						// "msg". A missing key throws and sets the parse-error message. Success
						// needs status to equal the string "1".
						JSONObject jo = new JSONObject(result);
						String status = jo.getString("status");
						JSONObject errorObject = jo.getJSONObject("errmsg");
						int errno = errorObject.getInt("errno");
						msg = errorObject.getString("msg");
						if ("1".equals(status)) {
							isSuccess = true;
							JSONObject data = jo.getJSONObject("data");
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
			// On success the flag is saved before the label changes, so the stored state and the
			// screen agree.
			if (result) {

				PfConfig.getInstance(MoreActivity.this).setBindWeiboStatus(true);
				ToastUtil.show(MoreActivity.this, msg);
				mBindWeibo.setText("已绑定");

			} else {
					// The server's exact "already bound" message is replaced with a longer hint
					// telling the user to log in again with another Weibo account. Any other
					// message is shown as is.
					if (msg.equals("此微博已经绑定啦")) {
						ToastUtil.show(MoreActivity.this,"绑定失败：此微博已绑定别的账号，请重新登录更换微博账号");
					}else {
						ToastUtil.show(MoreActivity.this, msg);
					}
			}
			// Dismissed on both branches, so the dialog from onPreExecute never stays open.
			DialogUtil.getInstance().dismissProgressBar();
		}
	};

	/**
	 * Same flow as the Weibo task, but posts openid to the QQ bind URL, sets the QQ flag and
	 * checks the QQ duplicate message.
	 */
	private class CommitExistUserQqBindAsyncTask extends
			AsyncTask<Void, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			DialogUtil.getInstance().showProgressBar(MoreActivity.this, "正在绑定...");
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			TreeMap<String, String> map = getBindQqMap();

			boolean isSuccess = false;
			String result = HttpUtils
					.post(MamaConfig.getExistUserBindQqUrl(), map);

			if (result != null) {
				if (result.equals("connecting failed")) {
					msg = "网络错误，请重试";
					isSuccess = false;
				} else {
					try {
						JSONObject jo = new JSONObject(result);
						String status = jo.getString("status");
						JSONObject errorObject = jo.getJSONObject("errmsg");
						int errno = errorObject.getInt("errno");
						msg = errorObject.getString("msg");
						if ("1".equals(status)) {
							isSuccess = true;
							JSONObject data = jo.getJSONObject("data");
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

				PfConfig.getInstance(MoreActivity.this).setBindQqStatus(true);
				ToastUtil.show(MoreActivity.this, msg);
				mBindQQ.setText("已绑定");

			} else {
				if (msg.equals("此QQ已经绑定啦")) {
					ToastUtil.show(MoreActivity.this,"绑定失败：此QQ已绑定别的账号，请重新登录更换QQ账号");
				}else {
					ToastUtil.show(MoreActivity.this, msg);
				}
			}
			DialogUtil.getInstance().dismissProgressBar();
		}
	};

	/**
	 * Builds the signed QQ bind parameters. TreeMap keeps the keys sorted, and the token is
	 * computed over source, appkey, openid, uid and t before "token" itself is added. t is Unix
	 * seconds, for example 1234567890123 ms becomes "1234567890".
	 */
	private TreeMap<String, String> getBindQqMap() {
		String source = "1";
		String appkey = "ask";

		TreeMap<String, String> map = new TreeMap<String, String>();
		map.put("source", source);
		map.put("appkey", appkey);
		map.put("openid", openid);
		map.put("uid", PfConfig.getInstance(MoreActivity.this).getLoginUid());
		map.put("t", (new Date().getTime() / 1000) + "");

		String token = TokenUtil.getToken3(map);

		map.put("token", token);
		return map;
	}
	
	/**
	 * Same signing scheme as getBindQqMap, with weibo_uid in place of openid.
	 */
	private TreeMap<String, String> getBindWeiBoMap(){
		String source = "1";
		String appkey = "ask";

		TreeMap<String, String> map = new TreeMap<String, String>();
		map.put("source", source);
		map.put("appkey", appkey);
		map.put("weibo_uid", uidSina);
		map.put("uid", PfConfig.getInstance(MoreActivity.this).getLoginUid());
		map.put("t", (new Date().getTime() / 1000) + "");

		String token = TokenUtil.getToken3(map);

		map.put("token", token);
		return map;
	}

	/**
	 * Reuses a stored QQ session when its stored expiry, an absolute time in milliseconds, is
	 * still in the future. Otherwise it starts a QQ login whose result is stored and then bound.
	 * mTencent is recreated on each call.
	 */
	private void authorizeToQQAndLogin(final Activity currentActivity) {

		currentActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				mTencent = Tencent.createInstance(MamaConfig.TENCENT_CONSUMER_KEY,currentActivity.getApplicationContext());

				String qqOpenid = PfConfig.getInstance(currentActivity).getQQOpenId();
				String access_token = PfConfig.getInstance(currentActivity).getQqAccessToken();
				long expires_in = PfConfig.getInstance(currentActivity).getQQExpires_in();

				if (qqOpenid != null
						&& access_token != null
						&& expires_in != 0
						&& (expires_in - System.currentTimeMillis()) > 0) {

					mTencent.setOpenId(qqOpenid);
					// The SDK takes the remaining lifetime in seconds as a string. For example, an
					// expiry 7,200,000 ms ahead gives "7200".
					mTencent.setAccessToken(access_token, (((expires_in
							- System.currentTimeMillis()) / 1000) + ""));
					openid = PfConfig.getInstance(MoreActivity.this).getQQOpenId();
					new CommitExistUserQqBindAsyncTask().execute();
				} else {
					// If the SDK already reports a valid session while no usable stored values
					// exist, this click only logs out, and a second click starts the login.
					if (!mTencent.isSessionValid()) {
						IUiListener listener = new IUiListener() {

							@Override
							public void onError(UiError arg0) {

								Toast.makeText(currentActivity, "登录错误",
										Toast.LENGTH_SHORT).show();
							}

							@Override
							public void onComplete(JSONObject response) {

								// These defaults stay if parsing fails, so null and 0 get stored,
								// and the reuse check rejects them on the next call.
								String qqOpenid = null;
								String access_token = null;
								long expires_in = 0;

								try {
									qqOpenid = response.getString("openid");
									access_token = response
											.getString("access_token");
									expires_in = response.getLong("expires_in");

								} catch (JSONException e) {
									e.printStackTrace();
								}

								PfConfig.getInstance(currentActivity).setQQOpenId(qqOpenid);
								PfConfig.getInstance(currentActivity).setQQAccessToken(access_token);
								// Converts the relative lifetime in seconds into an absolute
								// expiry in milliseconds. For example, 7200 becomes now +
								// 7,200,000, which is the form the reuse check compares against
								// currentTimeMillis.
								PfConfig.getInstance(currentActivity).setQQExpires_in(expires_in * 1000 + System.currentTimeMillis());

								openid = qqOpenid;
								new CommitExistUserQqBindAsyncTask().execute();
							}

							@Override
							public void onCancel() {
								Log.v("登录取消", "登录取消");
							}
						};
						// Requests the "all" scope. The result comes back through
						// onActivityResult, which forwards it to mTencent.
						mTencent.login(currentActivity, "all", listener);
					} else {
						mTencent.logout(currentActivity);
					}
				}
			}
		});
	}
	
	/**
	 * Weibo SDK auth listener. It stores the uid and builds LoginActivity.accessToken, which is a
	 * different field from this class's own accessToken, from the returned token and expiry. It
	 * starts the bind only when that token reports a valid session.
	 */
	class AuthDialogListener implements WeiboAuthListener {

		@Override
		public void onComplete(Bundle values) {
			String token = values.getString("access_token");
			String expires_in = values.getString("expires_in");
			uidSina = values.getString("uid");
			LoginActivity.accessToken = new Oauth2AccessToken(token, expires_in);
			if (LoginActivity.accessToken.isSessionValid()) {
				new CommitExistUserBindAsyncTask().execute();
			}
		}

		@Override
		public void onError(WeiboDialogError e) {
			Toast.makeText(getApplicationContext(),
					"Auth error : " + e.getMessage(), Toast.LENGTH_LONG).show();
		}

		@Override
		public void onCancel() {
			Toast.makeText(getApplicationContext(), "Auth cancel",
					Toast.LENGTH_LONG).show();
		}

		@Override
		public void onWeiboException(WeiboException e) {
			Toast.makeText(getApplicationContext(),
					"Auth exception : " + e.getMessage(), Toast.LENGTH_LONG)
					.show();
		}
	}
	
	/**
	 * QQ listener that takes openid from a login response and starts the QQ bind. Errors and
	 * cancels are ignored.
	 */
	private class BaseUiListener implements IUiListener {

		@Override
		public void onComplete(JSONObject response) {
			doComplete(response);
		}

		/**
		 * If "openid" or "access_token" is missing, the JSONException skips the bind. If openid
		 * was read first, it is still updated.
		 */
		protected void doComplete(JSONObject values) {

			try {
				openid = values.getString("openid");
				String access_token = values.getString("access_token");
				new CommitExistUserQqBindAsyncTask().execute();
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
}

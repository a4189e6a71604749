/*
 * Runs the WeChat OAuth login flow through static state shared by every instance and nested task.
 * A constructor loads the app id and secret from resources and registers the SDK api. reqAuth then
 * opens the WeChat authorization screen, and the returned code is passed to login. login starts a
 * task that trades the code for tokens, saves them through PfConfig and chains to a profile
 * request, which hands the result to onWXResult. RefreshTokenAsyncTask follows the same path with
 * the stored refresh token, and two checks judge token age from the saved oauth time.
 */
package cn.lorrelix.mama.util;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import cn.lorrelix.mama.config.MamaConfig;
import cn.lorrelix.mama.config.PfConfig;
import cn.lorrelix.mama.protocol.HttpUtils;
import cn.lorrelix.mama.ui.R;

import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class WeChatLoginUtil {
	/**
	 * Static, so the most recently constructed instance's context is used by every static method
	 * and task for toasts, dialogs and PfConfig.
	 */
	private static Context context;
	public static IWXAPI api;// 微信登录的api
	// 微信提供的APPSecret,id
	public static String weixin_id;
	public static String weixin_secret;
	public static String GetWXAccess_token = "https://api.weixin.qq.com/sns/oauth2/access_token";
	public static String Refresh_WX_token = "https://api.weixin.qq.com/sns/oauth2/refresh_token";
	public static String GetUserInfoUrl = "https://api.weixin.qq.com/sns/userinfo";
	public static String Refresh_tokenUrl = "https://api.weixin.qq.com/sns/oauth2/refresh_token";
	public static String code;
	/**
	 * Static, so a later constructor or setOnResult call replaces the callback for all callers.
	 */
	static onWXResult onResult;
	/**
	 * Filled from the last token response and read by the user info and refresh requests; a null
	 * access_token marks a failed parse.
	 */
	public static String access_token = "";
	public static String expires_in = "";
	public static String refresh_token = "";
	public static String openid = "";
	public static String scope = "";
	public static String unionid = ""; // 用户微信个人信息
	public static String nickname = "";
	public static int sex = 0;
	public static String language = "";
	public static String city = "";
	public static String province = "";
	public static String country = "";
	public static String headimgurl = "";
	
	public interface onWXResult {
		public void onResult(String userInfo, String mAccessToken);
	}

	public static IWXAPI getApi() {
		return api;
	}

	public static void setApi(IWXAPI api) {
		WeChatLoginUtil.api = api;
	}

	/**
	 * Must run before reqAuth, isExistWX or login, since those read the static api and context set
	 * here.
	 */
	public WeChatLoginUtil(Context context) {
		WeChatLoginUtil.context = context;
		weixin_id = context.getResources().getString(R.string.weixin_id);
		weixin_secret = context.getResources().getString(R.string.weixin_secret);
		if (weixin_id == null)
			weixin_id = "YOUR_WEIXIN_APP_ID";
		if (weixin_secret == null)
			weixin_secret = "YOUR_WEIXIN_APP_SECRET";
		api = WXAPIFactory.createWXAPI(context, weixin_id);
		api.registerApp(weixin_id);
	}

	public WeChatLoginUtil(Context context, onWXResult onResult) {
		WeChatLoginUtil.context = context;
		WeChatLoginUtil.onResult = onResult;
		weixin_id = context.getResources().getString(R.string.weixin_id);
		weixin_secret = context.getResources().getString(R.string.weixin_secret);
		if (weixin_id == null)
			weixin_id = "YOUR_WEIXIN_APP_ID";
		if (weixin_secret == null)
			weixin_secret = "YOUR_WEIXIN_APP_SECRET";
		api = WXAPIFactory.createWXAPI(context, weixin_id);
		api.registerApp(weixin_id);
	}

	public onWXResult getOnResult() {
		return onResult;
	}

	public void setOnResult(onWXResult onResult) {
		WeChatLoginUtil.onResult = onResult;
	}

	/** 请求第三方登录微信，进入微信登录界面 **/
	public static void reqAuth() {
		SendAuth.Req req = new SendAuth.Req();
		// The snsapi_userinfo scope is what lets the later userinfo request return profile data.
		req.scope = "snsapi_userinfo";
		req.state = "wechat_sdk_demo_test";
		// The result arrives asynchronously, and the code it carries is expected to be passed to
		// login.
		api.sendReq(req);
	}

	/** 判断是否安装微信 **/
	public static boolean isExistWX() {
		// Installation is checked first, so a missing app shows that message rather than the API
		// support one.
		if (!api.isWXAppInstalled()) {
			Toast.makeText(context, "你还没有安装微信", 1000).show();
			return false;
		} else if (!api.isWXAppSupportAPI()) {
			Toast.makeText(context, "你安装的微信版本不支持当前API", 1000).show();
			return false;
		}
		return true;
	}

	/** 保存授权码并获取access_token **/
	public static void login(String wxcode) {
		code = wxcode;
		new GetAccessTokenAsyncTask().execute(1);
	}

	/** 获取access_token拼接 **/
	public static class GetAccessTokenAsyncTask extends AsyncTask<Integer, Void, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The dialog shown here is dismissed first thing in onPostExecute on every path,
			// including the early return.
			DialogUtil.getInstance().showProgressBar(context, "操作中...");
		}

		@Override
		protected String doInBackground(Integer... params) {
			Map<String, String> param = new HashMap<String, String>();
			param.put("appid", weixin_id);
			param.put("secret", weixin_secret);
			param.put("code", code);
			param.put("grant_type", "authorization_code");
			// Current time in whole seconds, for example 12345678 ms becomes "12345".
			param.put("t", System.currentTimeMillis() / 1000 + "");
			String result = HttpUtils.get(MamaConfig.GetWXAccess_tokenUrl(), param);
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			DialogUtil.getInstance().dismissProgressBar();
			JSONObject jo = null;
			// A null or empty response ends silently, with no toast and no callback.
			if (result == null || result.isEmpty()) {
				return;
			} else {
				try {
					jo = new JSONObject(result);
					access_token = jo.getString("access_token");
					expires_in = jo.getString("expires_in");
					refresh_token = jo.getString("refresh_token");
					openid = jo.getString("openid");
					scope = jo.getString("scope");
				} catch (JSONException e) {
					e.printStackTrace();
					// Any missing key lands here, and nulling access_token sends control to the
					// error branch below.
					access_token = null;
				}
				// On success, token data is saved to PfConfig before the profile request starts,
				// because that request reads these static fields.
				if (access_token != null && openid != null) {
					PfConfig.getInstance(context).setWXOpenId(openid);
					PfConfig.getInstance(context).setWXAccessToken(access_token);
					PfConfig.getInstance(context).setWXRefresh_token(refresh_token);
					PfConfig.getInstance(context).setWXExpires_in(expires_in + "");
					new GetUserInfoAsyncTask().execute(1);
				} else if (jo != null) {
					try {
						jo.getInt("errcode");
						String errMsg = jo.getString("errmsg");
						Toast.makeText(context, errMsg, 2000).show();
					} catch (JSONException e) {
					}
				}
			}
		}

	}

	public static class GetUserInfoAsyncTask extends AsyncTask<Integer, Void, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			DialogUtil.getInstance().showProgressBar(context, "操作中...");
		}

		@Override
		protected String doInBackground(Integer... params) {
			Map<String, String> param = new HashMap<String, String>();
			// Uses the token and openid set by the token or refresh step, so this task must run
			// after one of those succeeds.
			param.put("access_token", access_token);
			param.put("openid", openid);
			param.put("t", System.currentTimeMillis() / 1000 + "");
			String result = HttpUtils.get(MamaConfig.GetWXUserInfoUrl(), param);
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			DialogUtil.getInstance().dismissProgressBar();
			if (result == null || result.isEmpty()) {
				return;
			} else {
				try {
					JSONObject jo = new JSONObject(result);
					openid = jo.getString("openid");
					// A response without unionid throws here and sets unionid to null, which
					// blocks the callback.
					unionid = jo.getString("unionid");
					nickname = jo.getString("nickname");
					sex = jo.getInt("sex");
					language = jo.getString("language");
					city = jo.getString("city");
					province = jo.getString("province");
					country = jo.getString("country");
					headimgurl = jo.getString("headimgurl");

				} catch (JSONException e) {
					unionid = null;
				}
				// This is the only place onResult is called, and it receives the unparsed response
				// text.
				if (unionid != null && openid != null) {
					PfConfig.getInstance(context).setWXUnionid(unionid + "");

					if (onResult != null) {
						onResult.onResult(result, access_token);
					}
				}

			}
		}
	}

	/** 判断access_token,refresh_token有效期。是否过期 **/
	public static boolean isATSessionValid() {
		long date = System.currentTimeMillis() / 1000;
		String stime = PfConfig.getInstance(context).getWXOauth_time();
		long ltime = 0;
		if ("".equals(stime) || stime.isEmpty())
			return false;
		try {
			ltime = Long.parseLong(stime);
		} catch (Exception e) {
			System.out.println(e);
		}
		// Integer division truncates: 10799 seconds elapsed gives 2 and still counts as valid,
		// while 10800 gives 3 and fails.
		int hour = (int) ((date - ltime) / 3600);
		if (hour > 2) {
			return false;
		} else {
			return true;
		}
	}

	/** 判断refresh_token有效期 **/
	public static boolean isRFSessionValid() {
		long date = System.currentTimeMillis() / 1000;
		String stime = PfConfig.getInstance(context).getWXOauth_time();
		long ltime = 0;
		// Only null is checked here; an empty string fails parsing, leaves ltime at 0 and so
		// returns false.
		if (stime == null)
			return false;
		try {
			ltime = Long.parseLong(stime);
		} catch (Exception e) {
			System.out.println(e);
		}
		// Whole days by truncation: 31 days elapsed returns false, while 30 days and 23 hours
		// returns true.
		int day = (int) ((date - ltime) / 3600 / 24);
		if (day > 30) {
			return false;
		} else {
			return true;
		}
	}

	/** 通过refresh_token。刷新access_token **/
	public static class RefreshTokenAsyncTask extends AsyncTask<Integer, Void, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			DialogUtil.getInstance().showProgressBar(context, "操作中...");
		}

		@Override
		protected String doInBackground(Integer... params) {
			Map<String, String> param = new HashMap<String, String>();
			param.put("appid", weixin_id);
			param.put("grant_type", "refresh_token");
			// Sends the refresh_token held in memory from the last token response, not one read
			// from PfConfig.
			param.put("refresh_token", refresh_token);
			param.put("t", System.currentTimeMillis() / 1000 + "");
			String result = HttpUtils.get(MamaConfig.getRefresh_WX_tokenUrl(), param);
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			DialogUtil.getInstance().dismissProgressBar();
			JSONObject jo = null;
			if (result == null || result.isEmpty()) {
				return;
			} else {
				try {
					jo = new JSONObject(result);
					access_token = jo.getString("access_token");
					expires_in = jo.getString("expires_in");
					refresh_token = jo.getString("refresh_token");
					openid = jo.getString("openid");
					scope = jo.getString("scope");
				} catch (JSONException e) {
					System.out.println(e);
					access_token = null;
				}
				// Handled like the login token task, except that openid is not written to
				// PfConfig.
				if (access_token != null && openid != null) {
					PfConfig.getInstance(context).setWXAccessToken(access_token);
					PfConfig.getInstance(context).setWXRefresh_token(refresh_token);
					PfConfig.getInstance(context).setWXExpires_in(expires_in + "");
					new GetUserInfoAsyncTask().execute(1);
				} else if (jo != null) {
					try {
						jo.getInt("errcode");
						String errMsg = jo.getString("errmsg");
						Toast.makeText(context, errMsg, 2000).show();
					} catch (JSONException e) {
					}
				}
			}

		}

	}

}

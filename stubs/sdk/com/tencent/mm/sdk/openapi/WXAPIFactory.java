// Stand-in for the WeChat SDK: no WeChat unless a test says so; auth answers with the code a test set.
package com.tencent.mm.sdk.openapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;

public class WXAPIFactory {

	/** Whether WeChat is on the device, and whether it supports the API. */
	public static boolean wxAppInstalled = false;
	public static boolean wxAppSupportAPI = false;
	/** The code an auth request answers with; null means the user cancels. */
	public static String authCode;

	private static final String EXTRA_TYPE = "wx_stub_type";
	private static final String EXTRA_ERRCODE = "wx_stub_errcode";
	private static final String EXTRA_CODE = "wx_stub_code";
	private static final String EXTRA_STATE = "wx_stub_state";

	public static void setWXAppInstalled(boolean installed) {
		wxAppInstalled = installed;
	}

	public static void setWXAppSupportAPI(boolean supported) {
		wxAppSupportAPI = supported;
	}

	public static void setAuthCode(String code) {
		authCode = code;
	}

	public static IWXAPI createWXAPI(final Context context, String appId) {
		return new IWXAPI() {

			@Override
			public boolean registerApp(String appId) {
				return true;
			}

			@Override
			public boolean isWXAppInstalled() {
				return wxAppInstalled;
			}

			@Override
			public boolean isWXAppSupportAPI() {
				return wxAppSupportAPI;
			}

			@Override
			public boolean sendReq(BaseReq req) {
				// Anything but an auth request gives false, while the SDK also sends shares and
				// other requests to WeChat.
				if (!(req instanceof SendAuth.Req)) {
					return false;
				}
				String code = authCode;
				String packageName = context.getPackageName();
				Intent intent = new Intent();
				// No WeChat is opened: the app's own WXEntryActivity starts at once with the
				// answer in stub extras, where the SDK hands the request to WeChat.
				intent.setClassName(packageName, packageName + ".wxapi.WXEntryActivity");
				intent.putExtra(EXTRA_TYPE, req.getType());
				intent.putExtra(EXTRA_STATE, ((SendAuth.Req) req).state);
				if (code != null) {
					intent.putExtra(EXTRA_ERRCODE, BaseResp.ErrCode.ERR_OK);
					intent.putExtra(EXTRA_CODE, code);
				} else {
					intent.putExtra(EXTRA_ERRCODE, BaseResp.ErrCode.ERR_USER_CANCEL);
				}
				if (!(context instanceof Activity)) {
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				}
				context.startActivity(intent);
				return true;
			}

			@Override
			public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
				if (intent == null || intent.getIntExtra(EXTRA_TYPE, 0) != 1) {
					return false;
				}
				SendAuth.Resp resp = new SendAuth.Resp();
				resp.errCode = intent.getIntExtra(EXTRA_ERRCODE, BaseResp.ErrCode.ERR_USER_CANCEL);
				resp.code = intent.getStringExtra(EXTRA_CODE);
				resp.state = intent.getStringExtra(EXTRA_STATE);
				handler.onResp(resp);
				return true;
			}
		};
	}
}

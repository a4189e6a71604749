/*
 * Receives the WeChat SDK's callback for this app. onCreate builds the SDK handle from the app's
 * configured WeChat id and passes the launching intent to it. onNewIntent does the same for each
 * later intent, so a reused activity still reports results. The SDK then calls onResp: a
 * successful response of type 1 sends its code to WeChatLoginUtil.login, cancel, denial and other
 * errors show a toast, and every non-null response closes the activity.
 */
package cn.lorrelix.mama.ui.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import cn.lorrelix.mama.ui.R;
import cn.lorrelix.mama.util.ToastUtil;
import cn.lorrelix.mama.util.WeChatLoginUtil;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

//微信登录，调用微信sdk入口activity
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

	/**
	 * Created in onCreate, which must run before onNewIntent uses it.
	 */
	IWXAPI api;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		api = WXAPIFactory.createWXAPI(this,
				getString(R.string.weixin_id));
		api.handleIntent(getIntent(), this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Updates the stored intent so that later getIntent calls return the newest one, not the
		// launching one.
		setIntent(intent);
		api.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {
		if (resp == null) {
			return;
		}

		// 响应类型 1 为授权登录（SendAuth）
		switch (resp.errCode) {
		case BaseResp.ErrCode.ERR_OK:
			if (resp.getType() == 1) {
				SendAuth.Resp authResp = (SendAuth.Resp) resp;
				if (authResp != null) {
					WeChatLoginUtil.login(authResp.code);
				} 
			}
			finish();
			break;

		case BaseResp.ErrCode.ERR_USER_CANCEL:
			if (resp.getType() == 1) {
				ToastUtil.show(WXEntryActivity.this, "您已取消授权");			
			} else {
				ToastUtil.show(WXEntryActivity.this, "取消分享");
			}
			finish();
			break;

		case BaseResp.ErrCode.ERR_AUTH_DENIED:
			if (resp.getType() == 1) {
				ToastUtil.show(WXEntryActivity.this, "您已取消授权");			
			} else {
				ToastUtil.show(WXEntryActivity.this, "取消分享");
			}
			finish();
			break;

			
		// Any other error code: for type 1 it shows the same text as a cancelled authorization,
		// and for other types it reports a failed share.
		default:
			if (resp.getType() == 1) {
				ToastUtil.show(WXEntryActivity.this, "您已取消授权");			
			} else {
				ToastUtil.show(WXEntryActivity.this, "分享失败");
			}
			finish();
			break;
		}
	}
}

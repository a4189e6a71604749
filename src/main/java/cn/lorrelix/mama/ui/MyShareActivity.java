/*
 * Shares a text and an optional image, both taken from the intent extras "content" and "path",
 * either to Sina through the Umeng social service or to QQ through the Tencent SDK. For Sina, the
 * image file is read into bytes and passed with the text to UMServiceFactory.shareTo. For QQ, the
 * code reuses an openid, access token and absolute expiry cached in PfConfig, or runs the SDK
 * login and caches its result, then posts the text asynchronously to "share/add_share". A progress
 * dialog covers that request, and ShareBaseApiListener ends it through showResult, which posts to
 * the main-thread Handler created in onCreate. mTencent is created on the first QQ tap, and
 * onActivityResult forwards every result to it.
 */
package cn.lorrelix.mama.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import cn.lorrelix.mama.config.MamaConfig;
import cn.lorrelix.mama.config.PfConfig;
import cn.lorrelix.mama.util.DialogUtil;
import cn.lorrelix.mama.util.ToastUtil;

import com.tencent.open.HttpStatusException;
import com.tencent.open.NetworkUnavailableException;
import com.tencent.tauth.IRequestListener;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMServiceFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONException;
import org.json.JSONObject;

public class MyShareActivity extends Activity implements View.OnClickListener {
	
	private static final String TAG = "MyShareActivity";
	
	private Button leftButton;
	private TextView title;
	private Button btn_sina;
	private Button btn_tencent;
	
	/**
	 * Both content and path stay null when the launching intent carries no extras.
	 */
	private String content;
	private String path;
	
	/**
	 * Set only by the Sina button; the QQ path does not go through startShare.
	 */
	SHARE_MEDIA share_media;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_share_activity);
		
		leftButton = (Button) findViewById(R.id.left_button);
		title = (TextView) findViewById(R.id.title);
		title.setText("分享到");
		leftButton.setText("返回");
		leftButton.setOnClickListener(this);
		
		btn_sina = (Button) findViewById(R.id.button_sina);
		btn_tencent = (Button) findViewById(R.id.button_tencent);
		btn_sina.setOnClickListener(this);
		btn_tencent.setOnClickListener(this);
		
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			content = bundle.getString("content");
			path = bundle.getString("path");
		}
		
		// Created on the UI thread in onCreate, so it is bound to the main looper and showResult
		// can use it to reach the UI from SDK callback threads.
		mHandler = new Handler();
		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Umeng session timing needs onResume and onPause to be called as a pair.
		MobclickAgent.onResume(this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left_button:
			finish();
			break;

		case R.id.button_sina:
			share_media = SHARE_MEDIA.SINA;
			startShare(content, path, share_media);
			break;
			
		case R.id.button_tencent:
			// The QQ share does not use share_media; it goes through authorization first and
			// shares once a token is available.
			authorizeToQQAndLogin(this);
		default:
			break;
		}
	}

	/**
	 * getPhoto returns null for a missing or unreadable image, and in that case only the text is
	 * shared.
	 */
	public void startShare(String content, String photoPath, SHARE_MEDIA share_media) {
		byte[] photo = getPhoto(content, photoPath);
		if (photo == null) {
			UMServiceFactory.shareTo(this, share_media, content, null);
		} else {
			UMServiceFactory.shareTo(this, share_media, content, photo);
		}
		
	}
	/**
	 * Reads the whole file into memory in 1024-byte chunks; a 2500-byte file reads as 1024, 1024
	 * and 452 bytes, and then -1 ends the loop. It returns null for a null or empty path, a
	 * missing file, or any read error, because buffer is assigned only after the loop completes.
	 */
	public static byte[] getPhoto(String shareText, String path) {
		byte[] buffer = null;
		if (!TextUtils.isEmpty(path)) {
			File file = new File(path);
			if (file.exists()) {
				try (FileInputStream fis = new FileInputStream(file)) {
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					byte[] bs = new byte[1024];
					int len = 0;
					while ((len = fis.read(bs)) != -1) {
						bos.write(bs,0,len);
					}
					buffer = bos.toByteArray();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
		return buffer;
	}
	
	/**
	 * Runs on the UI thread. The stored expiry is an absolute time in milliseconds, so a cached
	 * token is reused only while that time is still in the future.
	 */
	private void authorizeToQQAndLogin(final Activity thisActivity) {
		thisActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				mTencent = Tencent.createInstance(MamaConfig.TENCENT_CONSUMER_KEY,
						thisActivity.getApplicationContext());
				String mOpenid = PfConfig.getInstance(thisActivity).getQQOpenId();
				String access_token = PfConfig.getInstance(thisActivity).getQqAccessToken();
				long expires_in = PfConfig.getInstance(thisActivity).getQQExpires_in();
				if (mOpenid != null && access_token != null && expires_in != 0
						&& (expires_in - System.currentTimeMillis()) > 0 ) {
					mTencent.setOpenId(mOpenid);
					// The SDK expects the remaining lifetime in seconds as a string; an expiry
					// 90,000 ms away is passed as "90".
					mTencent.setAccessToken(access_token, ""
							+ ((expires_in - System.currentTimeMillis()) / 1000));
					shareToTencent();
				} else {
					// With no usable cache, the SDK login starts only when the SDK session is not
					// already valid. Otherwise this tap logs out and does not share.
					if (!mTencent.isSessionValid()) {
						IUiListener listener = new IUiListener() {

							@Override
							public void onError(UiError arg0) {
								Toast.makeText(thisActivity, "登录错误",
										Toast.LENGTH_SHORT).show();

							}

							@Override
							public void onComplete(JSONObject jsonObject) {
								String mOpenid = null;
								String access_token = null;
								long expires_in = 0;
								// Fields read before a JSONException keep their values, the rest
								// stay null or 0, and all three are stored either way.
								try {
									mOpenid = jsonObject.getString("openid");
									access_token = jsonObject
											.getString("access_token");
									expires_in = jsonObject
											.getLong("expires_in");

								} catch (JSONException e) {
									e.printStackTrace();
								}
								PfConfig.getInstance(thisActivity).setQQOpenId(
										mOpenid);
								PfConfig.getInstance(thisActivity)
										.setQQAccessToken(access_token);
								// The server gives expires_in in seconds; it is stored as an
								// absolute time in ms, so 7200 becomes now plus 7,200,000. The
								// long operand keeps the multiplication in long.
								PfConfig.getInstance(thisActivity)
								.setQQExpires_in(
										System.currentTimeMillis() + 1000
												* expires_in);
								shareToTencent();
							}

							@Override
							public void onCancel() {
								Log.v("登录取消", "登录取消");
							}
						};
						mTencent.login(thisActivity, "all", listener);
					} else {
						mTencent.logout(thisActivity);
					}
				}
			}
		});
	}
	
	/**
	 * The app's own share suffix is stripped from content before it is posted as the comment. The
	 * progress bar opened after the request is queued is closed only by showResult.
	 */
	private void shareToTencent() {
		Bundle parmas = new Bundle();
		parmas.putString("title", "孕育问答");
		parmas.putString("url",
				MamaConfig.TENCENT_REDIRECT_URL);
		parmas.putString("comment", content.replace(" (分享自孕育问答) http://app.parenting-qa.example/ask.html", ""));
		parmas.putString("type", "4");
		mTencent.requestAsync("share/add_share", parmas, "POST",
				new ShareBaseApiListener(), null);
		DialogUtil.getInstance().showProgressBar(this, "分享中,请稍后...");
	}
	
	/**
	 * Any onComplete callback counts as success, whatever the response body holds; every exception
	 * callback shows the same failure message.
	 */
	private class ShareBaseApiListener implements IRequestListener {

		@Override
		public void onComplete(JSONObject arg0, Object arg1) {
			showResult("分享成功");
		}

		@Override
		public void onConnectTimeoutException(ConnectTimeoutException arg0,
				Object arg1) {
			showResult("分享失败");
		}

		@Override
		public void onHttpStatusException(HttpStatusException arg0, Object arg1) {
			showResult("分享失败");
		}

		@Override
		public void onIOException(IOException arg0, Object arg1) {
			showResult("分享失败");
		}

		@Override
		public void onJSONException(JSONException arg0, Object arg1) {
			showResult("分享失败");
		}

		@Override
		public void onMalformedURLException(MalformedURLException arg0,
				Object arg1) {
			showResult("分享失败");
		}

		@Override
		public void onNetworkUnavailableException(
				NetworkUnavailableException arg0, Object arg1) {
			showResult("分享失败");
		}

		@Override
		public void onSocketTimeoutException(SocketTimeoutException arg0,
				Object arg1) {
			showResult("分享失败");
		}

		@Override
		public void onUnknowException(Exception arg0, Object arg1) {
			showResult("分享失败");
		}
		
	}
	
	/**
	 * SDK callbacks may arrive off the main thread, so the dialog dismissal and the toast are
	 * posted to mHandler.
	 */
	private void showResult(final String msg) {
		mHandler.post(new Runnable() {
			
			@Override
			public void run() {
				DialogUtil.getInstance().dismissProgressBar();
				ToastUtil.show(MyShareActivity.this, msg);
			}
		});
	}
	
	private Tencent mTencent;
	private Handler mHandler;
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The QQ login result comes back as an activity result; forwarding it lets the SDK deliver
		// it to the IUiListener passed to login.
		mTencent.onActivityResult(requestCode, resultCode, data);
	}
}

/*
 * Process-wide setup. On start it stores a static instance and the screen size, posts the device
 * id to the push-device service on a background thread, and starts location polling. The location
 * client is created lazily, polls every 5000 ms and writes a location status through PfConfig. The
 * first non-null fix is saved by LocationManager and stops the client, while a null fix records a
 * status and broadcasts so screens can react, and polling goes on. It also provides an app
 * version-name helper and a task that turns a fetched message into notification 0.
 */
package cn.lorrelix.mama.ui.app;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.view.WindowManager;

import cn.lorrelix.mama.config.MamaConfig;
import cn.lorrelix.mama.config.PfConfig;
import cn.lorrelix.mama.model.LocationItem;
import cn.lorrelix.mama.model.LocationManager;
import cn.lorrelix.mama.protocol.HttpUtils;
import cn.lorrelix.mama.util.NotificationUtil;
import cn.lorrelix.mama.util.PhoneInfoUtil;
import cn.lorrelix.mama.util.TokenUtil;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

import java.util.Date;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class MamaAskApplication extends Application{
	/**
	 * Set in onCreate, so getInstance returns null before the application has been created.
	 */
	private static MamaAskApplication instance;
	/**
	 * 屏幕宽度
	 */
	private static int screenWidth;

	/**
	 * 屏幕高度
	 */
	private static int screenHeight;
	
	private String url_global_msg=MamaConfig.getGlobalMsgUrl();//咨询消息url

	private final String TAG;

	public MamaAskApplication() {
		TAG = "MamaAskApplication";
	}
	
	public static MamaAskApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		locationItem = new LocationItem();
		instance = this;
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		// Read once at startup, so the stored width and height follow the display's orientation at
		// that moment.
		setScreenWidth(wm.getDefaultDisplay().getWidth());
		setScreenHeight(wm.getDefaultDisplay().getHeight());
		// The post runs on a background thread. Its Boolean result is computed but not used by any
		// follow-up step here.
		new PushDeviceAsyncTask().execute();
		Log.e("MamaAskApplication", "locationClient:" + mLocationClient);
        Log.e("MamaAskApplication", "instance:" + instance);
        startLocation();
	}
	
	

	/**
	 * Stays null until initLocation runs from startLocation.
	 */
	public LocationClient mLocationClient = null;
	public LocationItem locationItem = null;


	public void initLocation() {
		mLocationClient = new LocationClient(this); // 声明LocationClient类
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);// 是否打开GPS
		option.setCoorType("bd09ll"); // 设置返回值的坐标类型。 百度定位SDK所采用的BD-09坐标系
		option.setPriority(2); // 设置定位优先级
		option.setProdName(this.getPackageName()); // 设置产品线名称
		// 5000 ms between fixes. A null fix therefore gets retried about every 5 seconds until a
		// real fix stops the client.
		option.setScanSpan(5000); // 设置定时定位的时间间隔。单位毫秒
		mLocationClient.setLocOption(option);
		mLocationClient.registerLocationListener(new BaiduReceiveListenner());
		// Status 1 is written when the client is set up. The listener writes 3 on a null fix.
		PfConfig.getInstance(getApplicationContext()).setLocationStatus(1);
	}

	public void startLocation() {
		// The first call builds and starts the client. Later calls restart it only if it was
		// stopped, for example after a successful fix.
		if (mLocationClient == null) {		
			initLocation();
			mLocationClient.start();
		} else if (!mLocationClient.isStarted()) {
			mLocationClient.start();
		}
	}

	public void stopLocation() {
		// Does nothing if the client was never created or is not running.
		if (mLocationClient != null) {
			if (mLocationClient.isStarted()) {
				mLocationClient.stop();
			}
		}
	}

	public class BaiduReceiveListenner implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation location) {
			// A null fix sets status 3, tells the screens, and leaves the client running, so it
			// tries again on the next interval.
			if (location == null) {
				PfConfig.getInstance(getApplicationContext())
						.setLocationStatus(3);
				sendBroadcast(new Intent("cn.mama.location"));
			} else {
				LocationManager mLocation = new LocationManager();
				mLocation.saveLocation(location, getApplicationContext());
				// Stopping after the first saved fix ends polling; a later startLocation call
				// resumes it.
				MamaAskApplication.getInstance().stopLocation();
				Log.e("application", "location:" + location);
	            Log.e("application", "location:" +  location.getCity());
	            Log.e("application", "location:" +  location.getAddrStr());
			}
		}

		@Override
		public void onReceivePoi(BDLocation arg0) {
		}
	}
	public static int getScreenWidth() {
		return screenWidth;
	}

	public static void setScreenWidth(int screenWidth) {
		MamaAskApplication.screenWidth = screenWidth;
	}

	public static int getScreenHeight() {
		return screenHeight;
	}

	public static void setScreenHeight(int screenHeight) {
		MamaAskApplication.screenHeight = screenHeight;
	}

	/**
	 * Returns "" when the version name is empty or the package lookup throws; the exception is
	 * printed and swallowed.
	 */
	public static String getAppVersionName(Context context) {
		String versionName = "";
		try {
			// ---get the package info---
			PackageManager pm = context.getPackageManager();
			// Looks up a fixed package name, not context.getPackageName(), so the result depends
			// on a package with that exact name being installed.
			PackageInfo pi = pm.getPackageInfo("cn.lorrelix.mama.ui", 0);
			versionName = pi.versionName;
			if (TextUtils.isEmpty(versionName)) {
				return "";
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return versionName;
	}

	private class PushDeviceAsyncTask extends
			AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {
			// A TreeMap keeps its keys sorted (flat, hash, send_token, t), so any iteration over
			// it follows that fixed order.
			TreeMap<String, String> map = new TreeMap<String, String>();
			String Device = "";
			// A null device id is sent as an empty send_token, not as a missing key.
			if(PhoneInfoUtil.getInstance(getApplicationContext()).getDeviceId()==null){
				Device = "";
			}else{
				Device = PhoneInfoUtil.getInstance(getApplicationContext()).getDeviceId();
			}			
			map.put("flat", "1");
			// Seconds, not milliseconds: 1700000000123 ms becomes "1700000000".
			map.put("t", String.valueOf(new Date().getTime() / 1000));
			map.put("hash", PfConfig.getInstance(getApplicationContext()).getLoginToken());
			map.put("send_token", Device);
			String token = TokenUtil.getToken(map);
			// The token is computed before it is added, so it is not part of its own input.
			map.put("token", token);
			String response = HttpUtils.post(MamaConfig.getPushDeviceUrl(), map);
			// A null response or the "connecting failed" text counts as failure. Success needs a
			// JSON "status" of "1"; a parse error or any other status gives false.
			if (response == null || response.equals("connecting failed")) {
				return false;
			}
			try {
				JSONObject obj = new JSONObject(response);
				String status = obj.getString("status");
				if ("1".equals(status)) {
					Log.i("MamaAskApplication", "IS OK");
					return true;
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}

			return false;
		}
	}


	/**
	 * Fetches a JSON message from the URL passed as params[0] and shows it as notification 0 when
	 * it has a title.
	 */
	private class LoadGolbalSendData extends AsyncTask<String, Void, String> {

		private String title, link, message;

		
		@Override
		protected String doInBackground(String... params) {
			String result = HttpUtils.get(params[0]);
			if (!TextUtils.isEmpty(result)) {
				try {
					JSONObject obj = new JSONObject(result);
					// getString throws if a key is missing. A message without id or authorid
					// leaves title null, so no notification is shown. A missing dateline is caught
					// only after title, link and message are already set.
					obj.getString("id");
					obj.getString("authorid");
					title = obj.getString("title");
					link = obj.getString("link");
					message = obj.getString("message");
					obj.getString("dateline");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			// The result string is always empty; onPostExecute relies on the fields set above.
			return "";
		}

		@Override
		protected void onPostExecute(String s) {
			Uri uri = Uri.parse("http://google.com");
	        Intent it = new Intent(Intent.ACTION_VIEW, uri);
            // A missing or empty title skips the notification. The notification uses id 0, the
            // same id WebviewActivity clears when it opens.
            if(title!=null&&!"".equals(title) ){
            	NotificationUtil.showNotification(getApplicationContext(), "孕育问答提醒您:你有新的消息", "孕育问答", message, it, 0);
            }
		}
	}


}

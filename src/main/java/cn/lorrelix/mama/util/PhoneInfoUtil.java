/*
 * Gives access to device information through one cached instance bound to the application context.
 * getDeviceId prefers the telephony id and falls back to the ANDROID_ID setting.
 */
package cn.lorrelix.mama.util;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

/**
 * 手机信息
 */
public class PhoneInfoUtil {

	private static PhoneInfoUtil instance;
	private Context mContext;

	private PhoneInfoUtil(Context context) {
		mContext = context;
	}

	/**
	 * One instance per application context.
	 */
	public static synchronized PhoneInfoUtil getInstance(Context context) {
		// Only the application context is kept, so an Activity passed in is never retained. A
		// different application context replaces the cached instance instead of reusing the old
		// one.
		Context app = context.getApplicationContext();
		if (instance == null || instance.mContext != app) {
			instance = new PhoneInfoUtil(app);
		}
		return instance;
	}

	/**
	 * The telephony device id where the system still allows it (it throws SecurityException for
	 * ordinary apps since Android 10), otherwise ANDROID_ID. May be null.
	 */
	@SuppressWarnings("deprecation")
	public String getDeviceId() {
		String deviceId = null;
		try {
			TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
			deviceId = tm.getDeviceId();
		} catch (SecurityException e) {
			e.printStackTrace();
		}
		// Reached both when the telephony call threw and when it returned null.
		if (deviceId == null) {
			deviceId = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
		}
		return deviceId;
	}
}

/*
 * Reports whether wifi or mobile data is connected or connecting, and shows a network-error toast
 * when neither is.
 */
package cn.lorrelix.mama.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 判断网络是否可用
 */
public class NetCheckUtil {

	public static boolean checkNet(Context context) {
		boolean ret = true;
		ConnectivityManager conn = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A connecting link counts as connected, so a link that is still being set up passes the
		// check.
		NetworkInfo.State wifi = conn.getNetworkInfo(
				ConnectivityManager.TYPE_WIFI).isConnectedOrConnecting() ? NetworkInfo.State.CONNECTED
				: NetworkInfo.State.DISCONNECTED;
		// A device without a mobile radio, such as a wifi-only tablet, has no mobile network info.
		NetworkInfo.State mobile = conn.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null
				&& conn.getNetworkInfo(
				ConnectivityManager.TYPE_MOBILE).isConnectedOrConnecting() ? NetworkInfo.State.CONNECTED
				: NetworkInfo.State.DISCONNECTED;
		// Returns false only when both links are down.
		if (wifi != NetworkInfo.State.CONNECTED) {
			if (mobile != NetworkInfo.State.CONNECTED) {
				ret = false;
				ToastUtil.show(context, "网络异常，请检查网络!");
			}
		}
		return ret;
	}

}

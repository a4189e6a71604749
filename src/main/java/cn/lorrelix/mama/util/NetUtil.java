/*
 * Reports whether an active network exists and is available, and returns false when there is no
 * active network.
 */
package cn.lorrelix.mama.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetUtil {
	public static boolean enable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		return (network != null) ? network.isAvailable() : false;
	}
}

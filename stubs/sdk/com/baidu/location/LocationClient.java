// Stand-in for the Baidu location client: start() delivers the fix a run or test set (null when none).
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class LocationClient {

	/** The fix delivered after start() (read when the posted delivery runs); null means no fix. */
	public static BDLocation location;

	public static void setLocation(BDLocation fix) {
		location = fix;
	}

	private final Handler handler = new Handler(Looper.getMainLooper());
	private LocationClientOption option;
	private BDLocationListener listener;
	private boolean started;

	public LocationClient(Context context) {
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	public void registerLocationListener(BDLocationListener listener) {
		this.listener = listener;
	}

	public void start() {
		started = true;
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (started && listener != null) {
					listener.onReceiveLocation(location);
				}
			}
		});
	}

	public boolean isStarted() {
		return started;
	}

	public void stop() {
		started = false;
	}
}

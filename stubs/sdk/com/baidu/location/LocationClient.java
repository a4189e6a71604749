// Stand-in for the Baidu location client: while started it delivers the fix a run or test set (null when none)
// at once and again every scan span of its option.
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class LocationClient {

	/** The fix delivered while started (read when each delivery runs); null means no fix. */
	public static BDLocation location;

	public static void setLocation(BDLocation fix) {
		location = fix;
	}

	private final Handler handler = new Handler(Looper.getMainLooper());
	private LocationClientOption option;
	private BDLocationListener listener;
	private boolean started;

	/**
	 * The context is ignored here; the SDK's client uses it to reach its location service.
	 */
	public LocationClient(Context context) {
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	public void registerLocationListener(BDLocationListener listener) {
		this.listener = listener;
	}

	private final Runnable delivery = new Runnable() {
		@Override
		public void run() {
			if (started && listener != null) {
				// Delivers the static fix set by a test rather than the result of a real location
				// scan.
				listener.onReceiveLocation(location);
			}
			if (started && option != null && option.getScanSpan() > 0) {
				handler.postDelayed(this, option.getScanSpan());
			}
		}
	};

	public void start() {
		started = true;
		handler.removeCallbacks(delivery);
		handler.post(delivery);
	}

	public boolean isStarted() {
		return started;
	}

	public void stop() {
		started = false;
	}
}

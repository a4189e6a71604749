/*
 * Thin wrapper over DialogUtil's shared progress bar. show passes straight through on the calling
 * thread, while dismiss moves its call to the main thread when needed.
 */
package cn.lorrelix.mama.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * 进度条对话框, 使用DialogUtil的进度条
 */
public class ProgressDialogUtils {

	public static void show(Context context, String msg) {
		DialogUtil.getInstance().showProgressBar(context, msg);
	}

	/**
	 * May be called from any thread, more than once, or when nothing shows; the dismissal runs on
	 * the UI thread.
	 */
	public static void dismiss() {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			DialogUtil.getInstance().dismissProgressBar();
		} else {
			// Posted, so the dismissal happens after this method has already returned.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					DialogUtil.getInstance().dismissProgressBar();
				}
			});
		}
	}
}

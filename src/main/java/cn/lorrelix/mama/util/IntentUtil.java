/*
 * Single entry point for moving between Activities. redirect builds an explicit Intent, adds
 * extras when given, starts it, and optionally finishes the caller, always doing this work on the
 * main thread.
 */
package cn.lorrelix.mama.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

/**
 * 页面跳转
 */
public class IntentUtil {

	/**
	 * Starts the target Activity with the extras (when not null) and, when finish is true,
	 * finishes the calling Activity. Called off the UI thread (FirstViewActivity's timer), the
	 * work is posted to the UI thread.
	 */
	public static void redirect(final Context context, final Class<?> target, final boolean finish, final Bundle extras) {
		if (Looper.myLooper() != Looper.getMainLooper()) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					redirect(context, target, finish, extras);
				}
			});
			return;
		}
		Intent intent = new Intent(context, target);
		if (extras != null) {
			intent.putExtras(extras);
		}
		context.startActivity(intent);
		// When finish is true the context must be an Activity, or the cast throws a
		// ClassCastException.
		if (finish) {
			((Activity) context).finish();
		}
	}
}

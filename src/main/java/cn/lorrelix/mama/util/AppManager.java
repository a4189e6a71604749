/*
 * Lazily created, process-wide singleton that keeps a stack of Activities. addActivity pushes one;
 * finishActivity removes it and finishes it only when it is not already finishing.
 */
package cn.lorrelix.mama.util;

import java.util.Stack;

import android.app.Activity;

/**
 * Activity栈管理
 */
public class AppManager {

	private static AppManager instance;
	private Stack<Activity> activityStack = new Stack<Activity>();

	/**
	 * synchronized so that two first calls cannot create two instances; the stack itself has no
	 * locking.
	 */
	public static synchronized AppManager getAppManager() {
		if (instance == null) {
			instance = new AppManager();
		}
		return instance;
	}

	public void addActivity(Activity activity) {
		activityStack.add(activity);
	}

	/**
	 * Removes the Activity from the stack; finishes it only if it is not already finishing
	 * (it is called from onDestroy).
	 */
	public void finishActivity(Activity activity) {
		activityStack.remove(activity);
		if (!activity.isFinishing()) {
			activity.finish();
		}
	}
}

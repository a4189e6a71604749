/*
 * Posts and cancels status-bar notifications by id. showNotification builds a notification with
 * lights, sound and vibration. Tapping it opens the caller's intent, and clearing it opens
 * ResetMsgCountActivity. clearNotification removes the notification that has the same id.
 */
package cn.lorrelix.mama.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;

import cn.lorrelix.mama.ui.R;
import cn.lorrelix.mama.ui.ResetMsgCountActivity;

/**
 * 通知
 */
public class NotificationUtil {
	
	private static Notification mNotification = null;
	
	
	@SuppressWarnings("deprecation")
	public static void showNotification (Context context, String rollTitle, String notiTitle, 
			String notiContent, Intent intent, int id) {
		
		NotificationManager notificationManager = (NotificationManager)context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		
		Notification notification = new Notification(R.drawable.ic_launcher, rollTitle, System.currentTimeMillis());

		notification.flags = Notification.FLAG_ONGOING_EVENT;//点击后不消失
		// This plain assignment replaces the flag set on the previous line, so the notification
		// ends up auto-cancelling rather than ongoing.
		notification.flags = Notification.FLAG_AUTO_CANCEL;//点击后自动消失
		notification.flags |= Notification.FLAG_SHOW_LIGHTS;//闪灯
		notification.defaults = Notification.DEFAULT_LIGHTS;//闪灯
		notification.defaults |= Notification.DEFAULT_SOUND;//声音
		notification.defaults |= Notification.DEFAULT_VIBRATE;//震动
		notification.ledARGB = Color.BLUE;
		// The LED glows blue and stays on for 5000 ms.
		notification.ledOnMS = 5000;
		
		Intent intentDeleteListener = new Intent(context, ResetMsgCountActivity.class);
		notification.deleteIntent = PendingIntent.getActivity(context, 0, intentDeleteListener, 0);
		
		// Request code 0: if an equal intent already has a PendingIntent, that one is reused with
		// this intent's extras.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		notification.setLatestEventInfo(context, notiTitle, notiContent, contentIntent);
		
		// Posting again with the same id replaces the earlier notification.
		notificationManager.notify(id, notification);
	}
	
	public static void clearNotification(Context context, int id) {
		NotificationManager notificationManager = (NotificationManager)context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(id);
	}
}

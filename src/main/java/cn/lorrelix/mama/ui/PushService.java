/*
 * When the service is started while a user is logged in, it fetches one global message on a
 * background thread. If that message has a non-empty title, it posts a notification whose intent
 * opens WebviewActivity at the message's link. Binding is not supported.
 */
package cn.lorrelix.mama.ui;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.text.TextUtils;

import cn.lorrelix.mama.config.MamaConfig;
import cn.lorrelix.mama.config.PfConfig;
import cn.lorrelix.mama.protocol.HttpUtils;
import cn.lorrelix.mama.util.NotificationUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class PushService extends Service {
	
	private String url_global_msg = MamaConfig.getGlobalMsgUrl();

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		// When no one is logged in, nothing is fetched and no notification is shown.
		if (PfConfig.getInstance(this).getIsLogin()) {
			new LoadGolbalSendData().execute(url_global_msg);
		}
		super.onStart(intent, startId);
	}

	/**
	 * doInBackground writes title, message and link, and onPostExecute reads them; AsyncTask runs
	 * the two in that order.
	 */
	private class LoadGolbalSendData extends AsyncTask<String, Void, String> {

		String title;
		String message;
		String link;
		@Override
		protected String doInBackground(String... params) {
	    	String result = HttpUtils.get(params[0]);
	    	if (!TextUtils.isEmpty(result)) {
	    		try {
			    	JSONObject json = new JSONObject(result);
			    	// id, authorid and dateline are read only so that a missing key throws.
			    	// Because keys are read in order, a missing link leaves title set while link
			    	// and message stay null.
			    	json.getString("id");
			    	json.getString("authorid");
			    	title = json.getString("title");
			    	link = json.getString("link");
			    	message = json.getString("message");
			    	json.getString("dateline");
	    		} catch (JSONException e) {
					e.printStackTrace();
				}
	    	}
			return "";
		}
		
		protected void onPostExecute(String result) {
			Intent intent = new Intent(PushService.this, WebviewActivity.class);
			intent.putExtra("url", link);
			intent.putExtra("title", "用户协议");
			// A failed or empty fetch leaves title null, so no notification appears; the returned
			// string is ignored.
			if (title != null && !"".equals(title)) {
				NotificationUtil.showNotification(PushService.this,
						"孕育问答提醒您:你有新的消息", "孕育问答", message, intent,
						0);
			}
		}
}
	
}

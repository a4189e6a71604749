/*
 * Clears the new-answer and ask-me counters for a logged-in user, both locally and on the server,
 * and closes at once without setting a layout. onCreate zeroes the counts in PfConfig and starts
 * LoadResetData with type "0". That task posts through getResetResult, and its onPostExecute
 * retries on failure.
 */
package cn.lorrelix.mama.ui;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import cn.lorrelix.mama.config.MamaConfig;
import cn.lorrelix.mama.config.PfConfig;
import cn.lorrelix.mama.protocol.HttpUtils;
import cn.lorrelix.mama.util.TokenUtil;

import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ResetMsgCountActivity extends Activity{
	String uid="";
	String hash="";
	private int timeNew = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if(PfConfig.getInstance(this).getIsLogin()){
			uid=PfConfig.getInstance(this).getLoginUid();
			hash=PfConfig.getInstance(this).getLoginToken();
			
			PfConfig.getInstance(this).setNewAnswersCount(0);
			PfConfig.getInstance(this).setNewAskmeCount(0);
			// The parameters are passed in the order hash, uid, type. The activity finishes right
			// away, but the task keeps running, because onPostExecute touches no views.
			new LoadResetData().execute(hash,uid,0+"");
			finish();
		}else{
			finish();
		}
		
	}
	
	private class LoadResetData extends AsyncTask<String, Void,String>{
		@Override
		protected String doInBackground(String... params) {
			String mResult = getResetResult(params[0], params[1], params[2]);
			String status = "0";
			String type = params[2];
			if (!TextUtils.isEmpty(mResult)) {
				try {
					JSONObject json = new JSONObject(mResult);
					status = json.getString("status");
					if (!"1".equals(status)) {
						JSONObject errmsg = json.getJSONObject("errmsg");
						errmsg.getString("msg");
					} 
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// Returns the type on success and "-" plus the type on failure, for example "-0". An
			// empty reply also counts as a failure, because status stays "0".
			return (!"1".equals(status) ? "-" :"") + type;
		}
		
		@Override
		protected void onPostExecute(String result) {
			// 失败时重试，最多3次
			if (result.startsWith("-")) {
				timeNew ++;
				// timeNew counts failures: the first three failures each start a retry and the
				// fourth stops, so at most four requests are sent.
				if (timeNew < 4) {
					new LoadResetData().execute(hash, uid, result.replace("-", ""));
				}
			}
		}
	}
	
	
	public String getResetResult(String hash, String uid, String type) {
		TreeMap<String, String> map = new TreeMap<String, String>();
		// Timestamp in seconds.
		Long t = System.currentTimeMillis()/1000;
		map.put("t", t+"");
		map.put("flat", "1");
		map.put("hash", hash);
		map.put("uid", uid);
		map.put("type", type);
		String token = TokenUtil.getToken(map);
		map.put("token", token);
		String mResult = HttpUtils.post(MamaConfig.getCountResetUrl(), map);
		return mResult;
	}
	
}

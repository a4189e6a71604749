/*
 * Background polling for new-message counts, started repeatedly by an alarm. When the user is
 * logged in, onStart launches LoadSendData, which posts a signed request, stores the answer and
 * asked counts in PfConfig, broadcasts "action.send.data" and shows a notification leading to
 * HomeActivity. If the server reports errno -2, the service logs in again, either with the saved
 * third-party login data or with the stored username and password, and stores the returned hash as
 * the login token. Every request map is a TreeMap with a seconds timestamp; the token is computed
 * over the other parameters and then added last. The errno, hash and retry-counter fields are
 * shared between these tasks on one service instance.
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
import cn.lorrelix.mama.util.TokenUtil;

import java.util.Date;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class GetUserInfoService extends Service {

	private String url_new_msg = MamaConfig.getNewMsgUrl();
	int questions = 0;
	int toquestions = 0;
	int answers = 0;
	int favorites = 0;
	String uid = "";
	String hash = "";
	/**
	 * Reset at the start of every fetch and set only from an error response. onPostExecute reads
	 * it to decide whether to log in again.
	 */
	private int errno=0;
	/**
	 * time1 counts retries of CommitLoginAsyncTask and time2 counts retries of
	 * CommitLastLoginAsyncTask. They are only ever incremented, so once one reaches 2 that path
	 * stops retrying for the rest of this instance's life.
	 */
	private int time1=0;
	private int time2=0;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		// Does nothing for a logged-out user. uid and hash are reread on every start, which picks
		// up a token refreshed by an earlier re-login.
		if(PfConfig.getInstance(GetUserInfoService.this).getIsLogin()){
			uid = PfConfig.getInstance(GetUserInfoService.this).getLoginUid();
			hash = PfConfig.getInstance(GetUserInfoService.this).getLoginToken();
			// The argument order url, hash, uid matches getNewMessageCounts, which doInBackground
			// calls.
			new LoadSendData().execute(url_new_msg,hash,uid);
		}
		super.onStart(intent, startId);
	}
	
	public String getNewMessageCounts(String url, String hash,
			String uid){
		TreeMap<String, String> params = new TreeMap<String, String>();
		// Unix time in seconds, for example 1,000,000,000,000 ms becomes 1000000000.
		Long t = (System.currentTimeMillis() / 1000);
		params.put("t", "" + t);
		params.put("flat", "1");
		params.put("hash", hash);
		params.put("uid", uid);
		// The token covers t, flat, hash and uid before the token itself is inserted.
		String token = TokenUtil.getToken(params);
		params.put("token", token);
		// Posts to the url_new_msg field; onStart passes this same value as url.
		return HttpUtils.post(url_new_msg, params);
	}
	
	/**
	 * Credentials map used by CommitLoginAsyncTask.
	 */
	private TreeMap<String, String> getMap(){
		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put("flat", "1");
		params.put("username", PfConfig.getInstance(this).getLoginUserName());
		params.put("password", PfConfig.getInstance(this).getLoginPassword());
	    params.put("t", String.valueOf(new Date().getTime() / 1000));
		String token = TokenUtil.getToken(params);
		params.put("token", token);
		return params;
	}
	
	private class LoadSendData extends AsyncTask<String, Void, String> {

		protected String doInBackground(String... params) {
			String result = getNewMessageCounts(params[0], params[1], params[2]);
			String status = "0";
			errno = 0;
			// A null or empty response leaves status "0" and errno 0, so onPostExecute does
			// nothing.
			if (!TextUtils.isEmpty(result)) {
				JSONObject jsonObject = null;
				try {
					jsonObject = new JSONObject(result);
					status = jsonObject.getInt("status")+"";
					if ("1".equals(status)) {
						// Expected success shape:
						// {"status":1,"errmsg":{"data":{"answer":n,"asked":n,"total":n}}}. Any
						// missing key throws and is caught. In that case status keeps whatever was
						// already assigned.
						jsonObject=jsonObject.getJSONObject("errmsg").getJSONObject("data");
						int answer = jsonObject.getInt("answer");
						int asked = jsonObject.getInt("asked");
						@SuppressWarnings("unused")
						int total = jsonObject.getInt("total");
						PfConfig.getInstance(GetUserInfoService.this).setNewAnswersCount(answer);
						PfConfig.getInstance(GetUserInfoService.this).setNewAskmeCount(asked);
					}else{
						JSONObject errObject=jsonObject.getJSONObject("errmsg");
						errno=errObject.getInt("errno");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			return status;
		}

		protected void onPostExecute(String status) {
			if ("1".equals(status)) {
				Intent intent = new Intent();
				boolean flag = false;
				// The counts are read back from PfConfig, where doInBackground just wrote them.
				int numsOfNewAnswers = PfConfig.getInstance(GetUserInfoService.this).getNewAnswersCount();
				int numsOfNewAskmes = PfConfig.getInstance(GetUserInfoService.this).getNewAskmeCount();
				// Example: answer 2 and asked 0 give isNewAnswer true and isNewAskMe false. flag
				// becomes true, so the broadcast is sent and the reply-only notification is shown.
				if(numsOfNewAnswers>0){
					flag = true;
					intent.putExtra("isNewAnswer", true);
					
				}else {
					intent.putExtra("isNewAnswer", false);
				}
				if(numsOfNewAskmes>0){
					flag = true;
					intent.putExtra("isNewAskMe", true);
				}else {
					intent.putExtra("isNewAskMe", false);
				}
				intent.setAction("action.send.data");
				// The broadcast is sent only when at least one count is positive, and it always
				// carries both flags.
				if(flag) sendBroadcast(intent);
		    	
				Intent intent2My = new Intent(GetUserInfoService.this, HomeActivity.class);
				if(numsOfNewAnswers>0){
					if(numsOfNewAskmes>0){
						NotificationUtil.showNotification(GetUserInfoService.this, "孕育问答提醒您:你有新的消息", "孕育问答", "您的问题有新回复了，并且有人提问您，点击查看", intent2My, 0);
					}else{
						NotificationUtil.showNotification(GetUserInfoService.this, "孕育问答提醒您:你有新的消息", "孕育问答", "您的问题有新回复了，点击查看", intent2My, 0);
					}
				}else if(numsOfNewAskmes>0){
					NotificationUtil.showNotification(GetUserInfoService.this, "孕育问答提醒您:你有新的消息", "孕育问答", "有人提问您了，点击查看", intent2My, 0);
				}
			} else {
				//对密码进程判断,如果-2说明用户信息过期重新登录
				if(errno==-2){
					// A saved last uid means the earlier login went through the third-party path,
					// so that data is replayed. Otherwise username and password are used.
					if(!TextUtils.isEmpty(PfConfig.getInstance(GetUserInfoService.this).getLastUid())){
						new CommitLastLoginAsyncTask().execute(0);
					}else{
						new CommitLoginAsyncTask().execute(0);
					}
				}
			}
		}
	}

	/**
	 * Third-party login map built from the Last* values saved in PfConfig. email is always sent as
	 * an empty string.
	 */
	private TreeMap<String, String> getFinallyLoginMap(){
		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put("flat", "1");
		params.put("avatar", PfConfig.getInstance(this).getLastAvatar());
		params.put("bb_birthday", PfConfig.getInstance(this).getLastBBBirthday());
		params.put("bb_type", PfConfig.getInstance(this).getLastBBType());
		params.put("connect_token", PfConfig.getInstance(this).getLastConnectToken());
	    params.put("email", "");
	    params.put("time", PfConfig.getInstance(this).getLastTime());
	    params.put("uid", PfConfig.getInstance(this).getLastUid());
	    params.put("username", PfConfig.getInstance(this).getLastUsername());
	    params.put("t", String.valueOf(new Date().getTime() / 1000));
		String token = TokenUtil.getToken(params);
		params.put("token", token);
		return params;
	}
	
	/**
	 * 用上次的登录信息重新登陆
	 *
	 */
	private class CommitLastLoginAsyncTask extends AsyncTask<Integer, Void, Boolean> {
		protected Boolean doInBackground(Integer... params) {
			TreeMap<String, String> datas = getFinallyLoginMap();
			boolean isSuccess = false;
			String content = HttpUtils.post(MamaConfig.getFinalLoginUrl(), datas);
			
			if (null != content) {
				// "connecting failed" is a failure response from HttpUtils and counts as a failed
				// login, as does a null response.
				if (content.equals("connecting failed")) {
					isSuccess = false;
				} else {
					try {
						JSONObject jsonObject = new JSONObject(content);
						String status = jsonObject.getString("status");
						JSONObject error = jsonObject.getJSONObject("errmsg");
						// The errno value is discarded, but the call throws if errmsg is missing.
						// That exception is caught before isSuccess is set.
						error.getInt("errno");
						if ("1".equals(status)) {
							isSuccess = true;
							JSONObject mJsonObject = jsonObject.getJSONObject("data");
							if (mJsonObject != null) {
								// The new hash becomes the stored login token for the next poll.
								// The message fetch itself is not repeated here.
								PfConfig.getInstance(GetUserInfoService.this).setLoginToken(mJsonObject.getString("hash"));
								hash = mJsonObject.getString("hash");
							}
						} else {
							isSuccess = false;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}

			return isSuccess;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if(!result){
				// With the check made before the increment, the first attempt plus two retries
				// gives at most three tries per service instance.
				if(time2<2){
					new CommitLastLoginAsyncTask().execute(0);
					time2++;
				}
			}
		}
	}
	
	/**
	 * 登陆普通用户
	 *
	 */
	private class CommitLoginAsyncTask extends AsyncTask<Integer, Void, Boolean> {
		protected Boolean doInBackground(Integer... params) {
			TreeMap<String, String> datas = getMap();
			boolean isSuccess = false;
			// A null response or "connecting failed" leaves isSuccess false.
			String content = HttpUtils.post(MamaConfig.getLoginUrl(), datas);
			
			if (null != content) {
				if (content.equals("connecting failed")) {
					isSuccess = false;
				} else {
					try {
						JSONObject jsonObject = new JSONObject(content);
						String status = jsonObject.getString("status");
						jsonObject.getJSONObject("errmsg");
						if ("1".equals(status)) {
							isSuccess = true;
							JSONObject mJsonObject1 = jsonObject.getJSONObject("data");
							if (mJsonObject1 != null) {
								PfConfig.getInstance(GetUserInfoService.this).setLoginToken(mJsonObject1.getString("hash"));
								hash = mJsonObject1.getString("hash");
							} else isSuccess = false;
						}else isSuccess = false;
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}

			return isSuccess;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if(!result){
				// Same limit as CommitLastLoginAsyncTask: one attempt plus at most two retries,
				// counted by time1.
				if(time1<2){
					new CommitLoginAsyncTask().execute(0);
					time1++;
				}
			}
		}
		
	}
}

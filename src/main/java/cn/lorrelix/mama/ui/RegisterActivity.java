/*
 * Registers a new account. isCompleted validates the form locally and copies the inputs into
 * fields, and then CommitRegisterAsyncTask posts a token-signed form on a background thread. On
 * success it stores the returned hash, username and uid, along with the locally typed password, in
 * PfConfig, marks the user as logged in, and redirects to SettingStage with hash and uid.
 * isCompleted must run before the task starts, because getMap reads the fields it fills.
 */
package cn.lorrelix.mama.ui;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import cn.lorrelix.mama.config.MamaConfig;
import cn.lorrelix.mama.config.PfConfig;
import cn.lorrelix.mama.protocol.HttpUtils;
import cn.lorrelix.mama.util.DialogUtil;
import cn.lorrelix.mama.util.IntentUtil;
import cn.lorrelix.mama.util.NetCheckUtil;
import cn.lorrelix.mama.util.TimeUtil;
import cn.lorrelix.mama.util.ToastUtil;
import cn.lorrelix.mama.util.TokenUtil;

import com.umeng.analytics.MobclickAgent;

import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends Activity implements View.OnClickListener {
	public static final String TAG = RegisterActivity.class.getSimpleName();
	String url = MamaConfig.getRegisterUrl();
	
    private EditText userNameEt;
    private EditText email;
    private EditText pwd;
    private EditText confirmPwd;
    private CheckBox checkBox;
    private String userName_str;
    private String email_str;
    private String pwd_str;
    private String con_pwd;
    boolean agreed;
    private Button btn_register;
    private Button btn_back;
    private TextView mTitle;
    /**
     * Written by doInBackground and read in onPostExecute; msg is shown whether registration
     * succeeded or not.
     */
    private String  hash,userName,uid,msg;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_layout);
        init();
	}
	 @Override
	public void onResume(){
	    	super.onResume();
	    	MobclickAgent.onResume(this);
	    }
	    @Override
	    public void onPause(){
	    	super.onPause();
	    	MobclickAgent.onPause(this);
	    }
	private void init(){
		userNameEt=(EditText) findViewById(R.id.username_et);
		email=(EditText) findViewById(R.id.useremail_et);
		pwd=(EditText) findViewById(R.id.password_et);
		confirmPwd=(EditText) findViewById(R.id.confirm_password_et);
		checkBox=(CheckBox) findViewById(R.id.check_box);
		// Agreement to the terms is pre-checked.
		checkBox.setChecked(true);
		btn_register=(Button) findViewById(R.id.register_btn);
		btn_register.setOnClickListener(this);
		btn_back=(Button) findViewById(R.id.left_button);
		btn_back.setOnClickListener(this);
		mTitle=(TextView) findViewById(R.id.title);
		mTitle.setText(R.string.user_register_label);
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.register_btn:
			MobclickAgent.onEvent(RegisterActivity.this, "first_signin");
			// Because && short-circuits, the network check runs only after local validation
			// passes.
			if(isCompleted()&&NetCheckUtil.checkNet(this)) {
				new CommitRegisterAsyncTask().execute(1);
			}
			
			break;
		case R.id.left_button:
			finish();
			break;
		default:break;
		}
		
	}
	/**
	 * Checks run in a fixed order: all fields non-empty, then agreement, then matching passwords.
	 * A mismatch clears both password fields. The username is taken without trimming, while the
	 * other three inputs are trimmed.
	 */
	public boolean isCompleted(){
		boolean isSucceed=false;
		userName_str=userNameEt.getText().toString();
		email_str=email.getText().toString().trim();
		pwd_str=pwd.getText().toString().trim();
		con_pwd=confirmPwd.getText().toString().trim();
		agreed=checkBox.isChecked();

		if(!"".equals(userName_str)&&!"".equals(email_str)&&!"".equals(pwd_str)&&!"".equals(con_pwd)
				){
			if(!agreed){
				ToastUtil.show(RegisterActivity.this, "注册用户必须勾选同意服务条框");
			}else if(!pwd_str.equals(con_pwd)){
				ToastUtil.show(RegisterActivity.this, "密码输入不一致，请重新输入密码");
				pwd.setText("");
				confirmPwd.setText("");
			}else{
				isSucceed=true;
			}
		
		}else{
			ToastUtil.show(RegisterActivity.this, "请填写完整，再提交");
		}
		return isSucceed;
	}
	/**
	 * 初始化需要提交到 服务器的数据
	 */
	private TreeMap<String,String> getMap() {
		// TreeMap iterates keys in sorted order: confirm_password, email, flat, password, t,
		// username. The token is computed before "token" is added, so it covers only those six
		// entries.
		TreeMap<String,String> map=new TreeMap<String, String>();
		// Seconds, not milliseconds; 1234567890123 ms gives "1234567890".
		long time=System.currentTimeMillis() / 1000;
		map.put("username", userName_str);
		map.put("email", email_str);
		map.put("password", pwd_str);
		map.put("confirm_password", con_pwd);
		map.put("t",""+time);
		map.put("flat", "1");
		String token=TokenUtil.getToken(map);
		map.put("token", token);
		
		return map;
	} 
	private class CommitRegisterAsyncTask extends AsyncTask<Integer, Void, Boolean> {
		protected void onPreExecute() {
			super.onPreExecute();
			DialogUtil.getInstance().showProgressBar(RegisterActivity.this, "注册中，请等待...");
		}
		
		protected Boolean doInBackground(Integer... params) {
			String result = "";
			boolean isSucceed = false;
			
			TreeMap<String, String> map = getMap();
			String url = MamaConfig.getRegisterUrl();
			result = HttpUtils.post(url, map);
			
			if (result != null) {
				// This exact string from HttpUtils.post is treated as a network failure. A null
				// result leaves msg unchanged and returns false.
				if (result.equals("connecting failed")) {
					msg = "网络错误，请重试";
					isSucceed = false;
				} else {
					try {
						JSONObject jo = new JSONObject(result);
						String status = jo.getString("status");
						// errmsg.msg is read before status is checked, so the server's message is
						// shown on both success and failure; errno is read only to require that it
						// is present.
						JSONObject errorObject = jo.getJSONObject("errmsg");
						errorObject.getInt("errno");
						msg = errorObject.getString("msg");
						
						// Status is compared as the string "1".
						if (("1").equals(status)) {
							isSucceed = true;
							JSONObject userJO = jo.getJSONObject("data");
							if (userJO != null) {
								hash = userJO.getString("hash");
								userName =userJO.getString("username");
								uid = userJO.getString("uid");
							}
							MobclickAgent.onEvent(RegisterActivity.this, "first_signinok");
						} else {
							isSucceed = false;
						}
					} catch (JSONException e) {
						// Any missing or malformed key replaces the message with a parse-error
						// notice.
						msg = "解析错误，请重试";
						e.printStackTrace();
					}
				}
			}
			return isSucceed;
		}
		
		/**
		 * The dialog opened in onPreExecute is always dismissed here before the result is handled.
		 */
		protected void onPostExecute(Boolean isSucceed) {
			DialogUtil.getInstance().dismissProgressBar();
			ToastUtil.show(RegisterActivity.this, msg);
			if (isSucceed) {
				PfConfig.getInstance(RegisterActivity.this).setLoginUserName(userName);
				PfConfig.getInstance(RegisterActivity.this).setLoginPassword(pwd_str);
				PfConfig.getInstance(RegisterActivity.this).setLoginToken(hash);
				PfConfig.getInstance(RegisterActivity.this).setLoginUid(uid);
				PfConfig.getInstance(RegisterActivity.this).setIsLogin(true);
				// The expected date is set to the current date and can be changed on SettingStage.
				PfConfig.getInstance(RegisterActivity.this).setExpectedDate(TimeUtil.getCurrentDate());
				Bundle bundle = new Bundle();
				bundle.putString("hash", hash);
				bundle.putString("uid", uid);
				IntentUtil.redirect(RegisterActivity.this, SettingStage.class, true, bundle);
			}
		}
	}
	       
}

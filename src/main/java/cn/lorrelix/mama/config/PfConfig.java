/*
 * Keeps user settings, login data, counters and flags in one private SharedPreferences file
 * through a single shared instance. Every getter reads its key with a fixed default, and every
 * setter writes one key through a helper that commits immediately. Nothing is batched, so setting
 * several values means several separate writes. Each key string is repeated in its getter and
 * setter, so renaming only one of them loses the stored value.
 */
package cn.lorrelix.mama.config;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 保存用户设置和登录信息
 */
public class PfConfig {
	/**
	 * The same file PfUtil is opened with, so "location" and "expected_date" written through
	 * PfUtil are read here.
	 */
	private static final String PREFS_NAME = "MamaPrefsFile";

	/**
	 * Held in a static field and replaced by getInstance when a different application context
	 * arrives.
	 */
	private static PfConfig pfConfig;
	private Context mContext;
	private SharedPreferences mSharedPreference;

	/**
	 * Private, so instances come only from getInstance, which always passes an application
	 * context.
	 */
	private PfConfig(Context context) {
		mContext = context;
		mSharedPreference = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * One instance per application context (a new application gets a new instance). Safe on any
	 * thread; every write is committed before it returns, so a read right after a write sees it.
	 */
	public static synchronized PfConfig getInstance(Context context) {
		// Converting to the application context first means the static field never holds an
		// Activity that was passed in.
		Context app = context.getApplicationContext();
		if (pfConfig == null || pfConfig.mContext != app) {
			pfConfig = new PfConfig(app);
		}
		return pfConfig;
	}

	private void putString(String key, String value) {
		// commit() writes on the calling thread and returns a success flag, which these helpers do
		// not read. Called from the UI thread, each set waits for its disk write.
		mSharedPreference.edit().putString(key, value).commit();
	}

	private void putBoolean(String key, boolean value) {
		mSharedPreference.edit().putBoolean(key, value).commit();
	}

	private void putInt(String key, int value) {
		mSharedPreference.edit().putInt(key, value).commit();
	}

	private void putLong(String key, long value) {
		mSharedPreference.edit().putLong(key, value).commit();
	}

	//登录状态
	public boolean getIsLogin() {
		// Defaults to false, so a fresh install counts as logged out.
		return mSharedPreference.getBoolean("is_login", false);
	}

	public void setIsLogin(boolean isLogin) {
		putBoolean("is_login", isLogin);
	}

	public String getLoginToken() {
		// The string getters in this section default to "", so an unset value and a stored "" read
		// the same.
		return mSharedPreference.getString("login_token", "");
	}

	public void setLoginToken(String token) {
		putString("login_token", token);
	}

	public String getLoginUid() {
		return mSharedPreference.getString("login_uid", "");
	}

	public void setLoginUid(String uid) {
		putString("login_uid", uid);
	}

	public String getLoginUserName() {
		return mSharedPreference.getString("login_username", "");
	}

	public void setLoginUserName(String userName) {
		putString("login_username", userName);
	}

	public String getLoginPassword() {
		return mSharedPreference.getString("login_password", "");
	}

	public void setLoginPassword(String password) {
		putString("login_password", password);
	}

	/**
	 * Defaults to the null date "0000-00-00" (TimeUtil.getNullDate()).
	 */
	public String getLoginBabyAge() {
		return mSharedPreference.getString("login_baby_age", "0000-00-00");
	}

	public void setLoginBabyAge(String babyAge) {
		putString("login_baby_age", babyAge);
	}

	public long getLastLoginTime() {
		return mSharedPreference.getLong("last_login_time", 0);
	}

	/**
	 * The value is stored as given, and 0 is what getLastLoginTime returns before any login is
	 * recorded.
	 */
	public void setLastLoginTime(long seconds) {
		putLong("last_login_time", seconds);
	}

	//预产期或宝宝生日, 和PfUtil共用"expected_date"
	public String getExpectedDate() {
		// Uses the same default date as getLoginBabyAge, so callers can test both against one
		// value.
		return mSharedPreference.getString("expected_date", "0000-00-00");
	}

	public void setExpectedDate(String date) {
		putString("expected_date", date);
	}

	//城市, 和PfUtil共用"location"
	public String getLocation() {
		// Empty when no city has been stored.
		return mSharedPreference.getString("location", "");
	}

	public void setLocation(String location) {
		putString("location", location);
	}

	/**
	 * 0 reset at start, 1 locating, 2 located, 3 failed.
	 */
	public int getLocationStatus() {
		return mSharedPreference.getInt("location_status", 0);
	}

	public void setLocationStatus(int status) {
		putInt("location_status", status);
	}

	public void setPregnantState(String state) {
		putString("pregnant_state", state);
	}

	public void setDirPath(String path) {
		putString("dir_path", path);
	}

	//新消息
	public int getNewAnswersCount() {
		// The counters default to 0, so an absent count reads as no new items.
		return mSharedPreference.getInt("new_answers_count", 0);
	}

	public void setNewAnswersCount(int count) {
		putInt("new_answers_count", count);
	}

	public int getNewAskmeCount() {
		return mSharedPreference.getInt("new_askme_count", 0);
	}

	public void setNewAskmeCount(int count) {
		putInt("new_askme_count", count);
	}

	public void setMyAnswersCount(int count) {
		putInt("my_answers_count", count);
	}

	public void setMyQuestionCount(int count) {
		putInt("my_question_count", count);
	}

	public void setMyToMeQuestionsCount(int count) {
		putInt("my_to_me_questions_count", count);
	}

	public void setMyCollectionCount(int count) {
		putInt("my_collection_count", count);
	}

	//本地数据库缓存
	public boolean getCitySaved() {
		// These cache flags default to false, so on first run each cache counts as not yet filled.
		return mSharedPreference.getBoolean("city_saved", false);
	}

	public void setCitySaved(boolean saved) {
		putBoolean("city_saved", saved);
	}

	public boolean getStageSaved() {
		return mSharedPreference.getBoolean("stage_saved", false);
	}

	public void setStageSaved(boolean saved) {
		putBoolean("stage_saved", saved);
	}

	public boolean getLibrarySaved() {
		return mSharedPreference.getBoolean("library_saved", false);
	}

	public void setLibrarySaved(boolean saved) {
		putBoolean("library_saved", saved);
	}

	public boolean getScreenNumSet() {
		return mSharedPreference.getBoolean("screen_num_set", false);
	}

	public void setScreenNumSet(boolean set) {
		putBoolean("screen_num_set", set);
	}

	//首次进入
	public boolean getFirstStartApp() {
		// The first-* flags default to true, so each screen reports a first visit until its setter
		// stores false.
		return mSharedPreference.getBoolean("first_start_app", true);
	}

	public void setFirstStartApp(boolean first) {
		putBoolean("first_start_app", first);
	}

	public boolean getFirstInIndex() {
		return mSharedPreference.getBoolean("first_in_index", true);
	}

	public void setFirstInIndex(boolean first) {
		putBoolean("first_in_index", first);
	}

	public boolean getFirstInDetail() {
		return mSharedPreference.getBoolean("first_in_detail", true);
	}

	public void setFirstInDetail(boolean first) {
		putBoolean("first_in_detail", first);
	}

	public boolean getFirstInAsk() {
		return mSharedPreference.getBoolean("first_in_ask", true);
	}

	public void setFirstInAsk(boolean first) {
		putBoolean("first_in_ask", first);
	}

	//版本更新
	public boolean getIsPopupUpdate() {
		// Defaults to true, so update prompts are on until turned off.
		return mSharedPreference.getBoolean("is_popup_update", true);
	}

	public void setIsPopupUpdate(boolean popup) {
		putBoolean("is_popup_update", popup);
	}

	/**
	 * Epoch milliseconds of the last "don't remind within a week" choice; 0 means never.
	 */
	public long getAlertUpgradeTime() {
		return mSharedPreference.getLong("alert_upgrade_time", 0);
	}

	/**
	 * UpdateManager writes this when its notice dialog closes with the one-week box checked.
	 */
	public void setAlertUpgradeTime(long time) {
		putLong("alert_upgrade_time", time);
	}

	//第三方绑定
	public boolean getBindWeiboStatus() {
		// The binding flags default to false, so no platform counts as bound until a setter stores
		// true.
		return mSharedPreference.getBoolean("bind_weibo_status", false);
	}

	public void setBindWeiboStatus(boolean bind) {
		putBoolean("bind_weibo_status", bind);
	}

	public boolean getBindQqStatus() {
		return mSharedPreference.getBoolean("bind_qq_status", false);
	}

	public void setBindQqStatus(boolean bind) {
		putBoolean("bind_qq_status", bind);
	}

	public boolean getBindWXStatus() {
		return mSharedPreference.getBoolean("bind_wx_status", false);
	}

	public void setBindWXStatus(boolean bind) {
		putBoolean("bind_wx_status", bind);
	}

	//QQ
	public String getQQOpenId() {
		// Unlike the other string getters, this one defaults to null, as does getQqAccessToken, so
		// callers must test for null rather than for an empty string.
		return mSharedPreference.getString("qq_openid", null);
	}

	public void setQQOpenId(String openId) {
		putString("qq_openid", openId);
	}

	public String getQqAccessToken() {
		return mSharedPreference.getString("qq_access_token", null);
	}

	/**
	 * The setter is spelled setQQAccessToken and the getter getQqAccessToken, and both use the key
	 * qq_access_token.
	 */
	public void setQQAccessToken(String token) {
		putString("qq_access_token", token);
	}

	/**
	 * Absolute expiry time in epoch milliseconds.
	 */
	public long getQQExpires_in() {
		return mSharedPreference.getLong("qq_expires_in", 0);
	}

	public void setQQExpires_in(long expires) {
		// Stored as a long, whereas the WeChat expiry below is kept as a string.
		putLong("qq_expires_in", expires);
	}

	//微信
	public void setWXOpenId(String openId) {
		putString("wx_openid", openId);
	}

	public void setWXAccessToken(String token) {
		putString("wx_access_token", token);
	}

	public void setWXRefresh_token(String token) {
		putString("wx_refresh_token", token);
	}

	/**
	 * The WeChat expiry is stored exactly as the string passed in, with no parsing.
	 */
	public void setWXExpires_in(String expires) {
		putString("wx_expires_in", expires);
	}

	public void setWXUnionid(String unionid) {
		putString("wx_unionid", unionid);
	}

	/**
	 * Epoch seconds as a String; nothing writes it, so it stays "".
	 */
	public String getWXOauth_time() {
		return mSharedPreference.getString("wx_oauth_time", "");
	}

	//上次第三方登录的信息
	public String getLastUid() {
		// The last_* values default to "", so a missing earlier third-party login reads as empty.
		return mSharedPreference.getString("last_uid", "");
	}

	public void setLastUid(String uid) {
		putString("last_uid", uid);
	}

	public String getLastAvatar() {
		return mSharedPreference.getString("last_avatar", "");
	}

	public void setLastAvatar(String avatar) {
		putString("last_avatar", avatar);
	}

	public String getLastBBBirthday() {
		return mSharedPreference.getString("last_bb_birthday", "");
	}

	public void setLastBBBirthday(String birthday) {
		putString("last_bb_birthday", birthday);
	}

	public String getLastBBType() {
		return mSharedPreference.getString("last_bb_type", "");
	}

	public void setLastBBType(String type) {
		putString("last_bb_type", type);
	}

	public String getLastConnectToken() {
		return mSharedPreference.getString("last_connect_token", "");
	}

	public void setLastConnectToken(String token) {
		putString("last_connect_token", token);
	}

	/**
	 * last_time is kept as a string, unlike the numeric last_login_time.
	 */
	public String getLastTime() {
		return mSharedPreference.getString("last_time", "");
	}

	public void setLastTime(String time) {
		putString("last_time", time);
	}

	public String getLastUsername() {
		return mSharedPreference.getString("last_username", "");
	}

	public void setLastUsername(String username) {
		putString("last_username", username);
	}
}

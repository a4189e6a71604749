/*
 * Robolectric tests that drive the register, login and settings screens against the server from
 * AppTestBase, then check the saved PfConfig values, toasts, next started screens and what the
 * server itself recorded. Third-party sign-ins are prepared through the static setters on Tencent,
 * UMServiceFactory and WXAPIFactory before the button is clicked. The click helper idles the main
 * looper so posted UI work has run, while answers arriving from the network are awaited by polling
 * with waitFor, usually on a toast or a server-side lookup. Some tests replace the server with
 * bareServer to script raw answers and read back the request paths.
 */
package cn.lorrelix.mama.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.TextView;

import cn.lorrelix.mama.AppTestBase;
import cn.lorrelix.mama.config.MamaConfig;
import cn.lorrelix.mama.config.PfConfig;
import cn.lorrelix.mama.server.ServerState;
import cn.lorrelix.mama.sharedata.SharedData;
import cn.lorrelix.mama.ui.wxapi.WXEntryActivity;
import cn.lorrelix.mama.util.PhoneInfoUtil;
import cn.lorrelix.mama.util.WeChatLoginUtil;

import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;
import com.umeng.socialize.controller.UMServiceFactory;

import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class AccountTest extends AppTestBase {
	/**
	 * The app's preference store, fetched again before every test; tests both seed it, as loggedIn
	 * does, and assert on what the screens wrote into it.
	 */
	private PfConfig pf;

	@Before
	public void preferences() {
		pf = PfConfig.getInstance(RuntimeEnvironment.getApplication());
	}

	@Test
	public void registerFromTheLoginScreenLeadsToTheStageScreen() throws Exception {
		LoginActivity login = login();
		click(login, R.id.register_btn);
		// Only the intent is checked here; the register screen is then built fresh with start, not
		// from this intent.
		assertEquals(RegisterActivity.class.getName(), nextStarted(login).getComponent().getClassName());

		RegisterActivity register = start(RegisterActivity.class);
		// The suffix changes between runs so the name is not already taken, e.g. nanoTime
		// 123456789012 gives "new789012".
		String name = "new" + System.nanoTime() % 1000000;
		fillRegister(register, name, "secret", "secret");
		click(register, R.id.register_btn);
		Intent next = nextStarted(register);
		assertEquals(SettingStage.class.getName(), next.getComponent().getClassName());
		assertEquals("注册成功", ShadowToast.getTextOfLatestToast());
		assertTrue(pf.getIsLogin());
		// The hash extra handed to the stage screen must be the same token the screen saved.
		assertEquals(pf.getLoginToken(), next.getStringExtra("hash"));
		// A direct login with the chosen password both proves the account exists and returns its
		// uid to compare with the extra.
		JSONObject user = call(MamaConfig.getLoginUrl(), "username", name, "password", "secret");
		assertEquals(user.getString("uid"), next.getStringExtra("uid"));
	}

	@Test
	public void registerChecksItsFieldsAndTheServerRefusesATakenName() throws Exception {
		RegisterActivity register = start(RegisterActivity.class);
		fillRegister(register, "someone", "secret", "secret");
		// Only the email is cleared, so the empty-field check is the one that fires.
		fill(register, R.id.useremail_et, "");
		click(register, R.id.register_btn);
		assertEquals("请填写完整，再提交", ShadowToast.getTextOfLatestToast());

		// Every case refills all fields, because an earlier case can leave them changed; the
		// mismatch case below empties both password boxes.
		fillRegister(register, "someone", "secret", "secret");
		((CheckBox) register.findViewById(R.id.check_box)).setChecked(false);
		click(register, R.id.register_btn);
		assertEquals("注册用户必须勾选同意服务条框", ShadowToast.getTextOfLatestToast());

		fillRegister(register, "someone", "secret", "other");
		click(register, R.id.register_btn);
		assertEquals("密码输入不一致，请重新输入密码", ShadowToast.getTextOfLatestToast());
		// The concatenation is empty only when both password boxes were cleared.
		assertEquals("", text(register, R.id.password_et) + text(register, R.id.confirm_password_et));

		// newUser creates this account on the server, so its name is already taken when the form
		// is sent.
		fillRegister(register, newUser(firstMonthDueDate()).getString("username"), "secret", "secret");
		click(register, R.id.register_btn);
		// The refusal comes back from the network, so the toast is polled for instead of read at
		// once.
		waitForToast("用户名已存在");
		assertNull(shadowOf(register).getNextStartedActivity());
		assertFalse(pf.getIsLogin());
	}

	@Test
	public void accountLoginRegistersTheDeviceAndOpensTheHomePage() throws Exception {
		JSONObject user = newUser(firstMonthDueDate());
		// Saved credentials are set before the screen opens; the two asserts below show the form
		// is prefilled from them.
		pf.setLoginUserName(user.getString("username"));
		pf.setLoginPassword("secret");
		LoginActivity login = login();
		assertEquals(user.getString("username"), text(login, R.id.username_et));
		assertEquals("secret", text(login, R.id.password_et));
		click(login, R.id.login_btn);
		assertEquals(FirstPageActivityNew.class.getName(), nextStarted(login).getComponent().getClassName());
		assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
		assertTrue(pf.getIsLogin());
		assertEquals(user.getString("hash"), pf.getLoginToken());
		assertEquals(user.getString("uid"), pf.getLoginUid());
		// A null device id is turned into "" before it is used as the lookup key.
		final String device = PhoneInfoUtil.getInstance(login).getDeviceId() == null ? "" : PhoneInfoUtil.getInstance(login).getDeviceId();
		final String uid = user.getString("uid");
		// The device is registered after the login answer, so this polls until the server links
		// the device to this uid.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return uid.equals(ServerState.deviceUser(server, device));
			}
		});
	}

	@Test
	public void loginAsksForEmptyFieldsAndShowsTheServersRefusal() throws Exception {
		LoginActivity login = login();
		click(login, R.id.login_btn);
		// Empty fields are reported through an alert dialog, not a toast, and the username is
		// checked before the password.
		assertEquals(login.getString(R.string.input_username_label), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		fill(login, R.id.username_et, "nobody");
		click(login, R.id.login_btn);
		assertEquals(login.getString(R.string.input_pw_label), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		fill(login, R.id.password_et, "wrong");
		click(login, R.id.login_btn);
		waitForToast("用户名或密码错误");
		assertNull(shadowOf(login).getNextStartedActivity());
		assertFalse(pf.getIsLogin());
	}

	@Test
	public void aWifiOnlyDeviceWithItsWifiOffIsToldSo() throws Exception {
		LoginActivity login = login();
		// With the mobile network info removed, the click fails the connection check and the toast
		// shows right away, without any request.
		shadowOf((ConnectivityManager) login.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		click(login, R.id.login_btn);
		assertEquals("网络异常，请检查网络!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void loginsStartedFromAQuestionGoBackToIt() throws Exception {
		JSONObject user = newUser(firstMonthDueDate());
		// A true isGesture makes a successful login finish this screen instead of opening another,
		// and the login resets the flag; both the account and the QQ paths are checked.
		SharedData.isGesture = true;
		// Started without the come_from_stage extra that login() adds.
		final LoginActivity login = start(LoginActivity.class);
		fill(login, R.id.username_et, user.getString("username"));
		fill(login, R.id.password_et, "secret");
		click(login, R.id.login_btn);
		waitForFinish(login);
		assertNull(shadowOf(login).getNextStartedActivity());
		assertFalse(SharedData.isGesture);

		SharedData.isGesture = true;
		// The Tencent SDK is primed to answer the QQ button with this openid and token.
		Tencent.setLoginResponse(new JSONObject().put("openid", "qq-question").put("access_token", "t").put("expires_in", 7776000));
		LoginActivity qq = start(LoginActivity.class);
		click(qq, R.id.tencent_login_btn);
		waitForFinish(qq);
		assertNull(shadowOf(qq).getNextStartedActivity());
		assertFalse(SharedData.isGesture);
	}

	@Test
	public void qqWeiboAndWeChatLoginsMakeOrFindTheAccountOfTheirId() throws Exception {
		// A fresh openid makes the server create a new account for this QQ identity.
		Tencent.setLoginResponse(new JSONObject().put("openid", "qq-" + System.nanoTime()).put("access_token", "t").put("expires_in", 7776000));
		LoginActivity qq = login();
		click(qq, R.id.tencent_login_btn);
		assertEquals(FirstPageActivityNew.class.getName(), nextStarted(qq).getComponent().getClassName());
		assertTrue(pf.getIsLogin() && pf.getBindQqStatus());
		// Logging in again with the same openid must return the uid now saved, showing the account
		// is found rather than made twice.
		assertEquals(pf.getLoginUid(), call(MamaConfig.getLoginQqUrl(), "access_token", "t", "openid", pf.getQQOpenId(), "appkey", "ask").getString("uid"));

		Bundle sina = new Bundle();
		sina.putString("uid", "weibo-" + System.nanoTime());
		sina.putString("access_key", "k");
		UMServiceFactory.setOauthResult(sina);
		LoginActivity weibo = login();
		click(weibo, R.id.sina_login_btn);
		assertEquals(FirstPageActivityNew.class.getName(), nextStarted(weibo).getComponent().getClassName());
		assertTrue(pf.getBindWeiboStatus());
		assertEquals(pf.getLoginUid(), call(MamaConfig.getLoginWeiboUrl(), "access_token", "k", "uid", sina.getString("uid"), "source", "ask").getString("uid"));

		// Both flags are needed; without them the WeChat button stops with a toast, as the
		// cancelled-sign-in test shows.
		WXAPIFactory.setWXAppInstalled(true);
		WXAPIFactory.setWXAppSupportAPI(true);
		WXAPIFactory.setAuthCode("code-" + System.nanoTime());
		LoginActivity wx = login();
		click(wx, R.id.wx_login_btn);
		// The WeChat path goes through WXEntryActivity, which has to be started by hand with this
		// intent; it finishes itself and the login screen then opens the home page.
		Intent entry = nextStarted(wx);
		assertEquals(WXEntryActivity.class.getName(), entry.getComponent().getClassName());
		assertTrue(start(WXEntryActivity.class, entry).isFinishing());
		assertEquals(FirstPageActivityNew.class.getName(), nextStarted(wx).getComponent().getClassName());
		assertTrue(pf.getBindWXStatus());
		// The openid and unionid are read from the static fields WeChatLoginUtil holds after the
		// flow.
		assertEquals(pf.getLoginUid(), call(MamaConfig.getLoginWXUrl(), "access_token", "", "openid", WeChatLoginUtil.openid,
				"unionid", WeChatLoginUtil.unionid, "source", "1").getString("uid"));
	}

	/** After a WeChat sign-in, a code the token call refuses or a refused user-info call logs nobody in. */
	@Test
	public void aRefusedWeChatTokenOrUserInfoLogsNobodyIn() throws Exception {
		// A first, successful WeChat sign-in runs the whole flow once; isLogin is then cleared so
		// the later assertFalse concerns only the refused attempts.
		WXAPIFactory.setWXAppInstalled(true);
		WXAPIFactory.setWXAppSupportAPI(true);
		WXAPIFactory.setAuthCode("code-" + System.nanoTime());
		LoginActivity wx = login();
		click(wx, R.id.wx_login_btn);
		start(WXEntryActivity.class, nextStarted(wx));
		nextStarted(wx);
		pf.setIsLogin(false);

		// An empty auth code is refused by the server with "invalid code".
		WXAPIFactory.setAuthCode("");
		wx = login();
		click(wx, R.id.wx_login_btn);
		start(WXEntryActivity.class, nextStarted(wx));
		waitForToast("invalid code");
		assertNull(shadowOf(wx).getNextStartedActivity());
		assertFalse(pf.getIsLogin());

		// The bare server answers the OAuth token path with a valid token and every other path,
		// the user-info call included, with errcode 40001, and records each request path.
		final List<String> requests = bareServer(r -> r.startsWith("/sns/oauth2/") ? "{\"access_token\":\"a\",\"expires_in\":7200,"
				+ "\"refresh_token\":\"r\",\"openid\":\"o\",\"scope\":\"snsapi_userinfo\"}" : "{\"errcode\":40001,\"errmsg\":\"invalid credential\"}");
		wx = login();
		click(wx, R.id.wx_login_btn);
		start(WXEntryActivity.class, nextStarted(wx));
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Waiting until user info was asked for and the dialog closed means any follow-up
				// request would already be in the list.
				return requests.contains("/sns/userinfo?") && !ShadowDialog.getLatestDialog().isShowing();
			}
		});
		// No path may start with /loginWX: a refused user-info call must never lead to an app
		// login.
		for (String request : requests) {
			assertFalse(request, request.startsWith("/loginWX"));
		}
	}

	@Test
	public void cancelledSignInsLeaveTheUserLoggedOut() throws Exception {
		LoginActivity login = login();
		// These two taps run with nothing prepared for this case; the test only checks at the end
		// that they left nobody logged in.
		click(login, R.id.tencent_login_btn);
		click(login, R.id.sina_login_btn);
		click(login, R.id.wx_login_btn);
		assertEquals("你还没有安装微信", ShadowToast.getTextOfLatestToast());
		WXAPIFactory.setWXAppInstalled(true);
		click(login, R.id.wx_login_btn);
		assertEquals("你安装的微信版本不支持当前API", ShadowToast.getTextOfLatestToast());
		WXAPIFactory.setWXAppSupportAPI(true);
		click(login, R.id.wx_login_btn);
		// No assertion on the intent here; the entry screen itself reports the cancelled
		// authorization.
		start(WXEntryActivity.class, shadowOf(login).getNextStartedActivity());
		assertEquals("您已取消授权", ShadowToast.getTextOfLatestToast());
		// An empty bundle carries no uid, so the Weibo result counts as a failed authorization.
		UMServiceFactory.setOauthResult(new Bundle());
		click(login, R.id.sina_login_btn);
		assertEquals("授权失败", ShadowToast.getTextOfLatestToast());
		// Runs any remaining posted work before checking that no screen was started.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(login).getNextStartedActivity());
		assertFalse(pf.getIsLogin());
	}

	@Test
	public void settingsBindQqAndWeiboAndOpenFeedbackAndAbout() throws Exception {
		JSONObject user = loggedIn();
		HomeActivity home = start(HomeActivity.class);
		click(home, R.id.right_button);
		assertEquals(MoreActivity.class.getName(), nextStarted(home).getComponent().getClassName());
		MoreActivity more = start(MoreActivity.class);

		String openid = "qq-" + System.nanoTime();
		Tencent.setLoginResponse(new JSONObject().put("openid", openid).put("access_token", "t").put("expires_in", 7776000));
		click(more, R.id.qq_layout);
		waitForToast("绑定成功");
		assertEquals("已绑定", text(more, R.id.tencent_is_bind));
		click(more, R.id.qq_layout);
		// A second tap is refused on the device, since the bind flag is already set.
		assertEquals("亲,该账号已绑定QQ,请勿重复绑定", ShadowToast.getTextOfLatestToast());
		// Logging in with the bound openid returns this user's uid, which shows the bind was
		// stored on the server.
		assertEquals(user.getString("uid"), call(MamaConfig.getLoginQqUrl(), "access_token", "t", "openid", openid, "appkey", "ask").getString("uid"));

		Bundle sina = new Bundle();
		sina.putString("uid", "weibo-" + System.nanoTime());
		UMServiceFactory.setOauthResult(sina);
		click(more, R.id.sina_layout);
		waitForToast("绑定成功");
		assertEquals("已绑定", text(more, R.id.sina_is_bind));
		assertEquals(user.getString("uid"), call(MamaConfig.getLoginWeiboUrl(), "access_token", "", "uid", sina.getString("uid"), "source", "ask").getString("uid"));

		// Cleared first so entry 0 for the tag is the one written by the feedback tap.
		ShadowLog.clear();
		click(more, R.id.suggest_label);
		assertEquals("openUmengFeedbackSDK", ShadowLog.getLogsForTag("UMFeedbackService").get(0).msg);
		click(more, R.id.about_software);
		assertEquals(AboutActivity.class.getName(), nextStarted(more).getComponent().getClassName());
		assertEquals(more.getString(R.string.about), text(start(AboutActivity.class), R.id.title));
	}

	@Test
	public void aQqBoundToAnotherAccountIsRefused() throws Exception {
		String openid = "qq-" + System.nanoTime();
		// Logging in with this openid first makes another account own it before the test user
		// exists.
		call(MamaConfig.getLoginQqUrl(), "access_token", "t", "openid", openid, "appkey", "ask");
		loggedIn();
		Tencent.setLoginResponse(new JSONObject().put("openid", openid).put("access_token", "t").put("expires_in", 7776000));
		MoreActivity more = start(MoreActivity.class);
		click(more, R.id.qq_layout);
		waitForToast("绑定失败：此QQ已绑定别的账号，请重新登录更换QQ账号");
		assertEquals(more.getString(R.string.no_bound_label), text(more, R.id.tencent_is_bind));
		assertFalse(pf.getBindQqStatus());
	}

	@Test
	public void logoutClearsTheAccountAndEveryBindFlag() throws Exception {
		loggedIn();
		// All three bind flags are set so logout has to clear each of them.
		pf.setBindQqStatus(true);
		pf.setBindWeiboStatus(true);
		pf.setBindWXStatus(true);
		MoreActivity more = start(MoreActivity.class);
		assertEquals("已绑定", text(more, R.id.wx_is_bind));
		click(more, R.id.exit_login);
		Intent next = nextStarted(more);
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		// The default passed is true, so false here means the extra was really set to false.
		assertFalse(next.getBooleanExtra("come_from_stage", true));
		assertTrue(more.isFinishing());
		assertFalse(pf.getIsLogin());
		// Empty only if token, uid and user name were all cleared.
		assertEquals("", pf.getLoginToken() + pf.getLoginUid() + pf.getLoginUserName());
		assertFalse(pf.getBindQqStatus() || pf.getBindWeiboStatus() || pf.getBindWXStatus());
		more = start(MoreActivity.class);
		assertEquals(more.getString(R.string.no_bound_label), text(more, R.id.wx_is_bind));
	}

	/**
	 * Writes the four login preferences of a new server account as a finished login would,
	 * skipping the login screen, and returns that account.
	 */
	private JSONObject loggedIn() throws Exception {
		JSONObject user = newUser(firstMonthDueDate());
		pf.setIsLogin(true);
		pf.setLoginToken(user.getString("hash"));
		pf.setLoginUid(user.getString("uid"));
		pf.setLoginUserName(user.getString("username"));
		return user;
	}

	/** The login screen as the home page's bottom bar opens it. */
	private static LoginActivity login() {
		return start(LoginActivity.class, new Intent().putExtra("come_from_stage", false));
	}

	/**
	 * Fills all four fields with matching passwords by default, derives a unique email from the
	 * name and ticks the terms box, so each caller breaks one rule at a time.
	 */
	private static void fillRegister(Activity a, String name, String pw, String confirm) {
		fill(a, R.id.username_et, name);
		fill(a, R.id.useremail_et, name + "@example.com");
		fill(a, R.id.password_et, pw);
		fill(a, R.id.confirm_password_et, confirm);
		((CheckBox) a.findViewById(R.id.check_box)).setChecked(true);
	}

	static void fill(Activity a, int id, String s) {
		((TextView) a.findViewById(id)).setText(s);
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Idling the main looper after the click runs work the click posted; answers from background
	 * network calls still need waitFor.
	 */
	static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Polls the latest toast text; if an earlier toast already has the same text, this returns at
	 * once.
	 */
	static void waitForToast(final String text) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	private static void waitForFinish(final Activity a) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return a.isFinishing();
			}
		});
	}
}

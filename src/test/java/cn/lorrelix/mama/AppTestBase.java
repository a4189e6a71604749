/*
 * Shared base for Robolectric tests of the app against a local test server. Before each test it
 * resets the app's static state and the third-party SDK hooks. call and newUser prepare accounts
 * by sending signed requests straight to the server, and loggedIn stores one as the current login.
 * start launches an Activity, while waitFor and nextStarted pump the main looper until background
 * results arrive. bareServer swaps in a scripted server, and the After method restores the usual
 * one.
 */
package cn.lorrelix.mama;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import cn.lorrelix.mama.config.MamaConfig;
import cn.lorrelix.mama.config.PfConfig;
import cn.lorrelix.mama.protocol.HttpUtils;
import cn.lorrelix.mama.server.MamaServer;
import cn.lorrelix.mama.sharedata.SharedData;
import cn.lorrelix.mama.util.PfUtil;
import cn.lorrelix.mama.util.TokenUtil;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.function.Function;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Base of the app's tests: the replacement server runs on this machine, each test starts with
 * fresh process-wide state, and a test waits for the app's background work by idling the main
 * looper.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	/**
	 * Started once when the class loads and shared by every test, so server-side data carries over
	 * between tests; newUser's unique names keep accounts apart.
	 */
	protected static final MamaServer server = MamaServer.ensureStarted();

	@Before
	public void freshProcessState() throws Exception {
		// Process-wide static fields would otherwise carry one test's values into the next, so
		// each is put back to its starting value; private ones are reached through setStatic.
		setStatic(PfUtil.class, "pfUtil", null);
		setStatic(PfUtil.class, "mSharedPreference", null);
		SharedData.hash = null;
		SharedData.listAgeName.clear();
		SharedData.listAgeId.clear();
		SharedData.cityName.clear();
		SharedData.cityId.clear();
		SharedData.ageid_visitor = "1";
		SharedData.ageid_user = "1";
		SharedData.cityid = "2";
		SharedData.cityname = "广州";
		SharedData.cid1 = "0";
		SharedData.cid2 = "0";
		SharedData.listParent.clear();
		SharedData.child.clear();
		SharedData.cidList1.clear();
		SharedData.cidList2.clear();
		SharedData.isFirstView = true;
		SharedData.AMOUNT_A_SCREEN = 5;
		SharedData.isFromExit = true;
		SharedData.isGesture = false;
		setStatic(cn.lorrelix.mama.ui.AnswerActivity.class, "curpage1", 1);
		setStatic(cn.lorrelix.mama.ui.AnswerActivity.class, "curpage2", 1);
		setStatic(cn.lorrelix.mama.ui.AnswerActivity.class, "curpage3", 1);
	}

	protected static void setStatic(Class<?> cls, String name, Object value) throws Exception {
		// The field must be declared on cls itself, not inherited, or NoSuchFieldException is
		// thrown; setAccessible lets private fields be set.
		Field f = cls.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	/** Posts a signed request to the server the way the app does and returns the answer's data. */
	protected static JSONObject call(String url, String... keyValues) throws Exception {
		TreeMap<String, String> map = new TreeMap<String, String>();
		map.put("flat", "1");
		// Seconds since the epoch, so the millisecond clock is divided by 1000.
		map.put("t", String.valueOf(System.currentTimeMillis() / 1000));
		// keyValues is read in key, value pairs. An odd count throws
		// ArrayIndexOutOfBoundsException, and a repeated key keeps its last value.
		for (int i = 0; i < keyValues.length; i += 2) {
			map.put(keyValues[i], keyValues[i + 1]);
		}
		// The token is computed over all other entries, flat and t included, and is added only
		// afterwards, so it never signs itself.
		map.put("token", TokenUtil.getToken(map));
		JSONObject answer = new JSONObject(HttpUtils.post(url, map));
		// Any status other than 1 fails the test with the full answer as the message; data is null
		// when absent.
		assertTrue(answer.toString(), answer.getInt("status") == 1);
		return answer.optJSONObject("data");
	}

	private static int users;

	/** Registers a new account whose stage date is the given yyyy-MM-dd; returns {uid, hash, username}. */
	protected static JSONObject newUser(String stageDate) throws Exception {
		// nanoTime modulo 100000000, plus a per-class counter, keeps names unique across runs and
		// within one run.
		String name = "user" + System.nanoTime() % 100000000 + "_" + (++users);
		JSONObject user = call(MamaConfig.getRegisterUrl(), "username", name, "email", name + "@example.com",
				"password", "secret", "confirm_password", "secret");
		// The birthday update uses the hash returned by registration.
		call(MamaConfig.getUpdateBirthdayUrl(), "hash", user.getString("hash"), "bb_birthday", stageDate);
		user.put("username", name);
		return user;
	}

	/** The due date that puts a pregnancy in its first month (stage 1). */
	protected static String firstMonthDueDate() {
		// The long suffix matters: 270 * 86400000 is 23,328,000,000, which is beyond the int
		// range.
		return new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date(System.currentTimeMillis() + 270L * 86400000));
	}

	/** Idles the main looper until the condition holds; fails after thirty seconds. */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			// Idling runs whatever has been posted to the main thread, such as AsyncTask callbacks
			// or IntentUtil's redirect, before each check.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			assertTrue("timed out waiting", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	protected static <T extends Activity> T start(Class<T> cls) {
		return start(cls, null);
	}

	protected static <T extends Activity> T start(Class<T> cls, Intent intent) {
		ActivityController<T> controller = intent == null ? Robolectric.buildActivity(cls) : Robolectric.buildActivity(cls, intent);
		// setup drives the Activity through create, start and resume, so its onCreate work has
		// already run when it is returned.
		return controller.setup().get();
	}

	/** Waits until the activity asked to start another one and returns that intent. */
	protected static Intent nextStarted(final Activity activity) throws Exception {
		final Intent[] next = new Intent[1];
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// getNextStartedActivity removes the intent it returns, so a later call sees the
				// next one.
				next[0] = shadowOf(activity).getNextStartedActivity();
				return next[0] != null;
			}
		});
		return next[0];
	}

	/** Stores a newUser(...) account as logged in, the way LoginActivity does. */
	protected static void loggedIn(JSONObject user) throws Exception {
		PfConfig pf = PfConfig.getInstance(RuntimeEnvironment.getApplication());
		pf.setIsLogin(true);
		pf.setLoginToken(user.getString("hash"));
		pf.setLoginUid(user.getString("uid"));
		pf.setLoginUserName(user.getString("username"));
		pf.setLoginPassword("secret");
	}

	/**
	 * Read once at class load, before any bareServer call replaces the property, so it is the
	 * value to restore.
	 */
	private static final String BASE = System.getProperty("mama.server", "http://localhost:8089");
	private static HttpServer bare;

	/**
	 * Points the app at a server of the test's own, which records each request as "path?body" and
	 * answers it with reply's text (null: HTTP 500); the replacement server is back after the test.
	 */
	protected static List<String> bareServer(final Function<String, String> reply) throws IOException {
		final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
		// Port 0 lets the system pick a free port on the loopback address.
		bare = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		bare.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				String request = ex.getRequestURI().getPath() + "?" + new String(ex.getRequestBody().readAllBytes(), "UTF-8");
				requests.add(request);
				String body = reply.apply(request);
				byte[] bytes = body == null ? new byte[0] : body.getBytes("UTF-8");
				// A length of -1 means no body follows; it is used both for a null reply (500) and
				// an empty one (200).
				ex.sendResponseHeaders(body == null ? 500 : 200, bytes.length == 0 ? -1 : bytes.length);
				ex.getResponseBody().write(bytes);
				ex.close();
			}
		});
		bare.start();
		System.setProperty("mama.server", "http://localhost:" + bare.getAddress().getPort());
		return requests;
	}

	@After
	public void backToTheReplacementServer() {
		if (bare != null) {
			bare.stop(0);
			bare = null;
			System.setProperty("mama.server", BASE);
		}
	}

	/**
	 * The SDK stand-ins start each test as on a device where no sign-in answers, WeChat is missing and no fix comes;
	 * the host gets the phone's media provider.
	 */
	@Before
	public void standInsAnswerNothing() {
		// Registers the media provider under the media authority so the app's content queries
		// reach it.
		Robolectric.setupContentProvider(com.android.providers.media.MediaProvider.class, "media");
		// Every hook is cleared so that no sign-in, authorization, install state, auth code or
		// location from an earlier test leaks in.
		com.tencent.tauth.Tencent.setLoginResponse(null);
		com.tencent.tauth.Tencent.setRequestResult(null);
		com.tencent.tauth.Tencent.lastRequestParams = null;
		com.umeng.socialize.controller.UMServiceFactory.setOauthResult(null);
		com.umeng.socialize.controller.UMServiceFactory.setPlatformInfo(null);
		com.umeng.socialize.controller.UMInfoAgent.setOauthed(com.umeng.socialize.bean.SHARE_MEDIA.SINA, false);
		com.tencent.mm.sdk.openapi.WXAPIFactory.setWXAppInstalled(false);
		com.tencent.mm.sdk.openapi.WXAPIFactory.setWXAppSupportAPI(false);
		com.tencent.mm.sdk.openapi.WXAPIFactory.setAuthCode(null);
		com.baidu.location.LocationClient.setLocation(null);
	}
}

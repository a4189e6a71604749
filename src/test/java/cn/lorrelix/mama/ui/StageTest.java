/*
 * Robolectric tests that drive the stage-setting screens (SettingStage, SettingStageActivity,
 * FinishUserInfoActivity, SettingStageThirdPartActivity and FinishUserRegisterInfoActivity)
 * through clicks, date pickers and the city wheel dialog. Each test then checks what the screen
 * shows, which activity it starts next, and what ends up in PfConfig, SharedData or the test
 * server. Before each test, a location fix for 深圳市 is placed in LocationClient's static field, so
 * any screen that starts locating shows that city; two tests clear the fix to reach the failure
 * texts. The pick and chooseCity helpers act on ShadowDialog.getLatestDialog() right after a
 * click, so the clicked view must be the one that opens the dialog.
 */
package cn.lorrelix.mama.ui;

import static cn.lorrelix.mama.ui.AccountTest.click;
import static cn.lorrelix.mama.ui.AccountTest.fill;
import static cn.lorrelix.mama.ui.AccountTest.text;
import static cn.lorrelix.mama.ui.AccountTest.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.RadioButton;

import cn.lorrelix.mama.AppTestBase;
import cn.lorrelix.mama.common.WheelView;
import cn.lorrelix.mama.config.MamaConfig;
import cn.lorrelix.mama.config.PfConfig;
import cn.lorrelix.mama.server.ServerState;
import cn.lorrelix.mama.sharedata.SharedData;
import cn.lorrelix.mama.ui.app.MamaAskApplication;

import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class StageTest extends AppTestBase {
	/**
	 * Preferences of the Robolectric application, fetched again before each test; the tests read
	 * the saved stage date, location and login or bind flags back from it.
	 */
	private PfConfig pf;

	@Before
	public void locatedInShenzhen() {
		pf = PfConfig.getInstance(RuntimeEnvironment.getApplication());
		BDLocation fix = new BDLocation();
		fix.setCity("深圳市");
		// The client delivers whatever this static field holds each time its delivery runs, so the
		// fix must be in place before any screen starts locating.
		LocationClient.setLocation(fix);
	}

	@Test
	public void stageAfterRegisteringSavesTheBirthdayAndCityAndOpensHome() throws Exception {
		// The user is made on the test server; its hash serves both as the stored login token and,
		// with its uid, as the extras that SettingStage reads.
		JSONObject user = newUser(firstMonthDueDate());
		pf.setLoginToken(user.getString("hash"));
		SettingStage stage = start(SettingStage.class, new Intent().putExtra("hash", user.getString("hash")).putExtra("uid", user.getString("uid")));
		// The @Before fix appears as the address before the user changes anything.
		assertEquals("深圳市", text(stage, R.id.tv_address));
		click(stage, R.id.haveBabyBtn);
		// On this screen the label uses a half-width colon; FinishUserInfoActivity's label uses a
		// full-width one, and each test checks its own form.
		assertEquals("宝宝生日:", text(stage, R.id.stage_remind_tv));
		Calendar birthday = daysFromNow(-100);
		pick(stage, R.id.tv_baby_birthday, birthday);
		// Row 6 of the city wheel must be 杭州, whose id the checks below expect to be 7; changing
		// the server's city list breaks these asserts.
		chooseCity(stage, R.id.tv_address, 6);
		assertEquals("杭州", text(stage, R.id.tv_address));

		click(stage, R.id.right_button);
		assertEquals(FirstPageActivityNew.class.getName(), nextStarted(stage).getComponent().getClassName());
		// The server keeps the birthday in yyyy-MM-dd form under bday, so the picked date is
		// formatted the same way before it is compared.
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(birthday.getTime()),
				call(MamaConfig.getUserInfoUrl(), "hash", user.getString("hash"), "uid", user.getString("uid")).getString("bday"));
		// Saving also updates the process-wide SharedData city fields, not only the server.
		assertEquals("杭州", SharedData.cityname);
		assertEquals("7", SharedData.cityid);
	}

	@Test
	public void stageDatesStayInTheirRangesAndAFailedSaveSaysSo() throws Exception {
		// An unknown hash makes the save at the end fail, which lets the test check the failure
		// toast.
		pf.setLoginToken("expired");
		SettingStage stage = start(SettingStage.class, new Intent().putExtra("hash", "expired").putExtra("uid", "1"));
		// The text shown before any pick; a rejected pick must leave this text in place, and the
		// birthday view starts with the same text.
		String today = text(stage, R.id.tv_pretime);
		// A due date already in the past (yesterday) is refused with a toast, and the shown date
		// does not change.
		pick(stage, R.id.tv_pretime, daysFromNow(-1));
		assertEquals("请选择正确的时间", ShadowToast.getTextOfLatestToast());
		assertEquals(today, text(stage, R.id.tv_pretime));
		// A due date 300 days ahead is too far away: the screen warns and clamps it to 280 days
		// from now, the date asserted next.
		pick(stage, R.id.tv_pretime, daysFromNow(300));
		assertEquals("您选择的时间过长", ShadowToast.getTextOfLatestToast());
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(daysFromNow(280).getTime()), text(stage, R.id.tv_pretime));
		click(stage, R.id.haveBabyBtn);
		// A birthday in the future (tomorrow) is refused in the same way as a past due date.
		pick(stage, R.id.tv_baby_birthday, daysFromNow(1));
		assertEquals("请选择正确的时间", ShadowToast.getTextOfLatestToast());
		assertEquals(today, text(stage, R.id.tv_baby_birthday));

		click(stage, R.id.right_button);
		// Saving with the expired hash ends in this toast rather than in a new activity.
		waitForToast("时间提交失败,请重新保存");
	}

	@Test
	public void aSavedBirthdayWhoseAnswerHasNoMessageLoadsTheUserAndOpensHome() throws Exception {
		JSONObject user = newUser(firstMonthDueDate());
		pf.setLoginToken(user.getString("hash"));
		// Only the next /updateBirthday request gets this bare reply, which has status 1 but no
		// message field; the screen must still load the user and go home.
		ServerState.answerOnce(server, "/updateBirthday", "{\"status\":1}");
		SettingStage stage = start(SettingStage.class, new Intent().putExtra("hash", user.getString("hash")).putExtra("uid", user.getString("uid")));
		click(stage, R.id.right_button);
		assertEquals(FirstPageActivityNew.class.getName(), nextStarted(stage).getComponent().getClassName());
	}

	@Test
	public void visitorPicksAStageDateAndCityAndOpensHome() throws Exception {
		SettingStageActivity stages = start(SettingStageActivity.class);
		// The login button must tell LoginActivity that it was opened from the stage screen.
		click(stages, R.id.remind_login_btn);
		Intent login = nextStarted(stages);
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		assertTrue(login.getBooleanExtra("come_from_stage", false));
		click(stages, R.id.remind_register_btn);
		assertEquals(RegisterActivity.class.getName(), nextStarted(stages).getComponent().getClassName());
		click(stages, R.id.haveBabyBtn);
		// For a visitor, choosing a stage starts the next screen and passes the stage text as the
		// "stage" extra.
		Intent next = nextStarted(stages);
		assertEquals("已有宝宝...", next.getStringExtra("stage"));

		// The captured intent is replayed to start FinishUserInfoActivity, as the real flow would.
		FinishUserInfoActivity info = start(FinishUserInfoActivity.class, next);
		assertEquals("已有宝宝...", text(info, R.id.stage_name_tv));
		assertEquals("宝宝生日：", text(info, R.id.stage_remind_tv));
		assertEquals("深圳市", text(info, R.id.location_et));
		// A fix that arrives sets location status 2. The stored location drops the trailing 市 (深圳市
		// becomes 深圳), while the application's locationItem keeps the full name.
		assertEquals(2, pf.getLocationStatus());
		assertEquals("深圳市", MamaAskApplication.getInstance().locationItem.city);
		assertEquals("深圳", pf.getLocation());
		Calendar birthday = daysFromNow(-30);
		pick(info, R.id.baby_birthday_et, birthday);
		chooseCity(info, R.id.location_et, 6);
		click(info, R.id.right_button);
		assertEquals(FirstPageActivityNew.class.getName(), nextStarted(info).getComponent().getClassName());
		// The expected date stored for a visitor is exactly the birthday text that the screen
		// shows.
		assertEquals(text(info, R.id.baby_birthday_et), pf.getExpectedDate());
		assertEquals("杭州", pf.getLocation());
		// Finishing this screen clears the first-start flag, so later starts skip the guide.
		assertFalse(pf.getFirstStartApp());
	}

	@Test
	public void visitorsWithoutADateStoreTheNullDate() throws Exception {
		FinishUserInfoActivity info = start(FinishUserInfoActivity.class, new Intent().putExtra("stage", "准备怀孕..."));
		// For the preparing stage, the date field is hidden, so there is no date to store.
		assertEquals(View.GONE, info.findViewById(R.id.expected_date_et).getVisibility());
		click(info, R.id.right_button);
		assertEquals("0000-00-00", pf.getExpectedDate());
	}

	/** The start's own null fix comes before any screen listens: the next scan tells each stage screen. */
	@Test
	public void withoutAFixEachStageScreenSaysSoAndOffersTheWheel() throws Exception {
		// With a null fix, every delivery reports a failure.
		LocationClient.setLocation(null);
		nextStarted(start(FirstViewActivity.class));
		FinishUserInfoActivity info = start(FinishUserInfoActivity.class, new Intent().putExtra("stage", "正在怀孕..."));
		SettingStage stage = start(SettingStage.class, new Intent().putExtra("hash", "").putExtra("uid", ""));
		SettingStageThirdPartActivity qq = start(SettingStageThirdPartActivity.class, new Intent().putExtra("loginid", "qq").putExtra("type", "qq"));
		// Idling the main looper for five seconds runs the client's repeated deliveries, so each
		// of the three screens started above receives the null fix.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		// FinishUserInfoActivity's failure text differs from the other two screens' text, and in
		// each case the get_location control is hidden.
		assertEquals("获取位置失败，请点击直接选择", text(info, R.id.location_et));
		assertEquals(View.GONE, info.findViewById(R.id.get_location).getVisibility());
		assertEquals("获取位置失败，请直接选择", text(stage, R.id.tv_address));
		assertEquals(View.GONE, stage.findViewById(R.id.get_location).getVisibility());
		assertEquals("获取位置失败，请直接选择", text(qq, R.id.tv_address));
		assertEquals(View.GONE, qq.findViewById(R.id.get_location).getVisibility());
		// A failed fix sets location status 3 and stores the default city 广州.
		assertEquals(3, pf.getLocationStatus());
		assertEquals("广州", pf.getLocation());
		// The wheel is still offered after a failure; row 2 must be 上海.
		chooseCity(info, R.id.location_et, 2);
		assertEquals("上海", text(info, R.id.location_et));
	}

	@Test
	public void newThirdPartyUsersStageMakesTheAccountAndLogsItIn() throws Exception {
		// nanoTime makes the openid new on every run, so the server treats this as a first
		// third-party login.
		String openid = "qq-" + System.nanoTime();
		SettingStageThirdPartActivity qq = start(SettingStageThirdPartActivity.class, new Intent().putExtra("loginid", openid).putExtra("type", "qq"));
		assertEquals("深圳市", text(qq, R.id.tv_address));
		// The screen opens on the being-pregnant stage, with its due-date view shown.
		assertTrue(((RadioButton) qq.findViewById(R.id.beingBtn)).isChecked() && qq.findViewById(R.id.tv_pretime).isShown());
		// Reusing the name of a user that already exists must be refused with the toast below.
		fill(qq, R.id.username, newUser(firstMonthDueDate()).getString("username"));
		click(qq, R.id.right_button);
		waitForToast("用户名已存在");
		// The name is "qq" plus the last six digits of nanoTime, e.g. 123456789 gives "qq456789".
		String name = "qq" + System.nanoTime() % 1000000;
		fill(qq, R.id.username, name);
		click(qq, R.id.right_button);
		assertEquals(FirstPageActivityNew.class.getName(), nextStarted(qq).getComponent().getClassName());
		assertTrue(pf.getIsLogin() && pf.getBindQqStatus());
		// Logging in again with the same openid returns the account just made, so its uid, chosen
		// name and city id can be checked.
		JSONObject user = call(MamaConfig.getLoginQqUrl(), "access_token", "t", "openid", openid, "appkey", "ask");
		assertEquals(pf.getLoginUid(), user.getString("uid"));
		assertEquals(name, user.getString("username"));
		// The city sent came from the @Before fix, and the server kept city id 4 for it.
		assertEquals("4", user.getString("cityid"));

		String weiboUid = "weibo-" + System.nanoTime();
		SettingStageThirdPartActivity weibo = start(SettingStageThirdPartActivity.class, new Intent().putExtra("loginid", weiboUid).putExtra("type", "sina"));
		fill(weibo, R.id.username, "wb" + System.nanoTime() % 1000000);
		// The preparing stage sends no date, so the server reports baby_age 0000-00-00 for this
		// Weibo account.
		click(weibo, R.id.prepareBtn);
		click(weibo, R.id.right_button);
		assertEquals(FirstPageActivityNew.class.getName(), nextStarted(weibo).getComponent().getClassName());
		assertTrue(pf.getBindWeiboStatus());
		assertEquals("0000-00-00", call(MamaConfig.getLoginWeiboUrl(), "access_token", "", "uid", weiboUid, "source", "ask").getString("baby_age"));
	}

	/** Without a fix the stored default city is sent, not the failure text; a city list short of an entry is not kept. */
	@Test
	public void thirdPartyStageWithoutAFixOrAWholeCityList() throws Exception {
		LocationClient.setLocation(null);
		// Every request path is recorded in requests. /cityList answers with a list holding a
		// single city, and every other path answers status 0 with the message 绑定失败.
		List<String> requests = bareServer(r -> r.startsWith("/cityList") ? "{\"status\":1,\"data\":{\"1\":{\"name\":\"北京\",\"id\":\"1\"}}}"
				: "{\"status\":0,\"errmsg\":{\"errno\":1,\"msg\":\"绑定失败\"}}");
		SettingStageThirdPartActivity qq = start(SettingStageThirdPartActivity.class, new Intent().putExtra("loginid", "qq").putExtra("type", "qq"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals("获取位置失败，请直接选择", text(qq, R.id.tv_address));
		click(qq, R.id.tv_address);
		final Dialog dialog = ShadowDialog.getLatestDialog();
		// Tapping internet_error retries the city download.
		dialog.findViewById(R.id.internet_error).performClick();
		// The wait ends when the retry control is clickable again (the load gave up) or when the
		// wheel is shown (the load succeeded).
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return dialog.findViewById(R.id.internet_error).isClickable() || dialog.findViewById(R.id.city).getVisibility() == View.VISIBLE;
			}
		});
		assertFalse(pf.getCitySaved());
		// The left button closes the wheel without choosing a city.
		dialog.findViewById(R.id.dialog_left_button).performClick();
		fill(qq, R.id.username, "qq1");
		click(qq, R.id.right_button);
		waitForToast("绑定失败");
		// The bind request is the last one sent, because the failure toast has already appeared.
		String bind = requests.get(requests.size() - 1);
		// The city is compared URL-encoded in UTF-8, as it appears in the query, and the & on both
		// sides makes sure cityname is matched as a whole parameter.
		assertTrue(bind, bind.startsWith("/newUserBindQq?") && bind.contains("&cityname=" + URLEncoder.encode("广州", "UTF-8") + "&"));
	}

	@Test
	public void registerInfoScreenKeepsTheStageDateAndCity() throws Exception {
		FinishUserRegisterInfoActivity info = start(FinishUserRegisterInfoActivity.class);
		click(info, R.id.haveBabyBtn);
		assertEquals("宝宝生日：", text(info, R.id.stage_remind_tv));
		// This screen takes typed text rather than pickers, so any string filled in is kept as
		// typed.
		fill(info, R.id.expected_date_et, "2024-01-02");
		fill(info, R.id.location_et, "杭州");
		click(info, R.id.save_btn);
		// Saving opens LoginActivity; its left button skips the login and goes home, and the
		// values typed earlier must already be stored by then.
		LoginActivity login = start(LoginActivity.class, nextStarted(info));
		click(login, R.id.left_button);
		assertEquals(FirstPageActivityNew.class.getName(), nextStarted(login).getComponent().getClassName());
		assertEquals("2024-01-02", pf.getExpectedDate());
		assertEquals("杭州", pf.getLocation());
	}

	/**
	 * Keeps the current time of day. Calendar.add carries over month and year ends, so -100 always
	 * means exactly 100 calendar days earlier.
	 */
	private static Calendar daysFromNow(int days) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, days);
		return c;
	}

	/** Opens the date picker behind the view, sets the date and confirms it. */
	private static void pick(Activity a, int id, Calendar date) {
		click(a, id);
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Calendar.MONTH is zero-based, as updateDate expects, so the month is passed on
		// unchanged.
		picker.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Lets posted work such as toasts and text updates run before the caller asserts on them.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Opens the city wheel behind the view, loads the server's cities if needed, turns to the row and confirms it. */
	private static void chooseCity(Activity a, int id, int row) throws Exception {
		click(a, id);
		final Dialog dialog = ShadowDialog.getLatestDialog();
		// A visible internet_error means no cities have been loaded yet; tapping it fetches them,
		// and the loop waits until the wheel appears.
		if (dialog.findViewById(R.id.internet_error).getVisibility() == View.VISIBLE) {
			dialog.findViewById(R.id.internet_error).performClick();
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return dialog.findViewById(R.id.city).getVisibility() == View.VISIBLE;
				}
			});
		}
		((WheelView) dialog.findViewById(R.id.city)).setCurrentItem(row);
		// The right button confirms the row that is now current on the wheel.
		dialog.findViewById(R.id.dialog_right_button).performClick();
	}
}

/*
 * Exercises the app's message polling: GetUserInfoService and PushService are started with an
 * account already stored in PfConfig. Each test then checks what reaches the NotificationManager,
 * the PfConfig counts, the broadcasts and the server. withNewMessages builds the server state of
 * one new answer and one new question for a fresh user. notification waits for the first posted
 * notification, so it only succeeds after a service has been started. All fields share the one
 * Robolectric application, so PfConfig and the notification shadow see what the services wrote.
 */
package cn.lorrelix.mama.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import cn.lorrelix.mama.AppTestBase;
import cn.lorrelix.mama.config.MamaConfig;
import cn.lorrelix.mama.config.PfConfig;

import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class MessagesTest extends AppTestBase {
	/**
	 * The same application the services and activities run in, so its broadcasts and system
	 * services are the ones the code under test uses.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private final PfConfig pf = PfConfig.getInstance(app);
	/**
	 * Its shadow records posted notifications; notification() polls index 0 of it.
	 */
	private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

	@Test
	public void newAnswersAndQuestionsToMeAreCountedBroadcastAndNotified() throws Exception {
		JSONObject me = withNewMessages();
		loggedIn(me);
		// SearchActivity is started before the service so that its Mine button is already on
		// screen when the broadcast arrives.
		SearchActivity search = start(SearchActivity.class);
		// startCommand(0, 1) passes no Intent and start id 1; the poll it starts is what posts the
		// notification awaited below.
		Robolectric.buildService(GetUserInfoService.class).create().startCommand(0, 1);
		Notification n = notification();
		assertEquals("您的问题有新回复了，并且有人提问您，点击查看", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(HomeActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
		// Auto-cancel removes the notification on tap, and the lights flag and defaults give
		// lights, sound and vibration.
		assertEquals(Notification.FLAG_AUTO_CANCEL | Notification.FLAG_SHOW_LIGHTS, n.flags);
		assertEquals(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE, n.defaults);
		// Both counts are 1, matching the one answer and one question set up by withNewMessages.
		assertEquals(1, pf.getNewAnswersCount());
		assertEquals(1, pf.getNewAskmeCount());
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// The poll's broadcast is taken as the last one sent, and it must carry both flags set to
		// true.
		Intent broadcast = sent.get(sent.size() - 1);
		assertEquals("action.send.data", broadcast.getAction());
		assertTrue(broadcast.getBooleanExtra("isNewAnswer", false) && broadcast.getBooleanExtra("isNewAskMe", false));
		// Idling the main looper lets queued receivers run, so the Mine button's background
		// reflects the broadcast before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(R.drawable.tab_btn_my_new_bg,
				shadowOf(search.findViewById(R.id.btnMine).getBackground()).getCreatedFromResId());
	}

	@Test
	public void anExpiredHashLogsInAgainWithoutANotification() throws Exception {
		final JSONObject me = withNewMessages();
		loggedIn(me);
		// The stored token no longer matches the server's, so the wait below passes only once the
		// user's real hash has been stored again.
		pf.setLoginToken("expired");
		Robolectric.buildService(GetUserInfoService.class).create().startCommand(0, 1);
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return pf.getLoginToken().equals(me.getString("hash"));
			}
		});
		// The expired token ends in a fresh login, not in a notification.
		assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
	}

	@Test
	public void anAnnouncementIsNotifiedAndOpensTheWebPage() throws Exception {
		// No messages are set up; the announcement reaches any logged-in user.
		loggedIn(newUser(firstMonthDueDate()));
		Robolectric.buildService(PushService.class).create().startCommand(0, 1);
		Notification n = notification();
		assertEquals("孕育问答用户协议已更新，请点击查看", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		Intent page = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(WebviewActivity.class.getName(), page.getComponent().getClassName());
		assertEquals("http://m.parenting-qa.example/agreement.html", page.getStringExtra("url"));
	}

	@Test
	public void loggedOutNeitherServiceAsksOrNotifies() throws Exception {
		// The lambda returns null for every request; requests collects the paths asked for, which
		// the loop below checks.
		List<String> requests = bareServer(r -> null);
		Robolectric.buildService(GetUserInfoService.class).create().startCommand(0, 1);
		Robolectric.buildService(PushService.class).create().startCommand(0, 1);
		// Nothing signals that the services are done, so the test sleeps and then drains the main
		// looper before reading requests.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		for (String request : requests) {
			assertFalse(request, request.startsWith("/newMsg") || request.startsWith("/globalMsg"));
		}
		assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
	}

	@Test
	public void dismissingTheNotificationResetsBothCounts() throws Exception {
		final JSONObject me = withNewMessages();
		loggedIn(me);
		Robolectric.buildService(GetUserInfoService.class).create().startCommand(0, 1);
		// The delete intent is what fires when the notification is dismissed; here it is read and
		// replayed by hand.
		Intent reset = shadowOf(notification().deleteIntent).getSavedIntent();
		assertEquals(ResetMsgCountActivity.class.getName(), reset.getComponent().getClassName());
		start(ResetMsgCountActivity.class, reset);
		assertEquals(0, pf.getNewAnswersCount());
		assertEquals(0, pf.getNewAskmeCount());
		// The server-side reset runs asynchronously, so the server's counts are polled until both
		// read 0.
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				JSONObject counts = AppTestBase.call(MamaConfig.getNewMsgUrl(), "hash", me.getString("hash"), "uid", me.getString("uid"));
				return counts.getInt("answer") == 0 && counts.getInt("asked") == 0;
			}
		});
	}

	@Test
	public void aFailedResetIsTriedAgainThreeTimes() throws Exception {
		loggedIn(newUser(firstMonthDueDate()));
		// With every request answered by the null-returning lambda, each countReset from
		// ResetMsgCountActivity is expected to fail and be tried again.
		final List<String> requests = bareServer(r -> null);
		start(ResetMsgCountActivity.class);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Four requests are the first try plus three retries.
				return requests.size() == 4;
			}
		});
		// The sleep and idle give a fifth try time to appear, so the next assertion proves the
		// retries stop at three.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(4, requests.size());
		// The last try still targets /countReset with type=0.
		assertTrue(requests.get(3), requests.get(3).startsWith("/countReset?") && requests.get(3).contains("&type=0"));
	}

	/** A new user with one new answer to her question and one new question to her. */
	private static JSONObject withNewMessages() throws Exception {
		JSONObject me = newUser(firstMonthDueDate());
		JSONObject other = newUser(firstMonthDueDate());
		// me asks a plain question; its qid is what the answer below replies to.
		String qid = call(MamaConfig.getSubmitQuestion(), "hash", me.getString("hash"), "title", "我的问题", "description", "",
				"cid1", "", "cid2", "", "ageid", "0", "cityid", "").getString("qid");
		// other answers that question, which gives me one new answer.
		call(MamaConfig.getAddAnswerUrl(), "sub", "1", "qid", qid, "vestid", other.getString("uid"), "content", "新回答",
				"comment", "", "queuid", "");
		// other then asks me directly, with to_uid set to my uid, which gives me one new question.
		call(MamaConfig.getAskSbUrl(), "hash", other.getString("hash"), "title", "问她", "description", "", "cid1", "",
				"cid2", "", "ageid", "0", "cityid", "", "to_uid", me.getString("uid"));
		return me;
	}

	/**
	 * Waits until the shadow holds a notification at index 0 and returns it; a service must have
	 * been started first or the wait cannot succeed.
	 */
	private Notification notification() throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(notifications).getNotification(0) != null;
			}
		});
		return shadowOf(notifications).getNotification(0);
	}
}

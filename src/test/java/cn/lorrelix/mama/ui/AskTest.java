/*
 * Robolectric tests for asking a question: the general ask screen, asking a particular user,
 * pictures from camera or album, dictation and sharing. A user is logged in by writing PfConfig,
 * screens are started directly, and results are checked by querying the server's list and detail
 * endpoints with call. Camera shots are faked by writing a 400x300 JPEG to the output Uri the app
 * put in its capture intent and then delivering the activity result. Static answers set on
 * RecognizerDialog and Tencent are cleared after each test so they do not leak into the next.
 */
package cn.lorrelix.mama.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.lorrelix.mama.AppTestBase;
import cn.lorrelix.mama.config.MamaConfig;
import cn.lorrelix.mama.config.PfConfig;

import com.iflytek.ui.RecognizerDialog;
import com.tencent.tauth.Tencent;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMServiceFactory;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

public class AskTest extends AppTestBase {

	@After
	public void resetStandIns() {
		RecognizerDialog.setResultText(null);
		Tencent.setLoginResponse(null);
	}

	@Test
	public void askFromTheBottomBarPublishesToStageCityAndMyQuestions() throws Exception {
		// The returned account is used later to find the question in its own list.
		JSONObject me = logIn();
		FirstPageActivityNew home = start(FirstPageActivityNew.class);
		home.findViewById(R.id.btnAsk).performClick();
		Intent next = nextStarted(home);
		assertEquals(AskActivity.class.getName(), next.getComponent().getClassName());
		AskActivity ask = start(AskActivity.class, next);

		// The guide shows on a first visit; tapping it hides it and clears the first-visit flag,
		// so the check at the end expects it gone.
		View guide = ask.findViewById(R.id.guide_layout);
		assertEquals(View.VISIBLE, guide.getVisibility());
		guide.performClick();
		assertEquals(View.GONE, guide.getVisibility());
		assertFalse(PfConfig.getInstance(ask).getFirstInAsk());

		TextView counter = (TextView) ask.findViewById(R.id.text_counter);
		assertEquals("还可以输入50字", counter.getText().toString());
		publish(ask, "");
		assertEquals("提交的问题不能为空", ShadowToast.getTextOfLatestToast());
		publish(ask, "痛");
		assertEquals("提交的问题不得少于2个字", ShadowToast.getTextOfLatestToast());
		EditText content = (EditText) ask.findViewById(R.id.contentEt);
		content.setText("");
		// Appends 52 characters (five runs of ten plus two); the box keeps 50, so the counter
		// reaches 0.
		content.append("一二三四五六七八九十一二三四五六七八九十一二三四五六七八九十一二三四五六七八九十一二三四五六七八九十超出");
		assertEquals(50, content.length());
		assertEquals("还可以输入0字", counter.getText().toString());

		// nanoTime keeps the title unique; the counter is checked against its actual length.
		String title = "孕早期腰酸正常吗" + System.nanoTime();
		publish(ask, title);
		assertEquals("还可以输入" + (50 - title.length()) + "字", counter.getText().toString());
		Intent related = nextStarted(ask);
		assertEquals("提问成功，获取聪明豆1个", ShadowToast.getTextOfLatestToast());
		assertEquals(RelatedQuestionActivity.class.getName(), related.getComponent().getClassName());
		assertTrue(related.getBooleanExtra("isFromAsk", false));
		assertEquals(title, related.getStringExtra("title"));
		String qid = related.getStringExtra("qid");
		// psize 100 asks for enough rows that the new question should be listed for stage 1, city
		// 2 and the asker.
		assertTrue(listed(call(MamaConfig.getSameAgeUrl(), "ageid", "1", "psize", "100"), qid));
		assertTrue(listed(call(MamaConfig.getSameCityUrl(), "cityid", "2", "psize", "100"), qid));
		assertTrue(listed(call(MamaConfig.getMyAskUrl(), "userid", me.getString("uid"), "psize", "100"), qid));

		assertEquals(View.GONE, start(AskActivity.class).findViewById(R.id.guide_layout).getVisibility());
	}

	@Test
	public void aFailedPostShowsTheServersMessage() throws Exception {
		// The server refuses this token, and its message is shown as a toast.
		PfConfig.getInstance(RuntimeEnvironment.getApplication()).setLoginToken("expired");
		PfConfig.getInstance(RuntimeEnvironment.getApplication()).setFirstInAsk(false);
		AskActivity ask = start(AskActivity.class);
		publish(ask, "宝宝吐奶怎么办");
		waitForToast("登录已过期，请重新登录");
		assertNull(shadowOf(ask).getNextStartedActivity());
	}

	@Test
	public void aCameraPictureIsPostedAsASmallerCopyThatTheDetailsCarry() throws Exception {
		// Starting the app with a mounted card creates the camera folder the photo is written to.
		startTheApp();
		AskActivity ask = loggedInAsk();
		takePhoto(ask, R.id.picture_ib);
		assertEquals(View.VISIBLE, ask.findViewById(R.id.pic_iv).getVisibility());

		publish(ask, "这张B超单正常吗");
		String qid = nextStarted(ask).getStringExtra("qid");
		String description = call(MamaConfig.getAnswerDetailUrl(), "qid", qid).getString("description");
		// The description must be a single img tag pointing at a /files/picN.png address.
		assertTrue(description, description.matches("<img src=\"http://[^\"]+/files/pic\\d+\\.png\">"));
		// Cuts off the 10 characters of <img src=" and the 2 of "> to get the URL, then reads the
		// image from it.
		BufferedImage sent = ImageIO.read(new URL(description.substring(10, description.length() - 2)));
		// The 400x300 shot is posted at height 100.
		assertEquals(100, sent.getHeight());
	}

	@Test
	public void anAlbumPictureStaysAsItWasAndACancelledPickSaysSo() throws Exception {
		AskActivity ask = loggedInAsk();
		ShadowActivity.IntentForResult album = pick(ask, R.id.picture_ib, R.id.selectBtn);
		assertEquals(Intent.ACTION_GET_CONTENT, album.intent.getAction());
		// A cancelled album pick shows the failure toast and sets no picture.
		shadowOf(ask).receiveResult(album.intent, Activity.RESULT_CANCELED, null);
		assertEquals("获取图片失败", ShadowToast.getTextOfLatestToast());

		File photo = pictureFromAlbum(ask);
		publish(ask, "宝宝湿疹怎么护理");
		nextStarted(ask);
		// The album file itself is left at its original 400-pixel width.
		assertEquals(400, ImageIO.read(photo).getWidth());
	}

	@Test
	public void dictationPutsTheHeardTextIntoTheQuestion() throws Exception {
		AskActivity ask = loggedInAsk();
		RecognizerDialog.setResultText("宝宝几个月会翻身");
		ask.findViewById(R.id.voice).performClick();
		assertEquals("宝宝几个月会翻身", ((EditText) ask.findViewById(R.id.contentEt)).getText().toString());
	}

	@Test
	public void dictationPastTheLimitWithTheCursorBeforeTheTextCutsTheHeardText() throws Exception {
		startTheApp();
		dictateBeforeTheText(loggedInAsk());
		// The same rule is checked on the ask-somebody screen.
		dictateBeforeTheText(start(AskSomebodyActivity.class, askHer()));
	}

	@Test
	public void aPhotoTakenWhileTheSystemRecreatedTheScreenIsShown() throws Exception {
		startTheApp();
		logIn();
		PfConfig.getInstance(RuntimeEnvironment.getApplication()).setFirstInAsk(false);
		// Each screen is built and set up through a controller so it can be recreated midway.
		photoAcrossRecreation(Robolectric.buildActivity(AskActivity.class).setup());
		photoAcrossRecreation(Robolectric.buildActivity(AskSomebodyActivity.class, askHer()).setup());
	}

	@Test
	public void askingHerFromHerPageReachesHerAskedToMeList() throws Exception {
		startTheApp();
		logIn();
		JSONObject her = newUser(firstMonthDueDate());
		Intent intent = new Intent().putExtra("authorid", her.getString("uid")).putExtra("author", her.getString("username"));
		OtherUser page = start(OtherUser.class, intent);
		page.findViewById(R.id.right_button).performClick();
		Intent next = nextStarted(page);
		assertEquals(AskSomebodyActivity.class.getName(), next.getComponent().getClassName());

		AskSomebodyActivity ask = start(AskSomebodyActivity.class, next);
		assertEquals(her.getString("username"), ((TextView) ask.findViewById(R.id.title)).getText().toString());
		publish(ask, "");
		assertEquals("问题不能为空", ShadowToast.getTextOfLatestToast());
		publish(ask, "痛");
		assertEquals("提交的问题不得少于2个字", ShadowToast.getTextOfLatestToast());
		publish(ask, "你家宝宝几点睡");
		waitForToast("提问成功");
		assertTrue(ask.isFinishing());

		ask = start(AskSomebodyActivity.class, next);
		pictureFromAlbum(ask);
		takePhoto(ask, R.id.picture_ib);
		assertTrue(((ImageView) ask.findViewById(R.id.pic_iv)).getDrawable() != null);
		// Reset so the wait below cannot match the toast left by the first question.
		ShadowToast.reset();
		publish(ask, "你家宝宝穿几件");
		waitForToast("提问成功");
		assertTrue(ask.isFinishing());
		// Newest first: the photo question is row 0, and both questions are listed.
		JSONArray asked = call(MamaConfig.getAskMeUrl(), "touid", her.getString("uid")).getJSONArray("list");
		assertEquals(2, asked.length());
		assertEquals("你家宝宝穿几件", asked.getJSONObject(0).getString("title"));
		assertTrue(call(MamaConfig.getAnswerDetailUrl(), "qid", asked.getJSONObject(0).getString("id")).getString("description").startsWith("<img src="));
	}

	@Test
	public void sharingGoesToSinaAndToQqWhichSignsInOnce() throws Exception {
		startTheApp();
		AskActivity ask = loggedInAsk();
		File photo = pictureFromAlbum(ask);
		// Sharing stays disabled until the question has text.
		assertFalse(ask.findViewById(R.id.share_ib).isEnabled());
		((EditText) ask.findViewById(R.id.contentEt)).setText("准妈妈能喝咖啡吗");
		ask.findViewById(R.id.share_ib).performClick();
		Intent next = nextStarted(ask);
		assertEquals(MyShareActivity.class.getName(), next.getComponent().getClassName());
		MyShareActivity share = start(MyShareActivity.class, next);

		share.findViewById(R.id.button_sina).performClick();
		assertEquals(SHARE_MEDIA.SINA, UMServiceFactory.lastShareMedia);
		assertEquals("准妈妈能喝咖啡吗" + share.getString(R.string.share_suffix), UMServiceFactory.lastShareText);
		// The shared image bytes are exactly those of the album file.
		assertArrayEquals(Files.readAllBytes(photo.toPath()), UMServiceFactory.lastShareImage);

		// The first QQ tap signs in and saves the openid, but no request result is set yet, so the
		// share fails; the second tap, with no login answer and ret 0, succeeds without signing in
		// again.
		Tencent.setLoginResponse(new JSONObject().put("openid", "qq-openid").put("access_token", "qq-token").put("expires_in", 7776000));
		share.findViewById(R.id.button_tencent).performClick();
		waitForToast("分享失败");
		assertEquals("qq-openid", PfConfig.getInstance(share).getQQOpenId());
		Tencent.setLoginResponse(null);
		Tencent.setRequestResult(new JSONObject().put("ret", 0));
		share.findViewById(R.id.button_tencent).performClick();
		waitForToast("分享成功");
		assertEquals("准妈妈能喝咖啡吗", Tencent.lastRequestParams.getString("comment"));
	}

	/**
	 * Unlike the account tests' helper, this sets no user name.
	 */
	private JSONObject logIn() throws Exception {
		JSONObject user = newUser(firstMonthDueDate());
		PfConfig pf = PfConfig.getInstance(RuntimeEnvironment.getApplication());
		pf.setLoginToken(user.getString("hash"));
		pf.setLoginUid(user.getString("uid"));
		pf.setIsLogin(true);
		return user;
	}

	private AskActivity loggedInAsk() throws Exception {
		logIn();
		PfConfig.getInstance(RuntimeEnvironment.getApplication()).setFirstInAsk(false);
		return start(AskActivity.class);
	}

	/** Opens a new user's page and taps its ask button; returns the intent for AskSomebodyActivity. */
	private static Intent askHer() throws Exception {
		JSONObject her = newUser(firstMonthDueDate());
		OtherUser page = start(OtherUser.class, new Intent().putExtra("authorid", her.getString("uid")).putExtra("author", her.getString("username")));
		page.findViewById(R.id.right_button).performClick();
		return nextStarted(page);
	}

	/** Types 宝宝, puts the cursor before it and dictates 80 characters: 宝宝 stays, the heard text is cut to 48. */
	private static void dictateBeforeTheText(Activity screen) {
		EditText content = (EditText) screen.findViewById(R.id.contentEt);
		content.setText("宝宝");
		content.setSelection(0);
		String heard = "一二三四五六七八九十一二三四五六七八九十一二三四五六七八九十一二三四五六七八九十";
		RecognizerDialog.setResultText(heard + heard);
		screen.findViewById(R.id.voice).performClick();
		// 2 typed characters plus 48 heard ones, 40 + 8, fill the 50-character limit.
		assertEquals("宝宝" + heard + heard.substring(0, 8), content.getText().toString());
	}

	/** Takes a photo while the system recreates the screen behind the camera; the preview shows it. */
	private static void photoAcrossRecreation(ActivityController<? extends Activity> screen) throws Exception {
		Intent camera = pick(screen.get(), R.id.picture_ib, R.id.paiBtn).intent;
		// The picture is written before recreation, so the new screen must find it through the
		// output Uri the old one chose.
		try (OutputStream out = screen.get().getContentResolver().openOutputStream((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
			ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "jpg", out);
		}
		screen.recreate();
		// The result reaches the recreated instance with request code 0 and no data.
		shadowOf(screen.get()).callOnActivityResult(0, Activity.RESULT_OK, null);
		assertNotNull(((ImageView) screen.get().findViewById(R.id.pic_iv)).getDrawable());
	}

	/** Types the text (with the box focused, as after a tap) and taps the publish button. */
	private static void publish(Activity screen, String title) {
		EditText content = (EditText) screen.findViewById(R.id.contentEt);
		// Focus is set first, as a tap would, before the text is typed.
		shadowOf(screen).setCurrentFocus(content);
		content.setText(title);
		screen.findViewById(R.id.right_button).performClick();
	}

	/** Picks a 400x300 photo of the app's files folder from the album; returns the photo. */
	private static File pictureFromAlbum(Activity screen) throws Exception {
		// A unique name keeps each call from overwriting an earlier photo.
		File photo = new File(screen.getFilesDir(), "album" + System.nanoTime() + ".jpg");
		writePicture(photo);
		ShadowActivity.IntentForResult album = pick(screen, R.id.picture_ib, R.id.selectBtn);
		shadowOf(screen).receiveResult(album.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pic_iv).getVisibility());
		return photo;
	}

	/** Taps the picture button and the dialog's camera or album button; returns the request it made. */
	private static ShadowActivity.IntentForResult pick(Activity screen, int pictureButton, int button) {
		screen.findViewById(pictureButton).performClick();
		ShadowDialog.getLatestDialog().findViewById(button).performClick();
		// The request is also recorded as a plain started intent; taking it here keeps a later
		// nextStarted on this screen from reading it.
		shadowOf(screen).getNextStartedActivity();
		return shadowOf(screen).getNextStartedActivityForResult();
	}

	/** Starts the app as its launcher does, with a memory card, which makes the camera folder. */
	static void startTheApp() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The launcher screen's next intent is read only to drain it.
		nextStarted(start(FirstViewActivity.class));
	}

	/** Taps the picture button and 拍照, and writes a 400x300 photo to the camera's output, as a camera does. */
	static void takePhoto(Activity screen, int pictureButton) throws Exception {
		Intent camera = pick(screen, pictureButton, R.id.paiBtn).intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		try (OutputStream out = screen.getContentResolver().openOutputStream((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
			ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "jpg", out);
		}
		// No data intent is sent; the app has to read the photo from the output file it named.
		shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, null);
	}

	private static void writePicture(File file) throws Exception {
		ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "jpg", file);
	}

	private static void waitForToast(final String text) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	/**
	 * Scans the response's list for an entry whose id equals qid.
	 */
	private static boolean listed(JSONObject data, String qid) throws Exception {
		JSONArray list = data.getJSONArray("list");
		for (int i = 0; i < list.length(); i++) {
			if (qid.equals(list.getJSONObject(i).getString("id"))) {
				return true;
			}
		}
		return false;
	}
}

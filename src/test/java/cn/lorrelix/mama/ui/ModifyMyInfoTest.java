/*
 * Drives ModifyMyInfoActivity from the My page. openMyInfo waits for HomeActivity to show the user
 * name, taps the profile header, and starts the activity from the intent HomeActivity fired. The
 * first test changes the stage through a WheelView dialog and the due date through a
 * DatePickerDialog, saves, and reads the values back from the server. It then uploads avatars by
 * camera and by album and checks that HomeActivity shows the newer one. The second test loads
 * cities with CityUtil and picks one from the city wheel.
 */
package cn.lorrelix.mama.ui;

import static cn.lorrelix.mama.ui.MyPageTest.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import cn.lorrelix.mama.AppTestBase;
import cn.lorrelix.mama.common.WheelView;
import cn.lorrelix.mama.config.MamaConfig;
import cn.lorrelix.mama.sharedata.SharedData;
import cn.lorrelix.mama.util.CityUtil;

import java.awt.image.BufferedImage;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ModifyMyInfoTest extends AppTestBase {

	@Test
	public void stageDateAndAvatarAreSavedAndTheMyPageShowsTheAvatar() throws Exception {
		AskTest.startTheApp();
		JSONObject me = newUser("0");
		MyPageTest.logIn(me);
		ModifyMyInfoActivity info = openMyInfo(start(HomeActivity.class));
		assertEquals("准备怀孕", text(info, R.id.btn_state));
		info.findViewById(R.id.relative1).performClick();
		Dialog wheel = ShadowDialog.getLatestDialog();
		((WheelView) wheel.findViewById(R.id.city)).setCurrentItem(1);
		wheel.findViewById(R.id.dialog_right_button).performClick();
		assertEquals("正在怀孕", text(info, R.id.btn_state));
		info.findViewById(R.id.relative2).performClick();
		Calendar due = Calendar.getInstance();
		// A due date 100 days from today; the age text the server returns for that date is checked
		// below.
		due.add(Calendar.DAY_OF_MONTH, 100);
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(due.get(Calendar.YEAR), due.get(Calendar.MONTH), due.get(Calendar.DAY_OF_MONTH));
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling lets the picker's click finish on the main looper before saving.
		shadowOf(Looper.getMainLooper()).idle();
		MyQuestionTest.waitForToastAfterClick(info.findViewById(R.id.right_button), "修改成功");
		JSONObject saved = call(MamaConfig.getUserInfoUrl(), "hash", me.getString("hash"), "uid", me.getString("uid"));
		// The server must hold the picked date, formatted as yyyy-MM-dd, in bday, and the matching
		// age text in age.
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(due.getTime()) + " 孕7个月", saved.getString("bday") + " " + saved.getString("age"));

		AskTest.takePhoto(info, R.id.modify_avatar_layout);
		AccountTest.waitForToast("头像上传成功");
		// Resetting toasts makes the wait below see only the album upload's toast, not the one
		// left by the camera upload.
		ShadowToast.reset();
		info.findViewById(R.id.modify_avatar_layout).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.selectBtn).performClick();
		// The album choice starts an activity for result; its intent is needed to hand back the
		// picture.
		Intent album = shadowOf(info).getNextStartedActivityForResult().intent;
		File png = new File(RuntimeEnvironment.getApplication().getCacheDir(), "me.png");
		// A 60 by 40 PNG in the cache dir is returned as the album result's data Uri.
		ImageIO.write(new BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB), "png", png);
		shadowOf(info).receiveResult(album, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "头像上传成功".equals(ShadowToast.getTextOfLatestToast());
			}
		});
		info.findViewById(R.id.left_button).performClick();
		// Going back starts HomeActivity, whose avatar is then awaited until its bitmap is 60
		// wide, the album picture's width.
		final ImageView avatar = (ImageView) start(HomeActivity.class, nextStarted(info)).findViewById(R.id.user_icon);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				Drawable d = avatar.getDrawable();
				return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap().getWidth() == 60;
			}
		});
	}

	@Test
	public void theCityRowOpensTheCityWheel() throws Exception {
		MyPageTest.logIn(newUser("0"));
		HomeActivity home = start(HomeActivity.class);
		// CityUtil fills SharedData.cityName; the wait below needs all 32 names before the wheel
		// is used.
		CityUtil.getCity(home);
		ModifyMyInfoActivity info = openMyInfo(home);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return SharedData.cityName.size() == 32;
			}
		});
		assertEquals("广州", text(info, R.id.btn_location));
		info.findViewById(R.id.relative3).performClick();
		Dialog wheel = ShadowDialog.getLatestDialog();
		assertEquals("请选择城市", ((TextView) wheel.findViewById(R.id.title)).getText().toString());
		((WheelView) wheel.findViewById(R.id.city)).setCurrentItem(4);
		wheel.findViewById(R.id.dialog_right_button).performClick();
		assertEquals(SharedData.cityName.get(4), text(info, R.id.btn_location));
	}

	/** Taps the profile header of the My page once it shows the user. */
	private static ModifyMyInfoActivity openMyInfo(final HomeActivity home) throws Exception {
		// The header is tapped only after user_name has text, so the user's data has loaded.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return text(home, R.id.user_name).length() > 0;
			}
		});
		home.findViewById(R.id.user_info).performClick();
		return start(ModifyMyInfoActivity.class, nextStarted(home));
	}
}

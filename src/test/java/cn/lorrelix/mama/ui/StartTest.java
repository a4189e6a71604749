/*
 * Robolectric tests of the splash screen FirstViewActivity and of where it leads. On a first
 * start, it must register the device, save the stage, library and city data into preferences and
 * the database, create a .nomedia file, schedule two alarms, and open the guide, whose button
 * leads to the stage screen. Without a network, it shows a dialog and closes when the dialog is
 * confirmed. On a later start, it opens the home page, whose list shows the same-stage questions
 * ten at a time; a footer tap loads more, and the home tab resets the list to the first page.
 */
package cn.lorrelix.mama.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.widget.HeaderViewListAdapter;
import android.widget.TextView;

import cn.lorrelix.mama.AppTestBase;
import cn.lorrelix.mama.common.PullToRefreshListViewNew;
import cn.lorrelix.mama.config.MamaConfig;
import cn.lorrelix.mama.config.PfConfig;
import cn.lorrelix.mama.database.DbHelperMamaAsk;
import cn.lorrelix.mama.server.ServerState;
import cn.lorrelix.mama.util.PhoneInfoUtil;
import cn.lorrelix.mama.util.SDcardUtil;

import java.io.File;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

public class StartTest extends AppTestBase {

	@Test
	public void firstStartRegistersDeviceLoadsReferenceDataAndOpensTheGuide() throws Exception {
		final Context app = RuntimeEnvironment.getApplication();
		// External storage must report itself as mounted for the .nomedia file under SDcardUtil's
		// root to be created.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		final FirstViewActivity splash = start(FirstViewActivity.class);
		final PfConfig pf = PfConfig.getInstance(app);
		// The loading runs in the background, so the test polls until all three saved flags are
		// set.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return pf.getStageSaved() && pf.getLibrarySaved() && pf.getCitySaved();
			}
		});
		String device = PhoneInfoUtil.getInstance(app).getDeviceId();
		// A device id that is null is looked up on the server as the empty string.
		assertTrue(ServerState.deviceRegistered(server, device == null ? "" : device));
		DbHelperMamaAsk db = new DbHelperMamaAsk(app).open();
		// The counts match the test server's reference data: 52 stages and 32 cities.
		assertEquals(52, db.getAllStageName().size());
		assertEquals(32, db.getAllCityName().size());
		assertFalse(db.getAllLibBigType().isEmpty());
		assertTrue(new File(SDcardUtil.getRoot(), "mamaAsk/motherAsk/.nomedia").exists());
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// A first start schedules exactly two alarms.
		assertEquals(2, shadowOf(alarms).getScheduledAlarms().size());

		assertEquals(GuideActivity.class.getName(), nextStarted(splash).getComponent().getClassName());
		GuideActivity guide = start(GuideActivity.class);
		guide.findViewById(R.id.first_login_btn).performClick();
		assertEquals(SettingStageActivity.class.getName(), nextStarted(guide).getComponent().getClassName());
	}

	@Test
	public void withoutNetworkTheSplashSaysSoAndCloses() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network info, the app sees no connection.
		shadowOf(cm).setActiveNetworkInfo(null);
		final FirstViewActivity splash = start(FirstViewActivity.class);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowAlertDialog.getLatestAlertDialog() != null;
			}
		});
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(splash.getString(R.string.net_enable_tips_label), shadowOf(dialog).getMessage().toString());
		// Confirming the dialog, then idling so its posted work runs, must leave the splash
		// finishing.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(splash.isFinishing());
	}

	@Test
	public void laterStartOpensTheHomePageOnTheSameStageQuestions() throws Exception {
		JSONObject mother = newUser(firstMonthDueDate());
		for (int i = 1; i <= 12; i++) {
			// Twelve questions with age id 0, posted by a user in the first month, make sure there
			// are more than one page of same-stage questions.
			call(MamaConfig.getSubmitQuestion(), "hash", mother.getString("hash"), "title", "第" + i + "个同龄问题",
					"description", "", "cid1", "", "cid2", "", "ageid", "0", "cityid", "");
		}
		// With the first-start flag cleared, the splash goes to the home page instead of the
		// guide.
		PfConfig.getInstance(RuntimeEnvironment.getApplication()).setFirstStartApp(false);
		FirstViewActivity splash = start(FirstViewActivity.class);
		assertEquals(FirstPageActivityNew.class.getName(), nextStarted(splash).getComponent().getClassName());

		FirstPageActivityNew home = start(FirstPageActivityNew.class);
		final PullToRefreshListViewNew list = (PullToRefreshListViewNew) home.findViewById(R.id.First_page_center_listView);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Twelve questions exist, but the first page holds only ten.
				return rows(list) == 10;
			}
		});
		HeaderViewListAdapter adapter = (HeaderViewListAdapter) list.getAdapter();
		// Position 0 is a header, so position 1 is the first question: the newest one, number 12.
		android.view.View row = adapter.getView(1, null, list);
		assertEquals("第12个同龄问题", ((TextView) row.findViewById(R.id.title_tv)).getText().toString());
		assertEquals(mother.getString("username"), ((TextView) row.findViewById(R.id.author_tv)).getText().toString());
		assertEquals("0", ((TextView) row.findViewById(R.id.answers_tv)).getText().toString());

		// The last position is the footer; clicking it loads the next page, which adds the
		// remaining rows.
		adapter.getView(adapter.getCount() - 1, null, list).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return rows(list) > 10;
			}
		});
		// The home tab shows the first page again, not once more after the pages shown.
		home.findViewById(R.id.btnFirst).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return rows(list) == 10;
			}
		});
	}

	/**
	 * Counts only the wrapped adapter's rows, leaving out the header and footer; it gives 0 while
	 * the list has no adapter yet, so the waits can poll safely from the start.
	 */
	private static int rows(PullToRefreshListViewNew list) {
		HeaderViewListAdapter adapter = (HeaderViewListAdapter) list.getAdapter();
		return adapter == null || adapter.getWrappedAdapter() == null ? 0 : adapter.getWrappedAdapter().getCount();
	}
}

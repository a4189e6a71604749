/*
 * Splash screen that prepares the app and then routes the user after a fixed delay. onCreate
 * schedules repeating alarms for GetUserInfoService and PushService, resets some PfConfig flags,
 * loads city data once and creates a cache directory on external storage. Three seconds later a
 * Timer task checks the network on its background thread. With no network it messages mHandler,
 * which shows a dialog on the main thread whose OK button finishes the activity. Otherwise it
 * redirects to GuideActivity on the first start, or to FirstPageActivityNew after that.
 */
package cn.lorrelix.mama.ui;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import cn.lorrelix.mama.config.PfConfig;
import cn.lorrelix.mama.sharedata.SharedData;
import cn.lorrelix.mama.util.CityUtil;
import cn.lorrelix.mama.util.DialogUtil;
import cn.lorrelix.mama.util.IntentUtil;
import cn.lorrelix.mama.util.NetUtil;
import cn.lorrelix.mama.util.SDcardUtil;
import cn.lorrelix.mama.util.SlideUtil;

import com.umeng.analytics.MobclickAgent;
import com.umeng.common.Log;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

public class FirstViewActivity extends Activity {
	
    private static final String TAG = "FirstViewActivity";
	
	/**
	 * Created during field initialisation on the main thread, so handleMessage runs there. The
	 * timer thread cannot show a dialog itself, so it sends an empty message whose contents are
	 * ignored.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			DialogUtil.getInstance().showDialog(FirstViewActivity.this, R.string.app_name,
			getString(R.string.net_enable_tips_label), getString(R.string.ok_label), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					FirstViewActivity.this.finish();
				}
			});
		};
	};
	
	private Timer mTimer;
	/**
	 * Both are static and overwritten by setPoll, so pendingIntent ends up holding the PushService
	 * intent.
	 */
	public static AlarmManager alarmManager;
	public static PendingIntent pendingIntent;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_first);
		PfConfig.getInstance(this).setIsPopupUpdate(true);
		setPoll();
		MobclickAgent.updateOnlineConfig(this);
		SlideUtil.getStageAndLibrary(this);
		// City data is fetched only while the shared list is empty, so returning to the splash
		// screen does not reload it.
		if (SharedData.cityName.size() == 0) {
			//get city
			CityUtil.getCity(this);
		}
		
		PfConfig.getInstance(this).setLocationStatus(0);
		Log.LOG = true;
		mTimer = new Timer();
		initApp();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	private void initApp() {
		createCacheDir();
		// The task runs on the Timer's own thread after 3000 ms, which is why the no-network path
		// goes through mHandler.
		mTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				if (!NetUtil.enable(FirstViewActivity.this)) {
					mHandler.sendEmptyMessage(0);
					return;
				}
				
				if (PfConfig.getInstance(FirstViewActivity.this).getFirstStartApp()) {
					IntentUtil.redirect(FirstViewActivity.this, GuideActivity.class, true, null);
				} else {
					IntentUtil.redirect(FirstViewActivity.this, FirstPageActivityNew.class, true, null);
				}
			}
		}, 3000);
	}
	/**
	 * Builds <root>/mamaAsk/motherAsk/ one level at a time, because mkdir does not create missing
	 * parents. The path is saved with a trailing slash even if mkdir then fails. With no SD card
	 * nothing is created and no path is saved.
	 */
	private void createCacheDir() {
		if (SDcardUtil.sdcardExists()) {
			String rootDir = SDcardUtil.getRoot().getAbsolutePath();
			try {
				File mamaAskDir = new File(rootDir + "/mamaAsk");
				if (!mamaAskDir.exists())
					mamaAskDir.mkdir();
				File fileDir = new File(mamaAskDir.getAbsoluteFile() + "/motherAsk");
				PfConfig.getInstance(this).setDirPath(fileDir.getAbsolutePath() + "/");
				if (!fileDir.exists())
					fileDir.mkdir();
				// An empty .nomedia file stops the Android media scanner from indexing the cached
				// files.
				File nomedia = new File(fileDir.getAbsoluteFile() + "/.nomedia");
				if (!nomedia.exists())
					nomedia.createNewFile();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	private void setPoll(){
        alarmManager = (AlarmManager)getSystemService(ALARM_SERVICE);
        // Both PendingIntents use request code 0 and flags 0, but they target different service
        // classes, so they stay distinct and neither replaces the other.
        pendingIntent =PendingIntent.getService(this, 0, new Intent(this, GetUserInfoService.class), 0);
        // A trigger time of 0 is already past, so the first start is immediate. After that it
        // repeats every 1000*60*5 = 300000 ms, which is five minutes. RTC alarms do not wake a
        // sleeping device.
        alarmManager.setRepeating(AlarmManager.RTC, 0, 1000 * 60 * 5,  pendingIntent);
        pendingIntent =PendingIntent.getService(this, 0, new Intent(this, PushService.class), 0);
        alarmManager.setRepeating(AlarmManager.RTC, 0, AlarmManager.INTERVAL_DAY,  pendingIntent);
	}
}

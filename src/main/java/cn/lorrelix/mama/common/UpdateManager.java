/*
 * Checks for a newer app version and, if the user agrees, downloads and opens the package.
 * checkUpdate fetches JSON on a background thread and posts SHOW_NOTICE. The notice's update
 * button opens the progress dialog, which starts downloadApk. The download thread reports DOWNLOAD
 * percentages and then DOWNLOAD_FINISH, on which the file is handed to the installer. mVersion,
 * mApkUrl and mCancelUpdate are written on one thread and read on another.
 */
package cn.lorrelix.mama.common;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.lorrelix.mama.config.MamaConfig;
import cn.lorrelix.mama.config.PfConfig;
import cn.lorrelix.mama.protocol.HttpUtils;
import cn.lorrelix.mama.ui.R;
import cn.lorrelix.mama.ui.app.MamaAskApplication;

/**
 * 检查更新：有新版本时提示，可以下载安装包
 */
public class UpdateManager {

	private static final int SHOW_NOTICE = 1;
	private static final int DOWNLOAD = 2;
	private static final int DOWNLOAD_FINISH = 3;

	private Context mContext;
	private String mVersion;
	private String mDescription;
	private String mApkUrl;
	private File mApkFile;
	private Dialog mDownloadDialog;
	private ProgressBar mProgress;
	private boolean mCancelUpdate;

	/**
	 * The worker threads send messages here, so the dialogs and the progress bar are touched on
	 * the thread that created this handler.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SHOW_NOTICE:
				showNoticeDialog();
				break;
			case DOWNLOAD:
				mProgress.setProgress(msg.arg1);
				break;
			case DOWNLOAD_FINISH:
				mDownloadDialog.dismiss();
				installApk();
				break;
			}
		}
	};

	public UpdateManager(Context context) {
		this.mContext = context;
	}

	/**
	 * 在后台取服务器上的版本，比当前版本新时弹出更新提示
	 */
	public void checkUpdate() {
		new Thread() {
			@Override
			public void run() {
				// An empty or null response ends the check without a notice.
				String result = HttpUtils.get(MamaConfig.getVersionUrl());
				if (TextUtils.isEmpty(result)) {
					return;
				}
				try {
					JSONObject json = new JSONObject(result);
					// The body must have status 1 and a data object holding version and url, with
					// description optional. Any other status, or a missing field that makes
					// getString throw, ends the check.
					if (json.getInt("status") != 1) {
						return;
					}
					JSONObject data = json.getJSONObject("data");
					mVersion = data.getString("version");
					mDescription = data.optString("description");
					mApkUrl = data.getString("url");
				} catch (JSONException e) {
					e.printStackTrace();
					return;
				}
				// Only a strictly newer server version triggers the notice.
				if (compareVersion(mVersion, MamaAskApplication.getAppVersionName(mContext)) > 0) {
					mHandler.sendEmptyMessage(SHOW_NOTICE);
				}
			}
		}.start();
	}

	/**
	 * 按点分的数字比较版本号，v1 较新时返回正数
	 */
	private static int compareVersion(String v1, String v2) {
		// Splits on literal dots and compares part by part, with a missing or empty part counting
		// as 0. For example, "1.10" vs "1.9" returns 10 - 9 = 1, and "2.0" vs "2" returns 0.
		String[] a = v1.split("\\.");
		String[] b = v2.split("\\.");
		for (int i = 0; i < Math.max(a.length, b.length); i++) {
			int x = i < a.length && a[i].length() > 0 ? Integer.parseInt(a[i]) : 0;
			int y = i < b.length && b[i].length() > 0 ? Integer.parseInt(b[i]) : 0;
			if (x != y) {
				return x - y;
			}
		}
		return 0;
	}

	private void showNoticeDialog() {
		View view = LayoutInflater.from(mContext).inflate(R.layout.softupdate_layout, null);
		((TextView) view.findViewById(R.id.upgrade_description)).setText(mDescription);
		((TextView) view.findViewById(R.id.tv_version_name)).setText(mContext.getString(R.string.soft_update_version_name) + mVersion);
		final CheckBox alertSeven = (CheckBox) view.findViewById(R.id.isAlertSeven);

		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(R.string.soft_update_title);
		builder.setView(view);
		builder.setPositiveButton(R.string.soft_update_updatebtn, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				showDownloadDialog();
			}
		});
		builder.setNegativeButton(R.string.soft_update_later, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		// This runs however the dialog closes, including through either button, so the checkbox is
		// honoured for both update and later.
		builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// 一周内不再提醒：记下这次提示的时间
				if (alertSeven.isChecked()) {
					PfConfig.getInstance(mContext).setAlertUpgradeTime(System.currentTimeMillis());
				}
			}
		});
		builder.create().show();
	}

	private void showDownloadDialog() {
		View view = LayoutInflater.from(mContext).inflate(R.layout.softupdate_progress, null);
		mProgress = (ProgressBar) view.findViewById(R.id.update_progress);

		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(R.string.soft_updating);
		builder.setView(view);
		// Back presses cannot close this dialog, so only the cancel button stops the download.
		builder.setCancelable(false);
		builder.setNegativeButton(R.string.soft_update_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// The download loop checks this flag before each read, so it stops after the
				// current chunk and never sends DOWNLOAD_FINISH.
				mCancelUpdate = true;
			}
		});
		mDownloadDialog = builder.create();
		mDownloadDialog.show();
		downloadApk();
	}

	/**
	 * 在后台下载安装包，存到应用的文件目录
	 */
	private void downloadApk() {
		// The file goes in the app's external files directory under a name built from the version,
		// and an existing file of that name is overwritten.
		mApkFile = new File(mContext.getExternalFilesDir(null), "mamaAsk_" + mVersion + ".apk");
		new Thread() {
			@Override
			public void run() {
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(mApkUrl).openConnection();
					// This is -1 when the server sends no length, and in that case no progress
					// messages are sent.
					int length = conn.getContentLength();
					InputStream is = conn.getInputStream();
					FileOutputStream fos = new FileOutputStream(mApkFile);
					byte[] buf = new byte[4096];
					int count = 0;
					int read;
					while (!mCancelUpdate && (read = is.read(buf)) != -1) {
						fos.write(buf, 0, read);
						count += read;
						if (length > 0) {
							// The percentage is computed in long so that count * 100 cannot
							// overflow on large files. For example, 2048 of 8192 bytes gives 25.
							mHandler.obtainMessage(DOWNLOAD, (int) (count * 100L / length), 0).sendToTarget();
						}
					}
					fos.close();
					is.close();
					conn.disconnect();
					if (!mCancelUpdate) {
						mHandler.sendEmptyMessage(DOWNLOAD_FINISH);
					}
				} catch (IOException e) {
					e.printStackTrace();
					mDownloadDialog.dismiss();
				}
			}
		}.start();
	}

	private void installApk() {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// The package MIME type makes the system open the file with its installer. NEW_TASK lets
		// startActivity work from a context that is not an Activity.
		intent.setDataAndType(Uri.fromFile(mApkFile), "application/vnd.android.package-archive");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(intent);
	}
}

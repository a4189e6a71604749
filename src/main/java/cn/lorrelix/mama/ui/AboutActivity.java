/*
 * Shows the About screen. It sets the title bar text, hands the left button to BackListener, and
 * appends the app's version name from MamaAskApplication to a label.
 */
package cn.lorrelix.mama.ui;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import cn.lorrelix.mama.common.BackListener;
import cn.lorrelix.mama.ui.app.MamaAskApplication;

/**
 * 关于
 */
public class AboutActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		((TextView) findViewById(R.id.title)).setText(R.string.about);
		findViewById(R.id.left_button).setOnClickListener(new BackListener(this));
		TextView versionName = (TextView) findViewById(R.id.tv_version_name);
		versionName.setText(getString(R.string.version_name) + MamaAskApplication.getAppVersionName(this));
	}
}

/*
 * Click listener that finishes the given activity, making any view it is attached to close that
 * screen.
 */
package cn.lorrelix.mama.common;

import android.app.Activity;
import android.view.View;

public class BackListener implements View.OnClickListener {
	private Activity mContext;

	public BackListener(Activity context) {
		this.mContext = context;
	}

	public void onClick(View v) {
		mContext.finish();
	}
}

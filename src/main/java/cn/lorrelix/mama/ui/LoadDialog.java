/*
 * Loading dialog built on the loaddialog style and load_dialog layout. setMessage sets its msg
 * text at any time after construction.
 */
package cn.lorrelix.mama.ui;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

/**
 * 加载中的对话框
 */
public class LoadDialog extends Dialog {

	private TextView mMessage;

	public LoadDialog(Context context) {
		super(context, R.style.loaddialog);
		setContentView(R.layout.load_dialog);
		mMessage = (TextView) findViewById(R.id.msg);
	}

	public void setMessage(String message) {
		mMessage.setText(message);
	}
}

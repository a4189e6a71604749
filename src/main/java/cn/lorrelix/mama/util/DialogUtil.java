/*
 * Shows dialogs for the app: custom-view dialogs anchored at the bottom, alert dialogs with one or
 * two buttons, a centered picture dialog sized from the screen, and a spinner progress dialog. The
 * instance methods come from a lazily created shared instance, which holds the one progress dialog
 * that dismissProgressBar closes; showPicDialog is static. Each show method builds a new dialog,
 * shows it and returns it, so the caller can dismiss it later.
 */
package cn.lorrelix.mama.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import cn.lorrelix.mama.ui.R;
import cn.lorrelix.mama.ui.app.MamaAskApplication;

/**
 * 对显示对话框的处理
 */
public class DialogUtil {
	
	private static DialogUtil dialogUtil;
	
	private ProgressDialog mDialog;
	
	public static DialogUtil getInstance() {
		createDialogUtil();
		return dialogUtil;
	}
	
	private static void createDialogUtil() {
		if (dialogUtil == null) {
			dialogUtil = new DialogUtil();
		}
	} 		
	
	public Dialog showDialog (Context context, View view, Integer style) {
		Dialog dlg = new Dialog(context, style);
		dlg.setCanceledOnTouchOutside(true);
		dlg.setContentView(view);
		if (!dlg.isShowing  ()) {
			dlg.show();		
			// Anchors the dialog to the bottom edge of the screen.
			dlg.getWindow().setGravity(Gravity.BOTTOM);
		}
		return dlg;
	}	
	
	public Dialog showDialog(Context context, int titleId , String msg , String btnStr , DialogInterface.OnClickListener l) {
		Dialog dlg = new AlertDialog.Builder(context).setIcon(android.R.drawable.ic_dialog_alert).setTitle(titleId)   
				.setPositiveButton(btnStr, l).setMessage(msg).create();
		if (!dlg.isShowing()) {
			dlg.show();
		}
		return dlg;
	}
	
	public Dialog showDialog(final Context context, int titleId, String msg, CharSequence btnOK, DialogInterface.OnClickListener ok , CharSequence btnCancel , DialogInterface.OnClickListener cancel) {
		Dialog dlg = new AlertDialog.Builder(context).setTitle(titleId)   
				.setMessage(msg)
				.setPositiveButton(btnOK, ok)
				.setNegativeButton(btnCancel, cancel)
				.setCancelable(false).create();
		if (!dlg.isShowing()) {
			dlg.show();
		}
		return dlg;
	}
	
	/**
	 * Unlike the overload above, this one sets no message, so only the title and one button
	 * appear, and the back key cannot close it.
	 */
	public Dialog showDialog(final Context context, int titleId, String msg, CharSequence btnOK, DialogInterface.OnClickListener ok) {
		Dialog dlg = new AlertDialog.Builder(context).setTitle(titleId)   
				.setPositiveButton(btnOK, ok)
				.setCancelable(false).create();
		if (!dlg.isShowing()) {
			dlg.show();
		}
		return dlg;
	}

	public void showProgressBar(Context context, String msg) {
		
		// Each call replaces the stored reference, so dismissProgressBar closes only the most
		// recently shown progress dialog.
		mDialog = new ProgressDialog(context);

		mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mDialog.setMessage(msg);
		if (!mDialog.isShowing()) {
			mDialog.show();
		}
	}
	
	public void dismissProgressBar() {
		if (mDialog != null) {
			if (mDialog.isShowing()) {
				mDialog.dismiss();
			}
		}
	}
	
	
	public static Dialog showPicDialog(Activity act, Bitmap bitmap) {
    	View view = act.getLayoutInflater().inflate(R.layout.act_pic_show_layout, null);
    	ImageView iv = (ImageView)view.findViewById(R.id.wv_pic);
    	
    	// Example: on a 1080 x 1920 screen the picture dialog is 702 x 960 pixels (1080 x 0.65 and
    	// 1920 x 0.5).
    	int width = (int)(MamaAskApplication.getScreenWidth() * 0.65);
    	int height = (int)(MamaAskApplication.getScreenHeight() * 0.5);
    	iv.setImageBitmap(bitmap);
		Dialog dlg = new Dialog(act, R.style.PicDialog);
		dlg.setCanceledOnTouchOutside(true);
		dlg.setContentView(view);
		if (!dlg.isShowing  ()) {
			dlg.show();		
			dlg.getWindow().setGravity(Gravity.CENTER);
			// Writes the computed size into the window's layout attributes, so the dialog takes
			// that size rather than the layout's own.
			WindowManager.LayoutParams lp = dlg.getWindow().getAttributes();
			lp.width = width;
			lp.height = height;
			dlg.getWindow().setAttributes(lp);
		}
		return dlg;
    }


	
	
}

/*
 * Shows toasts from a string or a string resource id, plus a variant centered on screen.
 */
package cn.lorrelix.mama.util;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

public class ToastUtil {
	public static void show(Context context, String text){
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}
	public static void show(Context context, int resId){
		Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
	}
	/**
	 * 在屏幕中间显示
	 * **/
	public static void showInCenter(Context context, String text){
        Toast toast=Toast.makeText(context, text, 1000);  
        // Centered with zero x and y offsets.
        toast.setGravity(Gravity.CENTER,0,0);  
        toast.show(); 
	}

}

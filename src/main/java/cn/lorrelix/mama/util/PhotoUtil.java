/*
 * Captures the current activity's window into a bitmap, saves it as a PNG file on external storage
 * and returns its path. Also converts bitmaps to and from PNG byte arrays.
 */
package cn.lorrelix.mama.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 截屏图片生成工具
 */
public class PhotoUtil {
	
	/**
	 * 生成截图路径
	 */
	public static String getPhotoPath (Activity activity) {
		String photoPath = "/mnt/sdcard/jietu.jpg";
		
		View view = activity.getWindow().getDecorView();    
		DisplayMetrics dm = new DisplayMetrics();    
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);   
		int width = dm.widthPixels;
		int height = dm.heightPixels;
		// The bitmap is sized to the display metrics; ARGB_4444 uses two bytes per pixel.
		Bitmap bmp = Bitmap.createBitmap( width, height, Bitmap.Config.ARGB_4444 );
		Canvas canvas = new Canvas( bmp );
		view.draw( canvas );
		File f = new File (photoPath);
		try {
			if (!f.exists()) {
				f.createNewFile();
			}
			// PNG is lossless, so the quality value 10 has no effect, and the file keeps its .jpg
			// name while holding PNG data.
			boolean status = bmp.compress(Bitmap.CompressFormat.PNG, 10, new FileOutputStream(f));
			if(status) {
				Toast.makeText(activity, "截图成功", 5000).show();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		photoPath = f.getAbsolutePath();		
		return photoPath;
	}
	
	public static byte[] Bitmap2Bytes(Bitmap bm) {
		if (bm == null) {
			return null;
		}
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
		return baos.toByteArray();
	}
	
	public static Bitmap Bytes2Bimap(byte[] b) {
		// An empty array returns null instead of a bitmap.
		if (b.length != 0) {
			return BitmapFactory.decodeByteArray(b, 0, b.length);
		}else {
			return null;
		}
	}

}

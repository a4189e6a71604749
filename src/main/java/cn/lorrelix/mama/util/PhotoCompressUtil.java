/*
 * Shrinks photos before upload and starts the upload. UploadData decodes a downsampled copy of the
 * photo, saves it as a PNG in the app cache, and passes either that copy or the original file to
 * an UploadTask. When there is no path, it uploads with no file. calculateInSampleSize picks the
 * decode scale from the image bounds read in the first pass.
 */
package cn.lorrelix.mama.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import cn.lorrelix.mama.ui.app.MamaAskApplication;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Map;

public class PhotoCompressUtil {

	/**
	 * 图片压缩
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options,
			int reqWidth, int reqHeight) {
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		if (height > reqHeight || width > reqWidth) {

			// Calculate ratios of height and width to requested height and
			// width
			if (width > height) {
				// The scale comes from the shorter side. Example: a 3000 x 2000 image with a 100 x
				// 100 target is wider than it is tall, so the scale is round(2000 / 100) = 20.
				inSampleSize = Math.round((float) height / (float) reqHeight);

			} else {
				inSampleSize = Math.round((float) width / (float) reqWidth);
			}

		}

		return inSampleSize;

	}

	/**
	 * 文件压缩
	 */
	public static File decodeSampledBitmapFromPath(String photoPath,
			int reqWidth, int reqHeight) {
		File ret = null;
		// First decode with inJustDecodeBounds=true to check dimensions
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(photoPath, options);

		// Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
		// Decode bitmap with inSampleSize set
		if (options.inSampleSize <= 1) {
			return ret;
		}
		options.inJustDecodeBounds = false;
		Bitmap bm = BitmapFactory.decodeFile(photoPath, options);

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// PNG ignores the quality value and is lossless, so the copy can take more bytes than a
		// JPEG source even though it has fewer pixels.
		boolean isSuccess = bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
		if (isSuccess) {

			byte[] buffer = baos.toByteArray();	

			// The PNG copy goes to the app's own cache folder under the photo's name; the photo stays.
			ret = new File(MamaAskApplication.getInstance().getCacheDir(), new File(photoPath).getName());

			OutputStream outputStream;
			try {
				outputStream = new FileOutputStream(ret);
				BufferedOutputStream bos = new BufferedOutputStream(
						outputStream);
				bos.write(buffer);
				bos.close();
			} catch (Exception e) {
				// A failed write also returns null, which makes UploadData fall back to the
				// original file.
				ret = null;
				e.printStackTrace();
			}

		}
		return ret;
	}
	
	public static void UploadData (String actionUrl, String type, Map<String, String> map, 
					String photoPath, UploadTask.OnUploadListener listener){
		if(!TextUtils.isEmpty(photoPath)){
			File file = new File(photoPath);
			File fileCompress = decodeSampledBitmapFromPath(photoPath, 100, 100);
			if(null == fileCompress){
				new UploadTask(actionUrl, type, map, file, listener).execute();
			}else{
				new UploadTask(actionUrl, type, map, fileCompress, listener).execute();
			}
		}else{
			new UploadTask(actionUrl, type, map, null, listener).execute();
		}
	}
}

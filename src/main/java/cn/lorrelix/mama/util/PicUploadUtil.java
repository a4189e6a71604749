/*
 * Starts camera capture and gallery picks from the calling activity, and turns their results into
 * file paths for upload. The camera uses request code 0 and the gallery uses request code 1, so
 * the activity's onActivityResult can tell them apart. The camera's path is returned at once,
 * because the camera writes its photo to that file. Gallery results are resolved from content or
 * file URIs, and handlePic wraps an existing file for a multipart upload.
 */
package cn.lorrelix.mama.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Toast;

import cn.lorrelix.mama.config.MamaConfig;
import cn.lorrelix.mama.ui.R;

import java.io.File;

import org.apache.http.entity.mime.content.FileBody;

public class PicUploadUtil {
	/* 调用相机拍照，返回照片保存路径 */

	public static String startGetPicFromPai(Context context) {

		StringBuilder path = new StringBuilder();

		// Without external storage, no camera is started and an empty path is returned.
		if (SDcardUtil.sdcardExists()) {

			long time = System.currentTimeMillis();
			
			path.append(MamaConfig.getMamaCameraPath());		
			// The file name joins the current milliseconds with "avatar", so each shot gets a new
			// file.
			path.append(time).append("avatar").append(".jpg");
			File mFile = new File(path.toString().trim());

			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

			intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);

			// The camera writes the full-size photo to this file instead of returning a thumbnail.
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mFile));

			((Activity) context).startActivityForResult(intent, 0);

		} else {
			Toast.makeText(context, R.string.no_sdcard_label,
					Toast.LENGTH_SHORT).show();
		}
		
		return path.toString().trim();

	}

	
	/**
	 * 获取最新的照片的地址
	 */
	public static String getMostRecentPicturePath(Context context) {
		ContentResolver mResolver = context.getContentResolver();

		String[] projection = {MediaStore.Images.ImageColumns.DATA,
				MediaStore.Images.ImageColumns.DATE_ADDED,
				"MAX(" + MediaStore.Images.ImageColumns.DATE_ADDED + ")" };

		Cursor cursor = mResolver.query
				(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
						projection, null, null,
						MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME);

		String location = "";
		
		cursor.moveToFirst();
		// Walks every row and keeps the path from the last one, so the result is the last row in
		// bucket-name sort order; with no rows it returns an empty string.
		while (cursor.isAfterLast() == false) {
			location = cursor.getString (cursor.getColumnIndex
					(MediaStore.Images.ImageColumns.DATA));
			cursor.moveToNext();
		}
		
		cursor.close();
		
		return location;
	}

	public static void startGetPicFromPhotoAlbum(Context context) {

		try {
			Intent intent=new Intent(Intent.ACTION_GET_CONTENT);  
		    intent.setType("image/*");  
		    intent.addCategory(Intent.CATEGORY_OPENABLE);  
		    ((Activity)context).startActivityForResult(intent, 1);
		    
		}catch (Exception e) {
			e.printStackTrace();
		}
		
		    

	}	
	/**
	 * 通过返回的data获取到路径
	 */
	public static String getPhotoAlbumPath (Intent data, Context context) {

		Uri photoUri = data.getData();
		
		String photoPath = getFilepathFromUri(photoUri, context);
		
		return photoPath;
		
	}
	
	public static String getFilepathFromUri(Uri photoUri,Context context) {
		String photoPath = null;
		String scheme = photoUri.getScheme();
		// Any scheme other than content or file returns null.
		if (scheme.equals("content")) {
			photoPath = getRealPathFromURI(photoUri, context);
		}
		else if (scheme.equals("file")) {
			photoPath = photoUri.getPath();
		}
		return photoPath;
	}
	
	public static String getRealPathFromURI (Uri contentUri, Context context) {
		String[] proj = { MediaStore.Images.Media.DATA };
		@SuppressWarnings("deprecation")
		Cursor cursor = ((Activity) context).managedQuery(contentUri, proj, null, null, null);
		int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		cursor.moveToFirst();
		return cursor.getString(column_index);
		 
	}
	
	public static FileBody handlePic (String photoPath) {
		FileBody file = null;
		File fileout = new File (photoPath);
		// Returns null when no file exists at the path.
		if (fileout.exists()) {
			file = new FileBody(fileout);
		}
		return file;
	}
}

/*
 * Reports whether external storage is mounted with write access (read-only or removed media give
 * false) and returns its root directory.
 */
package cn.lorrelix.mama.util;

import java.io.File;

import android.os.Environment;

/**
 * SD卡
 */
public class SDcardUtil {

	public static boolean sdcardExists() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public static File getRoot() {
		return Environment.getExternalStorageDirectory();
	}
}

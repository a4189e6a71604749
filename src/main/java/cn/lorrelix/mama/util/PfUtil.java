/*
 * Wraps one SharedPreferences file with typed get and put calls. Each put commits synchronously
 * and returns whether the write succeeded. The file is opened on the first getInstance call, and
 * every later call uses the name given then; names passed afterwards are ignored.
 */
package cn.lorrelix.mama.util;

import android.content.Context;
import android.content.SharedPreferences;

public class PfUtil {
	private static PfUtil pfUtil;
	private static SharedPreferences mSharedPreference;
	
	public static PfUtil getInstance(Context context, String name) {
		createPfUtil(context, name);
		return pfUtil;
	}
	
	private static void createPfUtil(Context context, String name) {
		if (pfUtil == null) {
			pfUtil = new PfUtil();
			// MODE_PRIVATE makes the file readable only by this app.
			mSharedPreference = context.getSharedPreferences(name, Context.MODE_PRIVATE); 
		}
	}
	
	//String
	public String getString(String key, String defValue) {
		return mSharedPreference.getString(key, defValue);
	}
	//Long
	public Long getLong(String key, Long defValue) {
		// A null default is unboxed and throws NullPointerException; the same holds for the other
		// boxed getters and puts.
		return mSharedPreference.getLong(key, defValue);
	}
	//Float
	public Float getFloat(String key, Float defValue) {
		return mSharedPreference.getFloat(key, defValue);
	}
	//Boolean
	public Boolean getBoolean(String key, Boolean defValue) {
		return mSharedPreference.getBoolean(key, defValue);
	}
	//Integer
	public Integer getInteger(String key, Integer defValue) {
		return mSharedPreference.getInt(key, defValue);
	}
	
	//String
	public boolean putString(String key, String value) {
		SharedPreferences.Editor editor = mSharedPreference.edit();
		editor.putString(key, value);
		// commit writes before it returns, so it blocks the calling thread until the file is
		// saved.
		return editor.commit();
	}
	//Long
	public boolean putLong(String key, Long value) {
		SharedPreferences.Editor editor = mSharedPreference.edit();
		editor.putLong(key, value);
		return editor.commit();
	}
	//Float
	public boolean putFloat(String key, Float value) {
		SharedPreferences.Editor editor = mSharedPreference.edit();
		editor.putFloat(key, value);
		return editor.commit();
	}
	//Boolean
	public boolean putBoolean(String key, Boolean value) {
		SharedPreferences.Editor editor = mSharedPreference.edit();
		editor.putBoolean(key, value);
		return editor.commit();
	}
	//Integer
	public boolean putInteger(String key, Integer value) {
		SharedPreferences.Editor editor = mSharedPreference.edit();
		editor.putInt(key, value);
		return editor.commit();
	}
	
}

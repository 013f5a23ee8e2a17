/*
 * Reads and writes long and string values in the library's private preference file, with one
 * SharedPreferences per instance.
 */
package cn.selrilor.applib.utils;

import android.content.Context;
import android.content.SharedPreferences;

import cn.selrilor.applib.constants.HUCNConfig;

public class HucnPreference {
	private SharedPreferences sp;

	public HucnPreference(Context context) {
		sp = context.getSharedPreferences(HUCNConfig.PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
	}

	public long getLong(String key, long defValue) {
		return sp.getLong(key, defValue);
	}

	public void setLong(String key, long value) {
		// commit writes to disk before it returns, so a caller on the main thread waits for it.
		sp.edit().putLong(key, value).commit();
	}

	public String getString(String key, String defValue) {
		return sp.getString(key, defValue);
	}

	public void setString(String key, String value) {
		sp.edit().putString(key, value).commit();
	}
}

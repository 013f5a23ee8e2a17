/*
 * init opens the library's private preference file and keeps it in a static field; each further
 * call replaces it.
 */
package cn.selrilor.applib.utils;

import android.content.Context;
import android.content.SharedPreferences;

import cn.selrilor.applib.constants.HUCNConfig;

public class PreferenceUtils {
	private static SharedPreferences sp;

	public static void init(Context context) {
		sp = context.getSharedPreferences(HUCNConfig.PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
	}
}

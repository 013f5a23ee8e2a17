/*
 * Logs info messages under a fixed tag or a given one.
 */
package cn.selrilor.applib.utils;

import android.util.Log;

/**
 * 日志工具类
 */
public class L {
	private static final String TAG = "HUCNSDK";

	public static void i(String msg) {
		i(TAG, msg);
	}

	public static void i(String tag, String msg) {
		// A null message is logged as the text "null".
		Log.i(tag, String.valueOf(msg));
	}
}

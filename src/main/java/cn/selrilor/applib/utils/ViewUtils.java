/*
 * Filters out clicks that come too soon after the last accepted click.
 */
package cn.selrilor.applib.utils;

public class ViewUtils {
	private static long lastClickTime;

	/**
	 * 500毫秒内再次点击返回true
	 */
	public static synchronized boolean isFastDoubleClick() {
		long time = System.currentTimeMillis();
		if (time - lastClickTime < 500) {
			return true;
		}
		// Only accepted clicks reset the time: clicks at 0, 300 and 600 ms give false, true,
		// false.
		lastClickTime = time;
		return false;
	}
}

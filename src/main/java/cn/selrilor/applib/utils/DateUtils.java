/*
 * Formats millisecond timestamps and Dates as text, using the device's default time zone and
 * locale.
 */
package cn.selrilor.applib.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtils {
	/**
	 * time为毫秒
	 */
	public static String getTime(long time) {
		return CTime(new Date(time), "yyyy-MM-dd HH:mm");
	}

	public static Date Now() {
		return new Date();
	}

	public static String CTime(Date date, String pattern) {
		return new SimpleDateFormat(pattern).format(date);
	}
}

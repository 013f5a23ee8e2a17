/*
 * Returns the same lowercase hex MD5 that MD5.encode produces.
 */
package cn.selrilor.applib.utils;

public class MessageDigestUtil {
	public static String getMD5(String s) {
		return MD5.encode(s);
	}
}

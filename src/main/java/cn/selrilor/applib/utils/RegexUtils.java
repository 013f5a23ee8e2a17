package cn.selrilor.applib.utils;

import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 正则表达式工具类
 * 
 * @ClassName: RegexUtils
 * 
 */
public class RegexUtils {

	/**
	 * 字符串匹配
	 * 
	 * @param str
	 *            字符串
	 * @param regex
	 *            匹配规则
	 * @return true匹配，false不匹配
	 */
	public static boolean regex(String str, String regex) {
		boolean flag = false;
		// Null or empty input and an invalid pattern both give false.
		if (!TextUtils.isEmpty(str)) {
			Pattern pattern;
			try {
				pattern = Pattern.compile(regex);

				Matcher matcher = pattern.matcher(str);
				flag = matcher.matches();
			} catch (Exception e) {
				flag = false;
			}

		}
		return flag;
	}

	/**
	 * 验证正整数输入
	 * 
	 * @param Str
	 */
	public static boolean isNumeric(String Str) {
		// Leading zeros and "0" are rejected.
		return regex(Str, "^[1-9]\\d*$");
	}

	/**
	 * 验证手机号码是否合理
	 * 
	 * @param mobiles
	 */
	public static boolean isMobileNO(String mobiles) {
		// Does not go through regex(), so a null argument throws rather than returning false.
		Pattern p = Pattern.compile("^1[0-9]{10}$");
		Matcher m = p.matcher(mobiles);
		return m.matches();
	}

	/**
	 * 验证输入字母和数字
	 * 
	 * @param Str
	 */
	public static boolean isAccount(String Str) {
		return regex(Str, "^[A-Za-z0-9]+$");
	}

	/**
	 * 验证输入汉字
	 * 
	 * @param Str
	 */
	public static boolean isChinese(String Str) {
		// Only the basic CJK range U+4E00 to U+9FA5 is accepted.
		return regex(Str, "^[\u4e00-\u9fa5]+$");
	}

	/**
	 * 验证输入字母
	 * 
	 * @param Str
	 */
	public static boolean isLetters(String Str) {
		return regex(Str, "^[A-Za-z]+$");
	}

	/**
	 * 验证手机号码
	 * 
	 * @param Str
	 */
	public static boolean isPhoneOrMobile(String Str) {
		return regex(Str, "^[1][3-9][0-9]{9}$");
	}

	/**
	 * 验证同时包含数字和字母
	 * 
	 * @param str
	 */
	public static boolean isDigitalAndCharPwd(String str) {
		// Needs a letter and a digit joined by a run of letters or digits: "ab1" passes, "a-1"
		// fails; other characters may surround it.
		return regex(
				str,
				"^.*?((?=[a-zA-Z][a-zA-Z0-9]*[0-9])|(?=[0-9][a-zA-Z0-9]*[a-zA-Z])).*$");
	}
}

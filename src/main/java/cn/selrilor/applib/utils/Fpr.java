/*
 * Picks a prepaid card's carrier code from how many digits the card number and the key hold.
 */
package cn.selrilor.applib.utils;

/**
 * 根据卡号和密码的长度判断充值卡类型
 */
public class Fpr {
	/**
	 * @return "SZX"(移动 17位卡号+18位密码), "UNICOM"(联通 15+19), "TELECOM"(电信 19+18), 其他返回""
	 */
	public static String getFpr(String cardNo, String cardKey) {
		// Both strings must be all digits with exactly these lengths; null input throws.
		if (cardNo.matches("\\d{17}") && cardKey.matches("\\d{18}")) {
			return "SZX";
		} else if (cardNo.matches("\\d{15}") && cardKey.matches("\\d{19}")) {
			return "UNICOM";
		} else if (cardNo.matches("\\d{19}") && cardKey.matches("\\d{18}")) {
			return "TELECOM";
		}
		return "";
	}
}

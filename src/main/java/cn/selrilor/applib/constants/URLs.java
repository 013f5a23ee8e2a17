/*
 * Relative API paths that are joined onto SERVER, which starts empty and must be assigned at
 * runtime before any full address is built.
 */
package cn.selrilor.applib.constants;

public class URLs {
	// 初始地址服务器，须设置线上配置一下。
	public static String SERVER = "";
	public final static String FORUM = "forum/";
	public final static String TOPIC = "topic/";
	public final static String REPLY = "reply/";
	public static final String PAY = "pay/";
	public static final String PAY_RECHARGE = PAY + "recharge";
	public static final String PAY_PAYPAL_VERIFY = PAY + "paypal/verify";
}

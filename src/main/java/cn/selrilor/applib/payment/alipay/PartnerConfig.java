/*
 * Holds fixed merchant settings for Alipay: partner id, seller account, the merchant's RSA private
 * key, Alipay's public key, the plugin name and the service address. AliPayInterface.sign reads
 * RSA_PRIVATE.
 */
package cn.selrilor.applib.payment.alipay;

public class PartnerConfig {
	// 合作身份者id
	public final static String PARTNER = "YOUR_PARTNER_ID";
	// 收款支付宝账号
	public final static String SELLER = "seller@shop.example";
	// 商户私钥
	public final static String RSA_PRIVATE = "1111";
	// 支付宝公钥
	public final static String RSA_ALIPAY_PUBLIC = "2222";

	// 支付插件的名字
	public final static String ALIPAY_PLUGIN_NAME = "alipayplugin2230309";

	// 支付宝消息支付请求服务地址
	public final static String server_url = "https://msp.alipay.com/x.htm";

}

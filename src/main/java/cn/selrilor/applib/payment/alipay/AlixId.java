/*
 * Message codes; AliPayInterface's handler acts only on RQF_PAY.
 */
package cn.selrilor.applib.payment.alipay;

public final class AlixId {
	public static final int BASE_ID = 0;
	public static final int RQF_PAY = BASE_ID + 1;
	public static final int RQF_INSTALL_CHECK = BASE_ID + 2;

}

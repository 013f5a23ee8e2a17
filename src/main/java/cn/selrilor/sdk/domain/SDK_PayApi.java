/*
 * Integer codes 0 to 5, one per payment channel; nothing here maps them to behaviour.
 */
package cn.selrilor.sdk.domain;

public class SDK_PayApi
{
    public static final int ALIPAY_APP = 0;
    public static final int WAPPAY = 1;
    public static final int TENPAY_WAP = 2;
    public static final int CHINAPAY_APP = 3;
    public static final int PAYPAL = 4;
    public static final int YEEPAY = 5;
}

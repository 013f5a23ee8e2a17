/*
 * Collects the user-facing Chinese texts for the Alipay flow: an install prompt for the secure-pay
 * service, progress and result messages, dialog titles and button labels. AliPayInterface reads
 * the success, cancel and prompt entries.
 */
package cn.selrilor.applib.payment.alipay;

/**
 * 支付相关的字符
 */
public class ApliayString
{

    public static final String $为保证您的交易安全需要您_C46$ = "为保证您的交易安全，需要您安装支付宝安全支付服务，才能进行付款。\n\n点击确定，立即安装。";
    public static final String $支付宝控件安装后请重新充_C13$ = "支付宝控件安装后请重新充值";
    public static final String $支付宝控件的安装文件不存在$ = "支付宝控件的安装文件不存在...";
    public static final String $正在检测安全支付服务版本$ = "正在检测安全支付服务版本";
    public static final String $正在支付$ = "正在支付";
    public static final String $支付成功$ = "支付成功，请稍候...";
    public static final String $取消支付$ = "取消支付";
    public static final String $提示$ = "提示";
    public static final String $确定$ = "确定";
    public static final String $取消$ = "取消";
    public static final String $安装提示$ = "安装提示";


}

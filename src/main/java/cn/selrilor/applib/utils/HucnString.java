/*
 * Fixed Chinese user-interface texts kept as public constants, for dialog buttons, account
 * switching, login prompts, phone verification and binding, payment-parameter errors, loading,
 * exit confirmation and network failure. Each value is the constant's name without the dollar
 * signs, except that the loading, exit and network texts add punctuation.
 */
package cn.selrilor.applib.utils;

public class HucnString {
	public static final String $提示$ = "提示";
	public static final String $确定$ = "确定";
	public static final String $取消$ = "取消";
	public static final String $切换帐号$ = "切换帐号";
	public static final String $请输入游戏帐号$ = "请输入游戏帐号";
	public static final String $请输入登录密码$ = "请输入登录密码";
	public static final String $验证码已下发至您手机$ = "验证码已下发至您手机";
	public static final String $手机绑定成功$ = "手机绑定成功";
	public static final String $获取充值参数错误$ = "获取充值参数错误";
	public static final String $正在加载$ = "正在加载...";
	public static final String $确认退出$ = "确认退出？";
	public static final String $无法连接到网络请检查网络配置$ = "无法连接到网络，请检查网络配置";
}

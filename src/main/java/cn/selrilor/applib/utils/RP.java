/*
 * Looks up resource ids at run time by name and type, in the package of the given context, instead
 * of through compiled R constants. A private helper does the lookup with Resources.getIdentifier.
 * Per-type methods accept any name, and fixed-name helpers cover the layouts, views, animations,
 * drawables and dialog style used elsewhere. Both styleable methods delegate to AppHelper.
 */
package cn.selrilor.applib.utils;

import android.content.Context;

/**
 * 资源ID获取
 * 
 * @ClassName: RP
 * 
 */
public class RP {
	/**
	 * These strings are the resource type names passed to getIdentifier as the type argument.
	 */
	private static final String id = "id";
	private static final String layout = "layout";
	private static final String string = "string";
	private static final String drawable = "drawable";
	private static final String anim = "anim";
	private static final String style = "style";
	private static final String color = "color";
	private static final String array = "array";

	/**
	 * Searches only the context's own package, so the resources must be present in the hosting
	 * app. An unknown name returns 0, and passing 0 on to inflate or findViewById fails there.
	 */
	private static int getIdByName(Context context, String className,
			String name) {
		return context.getResources().getIdentifier(name, className,
				context.getPackageName());
	}

	public static int id(Context context, String name) {
		return getIdByName(context, id, name);
	}

	public static int layout(Context context, String name) {
		return getIdByName(context, layout, name);
	}

	public static int string(Context context, String name) {
		return getIdByName(context, string, name);
	}

	public static int drawable(Context context, String name) {
		return getIdByName(context, drawable, name);
	}

	public static int color(Context context, String name) {
		return getIdByName(context, color, name);
	}

	public static int array(Context context, String name) {
		return getIdByName(context, array, name);
	}

	public static int style(Context context, String name) {
		return getIdByName(context, style, name);
	}

	public static int anim(Context context, String name) {
		return getIdByName(context, anim, name);
	}

	public static int dimen(Context context, String name) {
		return getIdByName(context, "dimen", name);
	}

	public static int styleable(Context context, String name, int index) {
		return AppHelper.getIdByName(context, "styleable", name);
	}

	public static int[] styleable(Context context, String name) {
		return AppHelper.getIdsByName(context, "styleable", name);
	}

	/**
	 * layout类型
	 */
	public static int getLayoutTitleId(Context context) {

		// Each fixed-name helper needs the resource name to match exactly, including case.
		return getIdByName(context, layout, "hucn_title_layout");
	}

	public static int getLayoutWeb(Context context) {

		return getIdByName(context, layout, "hucn_web_layout");
	}

	public static int getLayoutLoginDialog(Context context) {

		return getIdByName(context, layout, "hucn_login_dialog_layout");
	}

	public static int getLayoutLoginToast(Context context) {

		// ToastUtil inflates this layout for its animated toast.
		return getIdByName(context, layout, "hucn_login_toast");
	}

	/**
	 * id类型
	 */
	public static int getIdTitleTv(Context context) {
		return getIdByName(context, id, "hucn_title_tv");
	}

	public static int getIdTitleLeftBtn(Context context) {
		return getIdByName(context, id, "hucn_left_btn");
	}

	public static int getIdTitleRightBtn(Context context) {
		return getIdByName(context, id, "hucn_right_btn");
	}

	public static int getIdSettingPageLayout(Context context) {
		return getIdByName(context, id, "hucn_setting_page_layout");
	}

	public static int getIdSettingCurrentPage(Context context) {
		return getIdByName(context, id, "hucn_setting_current_page");
	}

	public static int getIdSettingTotalPage(Context context) {
		return getIdByName(context, id, "hucn_setting_total_page");
	}

	public static int getIdWebView(Context context) {
		// The name is mixed case, unlike the other ids, and must match the id in the layout as
		// written.
		return getIdByName(context, id, "hucn_webView");
	}

	public static int getIdImgLoading(Context context) {
		return getIdByName(context, id, "hucn_img_loading");
	}

	public static int getIdDialogTitle(Context context) {
		return getIdByName(context, id, "hucn_dialog_title_tv");
	}

	public static int getIdLoginToastMsg(Context context) {
		// The text view inside the toast layout that ToastUtil fills with the message.
		return getIdByName(context, id, "hucn_login_toast_msg_tv");
	}

	/**
	 * 动画类型
	 */
	public static int getAnimPushLeftIn(Context context) {

		// The push and refresh animations are looked up by name in the same way as the layouts.
		return getIdByName(context, anim, "hucn_push_left_in");
	}

	public static int getAnimPushLeftOut(Context context) {

		return getIdByName(context, anim, "hucn_push_left_out");
	}

	public static int getAnimPushRightIn(Context context) {

		return getIdByName(context, anim, "hucn_push_right_in");
	}

	public static int getAnimPushRightOut(Context context) {

		return getIdByName(context, anim, "hucn_push_right_out");
	}

	public static int getAnimRefreshRotate(Context context) {

		return getIdByName(context, anim, "hucn_refresh_rotate");
	}

	/**
	 * drawable类型
	 */
	public static int getDrawableListSelectorBg(Context context) {

		return getIdByName(context, drawable, "hucn_list_selector_bg");
	}

	public static int getDrawableDefaultImg(Context context) {

		return getIdByName(context, drawable, "hucn_image_default_bg");
	}

	public static int getDrawableToastBg(Context context) {

		// ToastUtil uses this as the background of its plain text toast.
		return getIdByName(context, drawable, "hucn_toast_bg");
	}

	/**
	 * style类型
	 */
	public static int getStyleCommonDialog(Context context) {

		// The only fixed name in upper case; the style must be declared with exactly this name.
		return getIdByName(context, style, "HUCNCommonDialog");
	}

}

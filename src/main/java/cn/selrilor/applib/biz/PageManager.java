/*
 * Static navigation helpers that open library screens. Each builds a Bundle of extras, stores the
 * target fragment's TAG under "module", and starts HucnActivity, or HucnDialogActivity in the case
 * of showDialog. Most go through go2Activity; bindingMobile and setSecretQuestion instead start
 * for a result and also record the caller's fragment tag under "fragment". Several apply a fade
 * transition right after starting the activity.
 */
package cn.selrilor.applib.biz;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import cn.selrilor.applib.constants.HUCNExtra;
import cn.selrilor.applib.ui.HucnActivity;
import cn.selrilor.applib.ui.HucnDialogActivity;
import cn.selrilor.applib.ui.fragment.BindingFragment;
import cn.selrilor.applib.ui.fragment.DownloadFragment;
import cn.selrilor.applib.ui.fragment.DownloadTaskFragment;
import cn.selrilor.applib.ui.fragment.FindPwBySjFragment;
import cn.selrilor.applib.ui.fragment.FindPwByWxFragment;
import cn.selrilor.applib.ui.fragment.FindPwdByMbFragment;
import cn.selrilor.applib.ui.fragment.GameCardListFragment;
import cn.selrilor.applib.ui.fragment.GiftBagListFragment;
import cn.selrilor.applib.ui.fragment.MessageFragment;
import cn.selrilor.applib.ui.fragment.MessageListFragment;
import cn.selrilor.applib.ui.fragment.ResetPwdFragment;
import cn.selrilor.applib.ui.fragment.SettingSecretFragment;
import cn.selrilor.applib.ui.fragment.UpdatePwdFragment;
import cn.selrilor.applib.ui.recharge.fragment.RechargCenterFragment;
import cn.selrilor.applib.ui.recharge.fragment.SelectPayFragment;
import cn.selrilor.applib.utils.AppHelper;

public class PageManager {
	/**
	 * Opens the reset-password screen with no extras besides "module".
	 */
	public static void go2ResetPass(Activity activity) {
		go2Activity(activity, null, ResetPwdFragment.TAG);
	}
	
	/**
	 * Passes the username and the caller's fragment tag next to the module; the result returns to
	 * activity's onActivityResult under HUCNExtra.REQUESTCODE.
	 */
	public static void bindingMobile(Activity activity, String username, String fromTag) {
		Bundle bundle = new Bundle();
		bundle.putString("username",username);
		bundle.putString("fragment",fromTag);
		bundle.putString("module", BindingFragment.TAG);
		Intent intent = new Intent(activity,HucnActivity.class);
		intent.putExtras(bundle);
	    // This shares request code REQUESTCODE with setSecretQuestion, so onActivityResult cannot tell
	    // the two apart by code.
	    activity.startActivityForResult(intent, HUCNExtra.REQUESTCODE);
	}
	
	/**
	 * Mirrors bindingMobile's extras and differs only in the module tag.
	 */
	public static void setSecretQuestion(Activity activity, String username, String fromTag) {
		Bundle bundle = new Bundle();
		bundle.putString("username",username);
		bundle.putString("fragment",fromTag);
		bundle.putString("module", SettingSecretFragment.TAG);
		Intent intent = new Intent(activity,HucnActivity.class);
		intent.putExtras(bundle);
	    activity.startActivityForResult(intent, HUCNExtra.REQUESTCODE);
	}
	
	public static void findPwdBySecret(Activity activity) {
		go2Activity(activity, null, FindPwdByMbFragment.TAG);
	}
	
	public static void findPwdByMobile(Activity activity) {
		go2Activity(activity, null, FindPwBySjFragment.TAG);
	}
	
	public static void findPwdByWeiXin(Activity activity) {
		go2Activity(activity, null, FindPwByWxFragment.TAG);
	}

	public static void go2Downloads(Activity activity) {
		go2Activity(activity, null, DownloadFragment.TAG);
		// overridePendingTransition applies to the transition just started, so it must come after
		// startActivity to fade into the new screen.
		activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}
	
	public static void go2Gifts(Activity activity) {
		go2Activity(activity, null, GameCardListFragment.TAG);
		activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

	/**
	 * Opens the gift-bag list for one game; seachEnable is stored under the key "search".
	 */
	public static void go2Gifts(Activity activity, int gameId, String gameName, boolean seachEnable) {
		Bundle bundle = new Bundle();
		bundle.putInt("gameId", gameId);
		bundle.putString("gameName", gameName);
		bundle.putBoolean("search", seachEnable);
		go2Activity(activity, bundle, GiftBagListFragment.TAG);
		activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

	/**
	 * The caller's bundle is passed through as is and gets "module" added to it.
	 */
	public static void go2DownloadCenter(Activity activity, Bundle bundle) {
		go2Activity(activity, bundle, DownloadTaskFragment.TAG);
	}

	public static void recharge(Activity activity, Bundle bundle) {
		// Hides the soft keyboard before the recharge screen opens.
		AppHelper.hideSoftInput(activity);
		go2Activity(activity, bundle, RechargCenterFragment.TAG);
		activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}
	
	public static void updatePass(Activity activity, String username) {
		Bundle bundle = new Bundle();
		bundle.putString("username",username);
		go2Activity(activity, bundle, UpdatePwdFragment.TAG);
	}
	public static void getMessageList(Activity activity, long uid) {
		Bundle bundle = new Bundle();
		bundle.putLong("uid", uid);
		go2Activity(activity, bundle, MessageListFragment.TAG);
		activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}
	/**
	 * isShow defaults to false.
	 */
	public static void sendMessage(Activity activity, long uid, long touid, String username) {
		sendMessage(activity, uid, touid, username, false);
	}
	public static void sendMessage(Activity activity, long uid, long touid, String username, boolean isShow) {
		Bundle bundle = new Bundle();
		// The target user id goes under "tuid", while uid keeps its own key.
		bundle.putLong("tuid",touid);
		bundle.putBoolean("isShow",isShow);
		bundle.putString("username",username);
		bundle.putLong("uid", uid);
		go2Activity(activity, bundle, MessageFragment.TAG);
		activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}
	
	public static void go2PrePay(Activity activity, String username){
		Bundle bundle = new Bundle();
		bundle.putString("username",username);
		go2Activity(activity, bundle, SelectPayFragment.TAG);
	}
	
	/**
	 * Unlike go2Activity, this opens HucnDialogActivity without starting for a result; a null
	 * bundle is replaced by an empty one.
	 */
	public static void showDialog(Activity activity, String tag, Bundle bundle) {
		if(bundle == null)
			bundle = new Bundle();
		
		Intent intent = new Intent(activity, HucnDialogActivity.class);
		bundle.putString("module", tag);
		intent.putExtras(bundle);
		activity.startActivity(intent);
	}

	/**
	 * A caller-supplied bundle is changed in place, and any existing "module" value is overwritten
	 * by tag. Every route through here starts the same HucnActivity class, so the "module" extra
	 * is what differs between them.
	 */
	private static void go2Activity(Activity activity, Bundle bundle, String tag) {
		if(bundle == null)
			bundle = new Bundle();
		Intent intent = new Intent(activity, HucnActivity.class);
		bundle.putString("module", tag);
		intent.putExtras(bundle);
		activity.startActivity(intent);
	}
}

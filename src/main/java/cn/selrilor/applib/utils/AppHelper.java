/*
 * Static helpers for finding resources by name, hiding the keyboard, and package tasks: installing
 * an apk file, reading an apk's package name, checking whether a package is installed, and
 * launching an app. Resource ids come either from Resources.getIdentifier or from reflection on
 * the app's generated R classes. Both ways give 0 or null instead of throwing when a name is
 * missing.
 */
package cn.selrilor.applib.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.io.File;

public class AppHelper {
	/**
	 * 按名称查找资源id，没有时返回0
	 */
	public static int getResources(Context context, String name, String type) {
		// The lookup by name happens at run time; for example, type "drawable" and name "icon"
		// find R.drawable.icon in the app's package.
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}

	/**
	 * 通过反射读取 R.className.name 的int值，没有时返回0
	 */
	public static int getIdByName(Context context, String className, String name) {
		Object value = getRField(context, className, name);
		return value instanceof Integer ? (Integer) value : 0;
	}

	/**
	 * 通过反射读取 R.className.name 的int[]值（如styleable），没有时返回null
	 */
	public static int[] getIdsByName(Context context, String className, String name) {
		Object value = getRField(context, className, name);
		return value instanceof int[] ? (int[]) value : null;
	}

	private static Object getRField(Context context, String className, String name) {
		try {
			// Nested R classes use $ in their binary name, so className "id" loads <package>.R$id.
			// The lookup fails when R was generated under a package other than getPackageName().
			Class<?> r = Class.forName(context.getPackageName() + ".R$" + className);
			// get(null) reads a static field; a missing class or field ends in the catch and gives
			// null.
			return r.getField(name).get(null);
		} catch (Exception e) {
			return null;
		}
	}

	public static void hideSoftInput(Activity activity) {
		View view = activity.getCurrentFocus();
		// With no focused view there is no window token to hide from, so nothing happens.
		if (view != null) {
			InputMethodManager imm = (InputMethodManager) activity
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	/**
	 * 安装apk
	 */
	public static void install(Context context, String apkPath) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// The archive MIME type makes the system package installer handle this intent.
		intent.setDataAndType(Uri.fromFile(new File(apkPath)),
				"application/vnd.android.package-archive");
		// NEW_TASK lets a context that is not an activity, such as the application, start the
		// installer.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/**
	 * 读取apk文件的包名，不是有效apk时返回null
	 */
	public static String getPackNameFromApk(Activity context, String apkPath) {
		// Flags 0 request no extra data; a file that cannot be parsed as an apk gives null.
		PackageInfo info = context.getPackageManager().getPackageArchiveInfo(apkPath, 0);
		return info == null ? null : info.packageName;
	}

	public static boolean checkApkInstall(Activity context, String packageName) {
		return getPackageInfo(context, packageName) != null;
	}

	/**
	 * 未安装时返回null
	 */
	public static PackageInfo getPackageInfo(Activity context, String packageName) {
		try {
			// A missing package throws NameNotFoundException, which becomes null here and false in
			// checkApkInstall.
			return context.getPackageManager().getPackageInfo(packageName, 0);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * 启动已安装的应用
	 */
	public static void openApk(Activity context, String packageName) {
		// A package without a launcher activity gives a null intent, and then nothing is started.
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
		if (intent != null) {
			context.startActivity(intent);
		}
	}
}

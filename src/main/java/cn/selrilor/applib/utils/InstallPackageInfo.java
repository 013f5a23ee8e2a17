/*
 * Joins the package names of all installed applications into one comma-separated string when the
 * object is built. It then offers that string and a short digest of it. For example, packages a.b
 * and c.d give "a.b,c.d", and the digest string ends in ".7".
 */
package cn.selrilor.applib.utils;

import android.content.Context;
import android.content.pm.PackageInfo;

import java.util.List;

public class InstallPackageInfo {
	private String installAppInfo = "";

	public InstallPackageInfo(Context ctx) {
		List<PackageInfo> packageInfos = ctx.getPackageManager()
				.getInstalledPackages(0);

		for (int i = 0; i < packageInfos.size(); i++) {
			// The first name is written without a leading comma; with no packages the string stays
			// empty.
			if (i == 0) {
				installAppInfo = packageInfos.get(i).packageName;
			} else {
				installAppInfo += "," + packageInfos.get(i).packageName;
			}
		}

	}

	/**
	 * 获取已安装包名列表信息 使用逗号,分隔
	 */
	public String getInstallInfo() {
		return installAppInfo;
	}

	/**
	 * 获取已安装应用信息的摘要
	 * 
	 * @return installAppInfo的md5值 + "." + installAppInfo的length
	 */
	public String getInstallMd5() {
		return MessageDigestUtil.getMD5(installAppInfo) + "."
				+ installAppInfo.length();
	}
}

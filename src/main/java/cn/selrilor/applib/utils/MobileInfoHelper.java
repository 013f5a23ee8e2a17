/*
 * Gathers device and app facts into one MobileInfo. These are telephony and Wi-Fi identifiers,
 * screen size and density, the installed-packages digest, OS and build details, the manifest appid
 * and the app's version. It then reads channel name, channel id and screen type from an optional
 * raw XML resource named hucnconfig. Any failure while reading the package version or the config
 * is printed and skipped, so the fields it would have set stay unset. getXmlNodeValue and
 * getMetaData are the lookup helpers used on the way.
 */
package cn.selrilor.applib.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import cn.selrilor.applib.model.MobileInfo;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class MobileInfoHelper {

	/**
	 * 获取手机信息
	 * 
	 * @param context
	 * @param screentype
	 *            配置中未指定packageType时使用的屏幕类型
	 */

	public static MobileInfo getMobileInfo(Activity context, byte screentype) {

		TelephonyManager telMgr = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);

		MobileInfo mi = new MobileInfo();

		mi.setImei(telMgr.getDeviceId());

		mi.setImsi(telMgr.getSubscriberId());

		@SuppressWarnings("static-access")
		WifiManager wifi = (WifiManager) context
				.getSystemService(context.WIFI_SERVICE);

		WifiInfo wifiInfo = wifi.getConnectionInfo();

		mi.setMac(wifiInfo.getMacAddress());

		DisplayMetrics dm = new DisplayMetrics();
		context.getWindowManager().getDefaultDisplay().getMetrics(dm);
		mi.setWidth(dm.widthPixels);
		mi.setHeight(dm.heightPixels);
		mi.setDpi(dm.densityDpi);

		// 读取安装应用信息
		InstallPackageInfo installPackageInfo = new InstallPackageInfo(context);
		mi.setInstallMd5(installPackageInfo.getInstallMd5());

		mi.setAndroidVersionCode(android.os.Build.VERSION.SDK_INT);

		mi.setAndroidRelease(android.os.Build.VERSION.RELEASE);

		String mf = android.os.Build.MANUFACTURER;
		mi.setMobileFacturer(mf.toUpperCase(Locale.getDefault()));

		mi.setMobileModel(android.os.Build.MODEL);

		// get appid
		// Null when the manifest key is absent; a purely numeric manifest value is stored as an
		// integer, so getString also yields null for it.
		String value = getMetaData(context, "appid");
		mi.setAppId(value);

		PackageInfo packageInfo = null;
		// A failed lookup leaves both version fields unset and collection carries on.
		try {
			packageInfo = context.getPackageManager().getPackageInfo(
					context.getPackageName(), PackageManager.GET_CONFIGURATIONS);

			mi.setApkVersionCode(packageInfo.versionCode);
			mi.setApkVersionName(packageInfo.versionName);

		} catch (Exception e) {
			e.printStackTrace();
		}

		// get config
		int bdConfigXml = context.getResources().getIdentifier("hucnconfig",
				"raw", context.getPackageName());

		// getIdentifier returns 0 when the resource is absent. In that case the whole config block
		// is skipped, and the screentype argument is never applied.
		if (bdConfigXml > 0) {
			InputStream bdInputStream = null;
			try {
				bdInputStream = context.getResources().openRawResource(
						bdConfigXml);
				DocumentBuilderFactory factory = DocumentBuilderFactory
						.newInstance();
				DocumentBuilder bdDocBuilder = factory.newDocumentBuilder();
				Document bdDocument = bdDocBuilder.parse(bdInputStream);

				// 渠道
				value = getXmlNodeValue(bdDocument, "channelName", "sun");
				mi.setChannelName(value);
				// 渠道ID
				value = getXmlNodeValue(bdDocument, "channelId", "1");
				// A non-numeric channelId throws here and jumps to the catch. This skips the
				// screen-type step, so the screen type is left unset.
				mi.setChannelId(Integer.parseInt(value));
				// 屏幕类型
				String packageType = getXmlNodeValue(bdDocument, "packageType",
						"-1");
				// A missing packageType entry and an explicit -1 both fall back to the caller's
				// screentype.
				if (packageType.equals("-1")) {
					mi.setScreenType(screentype);
				} else {
					// 屏幕类型
					mi.setScreenType(Byte.parseByte(packageType));
				}

			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// The finally block closes the stream whether parsing succeeded or threw.
				if (null != bdInputStream) {
					try {
						bdInputStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

		}

		return mi;
	}

	/**
	 * Searches every meta-data element under the root at any depth, and the first one whose name
	 * attribute matches wins. A matching element without a value attribute yields an empty string
	 * rather than the default.
	 */
	private static String getXmlNodeValue(Document document, String nodeName,
			String defaultVal) {
		Element element = document.getDocumentElement();
		NodeList nodeList = element.getElementsByTagName("meta-data");
		Element node;
		for (int i = 0; i < nodeList.getLength(); i++) {
			node = (Element) nodeList.item(i);
			if (nodeName.equals(node.getAttribute("name"))) {
				return node.getAttribute("value");
			}
		}
		return defaultVal;
	}

	/**
	 * 获取Manifest <meta-data />中的字符串数据
	 * 
	 * @param context
	 * @param key
	 * @return 未找到时返回null
	 */
	public static String getMetaData(Context context, String key) {
		// Returns null when the package lookup fails, when the manifest has no meta-data at all,
		// or when the key is absent.
		try {
			ApplicationInfo appInfo = context.getPackageManager()
					.getApplicationInfo(context.getPackageName(),
							PackageManager.GET_META_DATA);
			Bundle bundle = appInfo.metaData;
			if (bundle == null) {
				return null;
			}
			return bundle.getString(key);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 生成SessionId
	 * 
	 * @param gameId
	 */
	public static String getSdkSessionId(String gameId) {
		// sessionid=日期+md5片段
		String nowDay = DateUtils.CTime(DateUtils.Now(), "dd");
		// The prefix is built from the day string, the game id, fixed text and 13 times the day.
		// For day "05" that term is 65.
		String sessionPre = nowDay + "_" + gameId + "_" + "I20"
				+ (13 * Integer.parseInt(nowDay)) + "3kdbss";
		String md5 = MessageDigestUtil.getMD5(sessionPre);

		// Keeps characters 11 to 26 of the digest, 16 in all, so the digest string must have at
		// least 27 characters. The result is the day string followed by those 16 characters.
		md5 = md5.substring(11, 27);
		return nowDay + md5;
	}

}

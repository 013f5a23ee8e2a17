/*
 * Shared settings whose times are in milliseconds, so HEARTRATE is 60000 (one minute) and
 * PUSH_TIME is 3600000 (one hour).
 */
package cn.selrilor.applib.constants;

/**
 * some sdk const
 * 
 */
public class HUCNConfig {
	public final static int SDK_VERSIOND = 406;
	public static int HEARTRATE = 1000 * 60;// 60s
	public final static int PUSH_TIME = 1000 * 60 * 60;

	public static final String SERVER1 = "http://e1.selrilor.cn/";
	public static final String SERVER2 = "http://e2.selrilor.cn/";
	public static final String PREFERENCE_FILE_NAME = "HUCNCONFIG";
	public final static boolean isDeBug = false;

}

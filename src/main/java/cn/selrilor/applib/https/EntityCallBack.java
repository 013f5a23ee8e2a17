package cn.selrilor.applib.https;

/**
 * Receives progress; implementations may throttle calls unless forceUpdateUI is true.
 */
public interface EntityCallBack {
	/**
	 * http请求内容回调
	 * 
	 * @param count
	 *            文件总字节大小
	 * @param current
	 *            文件当前字节大小
	 * @param forceUpdateUI
	 *            是否强制更新UI
	 */
	public void callBack(long count, long current, boolean forceUpdateUI);
}

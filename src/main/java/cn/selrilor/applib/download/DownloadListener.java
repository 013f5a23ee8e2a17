/*
 * Callbacks fired by DownloadHelper's handler, keyed by the task's download URL; onDownload
 * receives total and then current bytes.
 */
package cn.selrilor.applib.download;

import cn.selrilor.applib.model.AppInfo;

public interface DownloadListener {
	public void onStart(String key);

	public void onPause(String key);

	public void onDownload(AppInfo key, int total, int current);

	public void onFinish(String key);

}

/*
 * Holds the disk-cache directory that BitmapManager.fetch reads on each load; setDiskCachePath
 * changes it for every manager sharing this instance, and the context argument is not kept.
 */
package cn.selrilor.applib.bitmap;

import android.content.Context;

/**
 * Settings shared by the BitmapManagers it is given to: the directory of the disk cache.
 */
public class BitmapGlobalConfig {
	private String diskCachePath;

	public BitmapGlobalConfig(Context context, String diskCachePath) {
		this.diskCachePath = diskCachePath;
	}

	public void setDiskCachePath(String path) {
		this.diskCachePath = path;
	}

	public String getDiskCachePath() {
		return diskCachePath;
	}
}

/*
 * Keeps one instance per application context. It places downloads and images under the app's
 * external files directory, or internal storage when that is unavailable, and creates subfolders
 * on demand. Static helpers take file names from URLs or Content-Disposition headers, format the
 * size of a file or folder, and check whether a file already has the expected length.
 */
package cn.selrilor.applib.utils;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.net.HttpURLConnection;
import java.text.DecimalFormat;

/**
 * 下载文件及图片的存放位置
 */
public class FileHelper {
	private static FileHelper instance;
	private Context context;
	private File root;

	private FileHelper(Context context) {
		this.context = context;
		root = context.getExternalFilesDir(null);
		// getExternalFilesDir returns null when shared storage is not available.
		if (root == null) {
			root = context.getFilesDir();
		}
	}

	public static synchronized FileHelper getInstance(Context context) {
		Context app = context.getApplicationContext();
		// The application context is cached, so a call with a different application context builds
		// a new instance.
		if (instance == null || instance.context != app) {
			instance = new FileHelper(app);
		}
		return instance;
	}

	private String getDirectory(String name) {
		File dir = new File(root, name);
		// Creates the folder and any missing parents on first use.
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir.getAbsolutePath();
	}

	/**
	 * 下载文件保存目录
	 */
	public String getSaveDirectory() {
		return getDirectory("download");
	}

	public String getImagePath(String fileName) {
		return new File(getDirectory("images"), fileName).getAbsolutePath();
	}

	/**
	 * url最后一段路径，不含参数
	 */
	public static String getFileNameFromUrl(String url) {
		int end = url.length();
		int query = url.indexOf('?');
		if (query >= 0) {
			end = query;
		}
		int hash = url.indexOf('#');
		// A '#' only counts when it comes before the query: "a.apk#x?y" stops at '#' and gives
		// "a.apk".
		if (hash >= 0 && hash < end) {
			end = hash;
		}
		String path = url.substring(0, end);
		return path.substring(path.lastIndexOf('/') + 1);
	}

	/**
	 * name为空时用url中的文件名
	 */
	public static String getFileName(String name, String url) {
		return TextUtils.isEmpty(name) ? getFileNameFromUrl(url) : name;
	}

	/**
	 * 文件或目录的大小，如 "1.5MB"
	 */
	public static String getAutoFileOrFilesSize(String path) {
		long size = getSize(new File(path));
		DecimalFormat df = new DecimalFormat("0.##");
		// The thresholds are binary: 1023 bytes gives "1023B", and 1536 bytes gives "1.5KB".
		if (size < 1024) {
			return size + "B";
		} else if (size < 1024 * 1024) {
			return df.format(size / 1024d) + "KB";
		} else if (size < 1024 * 1024 * 1024) {
			return df.format(size / (1024d * 1024)) + "MB";
		}
		return df.format(size / (1024d * 1024 * 1024)) + "GB";
	}

	private static long getSize(File file) {
		File[] files = file.listFiles();
		// listFiles is null for a plain file, so its length is used; a missing path gives 0.
		if (files == null) {
			return file.length();
		}
		long size = 0;
		for (File f : files) {
			size += getSize(f);
		}
		return size;
	}

	public static boolean isExists(File file, long size) {
		// A file that is present with exactly the expected length counts as already downloaded.
		return file.exists() && file.length() == size;
	}

	/**
	 * 从Content-Disposition中取文件名，没有时用url中的文件名
	 */
	public static String getFileNameFromConnection(HttpURLConnection conn) {
		String disposition = conn.getHeaderField("Content-Disposition");
		if (disposition != null) {
			// The search ignores case, and 9 is the length of "filename=". For attachment;
			// filename="a.apk"; size=5 the name found is a.apk.
			int index = disposition.toLowerCase().indexOf("filename=");
			if (index >= 0) {
				String name = disposition.substring(index + 9);
				int end = name.indexOf(';');
				if (end >= 0) {
					name = name.substring(0, end);
				}
				name = name.trim().replace("\"", "");
				if (name.length() > 0) {
					return name;
				}
			}
		}
		return getFileNameFromUrl(conn.getURL().toString());
	}
}

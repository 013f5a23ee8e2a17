/*
 * Downloads files in the background and hands each finished file to AppHelper.install. Every start
 * request becomes a FileDownLoadTask on a five-thread pool. The task sizes the file over HTTP,
 * splits it into three byte ranges fetched by MultiThreadDownload workers, and persists per-range
 * progress in DownLoadDatabase and file metadata in AppDatabase, so a later start resumes.
 * Progress, pause, failure and completion go out as broadcasts on the action DownloadHelper
 * listens for, alongside a notification per URL. The URL-keyed tasks map is shared between onStart
 * on the main thread and tasks finishing on pool threads.
 */
package cn.selrilor.applib.download;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;

import cn.selrilor.applib.bitmap.core.CompatibleAsyncTask;
import cn.selrilor.applib.db.AppDatabase;
import cn.selrilor.applib.db.DownLoadDatabase;
import cn.selrilor.applib.model.AppInfo;
import cn.selrilor.applib.model.DownloadInfo;
import cn.selrilor.applib.utils.AppHelper;
import cn.selrilor.applib.utils.FileHelper;
import cn.selrilor.applib.utils.L;
import cn.selrilor.applib.utils.NotificationUtils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class DownloadService extends Service {

	/**
	 * 下载状态参数
	 */
	// 下载开始
	public final static int DOWNLOAD_START = 0;
	// 下载中
	public final static int DOWNLOADING = 1;
	// 下载失败
	public final static int DOWNLOAD_FAIL = -1;
	// 下载暂停
	public final static int DOWNLOAD_PAUSE = -2;
	// 下载完成
	public final static int DOWNLOAD_FINISH = -3;
	// 下载安装
	public final static int DOWNLOAD_INSTALL = -4;
	// 下载暂停并删除
	public final static int DOWNLOAD_DELETE = -5;

	/**
	 * Returned from onBind so in-process clients can call the service's public methods directly.
	 */
	private final IBinder binder = new DownloadBinder();

	private NotificationUtils notificationUtils;

	/**
	 * Holds only tasks that are queued or running, keyed by download URL; each task removes itself
	 * when doInBackground ends.
	 */
	private Map<String, FileDownLoadTask> tasks;

	/**
	 * 自定义Binder类
	 */
	public class DownloadBinder extends Binder {
		public DownloadService getService() {
			return DownloadService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		notificationUtils = new NotificationUtils();
		// Tasks remove themselves on a pool thread, so the map is synchronized.
		tasks = Collections.synchronizedMap(new HashMap<String, FileDownLoadTask>());
		L.i("create download server");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (downloadExecutor != null) {
			downloadExecutor.shutdown();
		}
		L.i("destroy download server");
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}

	@Override
	public void onRebind(Intent intent) {
		super.onRebind(intent);
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		// Null intents and intents without extras carry nothing to dispatch, so they are ignored.
		if (intent == null || intent.getExtras() == null) {
			return;
		}
		Bundle bundle = intent.getExtras();
		// A missing "op" reads as 0, which is DOWNLOAD_START.
		int op = bundle.getInt("op");
		switch (op) {
		case DOWNLOAD_START:
			startDownload(bundle);
			break;
		case DOWNLOAD_PAUSE:
			stopDownload(bundle.getString("url"));
			break;
		// Delete only drops the notification and pauses the task; the partial file and the
		// database rows stay.
		case DOWNLOAD_DELETE:
			cancleNotification(bundle.getString("url"));
			stopDownload(bundle.getString("url"));
			break;
		default:
			break;
		}
	}

	/**
	 * A running, unpaused task for the same URL makes this a no-op, so repeated start requests
	 * never spawn duplicate downloads.
	 */
	private void startDownload(Bundle bundle) {
		String dir = FileHelper.getInstance(this).getSaveDirectory();
		if (!TextUtils.isEmpty(bundle.getString("dir"))) {
			dir = bundle.getString("dir");
		}
		String url = bundle.getString("url");
		// An empty url means resume everything: each key from the notification utility is fed back
		// through this method as its url.
		if (TextUtils.isEmpty(url)) {
			L.i(">>> download url is null");
			continueTasks();
		} else {
			FileDownLoadTask mtask = getDownloadTaskByUrl(url);
			// 已暂停的任务不再继续，新建任务
			if (mtask == null || mtask.isPause) {
				// Full target path. hasDownload treats the download as finished when AppDatabase
				// knows the URL but DownLoadDatabase has no range rows, or when an unknown URL
				// already has a file at this path.
				String fileName = dir + "/" + FileHelper.getFileNameFromUrl(url);
				if (hasDownload(DownloadService.this, url, fileName)) {
					AppHelper.install(DownloadService.this, fileName);
					return;
				}
				String name = FileHelper.getFileName(bundle.getString("name"),
						url);
				AppInfo model = new AppInfo();
				model.setUrl(url);
				model.setIcon(bundle.getString("icon"));
				model.setName(name);
				mtask = new FileDownLoadTask(this, model, dir);
				// Replaces any paused task under this URL; the old task still ends its loop and
				// removes only its own entry.
				tasks.put(url, mtask);
				showNotification(bundle.getString("name"), url);
				// Queued on the shared pool, so at most threadPoolSize tasks run at once and the
				// rest wait.
				mtask.executeOnExecutor(getDownloadExecutor());
			}
		}
	}

	/**
	 * Pausing is cooperative: the task loop polls the flag, and its workers poll it through the
	 * listener, so the pause takes effect at their next check.
	 */
	private void stopDownload(String url) {
		FileDownLoadTask mtask = getDownloadTaskByUrl(url);
		if (mtask != null) {
			mtask.isPause = true;
		}
	}

	private void continueTasks() {
		List<String> urllist = notificationUtils.getKeys();
		for (int i = 0; i < urllist.size(); i++) {
			Bundle bundle = new Bundle();
			bundle.putString("url", urllist.get(i));
			startDownload(bundle);
		}
	}

	/**
	 * Here dir is the full file path, not a directory. Example: a URL with an AppDatabase record
	 * but no DownLoadDatabase rows returns true, which is the state a completed download leaves
	 * after deleting its range rows.
	 */
	public static boolean hasDownload(Context context, String url, String dir) {
		AppDatabase db = new AppDatabase(context);
		boolean flag = db.hasInfo(url);
		if (!flag) {// 是否有数据库记录
			File saveFile = new File(dir);
			if (saveFile == null || !saveFile.exists()) {// 是否有同名文件存在
				return false;
			} else {
				return true;
			}
		} else {
			flag = DownLoadDatabase.getInstance(context).isHasInfors(url);
			if (!flag) {
				return true;
			} else {
				return false;
			}
		}
	}

	// 顶部显示
	private void showNotification(String name, String url) {
		notificationUtils.showNitification(this, name, url);
	}

	// 顶部显示
	private void updateNotification(String name, String url, int per) {
		notificationUtils.updateNotification(this, name, url, per);
	}

	// 移除顶部通知
	private void cancleNotification(String url) {
		notificationUtils.removeNotification(url);
	}

	/**
	 * One download. doInBackground restores or creates the persisted state, then startDownload
	 * drives the worker threads and reports progress until all ranges finish, an error appears, or
	 * isPause is set.
	 */
	public class FileDownLoadTask extends
			CompatibleAsyncTask<Object, Void, Object> {

		// 线程数目
		private int threadCount = 3;
		// 线程集合
		private MultiThreadDownload[] threads;
		// 线程下载信息集合
		private List<DownloadInfo> infos;
		// 文件大小
		public long fileSize;
		// 保存文件
		private File savedFile;
		// 完成大小
		private long compeleteSize;
		// 是否已存在相同文件
		private boolean sameFileExists;
		// 是否暂停
		public volatile boolean isPause;
		// 下载百分比
		public int downloadPercent = 0;
		// 下载速度
		public int downloadSpeed = 0;
		// 下载使用时间
		private int usedTime = 0;
		// 开始下载时间
		private long startTime;
		// 当前时间
		private long curTime;
		// 最后更新时间
		private long lastNotifytTime;

		public AppInfo model;

		/**
		 * Three display strings from getFileSizeAndCompleteString (total size, completed size,
		 * percent), exposed to callers through getExtra.
		 */
		public String[] extraInfo;
		// 存储地址
		private String savePath;

		private Context context;

		/**
		 * path is the directory; initDownload picks the file name later.
		 */
		public FileDownLoadTask(Context context, AppInfo model, String path) {
			this.model = model;
			this.context = context;
			this.savePath = path;
			extraInfo = new String[] { "0KB", "0KB", "0" };
			infos = new ArrayList<DownloadInfo>();
		}

		// 开始
		private void start() {
			sendDownloadBroadcast(DOWNLOAD_START, model.getUrl(), fileSize, 0,
					0, model);
		}

		// 成功
		private void success(File file, boolean flag) {
			// The "url" extra here carries the file path, but DownloadHelper's handler reads the
			// URL from model instead.
			sendDownloadBroadcast(DOWNLOAD_FINISH, file.getAbsolutePath(),
					fileSize, fileSize, 100, model);
			L.i("已成功下载！");
			AppHelper.install(DownloadService.this, file.getAbsolutePath());
			cancleNotification(model.getUrl());
		}

		// 暂停
		private void pause(String url) {
			// Pause and failure send a fresh AppInfo carrying only the URL, which is all
			// DownloadHelper's handler reads from it.
			AppInfo info = new AppInfo();
			info.setUrl(url);
			sendDownloadBroadcast(DOWNLOAD_PAUSE, model.getUrl(), fileSize,
					compeleteSize, downloadPercent, info);
			L.i("已暂停下载！");
		}

		// 失败
		private void failed(String url) {
			AppInfo info = new AppInfo();
			info.setUrl(url);
			sendDownloadBroadcast(DOWNLOAD_FAIL, model.getUrl(), fileSize,
					compeleteSize, downloadPercent, info);
			L.i("下载失败！");
		}

		// 发送下载广播
		// op (下载操作状态)， url(下载地址)， total(文件大小)， current(当前大小)，
		// data(AppInfo信息)
		private void sendDownloadBroadcast(int op, String url, long total,
				long current, int percent, AppInfo data) {
			Intent intent = new Intent();
			intent.setAction("cn.selrilor.library.DownloadReceiver");
			// Restricting delivery to this package keeps progress inside the app; the action must
			// match DownloadHelper's filter.
			intent.setPackage(DownloadService.this.getPackageName());
			intent.putExtra("op", op);
			intent.putExtra("url", url);
			intent.putExtra("total", total);
			intent.putExtra("current", current);
			intent.putExtra("percent", percent);
			intent.putExtra("data", data);
			sendBroadcast(intent);
		}

		// 下载中
		private void loading(long msize, long mcompeleteSize) {
			// Does nothing when msize is not positive. Example: 3,000 of 12,000 bytes gives per =
			// 25 for the notification and the broadcast, while info carries the loop's last
			// downloadPercent, which may lag behind.
			int per = 0;
			if (msize > 0) {
				per = (int) (mcompeleteSize * 100 / msize);
				updateNotification(model.getName(), model.getUrl(), per);
				AppInfo info = new AppInfo();
				info.setExtra(extraInfo);
				info.setComplete(mcompeleteSize);
				info.setSize(msize);
				info.setUrl(model.getUrl());
				info.setSpeed(downloadSpeed);
				info.setPercent(downloadPercent);
				info.setName(model.getName());
				info.setIcon(model.getIcon());
				sendDownloadBroadcast(DOWNLOADING, model.getUrl(), msize,
						mcompeleteSize, per, info);
			}
		}

		@Override
		protected Object doInBackground(Object... params) {
			try {
				// A non-empty URL in the returned record means this URL was started before, so its
				// range rows are loaded for resuming.
				AppInfo info = getAppInfo(context, model.getUrl());
				if (!TextUtils.isEmpty(info.getUrl())) {
					// 还原线程下载信息
					infos = DownLoadDatabase.getInstance(context).getInfos(
							model.getUrl());
				}
				// 还原数据
				initDownload(info);
				// A new URL is split into ranges and persisted; a known URL rebuilds its totals
				// from the loaded rows, or is re-split if the rows are unusable.
				if (TextUtils.isEmpty(info.getUrl())) {
					saveDownInfo(model.getUrl());
				} else {
					initDownInfo();
				}
				start();
				// sameFileExists is only set when no range rows exist and FileHelper.isExists
				// accepts the file for fileSize, meaning an earlier run completed.
				if (sameFileExists) {
					// 文件已存在
					success(savedFile, true);
				} else {
					startDownload();
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Any exception, including the HTTP errors from getFileInfoFromUrl, ends as a
				// DOWNLOAD_FAIL broadcast.
				failed(model.getUrl());
			}
			// Runs after success, pause, error or failure alike. Removing by value rather than by
			// key keeps a newer task stored under the same URL in the map.
			tasks.values().remove(this);
			return null;
		}

		/**
		 * Fresh downloads take their size and name from an HTTP request; known ones reuse the
		 * stored size and derive the name from the URL.
		 */
		private void initDownload(AppInfo info) throws Exception {
			File path = new File(savePath);
			if (TextUtils.isEmpty(info.getUrl())) {
				Object[] details = getFileInfoFromUrl(model.getUrl());
				fileSize = Long.parseLong(details[0].toString());
				savedFile = new File(path, details[1].toString());
			} else {
				fileSize = info.getSize();
				savedFile = new File(path,
						FileHelper.getFileNameFromUrl(model.getUrl()));
			}
			// A known URL with range rows is mid-download, so the existing partial file is not
			// checked here.
			if (TextUtils.isEmpty(info.getUrl())) {
				sameFileExists = FileHelper.isExists(savedFile, fileSize);
			} else if (infos.size() == 0) {
				sameFileExists = FileHelper.isExists(savedFile, fileSize);
			}
			if (!sameFileExists) {
				if (TextUtils.isEmpty(info.getUrl())) {
					// 初始化
					if (!savedFile.exists()) {
						savedFile.createNewFile();
					} else {
						savedFile.delete();
					}
					// Opening in rwd mode recreates the file if the branch above deleted it. It
					// then sizes the file to fileSize so each range can be written at its own
					// offset.
					accessFile();
				}
			}
		}

		private void accessFile() throws IOException {
			RandomAccessFile accessFile = new RandomAccessFile(savedFile, "rwd");
			accessFile.setLength(fileSize);
			accessFile.close();
		}

		/**
		 * Replaces any stored ranges for url with a fresh split and zero progress, then records
		 * the file in AppDatabase.
		 */
		private void saveDownInfo(String url) {
			infos.clear();
			compeleteSize = 0;
			sameFileExists = false;
			// 初始化线程信息
			long range = this.fileSize / threadCount;
			// Example: fileSize 10 gives range 3, so threads 0 and 1 get bytes 0-2 and 3-5. The
			// last range below runs to fileSize - 1, here 6-9, and absorbs the remainder.
			for (int i = 0; i < threadCount - 1; i++) {
				DownloadInfo info = new DownloadInfo(i, i * range, (i + 1)
						* range - 1, 0, url);
				infos.add(info);
			}
			DownloadInfo info = new DownloadInfo(threadCount - 1,
					(threadCount - 1) * range, fileSize - 1, 0, url);
			infos.add(info);
			// Old rows are deleted first so a re-split never leaves stale ranges beside the new
			// ones.
			DownLoadDatabase.getInstance(context).delete(url);
			DownLoadDatabase.getInstance(context).saveInfos(infos);
			saveAppInfo();
		}

		private void initDownInfo() throws IOException {
			// Resuming needs the file and exactly threadCount rows. Totals are rebuilt from the
			// rows; for example, ranges of 3, 3 and 4 bytes give fileSize 10.
			if (savedFile.exists() && infos.size() == threadCount) {
				fileSize = 0;
				compeleteSize = 0;
				for (int i = 0; i < infos.size(); i++) {
					compeleteSize += infos.get(i).getCompeleteSize();
					fileSize += infos.get(i).getEndPos()
							- infos.get(i).getStartPos() + 1;
				}
				extraInfo = getFileSizeAndCompleteString(compeleteSize,
						fileSize, -1);
			} else if (!sameFileExists) {
				// A missing file or the wrong row count starts over with a new file and a fresh
				// split.
				savedFile.createNewFile();
				saveDownInfo(model.getUrl());
				accessFile();
			}
		}

		public void startDownload() throws Exception {
			// Workers are plain Threads outside the pool; each resumes its range from its stored
			// completed size.
			threads = new MultiThreadDownload[infos.size()];
			for (int i = 0; i < infos.size(); i++) {
				threads[i] = new MultiThreadDownload(infos.get(i).getThreadId(),
						infos.get(i).getStartPos(), infos.get(i).getEndPos(),
						infos.get(i).getCompeleteSize(), model.getUrl(),
						savedFile, listener);
				new Thread(threads[i]).start();
			}
			// 最初已完成大小
			long preComplete = getDownloadedSize(threads);
			// 记录开始时间
			startTime = System.currentTimeMillis();
			// curTime is still 0 on a task's first run, so the 1500 ms check passes at once and
			// the first progress report goes out immediately.
			lastNotifytTime = curTime;
			// Rows are saved and a DOWNLOADING broadcast is sent at most every 1.5 s while the
			// loop polls the workers.
			while (!isFinish(threads) && !isPause) {
				curTime = System.currentTimeMillis();
				if (curTime - lastNotifytTime > 1500) {
					updateDownloading(threads);
					loading(fileSize, compeleteSize);
					lastNotifytTime = curTime;
				}
				if (isPause) {
					break;
				}
				// 已下载为完成百分比
				downloadPercent = (int) (compeleteSize * 100 / fileSize);
				// 时间间隔
				usedTime = (int) ((curTime - startTime) / 1000);
				// Clamped to 1 so the speed division below cannot divide by zero during the first
				// second.
				if (usedTime == 0) {
					usedTime = 1;
				}
				if (isPause) {
					break;
				}
				// 是否有错误
				if (isError()) {
					failed(model.getUrl());
					// Returns without deleting the range rows, so the next start resumes from the
					// last saved progress.
					return;
				}
				// 获取现在下载的大小
				compeleteSize = getDownloadedSize(threads);
				// Speed counts only bytes fetched in this run, in KB/s: 2,048,000 new bytes over 4
				// s gives 512,000 / 1024 = 500.
				downloadSpeed = (int) ((compeleteSize - preComplete) / usedTime / 1024);
				extraInfo = getFileSizeAndCompleteString(compeleteSize,
						fileSize, downloadPercent);
			}
			// Completion sends a final 100% event and drops the range rows, so hasDownload later
			// sees a finished file, then installs the file.
			if (!isPause) {
				loading(fileSize, fileSize);
				deleteDownloading(model.getUrl());
				success(savedFile, false);
			} else {
				pause(model.getUrl());
			}
		}

		public boolean isFirstDownload() {
			return !new AppDatabase(context).hasInfo(model.getUrl());
		}

		private void saveAppInfo() {
			AppDatabase db = new AppDatabase(context);
			if (db.hasInfo(model.getUrl())) {
				db.updataInfos(model.getUrl(), fileSize);
			} else {
				AppInfo info = new AppInfo();
				info.setUrl(model.getUrl());
				info.setSize(fileSize);
				info.setIcon(model.getIcon());
				info.setName(model.getName());
				db.insertData(info);
			}
		}

		private AppInfo getAppInfo(Context context, String url) {
			return new AppDatabase(context).getInfoByUrl(url);
		}

		private void deleteDownloading(String url) {
			DownLoadDatabase.getInstance(context).delete(url);
		}

		// 更新数据信息（数据库）
		private void updateDownloading(MultiThreadDownload[] threads) {
			// Saved per thread id and URL; the next doInBackground loads these rows to resume.
			for (MultiThreadDownload thread : threads) {
				DownLoadDatabase.getInstance(context).updataInfos(
						thread.threadId, thread.getCompeleteSize(),
						thread.urlstr);
			}
		}

		// 计算下载总共大小
		private int getDownloadedSize(MultiThreadDownload[] threads) {
			int downloadedSize = 0;
			int len = threads.length;
			for (int i = 0; i < len; i++) {
				downloadedSize += threads[i].getCompeleteSize();
			}
			return downloadedSize;
		}

		private boolean isFinish(MultiThreadDownload[] threads) {
			int len = threads.length;
			for (int i = 0; i < len; i++) {
				if (!threads[i].isFinished()) {
					return false;
				}
			}
			return true;
		}

		private boolean isError() {
			int len = threads.length;
			for (int i = 0; i < len; i++) {
				if (threads[i].isError()) {
					return true;
				}
			}
			return false;
		}

		/**
		 * Returns {content length, file name}. A non-200 response, or a length of 0 or less
		 * (including the -1 for an unknown length), throws.
		 */
		private Object[] getFileInfoFromUrl(String urlstr) throws Exception {
			Object[] fileInfo = new Object[2];
			URL url = new URL(urlstr);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(5000);
			conn.setRequestMethod("GET");
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				int length = conn.getContentLength();
				if (length <= 0) {
					conn.disconnect();
					throw new RuntimeException("文件格式错误");
				}
				fileInfo[0] = length;
				fileInfo[1] = getFileName(urlstr, conn);
				conn.disconnect();
				return fileInfo;
			}
			conn.disconnect();
			throw new RuntimeException("服务器响应错误");
		}

		/**
		 * Falls back to FileHelper's connection-based lookup only when the URL yields no name.
		 */
		public String getFileName(String url, HttpURLConnection conn) {
			String filename = FileHelper.getFileNameFromUrl(url);
			if (filename == null || "".equals(filename.trim())) {// 如果获取不到文件名称
				if (conn != null) {
					filename = FileHelper.getFileNameFromConnection(conn);
				}
			}
			return filename;
		}

		/**
		 * Lets workers poll this task's volatile pause flag, so a stopDownload call on the main
		 * thread reaches them.
		 */
		private MultiThreadDownload.Listener listener = new MultiThreadDownload.Listener() {
			@Override
			public boolean isPause() {
				return FileDownLoadTask.this.isPause;
			}
		};

	}

	public void removeTask(final String url) {
		if (tasks.containsKey(url)) {
			tasks.remove(url);
            L.i("remove task");
		}
	}

	public FileDownLoadTask getDownloadTaskByUrl(String urlstr) {
		if (tasks.containsKey(urlstr)) {
			return tasks.get(urlstr);
		} else {
			return null;
		}
	}

	/**
	 * The defaults match a new task's extraInfo when no task is running for the URL.
	 */
	public String[] getExtra(String urlstr) {
		if (tasks.containsKey(urlstr)) {
			return tasks.get(urlstr).extraInfo;
		} else {
			return new String[] { "0KB", "0KB", "0" };
		}
	}

	/**
	 * Example: fileSize 5,767,168 gives 5.5, shown as "5.5M"; a value of 1.23456 would be cut, not
	 * rounded, to "1.23M". A negative precent makes the percent come from the sizes instead.
	 */
	public static String[] getFileSizeAndCompleteString(long compeleteSize,
			long fileSize, int precent) {
		int sum = 1024 * 1024;
		String[] curr = new String[3];
		double count = (double) fileSize / (double) (sum);
		String temp = count + "";
		if (fileSize > 0) {
			int end = (temp.indexOf(".") + 3) < temp.length() ? temp.indexOf(".") + 3
					: temp.length();
			curr[0] = temp.substring(0, end) + "M";
		} else {
			curr[0] = "0M";
		}
		if (compeleteSize > sum) {
			String size = (double) compeleteSize / (double) (sum) + "";
			int len = (size.indexOf(".") + 3) < size.length() ? size.indexOf(".") + 3
					: size.length();
			curr[1] = size.substring(0, len) + "M";
		} else {
			// A completed size of 1 MiB or less shows as whole KB: 512,000 bytes becomes "500KB".
			curr[1] = compeleteSize / (1024) + "KB";
		}
		if (precent >= 0) {
			curr[2] = precent + "";
		} else if (fileSize > 0) {
			curr[2] = compeleteSize * 100 / fileSize + "";
		} else {
			curr[2] = "0";
		}
		return curr;
	}

	/**
	 * Sums the rows the same way initDownInfo does and returns {completed, total}, or {0, 0} when
	 * no rows exist.
	 */
	public static long[] getCompleteAndSizeFromDb(Context context, String urlstr) {
		long[] result = new long[2];
		long fileSize = 0;
		long compeleteSize = 0;
		List<DownloadInfo> list = DownLoadDatabase.getInstance(context)
				.getInfos(urlstr);
		for (int i = 0; i < list.size(); i++) {
			compeleteSize += list.get(i).getCompeleteSize();
			fileSize += list.get(i).getEndPos() - list.get(i).getStartPos() + 1;
		}
		result[0] = compeleteSize;
		result[1] = fileSize;
		return result;
	}

	/**
	 * The pool size caps concurrent tasks; each running task adds three worker threads of its own.
	 */
	public int getMaxTaskCount() {
		return this.threadPoolSize;
	}

	private int threadPoolSize = 5;

	private ExecutorService downloadExecutor;

	/**
	 * Created lazily on the first start. onDestroy shuts it down, which still lets already queued
	 * tasks run.
	 */
	public ExecutorService getDownloadExecutor() {
		if (downloadExecutor == null) {
			downloadExecutor = Executors.newFixedThreadPool(threadPoolSize,
					new ThreadFactory() {

						public Thread newThread(Runnable r) {
							Thread t = new Thread(r);
							// One step below normal priority, so task threads rank beneath
							// normal-priority threads such as the main thread.
							t.setPriority(Thread.NORM_PRIORITY - 1);
							return t;
						}
					});
		}
		return downloadExecutor;
	}

	public static boolean hasDownloaded(Context context, String url) {
		DownLoadDatabase database = DownLoadDatabase.getInstance(context);
		database.isHasInfors(url);
		return false;
	}

}

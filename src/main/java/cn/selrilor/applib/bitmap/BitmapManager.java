/*
 * Three shared worker threads fetch and decode images, and results come back on the main looper
 * through one Handler. TARGETS is shared by every instance and keeps only the newest request for
 * each view. Placeholder ids, the callback and the config are read when the work runs, so changing
 * them while loads are in flight affects those loads.
 */
package cn.selrilor.applib.bitmap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.ImageView;

import cn.selrilor.applib.utils.FileNameGenerator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads images in the background: a url is fetched once into the disk cache directory of the
 * BitmapGlobalConfig (file name = MD5 of the url), decoded, and handed over on the main thread.
 */
public class BitmapManager {
	/**
	 * Fixed at three threads for all BitmapManagers together; further loads wait in the queue.
	 */
	private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(3);
	private static final Handler HANDLER = new Handler(Looper.getMainLooper());
	// The url each ImageView waits for; a view reused for another url ignores the older result.
	private static final Map<ImageView, String> TARGETS = new WeakHashMap<ImageView, String>();

	private BitmapGlobalConfig config;
	private final Downloader downloader = new SimpleDownloader();
	private final BitmapDisplayConfig displayConfig = new BitmapDisplayConfig();
	/**
	 * 0 means no resource: no placeholder is set, and a failure shows nothing unless a callback
	 * handles it.
	 */
	private int loadingImage;
	private int loadFailedImage;
	private ImageLoadCallBack callBack;

	/**
	 * Without a path, the app's cache directory holds the downloaded files.
	 */
	public BitmapManager(Context context) {
		this(context, context.getCacheDir().getAbsolutePath());
	}

	public BitmapManager(Context context, String diskCachePath) {
		config = new BitmapGlobalConfig(context, diskCachePath);
	}

	public void configDefaultLoadingImage(int resId) {
		loadingImage = resId;
	}

	public void configDefaultLoadFailedImage(int resId) {
		loadFailedImage = resId;
	}

	public void configGlobalConfig(BitmapGlobalConfig config) {
		this.config = config;
	}

	public void configDefaultImageLoadCallBack(ImageLoadCallBack callBack) {
		this.callBack = callBack;
	}

	public void display(final ImageView view, final String url) {
		// The placeholder goes in before the empty-url check, so with an empty url and neither a
		// failed image nor a callback, the placeholder stays.
		if (loadingImage != 0) {
			view.setImageResource(loadingImage);
		}
		if (TextUtils.isEmpty(url)) {
			failed(view);
			return;
		}
		synchronized (TARGETS) {
			// Putting the url replaces the view's earlier one, so a result still in flight for the
			// older url is dropped on the main thread.
			TARGETS.put(view, url);
		}
		EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				File file = fetch(url);
				// Decoding runs on the worker; a file that does not decode gives null and is
				// handled as a failure.
				final Bitmap bitmap = file == null ? null : BitmapFactory.decodeFile(file.getAbsolutePath());
				HANDLER.post(new Runnable() {
					@Override
					public void run() {
						synchronized (TARGETS) {
							// E.g. display(v, a) then display(v, b): when a finishes, TARGETS
							// holds b, so a's bitmap is dropped. A matched entry is removed, so a
							// second post for the same url finds nothing and returns.
							if (!url.equals(TARGETS.get(view))) {
								return;
							}
							TARGETS.remove(view);
						}
						if (bitmap == null) {
							failed(view);
							return;
						}
						Drawable drawable = new BitmapDrawable(view.getResources(), bitmap);
						// A callback replaces the default: it gets the drawable and has to show it
						// itself.
						if (callBack != null) {
							callBack.loadCompleted(view, drawable, displayConfig);
						} else {
							view.setImageDrawable(drawable);
						}
					}
				});
			}
		});
	}

	/**
	 * Fetches url into the disk cache only; the callback, if any, gets the bitmap and its file.
	 */
	public void download(final String url) {
		EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				final File file = fetch(url);
				final Bitmap bitmap = file == null ? null : BitmapFactory.decodeFile(file.getAbsolutePath());
				// The fetch and decode still run without a callback, so the file still lands in
				// the cache; the callback field is read on the worker.
				if (callBack == null) {
					return;
				}
				HANDLER.post(new Runnable() {
					@Override
					public void run() {
						// Failure is judged by the file alone: a cached file that fails to decode
						// still reaches loadCompleted with a null bitmap.
						if (file == null) {
							callBack.loadFailed(null, null);
						} else {
							callBack.loadCompleted(bitmap, file.getAbsolutePath());
						}
					}
				});
			}
		});
	}

	private void failed(ImageView view) {
		Drawable drawable = loadFailedImage == 0 ? null : view.getResources().getDrawable(loadFailedImage);
		if (callBack != null) {
			callBack.loadFailed(view, drawable);
		} else if (drawable != null) {
			view.setImageDrawable(drawable);
		}
	}

	/**
	 * @return the cached file of url, downloaded first when missing; null when the download fails
	 */
	private File fetch(String url) {
		if (TextUtils.isEmpty(url)) {
			return null;
		}
		File dir = new File(config.getDiskCachePath());
		File file = new File(dir, new FileNameGenerator().generate(url));
		// A cached file is reused as is; its age is never checked.
		if (file.exists()) {
			return file;
		}
		dir.mkdirs();
		// The thread id in the temp name keeps two workers fetching the same url from writing one
		// file; the rename publishes the file only once it is complete.
		File temp = new File(dir, file.getName() + "." + Thread.currentThread().getId());
		long expiry = -1;
		OutputStream out = null;
		try {
			out = new FileOutputStream(temp);
			expiry = downloader.downloadToStream(url, out);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		// A negative result from downloadToStream, or an exception that leaves expiry at -1,
		// counts as failure, as does a false from renameTo; the temp copy is then deleted and null
		// returned.
		if (expiry < 0 || !temp.renameTo(file)) {
			temp.delete();
			return null;
		}
		return file;
	}
}

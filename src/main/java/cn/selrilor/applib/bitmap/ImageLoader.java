/*
 * Wraps a shared BitmapManager and BitmapGlobalConfig behind one static instance, and turns
 * relative image paths into server URLs before each load. The constructor gives the default
 * manager one drawable for both loading and failure, and a global config rooted in the app cache
 * directory. Init always replaces the instance, while getInstance creates one only when none
 * exists. The other display, round-image and download calls build separate BitmapManagers that
 * reuse the same config object or its current disk cache path.
 */
package cn.selrilor.applib.bitmap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.widget.ImageView;

import cn.selrilor.applib.constants.URLs;
import cn.selrilor.applib.utils.AppHelper;
import cn.selrilor.applib.view.RoundImageView;

public class ImageLoader {
	private ImageLoader(Context mContext) {
		manager = new BitmapManager(mContext);
		// The resource is looked up by name, and the same id serves as both the loading
		// placeholder and the failure image.
		int bgResId = AppHelper.getResources(mContext, "hucn_image_default_bg", "drawable");
		manager.configDefaultLoadingImage(bgResId);
		manager.configDefaultLoadFailedImage(bgResId);
		config = new BitmapGlobalConfig(mContext, mContext.getCacheDir()
				.getAbsolutePath());
		manager.configGlobalConfig(config);
	}

	public static void Init(Context mContext) {
		instance = new ImageLoader(mContext);
	}

	private static ImageLoader instance;
	private BitmapGlobalConfig config;
	private BitmapManager manager;

	public static ImageLoader getInstance(Context mContext) {
		if (instance == null)
			instance = new ImageLoader(mContext);
		return instance;
	}

	public void setSavePath(String path) {
		config.setDiskCachePath(path);
	}

	/**
	 * imageview图片加载方法
	 * 
	 * @param imageView
	 * @param url
	 */
	public void display(ImageView imageView, String url) {
		manager.display(imageView, getRealUrl(url));
	}

	/**
	 * Builds a separate manager whose loading and failure image is defaultLoading, leaving the
	 * shared manager's defaults untouched.
	 */
	public BitmapManager getBitmapManager(Context mContext, int defaultLoading) {
		BitmapManager mn = new BitmapManager(mContext);
		mn.configDefaultLoadFailedImage(defaultLoading);
		mn.configDefaultLoadingImage(defaultLoading);
		mn.configGlobalConfig(config);
		return mn;
	}

	/**
	 * 提供的图片加载方法，可自定义加载显示背景
	 * 
	 * @param mContext
	 * @param imageView
	 * @param url
	 * @param defaultLoading
	 */
	public void display(Context mContext, ImageView imageView, String url,
			int defaultLoading) {
		BitmapManager mn = new BitmapManager(mContext);
		mn.configDefaultLoadFailedImage(defaultLoading);
		mn.configDefaultLoadingImage(defaultLoading);
		mn.configGlobalConfig(config);
		mn.display(imageView, getRealUrl(url));
	}

	/**
	 * imageview图片加载方法
	 * 
	 * @param imageView
	 * @param url
	 */
	public void display(ImageView imageView, String url, String savePath) {
		// This changes the disk cache path on the shared config, so the new path stays in effect
		// for later loads through any route, not only this one.
		setSavePath(savePath);
		manager.display(imageView, getRealUrl(url));
	}

	public void loadRoundImage(Context context, RoundImageView imageView,
			String url) {
		// The disk cache path is passed as the string read at this moment, and no global config is
		// attached to this manager.
		BitmapManager m = new BitmapManager(context,
				config.getDiskCachePath());
		m.configDefaultImageLoadCallBack(new ImageLoadCallBack() {

			@Override
			public void loadFailed(ImageView imageView, Drawable drawable) {}

			@Override
			public void loadCompleted(Bitmap bitmap, String imagePath) {}

			@Override
			public void loadCompleted(ImageView imageView, Drawable drawable,
					BitmapDisplayConfig config) {
				// Only the with-view completion acts: the drawable is converted to a Bitmap and
				// set on the view directly, while the failure and bitmap callbacks are empty.
				imageView.setImageBitmap(BitmapUtils.drawableToBitmap(drawable));
			}
		});
		m.display(imageView, getRealUrl(url));
	}

	public void download(Context context, String url, ImageLoadCallBack callBack) {
		BitmapManager m = new BitmapManager(context,
				config.getDiskCachePath());
		m.configDefaultImageLoadCallBack(callBack);
		m.download(getRealUrl(url));
	}

	/**
	 * Example: "/img/a.png" loses its leading slash and becomes URLs.SERVER + "img/a.png". URLs
	 * starting with "http" (which includes "https"), and null or empty strings, are returned
	 * unchanged.
	 */
	public static String getRealUrl(String url) {
		if (!TextUtils.isEmpty(url) && !url.startsWith("http")) {
			if (url.startsWith("/")) {
				url = url.substring(1);
			}
			return URLs.SERVER + url;
		}
		return url;
	}
}

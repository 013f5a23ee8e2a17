/*
 * Supplies images for Html text shown in one TextView. getDrawable returns a 100x100 placeholder
 * at once and asks the shared ImageLoader to fetch the source. When a bitmap arrives, it is
 * wrapped in a BitmapDrawable, narrowed to the TextView width if it is wider, and stored inside
 * the placeholder; the TextView is then grown and redrawn. The placeholder draws whatever drawable
 * it holds at that moment, so replacing that field is what makes the real image appear.
 * ImageGetterAsyncTask fetches by opening the URL stream directly and scales the result the same
 * way.
 */
package cn.selrilor.applib.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.Html;
import android.widget.ImageView;
import android.widget.TextView;

import cn.selrilor.applib.bitmap.BitmapDisplayConfig;
import cn.selrilor.applib.bitmap.ImageLoadCallBack;
import cn.selrilor.applib.bitmap.ImageLoader;

import java.io.InputStream;
import java.net.URL;

public class URLImageGetter implements Html.ImageGetter {
	Context c;
	TextView textView;

	/***
	 * Construct the URLImageGetter which loads images and refreshes the
	 * container
	 * 
	 * @param c
	 * @param textView
	 */
	public URLImageGetter(Context c, TextView textView) {
		this.c = c;
		this.textView = textView;
	}

	/**
	 * Returns before the download finishes; the returned placeholder is the same object that is
	 * filled in later, so the text keeps the reference that gets updated.
	 */
	public Drawable getDrawable(String source) {
		URLDrawable urlDrawable = new URLDrawable(c);

		// get the actual source
		downloadImage(urlDrawable, source);

		return urlDrawable;

	}

	/**
	 * onFinishLoaded after downloading a image
	 * 
	 * @param urlDrawable
	 * @param result
	 */
	private void onFinishLoaded(final URLDrawable urlDrawable, Drawable result) {
		if (result != null) {
			urlDrawable.drawable = result;

			// The placeholder's bounds take the image's intrinsic size, while the inner drawable
			// keeps the bounds zoomDrawable gave it.
			urlDrawable.setBounds(0, 0, result.getIntrinsicWidth(), result.getIntrinsicHeight());

			textView.invalidate();
			// Each loaded image adds its intrinsic height plus 50dp to the current height, e.g. a
			// 400 px view, a 300 px image and 50dp as 150 px give 850 px.
			textView.setHeight(textView.getHeight() + result.getIntrinsicHeight() + DisplayUtils.dp2Px(50));
			textView.setEllipsize(null);
			// Redraws a second time 1000 ms later, after the new height has had time to be
			// applied.
			textView.postDelayed(new Runnable() {

				@Override
				public void run() {
					textView.invalidate();

				}
			}, 1000);
		}
	}

	private void zoomDrawable(Drawable drawable) {

		if (drawable.getIntrinsicWidth() > textView.getWidth()) {
			// Scales the height by the same ratio as the width: an 800x600 image in a 400 px wide
			// view gives 600*400/800 = 300. The math is done in ints, so any fraction is dropped
			// before the cast.
			double h = drawable.getIntrinsicHeight() * textView.getWidth() / drawable.getIntrinsicWidth();
			drawable.setBounds(0, 0, textView.getWidth(), (int) h);
		} else {
			drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		}
	}

	private void downloadImage(final URLDrawable urlDrawable, String url) {
		ImageLoader imageLoader = ImageLoader.getInstance(c);

		imageLoader.download(c, url, new ImageLoadCallBack() {
			// Failures and the ImageView form of the callback do nothing, so the placeholder stays
			// on screen.
			@Override
			public void loadFailed(ImageView imageView, Drawable drawable) {
			}

			@Override
			public void loadCompleted(ImageView imageView, Drawable drawable, BitmapDisplayConfig config) {

			}

			@Override
			public void loadCompleted(Bitmap bitmap, String url) {
				if (bitmap != null) {
					Drawable drawable = new BitmapDrawable(bitmap);
					zoomDrawable(drawable);
					onFinishLoaded(urlDrawable, drawable);
				}
			}
		});
	}

	/***
	 * 
	 * 内部类，URLDrawable 先显示默认图，加载完成后绘制实际的drawable
	 * 
	 */
	@SuppressWarnings("deprecation")
	class URLDrawable extends BitmapDrawable {
		// the drawable that you need to set, you could set the initial drawing
		// with the loading image if you need to
		protected Drawable drawable;

		@SuppressWarnings("deprecation")
		public URLDrawable(Context c) {
			// The bounds stay 100x100 until a loaded image replaces them.
			Rect rect = new Rect(0, 0, 100, 100);
			setBounds(rect);
			drawable = c.getResources().getDrawable(RP.getDrawableDefaultImg(c));
			drawable.setBounds(rect);
		}

		@Override
		public void draw(Canvas canvas) {
			// override the draw to facilitate refresh function later
			if (drawable != null) {
				drawable.draw(canvas);
			}
		}
	}

	public class ImageGetterAsyncTask extends AsyncTask<String, Void, Drawable> {
		URLDrawable urlDrawable;

		public ImageGetterAsyncTask(URLDrawable d) {
			this.urlDrawable = d;
		}

		@Override
		protected void onPostExecute(Drawable result) {
			super.onPostExecute(result);
		}

		@Override
		protected Drawable doInBackground(String... params) {
			String source = params[0];
			return fetchDrawable(source);
		}

		/**
		 * Any exception while opening or reading the URL is printed and gives null;
		 * try-with-resources closes the stream either way.
		 */
		public Drawable fetchDrawable(String urlString) {
			Drawable drawable = null;
			try {
				URL Url = new URL(urlString);
				try (InputStream in = Url.openStream()) {
					drawable = Drawable.createFromStream(in, "");
				}

			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}

			zoomDrawable(drawable);

			return drawable;
		}

	}

}

/*
 * Receives image-load results: a drawable for a view with its display config, a bitmap with its
 * path, or a failure for a view.
 */
package cn.selrilor.applib.bitmap;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

public interface ImageLoadCallBack {
    void loadCompleted(ImageView imageView, Drawable drawable, BitmapDisplayConfig config);
    void loadCompleted(Bitmap bitmap, String imagePath);
    void loadFailed(ImageView imageView, Drawable drawable);
}

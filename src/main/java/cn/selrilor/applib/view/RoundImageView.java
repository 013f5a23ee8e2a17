/*
 * A drop-in ImageView whose output is circular: it keeps ImageView's scaling and only changes what
 * reaches the screen.
 */
package cn.selrilor.applib.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 圆形图片
 */
@SuppressLint("DrawAllocation")
public class RoundImageView extends ImageView {

	public RoundImageView(Context context) {
		super(context);
	}

	public RoundImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * The image is drawn as ImageView would draw it (scale type applied) into a bitmap, then only
	 * the circle inscribed in the view is painted from it.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		// There is nothing to draw without a drawable, and a zero width or height would make
		// Bitmap.createBitmap throw, so a view not yet laid out draws nothing.
		if (getDrawable() == null || getWidth() == 0 || getHeight() == 0) {
			return;
		}
		Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
		super.onDraw(new Canvas(bitmap));
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
		// A 200×100 view gives centre (100, 50) and radius 50, so the two sides outside the circle
		// stay empty.
		canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, paint);
	}
}

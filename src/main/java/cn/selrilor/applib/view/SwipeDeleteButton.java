/*
 * Draws the right-hand part of a red delete-button bitmap, and that part grows wider as progress
 * rises, giving a swipe-to-reveal effect. setProgress stores the step and asks for a redraw.
 * setMax sets the number of steps that progress is divided by. The view always measures to the
 * bitmap's own size.
 */
package cn.selrilor.applib.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import cn.selrilor.applib.utils.RP;

@SuppressLint("DrawAllocation")
public class SwipeDeleteButton extends View{

	
	private int width,height;
	private Bitmap bitmap;

	/**
	 * progress counts steps out of max: 0 draws nothing and max draws the whole bitmap.
	 */
	private int progress = 0,max = 10;
	
	public SwipeDeleteButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		bitmap = BitmapFactory.decodeResource(getResources(), RP.drawable(context,"hucn_red_del_btn"));
		height = bitmap.getHeight();
		width = bitmap.getWidth();
	}

	public void setProgress(int progress){
		this.progress = progress;
		postInvalidate();
	}
	
	public void setMax(int max){
		this.max = max;
	}
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(Color.RED);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(1);
		
		Rect dst = null,src = null;

		int dLeft,dRight,dTop = 0,dBottom = height;
		
		if(progress != 0){
			// With width 120, max 10 and progress 3, dLeft is 120 - 3*120/10 = 84, so the
			// rightmost 36 pixels are drawn. Multiplying before dividing keeps integer truncation
			// from dropping small steps.
			dLeft = width - progress*width/max;dRight = width;
			
			dst = new Rect(dLeft, dTop, dRight, dBottom);
			// Source and destination rects are equal, so the slice is drawn in its own place with
			// no scaling.
			src = new Rect(dLeft, dTop, dRight, dBottom);
			canvas.drawBitmap(bitmap, src, dst, paint);
		}

		
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The parent's measure specs are ignored, and the size is fixed to the bitmap decoded in
		// the constructor.
		setMeasuredDimension(width, height);
	}
}

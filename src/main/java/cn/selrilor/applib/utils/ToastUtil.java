/*
 * Shows short messages in two ways. The first is the standard Toast. The second adds a view
 * straight to the WindowManager as a system-alert overlay and takes it off again after a delay.
 * For the overlay, showMessage either wraps the text in a styled TextView or uses the given view.
 * It attaches the view and posts message 101, carrying the view, to the shared static Handler. The
 * handler later removes the view through the WindowManager that showMessage last stored. Calling
 * again for a view that is still attached only restarts its timer.
 */
package cn.selrilor.applib.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;
import android.widget.Toast;

/**
 * toast工具类
 * 
 * @ClassName: ToastUtil
 * 
 */
public class ToastUtil {

	/**
	 * Set again on every overlay call and read by mHandler when a view is removed.
	 */
	static WindowManager mWindowManager;
	/**
	 * Passed as params by the short overlay methods; while it is null, showMessage builds default
	 * parameters.
	 */
	static WindowManager.LayoutParams mParams;
	
	/**
	 * 展示动画toast
	 * 
	 * @param act
	 * @param msg
	 */
	public static void showAnimationToast(Activity act, String msg) {
		// Inflates the toast layout found by name, without a parent, so it can be added as its own
		// window.
		View animationToast = act.getLayoutInflater().inflate(
				RP.getLayoutLoginToast(act), null,
				false);
		TextView msgTv = (TextView) animationToast.findViewById(RP
				.getIdLoginToastMsg(act));
		msgTv.setText(msg);

		// The animation slides the text up from 200 px below its place to its place, over 200 ms
		// at a constant speed. fillAfter keeps the end position.
		TranslateAnimation toastAnimation = new TranslateAnimation(
				Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0,
				Animation.ABSOLUTE, 200, Animation.ABSOLUTE, 0);
		toastAnimation.setDuration(200);
		toastAnimation.setFillAfter(true);
		toastAnimation.setInterpolator(new LinearInterpolator());
		msgTv.startAnimation(toastAnimation);

		showMessage(act, null,animationToast, 3000, mParams);
	}

	public static void showAnimationToast(Activity act, View view, int showTime,
			android.view.WindowManager.LayoutParams mParamsP) {
		showMessage(act, null,view, showTime, mParamsP);
	}

	/**
	 * toast
	 * 
	 * @param act
	 * @param msg
	 */
	public static void showMessage(Context act, String msg) {

		Toast.makeText(act, msg, Toast.LENGTH_SHORT).show();

	}

	public static void showMessage(Context act, int msg) {

		Toast.makeText(act, msg, Toast.LENGTH_SHORT).show();

	}

	/**
	 * 显示自定义view，持续3000毫秒
	 * 
	 * @param context
	 * @param view
	 */

	public static void showMessage(Context context, View view) {
		showMessage(context, null, view, 3000, mParams);
	}

	/**
	 * 
	 * @param context
	 * @param msg
	 * @param view
	 * @param Length
	 * @param params
	 */
	public static void showMessage(Context context, String msg, View view,
			int Length, WindowManager.LayoutParams params) {
		// When there is neither text nor a view, nothing is shown.
		if (TextUtils.isEmpty(msg ) && view == null) {
			return;
		}
		View _view = null;
		mWindowManager = (WindowManager) context.getApplicationContext()
				.getSystemService(Context.WINDOW_SERVICE);
		if (view != null) {
			_view = view;
		} else {
			TextView tv = new TextView(context);
			tv.setTextColor(context.getResources().getColor(
					android.R.color.white));
			tv.setBackgroundResource(RP.getDrawableToastBg(context));
			// The padding is 10 dp, converted to pixels on every side.
			int paddingSize = DisplayUtils.dp2Px(10);
			tv.setPadding(paddingSize, paddingSize, paddingSize, paddingSize);
			tv.setText(msg + "");
			_view = tv;
		}
		// A view with no parent is not on screen yet, so it is added and its removal is scheduled.
		// An attached view only has its removal pushed back by Length ms.
		if (_view.getParent() == null) {
			if (params == null) {
				params = new WindowManager.LayoutParams();
				params.gravity = Gravity.BOTTOM;
				params.alpha = 0.85f;
				params.height = WindowManager.LayoutParams.WRAP_CONTENT;
				params.width = WindowManager.LayoutParams.WRAP_CONTENT;
				// A system-alert window needs the SYSTEM_ALERT_WINDOW permission; without it
				// addView fails.
				params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
				params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
						| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
						| WindowManager.LayoutParams.FLAG_TOUCHABLE_WHEN_WAKING
						| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
						| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
						| WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
						| WindowManager.LayoutParams.FLAG_FULLSCREEN;
				params.format = PixelFormat.TRANSLUCENT;
				params.windowAnimations = 0;
			}
			// A text toast is raised 20% of the screen height above the bottom, while a custom
			// view sits at the edge. This writes into the params object, including one the caller
			// supplied.
			if (_view instanceof TextView) {
				params.verticalMargin = 0.2f;
			} else {
				params.verticalMargin = 0f;
			}
			mWindowManager.addView(_view, params);
			Message message = mHandler.obtainMessage(101, _view);
			mHandler.sendMessageDelayed(message, Length);
		} else {
			
			// Drops this view's pending removal message only.
			mHandler.removeMessages(101, _view);
			Message message = mHandler.obtainMessage(101, _view);
			mHandler.sendMessageDelayed(message,Length);
		}
	}

	/**
	 * The Handler is bound to the looper of the thread that first loads this class, so that thread
	 * must have one, and removals run on it.
	 */
	static Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			View v = (View) msg.obj;
			// A view that is already detached is skipped, so a late or duplicate message does
			// nothing.
			if (v != null && v.getParent() != null) {
	
				mWindowManager.removeView(v);
			}
		}
	};

}

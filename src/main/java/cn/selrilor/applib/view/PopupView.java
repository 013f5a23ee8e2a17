/*
 * Wraps a given view in a full-screen PopupWindow at the bottom of the screen and slides it in and
 * out. setView must run before show or dismiss, because it creates the window and the animations.
 * show fades in a "hucn_pop_bg" child and slides in "hucn_menu_layout", or the whole view when
 * that child is absent. dismiss plays the reverse animations, and only when the slide-out ends
 * does the handler close the window and call the IClick callback.
 */
package cn.selrilor.applib.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import cn.selrilor.applib.utils.DisplayUtils;
import cn.selrilor.applib.utils.RP;

public class PopupView {
	private PopupWindow window;
	private Context context;
	private View view;
	private AlphaAnimation outAlphaAnimation;
	private AlphaAnimation inAlphaAnimation;
	private TranslateAnimation inAnimation;
	private TranslateAnimation outAnimation;
	private IClick click;
	/**
	 * True from show until the handler closes the window; it stays true while the dismiss
	 * animation plays.
	 */
	private boolean isShowing;
	private LinearLayout container;
	private LinearLayout.LayoutParams params;
	
	 @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (window != null && window.isShowing()) {
            	isShowing = false;
                window.dismiss();
                if (click != null) {
                    click.doSomeThing();
                }
            }
        }
    };
	
	public PopupView(Context context) {
		this.context = context;
		container = new LinearLayout(context);
		params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		params.gravity = Gravity.BOTTOM;
	}
	
	public void setView(View view) {
		this.view = view;
		// Each setView call adds the new view to the same container, which is the window's
		// content.
		container.addView(view, params);
		Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
		// The window is sized to the whole display, so context must be an Activity.
		window = new PopupWindow(container, display.getWidth(), display.getHeight());
		window.setBackgroundDrawable(new BitmapDrawable());
		window.setFocusable(false);
		window.setOutsideTouchable(true);
		// The view's height is known only after layout, so the animations are built again in a
		// posted runnable, which runs once the view is in its window.
		initAnimation(view.getHeight());
		// The posted runnable replaces the animations built from a height that may still be 0.
		view.post(new Runnable() {
			@Override
			public void run() {
				initAnimation(PopupView.this.view.getHeight());
			}
		});
	}

	public void show(View parent) {
		isShowing = true;
		window.showAtLocation(parent, Gravity.BOTTOM, 0, 0);
		// Stops a dismiss animation still running, whose fill-after would otherwise leave the view
		// hidden.
		view.clearAnimation();
		if (view.findViewById(RP.id(context, "hucn_pop_bg")) != null) {
			view.findViewById(RP.id(context, "hucn_pop_bg")).startAnimation(inAlphaAnimation);
		}
		if (view.findViewById(RP.id(context, "hucn_menu_layout")) != null) {
			view.findViewById(RP.id(context, "hucn_menu_layout")).startAnimation(inAnimation);
		} else {
			view.startAnimation(inAnimation);
		}
	}
	
	private void initAnimation(int h) {
		// Before layout the height is 0, so the screen height is used and the slide still starts
		// fully off-screen.
		if (h == 0) {
			h = DisplayUtils.getScreenWH((Activity) context)[1];
		}
		inAlphaAnimation = new AlphaAnimation(0f, 1f);
		outAlphaAnimation = new AlphaAnimation(1f, 0f);
		// Slides up from h below its place in 200 ms, while the background fades in over 500 ms.
		inAnimation = new TranslateAnimation(0, 0, h, 0);
		inAnimation.setDuration(200);
		inAlphaAnimation.setDuration(500);
		outAlphaAnimation.setDuration(200);
		// Fill-after keeps the view faded and pushed down until the window closes.
		outAlphaAnimation.setFillAfter(true);
		outAnimation = new TranslateAnimation(0, 0, 0, h);
		outAnimation.setDuration(200);
		outAnimation.setFillAfter(true);
		outAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			@Override
			public void onAnimationEnd(Animation animation) {
				// dismiss always starts outAnimation, so this listener is what closes the window.
				handler.sendMessageDelayed(handler.obtainMessage(0), 5);
			}
		});
	}

	public void dismiss() {
		view.clearAnimation();
		if (view.findViewById(RP.id(context, "hucn_pop_bg")) != null) {
			view.findViewById(RP.id(context, "hucn_pop_bg")).startAnimation(outAlphaAnimation);
		}
		if (view.findViewById(RP.id(context, "hucn_menu_layout")) != null) {
			view.findViewById(RP.id(context, "hucn_menu_layout")).startAnimation(outAnimation);
		} else {
			view.startAnimation(outAnimation);
		}
	}

	public void setClick(IClick click) {
		this.click = click;
	}
	
	public boolean isShowing() {
		return isShowing;
	}
	
	public interface IClick {
		public void doSomeThing();
	}
}

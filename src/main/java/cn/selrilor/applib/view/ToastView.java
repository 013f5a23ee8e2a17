/*
 * Shows a message banner at the top of the screen through ToastUtil, and its content slides down
 * when it appears. Tapping the banner calls the caller's listener, hides the banner and opens
 * HucnActivity on the message list module for the stored uid. show stores uid and listener on the
 * instance before building the view, so the tap handler uses the values from the latest show call.
 */
package cn.selrilor.applib.view;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

import cn.selrilor.applib.ui.HucnActivity;
import cn.selrilor.applib.ui.fragment.MessageListFragment;
import cn.selrilor.applib.utils.RP;
import cn.selrilor.applib.utils.ToastUtil;

public class ToastView {

	private Activity context;
	private long uid;
	private OnClickListener listener;
	
	public ToastView(Activity aty){
		context =aty;
	}
	
	public void show(String msg,long uid,OnClickListener listener){
		this.uid = uid;
		this.listener = listener;
		ToastUtil.showAnimationToast(context, initToastView(msg), 5000, initParams());
	}
	private WindowManager.LayoutParams initParams() {
		WindowManager.LayoutParams params = new WindowManager.LayoutParams();
		params.gravity = Gravity.TOP;
		params.alpha = 0.85f;
		params.height = WindowManager.LayoutParams.WRAP_CONTENT;
		params.width = WindowManager.LayoutParams.WRAP_CONTENT;
		// The system alert type lets the banner sit above other windows. NOT_FOCUSABLE leaves key
		// input with the window underneath, and WATCH_OUTSIDE_TOUCH lets the banner be told of
		// touches outside it.
		params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
		params.flags = WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
		params.format = PixelFormat.TRANSLUCENT;
		// A zero window animation leaves the TranslateAnimation below as the only motion.
		params.windowAnimations = 0;
		return params;
	}
	
	private View initToastView(String msg) {
		final View view = context.getLayoutInflater().inflate(RP.layout(context, "hucn_msg_pop_layout"), null);
		TextView tv = (TextView) view.findViewById(RP.id(context, "hucn_msg_tip_tv"));
		tv.setText(msg);
        // Moves the content 100 pixels down over 300 ms, and fillAfter keeps it at the end
        // position.
        TranslateAnimation animation = new TranslateAnimation(0, 0, 0, 100);  
        animation.setDuration(300);  
        animation.setFillAfter(true);  
        animation.setInterpolator(new LinearInterpolator());  
        view.findViewById(RP.id(context, "hucn_msg_pop_layout")).startAnimation(animation); 
        
        view.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(listener != null){
					listener.onClick();
				}
				// The banner is hidden before the activity starts, so it does not stay on screen
				// over the opened screen.
				view.setVisibility(View.GONE);
				go();
			}
		});
		return view;
	}
	
	private void go(){
		Intent intent = new Intent(context,HucnActivity.class);
		// NO_HISTORY keeps the opened activity off the back stack once the user leaves it.
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		intent.putExtra("uid", uid);
		// The extras carry the uid set by show, and MessageListFragment.TAG under "module", for
		// HucnActivity to read.
		intent.putExtra("module", MessageListFragment.TAG);
		context.startActivity(intent);
	}
	public interface OnClickListener{
		void onClick();
	}
}

/*
 * Passes screen-on, screen-off and unlock broadcasts to one listener. requestScreenStateUpdate
 * stores the listener and registers the receiver, and stopScreenStateUpdate unregisters it.
 */
package cn.selrilor.applib.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * 监听屏幕亮、灭和解锁
 */
public class ScreenObserver {
	private Context mContext;
	private ScreenStateListener mListener;
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (Intent.ACTION_SCREEN_ON.equals(action)) {
				// mListener is set before the receiver is registered, so it is not null here.
				mListener.onScreenOn();
			} else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
				mListener.onScreenOff();
			} else if (Intent.ACTION_USER_PRESENT.equals(action)) {
				mListener.onUserPresent();
			}
		}
	};

	public ScreenObserver(Context context) {
		mContext = context;
	}

	public void requestScreenStateUpdate(ScreenStateListener listener) {
		mListener = listener;
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_USER_PRESENT);
		// Screen on and off broadcasts only reach receivers that are registered in code, as here.
		mContext.registerReceiver(mReceiver, filter);
	}

	public void stopScreenStateUpdate() {
		// Only valid after requestScreenStateUpdate; Android throws IllegalArgumentException for a
		// receiver that is not registered.
		mContext.unregisterReceiver(mReceiver);
	}

	public interface ScreenStateListener {
		void onScreenOn();

		void onScreenOff();

		void onUserPresent();
	}
}

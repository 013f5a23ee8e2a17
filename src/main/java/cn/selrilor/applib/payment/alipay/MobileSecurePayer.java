/*
 * Sends an order string to the installed secure payment service over a bound Messenger and passes
 * the reply to a caller's Handler. pay binds through the application context. Once connected, a
 * worker thread with its own Looper sends the order and waits on that Looper. The reply handler
 * forwards the result, unbinds, and quits the Looper, which ends the thread.
 */
package cn.selrilor.applib.payment.alipay;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

/**
 * Talks to the secure-payment service of the payment app: binds it by ACTION and sends a Message
 * whose data holds "order"; the service answers to msg.replyTo with "result" in the data.
 */
public class MobileSecurePayer {
	static final String ACTION = "com.alipay.android.app.SECURE_PAY";

	/**
	 * @return an explicit intent for the installed service, or null when none is installed
	 */
	static Intent getServiceIntent(Context context) {
		Intent intent = new Intent(ACTION);
		ResolveInfo info = context.getPackageManager().resolveService(intent, 0);
		if (info == null) {
			return null;
		}
		// The intent is made explicit because newer Android versions reject bindService with an
		// implicit intent.
		return intent.setClassName(info.serviceInfo.packageName, info.serviceInfo.name);
	}

	/**
	 * The result string goes to callback as msg.obj with msg.what = what.
	 * 
	 * @return false when the service cannot be bound
	 */
	public boolean pay(final String orderInfo, final Handler callback, final int what, Activity context) {
		// The application context outlives the activity, so binding and unbinding stay valid even
		// if the activity finishes first.
		final Context app = context.getApplicationContext();
		Intent intent = getServiceIntent(app);
		if (intent == null) {
			return false;
		}
		ServiceConnection connection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, final IBinder service) {
				// Captured so that the worker thread can unbind this same connection.
				final ServiceConnection conn = this;
				new Thread() {
					@Override
					public void run() {
						// The reply Handler below needs a Looper on this thread; without prepare,
						// new Handler() would throw.
						Looper.prepare();
						Message msg = Message.obtain();
						Bundle data = new Bundle();
						data.putString("order", orderInfo);
						msg.setData(data);
						msg.replyTo = new Messenger(new Handler() {
							@Override
							public void handleMessage(Message reply) {
								String result = reply.getData().getString("result");
								// result is null if the reply carries no "result" key; callback
								// receives the message on the Looper it was created on.
								callback.sendMessage(callback.obtainMessage(what, result));
								app.unbindService(conn);
								// Quitting ends Looper.loop below, so the thread finishes after a
								// single reply.
								Looper.myLooper().quit();
							}
						});
						try {
							new Messenger(service).send(msg);
							Looper.loop();
						} catch (Exception e) {
							e.printStackTrace();
							app.unbindService(conn);
						}
					}
				}.start();
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
			}
		};
		// true only means binding has started; the payment result arrives later through callback.
		return app.bindService(intent, connection, Context.BIND_AUTO_CREATE);
	}
}

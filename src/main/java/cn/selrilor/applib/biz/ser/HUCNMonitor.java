/*
 * Keeps one app-wide link from an Activity to HUCNService over a Messenger, and passes the
 * service's message counts on to the registered listeners. stayConnected binds the service on
 * first use. When the binding completes, onServiceConnected sends MSG_START with a reply Messenger
 * backed by mHandler. The service answers with MSG_RECI, and dealWith hands its count to every
 * listener. stopConnected sends MSG_STOP, unbindService releases the binding, and every send is
 * dropped while mBound is false.
 */
package cn.selrilor.applib.biz.ser;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

/**
 * 为Activity注册一个监听服务
 */
public class HUCNMonitor {

	private Messenger mService = null;
	private boolean mBound;
	/**
	 * Created once and reused, so the service always replies to the same mHandler.
	 */
	private Messenger replyMessenger = null;
	/**
	 * Kept so that unbindService can release the binding through the same context that made it.
	 */
	private Activity activity;
	private Map<String, IConnectListener> listeners;

	public static interface IConnectListener {
		public void accept(int code);
	}

	private HUCNMonitor() {
		listeners = new HashMap<String, IConnectListener>();
	}

	/**
	 * The instance is built when getInstance first touches Holder, and class initialization makes
	 * that happen once.
	 */
	private static class Holder {
		static HUCNMonitor instance = new HUCNMonitor();
	}

	public static HUCNMonitor getInstance() {
		return Holder.instance;
	}

	/**
	 * 告诉hucnService，页面什么都不用干了，我来拿回复
	 */
	public void stayConnected(Activity activity) {

		if (!mBound) {
			try {
				this.activity = activity;
				activity.bindService(new Intent(activity, HUCNService.class),
						conn, Context.BIND_AUTO_CREATE);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			// Already bound, so only the start request is sent again.
			sendConnectedMessage(HUCNService.MSG_START);
		}
	}

	/**
	 * 告诉hucnService，页面要销毁了，别拿回复了
	 */
	public void stopConnected() {
		sendConnectedMessage(HUCNService.MSG_STOP);
	}

	public void unbindService() {
		// A binding still pending, or one whose service died, is released too.
		if (activity != null) {
			activity.unbindService(conn);
			activity = null;
			mBound = false;
		}
	}

	/**
	 * 收到消息
	 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Only MSG_RECI is acted on, and arg1 carries the service's message count.
			switch (msg.what) {
			case HUCNService.MSG_RECI:
				dealWith(msg.arg1);
				break;
			}
			super.handleMessage(msg);
		}
	};
	private ServiceConnection conn = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mBound = true;
			mService = new Messenger(service);
			// Sent here because any message before the binding completes is dropped by
			// sendConnectedMessage.
			sendConnectedMessage(HUCNService.MSG_START);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mService = null;
			mBound = false;
		}
	};

	/**
	 * 发送消息给service
	 * 
	 * @param code
	 *            messageCode
	 */
	public void sendConnectedMessage(int code) {
		// Without a binding mService may be null, so the message is discarded, not queued.
		if (!mBound)
			return;

		Message msg = Message.obtain(null, code);
		if (replyMessenger == null)
			replyMessenger = new Messenger(mHandler);
		// The service stores replyTo on MSG_START and later sends MSG_RECI to it.
		msg.replyTo = replyMessenger;
		try {
			mService.send(msg);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 多个listener就需要多个回执联结
	 * 
	 * @param count
	 */
	private void dealWith(int count) {

		Iterator<Entry<String, IConnectListener>> iter = listeners.entrySet().iterator();
		while (iter.hasNext()) {
			Entry<String, IConnectListener> entry = iter.next();
			IConnectListener l = entry.getValue();
			// Every listener gets the same count, in HashMap order.
			l.accept(count);
		}
	}

	public void addConnectedListener(String key, IConnectListener l) {

		if (l == null)
			return;

		// A page made again (the message list opened anew) takes over its key from the old one.
		listeners.put(key, l);
	}

	public void removeConnectedListener(String key) {

		if (listeners.containsKey(key)) {
			listeners.remove(key);
		}
	}
}

/*
 * Serves both started and bound use. Started with module "query", it runs a heartbeat loop: pull
 * runs at most once per interval and, while a bound page has sent MSG_START, asks the server for a
 * message count. It sends any positive count to that page as MSG_RECI, then uses a Timer to start
 * itself again. After MSG_STOP it only sets the timer again. With "push" it fetches promotional
 * data at most hourly, shows a notification for content not seen before and sets an alarm for the
 * next fetch, and "exit" reports leaving to the server.
 */
package cn.selrilor.applib.biz.ser;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import cn.selrilor.applib.biz.HUCNDataCenter;
import cn.selrilor.applib.constants.HUCNConfig;
import cn.selrilor.applib.core.AjaxCallBack;
import cn.selrilor.applib.https.NetUtil;
import cn.selrilor.applib.model.HeartPackage;
import cn.selrilor.applib.model.PushData;
import cn.selrilor.applib.service.LibService;
import cn.selrilor.applib.ui.HucnActivity;
import cn.selrilor.applib.ui.fragment.WebsiteFragment;
import cn.selrilor.applib.utils.HucnPreference;
import cn.selrilor.applib.utils.L;
import cn.selrilor.applib.utils.MD5;
import cn.selrilor.applib.utils.MobileInfoHelper;
import cn.selrilor.applib.utils.NotificationUtils;
import cn.selrilor.applib.utils.PreferenceUtils;
import cn.selrilor.applib.utils.RP;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 使用匿名方法，拿数据对象很扭曲可以用接口回调方式获得数据
 */
@SuppressLint("UseSparseArrays")
public class HUCNService extends Service {

	/**
	 * Starts true, so until a page sends MSG_START each pull only reschedules and never queries.
	 */
	private boolean  threadDisable = true;
	public static final int MSG_STOP = 0;
	public static final int MSG_START = 1;
	public static final int MSG_RECI = 2;
	/**
	 * Heartbeat period in ms. It is read on each query start, defaults to HUCNConfig.HEARTRATE,
	 * and both pull and startAlarm use it.
	 */
	private int interval;
	/**
	 * Taken from the first query start that carries one, and later starts never replace it.
	 */
	private String sessionId;
	/**
	 * 0 at creation, so the first pull always passes.
	 */
	private long lastTime;


	@Override
	public void onCreate() {

		L.i("HUCNServer create()");
		super.onCreate();
		PreferenceUtils.init(this);
		NetUtil.initServerUrl();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * 接收messager
	 */
	@SuppressLint("HandlerLeak")
	class IncomingHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_STOP:// 页面停止监听
				threadDisable = true;
				break;
			case MSG_START:
				threadDisable = false;
				// The reply Messenger is kept for sendMessage, and MSG_STOP leaves it set.
				replyMessenger = msg.replyTo;
				break;
			}
			super.handleMessage(msg);
		}
	}

	/**
	 * Binding hands out this Messenger's binder, so messages from every bound page reach one
	 * IncomingHandler.
	 */
	final Messenger mMessenger = new Messenger(new IncomingHandler());
	Messenger replyMessenger = null;

	@Override
	public IBinder onBind(Intent intent) {
		return mMessenger.getBinder();
	}

	private void sendMessage(int arg1) {

		Message msg = Message.obtain(null, HUCNService.MSG_RECI, arg1, 0, null);
		try {
			replyMessenger.send(msg);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null && intent.getStringExtra("module") != null) {
			String mod = intent.getStringExtra("module");

			if ("query".equals(mod)) {
				// Receiver-set HEART alarms and next() carry no session id, so only a start that
				// brings one can fill it.
				if(sessionId==null&&intent.getStringExtra("sessionId")!=null){
					sessionId = intent.getStringExtra("sessionId");
					NetUtil.getInstance().setSessionId(sessionId);
				}
				// next() passes the current interval back in, which keeps it from falling back to
				// the default.
				interval = intent.getIntExtra("interval",HUCNConfig.HEARTRATE);
				pull();
			} else if ("push".equals(mod)) {
				queryPushData();
			} else if("exit".equals(mod)){
				exit(intent.getStringExtra("cc"));
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * 主动拉取消息的过程：距上次拉取超过心跳间隔时，
	 * 若没有页面在监听则只等待下一次，否则查询服务器新消息
	 */
	private void pull() {

		long now = System.currentTimeMillis();
		// Pulls within interval ms of the last one are dropped and schedule nothing. The loop
		// continues only through a pull that passes, as each pull of the loop does.
		if(now-lastTime>=interval){
			
			// No page is listening, so the server is skipped and the loop just waits another
			// interval.
			if(threadDisable){
				startAlarm();
			}else{
				query();
			}
			// With interval 30000, a pull at t=40000 passes, a start at t=50000 is dropped, and
			// the timer's start at about t=70000 passes.
			lastTime = now;
		}
	}

	/**
	 * 获取消息服务器的信息
	 */
	private void query() {
		// Without a session id no request is made and no timer is set, so the loop stops until a
		// start brings an id.
		if(sessionId!=null){
		HUCNDataCenter.getInstance().startTask(new LibService(), "pull",
				new AjaxCallBack<Object>() {

					@Override
					public void onFinish(Object t) {
						super.onFinish(t);
						if (t != null && t instanceof HeartPackage) {
							HeartPackage p = (HeartPackage) t;
							// A zero count sends nothing to the page.
							if (p.getMsgCount() > 0) {
								sendMessage(p.getMsgCount());
							}
						}
						// Scheduled after the reply whatever its result, so the round's length is
						// request time plus interval.
						startAlarm();
					}
				}, new Object[] {});
		}
	}
	/**
	 * 另起一个后台开始执行
	 */
	private void next() {
		
		// Goes back through onStartCommand so that pull's interval check applies to the new round.
		Intent intent = new Intent(this, HUCNService.class);
		intent.putExtra("interval",interval);
		intent.putExtra("module", "query");
		startService(intent);
	}

	private void startAlarm() {

		// A new Timer each round, running next() once after interval ms.
		Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				next();
			}
		}, interval);
	}

	public void showNotification(PushData data) {
		
		Bundle bundle = new Bundle();
		Intent intent = new Intent(this, HucnActivity.class);
		// Type 2 opens the app's own launch screen. Any other type opens HucnActivity on the
		// pushed link in WebsiteFragment.
		if (data.getType() != 2) {
			bundle.putString("url", data.getLink());// 跳转url
			bundle.putString("module", WebsiteFragment.TAG);
		} else {
			PackageManager pm = getPackageManager();
			try {
				PackageInfo info = pm.getPackageInfo(getPackageName(), 0);
				String packageName = info.packageName;
				intent = pm.getLaunchIntentForPackage(packageName);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}

		// For type 2 the bundle is empty, so the launch intent gains no extras.
		intent.putExtras(bundle);// 透传参数
		int downRes = RP.drawable(this, "hucn_down_arrow");
		// Appending "" turns a null title or content into the text "null".
		NotificationUtils.showNotification(this, downRes, data.getTitle()+"",
				data.getContent()+"", intent);
	}

	/**
	 * 查询推广数据
	 */
	private void queryPushData() {

		HucnPreference preference = new HucnPreference(this);
		long now = System.currentTimeMillis();
		// 0 means no fetch is recorded, which lets the first call through.
		long lastPushTime = preference.getLong("PUSHTIMESTAMP", 0l);
		
		// At most one server fetch per hour (PUSH_TIME = 3600000 ms). abs() also covers a clock
		// set backwards. Early calls just wait another hour.
		if(lastPushTime!=0&&Math.abs(lastPushTime-now)<HUCNConfig.PUSH_TIME){
			waitForNextPush();
			return;
		}
		// Stored before the request, so a failed request still counts toward the hourly limit.
		preference.setLong("PUSHTIMESTAMP",now);
		String appid = MobileInfoHelper.getMetaData(this, "appid");
		HUCNDataCenter.getInstance().startTask(new LibService(),
				"getPushData", new AjaxCallBack<Object>() {

					@Override
					public void onFinish(Object t) {
						super.onFinish(t);
						// Any other result, null included, shows nothing but still schedules the
						// next fetch.
						if (t instanceof PushData) {
							PushData data = (PushData) t;
							if(isShowPushData(data)){
								showNotification(data);
							}
						}
						waitForNextPush();
					}
				}, new Object[] { appid });
	}

	/**
	 * 等待下次查询
	 */
	private void waitForNextPush() {
		
		L.i(">>> wait for next");
		Bundle bundle = new Bundle();
		bundle.putString("module", "push");
		// Uses the PUSH code, so each call replaces the pending push alarm.
		HUCNCommon.startAlarm(this, HUCNReceiver.PUSH, HUCNConfig.PUSH_TIME, bundle);
	}
	
	/**
	 * 是否显示推广数据
	 * @param data
	 * @return
	 */
	private boolean isShowPushData(PushData data){
		
		HucnPreference preference = new HucnPreference(this);
		// Content is identified by the MD5 of toString, so equal toString output counts as already
		// shown.
		String sign = MD5.encode(data.toString());
		String encodes = preference.getString("PUSHDATA", "");
		// Searches for the signature inside the comma-joined list of signatures stored so far.
		if(encodes.contains(sign)){
			L.i(">>>push data no show");
			return false;
		}else{
			// Once the stored list passes 500 characters it is emptied, and the new signature
			// starts it afresh.
			if(encodes.length()>500){
				encodes="";
			}
			L.i(">>>show push data ,length="+encodes.length());
			preference.setString("PUSHDATA", encodes+sign+",");
			return true;
		}
	}
	/***
	 * 告诉服务器，我要销毁了
	 */
	private void exit(String cc) {
		// The session id is replaced by cc before the call, overriding what query start set.
		NetUtil.getInstance().setSessionId(cc);
		HUCNDataCenter.getInstance().startTask(this,new LibService(),"notifyGameExit",new AjaxCallBack<Object>(){
			
			@Override
			public void onFinish(Object t) {
				super.onFinish(t);
				Log.d("HUCNSDK", ">>>hucnsdk exit the game");
			}
		},new Object[0],false,false);
	}
}

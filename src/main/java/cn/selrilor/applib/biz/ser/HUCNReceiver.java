/*
 * Turns system broadcasts and the app's own alarm and download broadcasts into service starts.
 * Regained connectivity and PUSH alarms start HUCNService in push mode. HEART alarms start it in
 * query mode with the session id, and alarms flagged to repeat set themselves again through
 * HUCNCommon.startAlarm. A download-finished broadcast sends op -4 to DownloadService. Boot,
 * package-added and any other action are only logged.
 */
package cn.selrilor.applib.biz.ser;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;

import cn.selrilor.applib.download.DownloadService;
import cn.selrilor.applib.https.NetWorkHelper;
import cn.selrilor.applib.utils.L;

public class HUCNReceiver extends BroadcastReceiver {

	public static final String BROADCAST_ALARMRECEIVER = "cn.selrilor.library.AlarmReceiver";
	public static final String BROADCAST_DOWNLOADING="cn.selrilor.library.DownloadReceiver";
	
	/**
	 * Alarm request codes, also used as PendingIntent request codes, so each code has one pending
	 * alarm.
	 */
	public static final int HEART = 10086;
	public static final int PUSH = 10096;

	@Override
	public void onReceive(Context context, Intent intent) {

		if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
			// 本机启动状态
			L.i("HUCN","开机监听="+intent.getAction()+"/60秒");
		} else if (intent.getAction().equals(
				ConnectivityManager.CONNECTIVITY_ACTION)) {
			// 网络可用状态
			if (NetWorkHelper.isNetworkAvailable(context)) {
				handleReceiver(context);
			}
			L.i("HUCN","网络监听/50秒");
		} else if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)) {
			// 安装APP状态
			L.i("HUCN","安装监听="+intent.getDataString());
		} else if (BROADCAST_ALARMRECEIVER.equals(intent.getAction())) {
			// 闹钟状态
			L.i("HUCN","闹钟》");
			int code = intent.getIntExtra("requestCode", 0);
			boolean repeat = intent.getBooleanExtra("repeat", false);
			// Defaults apply when an extra is absent: code 0 matches neither branch, there is no
			// repeat, and the interval is 5000 ms.
			long interval = intent.getLongExtra("interval", 5000L);
			if (code == HEART) {
				startQuerySerice(context, code, interval, intent);
			} else if(code == PUSH){
				handleReceiver(context);
				// Returning skips the repeat check, so PUSH alarms are never set again here.
				// HUCNService's waitForNextPush schedules the next one.
				return;
			}
			if (repeat) {
				// The new alarm carries only code, repeat and interval. For example, a repeating
				// HEART alarm with interval 60000 fires again 60 s later.
				HUCNCommon.startAlarm(context, code, interval, true, null);
			}
		}else if(BROADCAST_DOWNLOADING.equals(intent.getAction())){
			dealWithDownload(context,intent);
		} else {
			L.i("HUCN","其它监听s="+intent.getAction());
		}
	}

	/**
	 * 开启心跳查询服务
	 * @param context
	 * @param code
	 * @param interval
	 * @param data
	 */
	private void startQuerySerice(Context context, int code, long interval, Intent data) {

		Bundle bundle = new Bundle();
		bundle.putString("sessionId", data.getStringExtra("sessionId"));
		bundle.putInt("requestCode", code);
		// Put as an int because HUCNService reads interval with getIntExtra.
		bundle.putInt("interval", (int) interval);
		bundle.putString("module", "query");
		
		Intent it = new Intent(context, HUCNService.class);
		it.putExtras(bundle);
		context.startService(it);
	}
	private void dealWithDownload(Context context, Intent intent) {

		int op = intent.getIntExtra("op", 0);

		// 下载完成时发 -4: 重置
		if(op==DownloadService.DOWNLOAD_FINISH){
			// 重置一下下载对象
			Bundle bundle = new Bundle();
			bundle.putInt("op", -4);
			// The finished download's data string is passed on unchanged.
			bundle.putString("data", intent.getStringExtra("data"));

			Intent it = new Intent(context,DownloadService.class);
			it.putExtras(bundle);
			context.startService(it);
		}
	}
	
	// 查看push信息
	private void handleReceiver(Context context) {
		Intent intent = new Intent(context, HUCNService.class);
		intent.putExtra("module", "push");
		context.startService(intent);
	}
}

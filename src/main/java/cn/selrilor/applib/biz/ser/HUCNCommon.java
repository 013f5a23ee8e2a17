package cn.selrilor.applib.biz.ser;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * 一般操作
 */
public class HUCNCommon {

	/**
	 * 启动后台任务
	 * @param interval 间隔ms
	 * @param extra 要传进去的参数
	 */
	public static void startAlarm(Context context,int code, long interval,boolean isLooper,
			Bundle extra) {
		// The receiver reads repeat, interval and requestCode back to decide what to run and
		// whether to set the alarm again.
		AlarmManager am = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(HUCNReceiver.BROADCAST_ALARMRECEIVER);
		intent.putExtra("repeat", isLooper);
		intent.putExtra("interval", interval);
		intent.putExtra("requestCode", code);
		if(extra!=null){
			intent.putExtras(extra);
		}
		// The code and action pick the PendingIntent. Extras are not compared, so a later call
		// with the same code reuses it, with its new extras, and replaces its pending alarm.
		PendingIntent sender = PendingIntent.getBroadcast(context, code, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		long firstime = System.currentTimeMillis();
		// Fires once, interval ms from now on the wall clock, waking the device.
		am.set(AlarmManager.RTC_WAKEUP, firstime+interval, sender);
	}
	/**
	 * 启动后台任务
	 * @param interval 间隔ms
	 * @param extra 要传进去的参数
	 */
	public static void startAlarm(Context context,int code, long interval,
			Bundle extra) {
		AlarmManager am = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(HUCNReceiver.BROADCAST_ALARMRECEIVER);
		intent.putExtra("requestCode", code);
		if(extra!=null){
			intent.putExtras(extra);
		}
		PendingIntent sender = PendingIntent.getBroadcast(context, code, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		long firstime = System.currentTimeMillis();
		am.set(AlarmManager.RTC_WAKEUP, firstime+interval, sender);
	}
}

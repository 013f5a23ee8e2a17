/*
 * Shows one download progress notification under a fixed id. The constructor sets up the channel
 * and the builder. showCustomizeNotification sets the title and shows 0%, changeProgressStatus
 * posts it again, and removeNotification cancels it.
 */
package cn.selrilor.applib.view;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

import cn.selrilor.applib.utils.RP;

/**
 * 下载进度通知
 */
public class HucnNotification {

	private static final String CHANNEL_ID = "hucn_download";

	private NotificationManager manager;
	private Notification.Builder builder;
	private int id;

	public HucnNotification(Context context, PendingIntent intent, int id) {
		this.id = id;
		manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Android 8.0 (API 26) and later need a channel to show a notification; low importance
		// means it makes no sound.
		if (Build.VERSION.SDK_INT >= 26) {
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "下载",
					NotificationManager.IMPORTANCE_LOW));
			builder = new Notification.Builder(context, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(context);
		}
		// Ongoing keeps the notification from being swiped away, and alerting once stops each
		// progress update from alerting again.
		builder.setSmallIcon(RP.drawable(context, "hucn_down_arrow"))
				.setContentIntent(intent)
				.setOngoing(true)
				.setOnlyAlertOnce(true);
	}

	public void showCustomizeNotification(String title) {
		builder.setContentTitle(title).setTicker(title);
		changeProgressStatus(0);
	}

	public void changeProgressStatus(int percent) {
		builder.setProgress(100, percent, false).setContentText(percent + "%");
		// Reusing the same id replaces the notification already shown.
		manager.notify(id, builder.build());
	}

	public void removeNotification() {
		manager.cancel(id);
	}
}

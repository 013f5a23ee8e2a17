/*
 * Two kinds of notification. The static showNotification posts a plain notification that opens a
 * given intent, always under id 100, so each call replaces the last one. Instances track download
 * notifications keyed by URL in a lazily created map. getNotification returns an existing entry,
 * or creates one only when asked to, giving each a fresh id from a counter. Progress updates touch
 * only entries that already exist, and the remove methods dismiss notifications and drop their
 * entries.
 */
package cn.selrilor.applib.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import cn.selrilor.applib.ui.HucnActivity;
import cn.selrilor.applib.ui.fragment.DownloadTaskFragment;
import cn.selrilor.applib.view.HucnNotification;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NotificationUtils {

	public static void showNotification(Context context, int iconSource,
			CharSequence title, CharSequence text, Intent intent) {
		long when = System.currentTimeMillis();

		Notification notification = new Notification(iconSource, title, when);

		notification.flags = Notification.FLAG_AUTO_CANCEL;

		// Request code 0 reuses an existing matching PendingIntent; FLAG_UPDATE_CURRENT gives it
		// this intent's extras.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);

		notification.setLatestEventInfo(context, title, text, contentIntent);
		NotificationManager mManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// The fixed id 100 makes a new call replace the previous notification from this method.
		mManager.notify(100, notification);
	}

	/**
	 * 更新通知条进度
	 */
	public void updateNotification(Context context, String title, String url,
			int per) {
		// create is false, so progress for a URL that was never shown is ignored.
		HucnNotification nn = getNotification(context, title, url, false);
		if (nn != null) {
			nn.changeProgressStatus(per);
		}
	}

	public void showNitification(Context context, String title, String url) {
		// If the URL already has an entry, nothing is created and the new title is not used.
		getNotification(context, title, url, true);
	}

	public void removeNotification(String url) {
		if (notifications != null) {
			if (notifications.containsKey(url)) {
				notifications.get(url).removeNotification();
				notifications.remove(url);
			}
		}
	}

	public void removeAllNotification() {
		if (notifications != null) {
			// Every entry is dismissed first and the map is cleared afterwards, since removing
			// keys inside this loop would throw ConcurrentModificationException.
			for (String key : notifications.keySet()) {
				notifications.get(key).removeNotification();
			}
			notifications.clear();
		}
	}

	private Map<String, HucnNotification> notifications;
	// The last id given; ids are not reused while this object lives.
	private int lastId;

	private HucnNotification getNotification(Context context, String title,
			String url, boolean create) {
		HucnNotification notification = null;
		if (notifications == null) {
			notifications = new HashMap<String, HucnNotification>();
		}

		if (notifications.containsKey(url)) {
			return notifications.get(url);
		}

		if (create) {
			// Pre-increment makes the first id 1.
			int id = ++lastId;
			notification = createNotification(context, title, url, id);
			notifications.put(url, notification);
		}
		return notification;
	}

	public List<String> getKeys() {
		// Returns a copy, so changes by the caller do not affect the map.
		List<String> keys = new ArrayList<String>();
		if (notifications != null) {
			for (String key : notifications.keySet()) {
				keys.add(key);
			}
		}
		return keys;
	}

	private HucnNotification createNotification(Context context, String title,
			String url, int id) {
		Intent intent = new Intent(context, HucnActivity.class);
		intent.putExtra("module",
				DownloadTaskFragment.TAG);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
				| Intent.FLAG_ACTIVITY_NEW_TASK);
		// Every download notification builds an equal intent with request code 0 and no flags. An
		// existing matching PendingIntent is therefore returned as it is.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
				intent, 0);
		HucnNotification notification = new HucnNotification(context,
				contentIntent, id);
		// An empty or null title falls back to the file name taken from the URL.
		if (TextUtils.isEmpty(title)) {
			title = FileHelper.getFileNameFromUrl(url);
		}
		notification.showCustomizeNotification(title);
		return notification;
	}
}

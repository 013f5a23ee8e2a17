/*
 * Client side of DownloadService: start and pause requests go out as service intents with an "op"
 * code, and progress comes back as broadcasts. registerReceiver wraps a DownloadListener in a
 * receiver that forwards each broadcast to a Handler, so callbacks run on the registering thread.
 * Pass the returned receiver to unregisterReceiver when done.
 */
package cn.selrilor.applib.download;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import cn.selrilor.applib.model.AppInfo;

public class DownloadHelper {

	/**
	 * An empty url makes the service restart every download it holds a notification key for.
	 */
	public static void startDownloadTask(Context context, String name,
			String icon, String url) {
		Intent service = new Intent(context, DownloadService.class);
		service.putExtra("op", DownloadService.DOWNLOAD_START);
		service.putExtra("name", name);
		service.putExtra("icon", icon);
		service.putExtra("url", url);
		context.startService(service);

	}

	public static void stopDownloadTask(Context context, String url) {
		Intent service = new Intent(context, DownloadService.class);
		service.putExtra("op", DownloadService.DOWNLOAD_PAUSE);
		service.putExtra("url", url);
		context.startService(service);
	}

	public static BroadcastReceiver registerReceiver(Context context,
			final DownloadListener listener) {
		// Created without a Looper argument, so it binds to the calling thread's Looper; register
		// from a thread that has one.
		final Handler handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case DownloadService.DOWNLOAD_START:
					listener.onStart(((AppInfo) msg.obj).getUrl());
					break;
				case DownloadService.DOWNLOAD_PAUSE:
					listener.onPause(((AppInfo) msg.obj).getUrl());
					break;
				case DownloadService.DOWNLOAD_FINISH:
					listener.onFinish(((AppInfo) msg.obj).getUrl());
					break;
				case DownloadService.DOWNLOADING:
					listener.onDownload((AppInfo) msg.obj, msg.arg1, msg.arg2);
					break;

				// DOWNLOAD_FAIL and any other op end here and never reach the listener.
				default:
					break;
				}
			}

		};

		BroadcastReceiver receiver = new BroadcastReceiver() {

			public void onReceive(Context context, Intent intent) {
				Bundle bundle = intent.getExtras();
				if (bundle != null) {
					int op = bundle.getInt("op");
					// The long sizes are narrowed to int for arg1 and arg2, which the DOWNLOADING
					// case passes on as total and current.
					handler.sendMessage(handler.obtainMessage(op,
							(int) bundle.getLong("total"),
							(int) bundle.getLong("current"),
							bundle.getSerializable("data")));
				}
			}
		};

		IntentFilter intentFilter = new IntentFilter(
				"cn.selrilor.library.DownloadReceiver");
		registerReceiver(context, receiver, intentFilter);
		return receiver;
	}

	/** From API 33 not exported: only this app's own broadcasts (DownloadService's) reach it. */
	public static void registerReceiver(Context context,
			BroadcastReceiver receiver, IntentFilter intentFilter) {
		if (Build.VERSION.SDK_INT >= 33) {
			context.registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			context.registerReceiver(receiver, intentFilter);
		}
	}

	/**
	 * A null receiver, for example one that was never registered, is ignored.
	 */
	public static void unregisterReceiver(Context context,
			BroadcastReceiver receiver) {
		if (receiver != null) {
			context.unregisterReceiver(receiver);
		}
	}
}

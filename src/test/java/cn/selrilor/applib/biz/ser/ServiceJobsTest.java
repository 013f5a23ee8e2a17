/*
 * Exercises HUCNService's jobs the way Android would run them. Alarms are fired through their
 * PendingIntents, HUCNReceiver's started-service intents are handed to a service built by
 * Robolectric, and replies are collected through a Messenger as a connected page would collect
 * them. The tests cover the heartbeat query and its repeats, the push job with its network
 * trigger, its hourly limit and its notification taps, the exit call, and the device info the
 * library reports.
 */
package cn.selrilor.applib.biz.ser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import cn.selrilor.applib.ServerTestCase;
import cn.selrilor.applib.constants.HUCNConfig;
import cn.selrilor.applib.model.PushData;
import cn.selrilor.applib.ui.HucnActivity;
import cn.selrilor.applib.ui.fragment.WebsiteFragment;
import cn.selrilor.applib.utils.MobileInfoHelper;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

public class ServiceJobsTest extends ServerTestCase {

	private Application app;
	private AlarmManager alarms;
	private NotificationManager notifications;
	private SharedPreferences prefs;
	/**
	 * The arg1 of every reply the service sends to the listening Messenger, in order.
	 */
	private final List<Integer> replies = new ArrayList<Integer>();

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The preferences file where the push job leaves its timestamp and last content, so tests
		// can read it and rewind it.
		prefs = app.getSharedPreferences(HUCNConfig.PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
	}

	/** Fires the next alarm as AlarmManager does and returns the service the receiver started. */
	private Intent fireAlarm() throws Exception {
		// Unlike peek, this takes the alarm off the shadow's schedule, so a later peek sees only
		// alarms set afterwards.
		ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
		alarm.operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		// Null when the receiver started nothing.
		return shadowOf(app).getNextStartedService();
	}

	/** Runs the service on the intent as Android does, with a page listening when asked. */
	private HUCNService run(Intent intent, boolean listening) throws Exception {
		ServiceController<HUCNService> controller = Robolectric.buildService(HUCNService.class, intent).create();
		HUCNService service = controller.get();
		if (listening) {
			// Sent before startCommand, so the service already knows where to reply when the job
			// finishes.
			Message start = Message.obtain(null, HUCNService.MSG_START);
			start.replyTo = new Messenger(new Handler(Looper.getMainLooper()) {
				@Override
				public void handleMessage(Message msg) {
					replies.add(msg.arg1);
				}
			});
			new Messenger(service.onBind(intent)).send(start);
			// Idling runs the service's handling of MSG_START before the command arrives.
			shadowOf(Looper.getMainLooper()).idle();
		}
		controller.startCommand(0, 1);
		return service;
	}

	private void push() throws Exception {
		Intent intent = new Intent(app, HUCNService.class).putExtra("module", "push");
		run(intent, false);
		// A newly scheduled alarm is taken as the sign that the push job has finished; the alarm
		// is then removed, so the next call waits for a new one.
		waitFor(() -> shadowOf(alarms).peekNextScheduledAlarm() != null);
		shadowOf(alarms).getNextScheduledAlarm();
	}

	@Test
	public void heartAlarmQueriesWithTheGamesSession() throws Exception {
		Bundle extra = new Bundle();
		extra.putString("sessionId", "sess-1");
		long now = System.currentTimeMillis();
		// A 200 ms interval with the flag set, carrying the game's session in the extras.
		HUCNCommon.startAlarm(app, HUCNReceiver.HEART, 200, true, extra);
		ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
		assertTrue(Math.abs(alarm.triggerAtTime - now - 200) < 1000);

		Intent started = fireAlarm();
		assertEquals(new ComponentName(app, HUCNService.class), started.getComponent());
		assertEquals("query", started.getStringExtra("module"));
		assertEquals("sess-1", started.getStringExtra("sessionId"));
		// repeat: the receiver set the alarm again
		assertNotNull(shadowOf(alarms).peekNextScheduledAlarm());

		HUCNService service = run(started, true);
		waitFor(() -> !replies.isEmpty());
		// Each reply's arg1 is the count the query reported; the server's data gives 3 for this
		// session.
		assertEquals(3, (int) replies.get(0));
		// the next pulls, each after the alarm's interval: an interval under a minute goes on
		for (int i = 0; i < 2; i++) {
			waitFor(() -> shadowOf(app).peekNextStartedService() != null);
			Intent next = shadowOf(app).getNextStartedService();
			assertEquals("query", next.getStringExtra("module"));
			// Delivered by hand with a new startId, as the same running service would receive it.
			service.onStartCommand(next, 0, 2);
		}
		// Three replies in total: the first query plus the two repeats.
		waitFor(() -> replies.size() == 3);
	}

	@Test
	public void noQueryWithoutASession() throws Exception {
		// No extras and the flag false: the fired intent carries no session, and the receiver sets
		// no new alarm.
		HUCNCommon.startAlarm(app, HUCNReceiver.HEART, 100, false, null);
		Intent started = fireAlarm();
		assertNull(started.getStringExtra("sessionId"));
		assertNull(shadowOf(alarms).peekNextScheduledAlarm());
		run(started, true);
		// A plain wait is used because nothing is expected, so waitFor would have no condition to
		// end on.
		Thread.sleep(1000);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(replies.isEmpty());
		// and no further pull
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void pushShowsTheNoticeThatOpensItsPage() throws Exception {
		// With no active network, the connectivity broadcast must not start the push job.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(app).getNextStartedService());

		// With a connected Wi-Fi network, the same broadcast now starts the service with the push
		// module.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
						NetworkInfo.State.CONNECTED));
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals("push", started.getStringExtra("module"));

		long now = System.currentTimeMillis();
		run(started, false);
		waitFor(() -> shadowOf(notifications).size() == 1);
		Notification notice = shadowOf(notifications).getAllNotifications().get(0);
		assertEquals("新资料片上线", shadowOf(notice).getContentTitle().toString());
		assertEquals("仙侠传新资料片今日开放，点击查看详情。", shadowOf(notice).getContentText().toString());

		// The intent saved in the notice's PendingIntent is what a tap would send.
		Intent tap = shadowOf(notice.contentIntent).getSavedIntent();
		assertEquals(WebsiteFragment.TAG, tap.getStringExtra("module"));
		HucnActivity page = Robolectric.buildActivity(HucnActivity.class, tap).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		WebView web = find(page.getWindow().getDecorView(), WebView.class);
		// The WebView is expected to load a page under the server's own address.
		assertEquals(server.url() + "page/notice1.html", shadowOf(web).getLastLoadedUrl());

		// the next push in an hour, by the PUSH alarm
		ScheduledAlarm next = shadowOf(alarms).peekNextScheduledAlarm();
		// 3600000 ms is one hour, and 5 s of slack covers the time the job took.
		assertTrue(Math.abs(next.triggerAtTime - now - 3600000L) < 5000);
		assertEquals("push", fireAlarm().getStringExtra("module"));
	}

	/**
	 * Depth-first search for the first view of the given class, in child order.
	 */
	private static <T extends View> T find(View v, Class<T> type) {
		if (type.isInstance(v)) {
			return type.cast(v);
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T found = find(((ViewGroup) v).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	@Test
	public void pushAtMostHourlyAndEachContentOnce() throws Exception {
		push();
		// On the first run nothing is stored yet, so the content is fetched and shown once.
		assertEquals(1, shadowOf(notifications).size());
		notifications.cancelAll();
		long fetched = prefs.getLong("PUSHTIMESTAMP", 0);
		assertTrue(fetched > 0);

		// an hour later the same content is fetched again but not shown
		prefs.edit().putLong("PUSHTIMESTAMP", fetched - 3600001L).commit();
		push();
		// Greater or equal, because the clock may not have moved since the first fetch.
		assertTrue(prefs.getLong("PUSHTIMESTAMP", 0) >= fetched);
		assertEquals(0, shadowOf(notifications).size());

		// within the hour nothing is fetched, even for content not yet shown
		prefs.edit().remove("PUSHDATA").commit();
		long last = prefs.getLong("PUSHTIMESTAMP", 0);
		push();
		// An unchanged timestamp shows that no fetch happened.
		assertEquals(last, prefs.getLong("PUSHTIMESTAMP", 0));
		assertEquals(0, shadowOf(notifications).size());
	}

	private Intent tapOfNotice(HUCNService service, String json) {
		service.showNotification(new Gson().fromJson(json, PushData.class));
		// Every call reads notice id 100, so each call replaces the previous notice and this reads
		// the latest one.
		return shadowOf(shadowOf(notifications).getNotification(100).contentIntent).getSavedIntent();
	}

	@Test
	public void eachNoticeOpensItsOwnTarget() throws Exception {
		HUCNService service = Robolectric.buildService(HUCNService.class).create().get();
		// Two notices in a row with different links: the second tap must carry its own url, not
		// the first one's.
		assertEquals("http://a/1", tapOfNotice(service, "{\"type\":1,\"link\":\"http://a/1\",\"title\":\"一\"}").getStringExtra("url"));
		assertEquals("http://a/2", tapOfNotice(service, "{\"type\":1,\"link\":\"http://a/2\",\"title\":\"二\"}").getStringExtra("url"));

		// type 2 opens the game's launch activity
		ComponentName launcher = new ComponentName(app, "com.example.game.MainActivity");
		// A launcher activity is registered so the package's launch intent resolves in
		// Robolectric's package manager.
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, filter);
		Intent tap = tapOfNotice(service, "{\"type\":2,\"link\":\"http://a/3\",\"title\":\"开服\"}");
		assertEquals(launcher, tap.getComponent());
		// The flags must match exactly: start in a new task, and reset that task if it already
		// runs.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED, tap.getFlags());
	}

	@Test
	public void exitTellsTheServer() throws Exception {
		// The session to end travels in the cc extra.
		run(new Intent(app, HUCNService.class).putExtra("module", "exit").putExtra("cc", "sess-3"), false);
		// The server records exits per session, so the test waits until this one shows up.
		waitFor(() -> server.exits().contains("sess-3"));
	}

	@Test
	public void mobileInfoFromDeviceManifestAndConfig() {
		Activity game = Robolectric.buildActivity(Activity.class).setup().get();
		// Screen type 2 is passed in and must come back unchanged; turning the result into a Gson
		// tree lets the checks read fields by name.
		JsonObject info = new Gson().toJsonTree(MobileInfoHelper.getMobileInfo(game, (byte) 2)).getAsJsonObject();
		assertEquals("app10001", info.get("appId").getAsString());
		assertEquals("sun", info.get("channelName").getAsString());
		assertEquals(1, info.get("channelId").getAsInt());
		assertEquals(2, info.get("screenType").getAsInt());
		assertEquals(Build.VERSION.SDK_INT, info.get("androidVersionCode").getAsInt());
		// Width is compared with the activity's own display metrics, so any configured screen size
		// passes.
		assertEquals(game.getResources().getDisplayMetrics().widthPixels, info.get("width").getAsInt());
	}
}

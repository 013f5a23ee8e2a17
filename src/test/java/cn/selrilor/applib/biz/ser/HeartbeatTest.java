/*
 * Drives one heartbeat end to end. The game connects to HUCNService through HUCNMonitor and opens
 * the message list, another account sends a message, the heartbeat alarm fires, and the started
 * service is run by hand. The test then expects the monitor's listener to get the new count and
 * the open list to show the new message at the top.
 */
package cn.selrilor.applib.biz.ser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import cn.selrilor.applib.ServerTestCase;
import cn.selrilor.applib.biz.PageManager;
import cn.selrilor.applib.constants.HUCNConfig;
import cn.selrilor.applib.https.NetUtil;
import cn.selrilor.applib.service.LibService;
import cn.selrilor.applib.ui.HucnActivity;
import cn.selrilor.applib.utils.RP;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** The game's heartbeat alarm reaching the pages connected to HUCNService. */
public class HeartbeatTest extends ServerTestCase {

	/**
	 * The single service instance that is both bound and started; it is kept so heartbeat can hand
	 * it the started intent.
	 */
	private HUCNService service;
	private Activity game;
	private ListView list;
	/**
	 * Counts delivered to the game's connected listener, in arrival order.
	 */
	private final List<Integer> counts = new ArrayList<Integer>();

	@Before
	public void openListAndConnectGame() throws Exception {
		// Gives every test a new server, since the base class keeps one per class and this test
		// adds a message to it.
		stopServer();
		startServer();
		// one service instance takes both the pages' binding and the alarm's start, as on a device
		Application app = RuntimeEnvironment.getApplication();
		service = Robolectric.buildService(HUCNService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, HUCNService.class),
				service.onBind(new Intent(app, HUCNService.class)));
		// Drops any connection the shared monitor kept from earlier, so stayConnected binds to the
		// service registered just above.
		HUCNMonitor.getInstance().unbindService();

		game = Robolectric.buildActivity(Activity.class).setup().get();
		HUCNMonitor.getInstance().addConnectedListener("game", count -> counts.add(count));
		HUCNMonitor.getInstance().stayConnected(game);
		// Lets the bind callback run before any page opens.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private HucnActivity openList() {
		PageManager.getMessageList(game, 10001);
		HucnActivity activity = Robolectric.buildActivity(HucnActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
		list = (ListView) activity.findViewById(RP.id(activity, "hucn_message_list"));
		// Waits for the list's first load, which has three rows.
		waitFor(() -> list.getChildCount() == 3);
		return activity;
	}

	/** player03 writes to player01 while the list is open. */
	private static void newMessage() throws Exception {
		NetUtil.getInstance().setSessionId("sess-3");
		new LibService().sendMessage(10001L, "新消息", 1L);
		// The session is global to NetUtil, so it is put back for the game's own requests.
		NetUtil.getInstance().setSessionId("sess-1");
	}

	/** The game's heartbeat alarm goes off; HUCNReceiver starts the service with what it carries. */
	private void heartbeat(Bundle extra) {
		// Cleared first, so the started service read below is the one this alarm caused.
		shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
		HUCNCommon.startAlarm(game, HUCNReceiver.HEART, HUCNConfig.HEARTRATE, true, extra);
		ShadowAlarmManager alarms = shadowOf((AlarmManager) game.getSystemService(Context.ALARM_SERVICE));
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		shadowOf(Looper.getMainLooper()).idle();
		Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertNotNull(start);
		assertEquals("query", start.getStringExtra("module"));
		// Robolectric records started services without running them, so the command is delivered
		// by hand.
		service.onStartCommand(start, 0, 1);
	}

	private String newest() {
		// Row 0 holds the newest message; its last-content text is what changes on reload.
		return ((TextView) list.getChildAt(0).findViewById(RP.id(game, "hucn_massage_last_content"))).getText().toString();
	}

	@Test
	public void heartbeatSignalsTheUnreadCountAndTheListReloads() throws Exception {
		// the player leaves the list and opens it again: the open one is reloaded
		openList().onBackPressed();
		openList();
		newMessage();
		Bundle session = new Bundle();
		session.putString("sessionId", "sess-1");
		heartbeat(session);
		waitFor(() -> counts.size() == 1);
		assertEquals(4, (int) counts.get(0));
		waitFor(() -> "新消息".equals(newest()));
	}
}

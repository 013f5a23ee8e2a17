/*
 * Robolectric tests for the messaging screens: the conversation list, a single chat with sending,
 * polling, copying and deleting, history paging, and the new-message banner. Before each test
 * stopServer and then startServer run, and a plain game activity is set up. open runs a
 * PageManager call, asserts that it started an activity from the given one, and builds
 * HucnActivity from that intent. It keeps the controller in screen so a test can pause, stop and
 * resume it later. The server's state is checked directly through LibService (serverList, newest),
 * and sendAs switches the NetUtil session so a test can post as another user.
 */
package cn.selrilor.applib.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.selrilor.applib.ServerTestCase;
import cn.selrilor.applib.biz.PageManager;
import cn.selrilor.applib.https.NetUtil;
import cn.selrilor.applib.model.MessageInfo;
import cn.selrilor.applib.service.LibService;
import cn.selrilor.applib.ui.HucnActivity;
import cn.selrilor.applib.utils.DateUtils;
import cn.selrilor.applib.utils.RP;
import cn.selrilor.applib.view.ToastView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class MessageJobsTest extends ServerTestCase {

	private Activity game;
	/**
	 * Controller of the most recent screen built by open; only the polling test drives its
	 * lifecycle.
	 */
	private ActivityController<HucnActivity> screen;

	@Before
	public void freshData() throws Exception {
		// The tests below send and delete messages and then count what the server holds (for
		// example 2 conversations left out of 3), so the server is stopped and then started again
		// before every test.
		stopServer();
		startServer();
		game = Robolectric.buildActivity(Activity.class).setup().get();
	}

	private HucnActivity open(Activity from, Runnable call) {
		call.run();
		Intent intent = shadowOf(from).getNextStartedActivity();
		// When call is an empty Runnable, the intent checked here is one already started by an
		// earlier click, such as a list item or the banner.
		assertNotNull(intent);
		screen = Robolectric.buildActivity(HucnActivity.class, intent).setup();
		return screen.get();
	}

	private static View find(View parent, String id) {
		return parent.findViewById(RP.id(parent.getContext(), id));
	}

	private static String text(View parent, String id) {
		return ((TextView) find(parent, id)).getText().toString();
	}

	/** A view with that id in a window other than an activity's (popup menu, message banner). */
	private static View inWindow(String id) {
		WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
		String[] names = windows.getViewRootNames();
		// The root list is walked from its end, so a later-added window such as the newest popup
		// is searched before the activity windows.
		for (int i = names.length - 1; i >= 0; i--) {
			View found = find(windows.getRootView(names[i]), id);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static void touch(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// Down time and event time are the same instant and meta state is 0; only the action and
		// the coordinates vary between calls.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	private static void idleFor(int millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Presses a row for a second (a long press). */
	private static void longPress(ListView list, int row) {
		View child = list.getChildAt(row);
		// The touch lands 10 px below the row's top at x 50, so it falls inside that row; holding
		// it for 1000 ms of looper time exceeds the platform's long-press timeout.
		touch(list, MotionEvent.ACTION_DOWN, 50, child.getTop() + 10);
		idleFor(1000);
		touch(list, MotionEvent.ACTION_UP, 50, child.getTop() + 10);
		idleFor(10);
	}

	/** Pulls the chat down from its top by 300 px. */
	private static void pull(View pullView) {
		touch(pullView, MotionEvent.ACTION_DOWN, 100, 10);
		touch(pullView, MotionEvent.ACTION_MOVE, 100, 100);
		touch(pullView, MotionEvent.ACTION_MOVE, 100, 400);
		touch(pullView, MotionEvent.ACTION_UP, 100, 400);
	}

	private static List<String> chat(HucnActivity activity) {
		// Chat rows are the children of hucn_chating_scrollview_lay inside hucn_chat_view. Deleted
		// messages are set to GONE rather than removed (see the delete test), so only visible rows
		// are counted.
		ViewGroup rows = (ViewGroup) find(activity.findViewById(RP.id(activity, "hucn_chat_view")), "hucn_chating_scrollview_lay");
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < rows.getChildCount(); i++) {
			if (rows.getChildAt(i).getVisibility() == View.VISIBLE) {
				texts.add(text(rows.getChildAt(i), "hucn_chating_content"));
			}
		}
		return texts;
	}

	private static List<String> serverList() throws Exception {
		List<String> out = new ArrayList<String>();
		// One page of up to 100 conversations; each record's content is the text checked against
		// the list rows.
		for (MessageInfo m : new LibService().getListMessage(1, 100).getPageBean().getRecordList()) {
			out.add(m.getContent());
		}
		return out;
	}

	private static String newest(long other) throws Exception {
		return new LibService().getDialogMessage(other, 1, 1).getPageBean().getRecordList().get(0).getContent();
	}

	private static void sendAs(String session, long to, String content) throws Exception {
		// The session is switched, the message is sent, and then the session goes back to
		// "sess-1". The tests show that "sess-1" posts as 10001 and "sess-3" posts as 10003.
		NetUtil.getInstance().setSessionId(session);
		new LibService().sendMessage(to, content, 1L);
		NetUtil.getInstance().setSessionId("sess-1");
	}

	@Test
	public void conversationListShowsOpensAndDeletes() throws Exception {
		HucnActivity activity = open(game, () -> PageManager.getMessageList(game, 10001));
		final ListView list = (ListView) activity.findViewById(RP.id(activity, "hucn_message_list"));
		// The seed data holds three conversations, in this order: 莉莉, 阿强, then the system account.
		waitFor(() -> list.getChildCount() == 3);
		View lily = list.getChildAt(0);
		assertEquals("莉莉", text(lily, "hucn_messaege_friend_name"));
		assertEquals("今晚八点副本见", text(lily, "hucn_massage_last_content"));
		// The expected time is formatted with DateUtils.getTime itself, so the assertion does not
		// depend on the formatter's output.
		assertEquals(DateUtils.getTime(1700000360000L), text(lily, "hucn_massage_post_time"));
		View qiang = list.getChildAt(1);
		assertEquals("阿强", text(qiang, "hucn_messaege_friend_name"));
		assertEquals(View.VISIBLE, find(qiang, "hucn_message_flag").getVisibility());

		// Opening the unread conversation hides its flag at once and starts a chat with tuid
		// 10002.
		list.performItemClick(qiang, 1, 1);
		idleFor(10);
		assertEquals(View.GONE, find(list.getChildAt(1), "hucn_message_flag").getVisibility());
		Intent chat = shadowOf(activity).getNextStartedActivity();
		assertEquals(MessageFragment.TAG, chat.getStringExtra("module"));
		assertEquals(10002, chat.getLongExtra("tuid", 0));
		assertEquals("阿强", chat.getStringExtra("username"));

		// A long press on row 1 shows a confirm dialog. Confirming removes the row locally
		// straight away, and the server then drops that conversation, leaving 2.
		longPress(list, 1);
		withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确认").performClick();
		idleFor(10);
		assertEquals(2, list.getAdapter().getCount());
		waitFor(() -> !serverList().contains("在礼包中心点击领取即可。"));
		assertEquals(2, serverList().size());
	}

	@Test
	public void onlyLaterRowsAreDeletedAndTheServerForgetsThem() throws Exception {
		HucnActivity activity = open(game, () -> PageManager.getMessageList(game, 10001));
		final ListView list = (ListView) activity.findViewById(RP.id(activity, "hucn_message_list"));
		waitFor(() -> list.getChildCount() == 3);
		// A long press on the first row opens no dialog.
		longPress(list, 0);
		assertNull(ShadowDialog.getLatestDialog());

		View row = list.getChildAt(1);
		float y = row.getTop() + 10;
		// Swiping left on row 1 (x 250, then 180, then 100) shows its delete button and starts no
		// activity.
		touch(list, MotionEvent.ACTION_DOWN, 250, y);
		touch(list, MotionEvent.ACTION_MOVE, 180, y);
		touch(list, MotionEvent.ACTION_UP, 100, y);
		idleFor(200);
		View delete = find(row, "hucn_delete_btn");
		assertEquals(View.VISIBLE, delete.getVisibility());
		assertNull(shadowOf(activity).getNextStartedActivity());
		delete.performClick();
		idleFor(200);
		// Row 1 is removed and 莉莉 stays on top; the server then holds 2 conversations, with 莉莉's
		// last text first.
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("莉莉", text(list.getChildAt(0), "hucn_messaege_friend_name"));
		waitFor(() -> serverList().size() == 2);
		assertEquals("今晚八点副本见", serverList().get(0));
	}

	@Test
	public void conversationShowsSendsPollsCopiesAndDeletes() throws Exception {
		HucnActivity activity = open(game, () -> PageManager.sendMessage(game, 10001, 10003, "莉莉"));
		waitFor(() -> chat(activity).size() == 2);
		assertEquals("一起组队吗？", chat(activity).get(0));
		assertEquals("今晚八点副本见", chat(activity).get(1));

		((EditText) activity.findViewById(RP.id(activity, "reply_content"))).setText("好的");
		activity.findViewById(RP.id(activity, "reply_send")).performClick();
		// The sent text is shown as row 2 immediately, before the server has it; newest(10003)
		// only checks the server after the tip has changed.
		assertEquals("好的", chat(activity).get(2));
		final TextView tip = (TextView) activity.findViewById(RP.id(activity, "hucn_chat_message_tip_tv"));
		waitFor(() -> "正在连接客服，请稍后...".equals(tip.getText().toString()));
		assertEquals("好的", newest(10003));

		sendAs("sess-3", 10001, "八点见");
		// The reply from 10003 shows up after 30000 ms of looper time, so the chat polls for new
		// messages within that period.
		idleFor(30000);
		waitFor(() -> chat(activity).size() == 4);
		assertEquals("八点见", chat(activity).get(3));

		ViewGroup rows = (ViewGroup) find(activity.findViewById(RP.id(activity, "hucn_chat_view")), "hucn_chating_scrollview_lay");
		find(rows.getChildAt(0), "hucn_text_view_lay").performLongClick();
		// The long-press menu opens in its own window, so its buttons are found through inWindow
		// and not through the activity.
		inWindow("hucn_pop_copy_btn").performClick();
		assertEquals("一起组队吗？", ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
		assertEquals("复制成功", ShadowToast.getTextOfLatestToast());

		// Deleting row 2 ("好的") hides that row; the server then keeps 3 messages, and "八点见" is the
		// newest.
		find(rows.getChildAt(2), "hucn_text_view_lay").performLongClick();
		inWindow("hucn_pop_del_btn").performClick();
		assertEquals("已删除", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, rows.getChildAt(2).getVisibility());
		waitFor(() -> new LibService().getDialogMessage(10003L, 1, 10).getPageBean().getRecordList().size() == 3);
		assertEquals("八点见", newest(10003));
	}

	@Test
	public void systemAccountTakesNoReplyAndCustomerServiceShowsTheTip() throws Exception {
		HucnActivity messages = open(game, () -> PageManager.getMessageList(game, 10001));
		final ListView list = (ListView) messages.findViewById(RP.id(messages, "hucn_message_list"));
		waitFor(() -> list.getChildCount() == 3);
		assertEquals("系统消息", text(list.getChildAt(2), "hucn_messaege_friend_name"));
		// The system account's chat opens from this list (its intent is read back from messages);
		// it has one message and no reply bar.
		list.performItemClick(list.getChildAt(2), 2, 2);
		HucnActivity notice = open(messages, () -> { });
		waitFor(() -> chat(notice).size() == 1);
		assertEquals(View.GONE, notice.findViewById(RP.id(notice, "hucn_replay_bottom_view")).getVisibility());

		// Opening a chat with account 1 and the extra true flag shows the tip text at once, before
		// any message is sent.
		HucnActivity activity = open(game, () -> PageManager.sendMessage(game, 10001, 1, "客服", true));
		final TextView tip = (TextView) activity.findViewById(RP.id(activity, "hucn_chat_message_tip_tv"));
		assertEquals(View.VISIBLE, tip.getVisibility());
		assertEquals("请详细描述您的问题", tip.getText().toString());
	}

	@Test
	public void unreadPollingPausesWhileHiddenAndGoesOnAfter() throws Exception {
		HucnActivity activity = open(game, () -> PageManager.sendMessage(game, 10001, 10003, "莉莉"));
		waitFor(() -> chat(activity).size() == 2);
		// While the screen is paused and stopped, 60000 ms of looper time plus a real 300 ms sleep
		// and one more idle pass bring in nothing; after restart and resume, 30000 ms brings in
		// the new message.
		screen.pause().stop();
		sendAs("sess-3", 10001, "在吗");
		idleFor(60000);
		Thread.sleep(300);
		idleFor(10);
		assertEquals(2, chat(activity).size());
		screen.restart().resume();
		idleFor(30000);
		waitFor(() -> chat(activity).size() == 3);
		assertEquals("在吗", chat(activity).get(2));
	}

	@Test
	public void historyLoadsThreeThenPagesOfTen() throws Exception {
		// Twenty messages m0 to m19 plus the 2 seeded ones make 22. The first load shows the
		// newest 3 (m17 to m19). Each pull then loads a page of 10: first m10 to m19 (10 rows),
		// then m0 to m9 (20 rows), then the 2 seeded messages (22 rows).
		for (int i = 0; i < 20; i++) {
			sendAs("sess-1", 10003, "m" + i);
		}
		HucnActivity activity = open(game, () -> PageManager.sendMessage(game, 10001, 10003, "莉莉"));
		waitFor(() -> chat(activity).size() == 3);
		assertEquals("m17", chat(activity).get(0));
		View pullView = activity.findViewById(RP.id(activity, "hucn_pull_refresh_view"));
		ScrollView scroll = (ScrollView) activity.findViewById(RP.id(activity, "hucn_scroll_view"));
		pull(pullView);
		waitFor(() -> chat(activity).size() == 10);
		assertEquals("m10", chat(activity).get(0));
		assertEquals("m19", chat(activity).get(9));
		// The view is scrolled back to the top before each further pull, because the pull is made
		// from the top of the chat.
		scroll.scrollTo(0, 0);
		pull(pullView);
		waitFor(() -> chat(activity).size() == 20);
		assertEquals("m0", chat(activity).get(0));
		assertEquals("m10", chat(activity).get(10));
		// the message that was on top before stays where it was
		ViewGroup rows = (ViewGroup) find(activity.findViewById(RP.id(activity, "hucn_chat_view")), "hucn_chating_scrollview_lay");
		// After the older page is inserted, row 10 (m10, the previous top row) sits exactly at the
		// top padding of the visible area.
		assertEquals(rows.getPaddingTop(), rows.getChildAt(10).getTop() - scroll.getScrollY());
		scroll.scrollTo(0, 0);
		pull(pullView);
		waitFor(() -> chat(activity).size() == 22);
		assertEquals("一起组队吗？", chat(activity).get(0));
	}

	@Test
	public void bannerOpensTheMessageList() {
		final boolean[] tapped = new boolean[1];
		// The banner is shown for user 10001 in a window of its own; tapping its root view runs
		// the callback, hides the banner and starts the message list from the game activity.
		new ToastView(game).show("您有新消息", 10001, () -> tapped[0] = true);
		View banner = inWindow("hucn_msg_tip_tv");
		assertEquals("您有新消息", ((TextView) banner).getText().toString());
		banner.getRootView().performClick();
		assertTrue(tapped[0]);
		assertEquals(View.GONE, banner.getRootView().getVisibility());
		HucnActivity activity = open(game, () -> { });
		final ListView list = (ListView) activity.findViewById(RP.id(activity, "hucn_message_list"));
		waitFor(() -> list.getChildCount() == 3);
	}
}

/*
 * Drives the recharge flows end to end under Robolectric, against the test server that
 * ServerTestCase provides as `server`. Each test follows the same path: PageManager starts a
 * screen from a plain `game` activity, `open` builds that intent into a HucnActivity, the helpers
 * find views by resource name and click or type into them, and the results are read back from
 * toasts, dialogs, started intents and the orders the server recorded. The prepay tests also build
 * a PrePayLayout straight into `game` and wait on the data center's worker threads. The `screen`
 * field is replaced by every `open`, so each helper acts on the newest screen.
 */
package cn.selrilor.applib.ui.recharge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import cn.selrilor.applib.ServerTestCase;
import cn.selrilor.applib.biz.HUCNDataCenter;
import cn.selrilor.applib.biz.PageManager;
import cn.selrilor.applib.constants.URLs;
import cn.selrilor.applib.model.AppConfig;
import cn.selrilor.applib.ui.HucnActivity;
import cn.selrilor.applib.ui.HucnWebActivity;
import cn.selrilor.applib.ui.recharge.fragment.RechargCenterAlipay;
import cn.selrilor.applib.ui.recharge.fragment.RechargCenterCard;
import cn.selrilor.applib.ui.recharge.fragment.RechargCenterFragment;
import cn.selrilor.applib.ui.recharge.fragment.RechargCenterPayPal;
import cn.selrilor.applib.ui.recharge.fragment.RechargCenterTenpay;
import cn.selrilor.applib.ui.recharge.fragment.RechargCenterUnion;
import cn.selrilor.applib.utils.Fpr;
import cn.selrilor.applib.utils.RP;
import cn.selrilor.applib.view.DropView;
import cn.selrilor.applib.view.HucnEditText;
import cn.selrilor.applib.view.PrePayLayout;
import cn.selrilor.vo.Game_VO;
import cn.selrilor.vo.Server_VO;

import com.unionpay.uppay.PayActivity;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stub.alipay.SecurePayService;
import stub.server.PlatformServer;

public class RechargeJobsTest extends ServerTestCase {

	private Activity game;
	private HucnActivity screen;

	@Before
	public void setUp() {
		// A fresh AppConfig on the singleton data center undoes settings a previous test changed,
		// such as the debug flag that amountChecks turns on.
		HUCNDataCenter.getInstance().setConfig(new AppConfig());
		// The status is static on SecurePayService, so every test starts from the same reply; the
		// alipay tests overwrite it to reach the other results.
		SecurePayService.status = "4000";
		game = Robolectric.buildActivity(Activity.class).setup().get();
	}

	/**
	 * Builds the extras that PageManager.recharge reads, always for player01, game 1 and server
	 * 101. With a null amount the key is left out entirely rather than stored as null, which is
	 * the "no preset amount" case.
	 */
	private static Bundle bundle(int payType, String amount) {
		Bundle b = new Bundle();
		b.putString("username", "player01");
		b.putInt("gameId", 1);
		b.putInt("serverId", 101);
		b.putInt("payType", payType);
		if (amount != null) b.putString("amount", amount);
		return b;
	}

	private void open(Runnable call) {
		call.run();
		// The call must start an activity from `game`; getNextStartedActivity removes that intent
		// from the queue, and a call that starts nothing leaves a null intent here.
		screen = Robolectric.buildActivity(HucnActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
		// An always-true condition serves as a settle step after each action, before the next
		// check reads the screen.
		waitFor(() -> true);
	}

	/** The channel screen with its recharge info loaded, then the channel at grid position. */
	private void openChannel(Bundle b, int position) {
		open(() -> PageManager.recharge(game, b));
		// The game info text fills in only once the recharge info has been answered, so clicking
		// the grid before that would act on an unloaded screen.
		waitFor(() -> text("hucn_game_info_tv").length() > 0);
		GridView grid = view("hucn_recharg_select_gv");
		// The position is also passed as the item id, and the view is null because the listeners
		// used here only look at the position.
		grid.performItemClick(null, position, position);
		waitFor(() -> true);
	}

	@SuppressWarnings("unchecked")
	private <T extends View> T view(String name) {
		// The cast is unchecked, so asking for the wrong view type fails with ClassCastException
		// at the caller's assignment, not here.
		return (T) screen.findViewById(RP.id(screen, name));
	}

	private String text(String name) {
		View view = view(name);
		// Any view that is not a HucnEditText must be a TextView, otherwise the cast throws.
		return view instanceof HucnEditText ? ((HucnEditText) view).getText().toString() : ((TextView) view).getText().toString();
	}

	private void click(String name) {
		view(name).performClick();
		waitFor(() -> true);
	}

	private static void type(EditText field, String keys) {
		// Appends one character at a time so that text watchers see each keystroke as typing would
		// produce it. That is how the card number field can regroup its digits: 17 digits come
		// back as four tab-separated groups of four followed by the final "7".
		for (char key : keys.toCharArray()) {
			field.getText().append(key);
		}
	}

	private Fragment current() {
		// The channel fragments are looked up by this fixed container id; the result is null when
		// no fragment is attached there.
		return screen.getSupportFragmentManager().findFragmentById(1234567);
	}

	/**
	 * Walks the view tree depth first and collects the text of every TextView in tree order,
	 * appending to the passed list so the recursion shares one result.
	 */
	private static List<String> texts(View view, List<String> into) {
		if (view instanceof TextView) into.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), into);
		}
		return into;
	}

	private static List<String> dialogTexts() {
		// Reads the newest dialog only, and throws NullPointerException when no dialog has been
		// shown.
		return texts(ShadowDialog.getLatestDialog().getWindow().getDecorView(), new ArrayList<String>());
	}

	private static void clickInDialog(Dialog dialog, String label) {
		clickText(dialog.getWindow().getDecorView(), label);
		waitFor(() -> true);
	}

	private static boolean clickText(View view, String label) {
		// The first TextView whose text matches exactly, in depth-first order, is clicked. If its
		// performClick returns false (no click listener), the search continues to later siblings.
		if (view instanceof TextView && label.equals(((TextView) view).getText().toString())) return view.performClick();
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				if (clickText(((ViewGroup) view).getChildAt(i), label)) return true;
			}
		}
		return false;
	}

	private static void touch(View cell) {
		// The card grid cells are pressed with a raw down/up pair at point (1, 1) rather than
		// performClick, so whatever the cell's touch handling does gets a full tap.
		cell.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		cell.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
	}

	private static PlatformServer.Order lastOrder() {
		// Copies the server's orders and takes the last value in the map's iteration order; the
		// result is null when no order exists yet.
		List<PlatformServer.Order> all = new ArrayList<PlatformServer.Order>(server.orders().values());
		return all.isEmpty() ? null : all.get(all.size() - 1);
	}

	private static int orderCount() {
		return server.orders().size();
	}

	@Test
	public void channelScreenShowsTheGameAndOpensEachChannel() {
		open(() -> PageManager.recharge(game, bundle(0, "100")));
		waitFor(() -> text("hucn_game_info_tv").length() > 0);
		assertEquals("区服：仙侠传", text("hucn_game_info_tv").trim());
		assertEquals("player01", text("hucn_account_tv"));
		// With an amount of 100 the screen shows 1000 units, a ratio of 10 units per yuan, which
		// the card test's 50 → 500 also follows.
		assertEquals("1000", text("hucn_good_union_num_tv"));
		assertEquals("元宝", text("hucn_good_union_tv"));
		// Positions 4 and 5 both open RechargCenterUnion; the test tells them apart later by the
		// pay-way text each shows.
		Class<?>[] channels = { RechargCenterCard.class, RechargCenterAlipay.class, RechargCenterTenpay.class,
				RechargCenterPayPal.class, RechargCenterUnion.class, RechargCenterUnion.class };
		for (int i = 0; i < channels.length; i++) {
			GridView grid = view("hucn_recharg_select_gv");
			assertEquals(6, grid.getAdapter().getCount());
			grid.performItemClick(null, i, i);
			waitFor(() -> true);
			assertEquals(channels[i], current().getClass());
			assertEquals("元宝", current().getArguments().getString("unit"));
			assertEquals(1, current().getArguments().getInt("gameId"));
			// Back press returns from the channel fragment to the grid, so the next round finds
			// the grid view again.
			screen.onBackPressed();
			waitFor(() -> true);
		}
		((GridView) view("hucn_recharg_select_gv")).performItemClick(null, 4, 4);
		waitFor(() -> true);
		assertEquals("银行卡", text("hucn_pay_way"));
		// Changing the way starts a new recharge intent that carries the same amount ("100") and
		// finishes this screen, so the old screen is not left behind.
		click("hucn_pay_change_way");
		Intent back = shadowOf(screen).getNextStartedActivity();
		assertEquals(RechargCenterFragment.TAG, back.getStringExtra("module"));
		assertEquals("100", back.getStringExtra("amount"));
		assertTrue(screen.isFinishing());

		open(() -> PageManager.recharge(game, bundle(1, "100")));
		GridView grid = view("hucn_recharg_select_gv");
		// With payType 1 the grid has five channels and position 0 is already Alipay, so the card
		// channel is the one missing.
		assertEquals(5, grid.getAdapter().getCount());
		grid.performItemClick(null, 0, 0);
		waitFor(() -> true);
		assertEquals(RechargCenterAlipay.class, current().getClass());
	}

	@Test
	public void phoneCardPlacesTheOrderAndShowsItsId() {
		openChannel(bundle(0, null), 0);
		// Cell 3 is the denomination the confirm dialog later shows as 50, which at 10 units per
		// yuan makes 500.
		touch(((GridView) view("hucn_recharg_card_gv")).getChildAt(3));
		type(view("hucn_user_account_ed"), "12345678901234567");
		// A 17-digit number with an 18-digit password is the pair Fpr maps to "SZX" in the next
		// test, so the card type is accepted and the confirm dialog opens.
		type(view("hucn_user_pw_ed"), "123456789012345678");
		assertEquals("1234\t5678\t9012\t3456\t7", text("hucn_user_account_ed"));
		click("hucn_recharg_center_submit");
		List<String> confirm = dialogTexts();
		assertTrue(confirm.toString(), confirm.containsAll(java.util.Arrays.asList("神州行", "50元", "500", "元宝")));

		clickInDialog(ShadowDialog.getLatestDialog(), "确认支付");
		// Waits until the result dialog carries the order-number label; the order id itself is
		// checked against the server's record below.
		waitFor(() -> dialogTexts().contains("订单号："));
		PlatformServer.Order order = lastOrder();
		assertEquals(5, order.payApiId);
		assertEquals(50.0, order.amount, 0);
		assertEquals("12345678901234567", order.cardNum);
		assertEquals("player01", order.account);
		assertEquals(101, order.serverId);
		assertTrue(dialogTexts().contains(order.orderId));
	}

	@Test
	public void cardTypeFollowsNumberAndPasswordLengths() {
		String d15 = "123456789012345", d17 = "12345678901234567", d18 = "123456789012345678",
				d19 = "1234567890123456789";
		// Fpr picks the card type from the lengths of the number and the password only; a pair it
		// does not know, such as 17 with 19, gives an empty string.
		assertEquals("SZX", Fpr.getFpr(d17, d18));
		assertEquals("UNICOM", Fpr.getFpr(d15, d19));
		assertEquals("TELECOM", Fpr.getFpr(d19, d18));
		assertEquals("", Fpr.getFpr(d17, d19));

		openChannel(bundle(0, null), 0);
		type(view("hucn_user_account_ed"), d15);
		// The pair 15 with 18 matches no card type, so submit only shows the toast and never opens
		// the confirm dialog.
		type(view("hucn_user_pw_ed"), d18);
		click("hucn_recharg_center_submit");
		assertEquals("请输入正确的卡号和密码", ShadowToast.getTextOfLatestToast());
		assertNull(ShadowDialog.getLatestDialog());
	}

	private void registerSecurePayService() {
		Application app = RuntimeEnvironment.getApplication();
		// Registers SecurePayService as a service of the com.alipay.android.app package with the
		// SECURE_PAY action, and hands its binder to any bindService on that component. This lets
		// the recharge code find the service and talk to it in-process.
		ComponentName name = new ComponentName("com.alipay.android.app", SecurePayService.class.getName());
		shadowOf(app.getPackageManager()).addServiceIfNotPresent(name);
		shadowOf(app.getPackageManager()).addIntentFilterForService(name, new IntentFilter("com.alipay.android.app.SECURE_PAY"));
		shadowOf(app).setComponentNameAndServiceForBindService(name,
				Robolectric.buildService(SecurePayService.class).create().get().onBind(new Intent()));
	}

	@Test
	public void alipayAppHandsTheOrderToTheSecurePayService() {
		registerSecurePayService();
		// a second recharge screen pays with its own progress dialog
		for (int i = 0; i < 2; i++) {
			ShadowToast.reset();
			openChannel(bundle(0, null), 1);
			type(view("hucn_pay_much_ed"), "20");
			click("hucn_recharg_alipay_client");
			// With the status "4000" set in setUp, the flow ends with this toast, which marks the
			// end of the round.
			waitFor(() -> "订单未支付".equals(ShadowToast.getTextOfLatestToast()));
			Dialog progress = ShadowDialog.getLatestDialog();
			assertTrue(progress instanceof ProgressDialog);
			// The dialog's context wraps the activity, so the base context is compared with the
			// newest screen.
			assertSame(screen, ((ContextWrapper) progress.getContext()).getBaseContext());
		}
		PlatformServer.Order order = lastOrder();
		assertEquals(0, order.payApiId);
		assertEquals(20.0, order.amount, 0);
		// The order string the service received must begin with this order's id, which ties the
		// server's order to what was handed over.
		assertTrue(SecurePayService.lastOrder.startsWith("orderId=" + order.orderId + "&"));
	}

	@Test
	public void alipayResultsAndMissingService() {
		openChannel(bundle(0, null), 1);
		type(view("hucn_pay_much_ed"), "20");
		click("hucn_recharg_alipay_client");
		// Before the service is registered, the bind finds nothing and the screen shows this
		// dialog text instead of paying.
		waitFor(() -> dialogTexts().contains("支付宝控件的安装文件不存在..."));

		registerSecurePayService();
		// The same screen is clicked again with each status, so one channel screen handles
		// repeated attempts with different results.
		SecurePayService.status = "6001";
		click("hucn_recharg_alipay_client");
		waitFor(() -> "取消支付".equals(ShadowToast.getTextOfLatestToast()));
		SecurePayService.status = "9000";
		click("hucn_recharg_alipay_client");
		waitFor(() -> "支付成功，请稍候...".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void webPaymentResultComesBackToPayPal() throws Exception {
		openChannel(bundle(0, null), 3);
		click("hucn_recharg_alipay_wap");
		ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
		// The web payment is started for a result with request code 987; the result code 989 is
		// checked further down.
		assertEquals(987, started.requestCode);
		String url = started.intent.getStringExtra("url");
		assertEquals(URLs.SERVER + "pay/recharge", url);
		HucnWebActivity web = Robolectric.buildActivity(HucnWebActivity.class, started.intent).setup().get();

		// The WebView posts the form and shows the stand-in's page, whose link leads to the callback address
		HttpURLConnection post = (HttpURLConnection) new URL(url).openConnection();
		post.setDoOutput(true);
		post.setRequestProperty("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
		post.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		try (OutputStream out = post.getOutputStream()) {
			out.write(started.intent.getByteArrayExtra("data"));
		}
		String page;
		try (InputStream in = post.getInputStream(); Scanner s = new Scanner(in, "UTF-8")) {
			// The \A delimiter makes a single next() return the whole stream.
			page = s.useDelimiter("\\A").next();
		}
		// The greedy leading .* makes this capture the last href on the page; if the page has no
		// link, replaceAll returns the whole page unchanged.
		String callback = page.replaceAll("(?s).*<a href=\"([^\"]*)\".*", "$1");
		WebView webView = (WebView) web.findViewById(RP.getIdWebView(web));
		WebViewClient client = shadowOf(webView).getWebViewClient();
		// The WebViewClient callbacks are called by hand in the order a real load would produce:
		// start, finish, then the link to the callback address.
		client.onPageStarted(webView, url, null);
		client.onPageFinished(webView, url);
		client.shouldOverrideUrlLoading(webView, callback);
		waitFor(() -> web.isFinishing());
		assertEquals(989, shadowOf(web).getResultCode());
		Intent result = shadowOf(web).getResultIntent();
		assertTrue(result.getBooleanExtra("show", false));
		// The callback address here reports a shown failure: "show" is true and "success" is
		// false.
		assertFalse(result.getBooleanExtra("success", false));

		PlatformServer.Order order = lastOrder();
		assertEquals(4, order.payApiId);
		assertEquals(99.0, order.amount, 0);
		// The POST above is what recorded this order, with amount 99 and via "web".
		assertEquals("web", order.via);

		// Feeding the result intent back to the screen with code 989 is what makes it show the
		// failure toast.
		shadowOf(screen).receiveResult(started.intent, 989, result);
		waitFor(() -> true);
		assertEquals("支付失败", ShadowToast.getTextOfLatestToast());

		// a preset amount where the locale writes a decimal comma
		Locale locale = Locale.getDefault();
		Locale.setDefault(Locale.GERMANY);
		try {
			openChannel(bundle(0, "100"), 3);
			// The preset amount must be written with a dot even though the German locale uses a
			// decimal comma; the wap click then still starts the web activity, so the value
			// parsed.
			assertEquals("16.67", text("hucn_pay_much_ed"));
			click("hucn_recharg_alipay_wap");
			assertEquals(987, shadowOf(screen).getNextStartedActivityForResult().requestCode);
		} finally {
			// The default locale is global to the JVM, so it is restored even when an assertion
			// fails.
			Locale.setDefault(locale);
		}
	}

	@Test
	public void unionPayOpensThePluginWithTheOrder() {
		openChannel(bundle(0, null), 5);
		assertEquals("银联支付", text("hucn_pay_way"));
		type(view("hucn_pay_much_ed"), "30");
		click("hucn_recharg_center_submit");
		// the started list also holds the screens opened before, latest last
		waitFor(() -> PayActivity.class.getName().equals(
				shadowOf(screen).peekNextStartedActivityForResult().intent.getComponent().getClassName()));
		Intent plugin = shadowOf(screen).getNextStartedActivityForResult().intent;
		PlatformServer.Order order = lastOrder();
		assertEquals(3, order.payApiId);
		assertEquals(30.0, order.amount, 0);
		// The plugin receives the order info, which must start with the id of the order just
		// placed.
		assertTrue(plugin.getStringExtra("orderInfo").startsWith("orderId=" + order.orderId + "&"));
	}

	@Test
	public void amountChecks() {
		openChannel(bundle(0, null), 4);
		int before = orderCount();
		// An empty field is rejected before any order is made.
		click("hucn_recharg_center_submit");
		assertEquals("请输入充值金额", ShadowToast.getTextOfLatestToast());
		type(view("hucn_pay_much_ed"), "5");
		click("hucn_recharg_center_submit");
		assertEquals("仅支持10.0元以上金额", ShadowToast.getTextOfLatestToast());
		// Both rejections left the server without a new order.
		assertEquals(before, orderCount());
		// In debug mode the minimum amount check is skipped, so the same amount of 5 now reaches
		// the server.
		HUCNDataCenter.getInstance().getConfig().setDebug(true);
		click("hucn_recharg_center_submit");
		waitFor(() -> orderCount() > before);
		assertEquals(5.0, lastOrder().amount, 0);

		// payType 2: the game's fixed amount; another denomination shows the game's tip once
		openChannel(bundle(2, "100"), 0);
		touch(((GridView) view("hucn_recharg_card_gv")).getChildAt(3));
		type(view("hucn_user_account_ed"), "12345678901234567");
		type(view("hucn_user_pw_ed"), "123456789012345678");
		click("hucn_recharg_center_submit");
		// With payType 2 and a preset 100, picking the 50 card first shows the game's ratio tip;
		// after it is dismissed, a second submit goes to the confirmation for 50.
		assertTrue(dialogTexts().contains("充值比例 1元=10元宝"));
		clickInDialog(ShadowDialog.getLatestDialog(), "确定");
		click("hucn_recharg_center_submit");
		assertTrue(dialogTexts().contains("确认充值"));
		assertTrue(dialogTexts().contains("50元"));
	}

	@Test
	public void prepayChoosesGameAndServer() {
		open(() -> PageManager.go2PrePay(game, "player01"));
		// The servers drop view gets its adapter only after the games have been answered, so this
		// marks the screen as loaded.
		waitFor(() -> ((DropView) view("hucn_servers_drop_view")).getAdapter() != null);
		// the first game open to prepay has no server yet
		assertEquals("蜀山剑侠", text("hucn_games_tv"));
		// The first game starts with no server selected, so next is refused.
		click("hucn_pre_pay_next_btn");
		assertEquals("请选择游戏服务区", ShadowToast.getTextOfLatestToast());

		click("hucn_games_drop_view");
		// The drop view shows its rows as a ListView in a popup window, found here as the
		// application's newest popup.
		ListView games = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		assertEquals(2, games.getAdapter().getCount());
		games.performItemClick(null, 1, 1);
		waitFor(() -> text("hucn_servers_tv").length() > 0);
		assertEquals("仙侠传", text("hucn_games_tv"));
		click("hucn_servers_drop_view");
		ListView servers = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		servers.performItemClick(null, 1, 1);
		waitFor(() -> true);
		assertEquals("二区 昆仑", text("hucn_servers_tv"));
		click("hucn_pre_pay_next_btn");
		// Prepay mode passes along the chosen game 1 and server 102.
		assertRecharge(shadowOf(screen).getNextStartedActivity(), true, 1, 102);
		// another game, which has no server: the server chosen before is gone
		choose(screen.getWindow().getDecorView(), "hucn_games_drop_view", 0);
		// Switching to a game with no servers clears the server text, so next is refused and
		// starts nothing.
		assertEquals("", text("hucn_servers_tv"));
		click("hucn_pre_pay_next_btn");
		assertEquals("请选择游戏服务区", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(screen).getNextStartedActivity());

		// the stand-in is not reached: no game to choose
		URLs.SERVER = "http://127.0.0.1:1/";
		open(() -> PageManager.go2PrePay(game, "player01"));
		waitFor(() -> true);
		click("hucn_pre_pay_next_btn");
		// With no games loaded, next asks for a game instead of a server.
		assertEquals("请选择游戏", ShadowToast.getTextOfLatestToast());
	}

	/** The game's prepay form, built and asked for its games as a game does; returned once every answer is in. */
	private PrePayLayout prePayForm(boolean prepay) {
		PrePayLayout form = new PrePayLayout(game);
		// setContentView replaces the activity's content, so a later prePayForm call takes the
		// place of this form in the window.
		game.setContentView(form);
		form.initAdapter(prepay);
		waitForAnswers();
		return form;
	}

	/** Waits until no request of the data center is under way and no answer waits to be shown. */
	private static void waitForAnswers() {
		waitFor(() -> {
			// The sleep gives a request that was just asked for time to start its thread before
			// the check, so the check does not pass while that request has not begun yet.
			Thread.sleep(50); // a request asked for in the last round has started
			// Every thread's stack is searched for HUCNDataCenter$TaskHandler.run; when none holds
			// it and the main looper is idle, no answer is still in flight or waiting to be shown.
			return shadowOf(Looper.getMainLooper()).isIdle() && Thread.getAllStackTraces().values().stream()
					.noneMatch(stack -> Arrays.toString(stack).contains("HUCNDataCenter$TaskHandler.run"));
		});
	}

	/** The recharge screen that 下一步 opens for player01: its module, mode, game and server. */
	private static void assertRecharge(Intent recharge, boolean prepay, int gameId, int serverId) {
		assertEquals(RechargCenterFragment.TAG, recharge.getStringExtra("module"));
		// Uses the opposite of the expected value as the default, so a missing extra fails this
		// check.
		assertEquals(prepay, recharge.getBooleanExtra("prepay", !prepay));
		assertEquals(gameId, recharge.getIntExtra("gameId", 0));
		assertEquals(serverId, recharge.getIntExtra("serverId", 0));
		assertEquals("player01", recharge.getStringExtra("username"));
	}

	private static Spinner spinner(View form, String name) {
		return (Spinner) form.findViewById(RP.id(form.getContext(), name));
	}

	/** The player taps the drop view beside the spinner and picks the row at position. */
	private static void choose(View form, String dropView, int position) {
		// The spinner itself is not clicked; the drop view beside it opens the popup whose rows
		// are picked.
		form.findViewById(RP.id(form.getContext(), dropView)).performClick();
		ListView rows = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		rows.performItemClick(null, position, position);
		waitFor(() -> true);
	}

	private static String names(Spinner spinner) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < spinner.getCount(); i++) {
			Object item = spinner.getItemAtPosition(i);
			// Every item is taken as either Game_VO or Server_VO; any other item type fails the
			// cast.
			names.add(item instanceof Game_VO ? ((Game_VO) item).getName() : ((Server_VO) item).getName());
		}
		return names.toString();
	}

	@Test
	public void gamesPrePayFormLeadsToTheRecharge() {
		PrePayLayout form = prePayForm(false);
		Spinner servers = spinner(form, "hucn_servers_tv");
		assertEquals("[蜀山剑侠, 仙侠传, 三国志战记]", names(spinner(form, "hucn_games_tv")));
		// a switch to prepay and back before the prepay list comes: that list leaves the form as it is
		synchronized (server) {
			form.initAdapter(true);
			waitFor(() -> blockedIn("PlatformServer") == 1);
			form.initAdapter(false);
		}
		waitForAnswers();
		assertEquals("[蜀山剑侠, 仙侠传, 三国志战记]", names(spinner(form, "hucn_games_tv")));
		choose(form, "hucn_games_drop_view", 2);
		// Picking game 2 loads its servers, and the first one, 201, is selected, as assertRecharge
		// shows later.
		waitFor(() -> servers.getCount() > 0);
		assertEquals("[一区 洛阳, 二区 长安]", names(servers));
		View next = form.findViewById(RP.id(game, "hucn_pre_pay_next_btn"));
		next.performClick();
		// An empty account is refused before any request is made.
		assertEquals("请输入游戏帐号", ShadowToast.getTextOfLatestToast());

		// normal mode: the server checks the role first
		HucnEditText account = (HucnEditText) form.findViewById(RP.id(game, "hucn_account_tv"));
		account.setText("nobody");
		next.performClick();
		// Normal mode asks the server about the role before opening the recharge, so an unknown
		// account starts nothing.
		waitFor(() -> "帐号不存在".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(game).getNextStartedActivity());
		account.setText("player01");
		next.performClick();
		waitFor(() -> shadowOf(game).peekNextStartedActivity() != null);
		assertRecharge(shadowOf(game).getNextStartedActivity(), false, 2, 201);
		// a game whose servers are on their way, then one with none: the late servers are not shown
		synchronized (server) {
			choose(form, "hucn_games_drop_view", 1);
			waitFor(() -> blockedIn("PlatformServer") > 0);
			choose(form, "hucn_games_drop_view", 0);
			waitFor(() -> servers.getCount() == 0);
		}
		waitForAnswers();
		assertEquals(0, servers.getCount());
		next.performClick();
		assertEquals("请选择游戏服务区", ShadowToast.getTextOfLatestToast());

		// prepay mode: the games open to prepay, and the recharge opens at once
		PrePayLayout prepayForm = prePayForm(true);
		Spinner prepayServers = spinner(prepayForm, "hucn_servers_tv");
		// The prepay list has only the first two games, and the next button opens the recharge
		// without a role check.
		assertEquals("[蜀山剑侠, 仙侠传]", names(spinner(prepayForm, "hucn_games_tv")));
		choose(prepayForm, "hucn_games_drop_view", 1);
		waitFor(() -> prepayServers.getCount() > 0);
		((HucnEditText) prepayForm.findViewById(RP.id(game, "hucn_account_tv"))).setText("player01");
		prepayForm.findViewById(RP.id(game, "hucn_pre_pay_next_btn")).performClick();
		// Game 1's first server, 101, was selected without a pick.
		assertRecharge(shadowOf(game).getNextStartedActivity(), true, 1, 101);
		choose(prepayForm, "hucn_games_drop_view", 0);
		waitForAnswers();
		// waitForAnswers makes sure any server request for game 0 has finished before next is
		// checked against its empty list.
		prepayForm.findViewById(RP.id(game, "hucn_pre_pay_next_btn")).performClick();
		assertEquals("请选择游戏服务区", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(game).getNextStartedActivity());
	}
}

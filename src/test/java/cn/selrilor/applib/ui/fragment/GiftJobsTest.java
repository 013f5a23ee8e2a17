/*
 * Robolectric tests for the gift-bag screens of HucnActivity, run against the server from
 * ServerTestCase: the list of games that have bags, one game's bag list, bag detail and keyword
 * search. Each test sets up a plain Activity as the game and lets PageManager start a screen from
 * it. open then builds HucnActivity from the intent recorded on that game activity. The helpers
 * find views by resource name through RP.id and use waitFor to hold each assertion until the
 * expected rows, icon or toast have appeared.
 */
package cn.selrilor.applib.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.selrilor.applib.ServerTestCase;
import cn.selrilor.applib.bitmap.ImageLoader;
import cn.selrilor.applib.biz.PageManager;
import cn.selrilor.applib.constants.URLs;
import cn.selrilor.applib.ui.HucnActivity;
import cn.selrilor.applib.utils.MD5;
import cn.selrilor.applib.utils.RP;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class GiftJobsTest extends ServerTestCase {

	/**
	 * Host activity for PageManager calls; the intents it starts are read back through
	 * shadowOf(game).getNextStartedActivity().
	 */
	private Activity game;

	@Before
	public void startGame() {
		// setup() runs the activity through create, start and resume, so it can start other
		// activities.
		game = Robolectric.buildActivity(Activity.class).setup().get();
	}

	private HucnActivity open(Intent intent) {
		HucnActivity activity = Robolectric.buildActivity(HucnActivity.class, intent).setup().get();
		waitFor(() -> true);
		return activity;
	}

	private HucnActivity openBags(int gameId, String gameName) {
		PageManager.go2Gifts(game, gameId, gameName, true);
		return open(shadowOf(game).getNextStartedActivity());
	}

	private static ListView list(Activity activity, String id, int rows) {
		ListView list = (ListView) activity.findViewById(RP.id(activity, id));
		// Waits until the adapter count and the laid-out child count both equal rows, so
		// getChildAt works for every row; with rows 0 it waits until the list is empty.
		waitFor(() -> list.getAdapter().getCount() == rows && list.getChildCount() == rows);
		return list;
	}

	private static String text(View row, String id) {
		return ((TextView) row.findViewById(RP.id(row.getContext(), id))).getText().toString();
	}

	private static View view(View row, String id) {
		return row.findViewById(RP.id(row.getContext(), id));
	}

	private static void click(View view) {
		// Asserts that the view is visible before clicking, so a click on a hidden button fails
		// the test instead of passing silently; idling the main looper then runs the work the
		// click posted.
		assertEquals(View.VISIBLE, view.getVisibility());
		view.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String toastAfter(View button) {
		// Clearing the toasts first means the wait below only ends on a toast raised by this
		// click, not on one left over from an earlier step.
		ShadowToast.reset();
		click(button);
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}

	private static String clipboard(Context context) {
		return ((ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString();
	}

	private static String title(Activity activity) {
		return ((TextView) activity.findViewById(RP.getIdTitleTv(activity))).getText().toString();
	}

	/** The stand-in serves a 32 px icon; the default image is 48 px. */
	private static void waitForServerIcon(ImageView icon) {
		waitFor(() -> icon.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth() == 32);
	}

	@Test
	public void gamesWithBagsShowIconsAndOpenTheirBags() {
		ImageLoader.Init(game);
		PageManager.go2Gifts(game);
		HucnActivity activity = open(shadowOf(game).getNextStartedActivity());
		// The fragment's view is the first child of the view with id 1234567, and the games
		// ListView is that fragment view's first child.
		ViewGroup frame = (ViewGroup) ((ViewGroup) activity.findViewById(1234567)).getChildAt(0);
		ListView games = (ListView) frame.getChildAt(0);
		waitFor(() -> games.getChildCount() == 2);
		assertEquals("仙侠传", text(games.getChildAt(0), "item_gamecard_text"));
		assertEquals("三国志战记", text(games.getChildAt(1), "item_gamecard_text"));
		waitForServerIcon((ImageView) view(games.getChildAt(1), "item_gamecard_image"));
		// The icon is cached in the game's cache dir under the MD5 of its full URL, which is
		// URLs.SERVER plus the relative path (see getRealUrl below).
		assertTrue(new File(game.getCacheDir(), MD5.encode(URLs.SERVER + "img/game2.png")).isFile());

		// Clicking row 1 starts a bag-list activity for game 2, with the search flag set; the test
		// only checks that intent and does not open it.
		games.performItemClick(games.getChildAt(1), 1, 1);
		Intent bags = shadowOf(activity).getNextStartedActivity();
		assertEquals(GiftBagListFragment.TAG, bags.getStringExtra("module"));
		assertEquals(2, bags.getIntExtra("gameId", 0));
		assertEquals("三国志战记", bags.getStringExtra("gameName"));
		assertTrue(bags.getBooleanExtra("search", false));

		// The button switches this same activity to the search fragment, which is why the fragment
		// is looked up in this activity's fragment manager.
		click(activity.findViewById(RP.id(activity, "hucn_download_btn")));
		assertEquals(GiftBagSearchFragment.TAG, activity.getSupportFragmentManager().findFragmentById(1234567).getTag());
		assertEquals("礼包搜索", title(activity));
	}

	@Test
	public void bagsListHandsOutACardOnce() {
		// Both screens are opened before anything is claimed, so the second list still offers the
		// first bag when its claim later reaches the server.
		HucnActivity first = openBags(1, "仙侠传");
		HucnActivity second = openBags(1, "仙侠传");
		ListView bags = list(first, "gift_list_detail_listview", 2);
		View row = bags.getChildAt(0);
		assertEquals("仙侠传新手礼包", text(row, "gift_list_detail_name"));
		assertEquals("剩75%", text(row, "gift_list_detail_percent"));
		assertEquals("领取", text(row, "gift_detail_start"));
		// The second bag is already handed out, so its start button shows 已发完 from the start.
		assertEquals("已发完", text(bags.getChildAt(1), "gift_detail_start"));

		assertEquals("已成功领取", toastAfter(view(row, "gift_detail_start")));
		assertEquals("卡号:XXZ-101-7K3M", text(row, "gift_list_detail_content"));
		assertEquals(View.GONE, view(row, "gift_detail_start").getVisibility());
		assertEquals("卡号已成功复制", toastAfter(view(row, "gift_detail_copy")));
		// The clipboard gets the bare code, without the 卡号: prefix that is shown in the row.
		assertEquals("XXZ-101-7K3M", clipboard(first));
		// a scrolled list reuses the claimed row for the handed-out bag
		bags.getAdapter().getView(1, row, bags);
		// Rebinding the claimed row to bag 1 has to reset it: it must show 已发完 and hide the copy
		// button instead of keeping bag 0's claimed state.
		assertNotNull(withText(row, "已发完"));
		assertEquals(View.GONE, view(row, "gift_detail_copy").getVisibility());

		ListView secondBags = list(second, "gift_list_detail_listview", 2);
		View again = secondBags.getChildAt(0);
		// the row shows the handed-out bag before the refusal comes, then its own bag again
		ShadowToast.reset();
		// The claim is sent first, and the row is rebound to bag 1 before the server's refusal
		// arrives.
		view(again, "gift_detail_start").performClick();
		secondBags.getAdapter().getView(1, again, secondBags);
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("您已领取过该礼包", ShadowToast.getTextOfLatestToast());
		// The refusal does not overwrite the recycled row: it keeps bag 1's 剩0%.
		assertEquals("剩0%", text(again, "gift_list_detail_percent"));
		// Rebinding to bag 0 shows that the refused bag is now marked as handed out in this list,
		// with no copy button and no click handler on its start view.
		secondBags.getAdapter().getView(0, again, secondBags);
		assertNotNull(withText(again, "已发完"));
		assertEquals(View.GONE, view(again, "gift_detail_copy").getVisibility());
		assertFalse(view(again, "gift_detail_start").hasOnClickListeners());

		// A freshly opened list shows the claimed code again, so the claimed state comes back from
		// the server and is not only held on the first screen.
		View reopened = list(openBags(1, "仙侠传"), "gift_list_detail_listview", 2).getChildAt(0);
		assertEquals("卡号:XXZ-101-7K3M", text(reopened, "gift_list_detail_content"));
		assertEquals(View.VISIBLE, view(reopened, "gift_detail_copy").getVisibility());
	}

	@Test
	public void bagDetailClaimsAndItsResultUpdatesTheRow() {
		HucnActivity listScreen = openBags(2, "三国志战记");
		ListView rows = list(listScreen, "gift_list_detail_listview", 1);
		assertEquals("领取", text(rows.getChildAt(0), "gift_detail_start"));
		click(view(rows.getChildAt(0), "gift_list_detail_layout"));
		// The detail screen is started for a result, so the result can be fed back to the list
		// screen at the end of the test.
		Intent intent = shadowOf(listScreen).getNextStartedActivityForResult().intent;
		assertEquals(GiftBagDetailFragment.TAG, intent.getStringExtra("module"));

		HucnActivity detail = open(intent);
		assertEquals("礼包详情", title(detail));
		View root = detail.findViewById(1234567);
		assertEquals("三国新手礼包", text(root, "gift_particulars_text"));
		assertEquals("金币x5000、武将招募令x2", text(root, "gift_particulars_content"));
		assertEquals("在游戏设置-礼包兑换中输入卡号", text(root, "gift_particulars_usage"));
		waitForServerIcon((ImageView) view(root, "gift_particulars_image"));

		assertEquals("已成功领取", toastAfter(view(root, "gift_particulars_get")));
		assertEquals("卡号:SGZ-201-H4PA", text(root, "gift_particulars_card_text"));
		assertEquals("卡号已成功复制", toastAfter(view(root, "gift_particulars_copy")));
		assertEquals("SGZ-201-H4PA", clipboard(detail));

		// Pressing back (key down, then key up) finishes the detail screen with result code 1 and
		// a result intent holding the row index 0, the code and isAlready true.
		detail.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		detail.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(detail.isFinishing());
		assertEquals(1, shadowOf(detail).getResultCode());
		Intent result = shadowOf(detail).getResultIntent();
		assertEquals(0, result.getIntExtra("index", -1));
		assertEquals("SGZ-201-H4PA", result.getStringExtra("code"));
		assertTrue(result.getBooleanExtra("isAlready", false));

		// Feeding that result to the list screen with the same request intent and code 1 updates
		// row 0 to the claimed state.
		shadowOf(listScreen).receiveResult(intent, 1, result);
		waitFor(() -> "卡号:SGZ-201-H4PA".equals(text(rows.getChildAt(0), "gift_list_detail_content")));
		View row = rows.getChildAt(0);
		assertEquals(View.GONE, view(row, "gift_detail_start").getVisibility());
		assertEquals(View.VISIBLE, view(row, "gift_detail_copy").getVisibility());
	}

	@Test
	public void searchListsBagsByKeyword() {
		HucnActivity activity = openBags(1, "仙侠传");
		click(activity.findViewById(RP.id(activity, "hucn_download_btn")));
		EditText keyword = (EditText) activity.findViewById(RP.id(activity, "hucn_keyword_gift_bag_search"));
		View search = activity.findViewById(RP.id(activity, "hucn_btn_gift_bag_search"));

		// A keyword made only of spaces counts as empty: the test expects a toast and no dialog,
		// and ShadowDialog is reset first so that any dialog that did appear would be new.
		keyword.setText("  ");
		ShadowDialog.reset();
		assertEquals("请输入搜索关键字", toastAfter(search));
		assertNull(ShadowDialog.getLatestDialog());

		keyword.setText("新手");
		click(search);
		ListView found = list(activity, "hucn_gift_bag_search_listview", 2);
		assertEquals("仙侠传新手礼包", text(found.getChildAt(0), "gift_list_detail_name"));
		assertEquals("三国新手礼包", text(found.getChildAt(1), "gift_list_detail_name"));

		// 三国志 matches 三国新手礼包 although that bag's name does not contain it, so the search also
		// matches the game name (三国志战记).
		keyword.setText("三国志");
		click(search);
		assertEquals("三国新手礼包", text(list(activity, "hucn_gift_bag_search_listview", 1).getChildAt(0),
				"gift_list_detail_name"));

		// Both words occur in both bag names, yet the space-separated pair finds nothing, so the
		// keyword is matched as a whole and not split on spaces; the list then empties.
		keyword.setText("新手 礼包");
		assertEquals("无搜索结果，请更换关键字再试试。", toastAfter(search));
		list(activity, "hucn_gift_bag_search_listview", 0);
	}

	@Test
	public void imageUrlsAreRelativeToTheServer() {
		// Relative paths are appended to URLs.SERVER with or without a leading slash (that slash
		// is dropped), and an absolute https URL passes through unchanged.
		assertEquals(URLs.SERVER + "img/a.png", ImageLoader.getRealUrl("img/a.png"));
		assertEquals(URLs.SERVER + "img/a.png", ImageLoader.getRealUrl("/img/a.png"));
		assertEquals("https://127.0.0.1/a.png", ImageLoader.getRealUrl("https://127.0.0.1/a.png"));
	}
}

/*
 * Checks that every PageManager entry point starts HucnActivity on the screen it names. Each
 * screen is judged by the title bar text the activity shows once it is built from the started
 * intent.
 */
package cn.selrilor.applib.biz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import cn.selrilor.applib.ServerTestCase;
import cn.selrilor.applib.ui.HucnActivity;
import cn.selrilor.applib.utils.RP;

import org.junit.Test;
import org.robolectric.Robolectric;

public class PageManagerTest extends ServerTestCase {

	private Activity game;

	/**
	 * Takes the next intent the call started from the game and fails if there is none, so each
	 * check uses up its own page.
	 */
	private String open(Runnable call) {
		call.run();
		Intent intent = shadowOf(game).getNextStartedActivity();
		assertNotNull(intent);
		HucnActivity activity = Robolectric.buildActivity(HucnActivity.class, intent).setup().get();
		// Idles the main looper once, so the page's posted setup runs before the title is read.
		waitFor(() -> true);
		return ((TextView) activity.findViewById(RP.getIdTitleTv(activity))).getText().toString();
	}

	private String string(String name) {
		// Expected titles are read from the app's string resources by name, so the test follows
		// text changes.
		return game.getString(RP.string(game, name));
	}

	@Test
	public void everyScreenOpensWithItsTitle() {
		game = Robolectric.buildActivity(Activity.class).setup().get();
		// The bundle the recharge page is opened with: user name, game id and server id.
		final Bundle recharge = new Bundle();
		recharge.putString("username", "player01");
		recharge.putInt("gameId", 1);
		recharge.putInt("serverId", 101);
		assertEquals(string("hucn_reset_pwd_title"), open(() -> PageManager.go2ResetPass(game)));
		assertEquals(string("hucn_binding_mobile"), open(() -> PageManager.bindingMobile(game, "player01", null)));
		assertEquals(string("hucn_setting_question"), open(() -> PageManager.setSecretQuestion(game, "player01", null)));
		assertEquals(string("hucn_setting_menu11"), open(() -> PageManager.findPwdBySecret(game)));
		assertEquals(string("hucn_setting_menu22"), open(() -> PageManager.findPwdByMobile(game)));
		assertEquals(string("hucn_setting_menu33"), open(() -> PageManager.findPwdByWeiXin(game)));
		assertEquals(string("hucn_update_pwd_title"), open(() -> PageManager.updatePass(game, "player01")));
		assertEquals(string("hucn_download_center"), open(() -> PageManager.go2Downloads(game)));
		assertEquals("下载管理", open(() -> PageManager.go2DownloadCenter(game, null)));
		assertEquals(string("hucn_gift_bag"), open(() -> PageManager.go2Gifts(game)));
		// Here and for the message page, the title is the name passed in; the download manager and
		// prepay pages show fixed text.
		assertEquals("仙侠传", open(() -> PageManager.go2Gifts(game, 1, "仙侠传", true)));
		assertEquals(string("hucn_message_center"), open(() -> PageManager.getMessageList(game, 10001)));
		assertEquals("阿强", open(() -> PageManager.sendMessage(game, 10001, 10002, "阿强")));
		assertEquals(string("hucn_recharg_center"), open(() -> PageManager.recharge(game, recharge)));
		assertEquals("预充", open(() -> PageManager.go2PrePay(game, "player01")));
	}
}

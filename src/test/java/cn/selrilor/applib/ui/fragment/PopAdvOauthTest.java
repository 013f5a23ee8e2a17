/*
 * Tests the two screens that PageManager.showDialog opens in HucnDialogActivity: the pop-up advert
 * and the OAuth login page. advert first copies the advert image from the server to the path
 * FileHelper gives for that URL's generated file name. It then builds an SDK_PopAdv from short
 * JSON through Gson, adding imageUrl and replacing APK with the server's download URL. root
 * reaches the fragment's view. The tests cover downloading and installing, the tap action of each
 * advert type, when closing is allowed, and reading the code or token from the OAuth redirect.
 */
package cn.selrilor.applib.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.selrilor.applib.ServerTestCase;
import cn.selrilor.applib.biz.PageManager;
import cn.selrilor.applib.download.DownloadService;
import cn.selrilor.applib.ui.HucnDialogActivity;
import cn.selrilor.applib.utils.FileHelper;
import cn.selrilor.applib.utils.FileNameGenerator;
import cn.selrilor.applib.utils.RP;
import cn.selrilor.sdk.domain.SDK_PopAdv;

import com.google.gson.Gson;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class PopAdvOauthTest extends ServerTestCase {

	private Activity game;

	@Before
	public void setUp() {
		game = Robolectric.buildActivity(Activity.class).setup().get();
	}

	private HucnDialogActivity open(String tag, Bundle bundle) {
		PageManager.showDialog(game, tag, bundle);
		HucnDialogActivity activity = Robolectric
				.buildActivity(HucnDialogActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
		// Idling the main looper runs any work the fragment posted during setup, before the test
		// inspects the screen.
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	/** The advert as the game shows it: its image was fetched into FileHelper's image path beforehand. */
	private HucnDialogActivity advert(String json) throws Exception {
		// REPLACE_EXISTING lets a test open several adverts in a row over the same image file.
		String image = server.url() + "img/game1.png";
		Files.copy(new URL(image).openStream(), Paths.get(FileHelper.getInstance(game).getImagePath(
				new FileNameGenerator().generate(image))), StandardCopyOption.REPLACE_EXISTING);
		Bundle bundle = new Bundle();
		bundle.putString("username", "player01");
		// Every opening brace gets the imageUrl field, including a nested downInfo object. Gson's
		// fromJson accepts the unquoted names and single quotes used here.
		bundle.putSerializable("popadv", new Gson().fromJson(json.replace("{", "{imageUrl: '" + image + "', ")
				.replace("APK", server.url() + "files/xianxia.apk"), SDK_PopAdv.class));
		return open(PopAdvFragment.TAG, bundle);
	}

	/** The fragment's view (the support library wraps it in a frame of its own). */
	private static ViewGroup root(Activity activity) {
		// The view with id 1234567 holds the support library's frame, and the fragment's view is
		// that frame's first child.
		return (ViewGroup) ((ViewGroup) ((ViewGroup) activity.findViewById(1234567)).getChildAt(0)).getChildAt(0);
	}

	@Test
	public void advertDownloadsItsAppWithProgressAndInstall() throws Exception {
		HucnDialogActivity activity = advert("{type: 1, downInfo: {name: '仙侠传', url: 'APK'}}");
		ImageView image = (ImageView) root(activity).getChildAt(0);
		// A width of 32 shows the image was read from the copied file. A type 1 advert with no
		// content has the image as its only child.
		assertEquals(32, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
		assertEquals(1, root(activity).getChildCount());

		image.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		Intent start = shadowOf(activity).getNextStartedService();
		assertEquals(DownloadService.class.getName(), start.getComponent().getClassName());
		// Robolectric only records the started service, so DownloadService is built from that
		// intent and its command is run by hand (flags 0, start id 1).
		Robolectric.buildService(DownloadService.class, start).create().startCommand(0, 1);
		final Button install = (Button) dialog.findViewById(RP.id(activity, "hucn_pop_adv_install_btn"));
		waitFor(() -> "安装".equals(install.getText().toString()));
		assertEquals("100%", ((TextView) dialog.findViewById(RP.id(activity, "hucn_pop_adv_percent_tv"))).getText());
		assertEquals("300KB/300KB", ((TextView) dialog.findViewById(RP.id(activity, "hucn_pop_adv_size_tv"))).getText());

		// Clearing the application's earlier started activities makes the next one the installer
		// intent raised by the click.
		shadowOf(game.getApplication()).clearNextStartedActivities();
		install.performClick();
		Intent installer = shadowOf(game.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, installer.getAction());
		assertTrue(installer.getData().getPath().endsWith("/download/xianxia.apk"));
		// Install closes the progress dialog but leaves the advert activity open.
		assertFalse(dialog.isShowing());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void advertTapOpensDownloadCentreOrPrepayAndShowsItsText() throws Exception {
		// A type 2 advert shows its content as the second child. A tap starts the download with
		// the APK URL and opens the download-centre screen.
		HucnDialogActivity activity = advert("{type: 2, content: '仙侠传新资料片今日开放', downInfo: {name: '仙侠传', url: 'APK', packageName: 'cn.example.xianxia'}}");
		assertEquals("仙侠传新资料片今日开放", ((TextView) root(activity).getChildAt(1)).getText().toString());
		root(activity).getChildAt(0).performClick();
		assertEquals(server.url() + "files/xianxia.apk", shadowOf(activity).getNextStartedService().getStringExtra("url"));
		assertEquals(DownloadTaskFragment.TAG, shadowOf(activity).getNextStartedActivity().getStringExtra("module"));

		// A type 3 advert opens the recharge screen with prepay set and the username from the
		// bundle, then finishes.
		activity = advert("{type: 3}");
		root(activity).getChildAt(0).performClick();
		Intent recharge = shadowOf(activity).getNextStartedActivity();
		assertTrue(recharge.getBooleanExtra("prepay", false));
		assertEquals("player01", recharge.getStringExtra("username"));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void advertClosesOnlyWhenAllowed() throws Exception {
		// Each case gets a fresh advert, because the first one may already be finishing. Both the
		// back key and a touch outside finish the advert only when allowClose is true.
		for (boolean allowClose : new boolean[] { false, true }) {
			HucnDialogActivity activity = advert("{type: 1, allowClose: " + allowClose + "}");
			activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
			assertEquals(allowClose, activity.isFinishing());

			activity = advert("{type: 1, allowClose: " + allowClose + "}");
			activity.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_OUTSIDE, 0, 0, 0));
			assertEquals(allowClose, activity.isFinishing());
		}
		// an advert without its data closes the dialog
		assertTrue(open(PopAdvFragment.TAG, new Bundle()).isFinishing());
	}

	@Test
	public void authorisationReturnsCodeOrToken() {
		// The same flow runs for two redirects: one carries code, openid and openkey in the query,
		// the other carries access_token, expires_in and pay_token after #.
		String url = server.url() + "oauth/authorize?client_id=app10001&code=0";
		String[] redirects = { "http://127.0.0.1/callback?code=C0DE&openid=OID&openkey=KEY",
				"http://127.0.0.1/callback#access_token=TOK&expires_in=7200&pay_token=PAY" };
		for (String redirect : redirects) {
			Bundle bundle = new Bundle();
			bundle.putString("url", url);
			bundle.putString("title", "授权登录");
			HucnDialogActivity activity = open(OauthFragment.TAG, bundle);
			WebView web = (WebView) root(activity).getChildAt(0);
			assertEquals(url, shadowOf(web).getLastLoadedUrl());
			WebViewClient client = shadowOf(web).getWebViewClient();
			// the authorisation page itself never finishes, even with code= in its address
			client.onPageStarted(web, url, null);
			client.onPageFinished(web, url);
			assertFalse(activity.isFinishing());
			// Only a redirect away from the authorisation page finishes the screen, with result
			// code 1 and the redirect's parameters as extras.
			client.onPageStarted(web, redirect, null);
			assertTrue(activity.isFinishing());
			assertEquals(1, shadowOf(activity).getResultCode());
			Intent result = shadowOf(activity).getResultIntent();
			if (redirect.contains("code=")) {
				assertEquals("C0DE", result.getStringExtra("code"));
				assertEquals("OID", result.getStringExtra("openid"));
				assertEquals("KEY", result.getStringExtra("openkey"));
			} else {
				assertEquals("TOK", result.getStringExtra("access_token"));
				assertEquals("7200", result.getStringExtra("expires_in"));
				assertEquals("PAY", result.getStringExtra("pay_token"));
			}
		}
	}
}

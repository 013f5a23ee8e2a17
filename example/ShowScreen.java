/*
 * Drives one SDK screen under Robolectric and prints what it shows. show() points URLs.SERVER at a
 * started PlatformServer, sets the session and config, and registers HUCNService's binder. It then
 * does one of three things: builds the PrePayLayout form directly, calls a PageManager method
 * through call(), or starts the module as a dialog or a full activity. The Intent the game
 * activity recorded is rebuilt into a real HucnDialogActivity or HucnActivity. settle() then pumps
 * the main looper while replies arrive, and print() walks the view tree. The server is stopped on
 * both normal exits.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.selrilor.applib.biz.HUCNDataCenter;
import cn.selrilor.applib.biz.PageManager;
import cn.selrilor.applib.biz.ser.HUCNService;
import cn.selrilor.applib.constants.URLs;
import cn.selrilor.applib.https.NetUtil;
import cn.selrilor.applib.model.AppConfig;
import cn.selrilor.applib.ui.HucnActivity;
import cn.selrilor.applib.ui.HucnDialogActivity;
import cn.selrilor.applib.ui.fragment.OauthFragment;
import cn.selrilor.applib.ui.fragment.PopAdvFragment;
import cn.selrilor.applib.utils.FileHelper;
import cn.selrilor.applib.utils.FileNameGenerator;
import cn.selrilor.applib.utils.RP;
import cn.selrilor.applib.view.PrePayLayout;
import cn.selrilor.applib.view.ToastView;
import cn.selrilor.sdk.domain.SDK_PopAdv;
import cn.selrilor.vo.Game_VO;
import cn.selrilor.vo.Server_VO;

import com.google.gson.Gson;

import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.server.PlatformServer;

/**
 * The game's part: starts the stand-in server, logs in with its seeded session, opens the SDK screen named by
 * -Dmodule (a fragment class, opened the way PageManager does, in HucnDialogActivity when -Ddialog=true; or a
 * PageManager method such as go2Gifts, called with the seeded player's values) and prints its title and texts.
 */
@RunWith(RobolectricTestRunner.class)
public class ShowScreen {

	@Test
	public void show() throws Exception {
		PlatformServer server = PlatformServer.start(0);
		// URLs.SERVER is set from the started server before any SDK call, so every request the
		// screens build goes to it.
		URLs.SERVER = server.url();
		NetUtil.getInstance().setSessionId("sess-1");
		HUCNDataCenter.getInstance().setConfig(new AppConfig()); // the game's settings, read by the recharge screens
		// Android hands a page that binds HUCNService the service's binder; Robolectric needs to be told which one.
		Application app = RuntimeEnvironment.getApplication();
		// Registered before any screen is built, so a bind made during a screen's setup already
		// finds this binder, which comes from a real HUCNService created here.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, HUCNService.class),
				Robolectric.buildService(HUCNService.class).create().get().onBind(new Intent(app, HUCNService.class)));
		// A value with dots is taken as a fragment class, one without dots as a call() name, and
		// exactly "PrePayLayout" selects the prepay form.
		String module = System.getProperty("module", "cn.selrilor.applib.ui.fragment.FindPwByWxFragment");
		// setup() takes the bare activity to resumed; its shadow records every startActivity made
		// from it instead of launching anything.
		Activity game = Robolectric.buildActivity(Activity.class).setup().get();
		// The prepay form lives in the game activity itself, so there is no started Intent to
		// follow and show() returns early.
		if (module.equals("PrePayLayout")) {
			prePayForm(game);
			server.stop();
			return;
		}
		// E.g. "go2Gifts" has no dot and goes to call(), while a fully qualified fragment name is
		// opened by class name.
		if (module.indexOf('.') < 0) {
			call(game, module);
		} else if (Boolean.getBoolean("dialog")) {
			// bundle() returns null for screens that take no arguments, and that null is passed on
			// unchanged.
			PageManager.showDialog(game, module, bundle(game, module, server.url()));
		} else {
			// Without -Ddialog the module name goes as the "module" extra of a HucnActivity
			// intent.
			game.startActivity(new Intent(game, HucnActivity.class).putExtra("module", module));
		}
		// Started activities are not launched, so the Intent is taken from the game's shadow and
		// built by hand below; if the chosen path started nothing, intent is null and the next
		// line throws NullPointerException.
		Intent intent = shadowOf(game).getNextStartedActivity();
		// Only an intent naming HucnDialogActivity builds that class; any other component name
		// falls back to HucnActivity.
		Class<? extends Activity> screen = HucnDialogActivity.class.getName().equals(intent.getComponent().getClassName())
				? HucnDialogActivity.class : HucnActivity.class;
		// Building with the recorded Intent hands the screen its extras; setup() runs it through
		// create, start and resume.
		Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
		settle();
		// Read as an int with default -1, which skips the tap; 0 taps the first grid item, 2 the
		// third.
		int channel = Integer.getInteger("channel", -1);
		if (channel >= 0) { // the recharge channel the player taps in the channel grid
			((GridView) activity.findViewById(RP.id(activity, "hucn_recharg_select_gv"))).performItemClick(null, channel, channel);
			// Runs what the click posted to the main looper before the texts are read.
			shadowOf(Looper.getMainLooper()).idle();
		}
		// title is null when the screen has no view with that id, and an empty title line is
		// printed then.
		TextView title = (TextView) activity.findViewById(RP.getIdTitleTv(activity));
		System.out.println("== " + module);
		System.out.println("title: " + (title == null ? "" : title.getText()));
		// print returns at once on null, so a screen without a view of id 1234567 prints only the
		// two header lines.
		print(activity.findViewById(1234567), "  ");
		server.stop();
	}

	/**
	 * What the game hands the advert (its image already fetched into FileHelper's image path) and the authorisation
	 * page; other screens get no bundle.
	 */
	private static Bundle bundle(Activity game, String module, String server) throws Exception {
		Bundle bundle = new Bundle();
		// Only these two screens get a bundle; the match is on each fragment's TAG, the same
		// string given as module.
		if (module.equals(PopAdvFragment.TAG)) {
			String image = server + "img/game1.png";
			// Copies the server's image to the path FileHelper gives for the url's generated file
			// name, replacing any earlier copy, so the image is on disk before the screen opens.
			Files.copy(new URL(image).openStream(), Paths.get(FileHelper.getInstance(game).getImagePath(
					new FileNameGenerator().generate(image))), StandardCopyOption.REPLACE_EXISTING);
			// Gson reads the JSON leniently, accepting unquoted keys and single quotes, into an
			// SDK_PopAdv; the bundle carries it as a Serializable under "popadv".
			bundle.putSerializable("popadv", new Gson().fromJson("{allowClose: true, type: 1, imageUrl: '" + image
					+ "', content: '仙侠传新资料片今日开放，点击下载。', downInfo: {name: '仙侠传', url: '" + server
					+ "files/xianxia.apk', packageName: 'cn.example.xianxia', versionCode: 1}}", SDK_PopAdv.class));
		} else if (module.equals(OauthFragment.TAG)) {
			bundle.putString("url", server + "oauth/authorize?client_id=app10001&response_type=code");
			bundle.putString("title", "授权登录");
		} else {
			// Every other module gets null, which show() hands straight to showDialog.
			return null;
		}
		return bundle;
	}

	/** The PageManager calls a logged-in game makes, with the seeded player01 (uid 10001) and game 1. */
	private static void call(Activity game, String method) {
		// Only the "recharge" case reads this bundle, as username, game 1 and server 101.
		Bundle recharge = new Bundle();
		recharge.putString("username", "player01");
		recharge.putInt("gameId", 1);
		recharge.putInt("serverId", 101);
		// Each case is one PageManager call with the seeded player's name, uid 10001 and game 1; a
		// name not listed throws IllegalArgumentException, so a mistyped -Dmodule fails before any
		// screen is read.
		switch (method) {
		case "go2ResetPass": PageManager.go2ResetPass(game); break;
		case "bindingMobile": PageManager.bindingMobile(game, "player01", null); break;
		case "setSecretQuestion": PageManager.setSecretQuestion(game, "player01", null); break;
		case "findPwdBySecret": PageManager.findPwdBySecret(game); break;
		case "findPwdByMobile": PageManager.findPwdByMobile(game); break;
		case "findPwdByWeiXin": PageManager.findPwdByWeiXin(game); break;
		case "updatePass": PageManager.updatePass(game, "player01"); break;
		case "go2Downloads": PageManager.go2Downloads(game); break;
		case "go2DownloadCenter": PageManager.go2DownloadCenter(game, null); break;
		case "go2Gifts": PageManager.go2Gifts(game); break;
		// "go2GameGifts" is a name for this switch only; it selects the four-argument go2Gifts for
		// game 1.
		case "go2GameGifts": PageManager.go2Gifts(game, 1, "仙侠传", true); break;
		case "getMessageList": PageManager.getMessageList(game, 10001); break;
		case "sendMessage": PageManager.sendMessage(game, 10001, 10002, "阿强"); break;
		// "customerService" uses the five-argument sendMessage with peer 1 and a trailing true.
		case "customerService": PageManager.sendMessage(game, 10001, 1, "客服", true); break;
		case "recharge": PageManager.recharge(game, recharge); break;
		case "go2PrePay": PageManager.go2PrePay(game, "player01"); break;
		case "ToastView": // the game's message banner, tapped by the player
			new ToastView(game).show("您有新消息", 10001, null);
			// The banner is taken as the root view added last; show() then reads whatever activity
			// this tap started.
			String[] windows = WindowManagerGlobal.getInstance().getViewRootNames();
			WindowManagerGlobal.getInstance().getRootView(windows[windows.length - 1]).performClick();
			break;
		default: throw new IllegalArgumentException("no PageManager call " + method);
		}
	}

	/** The game's own prepay form in the game's activity: the prepay games with -Dprepay=true, else the normal ones. */
	private static void prePayForm(Activity game) throws Exception {
		// Set as the game activity's content so the form is attached to a window and laid out.
		PrePayLayout form = new PrePayLayout(game);
		game.setContentView(form);
		// A Game_VO prints its name; any other object is cast to Server_VO, so any other type
		// would throw ClassCastException.
		form.setCallBack(new PrePayLayout.ICallBack() {
			@Override
			public void selectSomething(Object obj) {
				System.out.println("selected: " + (obj instanceof Game_VO ? ((Game_VO) obj).getName() : ((Server_VO) obj).getName()));
			}

			@Override
			public void hasNoPrePayData() {
				System.out.println("no game open to prepay");
			}
		});
		// -Dprepay is false when unset; settle() then gives any requests the form makes time to
		// answer before printing.
		form.initAdapter(Boolean.getBoolean("prepay"));
		settle();
		System.out.println("== PrePayLayout" + (Boolean.getBoolean("prepay") ? " (prepay)" : ""));
		print(form, "  ");
	}

	/** Lets the screen's requests to the stand-in come back and their answers show. */
	private static void settle() throws InterruptedException {
		// 50 rounds of 20 ms give background replies about one second; each idle runs what they
		// have posted to the main looper so far, and a later reply is not shown.
		for (int i = 0; i < 50; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/**
	 * Depth-first walk printing texts, bitmaps and web pages; a view that is not VISIBLE is
	 * skipped together with its whole subtree.
	 */
	private static void print(View view, String indent) {
		if (view == null || view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			TextView tv = (TextView) view;
			String text = tv.getText().toString();
			// An empty EditText prints its hint in brackets, e.g. hint "Password" prints as
			// [Password].
			if (text.length() == 0 && view instanceof EditText && tv.getHint() != null) {
				text = "[" + tv.getHint() + "]";
			}
			if (text.length() > 0) {
				// Newlines become spaces so each view stays on one output line.
				System.out.println(indent + text.replace('\n', ' '));
			}
		}
		// Only bitmap drawables are reported, by pixel size; other drawables print nothing.
		if (view instanceof ImageView && ((ImageView) view).getDrawable() instanceof BitmapDrawable) {
			Bitmap image = ((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap();
			System.out.println(indent + "[image " + image.getWidth() + "x" + image.getHeight() + "]");
		}
		if (view instanceof WebView) {
			System.out.println(indent + "[web page " + ((WebView) view).getUrl() + "]");
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			// indent is passed unchanged, so nested views print at the same indent as their
			// parent.
			for (int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i), indent);
			}
		}
	}
}

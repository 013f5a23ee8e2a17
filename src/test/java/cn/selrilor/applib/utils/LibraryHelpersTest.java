/*
 * Checks the library helpers one at a time against the test server and the Robolectric runtime:
 * the image loader and its cache, the HTML image getter, the raw XML reader, the popup view, the
 * keyed JSON cache and the account store. setUp creates an activity and calls ImageLoader.Init
 * with it before any test asks for ImageLoader.getInstance. The image tests wait for background
 * loads to complete through waitFor, while the other tests run synchronously.
 */
package cn.selrilor.applib.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.text.Html;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.selrilor.applib.ServerTestCase;
import cn.selrilor.applib.bitmap.BitmapDisplayConfig;
import cn.selrilor.applib.bitmap.ImageLoadCallBack;
import cn.selrilor.applib.bitmap.ImageLoader;
import cn.selrilor.applib.cache.CacheHelper;
import cn.selrilor.applib.db.UserInfoDatabase;
import cn.selrilor.applib.model.LoginResponse;
import cn.selrilor.applib.view.PopupView;
import cn.selrilor.applib.view.RoundImageView;

import com.google.gson.Gson;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

public class LibraryHelpersTest extends ServerTestCase {

	private Activity activity;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Init runs before every test so that getInstance finds an initialized loader.
		ImageLoader.Init(activity);
	}

	private static Bitmap bitmap(ImageView view) {
		Drawable d = view.getDrawable();
		// Returns null while the view holds no drawable or a drawable that is not a bitmap, so
		// waitFor keeps polling until the loaded image arrives.
		return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
	}

	@Test
	public void imageLoaderLoadsRoundImagesAndDownloads() {
		final RoundImageView round = new RoundImageView(activity);
		ImageLoader.getInstance(activity).loadRoundImage(activity, round, "/img/user1.png");
		// The image is fetched from the server by a path alone, and the round view ends up with a
		// 32-pixel-wide bitmap.
		waitFor(() -> bitmap(round) != null && bitmap(round).getWidth() == 32);

		final AtomicReference<String> path = new AtomicReference<String>();
		final AtomicReference<Bitmap> loaded = new AtomicReference<Bitmap>();
		final AtomicReference<Boolean> failed = new AtomicReference<Boolean>(false);
		ImageLoadCallBack callBack = new ImageLoadCallBack() {
			@Override
			public void loadCompleted(ImageView imageView, Drawable drawable, BitmapDisplayConfig config) {
			}

			@Override
			public void loadCompleted(Bitmap bitmap, String imagePath) {
				loaded.set(bitmap);
				path.set(imagePath);
			}

			@Override
			public void loadFailed(ImageView imageView, Drawable drawable) {
				failed.set(true);
			}
		};
		ImageLoader.getInstance(activity).download(activity, "img/game2.png", callBack);
		waitFor(() -> path.get() != null);
		assertEquals(32, loaded.get().getWidth());
		// The download lands in the activity's cache directory and reports that file's path.
		assertTrue(new File(path.get()).getParent().equals(activity.getCacheDir().getAbsolutePath()));
		// an address the server does not know fails and leaves nothing in the cache
		ImageLoader.getInstance(activity).download(activity, "img/none.png", callBack);
		waitFor(() -> failed.get());
		// The cache file name comes from FileNameGenerator applied to the full address, so this
		// checks that a failed download left no file under that name.
		assertFalse(new File(activity.getCacheDir(), new FileNameGenerator().generate(server.url() + "img/none.png")).exists());
	}

	@Test
	public void urlImageGetterPutsLoadedImagesIntoHtml() {
		TextView text = new TextView(activity);
		Spanned html = Html.fromHtml("<p>新资料片</p><img src=\"img/game1.png\"/>", new URLImageGetter(activity, text), null);
		text.setText(html);
		ImageSpan span = html.getSpans(0, html.length(), ImageSpan.class)[0];
		final URLImageGetter.URLDrawable drawable = (URLImageGetter.URLDrawable) span.getDrawable();
		// Before the image loads, the span holds a placeholder whose bounds are 100 wide; once the
		// image arrives, the same URLDrawable swaps its inner drawable and takes the image's
		// 32-pixel bounds.
		assertEquals(100, drawable.getBounds().width());
		final Drawable placeholder = drawable.drawable;
		waitFor(() -> drawable.drawable != placeholder);
		assertEquals(32, drawable.getBounds().width());
		assertEquals(32, ((BitmapDrawable) drawable.drawable).getBitmap().getHeight());
	}

	@Test
	public void xmlHelperReadsRawNodesAndAttributes() throws Exception {
		XMLHelper.init(activity, "hucnsetting", "raw");
		// Lists are still read after close, so the document parsed by init stays available.
		XMLHelper.close();
		List<Map<String, String>> servers = XMLHelper.getList("servers/server");
		assertEquals(2, servers.size());
		assertEquals("2", servers.get(1).get("id"));
		assertEquals("二区", servers.get(1).get("name"));
		assertEquals("一区", XMLHelper.getXmlNodeAttr("servers/server", "name"));
		// An attribute missing from an element that exists gives an empty string, while a path
		// with no element gives null, as the next lines show.
		assertEquals("", XMLHelper.getXmlNodeAttr("servers/server", "ip"));
		// a path whose element the document does not have
		assertNull(XMLHelper.getXmlNodeAttr("servers/port", "name"));
		assertNull(XMLHelper.getXmlNodeAttr("games/server", "name"));
		assertTrue(XMLHelper.getList("games/server").isEmpty());
		// a name with no raw resource leaves the document read before
		XMLHelper.init(activity, "hucnnone", "raw");
		assertEquals(2, XMLHelper.getList("servers/server").size());
	}

	@Test
	public void popupViewShowsAtBottomAndDismisses() {
		LinearLayout menu = new LinearLayout(activity);
		menu.addView(new TextView(activity));
		PopupView popup = new PopupView(activity);
		final boolean[] closed = { false };
		popup.setClick(() -> closed[0] = true);
		popup.setView(menu);
		popup.show(activity.getWindow().getDecorView());
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(popup.isShowing());
		PopupWindow window = shadowOf(activity.getApplication()).getLatestPopupWindow();
		assertTrue(window.isShowing());
		assertTrue(menu.isAttachedToWindow());
		assertEquals(Gravity.BOTTOM, ((LinearLayout.LayoutParams) menu.getLayoutParams()).gravity);
		popup.dismiss();
		// Right after dismiss the window still shows; it closes later, after the click callback
		// has run.
		assertTrue(window.isShowing());
		waitFor(() -> closed[0]);
		assertFalse(popup.isShowing());
		assertFalse(window.isShowing());
	}

	@Test
	public void cacheHelperDeletesByKeyTypeAndAll() {
		CacheHelper.saveCache(activity, "{\"a\":1}", "games", "game/list");
		CacheHelper.saveCache(activity, "{\"b\":2}", "games", "game/detail?id=1");
		CacheHelper.saveCache(activity, "{\"c\":3}", "gifts", "gift/list");
		assertEquals("{\"a\":1}", CacheHelper.getCache(activity, "games", "game/list"));
		// Deleting by key removes only that entry, leaving the other entry of the same type in
		// place.
		CacheHelper.delteByKey(activity, "game/list");
		assertNull(CacheHelper.getCache(activity, "games", "game/list"));
		assertEquals("{\"b\":2}", CacheHelper.getCache(activity, "games", "game/detail?id=1"));
		CacheHelper.delteByType(activity, "games");
		assertNull(CacheHelper.getCache(activity, "games", "game/detail?id=1"));
		assertEquals("{\"c\":3}", CacheHelper.getCache(activity, "gifts", "gift/list"));
		CacheHelper.cleanCache(activity);
		assertNull(CacheHelper.getCache(activity, "gifts", "gift/list"));
	}

	@Test
	public void accountStoreKeepsOneEntryPerAccount() {
		UserInfoDatabase store = new UserInfoDatabase(activity);
		// Gson's fromJson is lenient, so the unquoted key and single quotes parse.
		LoginResponse login = new Gson().fromJson("{cc: 'c1'}", LoginResponse.class);
		store.saveInfo(activity, login, "player01", "pass1234", 1);
		// Saving the same account again replaces its entry, so one entry remains.
		store.saveInfo(activity, login, "player01", "pass5678", 1);
		assertTrue(store.isHasInfors("player01"));
		assertFalse(store.isHasInfors("nobody"));
		assertEquals(1, store.getUserInfos().size());
		store.deleteUserInfo("player01");
		assertFalse(store.isHasInfors("player01"));
	}
}

/*
 * End-to-end tests of the download feature against a local PlatformServer: the app list and its
 * cache, the app detail, the task manager, and DownloadService splitting each file into three
 * ranges that are saved, paused and resumed. Tests open pages through PageManager as the game
 * does, run each DownloadService command by hand in the order the pages sent it, and check row
 * texts, progress, notifications, the two databases and the bytes on disk. Holding the server's
 * slowLine or slowSize monitor, or the range table's lock, freezes a download at a chosen point so
 * a pause or redownload lands mid-way.
 */
package cn.selrilor.applib.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.selrilor.applib.ServerTestCase;
import cn.selrilor.applib.biz.PageManager;
import cn.selrilor.applib.cache.CacheHelper;
import cn.selrilor.applib.db.AppDatabase;
import cn.selrilor.applib.db.DownLoadDatabase;
import cn.selrilor.applib.model.AppInfo;
import cn.selrilor.applib.model.DownloadInfo;
import cn.selrilor.applib.ui.HucnActivity;
import cn.selrilor.applib.utils.FileHelper;
import cn.selrilor.applib.utils.RP;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

public class DownloadJobsTest extends ServerTestCase {

	/**
	 * The same Application serves databases, files and the shadow's queues of started intents for
	 * the whole test.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private Activity game;
	/**
	 * The controller of the last opened HucnActivity, kept so tests can pause and resume it to
	 * make the page read its data again.
	 */
	private ActivityController<HucnActivity> screen;

	private static byte[] serverBytes(int size, long seed) {
		byte[] b = new byte[size];
		// A fixed seed gives fixed bytes: serverBytes(307200, 11) is what the tests expect a
		// downloaded xianxia.apk to hold.
		new Random(seed).nextBytes(b);
		return b;
	}

	private String url(String file) {
		// Calls server.url(), so tests that stop the server work out their URLs beforehand.
		return server.url() + "files/" + file;
	}

	private File saved(String file) {
		return new File(FileHelper.getInstance(app).getSaveDirectory(), file);
	}

	private HucnActivity open(Runnable pageManagerCall) {
		game = Robolectric.buildActivity(Activity.class).setup().get();
		pageManagerCall.run();
		// The intent is taken from the game activity's queue: the first page the call started.
		screen = Robolectric.buildActivity(HucnActivity.class, shadowOf(game).getNextStartedActivity()).setup();
		return screen.get();
	}

	private ListView appList(HucnActivity activity) {
		final ListView list = (ListView) activity.findViewById(RP.id(activity, "hucn_listview"));
		// The server's list holds two apps, so a count of 2 means the first load, from server or
		// cache, is in.
		waitFor(() -> list.getAdapter().getCount() == 2);
		return list;
	}

	/** The app list as the game opens it, then the first app's detail opened from it. */
	private HucnActivity openFirstDetail() {
		HucnActivity activity = open(() -> PageManager.go2Downloads(game));
		ListView list = appList(activity);
		// A fresh row view for position 0 is passed because performItemClick only needs some view,
		// not the one on screen.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	/** The visible texts of a view, joined by "|". */
	private static String texts(View v) {
		// Invisible views and everything under them add nothing, so hidden labels never appear in
		// expected strings.
		if (v.getVisibility() != View.VISIBLE) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			// Each non-empty text gets a leading '|': a row with a name and a Download button
			// reads "|name|下载".
			sb.append('|').append(((TextView) v).getText());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				sb.append(texts(((ViewGroup) v).getChildAt(i)));
			}
		}
		return sb.toString();
	}

	private static void click(View v) {
		v.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private View id(Activity a, String name) {
		return a.findViewById(RP.id(a, name));
	}

	/** The button of list row i when it shows text, else null. */
	private View rowButton(ListView list, int i, String text) {
		// Building the row with no convertView reflects the adapter's current state.
		View row = list.getAdapter().getView(i, null, list);
		// Returns null for any other label, so a caller can poll with waitFor until the row shows
		// the wanted one.
		return withText(row, text) == null ? null : row.findViewById(RP.id(app, "hucn_download_btn_layout"));
	}

	/** A download the service had stopped: its app record, its three ranges and the bytes so far (0x55). */
	private void seedStopped(String file, int size, long... done) throws Exception {
		AppInfo info = new AppInfo();
		info.setUrl(url(file));
		info.setName(file);
		info.setSize(size);
		new AppDatabase(app).insertData(info);
		// Integer thirds, with the remainder going to the last range: a size of 409600 gives
		// ranges 0–136532, 136533–273065 and 273066–409599.
		long range = size / 3;
		List<DownloadInfo> rows = new ArrayList<DownloadInfo>();
		RandomAccessFile f = new RandomAccessFile(saved(file), "rw");
		// The file gets its full length up front, so each range can be written at its own offset
		// and the file size matches the record.
		f.setLength(size);
		for (int i = 0; i < 3; i++) {
			rows.add(new DownloadInfo(i, i * range, i == 2 ? size - 1 : (i + 1) * range - 1, done[i], url(file)));
			byte[] marks = new byte[(int) done[i]];
			Arrays.fill(marks, (byte) 0x55);
			// The first done[i] bytes of each range are marked; these are the positions a resumed
			// task should skip.
			f.seek(i * range);
			f.write(marks);
		}
		f.close();
		DownLoadDatabase.getInstance(app).saveInfos(rows);
	}

	private void runService(Intent start) {
		// A new service on every call, given its intent and started once.
		Robolectric.buildService(DownloadService.class, start).create().startCommand(0, 1);
	}

	private Intent waitForInstaller() {
		// The installer is recognised by the package-archive MIME type checked below.
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		Intent install = shadowOf(app).getNextStartedActivity();
		// HUCNReceiver answers the finish broadcast with a DownloadService command of its own.
		while (shadowOf(app).getNextStartedService() != null) {
		}
		assertEquals("application/vnd.android.package-archive", install.getType());
		return install;
	}

	@Test
	public void appListComesFromTheServerAndIsKeptInTheCache() {
		HucnActivity activity = open(() -> PageManager.go2Downloads(game));
		ListView list = appList(activity);
		// 300KB is 307200 bytes, the size xianxia.apk is served with throughout this class.
		assertEquals("|仙侠传|类型：角色扮演|大小：300KB|东方仙侠角色扮演手游，御剑飞行，组队闯秘境。|下载",
				texts(list.getAdapter().getView(0, null, list)));
		assertTrue(texts(list.getAdapter().getView(1, null, list)).startsWith("|三国志战记|类型：策略|大小：400KB|"));

		// Setting the field to null makes the next test's @Before start a new server.
		server.stop();
		server = null;
		// With no server, the two rows can only come from the cache that the first open filled.
		assertEquals(2, appList(open(() -> PageManager.go2Downloads(game))).getAdapter().getCount());
	}

	@Test
	public void theListTakesProgressPastAnEntryWithoutDownloadInfo() {
		// A cached list: three rows on the screen, then an entry without download info below them.
		String row = "{\"name\":\"仙侠传\",\"downinfo\":{\"url\":\"" + url("xianxia.apk") + "\"}},";
		// Saved under the same key and request URL the list page reads, so the page starts from
		// this four-entry list.
		CacheHelper.saveCache(app, "[" + row + row + row + "{\"name\":\"礼包\"}]", "AppList", server.url() + "apps?pN=1&tN=20&ss=sess-1");
		ListView list = (ListView) id(open(() -> PageManager.go2Downloads(game)), "hucn_listview");
		waitFor(() -> list.getAdapter().getCount() == 4);
		// An app that is not in the list: its progress and finish still reach the open list, which
		// must get past the last entry without failing.
		DownloadHelper.startDownloadTask(app, "三国志战记", null, url("sanguo.apk"));
		runService(shadowOf(app).getNextStartedService());
		waitForInstaller();
		// Row 0 still offers Download, because another app's finish leaves it unchanged.
		assertTrue(texts(list.getAdapter().getView(0, null, list)).endsWith("|下载"));
	}

	@Test
	public void rowStateFollowsTheTwoDatabasesAndTheInstalledPackages() throws Exception {
		// 102400 of 307200 bytes, all in the first range: that is 100KB of 0.29M and 33% (102400 ×
		// 100 / 307200 = 33.3).
		seedStopped("xianxia.apk", 307200, 102400, 0, 0);
		AppInfo done = new AppInfo();
		done.setUrl(url("sanguo.apk"));
		done.setSize(409600);
		// An app record with no range rows reads as finished, so its row offers Install.
		new AppDatabase(app).insertData(done);
		HucnActivity activity = open(() -> PageManager.go2Downloads(game));
		ListView list = appList(activity);
		View paused = list.getAdapter().getView(0, null, list);
		assertTrue(texts(paused).endsWith("|100KB/0.29M|已暂停|继续"));
		assertEquals(33, ((ProgressBar) paused.findViewById(RP.id(activity, "hucn_download_pb"))).getProgress());
		assertTrue(texts(list.getAdapter().getView(1, null, list)).endsWith("|安装"));

		PackageInfo installed = new PackageInfo();
		installed.packageName = "cn.example.sanguo";
		// Installing the package and a launcher activity for it should turn Install into Open on
		// the second row.
		shadowOf(app.getPackageManager()).installPackage(installed);
		ComponentName main = new ComponentName("cn.example.sanguo", "cn.example.sanguo.Main");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
		// With its range rows gone, the first app also counts as downloaded.
		DownLoadDatabase.getInstance(app).delete(url("xianxia.apk"));
		// Pausing and resuming the page makes it read the databases and packages again.
		screen.pause().resume();
		assertTrue(texts(list.getAdapter().getView(0, null, list)).endsWith("|安装"));
		click(rowButton(list, 1, "打开"));
		assertEquals(main, shadowOf(app).getNextStartedActivity().getComponent());
	}

	@Test
	public void theListRowsDownloadPauseAndContinue() throws Exception {
		HucnActivity activity = open(() -> PageManager.go2Downloads(game));
		ListView list = appList(activity);
		String url = url("xianxia.apk");
		DownloadService service;
		// Holding the server's slowLine monitor keeps the transfer from finishing while the row is
		// paused and clicked.
		synchronized (server.slowLine) {
			click(rowButton(list, 0, "下载"));
			// The row's click queued op 0 for this URL; nextCommand checks that before the service
			// runs it.
			ServiceController<DownloadService> controller = Robolectric.buildService(DownloadService.class, nextCommand(0, url)).create().startCommand(0, 1);
			service = controller.get();
			waitFor(() -> rowButton(list, 0, "暂停") != null);
			click(rowButton(list, 0, "暂停"));
			// A progress report sent before the service takes the pause shows the row running again.
			waitFor(() -> rowButton(list, 0, "暂停") != null);
			// The pause the row queued (op -2) is delivered to the running service as a second
			// command.
			controller.withIntent(nextCommand(-2, url)).startCommand(0, 2);
			// When the task is gone from the service, the pause has taken effect.
			waitFor(() -> service.getDownloadTaskByUrl(url) == null);
		}
		// Checked after the lock is released: three range rows survive the pause.
		assertEquals(3, DownLoadDatabase.getInstance(app).getInfos(url).size());
		click(rowButton(list, 0, "继续"));
		runService(nextCommand(0, url));
		Intent install = waitForInstaller();
		// The resumed file must match the served bytes exactly.
		assertArrayEquals(serverBytes(307200, 11), Files.readAllBytes(saved("xianxia.apk").toPath()));
		waitFor(() -> rowButton(list, 0, "安装") != null);
		click(rowButton(list, 0, "安装"));
		// Install opens the same file URI that the finish already handed to the installer.
		assertEquals(install.getData(), shadowOf(app).getNextStartedActivity().getData());
	}

	@Test
	public void detailShowsTheAppFoldsItsTextAndShowsScreenshotsLarge() {
		HucnActivity activity = openFirstDetail();
		// The detail page takes the app's name as its title.
		assertEquals("仙侠传", ((TextView) activity.findViewById(RP.getIdTitleTv(activity))).getText().toString());
		assertEquals("|仙侠传|大小：300KB|版本：1.2.0|更新：2023-11-14|类型：角色扮演", texts((View) id(activity, "hucn_download_app_name_tv").getParent()));
		assertNotNull(((ImageView) id(activity, "hucn_download_details_app_iv")).getDrawable());

		TextView content = (TextView) id(activity, "hucn_download_details_content_tv");
		click(content);
		// Clicking the description switches it between four lines and 1000.
		assertEquals(4, content.getMaxLines());
		click(content);
		assertEquals(1000, content.getMaxLines());

		LinearLayout shots = (LinearLayout) id(activity, "hucn_download_details_iv_layout");
		assertEquals(2, shots.getChildCount());
		// The second screenshot opens a full-size pager positioned on that image.
		click(shots.getChildAt(1));
		PopupWindow window = shadowOf(app).getLatestPopupWindow();
		assertTrue(window.isShowing());
		ViewPager pager = (ViewPager) window.getContentView();
		assertEquals(2, pager.getAdapter().getCount());
		assertEquals(1, pager.getCurrentItem());
		// Back closes the popup first and leaves the detail page open.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(window.isShowing());
		assertEquals("仙侠传", ((TextView) activity.findViewById(RP.getIdTitleTv(activity))).getText().toString());
	}

	@Test
	public void downloadFromTheDetailInstallsTheServersFile() throws Exception {
		HucnActivity activity = openFirstDetail();
		click(id(activity, "hucn_download_app_btn"));
		// The detail button queued the service command, and it is run here by hand.
		runService(shadowOf(app).getNextStartedService());
		Intent install = waitForInstaller();
		assertEquals("安装", ((TextView) id(activity, "hucn_download_app_btn")).getText().toString());
		assertEquals(saved("xianxia.apk").getAbsolutePath(), install.getData().getPath());
		assertArrayEquals(serverBytes(307200, 11), Files.readAllBytes(saved("xianxia.apk").toPath()));
		// No range rows remain once the file is complete.
		assertFalse(DownLoadDatabase.getInstance(app).isHasInfors(url("xianxia.apk")));

		// A file already complete is installed again without a new download or notification.
		DownloadHelper.startDownloadTask(game, "仙侠传", null, url("xianxia.apk"));
		runService(shadowOf(app).getNextStartedService());
		// The installer is started straight away from the existing file.
		assertNotNull(shadowOf(app).getNextStartedActivity());
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(0, shadowOf(nm).size());
	}

	@Test
	public void continueFetchesOnlyWhatEachRangeStillMisses() throws Exception {
		// Range 0 is fully done (102400 of 102400), range 1 is untouched, and range 2 has its
		// first 4096 bytes.
		seedStopped("xianxia.apk", 307200, 102400, 0, 4096);
		HucnActivity activity = openFirstDetail();
		TextView btn = (TextView) id(activity, "hucn_download_app_btn");
		assertEquals("继续", btn.getText().toString());
		click(btn);
		runService(shadowOf(app).getNextStartedService());
		waitForInstaller();
		byte[] expected = serverBytes(307200, 11);
		// The marked bytes must survive: 0–102399 and 204800–208895 keep 0x55, and everything else
		// comes from the server.
		Arrays.fill(expected, 0, 102400, (byte) 0x55);
		Arrays.fill(expected, 204800, 204800 + 4096, (byte) 0x55);
		assertArrayEquals(expected, Files.readAllBytes(saved("xianxia.apk").toPath()));
	}

	@Test
	public void pauseKeepsTheThreeRangesAndTheirPositions() throws Exception {
		HucnActivity activity = openFirstDetail();
		String url = url("xianxia.apk");
		DownLoadDatabase db = DownLoadDatabase.getInstance(app);
		DownloadService service;
		// Holding the range table's lock stops the task before its ranges are saved, so the pause comes mid-way.
		synchronized (db) {
			DownloadHelper.startDownloadTask(game, "仙侠传", null, url);
			ServiceController<DownloadService> controller = Robolectric.buildService(DownloadService.class,
					shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
			service = controller.get();
			// The task thread is now waiting on the database monitor this test holds.
			waitFor(() -> blockedIn("DownLoadDatabase") > 0);
			DownloadHelper.stopDownloadTask(game, url);
			// The stop command is delivered while the task is still held, so the pause lands
			// before any range is saved.
			controller.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
		}
		waitFor(() -> service.getDownloadTaskByUrl(url) == null);
		List<DownloadInfo> rows = db.getInfos(url);
		assertEquals(3, rows.size());
		long[][] ranges = { { 0, 102399 }, { 102400, 204799 }, { 204800, 307199 } };
		for (int i = 0; i < 3; i++) {
			assertEquals(i, rows.get(i).getThreadId());
			assertArrayEquals(ranges[i], new long[] { rows.get(i).getStartPos(), rows.get(i).getEndPos() });
			// Each range shows zero done, because the pause came before any progress was recorded.
			assertEquals(0, rows.get(i).getCompeleteSize());
		}
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification keeps the app's name after the pause.
		assertEquals("仙侠传", shadowOf(nm).getAllNotifications().get(0).extras.getString("android.title"));
		assertEquals("继续", ((TextView) id(activity, "hucn_download_app_btn")).getText().toString());
	}

	@Test
	public void aDownloadCutOffFromTheServerShowsItsProgressInTheDetailAndNotification() throws Exception {
		seedStopped("xianxia.apk", 307200, 102400, 0, 0);
		HucnActivity activity = open(() -> PageManager.go2Downloads(game));
		final ListView list = appList(activity);
		// Computed while the server still runs, since url() reads its address.
		String url = url("xianxia.apk");
		// The server is stopped with the seeded ranges in place, so resuming cannot reach it.
		server.stop();
		server = null;
		DownloadHelper.startDownloadTask(game, "仙侠传", null, url);
		final DownloadService service = Robolectric.buildService(DownloadService.class,
				shadowOf(app).getNextStartedService()).create().startCommand(0, 1).get();
		waitFor(() -> service.getDownloadTaskByUrl(url) == null);
		View row = list.getAdapter().getView(0, null, list);
		// The texts double as the assertion message; the row still shows 100KB of 0.29M, a speed
		// of 0KB/S and a Pause button.
		assertTrue(texts(row), texts(row).endsWith("|100KB/0.29M|0KB/S|暂停"));
		assertEquals(33, ((ProgressBar) row.findViewById(RP.id(app, "hucn_download_pb"))).getProgress());
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification's progress extra matches the row's 33%.
		assertEquals(33, shadowOf(nm).getAllNotifications().get(0).extras.getInt("android.progress"));

		list.performItemClick(row, 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		// The detail button shows the progress as a percentage too.
		assertEquals("下载中33%", ((TextView) id(activity, "hucn_download_app_btn")).getText().toString());
		assertEquals(33, ((ProgressBar) id(activity, "hucn_download_details_pb")).getProgress());
		// All three range rows are kept for a later resume.
		assertEquals(3, DownLoadDatabase.getInstance(app).getInfos(url).size());
	}

	private void confirm(boolean tick) {
		// Works on the latest dialog Robolectric saw, which is the one the last click opened.
		View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		// The checkbox decides whether the file goes with the record: ticked deletes leave no
		// file, while unticked clears keep it.
		if (tick) {
			((CheckBox) dialog.findViewById(RP.id(app, "hucn_download_check_box"))).setChecked(true);
		}
		// The OK button is found by its text, not by id.
		click(withText(dialog, "确定"));
	}

	private Intent nextCommand(int op, String url) {
		Intent intent = shadowOf(app).getNextStartedService();
		// The default of 99 makes a missing op fail the check instead of reading as 0.
		assertEquals(op, intent.getIntExtra("op", 99));
		assertEquals(url, intent.getStringExtra("url"));
		return intent;
	}

	@Test
	public void taskManagerPausesContinuesRedownloadsDeletesAndClears() throws Exception {
		String xianxia = url("xianxia.apk"), sanguo = url("sanguo.apk");
		// sanguo.apk has 4096 of 409600 bytes, shown as 4KB of 0.39M (409600 / 1048576 ≈ 0.39).
		seedStopped("sanguo.apk", 409600, 4096, 0, 0);
		AppInfo done = new AppInfo();
		done.setUrl(xianxia);
		done.setName("仙侠传");
		done.setSize(307200);
		new AppDatabase(app).insertData(done);
		// A complete file plus an app record with no ranges puts xianxia.apk in the downloaded
		// section.
		Files.write(saved("xianxia.apk").toPath(), serverBytes(307200, 11));
		HucnActivity activity = open(() -> PageManager.go2DownloadCenter(game, null));
		// The task manager's content view is found by its fixed id, and its rows by their URL
		// tags.
		View page = activity.findViewById(1234567);
		View running = page.findViewWithTag(sanguo);
		assertEquals("|正在下载：(1)|sanguo.apk|4KB/0.39M|已暂停|继续|已下载：(1)|清除记录|仙侠传|300KB|下载完成|安装", texts(page));

		click(withText(running, "继续"));
		// This resume is kept unrun; the pause clicked next is taken off the queue but never
		// delivered, so the service only ever sees the resume.
		Intent resume = nextCommand(0, sanguo);
		click(withText(running, "暂停"));
		nextCommand(-2, sanguo);
		// The row goes back to paused on its own, without the service having run.
		assertEquals("|sanguo.apk|4KB/0.39M|已暂停|继续", texts(running));
		// Once the download finishes and the page reloads, both apps are in the downloaded
		// section.
		runService(resume);
		waitForInstaller();
		screen.pause().resume();
		assertEquals("|已下载：(2)|清除记录|sanguo.apk|400KB|下载完成|安装|仙侠传|300KB|下载完成|安装", texts(page));

		click(page.findViewWithTag(xianxia).findViewById(RP.id(app, "hucn_download_tast_redown_tv")));
		confirm(false);
		// Redownload first pauses the task (op -2), then starts it again (op 0).
		nextCommand(-2, xianxia);
		runService(nextCommand(0, xianxia));
		waitForInstaller();
		// The complete old file is replaced by a fresh download of the same bytes.
		assertArrayEquals(serverBytes(307200, 11), Files.readAllBytes(saved("xianxia.apk").toPath()));
		screen.pause().resume();
		click(page.findViewWithTag(xianxia).findViewById(RP.id(app, "hucn_download_tast_delete_tv")));
		confirm(true);
		// Delete sends op -5, and with the box ticked the file goes as well.
		nextCommand(-5, xianxia);
		assertFalse(saved("xianxia.apk").exists());
		assertEquals("|已下载：(1)|清除记录|sanguo.apk|400KB|下载完成|安装", texts(page));

		click(withText(page, "清除记录"));
		confirm(false);
		// Clearing records empties the page but, left unticked, keeps the file on disk.
		assertEquals("|暂无下载任务", texts(page));
		assertTrue(saved("sanguo.apk").exists());
		assertFalse(new AppDatabase(app).hasInfo(sanguo));

		// A download made away from the emptied screen shows when the user comes back.
		screen.pause();
		DownloadHelper.startDownloadTask(app, "仙侠传", null, xianxia);
		runService(nextCommand(0, xianxia));
		waitForInstaller();
		screen.resume();
		assertEquals("|已下载：(1)|清除记录|仙侠传|300KB|下载完成|安装", texts(page));

		// Emptied again, it shows the row of a download that starts meanwhile.
		click(page.findViewWithTag(xianxia).findViewById(RP.id(app, "hucn_download_tast_delete_tv")));
		confirm(true);
		nextCommand(-5, xianxia);
		DownloadHelper.startDownloadTask(app, "仙侠传", null, xianxia);
		runService(nextCommand(0, xianxia));
		waitForInstaller();
		// The page texts double as the failure message if the page did not pick up the new task.
		assertTrue(texts(page), texts(page).startsWith("|正在下载：(1)|仙侠传|"));
	}

	@Test
	public void redownloadOfARunningTaskStartsAgainFromNothing() throws Exception {
		String url = url("xianxia.apk");
		// The held slowLine monitor keeps all three range transfers waiting on the server.
		synchronized (server.slowLine) {
			DownloadHelper.startDownloadTask(app, "仙侠传", null, url);
			ServiceController<DownloadService> controller = Robolectric.buildService(DownloadService.class,
					shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
			// Its three parts are open and wait for the server.
			waitFor(() -> blockedIn("PlatformServer") == 3);
			HucnActivity activity = open(() -> PageManager.go2DownloadCenter(game, null));
			click(activity.findViewById(1234567).findViewWithTag(url).findViewById(RP.id(app, "hucn_download_tast_redown_tv")));
			confirm(false);
			// The redownload's two commands, pause and then start, go to the same running service
			// while its parts are still waiting.
			controller.withIntent(nextCommand(-2, url)).startCommand(0, 2);
			controller.withIntent(nextCommand(0, url)).startCommand(0, 3);
		}
		waitForInstaller();
		// After the lock is released, the file must hold the full served bytes with nothing left
		// from the first attempt.
		assertArrayEquals(serverBytes(307200, 11), Files.readAllBytes(saved("xianxia.apk").toPath()));
	}

	@Test
	public void aNewDownloadAfterADeletedOneKeepsTheOtherNotifications() {
		String xianxia = url("xianxia.apk"), sanguo = url("sanguo.apk"), other = url("other.apk");
		ServiceController<DownloadService> controller;
		// With slowLine held, none of the downloads can finish while the notifications are
		// counted.
		synchronized (server.slowLine) {
			DownloadHelper.startDownloadTask(app, "仙侠传", null, xianxia);
			controller = Robolectric.buildService(DownloadService.class, nextCommand(0, xianxia)).create().startCommand(0, 1);
			DownloadHelper.startDownloadTask(app, "三国志战记", null, sanguo);
			controller.withIntent(nextCommand(0, sanguo)).startCommand(0, 2);
			// The task manager's delete of the first sends op -5.
			controller.withIntent(new Intent(app, DownloadService.class).putExtra("op", -5).putExtra("url", xianxia)).startCommand(0, 3);
			DownloadHelper.startDownloadTask(app, "新游戏", null, other);
			controller.withIntent(nextCommand(0, other)).startCommand(0, 4);
			NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
			// Sorted so the order of notifications does not matter: the deleted app's notice must
			// be gone and the other two kept.
			assertEquals(Arrays.asList("三国志战记", "新游戏"), shadowOf(nm).getAllNotifications().stream()
					.map(n -> n.extras.getString("android.title")).sorted().collect(Collectors.toList()));
		}
		// Once the lock is released, the deleted task and the third one must both leave the
		// service.
		waitFor(() -> controller.get().getDownloadTaskByUrl(xianxia) == null && controller.get().getDownloadTaskByUrl(other) == null);
		waitForInstaller();
	}

	@Test
	public void aPauseDuringTheSizeRequestHolds() throws Exception {
		String url = url("xianxia.apk");
		DownloadHelper.startDownloadTask(app, "仙侠传", null, url);
		ServiceController<DownloadService> controller;
		// slowSize holds the task's size request, so the pause arrives before the file is split
		// into ranges.
		synchronized (server.slowSize) {
			controller = Robolectric.buildService(DownloadService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
			waitFor(() -> blockedIn("PlatformServer") == 1);
			DownloadHelper.stopDownloadTask(app, url);
			controller.withIntent(nextCommand(-2, url)).startCommand(0, 2);
		}
		// The paused task must leave the service instead of carrying on once the size answer
		// arrives.
		waitFor(() -> controller.get().getDownloadTaskByUrl(url) == null);
		DownloadHelper.startDownloadTask(app, "仙侠传", null, url);
		controller.withIntent(nextCommand(0, url)).startCommand(0, 3);
		waitForInstaller();
		// Only one installer starts: the paused first attempt does not finish as well.
		assertNull(shadowOf(app).getNextStartedActivity());
		assertArrayEquals(serverBytes(307200, 11), Files.readAllBytes(saved("xianxia.apk").toPath()));
	}

	@Test
	public void sizeTexts() {
		// The results are total, done and percent; a percent of -1 is computed from the sizes, so
		// 102400 of 307200 gives 33.
		assertEquals(Arrays.asList("0.29M", "100KB", "33"), Arrays.asList(DownloadService.getFileSizeAndCompleteString(102400, 307200, -1)));
		// A given percent is used as it is; 3145728 bytes shows as 3.0M and 1572864 bytes as 1.5M,
		// with M meaning units of 1048576 bytes.
		assertEquals(Arrays.asList("3.0M", "1.5M", "50"), Arrays.asList(DownloadService.getFileSizeAndCompleteString(1572864, 3145728, 50)));
		// Zero sizes give 0 percent rather than dividing by zero.
		assertEquals(Arrays.asList("0M", "0KB", "0"), Arrays.asList(DownloadService.getFileSizeAndCompleteString(0, 0, -1)));
	}
}

/*
 * Shows a download manager screen with two lists: apps still downloading and apps whose download
 * has finished. Both lists come from AppDatabase, and an app counts as downloading while
 * DownLoadDatabase still holds progress info for its URL. onResume registers a broadcast receiver
 * and rebuilds both lists, and onPause unregisters it. The receiver hands broadcasts with op -1 or
 * 1 to a Handler, which pauses or updates the row tagged with the URL. User actions send Intents
 * to DownloadService with an "op" extra, and deleting a record then rebuilds the lists.
 */
package cn.selrilor.applib.ui.fragment;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.selrilor.applib.bitmap.ImageLoader;
import cn.selrilor.applib.db.AppDatabase;
import cn.selrilor.applib.db.DownLoadDatabase;
import cn.selrilor.applib.download.DownloadHelper;
import cn.selrilor.applib.download.DownloadService;
import cn.selrilor.applib.model.AppInfo;
import cn.selrilor.applib.ui.base.HucnFragment;
import cn.selrilor.applib.utils.AppHelper;
import cn.selrilor.applib.utils.FileHelper;
import cn.selrilor.applib.utils.L;
import cn.selrilor.applib.utils.RP;
import cn.selrilor.applib.utils.ViewUtils;
import cn.selrilor.applib.view.HucnDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DownloadTaskFragment extends HucnFragment implements OnClickListener {

	public static final String TAG = DownloadTaskFragment.class.getName();
	private View view;
	private LinearLayout loadingLayout, loadedLayout;
	/**
	 * Number of rows in the downloading section. initDownloadingData resets it, and updateView
	 * increments it when a broadcast arrives for a URL that has no row yet.
	 */
	private int downloadingCount;
	/**
	 * Apps with no DownLoadDatabase entry, treated as finished. initDownloadingData fills it, and
	 * initLoadedData and deleteAll read it.
	 */
	private List<AppInfo> overList;
	/**
	 * Replaced on every registerReceiver call, so it always refers to the instance registered in
	 * the latest onResume.
	 */
	private DownloadReceiver receiver;

	@Override
	protected View initView() {
		// The view hierarchy and overList are built only once, so later initView calls return the
		// same views and keep the field references valid.
		if (view == null) {
			overList = new ArrayList<AppInfo>();
			view = inflater.inflate(RP.layout(getMainActivity(),
					"hucn_downloadtask_layout"), null);
			setTitleLayout("下载管理",
					RP.drawable(getMainActivity(), "hucn_btn_back"), 0, this);
			loadingLayout = (LinearLayout) view.findViewById(RP.id(
					getMainActivity(), "hucn_downloading_layout"));
			loadedLayout = (LinearLayout) view.findViewById(RP.id(
					getMainActivity(), "hucn_downloaded_layout"));
		}
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		registerReceiver();
		// Order matters: initDownloadingData fills overList, which initLoadedData then renders.
		// The summed row count decides whether the list or the empty background is shown.
		int count = initDownloadingData();
		count += initLoadedData();
		initBg(count);
	}

	@Override
	public void onPause() {
		// 解除广播接收
		unregisterReceiver();
		// Registration in onResume pairs with this call, so broadcasts stop updating rows while
		// the fragment is paused.
		super.onPause();
	}

	private void initBg(int count) {
		// For example, 0 downloading and 0 finished rows give count 0, so the scroll view is
		// hidden and the empty-state image is shown.
		if (count > 0) {
			view.findViewById(
					RP.id(getMainActivity(), "hucn_download_scrollview"))
					.setVisibility(View.VISIBLE);
			view.findViewById(
					RP.id(getMainActivity(), "hucn_download_bg_iv"))
					.setVisibility(View.GONE);
		} else {
			view.findViewById(
					RP.id(getMainActivity(), "hucn_download_scrollview"))
					.setVisibility(View.GONE);
			view.findViewById(
					RP.id(getMainActivity(), "hucn_download_bg_iv"))
					.setVisibility(View.VISIBLE);
		}
	}

	private int initDownloadingData() {
		// Clearing the list and removing the old rows lets this run again from onResume, reload
		// and delete without duplicating rows.
		overList.clear();
		downloadingCount = 0;
		loadingLayout.removeAllViews();
		AppDatabase db = new AppDatabase(getMainActivity());
		DownLoadDatabase database = DownLoadDatabase
				.getInstance(getMainActivity());
		List<AppInfo> list = db.getAllInfos();
		for (int i = 0; i < list.size(); i++) {
			// A URL with stored progress info is shown as in progress; every other app record goes
			// to the finished list.
			boolean hasData = database.isHasInfors(list.get(i).getUrl());
			if (hasData) {
				downloadingCount++;
				loadingLayout.addView(initItemLayout(list.get(i), false));
			} else {
				overList.add(list.get(i));
			}
		}
		// With nothing downloading, the divider and the "downloading" counter header are hidden.
		if (downloadingCount == 0) {
			view.findViewById(RP.id(getMainActivity(), "hucn_download_line1"))
					.setVisibility(View.GONE);
			view.findViewById(
					RP.id(getMainActivity(), "hucn_downloading_count_tv"))
					.setVisibility(View.GONE);
		} else {
			setDownloadingTitle();
		}
		return downloadingCount;
	}

	private void setDownloadingTitle() {
		view.findViewById(RP.id(getMainActivity(), "hucn_download_line1"))
				.setVisibility(View.VISIBLE);
		view.findViewById(
				RP.id(getMainActivity(), "hucn_downloading_count_tv"))
				.setVisibility(View.VISIBLE);
		String str = "正在下载：(" + downloadingCount + ")";
		TextView tv = (TextView) view.findViewById(RP.id(getMainActivity(),
				"hucn_downloading_count_tv"));
		tv.setText(str);
	}

	private int initLoadedData() {
		loadedLayout.removeAllViews();
		// The finished header and its clean button are hidden when empty; the clean listener is
		// attached only when there is something to clear.
		if (overList.size() == 0) {
			view.findViewById(RP.id(getMainActivity(), "hucn_download_line2"))
					.setVisibility(View.GONE);
			view.findViewById(
					RP.id(getMainActivity(), "hucn_download_count_layout"))
					.setVisibility(View.GONE);
		} else {
			view.findViewById(RP.id(getMainActivity(), "hucn_download_line2"))
					.setVisibility(View.VISIBLE);
			view.findViewById(
					RP.id(getMainActivity(), "hucn_download_count_layout"))
					.setVisibility(View.VISIBLE);
			view.findViewById(
					RP.id(getMainActivity(), "hucn_downloaded_count_clean_tv"))
					.setOnClickListener(this);
		}
		for (int i = 0; i < overList.size(); i++) {
			loadedLayout.addView(initItemLayout(overList.get(i), true));
		}
		// The counter text is set even at zero, although its header is hidden in that case.
		String str = "已下载：(" + overList.size() + ")";
		TextView tv = (TextView) view.findViewById(RP.id(getMainActivity(),
				"hucn_downloaded_count_tv"));
		tv.setText(str);
		return overList.size();
	}

	/**
	 * Builds one row for an app; finished switches the row from progress controls to an install or
	 * open button.
	 */
	private LinearLayout initItemLayout(final AppInfo info,
			final boolean finished) {
		final LinearLayout layout = (LinearLayout) inflater.inflate(
				RP.layout(getMainActivity(), "hucn_download_task_item_layout"),
				null);
		TextView nameView = (TextView) layout.findViewById(RP.id(
				getMainActivity(), "hucn_app_down_name"));
		nameView.setText(FileHelper.getFileName(info.getName(),
				info.getUrl()));
		ImageView iv = (ImageView) layout.findViewById(RP.id(
				getMainActivity(), "hucn_app_down_img"));
		ImageLoader.getInstance(getMainActivity()).display(iv,
				info.getIcon());
		final Button btn1 = (Button) layout.findViewById(RP.id(
				getMainActivity(), "hucn_start_tv"));
		final Button btn2 = (Button) layout.findViewById(RP.id(
				getMainActivity(), "hucn_continer_tv"));
		final ProgressBar bar = (ProgressBar) layout.findViewById(RP.id(
				getMainActivity(), "hucn_download_pb"));
		final TextView sizeView = (TextView) layout.findViewById(RP.id(
				getMainActivity(), "hucn_download_percent_tv"));
		final TextView statusView = (TextView) layout.findViewById(RP.id(
				getMainActivity(), "hucn_download_speed_tv"));

		// The stored values for this URL are formatted into a string array. updateLoadingView
		// reads index 1 and index 0 as the size text and parses index 2 as the progress value.
		long[] data = DownloadService.getCompleteAndSizeFromDb(
				getMainActivity(), info.getUrl());
		String[] extra = DownloadService.getFileSizeAndCompleteString(
				data[0], data[1], -1);

		// With refresh false the row starts paused, showing the continue button; for finished rows
		// the block below overwrites this state.
		updateLoadingView(layout, info.getUrl(), extra, 0, false);
		// Continue restarts the download through the service with op 0 and switches the row to
		// show the pause button at once.
		btn2.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (ViewUtils.isFastDoubleClick()) {
					return;
				}
				btn2.setVisibility(View.GONE);
				btn1.setVisibility(View.VISIBLE);
				btn1.setText("暂停");
				download(info.getName(), info.getIcon(),
						info.getUrl());
			}
		});
		if (finished) {
			// The local file path is the save directory plus a name taken from the URL; reload and
			// delete build the same path.
			final String path = FileHelper.getInstance(getMainActivity())
					.getSaveDirectory()
					+ "/"
					+ FileHelper.getFileNameFromUrl(info.getUrl());
			final String packageName = AppHelper.getPackNameFromApk(
					getMainActivity(), path);
			boolean install = AppHelper.checkApkInstall(getMainActivity(),
					packageName);
			// An installed package gets an open button; otherwise the button installs the APK from
			// the saved path.
			if (install) {
				btn2.setText("打开");
				btn2.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						L.i("===================" + packageName);
						AppHelper.openApk(getMainActivity(), packageName);
					}
				});
			} else {
				btn2.setText("安装");
				btn2.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						AppHelper.install(getMainActivity(), path);
					}
				});
			}
			// For finished rows the size shown is read from the file on disk, and progress is
			// forced to 100.
			String fileSize = FileHelper.getAutoFileOrFilesSize(path);
			sizeView.setText(fileSize);
			statusView.setText("下载完成");
			bar.setProgress(100);
			btn1.setVisibility(View.GONE);
			btn2.setVisibility(View.VISIBLE);
		}

		layout.findViewById(
				RP.id(getMainActivity(), "hucn_download_tast_redown_tv"))
				.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						showReLoadDialog(layout, info, finished);
					}
				});
		layout.findViewById(
				RP.id(getMainActivity(), "hucn_download_tast_delete_tv"))
				.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						showDeleteDialog(info, finished);
					}
				});
		layout.findViewById(
				RP.id(getMainActivity(), "hucn_download_layout"))
				.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						View bottomLayout = layout
								.findViewById(RP
										.id(getMainActivity(),
												"hucn_download_task_item_bottom_layout"));
						if (bottomLayout.getVisibility() == View.GONE) {
							bottomLayout.setVisibility(View.VISIBLE);
							layout.findViewById(
									RP.id(getMainActivity(),
											"hucn_download_arrow_tv"))
									.setBackgroundResource(
											RP.drawable(
													getMainActivity(),
													"hucn_fold"));
						} else {
							bottomLayout.setVisibility(View.GONE);
							layout.findViewById(
									RP.id(getMainActivity(),
											"hucn_download_arrow_tv"))
									.setBackgroundResource(
											RP.drawable(
													getMainActivity(),
													"hucn_unfold"));
						}
					}
				});

		// The URL tag lets updateView and pauseView find this row with findViewWithTag.
		layout.setTag(info.getUrl());
		return layout;
	}

	/**
	 * Redownload: pauses with op -2, removes the local file and both database records, then starts
	 * a fresh download with op 0.
	 */
	private void reload(LinearLayout layout, AppInfo details,
			boolean isFinished) {
		String url = details.getUrl();
		stopDownload(-2, details.getUrl());
		String path = FileHelper.getInstance(getMainActivity())
				.getSaveDirectory()
				+ "/"
				+ FileHelper.getFileNameFromUrl(url);
		File file = new File(path);
		if (file != null && file.exists()) {
			file.delete();
		}
		new AppDatabase(getMainActivity()).delete(url);
		DownLoadDatabase.getInstance(getMainActivity()).delete(url);
		// A finished record has just been removed from AppDatabase, so rebuilding drops its row. A
		// broadcast with op 1 for the URL later adds it back through updateView. An in-progress
		// row is instead reset in place to zero progress with its pause button showing.
		if (isFinished) {
			initDownloadingData();
			initLoadedData();
		} else {
			updateLoadingView(layout, details.getUrl(), null, 0, true);
		}
		download(details.getName(), details.getIcon(), details.getUrl());
	}

	/**
	 * op 0 asks the service to start or resume; name and icon travel with the URL.
	 */
	private void download(String name, String icon, String url) {
		Intent intent = new Intent(getMainActivity(), DownloadService.class);
		intent.putExtra("op", 0);
		intent.putExtra("name", name);
		intent.putExtra("icon", icon);
		intent.putExtra("url", url);
		getMainActivity().startService(intent);
	}

	/**
	 * The op value selects the service action: this screen passes -2 to pause and -5 before
	 * deleting a record.
	 */
	private void stopDownload(int op, String url) {
		Intent intent = new Intent(getMainActivity(), DownloadService.class);
		intent.putExtra("op", op);
		intent.putExtra("url", url);
		getMainActivity().startService(intent);
	}

	/**
	 * The delete flag chooses whether the downloaded file is also removed; both database records
	 * are always deleted and the screen is rebuilt.
	 */
	private void delete(AppInfo details, boolean delete) {
		String url = details.getUrl();
		stopDownload(-5, details.getUrl());
		if (delete) {
			String path = FileHelper.getInstance(getMainActivity())
					.getSaveDirectory()
					+ "/"
					+ FileHelper.getFileNameFromUrl(url);
			File file = new File(path);
			if (file != null && file.exists()) {
				file.delete();
			}
		}
		overList.clear();
		new AppDatabase(getMainActivity()).delete(url);
		DownLoadDatabase.getInstance(getMainActivity()).delete(url);
		// Both lists and the background are recomputed because the removed record may have been in
		// either section.
		int count = initDownloadingData();
		count += initLoadedData();
		initBg(count);
	}

	private void showDeleteDialog(final AppInfo details, final boolean isFinish) {
		View v = inflater.inflate(RP.layout(getMainActivity(),
				"hucn_download_delete_content_view"), null);
		final CheckBox checkBox = (CheckBox) v.findViewById(RP.id(
				getMainActivity(), "hucn_download_check_box"));
		HucnDialog dialog = new HucnDialog.Builder(getActivity())
				.setTitle("确认要清除此条记录？", Gravity.CENTER).setContentView(v)
				.setNegativeButton(
						getString(RP.string(getMainActivity(), "hucn_cancle")),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						})
				.setPositiveButton(
						getString(RP
								.string(getMainActivity(), "hucn_confirm")),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								// An unfinished task always has its file removed. For a finished
								// task the checkbox decides: if it is unchecked, delete(details,
								// false) keeps the APK on disk.
								delete(details, isFinish ? checkBox
										.isChecked() : true);
							}
						}).create();
		dialog.show();
	}

	/**
	 * Confirmation wrapper: only the positive button calls reload, with the row and finished flag
	 * captured from the item.
	 */
	private void showReLoadDialog(final LinearLayout layout,
			final AppInfo details, final boolean isFinished) {
		HucnDialog dialog = new HucnDialog.Builder(getActivity())
				.setTitle("确认重新下载？", Gravity.CENTER)
				.setNegativeButton(
						getString(RP.string(getMainActivity(), "hucn_cancle")),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						})
				.setPositiveButton(
						getString(RP
								.string(getMainActivity(), "hucn_confirm")),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								reload(layout, details, isFinished);
							}
						}).create();
		dialog.show();
	}

	private void showDeleteAllDialog() {
		View v = inflater.inflate(RP.layout(getMainActivity(),
				"hucn_download_delete_content_view"), null);
		HucnDialog dialog = new HucnDialog.Builder(getActivity())
				.setTitle("确认清除全部记录？", Gravity.CENTER).setContentView(v)
				.setNegativeButton(
						getString(RP.string(getMainActivity(), "hucn_cancle")),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						})
				.setPositiveButton(
						getString(RP
								.string(getMainActivity(), "hucn_confirm")),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								deleteAll();
							}
						}).create();
		dialog.show();
	}

	/**
	 * Removes only the finished records from AppDatabase, then re-renders just the finished
	 * section. With 2 downloading and 3 finished, initLoadedData returns 0 and initBg(2) keeps the
	 * list visible.
	 */
	private void deleteAll() {
		AppDatabase db = new AppDatabase(getMainActivity());
		for (int i = 0; i < overList.size(); i++) {
			db.delete(overList.get(i).getUrl());
		}
		overList.clear();
		initBg(downloadingCount + initLoadedData());
	}

	@Override
	protected String setTag() {
		return TAG;
	}

	/**
	 * Shared listener for the title bar back button, which finishes the host activity, and for the
	 * finished-section clean button, which asks before clearing.
	 */
	@Override
	public void onClick(View v) {
		if (v.getId() == RP.id(getMainActivity(), "hucn_left_btn")) {
			getMainActivity().finish();
		} else if (v.getId() == RP.id(getMainActivity(),
				"hucn_downloaded_count_clean_tv")) {
			showDeleteAllDialog();
		}
	}

	/**
	 * Refreshes one row's progress widgets. If extra is null, progress resets to 0 and the size
	 * text is left unchanged. speed is shown as KB/S. With refresh false the row is left paused.
	 */
	private void updateLoadingView(final LinearLayout layout,
			final String url, final String[] extra, int speed,
			boolean refresh) {
		final Button btn1 = (Button) layout.findViewById(RP.id(
				getMainActivity(), "hucn_start_tv"));
		final Button btn2 = (Button) layout.findViewById(RP.id(
				getMainActivity(), "hucn_continer_tv"));
		final ProgressBar bar = (ProgressBar) layout.findViewById(RP.id(
				getMainActivity(), "hucn_download_pb"));
		final TextView sizeView = (TextView) layout.findViewById(RP.id(
				getMainActivity(), "hucn_download_percent_tv"));
		final TextView statusView = (TextView) layout.findViewById(RP.id(
				getMainActivity(), "hucn_download_speed_tv"));
		if (extra != null) {
			sizeView.setText(extra[1] + "/" + extra[0]);
			// Index 2 must hold an integer string, or parseInt throws.
			bar.setProgress(Integer.parseInt(extra[2]));
		} else {
			bar.setProgress(0);
		}

		statusView.setText(speed + "KB/S");
		btn1.setText("暂停");
		btn1.setVisibility(View.VISIBLE);
		layout.findViewById(RP.id(getMainActivity(), "hucn_continer_tv"))
				.setVisibility(View.GONE);
		// Pausing updates the row at once instead of waiting for the service to broadcast op -1.
		btn1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				btn1.setVisibility(View.GONE);
				btn2.setVisibility(View.VISIBLE);
				statusView.setText("已暂停");
				stopDownload(-2, url);
			}
		});
		if (!refresh) {
			btn1.setVisibility(View.GONE);
			btn2.setVisibility(View.VISIBLE);
			statusView.setText("已暂停");
		}
	}

	/**
	 * Handles op 1 broadcasts. If a row exists it is updated with the live extra and speed. An
	 * unknown URL gets a new row at the top, and the counter header and background are refreshed.
	 */
	private void updateView(AppInfo data) {
		LinearLayout layout = (LinearLayout) loadingLayout.findViewWithTag(data
				.getUrl());
		if (layout != null) {
			updateLoadingView(layout, data.getUrl(), data.getExtra(),
					data.getSpeed(), true);
		} else {
			downloadingCount++;
			loadingLayout.addView(initItemLayout(data, false), 0);
			setDownloadingTitle();
			initBg(downloadingCount);
		}
	}

	/**
	 * Handles op -1 broadcasts by switching the row to its continue button; URLs without a row are
	 * ignored.
	 */
	private void pauseView(AppInfo data) {
		if (loadingLayout != null) {
			LinearLayout layout = (LinearLayout) loadingLayout
					.findViewWithTag(data.getUrl());
			if (layout != null) {
				Button btn1 = (Button) layout.findViewById(RP.id(
						getMainActivity(), "hucn_start_tv"));
				Button btn2 = (Button) layout.findViewById(RP.id(
						getMainActivity(), "hucn_continer_tv"));
				TextView statusView = (TextView) layout.findViewById(RP.id(
						getMainActivity(), "hucn_download_speed_tv"));
				btn1.setVisibility(View.GONE);
				btn2.setVisibility(View.VISIBLE);
				statusView.setText("暂停");
			}
		}
	}

	/**
	 * The no-argument Handler binds to the looper of the thread that creates the fragment, so
	 * receiver updates are applied on that thread.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Only AppInfo payloads are handled. arg1 and arg2, the total and current values, are
			// not read here.
			if (!(msg.obj instanceof AppInfo)) {
				return;
			}
			switch (msg.what) {
			case -1:
				pauseView((AppInfo) msg.obj);
				break;
			case 1:
				updateView((AppInfo) msg.obj);
				break;
			default:
				break;
			}
		}
	};

	private void unregisterReceiver() {
		// receiver is null only before the first onResume.
		if (receiver != null) {
			getMainActivity().unregisterReceiver(receiver);
		}
	}

	private void registerReceiver() {
		// A new receiver is registered for each resume, and onPause unregisters the previous one.
		receiver = new DownloadReceiver();
		IntentFilter intentFilter = new IntentFilter(
				"cn.selrilor.library.DownloadReceiver");
		DownloadHelper.registerReceiver(getMainActivity(), receiver, intentFilter);
	}

	private class DownloadReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Drops broadcasts that have no extras, whose "data" fails to read, whose payload is
			// not an AppInfo, or whose op is neither -1 nor 1.
			Bundle bundle = intent.getExtras();
			if (bundle == null) {
				return;
			}
			Object data;
			try {
				data = bundle.get("data");
			} catch (RuntimeException e) {
				return;
			}
			if (!(data instanceof AppInfo)) {
				return;
			}
			int op = bundle.getInt("op");
			if (op != -1 && op != 1) {
				return;
			}
			// total and current are narrowed from long to int to fit the Message arg fields.
			handler.sendMessage(handler.obtainMessage(op, (int) bundle
					.getLong("total"), (int) bundle.getLong("current"), data));
		}
	}
}

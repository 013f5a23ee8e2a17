/*
 * Shows a pop-up ad built entirely in code from the SDK_PopAdv passed in the fragment bundle, and
 * closes by finishing the host activity. initView builds the view once: it loads the cached ad
 * image, picks an image-only or an image-plus-text layout, and after layout sizes the image to the
 * bitmap's aspect ratio. A tap on the image is routed by ad type to a download progress dialog,
 * opening or updating an installed app, or the recharge page. Download progress comes from a
 * broadcast receiver registered in onResume and unregistered in onPause. The receiver forwards
 * each broadcast to the dialog's Handler, which uses what codes 1 (progress), -1 (failure) and -3
 * (finished, obj is the file path).
 */
package cn.selrilor.applib.ui.fragment;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.selrilor.applib.biz.PageManager;
import cn.selrilor.applib.db.AppDatabase;
import cn.selrilor.applib.db.DownLoadDatabase;
import cn.selrilor.applib.download.DownloadHelper;
import cn.selrilor.applib.download.DownloadService;
import cn.selrilor.applib.ui.base.HucnFragment;
import cn.selrilor.applib.utils.AppHelper;
import cn.selrilor.applib.utils.DisplayUtils;
import cn.selrilor.applib.utils.FileHelper;
import cn.selrilor.applib.utils.FileNameGenerator;
import cn.selrilor.applib.utils.RP;
import cn.selrilor.applib.utils.ToastUtil;
import cn.selrilor.applib.view.HucnDialog;
import cn.selrilor.sdk.domain.SDK_DownInfo;
import cn.selrilor.sdk.domain.SDK_PopAdv;

import java.io.File;

public class PopAdvFragment extends HucnFragment implements View.OnClickListener {
	public static final String TAG = PopAdvFragment.class.getName();

	public interface IDismissListener {

		public void onDismiss();

		boolean onKeyBack();

	}

	private View view;

	@Override
	protected View initView() {
		// The view is cached, so later initView calls reuse the same tree and do not read the
		// bundle again.
		if (view == null) {
			init();

		}
		return view;
	}

	@Override
	protected String setTag() {
		return TAG;
	}

	/**
	 * Stays 0 until init runs; then 1 means image only and 2 means image with text below. Both
	 * initLayout and the sizing runnable read it.
	 */
	private byte imageType = 0;
	private SDK_PopAdv popAdv = null;

	private Bitmap bitmap = null;

	/**
	 * Copied from the ad, it drives both the back-key answer and whether a touch outside finishes
	 * the activity.
	 */
	private boolean isAllowclose = false;

	private void init() {
		// Without a "popadv" entry there is nothing to show, so the host activity is finished and
		// view stays null.
		if (mBundle.getSerializable("popadv") != null) {
			popAdv = (SDK_PopAdv) mBundle.getSerializable("popadv");
			isAllowclose = popAdv.isAllowClose();
			// Order matters: initLayout reads both bitmap and imageType, so these two must run
			// first.
			initBitmap();
			initImageType();
			initLayout();
		} else {
			getMainActivity().finish();
		}
	}

	private void initImageType() {
		if (!TextUtils.isEmpty(popAdv.getContent())) {
			imageType = 2;
		} else {
			imageType = 1;
		}
	}

	/**
	 * The cache file name is generated from the image URL and resolved under the image path;
	 * BitmapFactory.decodeFile returns null for a missing or undecodable file, which leaves bitmap
	 * null.
	 */
	private void initBitmap() {

		String url = popAdv.getImageUrl();
		if (url != null) {
			String filename = new FileNameGenerator().generate(url);
			String path = FileHelper.getInstance(getMainActivity())
					.getImagePath(filename);
			try {
				bitmap = BitmapFactory.decodeFile(path);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	@Override
	public boolean onKeyBack() {
		// Reports true only when the ad does not allow closing; the base class decides what that
		// result triggers.
		return !isAllowclose;
	}

	/**
	 * Type 1 opens the progress dialog. Types 2 and 4 open the topic when topicId is positive;
	 * otherwise they download when the app is missing or older and open it otherwise. For example,
	 * installed versionCode 5 against ad versionCode 7 downloads. Type 3 opens recharge with
	 * "prepay" and the bundle's username.
	 */
	private void click() {
		if (popAdv.getType() == 1) {
			showLoadingDialog(popAdv.getDownInfo());
			// The early returns keep the activity open for types 1, 2 and 4; only type 3 and
			// unrecognised types reach dismiss.
			return;
		} else if (popAdv.getType() == 4 || popAdv.getType() == 2) {
			if (popAdv.getTopicId() != null && popAdv.getTopicId() > 0) {
				go2BBS();
			} else {
				if (popAdv.getDownInfo() != null
						&& AppHelper.checkApkInstall(getMainActivity(),
								popAdv.getDownInfo().getPackageName())) {
					PackageInfo packageInfo = AppHelper.getPackageInfo(
							getMainActivity(), popAdv.getDownInfo()
									.getPackageName());
					if (packageInfo.versionCode < popAdv.getDownInfo()
							.getVersionCode()) {
						download(popAdv.getDownInfo());
					} else {
						AppHelper.openApk(getMainActivity(), popAdv
								.getDownInfo().getPackageName());
					}
				} else {
					download(popAdv.getDownInfo());
				}
			}
			return;
		} else if (popAdv.getType() == 3) {
			Bundle bundle = new Bundle();
			bundle.putBoolean("prepay", true);
			bundle.putString("username", mBundle.getString("username"));
			PageManager.recharge(getMainActivity(), bundle);
		}
		dismiss();
	}

	public void go2BBS() {

	}

	/**
	 * Returns null when the ad has no download info or that info has no URL.
	 */
	public String getDownloadUrl() {
		if (popAdv.getDownInfo() != null && popAdv.getDownInfo().getUrl() != null) {
			return popAdv.getDownInfo().getUrl();
		}
		return null;
	}

	@SuppressLint("HandlerLeak")
	private void autoDismiss(int time) {
		Handler handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case 1:
					dismiss();
					break;

				default:
					break;
				}
			}

		};
		handler.sendMessageDelayed(handler.obtainMessage(1), time);
	}

	/**
	 * The fragment fills its own activity, so dismissing means finishing that activity.
	 */
	public void dismiss() {
		getMainActivity().finish();
	}

	@Override
	public void onResume() {
		super.onResume();
		// A fresh DownloadReceiver is created on every resume and released again in onPause.
		registerReceiver();
	}

	@Override
	public void onPause() {
		super.onPause();
		unregisterReceiver();
	}

	@Override
	public void onDestroy() {
		// Recycling frees the decoded pixels once the fragment is gone.
		if (bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
		}
		super.onDestroy();
	}

	private void initLayout() {
		ImageView imageView = new ImageView(getMainActivity());
		imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		imageView.setOnClickListener(this);
		// Type 1 centres the image in a RelativeLayout and later widens it to the screen width
		// minus 10dp. Type 2 stacks a full-width image over the content text, which is padded 10dp
		// on each side.
		if (imageType == 1) {
			RelativeLayout layout = new RelativeLayout(getMainActivity());
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.CENTER_IN_PARENT);
			layout.addView(imageView, params);
			view = layout;
		} else {
			LinearLayout layout = new LinearLayout(getMainActivity());
			layout.setOrientation(LinearLayout.VERTICAL);
			layout.addView(imageView, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));
			TextView contentView = new TextView(getMainActivity());
			int pad = DisplayUtils.dp2Px(10);
			contentView.setPadding(pad, pad, pad, pad);
			contentView.setText(popAdv.getContent());
			layout.addView(contentView);
			view = layout;
		}
		// This must run after the image view is added, because the sizing runnable casts its
		// layout params to the parent's type.
		setImageViewSize(imageView);
		// Theme.Dialog closes the screen on a touch outside it
		getMainActivity().setFinishOnTouchOutside(isAllowclose);
	}

	private void initImageSize() {
		initBitmap();
	}

	private void setImageViewSize(final ImageView imageView) {
		// Posting defers the work until after layout, so getWidth returns the measured width in
		// the type 2 layout.
		imageView.post(new Runnable() {

			@Override
			public void run() {

				int width = imageView.getWidth();
				if (imageType == 1) {
					width = DisplayUtils.getScreenWH(getMainActivity())[0] - DisplayUtils.dp2Px(10);
				}
				// Keeps the bitmap's aspect ratio with integer division. For example, width 700
				// and a 600x300 bitmap give height 350.
				int height = (width * bitmap.getHeight()) / bitmap.getWidth();

				if (imageType == 1) {
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) imageView
							.getLayoutParams();
					params.width = width;
					params.height = height;
					imageView.setLayoutParams(params);
				} else {
					LinearLayout.LayoutParams params = (android.widget.LinearLayout.LayoutParams) imageView
							.getLayoutParams();
					params.width = width;
					params.height = height;
					imageView.setLayoutParams(params);
				}
			}
		});
		// The bitmap is shown at once; the posted size change applies afterwards.
		imageView.setImageBitmap(bitmap);
	}

	@Override
	public void onClick(View v) {
		click();
	}

	/**
	 * Starts the service and opens the download centre, leaving this ad activity open.
	 */
	private void download(SDK_DownInfo downInfo) {
		startDownloadTask(downInfo);
		PageManager.go2DownloadCenter(getMainActivity(), null);
	}

	// 更新进度条
	private void updateProgressView(Handler handle, TextView progressSizeView,
			TextView progressPrecentView, ProgressBar progressBar, String url,
			boolean isFinish, Message msg) {
		// On finish, the size of the saved file (save directory + "/" + file name from the URL) is
		// shown as both the done and the total amount.
		if (isFinish) {
			progressPrecentView.setText("100%");
			progressBar.setProgress(100);
			String filePath = FileHelper.getInstance(getMainActivity())
					.getSaveDirectory()
					+ "/"
					+ FileHelper.getFileNameFromUrl(url);
			String fileSize = FileHelper.getAutoFileOrFilesSize(filePath);
			progressSizeView.setText(fileSize + "/" + fileSize);
		} else {
			// The receiver packs total into arg1 and current into arg2; result[2] is parsed as the
			// whole-number percentage.
			int total = msg.arg1;
			int current = msg.arg2;
			String result[] = DownloadService.getFileSizeAndCompleteString(
					current, total, -1);
			final int per = Integer.parseInt(result[2]);
			if (per >= 0 && per <= 100) {
				progressBar.setProgress(per);
				progressPrecentView.setText(per + "%");
			} else if (per > 100) {
				handle.sendEmptyMessage(-3);
				return;
			}
			progressSizeView.setText(result[1] + '/' + result[0]);
		}
	}

	@SuppressLint("HandlerLeak")
	private void showLoadingDialog(final SDK_DownInfo info) {
		View v = inflater.inflate(
				RP.layout(getMainActivity(), "hucn_pop_adv_download"), null);
		ProgressBar progressBar = (ProgressBar) v.findViewById(RP.id(
				getMainActivity(), "hucn_pop_adv_pb"));
		TextView sizeView = (TextView) v.findViewById(RP.id(getMainActivity(),
				"hucn_pop_adv_size_tv"));
		TextView precentView = (TextView) v.findViewById(RP.id(
				getMainActivity(), "hucn_pop_adv_percent_tv"));
		Button installBtn = (Button) v.findViewById(RP.id(getMainActivity(),
				"hucn_pop_adv_install_btn"));
		HucnDialog d = new HucnDialog.Builder(getMainActivity())
				.setTitle(info.getName()).setContentView(v).create();
		Handler handler = createHandle(d, info, v, installBtn, sizeView,
				precentView, progressBar);
		receiver.setHandle(handler);
		d.show();
		checkFileExits(handler, info.getUrl());
		// checkFileExits queues -3 on this same-thread handler when the file is already
		// downloaded. The message is still pending at this check, so no new download starts.
		if (!handler.hasMessages(-3)) {
			startDownloadTask(info);
		}
	}

	@SuppressLint("HandlerLeak")
	private Handler createHandle(final HucnDialog d, final SDK_DownInfo info,
			final View v, final Button installBtn, final TextView sizeView,
			final TextView precentView, final ProgressBar progressBar) {
		// Case 1 updates progress and -1 shows a failure toast. Case -3 relabels the button, wires
		// installation to msg.obj, and fills the bar to 100%.
		return new Handler() {

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case 1:
					updateProgressView(this, sizeView, precentView,
							progressBar, info.getUrl(), false, msg);
					break;
				case -1:
					ToastUtil
							.showMessage(getMainActivity(), "下载更新失败");
					break;
				case -3: {
					String filePath = (String) msg.obj;
					installBtn.setText("安装");
					initInstallBtn(d, this, info, v, filePath);
					updateProgressView(this, sizeView, precentView,
							progressBar, info.getUrl(), true, msg);
				}
					break;
				}
			}
		};
	}

	/**
	 * Every request uses op 0 and carries the name, icon URL and download URL as extras for
	 * DownloadService.
	 */
	private void startDownloadTask(SDK_DownInfo info) {
		Intent intent = new Intent(getMainActivity(), DownloadService.class);
		intent.putExtra("op", 0);
		intent.putExtra("name", info.getName());
		intent.putExtra("icon", info.getIconUrl());
		intent.putExtra("url", info.getUrl());
		getMainActivity().startService(intent);
	}

	/**
	 * If the file exists, the dialog closes and installation starts. Otherwise the button shows
	 * the downloading label and loses its listener, so repeated taps cannot queue more reloads.
	 */
	private void initInstallBtn(final HucnDialog d, final Handler handler,
			final SDK_DownInfo info, final View v, final String file) {
		final Button installBtn = (Button) v.findViewById(RP.id(
				getMainActivity(), "hucn_pop_adv_install_btn"));
		installBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				if (new File(file).exists()) {
					d.dismiss();
					AppHelper.install(getMainActivity(), file);
				} else {
					installBtn.setText("下载中");
					installBtn.setOnClickListener(null);
					reload(d, v, info, handler);
				}
			}
		});
	}

	/**
	 * Deletes the saved file and both databases' records for the URL, then starts the service
	 * again; progress returns through the receiver's handler.
	 */
	private void reload(HucnDialog d, View v, SDK_DownInfo info, Handler handler) {
		String file = FileHelper.getInstance(getMainActivity())
				.getSaveDirectory()
				+ "/"
				+ FileHelper.getFileNameFromUrl(info.getUrl());
		File f = new File(file);
		if (f != null) {
			if (f.exists()) {
				f.delete();
			}
		}

		new AppDatabase(getMainActivity()).delete(info.getUrl());
		DownLoadDatabase.getInstance(getMainActivity()).delete(info.getUrl());
		startDownloadTask(info);
	}

	// 检测path对应的文件是否存在
	private void checkFileExits(Handler handler, String url) {
		// The path is built the same way as in updateProgressView and reload.
		// DownloadService.hasDownload decides whether it counts as done.
		String saveDirectory = FileHelper.getInstance(getMainActivity())
				.getSaveDirectory();
		String filePath = saveDirectory + "/"
				+ FileHelper.getFileNameFromUrl(url);
		new AppDatabase(getMainActivity()).getInfoByUrl(url);
		boolean has = DownloadService.hasDownload(getMainActivity(), url,
				filePath);
		if (has) {
			FileHelper.getAutoFileOrFilesSize(filePath);
			// The file path travels in obj, where the -3 case passes it to initInstallBtn.
			handler.sendMessage(handler.obtainMessage(-3, filePath));
		}
	}

	/**
	 * Each broadcast becomes a message whose what is "op", with total and current narrowed to int
	 * in arg1 and arg2 and the URL in obj. Broadcasts are ignored until setHandle supplies a
	 * handler.
	 */
	private class DownloadReceiver extends BroadcastReceiver {

		private Handler handler;

		public void setHandle(Handler h) {
			this.handler = h;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle bundle = intent.getExtras();
			if (bundle != null && handler != null) {
				int op = bundle.getInt("op");
				int total = (int) bundle.getLong("total");
				int current = (int) bundle.getLong("current");
				String url = bundle.getString("url");
				handler.sendMessage(handler.obtainMessage(op, total, current, url));
			}

		}

	}

	private void unregisterReceiver() {
		// The null check covers a pause that happens before any registration.
		if (receiver != null) {
			getMainActivity().unregisterReceiver(receiver);
		}
	}

	private DownloadReceiver receiver;

	private void registerReceiver() {
		// Listens only for the library's download action, registered through DownloadHelper.
		receiver = new DownloadReceiver();
		IntentFilter intentFilter = new IntentFilter(
				"cn.selrilor.library.DownloadReceiver");
		DownloadHelper.registerReceiver(getMainActivity(), receiver, intentFilter);
	}
}

/*
 * Shows one app's details from the DownloadList passed under the "data" bundle key: icon, size,
 * version, update date, type, description and screenshots. It also shows one action button whose
 * label and click action follow the item's numeric flag. initView inflates once, then runs
 * addDownloadBtn and initData; initData fills the views and ends with initBtn, which maps the flag
 * to a label and a progress value. Button clicks go through onClick(View), which runs the private
 * onClick() action and then initBtn again. While the fragment is resumed, a download broadcast
 * receiver updates the flag, progress and label for this item's URL; onResume registers it and
 * onPause unregisters it.
 */
package cn.selrilor.applib.ui.fragment;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.selrilor.applib.bitmap.ImageLoader;
import cn.selrilor.applib.download.DownloadHelper;
import cn.selrilor.applib.download.DownloadListener;
import cn.selrilor.applib.download.DownloadService;
import cn.selrilor.applib.model.AppInfo;
import cn.selrilor.applib.model.DownloadList;
import cn.selrilor.applib.ui.HucnActivity;
import cn.selrilor.applib.ui.base.HucnFragment;
import cn.selrilor.applib.utils.AppHelper;
import cn.selrilor.applib.utils.DisplayUtils;
import cn.selrilor.applib.utils.FileHelper;
import cn.selrilor.applib.utils.RP;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Flag values as handled here: 0 download, 1 downloading with percent, 2 paused (continue), 3
 * install, 4 update, 5 open, 6 waiting. Only 1, 2 and 3 are set inside this class; the others
 * arrive with the DownloadList.
 */
public class DownloadDetailsFragment extends HucnFragment implements OnClickListener {
	public static final String TAG = DownloadDetailsFragment.class.getName();

	/**
	 * Cached so that initView builds the tree and its listeners only once; later calls return the
	 * same view.
	 */
	private View view;

	/**
	 * Filled by DownloadFragment.onItemClick under "data". Its flag, complete and speed are
	 * changed in place as the user acts and broadcasts arrive.
	 */
	private DownloadList details;
	private Button downloadBtn;

	/**
	 * Kept so that onKeyBack can close the full-screen screenshot popup.
	 */
	private PopupWindow window;

	/**
	 * Inflation, the title and data binding happen only on the first call; a later call just
	 * returns the cached view.
	 */
	@Override
	protected View initView() {
		if (view == null) {
			view = inflater.inflate(RP.layout(getMainActivity(), "hucn_download_details_layout"), null);
			if (mBundle.getSerializable("data") != null) {
				details = (DownloadList) mBundle.getSerializable("data");
			}
			setTitleLayout(details.getName(), RP.drawable(getMainActivity(), "hucn_btn_back"), 0, this);
			addDownloadBtn();
			initData();
		}
		return view;
	}

	/**
	 * Swaps whatever is in the host activity's hucn_setting_page_layout for the download tip bar.
	 * Its button opens a new HucnActivity with module set to DownloadTaskFragment.TAG.
	 */
	private void addDownloadBtn() {
		RelativeLayout lay = (RelativeLayout) inflater.inflate(RP.layout(getMainActivity(), "hucn_download_tip"), null);
		LinearLayout layout = (LinearLayout) getMainActivity().findViewById(RP.id(getMainActivity(), "hucn_setting_page_layout"));
		// Clearing first keeps repeated calls from stacking several bars in the shared container.
		layout.removeAllViews();
		layout.addView(lay);
		layout.setVisibility(View.VISIBLE);
		layout.findViewById(RP.id(getMainActivity(), "hucn_download_btn")).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				bundle.putString("module", DownloadTaskFragment.TAG);
				((HucnActivity) getMainActivity()).go2Activity(HucnActivity.class, bundle);
			}
		});
		setDownloadTag();
	}

	public void setDownloadTag() {
	}

	/**
	 * Held from onResume to onPause so that the same instance gets unregistered.
	 */
	private BroadcastReceiver receiver;
	/**
	 * A field because expend() changes its line limit after setup.
	 */
	private TextView contentView;
	private ProgressBar progressBar;

	/**
	 * Does nothing when details is null. Otherwise every label reads from details.getDowninfo(),
	 * so that object must be non-null here.
	 */
	private void initData() {
		if (details != null) {
			ImageView iv = (ImageView) view.findViewById(RP.id(getMainActivity(), "hucn_download_details_app_iv"));
			ImageLoader.getInstance(getMainActivity()).display(iv, details.getIcon());
			TextView nameView = (TextView) view.findViewById(RP.id(getMainActivity(), "hucn_download_app_name_tv"));
			nameView.setText(details.getName());
			TextView sizeView = (TextView) view.findViewById(RP.id(getMainActivity(), "hucn_download_details_app_filesize_tv"));
			sizeView.setText(getString(RP.string(getMainActivity(), "hucn_download_details_filesize")) + details.getDowninfo().getAppSize());
			TextView versionView = (TextView) view.findViewById(RP.id(getMainActivity(), "hucn_download_details_app_version_tv"));
			versionView.setText(getString(RP.string(getMainActivity(), "hucn_download_details_version")) + details.getDowninfo().getVersion());
			TextView updateView = (TextView) view.findViewById(RP.id(getMainActivity(), "hucn_download_details_app_update_time_tv"));
			updateView.setText(getString(RP.string(getMainActivity(), "hucn_download_details_update"))
					+ getFormatTime(new Date(details.getDowninfo().getUpdateTime())));
			TextView typeView = (TextView) view.findViewById(RP.id(getMainActivity(), "hucn_download_details_app_type_tv"));
			typeView.setText(getString(RP.string(getMainActivity(), "hucn_download_details_type")) + details.getDowninfo().getGmType());

			contentView = (TextView) view.findViewById(RP.id(getMainActivity(), "hucn_download_details_content_tv"));
			contentView.setText(details.getContent());
			contentView.setOnClickListener(this);
			// getLineCount is only meaningful after layout, so the check is posted to run after
			// this pass. Text under 4 lines hides the arrow because there is nothing to unfold.
			view.post(new Runnable() {
				@Override
				public void run() {
					if (contentView.getLineCount() < 4) {
						view.findViewById(RP.id(getMainActivity(), "hucn_download_details_arrow_tv")).setVisibility(View.GONE);
					} else {
						view.findViewById(RP.id(getMainActivity(), "hucn_download_details_arrow_tv")).setVisibility(View.VISIBLE);
					}
				}
			});
			downloadBtn = (Button) view.findViewById(RP.id(getMainActivity(), "hucn_download_app_btn"));
			downloadBtn.setOnClickListener(this);

			// The arrow and the description text both toggle the same expand state.
			view.findViewById(RP.id(getMainActivity(), "hucn_download_details_arrow_tv")).setOnClickListener(this);

			progressBar = (ProgressBar) view.findViewById(RP.id(getMainActivity(), "hucn_download_details_pb"));

			// initBtn comes last because it needs progressBar and downloadBtn, which are bound
			// just above.
			initDetailsImages();
			initBtn();
		}
	}

	/**
	 * Builds a formatter per call in the default locale. If formatting throws, it falls back to
	 * Date.toString.
	 */
	@SuppressLint("SimpleDateFormat")
	private String getFormatTime(Date date) {
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		try {
			return df.format(date);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return date.toString();
	}

	/**
	 * Adds one ImageView per screenshot URL; an empty list adds none.
	 */
	private void initDetailsImages() {
		LinearLayout layout = (LinearLayout) view.findViewById(RP.id(getMainActivity(), "hucn_download_details_iv_layout"));
		final List<String> images = details.getDowninfo().getImages();
		int width = DisplayUtils.dp2Px(120);
		int height = DisplayUtils.dp2Px(200);
		int margin = DisplayUtils.dp2Px(10);
		// Each thumbnail gets its own params, 120x200 dp, and all but the first a left margin.
		for (int i = 0; i < images.size(); i++) {
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
			if (i != 0) {
				params.leftMargin = margin;
			}
			ImageView iv = new ImageView(getMainActivity());
			iv.setBackgroundResource(RP.color(getMainActivity(), "hucn_image_default_bg"));
			iv.setScaleType(ScaleType.FIT_XY);
			ImageLoader.getInstance(getMainActivity()).display(iv, images.get(i));
			// A final copy lets each listener keep its own position; the third thumbnail opens the
			// pager at index 2.
			final int index = i;
			iv.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					showBigImages(index, images);
				}
			});
			layout.addView(iv, params);
		}
	}

	/**
	 * Sets the bar from the stored complete value, then the label from the flag. Flags 1 and 2
	 * reread progress from the download database. A flag outside 0–6 leaves the previous label
	 * unchanged.
	 */
	private void initBtn() {

		progressBar.setProgress(details.getComplete());
		if (details.getFlag() == 0) {
			downloadBtn.setText("下载");
		} else if (details.getFlag() == 1) {
			updateView(details.getDowninfo().getUrl());
		} else if (details.getFlag() == 2) {
			downloadBtn.setText("继续");
			// The background drawable's alpha is set to 0, so it is hidden while paused.
			downloadBtn.getBackground().setAlpha(0);

			long[] data = DownloadService.getCompleteAndSizeFromDb(getMainActivity(), details.getDowninfo().getUrl());
			String[] extra = DownloadService.getFileSizeAndCompleteString(data[0], data[1], -1);
			// Element 2 of the strings built from the stored pair must parse as an int percent, or
			// parseInt throws.
			progressBar.setProgress(Integer.parseInt(extra[2]));
		} else if (details.getFlag() == 3) {
			downloadBtn.setText("安装");
		} else if (details.getFlag() == 4) {
			downloadBtn.setText("更新");
		} else if (details.getFlag() == 5) {
			downloadBtn.setText("打开");
		} else if (details.getFlag() == 6) {
			downloadBtn.setText("等待");
		}
	}

	/**
	 * Acts on the flag. 0, 2 and 4 start the download of the app URL. 1 stops it and switches to 2
	 * right away. 3 installs the saved APK and 5 launches the package; anything else does nothing.
	 */
	private void onClick() {
		String url = details.getDowninfo().getUrl();
		if (details.getFlag() == 0 || details.getFlag() == 2 || details.getFlag() == 4) {
			// The flag does not change here; it becomes 1 when the first progress broadcast
			// reaches updateView(AppInfo).
			DownloadHelper.startDownloadTask(getMainActivity(), details.getName(), details.getIcon(), url);
		} else if (details.getFlag() == 1) {
			details.setFlag((byte) 2);
			DownloadHelper.stopDownloadTask(getMainActivity(), url);
			initBtn();
		} else if (details.getFlag() == 3) {
			// The file is looked for in the save directory under the name FileHelper derives from
			// the URL.
			String path = FileHelper.getInstance(getMainActivity()).getSaveDirectory() + "/" + FileHelper.getFileNameFromUrl(details.getDowninfo().getUrl());
			AppHelper.install(getMainActivity(), path);
		} else if (details.getFlag() == 5) {
			AppHelper.openApk(getMainActivity(), details.getDowninfo().getPackages());
		}
	}

	/**
	 * Reads the stored progress for url, keeps the percent in details and shows it. For example,
	 * 42 gives the label 下载中42%.
	 */
	private void updateView(String url) {
		long[] data = DownloadService.getCompleteAndSizeFromDb(getMainActivity(), url);
		String[] extra = DownloadService.getFileSizeAndCompleteString(data[0], data[1], -1);
		details.setComplete(Integer.parseInt(extra[2]));
		progressBar.setProgress(details.getComplete());
		downloadBtn.setText("下载中" + details.getComplete() + "%");
	}

	/**
	 * Created with no Looper, so it runs on the looper of the thread that builds the fragment.
	 * what 1 refreshes from msg.obj as a URL, but only while the flag is 1. -3 sets flag 3 without
	 * relabelling, and 0 only calls setDownloadTag.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				if (details.getFlag() == 1) {
					String url = (String) msg.obj;
					updateView(url);
				}
			} else if (msg.what == -3) {
				setDownloadTag();
				details.setFlag((byte) 3);
			} else if (msg.what == 0) {
				setDownloadTag();
			}
		}
	};

	/**
	 * Returns true only when a popup was showing and has now been dismissed.
	 */
	private boolean dimissWindow() {
		if (window != null && window.isShowing()) {
			window.dismiss();
			return true;
		}
		return false;
	}

	/**
	 * Builds a fresh pager over the same URL list each time, with one page view created on demand
	 * and removed in destroyItem. setCurrentItem follows setAdapter because a ViewPager with no
	 * adapter has nothing to select.
	 */
	private void showBigImages(int index, final List<String> list) {
		ViewPager pager = new ViewPager(getMainActivity());
		pager.setBackgroundColor(Color.BLACK);
		pager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return list.size();
			}

			@Override
			public boolean isViewFromObject(View v, Object object) {
				// instantiateItem returns the page view itself as its key, so identity is the
				// match.
				return v == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				ImageView iv = new ImageView(getMainActivity());
				iv.setScaleType(ScaleType.FIT_CENTER);
				ImageLoader.getInstance(getMainActivity()).display(iv, list.get(position));
				container.addView(iv);
				return iv;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}
		});
		pager.setCurrentItem(index);
		window = new PopupWindow(pager, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		window.showAtLocation(view, Gravity.CENTER, 0, 0);
	}

	/**
	 * Starts false. The first toggle collapses the text to 4 lines with an end ellipsis; the next
	 * lifts the limit to 1000 lines.
	 */
	private boolean isExpend;

	private void expend(TextView tv) {
		if (isExpend) {
			isExpend = false;
			contentView.setMaxLines(1000);
			contentView.setEllipsize(null);
			tv.setBackgroundResource(RP.drawable(getMainActivity(), "hucn_fold"));
		} else {
			isExpend = true;
			contentView.setMaxLines(4);
			contentView.setEllipsize(TextUtils.TruncateAt.END);
			tv.setBackgroundResource(RP.drawable(getMainActivity(), "hucn_unfold"));
		}
	}

	/**
	 * An open screenshot popup takes the back press first; the base class handles it only
	 * otherwise.
	 */
	@Override
	public boolean onKeyBack() {
		if (dimissWindow()) {
			return true;
		}
		return super.onKeyBack();
	}

	@Override
	protected String setTag() {
		return TAG;
	}

	/**
	 * Ids are resolved through RP at run time and compared one by one.
	 */
	@Override
	public void onClick(View v) {
		if (v.getId() == RP.id(getMainActivity(), "hucn_left_btn")) {
			getMainActivity().onBackPressed();
		} else if (v.getId() == RP.id(getMainActivity(), "hucn_download_app_btn")) {
			onClick();
			// Relabels after the action so the button shows any flag change made by onClick().
			initBtn();
		} else if (v.getId() == RP.id(getMainActivity(), "hucn_download_details_arrow_tv")) {
			expend((TextView) v);
		} else if (v.getId() == RP.id(getMainActivity(), "hucn_download_details_content_tv")) {
			// A tap on the text toggles as if the arrow were tapped, so the arrow's background
			// stays in step.
			expend((TextView) view.findViewById(RP.id(getMainActivity(), "hucn_download_details_arrow_tv")));
		}
	}

	/**
	 * Broadcasts for other URLs are ignored. For this URL the flag becomes 1. A percent from 0 to
	 * 99 is stored with the speed and shown; 100 or more posts -3. A negative percent relabels
	 * with the old value: if extra[2] is "57", progress and label show 57.
	 */
	private void updateView(AppInfo info) {
		if (details.getDowninfo().getUrl().equals(info.getUrl())) {
			details.setFlag((byte) 1);
			String[] extra = info.getExtra();
			int per = Integer.parseInt(extra[2]);
			if (per >= 0 && per < 100) {
				details.setComplete(per);
				progressBar.setProgress(per);
				details.setSpeed(info.getSpeed());
			} else if (per >= 100) {
				// The message is handled on a later pass of the handler's looper; return skips the
				// downloading label.
				handler.sendEmptyMessage(-3);
				return;
			}
			downloadBtn.setText("下载中" + details.getComplete() + "%");
		}
	}

	/**
	 * Called on every onResume and replaces receiver, so each resume must be paired with the
	 * unregister in onPause. onStart is ignored. onFinish sets flag 3 and 100% straight away and
	 * relabels, unlike the handler path.
	 */
	private void registerReceiver() {
		receiver = DownloadHelper.registerReceiver(getMainActivity(), new DownloadListener() {
			@Override
			public void onStart(String url) {
			}

			@Override
			public void onPause(String url) {
				if (details.getDowninfo().getUrl().equals(url)) {
					details.setFlag((byte) 2);
					initBtn();
				}
			}

			@Override
			public void onFinish(String url) {
				if (details.getDowninfo().getUrl().equals(url)) {
					details.setFlag((byte) 3);
					details.setComplete(100);
					progressBar.setProgress(100);
					downloadBtn.setText("安装");
				}
			}

			@Override
			public void onDownload(AppInfo info, int total, int current) {
				if (info != null) {
					updateView(info);
				}
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		registerReceiver();
	}

	@Override
	public void onPause() {
		super.onPause();
		DownloadHelper.unregisterReceiver(getMainActivity(), receiver);
	}

}

/*
 * Lists downloadable apps in a ListView fed by the apps list. It loads one page of 20 from the
 * getAppList service through HUCNDataCenter. On load and again on each resume, initAppList derives
 * each row's flag from installed packages and the two local download databases. While resumed, a
 * download broadcast receiver updates the flags and progress of rows with a matching URL. Tapping
 * a row passes it to DownloadDetailsFragment under the "data" key.
 */
package cn.selrilor.applib.ui.fragment;

import android.content.BroadcastReceiver;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import cn.selrilor.applib.biz.HUCNDataCenter;
import cn.selrilor.applib.core.AjaxCallBack;
import cn.selrilor.applib.db.AppDatabase;
import cn.selrilor.applib.db.DownLoadDatabase;
import cn.selrilor.applib.download.DownloadHelper;
import cn.selrilor.applib.download.DownloadListener;
import cn.selrilor.applib.download.DownloadService;
import cn.selrilor.applib.model.AppInfo;
import cn.selrilor.applib.model.DownloadList;
import cn.selrilor.applib.service.LibService;
import cn.selrilor.applib.ui.HucnActivity;
import cn.selrilor.applib.ui.base.HucnFragment;
import cn.selrilor.applib.utils.AppHelper;
import cn.selrilor.applib.utils.RP;
import cn.selrilor.applib.view.adapter.DownloadAdapter;

import java.util.ArrayList;
import java.util.List;

public class DownloadFragment extends HucnFragment implements OnClickListener, OnItemClickListener {

	public static final String TAG = DownloadFragment.class.getName();

	/**
	 * Sent as the getAppList arguments; nothing here changes them, so only page 1 of 20 is
	 * requested.
	 */
	private int page = 1;
	private int pageSize = 20;
	private View view;
	private ListView listView;
	/**
	 * Given to the adapter and updated in place, with notifyDataSetChanged after each change.
	 */
	private List<DownloadList> apps;
	private DownloadAdapter adapter;
	private BroadcastReceiver receiver;

	/**
	 * Built once; the list fills in later because getAppList is asynchronous.
	 */
	@Override
	protected View initView() {
		if (view == null) {
			apps = new ArrayList<DownloadList>();
			view = inflater.inflate(RP.layout(getMainActivity(), "hucn_download_layout"), null);
			setTitleLayout(getString(RP.string(getMainActivity(), "hucn_download_center")), RP.drawable(getMainActivity(), "hucn_btn_back"), 0, this);
			addDownloadBtn();
			listView = (ListView) view.findViewById(RP.id(getMainActivity(), "hucn_listview"));
			adapter = new DownloadAdapter(getMainActivity(), this, apps);
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(this);
			getAppList();
		}
		return view;
	}

	/**
	 * The same tip-bar setup as the details screen, which replaces the shared container's content.
	 */
	private void addDownloadBtn() {
		RelativeLayout lay = (RelativeLayout) inflater.inflate(RP.layout(getMainActivity(), "hucn_download_tip"), null);
		LinearLayout layout = (LinearLayout) getMainActivity().findViewById(RP.id(getMainActivity(), "hucn_setting_page_layout"));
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

	@Override
	protected String setTag() {
		return TAG;
	}

	/**
	 * Registers first, then re-derives every row's flag so that installs or downloads done while
	 * away show up. initAppList returns its argument, so apps keeps the same instance.
	 */
	@Override
	public void onResume() {
		super.onResume();
		registerReceiver();
		apps = initAppList(apps);
		adapter.notifyDataSetChanged();
		setDownloadTag();
	}

	@Override
	public void onPause() {
		super.onPause();
		DownloadHelper.unregisterReceiver(getMainActivity(), receiver);
	}

	/**
	 * onPause and onFinish set flags 2 and 3 on matching rows, onDownload updates progress, and
	 * onStart is ignored.
	 */
	private void registerReceiver() {
		receiver = DownloadHelper.registerReceiver(getMainActivity(), new DownloadListener() {
			@Override
			public void onStart(String url) {
			}

			@Override
			public void onPause(String url) {
				setFlag(url, (byte) 2);
			}

			@Override
			public void onFinish(String url) {
				setFlag(url, (byte) 3);
			}

			@Override
			public void onDownload(AppInfo info, int total, int current) {
				if (info != null) {
					updateView(info);
				}
			}
		});
	}

	/** Sets flag on the rows that download url, then redraws the list. */
	private void setFlag(String url, byte flag) {
		for (int i = 0; i < apps.size(); i++) {
			// Rows without download info are skipped, and every row with the URL is updated.
			if (apps.get(i).getDowninfo() != null && url.equals(apps.get(i).getDowninfo().getUrl())) {
				apps.get(i).setFlag(flag);
			}
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * Stops at the first row with info's URL. The row gets extra[1]/extra[0] as text, extra[2]
	 * parsed as its percent, and flag 1. The list redraws even when nothing matched.
	 */
	private void updateView(AppInfo info) {
		for (int i = 0; i < apps.size(); i++) {
			if (apps.get(i).getDowninfo() != null && info.getUrl().equals(apps.get(i).getDowninfo().getUrl())) {
				String[] extra = info.getExtra();
				apps.get(i).setSpeed(info.getSpeed());
				apps.get(i).setExtra(extra[1] + "/" + extra[0]);
				apps.get(i).setComplete(Integer.parseInt(extra[2]));
				apps.get(i).setFlag((byte) 1);
				break;
			}
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * 获取最新应用列表
	 */
	private void getAppList() {
		HUCNDataCenter.getInstance().getData(getMainActivity(), new LibService(), "getAppList", new AjaxCallBack<Object>() {
			@Override
			public void onSuccess(Object t) {
				super.onSuccess(t);
				// Only a DownloadList[] result is used; any other object or null is dropped.
				if (t != null && t.getClass().getName().equals(DownloadList[].class.getName())) {
					DownloadList[] lists = (DownloadList[]) t;
					// New rows are flagged before they are appended, so none is drawn without a
					// state.
					List<DownloadList> temp = initAppList(arrayToList(lists));
					apps.addAll(temp);
					adapter.notifyDataSetChanged();
				}
			}
		}, new Object[] { page, pageSize }, true, true, "AppList", true, false);
	}

	/**
	 * Copies into a new mutable ArrayList so that initAppList and addAll can work on a list
	 * instead of the array.
	 */
	private List<DownloadList> arrayToList(DownloadList[] array) {
		List<DownloadList> list = new ArrayList<DownloadList>();
		for (int i = 0; i < array.length; i++) {
			list.add(array[i]);
		}
		return list;
	}

	/**
	 * Sets flags in place and returns the same list. An installed package gives 5. Otherwise, a
	 * record in AppDatabase gives 2 when DownLoadDatabase also holds one, with extra and percent
	 * taken from the stored pair, and 3 when it does not. No record gives 0. Rows without download
	 * info keep their flag.
	 */
	private List<DownloadList> initAppList(List<DownloadList> temp) {
		AppDatabase db = new AppDatabase(getMainActivity());
		DownLoadDatabase database = DownLoadDatabase.getInstance(getMainActivity());
		for (int i = 0; i < temp.size(); i++) {
			if (temp.get(i).getDowninfo() != null) {
				if (AppHelper.checkApkInstall(getMainActivity(), temp.get(i).getDowninfo().getPackages())) {
					temp.get(i).setFlag((byte) 5);
					continue;
				}
				String url = temp.get(i).getDowninfo().getUrl();
				boolean hasData = db.hasInfo(url);
				if (hasData) {
					if (database.isHasInfors(url)) {
						long[] data = DownloadService.getCompleteAndSizeFromDb(getMainActivity(), url);
						String[] extra = DownloadService.getFileSizeAndCompleteString(data[0], data[1], -1);
						temp.get(i).setFlag((byte) 2);
						temp.get(i).setExtra(extra[1] + "/" + extra[0]);
						temp.get(i).setComplete(Integer.parseInt(extra[2]));
					} else {
						temp.get(i).setFlag((byte) 3);
					}
				} else {
					temp.get(i).setFlag((byte) 0);
				}
			}
		}
		return temp;
	}

	/**
	 * Only the title back button is handled, and it finishes the whole activity.
	 */
	@Override
	public void onClick(View v) {
		if (v.getId() == RP.id(getMainActivity(), "hucn_left_btn")) {
			getActivity().finish();
		}
	}

	/**
	 * Puts the tapped row into this fragment's own mBundle and has HucnActivity replace this
	 * screen with the details fragment.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
		DownloadAdapter adapter = (DownloadAdapter) parent.getAdapter();
		DownloadList details = (DownloadList) adapter.getItem(position);
		mBundle.putSerializable("data", details);
		((HucnActivity) getMainActivity()).replace(mBundle, DownloadDetailsFragment.TAG);

	}
}

/*
 * Binds download entries to rows that show an icon, a hot or new tag, type, size, a progress bar
 * and an action button. The button's label and visibility follow each entry's flag. A click on the
 * button area reads the flag again at click time and starts, pauses, installs or opens through
 * DownloadHelper and AppHelper. getDownloadCount counts entries with flag 1. The handler refreshes
 * the list, and for what 2 it also marks the entry at arg1 as flag 3. The adapter changes the
 * caller's list in place and needs it to be non-null, since getCount calls size on it.
 */
package cn.selrilor.applib.view.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.selrilor.applib.bitmap.ImageLoader;
import cn.selrilor.applib.download.DownloadHelper;
import cn.selrilor.applib.model.DownloadList;
import cn.selrilor.applib.ui.fragment.DownloadFragment;
import cn.selrilor.applib.utils.AppHelper;
import cn.selrilor.applib.utils.FileHelper;
import cn.selrilor.applib.utils.RP;

import java.util.List;

public class DownloadAdapter extends BaseAdapter {

	private Context context;
	private DownloadFragment fragment;
	/**
	 * Shared with the caller, so flags set here also change the caller's entries.
	 */
	private List<DownloadList> list = null;
    
	public DownloadAdapter(Context context,DownloadFragment fragment,List<DownloadList> list) {
		super();
		this.list = list;
		this.context = context;
		this.fragment = fragment;
	}
	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View contentView, ViewGroup parent) {
		// Rows are inflated fresh on each call, so visibility set for one entry's flag, such as
		// hiding con_tv, never carries over to another entry.
		contentView = LayoutInflater.from(context).inflate(RP.layout(context, "hucn_download_adapter"),null);
		ImageView app_tag= (ImageView) contentView.findViewById(RP.id(context, "hucn_app_tag"));
		ImageView app_down_img = (ImageView) contentView.findViewById(RP.id(context, "hucn_app_down_img"));
		TextView app_down_name = (TextView) contentView.findViewById(RP.id(context, "hucn_app_down_name"));
		TextView app_down_content = (TextView) contentView.findViewById(RP.id(context, "hucn_app_down_content"));
		TextView start_tv = (TextView) contentView.findViewById(RP.id(context, "hucn_start_tv"));
		TextView con_tv = (TextView) contentView.findViewById(RP.id(context, "hucn_continer_tv"));
		ProgressBar app_down_pb = (ProgressBar) contentView.findViewById(RP.id(context, "hucn_download_pb"));
		if(!TextUtils.isEmpty(list.get(position).getIcon())){
			ImageLoader.getInstance(context).display(app_down_img,list.get(position).getIcon());
		}
		// isHot 1 shows the hot badge, 2 shows the new badge, and any other value hides the tag.
		if (list.get(position).getDowninfo().getIsHot() == 1) {
			app_tag.setBackgroundResource(RP.drawable(context,
					"hucn_app_down_hot_right"));
		} else if (list.get(position).getDowninfo().getIsHot() == 2) {
			app_tag.setBackgroundResource(RP.drawable(context,
					"hucn_app_down_new_right"));
		} else {
			app_tag.setVisibility(View.GONE);
		}
		TextView typeView = (TextView) contentView.findViewById(RP.id(context,
				"hucn_app_down_type_tv"));
		TextView sizeView = (TextView) contentView.findViewById(RP.id(context,
				"hucn_app_down_size_tv"));
		// 类型
		typeView.setText("类型："
				+ list.get(position).getDowninfo().getGmType());
		// 大小
		sizeView.setText("大小："
				+ list.get(position).getDowninfo().getAppSize());
		app_down_content.setText(list.get(position).getContent());
		app_down_pb.setProgress(list.get(position).getComplete());
		// Flags 0, 4, 5 and 6 only change the label. Flags 1 and 2 switch between the start label
		// and the continue view and show the bar. Flag 3 hides the bar, which in turn hides the
		// percent and speed text below.
		if (list.get(position).getFlag() == 0) {
			start_tv.setText("下载");
		} else if (list.get(position).getFlag() == 1) {
			start_tv.setText("暂停");
			con_tv.setVisibility(View.GONE);
			start_tv.setVisibility(View.VISIBLE);
			app_down_pb.setVisibility(View.VISIBLE);
		} else if (list.get(position).getFlag() == 2) {
			con_tv.setVisibility(View.VISIBLE);
			start_tv.setVisibility(View.GONE);
			app_down_pb.setVisibility(View.VISIBLE);
		} else if (list.get(position).getFlag() == 3) {
			start_tv.setText("安装");
			app_down_pb.setVisibility(View.INVISIBLE);
		} else if (list.get(position).getFlag() == 4) {
			start_tv.setText("更新");
		} else if (list.get(position).getFlag() == 5) {
			start_tv.setText("打开");
		} else if (list.get(position).getFlag() == 6) {
			start_tv.setText("等待");
		}
		// Percent and speed show only while the bar is visible. That depends on the flag branch
		// above, so this check must come after it.
		if (app_down_pb.getVisibility() == View.VISIBLE) {
			TextView percent = (TextView) contentView.findViewById(RP.id(context,
					"hucn_download_percent_tv"));
			// A null extra shows as empty text.
			percent.setText(list.get(position).getExtra() == null ? ""
					: list.get(position).getExtra());
			TextView speedTv = (TextView) contentView.findViewById(RP.id(context,
					"hucn_download_speed_tv"));
			// Flag 2 is the paused state, so a fixed label replaces the speed.
			if (list.get(position).getFlag() == 2) {
				speedTv.setText("已暂停");
			} else {
				// The speed gets the unit appended, so 120 is shown as "120KB/S".
				speedTv.setText(list.get(position).getSpeed() + "KB/S");
			}

		} else {
			contentView.findViewById(RP.id(context,"hucn_download_percent_tv")).setVisibility(View.INVISIBLE);
			contentView.findViewById(RP.id(context,"hucn_download_speed_tv")).setVisibility(View.INVISIBLE);
		}
		app_down_name.setText(list.get(position).getName());
		
		OnViewClickListener l = new OnViewClickListener(position);
		contentView.findViewById(RP.id(context, "hucn_download_btn_layout")).setOnClickListener(l);
		return contentView;
	}
	
	private class OnViewClickListener implements View.OnClickListener{
		
		/**
		 * The position is fixed when the row is bound. The entry is looked up again on click, so
		 * its current flag decides the action.
		 */
		private int position;
		
		public OnViewClickListener(int position) {
			this.position = position;
		}

		@Override
		public void onClick(View view) {
			// Each flag does what the detail page's button does: 0, 2 and 4 start the download, 1
			// pauses it, 3 installs and 5 opens the app.
			if (list.get(position).getFlag() == 0
					|| list.get(position).getFlag() == 2
					|| list.get(position).getFlag() == 4) {
				DownloadHelper.startDownloadTask(context, list.get(position).getName(), list.get(position).getIcon(), list.get(position).getDowninfo().getUrl());
			} else if (list.get(position).getFlag() == 1) {
				//暂停
				list.get(position).setFlag((byte) 2);
				DownloadHelper.stopDownloadTask(context, list.get(position).getDowninfo().getUrl());
			} else if (list.get(position).getFlag() == 3) {
				// The install path is the save directory, a slash, and the file name that
				// FileHelper derives from the download URL.
				String path = FileHelper.getInstance(context).getSaveDirectory()
						+ "/"
						+ FileHelper.getFileNameFromUrl(list.get(position)
								.getDowninfo().getUrl());
				AppHelper.install(context,path);
			} else if (list.get(position).getFlag() == 5) {
				// Opens the app by the package name in downinfo, using the fragment's activity
				// rather than the adapter's context.
				AppHelper.openApk(fragment.getActivity(), list.get(position).getDowninfo().getPackages());
			}
		}
	}

	/**
	 * Counts entries with flag 1, the state whose button offers pause.
	 */
	public int getDownloadCount(){
		int size=0;
		for(int i=0 ;i < list.size(); i++){
			if(list.get(i).getFlag()==1){
				size ++;
			}
		}
		return size;
	}
	
	/**
	 * Built with the no-argument constructor, so it runs messages on the looper of the thread that
	 * creates the adapter.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler(){
		
		@Override
		public void handleMessage(Message msg) {
			// what 1 only refreshes the list. what 2 updates the fragment tag, sets the entry at
			// arg1 to flag 3 (install) and refreshes. what 0 only updates the tag. Other values
			// are ignored.
			if(msg.what == 1){
				DownloadAdapter.this.notifyDataSetChanged();
			}else if(msg.what == 2){
				fragment.setDownloadTag();
				list.get(msg.arg1).setFlag((byte) 3);
				DownloadAdapter.this.notifyDataSetChanged();
			}else if(msg.what == 0){
				fragment.setDownloadTag();
			}
		};
	};
	
	public void downloadNext(){
		for(int i=0;i<list.size();i++){
			if(list.get(i).getFlag() ==0 ){
				break;
			}
		}
	}
}

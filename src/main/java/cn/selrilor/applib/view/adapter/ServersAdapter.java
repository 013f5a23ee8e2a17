package cn.selrilor.applib.view.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.selrilor.applib.utils.DisplayUtils;
import cn.selrilor.vo.Server_VO;

import java.util.List;

/**
 * Server rows, each a TextView with the server's name.
 */
public class ServersAdapter extends BaseAdapter {

	private Context context;
	private List<Server_VO> servers;

	public ServersAdapter(Context context, List<Server_VO> servers) {
		this.context = context;
		this.servers = servers;
	}

	@Override
	public int getCount() {
		// A null list counts as empty.
		return servers == null ? 0 : servers.size();
	}

	@Override
	public Object getItem(int position) {
		return servers.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView textView = (TextView) convertView;
		if (textView == null) {
			textView = new TextView(context);
			int pad = DisplayUtils.dp2Px(10);
			textView.setPadding(pad, pad, pad, pad);
			textView.setTextSize(16);
			textView.setTextColor(0xff333333);
		}
		textView.setText(servers.get(position).getName());
		return textView;
	}

}

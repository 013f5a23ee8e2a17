/*
 * Feeds a list from a List of Server_VO with one name per row, using GamesAdapter's row builder so
 * servers and games render the same way.
 */
package cn.selrilor.applib.view.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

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
		// Only the name reaches the row; the rest of the server record stays reachable through
		// getItem.
		return GamesAdapter.nameRow(context, convertView, servers.get(position).getName());
	}

}

/*
 * Feeds a list from an array of Game_VO, and each row is the TextView that nameRow builds.
 * ServersAdapter uses the same helper, so both lists share one row style and one way of recycling
 * rows.
 */
package cn.selrilor.applib.view.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.selrilor.applib.utils.DisplayUtils;
import cn.selrilor.vo.Game_VO;

/**
 * Game rows, each a TextView with the game's name.
 */
public class GamesAdapter extends BaseAdapter {

	private Context context;
	private Game_VO[] games;

	public GamesAdapter(Context context, Game_VO[] games) {
		this.context = context;
		this.games = games;
	}

	@Override
	public int getCount() {
		// A null array gives an empty list.
		return games == null ? 0 : games.length;
	}

	@Override
	public Object getItem(int position) {
		return games[position];
	}

	@Override
	public long getItemId(int position) {
		// Row ids are just positions, so they do not stay stable if the array changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return nameRow(context, convertView, games[position].getName());
	}

	/**
	 * A row of the drop-down lists: one TextView with the name.
	 */
	static View nameRow(Context context, View convertView, String name) {
		// The cast relies on every row of these adapters being the plain TextView built below.
		TextView textView = (TextView) convertView;
		// Styling is applied once, when the view is created; a recycled row keeps it and only gets
		// new text.
		if (textView == null) {
			textView = new TextView(context);
			int pad = DisplayUtils.dp2Px(10);
			textView.setPadding(pad, pad, pad, pad);
			textView.setTextSize(16);
			textView.setTextColor(0xff333333);
		}
		textView.setText(name);
		return textView;
	}

}

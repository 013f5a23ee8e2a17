/*
 * Shows game cards as rows with an icon and a name, reusing row views through a ViewHolder kept in
 * each view's tag. The image is loaded through ImageLoader on every bind, so a reused row always
 * gets the icon for its current position.
 */
package cn.selrilor.applib.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.selrilor.applib.bitmap.ImageLoader;
import cn.selrilor.applib.model.GameCardList;
import cn.selrilor.applib.utils.RP;

import java.util.List;

public class GameCardListAdapter extends BaseAdapter{
	private Context context;
	private List<GameCardList> list;
	public GameCardListAdapter(Context context, List<GameCardList> list){
		this.context = context;
		this.list = list;
	}
	@Override
	public int getCount() {
		return list==null?0:list.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself rather than the GameCardList, so getItem callers get an
		// Integer.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Child views are looked up only when a row is first inflated; recycled views already hold
		// their holder in the tag.
		if(convertView==null){
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(RP.layout(context, "hucn_item_gamecard_list"), null);
			holder.image = (ImageView) convertView.findViewById(RP.id(context, "item_gamecard_image"));
			holder.content = (TextView) convertView.findViewById(RP.id(context, "item_gamecard_text"));
			convertView .setTag(holder);
		}
		// The holder is read from the tag on both paths, so new and recycled rows are bound the
		// same way.
		holder = (ViewHolder) convertView.getTag();
		holder.content.setText(list.get(position).getName());
		ImageLoader.getInstance(context).display(holder.image,  list.get(position).getIcon());
		return convertView;
	}
	
	/**
	 * Keeps references to the two child views so binding does not repeat findViewById.
	 */
	class ViewHolder{
		ImageView image;
		TextView content;
	}
}

/*
 * Shows recharge channels as cells built in code: a vertical, centred LinearLayout with the
 * channel icon above its name. The ViewHolder stored in each cell's tag lets a recycled cell be
 * refilled from the RechargModel at that position without searching the view tree.
 */
package cn.selrilor.applib.view.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.selrilor.applib.model.RechargModel;
import cn.selrilor.applib.utils.DisplayUtils;

import java.util.List;

/**
 * Recharge channel cells: the channel icon with its name below.
 */
public class RechargSelectAdapter extends BaseAdapter {

	private Context context;
	private List<RechargModel> models;

	public RechargSelectAdapter(Context context, List<RechargModel> models) {
		this.context = context;
		this.models = models;
	}

	@Override
	public int getCount() {
		// The list must not be null: unlike the other adapters here, there is no empty fallback.
		return models.size();
	}

	@Override
	public Object getItem(int position) {
		return models.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			LinearLayout layout = new LinearLayout(context);
			layout.setOrientation(LinearLayout.VERTICAL);
			layout.setGravity(Gravity.CENTER);
			int pad = DisplayUtils.dp2Px(10);
			layout.setPadding(pad, pad, pad, pad);
			holder.icon = new ImageView(context);
			layout.addView(holder.icon);
			holder.name = new TextView(context);
			holder.name.setTextColor(0xff333333);
			holder.name.setGravity(Gravity.CENTER);
			layout.addView(holder.name);
			layout.setTag(holder);
			convertView = layout;
		}
		// New and recycled cells are both read back from the tag, so one code path fills them all.
		holder = (ViewHolder) convertView.getTag();
		RechargModel model = models.get(position);
		// Icon and name are set on every call because a recycled cell still shows the previous
		// channel.
		holder.icon.setImageResource(model.getResId());
		holder.name.setText(model.getName());
		return convertView;
	}

	class ViewHolder {
		ImageView icon;
		TextView name;
	}
}

/*
 * Shows a grid of card names with one cell highlighted and records the touched position in index,
 * which callers read via getIndex. A touch down resets the previous highlight, highlights the
 * touched view and posts it to a handler, which invalidates the old view and stores the new one in
 * selectedView. The starting highlight is applied only when the view for the initial index is
 * first inflated.
 */
package cn.selrilor.applib.view.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.selrilor.applib.utils.RP;

public class RechargCardSelectAdapter extends BaseAdapter {

	private Context context;
	private String[] name;
	/**
	 * Position of the selected card; replaced by the constructor argument and updated by any touch
	 * on a cell.
	 */
	private int index = -1;
	private Handler handler;
	/**
	 * The view currently holding the focus background; null until the initial item is inflated or
	 * a cell is touched.
	 */
	private View selectedView;

	@SuppressLint("HandlerLeak") public RechargCardSelectAdapter(Context context, String[] name, int index) {
		this.context = context;
		this.name = name;
		this.index = index;
		// The handler tracks the highlighted view in selectedView. Message 0 (touch down)
		// invalidates the previous view before replacing it. Message 1 (touch up) only replaces it.
		handler = new Handler() {
			public void handleMessage(Message msg) {
				if (msg.what == 0) {
					if (selectedView != null) {
						selectedView.invalidate();
					}
					selectedView = (View) msg.obj;
				} else {
					selectedView = (View) msg.obj;
				}
			};
		};
	}

	@Override
	public int getCount() {
		// The array must be non-null; there is no null check.
		return name.length;
	}

	@Override
	public Object getItem(int arg0) {
		return name[arg0];
	}

	@Override
	public long getItemId(int arg0) {
		return arg0;
	}

	@Override
	public View getView(final int position, View contentView, ViewGroup arg2) {
		ViewHolder holder;
		if (contentView == null) {
			ViewHolder newHolder = new ViewHolder();
			contentView = LayoutInflater.from(context).inflate(RP.layout(context, "hucn_recharg_card_gv"), null);
			newHolder.hucn_recharh_card_select_lay = contentView.findViewById(RP.id(context, "hucn_recharh_card_select_lay"));
			newHolder.hucn_recharh_card_select_tv = (TextView) contentView.findViewById(RP.id(context, "hucn_recharh_card_select_tv"));
			contentView.setTag(newHolder);
			// The initial highlight is set only on a newly inflated view at the initial index
			// while nothing is selected yet; recycled views keep whatever background they had.
			if (position == index && selectedView == null) {
				newHolder.hucn_recharh_card_select_lay.setBackgroundResource(RP.drawable(context, "hucn_card_bg_focus"));
				selectedView = contentView;
			}
		}
		holder = (ViewHolder) contentView.getTag();
		holder.hucn_recharh_card_select_tv.setText(name[position]);
		// A new listener is attached on every bind, capturing this call's position.
		contentView.setOnTouchListener(new View.OnTouchListener() {
		
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				// Set on every touch event, including moves and cancels, before the action is
				// checked.
				index = position;
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					// no card selected yet when the initial index matched no item
					if (selectedView != null) {
						// The old highlight is cleared at once, but selectedView is replaced only
						// when the posted message is handled.
						selectedView.setBackgroundResource(RP.drawable(context, "hucn_card_bg"));
					}
					Message msg = new Message();
					msg.what = 0;
					msg.obj = view;
					handler.sendMessage(msg);
					view.setBackgroundResource(RP.drawable(context, "hucn_card_bg_focus"));

				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					view.setBackgroundResource(RP.drawable(context, "hucn_card_bg_focus"));
					Message msg = new Message();
					msg.what = 1;
					msg.obj = view;
					handler.sendMessage(msg);
				}
				// Consuming every event keeps the view's own touch handling, including click
				// listeners, from running.
				return true;
			}
		});
		return contentView;
	}

	class ViewHolder {
		View hucn_recharh_card_select_lay;
		TextView hucn_recharh_card_select_tv;
	}

	public int getIndex() {
		return index;
	}

	/**
	 * Only stores the value; no highlight moves and no redraw is requested.
	 */
	public void setIndex(int index) {
		this.index = index;
	}

}

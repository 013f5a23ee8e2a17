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

/**
 * Grid of card choices where one cell is highlighted. The index field holds the selected position.
 */
public class RechargCardSelectAdapter extends BaseAdapter {

	private Context context;
	private String[] name;
	/**
	 * The initial index marks the position to highlight; -1 selects nothing.
	 */
	private int index = -1;
	private Handler handler;
	private View v;

	@SuppressLint("HandlerLeak") public RechargCardSelectAdapter(Context context, String[] name, int index) {
		this.context = context;
		this.name = name;
		this.index = index;
		// The handler tracks the highlighted view in v. Message 0 (touch down) invalidates the
		// previous view before replacing it. Message 1 (touch up) only replaces it.
		handler = new Handler() {
			public void handleMessage(Message msg) {
				if (msg.what == 0) {
					if (v != null) {
						v.invalidate();
					}
					v = (View) msg.obj;
				} else {
					v = (View) msg.obj;
				}
			};
		};
	}

	@Override
	public int getCount() {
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
		ViewHolder t_hHolder = new ViewHolder();
		if (contentView == null) {
			ViewHolder t_hrHolder = new ViewHolder();
			contentView = LayoutInflater.from(context).inflate(RP.layout(context, "hucn_recharg_card_gv"), null);
			t_hrHolder.hucn_recharh_card_select_lay = contentView.findViewById(RP.id(context, "hucn_recharh_card_select_lay"));
			t_hrHolder.hucn_recharh_card_select_tv = (TextView) contentView.findViewById(RP.id(context, "hucn_recharh_card_select_tv"));
			contentView.setTag(t_hrHolder);
			// The initial highlight is applied only when a cell is first inflated and nothing is
			// highlighted yet.
			if (position == index && v == null) {
				t_hrHolder.hucn_recharh_card_select_lay.setBackgroundResource(RP.drawable(context, "hucn_card_bg_focus"));
				v = contentView;
			}
		}
		t_hHolder = (ViewHolder) contentView.getTag();
		t_hHolder.hucn_recharh_card_select_tv.setText(name[position]);
		contentView.setOnTouchListener(new View.OnTouchListener() {
		
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				// The index changes on every touch event on the cell, not only on down or up.
				index = position;
				if (arg1.getAction() == MotionEvent.ACTION_DOWN) {
					// no card selected yet when the initial index matched no item
					if (v != null) {
						v.setBackgroundResource(RP.drawable(context, "hucn_card_bg"));
					}
					Message msg = new Message();
					msg.what = 0;
					msg.obj = arg0;
					handler.sendMessage(msg);
					arg0.setBackgroundResource(RP.drawable(context, "hucn_card_bg_focus"));

				} else if (arg1.getAction() == MotionEvent.ACTION_UP) {
					arg0.setBackgroundResource(RP.drawable(context, "hucn_card_bg_focus"));
					Message msg = new Message();
					msg.what = 1;
					msg.obj = arg0;
					handler.sendMessage(msg);
				}
				// Returning true consumes all touch events on the cell.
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

	public void setIndex(int index) {
		this.index = index;
	}

}

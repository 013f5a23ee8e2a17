/*
 * Shows an array of strings in the spinner row layout, hiding that layout's delete view and
 * optionally setting a background drawable on each row.
 */
package cn.selrilor.applib.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.selrilor.applib.utils.RP;

public class QuestionsAdapter extends BaseAdapter {

	private Context context;
	private LayoutInflater inflater;
	private String[] names;
	/**
	 * Stays 0 with the two-argument constructor; only positive resource ids are applied, otherwise
	 * the layout's own background is kept.
	 */
	private int bgDrawable;
	
	public QuestionsAdapter(Context context, String[] names) {
		super();
		this.context = context;
		inflater = LayoutInflater.from(context);
		this.names = names;
	}

	public QuestionsAdapter(Context context, String[] names, int bg) {
		this.context = context;
		inflater = LayoutInflater.from(context);
		this.names = names;
		this.bgDrawable = bg;
	}
	
	@Override
	public int getCount() {
		// A null array yields zero rows.
		return names == null ? 0 : names.length;
	}

	@Override
	public Object getItem(int arg0) {
		return names[arg0];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup arg2) {
		// A fresh view is inflated on every call and the recycled one is ignored, so no state
		// carries over between rows.
		view =inflater.inflate(RP.layout(context, "hucn_spinner_layout"), null);
		view.findViewById(RP.id(context, "hucn_user_del")).setVisibility(View.GONE);
		TextView textView = (TextView) view.findViewById(RP.id(context, "hucn_user_account_tv"));
		textView.setText(names[position]);
		if (bgDrawable > 0) {
			view.setBackgroundResource(bgDrawable);
		}
		return view;
	}

}

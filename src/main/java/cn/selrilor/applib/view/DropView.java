/*
 * An ImageButton that opens a dropdown list in a popup anchored under another view. initData must
 * run first: it stores the anchor and adapter, builds the ListView, sends item clicks to the
 * callback and hides the button when there are no items. The first click creates the popup, sized
 * from the anchor's width at that moment. Each click shows the popup and switches to the "up"
 * icon; dismissing restores the icon, or hides the button if the list is now empty. A screen
 * observer is registered only while the popup is open.
 */
package cn.selrilor.applib.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import cn.selrilor.applib.utils.AppHelper;
import cn.selrilor.applib.utils.RP;
import cn.selrilor.applib.utils.ScreenObserver;

public class DropView extends ImageButton implements View.OnClickListener {
	private ListView listView;
	private Context context;
	private View view;
	private PopupWindow pop;
	private ListAdapter adapter;

	ScreenObserver mScreenObserver;

	public DropView(Context context) {
		super(context);
		initDrawable(context);
	}

	public DropView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initDrawable(context);
	}

	private void initDrawable(Context context) {
		this.context = context;
		setBackgroundResource(RP.drawable(context, "hucn_drop"));
	}

	/**
	 * view is the anchor, and its width becomes the popup width; a null or empty adapter hides the
	 * button.
	 */
	public void initData(View view, ListAdapter adapter, final IClickListener click) {
		this.view = view;
		this.adapter = adapter;

		listView = new ListView(context);

		listView.setAdapter(adapter);

		listView.setCacheColorHint(Color.TRANSPARENT);
		listView.setDividerHeight(1);
		listView.setDivider(context.getResources().getDrawable(RP.drawable(context, "hucn_list_divider")));
		listView.setBackgroundColor(context.getResources().getColor(RP.color(context, "hucn_bg")));
		listView.setVerticalScrollBarEnabled(false);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Reads the item from the current adapter field, so after setAdapter callbacks get
				// items from the new adapter.
				if (click != null) click.click(position, DropView.this.adapter.getItem(position));

				dismiss();
			}
		});

		if (adapter != null && adapter.getCount() != 0) {
			setVisibility(View.VISIBLE);
		} else {
			setVisibility(View.GONE);
		}

		setOnClickListener(this);
	}

	/**
	 * Needs initData first, since listView is created there; the button's visibility is not
	 * recalculated here.
	 */
	public void setAdapter(ListAdapter adapter) {
		this.adapter = adapter;
		listView.setAdapter(adapter);
	}

	public ListAdapter getAdapter() {
		return adapter;
	}

	public void dismiss() {
		if (pop != null) {
			// onDismiss calls stopObserver again, and that second call finds the field null and
			// does nothing.
			stopObserver();
			pop.dismiss();
		}
	}

	/**
	 * Runs only on the first show, so the width and height fixed here don't follow later adapter
	 * changes or anchor resizes.
	 */
	private void createPopWindow() {
		int height = ViewGroup.LayoutParams.WRAP_CONTENT;
		if (adapter != null && adapter.getCount() > 3) {
			// More than three items cap the height at 300 px: 5 items give 300, while 3 items wrap
			// their content.
			height = 300;

		}

		pop = new PopupWindow(listView, view.getWidth(), height, true);
		pop.setBackgroundDrawable(new ColorDrawable(0xffffffff));

		pop.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {
				stopObserver();
				if (adapter.getCount() > 0) {
					setBackgroundResource(RP.drawable(context, "hucn_drop"));
				} else {
					setVisibility(View.GONE);
				}
			}
		});
		pop.setAnimationStyle(RP.style(context, "HUCNAnimationFade"));
	}

	public void show() {
		if (pop == null) createPopWindow();

		pop.showAsDropDown(view);
		setBackgroundResource(RP.drawable(context, "hucn_drop_up"));
	}

	@Override
	public void onClick(View v) {
		// Registers at most one screen observer, so turning the screen off dismisses the popup.
		// Closing the popup, however it closes, unregisters it.
		observer();

		// context must be an Activity, or this cast throws.
		AppHelper.hideSoftInput((Activity) context);
		show();
	}

	/**
	 * Within this class only click is invoked; hide and clean are never called here.
	 */
	public interface IClickListener {
		public void click(int position, Object obj);

		public void hide();

		public void clean(Object obj);
	}

	private class ObserverListener implements ScreenObserver.ScreenStateListener {
		@Override
		public void onScreenOn() {

		}

		@Override
		public void onScreenOff() {
			// Closing the popup here also stops the observer, through dismiss and onDismiss.
			dismiss();
		}

		@Override
		public void onUserPresent() {
		}
	}

	private void observer() {
		if (mScreenObserver == null) {
			mScreenObserver = new ScreenObserver(context);
			mScreenObserver.requestScreenStateUpdate(new ObserverListener());
		}
	}

	private void stopObserver() {
		if (mScreenObserver != null) {
			mScreenObserver.stopScreenStateUpdate();
			mScreenObserver = null;
		}
	}

}

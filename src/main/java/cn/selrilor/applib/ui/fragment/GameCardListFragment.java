/*
 * Shows a HucnGamesView under a title with a back button. It also puts a search button into the
 * activity's shared page-layout container, and that button opens GiftBagSearchFragment with this
 * fragment's bundle.
 */
package cn.selrilor.applib.ui.fragment;

import android.annotation.SuppressLint;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import cn.selrilor.applib.ui.HucnActivity;
import cn.selrilor.applib.ui.base.HucnFragment;
import cn.selrilor.applib.utils.RP;
import cn.selrilor.applib.view.HucnGamesView;

@SuppressLint("InflateParams")
public class GameCardListFragment extends HucnFragment implements OnClickListener {

	private View view;
	public static final String TAG = GameCardListFragment.class.getName();

	@Override
	protected View initView() {
		// The games view is created once and reused when initView runs again.
		if (view == null) {
			view = new HucnGamesView(this.getMainActivity());
		}
		setTitleLayout(getString(RP.string(this.getMainActivity(), "hucn_gift_bag")),
				RP.drawable(getMainActivity(), "hucn_btn_back"), 0, this);
		addSearchBtn();
		return view;
	}
	
	@SuppressLint("InflateParams")
	private void addSearchBtn(){
		RelativeLayout lay =  (RelativeLayout) inflater.inflate(
				RP.layout(getMainActivity(), "hucn_download_tip"), null);
		LinearLayout layout = (LinearLayout) this.getMainActivity().findViewById(
				RP.id(getMainActivity(), "hucn_setting_page_layout"));
		// The container belongs to the activity and may still hold another screen's button. It is
		// emptied first, so repeated initView calls leave a single search button.
		layout.removeAllViews();
		layout.addView(lay);
		layout.setVisibility(View.VISIBLE);	
		layout.findViewById(RP.id(getMainActivity(),
				"hucn_download_btn")).setBackgroundResource(RP.drawable(getMainActivity(), "hucn_btn_search"));
		 layout.findViewById(RP.id(this.getMainActivity(),"hucn_download_btn")).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				((HucnActivity)getMainActivity()).replace(mBundle,GiftBagSearchFragment.TAG);			
			}
		});
	}

	@Override
	protected String setTag() {
		return TAG;
	}

	@Override
	public void onClick(View v) {
		// Only the title's back button is handled here; the search button has its own listener.
		if (v.getId() == RP.id(this.getMainActivity(), "hucn_left_btn")) {
			this.getMainActivity().onBackPressed();
		}
	}

}

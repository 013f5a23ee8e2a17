/*
 * Shows a fixed layout under a title bar whose back button is wired to onClick, which passes that
 * click on to the host activity's back handling.
 */
package cn.selrilor.applib.ui.fragment;

import android.view.View;

import cn.selrilor.applib.ui.base.HucnFragment;
import cn.selrilor.applib.utils.RP;

public class BindingWxFragment extends HucnFragment implements View.OnClickListener {
	public static final String TAG = BindingWxFragment.class.getName();

	@Override
	protected View initView() {
		View view = inflater.inflate(
				RP.layout(getMainActivity(), "hucn_binding_wx_layout"), null);
		setTitleLayout(
				getTitle(),
				RP.drawable(getMainActivity(), "hucn_btn_back"),
				0,
				BindingWxFragment.this);
		return view;
	}

	/**
	 * Protected so a subclass can supply another title; initView reads it each time the view is
	 * built.
	 */
	protected String getTitle() {
		return getString(RP.string(getMainActivity(),
				"hucn_setting_binding_wx_title"));
	}

	@Override
	protected String setTag() {
		return TAG;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == RP.id(getMainActivity(), "hucn_left_btn")) {
			getMainActivity().onBackPressed();
		}
	}

}

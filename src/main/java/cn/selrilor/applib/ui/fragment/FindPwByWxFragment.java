/*
 * Shows a password-recovery page that offers WeChat binding. A tap on the binding text opens
 * BindingWxFragment through the hosting HucnActivity, and the title-bar back button returns to the
 * previous screen. The layout is inflated once and reused on later initView calls.
 */
package cn.selrilor.applib.ui.fragment;

import android.view.View;

import cn.selrilor.applib.ui.HucnActivity;
import cn.selrilor.applib.ui.base.HucnFragment;
import cn.selrilor.applib.utils.RP;

/**
 * 微信找回密码页
 * 
 */
public class FindPwByWxFragment extends HucnFragment implements View.OnClickListener {
    public static final String TAG = FindPwByWxFragment.class.getName();
    private View         view;

    protected String getTitle() {
        return getString(RP.string(this.getMainActivity(), "hucn_setting_menu33"));
    }

    @Override
    protected View initView() {
        if (view == null) {
            view = inflater.inflate(RP.layout(this.getMainActivity(), "hucn_find_pwd_by_wx_layout"), null);
            
            this.view.findViewById(RP.id(this.getMainActivity(), "hucn_setting_binding_wx_tv")).setOnClickListener(this);
        }
        this.setTitleLayout(this.getTitle(), RP.drawable(this.getMainActivity(), "hucn_btn_back"), 0, this);
        return this.view;
    }
    
    /**
     * 
     * 标题栏 返回回调
     * 
     */
    private void back() {
        this.getActivity().onBackPressed();
    }

    /**
     * Chooses the action by view id; the binding branch casts the main activity to HucnActivity
     * and passes BindingWxFragment's TAG to replace.
     */
    public void onClick(View v) {
        if (v.getId() == RP.id(this.getMainActivity(), "hucn_left_btn")) {   //标题栏返回
            this.back();
        } else if (v.getId() == RP.id(this.getMainActivity(), "hucn_setting_binding_wx_tv")) {   //绑定微信
            ((HucnActivity)this.getMainActivity()).replace(BindingWxFragment.TAG);
        }
    }

    @Override
    protected String setTag() {
        return TAG;
    }

}

/*
 * Shows a Tenpay recharge page whose amount field is prefilled from the fragment's bundle and
 * locked when the bundle's payType is non-zero. The layout is inflated once per orientation and
 * cached in view, then getInfView binds the controls and listeners, and changeScreen rebuilds
 * everything through updateView. Pressing the web button checks the amount with compare and then
 * checkMoney. If both pass, it fills a RechargeForm from bundle values and hands it to go2Pay with
 * the Tenpay WAP api id.
 */
package cn.selrilor.applib.ui.recharge.fragment;

import android.content.res.Configuration;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import cn.selrilor.applib.biz.HUCNDataCenter;
import cn.selrilor.applib.biz.PageManager;
import cn.selrilor.applib.model.RechargeForm;
import cn.selrilor.applib.ui.HucnActivity;
import cn.selrilor.applib.utils.RP;
import cn.selrilor.sdk.domain.SDK_PayApi;

public class RechargCenterTenpay extends PayFragment implements View.OnClickListener,TextWatcher {
	/**
	 * Cached root view; initView inflates a layout only while this is null.
	 */
	private View view;
	private Button submit;//提交充值
	private EditText hucn_pay_much_ed;//充值金额
	
	public static final String TAG =RechargCenterTenpay.class.getName();
	
	@Override
	protected View initView() {
		if (view == null) {
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){// 判断是横屏还是竖屏
				// Landscape and portrait each have their own layout name, resolved to an id
				// through RP at run time.
				view = LayoutInflater.from(getMainActivity()).inflate(
						RP.layout(getMainActivity(),"hucn_recharg_center_tenpay_h"), null);
			}
			else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
				view = LayoutInflater.from(getMainActivity()).inflate(
						RP.layout(getMainActivity(),"hucn_recharg_center_tenpay"), null);
			}
			// Must run after inflation, because it looks up every control inside view.
			getInfView();
		}
		return view;
	}
	@Override
	protected String setTag() {
		return TAG;
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	/**
	 * 获取界面上面控件
	 */
	public void getInfView() {
		setTitleLayout(getString(RP.string(getMainActivity(),"hucn_recharg_center")),
				RP.drawable(getMainActivity(),"hucn_btn_back"), 0, this);
		submit = (Button) view.findViewById(RP.id(getMainActivity(),"hucn_recharg_center_submit"));
		submit.setOnClickListener(this);
		hucn_pay_much_ed=(EditText) view.findViewById(RP.id(getMainActivity(),"hucn_pay_much_ed"));
		hucn_pay_much_ed.addTextChangedListener(this);
		view.findViewById(RP.id(getMainActivity(),"hucn_pay_change_way")).setOnClickListener(this);
		view.findViewById(RP.id(getMainActivity(),"hucn_recharg_by_client_btn")).setOnClickListener(this);
		view.findViewById(RP.id(getMainActivity(),"hucn_recharg_by_web_btn")).setOnClickListener(this);
		
		// An amount passed in by the caller is shown with the cursor placed after its last
		// character, e.g. "30" puts the cursor at position 2.
		if (!TextUtils.isEmpty(mBundle.getString("amount"))) {//充值金额
			hucn_pay_much_ed.setText(mBundle.getString("amount"));
			hucn_pay_much_ed.setSelection(hucn_pay_much_ed.getText().toString().length());
		}
		// A non-zero payType fixes the amount, so the field is disabled and unfocusable; otherwise
		// typing is capped at five characters, e.g. "99999".
		if (mBundle.getInt("payType") != 0) {
			hucn_pay_much_ed.setEnabled(false);
			hucn_pay_much_ed.setFocusable(false);
			hucn_pay_much_ed.setBackgroundResource(RP.drawable(getMainActivity(), "hucn_app_down_status_open"));
		}else{
			//size限制
			hucn_pay_much_ed.setFilters(new InputFilter[]{new InputFilter.LengthFilter(5)});
		}
	}
	
	protected void changeScreen() {
		super.changeScreen();
		updateView();
	}
	
	protected void updateView() {
		// Swaps the old root for a freshly inflated one in the same parent. view must be cleared
		// first, or initView would return the cached root. The new field is refilled from the
		// bundle, not from text typed before rotation.
		ViewGroup vp = (ViewGroup) view.getParent();
		vp.removeView(view);
		view = null;
		view = initView();// 通过判断方向，来确定加载xml
		vp.addView(view);//  将xml加载视图
	}
	
	@Override
	public void onClick(View v) {
		if (v.getId() == RP.id(getMainActivity(),"hucn_left_btn")) {
			getActivity().onBackPressed();
		} else if (v.getId() == RP.id(getMainActivity(),"hucn_pay_change_way")) {
			// Reopens recharge with the same bundle and then closes this activity.
			PageManager.recharge(getActivity(), mBundle);
			((HucnActivity)getMainActivity()).defaultFinish();
		} else if (v.getId() == RP.id(getMainActivity(),"hucn_recharg_by_client_btn")) {
			// 客户端充值按钮不做处理
		}else if(v.getId() == RP.id(getMainActivity(),"hucn_recharg_by_web_btn")){
			//web充值
			if(!compare(hucn_pay_much_ed.getText().toString())){
				return;
			}
			
			if(checkMoney(hucn_pay_much_ed.getText().toString())){
				RechargeForm form=new RechargeForm();
				double amount = Double.valueOf(hucn_pay_much_ed.getText()
						.toString());
				form.setAmount(amount);
				form.setServerId(mBundle.getInt("serverId"));
				form.setPrepay(mBundle.getBoolean("prepay"));
				form.setGameId(mBundle.getInt("gameId"));
				form.setAccount(mBundle.getString("username"));
				form.setPayApiId(SDK_PayApi.TENPAY_WAP);
				// Extra info from the bundle is set first and is replaced when the registered
				// IRecharge returns a non-null value for this amount.
				if (mBundle.getString("extraInfo") != null) {
					form.setExtraInfo(mBundle.getString("extraInfo"));
				}
			
				if(HUCNDataCenter.getInstance().getIRecharge()!=null){
					String extraInfo=HUCNDataCenter.getInstance().getIRecharge().getExtraInfo(amount);
					if(extraInfo!=null) form.setExtraInfo(extraInfo);
				}
				
				if (mBundle.getString("notifyUrl") != null) {
					form.setNotifyUrl(mBundle.getString("notifyUrl"));
				}
				go2Pay(form,TAG);
			}
			
		}
	}
	@Override
	public void afterTextChanged(Editable s) {
		String text=s.toString();
		int len=s.toString().length();
		// Only a text that is exactly "0" is emptied; longer texts such as "10" stay.
		if(len==1 && text.equals("0")){
			s.clear();
		}
	}
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}
}

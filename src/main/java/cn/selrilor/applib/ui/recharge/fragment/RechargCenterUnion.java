/*
 * Shows a UnionPay card recharge page that prefills or locks the amount from the bundle and
 * rebuilds its cached layout on rotation, as the Tenpay page does. It also shows the bundle's
 * payname as the current pay way. The submit button runs compare and then checkMoney, and only
 * when both return true does pay build a RechargeForm with the CHINAPAY_APP api id. pay sends that
 * form through the data center's "recharge" task, and a PayResult coming back opens the UnionPay
 * plug-in with the result's message.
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
import android.widget.TextView;

import cn.selrilor.applib.biz.HUCNDataCenter;
import cn.selrilor.applib.biz.PageManager;
import cn.selrilor.applib.core.AjaxCallBack;
import cn.selrilor.applib.model.PayResult;
import cn.selrilor.applib.model.RechargeForm;
import cn.selrilor.applib.service.LibService;
import cn.selrilor.applib.ui.HucnActivity;
import cn.selrilor.applib.utils.RP;
import cn.selrilor.sdk.domain.SDK_PayApi;

import com.unionpay.UPPayAssistEx;
import com.unionpay.uppay.PayActivity;

public class RechargCenterUnion extends PayFragment implements View.OnClickListener,TextWatcher {
	public static final String TAG =RechargCenterUnion.class.getName();
	private View view;
	private Button submit;// 立即充值
	private Button hucn_pay_change_way;
	private EditText hucn_pay_much_ed;// 请输入充值金额
	
	@Override
	protected View initView() {
		// The root is built once and reused; updateView clears it to force a new inflate for the
		// current orientation.
		if (view == null) {
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){// 判断是横屏还是竖屏
				view = LayoutInflater.from(getMainActivity()).inflate(
						RP.layout(getMainActivity(),"hucn_recharg_center_union_card_h"), null);
			}
			else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
				view = LayoutInflater.from(getMainActivity()).inflate(
						RP.layout(getMainActivity(),"hucn_recharg_center_union_card"), null);
			}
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
		hucn_pay_much_ed=(EditText) view.findViewById(RP.id(getMainActivity(),"hucn_pay_much_ed"));
		hucn_pay_much_ed.addTextChangedListener(this);
		submit = (Button) view.findViewById(RP.id(getMainActivity(),"hucn_recharg_center_submit"));
		submit.setOnClickListener(this);
		
		hucn_pay_change_way=(Button) view.findViewById(RP.id(getMainActivity(),"hucn_pay_change_way"));
		hucn_pay_change_way.setOnClickListener(this);
		((TextView)view.findViewById(RP.id(getMainActivity(),"hucn_pay_way"))).setText(mBundle.getString("payname"));
		
		if (!TextUtils.isEmpty(mBundle.getString("amount"))) {//充值金额
			hucn_pay_much_ed.setText(mBundle.getString("amount"));
			hucn_pay_much_ed.setSelection(hucn_pay_much_ed.getText().toString().length());
		}
		// A non-zero payType locks the amount field; otherwise input is limited to five
		// characters.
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
		// Clearing view before initView is required, since initView returns a non-null root
		// unchanged. The new root is added back to the same parent.
		ViewGroup vp = (ViewGroup) view.getParent();
		vp.removeView(view);
		view = null;
		view = initView();// 通过判断方向，来确定加载xml
		vp.addView(view);//  将xml加载视图
	}
	
	@Override
	public void onClick(View v) {
		if (v.getId() == RP.id(getMainActivity(),"hucn_left_btn")) {
			getMainActivity().onBackPressed();
		} else if (v.getId() == RP.id(getMainActivity(),"hucn_pay_change_way")) {
			// Opens recharge again with this page's bundle, then finishes the current activity.
			PageManager.recharge(getActivity(), mBundle);
			((HucnActivity)getMainActivity()).defaultFinish();
		} else if (v.getId() == RP.id(getMainActivity(),"hucn_recharg_center_submit")) {
			if(compare(hucn_pay_much_ed.getText().toString())){
				if(checkMoney(hucn_pay_much_ed.getText().toString())){
				 pay();
				}
			}
		}
	}
	
	@Override
	public void afterTextChanged(Editable s) {
		String text=s.toString();
		int len=s.toString().length();
		// Empties the field only when its whole text is "0", so a "0" typed first is dropped while
		// "20" is kept.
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
	
	private void pay(){
		// Falls back to 0.01 when the field is empty; a non-empty text is parsed with
		// Double.valueOf.
		double amount = 0.01;
		String temp = hucn_pay_much_ed.getText().toString();
		if (!TextUtils.isEmpty(temp)) {
			amount = Double.valueOf(temp);
		}
		
		final RechargeForm form=new RechargeForm();
		form.setAmount(amount);
		form.setPrepay(mBundle.getBoolean("prepay"));
		form.setGameId(mBundle.getInt("gameId"));
		form.setServerId(mBundle.getInt("serverId"));
		
		if (mBundle.getString("extraInfo") != null) {
			form.setExtraInfo(mBundle.getString("extraInfo"));
		}
		// A non-null extra info from the registered IRecharge overrides the one copied from the
		// bundle.
		if(HUCNDataCenter.getInstance().getIRecharge()!=null){
			String extraInfo=HUCNDataCenter.getInstance().getIRecharge().getExtraInfo(amount);
			if(extraInfo!=null) form.setExtraInfo(extraInfo);
		}
		if (mBundle.getString("notifyUrl") != null) {
			form.setNotifyUrl(mBundle.getString("notifyUrl"));
		}
		form.setAccount(mBundle.getString("username"));
		form.setPayApiId(SDK_PayApi.CHINAPAY_APP);
		
		// Runs the "recharge" task of LibService with the form as its single argument; the answer
		// arrives in onSuccess.
		HUCNDataCenter.getInstance().startTask(
				getMainActivity(), 
				new LibService(), 
				"recharge",
				 new AjaxCallBack<Object>() {
					@Override
					public void onSuccess(Object t) {
						super.onSuccess(t);
						// Other result types are ignored. For a PayResult, its message is passed
						// to UnionPay's startPayByJAR together with PayActivity.
						if(t instanceof PayResult){
							PayResult payResult=(PayResult)t;
							UPPayAssistEx.startPayByJAR(RechargCenterUnion.this.getActivity(), PayActivity.class, null, null,payResult.getMessage(), "00");
						}
					}
				},
				new Object[]{form},
				 true,
				true
				);
	}
}

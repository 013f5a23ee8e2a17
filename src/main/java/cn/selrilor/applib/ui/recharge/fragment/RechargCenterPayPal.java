/*
 * Collects a PayPal top-up amount and starts the payment. initView inflates a layout for the
 * current orientation once, and getInfView wires the buttons, the amount field and a drop-down of
 * preset amounts, then prefills the amount from the bundle. The wap button validates the field,
 * builds a RechargeForm from bundle values and hands it to go2Pay, and the change-way button
 * reopens the recharge page and finishes the activity. Payment results arrive through
 * onActivityResult and are shown as toasts.
 */
package cn.selrilor.applib.ui.recharge.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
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
import cn.selrilor.applib.utils.L;
import cn.selrilor.applib.utils.RP;
import cn.selrilor.applib.utils.ToastUtil;
import cn.selrilor.applib.view.DropView;
import cn.selrilor.applib.view.adapter.QuestionsAdapter;
import cn.selrilor.sdk.domain.SDK_PayApi;

import java.util.Locale;

/**
 * 类说明:PayPal充值
 */
public class RechargCenterPayPal extends PayFragment implements View.OnClickListener,TextWatcher {

	public static final String TAG = RechargCenterPayPal.class.getName();
	
	private View view;
	private EditText moneyText;
	private Button submit;
	private DropView dropView;
	private Button hucn_pay_change_way;
	/**
	 * Drop-down labels read back on selection. getMoneyArray fills this array, and its entries
	 * must line up position by position with the adapter's rows.
	 */
	private String[] mItems;

	@Override
	protected View initView() {
		// Inflating only while view is null keeps the same view across repeated calls; updateView
		// clears the field to force a rebuild.
		if (view == null) 
        {  
            if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
    			//横屏
    			view = LayoutInflater.from(getMainActivity()).inflate(RP.layout(getMainActivity(), "hucn_recharg_center_payple_h"), null);
    		}else if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
    			view = LayoutInflater.from(getMainActivity()).inflate(RP.layout(getMainActivity(), "hucn_recharg_center_payple"), null);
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

	@SuppressLint("DefaultLocale") 
	public void getInfView(){
		submit = (Button) view .findViewById(RP.id(getMainActivity(), "hucn_recharg_center_submit"));
		hucn_pay_change_way = (Button) view .findViewById(RP.id(getMainActivity(), "hucn_pay_change_way"));
		submit.setOnClickListener(this);
		hucn_pay_change_way.setOnClickListener(this);
		
		view .findViewById(RP.id(getMainActivity(), "hucn_recharg_alipay_wap")).setOnClickListener(this);
		view .findViewById(RP.id(getMainActivity(), "hucn_recharg_alipay_client")).setOnClickListener(this);
		
		moneyText = (EditText) view .findViewById(RP.id(getMainActivity(), "hucn_pay_much_ed"));
		moneyText.addTextChangedListener(this);
		dropView = (DropView)view .findViewById(RP.id(getMainActivity(), "hucn_money_drop_view"));
        DropView.IClickListener listener = initDropListener();
    	QuestionsAdapter ad = new QuestionsAdapter(getMainActivity(),getMoneyArray(),RP.drawable(getMainActivity(), "hucn_list_item_white_selected"));

        dropView.initData( view .findViewById(RP.id(getMainActivity(), "hucn_money_layout")), ad, listener);
		// A missing amount or an amount of "0" falls back to 99 in the field.
		if(!TextUtils.isEmpty(mBundle.getString("amount")) && 
		!"0".equals(mBundle.getString("amount"))) 
		{
			// A preset bundle amount is divided by 6 and shown with two decimals and a decimal
			// point, e.g. "100" becomes 16.67 in any locale, as Double.valueOf reads it back.
			double amount = Double.valueOf(mBundle.getString("amount"))/6;
			String temp = String.format(Locale.US, "%.2f", amount);
			moneyText.setText(temp);
		}else{
			moneyText.setText("99");
		}
		moneyText.setSelection(moneyText.getText().toString().length());
	
		// Any payType other than 0 locks the amount: the field is disabled, the drop-down is
		// hidden and the backgrounds are swapped. Only payType 0 allows typing, capped at five
		// characters.
		if(mBundle.getInt("payType") != 0){
			moneyText.setEnabled(false);
			moneyText.setFocusable(false);
			dropView.setVisibility(View.GONE);
			moneyText.setBackgroundResource(RP.drawable(getMainActivity(), "hucn_app_down_status_open"));
			view.findViewById(RP.id(getMainActivity(), "hucn_money_layout")).setBackgroundDrawable(new ColorDrawable(0));
		}else{
			moneyText.setFilters(new InputFilter[] {new InputFilter.LengthFilter(5)});
		}
		// The client button gets a listener above but is hidden here, so only the wap button
		// reaches go2Web.
		view .findViewById(RP.id(getMainActivity(), "hucn_recharg_alipay_client")).setVisibility(View.GONE);
	}

	@Override
	protected void changeScreen() {
		super.changeScreen();
		updateView();
	}
	
	protected void updateView(){
		ViewGroup viewGroup = (ViewGroup) view.getParent();//获取parent为了removeView
		viewGroup.removeView(view);
		// Clearing view makes initView inflate again for the new orientation and rerun getInfView,
		// which resets the amount from the bundle.
		view = null;
		view = initView();
		viewGroup.addView(view);
	}

	@Override
	public void onClick(View v) {
		if(v.getId()==RP.id(getMainActivity(), "hucn_left_btn")){
		  getMainActivity().onBackPressed();
		}
		else if(v.getId() == RP.id(getMainActivity(), "hucn_recharg_alipay_client"))
		{

			if(check()){
				getMessageForWeb();
			}
			
		}
		else if(v.getId() == RP.id(getMainActivity(), "hucn_recharg_alipay_wap")){
			String amount = moneyText.getText().toString(); 
	    	
	    	// check rejects empty text and passes 5.0 as the minimum to isMoreThanMin, and only
	    	// then is the text parsed as a double.
	    	if(check()){
				go2Web(Double.valueOf(amount));
			}
		}else if(v.getId() == RP.id(getMainActivity(), "hucn_pay_change_way")){
			// Reopens the recharge page with the same bundle, then closes this activity.
			PageManager.recharge(getActivity(), mBundle);
			((HucnActivity) getMainActivity()).defaultFinish();
		}
	}
	
	private void go2Web(double amount){
		RechargeForm form = new RechargeForm();
		form.setServerId(mBundle.getInt("serverId"));
		form.setPrepay(mBundle.getBoolean("prepay"));
		form.setGameId(Long.valueOf(mBundle.getInt("gameId")));
		form.setAmount(amount);
		form.setAccount(mBundle.getString("username"));
		form.setPayApiId(SDK_PayApi.PAYPAL);
		if(mBundle.getString("extraInfo") != null){
			form.setExtraInfo(mBundle.getString("extraInfo"));
		}
		// Non-null extra info from the registered IRecharge replaces any extra info from the
		// bundle, because it is set later.
		if(HUCNDataCenter.getInstance().getIRecharge()!= null){
			String SDKInfo = HUCNDataCenter.getInstance().getIRecharge().getExtraInfo(amount);
			if(SDKInfo != null){
				form.setExtraInfo(SDKInfo);
			}
		}
		if(mBundle.getString("notifyUrl") != null){
			form.setNotifyUrl(mBundle.getString("notifyUrl"));
		}
		go2Pay(form,TAG);
	}
	
	private boolean check(){
		if(TextUtils.isEmpty(moneyText.getText().toString())){
		ToastUtil.showMessage(getMainActivity(), getString(RP.string(getMainActivity(), "hucn_recharge_amount_isnull")));
		return false;
		}
		
		if(!isMoreThanMin(moneyText.getText().toString(),5.0,"美元")){
		return false;
		}
		return true;
	}
	private void getMessageForWeb(){
 
	}
	 
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		L.i("onActivity Result()");
		// Only this one request and result code pair is handled. A toast appears only when the
		// result carries show=true, and success defaults to false, so a missing flag is shown as a
		// failure.
		if(requestCode == 987 && resultCode == 989){
			boolean iShow = data.getBooleanExtra("show", false);
			if(iShow){
				boolean result = data.getBooleanExtra("success", false);
				if(result)
					ToastUtil.showMessage(getMainActivity(), "支付成功");
				else
					ToastUtil.showMessage(getMainActivity(), "支付失败");
			}
		}
		
		
	}
	
	private DropView.IClickListener initDropListener(){
		return new DropView.IClickListener() {
			
			@Override
			public void click(int position, Object object) {
				String money = mItems[position];
				// Labels carry a one-character prefix that is dropped, so "$0.01" puts 0.01 in the
				// field.
				money = money.substring(1);
				moneyText.setText(money);
				moneyText.setSelection(money.length());
			}
			
			@Override
			public void clean(Object object) {
				
			}

			@Override
			public void hide() {
				
			}
		};
	}
	@Override
	public void afterTextChanged(Editable s) {
		String text = s.toString();
		int len = s.toString().length();
		// A lone 0 is cleared as soon as it is typed, so a typed amount cannot begin with 0.
		if(len ==1 && text.equals("0"))
			s.clear();
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {}	
	
	private String[] getMoneyArray(){
		// mItems gets the selection labels and array gets the displayed rows. In debug mode both
		// get a $0.01 entry appended, and the copy loop runs over mItems.length, so both resources
		// need the same length.
		mItems = getResources().getStringArray(RP.array(getMainActivity(),"hucn_spinner"));
		String[] array = getResources().getStringArray(RP.array(getMainActivity(),"hucn_money_spinner"));	
		String[] total = array;
		if(HUCNDataCenter.getInstance().getConfig().isDebug()){
			String[] temp = new String[mItems.length+1];
			total = new String[array.length+1];
			for(int i=0;i<mItems.length;i++){
				temp[i] = mItems[i];
				total[i] = array[i];
			}
			temp[temp.length-1] = "$0.01";
			total[temp.length-1] = "$0.01=1";
			mItems = temp;
		}
		String unit = "";
		if(!TextUtils.isEmpty(mBundle.getString("unit"))){
			unit = mBundle.getString("unit");
		}
		// The bundle unit, when set, is appended to each displayed row but not to mItems, so the
		// text put into the field carries no unit.
		for(int i =0 ;i<total.length;i++){
		total[i] = total[i]+unit;
		}
		return total;
	
	}
	
}

/*
 * Alipay recharge screen: the user enters an amount, or is given one, and pays either through the
 * Alipay app or through the web pay page. Both buttons run compare and then checkMoney from the
 * base class before building a RechargeForm from the bundle. The app path sends the form to
 * LibService's recharge task and opens Alipay with the returned message. The web path goes through
 * go2Pay with the WAPPAY api id. On rotation the layout is rebuilt in place and keeps the typed
 * amount.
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
import cn.selrilor.applib.core.AjaxCallBack;
import cn.selrilor.applib.model.PayResult;
import cn.selrilor.applib.model.RechargeForm;
import cn.selrilor.applib.payment.alipay.AliPayInterface;
import cn.selrilor.applib.service.LibService;
import cn.selrilor.applib.ui.HucnActivity;
import cn.selrilor.applib.utils.RP;
import cn.selrilor.sdk.domain.SDK_PayApi;

/** 
 * @Description: 支付宝
 */
public class RechargCenterAlipay extends PayFragment implements View.OnClickListener, TextWatcher{

	private Button hucn_pay_change_way;
	private Button hucn_recharg_alipay_client;
	private Button hucn_recharg_alipay_wap;
	private View view;
	private EditText hucn_pay_much_ed;// 充值金额
	
	public static final String TAG = RechargCenterAlipay.class.getName();

	@Override
	protected View initView() {
		// The view is built once and reused; updateView sets it to null to force a rebuild for the
		// new orientation.
		if (view == null) {

			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				view = LayoutInflater.from(getMainActivity()).inflate(RP.layout(getMainActivity(), "hucn_recharg_center_alipay_h"), null);

			} else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				view = LayoutInflater.from(getMainActivity()).inflate(RP.layout(getMainActivity(), "hucn_recharg_center_alipay"), null);
			}
		
			getInfView();	
		}
	
		return view;
	}
	
	/**
	 * Binds the widgets and fills the amount. initView calls it on each rebuild, so the bundle
	 * amount is set again before updateView puts back the typed text.
	 */
	public void getInfView() {
		hucn_pay_change_way = (Button) view.findViewById(RP.id(getMainActivity(), "hucn_pay_change_way"));
		hucn_recharg_alipay_client = (Button) view.findViewById(RP.id(getMainActivity(), "hucn_recharg_alipay_client"));
		hucn_recharg_alipay_wap = (Button) view.findViewById(RP.id(getMainActivity(), "hucn_recharg_alipay_wap"));
		hucn_pay_much_ed = (EditText) view.findViewById(RP.id(getMainActivity(), "hucn_pay_much_ed"));
		
		hucn_pay_much_ed.setSelection(hucn_pay_much_ed.getText().toString().length());
		// The watcher is added before the bundle amount is filled in, so afterTextChanged also
		// sees the prefilled text.
		hucn_pay_much_ed.addTextChangedListener(this);
		
		
		hucn_pay_change_way.setOnClickListener(this);
		hucn_recharg_alipay_wap.setOnClickListener(this);
		hucn_recharg_alipay_client.setOnClickListener(this);
		
		if (!TextUtils.isEmpty(mBundle.getString("amount"))) {
			hucn_pay_much_ed.setText(mBundle.getString("amount"));
			hucn_pay_much_ed.setSelection(hucn_pay_much_ed.getText().toString().length());
		}
		
		// A nonzero payType means the caller supplies the amount, so the field is locked.
		// Otherwise input is capped at 5 characters, e.g. at most 99999.
		if (mBundle.getInt("payType") != 0) {
			hucn_pay_much_ed.setEnabled(false);
			hucn_pay_much_ed.setFocusable(false);
			hucn_pay_much_ed.setBackgroundResource(RP.drawable(getMainActivity(), "hucn_app_down_status_open"));
		} else {
			hucn_pay_much_ed.setFilters(new InputFilter[] {new InputFilter.LengthFilter(5)});
		}
	}

	@Override
	protected String setTag() {
		return TAG;
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void changeScreen() {
		super.changeScreen();
		updateView();
	}
	
	protected void updateView() {
		// Rebuilds the layout for the new orientation in the same parent. The new field takes
		// the amount the old one held, typed by hand or filled from the bundle.
		String amount = hucn_pay_much_ed.getText().toString();
		ViewGroup parent = (ViewGroup) view.getParent();

		parent.removeView(view);

		view = null;

		view = initView();
		hucn_pay_much_ed.setText(amount);
		hucn_pay_much_ed.setSelection(amount.length());

		parent.addView(view);
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == RP.id(getMainActivity(),"hucn_pay_change_way")) {
			// Hands the same bundle to PageManager.recharge, then closes this activity.
			PageManager.recharge(getActivity(),mBundle);
			((HucnActivity) getMainActivity()).defaultFinish();
		} else if (view.getId() == RP.id(getMainActivity(),"hucn_recharg_alipay_client")) {
			String count = hucn_pay_much_ed.getText().toString();
			// compare runs first and short-circuits, so while its tip is showing, checkMoney and
			// the payment are skipped.
			if (compare(hucn_pay_much_ed.getText().toString())&&checkMoney(count)) {
				payForAlipay();
			}
		} else if (view.getId() == RP.id(getMainActivity(),"hucn_left_btn")) {
			getMainActivity().onBackPressed();
		} else if (view.getId() == RP.id(getMainActivity(),"hucn_recharg_alipay_wap")) {
			if (compare(hucn_pay_much_ed.getText().toString())&&checkMoney(hucn_pay_much_ed.getText().toString())) {
				RechargeForm form = new RechargeForm();

				double amount = Double.valueOf(hucn_pay_much_ed.getText().toString());

				form.setAmount(amount);

				form.setAccount(mBundle.getString("username"));

				form.setPrepay(mBundle.getBoolean("prepay"));

				form.setGameId(mBundle.getInt("gameId"));
				
				form.setServerId(mBundle.getInt("serverId"));
				
				// 游戏传递的额外信息
				if (mBundle.getString("extraInfo") != null) {
					form.setExtraInfo(mBundle.getString("extraInfo"));
				}
				// 充值接口提供的额外信息
				if (HUCNDataCenter.getInstance().getIRecharge()!=null) {
					// When not null, this replaces the game's extraInfo set just above.
					String info = HUCNDataCenter.getInstance().getIRecharge().getExtraInfo(amount);
					if (info!=null) {
						form.setExtraInfo(info);
					}
				}
				// 游戏传递通知地址
				if (mBundle.getString("notifyUrl") != null) {
					form.setNotifyUrl(mBundle.getString("notifyUrl"));
				}
				
				// Marks the form for the web flow, as opposed to ALIPAY_APP used by payForAlipay.
				form.setPayApiId(SDK_PayApi.WAPPAY);

				go2Pay(form, TAG);
			}

		}
	}
	
	@Override
	public void afterTextChanged(Editable s) {
		String count = s.toString();
		int length = s.toString().length();
		// Clears a lone "0", so an amount typed into an empty field cannot start with zero.
		if (length ==1 && count.equals("0")) {
			s.clear();
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		
	}
	
	/** 支付宝支付 */
	private void payForAlipay() {
		// Runs only after checkMoney has passed, so the text is not empty here.
		double amount = Double.valueOf(hucn_pay_much_ed.getText().toString());
		
		RechargeForm form = new RechargeForm();

		form.setAmount(amount);

		form.setPrepay(mBundle.getBoolean("prepay"));

		form.setServerId(mBundle.getInt("serverId"));
		
		form.setGameId(mBundle.getInt("gameId"));
		
		// 游戏传递的额外信息
		if (mBundle.getString("extraInfo") != null) {
			form.setExtraInfo(mBundle.getString("extraInfo"));
		}
		// 充值接口提供的额外信息
		if (HUCNDataCenter.getInstance().getIRecharge()!=null) {
			String info = HUCNDataCenter.getInstance().getIRecharge().getExtraInfo(amount);
			if (info!=null) {
				form.setExtraInfo(info);
			}
		}
		// 游戏传递通知地址
		if (mBundle.getString("notifyUrl") != null) {
			form.setNotifyUrl(mBundle.getString("notifyUrl"));
		}

		form.setAccount(mBundle.getString("username"));
		
		form.setPayApiId(SDK_PayApi.ALIPAY_APP);

		// Only a PayResult reply opens Alipay, with its message passed to openAlipay; any other
		// reply is ignored.
		HUCNDataCenter.getInstance().startTask(getMainActivity(), new LibService(), "recharge", new AjaxCallBack<Object>() {
			@Override
			public void onSuccess(Object t) {
				super.onSuccess(t);
				if (t instanceof PayResult) {
					PayResult result = (PayResult) t;

					// The instance is set from the current activity before it is fetched.
					AliPayInterface.setInstance(getActivity());
					AliPayInterface manager = AliPayInterface.getInstance(getActivity());
					manager.openAlipay(result.getMessage());
				}

			}
		}, new Object[] { form }, true, true);
	}

}

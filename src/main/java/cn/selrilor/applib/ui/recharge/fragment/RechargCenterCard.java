/*
 * Phone-card recharge screen: the user picks a denomination from a grid and enters a card number
 * and key. Submit reads the selected label, strips tabs from both inputs and classifies the card
 * through Fpr. When the inputs are filled and the card is recognised, it runs compare and then
 * shows a confirmation dialog. Confirming sends a YEEPAY RechargeForm to LibService's recharge
 * task, and the returned order id is shown in a success dialog. Rotation rebuilds the layout from
 * the bundle without carrying over typed card data.
 */
package cn.selrilor.applib.ui.recharge.fragment;

import android.content.DialogInterface;
import android.content.res.Configuration;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import cn.selrilor.applib.biz.HUCNDataCenter;
import cn.selrilor.applib.biz.PageManager;
import cn.selrilor.applib.core.AjaxCallBack;
import cn.selrilor.applib.model.PayResult;
import cn.selrilor.applib.model.RechargeForm;
import cn.selrilor.applib.service.LibService;
import cn.selrilor.applib.ui.HucnActivity;
import cn.selrilor.applib.utils.Fpr;
import cn.selrilor.applib.utils.RP;
import cn.selrilor.applib.utils.ToastUtil;
import cn.selrilor.applib.view.HucnChargeEditText;
import cn.selrilor.applib.view.HucnDialog;
import cn.selrilor.applib.view.adapter.RechargCardSelectAdapter;
import cn.selrilor.sdk.domain.SDK_PayApi;

 /** 
 * @Description: 充话费
 */
public class RechargCenterCard extends PayFragment implements View.OnClickListener{

	private View view;
	private View dView;
	private Button submit;
	private Button hucn_change_way;
	/**
	 * Denomination label as shown in the grid, a number followed by 元. recharge and showExitDialog
	 * strip the 元 and parse the rest.
	 */
	private String amountLabel="100元";
	private HucnChargeEditText hucn_user_account_ed,hucn_user_pw_ed;
	private String cardNo="",cardKey="";
	private GridView hucn_recharg_card_gv;
	private RechargCardSelectAdapter adapter;
	private String[] name;
	private String orderId="";
	/**
	 * Grid position selected when the bundle names no amount. It is never reassigned, so each
	 * rebuild constructs the adapter at this position.
	 */
	private int index=4;
	/**
	 * Multiplier for the credited amount in the confirmation dialog. It stays 1 when the bundle
	 * has no rate, since getInt returns 0 for a missing key.
	 */
	private int rate=1;
	/**
	 * Label shown after the credited amount in the confirmation dialog.
	 */
	private String unit="";
	
	public static final String TAG = RechargCenterCard.class.getName();

	@Override
	protected View initView() {
		if (view == null) {
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				view = LayoutInflater.from(getMainActivity()).inflate(RP.layout(getMainActivity(), "hucn_recharg_center_telephone_h"), null);

			} else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				view = LayoutInflater.from(getMainActivity()).inflate(RP.layout(getMainActivity(), "hucn_recharg_center_telephone"), null);
			}
			getInfView();
		}
		
		return view;
	}

	public void getInfView() {
		hucn_user_account_ed = (HucnChargeEditText) view.findViewById(RP.id(getMainActivity(), "hucn_user_account_ed"));
		hucn_user_pw_ed = (HucnChargeEditText) view.findViewById(RP.id(getMainActivity(), "hucn_user_pw_ed"));
		name = getActivity().getResources().getStringArray(RP.array(getMainActivity(), "hucn_card_select_money"));
		submit = (Button) view.findViewById(RP.id(getMainActivity(), "hucn_recharg_center_submit"));
		submit.setOnClickListener(this);
		hucn_change_way = (Button) view.findViewById(RP.id(getMainActivity(), "hucn_change_way"));
		hucn_change_way.setOnClickListener(this);
		adapter = new RechargCardSelectAdapter(getMainActivity(), name, index);
		
		// Example: bundle amount "50" becomes label "50元", and the grid entry equal to it is
		// selected. If no entry matches, the label and selection stay as they were.
		if (!TextUtils.isEmpty(mBundle.getString("amount"))) {
			String label=mBundle.getString("amount")+"元";
			int i=0;
			for (i = 0; i < name.length; i++) {
				if (label.equals(name[i])) {
					amountLabel = name[i];
					adapter.setIndex(i);
					break;
				}
			}
		}else{
			amountLabel="100元";
			adapter.setIndex(4);
		}
		
		if (mBundle.getInt("rate") != 0) {
			rate = mBundle.getInt("rate");
		}
		
		if (mBundle.getString("unit") != null) {
			unit = mBundle.getString("unit");
		}
		
		hucn_recharg_card_gv = (GridView) view.findViewById(RP.id(getMainActivity(), "hucn_recharg_card_gv"));
		hucn_recharg_card_gv.setAdapter(adapter);	
		
	}
	
	@Override
	protected String setTag() {
		return TAG;
	}
	
	@Override
	protected void changeScreen() {
		super.changeScreen();
		updateView();
	}
	
	/**
	 * Unlike the Alipay screen, nothing is saved from the old view, so the card inputs come fresh
	 * from the layout and the grid selection is worked out from the bundle again.
	 */
	protected void updateView() {
		ViewGroup parent = (ViewGroup) view.getParent();

		parent.removeView(view);

		view = null;

		view = initView();

		parent.addView(view);
	}
	
	/**
	 * Shows card type, denomination and credited amount before paying. The credited amount is the
	 * label number times rate, e.g. 100元 with rate 10 shows 1000, followed by unit.
	 * Integer.valueOf needs a whole-number label. Confirm calls recharge.
	 */
	private void showExitDialog(String type) {
		dView = inflater.inflate(RP.layout(getMainActivity(), "hucn_recharg_center_telephone_dialog"), null);
		((TextView) dView.findViewById(RP.id(getMainActivity(), "hucn_card_classes_name"))).setText(type);
		((TextView) dView.findViewById(RP.id(getMainActivity(), "hucn_card_denomination"))).setText(amountLabel);
		((TextView) dView.findViewById(RP.id(getMainActivity(), "hucn_card_recharge_denomination"))).setText(String.valueOf(Integer.valueOf(amountLabel.replace("元","")) * rate));
		((TextView) dView.findViewById(RP.id(getMainActivity(), "hucn_recharge_denomination"))).setText(unit);
		
		HucnDialog hucnDialog = new HucnDialog.Builder(getActivity())
				.setTitle(getString(RP.string(getMainActivity(), "hucn_exit_title"))).setTitleView(dView).setNegativeButton(getString(RP.string(getMainActivity(), "hucn_cancle")), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).setPositiveButton(getString(RP.string(getMainActivity(), "hucn_recharg_center_pay")), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						recharge();
					}
				}).create();
		hucnDialog.show();
	}

	/**
	 * Shows the order id from the last recharge. Back to game finishes the activity; continue
	 * clears both card inputs so another card can be entered.
	 */
	private void showSuccessDialog() {
		dView = inflater.inflate(RP.layout(getMainActivity(), "hucn_recharg_center_telephone_dialog_success"), null);
		((TextView) dView.findViewById(RP.id(getMainActivity(), "hucn_card_denomination"))).setText(orderId+"");

		HucnDialog hucnDialog = new HucnDialog.Builder(getActivity())
				.setTitle(getString(RP.string(getMainActivity(), "hucn_card_classes_name"))).setTitleView(dView).setNegativeButton(getString(RP.string(getMainActivity(), "hucn_back_to_game")), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						getMainActivity().finish();
					}
				}).setPositiveButton(getString(RP.string(getMainActivity(), "hucn_back_to_pay_continu")), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						hucn_user_account_ed.setText("");
						hucn_user_pw_ed.setText("");
						dialog.dismiss();
					}
				}).create();
		hucnDialog.show();
	}
	
	/**
	 * Only a missing amount gives a toast here. An empty card number or key just returns false,
	 * and onClick then shows the general card hint.
	 */
	public boolean check() {
		if (amountLabel.equals("")) {
			ToastUtil.showMessage(getMainActivity(), "请选择金额");
			return false;
		}
		if (hucn_user_account_ed.getText().toString().equals("")) {
			return false;
		}
		if (hucn_user_pw_ed.getText().toString().equals("")) {
			return false;
		}
		return true;
	}

	private void recharge() {
		
		RechargeForm form = new RechargeForm();
		double amount = 0;
		
		String mon = amountLabel.replace("元", "");
		
		// amountLabel was last set by onClick from the grid selection before the dialog opened.
		amount = Double.valueOf(mon);
		
		if(check()){
		
		form.setAmount(amount);

		form.setCardNum(cardNo);

		form.setCardKey(cardKey);
		
		}

		form.setPrepay(mBundle.getBoolean("prepay"));

		form.setGameId(mBundle.getInt("gameId"));

		form.setServerId(mBundle.getInt("serverId"));
		
		form.setAccount(mBundle.getString("username"));

		form.setPayApiId(SDK_PayApi.YEEPAY);
		
		// 游戏传递的额外信息
		if (mBundle.getString("extraInfo") != null) {
			form.setExtraInfo(mBundle.getString("extraInfo"));
		}
		// 充值接口提供的额外信息
		if (HUCNDataCenter.getInstance().getIRecharge() != null) {
			// When not null, this replaces the game's extraInfo set just above.
			String info = HUCNDataCenter.getInstance().getIRecharge().getExtraInfo(amount);
			if (info != null) {
				form.setExtraInfo(info);
			}
		}
		// 游戏传递通知地址
		if (mBundle.getString("notifyUrl") != null) {
			form.setNotifyUrl(mBundle.getString("notifyUrl"));
		}

		// A non-null reply is cast to PayResult, and its order id is kept in orderId for
		// showSuccessDialog.
		HUCNDataCenter.getInstance().startTask(getMainActivity(), new LibService(), "recharge", new AjaxCallBack<Object>() {
			@Override
			public void onSuccess(Object t) {
				super.onSuccess(t);
				if (t != null) {
					PayResult result = (PayResult) t;
					orderId = result.getOrderId();
					showSuccessDialog();
				}
			}
		}, new Object[] { form }, true, true);
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == RP.id(getMainActivity(),"hucn_left_btn")) {
			getMainActivity().onBackPressed();
		} else if (view.getId() == RP.id(getMainActivity(),"hucn_recharg_center_submit")) {
			String cardName = "";

			// Takes the label at whatever position the adapter holds now, so the amount follows
			// the current grid selection.
			amountLabel = name[adapter.getIndex()];
			String mon = amountLabel.replace("元", "");

			// Tab characters are removed from both inputs before they are classified and later
			// sent.
			cardNo = hucn_user_account_ed.getText().toString().replaceAll("\t", "");
			cardKey = hucn_user_pw_ed.getText().toString().replace("\t", "");

			// The string from Fpr.getFpr picks the display name. Only SZX, TELECOM and UNICOM are
			// accepted; any other value gives 无效的卡 and blocks the dialog.
			if (Fpr.getFpr(cardNo, cardKey).equals("SZX")) {
				cardName = "神州行";
			} else if (Fpr.getFpr(cardNo, cardKey).equals("TELECOM")) {
				cardName = "电信卡";
			} else if (Fpr.getFpr(cardNo, cardKey).equals("UNICOM")) {
				cardName = "联通卡";
			} else {
				cardName = "无效的卡";
			}
			
			// A failed check and an unrecognised card lead to the same hint toast. When compare
			// shows its tip instead, no toast appears.
			if(check()&&!cardName.equals("无效的卡")){
				if (compare(mon)) {
					showExitDialog(cardName);
				}
			}else{
				ToastUtil.showMessage(getMainActivity(), RP.string(getMainActivity(), "hucn_card_recharge_hint"));
			}
			
		} else if (view.getId() == RP.id(getMainActivity(),"hucn_change_way")) {
			// Hands the same bundle to PageManager.recharge, then closes this activity.
			PageManager.recharge(getActivity(),mBundle);
			((HucnActivity) getMainActivity()).defaultFinish();
		}
	}

}

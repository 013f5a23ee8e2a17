/*
 * Base for the recharge fragments: it checks an entered amount against the bundle's payType and
 * hands a RechargeForm to the web pay page. Callers run compare, which may show a one-time tip
 * when a fixed amount differs, then checkMoney, which applies the 10元 minimum only to payType 0.
 * go2Pay then posts the form with the session id through HucnWebActivity.
 */
package cn.selrilor.applib.ui.recharge.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;

import cn.selrilor.applib.biz.HUCNDataCenter;
import cn.selrilor.applib.constants.URLs;
import cn.selrilor.applib.https.NetUtil;
import cn.selrilor.applib.model.RechargeForm;
import cn.selrilor.applib.ui.HucnWebActivity;
import cn.selrilor.applib.ui.base.HucnFragment;
import cn.selrilor.applib.utils.RP;
import cn.selrilor.applib.utils.ReflexHelper;
import cn.selrilor.applib.utils.ToastUtil;
import cn.selrilor.applib.view.HucnDialog;

import org.apache.http.util.EncodingUtils;

/**
 * 支付基础类
 */
public abstract class PayFragment extends HucnFragment {

	/**
	 * 包装成postData
	 * 
	 * @param form
	 * @return
	 */
	protected byte[] getPostData(RechargeForm form) {

		String params = ReflexHelper.getFiledsInfo(form).toString();

		// The session id goes after the reflected form fields as the ss parameter.
		params += "&ss=" + NetUtil.getInstance().getSessionId();

		return EncodingUtils.getBytes(params, "BASE64");

	}

	/**
	 * 跳转网页支付
	 * 
	 * @param form
	 */
	protected void go2Pay(RechargeForm form, String tag) {
		Intent intent = new Intent();

		intent.putExtra("fragment", tag);

		intent.putExtra("url", URLs.SERVER + "pay/recharge");

		intent.putExtra("data", getPostData(form));

		intent.setClass(getActivity(), HucnWebActivity.class);

		// Started from the main activity, so the result returns to that activity's
		// onActivityResult under request code 987.
		getMainActivity().startActivityForResult(intent, 987);

	}

	/**
	 * Set only by the dialog's confirm button; after that, showTip returns true without showing a
	 * dialog.
	 */
	protected boolean hasShowTip = false;

	/**
	 * 弹出提示框，只提示一次；弹出时返回false
	 */
	protected boolean showTip(String str) {
		if (!TextUtils.isEmpty(str)) {
			if (!hasShowTip) {
				HucnDialog hucnDialog = new HucnDialog.Builder(getActivity()).setTitle(getString(RP.string(getMainActivity(), "hucn_commondialog_defaulttoptitle")))
						.setMessage(str).setPositiveButton(getString(RP.string(getMainActivity(), "hucn_confirm")), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								hasShowTip = true;
								dialog.dismiss();
							}
						}).create();
				hucnDialog.show();
			} else {
				return true;
			}
			return false;
		} else {
			return true;
		}

	}

	protected boolean compare(String money) {
		// payType 2 fixes the amount. Both strings are parsed as doubles, so bundle "6" and
		// entered "6.0" match, while "5" against "6" goes to showTip with the bundle's message.
		if (mBundle.getInt("payType") == 2) {
			double expected = Double.valueOf(mBundle.getString("amount"));
			double entered = Double.valueOf(money);
			if (expected != entered) {
				if (!TextUtils.isEmpty(mBundle.getString("message"))) {
					String str = mBundle.getString("message");
					return showTip(str);
				}
			}
		} else {
			return true;
		}
		return true;
	}

	public boolean checkMoney(String count) {
		if (TextUtils.isEmpty(count)) {
			ToastUtil.showMessage(getMainActivity(), getString(RP.string(getMainActivity(), "hucn_recharge_amount_isnull")));
			return false;
		}
		if (isMoreThanMin(count, 10, "元")) {
			return true;
		}
		return false;

	}

	protected boolean isMoreThanMin(String count, double min, String label) {
		// Only payType 0 has a minimum. Example: count "5" outside debug gives 5.0 < 10, a toast
		// reading 仅支持10.0元以上金额 and false.
		if (mBundle.getInt("payType") != 0) {
			return true;
		} else {
			if (!TextUtils.isEmpty(count)) {
				// 调试模式下不限制最低金额
				if (HUCNDataCenter.getInstance().getConfig() != null && HUCNDataCenter.getInstance().getConfig().isDebug()) {
					return true;
				}
				double amount = Double.valueOf(count);
				if (amount >= min) {
					return true;
				} else {
					ToastUtil.showMessage(getMainActivity(), "仅支持" + min + label + "以上金额");
					return false;
				}
			} else {
				return false;
			}

		}
	}

}

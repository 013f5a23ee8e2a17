/*
 * Starts an Alipay payment from an Activity and reports the result with toasts. openAlipay checks
 * for the secure-pay service, passes the signed order and mHandler to MobileSecurePayer, and shows
 * a progress dialog. The reply reaches mHandler as an RQF_PAY message, which closes that dialog,
 * parses the reply and shows success, cancel or the failure memo. A single shared instance holds
 * the Activity.
 */
package cn.selrilor.applib.payment.alipay;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.widget.Toast;

import cn.selrilor.applib.utils.L;

public class AliPayInterface {
	public static final byte PAY_TRUE = 0;
	public static final byte PAY_FAIL = 1;
	public static final byte PAY_CANCEL = 2;

	private Activity context;

	private AliPayInterface(Activity aty) {
		this.context = aty;
	}

	public static AliPayInterface _instance = null;
 
	/**
	 * 设置上下文
	 * 
	 * @param aty
	 */
	public static void setInstance(Activity aty) {
		_instance = new AliPayInterface(aty);
	}

	/**
	 * The activity is used only on the first call; later calls return the existing instance bound
	 * to its original Activity until setInstance replaces it.
	 */
	public static AliPayInterface getInstance(Activity activity) {
		if (_instance == null)
			_instance = new AliPayInterface(activity);
		return _instance;
	}

	/**
	 * 调用支付宝
	 * 
	 * @param signInfo
	 *            签名数据
	 */
	public void openAlipay(String signInfo) {
		MobileSecurePayHelper mspHelper = new MobileSecurePayHelper(context);

		boolean isMobile_spExist = mspHelper.detectMobile_sp();
		if (!isMobile_spExist) {
			return;
		}

		try {
			MobileSecurePayer msp = new MobileSecurePayer();
			boolean bRet = msp.pay(signInfo, mHandler, AlixId.RQF_PAY, context);
			// Only an accepted request gets a progress dialog, and an earlier dialog is dismissed
			// first so it is not left open.
			if (bRet) {
				closeProgress();
				mProgress = BaseHelper.showProgress(context, null, "正在支付", false, true);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	String getSignType() {
		String getSignType = "sign_type=\"RSA\"";
		return getSignType;
	}

	String sign(String signType, String content) {
		return Rsa.sign(content, PartnerConfig.RSA_PRIVATE);
	}

	/**
	 * The no-argument Handler constructor binds this handler to the Looper of the thread that
	 * builds the instance, so results are handled on that thread.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			try {
				String strRet = (String) msg.obj;
				L.i("PayLog", "Alipay=" + strRet);
				switch (msg.what) {
				case AlixId.RQF_PAY: {
					closeProgress();

					try {
						String memo = "memo=";
						// If a marker is missing, indexOf returns -1 and substring throws, so the
						// catch below shows the raw reply in a dialog instead of a toast.
						int imemoStart = strRet.indexOf("memo=");
						imemoStart += memo.length();
						int imemoEnd = strRet.indexOf(";result=");
						memo = strRet.substring(imemoStart, imemoEnd);

						String resultStatus = "resultStatus=";
						imemoStart = strRet.indexOf(resultStatus);
						// The extra 1 skips an opening brace: for resultStatus={9000}, parsing
						// starts at 9000 and stops at the first closing brace.
						imemoStart += resultStatus.length() + 1;
						imemoEnd = strRet.indexOf("}");
						resultStatus = strRet.substring(imemoStart, imemoEnd);
						// resultStatus=9000
						L.i("PayLog", "resultStatus=" + resultStatus);

						// Any code other than 9000 or 6001 counts as a failure, and a failure with
						// an empty memo shows nothing.
						byte status = PAY_FAIL; // 最终的支付状态
												// 0=TRUE,1=FAIL,2=CANCEL,
						{
							if (resultStatus.equals("9000")) {
								status = PAY_TRUE;
							}
							if (resultStatus.equals("6001")) {
								status = PAY_CANCEL;
							}
						}
						memo = memo.replace("{", "");
						memo = memo.replace("}", "");
						switch (status) {
						case 0:
							Toast.makeText(context, ApliayString.$支付成功$, Toast.LENGTH_SHORT).show();
							break;
						case 1: {
							if (!memo.equals("")) {
								Toast.makeText(context, memo, Toast.LENGTH_SHORT).show();
							}
						}
							break;
						case 2:
							Toast.makeText(context, ApliayString.$取消支付$, Toast.LENGTH_SHORT).show();
							break;
						default:
							break;
						}
					} catch (Exception e) {
						e.printStackTrace();
						BaseHelper.showDialog(context, ApliayString.$提示$, strRet,
								17301543);
					}
				}
					break;
				}

				super.handleMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	public static class AlixOnCancelListener implements DialogInterface.OnCancelListener {
		Activity mcontext;

		AlixOnCancelListener(Activity context) {
			mcontext = context;
		}

		/**
		 * Turns a dialog cancel into a back-key press on the Activity, passing no KeyEvent.
		 */
		public void onCancel(DialogInterface dialog) {
			mcontext.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		}
	}

	private ProgressDialog mProgress = null;

	// 关闭loading进度条
	void closeProgress() {
		try {
			if (mProgress != null) {
				mProgress.dismiss();
				mProgress = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}

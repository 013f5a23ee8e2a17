/*
 * Shows dialogs for the payment flow: a progress dialog with a cancel listener attached, and an
 * alert with a single button.
 */
package cn.selrilor.applib.payment.alipay;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;

public class BaseHelper {
	/**
	 * 显示进度框，取消时向activity补发返回键
	 */
	public static ProgressDialog showProgress(Activity context, CharSequence title, CharSequence message,
			boolean indeterminate, boolean cancelable) {
		ProgressDialog dialog = new ProgressDialog(context);
		dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.setIndeterminate(indeterminate);
		dialog.setCancelable(cancelable);
		// Cancel handling goes to AliPayInterface.AlixOnCancelListener with the same activity; the
		// back key cancels the dialog only when cancelable is true.
		dialog.setOnCancelListener(new AliPayInterface.AlixOnCancelListener(context));
		dialog.show();
		return dialog;
	}

	/**
	 * 显示只有确定按钮的提示框
	 */
	public static void showDialog(Activity context, String title, String message, int iconId) {
		// A null button listener means a tap only dismisses the dialog.
		new AlertDialog.Builder(context).setIcon(iconId).setTitle(title).setMessage(message)
				.setPositiveButton(ApliayString.$确定$, null).show();
	}
}

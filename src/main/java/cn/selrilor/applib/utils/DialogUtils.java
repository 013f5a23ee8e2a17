/*
 * Builds and shows a plain loading dialog in code, with a spinner and a label in a padded row, and
 * later dismisses it. The caller keeps the returned Dialog and passes it to closeProgressDialog.
 */
package cn.selrilor.applib.utils;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class DialogUtils {
	/**
	 * 显示"加载中..."对话框
	 */
	public static Dialog showLoadingDialog(Context context) {
		Dialog dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		LinearLayout layout = new LinearLayout(context);
		layout.setGravity(Gravity.CENTER_VERTICAL);
		int padding = DisplayUtils.dp2Px(15);
		layout.setPadding(padding, padding, padding, padding);
		layout.addView(new ProgressBar(context));
		TextView tv = new TextView(context);
		tv.setText("加载中...");
		tv.setPadding(padding, 0, 0, 0);
		layout.addView(tv);
		dialog.setContentView(layout);
		// Touching outside does not close it, but the back key still can.
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		return dialog;
	}

	public static void closeProgressDialog(Dialog dialog) {
		// A null or already hidden dialog is ignored, so this can be called more than once.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}
}

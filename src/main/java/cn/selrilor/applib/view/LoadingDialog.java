/*
 * A loading dialog without a title bar, showing a spinner and a white message that can be changed,
 * on a rounded dark background. An optional listener takes over the back key.
 */
package cn.selrilor.applib.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.selrilor.applib.utils.DisplayUtils;

/**
 * 加载提示框
 */
public class LoadingDialog extends Dialog {

	private TextView msgView;
	private OnKeyDownListener keyBackListener;

	public LoadingDialog(Context context, int theme) {
		super(context, theme);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		int pad = DisplayUtils.dp2Px(15);
		LinearLayout layout = new LinearLayout(context);
		layout.setGravity(Gravity.CENTER_VERTICAL);
		layout.setPadding(pad, pad, pad, pad);
		GradientDrawable bg = new GradientDrawable();
		// Black with alpha 0xcc, so what lies behind shows through a little.
		bg.setColor(0xcc000000);
		bg.setCornerRadius(DisplayUtils.dp2Px(6));
		layout.setBackgroundDrawable(bg);
		layout.addView(new ProgressBar(context));
		msgView = new TextView(context);
		msgView.setText("正在加载...");
		msgView.setTextColor(Color.WHITE);
		msgView.setPadding(pad, 0, 0, 0);
		layout.addView(msgView);
		// The window background is not cleared here, so how the rounded corners look depends on
		// the theme passed in.
		setContentView(layout);
	}

	public void setKeyBackListener(OnKeyDownListener listener) {
		this.keyBackListener = listener;
	}

	/**
	 * Can be called while the dialog is showing, to change the text in place.
	 */
	public void setMsg(String msg) {
		msgView.setText(msg);
	}

	/**
	 * With a listener set, the back key goes to it (whatever setCancelable says); without one the
	 * dialog's own handling applies.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && keyBackListener != null) {
			keyBackListener.onKeyBack(this);
			// Returning true consumes the key, so the dialog is neither cancelled nor closed by
			// it; the listener must dismiss it if that is needed.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	public interface OnKeyDownListener {
		void onKeyBack(Dialog dialog);
	}
}

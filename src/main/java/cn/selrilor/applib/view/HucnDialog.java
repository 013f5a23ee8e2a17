/*
 * Builds a rounded white dialog without a title bar, all in code. The Builder collects texts,
 * views and button listeners, and create assembles them into one vertical layout four fifths of
 * the screen wide. Each button passes the dialog and its which code to its listener, then
 * dismisses the dialog.
 */
package cn.selrilor.applib.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.selrilor.applib.utils.DisplayUtils;

/**
 * 通用提示框，由Builder构建
 */
public class HucnDialog extends Dialog {

	public HucnDialog(Context context) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The window's own background is cleared so that only the rounded white layout shows.
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	}

	public static class Builder {
		private Context context;
		private String title;
		/**
		 * Used only when a title string is set; setTitle(String) keeps this default.
		 */
		private int titleGravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
		private View titleView;
		private String message;
		private View contentView;
		private String positiveText, negativeText;
		private DialogInterface.OnClickListener positiveListener, negativeListener;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}

		public Builder setTitle(String title, int gravity) {
			this.title = title;
			this.titleGravity = gravity;
			return this;
		}

		/**
		 * Added below the title text when there is one; it does not replace it.
		 */
		public Builder setTitleView(View view) {
			this.titleView = view;
			return this;
		}

		public Builder setMessage(String message) {
			this.message = message;
			return this;
		}

		public Builder setContentView(View view) {
			this.contentView = view;
			return this;
		}

		public Builder setPositiveButton(String text, DialogInterface.OnClickListener listener) {
			this.positiveText = text;
			this.positiveListener = listener;
			return this;
		}

		public Builder setNegativeButton(String text, DialogInterface.OnClickListener listener) {
			this.negativeText = text;
			this.negativeListener = listener;
			return this;
		}

		/**
		 * Title text, title view, message, content view and the button row are stacked in that
		 * order; parts that were not set are left out. A button calls its listener and then closes
		 * the dialog.
		 */
		public HucnDialog create() {
			final HucnDialog dialog = new HucnDialog(context);
			int pad = DisplayUtils.dp2Px(15);
			LinearLayout layout = new LinearLayout(context);
			layout.setOrientation(LinearLayout.VERTICAL);
			layout.setPadding(pad, pad, pad, pad);
			GradientDrawable bg = new GradientDrawable();
			bg.setColor(Color.WHITE);
			bg.setCornerRadius(DisplayUtils.dp2Px(6));
			// setBackgroundDrawable is the older call, which also works before API 16.
			layout.setBackgroundDrawable(bg);
			if (title != null) {
				TextView titleTv = new TextView(context);
				titleTv.setText(title);
				titleTv.setTextSize(18);
				titleTv.setTextColor(Color.BLACK);
				titleTv.setGravity(titleGravity);
				titleTv.setPadding(0, 0, 0, pad);
				layout.addView(titleTv, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT));
			}
			if (titleView != null) {
				layout.addView(titleView);
			}
			if (message != null) {
				TextView messageTv = new TextView(context);
				messageTv.setText(message);
				messageTv.setTextSize(15);
				messageTv.setTextColor(Color.DKGRAY);
				layout.addView(messageTv);
			}
			if (contentView != null) {
				// A view added here must not already have a parent, or addView throws; calling
				// create twice with the same views does exactly that.
				layout.addView(contentView);
			}
			// The button row only exists when at least one button text was set; a listener without
			// text is ignored.
			if (positiveText != null || negativeText != null) {
				LinearLayout buttons = new LinearLayout(context);
				buttons.setPadding(0, pad, 0, 0);
				// The negative button goes first, so it sits on the left. Each button has width 0
				// and weight 1, so two buttons split the row equally and a single one fills it.
				if (negativeText != null) {
					buttons.addView(createButton(dialog, negativeText, negativeListener, DialogInterface.BUTTON_NEGATIVE),
							new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
				}
				if (positiveText != null) {
					buttons.addView(createButton(dialog, positiveText, positiveListener, DialogInterface.BUTTON_POSITIVE),
							new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
				}
				layout.addView(buttons);
			}
			// Four fifths of the screen width: a screen 1080 pixels wide gives 864.
			int width = context.getResources().getDisplayMetrics().widthPixels * 4 / 5;
			dialog.setContentView(layout, new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));
			return dialog;
		}

		/**
		 * Each button reports its which code, BUTTON_NEGATIVE or BUTTON_POSITIVE, to its listener.
		 */
		private Button createButton(final HucnDialog dialog, String text,
				final DialogInterface.OnClickListener listener, final int which) {
			Button button = new Button(context);
			button.setText(text);
			button.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (listener != null) {
						listener.onClick(dialog, which);
					}
					// Runs even when the listener is null, and only after the listener, so the
					// listener still sees the dialog open.
					dialog.dismiss();
				}
			});
			return button;
		}
	}
}

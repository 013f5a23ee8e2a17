/*
 * Wraps a single-line EditText and a "×" clear button in a horizontal row, and exposes a few
 * EditText setters. The text watcher, setDeleteEnable and setEditEnable all call updateDeleteView.
 * So the button follows the text, the enabled state and the delete flag.
 */
package cn.selrilor.applib.view;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.selrilor.applib.utils.DisplayUtils;

/**
 * 输入框，右侧带清除按钮
 */
public class HucnEditText extends LinearLayout {

	private EditText editText;
	private TextView deleteView;
	/**
	 * False by default, so the clear button stays hidden until setDeleteEnable(true) is called.
	 */
	private boolean deleteEnable;

	public HucnEditText(Context context) {
		super(context);
		init(context);
		// Made in code it is added with addView(view) and fills the row it is put in.
		setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
	}

	public HucnEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		editText = new EditText(context);
		editText.setSingleLine(true);
		// Width 0 with weight 1 lets the field take all the space the button leaves.
		addView(editText, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		deleteView = new TextView(context);
		deleteView.setText("×");
		deleteView.setTextSize(20);
		deleteView.setTextColor(Color.GRAY);
		int pad = DisplayUtils.dp2Px(8);
		deleteView.setPadding(pad, 0, pad, 0);
		deleteView.setVisibility(View.GONE);
		deleteView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clearing the text fires afterTextChanged, which hides the button again.
				editText.setText("");
			}
		});
		addView(deleteView);
		editText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				updateDeleteView();
			}
		});
	}

	/**
	 * The clear button shows only while deleting is on, the field is editable and holds text.
	 */
	private void updateDeleteView() {
		boolean show = deleteEnable && editText.isEnabled() && editText.length() > 0;
		deleteView.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	public void setMaxLength(int max) {
		// Replaces any filters already set; a max of 0 blocks all input.
		editText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(max) });
	}

	public void setDeleteEnable(boolean enable) {
		deleteEnable = enable;
		updateDeleteView();
	}

	public void setEditEnable(boolean enable) {
		editText.setEnabled(enable);
		updateDeleteView();
	}

	/**
	 * 1 密码, 2 文本, 其他按 InputType 设置
	 */
	public void setInputType(int type) {
		// TYPE_CLASS_TEXT is 1 and TYPE_CLASS_NUMBER is 2, so passing those constants gives a
		// password field and a plain text field. All other values reach the EditText unchanged.
		if (type == 1) {
			type = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
		} else if (type == 2) {
			type = InputType.TYPE_CLASS_TEXT;
		}
		editText.setInputType(type);
	}

	public void setHint(String hint) {
		editText.setHint(hint);
	}

	public void setText(String text) {
		editText.setText(text);
	}

	public Editable getText() {
		return editText.getText();
	}

	public void setSelection(int index) {
		// The index must lie within the current text, or EditText throws
		// IndexOutOfBoundsException.
		editText.setSelection(index);
	}
}

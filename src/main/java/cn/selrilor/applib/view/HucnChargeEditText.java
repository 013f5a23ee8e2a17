/*
 * An EditText that has a HucnTextWatcher attached by every constructor and sets the watcher's run
 * flag before a paste or copy is handled.
 */
package cn.selrilor.applib.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import cn.selrilor.applib.utils.HucnTextWatcher;

/**
 * 带格式化的EditView
 */
public class HucnChargeEditText extends EditText {
	private HucnTextWatcher hucnTextWatcher;

	public HucnChargeEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		hucnTextWatcher = new HucnTextWatcher(this);
		addTextChangedListener(hucnTextWatcher);
	}

	/**
	 * Delegates to the two-argument constructor, which registers the watcher once.
	 */
	public HucnChargeEditText(Context context) {
		this(context, null);
	}

	// Register the EditText with a TextWatcher
	public HucnChargeEditText(Context context, AttributeSet attrs) {
		super(context, attrs);

		hucnTextWatcher = new HucnTextWatcher(this);
		addTextChangedListener(hucnTextWatcher);
	}

	/**
	 * setRun(true) is called before super handles the menu item, so the flag is already set when
	 * pasted text reaches the watcher; other items pass through unchanged.
	 */
	public boolean onTextContextMenuItem(int id) {
		// 粘贴和复制的相同处理
		if (id == android.R.id.paste) {
			hucnTextWatcher.setRun(true);
		} else if (id == android.R.id.copy) {
			hucnTextWatcher.setRun(true);
		}
		return super.onTextContextMenuItem(id);
	}

}

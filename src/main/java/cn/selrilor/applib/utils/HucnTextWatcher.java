/*
 * Reformats an EditText as the user types. Any tabs are stripped out, then the characters are
 * regrouped in blocks of four, with tab characters at positions 4, 9, 14 and 19, and the caret is
 * moved to match. All the work happens in onTextChanged, which rewrites the field with setText.
 * The isSelf flag makes the nested callback that setText causes return at once. oldLenght
 * remembers the last formatted length so that the next change can be sorted into a deletion or an
 * insertion.
 */
package cn.selrilor.applib.utils;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

public class HucnTextWatcher implements TextWatcher {

	private EditText ed;
	private boolean isRun = false;// 下一次改变时是否按修改位置调整光标

	/**
	 * Starts at -1, so the very first change always takes the insertion branch.
	 */
	private int oldLenght = -1;

	public HucnTextWatcher(EditText ed) {
		this.ed = ed;
	}

	/**
	 * 下一次文本改变时是否按修改位置调整光标，使用一次后自动关闭
	 * 
	 * @param isRun
	 *            true：调整，false：不调整
	 */
	public void setRun(boolean isRun) {
		this.isRun = isRun;
	}

	@Override
	public void afterTextChanged(Editable s) {
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	private boolean isSelf = false;

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		if (isSelf) {
			isSelf = false;
			return;
		}
		// A change counts as a deletion when the text did not grow since the last formatting. The
		// one exception is a change at position 0 that both removed and added characters.
		if (oldLenght >= s.length()
				&& (start != 0 || before <= 0 || count == 0)) {// 删除字符
			StringBuffer newBuffer = new StringBuffer(s);   
			int index = start;
			// When the removed character was a tab, start sits at a separator slot, so the
			// character just before it is deleted too. For example, backspacing the tab in
			// 1234\t5678 leaves 12345678 with start 4; this drops the 4, and regrouping gives
			// 1235\t678.
			if (start == 4 || start == 9 || start == 14 || start == 19) {
				s = newBuffer.deleteCharAt(start - 1);
			}

			newBuffer = new StringBuffer(s.toString().replace("\t", ""));
			// The loop bound is read again after each insert, so a tab goes in only when at least
			// one character follows it. Eight characters give 1234\t5678, with no trailing tab.
			for (int i = 1; i < newBuffer.length(); i++) {
				switch (i) {
				case 4:
					newBuffer.insert(4, "\t");
					break;
				case 9:
					newBuffer.insert(9, "\t");
					break;
				case 14:
					newBuffer.insert(14, "\t");
					break;
				case 19:
					newBuffer.insert(19, "\t");
					break;
				default:
					break;
				}
			}

			// 当符号该改变时. 停止监听
			isSelf = true;
			ed.setText(newBuffer.toString());
			oldLenght = newBuffer.toString().length();
			// The caret goes back to where the change began, clamped to the new length. If it
			// would land just after a tab (5, 10, 15 or 20), it steps back before the tab.
			int select = index > oldLenght ? oldLenght : index;
			if (select == 5 || select == 10 || select == 15 || select == 20) {
				--select;
			}

			// 设置新的光标所在位置
			ed.setSelection(select);
		} else {
			int index = start;
			StringBuffer newBuffer = new StringBuffer(s.toString().replace(
					"\t", ""));
			for (int i = 1; i < newBuffer.length(); i++) {
				switch (i) {
				case 4:
					newBuffer.insert(4, "\t");
					break;
				case 9:
					newBuffer.insert(9, "\t");
					break;
				case 14:
					newBuffer.insert(14, "\t");
					break;
				case 19:
					newBuffer.insert(19, "\t");
					break;
				default:
					break;
				}
			}
			// Typing at a separator slot pushes the new character past the inserted tab, so the
			// caret target moves one further. For example, typing 5 after 1234 gives 1234\t5 with
			// start 4, index 5 and caret 6.
			if (start == 4 || start == 9 || start == 14 || start == 19) {
				index++;
			}

			// 当符号该改变时. 停止监听
			isSelf = true;
			ed.setText(newBuffer.toString());
			// 设置新的光标所在位置
			int select;
			if (newBuffer.toString().length() <= index) {
				select = newBuffer.toString().length();
			} else {
				select = index + 1;
			}

			// One-shot mode set by setRun. For an edit inside the text, the caret goes just after
			// the inserted characters, and it also counts the tab at a separator slot when nothing
			// was replaced. For an edit at the end, the caret goes to the end. The flag is then
			// cleared.
			if (isRun) {
				if (start + count < s.length()) { // 修改不在文本末尾
					int temp = 0;
					if (start == 4 || start == 9 || start == 14 || start == 19) {
						temp++;
					}

					if (before > 0) {
						select = start + count;
					} else {
						select = start + count + 1 + temp;
					}

				} else { // 修改在文本末尾
					select = newBuffer.toString().length();
				}
				isRun = !isRun;
			}

			// The caret is capped at 23, the position after the third character past the tab at
			// 19.
			ed.setSelection(select > 23 ? 23 : select);
			oldLenght = newBuffer.toString().length();
		}
	}
}

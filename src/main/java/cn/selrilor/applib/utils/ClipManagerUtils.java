/*
 * Puts the given string on the system clipboard as plain text and replaces whatever it held;
 * despite the method name, nothing is read back.
 */
package cn.selrilor.applib.utils;

import android.content.Context;
import android.text.ClipboardManager;

public class ClipManagerUtils {
	public static void copyFromBoard(Context ctx,
			String copyData) {

		ClipboardManager mClipboardManager = (ClipboardManager) ctx
				.getSystemService(ctx.CLIPBOARD_SERVICE);
		mClipboardManager.setText(copyData);

	}
}

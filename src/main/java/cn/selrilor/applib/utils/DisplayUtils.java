/*
 * Reads the screen size in pixels and converts dp values to pixels.
 */
package cn.selrilor.applib.utils;

import android.app.Activity;
import android.content.res.Resources;
import android.util.DisplayMetrics;

public class DisplayUtils {
	/**
	 * @return {宽, 高} 像素
	 */
	public static int[] getScreenWH(Activity activity) {
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		return new int[] { dm.widthPixels, dm.heightPixels };
	}

	public static int dp2Px(int dp) {
		// Uses the system density and rounds half up: 15dp at density 1.5 gives 22.5 + 0.5 = 23,
		// cast to 23.
		return (int) (dp * Resources.getSystem().getDisplayMetrics().density + 0.5f);
	}
}

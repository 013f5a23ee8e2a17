// Stand-in for the UnionPay payment plugin that a game ships as a jar: starts the plugin's pay screen with the order.
package com.unionpay;

import android.app.Activity;
import android.content.Intent;

/**
 * Always returns 0 after launching payActivity for result, request code 10.
 */
public class UPPayAssistEx {

	private static final int REQUEST_CODE = 10;

	public static int startPayByJAR(Activity activity, Class<?> payActivity, String spId, String sysProvider, String orderInfo, String mode) {
		Intent intent = new Intent(activity, payActivity);
		intent.putExtra("spId", spId);
		intent.putExtra("sysProvider", sysProvider);
		intent.putExtra("orderInfo", orderInfo);
		intent.putExtra("mode", mode);
		activity.startActivityForResult(intent, REQUEST_CODE);
		return 0;
	}
}

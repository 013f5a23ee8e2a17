// Stand-in for the UnionPay payment plugin that a game ships as a jar: its pay screen shows the order,
// reports it unpaid and returns the plugin's result extra "pay_result" = "fail".
package com.unionpay.uppay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Every exit through finish(), the button included, sets RESULT_OK with the fail extra, so callers
 * must read pay_result, not the result code.
 */
public class PayActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		TextView title = new TextView(this);
		title.setText("银联支付");
		TextView order = new TextView(this);
		order.setText(getIntent().getStringExtra("orderInfo"));
		TextView state = new TextView(this);
		state.setText("未支付");
		Button back = new Button(this);
		back.setText("返回");
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		layout.addView(title);
		layout.addView(order);
		layout.addView(state);
		layout.addView(back);
		setContentView(layout);
	}

	@Override
	public void finish() {
		Intent data = new Intent();
		data.putExtra("pay_result", "fail");
		setResult(RESULT_OK, data);
		super.finish();
	}
}

/*
 * Builds a reply bar by inflating a layout with a text field and a send button. Pressing send
 * passes the field's text to the registered OnClickSendMsg and then empties the field. Touch
 * listeners set on the bar are attached to the text field instead.
 */
package cn.selrilor.applib.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import cn.selrilor.applib.utils.RP;

public class ReplayBottomView extends LinearLayout implements View.OnClickListener {

	private Context context;
	private Button reply_send;
	private EditText reply_content;
	private OnClickSendMsg onClickSendMsg;

	public void setListener(OnClickSendMsg l) {
		this.onClickSendMsg = l;
	}
	public ReplayBottomView(Context context) {
		super(context);
		this.context = context;
	}
	@Override
	public void setOnTouchListener(OnTouchListener l) {
		// Goes to the text field, not the bar, so callers see touches on the input area.
		reply_content.setOnTouchListener(l);
	}
	public ReplayBottomView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		LayoutInflater.from(context).inflate(
				RP.layout(context, "hucn_bottom_reply_layout"), this);
		reply_send = (Button) findViewById(RP.id(context, "reply_send"));
		reply_content = (EditText) findViewById(RP.id(context, "reply_content"));
		reply_send.setOnClickListener(this);
	}

	public interface OnClickSendMsg {
		void onClick(String content);
	}

	@Override
	public void onClick(View v) {
		// The id is looked up by name at run time through RP, the same way the constructor found
		// the button.
		if(v.getId() == RP.id(context,"reply_send")){
			if(reply_content.getText().toString() !=null){
				onClickSendMsg.onClick(reply_content.getText().toString());
			}
			// The field is cleared only after the callback has read the text, so the listener gets
			// what was typed before it is wiped.
			reply_content.setText("");
		}
	}

}

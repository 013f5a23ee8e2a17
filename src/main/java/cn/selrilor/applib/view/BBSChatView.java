/*
 * Shows a chat thread as a vertical list of message bubbles inside linLayout, which comes from the
 * inflated background layout. addView picks the "me" or "other" bubble by comparing the sender's
 * id with the given uid, and fills in the avatar, the HTML content and the time. It can tag the
 * bubble so that updateItemView can find it later and bind it to newer message data. A long press
 * on a bubble opens a popup to copy the text or delete the message on the server.
 */
package cn.selrilor.applib.view;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.text.ClipboardManager;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.selrilor.applib.bitmap.BitmapManager;
import cn.selrilor.applib.bitmap.ImageLoader;
import cn.selrilor.applib.biz.HUCNDataCenter;
import cn.selrilor.applib.core.AjaxCallBack;
import cn.selrilor.applib.model.MessageInfo;
import cn.selrilor.applib.service.LibService;
import cn.selrilor.applib.utils.DateUtils;
import cn.selrilor.applib.utils.DisplayUtils;
import cn.selrilor.applib.utils.L;
import cn.selrilor.applib.utils.RP;
import cn.selrilor.applib.utils.ToastUtil;

public class BBSChatView extends LinearLayout {
	private Context context;
	private ViewGroup linLayout;
	private BitmapManager bitmapManager;
	/**
	 * Holds the last non-empty photo URL seen on one of the user's own messages, or the one set by
	 * updateItemView; own bubbles show it in place of the message's URL.
	 */
	private String sendUserAvator;

	public BBSChatView(Context context) {
		this(context, null);
	}

	public BBSChatView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		bitmapManager = ImageLoader.getInstance(context).getBitmapManager(context, RP.drawable(context, "hucn_default_avator"));

		inflate(context, RP.layout(context, "hucn_chatview_bg"), this);
		linLayout = (ViewGroup) findViewById(RP.id(context, "hucn_chating_scrollview_lay"));
	}

	/**
	 * 添加消息
	 * 
	 * @param data
	 * @param tag
	 *            用来更新内容
	 * */
	public void addView(Long uid, MessageInfo data, String tag, int index) {
		long id = data.getSendUser().getId();

		View view;

		// uid is unboxed for this comparison, so a null uid throws.
		if (id == uid) {// my
			if (!TextUtils.isEmpty(data.getSendUser().getPhotoUrl())) {
				sendUserAvator = data.getSendUser().getPhotoUrl();
			}

			view = LayoutInflater.from(context).inflate(RP.layout(context, "hucn_chating_view_me"), null);
		} else {
			view = LayoutInflater.from(context).inflate(RP.layout(context, "hucn_chating_view_other"), null);
		}

		L.i("my uid=" + uid + ",to uid =" + id);
		final ImageView chating_image = (ImageView) view.findViewById(RP.id(context, "hucn_chating_image"));
		String avator = data.getSendUser().getPhotoUrl();
		if (id == uid && !TextUtils.isEmpty(sendUserAvator)) {
			avator = sendUserAvator;
		}

		bitmapManager.display(chating_image, ImageLoader.getRealUrl(avator));

		TextView chating_content = (TextView) view.findViewById(RP.id(context, "hucn_chating_content"));
		if (!TextUtils.isEmpty(data.getContent())) {
			chating_content.setText(Html.fromHtml(data.getContent() + ""));
		}

		final View textViewLay = view.findViewById(RP.id(context, "hucn_text_view_lay"));
		TextView time = (TextView) view.findViewById(RP.id(context, "hucn_chating_content_time"));
		time.setText(DateUtils.getTime(data.getTime()));

		// Without a tag, updateItemView can't find this bubble. The text layout gets the tag and
		// the avatar gets "img" plus the tag, e.g. "42" and "img42".
		if (tag != null) {
			textViewLay.setTag(tag);
			chating_image.setTag("img" + tag);
		}

		textViewLay.setOnLongClickListener(new OnLongClickListener(data));

		// A negative index appends at the end; otherwise the bubble is inserted at that position,
		// e.g. 0 puts it at the top.
		if (index >= 0) {
			linLayout.addView(view, index);
		} else {
			linLayout.addView(view);
		}
	}

	/**
	 * 更新消息
	 * 
	 * @param tag
	 * @param data
	 */
	public void updateItemView(String tag, MessageInfo data) {
		// Matches the tags set in addView; each lookup gives null when no bubble carries the tag.
		final View textViewLay = linLayout.findViewWithTag(tag);
		final ImageView iv = (ImageView) linLayout.findViewWithTag("img" + tag);

		// The avatar is only filled in while no own photo URL is known yet.
		if (TextUtils.isEmpty(sendUserAvator)) {
			sendUserAvator = data.getSendUser().getPhotoUrl();
			bitmapManager.display(iv, ImageLoader.getRealUrl(sendUserAvator));
		}

		if (textViewLay != null) {
			// Rebinds the long press so that copy and delete act on the new data, such as its id.
			textViewLay.setOnLongClickListener(new OnLongClickListener(data));
		}

		invalidate();
	}

	/**
	 * 删除所有消息
	 */
	public void removeAll() {
		linLayout.removeAllViews();
	}

	/**
	 * The count includes bubbles hidden by delete, since they stay in the container.
	 */
	public int ViewSize() {
		return linLayout.getChildCount();
	}

	public int getContentHeight() {
		// This is the height from the last layout pass, so it is 0 before the first one.
		return linLayout.getHeight();
	}

	private class OnLongClickListener implements android.view.View.OnLongClickListener {
		private MessageInfo info;

		public OnLongClickListener(MessageInfo data) {
			this.info = data;
		}

		@Override
		public boolean onLongClick(View v) {
			showToast(info, v);
			// Returning false reports the long click as not consumed.
			return false;
		}
	}

	/**
	 * The popup is placed above the pressed view: a y offset of minus its height moves it to the
	 * view's top, and 50dp more lifts it further, e.g. height 120 px and 50dp as 150 px give -270.
	 */
	private void showToast(final MessageInfo data, final View view) {
		View contentView = LayoutInflater.from(context).inflate(RP.layout(context, "hucn_pop_menu_layout"), null);
		final PopupWindow window = new PopupWindow(contentView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);

		contentView.findViewById(RP.id(context, "hucn_pop_copy_btn")).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				window.dismiss();
				copy(data);
			}
		});

		contentView.findViewById(RP.id(context, "hucn_pop_del_btn")).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				window.dismiss();
				// Hides the parent of the pressed view rather than removing it from linLayout.
				delete(data);
				((ViewGroup) view.getParent()).setVisibility(View.GONE);
			}
		});

		// 设置一些属性
		window.setBackgroundDrawable(new BitmapDrawable());
		window.setOutsideTouchable(true);
		window.setFocusable(true);

		// 显示位置
		window.showAsDropDown(view, 0, -view.getHeight() - DisplayUtils.dp2Px(50));
	}

	private void copy(MessageInfo info) {
		// Gets a handle to the clipboard service.
		ClipboardManager cmb = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);

		// Null content copies an empty string; anything else is trimmed first.
		cmb.setText(info.getContent() == null ? "" : info.getContent().trim());
		ToastUtil.showMessage(context, "复制成功");
	}

	private void delete(MessageInfo info) {
		final int id = info.getId();

		// The toast appears before the request is started, and the empty callback ignores its
		// result.
		ToastUtil.showMessage(context, "已删除");

		HUCNDataCenter.getInstance().startTask(context, new LibService(), "deleteMessageById", new AjaxCallBack<Object>() {

		}, new Object[] { id }, false, true);
	}

}

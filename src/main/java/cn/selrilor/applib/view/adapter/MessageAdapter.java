/*
 * Binds messages to rows showing the other party's avatar and nickname, the post time, the
 * HTML-rendered content and an unread flag. Which party counts as the other depends on uid: if the
 * current user sent the message, the receiver is shown, otherwise the sender. Binding a message
 * the current user sent also sets its viewed flag in the shared list, so such rows never show the
 * unread marker. Avatars go through one BitmapManager created in the constructor.
 */
package cn.selrilor.applib.view.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.selrilor.applib.bitmap.BitmapManager;
import cn.selrilor.applib.bitmap.ImageLoader;
import cn.selrilor.applib.model.MessageInfo;
import cn.selrilor.applib.utils.DateUtils;
import cn.selrilor.applib.utils.RP;

import java.util.List;

public class MessageAdapter extends BaseAdapter {

	private Context context;

	private List<MessageInfo> list;
	private BitmapManager manager;
	/**
	 * Compared with each message's sender id to decide whose name and avatar the row shows.
	 */
	private long uid ;

	public MessageAdapter(Context context,long uid, List<MessageInfo> list) {
		super();
		this.context = context;
		this.uid=uid;
		this.list = list;
		// Created once per adapter from ImageLoader, with the default avatar drawable resource;
		// every row's avatar is displayed through it.
		manager=ImageLoader.getInstance(context).getBitmapManager(context, RP.drawable(context, "hucn_default_avator"));
	}

	@Override
	public int getCount() {
		// Unlike the other adapters here, there is no null check, so the list must be non-null.
		return list.size();
	}

	@Override
	public Object getItem(int arg0) {
		return list.get(arg0);
	}

	@Override
	public long getItemId(int arg0) {
		return arg0;
	}

	@Override
	public View getView(final int position, View contentView, ViewGroup arg2) {

		// Views are inflated and looked up only for new rows; recycled rows reuse the holder from
		// their tag.
		if (contentView == null) {
			ViewHolder holder = new ViewHolder();
			contentView = LayoutInflater.from(context).inflate(RP.layout(context, "hucn_message_list_adapter") , null);
			holder.message_friends_image = (ImageView) contentView.findViewById(RP.id(context, "hucn_message_friends_image"));
			holder.message_post_time = (TextView) contentView.findViewById(RP.id(context, "hucn_massage_post_time"));
			holder.message_friends_name = (TextView) contentView.findViewById(RP.id(context, "hucn_messaege_friend_name"));
			holder.messgae_last_content = (TextView) contentView.findViewById(RP.id(context, "hucn_massage_last_content"));
			holder.deleteBtn = (Button) contentView.findViewById(RP.id(context, "hucn_message_delete_btn"));
			holder.flagView =(ImageView) contentView.findViewById(RP.id(context, "hucn_message_flag"));
			contentView.setTag(holder);
		}

		ViewHolder holder = (ViewHolder) contentView.getTag();
		String avator = "";
		// A sent message counts as read: the model is changed here during binding, so the flag
		// below is hidden for it.
		if(list.get(position).getSendUser().getId() == uid){
			list.get(position).setIsView(1);
			avator=list.get(position).getTakeUser().getPhotoUrl();
			holder.message_friends_name.setText(list.get(position).getTakeUser().getNickName());
		}else{
			avator=list.get(position).getSendUser().getPhotoUrl();
			holder.message_friends_name.setText(list.get(position).getSendUser().getNickName());
		}
		
		// The stored photo path is passed through ImageLoader.getRealUrl before display.
		manager.display(holder.message_friends_image, ImageLoader.getRealUrl(avator));
		// Only an isView value of 0 shows the unread marker; any other value hides it.
		if(list.get(position).getIsView()==0){
			holder.flagView.setVisibility(View.VISIBLE);
		}else{
			holder.flagView.setVisibility(View.GONE);
		}
		holder.message_post_time.setText(DateUtils.getTime(list.get(position).getTime()));
		// Content is parsed as HTML, so tags in the message render as formatting.
		holder.messgae_last_content.setText(Html.fromHtml(list.get(position).getContent()));
		return (contentView);
	}

	class ViewHolder {
		ImageView message_friends_image;
		TextView message_post_time;
		TextView message_friends_name;
		TextView messgae_last_content;
		Button deleteBtn;
		ImageView flagView;
	}

}

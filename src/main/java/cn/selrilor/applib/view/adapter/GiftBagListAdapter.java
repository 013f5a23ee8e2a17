/*
 * Binds a list of gift bags to list rows showing the icon, name, description and remaining share,
 * each row in one of three button states: claimed (card number plus copy button), fully handed
 * out, or claimable. The claim button sends a request through HUCNDataCenter. Its callback writes
 * the result into the shared GiftBag list, then either redraws the row's holder directly or, if
 * that view now shows another row, calls notifyDataSetChanged. The copy button reads the card from
 * the list at click time. Tapping the row starts HucnActivity for a result, with the bag's fields
 * in a Bundle.
 */
package cn.selrilor.applib.view.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.selrilor.applib.bitmap.ImageLoader;
import cn.selrilor.applib.biz.HUCNDataCenter;
import cn.selrilor.applib.core.AjaxCallBack;
import cn.selrilor.applib.model.GetForm;
import cn.selrilor.applib.model.GiftBag;
import cn.selrilor.applib.model.Response;
import cn.selrilor.applib.service.LibService;
import cn.selrilor.applib.ui.HucnActivity;
import cn.selrilor.applib.ui.fragment.GiftBagDetailFragment;
import cn.selrilor.applib.ui.fragment.GiftBagListFragment;
import cn.selrilor.applib.utils.ClipManagerUtils;
import cn.selrilor.applib.utils.RP;
import cn.selrilor.applib.utils.ToastUtil;

import java.util.List;

public class GiftBagListAdapter extends BaseAdapter {

	/**
	 * Used for inflating, RP resource lookups and toasts; the row click also casts it to Activity,
	 * so it must be one there.
	 */
	private Context context;
	/**
	 * Held by reference and written into by the claim callback (claimed flag, card, part), so
	 * getView and the copy listener see claim results without a reload.
	 */
	private List<GiftBag> list;
	
	public GiftBagListAdapter(Context context, List<GiftBag> list) {
		super();
		this.context = context;
		this.list = list;
	}

	@Override
	public int getCount() {
		// A null list yields zero rows, so getItem and getView are never asked for one.
		return (list == null) ? 0 : list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids shift when the list changes.
		return position;
	}

	@Override
	public View getView(int position, View contentView, ViewGroup arg2) {
		// A holder is built only when a view is first inflated. Recycled views reuse the holder in
		// their tag, so each branch below must reset every view it relies on, or the previous
		// row's state shows through.
		if (contentView == null) {
			ViewHolder holder = new ViewHolder();
			contentView = LayoutInflater.from(context).inflate(RP.layout(context, "hucn_item_gift_bag_detail"), null);
			holder.layout = (RelativeLayout) contentView.findViewById(RP.id(context, "gift_list_detail_layout"));
			holder.image = (ImageView) contentView.findViewById(RP.id(context, "gift_list_detail_image"));
			holder.text = (TextView) contentView.findViewById(RP.id(context, "gift_list_detail_name"));
			holder.content = (TextView) contentView.findViewById(RP.id(context, "gift_list_detail_content"));
			holder.part = (TextView) contentView.findViewById(RP.id(context, "gift_list_detail_percent"));
			holder.precent = (ProgressBar) contentView.findViewById(RP.id(context, "gift_list_detail_pb"));
			holder.get = (TextView) contentView.findViewById(RP.id(context, "gift_detail_start"));
			holder.copy = (TextView) contentView.findViewById(RP.id(context, "gift_detail_copy"));
			contentView.setTag(holder);
		}

		ViewHolder holder = (ViewHolder) contentView.getTag();
		// Records which row this view now shows; pending claim callbacks compare against it to
		// detect that the view was reused.
		holder.position = position;
		ImageLoader.getInstance(context).display(holder.image, list.get(position).getIconUrl());
		holder.text.setText(list.get(position).getName());
		holder.content.setText("" + list.get(position).getDescrip());
		// The part is the handed-out share in percent; the label and the bar show 100 minus it,
		// truncated, e.g. 37.6 gives (int)62.4 = 62, shown as "剩62%".
		double parts = list.get(position).getPart();
		holder.part.setText("剩" + (int)(100 - parts) + "%");
		// The claimed check comes first, so a claimed bag shows its card even if its part has
		// reached 100.
		if (list.get(position).isAlready()) {
			holder.get.setVisibility(View.GONE);
			holder.copy.setVisibility(View.VISIBLE);
			holder.copy.setClickable(false);
			holder.part.setVisibility(View.GONE);
			holder.precent.setVisibility(View.GONE);
			holder.content.setVisibility(View.VISIBLE);
			holder.content.setText("卡号:" + list.get(position).getCard());
		} else if (parts == 100) {
			holder.get.setVisibility(View.VISIBLE);
			// Clears any claim listener left from a claimable row this view showed before, so the
			// sold-out button sends nothing.
			holder.get.setOnClickListener(null);
			holder.get.setText("已发完");
			holder.get.setBackgroundResource(RP.drawable(context, "hucn_white_btn"));
			holder.get.setTextColor(Color.BLACK);
			holder.get.setPadding(15, 10, 15, 10);
			holder.copy.setVisibility(View.GONE);
			holder.part.setVisibility(View.VISIBLE);
			holder.precent.setVisibility(View.VISIBLE);
		} else {
			holder.get.setVisibility(View.VISIBLE);
			holder.get.setText("领取");
			holder.get.setBackgroundResource(RP.drawable(context, "hucn_blue_btn"));
			holder.get.setTextColor(Color.WHITE);
			holder.get.setPadding(20, 10, 15, 10);
			holder.copy.setVisibility(View.GONE);
			holder.part.setVisibility(View.VISIBLE);
			holder.precent.setVisibility(View.VISIBLE);
			holder.content.setVisibility(View.VISIBLE);
			// 领取按钮的点击响应
			holder.get.setOnClickListener(new OnGetBtnClickListener(holder , position,  list.get(position)));
		}
		// Bound for every row; the listener looks the card up by position when clicked, so it
		// copies a card claimed after binding.
		holder.copy.setOnClickListener(new OnCopyClickListener(position));

		holder.precent.setProgress((int)(100 - parts));
		holder.layout.setOnClickListener(new OnLayoutClickListener(position, list.get(position)));
		return (contentView);
	}

	/**
	 * Holds the row's child views, found once per inflated view and stored as its tag, plus the
	 * position it currently shows.
	 */
	class ViewHolder {
		RelativeLayout layout;		// 总面板的布局
		ImageView image;			// 礼包图片
		TextView text;				// 游戏名称
		TextView content;			// 描述
		TextView part;				// 还剩
		TextView get;				// 领取按钮
		TextView copy;				// 拷贝按钮
		ProgressBar precent;		// 进度条
		int position;				// 所显示的行
	}
	
	/**
	 * 领取按钮的点击监听器
	 */
	private class OnGetBtnClickListener implements OnClickListener {
		
		/**
		 * Source of the game, server and type sent in the claim request.
		 */
		private GiftBag bag;
		/**
		 * Kept to redraw the row on success or failure, but only while holder.position still
		 * equals position.
		 */
		private ViewHolder holder;
		private int position;
		
		OnGetBtnClickListener(ViewHolder holder, int position, GiftBag bag) {
			this.bag = bag;
			this.holder = holder;
			this.position = position;
		}

		/**
		 * Sends a claim request for this bag's game, server and type. The result is written to
		 * the list and drawn straight into the holder's views while they still show this row.
		 */
		@Override
		public void onClick(View v) {
			// The form is built from the bag at click time and passed as the only argument of the
			// "getGameCardResponse" task run on a new LibService.
			GetForm getForm = new GetForm();
			getForm.setGameId(bag.getGameId());
			getForm.setServerId(bag.getServerId());
			getForm.setType(bag.getType());
			HUCNDataCenter.getInstance().startTask(context, new LibService(), "getGameCardResponse", new AjaxCallBack<Object>() {

				@Override
				public void onSuccess(Object t) {
					super.onSuccess(t);
					// A null result is ignored without any message or state change.
					if (t != null) {
						Response status = (Response) t;
						// A response without a total only shows "error"; the bag and row stay
						// claimable.
						if (status.getTotal() == null) {
							ToastUtil.showMessage(context, "error");
						} else if (status.getTotal().getStatus().getName().equals("success")) {
							ToastUtil.showMessage(context, "已成功领取");
							// The card number is taken from the first gamecard entry of the
							// response.
							final String copyText = status.getTotal().getGamecard().get(0).getCard();
							// The list is updated before the reuse check, so either path (direct
							// redraw or notifyDataSetChanged) shows the claimed state.
							list.get(position).setAlready(true);
							list.get(position).setCard(copyText);
							// A row reused meanwhile for another bag is not drawn on; the list is
							// drawn again instead.
							if (holder.position != position) {
								notifyDataSetChanged();
								return;
							}
							holder.content.setText("卡号:" + copyText);
							holder.get.setVisibility(View.GONE);
							holder.copy.setVisibility(View.VISIBLE);
							holder.part.setVisibility(View.GONE);
							holder.precent.setVisibility(View.GONE);
							// Replaces the position-based copy listener with one holding the card
							// string directly; the next getView binds the position-based one
							// again.
							holder.copy.setOnClickListener(new OnClickListener() {

								@Override
								public void onClick(View arg0) {
									ClipManagerUtils.copyFromBoard(context, copyText);
									ToastUtil.showMessage(context, "卡号已成功复制");
								}
							});
						} else {
							// Any non-success status shows the server's first message and marks
							// the bag handed out. The row then gets the sold-out look with 0%
							// left.
							ToastUtil.showMessage(context, status.getTotal().getStatus().getMsg().get(0));
							// A part of 100 makes getView pick the sold-out branch on any later
							// redraw.
							list.get(position).setPart(100);
							if (holder.position != position) {
								notifyDataSetChanged();
								return;
							}
							// Mirrors the sold-out branch of getView by hand; the bar is set to 0,
							// which is 100 minus the new part.
							holder.get.setText("已发完");
							holder.precent.setProgress(0);
							holder.part.setText("剩余0%");
							holder.get.setBackgroundResource(RP.drawable(context, "hucn_white_btn"));
							holder.get.setTextColor(Color.BLACK);
							holder.get.setPadding(15, 10, 15, 10);
						}
					}
				}
			}, new Object[] { getForm }, false, false);
		}
	}
	
	/**
	 * 拷贝按钮的点击监听器
	 */
	private class OnCopyClickListener implements OnClickListener {
		
		/**
		 * Captured at bind time; the card itself is read only on click.
		 */
		private int position;
		
		OnCopyClickListener(int postion) {
			this.position = postion;
		}
		
		@Override
		public void onClick(View v) {
			ClipManagerUtils.copyFromBoard(context, list.get(position).getCard());
			ToastUtil.showMessage(context, "卡号已成功复制");
		}
	}
	
	/**
	 * 总面板布局的点击监听器
	 */
	private class OnLayoutClickListener implements OnClickListener {
		
		/**
		 * Captured at bind time, so the detail screen gets the bag's field values as they were
		 * when the row was drawn.
		 */
		private GiftBag bag;
		private int position;
		
		OnLayoutClickListener(int position, GiftBag bag) {
			this.bag = bag;
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			// Packs the bag's fields for HucnActivity, plus the row index and the detail and list
			// fragment tags under "module" and "fragment".
			Bundle b = new Bundle();
			b.putInt("gameId", bag.getGameId());
			b.putInt("serverId", bag.getServerId());
			b.putInt("type", bag.getType());
			b.putString("gameIcon", bag.getIconUrl());
			b.putString("gameContent", bag.getDescrip());
			b.putString("gameName", bag.getName());
			b.putString("gameUsage", bag.getUse());
			b.putBoolean("isAlready", bag.isAlready());
			b.putString("gameCard", bag.getCard());
			b.putDouble("parts", bag.getPart());
			b.putInt("index", position);
			b.putString("module", GiftBagDetailFragment.TAG);
			b.putString("fragment", GiftBagListFragment.TAG);
			// Started with request code 0 via a cast of context, which therefore must be an
			// Activity.
			Intent intent = new Intent(context, HucnActivity.class);
			intent.putExtras(b);
			((Activity)context).startActivityForResult(intent, 0);
		}
	}
}

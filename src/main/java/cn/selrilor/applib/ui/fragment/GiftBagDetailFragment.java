/*
 * Shows one gift pack from the values in mBundle and lets the user claim it. initData picks one of
 * three states: already claimed shows the card code and a copy action, parts equal to 100 shows a
 * finished label, and otherwise the button calls getTheGift. A successful claim switches the
 * screen to the claimed state in place. On leaving, initResult writes the card, the index and the
 * claimed flag into the activity result so the list screen can update its row.
 */
package cn.selrilor.applib.ui.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.selrilor.applib.bitmap.ImageLoader;
import cn.selrilor.applib.biz.HUCNDataCenter;
import cn.selrilor.applib.core.AjaxCallBack;
import cn.selrilor.applib.model.GetForm;
import cn.selrilor.applib.model.Response;
import cn.selrilor.applib.service.LibService;
import cn.selrilor.applib.ui.base.HucnFragment;
import cn.selrilor.applib.utils.ClipManagerUtils;
import cn.selrilor.applib.utils.RP;
import cn.selrilor.applib.utils.ToastUtil;

public class GiftBagDetailFragment extends HucnFragment implements OnClickListener {

	public static final String TAG = GiftBagDetailFragment.class.getName();
	private View view;
	private TextView name, content, usage;
	private ImageView icon;
	private Button get;
	/**
	 * Card code, taken from the bundle or from a successful claim. The copy listeners read this
	 * field at click time.
	 */
	private String card;
	private TextView code, copy;
	/**
	 * Whether the user holds this gift. It is sent back in the result.
	 */
	private boolean isAlready;

	@Override
	protected View initView() {
		// Built once, so the bundle is read only when the view is first created.
		if (view == null) {
			view = inflater.inflate(RP.layout(getMainActivity(), "hucn_gift_bag_detail"), null);
			getInfView();
			initData();
		}
		setTitleLayout("礼包详情", RP.drawable(getMainActivity(), "hucn_btn_back"), 0, this);
		return view;
	}

	private void getInfView() {
		name = (TextView) view.findViewById(RP.id(getMainActivity(), "gift_particulars_text"));
		icon = (ImageView) view.findViewById(RP.id(getMainActivity(), "gift_particulars_image"));
		get = (Button) view.findViewById(RP.id(getMainActivity(), "gift_particulars_get"));
		content = (TextView) view.findViewById(RP.id(getMainActivity(), "gift_particulars_content"));
		usage = (TextView) view.findViewById(RP.id(getMainActivity(), "gift_particulars_usage"));
		code = (TextView) view.findViewById(RP.id(getMainActivity(), "gift_particulars_card_text"));
		copy = (TextView) view.findViewById(RP.id(getMainActivity(), "gift_particulars_copy"));
	}

	private void initData() {
		card = mBundle.getString("gameCard");
		String cardName = mBundle.getString("gameName");
		String iconUrl = mBundle.getString("gameIcon");
		String cardContent = mBundle.getString("gameContent");
		String cardUsage = mBundle.getString("gameUsage");
		isAlready = mBundle.getBoolean("isAlready");
		// Compared with 100 exactly, so a value such as 99.5 still shows the claim button.
		double parts = mBundle.getDouble("parts");
		name.setText(cardName);
		ImageLoader.getInstance(getMainActivity()).display(icon, iconUrl);
		content.setText(cardContent);
		usage.setText(cardUsage + "");
		if (isAlready) {
			get.setVisibility(View.GONE);
			copy.setVisibility(View.VISIBLE);
			code.setText("卡号:" + card);
			copy.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					ClipManagerUtils.copyFromBoard(getMainActivity(), card);
					ToastUtil.showMessage(getMainActivity(), "卡号已成功复制");
				}
			});
		} else if (parts == 100) {
			// A finished gift only gets a new label and style. No click listener is set in this
			// branch.
			get.setText("已发完");
			get.setBackgroundResource(RP.drawable(getMainActivity(), "hucn_white_btn"));
			get.setTextColor(Color.BLACK);
			get.setPadding(15, 10, 15, 10);
		} else {
			get.setText("领取");
			get.setClickable(true);
			get.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					// The ids are read from the bundle at click time and passed into the server
					// request.
					int gameId = mBundle.getInt("gameId");
					int serverId = mBundle.getInt("serverId");
					int type = mBundle.getInt("type");
					getTheGift(gameId, serverId, type);
				}

			});
		}
	}

	private void getTheGift(int gameId, int serverId, int type) {
		GetForm request = new GetForm();
		request.setGameId(gameId);
		request.setServerId(serverId);
		request.setType(type);
		HUCNDataCenter.getInstance().startTask(getMainActivity(), new LibService(), "getGameCardResponse", new AjaxCallBack<Object>() {

			@Override
			public void onSuccess(Object obj) {
				super.onSuccess(obj);
				if (obj != null) {
					Response response = (Response) obj;
					// A reply with no total counts as a failure and shows the default message.
					if (response.getTotal() == null) {
						ToastUtil.showMessage(getMainActivity(), "领取礼包失败");
					} else if (response.getTotal().getStatus().getName().equals("success")) {
						isAlready = true;
						ToastUtil.showMessage(getMainActivity(), "已成功领取");
						card = response.getTotal().getGamecard().get(0).getCard();
						code.setText("卡号:" + card);
						get.setVisibility(View.GONE);
						copy.setVisibility(View.VISIBLE);
						copy.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View arg0) {
								ClipManagerUtils.copyFromBoard(getMainActivity(), card);
								ToastUtil.showMessage(getMainActivity(), "卡号已成功复制");
							}
						});
					} else {
						// Uses the first server message when the list has one; otherwise it shows
						// the default failure text.
						String message = "领取礼包失败";
						if (response.getTotal().getStatus().getMsg() != null && response.getTotal().getStatus().getMsg().size() > 0) {
							message = response.getTotal().getStatus().getMsg().get(0);
						}
						ToastUtil.showMessage(getMainActivity(), message);
					}
				}
			}
		}, new Object[] { request }, true, false);
	}

	@Override
	protected String setTag() {
		return TAG;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == RP.id(getMainActivity(), "hucn_left_btn")) {
			// The result is written before leaving, so the caller receives it.
			initResult();
			this.getMainActivity().onBackPressed();
		}
	}

	@Override
	public boolean onKeyBack() {
		// The hardware back key goes through the same result step as the title's back button.
		initResult();
		return super.onKeyBack();
	}

	/**
	 * Result code 1 and the extras index, code and isAlready match what
	 * GiftBagListFragment.onActivityResult checks. code is added only when a card is known, so
	 * otherwise the list keeps its stored card.
	 */
	private void initResult() {
		Intent intent = new Intent();
		if (!TextUtils.isEmpty(card)) {
			intent.putExtra("code", card);
		}

		intent.putExtra("index", mBundle.getInt("index"));
		intent.putExtra("isAlready", isAlready);
		// Passes back the fragment name given in the bundle, under the same key.
		intent.putExtra("fragment", mBundle.getString("fragment"));
		getMainActivity().setResult(1, intent);
	}

}

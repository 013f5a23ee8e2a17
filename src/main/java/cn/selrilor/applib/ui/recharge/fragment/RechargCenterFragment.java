/*
 * Shows the recharge center: account, amount and game details plus a grid of payment methods, and
 * hands the shared bundle to the chosen payment screen. initView picks a portrait or landscape
 * layout, getInfView fills the fixed views and the grid, and initData renders from the bundle at
 * once, then again when the recharge info request returns. The fetched limits, unit and message
 * are written into mBundle, which each grid entry passes to its target fragment through replace. A
 * screen change rebuilds the view in place and keeps the fetched info, so no second request is
 * made.
 */
package cn.selrilor.applib.ui.recharge.fragment;

import android.content.res.Configuration;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.selrilor.applib.biz.HUCNDataCenter;
import cn.selrilor.applib.core.AjaxCallBack;
import cn.selrilor.applib.model.RechargModel;
import cn.selrilor.applib.model.RechargeInfo;
import cn.selrilor.applib.service.LibService;
import cn.selrilor.applib.ui.HucnActivity;
import cn.selrilor.applib.utils.DisplayUtils;
import cn.selrilor.applib.utils.RP;
import cn.selrilor.applib.utils.ToastUtil;
import cn.selrilor.applib.view.adapter.RechargSelectAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 类说明:充值中心
 */
public class RechargCenterFragment extends PayFragment implements View.OnClickListener, AdapterView.OnItemClickListener{

	/**
	 * Class name used as this fragment's tag, in the same way the other payment screens' TAGs are
	 * passed to replace.
	 */
	public static final String TAG = RechargCenterFragment.class.getName();
	private View view;
	private GridView hucn_recharg_gv;
	/**
	 * Recharge info from the server. It stays null until the request succeeds, and while it is
	 * null only bundle values are shown.
	 */
	private RechargeInfo info;
	
	@Override
	protected View initView() {
		
		((HucnActivity)getMainActivity()).hideSoftInput();
		getMainActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED );
		// The layout is chosen by the current orientation on every initView call, so the rebuild
		// after a rotation picks the matching one.
		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
			view = inflater.inflate(RP.layout(getMainActivity(), "hucn_recharg_center_layout"), null);
		}else{
			view = inflater.inflate(RP.layout(getMainActivity(), "hucn_recharg_center_layout_h"), null);
		}
		setTitleLayout(getString(RP.string(getMainActivity(), "hucn_recharg_center")), RP.drawable(getMainActivity(), "hucn_btn_back"), 0, this);
		getInfView();
		initData();
		return view;
	}

	private void getInfView(){
		((TextView)view.findViewById(RP.id(getMainActivity(), "hucn_price_tv"))).setText(100+"");
		hucn_recharg_gv = (GridView)view.findViewById(RP.id(getMainActivity(), "hucn_recharg_select_gv"));
		RechargSelectAdapter adapter = new RechargSelectAdapter(getMainActivity(),initRechargModels());
		hucn_recharg_gv.setAdapter(adapter);
		hucn_recharg_gv.setOnItemClickListener(this);
		((TextView)view.findViewById(RP.id(getMainActivity(), "hucn_account_tv"))).setText(mBundle.getString("username"));
		
		// Landscape uses three columns and portrait two, so six entries (five when payType is 1)
		// fill two or three rows.
		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
			//横屏 
    		hucn_recharg_gv.setNumColumns(3);
		}else if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
			hucn_recharg_gv.setNumColumns(2);
			// With no preset amount the money block is never made visible, so the goods block is
			// re-anchored below the account row and left-aligned to it, with a 5dp left margin and
			// a 10dp top margin.
			if(TextUtils.isEmpty(mBundle.getString("amount"))){
				LinearLayout layout = (LinearLayout) view.findViewById(RP.id(getMainActivity(), "hucn_good_lay"));
				RelativeLayout.LayoutParams params = (android.widget.RelativeLayout.LayoutParams) layout.getLayoutParams();
				params.addRule(RelativeLayout.BELOW,RP.id(getMainActivity(), "hucn_account_lay"));
				params.addRule(RelativeLayout.ALIGN_LEFT,RP.id(getMainActivity(), "hucn_account_lay"));
				params.leftMargin = DisplayUtils.dp2Px(5);
				params.topMargin = DisplayUtils.dp2Px(10);
				layout.setLayoutParams(params);
			}
		}
	}
	
	@Override
	protected String setTag() {
		return TAG;
	}


	private void initData() {
		// Only the first call sends a request; after a rotation, info is kept and the view is just
		// refilled.
		if(info==null){
			// The bundle holds the game id as an int, which is widened to long for the request
			// parameters.
			long gameId = mBundle.getInt("gameId");
			HUCNDataCenter.getInstance().startTask(getMainActivity(), 
					new LibService(), 
					"rechargeInfo", 			 
					new AjaxCallBack<Object>() {

						@Override
						public void onSuccess(Object t) {
							super.onSuccess(t);
							// Any other result, including null, leaves info null and shows an
							// error toast.
							if(t instanceof RechargeInfo){
								info = (RechargeInfo) t;
								initViewData();
							}else{
								ToastUtil.showMessage(getMainActivity(), "获取充值参数错误");
							}
						}
					}
			, new Object[]{gameId},
			false,false);
		}
		
		// Runs at once, before the async result arrives, so bundle-driven text appears first; the
		// callback calls it again once info is set.
		initViewData();
	}


	private void initViewData() {
		TextView union_num_tv = (TextView) view.findViewById(RP.id(getMainActivity(), "hucn_good_union_num_tv"));
		
		if(TextUtils.isEmpty(mBundle.getString("amount"))){
			((TextView) view.findViewById(RP.id(getMainActivity(), "hucn_good_tv"))).setText(RP.string(getMainActivity(), "hucn_current_good"));
			union_num_tv.setVisibility(View.GONE);
		}else{
			String amount = mBundle.getString("amount");
			((LinearLayout) view.findViewById(RP.id(getMainActivity(), "hucn_money_lay"))).setVisibility(View.VISIBLE);
			((TextView)view.findViewById(RP.id(getMainActivity(), "hucn_price_tv"))).setText(amount);
			((TextView) view.findViewById(RP.id(getMainActivity(), "hucn_good_tv"))).setText(RP.string(getMainActivity(), "hucn_recharge_exchang"));
			
			int converted = 0;
			if(info != null && info.getSetting() != null){
				// Converted units are amount times the setting's rate, truncated by the int cast:
				// amount 6.55 with rate 10 gives 65.5, shown as 65. Until info arrives, the count
				// view is left unchanged.
				converted = (int) (Double.valueOf(amount) * info.getSetting().getRate());
				union_num_tv.setVisibility(View.VISIBLE);
				union_num_tv.setText(String.valueOf(converted));
			}
		}
		
		if(info != null){
			if(info.getGameName() != null){
				// The server name is appended only when it is non-empty; otherwise the game name
				// is followed by a trailing space.
				String server = "";
				if(!TextUtils.isEmpty(info.getServerName())) 
					server = info.getServerName();
				((TextView)view.findViewById(RP.id(getMainActivity(), "hucn_game_info_tv"))).setText("区服："+info.getGameName()+" "+server);
			}
			
			if(info.getSetting()!= null){
				((TextView) view.findViewById(RP.id(getMainActivity(), "hucn_good_union_tv"))).setText(info.getSetting().getUnit());
				// The message is stored only when it is non-empty, so an earlier message in the
				// bundle survives an empty one.
				if(!TextUtils.isEmpty(info.getSetting().getMessage())){
					mBundle.putString("message", info.getSetting().getMessage());
				}
			}
			if(info.getSetting() != null && info.getSetting().getUnit() != null){
				mBundle.putString("unit", info.getSetting().getUnit());
			}
			// The limits go into the shared bundle so that the payment screen opened from the grid
			// can read them.
			mBundle.putDouble("minRmb", info.getMinRmb());
			mBundle.putDouble("maxRmb", info.getMaxRmb());
			mBundle.putDouble("maxDollor", info.getMaxDollor());
			mBundle.putDouble("minDollor", info.getMinDollor());

		}
	}

	@Override
	protected void changeScreen() {
		super.changeScreen();
		updateView();
	}
	
	private void updateView(){
		// Swaps the view in place: it detaches the view, rebuilds it through initView (which
		// reassigns the field) and attaches the new view to the same parent. The view must already
		// be attached, because getParent is dereferenced.
		ViewGroup viewGroup = (ViewGroup) view.getParent();//获取parent为了removeView
		viewGroup.removeView(view);
		view = null;
		initView();
		viewGroup.addView(view);
	}

	@Override
	public void onClick(View v) {
		if(v.getId()==RP.id(getMainActivity(), "hucn_left_btn")){
			getMainActivity().onBackPressed();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The position indexes the list built by initRechargModels, and each model's own listener
		// does the navigation.
		RechargModel model = (RechargModel) parent.getAdapter().getItem(position);
		model.getListener().OnClick();
	}
	
	private List<RechargModel> initRechargModels(){
		List<RechargModel> models = new ArrayList<RechargModel>();
		
		// The card entry is left out when payType is 1, which moves every later entry one grid
		// position earlier.
		if(mBundle.getInt("payType") != 1){
			models.add(getCardRecharg());//点卡支付 
		}
		
		models.add(getAlipayRecharg());//支付宝充值
		models.add(getTenpayRecharg());//财付通充值
		models.add(getPayPalRecharg());//PayPal充值
		models.add(getUPPayRecharg(getString(RP.string(getMainActivity(), "hucn_recharg_union_card_tv")), RP.drawable(getMainActivity(), "hucn_recharg_union_card_img")));
		models.add(getUPPayRecharg(getString(RP.string(getMainActivity(), "hucn_recharg_unionpay_tv")), RP.drawable(getMainActivity(), "hucn_recharg_unionpay_img")));
		return models;
	}
	
	private RechargModel getCardRecharg(){
		RechargModel model = new RechargModel();
		model.setName(getString(RP.string(getMainActivity(), "hucn_recharg_telephone_tv")));
		model.setResId(RP.drawable(getMainActivity(), "hucn_recharg_telephone_img"));
		model.setListener(new RechargModel.OnClickListener() {
			@Override
			public void OnClick() {
				// Rate and unit are copied only once info has loaded; before that, the card screen
				// gets whatever the bundle already holds.
				if(info != null && info.getSetting() != null){
					mBundle.putInt("rate", info.getSetting().getRate());
					mBundle.putString("unit", info.getSetting().getUnit());
				}
				((HucnActivity)getMainActivity()).replace(mBundle, RechargCenterCard.TAG);
			}
		});
		return model;
	}
	
	private RechargModel getAlipayRecharg(){
		RechargModel model = new RechargModel();
		model.setName(getString(RP.string(getMainActivity(), "hucn_recharg_alipay_tv")));
		model.setResId(RP.drawable(getMainActivity(), "hucn_recharg_alipay_img"));
		model.setListener(new RechargModel.OnClickListener() {
			@Override
			public void OnClick() {
				((HucnActivity)getMainActivity()).replace(mBundle, RechargCenterAlipay.TAG);
			}
		});
		return model;
	}
	
	private RechargModel getTenpayRecharg(){
		RechargModel model = new RechargModel();
		model.setName(getString(RP.string(getMainActivity(), "hucn_recharg_tenpay_tv")));
		model.setResId(RP.drawable(getMainActivity(), "hucn_recharg_tenpay_img"));
		model.setListener(new RechargModel.OnClickListener() {
			@Override
			public void OnClick() {
				((HucnActivity)getMainActivity()).replace(mBundle, RechargCenterTenpay.TAG);
			}
		});
		return model;
	}
	
	private RechargModel getPayPalRecharg(){
		RechargModel model = new RechargModel();
		model.setName(getString(RP.string(getMainActivity(), "hucn_recharg_payple_tv")));
		model.setResId(RP.drawable(getMainActivity(), "hucn_recharg_payple_img"));
		model.setListener(new RechargModel.OnClickListener() {
			@Override
			public void OnClick() {
				((HucnActivity)getMainActivity()).replace(mBundle, RechargCenterPayPal.TAG);
			}
		});
		return model;
	}
	
	private RechargModel getUPPayRecharg(final String name,int icon){
		RechargModel model = new RechargModel();
		model.setName(name);
		model.setResId(icon);
		model.setListener(new RechargModel.OnClickListener() {
			@Override
			public void OnClick() {
				// Both UnionPay entries open the same fragment, and the stored payname tells it
				// which entry was tapped.
				mBundle.putString("payname", name);
				((HucnActivity)getMainActivity()).replace(mBundle, RechargCenterUnion.TAG);
			}
		});
		return model;
	}

}

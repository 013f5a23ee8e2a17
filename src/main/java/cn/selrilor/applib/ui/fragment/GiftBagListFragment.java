/*
 * Loads the gift packs of one game, chosen by gameId in mBundle, into a ListView and keeps its
 * rows in step with the detail screen. The list object is created once and handed to the adapter.
 * The server reply is appended to it and onActivityResult edits single rows, and each change is
 * followed by notifyDataSetChanged. A search button is added to the activity's page-layout
 * container only when the bundle's search flag is true.
 */
package cn.selrilor.applib.ui.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import cn.selrilor.applib.biz.HUCNDataCenter;
import cn.selrilor.applib.core.AjaxCallBack;
import cn.selrilor.applib.model.GiftBag;
import cn.selrilor.applib.model.GiftForm;
import cn.selrilor.applib.model.GiftPageBean;
import cn.selrilor.applib.service.LibService;
import cn.selrilor.applib.ui.HucnActivity;
import cn.selrilor.applib.ui.base.HucnFragment;
import cn.selrilor.applib.utils.RP;
import cn.selrilor.applib.view.adapter.GiftBagListAdapter;

import java.util.ArrayList;
import java.util.List;

public class GiftBagListFragment extends HucnFragment implements OnClickListener {
	
	public static final String TAG = GiftBagListFragment.class.getName();
	private View view;
	private ListView listView;
	private GiftBagListAdapter adapter;
	private List<GiftBag> list = null;

	@Override
	protected View initView() {
		// Built and loaded once; later calls reuse the rows already loaded.
		if (view == null) {
			view = inflater.inflate(RP.layout(getMainActivity(), "hucn_gift_bag_list_detail"), null);
			getInfView();
			initData();
		}
		setTitleLayout(mBundle.getString("gameName"),RP.drawable(getMainActivity(), "hucn_btn_back"), 0, this);
		if(mBundle.getBoolean("search")){addSearchBtn();}
		return view;
	}
	
	@SuppressLint("InflateParams")
	private void addSearchBtn(){
		RelativeLayout lay =  (RelativeLayout) inflater.inflate(
				RP.layout(getMainActivity(), "hucn_download_tip"), null);
		LinearLayout layout = (LinearLayout) this.getMainActivity().findViewById(
				RP.id(getMainActivity(), "hucn_setting_page_layout"));
		// Emptied first, so repeated initView calls add only one search button.
		layout.removeAllViews();
		layout.addView(lay);
		layout.setVisibility(View.VISIBLE);	
		layout.findViewById(RP.id(getMainActivity(),
				"hucn_download_btn")).setBackgroundResource(RP.drawable(getMainActivity(), "hucn_btn_search"));
		 layout.findViewById(RP.id(this.getMainActivity(),"hucn_download_btn")).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				((HucnActivity)getMainActivity()).replace(mBundle,GiftBagSearchFragment.TAG);
			}
		});
	}

	private void getInfView() {
		list = new ArrayList<GiftBag>();
		listView = (ListView) view.findViewById(RP.id(getMainActivity(), "gift_list_detail_listview"));
		adapter = new GiftBagListAdapter(getMainActivity(), list);
		listView.setAdapter(adapter);
	}

	private void initData() {
		int gameId = mBundle.getInt("gameId");
		GiftForm request = new GiftForm();
		request.setpN(1);
		request.settN(100);
		request.setGameId(gameId);
		// The request sets pN to 1 and tN to 100. The extra string argument is built from the
		// method name and the id, so gameId 12 gives "getGiftDetail12".
		HUCNDataCenter.getInstance().getData(getMainActivity(), new LibService(), "getGiftDetail",
				new AjaxCallBack<Object>() {
					@Override
					public void onSuccess(Object obj) {
						super.onSuccess(obj);
						if (obj != null) {
							GiftPageBean bean = (GiftPageBean) obj;
							// A reply without a page bean or a record list leaves the list
							// unchanged.
							if(bean.getPageBean()==null||bean.getPageBean().getRecordList()==null){
								return;
							}
							list.addAll(bean.getPageBean().getRecordList());
							adapter.notifyDataSetChanged();
						}
					}
				}, new Object[] { request }, true, true,"getGiftDetail"+gameId,false,true);
	}

	@Override
	protected String setTag() {
		return TAG;
	}
	
	@Override
	public void onClick(View v) {
		if (v.getId() == RP.id(getMainActivity(), "hucn_left_btn")) {
			this.getMainActivity().onBackPressed();
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Applies a result from the detail screen only when requestCode is 0, resultCode is 1 and
		// the index falls inside the list. With three rows, index 3 is ignored. A missing index
		// reads as 0 and updates the first row.
		if (requestCode == 0 && resultCode == 1 && data != null && list != null && list.size() > data.getIntExtra("index", 0)) {
			int index = data.getIntExtra("index", 0);
			// An empty code keeps the stored card, but isAlready is overwritten on every accepted
			// result and is false when the extra is absent.
			if (!TextUtils.isEmpty(data.getStringExtra("code"))) {
				list.get(index).setCard(data.getStringExtra("code"));
			}
			list.get(index).setAlready(data.getBooleanExtra("isAlready", false));
			adapter.notifyDataSetChanged();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

}

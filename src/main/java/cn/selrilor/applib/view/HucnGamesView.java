/*
 * Shows a list of games that have gift packs. The constructor starts one fetch through
 * HUCNDataCenter. The callback appends the returned cards to the shared list and refreshes the
 * adapter, and a tap opens that game's gift page.
 */
package cn.selrilor.applib.view;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.selrilor.applib.biz.HUCNDataCenter;
import cn.selrilor.applib.biz.PageManager;
import cn.selrilor.applib.core.AjaxCallBack;
import cn.selrilor.applib.model.GameCardList;
import cn.selrilor.applib.model.GameCardListModel;
import cn.selrilor.applib.service.LibService;
import cn.selrilor.applib.view.adapter.GameCardListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 有礼包的游戏列表，点击进入该游戏的礼包列表
 */
public class HucnGamesView extends ListView implements AdapterView.OnItemClickListener {

	private Context context;
	private List<GameCardList> list;
	private GameCardListAdapter adapter;

	public HucnGamesView(Context context) {
		super(context);
		this.context = context;
		// The adapter keeps this same list; results are added to it.
		list = new ArrayList<GameCardList>();
		adapter = new GameCardListAdapter(context, list);
		setAdapter(adapter);
		setOnItemClickListener(this);
		// The request starts at construction, so every new instance fetches again.
		getGamesFromWeb();
	}

	private void getGamesFromWeb() {
		HUCNDataCenter.getInstance().startTask(context, new LibService(), "getGameCardList",
				new AjaxCallBack<Object>() {
					@Override
					public void onSuccess(Object t) {
						super.onSuccess(t);
						// A null result or a model without cards leaves the list empty.
						if (t != null && ((GameCardListModel) t).getGamecard() != null) {
							list.addAll(((GameCardListModel) t).getGamecard());
							// The ListView only redraws after this notice.
							adapter.notifyDataSetChanged();
						}
					}
				}, new Object[] {}, true, true);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The adapter's getItem gives the position only, so the game is read from the list.
		GameCardList game = list.get(position);
		// context must be an Activity, or this cast throws ClassCastException.
		PageManager.go2Gifts((Activity) context, game.getId(), game.getName(), true);
	}
}

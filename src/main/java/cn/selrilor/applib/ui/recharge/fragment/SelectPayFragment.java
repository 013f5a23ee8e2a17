/*
 * Lets the user choose a game and one of its servers before a prepaid recharge. initView loads the
 * game list from the web, and the first game is preselected and its server list requested. The
 * first entry of that server list is then preselected in turn. Picking another game in the drop
 * view resets the server and requests that game's servers. The gameId and serverId fields carry
 * the choice, with 0 meaning none, and the next button passes them on in a new bundle to the
 * recharge page.
 */
package cn.selrilor.applib.ui.recharge.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;

import cn.selrilor.applib.biz.HUCNDataCenter;
import cn.selrilor.applib.biz.PageManager;
import cn.selrilor.applib.core.AjaxCallBack;
import cn.selrilor.applib.service.LibService;
import cn.selrilor.applib.utils.RP;
import cn.selrilor.applib.utils.ToastUtil;
import cn.selrilor.applib.view.DropView;
import cn.selrilor.applib.view.HucnEditText;
import cn.selrilor.applib.view.adapter.GamesAdapter;
import cn.selrilor.applib.view.adapter.ServersAdapter;
import cn.selrilor.vo.Game_Server;
import cn.selrilor.vo.Game_VO;
import cn.selrilor.vo.Server_VO;

import java.util.List;

@SuppressLint("WrongViewCast")
public class SelectPayFragment extends PayFragment implements View.OnClickListener {
	private View view;
	private HucnEditText gameEdit;// 游戏
	private HucnEditText serverEdit;// 游戏区
	private DropView gamesDropView;
	private DropView serversDropView;
	/**
	 * Id of the chosen game, or 0 before any is set; also checked in the server callback to drop
	 * answers for an earlier game.
	 */
	private long gameId;
	/**
	 * Id of the chosen server, or 0 when none is chosen; reset to 0 whenever the game changes.
	 */
	private long serverId;
	public static final String TAG =SelectPayFragment.class.getName();

	@SuppressLint("WrongViewCast")
	@Override
	protected View initView() {
		// Inflation, view lookups and the game request happen once, while the title bar is set on
		// every call.
		if (view == null) {
			view = inflater.inflate(
					RP.layout(getMainActivity(), "hucn_select_prepay_layout"),
					null);
			 gamesDropView = (DropView) view.findViewById(RP.id(getMainActivity(),
					"hucn_games_drop_view"));
			 serversDropView = (DropView) view.findViewById(RP.id(getMainActivity(),
					"hucn_servers_drop_view"));
			 gameEdit = (HucnEditText) view.findViewById(RP.id(getMainActivity(),
					"hucn_games_tv"));
			 serverEdit = (HucnEditText) view.findViewById(RP.id(
					getMainActivity(), "hucn_servers_tv"));
			view.findViewById(RP.id(getMainActivity(), "hucn_pre_pay_next_btn"))
					.setOnClickListener(this);
			
			getGamesFromWeb();
		}
		setTitleLayout("预充", RP.drawable(getMainActivity(),
				"hucn_btn_back"), 0, this);
		return view;
	}

	@Override
	protected String setTag() {
		return TAG;
	}
	
	
	private void getGamesFromWeb() {
		HUCNDataCenter.getInstance().startTask(
						getMainActivity(),
						new LibService(),
						"rechargeGameList",
						 new AjaxCallBack<Object>() {
							@Override
							public void onSuccess(Object t) {
								super.onSuccess(t);
									// Only a Game_VO array is accepted, matched by class name;
									// null or other results leave the game list unbound.
									if (t != null&&t.getClass().getName().equals(Game_VO[].class.getName())){
										Game_VO[] infos = (Game_VO[]) t;
										initAdapter(infos);
									}
							}
						},
						new Object[]{true},
						 false,
						false
						);
	}

	/**
	 * 获取游戏服务区
	 * 
	 * @param gameId
	 */
	private void getServersById(long gameId) {

		HUCNDataCenter.getInstance().startTask(
				getMainActivity(), 
				new LibService(), 
				"rechargeServerList",
				 new AjaxCallBack<Object>() {
					@Override
					public void onSuccess(Object t) {
						super.onSuccess(t);
						// A late answer for a game no longer chosen is not shown.
						if(t!=null&&gameId==SelectPayFragment.this.gameId){
							Game_Server servers=(Game_Server)t;
							
							initServersAdapter(servers.getServerList());
						}
					}
				},
				new Object[]{gameId},
				 false,
				false
				);
	}

	/**
	 * 初始化游戏区充值服务的适配器
	 */
	private void initServersAdapter(List<Server_VO> list) {
		if (list != null) {
			DropView.IClickListener iClickListener = initDropListener(serverEdit);
			ServersAdapter adapter = new ServersAdapter(getMainActivity(), list);
			// Binds the server list to its drop view. A null list leaves the drop view and
			// serverId untouched, and an empty list binds but selects nothing.
			serversDropView.initData(view.findViewById(RP.id(getMainActivity(),
					"hucn_servers_layout")), adapter, iClickListener);
			if (list.size() > 0) {
				serverId = list.get(0).getServerId();
				initData(serverEdit, list.get(0).getName());
			}
		}
	}

	/**
	 * 初始化游戏服务适配器
	 */
	private void initAdapter(Game_VO[] infos) {
		DropView.IClickListener iClickListener = initDropListener(gameEdit);
		GamesAdapter adapter = new GamesAdapter(getMainActivity(), infos);
		gamesDropView.initData(view.findViewById(RP.id(getMainActivity(),
				"hucn_games_layout")), adapter, iClickListener);
		// The adapter is bound even for a null or empty array, but a default game and its server
		// request only follow when at least one game exists.
		if (infos != null && infos.length > 0) {
			gameId = infos[0].getId();
			initData(gameEdit, infos[0].getName());
			getServersById(infos[0].getId());
		}
	}

	/**
	 * 给控件设置初始化的字符串
	 */
	private void initData(HucnEditText tv, String string) {
		tv.setText(string);
		// Puts the cursor after the text, e.g. a name of six characters gives position 6.
		tv.setSelection(string.length());
	}

	/**
	 * 点击事件
	 */
	private DropView.IClickListener initDropListener(final HucnEditText tv) {
		return new DropView.IClickListener() {
			@Override
			public void click(int position, Object object) {
				String name = "";
				// Compares by reference to tell which drop view fired. Picking a game drops the
				// server chosen before and chains into a new server list request.
				if (tv == gameEdit) {
					Game_VO game_VO = (Game_VO) object;
					name = game_VO.getName();
					gameId = game_VO.getId();
					serverId = 0;
					initData(serverEdit, "");
					getServersById(game_VO.getId());// 获取服务区
				} else if (tv == serverEdit) {
					Server_VO server_VO = (Server_VO) object;
					serverId = server_VO.getServerId();
					name = server_VO.getName();
				}
				initData(tv, name);
			}

			@Override
			public void clean(Object object) {
			}

			@Override
			public void hide() {
			}
		};
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == RP.id(getMainActivity(), "hucn_left_btn")) {
			getMainActivity().finish();
		} else if (v.getId() == RP.id(getMainActivity(), "hucn_pre_pay_next_btn")) {
			// 0 means nothing has been chosen, so each check stops with a toast before leaving the
			// page.
			if(gameId==0){
				ToastUtil.showMessage(getMainActivity(),"请选择游戏");
				return;
			}
			if(serverId==0){
				ToastUtil.showMessage(getMainActivity(),"请选择游戏服务区");
				return;
			}
			go2Pay();
		}
	}

	private void go2Pay() {
		Bundle bundle=new Bundle();
		// The recharge fragments read these keys with getBoolean, getInt and getString, so the
		// long ids are narrowed to int here.
		bundle.putBoolean("prepay", true);
		bundle.putInt("gameId", (int)gameId);
		bundle.putInt("serverId", (int)serverId);
		bundle.putString("username", mBundle.getString("username"));
		PageManager.recharge(getMainActivity(), bundle);
	}
}

/*
 * Collects a game, a server and an account before recharge, in a prepay or a normal mode. Game
 * lists are cached per mode, and server lists in map under a key of mode plus game id; each is
 * fetched only when missing. Picking a game resets the server and loads that game's servers, and
 * the first entries are chosen by default. The next button checks the input; normal mode must pass
 * a role check before go2Pay hands the choice to PageManager.recharge in a Bundle, while prepay
 * goes straight there.
 */
package cn.selrilor.applib.view;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Spinner;

import cn.selrilor.applib.biz.HUCNDataCenter;
import cn.selrilor.applib.biz.PageManager;
import cn.selrilor.applib.core.AjaxCallBack;
import cn.selrilor.applib.service.LibService;
import cn.selrilor.applib.utils.RP;
import cn.selrilor.applib.utils.ToastUtil;
import cn.selrilor.applib.view.adapter.GamesAdapter;
import cn.selrilor.applib.view.adapter.ServersAdapter;
import cn.selrilor.vo.Game_Server;
import cn.selrilor.vo.Game_VO;
import cn.selrilor.vo.Server_VO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PrePayLayout extends LinearLayout implements View.OnClickListener {
	/**
	 * Must be set before prepay mode can show its empty-list dialog, whose confirm button calls
	 * hasNoPrePayData.
	 */
	private ICallBack callBack;
	private Spinner gamesSpinner;
	private Spinner serversSpinner;
	private DropView gamesDropView;
	private DropView serversDropView;
	private HucnEditText accountText;
	/**
	 * Current mode; the network callbacks read it to tell whether a late answer still applies.
	 */
	private boolean prePay = false;
	private Context context;
	/**
	 * 0 means nothing chosen, and onClick refuses to continue while either id is 0.
	 */
	private long gameId;
	private long serverId;
	private String account;
	/**
	 * Cached game lists: prePayGames holds the prepay list and normalGames the normal one.
	 */
	private Game_VO [] prePayGames;
	private Game_VO [] normalGames;
	/**
	 * Keys join the mode and the game id as text, e.g. "true42" for game 42 in prepay mode.
	 */
	private Map<String, List<Server_VO>> map;
	
	public PrePayLayout(Context context) {
		super(context);
		init(context);
	}

	public PrePayLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	private void init(Context context) {
		this.context = context;
		map = new HashMap<String, List<Server_VO>>();
		LayoutInflater.from(context).inflate(RP.layout(context, "hucn_pre_pay_layout"), this);
		gamesDropView = (DropView) findViewById(RP.id(context, "hucn_games_drop_view"));
		serversDropView = (DropView) findViewById(RP.id(context, "hucn_servers_drop_view"));
		gamesSpinner = (Spinner) findViewById(RP.id(context, "hucn_games_tv"));
		serversSpinner = (Spinner) findViewById(RP.id(context, "hucn_servers_tv"));
		gamesDropView.setOnClickListener(this);
		serversDropView.setOnClickListener(this);
		accountText = (HucnEditText) findViewById(RP.id(context, "hucn_account_tv"));
		findViewById(RP.id(context, "hucn_pre_pay_next_btn")).setOnClickListener(this);
		// The normal-mode list is requested as soon as the form is built.
		getGamesFromWeb(false);
	}
	
	public void initAdapter(boolean prepay) {
		// The choice is cleared before the cached list is shown or a fetch starts, so a fetch
		// leaves gameId and serverId at 0 until it answers.
		initData(prepay);
		if (prepay) {
			if (prePayGames == null) {
				getGamesFromWeb(prepay);
			} else {
				initAdapter(prePayGames);
			}
		} else {
			if (normalGames == null) {
				getGamesFromWeb(prepay);
			} else {
				initAdapter(normalGames);
			}
		}
	}
	
	private void initData(boolean prepay) {
		gameId = 0;
		serverId = 0;
		prePay = prepay;
	}
	
	private void getGamesFromWeb(final boolean prepay) {
		HUCNDataCenter.getInstance().getData(context, new LibService(), "rechargeGameList", new AjaxCallBack<Object>() {
        	@Override
        	public void onSuccess(Object t) {
        		super.onSuccess(t);
        		// Anything but a Game_VO[] is ignored, checked by class name.
        		if (t == null || !t.getClass().getName().equals(Game_VO[].class.getName())) {
        			return;
        		}
        		Game_VO[] games = ((Game_VO [])t);
        		if (prepay) {
        			prePayGames = games;
        		} else {
        			normalGames = games;
        		}
        		// Only a list for the form's current mode fills the spinner.
        		if (prepay == prePay) {
        			initAdapter(games);
        		}
        	}
        }, new Object[]{prepay}, false, true, "rechargeGameList"+prepay, true, false);
	}
	
	private void getServersById(final long gameId){
		HUCNDataCenter.getInstance().getData(context, new LibService(), "rechargeServerList", new AjaxCallBack<Object>() {
        	@Override
        	public void onSuccess(Object t) {
        		super.onSuccess(t);
        		if(t==null){
        			return;
        		}
        		StringBuilder stringBuilder = new StringBuilder();
        		// The key uses the requested game id, not the field, with the mode at the time of
        		// the answer.
        		String key = stringBuilder.append(prePay).append(gameId).toString(); 
        		Game_Server servers = (Game_Server) t;
        		map.put(key, servers.getServerList());
        		// A late answer for a game no longer chosen is kept but not shown.
        		if (gameId == PrePayLayout.this.gameId) {
        			initServersAdapter(servers.getServerList());
        		}
        	}
        }, new Object[]{gameId},false,true,"rechargeServerList"+gameId,true,false);
	}
	
	
	
	private void initServersAdapter(List<Server_VO> serverList) {
		if (serverList != null) {
            ServersAdapter adapter = new ServersAdapter(context, serverList);
            // The selection listeners are attached only after a server list is shown; setting them
            // again replaces the old ones.
            gamesSpinner.setOnItemSelectedListener(initDropListener(gamesSpinner));
            serversSpinner.setOnItemSelectedListener(initDropListener(serversSpinner));
            serversSpinner.setAdapter(adapter);
            // An empty list leaves serverId 0, so the form cannot be sent.
            if (serverList.size() > 0) {
            	serverId = serverList.get(0).getServerId();
            	serversSpinner.setSelection(0);
            }
		}
	}
	
	private void initAdapter(Game_VO[] infos) {
		GamesAdapter adapter = new GamesAdapter(context, infos);
		gamesSpinner.setAdapter(adapter);
		// With no games the server spinner is emptied, and prepay mode also tells the user there
		// is nothing to prepay.
		if (infos!= null && infos.length > 0 ) {
			gameId = infos[0].getId();
			gamesSpinner.setSelection(0);
			initServerAdapter(infos[0].getId());
		} else {
			List<Server_VO> serverList = new ArrayList<Server_VO>();
			initServersAdapter(serverList);
			if (prePay) {
				showTipDialog();
			}
		}
	}

	private void initServerAdapter(long gameid) {
		StringBuilder stringBuilder = new StringBuilder();
		// The key uses the field gameId; every caller sets it to gameid first, so both agree.
		String key = stringBuilder.append(prePay).append(gameId).toString();
		if(map.containsKey(key)){
			initServersAdapter(map.get(key));
		}else{
			getServersById(gameid);
		}
	}

	private AdapterView.OnItemSelectedListener initDropListener(final Spinner spinner) {
		return new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,long id) {
				if (spinner == gamesSpinner) {
					Game_VO game = (Game_VO) 
							((GamesAdapter) parent.getAdapter()).getItem(position);
					gameId = game.getId();
					// A new game clears the server until its list arrives and sets the first one.
					serverId = 0;
					initServerAdapter(game.getId());
				} else if (spinner == serversSpinner) {
					Server_VO server = (Server_VO) 
							((ServersAdapter) parent.getAdapter()).getItem(position);
					serverId = server.getServerId();
				}
				if (callBack != null) {
					// The callback receives the chosen Game_VO or Server_VO.
					callBack.selectSomething(parent.getAdapter().getItem(position));
				}
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		};
	}
	
	@Override
	public void onClick(View v) {
		if (v.getId() == RP.id(context, "hucn_pre_pay_next_btn")) {
			account = accountText.getText().toString();
			// Checked in order account, game, server; the first missing one shows a toast and
			// stops.
			if (TextUtils.isEmpty(account)) {
				ToastUtil.showMessage(context, "请输入游戏帐号");
				return;
			} else if (gameId == 0) {
				ToastUtil.showMessage(context, "请选择游戏");
				return;
			} else if (serverId == 0) {
				ToastUtil.showMessage(context, "请选择游戏服务区");
				return;
			} 
			// In normal mode go2Pay runs only from the role check's success callback.
			if (!prePay) {
				checkRole(account, gameId, serverId);
			} else {
				go2Pay();
			}
		} else if (v.getId() == RP.id(context, "hucn_games_drop_view")) {
			gamesSpinner.performClick();
		} else if (v.getId() == RP.id(context, "hucn_servers_drop_view")){
			serversSpinner.performClick();
		}
	}

	private void go2Pay() {
		Bundle bundle = new Bundle();
		bundle.putBoolean("prepay", prePay);
		// Ids are cast to int for the Bundle, so values outside the int range would be cut.
		bundle.putInt("gameId", (int) gameId);
		bundle.putInt("serverId",(int) serverId);
		bundle.putString("username", account);
		PageManager.recharge((Activity)context, bundle);
	}

	private void checkRole (String account, long gameId, long serverId) {
		// The parameters hide the fields of the same names and are sent as the task's three
		// arguments.
		HUCNDataCenter.getInstance().startTask(context, new LibService(), "rechargeCheckRole", new AjaxCallBack<Object>() {
        	@Override
        	public void onSuccess(Object t) {
        		super.onSuccess(t);
        			go2Pay();
        	}
        }, new Object[]{account, gameId, serverId},true, true);
	}
	
	private void showTipDialog() {
	HucnDialog dialog = new HucnDialog.Builder(context)
								.setTitle("没有可预充的游戏！", 
										Gravity.CENTER)
								.setPositiveButton(context.getString(RP.string(context, "hucn_confirm")), new DialogInterface.OnClickListener() {
									
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
										callBack.hasNoPrePayData();
									}
								}).create();
		dialog.show();
	}
	
	public void setCallBack(ICallBack callBack) {
		this.callBack = callBack;
	}

	public interface ICallBack {
		public void selectSomething(Object obj);
		
		public void hasNoPrePayData();
	}
}

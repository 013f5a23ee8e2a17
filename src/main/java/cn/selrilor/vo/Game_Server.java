/*
 * Holds two server lists and a game set behind plain getters and setters, with no logic linking
 * them.
 */
package cn.selrilor.vo;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class Game_Server {

	/**
	 * Starts as an empty list, so its getter returns non-null unless a setter passes null.
	 */
	private List<Server_VO> serverList = new ArrayList<Server_VO>();

	/**
	 * Has no initializer, so it stays null until setPrefilledGameList is called.
	 */
	private Set<Game_VO> prefilledGameList;

	private List<Server_VO> prefilledServerList = new ArrayList<Server_VO>();

	public List<Server_VO> getServerList() {
		return serverList;
	}

	public void setServerList(List<Server_VO> serverList) {
		// Stores the caller's list itself, so later changes by either side are seen by both.
		this.serverList = serverList;
	}

	public Set<Game_VO> getPrefilledGameList() {
		return prefilledGameList;
	}

	public void setPrefilledGameList(Set<Game_VO> prefilledGameList) {
		this.prefilledGameList = prefilledGameList;
	}

	public List<Server_VO> getPrefilledServerList() {
		return prefilledServerList;
	}

	public void setPrefilledServerList(List<Server_VO> prefilledServerList) {
		this.prefilledServerList = prefilledServerList;
	}

}

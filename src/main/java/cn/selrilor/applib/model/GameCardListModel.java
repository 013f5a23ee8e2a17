/*
 * Wraps a list of GameCardList entries as gamecard, returned exactly as set.
 */
package cn.selrilor.applib.model;

import java.util.List;

public class GameCardListModel
{
	private List<GameCardList> gamecard;

	public List<GameCardList> getGamecard() {
		return gamecard;
	}

	public void setGamecard(List<GameCardList> gamecard) {
		this.gamecard = gamecard;
	}
	
	
}

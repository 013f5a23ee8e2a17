/*
 * Read-only game record holding an id and a name, with getters only.
 */
package cn.selrilor.vo;

public class Game_VO {
	private long id;
	private String name;

	public long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

}

/*
 * Read-only server record holding a server id and a name.
 */
package cn.selrilor.vo;

public class Server_VO {
	private long serverId;
	private String name;

	public long getServerId() {
		return serverId;
	}

	public String getName() {
		return name;
	}

}

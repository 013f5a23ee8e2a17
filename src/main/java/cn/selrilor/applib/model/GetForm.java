/*
 * Mutable form holding a game id, a server id and a type as int fields, each 0 until it is set.
 */
package cn.selrilor.applib.model;

public class GetForm
{
    private int gameId;
    private int serverId;
    private int type;

    public int getGameId()
    {
        return gameId;
    }

    public void setGameId(int gameId)
    {
        this.gameId = gameId;
    }

    public int getServerId()
    {
        return serverId;
    }

    public void setServerId(int serverId)
    {
        this.serverId = serverId;
    }

    public int getType()
    {
        return type;
    }

    public void setType(int type)
    {
        this.type = type;
    }

}

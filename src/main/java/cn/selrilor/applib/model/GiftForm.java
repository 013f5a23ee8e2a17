/*
 * Carries a request keyed by an int gameId with the two ints tN and pN; accessors store and return
 * values unchanged, defaulting to 0.
 */
package cn.selrilor.applib.model;

/**
 * 礼包请求表单
 */
public class GiftForm
{
    private int gameId;
    private int tN;
    private int pN;

    public int getGameId()
    {
        return gameId;
    }

    public void setGameId(int gameId)
    {
        this.gameId = gameId;
    }

    public int gettN()
    {
        return tN;
    }

    public void settN(int tN)
    {
        this.tN = tN;
    }

    public int getpN()
    {
        return pN;
    }

    public void setpN(int pN)
    {
        this.pN = pN;
    }

}

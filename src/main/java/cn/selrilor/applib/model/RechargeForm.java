/*
 * Set-only recharge request holding an amount, game and server ids, a prepay flag, an account,
 * extra info, a notify url, a card number and key, and a pay api id.
 */
package cn.selrilor.applib.model;

public class RechargeForm
{
    /**
     * A double, so values such as 0.1 are stored in binary form rather than as exact decimals.
     */
    private double amount;
    /**
     * gameId is a long here while serverId is an int; GetForm uses int for both.
     */
    private long gameId;
    private int serverId;
    private boolean prepay;
    private String account;
    private String extraInfo;
    private String notifyUrl;
    /**
     * cardNum and cardKey are plain strings, null unless set.
     */
    private String cardNum;
    private String cardKey;
    private int payApiId;

    public void setAmount(double amount)
    {
        this.amount = amount;
    }

    public void setGameId(long gameId)
    {
        this.gameId = gameId;
    }

    public void setServerId(int serverId)
    {
        this.serverId = serverId;
    }

    public void setPrepay(boolean prepay)
    {
        this.prepay = prepay;
    }

    public void setAccount(String account)
    {
        this.account = account;
    }

    public void setExtraInfo(String extraInfo)
    {
        this.extraInfo = extraInfo;
    }

    public void setNotifyUrl(String notifyUrl)
    {
        this.notifyUrl = notifyUrl;
    }

    public void setCardNum(String cardNum)
    {
        this.cardNum = cardNum;
    }

    public void setCardKey(String cardKey)
    {
        this.cardKey = cardKey;
    }

    public void setPayApiId(int payApiId)
    {
        this.payApiId = payApiId;
    }

}

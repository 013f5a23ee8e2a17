/*
 * Describes a recharge: a PaySetting, game and server names, and lower and upper amount limits for
 * dollar and RMB payments. The limits start at 0.01 to 99999 for dollars and 1 to 99999 for RMB,
 * and callers can overwrite them. The setters do not check that each minimum stays below its
 * maximum.
 */
package cn.selrilor.applib.model;

import java.io.Serializable;

/**
 * 充值信息
 */
public class RechargeInfo implements Serializable
{

    /**
     * Fixed at 1 rather than computed from the class shape, so adding a field does not by itself
     * make old serialized data unreadable.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Serialized with this object, so a non-null setting must itself be Serializable or writing
     * fails with NotSerializableException.
     */
    private PaySetting setting;
    private String gameName;
    private String serverName;

    private double maxDollor = 99999;
    private double minDollor = 0.01;
    private double maxRmb = 99999;
    private double minRmb = 1;

    public PaySetting getSetting()
    {
        return setting;
    }

    public void setSetting(PaySetting setting)
    {
        this.setting = setting;
    }

    public String getGameName()
    {
        return gameName;
    }

    public void setGameName(String gameName)
    {
        this.gameName = gameName;
    }

    public String getServerName()
    {
        return serverName;
    }

    public void setServerName(String serverName)
    {
        this.serverName = serverName;
    }

    public static long getSerialversionuid()
    {
        return serialVersionUID;
    }

    public double getMaxDollor()
    {
        return maxDollor;
    }

    public void setMaxDollor(double maxDollor)
    {
        this.maxDollor = maxDollor;
    }

    public double getMinDollor()
    {
        return minDollor;
    }

    public void setMinDollor(double minDollor)
    {
        this.minDollor = minDollor;
    }

    public double getMaxRmb()
    {
        return maxRmb;
    }

    public void setMaxRmb(double maxRmb)
    {
        this.maxRmb = maxRmb;
    }

    public double getMinRmb()
    {
        return minRmb;
    }

    public void setMinRmb(double minRmb)
    {
        this.minRmb = minRmb;
    }

}

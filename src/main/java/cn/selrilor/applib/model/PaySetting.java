/*
 * Serializable, read-only settings made of an int rate, a unit string and a message.
 */
package cn.selrilor.applib.model;

import java.io.Serializable;

public class PaySetting implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * rate is an int, so it cannot hold a fractional rate.
     */
    private int rate;
    private String unit;
    private String message;

    public int getRate()
    {
        return rate;
    }

    public String getUnit()
    {
        return unit;
    }

    public String getMessage()
    {
        return message;
    }

}

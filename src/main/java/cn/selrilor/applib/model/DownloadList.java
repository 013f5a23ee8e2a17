/*
 * Serializable list entry that pairs display text (name, icon and content) with a nested DownInfo.
 * It also carries mutable state: flag, complete, extra and speed.
 */
package cn.selrilor.applib.model;

import java.io.Serializable;

public class DownloadList implements Serializable
{
    private static final long serialVersionUID = 1L;

    private String name;
    private String icon;
    private String content;
    /**
     * DownInfo also implements Serializable, which Java serialization of this entry requires.
     */
    private DownInfo downinfo;
    /**
     * A byte, so flag can hold only values from -128 to 127.
     */
    private byte flag;
    /**
     * complete is an int here, while AppInfo keeps complete as a long.
     */
    private int complete;
    private String extra;
    private int speed;

    public String getName()
    {
        return name;
    }

    public String getIcon()
    {
        return icon;
    }

    public String getContent()
    {
        return content;
    }

    public DownInfo getDowninfo()
    {
        return downinfo;
    }

    public byte getFlag()
    {
        return flag;
    }

    public void setFlag(byte flag)
    {
        this.flag = flag;
    }

    public int getComplete()
    {
        return complete;
    }

    public void setComplete(int complete)
    {
        this.complete = complete;
    }

    public String getExtra()
    {
        return extra;
    }

    public void setExtra(String extra)
    {
        this.extra = extra;
    }

    public int getSpeed()
    {
        return speed;
    }

    public void setSpeed(int speed)
    {
        this.speed = speed;
    }

}

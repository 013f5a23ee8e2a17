/*
 * Serializable holder for an app entry: its link, name, icon, extra strings and download numbers,
 * with no logic of its own.
 */
package cn.selrilor.applib.model;

import java.io.Serializable;

public class AppInfo implements Serializable
{
    /**
     * Changing this value makes previously serialized instances fail to deserialize.
     */
    private static final long serialVersionUID = 1L;

    private String url;
    private String name;
    private String icon;
    /**
     * The array is stored and returned by reference, not copied.
     */
    private String[] extra;
    private int speed;
    private long size;
    /**
     * complete and percent can only be set; this class has no getters for them.
     */
    private long complete;
    private int percent;

    public String getUrl()
    {
        return url;
    }

    public void setUrl(String url)
    {
        this.url = url;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getIcon()
    {
        return icon;
    }

    public void setIcon(String icon)
    {
        this.icon = icon;
    }

    public String[] getExtra()
    {
        return extra;
    }

    public void setExtra(String[] extra)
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

    public long getSize()
    {
        return size;
    }

    public void setSize(long size)
    {
        this.size = size;
    }

    public void setComplete(long complete)
    {
        this.complete = complete;
    }

    public void setPercent(int percent)
    {
        this.percent = percent;
    }

}

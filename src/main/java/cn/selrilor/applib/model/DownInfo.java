/*
 * Serializable, read-only record of download details: link, package, size, version, type, update
 * time, a hot marker and an image list. With no setters, its fields can be filled only by
 * reflection, for example by Gson.
 */
package cn.selrilor.applib.model;

import java.io.Serializable;
import java.util.List;

public class DownInfo implements Serializable
{
    private static final long serialVersionUID = 1L;

    private String url;
    private String packages;
    /**
     * The size arrives here as a String, unlike AppInfo.size, which is a long.
     */
    private String appSize;
    private String version;
    private String gmType;
    private long updateTime;
    /**
     * isHot is an int, not a boolean, and its getter returns the raw value.
     */
    private int isHot;
    /**
     * The list is returned by reference, so a caller that changes it changes this object.
     */
    private List<String> images;

    public String getUrl()
    {
        return url;
    }

    public String getPackages()
    {
        return packages;
    }

    public String getAppSize()
    {
        return appSize;
    }

    public String getVersion()
    {
        return version;
    }

    public String getGmType()
    {
        return gmType;
    }

    public long getUpdateTime()
    {
        return updateTime;
    }

    public int getIsHot()
    {
        return isHot;
    }

    public List<String> getImages()
    {
        return images;
    }

}

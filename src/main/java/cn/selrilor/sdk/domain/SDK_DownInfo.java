/*
 * Read-only description of a downloadable app: address, name, icon address, package name and
 * version code. Nothing in the class assigns the fields.
 */
package cn.selrilor.sdk.domain;

import java.io.Serializable;

/**
 * It is Serializable because SDK_PopAdv, which is Serializable, holds one.
 */
public class SDK_DownInfo implements Serializable
{
    private static final long serialVersionUID = 1L;

    private String url;
    private String name;
    private String iconUrl;
    private String packageName;
    private int versionCode;

    public String getUrl()
    {
        return url;
    }

    public String getName()
    {
        return name;
    }

    public String getIconUrl()
    {
        return iconUrl;
    }

    public String getPackageName()
    {
        return packageName;
    }

    public int getVersionCode()
    {
        return versionCode;
    }

}

/*
 * Read-only pop-up advertisement record: content text, image address, a type code, whether it may
 * be closed, a topic id and an SDK_DownInfo.
 */
package cn.selrilor.sdk.domain;

import java.io.Serializable;

public class SDK_PopAdv implements Serializable
{
    private static final long serialVersionUID = 1L;

    private boolean allowClose;
    private String content;
    private String imageUrl;
    private int type;
    /**
     * Boxed, so it can be null, unlike type and allowClose.
     */
    private Integer topicId;
    private SDK_DownInfo downInfo;

    public boolean isAllowClose()
    {
        return allowClose;
    }

    public String getContent()
    {
        return content;
    }

    public String getImageUrl()
    {
        return imageUrl;
    }

    public int getType()
    {
        return type;
    }

    public Integer getTopicId()
    {
        return topicId;
    }

    public SDK_DownInfo getDownInfo()
    {
        return downInfo;
    }

}

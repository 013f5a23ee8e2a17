/*
 * Wraps a single GiftBagListModel as pageBean, which stays null until set.
 */
package cn.selrilor.applib.model;

/**
 * 礼包列表 pageBean
 */
public class GiftPageBean
{

    private GiftBagListModel pageBean;

    public GiftBagListModel getPageBean()
    {
        return pageBean;
    }

    public void setPageBean(GiftBagListModel pageBean)
    {
        this.pageBean = pageBean;
    }

}

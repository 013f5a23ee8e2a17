/*
 * Wraps a list of MessageInfo in recordList, the same shape GiftBagListModel uses for GiftBag.
 */
package cn.selrilor.applib.model;

import java.util.List;

public class MessageListModel
{
    private List<MessageInfo> recordList;

    public List<MessageInfo> getRecordList()
    {
        return recordList;
    }

}

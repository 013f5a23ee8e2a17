/*
 * Wraps a list of GiftBag in recordList; the getter returns that list itself, or null if it was
 * never filled.
 */
package cn.selrilor.applib.model;

import java.util.List;

public class GiftBagListModel
{
    private List<GiftBag> recordList;

    public List<GiftBag> getRecordList()
    {
        return recordList;
    }

}

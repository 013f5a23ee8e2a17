/*
 * Read-only pair of a name and a list of message strings; the list is returned as stored.
 */
package cn.selrilor.applib.model;

import java.util.List;

public class TotalStatus
{
    private String name;
    private List<String> msg;

    public String getName()
    {
        return name;
    }

    public List<String> getMsg()
    {
        return msg;
    }

}

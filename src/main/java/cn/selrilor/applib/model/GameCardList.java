/*
 * Read-only record of an id, a name and an icon; it holds one item, not a list.
 */
package cn.selrilor.applib.model;

public class GameCardList
{
    private int id;
    private String name;
    private String icon;

    public int getId()
    {
        return id;
    }

    public String getName()
    {
        return name;
    }

    public String getIcon()
    {
        return icon;
    }

}

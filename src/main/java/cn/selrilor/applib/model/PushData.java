/*
 * Read-only push record holding a type, link, title and content.
 */
package cn.selrilor.applib.model;

public class PushData
{
    private int type;
    private String link;
    private String title;
    private String content;

    public int getType()
    {
        return type;
    }

    public String getLink()
    {
        return link;
    }

    public String getTitle()
    {
        return title;
    }

    public String getContent()
    {
        return content;
    }

    @Override
    public String toString()
    {
        // Joins all four fields with | and prints a null field as "null"; for example, type 1 with
        // no link gives 1|null|Hi|Text.
        return type + "|" + link + "|" + title + "|" + content;
    }

}

/*
 * Record for one gift bag: name, icon, description, use text and card, plus part, already, gameId,
 * serverId and type. Only card, part and already can be changed after creation; the rest are
 * read-only.
 */
package cn.selrilor.applib.model;

public class GiftBag
{
    private String name;
    private String iconUrl;
    private String descrip;
    private String use;
    private String card;
    /**
     * part is a double, and nothing here limits its range.
     */
    private double part;
    /**
     * already is false until setAlready is called.
     */
    private boolean already;
    private int gameId;
    /**
     * gameId, serverId and type match the three fields of GetForm.
     */
    private int serverId;
    private int type;

    public String getName()
    {
        return name;
    }

    public String getIconUrl()
    {
        return iconUrl;
    }

    public String getDescrip()
    {
        return descrip;
    }

    public String getUse()
    {
        return use;
    }

    public String getCard()
    {
        return card;
    }

    public void setCard(String card)
    {
        this.card = card;
    }

    public double getPart()
    {
        return part;
    }

    public void setPart(double part)
    {
        this.part = part;
    }

    public boolean isAlready()
    {
        return already;
    }

    public void setAlready(boolean already)
    {
        this.already = already;
    }

    public int getGameId()
    {
        return gameId;
    }

    public int getServerId()
    {
        return serverId;
    }

    public int getType()
    {
        return type;
    }

}

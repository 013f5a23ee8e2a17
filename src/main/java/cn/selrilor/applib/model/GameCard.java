/*
 * Holds one card string that can be read but not set, so it is filled by reflection-based code.
 */
package cn.selrilor.applib.model;

public class GameCard
{
    private String card;

    public String getCard()
    {
        return card;
    }

}

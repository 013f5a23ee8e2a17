/*
 * Carries a search request: a title string plus the two ints pN and tN, each stored and returned
 * unchanged by plain accessors with no checks.
 */
package cn.selrilor.applib.model;

/**
 * 礼包请求表单
 */
public class GameBagSearchForm
{
    private String title;
    private int pN;
    private int tN;

    public String getTitle()
    {
        return title;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public int getpN()
    {
        return pN;
    }

    public void setpN(int pN)
    {
        this.pN = pN;
    }

    public int gettN()
    {
        return tN;
    }

    public void settN(int tN)
    {
        this.tN = tN;
    }

}

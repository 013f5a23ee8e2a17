/*
 * Wraps a single Total object in total; getTotal returns null if it was never filled.
 */
package cn.selrilor.applib.model;

public class Response
{
    private Total total;

    public Total getTotal()
    {
        return total;
    }

}

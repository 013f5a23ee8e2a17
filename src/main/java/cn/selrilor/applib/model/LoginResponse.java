/*
 * Holds a single string field, cc, which can be read from outside but not set.
 */
package cn.selrilor.applib.model;

public class LoginResponse
{
    private String cc;

    public String getCc()
    {
        return cc;
    }

}

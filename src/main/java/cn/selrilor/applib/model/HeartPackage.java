/*
 * Holds a single message count, which stays 0 unless reflection-based code fills it.
 */
package cn.selrilor.applib.model;

public class HeartPackage
{
    private int msgCount;

    public int getMsgCount()
    {
        return msgCount;
    }

}

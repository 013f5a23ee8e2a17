/*
 * Immutable record of a thread id, start and end positions, completed size and url. All values are
 * set once by the constructor and never changed.
 */
package cn.selrilor.applib.model;

public class DownloadInfo
{
    private int threadId;
    private long startPos;
    private long endPos;
    private long compeleteSize;
    private String url;

    /**
     * No checks are made here: startPos need not be below endPos, and compeleteSize may exceed the
     * range.
     */
    public DownloadInfo(int threadId, long startPos, long endPos, long compeleteSize, String url)
    {
        this.threadId = threadId;
        this.startPos = startPos;
        this.endPos = endPos;
        this.compeleteSize = compeleteSize;
        this.url = url;
    }

    public int getThreadId()
    {
        return threadId;
    }

    public long getStartPos()
    {
        return startPos;
    }

    public long getEndPos()
    {
        return endPos;
    }

    public long getCompeleteSize()
    {
        return compeleteSize;
    }

    public String getUrl()
    {
        return url;
    }
}

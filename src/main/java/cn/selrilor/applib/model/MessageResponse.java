/*
 * Outer layer of a message response: pageBean holds a MessageListModel, which in turn holds the
 * records.
 */
package cn.selrilor.applib.model;

public class MessageResponse
{
    private MessageListModel pageBean;

    public MessageListModel getPageBean()
    {
        return pageBean;
    }

}

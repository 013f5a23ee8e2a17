/*
 * Holds the single MessageInfo in message, or null when none was filled in.
 */
package cn.selrilor.applib.model;

public class MessageSendResponse
{
    private MessageInfo message;

    public MessageInfo getMessage()
    {
        return message;
    }

}

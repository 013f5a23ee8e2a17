/*
 * Read-only pair of a message and an order id, null until reflection-based code fills them.
 */
package cn.selrilor.applib.model;

public class PayResult
{
    private String message;
    private String orderId;

    public String getMessage()
    {
        return message;
    }

    public String getOrderId()
    {
        return orderId;
    }

}

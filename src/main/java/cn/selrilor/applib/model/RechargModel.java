/*
 * Pairs a display name and a resource id with a click listener for one entry.
 */
package cn.selrilor.applib.model;

public class RechargModel
{
    private String name;
    private int resId;
    /**
     * May be null; this class only stores the listener and never calls it.
     */
    private OnClickListener listener;

    /**
     * Has a single method, so either an anonymous class or a lambda can be stored as the listener.
     */
    public interface OnClickListener
    {
        void OnClick();
    }

    public String getName()
    {
        return name;
    }

    public int getResId()
    {
        return resId;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public void setResId(int resId)
    {
        this.resId = resId;
    }

    public OnClickListener getListener()
    {
        return listener;
    }

    public void setListener(OnClickListener listener)
    {
        this.listener = listener;
    }

}

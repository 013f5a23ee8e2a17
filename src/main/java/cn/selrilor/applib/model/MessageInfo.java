/*
 * Holds one message: an int id, its content, a long time value, an int isView, and two User
 * references, sendUser and takeUser, each with its own int flag, sendDel and takeDel. Every
 * accessor stores or returns its field unchanged, so no field is checked and unset fields stay 0
 * or null.
 */
package cn.selrilor.applib.model;

public class MessageInfo {
    private int id;

    private String content;

    /**
     * Kept as a raw long; no unit conversion is applied here.
     */
    private long time;

    private int isView;
    
    private User takeUser;
    
    private User sendUser;
    
    private int sendDel;
    
    private int takeDel;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public int getIsView() {
        return isView;
    }

    public void setIsView(int isView) {
        this.isView = isView;
    }

    public User getTakeUser() {
        return takeUser;
    }

    public void setTakeUser(User takeUser) {
        this.takeUser = takeUser;
    }

    public User getSendUser() {
        return sendUser;
    }

    public void setSendUser(User sendUser) {
        this.sendUser = sendUser;
    }

    public int getSendDel() {
        return sendDel;
    }

    public void setSendDel(int sendDel) {
        this.sendDel = sendDel;
    }

    public int getTakeDel() {
        return takeDel;
    }

    public void setTakeDel(int takeDel) {
        this.takeDel = takeDel;
    }

}

/*
 * User record with id, account, password, recommend, nickname and photo url. The first four can be
 * set; nickName and photoUrl can only be read.
 */
package cn.selrilor.applib.model;

public class User
{
    /**
     * A long, 0 until it is set.
     */
    private long id;
    private String account;
    /**
     * The password is kept as a plain String in this object.
     */
    private String password;
    private int recommend;
    private String nickName;
    private String photoUrl;

    public long getId()
    {
        return id;
    }

    public void setId(long id)
    {
        this.id = id;
    }

    public String getAccount()
    {
        return account;
    }

    public void setAccount(String account)
    {
        this.account = account;
    }

    public String getPassword()
    {
        return password;
    }

    public void setPassword(String password)
    {
        this.password = password;
    }

    public int getRecommend()
    {
        return recommend;
    }

    public void setRecommend(int recommend)
    {
        this.recommend = recommend;
    }

    public String getNickName()
    {
        return nickName;
    }

    public String getPhotoUrl()
    {
        return photoUrl;
    }

}

/*
 * Set-only form carrying a name, a mobile number, a verify code and a new password. Its fields can
 * be read only through reflection, for example by a serializer.
 */
package cn.selrilor.applib.model;

public class ResetPasswordByBindMobileForm
{
    private String name;
    private String mobile;
    private String verifyCode;
    private String password;

    public void setName(String name)
    {
        this.name = name;
    }

    public void setMobile(String mobile)
    {
        this.mobile = mobile;
    }

    public void setVerifyCode(String verifyCode)
    {
        this.verifyCode = verifyCode;
    }

    public void setPassword(String password)
    {
        this.password = password;
    }

}

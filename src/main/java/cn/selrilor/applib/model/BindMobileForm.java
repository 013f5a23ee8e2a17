/*
 * Carries a mobile number and a verify code. With only setters and private fields, its values can
 * be read only by reflection-based code such as a serializer.
 */
package cn.selrilor.applib.model;

public class BindMobileForm
{
    private String mobile;
    private String verifyCode;

    public void setMobile(String mobile)
    {
        this.mobile = mobile;
    }

    public void setVerifyCode(String verifyCode)
    {
        this.verifyCode = verifyCode;
    }

}

/*
 * Collects device, system, app and channel details into one object. It has only setters, so the
 * values leave it only through reflection-based code such as a JSON serializer. Every field starts
 * as null or 0.
 */
package cn.selrilor.applib.model;

public class MobileInfo
{
    /**
     * imei, imsi and mac are kept as the strings passed in; nothing here checks or formats them.
     */
    private String imei;
    private String imsi;
    private String mac;
    /**
     * width, height and dpi are plain ints, and this class does no unit conversion.
     */
    private int width;
    private int height;
    private int dpi;
    /**
     * installMd5 stores whatever string is passed in; no hashing happens in this class.
     */
    private String installMd5;
    private int androidVersionCode;
    private String androidRelease;
    private String mobileFacturer;
    private String mobileModel;
    private String appId;
    private int apkVersionCode;
    private String apkVersionName;
    private String channelName;
    private int channelId;
    /**
     * A byte, so only -128 to 127 fit; callers must cast wider ints before calling the setter.
     */
    private byte screenType;

    public void setImei(String imei)
    {
        this.imei = imei;
    }

    public void setImsi(String imsi)
    {
        this.imsi = imsi;
    }

    public void setMac(String mac)
    {
        this.mac = mac;
    }

    public void setWidth(int width)
    {
        this.width = width;
    }

    public void setHeight(int height)
    {
        this.height = height;
    }

    public void setDpi(int dpi)
    {
        this.dpi = dpi;
    }

    public void setInstallMd5(String installMd5)
    {
        this.installMd5 = installMd5;
    }

    public void setAndroidVersionCode(int androidVersionCode)
    {
        this.androidVersionCode = androidVersionCode;
    }

    public void setAndroidRelease(String androidRelease)
    {
        this.androidRelease = androidRelease;
    }

    public void setMobileFacturer(String mobileFacturer)
    {
        this.mobileFacturer = mobileFacturer;
    }

    public void setMobileModel(String mobileModel)
    {
        this.mobileModel = mobileModel;
    }

    public void setAppId(String appId)
    {
        this.appId = appId;
    }

    public void setApkVersionCode(int apkVersionCode)
    {
        this.apkVersionCode = apkVersionCode;
    }

    public void setApkVersionName(String apkVersionName)
    {
        this.apkVersionName = apkVersionName;
    }

    public void setChannelName(String channelName)
    {
        this.channelName = channelName;
    }

    public void setChannelId(int channelId)
    {
        this.channelId = channelId;
    }

    public void setScreenType(byte screenType)
    {
        this.screenType = screenType;
    }

}

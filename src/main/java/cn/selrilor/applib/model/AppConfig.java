/*
 * Holds the application's settings as a mutable bean: name and code, contact strings, display and
 * payment options, login, pop-up and start-logo configuration, forum ids and push frequency. Most
 * accessors store and return fields unchanged. Two derive their result: isDebug depends on the
 * admin flag, and getBbsHost builds a URL from the stored host. Nothing is validated, so unset
 * fields keep Java defaults (null, false, 0).
 */
package cn.selrilor.applib.model;

import cn.selrilor.sdk.domain.SDK_LoginAdv;
import cn.selrilor.sdk.domain.SDK_PopAdv;
import cn.selrilor.sdk.domain.SDK_StartLogo;

import java.util.List;

/**
 * 应用数据配置
 */
public class AppConfig
{
    private String appName;
    private String appCode; //应用编码
    private String qqGroup;
    private String serviceQQ;
    private boolean debug;
    private int orentation;
    private int payType;
    private boolean openPrePay; //是否开通预充包
    private SDK_LoginAdv loginAdv; //登录广告配置
    private List<SDK_PopAdv> popAdvList; //弹出广告配置
    private SDK_StartLogo startLogo; //开机logo配置
    private long gameId; // 应用在论坛中设置的gid
    private long forumId; // 应用在论坛中设置的fid
    /**
     * While set, this also forces isDebug to return true, whatever debug holds.
     */
    private boolean isAdmin; //是否是管理者模式
    private boolean hideIcon; //是否隐藏icon
    private int pushFrequency; //推送消息的频率
    /**
     * Stored as a bare host; getBbsHost adds the scheme and trailing slash.
     */
    private String bbsHost; //论坛地址

    public boolean isHideIcon() {
        return hideIcon;
    }

    public void setHideIcon(boolean hideIcon) {
        this.hideIcon = hideIcon;
    }

    public boolean isAdmin() {
        return isAdmin;
    }

    public void setAdmin(boolean isAdmin) {
        this.isAdmin = isAdmin;
    }

    public String getAppName()
    {
        return appName;
    }

    public void setAppName(String appName)
    {
        this.appName = appName;
    }

    public String getAppCode()
    {
        return appCode;
    }

    public void setAppCode(String appCode)
    {
        this.appCode = appCode;
    }

    public String getQqGroup()
    {
        return qqGroup;
    }

    public void setQqGroup(String qqGroup)
    {
        this.qqGroup = qqGroup;
    }

    public String getServiceQQ()
    {
        return serviceQQ;
    }

    public void setServiceQQ(String serviceQQ)
    {
        this.serviceQQ = serviceQQ;
    }

    /**
     * Admin mode overrides the stored flag, so setDebug(false) has no visible effect while isAdmin
     * is true. The stored debug value shows again once admin mode is turned off.
     */
    public boolean isDebug() {
        if(isAdmin) return true; //管理者模式下总是返回true
        return debug;
    }

    public int getOrentation() {
        return orentation;
    }

    public int getPayType() {
        return payType;
    }

    public boolean isOpenPrePay() {
        return openPrePay;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public void setOrentation(int orentation) {
        this.orentation = orentation;
    }

    public void setPayType(int payType) {
        this.payType = payType;
    }

    public void setOpenPrePay(boolean openPrePay) {
        this.openPrePay = openPrePay;
    }

    public SDK_LoginAdv getLoginAdv() {
        return loginAdv;
    }

    public void setLoginAdv(SDK_LoginAdv loginAdv) {
        this.loginAdv = loginAdv;
    }

    public SDK_StartLogo getStartLogo() {
        return startLogo;
    }

    public void setStartLogo(SDK_StartLogo startLogo) {
        this.startLogo = startLogo;
    }

    /**
     * Returns the stored list itself, so callers share it with this config.
     */
    public List<SDK_PopAdv> getPopAdvList() {
        return popAdvList;
    }

    public void setPopAdvList(List<SDK_PopAdv> popAdvList) {
        this.popAdvList = popAdvList;
    }

    public long getGameId() {
        return gameId;
    }

    public void setGameId(long gameId) {
        this.gameId = gameId;
    }

    public long getForumId() {
        return forumId;
    }

    public void setForumId(long forumId) {
        this.forumId = forumId;
    }

    public int getPushFrequency() {
        return pushFrequency;
    }

    public void setPushFrequency(int pushFrequency) {
        this.pushFrequency = pushFrequency;
    }

    public String getBbsHost() {
        return "http://"+bbsHost+"/";
    }

    public void setBbsHost(String bbsHost) {
        this.bbsHost = bbsHost;
    }
}

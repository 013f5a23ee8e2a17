/*
 * Wraps server endpoints for payment, account verification, password recovery, messaging, gift
 * cards, heartbeat, push data and exit notice as one blocking method each. Every method builds a
 * URL from URLs.SERVER plus a path, packs its arguments into a Map, a NameValuePair list, an
 * AjaxParams, a form object or null, and hands it to the inherited client. The client decodes the
 * reply into the requested class or array type, or only checks the response code. Errors reach
 * callers as EdgException or IOException, since no method catches anything. Any session id must be
 * set on the client before calling.
 */
package cn.selrilor.applib.service;

import cn.selrilor.applib.constants.URLs;
import cn.selrilor.applib.exception.EdgException;
import cn.selrilor.applib.https.AjaxParams;
import cn.selrilor.applib.model.AuthForm;
import cn.selrilor.applib.model.BindMobileForm;
import cn.selrilor.applib.model.DownloadList;
import cn.selrilor.applib.model.GameBagSearchForm;
import cn.selrilor.applib.model.GameCardListModel;
import cn.selrilor.applib.model.GetForm;
import cn.selrilor.applib.model.GiftForm;
import cn.selrilor.applib.model.GiftPageBean;
import cn.selrilor.applib.model.HeartPackage;
import cn.selrilor.applib.model.LoginResponse;
import cn.selrilor.applib.model.MessageResponse;
import cn.selrilor.applib.model.MessageSendResponse;
import cn.selrilor.applib.model.PasswordProtectionForm;
import cn.selrilor.applib.model.PayResult;
import cn.selrilor.applib.model.PushData;
import cn.selrilor.applib.model.RechargeForm;
import cn.selrilor.applib.model.RechargeInfo;
import cn.selrilor.applib.model.ResetPasswordByBindMobileForm;
import cn.selrilor.applib.model.Response;
import cn.selrilor.applib.utils.MD5;
import cn.selrilor.vo.Game_Server;
import cn.selrilor.vo.Game_VO;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * App Service
 */
public class LibService extends BaseService {

    /**
     * @param account
     * @param gameId
     * @param serverId
     * @throws EdgException
     * @throws IOException
     */
    public void rechargeCheckRole(String account, Long gameId, Long serverId) throws EdgException, IOException {
        Map<String, String> params = new HashMap<String, String>();
        params.put("account", account);
        params.put("gameId", String.valueOf(gameId));
        params.put("serverId", String.valueOf(serverId));
        // The decoded String is discarded, so the call matters only for whether it completes or
        // throws. String.valueOf on a null Long gives the text "null", so gameId 7 becomes "7" and
        // a null gameId becomes "null".
        client.get(URLs.SERVER + "pay/" + "check_role", params, String.class, false);
    }

    /**
     * @param status
     * @return
     * @throws EdgException
     * @throws IOException
     */
    public Game_VO[] rechargeGameList(Boolean status) throws EdgException, IOException {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // The Boolean travels under the key "prpay", so Boolean.TRUE is sent as "prpay=true".
        params.add(new BasicNameValuePair("prpay", String.valueOf(status)));
        return client.getArray(URLs.SERVER + "pay/gameList", params, Game_VO[].class, false);

    }

    /**
     * @param gameId
     * @return
     * @throws EdgException
     * @throws IOException
     */
    public Game_Server rechargeServerList(Long gameId) throws EdgException, IOException {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // The game id goes into the path, not the query, so gameId 12 yields ".../pay/server/12".
        // The parameter list stays empty.
        return client.get(URLs.SERVER + "pay/server/" + gameId, params, Game_Server.class, false);
    }

    /**
     * @param gameId
     * @return
     * @throws EdgException
     * @throws IOException
     */
    public RechargeInfo rechargeInfo(Long gameId) throws EdgException, IOException {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("gameId", "" + gameId));
        // This and veryfyPaypalRecharge are the only methods here that pass true as the last
        // client argument. Every other call passes false.
        return client.get(URLs.SERVER + "pay/recharge", params, RechargeInfo.class, true);
    }

    /**
     * @param orderId
     * @param confirm
     * @return
     */
    public Object veryfyPaypalRecharge(String orderId, String confirm) throws EdgException, IOException {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("orderId", orderId));
        params.add(new BasicNameValuePair("confirm", confirm));
        // The reply is decoded as a plain Object, so callers get no typed result and must inspect
        // it themselves.
        return client.post(URLs.SERVER + "pay/paypal/verify", params, Object.class, true);
    }


    /**
     * @param rechargeForm
     * @return
     * @throws EdgException
     * @throws IOException
     */
    public PayResult recharge(RechargeForm rechargeForm) throws EdgException, IOException {
        // The whole RechargeForm is handed to the client as the request body, with no
        // field-by-field parameters.
        return client.post(URLs.SERVER + "pay/recharge", rechargeForm, PayResult.class, false);
    }

    /**
     * @param authForm
     * @throws EdgException
     * @throws IOException
     */
    public void verify(AuthForm authForm) throws EdgException, IOException {
        // postResponseCodeOnly hands nothing back, so verification results reach the caller only
        // through whether the call returns or throws.
        client.postResponseCodeOnly(URLs.SERVER + "user/verify", authForm, false);
    }

    /**
     * @param name
     * @return
     * @throws EdgException
     * @throws IOException
     */
    public String verifyUserName(String name) throws EdgException, IOException {
        // The name is concatenated into the path unchanged and the body is null, so "abc" posts to
        // ".../user/exists/abc".
        return client.post(URLs.SERVER + "user/exists/" + name, null, String.class, false);
    }

    /**
     * @param bindMobileForm
     * @throws EdgException
     * @throws IOException
     */
    public void bindMobileNumber(BindMobileForm bindMobileForm) throws EdgException, IOException {
        client.postResponseCodeOnly(URLs.SERVER + "user/mobile", bindMobileForm, false);
    }


    /**
     * @param mobile
     * @param imageVerifyCode
     * @param type
     * @throws EdgException
     * @throws IOException
     */
    public void getSMSVerifyCode(String mobile, String imageVerifyCode, Integer type) throws EdgException, IOException {
        Map<String, String> params = new HashMap<>();
        params.put("mobile", mobile);
        params.put("type", String.valueOf(type));
        // Only mobile and type are put into the map, with type 2 sent as "2". The reply String is
        // not returned.
        client.get(URLs.SERVER + "vcode/sms", params, String.class, false);
    }

    /**
     * @param smsVerifyCode
     * @throws EdgException
     * @throws IOException
     */
    public void verifySMSVerifyCode(String smsVerifyCode) throws EdgException, IOException {
        Map<String, String> params = new HashMap<>();
        params.put("verifyCode", smsVerifyCode);
        // The code is posted in a map under "verifyCode" to the same path that getSMSVerifyCode
        // reads with GET.
        client.postResponseCodeOnly(URLs.SERVER + "vcode/sms", params, false);
    }

    /**
     * @param passwordProtectionForm
     * @throws EdgException
     * @throws IOException
     */
    public void setPasswordProtection(PasswordProtectionForm passwordProtectionForm) throws EdgException, IOException {
        client.postResponseCodeOnly(URLs.SERVER + "password/protection", passwordProtectionForm, false);
    }

    /**
     * @param userName
     * @return
     * @throws EdgException
     * @throws IOException
     */
    public PasswordProtectionForm getPasswordProtection(String userName) throws EdgException, IOException {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("userName", userName));
        // The user name is the only parameter, so the form returned is whatever the server holds
        // for that name.
        return client.get(URLs.SERVER + "password/protection", params, PasswordProtectionForm.class,
                false);
    }

    /**
     * @return String[],当前设备的imei绑定的用户
     * @throws EdgException
     * @throws IOException
     */
    public String[] getAccountsOfImei() throws EdgException, IOException {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // No parameters are sent, so the accounts returned depend on what the server derives from
        // the request itself.
        return client.getArray(URLs.SERVER + "password/accounts_of_imei", params, String[].class, false);
    }

    /**
     * @param passwordProtectionForm
     * @throws EdgException
     * @throws IOException
     */
    public void verifyPasswordProtection(PasswordProtectionForm passwordProtectionForm) throws EdgException, IOException {
        // Unlike setPasswordProtection, this posts the form to a verify path, and success is
        // judged only by the response code.
        client.postResponseCodeOnly(URLs.SERVER + "password/protection_verify", passwordProtectionForm, false);
    }

    /**
     * @param resetPasswordByBindMobileForm
     * @throws EdgException
     * @throws IOException
     */
    public void verifyMobile(ResetPasswordByBindMobileForm resetPasswordByBindMobileForm) throws EdgException, IOException {
        client.postResponseCodeOnly(URLs.SERVER + "password/mobile_verify", resetPasswordByBindMobileForm, false);
    }

    /**
     * @param authForm
     * @param newPassword
     * @return
     * @throws EdgException
     * @throws IOException
     */
    public LoginResponse resetPasswordByPassword(AuthForm authForm, String newPassword) throws EdgException, IOException {
        Map<String, String> params = new HashMap<String, String>();
        params.put("name", authForm.getName());
        params.put("password", authForm.getPassword());
        // Only the new password is passed through MD5.encode here. The current password is sent
        // exactly as authForm holds it, so the caller must supply it in the form the server
        // expects.
        params.put("newPassword", MD5.encode(newPassword));
        return client.post(URLs.SERVER + "password/reset_by_password", params, LoginResponse.class, false);
    }

    /**
     * @param resetPasswordByBindMobileForm
     * @return
     * @throws EdgException
     * @throws IOException
     */
    public LoginResponse resetPasswordByMobileVerifyCode(ResetPasswordByBindMobileForm resetPasswordByBindMobileForm)
            throws EdgException, IOException {
        // The same form type used by verifyMobile is posted again here, and this time a
        // LoginResponse is decoded from the reply.
        return client.post(URLs.SERVER + "password/reset_by_mobile", resetPasswordByBindMobileForm,
                LoginResponse.class, false);
    }

    /**
     * @param authForm
     * @return
     * @throws EdgException
     * @throws IOException
     */
    public LoginResponse resetPasswordByImei(AuthForm authForm) throws EdgException, IOException {
        // The AuthForm is posted whole. Unlike resetPasswordByPassword, no field of it is hashed
        // in this method.
        return client.post(URLs.SERVER + "password/reset_by_imei", authForm, LoginResponse.class, false);
    }

    /**
     * @param passwordProtectionForm
     * @return
     * @throws EdgException
     * @throws IOException
     */
    public LoginResponse resetPasswordByProtection(PasswordProtectionForm passwordProtectionForm)
            throws EdgException, IOException {
        return client.post(URLs.SERVER + "password/reset_by_protection", passwordProtectionForm,
                LoginResponse.class, false);
    }

    /**
     * @param pN
     * @param tN
     * @return
     * @throws EdgException
     * @throws IOException
     */
    public DownloadList[] getAppList(Integer pN, Integer tN) throws EdgException, IOException {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("pN", String.valueOf(pN)));
        params.add(new BasicNameValuePair("tN", String.valueOf(tN)));
        // pN and tN are sent as strings, so pN=1, tN=20 gives "pN=1&tN=20" (order set by the
        // list). A null value becomes "null".
        return client.getArray(URLs.SERVER + "apps", params, DownloadList[].class, false);
    }

    /**
     * @param takeUser
     * @param content
     * @param source
     * @return
     * @throws EdgException
     * @throws IOException
     */
    public MessageSendResponse sendMessage(Long takeUser, String content, Long source) throws EdgException, IOException {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("tkU", String.valueOf(takeUser)));
        params.add(new BasicNameValuePair("source", String.valueOf(source)));
        params.add(new BasicNameValuePair("cn", content));
        // The recipient goes under "tkU" and the text under "cn". Content is added as given,
        // without String.valueOf, so a null content is passed on as null.
        return client.post(URLs.SERVER + "message", params, MessageSendResponse.class, false);
    }

    /**
     * @param pN
     * @param tN
     * @return
     * @throws EdgException
     * @throws IOException
     */
    public MessageResponse getListMessage(Integer pN, Integer tN) throws EdgException, IOException {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("pN", String.valueOf(pN)));
        params.add(new BasicNameValuePair("tN", String.valueOf(tN)));
        // This uses the same "message" path as sendMessage but with GET and the paging pair pN and
        // tN.
        return client.get(URLs.SERVER + "message", params, MessageResponse.class, false);
    }

    /**
     * @param u
     * @param pN
     * @param tN
     * @return
     * @throws EdgException
     * @throws IOException
     */
    public MessageResponse getDialogMessage(Long u, Integer pN, Integer tN) throws EdgException, IOException {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("u", String.valueOf(u)));
        params.add(new BasicNameValuePair("pN", String.valueOf(pN)));
        params.add(new BasicNameValuePair("tN", String.valueOf(tN)));
        // "u" selects the other party of the dialog, and pN and tN page through it. All three are
        // stringified the same way as in getAppList.
        return client.get(URLs.SERVER + "message/dialog", params, MessageResponse.class, false);
    }

    /**
     * @param id
     * @throws EdgException
     * @throws IOException
     */
    public void deleteDialogMessage(Integer id) throws EdgException, IOException {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // A single id is sent under the plural key "ids", so id 5 becomes "ids=5".
        params.add(new BasicNameValuePair("ids", String.valueOf(id)));
        client.delete(URLs.SERVER + "message/one", params, false);
    }


    /**
     * @param messageId
     * @throws EdgException
     * @throws IOException
     */
    public void deleteMessageById(Integer messageId) throws EdgException, IOException {
        // Here the id is placed in the path and no parameters are passed, so messageId 9 deletes
        // ".../message/9".
        client.delete(URLs.SERVER + "message/" + messageId, null, false);
    }

    /**
     * @return
     * @throws IOException
     * @throws EdgException
     */
    public GameCardListModel getGameCardList() throws IOException, EdgException {
        // Null is passed as the parameter container, so the request carries no query arguments.
        return client.get(URLs.SERVER + "gamecard", null, GameCardListModel.class, false);
    }

    /**
     * @param giftForm
     * @return
     * @throws IOException
     * @throws EdgException
     */
    public Response getGameCardResponse(GetForm giftForm) throws IOException, EdgException {
        AjaxParams params = new AjaxParams();
        // Values are stringified by appending "" to them, so a null game id becomes the text
        // "null" rather than being left out.
        params.put("game", giftForm.getGameId() + "");
        params.put("server", giftForm.getServerId() + "");
        params.put("type", giftForm.getType() + "");
        return client.get(URLs.SERVER + "gamecard/give", params, Response.class, false);
    }

    /**
     * @param giftForm
     * @return
     * @throws IOException
     * @throws EdgException
     */
    public GiftPageBean getGiftDetail(GiftForm giftForm) throws IOException, EdgException {

        AjaxParams params = new AjaxParams();
        params.put("tN", String.valueOf(giftForm.gettN()));
        // The same pN and tN paging keys used elsewhere are sent, here together with the game id
        // for the card list.
        params.put("pN", String.valueOf(giftForm.getpN()));
        params.put("gameId", String.valueOf(giftForm.getGameId()));
        return client.get(URLs.SERVER + "gamecard/list", params, GiftPageBean.class, false);

    }

    /**
     * @param gameBagSearchForm
     * @return
     * @throws IOException
     * @throws EdgException
     */
    public GiftPageBean getSearchGiftBag(GameBagSearchForm gameBagSearchForm) throws IOException, EdgException {

        AjaxParams params = new AjaxParams();
        params.put("pN", gameBagSearchForm.getpN() + "");
        params.put("tN", gameBagSearchForm.gettN() + "");
        // Unlike the paging values, the title is put in without conversion, so a null title is
        // passed to AjaxParams as null.
        params.put("title", gameBagSearchForm.getTitle());
        // The title travels in params with pN and tN, so it is encoded like them.
        return client.get(URLs.SERVER + "gamecard/search", params, GiftPageBean.class, false);

    }

    /**
     * @return
     * @throws EdgException
     * @throws IOException
     */
    public HeartPackage pull() throws EdgException, IOException {
        // This is a plain GET with no parameters. Each call returns one HeartPackage, so polling
        // is left to the caller.
        return client.get(URLs.SERVER + "heartbeat", null, HeartPackage.class, false);
    }

    /**
     * @param tuid
     * @return
     * @throws IOException
     * @throws EdgException
     */
    public MessageResponse getUnReadMessage(Long tuid) throws EdgException, IOException {
        AjaxParams params = new AjaxParams();
        params.put("talkMan", tuid + "");
        // isView is fixed at "0", so only the unread count for the given talkMan is requested.
        params.put("isView", "0");
        return client.get(URLs.SERVER + "message/readCount", params, MessageResponse.class, false);
    }


    /**
     * @param appid
     * @return
     * @throws EdgException
     * @throws IOException
     */
    public PushData getPushData(String appid) throws EdgException, IOException {
        // The app id is concatenated into the path, so "x1" requests ".../push/x1".
        return client.get(URLs.SERVER + "push/" + appid, null, PushData.class, false);
    }

    /**
     * 通知服务器，游戏退出
     *
     * @throws EdgException
     * @throws IOException
     */
    public void notifyGameExit() throws EdgException, IOException {
        // Nothing is sent in the body and no reply body is read, so the caller learns only whether
        // the post completed or threw.
        client.postResponseCodeOnly(URLs.SERVER + "sdk/notify/exit", null, false);
    }
}

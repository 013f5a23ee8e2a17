/*
 * Singleton adapter that turns IHttpManager calls into HttpManager requests and parses the
 * replies. Each request flattens its parameter object into AjaxParams through ReflexHelper, adds
 * the stored session id and cc as "ss" and "cc", and hands them to the shared HttpManager. The
 * returned text is then read with JsonUtil into the requested type, or parsed as a status code
 * when the client is asked for the code only. setSessionId and setCc must be called before
 * requests that should carry these values.
 */
package cn.selrilor.applib.https;

import android.content.Context;
import android.text.TextUtils;

import cn.selrilor.applib.constants.URLs;
import cn.selrilor.applib.exception.EdgException;
import cn.selrilor.applib.json.JsonUtil;
import cn.selrilor.applib.utils.ReflexHelper;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;

/**
 * 受权限限制的请求使用当前类。包含基本参数
 * 
 *
 */
public class NetUtil implements IHttpManager{
	private NetUtil(){}
	/**
	 * The nested holder class creates the instance when getInstance first touches it, and JVM
	 * class initialization runs that only once.
	 */
	public static class Holde{
		static NetUtil instance = new NetUtil();
	}
	public static NetUtil getInstance(){
		return Holde.instance;
	}
	public static void initServerUrl(){
		// URLs.SERVER is filled only when it is null or empty, so a value set earlier is kept.
		if(TextUtils.isEmpty(URLs.SERVER)){
			URLs.SERVER = "http://server.example/";
		}
	}
	private HttpManager client = HttpManager.getInstance();
	//验证用接口 ------------------------------------------Start
	private String sessionID;
	@Override
	public String getSessionId(){
		return sessionID;
	}
	@Override
	public void setSessionId(String sessionID){
		this.sessionID = sessionID;
	}
	private String Cc;
	@Override
	public String getCc(){
		return Cc;
	}
	@Override
	public void setCc(String Cc){
		this.Cc = Cc;
	}
	//验证用接口 ------------------------------------------end

	/**
	 * 将要提交的参数对象转换为key/value方式
	 * @param param
	 * @return
	 */
	private <W> AjaxParams getParams(W param){
		// Reflected fields come first and "ss" and "cc" are added after them, so every request
		// carries the session values current at the moment of the call.
		AjaxParams params = ReflexHelper.getFiledsInfo(param);
		params.put("ss", sessionID);
		params.put("cc", Cc);
		return params;
	}
	
	
	@Override
	public <T, W> T get(String api, W params, Class<T> responseType,
			boolean needAuthentication) throws EdgException, IOException {
		// The false flag asks the client for the body rather than the status code, and a null
		// result is passed through as null instead of being parsed.
		Object data = client.get(api, getParams(params), false);
		return data==null?null:JsonUtil.read2Object(data.toString(), responseType);
	}

	@Override
	public <T> T getArray(String api, List<NameValuePair> params,
			Class<T> responseType, boolean needAuthentication)
			throws EdgException, IOException {
		// The name/value list goes through get and so through the same reflection as any other
		// parameter object.
		return get(api, params, responseType, needAuthentication);
	}

	@Override
	public <T, W> W post(String api, T param, Class<W> responseType,
			boolean needAuthentication) throws EdgException, IOException {
		Object data = client.post(api, getParams(param), false);
		return data==null?null:JsonUtil.read2Object(data.toString(), responseType);
	}

	@Override
	public String postEncodedEntry(String url, Map<String, String> params,
			boolean needAuthentication) throws EdgException, IOException {
		Object data = client.post(url, getParams(params), false);
		return data==null?null:data.toString();
	}
	@Override
	public String postMultipartEntry(String url, Map<String, String> params,
			boolean needAuthentication) throws EdgException, IOException {
		return null;
	}
	@Override
	public <T> int postResponseCodeOnly(String api, T param,
			boolean needAuthentication) throws EdgException, IOException {
		Object data = client.post(api, getParams(param), true);
		// Asked for the code only, the client's result is the status code as text, e.g. "201"
		// becomes 201; no result gives 0.
		return data!=null?Integer.parseInt(data.toString()):0;
	}

	@Override
	public <T, W> W put(String url, T param, Class<W> responseType,
			boolean needAuthentication) throws EdgException, IOException {
		//不支持put
		return null;
	}

	@Override
	public <T> int putResponseCodeOnly(String url, T param,
			boolean needAuthentication) throws EdgException, IOException {
		return 0;
	}

	@Override
	public <T> int delete(String api, T param, boolean needAuthentication)
			throws EdgException, IOException {
		// The parameters are folded into the URL query string before the DELETE is sent, and the
		// status code is parsed as in postResponseCodeOnly.
		Object data = client.delete(client.getUrlWithQueryString(api, getParams(param)), true);
		return data==null?0:Integer.parseInt(data.toString());
	}

	@Override
	public void config(Context c, String type, Boolean saveCache, Boolean refresh) {
		// The cache settings are kept by the shared client, so they affect the next GET made
		// through any caller.
		client.config(c, type, saveCache, refresh);
	}
}

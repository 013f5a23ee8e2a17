package cn.selrilor.applib.https;

import android.content.Context;

import cn.selrilor.applib.exception.EdgException;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;

/**
 * Request API with stored session id and Cc. The type parameter roles differ: in get, T is the
 * response type and W the parameter; in post and put, T is the parameter and W the response type.
 * The ResponseCodeOnly methods and delete return a status code instead of a parsed body.
 */
public interface IHttpManager {
	/**
	 * The session id is kept by the implementation between calls.
	 */
	String getSessionId();
	void setSessionId(String sessionID);
	
	/**
	 * Cc is kept alongside the session id for later requests.
	 */
	String getCc();
	void setCc(String Cc);
	/**.
	 * GET 请求
	 * @param url
	 * @param param
	 * @param responseType	返回类型
	 * @param needAuthentication 是否需要验证
	 * @return
	 * @throws EdgException
	 * @throws IOException
	 */
	<T, W> T get(String url, W param, Class<T> responseType,
			boolean needAuthentication) throws EdgException, IOException;

	/**
	 * GET Array 请求
	 * @param api
	 * @param params
	 * @param responseType
	 * @param needAuthentication
	 * @return
	 * @throws EdgException
	 * @throws IOException
	 */
	<T> T getArray(String api, List<NameValuePair> params,
			Class<T> responseType, boolean needAuthentication)
			throws EdgException, IOException;
	/**
	 * Post 请求
	 * @param api
	 * @param param
	 * @param responseType
	 * @param needAuthentication
	 * @return
	 * @throws EdgException
	 * @throws IOException
	 */
	<T, W> W post(String api, T param, Class<W> responseType,
			boolean needAuthentication) throws EdgException, IOException;

	/**
	 * 以表单方式提交参数的Post
	 * 
	 * @param url
	 * @param params
	 * @param needAuthentication
	 * @return
	 * @throws EdgException
	 * @throws IOException
	 */
	String postEncodedEntry(String url, Map<String, String> params,
			boolean needAuthentication) throws EdgException, IOException;
	/**
	 * @param url
	 * @param params
	 * @param needAuthentication
	 * @return
	 * @throws EdgException
	 * @throws IOException
	 */
	String postMultipartEntry(String url, Map<String, String> params,
			boolean needAuthentication) throws EdgException, IOException;
	
	/**
	 * Post 请求，返回结果是响应状态码
	 * @param url
	 * @param param
	 * @param needAuthentication
	 * @return
	 * @throws EdgException
	 * @throws IOException
	 */
	<T> int postResponseCodeOnly(String url, T param,
			boolean needAuthentication) throws EdgException, IOException;
	/**
	 * Put 请求
	 * @param url
	 * @param param
	 * @param responseType
	 * @param needAuthentication
	 * @return
	 * @throws EdgException
	 * @throws IOException
	 */
	<T, W> W put(String url, T param, Class<W> responseType,
			boolean needAuthentication) throws EdgException, IOException;
	
	/**
	 * Put 请求， 返回结果是响应状态码
	 * @param url
	 * @param param
	 * @param needAuthentication
	 * @return
	 * @throws EdgException
	 * @throws IOException
	 */
	<T> int putResponseCodeOnly(String url, T param,
			boolean needAuthentication) throws EdgException, IOException;

	
	/**
	 * Delete 请求，返回结果是响应状态码
	 * @param url
	 * @param param
	 * @param needAuthentication
	 * @return
	 * @throws EdgException
	 * @throws IOException
	 */
	<T> int delete(String url, T param, boolean needAuthentication)
			throws EdgException, IOException;

	/**
	 * Sets the cache settings of the next GET: context, cache type, whether to save the response and
	 * whether to refresh instead of reading the cache.
	 */
	void config(Context c, String type, Boolean saveCache, Boolean refresh);
}

/*
 * All requests share one DefaultHttpClient with a pooled connection manager allowing 10
 * connections per route, a 15 s connect timeout and a 30 s read timeout. get, post and delete
 * build a request and go through send, which reads HttpHandler's results only after execute
 * returns. Only GET uses the cache: config() stores settings that the next get() takes and resets,
 * so config has to come right before the get it is meant for.
 */
package cn.selrilor.applib.https;

import android.content.Context;

import cn.selrilor.applib.cache.CacheHelper;
import cn.selrilor.applib.core.AjaxCallBack;
import cn.selrilor.applib.exception.EdgException;
import cn.selrilor.applib.exception.ErrorHandler;
import cn.selrilor.applib.https.handler.HttpHandler;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;

/**
 * 同步执行请求（在调用线程里），返回响应体文本，onlyCode时返回状态码
 */
@SuppressWarnings("deprecation")
public class HttpManager {
	private static final String CHARSET = "UTF-8";
	private static final HttpManager instance = new HttpManager();

	private final DefaultHttpClient client;
	// getData给下一次GET的缓存设置，用过即清
	private Context context;
	private String cacheType;
	private boolean saveCache;
	/**
	 * Defaults to true, so a get with no config before it always goes to the network.
	 */
	private boolean refresh = true;

	private HttpManager() {
		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, 15000);
		HttpConnectionParams.setSoTimeout(params, 30000);
		PoolingClientConnectionManager manager = new PoolingClientConnectionManager();
		manager.setDefaultMaxPerRoute(10);
		client = new DefaultHttpClient(manager, params);
		// 先读完响应体，只取状态码的请求也能把连接还给连接池
		client.addResponseInterceptor(new HttpResponseInterceptor() {
			@Override
			public void process(HttpResponse response, HttpContext context) throws IOException {
				HttpEntity entity = response.getEntity();
				if (entity != null) {
					response.setEntity(new BufferedHttpEntity(entity));
				}
			}
		});
	}

	public static HttpManager getInstance() {
		return instance;
	}

	public DefaultHttpClient getClient() {
		return client;
	}

	/**
	 * A null saveCache counts as false and a null refresh as true; e.g. config(ctx, type, true,
	 * false) makes the next get try the cache first and save a fresh reply. Only the application
	 * context is kept, so no activity is held.
	 */
	public synchronized void config(Context c, String type, Boolean saveCache, Boolean refresh) {
		this.context = c == null ? null : c.getApplicationContext();
		this.cacheType = type;
		this.saveCache = Boolean.TRUE.equals(saveCache);
		this.refresh = !Boolean.FALSE.equals(refresh);
	}

	public Object get(String url, AjaxParams params, boolean onlyCode) throws EdgException {
		String fullUrl = getUrlWithQueryString(url, params);
		Context c;
		String type;
		boolean save, fromCache;
		// The settings are taken and reset in one block, so two threads cannot both use one
		// config; another thread's get may take them first, and the get after this one sees the
		// defaults.
		synchronized (this) {
			c = context;
			type = cacheType;
			save = saveCache;
			fromCache = !refresh;
			context = null;
			saveCache = false;
			refresh = true;
		}
		// The cache is read only when refresh was false; a missing entry falls through to the
		// network.
		if (c != null && fromCache) {
			String cache = CacheHelper.getCache(c, type, fullUrl);
			if (cache != null) {
				return cache;
			}
		}
		Object body = send(new HttpGet(toUri(fullUrl)), onlyCode);
		// Only a body is saved, never a status-only reply, keyed by the full url with its query.
		if (c != null && save && body != null && !onlyCode) {
			CacheHelper.saveCache(c, body.toString(), type, fullUrl);
		}
		return body;
	}

	public Object post(String url, AjaxParams params, boolean onlyCode) throws EdgException {
		HttpPost post = new HttpPost(toUri(url));
		// Null params send a POST without a body.
		if (params != null) {
			try {
				post.setEntity(new UrlEncodedFormEntity(params.getParamsList(), CHARSET));
			} catch (UnsupportedEncodingException e) {
				throw new IllegalStateException(e);
			}
		}
		return send(post, onlyCode);
	}

	public Object delete(String url, boolean onlyCode) throws EdgException {
		return send(new HttpDelete(toUri(url)), onlyCode);
	}

	public String getUrlWithQueryString(String url, AjaxParams params) {
		// E.g. "/a" with k=v gives /a?k=v, "/a?x=1" gives /a?x=1&k=v, and "/a?" gives /a?k=v.
		String query = params == null ? "" : params.toString();
		if (query.length() == 0) {
			return url;
		}
		if (url.indexOf('?') < 0) {
			return url + "?" + query;
		}
		return url + (url.endsWith("?") || url.endsWith("&") ? "" : "&") + query;
	}

	// 路径里未编码的中文等字符按UTF-8编码
	private static URI toUri(String url) {
		// A url with characters the URI syntax forbids, such as spaces, makes the inner URI.create
		// throw IllegalArgumentException.
		return URI.create(URI.create(url).toASCIIString());
	}

	private Object send(HttpUriRequest request, boolean onlyCode) throws EdgException {
		// result[0] holds the success value and result[1] the failure; both are read only after
		// execute returns.
		final Object[] result = new Object[2];
		new HttpHandler<String>(client, String.class, onlyCode, new AjaxCallBack<Object>() {
			@Override
			public void onSuccess(Object t) {
				result[0] = t;
			}

			@Override
			public void onFailure(Throwable t) {
				result[1] = t;
			}
		}, CHARSET).execute(request);
		// An EdgException from the handler passes through as is; any other failure becomes the
		// generic network error and loses its detail.
		if (result[1] instanceof EdgException) {
			throw (EdgException) result[1];
		} else if (result[1] != null) {
			throw ErrorHandler.getIOException();
		}
		// With onlyCode the success value is the status as text; e.g. "404" throws the 404
		// message, while "204" is returned.
		if (onlyCode && result[0] != null) {
			int code = Integer.parseInt(result[0].toString());
			if (code < 200 || code >= 300) {
				throw ErrorHandler.handleHttpResponseError(code, null);
			}
		}
		return result[0];
	}
}

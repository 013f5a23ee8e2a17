/*
 * AsyncTask that runs one Apache HttpClient request in the background and reports the outcome to
 * an AjaxCallBack on the UI thread through the progress channel. doInBackground publishes a start,
 * makeRequest executes the request and maps network exceptions to ErrorHandler errors, and
 * handleResponse reports the status code alone, turns a non-200 body into a custom exception, or
 * reads the entity as a string or a file and parses it with JsonUtil into responseType. Every
 * event is a publishProgress call whose first value is an UPDATE_ code that onProgressUpdate
 * dispatches. The entity handlers report read progress through callBack, which throttles it by the
 * callback's rate.
 */
package cn.selrilor.applib.https.handler;

import android.os.SystemClock;

import cn.selrilor.applib.core.AjaxCallBack;
import cn.selrilor.applib.core.AsyncTask;
import cn.selrilor.applib.exception.ErrorHandler;
import cn.selrilor.applib.https.EntityCallBack;
import cn.selrilor.applib.json.JsonUtil;
import cn.selrilor.applib.utils.L;

import java.io.IOException;
import java.net.SocketException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NoHttpResponseException;
import org.apache.http.ParseException;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.util.EntityUtils;

public class HttpHandler<T> extends AsyncTask<Object, Object, Object> implements
		EntityCallBack {
	private final AbstractHttpClient client;
	private final StringEntityHandler mStrEntityHandler = new StringEntityHandler();// 输入流转字符串
	private final FileEntityHandler mFileEntityHandler = new FileEntityHandler(); // 输入流转文件
	private final AjaxCallBack<?> callback;		// 回调
	private Class<T> responseType;				// 返回对象
	private String savePath = null;
	private boolean isResume = false;	// 是否断点续传
	private String charset;	// 字符集
	/**
	 * When true, the body is never read and the status code itself becomes the success value.
	 */
	private boolean onlyCode;

	/**
	 * These codes are always the first value of a publishProgress call; onProgressUpdate switches
	 * on them to pick the callback method.
	 */
	private final static int UPDATE_START = 1;		// 开始
	private final static int UPDATE_LOADING = 2;	// 更新
	private final static int UPDATE_FAILURE = 3;	// 失败
	private final static int UPDATE_SUCCESS = 4;	// 成功

	public HttpHandler(AbstractHttpClient client, Class<T> responseType,
			boolean onlyCode, AjaxCallBack<?> callback, String charset) {
		this.client = client;
		this.onlyCode = onlyCode;
		this.callback = callback;
		this.charset = charset;
		this.responseType = responseType;
	}

	/**
	 * @param request HttpRequest
	 * @throws IOException 异常
	 */
	private void makeRequest(HttpUriRequest request)
			throws IOException {
		if(isResume){}
		// Cancellation is checked before executing and again after the response arrives, so a task
		// cancelled while waiting reports nothing.
		if (!isCancelled()) {
			HttpResponse httpResponse = null;
			try {
				httpResponse = client.execute(request);
				if (!isCancelled()) {
					if (httpResponse != null) {
						handleResponse(httpResponse);
					} else {
						publishProgress(UPDATE_FAILURE, ErrorHandler.noHttpResponse());
					}
				}
			} catch (ConnectTimeoutException e) {
				e.printStackTrace();
				publishProgress(UPDATE_FAILURE, ErrorHandler.responseTimeOut());
			} catch (SocketException e) {
				e.printStackTrace();
				publishProgress(UPDATE_FAILURE, ErrorHandler.responseTimeOut());
			} catch (NoHttpResponseException e) {
				e.printStackTrace();
				publishProgress(UPDATE_FAILURE, ErrorHandler.noHttpResponse());
			} catch (IOException e) {
				e.printStackTrace();
				publishProgress(UPDATE_FAILURE, ErrorHandler.getIOException());
			} catch (NullPointerException e) {
				e.printStackTrace();
				publishProgress(UPDATE_FAILURE, ErrorHandler.getIOException());
			}
		}
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	protected Object doInBackground(Object... params) {
		// params is either [request] or [request, savePath, isResume]; only the three-value form
		// sets savePath, so a plain request keeps it null and its body is read as a string.
		if (params != null && params.length == 3) {
			savePath = String.valueOf(params[1]);
			isResume = (Boolean) params[2];
		}
		try {
			// The start is published first, so onStart runs before any loading, success or failure
			// callback.
			publishProgress(UPDATE_START);
			makeRequest((HttpUriRequest) params[0]);
		} catch (IOException e) {
			publishProgress(UPDATE_FAILURE, e, "网络异常");
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void onProgressUpdate(Object... values) {
		// Passing the code through String.valueOf and Integer.valueOf accepts any boxed number as
		// the first value.
		int update = Integer.valueOf(String.valueOf(values[0]));
		switch (update) {
		case UPDATE_START:
			if (callback != null) {
				((AjaxCallBack) callback).onStart();
			}
			break;
		case UPDATE_LOADING:
			if (callback != null) {
				((AjaxCallBack) callback).onLoading(
						Long.valueOf(String.valueOf(values[1])),
						Long.valueOf(String.valueOf(values[2])));
			}
			break;
		case UPDATE_FAILURE:
			// Failure and success both end with onFinish, which receives the same object as the
			// outcome callback.
			if (callback != null) {
				((AjaxCallBack) callback).onFailure((Throwable) values[1]);
				((AjaxCallBack) callback).onFinish(values[1]);
			}
			break;
		case UPDATE_SUCCESS:
			if (callback != null) {
				((AjaxCallBack) callback).onSuccess(values[1]);
				((AjaxCallBack) callback).onFinish(values[1]);
			}
			break;
		}
		super.onProgressUpdate(values);
	}

	public boolean isStop(){
		return mFileEntityHandler.isStop();
	}
	/**
	 * Stopping is stored as a flag in the file entity handler used for saving to savePath.
	 */
	public void stop(){
		mFileEntityHandler.setStop(true);
	}

	private void handleResponse(HttpResponse httpResponse) {
		StatusLine status = httpResponse.getStatusLine();
		if (onlyCode) {
			// Only the code is reported, e.g. 404 arrives as a success value, and the entity is
			// left unread.
			publishProgress(UPDATE_SUCCESS, status.getStatusCode());
			return;
		}
		//错误处理
		if (status.getStatusCode() != 200) {
			try {
				String response = EntityUtils
						.toString(httpResponse.getEntity(), charset);
				publishProgress(UPDATE_FAILURE,
						mStrEntityHandler.getCustomException(response));
			} catch (ParseException e) {
				e.printStackTrace();
				publishProgress(UPDATE_FAILURE, ErrorHandler.getIOException());
			} catch (IOException e) {
				e.printStackTrace();
				publishProgress(UPDATE_FAILURE, ErrorHandler.getIOException());
			}
		} else {
			try {
				HttpEntity entity = httpResponse.getEntity();
				Object responseBody = null;
				if (entity != null) {
					//回调时控制回调频率
					time = SystemClock.uptimeMillis();
					if (savePath != null) {
						//文件下载，转存文件
						responseBody = mFileEntityHandler.handleEntity(entity,
								this, savePath, isResume);
					} else {
						//字符处理
						responseBody = mStrEntityHandler.handleEntity(entity,
								this, charset);
					}
				}
				L.i("Response"+responseBody);
				//转换为对象
				if(responseBody != null){
					// Both the string body and the file handler's result are parsed through
					// toString into responseType; a null entity reports success with a null value.
					responseBody = JsonUtil.read2Object(responseBody.toString(), responseType);
				}
				publishProgress(UPDATE_SUCCESS, responseBody);
			} catch (IOException e) {
				e.printStackTrace();
				publishProgress(UPDATE_FAILURE, ErrorHandler.getIOException());
			}
		}
	}

	/**
	 * Uptime in milliseconds of the last throttled loading update, compared against
	 * callback.getRate().
	 */
	private long time;

	@Override
	public void callBack(long count, long current, boolean forceUpdateUI) {
		// If the callback does not want progress, every loading update is dropped, forced or not.
		if (callback != null && callback.isProgress()) {
			if (forceUpdateUI) {
				publishProgress(UPDATE_LOADING, count, current);
			} else {
				long thisTime = SystemClock.uptimeMillis();
				// With rate 1000 and time 5000, a call at 5600 is dropped and one at 6100 is
				// published and moves time to 6100; forced updates skip this gate and leave time
				// unchanged.
				if (thisTime - time >= callback.getRate()) {
					time = thisTime;
					publishProgress(UPDATE_LOADING, count, current);
				}
			}
		}
	}
}

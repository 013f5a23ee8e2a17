/*
 * Builds EdgException messages: three fixed network cases, plus one derived from an HTTP error
 * reply.
 */
package cn.selrilor.applib.exception;

import org.json.JSONObject;

/**
 * 网络错误转换为可显示的EdgException
 */
public class ErrorHandler {

	public static EdgException noHttpResponse() {
		return new EdgException("服务器没有响应");
	}

	public static EdgException responseTimeOut() {
		return new EdgException("网络连接超时");
	}

	public static EdgException getIOException() {
		return new EdgException("网络异常");
	}

	/**
	 * 优先取服务器返回的{"message":"..."}，否则按状态码给出提示
	 */
	public static EdgException handleHttpResponseError(int statusCode, String body) {
		try {
			// A null body, a body that is not JSON, or one with no message (optString gives "")
			// falls through to the status code; HttpManager.send passes null, so its errors use
			// the code.
			String message = new JSONObject(body).optString("message");
			if (message.length() > 0) {
				return new EdgException(message);
			}
		} catch (Exception e) {
		}
		switch (statusCode) {
		case 400:
			return new EdgException("请求参数错误");
		case 401:
			return new EdgException("帐号或密码错误");
		case 403:
			return new EdgException("没有权限");
		case 404:
			return new EdgException("请求的内容不存在");
		default:
			// E.g. 502 gives the server-error text, and 302 gives the failure text with (302)
			// appended.
			return new EdgException(statusCode >= 500 ? "服务器错误" : "请求失败(" + statusCode + ")");
		}
	}
}

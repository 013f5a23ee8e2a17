/*
 * Reads a whole HTTP response body into memory and decodes it as text, calling the EntityCallBack
 * after each 4 KB chunk and once at the end. Server error bodies can be turned into an
 * EdgException through ErrorHandler.
 */
package cn.selrilor.applib.https.handler;

import cn.selrilor.applib.exception.EdgException;
import cn.selrilor.applib.exception.ErrorHandler;
import cn.selrilor.applib.https.EntityCallBack;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;

/**
 * 响应体转字符串
 */
public class StringEntityHandler {

	public Object handleEntity(HttpEntity entity, EntityCallBack callback, String charset) throws IOException {
		// Negative when the server sends no length; the callbacks receive it unchanged.
		long count = entity.getContentLength();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		InputStream in = entity.getContent();
		try {
			byte[] buffer = new byte[4096];
			long current = 0;
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
				current += len;
				callback.callBack(count, current, false);
			}
			callback.callBack(count, current, true);
		} finally {
			in.close();
		}
		// A null charset falls back to UTF-8. An unknown charset name throws
		// UnsupportedEncodingException, which is an IOException.
		return new String(out.toByteArray(), charset == null ? "UTF-8" : charset);
	}

	/**
	 * 服务器的错误响应转为异常，取其中的message
	 */
	public EdgException getCustomException(String body) {
		return ErrorHandler.handleHttpResponseError(0, body);
	}
}

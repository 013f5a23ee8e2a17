/*
 * Converts JSON text into objects with one shared Gson instance, turning parse failures into
 * IOException so callers handle bad data like an I/O error.
 */
package cn.selrilor.applib.json;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.IOException;

public class JsonUtil {
	/**
	 * Gson instances are thread-safe, so this single one serves all calls.
	 */
	private static final Gson gson = new Gson();

	/**
	 * String类型原样返回，其它按字段名解析
	 */
	@SuppressWarnings("unchecked")
	public static <T> T read2Object(String json, Class<T> type) throws IOException {
		// A null type also takes this path and hands back the raw text without parsing.
		if (type == null || type == String.class) {
			return (T) json;
		}
		try {
			return gson.fromJson(json, type);
		} catch (JsonParseException e) {
			throw new IOException("数据格式错误", e);
		}
	}
}

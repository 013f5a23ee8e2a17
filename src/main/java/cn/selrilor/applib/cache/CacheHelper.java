/*
 * Caches server response bodies in a local table, keyed by the MD5 of the request path, so that a
 * request can be answered from disk for up to CacheTime minutes. saveCache hashes the path, and
 * updateDB replaces any row with that key by a fresh timestamped row. getCache hashes the same
 * path, and getStringFromLocal returns the body only while the row is young enough, deleting it
 * once it has expired. Every database error is printed and swallowed, so callers see null or no
 * effect instead of an exception.
 */
package cn.selrilor.applib.cache;

import android.content.Context;
import android.text.TextUtils;

import cn.selrilor.applib.db.Db;
import cn.selrilor.applib.db.sqlite.Selector;
import cn.selrilor.applib.db.sqlite.WhereBuilder;
import cn.selrilor.applib.utils.MD5;

/**
 * 服务器数据缓存数据库
 * 
 * 
 */
public class CacheHelper {

	// 缓存默认的时间是10分钟 。
	public static final int CacheTime = 10;
	public static String CachePath = "";

	/**
	 * 根据请求路径获取MD5值用户判断
	 * 
	 * @param requestpath
	 * @return
	 */
	private static String getCacheKey(String requestpath) {
		// Null or empty paths are not hashed, so they all share one fixed key.
		if (TextUtils.isEmpty(requestpath)) {
			return "";
		}
		return MD5.encode(requestpath);
	}

	/**
	 * 获得缓存数据
	 * 
	 * @return 如果缓存不存在或缓存过期则为null, 如果存在且未过期则为缓存数据
	 */
	public static String getCache(Context context, String type,
			String requestpath) {
		// 把请求路径转换成缓存Key
		String cacheKey = getCacheKey(requestpath);
		return getStringFromLocal(context, cacheKey);
	}

	/**
	 * 保存缓存数据
	 * 
	 * @param bodyString
	 */
	public static void saveCache(Context context, String bodyString,
			String type, String requestpath) {
		// Empty bodies are never stored, so an empty response cannot overwrite a good cached one.
		if (!TextUtils.isEmpty(bodyString)) {
			// 把请求路径转换成缓存Key
			String cacheKey = getCacheKey(requestpath);
			updateDB(context, type, cacheKey, bodyString);
		}
	}

	/**
	 * 根据请求路径删除缓存记录
	 * 
	 * @param requestpath
	 */
	public static void delteByKey(Context context, String requestpath) {
		String path = getCacheKey(requestpath);
		try {
			Db db = Db.create(context);
			db.delete(Cache.class, WhereBuilder.b("key", "=", path));

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 根据缓存类型删除缓存记录
	 * 
	 * @param type
	 */
	public static void delteByType(Context context, String type) {
		try {
			Db db = Db.create(context);
			db.delete(Cache.class, WhereBuilder.b("type", "=", type));

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 清除所有缓存
	 */
	public static void cleanCache(Context context) {
		try {
			Db db = Db.create(context);
			db.delete(Cache.class, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 从本地数据库读取数据的接口
	 * 
	 * @param cacheKey
	 * @return
	 */
	private static String getStringFromLocal(Context context, String cacheKey) {
		String jsonData = null;
		// 从缓存数据库读取。
		Cache cache = getDataFromDB(context, cacheKey);

		if (cache != null) {
			// 判断是否过期
			long timestamp = cache.getTimestamp();
			// A row with a timestamp of zero or below is neither returned nor deleted, and the
			// caller just gets null.
			if (timestamp > 0) {
				long nowTime = System.currentTimeMillis();
				// The limit is 10 * 60 * 1000 = 600000 ms: a row saved at time t is returned up to
				// t+600000 and deleted on the first read after that.
				if (nowTime - timestamp > CacheTime * 60 * 1000) {
					// 过期则按Key删除
					try {
						Db db = Db.create(context);
						db.delete(Cache.class, WhereBuilder.b("key", "=", cacheKey));
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					jsonData = cache.getData();
				}
			}
		}
		return jsonData;
	}

	private static Cache getDataFromDB(Context mContext, String cacheKey) {
		try {
			Db db = Db.create(mContext);
			Cache cache = db.findFirst(Selector.from(Cache.class).where(
					WhereBuilder.b("key", "=", cacheKey)));
			if (cache == null) {
				return null;
			}
			return cache;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	private static void updateDB(Context mContext, String type,
			String cachekey, String bodyString) {
		long timestamp = System.currentTimeMillis();
		Db db = null;
		try {
			db = Db.create(mContext);
			// Deleting first keeps at most one row per key; if the delete fails, the save below
			// still runs.
			db.delete(Cache.class, WhereBuilder.b("key", "=", cachekey));
		} catch (Exception e) {
			e.printStackTrace();
		}

		Cache cache = new Cache();
		cache.setKey(cachekey);
		cache.setType(type);
		cache.setData(bodyString);
		cache.setTimestamp(timestamp);

		try {
			db = Db.create(mContext);
			db.save(cache);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}

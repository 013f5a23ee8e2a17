/*
 * Stores one row per downloaded app (name, icon, url, size) in the download_app_info table and
 * looks rows up by url. Every method opens its own connection through getConnection, runs one
 * statement and closes the cursor and the database in finally, so no connection is held between
 * calls. Errors are printed and swallowed: reads then yield false, an empty list or an empty
 * AppInfo, and writes have no effect.
 */
package cn.selrilor.applib.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.selrilor.applib.model.AppInfo;
import cn.selrilor.applib.utils.L;

import java.util.ArrayList;
import java.util.List;

/**
 * 保存下载的info的
 */
public class AppDatabase {
	private Context context;

	/**
	 * The context is kept for the life of this object and is used to build a DBHelper on every
	 * connection.
	 */
	public AppDatabase(Context c) {
		this.context = c;
	}

	/**
	 * Returns null if opening fails; callers then fail on first use, and their catch blocks absorb
	 * that.
	 */
	public synchronized SQLiteDatabase getConnection() {
		SQLiteDatabase database = null;
		try {
			DBHelper appDbHelper = new DBHelper(context);
			database = appDbHelper.getWritableDatabase();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return database;
	}

	// 检查是否有这个数据
	public synchronized boolean hasInfo(String url) {
		if (url == null) {
			return false;
		}
		SQLiteDatabase database = getConnection();
		int count = 0;
		Cursor cursor = null;
		try {
			String sql = "select count(*)  from download_app_info where url=?";
			cursor = database.rawQuery(sql, new String[] { url });
			if (cursor.moveToFirst()) {
				count = cursor.getInt(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (database != null && database.isOpen()) {
				database.close();
			}
		}
		// count(*) also counts duplicate rows, since insertData never checks for an existing url;
		// any positive count means the url is present.
		if (count != 0) {
			return true;
		}
		return false;
	}

	// 增加数据
	public synchronized void insertData(AppInfo info) {
		L.i("----------记录  APP info----------");
		SQLiteDatabase database = getConnection();
		try {
			String sql = "insert into download_app_info(name,icon,url,size) values (?,?,?,?)";
			Object[] bindArgs = { info.getName(), info.getIcon(),
					info.getUrl(), info.getSize() };
			database.execSQL(sql, bindArgs);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (database != null && database.isOpen()) {
				database.close();
			}
		}
	}

	// 获取数据
	public synchronized List<AppInfo> getAllInfos() {
		List<AppInfo> result = new ArrayList<AppInfo>();
		SQLiteDatabase database = getConnection();
		Cursor cursor = null;
		try {
			String sql = "select name,icon,url,size from download_app_info";
			cursor = database.rawQuery(sql, new String[0]);
			// moveToNext on a fresh cursor starts at the first row, so an empty table gives an
			// empty list.
			while (cursor.moveToNext()) {
				AppInfo appInfo = new AppInfo();
				appInfo.setName(cursor.getString(0));
				appInfo.setIcon(cursor.getString(1));
				appInfo.setUrl(cursor.getString(2));
				appInfo.setSize(cursor.getLong(3));
				result.add(appInfo);
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (database != null && database.isOpen()) {
				database.close();
			}
		}
		return result;
	}

	// 更新数据
	public synchronized void updataInfos(String url, long size) {
		L.i("----------更新  APP info----------");
		SQLiteDatabase database = getConnection();
		try {
			// Only size changes; a url with no row updates nothing and raises no error.
			String sql = "update download_app_info set size=? where url=?";
			Object[] bindArgs = { size, url };
			database.execSQL(sql, bindArgs);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (database != null && database.isOpen()) {
				database.close();
			}
		}

	}

	// 删除数据
	public synchronized void delete(String url) {
		SQLiteDatabase database = getConnection();
		try {
			database.delete("download_app_info", "url=?", new String[] { url });
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (database != null && database.isOpen()) {
				database.close();
			}
		}

	}

	/**
	 * 根据url 获取appinfo
	 * 
	 * @param url
	 * @return
	 */
	public AppInfo getInfoByUrl(String url) {
		// Unlike the other methods, this one is not synchronized. With no matching row it returns
		// an AppInfo with no fields set rather than null, and with duplicate urls only the first
		// row is read.
		AppInfo appInfo = new AppInfo();
		String sql = "select name,icon,url,size from download_app_info where url=?";
		Cursor cursor = null;
		SQLiteDatabase database = getConnection();
		try {
			cursor = database.rawQuery(sql, new String[] { url });
			if (cursor.moveToFirst()) {
				appInfo.setName(cursor.getString(0));
				appInfo.setIcon(cursor.getString(1));
				appInfo.setUrl(cursor.getString(2));
				appInfo.setSize(cursor.getLong(3));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (database != null && database.isOpen()) {
				database.close();
			}
			if (cursor != null) {
				cursor.close();
			}
		}
		return appInfo;
	}
}

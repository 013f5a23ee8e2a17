/*
 * Stores one row per download thread per url in DBHelper's download_info table: the thread id, its
 * byte range and the bytes done. isHasInfors and getInfos read a url's rows, saveInfos inserts
 * them, updataInfos changes one thread's done count and delete drops them. Every method
 * synchronizes on the single instance and swallows database errors, so a failure shows only as
 * false or an empty list.
 */
package cn.selrilor.applib.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.selrilor.applib.model.DownloadInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 保存多线程下载每个线程的下载范围
 */
public class DownLoadDatabase {
	private static DownLoadDatabase instance;
	private Context context;
	private DBHelper dbHelper;

	private DownLoadDatabase(Context context) {
		this.context = context;
		dbHelper = new DBHelper(context);
	}

	/**
	 * Rebuilt when the application context changes.
	 */
	public static synchronized DownLoadDatabase getInstance(Context context) {
		Context app = context.getApplicationContext();
		// Compared by identity, so a new application context gets a new helper; the old helper is
		// not closed.
		if (instance == null || instance.context != app) {
			instance = new DownLoadDatabase(app);
		}
		return instance;
	}

	// 是否有这个url的下载记录
	public synchronized boolean isHasInfors(String url) {
		int count = 0;
		Cursor cursor = null;
		try {
			cursor = dbHelper.getReadableDatabase().rawQuery(
					"select count(*) from download_info where url=?", new String[] { url });
			if (cursor.moveToFirst()) {
				// If the query fails, count stays 0 and the answer is false.
				count = cursor.getInt(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return count > 0;
	}

	// 获取下载记录
	public synchronized List<DownloadInfo> getInfos(String url) {
		List<DownloadInfo> list = new ArrayList<DownloadInfo>();
		Cursor cursor = null;
		try {
			cursor = dbHelper.getReadableDatabase().rawQuery(
					"select thread_id,start_pos,end_pos,compelete_size,url from download_info where url=?",
					new String[] { url });
			// Columns are read by position in the select list: thread_id, start_pos, end_pos,
			// compelete_size, url.
			while (cursor.moveToNext()) {
				list.add(new DownloadInfo(cursor.getInt(0), cursor.getLong(1), cursor.getLong(2),
						cursor.getLong(3), cursor.getString(4)));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return list;
	}

	// 保存下载记录
	public synchronized void saveInfos(List<DownloadInfo> infos) {
		try {
			SQLiteDatabase database = dbHelper.getWritableDatabase();
			String sql = "insert into download_info(thread_id,start_pos,end_pos,compelete_size,url) values (?,?,?,?,?)";
			// Each row is a separate insert with no transaction. If one fails, rows already
			// written stay and the rest are skipped, and saving a url's list twice adds a second
			// set of rows.
			for (DownloadInfo info : infos) {
				Object[] bindArgs = { info.getThreadId(), info.getStartPos(), info.getEndPos(),
						info.getCompeleteSize(), info.getUrl() };
				database.execSQL(sql, bindArgs);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 更新下载进度
	public synchronized void updataInfos(int threadId, long compeleteSize, String url) {
		try {
			// Only compelete_size changes; the row is matched by thread id and url, so one url's
			// thread ids must be distinct for a single row to change.
			String sql = "update download_info set compelete_size=? where thread_id=? and url=?";
			Object[] bindArgs = { compeleteSize, threadId, url };
			dbHelper.getWritableDatabase().execSQL(sql, bindArgs);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 删除下载记录
	public synchronized void delete(String url) {
		try {
			// Removes the rows of every thread for url.
			dbHelper.getWritableDatabase().delete("download_info", "url=?", new String[] { url });
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}

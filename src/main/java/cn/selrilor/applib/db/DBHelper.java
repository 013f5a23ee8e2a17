/*
 * SQLiteOpenHelper runs onCreate the first time the database is opened. On an upgrade, onUpgrade
 * drops all three tables and recreates them, so any saved download rows and accounts are lost.
 */
package cn.selrilor.applib.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 创建下载信息、帐号和下载应用三张表
 */
public class DBHelper extends SQLiteOpenHelper {

	public DBHelper(Context context) {
		super(context, ConstSQLite.DATABASE_NAME, null, ConstSQLite.VERSION_DB);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// compelete_size is spelled this way here and in every DownLoadDatabase query, so renaming
		// the column means changing both files.
		db.execSQL("create table " + ConstSQLite.DOWNLOAD_INFO
				+ "(_id integer primary key autoincrement, thread_id integer, start_pos integer,"
				+ " end_pos integer, compelete_size integer, url text)");
		db.execSQL("create table " + ConstSQLite.USER_INFO
				+ "(_id integer primary key autoincrement, account text, password text, recommend integer)");
		db.execSQL("create table " + ConstSQLite.DOWNLOAD_APP_INFO
				+ "(_id integer primary key autoincrement, name text, icon text, url text, size integer)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("drop table if exists " + ConstSQLite.DOWNLOAD_INFO);
		db.execSQL("drop table if exists " + ConstSQLite.USER_INFO);
		db.execSQL("drop table if exists " + ConstSQLite.DOWNLOAD_APP_INFO);
		onCreate(db);
	}
}

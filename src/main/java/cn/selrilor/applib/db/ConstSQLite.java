/*
 * Database name, version and table names; the SQL in AppDatabase and UserInfoDatabase repeats
 * these table names literally.
 */
package cn.selrilor.applib.db;

public class ConstSQLite {
	// 数据库版本
	public static final int VERSION_DB = 2;
	public static final String DATABASE_NAME = "yunling_bbs.db";
	// table download_info
	public static final String DOWNLOAD_INFO = "download_info";

	public static final String USER_INFO = "user_info";

	public static final String DOWNLOAD_APP_INFO = "download_app_info";
}

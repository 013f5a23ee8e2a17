/*
 * Keeps saved accounts in the user_info table as account, password and recommend columns, with
 * lookups by account. Each synchronized method opens a connection through getConnection, runs one
 * statement and closes the database and cursor in finally. Failures are printed and turned into
 * false, null or an empty list. The saveInfo overload that takes a LoginResponse builds the stored
 * password string and replaces any earlier row for the account.
 */
package cn.selrilor.applib.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.selrilor.applib.model.LoginResponse;
import cn.selrilor.applib.model.User;

import java.util.ArrayList;
import java.util.List;

/**
 * 保存帐号密码
 */
public class UserInfoDatabase {

	private Context context;

	public UserInfoDatabase(Context c) {
		this.context = c;
	}

	/**
	 * 返回DB的操作连接
	 * 
	 * @return
	 */
	public SQLiteDatabase getConnection() {
		// This method is not synchronized itself; it is reached through the synchronized methods
		// and returns null if the helper cannot open the database.
		SQLiteDatabase database = null;
		try {
			DBHelper appDbHelper = new DBHelper(context);
			database = appDbHelper.getReadableDatabase();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return database;
	}

	/**
	 * 检查是否有这个数据
	 * 
	 * @param account
	 * @return
	 */
	public synchronized boolean isHasInfors(String account) {
		SQLiteDatabase database = getConnection();
		// Starting at -1 means a failed query reports false, the same as zero matches.
		int count = -1;
		Cursor cursor = null;
		try {
			String sql = "select count(*)  from user_info where account=?";
			cursor = database.rawQuery(sql, new String[] { account });
			if (cursor.moveToFirst()) {
				count = cursor.getInt(0);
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
		if (count > 0) {
			return true;
		}
		return false;
	}

	/**
	 * 获取password
	 * 
	 * @return
	 */
	public synchronized String getPasswordforAccount(String account) {
		SQLiteDatabase database = getConnection();
		String result = null;
		Cursor cursor = null;
		try {
			String sql = "select password from user_info where account=?";
			cursor = database.rawQuery(sql, new String[] { account });
			// With several rows for one account, only the first row's password is returned; no row
			// gives null.
			if (cursor.moveToFirst()) {
				result = cursor.getString(0);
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
		return result;
	}

	/**
	 * 获取所有的用户信息
	 * 
	 * @return
	 */
	public synchronized List<User> getUserInfos() {
		SQLiteDatabase database = getConnection();
		List<User> userInfoList = new ArrayList<User>();
		Cursor cursor = null;
		try {
			String sql = "select account,password,recommend from user_info";
			cursor = database.rawQuery(sql, null);
			User userinfo = null;
			while (cursor.moveToNext()) {
				userinfo = new User();
				// Columns are found by name here, so their order in the select list does not
				// matter.
				userinfo.setAccount(cursor.getString(cursor
						.getColumnIndex("account")));
				userinfo.setPassword(cursor.getString(cursor
						.getColumnIndex("password")));
				userinfo.setRecommend(cursor.getInt(cursor
						.getColumnIndex("recommend")));
				userInfoList.add(userinfo);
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
		return userInfoList;
	}

	// 增加数据
	public synchronized void saveInfo(User userinfo) {
		SQLiteDatabase database = getConnection();
		try {
			String sql = "insert into user_info(account,password,recommend) values (?,?,?)";
			Object[] bindArgs = { userinfo.getAccount(), userinfo.getPassword(),
					userinfo.getRecommend() };
			database.execSQL(sql, bindArgs);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (database != null && database.isOpen()) {
				database.close();
			}
		}
	}

	// 更新数据
	public synchronized void updataInfos(User info) {
		SQLiteDatabase database = getConnection();
		try {
			String sql = "update user_info set password=? where account=?";
			Object[] bindArgs = { info.getPassword(), info.getAccount() };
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
	public synchronized void deleteUserInfo(String account) {
		SQLiteDatabase database = getConnection();
		try {
			database.delete("user_info", "account=?", new String[] { account });
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (database != null && database.isOpen()) {
				database.close();
			}
		}
	}

	/**
	 * This method is not synchronized and works through a new instance on the given context, not
	 * this one. The row is deleted before the insert, so only the newest entry for the account
	 * remains.
	 */
	public void saveInfo(Context context, LoginResponse loginresponse,
			String account, String pass, int recomend) {
		// 本地保存帐号密码以及recomend
		UserInfoDatabase db = new UserInfoDatabase(context);
		db.deleteUserInfo(account);
		User info = new User();
		info.setAccount(account);
		info.setRecommend(recomend);
		String pre = "";
		// A null pass throws here, before any database work.
		int size = pass.length();
		// Passwords shorter than 15 characters get leading zeros up to 15: "abc" becomes twelve
		// zeros followed by "abc". Passwords of 15 characters or more are kept as they are.
		if (size < 15) {
			for (int i = 0; i < 15 - size; i++) {
				pre += "0";
			}
		}
		pre += pass;
		// The getCc() value is appended directly after the padded password, with no separator.
		info.setPassword(pre + loginresponse.getCc());
		db.deleteUserInfo(account);
		db.saveInfo(info);
	}
}

/*
 * A row of table hucn_cache as Db maps it. key is NOT NULL UNIQUE, so saving a second row with the
 * same key makes Db.save's insertOrThrow fail.
 */
package cn.selrilor.applib.cache;

import cn.selrilor.applib.db.annotation.Id;
import cn.selrilor.applib.db.annotation.NotNull;
import cn.selrilor.applib.db.annotation.Table;
import cn.selrilor.applib.db.annotation.Unique;

/**
 * 缓存记录
 */
@Table(name = "hucn_cache")
public class Cache {
	/**
	 * Becomes an autoincrement primary key; Db.save leaves out an id of 0 so SQLite assigns one.
	 */
	@Id
	private int id;
	@NotNull
	@Unique
	private String key;
	private String type;
	private String data;
	private long timestamp;

	public String getData() {
		return data;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setData(String data) {
		this.data = data;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
}

/*
 * Maps plain objects to SQLite by reflection. Every public call first runs createTable, which
 * builds a CREATE TABLE IF NOT EXISTS from the class's fields. A table therefore appears on first
 * use, but later field changes never alter it. findFirst reads one row into a new instance made
 * with the no-argument constructor, and save inserts a row. One instance is kept per application
 * context.
 */
package cn.selrilor.applib.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.selrilor.applib.db.annotation.Check;
import cn.selrilor.applib.db.annotation.Id;
import cn.selrilor.applib.db.annotation.NoAutoIncrement;
import cn.selrilor.applib.db.annotation.NotNull;
import cn.selrilor.applib.db.annotation.Table;
import cn.selrilor.applib.db.annotation.Transient;
import cn.selrilor.applib.db.annotation.Unique;
import cn.selrilor.applib.db.sqlite.Selector;
import cn.selrilor.applib.db.sqlite.WhereBuilder;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * 按注解把对象存入SQLite：表名取@Table，列为非@Transient字段，@Id为主键
 */
public class Db {
	private static final String DB_NAME = "hucn_data.db";
	private static Db instance;
	private final Context context;
	private final SQLiteDatabase database;

	private Db(Context context) {
		this.context = context;
		database = context.openOrCreateDatabase(DB_NAME, Context.MODE_PRIVATE, null);
	}

	public static synchronized Db create(Context context) {
		// The contexts are compared by identity: a different application context replaces the
		// instance, and the old database handle is not closed here.
		if (instance == null || instance.context != context.getApplicationContext()) {
			instance = new Db(context.getApplicationContext());
		}
		return instance;
	}

	private static String table(Class<?> type) {
		Table table = type.getAnnotation(Table.class);
		// Without @Table, the simple class name is the table name, quoted wherever it is used.
		return table != null ? table.name() : type.getSimpleName();
	}

	private static List<Field> columns(Class<?> type) {
		List<Field> list = new ArrayList<Field>();
		for (Field f : type.getDeclaredFields()) {
			// Static, synthetic and @Transient fields are left out, and setAccessible lets private
			// fields be read and written; column order follows getDeclaredFields, which the JVM
			// does not promise.
			if (!Modifier.isStatic(f.getModifiers()) && !f.isSynthetic() && f.getAnnotation(Transient.class) == null) {
				f.setAccessible(true);
				list.add(f);
			}
		}
		return list;
	}

	private static String column(Field f) {
		Id id = f.getAnnotation(Id.class);
		// Only @Id can rename its column; every other column is named after its field.
		return id != null && id.column().length() > 0 ? id.column() : f.getName();
	}

	private synchronized void createTable(Class<?> type) {
		StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS \"" + table(type) + "\" (");
		String sep = "";
		for (Field f : columns(type)) {
			// Columns other than the id get no declared type, so SQLite keeps each value with the
			// type it was bound with.
			sql.append(sep).append('"').append(column(f)).append('"');
			sep = ", ";
			if (f.getAnnotation(Id.class) != null) {
				// Only int and long ids get INTEGER PRIMARY KEY, with AUTOINCREMENT unless
				// @NoAutoIncrement is present; e.g. Cache.id becomes "id" INTEGER PRIMARY KEY
				// AUTOINCREMENT, and a String id becomes TEXT PRIMARY KEY.
				boolean number = f.getType() == int.class || f.getType() == long.class
						|| f.getType() == Integer.class || f.getType() == Long.class;
				sql.append(number ? " INTEGER PRIMARY KEY" : " TEXT PRIMARY KEY");
				if (number && f.getAnnotation(NoAutoIncrement.class) == null) {
					sql.append(" AUTOINCREMENT");
				}
				// The id column takes none of the NotNull, Unique or Check constraints below.
				continue;
			}
			if (f.getAnnotation(NotNull.class) != null) {
				sql.append(" NOT NULL");
			}
			if (f.getAnnotation(Unique.class) != null) {
				sql.append(" UNIQUE");
			}
			Check check = f.getAnnotation(Check.class);
			if (check != null) {
				// check.value() is copied into the SQL as a raw expression.
				sql.append(" CHECK(").append(check.value()).append(')');
			}
		}
		database.execSQL(sql.append(')').toString());
	}

	public void delete(Class<?> entityType, WhereBuilder where) {
		createTable(entityType);
		// A null where deletes every row of the table.
		if (where == null) {
			database.delete('"' + table(entityType) + '"', null, null);
		} else {
			database.delete('"' + table(entityType) + '"', where.getClause(), where.getArgs());
		}
	}

	@SuppressWarnings("unchecked")
	public <T> T findFirst(Selector selector) throws Exception {
		Class<?> type = selector.getEntityType();
		createTable(type);
		WhereBuilder where = selector.getWhere();
		Cursor cursor = database.query('"' + table(type) + '"', null, where == null ? null : where.getClause(),
				where == null ? null : where.getArgs(), null, null, null, "1");
		try {
			if (!cursor.moveToFirst()) {
				return null;
			}
			Object entity = type.newInstance();
			for (Field f : columns(type)) {
				int i = cursor.getColumnIndex(column(f));
				Class<?> t = f.getType();
				// A column missing from the table or NULL in the row leaves the field at its
				// default value.
				if (i < 0 || cursor.isNull(i)) {
					continue;
				} else if (t == int.class || t == Integer.class) {
					f.set(entity, cursor.getInt(i));
				} else if (t == long.class || t == Long.class) {
					f.set(entity, cursor.getLong(i));
				} else if (t == boolean.class || t == Boolean.class) {
					f.set(entity, cursor.getInt(i) != 0);
				} else if (t == double.class || t == Double.class) {
					f.set(entity, cursor.getDouble(i));
				} else {
					f.set(entity, cursor.getString(i));
				}
			}
			return (T) entity;
		} finally {
			cursor.close();
		}
	}

	public void save(Object entity) throws Exception {
		Class<?> type = entity.getClass();
		createTable(type);
		ContentValues values = new ContentValues();
		for (Field f : columns(type)) {
			Object value = f.get(entity);
			// An id that is null or numerically 0 is left out so SQLite assigns one; e.g. a new
			// Cache with id 0 gets the next rowid, while a nonzero id is inserted as given.
			if (f.getAnnotation(Id.class) != null && (value == null || (value instanceof Number && ((Number) value).longValue() == 0))) {
				continue;
			}
			if (value instanceof Boolean) {
				values.put(column(f), (Boolean) value);
			} else if (value instanceof Double || value instanceof Float) {
				values.put(column(f), ((Number) value).doubleValue());
			} else if (value instanceof Number) {
				values.put(column(f), ((Number) value).longValue());
			} else if (value != null) {
				// Other non-null values are stored through toString(); a null is left out, so its
				// column takes its default.
				values.put(column(f), value.toString());
			}
		}
		// insertOrThrow throws SQLException on a constraint clash, such as a second Cache with the
		// same key, instead of updating the row.
		database.insertOrThrow('"' + table(type) + '"', null, values);
	}
}

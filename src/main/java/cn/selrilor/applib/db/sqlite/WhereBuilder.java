/*
 * getArgs turns the value into one string argument. E.g. b("key", "=", 5) gives the clause "key" =
 * ? with args ["5"]. A null value becomes the text "null", not SQL NULL.
 */
package cn.selrilor.applib.db.sqlite;

/**
 * 单个条件：列 运算符 ?，值作为参数
 */
public class WhereBuilder {
	private final String clause;
	private final Object value;

	private WhereBuilder(String column, String op, Object value) {
		this.clause = "\"" + column + "\" " + op + " ?";
		this.value = value;
	}

	public static WhereBuilder b(String column, String op, Object value) {
		return new WhereBuilder(column, op, value);
	}

	public String getClause() {
		return clause;
	}

	public String[] getArgs() {
		return new String[] { String.valueOf(value) };
	}
}

/*
 * Builds SQLite create and drop statements as plain strings from a table name, a map of column
 * names to types and an optional key clause.
 */
package com.valtebex.yfhybus.DB;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds the create/drop table statements used by the table classes.
 */
public class SqlHelper {

	/**
	 * e.g. "CREATE TABLE IF NOT EXISTS t (a text, b double, primary key(a))"; a null key clause is
	 * left out.
	 */
	public static String formCreateTableSqlString(String tableName,
			HashMap<String, String> columnNameAndType, String primaryKey) {
		StringBuilder sql = new StringBuilder();
		sql.append("CREATE TABLE IF NOT EXISTS ").append(tableName).append(" (");
		boolean first = true;
		// A HashMap has no fixed order, so the columns come out in the map's iteration order, not
		// in the order they were put in.
		for (Map.Entry<String, String> column : columnNameAndType.entrySet()) {
			if (!first) {
				sql.append(", ");
			}
			sql.append(column.getKey()).append(" ").append(column.getValue());
			first = false;
		}
		// The key is a whole clause such as "primary key(a)", added after the columns exactly as
		// given.
		if (primaryKey != null) {
			sql.append(", ").append(primaryKey);
		}
		sql.append(")");
		return sql.toString();
	}

	public static String formDeleteTableSqlString(String tableName) {
		return "DROP TABLE IF EXISTS " + tableName;
	}
}

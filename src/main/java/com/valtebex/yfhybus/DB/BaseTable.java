/*
 * Holds one table's name, column types and optional composite primary key, all set by init. It
 * turns them into create and drop SQL through SqlHelper and caches each string after the first
 * request.
 */
package com.valtebex.yfhybus.DB;

import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;

/**
 * 创建、删除表的基类
 */
public class BaseTable {
	/**
	 * Type strings meant as the values of the column map passed to init.
	 */
	public static final String COLUMN_TEXT_TYPE = "text";
	public static final String COLUMN_DOUBLE_TYPE = "double";
	public static final String COLUMN_INTEGER_TYPE = "integer";
	public static final String COLUMN_FLOAT_TYPE = "float";
	
	// 表名
	private String mTableName = "";
	private String mSQLCreateTable = null;
	private String mSQLDeleteTable = null;
	
	// 主键
	private String mPrimaryKey = null;
	
		
	// 表中包含的所有字段的名字和类型
	private HashMap<String,String> mColumnNameAndType = null;
	
	public SQLiteDatabase mDBStore;
	
	public void init(SQLiteDatabase sqlLiteDatabase, String tableName, String[] primaryKey,
			HashMap<String,String> columnNameAndType){
		mTableName = tableName;
		mDBStore = sqlLiteDatabase;
		
		mColumnNameAndType = columnNameAndType;
		
		// Joins the key names with commas and wraps them, so {"line","site"} gives "primary
		// key(line,site)"; an empty array leaves the key clause null.
		String keys = "";
		for (String key:primaryKey) {
			keys += key + ",";
		}
		
		if (!keys.equals("")) {
			keys = keys.substring(0,keys.length()-1);
			mPrimaryKey = "primary key(" + keys + ")";
		}else{
			mPrimaryKey = null;
		}
	}

	/**
	 * 获取创建表的SQL语句
	 * @return
	 */
	public String getCreateTableSQLString() {
		// Built once from what this table's init stored, then cached and never rebuilt.
		if (mSQLCreateTable == null)
			mSQLCreateTable = SqlHelper.formCreateTableSqlString(
					mTableName, mColumnNameAndType, mPrimaryKey);
		
		return mSQLCreateTable;
	}

	/**
	 * 获取删除表的SQL语句
	 * @return
	 */
	public String getDeleteTableSQLString() {
		// Cached in the same way as the create statement; only the table name feeds it.
		if (mSQLDeleteTable == null)
			mSQLDeleteTable = SqlHelper
					.formDeleteTableSqlString(mTableName);
		return mSQLDeleteTable;
	}
}

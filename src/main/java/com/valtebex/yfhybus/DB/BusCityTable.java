/*
 * Maps bus city records between BusCity objects and one SQLite table, and supplies that table's
 * create and drop statements. The static getters build each statement on first use and cache it in
 * a static field, so every instance shares it. An instance wraps a database handle that the caller
 * supplies. Through that handle it inserts rows, clears the table, reads every row, or reads one
 * row by city id.
 */
package com.valtebex.yfhybus.DB;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;

import com.valtebex.yfhybus.entity.BusCity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class BusCityTable {

	/**
	 * 表名
	 */
	public static final String TABLE_NAME = "BusCityTable";

	/**
	 * 类型
	 */
	public static final String COLUMN_DOUBLE_TYPE = "double";
	/**
	 * 类型
	 */
	public static final String COLUMN_TEXT_TYPE = "text";
	/**
	 * 类型
	 */
	public static final String COLUMN_INTEGER_TYPE = "integer";
	/**
	 * 类型
	 */
	public static final String PRIMARY_KEY_TYPE = "primary key(";

	public static final String COLUMN_CITY_ID = "cityId";

	public static final String COLUMN_CITY_NAME = "cityName";

	public static final String COLUMN_CITY_TYPE = "cityType";

	public static final String COLUMN_LOGIN_ID = "loginId";

	/**
	 * Both statements start as null and are filled on the first call to their getter, then
	 * returned unchanged on later calls.
	 */
	private static String mSQLCreateTable = null;
	private static String mSQLDeleteTable = null;

	private SQLiteDatabase mDBStore;

	/**
	 * 生成表创建语句
	 * 
	 * @return
	 */
	public static String getCreateTableSQLString() {
		if (mSQLCreateTable != null)
			return mSQLCreateTable;

		// A HashMap keeps no insertion order, so the order of these puts does not fix the column
		// order that SqlHelper receives.
		HashMap<String, String> ColumnAndType = new HashMap<String, String>();

		ColumnAndType.put(COLUMN_CITY_TYPE, COLUMN_TEXT_TYPE);
		ColumnAndType.put(COLUMN_CITY_ID, COLUMN_TEXT_TYPE);
		ColumnAndType.put(COLUMN_CITY_NAME, COLUMN_TEXT_TYPE);

		// This yields "primary key(cityId,cityName)", so a row is unique only by the pair; the
		// same id may appear with two different names.
		String primaryKey = PRIMARY_KEY_TYPE
				+ COLUMN_CITY_ID + "," + COLUMN_CITY_NAME + ")";

		mSQLCreateTable = SqlHelper.formCreateTableSqlString(
				TABLE_NAME, ColumnAndType, primaryKey);

		return mSQLCreateTable;
	}

	/**
	 * 生成删除表语句
	 * 
	 * @return
	 */
	public static String getDeleteTableSQLString() {
		if (mSQLDeleteTable != null)
			return mSQLDeleteTable;

		mSQLDeleteTable = SqlHelper.formDeleteTableSqlString(TABLE_NAME);

		return mSQLDeleteTable;
	}

	/**
	 * 构造方法
	 * 
	 * @param sqlLiteDatabase
	 */
	public BusCityTable(SQLiteDatabase sqlLiteDatabase) {
		mDBStore = sqlLiteDatabase;
	}

	/**
	 * 插入城市信息
	 * 
	 * @param infos
	 */
	public void insert(List<BusCity> infos) {
		// The loop walks a copy of the list rather than the caller's list itself; a null list
		// fails here in addAll.
		List<BusCity> tempList = new ArrayList<BusCity>();
		tempList.addAll(infos);
		for (BusCity info : tempList) {
			ContentValues values = new ContentValues();

			values.put(COLUMN_CITY_TYPE, info.cityType);
			values.put(COLUMN_CITY_ID, info.cityID);
			values.put(COLUMN_CITY_NAME, info.cityName);
			
			// A row that repeats an existing (cityId, cityName) pair raises a constraint
			// exception, which is printed and skipped, so the rest of the batch is still inserted.
			try {
				mDBStore.insertOrThrow(TABLE_NAME, null, values);
			} catch (SQLiteConstraintException e) {
				e.printStackTrace();
			}
		}
	}
	
	public void insert(BusCity info) {
		ContentValues values = new ContentValues();

		values.put(COLUMN_CITY_TYPE, info.cityType);
		values.put(COLUMN_CITY_ID, info.cityID);
		values.put(COLUMN_CITY_NAME, info.cityName);
		
		Cursor cursor = null;
		try {
			mDBStore.insertOrThrow(TABLE_NAME, null, values);
		} catch (SQLiteConstraintException e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * 清空表数据
	 */
	public void delete() {
		// A null where clause removes every row but leaves the table in place.
		mDBStore.delete(TABLE_NAME, null, null);
	}

	/**
	 * 查询所有城市信息
	 * 
	 * @return
	 */
	public List<BusCity> query() {
		List<BusCity> allInfo = new ArrayList<BusCity>();
		Cursor cursor = null;

		try {
			// The filter compares text: '12' passes because '1' sorts after '0', while '-1' fails
			// because '-' sorts before '0'; results come out in descending name order.
			String sqlInquireString = "SELECT * FROM " + TABLE_NAME
					+ " WHERE " + COLUMN_CITY_ID + ">='0' " + "ORDER BY "
					+ COLUMN_CITY_NAME + " DESC ";

			cursor = this.mDBStore.rawQuery(sqlInquireString, null);

			// The return value differs by case: an empty list if no cursor comes back, null if the
			// query matches no rows, and otherwise the filled list.
			if (cursor == null) {
				return allInfo;
			}

			// 保证不空的基础上再移动光标
			if (!cursor.moveToFirst()) {
				return null;
			}

			// Column positions are looked up once so that the loop reuses them for each row.
			int cityTypeIndex = cursor.getColumnIndex(COLUMN_CITY_TYPE);
			int cityIdIndex = cursor.getColumnIndex(COLUMN_CITY_ID);
			int cityNameIndex = cursor.getColumnIndex(COLUMN_CITY_NAME);

			do {
				BusCity info = new BusCity();
				info.cityType = cursor.getString(cityTypeIndex);
				info.cityID = cursor.getString(cityIdIndex);
				info.cityName = cursor.getString(cityNameIndex);

				allInfo.add(info);
			} while (cursor.moveToNext());

		} catch (Exception e) {
			// On an exception the method still returns the list, holding whatever rows were read
			// before the failure.
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return allInfo;
	}
	

	public BusCity query(String cityId) {
		BusCity info = new BusCity();
		Cursor cursor = null;

		try {
			String sqlInquireString = "SELECT * FROM " + TABLE_NAME
					+ " WHERE " + COLUMN_CITY_ID + "=?";
			// String.valueOf turns a null id into the text "null", so a null argument searches for
			// that literal value instead of failing.
			cursor = this.mDBStore.rawQuery(sqlInquireString,
					new String[] { String.valueOf(cityId) });

			if (cursor == null) {
				return null;
			}

			// 保证不空的基础上再移动光标
			if (!cursor.moveToFirst()) {
				// Null means no row had this id; when several rows share the id, only the first
				// row of the cursor is copied.
				return null;
			}

			int cityTypeIndex = cursor.getColumnIndex(COLUMN_CITY_TYPE);
			int cityIdIndex = cursor.getColumnIndex(COLUMN_CITY_ID);
			int cityNameIndex = cursor.getColumnIndex(COLUMN_CITY_NAME);

			
			info.cityType = cursor.getString(cityTypeIndex);
			info.cityID = cursor.getString(cityIdIndex);
			info.cityName = cursor.getString(cityNameIndex);

		} catch (Exception e) {
			e.printStackTrace();
			// A read failure is printed and reported as null, the same result as a missing row.
			return null;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return info;
	}
}

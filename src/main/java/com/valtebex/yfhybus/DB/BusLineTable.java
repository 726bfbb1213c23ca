/*
 * Maps bus line records between BusLine objects and one SQLite table, and supplies that table's
 * create and drop statements. As in the city table, the static getters build each statement once
 * and cache it for all instances. Each instance uses a caller-supplied database handle. Through
 * it, it inserts lines one at a time or as a batch, clears the table, and reads rows. Reads return
 * all lines of a city (one per line name), the lines matching a city and name, one line by id, or
 * the line that shares a name and city with a given line but has a different id.
 */
package com.valtebex.yfhybus.DB;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;

import com.valtebex.yfhybus.entity.BusLine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class BusLineTable {

	/**
	 * 表名
	 */
	public static final String TABLE_NAME = "BusLineTable";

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

	public static final String COLUMN_LINE_ID = "lineId";

	public static final String COLUMN_CITY_ID = "cityId";

	public static final String COLUMN_LOGIN_ID = "loginId";

	public static final String COLUMN_LINE_NAME = "lineName";

	public static final String COLUMN_LINE_MONEY = "lineMoney";

	public static final String COLUMN_LINE_INTEGRAL = "lineIntegral";

	public static final String COLUMN_START_SITE_NAME = "startSiteName";

	public static final String COLUMN_OVER_SITE_NAME = "overSiteName";
	
	public static final String COLUMN_START_TIME = "startTime";
	
	public static final String COLUMN_OVER_TIME = "overTime";
	
	public static final String COLUMN_IS_BOTH = "isBoth";
	
	public static final String COLUMN_MSG_STATE = "msgState";

	/**
	 * Null until getCreateTableSQLString first runs; after that the same string is returned to
	 * every caller.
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

		// HashMap iteration order does not follow the order of these puts, so the column order in
		// the built statement is left to the map and SqlHelper.
		HashMap<String, String> ColumnAndType = new HashMap<String, String>();

		ColumnAndType.put(COLUMN_LINE_ID, COLUMN_TEXT_TYPE);
		ColumnAndType.put(COLUMN_CITY_ID, COLUMN_TEXT_TYPE);
		ColumnAndType.put(COLUMN_LINE_NAME, COLUMN_INTEGER_TYPE);
		ColumnAndType.put(COLUMN_LINE_MONEY, COLUMN_TEXT_TYPE);
		ColumnAndType.put(COLUMN_LINE_INTEGRAL, COLUMN_TEXT_TYPE);
		ColumnAndType.put(COLUMN_START_SITE_NAME, COLUMN_TEXT_TYPE);
		ColumnAndType.put(COLUMN_START_TIME, COLUMN_TEXT_TYPE);
		ColumnAndType.put(COLUMN_MSG_STATE, COLUMN_INTEGER_TYPE);
		ColumnAndType.put(COLUMN_OVER_SITE_NAME, COLUMN_TEXT_TYPE);
		ColumnAndType.put(COLUMN_OVER_TIME, COLUMN_TEXT_TYPE);
		ColumnAndType.put(COLUMN_IS_BOTH, COLUMN_TEXT_TYPE);

		// The key is the pair (lineId, lineName), giving "primary key(lineId,lineName)"; two rows
		// may share a line name as long as their ids differ, which the opposite-line query depends
		// on.
		String primaryKey = PRIMARY_KEY_TYPE
				+ COLUMN_LINE_ID + "," + COLUMN_LINE_NAME + ")";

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

		mSQLDeleteTable = SqlHelper
				.formDeleteTableSqlString(TABLE_NAME);

		return mSQLDeleteTable;
	}

	/**
	 * 构造方法
	 * 
	 * @param sqlLiteDatabase
	 */
	public BusLineTable(SQLiteDatabase sqlLiteDatabase) {
		mDBStore = sqlLiteDatabase;
	}

	/**
	 * 插入线路信息
	 * 
	 * @param infos
	 */
	public void insert(List<BusLine> infos) {
		// The loop iterates over a copy of the list, not the caller's list; passing null fails in
		// addAll before any row is written.
		List<BusLine> tempList = new ArrayList<BusLine>();
		tempList.addAll(infos);
		for (BusLine info : tempList) {
			ContentValues values = new ContentValues();

			// Ten columns are written from the BusLine fields; any column not put here is left to
			// its default in the new row.
			values.put(COLUMN_LINE_ID, info.lineID);
			values.put(COLUMN_CITY_ID, info.cityID);
			values.put(COLUMN_IS_BOTH, info.isBoth);
			values.put(COLUMN_LINE_NAME, info.lineName);
			values.put(COLUMN_LINE_MONEY, info.lineMoney);
			values.put(COLUMN_LINE_INTEGRAL, info.lineIntegral);
			values.put(COLUMN_OVER_TIME, info.overTime);
			values.put(COLUMN_START_TIME, info.startTime);
			values.put(COLUMN_START_SITE_NAME, info.startSiteName);
			values.put(COLUMN_OVER_SITE_NAME, info.overSiteName);

			// Each row is inserted separately, so a key clash on one line prints the exception and
			// the loop moves on to the next line.
			try {
				mDBStore.insertOrThrow(TABLE_NAME, null, values);
			} catch (SQLiteConstraintException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 插入线路信息
	 * 
	 * @param info
	 */
	public void insert(BusLine info) {
		// Writes the same ten columns as the batch insert; a repeated (lineId, lineName) pair is
		// printed and ignored rather than passed to the caller.
		ContentValues values = new ContentValues();

		values.put(COLUMN_LINE_ID, info.lineID);
		values.put(COLUMN_CITY_ID, info.cityID);
		values.put(COLUMN_IS_BOTH, info.isBoth);
		values.put(COLUMN_LINE_NAME, info.lineName);
		values.put(COLUMN_LINE_MONEY, info.lineMoney);
		values.put(COLUMN_LINE_INTEGRAL, info.lineIntegral);
		values.put(COLUMN_OVER_TIME, info.overTime);
		values.put(COLUMN_START_TIME, info.startTime);
		values.put(COLUMN_START_SITE_NAME, info.startSiteName);
		values.put(COLUMN_OVER_SITE_NAME, info.overSiteName);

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
		// Passing null as the where clause deletes all rows and keeps the table and its schema.
		mDBStore.delete(TABLE_NAME, null, null);
	}

	/**
	 * 查询某城市所有的线路信息
	 * 
	 * @param cityidLocal
	 * @return
	 */
	public List<BusLine> queryAll(String cityidLocal) {
		List<BusLine> allInfo = new ArrayList<BusLine>();
		Cursor cursor = null;
		try {
			// GROUP BY collapses rows with the same line name into one, so two ids named "5" give
			// a single entry; SQLite picks which row's other columns appear, and the groups come
			// back in ascending name order.
			String sqlInquireString = "SELECT * FROM " + TABLE_NAME
					+ " WHERE " + COLUMN_CITY_ID + "=? "
					+ "GROUP BY " + COLUMN_LINE_NAME + " " + "ORDER BY "
					+ COLUMN_LINE_NAME + " ASC ";
			cursor = this.mDBStore.rawQuery(sqlInquireString,
					new String[] { String.valueOf(cityidLocal) });

			// A missing cursor gives an empty list, while a city with no lines gives null, so
			// callers must handle both.
			if (cursor == null) {
				return allInfo;
			}

			// 保证不空的基础上再移动光标
			if (!cursor.moveToFirst()) {
				return null;
			}

			// Indexes are resolved once before the loop instead of once per row.
			int lineidIndex = cursor.getColumnIndex(COLUMN_LINE_ID);
			int cityidIndex = cursor.getColumnIndex(COLUMN_CITY_ID);
			int linenameIndex = cursor.getColumnIndex(COLUMN_LINE_NAME);
			int linemoneyIndex = cursor.getColumnIndex(COLUMN_LINE_MONEY);
			int lineintegralIndex = cursor.getColumnIndex(COLUMN_LINE_INTEGRAL);
			int overSiteNameIndex = cursor.getColumnIndex(COLUMN_OVER_SITE_NAME);
			int startSiteNameIndex = cursor.getColumnIndex(COLUMN_START_SITE_NAME);
			int startTimeIndex = cursor.getColumnIndex(COLUMN_START_TIME);
			int overTimeIndex = cursor.getColumnIndex(COLUMN_OVER_TIME);
			int isBothIndex = cursor.getColumnIndex(COLUMN_IS_BOTH);


			// The do-while reads the row that moveToFirst already positioned on before advancing,
			// so the first row is not skipped.
			do {
				BusLine info = new BusLine();
				info.lineID = cursor.getString(lineidIndex);
				info.cityID = cursor.getString(cityidIndex);
				info.lineName = cursor.getString(linenameIndex);
				info.lineMoney = cursor.getString(linemoneyIndex);
				info.lineIntegral = cursor.getString(lineintegralIndex);
				info.overSiteName = cursor.getString(overSiteNameIndex);
				info.startSiteName = cursor.getString(startSiteNameIndex);
				info.startTime = cursor.getString(startTimeIndex);
				info.overTime = cursor.getString(overTimeIndex);
				info.isBoth = cursor.getString(isBothIndex);

				allInfo.add(info);
			} while (cursor.moveToNext());

		} catch (Exception e) {
			// The exception is printed and the rows collected up to the failure are still
			// returned.
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return allInfo;
	}

	/**
	 * 根据城市和线路名称，查询相关的线路信息
	 * 
	 * @param cityidLocal
	 * @param linenameLocal
	 * @return
	 */
	public List<BusLine> queryByLineName(String cityidLocal, String linenameLocal) {
		List<BusLine> allInfo = new ArrayList<BusLine>();
		Cursor cursor = null;
		try {
			// Unlike queryAll there is no grouping or ordering, so every id sharing the name in
			// that city is returned, for example both directions of a line.
			String sqlInquireString = "SELECT * FROM " + TABLE_NAME
					+ " WHERE " + COLUMN_CITY_ID + "=? AND "
					+ COLUMN_LINE_NAME + "=?";
			// The two arguments bind to the placeholders in order: city first, then name; a null
			// argument binds as the text "null".
			cursor = this.mDBStore.rawQuery(sqlInquireString,
					new String[] { String.valueOf(cityidLocal),
							String.valueOf(linenameLocal) });

			if (cursor == null) {
				return allInfo;
			}

			// 保证不空的基础上再移动光标
			if (!cursor.moveToFirst()) {
				// Null signals that no line matched both the city and the name.
				return null;
			}

			int lineidIndex = cursor.getColumnIndex(COLUMN_LINE_ID);
			int cityidIndex = cursor.getColumnIndex(COLUMN_CITY_ID);
			int linenameIndex = cursor.getColumnIndex(COLUMN_LINE_NAME);
			int linemoneyIndex = cursor.getColumnIndex(COLUMN_LINE_MONEY);
			int lineintegralIndex = cursor.getColumnIndex(COLUMN_LINE_INTEGRAL);
			int overSiteNameIndex = cursor.getColumnIndex(COLUMN_OVER_SITE_NAME);
			int startSiteNameIndex = cursor.getColumnIndex(COLUMN_START_SITE_NAME);
			int startTimeIndex = cursor.getColumnIndex(COLUMN_START_TIME);
			int overTimeIndex = cursor.getColumnIndex(COLUMN_OVER_TIME);
			int isBothIndex = cursor.getColumnIndex(COLUMN_IS_BOTH);


			do {
				BusLine info = new BusLine();
				info.lineID = cursor.getString(lineidIndex);
				info.cityID = cursor.getString(cityidIndex);
				info.lineName = cursor.getString(linenameIndex);
				info.lineMoney = cursor.getString(linemoneyIndex);
				info.lineIntegral = cursor.getString(lineintegralIndex);
				info.overSiteName = cursor.getString(overSiteNameIndex);
				info.startSiteName = cursor.getString(startSiteNameIndex);
				info.startTime = cursor.getString(startTimeIndex);
				info.overTime = cursor.getString(overTimeIndex);
				info.isBoth = cursor.getString(isBothIndex);

				allInfo.add(info);
			} while (cursor.moveToNext());

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return allInfo;
	}

	/**
	 * Looks up one line by id alone; if several rows share the id (possible because the key also
	 * includes the name), only the first cursor row is returned.
	 */
	public BusLine query(String lineidLocal) {
		BusLine busLine = new BusLine();
		Cursor cursor = null;
		try {
			// Only the id is filtered, so a match may belong to any city.
			String sqlInquireString = "SELECT * FROM " + TABLE_NAME
					+ " WHERE " + COLUMN_LINE_ID + "=?";
			cursor = this.mDBStore.rawQuery(sqlInquireString,
					new String[] { String.valueOf(lineidLocal) });

			if (cursor == null) {
				return null;
			}

			// 保证不空的基础上再移动光标
			if (!cursor.moveToFirst()) {
				return null;
			}

			int lineidIndex = cursor.getColumnIndex(COLUMN_LINE_ID);
			int cityidIndex = cursor.getColumnIndex(COLUMN_CITY_ID);
			int linenameIndex = cursor.getColumnIndex(COLUMN_LINE_NAME);
			int linemoneyIndex = cursor.getColumnIndex(COLUMN_LINE_MONEY);
			int lineintegralIndex = cursor.getColumnIndex(COLUMN_LINE_INTEGRAL);
			int overSiteNameIndex = cursor.getColumnIndex(COLUMN_OVER_SITE_NAME);
			int startSiteNameIndex = cursor.getColumnIndex(COLUMN_START_SITE_NAME);
			int startTimeIndex = cursor.getColumnIndex(COLUMN_START_TIME);
			int overTimeIndex = cursor.getColumnIndex(COLUMN_OVER_TIME);
			int isBothIndex = cursor.getColumnIndex(COLUMN_IS_BOTH);


			busLine.lineID = cursor.getString(lineidIndex);
			busLine.cityID = cursor.getString(cityidIndex);
			busLine.lineName = cursor.getString(linenameIndex);
			busLine.lineMoney = cursor.getString(linemoneyIndex);
			busLine.lineIntegral = cursor.getString(lineintegralIndex);
			busLine.overSiteName = cursor.getString(overSiteNameIndex);
			busLine.startSiteName = cursor.getString(startSiteNameIndex);
			busLine.startTime = cursor.getString(startTimeIndex);
			busLine.overTime = cursor.getString(overTimeIndex);
			busLine.isBoth = cursor.getString(isBothIndex);

		} catch (Exception e) {
			e.printStackTrace();
			// Errors while reading also give null, so callers cannot tell a failure from a missing
			// line.
			return null;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return busLine;
	}

	/**
	 * 查询同一城市中同名但编号不同的线路（反方向线路）
	 */
	public BusLine queryOppositeLine(String lineidLocal, String linenameLocal,
			String cityidLocal) {
		BusLine busLine = new BusLine();
		Cursor cursor = null;
		try {
			// The rows must share the line name and the city and have a different id. Given line
			// id "A" named "5", another row named "5" in the same city with id "B" matches.
			String sqlInquireString = "SELECT * FROM " + TABLE_NAME
					+ " WHERE " + COLUMN_LINE_NAME + "=? AND "
					+ COLUMN_CITY_ID + "=? AND " + COLUMN_LINE_ID + "!=?";
			// Arguments are bound in the order name, city, id, matching the placeholder order in
			// the statement above.
			cursor = this.mDBStore.rawQuery(sqlInquireString,
					new String[] { String.valueOf(linenameLocal),
							String.valueOf(cityidLocal),
							String.valueOf(lineidLocal) });

			if (cursor == null) {
				return null;
			}

			// 保证不空的基础上再移动光标
			if (!cursor.moveToFirst()) {
				// Null means the line has no counterpart in the same city with the same name.
				return null;
			}

			int lineidIndex = cursor.getColumnIndex(COLUMN_LINE_ID);
			int cityidIndex = cursor.getColumnIndex(COLUMN_CITY_ID);
			int linenameIndex = cursor.getColumnIndex(COLUMN_LINE_NAME);
			int linemoneyIndex = cursor.getColumnIndex(COLUMN_LINE_MONEY);
			int lineintegralIndex = cursor.getColumnIndex(COLUMN_LINE_INTEGRAL);
			int overSiteNameIndex = cursor.getColumnIndex(COLUMN_OVER_SITE_NAME);
			int startSiteNameIndex = cursor.getColumnIndex(COLUMN_START_SITE_NAME);
			int startTimeIndex = cursor.getColumnIndex(COLUMN_START_TIME);
			int overTimeIndex = cursor.getColumnIndex(COLUMN_OVER_TIME);
			int isBothIndex = cursor.getColumnIndex(COLUMN_IS_BOTH);


			// Only the first matching row is copied; if more than two rows share the name, the
			// rest are ignored.
			busLine.lineID = cursor.getString(lineidIndex);
			busLine.cityID = cursor.getString(cityidIndex);
			busLine.lineName = cursor.getString(linenameIndex);
			busLine.lineMoney = cursor.getString(linemoneyIndex);
			busLine.lineIntegral = cursor.getString(lineintegralIndex);
			busLine.overSiteName = cursor.getString(overSiteNameIndex);
			busLine.startSiteName = cursor.getString(startSiteNameIndex);
			busLine.startTime = cursor.getString(startTimeIndex);
			busLine.overTime = cursor.getString(overTimeIndex);
			busLine.isBoth = cursor.getString(isBothIndex);

		} catch (Exception e) {
			e.printStackTrace();
			// On an exception the partly filled object is dropped and null is returned.
			return null;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return busLine;
	}
}

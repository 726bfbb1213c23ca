/*
 * Stores bus-site beacons (id, name, latitude, longitude) in one SQLite table keyed by beacon id.
 * The static getters build the create and drop SQL once and share it across all instances. The
 * instance methods use the database handed to the constructor to insert, wipe and read rows,
 * mapping each row to and from a BusSite.
 */
package com.valtebex.yfhybus.DB;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;

import com.valtebex.yfhybus.entity.BusSite;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class BeaconTable{
	// 表名
	public static final String TABLE_NAME = "BeaconTable";
	/**
	 * These caches are static, so the SQL is built once per process, not once per instance.
	 */
	private static String mSQLCreateTable = null;
	private static String mSQLDeleteTable = null;

	// 表字段
	public static final String COLUMN_BEACON_ID = "beaconID";
	public static final String COLUMN_LOGIN_ID = "loginId";
	public static final String COLUMN_BEACON_NAME = "beacon_Name";
	public static final String COLUMN_BEACON_LAT = "beacon_Lat";
	public static final String COLUMN_BEACON_LNG = "beacon_Lng";

	// 字段类型
	public static final String COLUMN_TEXT_TYPE = "text";
	public static final String COLUMN_DOUBLE_TYPE = "double";
	public static final String COLUMN_INTEGER_TYPE = "integer";
	public static final String PRIMARY_KEY_TYPE = "primary key(";
	private SQLiteDatabase mDBStore;
	
	public BeaconTable(SQLiteDatabase sqlLiteDatabase){
		mDBStore = sqlLiteDatabase;
	}
	/**
	 * 获取创建表的SQL语句
	 * 
	 * @return
	 */
	public static String getCreateTableSQLString() {
		if (mSQLCreateTable == null) {
			// Only these four columns go into the table; the beacon id is text and is the sole
			// primary key.
			HashMap<String, String> columnNameAndType = new HashMap<String, String>();
			columnNameAndType.put(COLUMN_BEACON_ID, COLUMN_TEXT_TYPE);
			columnNameAndType.put(COLUMN_BEACON_NAME, COLUMN_TEXT_TYPE);
			columnNameAndType.put(COLUMN_BEACON_LAT, COLUMN_DOUBLE_TYPE);
			columnNameAndType.put(COLUMN_BEACON_LNG, COLUMN_DOUBLE_TYPE);
			String primaryKey = PRIMARY_KEY_TYPE + COLUMN_BEACON_ID + ")";
			mSQLCreateTable = SqlHelper.formCreateTableSqlString(
					TABLE_NAME, columnNameAndType, primaryKey);
		}

		return mSQLCreateTable;
	}

	/**
	 * 获取删除表的SQL语句
	 * 
	 * @return
	 */
	public static String getDeleteTableSQLString() {
		if (mSQLDeleteTable == null)
			mSQLDeleteTable = SqlHelper
					.formDeleteTableSqlString(TABLE_NAME);
		return mSQLDeleteTable;
	}

	/*将一个信息保存至数据表
	 * 
	 */
		public void insert(List<BusSite> busSites){
			// The loop runs over a copy of the caller's list.
			List<BusSite> beaconList = new ArrayList<BusSite>();
			beaconList.addAll(busSites);
			for (BusSite busSite : beaconList) {
				ContentValues values = new ContentValues();
				values.put(COLUMN_BEACON_ID, busSite.beaconID);
				values.put(COLUMN_BEACON_NAME, busSite.beaconName);
				values.put(COLUMN_BEACON_LAT, busSite.beaconLat);
				values.put(COLUMN_BEACON_LNG, busSite.beaconLng);
				// A row whose beacon id already exists breaks the primary key; that row is skipped
				// with a printed trace and the loop goes on with the next site.
				try {
					mDBStore.insertOrThrow(TABLE_NAME, null, values);			} catch (SQLiteConstraintException e) {
					e.printStackTrace();
				}
			}//end o for		
		}//end of insert		
			public void insert(BusSite busSite){
			ContentValues values = new ContentValues();
			values.put(COLUMN_BEACON_ID, busSite.beaconID);
			values.put(COLUMN_BEACON_NAME, busSite.beaconName);
			values.put(COLUMN_BEACON_LAT, busSite.beaconLat);
			values.put(COLUMN_BEACON_LNG, busSite.beaconLng);
			// Same rule as the list version: a duplicate id is skipped rather than replacing the
			// stored row.
			try {
				mDBStore.insertOrThrow(TABLE_NAME, null, values);
			} catch (SQLiteConstraintException e) {
				e.printStackTrace();
			}
		}//end of insert
		
	/**
	 * 删除全部信息
	 */
	public void delete() {
		// A null where clause removes every row but keeps the table.
		mDBStore.delete(TABLE_NAME, null, null);
	}
	
	/**
	 * Returns every row whose id passes the text filter below. The result is an empty list if the
	 * cursor is null, null if no row matches, and whatever rows were read so far if an exception
	 * is thrown.
	 */
	public List<BusSite> query() { 
		List<BusSite> allInfo = new ArrayList<BusSite>();
		Cursor cursor = null;
		try {
			StringBuilder queryUserBuilder = new StringBuilder();
			queryUserBuilder.append("SELECT ");
			queryUserBuilder.append("*");
			queryUserBuilder.append(" FROM ");
			queryUserBuilder.append(TABLE_NAME);

			// The id column is text, so both the filter and the order compare strings: "9" sorts
			// above "10", giving the order 9, 10, and ids that compare below '0', such as an empty
			// string, are left out.
			queryUserBuilder.append(" WHERE ");
			queryUserBuilder.append(COLUMN_BEACON_ID);
			queryUserBuilder.append(">=");
			queryUserBuilder.append("'0'");
			queryUserBuilder.append(" ORDER BY ");
			queryUserBuilder.append(COLUMN_BEACON_ID);
			// 从大到小
			queryUserBuilder.append(" DESC ");

			String sql = queryUserBuilder.toString();
			cursor = mDBStore.rawQuery(sql, null);
			if (cursor == null) {
				return allInfo;
			}
			if (cursor.moveToFirst()) {
				// Column indexes are looked up once, before the rows are read.
				int indexBeaconId = cursor
						.getColumnIndex(COLUMN_BEACON_ID);
				int indexBeaconName = cursor
						.getColumnIndex(COLUMN_BEACON_NAME);
				int indexBeaconLat = cursor
						.getColumnIndex(COLUMN_BEACON_LAT);
				int indexBeaconLng = cursor
						.getColumnIndex(COLUMN_BEACON_LNG);
				do {
					BusSite busSite = new BusSite();
					busSite.beaconID = cursor.getString(indexBeaconId);
					busSite.beaconName = cursor
							.getString(indexBeaconName);
					busSite.beaconLat = cursor.getDouble(indexBeaconLat);
					busSite.beaconLng = cursor.getDouble(indexBeaconLng);
					allInfo.add(busSite);
				} while (cursor.moveToNext());
			} else {
				return null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The cursor is closed on every path, including the early returns inside the try.
			if (cursor != null) {
				cursor.close();
			}
		}
		return allInfo;
	}

	/**
	 * 
	 * @param beaconId
	 * @return
	 */
	public BusSite query(String beaconId) {
		// Looks up one beacon through a bound parameter; returns null when the cursor is null, no
		// row matches, or reading fails.
		Cursor cursor = null;
		BusSite busSite = new BusSite();
		try {
			StringBuilder queryUserBuilder = new StringBuilder();
			queryUserBuilder.append("SELECT ");
			queryUserBuilder.append("*");
			queryUserBuilder.append(" FROM ");
			queryUserBuilder.append(TABLE_NAME);

			queryUserBuilder.append(" WHERE ");
			queryUserBuilder.append(COLUMN_BEACON_ID);
			queryUserBuilder.append("=?");
			String sql = queryUserBuilder.toString();
			cursor = mDBStore.rawQuery(sql, new String[] { beaconId });
			if (cursor == null) {
				return null;
			}
			// Only the first row is read; the id is the primary key, so at most one row can match.
			if (cursor.moveToFirst()) {
				int indexBeaconId = cursor
						.getColumnIndex(COLUMN_BEACON_ID);
				int indexBeaconName = cursor
						.getColumnIndex(COLUMN_BEACON_NAME);
				int indexBeaconLat = cursor
						.getColumnIndex(COLUMN_BEACON_LAT);
				int indexBeaconLng = cursor
						.getColumnIndex(COLUMN_BEACON_LNG);

				busSite.beaconID = cursor.getString(indexBeaconId);
				busSite.beaconName = cursor
						.getString(indexBeaconName);
				busSite.beaconLat = cursor.getDouble(indexBeaconLat);
				busSite.beaconLng = cursor.getDouble(indexBeaconLng);
			} else {
				return null;
			}

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return busSite;
	}
}

/*
 * Opens the bus.db SQLite database through Android's helper and creates the beacon, city, line,
 * stop and notification tables from the statements each table class builds. When the stored
 * version is lower than DataBaseVersion, it drops and rebuilds all of them.
 */
package com.valtebex.yfhybus.DB;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper {
	public static final String DataBaseName = "bus.db";
	public static final int DataBaseVersion = 21;
	private SQLiteDatabase mDB = null;

	private static DBHelper mInstance = null;

	public DBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
			int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Keeps the first handle the framework passes in, so that close() can close it as well.
		if (null == mDB) {
			mDB = db;
		}
		
		db.execSQL(BeaconTable.getCreateTableSQLString());
		db.execSQL(BusCityTable.getCreateTableSQLString());
		db.execSQL(BusLineTable.getCreateTableSQLString());
		db.execSQL(BusSiteTable.getCreateTableSQLString());
		db.execSQL(NotifyTable.getCreateTableSQLString());
	}

	/**
	 * Synchronized, so concurrent first calls still create only one shared helper.
	 */
	public static synchronized DBHelper getInstance(Context context) {
		if (null == mInstance) {
			mInstance = new DBHelper(context, DataBaseName, null,
					DataBaseVersion);
		}

		return mInstance;
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Every table is dropped before being recreated, so all stored rows are discarded on an
		// upgrade.
		db.execSQL(BeaconTable.getDeleteTableSQLString());
		db.execSQL(BusCityTable.getDeleteTableSQLString());
		db.execSQL(BusLineTable.getDeleteTableSQLString());
		db.execSQL(BusSiteTable.getDeleteTableSQLString());
		db.execSQL(NotifyTable.getDeleteTableSQLString());
		onCreate(db);
	}

	@Override
	public synchronized void close() {
		if (mDB != null) {
			mDB.close();
		}
		super.close();
	}

}

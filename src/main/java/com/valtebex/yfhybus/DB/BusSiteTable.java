/*
 * Stores bus stop rows in an SQLite table keyed by stop id and reads them back as BusLineSite
 * objects. The static getters build the create and drop statements once and cache them, and
 * DBHelper runs them when the database is created or upgraded. Each instance wraps a database
 * handle given by its caller. Inserts skip rows whose stop id is already stored. Queries select a
 * line's stops in ascending or descending stop order, or a single stop by beacon id.
 */
package com.valtebex.yfhybus.DB;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;

import com.valtebex.yfhybus.entity.BusLineSite;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 车站信息 table
 */
public class BusSiteTable {
	/**
	 * Handle supplied by the constructor; nothing in this class opens or closes it, so its
	 * lifetime belongs to the caller.
	 */
	private SQLiteDatabase mDBStore;
	
	public static final String COLUMN_TEXT_TYPE = "text";
	public static final String COLUMN_INTEGER_TYPE = "integer";
    public static final String COLUMN_DOUBLE_TYPE = "double";
    /**
     * Prefix for the table constraint; the caller appends the column names and the closing
     * parenthesis, giving for example primary key(sityId).
     */
    public static final String PRIMARY_KEY_TYPE = "primary key(";
	
    public static final String TABLE_NAME = "BusSiteTable";
    public static final String COLUMN_LINE_ID = "lineId";
    public static final String COLUMN_CITY_ID = "cityId";
    public static final String COLUMN_SITY_ID = "sityId";
    public static final String COLUMN_SITY_ORDER = "sityOrder";
    public static final String COLUMN_BEACON_ID = "beaconId";
    public static final String COLUMN_SITE_NAME = "siteName";
    public static final String COLUMN_LOGIN_ID = "loginId";
    
	/**
	 * Both statements are cached in static fields, so they are built on the first call and then
	 * shared by every instance.
	 */
	private static String mSQLCreateTable = null;
	private static String mSQLDeleteTable = null;
	
	public BusSiteTable(SQLiteDatabase sqlLiteDatabase) {		
		this.mDBStore = sqlLiteDatabase;
	}
	
	public static String getCreateTableSQLString() {
		if (mSQLCreateTable == null) {
			HashMap<String, String> column = new HashMap<String, String>();
			column.put(COLUMN_LINE_ID, COLUMN_TEXT_TYPE);
			column.put(COLUMN_CITY_ID, COLUMN_TEXT_TYPE);
			column.put(COLUMN_SITY_ID, COLUMN_TEXT_TYPE);
			// Stop order is the only column declared integer, so integer-looking values are stored
			// as numbers and the ORDER BY in the line queries puts 2 before 10.
			column.put(COLUMN_SITY_ORDER, COLUMN_INTEGER_TYPE);
			column.put(COLUMN_BEACON_ID, COLUMN_TEXT_TYPE);
			column.put(COLUMN_SITE_NAME, COLUMN_TEXT_TYPE);
			// Only sityId forms the key, so a stop id can be stored once in the whole table even
			// if several lines list it; a second insert with that id fails the constraint.
			String primaryKey = PRIMARY_KEY_TYPE + COLUMN_SITY_ID + ")";
			mSQLCreateTable = SqlHelper.formCreateTableSqlString(TABLE_NAME, column, primaryKey);
		}
		return mSQLCreateTable;
	}
	
	public static String getDeleteTableSQLString() {
		if (mSQLDeleteTable == null) {
			mSQLDeleteTable = SqlHelper.formDeleteTableSqlString(TABLE_NAME);
		}
		return mSQLDeleteTable;
	}
	
	/**
	 * Inserts each site as its own statement, looping over a copy of the caller's list rather than
	 * the list itself.
	 */
	public void insert(List<BusLineSite> list){
    	List<BusLineSite> sites = new ArrayList<BusLineSite>();
    	sites.addAll(list);
    	for (BusLineSite site : sites) {
        	ContentValues values = new ContentValues();
	    	values.put(COLUMN_LINE_ID, site.lineID);
	    	values.put(COLUMN_CITY_ID, site.cityID);
	    	values.put(COLUMN_SITY_ID, site.siteID);
	    	values.put(COLUMN_SITY_ORDER, site.siteOrder);
	    	values.put(COLUMN_BEACON_ID, site.beaconID);
	    	values.put(COLUMN_SITE_NAME, site.siteName);
		    // A constraint failure on one row is printed and the loop goes on, so for sites A, B,
		    // A the third insert fails and the table keeps A's first values plus B; other
		    // SQLException types are not caught and reach the caller.
		    try {
		    	//主键冲突时抛出异常，该条记录不插入
		    	mDBStore.insertOrThrow(TABLE_NAME, null, values);
		    } catch (SQLiteConstraintException e) {
                e.printStackTrace();
		    }
		}
    }
    /**
     * Single-row form of the list insert with the same column mapping; a duplicate stop id is
     * logged and ignored, leaving the stored row unchanged.
     */
    public void insert(BusLineSite site) {
    	 
    	ContentValues values = new ContentValues();
    	values.put(COLUMN_LINE_ID, site.lineID);
    	values.put(COLUMN_CITY_ID, site.cityID);
    	values.put(COLUMN_SITY_ID, site.siteID);
    	values.put(COLUMN_SITY_ORDER, site.siteOrder);
    	values.put(COLUMN_BEACON_ID, site.beaconID);
    	values.put(COLUMN_SITE_NAME, site.siteName);
    	
	    try
	    {
	    	//主键冲突时抛出异常，该条记录不插入
	    	mDBStore.insertOrThrow(TABLE_NAME, null, values);
	    }
	    catch(SQLiteConstraintException e)
	    {
            e.printStackTrace();
	    }
	}
    
    /**清空
     */
    public void delete(){
    	// A null where-clause removes every row but keeps the table itself.
    	mDBStore.delete(TABLE_NAME, null, null);
    }
    
    /**查询一条路线的车站（按站序正序）
     * @param lineId
     * @return
     */
    public List<BusLineSite> queryOneLineForward(String lineId){
    	// Returns an empty list when no cursor comes back or the query throws, the filled list
    	// when at least one row matches, and null when no row matches, so callers must handle both
    	// null and empty.
    	List<BusLineSite> busLineSiteLists = new ArrayList<BusLineSite>();
	    Cursor cursor = null;
	    //查询数据库 构成BusLineSite对象 加到列表
		try
	    {
	    	 // lineId is bound as a parameter; String.valueOf turns a null lineId into the text
	    	 // "null" rather than binding SQL NULL.
	    	 cursor = mDBStore.rawQuery("SELECT * FROM "+ BusSiteTable.TABLE_NAME + " WHERE " + BusSiteTable.COLUMN_LINE_ID + "=? ORDER BY " + BusSiteTable.COLUMN_SITY_ORDER +" ASC ", new String[] { String.valueOf(lineId) });
	        if(null == cursor)
	        {
	        	return busLineSiteLists;
	        }
	        
	        if(cursor.moveToFirst())
	        {
		    	// Column indexes are looked up once, before the loop, and reused for every row.
		    	int lineIDIndex = cursor.getColumnIndex(BusSiteTable.COLUMN_LINE_ID);
		    	int cityIDIndex = cursor.getColumnIndex(BusSiteTable.COLUMN_CITY_ID);
		    	int siteIDIndex = cursor.getColumnIndex(BusSiteTable.COLUMN_SITY_ID);
		    	int siteOrderIndex = cursor.getColumnIndex(BusSiteTable.COLUMN_SITY_ORDER);
		    	int beaconIDIndex = cursor.getColumnIndex(BusSiteTable.COLUMN_BEACON_ID);
		    	int siteNameIndex = cursor.getColumnIndex(BusSiteTable.COLUMN_SITE_NAME);
		    	do
		    	{
		    		BusLineSite busLineSite = new BusLineSite();
		    		busLineSite.lineID = cursor.getString(lineIDIndex);
		    		busLineSite.cityID = cursor.getString(cityIDIndex);
		    		busLineSite.siteID = cursor.getString(siteIDIndex);
		    		// siteOrder is read back as text, whatever type SQLite stored it as.
		    		busLineSite.siteOrder = cursor.getString(siteOrderIndex);
		    		busLineSite.beaconID = cursor.getString(beaconIDIndex);
		    		busLineSite.siteName = cursor.getString(siteNameIndex);
		    	    busLineSiteLists.add(busLineSite);
		    	}
		    	while(cursor.moveToNext());
		    	return busLineSiteLists;
	        }
	    }
        catch (Exception e) {
            e.printStackTrace();
            return busLineSiteLists;
        }
        finally
        {
        // The cursor is closed on every path, including the early returns inside try, because
        // finally runs after the return value is computed.
        if(null != cursor)
        {
            cursor.close();
        }
     }
        // Reached only when the cursor exists but holds no rows.
        return null;
	}
    
    /**查询一条路线的车站（按站序倒序）
     * @param lineId
     * @return
     */
    public List<BusLineSite> queryOneLineBack(String lineId){
    	// Same steps as queryOneLineForward except for DESC, so the highest stop order comes
    	// first; the same empty-list versus null results apply.
    	List<BusLineSite> busLineSiteLists = new ArrayList<BusLineSite>();
	    Cursor cursor = null;
	    //查询数据库 构成BusLineSite对象 加到列表
		try
	    {
	    	 cursor = mDBStore.rawQuery("SELECT * FROM "+ BusSiteTable.TABLE_NAME + " WHERE " + BusSiteTable.COLUMN_LINE_ID + "=? ORDER BY " + BusSiteTable.COLUMN_SITY_ORDER +" DESC ", new String[] { String.valueOf(lineId) });
	        if(null == cursor)
	        {
	        	return busLineSiteLists;
	        }
	        
	        if(cursor.moveToFirst())
	        {
		    	int lineIDIndex = cursor.getColumnIndex(BusSiteTable.COLUMN_LINE_ID);
		    	int cityIDIndex = cursor.getColumnIndex(BusSiteTable.COLUMN_CITY_ID);
		    	int siteIDIndex = cursor.getColumnIndex(BusSiteTable.COLUMN_SITY_ID);
		    	int siteOrderIndex = cursor.getColumnIndex(BusSiteTable.COLUMN_SITY_ORDER);
		    	int beaconIDIndex = cursor.getColumnIndex(BusSiteTable.COLUMN_BEACON_ID);
		    	int siteNameIndex = cursor.getColumnIndex(BusSiteTable.COLUMN_SITE_NAME);
		    	do
		    	{
		    		BusLineSite busLineSite = new BusLineSite();
		    		busLineSite.lineID = cursor.getString(lineIDIndex);
		    		busLineSite.cityID = cursor.getString(cityIDIndex);
		    		busLineSite.siteID = cursor.getString(siteIDIndex);
		    		busLineSite.siteOrder = cursor.getString(siteOrderIndex);
		    		busLineSite.beaconID = cursor.getString(beaconIDIndex);
		    		busLineSite.siteName = cursor.getString(siteNameIndex);
		    	    busLineSiteLists.add(busLineSite);
		    	}
		    	while(cursor.moveToNext());
		    	return busLineSiteLists;
	        }
	    }
        catch (Exception e) {
            e.printStackTrace();
            return busLineSiteLists;
        }
        finally
        {
        if(null != cursor)
        {
            cursor.close();
        }
     }
        return null;
	}
    
    /**根据beaconId查询车站
     * @param beaconId
     * @return
     */
    public BusLineSite queryOneSite(String beaconId){
    	// Unlike the line queries, this returns null both on failure and when no stop has the
    	// beacon id; the object created here is returned only once a row is found.
    	BusLineSite busLineSite = new BusLineSite();
	    Cursor cursor = null;
	    //查询数据库 构成BusLineSite对象
		try
	    {
	    	 cursor = mDBStore.rawQuery("SELECT * FROM "+ BusSiteTable.TABLE_NAME + " WHERE " + BusSiteTable.COLUMN_BEACON_ID + "=?", new String[] { String.valueOf(beaconId) });
	        if(null == cursor)
	        {
	        	return null;
	        }
	        
	        // Only the first matching row is read; if several stops share a beacon id, which one
	        // comes first is not fixed, since the query has no ORDER BY.
	        if(cursor.moveToFirst())
	        {
		    	int lineIDIndex = cursor.getColumnIndex(BusSiteTable.COLUMN_LINE_ID);
		    	int cityIDIndex = cursor.getColumnIndex(BusSiteTable.COLUMN_CITY_ID);
		    	int siteIDIndex = cursor.getColumnIndex(BusSiteTable.COLUMN_SITY_ID);
		    	int siteOrderIndex = cursor.getColumnIndex(BusSiteTable.COLUMN_SITY_ORDER);
		    	int beaconIDIndex = cursor.getColumnIndex(BusSiteTable.COLUMN_BEACON_ID);
		    	int siteNameIndex = cursor.getColumnIndex(BusSiteTable.COLUMN_SITE_NAME);
		    	
		    	busLineSite.lineID = cursor.getString(lineIDIndex);
		    	busLineSite.cityID = cursor.getString(cityIDIndex);
		    	busLineSite.siteID = cursor.getString(siteIDIndex);
		    	busLineSite.siteOrder = cursor.getString(siteOrderIndex);
		    	busLineSite.beaconID = cursor.getString(beaconIDIndex);
		    	busLineSite.siteName = cursor.getString(siteNameIndex);
		    	return busLineSite;
	        }
	    }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        finally
        {
        if(null != cursor)
        {
            cursor.close();
        }
     }
        return null;
	}

	
	
}

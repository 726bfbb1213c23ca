/*
 * Stores notification messages per logged-in user in an SQLite table and reads them back as
 * NotifyVo objects. Every write and read fills or filters the loginId column with the id
 * BusCommon.getUid returns, so rows of other users stay in the table but are not returned. Message
 * id, login id and send time together form the primary key, and delete and update match on all
 * three. The static getters build and cache the create and drop statements that DBHelper runs.
 */
package com.valtebex.yfhybus.DB;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;

import com.valtebex.yfhybus.StringsApp;
import com.valtebex.yfhybus.entity.NotifyVo;
import com.valtebex.yfhybus.global.BusCommon;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 通知消息 table
 */
public class NotifyTable {
	/**
	 * Handle supplied by the constructor; this class does not open or close it.
	 */
	private SQLiteDatabase mDBStore;

	public static final String COLUMN_TEXT_TYPE = "text";
	public static final String COLUMN_INTEGER_TYPE = "integer";
	public static final String COLUMN_DOUBLE_TYPE = "double";
	public static final String PRIMARY_KEY_TYPE = "primary key(";
	public static final String TABLE_NAME = "NotifyTable";
	public static final String COLUMN_LOGIN_ID = "loginId";
	public static final String COLUMN_MESSAGE_ID = "messageId";
	public static final String COLUMN_CONTENT = "content";
	public static final String COLUMN_PULL_TIME = "pullTime";
	public static final String COLUMN_SEND_TIME = "sendTime";
	public static final String COLUMN_VOICE_TIME = "voiceTime";
	public static final String COLUMN_MSG_TYPE = "msgtype";
	public static final String COLUMN_READ_STATE = "readState";
	public static final String COLUMN_MSG_STATE = "msgState";
	public static final String COLUMN_BEACONMAC = "meaconmac";
	public static final String COLUMN_TYPE = "type";
	public static final String COLUMN_LAT = "lat";
	public static final String COLUMN_LNG = "lng";

	/**
	 * Cached on first use and shared by every instance.
	 */
	private static String mSQLCreateTable = null;
	private static String mSQLDeleteTable = null;

	public NotifyTable(SQLiteDatabase sqlLiteDatabase) {
		this.mDBStore = sqlLiteDatabase;
	}

	public static String getCreateTableSQLString() {
		if (mSQLCreateTable == null) {
			HashMap<String, String> column = new HashMap<String, String>();
			column.put(COLUMN_LOGIN_ID, COLUMN_TEXT_TYPE);
			column.put(COLUMN_MESSAGE_ID, COLUMN_TEXT_TYPE);
			column.put(COLUMN_CONTENT, COLUMN_TEXT_TYPE);
			column.put(COLUMN_PULL_TIME, COLUMN_INTEGER_TYPE);
			column.put(COLUMN_SEND_TIME, COLUMN_INTEGER_TYPE);
			column.put(COLUMN_VOICE_TIME, COLUMN_INTEGER_TYPE);
			column.put(COLUMN_READ_STATE, COLUMN_INTEGER_TYPE);
			column.put(COLUMN_MSG_TYPE, COLUMN_TEXT_TYPE);
			column.put(COLUMN_MSG_STATE, COLUMN_INTEGER_TYPE);
			column.put(COLUMN_LAT, COLUMN_DOUBLE_TYPE);
			column.put(COLUMN_LNG, COLUMN_DOUBLE_TYPE);
			column.put(COLUMN_TYPE, COLUMN_TEXT_TYPE);
			column.put(COLUMN_BEACONMAC, COLUMN_TEXT_TYPE);
			// Composite key: the same message id may be stored again for another user or another
			// send time, but an exact repeat of all three fails the insert.
			String primaryKey = PRIMARY_KEY_TYPE + COLUMN_MESSAGE_ID + ","
					+ COLUMN_LOGIN_ID + "," + COLUMN_SEND_TIME + ")";
			mSQLCreateTable = SqlHelper.formCreateTableSqlString(
					TABLE_NAME, column, primaryKey);
		}
		return mSQLCreateTable;
	}

	public static String getDeleteTableSQLString() {
		if (mSQLDeleteTable == null) {
			mSQLDeleteTable = SqlHelper
					.formDeleteTableSqlString(TABLE_NAME);
		}
		return mSQLDeleteTable;
	}

	/**
	 * Each message becomes one insert, with the login id taken from the current user rather than
	 * from the message; a duplicate key is printed and skipped, and the loop continues with the
	 * next message.
	 */
	public void insert(List<NotifyVo> list) {
		List<NotifyVo> messages = new ArrayList<NotifyVo>();
		messages.addAll(list);
		for (NotifyVo noti : messages) {
			ContentValues values = new ContentValues();
			values.put(COLUMN_LOGIN_ID, BusCommon.getUid(StringsApp
					.getInstance()));
			values.put(COLUMN_BEACONMAC, noti.beaconMac);
			values.put(COLUMN_MESSAGE_ID, noti.messageId);
			values.put(COLUMN_CONTENT, noti.content);
			values.put(COLUMN_PULL_TIME, noti.pullTime);
			values.put(COLUMN_SEND_TIME, noti.sendTime);
			values.put(COLUMN_LAT, noti.lat);
			values.put(COLUMN_LNG, noti.lng);
			values.put(COLUMN_READ_STATE, noti.readState);
			values.put(COLUMN_MSG_STATE, noti.msgState);
			values.put(COLUMN_TYPE, noti.type);
			try {
				mDBStore.insertOrThrow(TABLE_NAME, null, values);
			} catch (SQLiteConstraintException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Single-message form of the list insert, with the same key rules and the same handling of
	 * duplicates.
	 */
	public void insert(NotifyVo no) {
		ContentValues values = new ContentValues();
		values.put(COLUMN_LOGIN_ID,
				BusCommon.getUid(StringsApp.getInstance()));
		values.put(COLUMN_LAT, no.lat);
		values.put(COLUMN_LNG, no.lng);
		values.put(COLUMN_MESSAGE_ID, no.messageId);
		values.put(COLUMN_CONTENT, no.content);
		values.put(COLUMN_PULL_TIME, no.pullTime);
		values.put(COLUMN_SEND_TIME, no.sendTime);
		values.put(COLUMN_READ_STATE, no.readState);
		values.put(COLUMN_MSG_STATE, no.msgState);
		values.put(COLUMN_BEACONMAC, no.beaconMac);
		values.put(COLUMN_TYPE, no.type);
		try {
			mDBStore.insertOrThrow(TABLE_NAME, null, values);
		} catch (SQLiteConstraintException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 删除
	 * 
	 * @param noti
	 */
	public void delete(NotifyVo noti) {
		// Matches the full primary key: message id and login id are bound, while the numeric
		// sendTime is written into the SQL text, as in messageId = ? AND sendTime=1700 AND
		// loginId=?.
		mDBStore.delete(TABLE_NAME, NotifyTable.COLUMN_MESSAGE_ID + " = ?"
				+ " AND " + NotifyTable.COLUMN_SEND_TIME
				+ "=" + noti.sendTime + " AND " + NotifyTable.COLUMN_LOGIN_ID
				+ "=?", new String[] { String.valueOf(noti.messageId),
				String.valueOf(BusCommon.getUid(StringsApp.getInstance())) });
	}

	/**
	 * 修改阅读状态和消息状态
	 * 
	 * @param noti
	 * @return
	 */
	public boolean update(NotifyVo noti) {
		// Only readState and msgState are changed; the three key columns pick the row.
		boolean result = false;
		ContentValues values = new ContentValues();
		values.put(COLUMN_READ_STATE, noti.getReadState());
		values.put(COLUMN_MSG_STATE, noti.getMsgState());
		try {
			mDBStore.update(
					TABLE_NAME,
					values,
					COLUMN_MESSAGE_ID + " = ?"
							+ " AND " + COLUMN_LOGIN_ID + "=?"
							+ " AND " + COLUMN_SEND_TIME + "='"
							+ noti.getSendTime() + "'",
					new String[] { String.valueOf(noti.messageId),
							String.valueOf(BusCommon.getUid(StringsApp.getInstance())) });
			// Set whenever no constraint exception is thrown, including when no row matched,
			// because the count returned by update is not checked.
			result = true;
		} catch (SQLiteConstraintException e) {
			e.printStackTrace();
			result = false;
		}
		return result;
	}

	/**
	 * 查询
	 * 
	 * @return
	 */
	public List<NotifyVo> query() {
		// Returns the current user's messages with the newest send time first; an empty list when
		// there is no cursor or the query throws, and null when the user has no rows.
		List<NotifyVo> notiList = new ArrayList<NotifyVo>();
		Cursor cursor = null;
		try {
			cursor = mDBStore.rawQuery("SELECT * FROM " + TABLE_NAME
					+ " WHERE " + COLUMN_LOGIN_ID + "=? ORDER BY "
					+ COLUMN_SEND_TIME + " DESC ",
					new String[] { String.valueOf(BusCommon.getUid(StringsApp.getInstance())) });
			if (null == cursor) {
				return notiList;
			}

			if (cursor.moveToFirst()) {
				int messageIdIndex = cursor.getColumnIndex(COLUMN_MESSAGE_ID);
				int contentIndex = cursor.getColumnIndex(COLUMN_CONTENT);
				int pullTimeIndex = cursor.getColumnIndex(COLUMN_PULL_TIME);
				int sendTimeIndex = cursor.getColumnIndex(COLUMN_SEND_TIME);

				int latIndex = cursor.getColumnIndex(COLUMN_LAT);
				int lngIndex = cursor.getColumnIndex(COLUMN_LNG);

				int readStateIndex = cursor.getColumnIndex(COLUMN_READ_STATE);
				int beaconMacIndex = cursor.getColumnIndex(COLUMN_BEACONMAC);
				int msgStateIndex = cursor.getColumnIndex(COLUMN_MSG_STATE);
				int typeIndex = cursor.getColumnIndex(COLUMN_TYPE);
				do {
					NotifyVo noti = new NotifyVo();
					noti.messageId = cursor.getString(messageIdIndex);
					noti.content = cursor.getString(contentIndex);
					// Times are read back as longs and coordinates as doubles, matching the
					// integer and double column types.
					noti.pullTime = cursor.getLong(pullTimeIndex);
					noti.sendTime = cursor.getLong(sendTimeIndex);

					noti.lat = cursor.getDouble(latIndex);
					noti.lng = cursor.getDouble(lngIndex);

					noti.readState = cursor.getInt(readStateIndex);
					noti.beaconMac = cursor.getString(beaconMacIndex);
					noti.msgState = cursor.getInt(msgStateIndex);
					noti.type = cursor.getInt(typeIndex);
					notiList.add(noti);
				} while (cursor.moveToNext());
				return notiList;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return notiList;
		} finally {
			if (null != cursor) {
				cursor.close();
			}
		}
		return null;
	}

	/**
	 * 查询未读消息数
	 * 
	 * @return
	 */
	public int queryUnread() {
		// Counts the current user's rows whose readState equals 3 by fetching them all; a missing
		// cursor, an empty result or any exception gives 0.
		int count = 0;
		Cursor cursor = null;
		try {
			cursor = mDBStore.rawQuery("SELECT * FROM " + TABLE_NAME
					+ " WHERE " + COLUMN_LOGIN_ID + "=? AND "
					+ COLUMN_READ_STATE + "=3",
					new String[] { String.valueOf(BusCommon.getUid(StringsApp.getInstance())) });
			if (null == cursor) {
				return count;
			} else if (!cursor.moveToFirst()) {
				return count;
			} else {
				// getCount gives the total number of rows in the result, regardless of where
				// moveToFirst left the cursor.
				count = cursor.getCount();
				return count;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return count;
		} finally {
			if (null != cursor) {
				cursor.close();
			}
		}

	}

}

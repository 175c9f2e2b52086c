/*
 * Stores Reply rows in the SQLite reply table, keyed by the pair of id and type, and reads them
 * back as Reply objects. The replyID column holds the id of the parent message, and getByReplyId
 * is the query MessageDB uses to attach replies to each message it loads. insertOrUpdate chooses
 * update or insert through checkExists.
 */
package com.tellafen.log.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.tellafen.log.server.entity.Reply;

import java.util.ArrayList;
import java.util.List;

public class ReplyDB {
	public static final String TABLE_NAME = "reply";
	public static final String ID = "id";
	public static final String USERID = "userID";
	public static final String USERNAME = "userName";
	public static final String CONTENT = "content";
	public static final String TIME = "time";
	public static final String REPLYID = "replyID";
	public static final String TYPE = "type";

	/**
	 * getObjectFromCursor reads these columns by name, so each one must stay listed here.
	 */
	public static final String[] ALL_COLUMNS = new String[] { ID, USERID, USERNAME, CONTENT, TIME, REPLYID, TYPE };

	/**
	 * Writes a new row under the entity's own id and throws DBException when SQLite returns -1.
	 */
	public static void insert(SQLiteDatabase db, Reply entity) throws DBException {
		DatabaseHelper.checkDB(db);
		ContentValues values = new ContentValues();
		values.put(ID, entity.getId());
		values.put(USERID, entity.getUserID());
		values.put(USERNAME, entity.getUserName());
		values.put(CONTENT, entity.getContent());
		values.put(TIME, entity.getTime());
		values.put(REPLYID, entity.getReplyID());
		values.put(TYPE, entity.getType());
		long insertId = db.insert(TABLE_NAME, null, values);
		if (insertId == -1) {
			throw new DBException("插入" + TABLE_NAME + "时出现异常");
		}
	}

	/**
	 * Maps the current row of a cursor that the caller positioned and closes; it needs no
	 * database, unlike the MessageDB version, which also loads replies.
	 */
	public static Reply getObjectFromCursor(Cursor c) {
		Reply entity = new Reply();
		int columnIndex;
		columnIndex = c.getColumnIndex(ID);
		entity.setId(c.getString(columnIndex));

		columnIndex = c.getColumnIndex(USERID);
		entity.setUserID(c.getString(columnIndex));

		columnIndex = c.getColumnIndex(USERNAME);
		entity.setUserName(c.getString(columnIndex));

		columnIndex = c.getColumnIndex(CONTENT);
		entity.setContent(c.getString(columnIndex));

		columnIndex = c.getColumnIndex(TIME);
		entity.setTime(c.getString(columnIndex));

		columnIndex = c.getColumnIndex(REPLYID);
		entity.setReplyID(c.getString(columnIndex));

		columnIndex = c.getColumnIndex(TYPE);
		entity.setType(c.getInt(columnIndex));
		return entity;
	}

	/**
	 * Rewrites every column except id on the row matching id and type, writing type back with the
	 * same value it was matched on.
	 */
	public static void update(SQLiteDatabase db, Reply entity) throws DBException {
		DatabaseHelper.checkDB(db);
		ContentValues values = new ContentValues();
		values.put(USERID, entity.getUserID());
		values.put(USERNAME, entity.getUserName());
		values.put(CONTENT, entity.getContent());
		values.put(TIME, entity.getTime());
		values.put(REPLYID, entity.getReplyID());
		values.put(TYPE, entity.getType());
		int affectColumn = db.update(TABLE_NAME, values, ID + "=? and " + TYPE + "=?",
				new String[] { entity.getId() + "", entity.getType() + "" });
		if (affectColumn == -1) {
			throw new DBException("更新" + TABLE_NAME + "时出现异常");
		}
	}

	/**
	 * Upsert keyed on id plus type, so the same id under another type becomes a separate row.
	 */
	public static void insertOrUpdate(SQLiteDatabase db, Reply entity) throws DBException {
		DatabaseHelper.checkDB(db);
		boolean exists = checkExists(db, entity.getId(), entity.getType());
		if (exists) {
			update(db, entity);
		} else {
			insert(db, entity);
		}
	}

	/**
	 * Deletes by id alone, across every type.
	 */
	public static void delete(SQLiteDatabase db, int id) throws DBException {
		DatabaseHelper.checkDB(db);
		db.delete(TABLE_NAME, ID + "=" + id, null);
	}

	public static void deleteAll(SQLiteDatabase db) throws DBException {
		DatabaseHelper.checkDB(db);
		db.delete(TABLE_NAME, null, null);
	}

	public static int getCount(SQLiteDatabase db) throws DBException {
		DatabaseHelper.checkDB(db);
		String countSQL = "SELECT COUNT(" + ID + ") FROM " + TABLE_NAME;
		Cursor cursor = db.rawQuery(countSQL, null);
		int count = 0;
		if (cursor.getCount() != 0) {
			if (cursor.moveToFirst()) {
				count = cursor.getInt(0);
			}
		}
		cursor.close();
		return count;
	}

	/**
	 * True when at least one row has this id and type.
	 */
	public static boolean checkExists(SQLiteDatabase db, String id, int type) throws DBException {
		DatabaseHelper.checkDB(db);
		Cursor c = null;
		try {
			c = db.query(TABLE_NAME, ALL_COLUMNS, ID + "=? and " + TYPE + "=?",
					new String[] { String.valueOf(id), type + "" }, null, null, null);
			if (c.getCount() == 0) {
				return false;
			}
			if (!c.moveToFirst()) {
				return false;
			}
			return true;
		} finally {
			c.close();
		}
	}

	/**
	 * Returns the replies attached to message replyId with this type, oldest first by the time
	 * column; no match gives an empty list.
	 */
	public static List<Reply> getByReplyId(SQLiteDatabase db, String replyId, int type) throws DBException {
		DatabaseHelper.checkDB(db);
		List<Reply> list = new ArrayList<Reply>();
		Cursor c = null;
		try {
			// String.valueOf turns a null replyId into the text null, which then matches only rows
			// that store that text.
			c = db.query(TABLE_NAME, ALL_COLUMNS, REPLYID + "=? and " + TYPE + "=?",
					new String[] { String.valueOf(replyId), type + "" }, null, null, TIME + " ASC");
			if (c.moveToFirst()) {
				do {
					Reply info = getObjectFromCursor(c);
					list.add(info);
				} while (c.moveToNext());
			}

		} finally {
			c.close();
		}
		return list;
	}

	/**
	 * Empties the table with the same delete as deleteAll.
	 */
	public static void clearTable(SQLiteDatabase db) throws DBException {
		DatabaseHelper.checkDB(db);
		db.delete(TABLE_NAME, null, null);
	}

}

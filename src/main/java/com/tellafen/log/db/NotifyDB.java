/*
 * Stores Notify reminders in the SQLite notify table, keyed by an integer id, and reads them back
 * as Notify objects. insertOrUpdate decides between update and insert with checkExists. getById
 * and getAll map rows through getObjectFromCursor, which is the only method here that skips
 * DatabaseHelper.checkDB.
 */
package com.tellafen.log.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.tellafen.log.server.entity.Notify;

import java.util.ArrayList;
import java.util.List;

public class NotifyDB {
	public static final String TABLE_NAME = "notify";
	public static final String ID = "id";
	public static final String TIME = "time";
	public static final String CONTENT = "content";
	public static final String DATE = "date";
	public static final String REPEAT = "repeat";

	public static final String[] ALL_COLUMNS = new String[] { ID, TIME, CONTENT, DATE, REPEAT };

	/**
	 * Adds one reminder and throws DBException when SQLite returns -1 for the new row.
	 */
	public static void insert(SQLiteDatabase db, Notify entity) throws DBException {
		DatabaseHelper.checkDB(db);
		ContentValues values = new ContentValues();
		// An entity without an id (0 or -1, as a new reminder has) gets its id from the table.
		if (entity.getId() > 0) {
			values.put(ID, entity.getId());
		}
		values.put(TIME, entity.getTime());
		values.put(CONTENT, entity.getContent());
		values.put(DATE, entity.getDate());
		values.put(REPEAT, entity.getRepeat());

		long insertId = db.insert(TABLE_NAME, null, values);
		if (insertId == -1) {
			throw new DBException("插入" + TABLE_NAME + "时出现异常");
		}
	}

	/**
	 * Overwrites time, content, date and repeat on the row with this id; the id itself never
	 * changes.
	 */
	public static void update(SQLiteDatabase db, Notify entity) throws DBException {
		DatabaseHelper.checkDB(db);
		ContentValues values = new ContentValues();
		values.put(TIME, entity.getTime());
		values.put(CONTENT, entity.getContent());
		values.put(DATE, entity.getDate());
		values.put(REPEAT, entity.getRepeat());
		int affectColumn = db.update(TABLE_NAME, values, ID + "=?", new String[] { entity.getId() + "" });
		if (affectColumn == -1) {
			throw new DBException("更新" + TABLE_NAME + "时出现异常");
		}
	}

	/**
	 * A new reminder with id 0 or -1 finds no row here, unless one was stored under that id, and
	 * so goes to insert.
	 */
	public static void insertOrUpdate(SQLiteDatabase db, Notify entity) throws DBException {
		DatabaseHelper.checkDB(db);
		boolean exists = checkExists(db, entity.getId() + "");
		if (exists) {
			update(db, entity);
		} else {
			insert(db, entity);
		}
	}

	/**
	 * Removes the reminder with this id; a missing id is not an error.
	 */
	public static void delete(SQLiteDatabase db, int id) throws DBException {
		DatabaseHelper.checkDB(db);
		db.delete(TABLE_NAME, ID + "=" + id, null);
	}

	public static void deleteAll(SQLiteDatabase db) throws DBException {
		DatabaseHelper.checkDB(db);
		db.delete(TABLE_NAME, null, null);
	}

	/**
	 * Maps the current row of a cursor that the caller positioned; db is not used.
	 */
	public static Notify getObjectFromCursor(SQLiteDatabase db, Cursor c) throws DBException {
		Notify entity = new Notify();
		int columnIndex;
		columnIndex = c.getColumnIndex(ID);
		entity.setId(c.getInt(columnIndex));

		columnIndex = c.getColumnIndex(TIME);
		entity.setTime(c.getString(columnIndex));

		columnIndex = c.getColumnIndex(CONTENT);
		entity.setContent(c.getString(columnIndex));

		columnIndex = c.getColumnIndex(DATE);
		entity.setDate(c.getString(columnIndex));

		columnIndex = c.getColumnIndex(REPEAT);
		entity.setRepeat(c.getInt(columnIndex));

		return entity;
	}

	/**
	 * A single COUNT query counts rows with a non-null id, and the result stays 0 when the cursor
	 * is empty.
	 */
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
	 * True when a row with this id exists; only the match matters, not its data.
	 */
	public static boolean checkExists(SQLiteDatabase db, String id) throws DBException {
		DatabaseHelper.checkDB(db);
		Cursor c = null;
		try {
			c = db.query(TABLE_NAME, ALL_COLUMNS, ID + "=?", new String[] { id }, null, null, null);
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
	 * Returns the reminder with this id, or null when none exists.
	 */
	public static Notify getById(SQLiteDatabase db, int id) throws DBException {
		DatabaseHelper.checkDB(db);
		Cursor c = null;
		try {
			c = db.query(TABLE_NAME, ALL_COLUMNS, ID + "=?", new String[] { id + "" }, null, null, null);
			if (c.getCount() == 0) {
				return null;
			}
			if (!c.moveToFirst()) {
				return null;
			}
			return getObjectFromCursor(db, c);
		} finally {
			c.close();
		}
	}

	/**
	 * Returns every reminder, ordered descending by the stored time values as SQLite compares
	 * them; an empty table gives an empty list.
	 */
	public static List<Notify> getAll(SQLiteDatabase db) throws DBException {
		DatabaseHelper.checkDB(db);
		List<Notify> list = new ArrayList<Notify>();
		Cursor c = null;
		try {
			c = db.query(TABLE_NAME, ALL_COLUMNS, null, null, null, null, TIME + " DESC");
			if (c.moveToFirst()) {
				do {
					Notify info = getObjectFromCursor(db, c);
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

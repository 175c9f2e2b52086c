/*
 * Opens a per-user SQLite database named "log.db_" plus the user id, holding the message, reply
 * and notify tables. getDatabase creates one static helper and one writable database on first use.
 * closeDatabase clears both, so the next getDatabase opens the database again, possibly for a
 * different user. An upgrade keeps existing rows: each table is renamed to name_temp and
 * recreated, the old table's columns are copied back, and the temporary table is dropped. checkDB
 * turns a null database into a DBException.
 */
package com.tellafen.log.db;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.tellafen.log.App;
import com.tellafen.log.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class DatabaseHelper extends SQLiteOpenHelper {
	
	public static final String DATABASE_NAME = "log.db";
	public static final int DATABASE_VERSION = 5;

	/**
	 * Shared across the whole process; getDatabase sets both fields together and closeDatabase
	 * clears both together.
	 */
	private static DatabaseHelper helper = null;
	private static SQLiteDatabase db = null;
	
	public DatabaseHelper(Context context, String name) {
		super(context, name, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The key is the pair (id, type), so the same id can appear once for each type, and a
		// second row with the same pair conflicts.
		String sql = "CREATE TABLE message( id TEXT, userID TEXT,userName TEXT,content TEXT,imageUrl TEXT, time TEXT, longitude DOUBLE, latitude DOUBLE, address TEXT, type INTEGER, joinman TEXT, signcount INTEGER, leavecount INTEGER, PRIMARY KEY(id,type));";
		// Each CREATE has its own try, so a failure in one still lets the other tables be created.
		try {
			db.execSQL(sql);
		} catch (Exception e) {
			e.printStackTrace();
		}
		sql = "CREATE TABLE reply( id TEXT, userID TEXT,userName TEXT,content TEXT,time TEXT, replyID TEXT, type INTEGER, PRIMARY KEY(id,type));";
		try {
			db.execSQL(sql);
		} catch (Exception e) {
			e.printStackTrace();
		}
		sql = "CREATE TABLE notify( id INTEGER PRIMARY KEY, time TEXT,content TEXT,date TEXT,repeat INTEGER);";
		try {
			db.execSQL(sql);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		try{
			// If any step throws, the exception is printed and setTransactionSuccessful is
			// skipped, so endTransaction rolls back the renames, creates and copies together.
			db.beginTransaction();
			renameTable(db, "message");
			renameTable(db, "reply");
			renameTable(db, "notify");
			String sql = "CREATE TABLE message( id TEXT, userID TEXT,userName TEXT,content TEXT,imageUrl TEXT, time TEXT, longitude DOUBLE, latitude DOUBLE, address TEXT, type INTEGER, joinman TEXT, signcount INTEGER, leavecount INTEGER, PRIMARY KEY(id,type));";
			db.execSQL(sql);
			sql = "CREATE TABLE reply( id TEXT, userID TEXT,userName TEXT,content TEXT,time TEXT, replyID TEXT, type INTEGER, PRIMARY KEY(id,type));";
			db.execSQL(sql);
			sql = "CREATE TABLE notify( id INTEGER PRIMARY KEY, time TEXT,content TEXT,date TEXT,repeat INTEGER);";
			db.execSQL(sql);
			restoreTable(db, "message");
			restoreTable(db, "reply");
			restoreTable(db, "notify");
			db.setTransactionSuccessful();
		}catch (SQLException e) {
			e.printStackTrace();
		}catch (Exception e) {
			e.printStackTrace();
		}finally{
			db.endTransaction();
		}
	}
	
	/**
	 * For example, "message" becomes "message_temp", freeing the name for the new table.
	 */
	protected void renameTable(SQLiteDatabase db,String name){
		String tmpName = name + "_temp";
		String sql = "ALTER TABLE "+name+" RENAME TO "+tmpName;
		db.execSQL(sql);
	}

	protected void restoreTable(SQLiteDatabase db,String name){
		String tmpName = name + "_temp";
		Cursor c = null;
		List<String> columnNameList = null;
		try{
			c=db.rawQuery("PRAGMA table_info("+tmpName+")", null);
			if(null != c){
				int indexOfName = c.getColumnIndex("name");
				if(-1 != indexOfName){
					columnNameList = new ArrayList<String>();
					c.moveToFirst();
					while(!c.isAfterLast()){
						columnNameList.add(c.getString(indexOfName));
						c.moveToNext();
					}
				}
			}
		}catch (Exception e) {
			e.printStackTrace();
		}finally{
			c.close();
		}
		String str = StringUtil.getListString(columnNameList);
		// The same column list names both sides, so each old value lands in the column of the same
		// name.
		String sql = "INSERT INTO "+name+" ("+str+")  SELECT "+str+" FROM "+tmpName;
		db.execSQL(sql);
		sql = "DROP TABLE IF EXISTS "+tmpName;
		db.execSQL(sql);
	}
	
	/**
	 * The context and the user id matter only on the first call; later calls return the cached
	 * database until closeDatabase runs.
	 */
	public static SQLiteDatabase getDatabase(Context context) {
		if (helper == null) {
			App app = (App)context.getApplicationContext();
			helper = new DatabaseHelper(context, DATABASE_NAME + "_" +app.getUserID());
			db = helper.getWritableDatabase();
		}
		return db;
	}

	public static void closeDatabase() {
		if (db != null) {
			db.close();
		}
		if (helper != null) {
			helper.close();
		}
		db = null;
		helper = null;
	}

	/**
	 * Lets callers turn a database that could not be obtained into a checked DBException before
	 * using it.
	 */
	public static void checkDB(SQLiteDatabase db) throws DBException {
		if (db == null) {
			throw new DBException("无法打开数据库");
		}
	}

}

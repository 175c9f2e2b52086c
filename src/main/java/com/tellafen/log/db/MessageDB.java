/*
 * Maps Message entities to rows of the SQLite message table and back, and each static method that
 * takes the database validates it through DatabaseHelper.checkDB before any work. Rows are keyed
 * by the pair of id and type, so insertOrUpdate probes with checkExists and then calls update or
 * insert. Reading a row also queries the reply table through ReplyDB.getByReplyId, so every loaded
 * message carries its replies. getByPage builds one filter and uses it for a page of rows, newest
 * first, and again for the total count of matches.
 */
package com.tellafen.log.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.baidu.mapapi.model.LatLng;
import com.tellafen.log.server.entity.Message;
import com.tellafen.log.server.request.GetMessageRequest;
import com.tellafen.log.server.response.GetMessageResponse;
import com.tellafen.log.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class MessageDB {
	public static final String TABLE_NAME = "message";
	public static final String ID = "id";
	public static final String USERID = "userID";
	public static final String USERNAME = "userName";
	public static final String CONTENT = "content";
	public static final String TIME = "time";
	public static final String LONGITUDE = "longitude";
	public static final String LATITUDE = "latitude";
	public static final String ADDRESS = "address";
	public static final String IMAGEURL = "imageUrl";
	public static final String TYPE = "type";
	public static final String JOINMAN = "joinman";
	public static final String SIGNCOUNT = "signcount";
	public static final String LEAVECOUNT = "leavecount";

	/**
	 * getObjectFromCursor looks these columns up by name, so their order does not matter, but each
	 * column it reads must be listed here.
	 */
	public static final String[] ALL_COLUMNS = new String[] { ID, USERID, USERNAME, CONTENT, IMAGEURL, TIME, LONGITUDE,
			LATITUDE, ADDRESS, TYPE, JOINMAN, SIGNCOUNT, LEAVECOUNT };

	/**
	 * Writes a new row under the entity's own id and throws DBException when SQLite returns -1.
	 */
	public static void insert(SQLiteDatabase db, Message entity) throws DBException {
		DatabaseHelper.checkDB(db);
		ContentValues values = new ContentValues();
		values.put(ID, entity.getId());
		values.put(USERID, entity.getUserID());
		values.put(USERNAME, entity.getUserName());
		values.put(CONTENT, entity.getContent());
		values.put(IMAGEURL, entity.getImageUrl());
		values.put(TIME, entity.getTime());
		values.put(JOINMAN, entity.getMeetingman());
		values.put(SIGNCOUNT, entity.getSigncount());
		values.put(LEAVECOUNT, entity.getLeavecount());
		LatLng ll = entity.getLatlng();
		// Without a position, both coordinate columns are left out of the row, yet
		// getObjectFromCursor still builds a LatLng from whatever those columns hold.
		if (ll != null) {
			values.put(LONGITUDE, entity.getLatlng().longitude);
			values.put(LATITUDE, entity.getLatlng().latitude);
		}
		values.put(ADDRESS, entity.getAddress());
		values.put(TYPE, entity.getType());
		long insertId = db.insert(TABLE_NAME, null, values);
		if (insertId == -1) {
			throw new DBException("插入" + TABLE_NAME + "时出现异常");
		}
	}

	/**
	 * Rewrites the row matching both the entity's id and its type; a row with the same id but
	 * another type is untouched.
	 */
	public static void update(SQLiteDatabase db, Message entity) throws DBException {
		DatabaseHelper.checkDB(db);
		ContentValues values = new ContentValues();
		values.put(ID, entity.getId());
		values.put(USERID, entity.getUserID());
		values.put(USERNAME, entity.getUserName());
		values.put(CONTENT, entity.getContent());
		values.put(IMAGEURL, entity.getImageUrl());
		values.put(TIME, entity.getTime());
		values.put(TYPE, entity.getType());
		values.put(JOINMAN, entity.getMeetingman());
		values.put(SIGNCOUNT, entity.getSigncount());
		values.put(LEAVECOUNT, entity.getLeavecount());
		LatLng ll = entity.getLatlng();
		if (ll != null) {
			values.put(LONGITUDE, entity.getLatlng().longitude);
			values.put(LATITUDE, entity.getLatlng().latitude);
		}
		values.put(ADDRESS, entity.getAddress());
		int affectColumn = db.update(TABLE_NAME, values, ID + "=? and " + TYPE + "=?", new String[] { entity.getId() + "", entity.getType() + "" });
		if (affectColumn == -1) {
			throw new DBException("更新" + TABLE_NAME + "时出现异常");
		}
	}

	/**
	 * Upsert keyed on id plus type: one existence query, then update or insert.
	 */
	public static void insertOrUpdate(SQLiteDatabase db, Message entity) throws DBException {
		DatabaseHelper.checkDB(db);
		boolean exists = checkExists(db, entity.getId(),entity.getType());
		if (exists) {
			update(db, entity);
		} else {
			insert(db, entity);
		}
	}

	/**
	 * Removes by id alone, so rows of every type that share this id go together.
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
	 * The caller must have positioned the cursor and keeps ownership of it; db is used only for
	 * the reply lookup.
	 */
	public static Message getObjectFromCursor(SQLiteDatabase db, Cursor c) throws DBException {
		Message entity = new Message();
		int columnIndex;
		columnIndex = c.getColumnIndex(ID);
		entity.setId(c.getString(columnIndex));

		columnIndex = c.getColumnIndex(USERID);
		entity.setUserID(c.getString(columnIndex));

		columnIndex = c.getColumnIndex(USERNAME);
		entity.setUserName(c.getString(columnIndex));

		columnIndex = c.getColumnIndex(CONTENT);
		entity.setContent(c.getString(columnIndex));

		columnIndex = c.getColumnIndex(IMAGEURL);
		entity.setImageUrl(c.getString(columnIndex));

		columnIndex = c.getColumnIndex(TIME);
		entity.setTime(c.getString(columnIndex));
		
		columnIndex = c.getColumnIndex(JOINMAN);
		entity.setMeetingman(c.getString(columnIndex));
		
		columnIndex = c.getColumnIndex(SIGNCOUNT);
		// The counts must parse as decimal integers; parseInt throws NumberFormatException on null
		// or non-numeric text.
		entity.setSigncount(Integer.parseInt(c.getString(columnIndex)));
		
		columnIndex = c.getColumnIndex(LEAVECOUNT);
		entity.setLeavecount(Integer.parseInt(c.getString(columnIndex)));

		columnIndex = c.getColumnIndex(LONGITUDE);
		double longitude = c.getDouble(columnIndex);
		columnIndex = c.getColumnIndex(LATITUDE);
		double latitude = c.getDouble(columnIndex);
		// LatLng takes latitude first, the reverse of the order in which the columns are read.
		entity.setLatlng(new LatLng(latitude, longitude));

		columnIndex = c.getColumnIndex(ADDRESS);
		entity.setAddress(c.getString(columnIndex));
		
		columnIndex = c.getColumnIndex(TYPE);
		entity.setType(c.getInt(columnIndex));
		// Attaches the reply rows whose replyID equals this message's id and whose type matches,
		// oldest first, at the cost of one extra query per message.
		entity.setReplies(ReplyDB.getByReplyId(db,entity.getId(),c.getInt(columnIndex)));

		return entity;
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
	 * True when at least one row has this id and type; the row's data is not read.
	 */
	public static boolean checkExists(SQLiteDatabase db, String id, int type) throws DBException {
		DatabaseHelper.checkDB(db);
		Cursor c = null;
		try {
			c = db.query(TABLE_NAME, ALL_COLUMNS, ID + "=? and " + TYPE+"=? ", new String[] { id,type+"" }, null, null, null);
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
	 * Returns one page of messages filtered by type, optionally by a comma-separated user id list
	 * and an end day, plus the total number of matches across all pages.
	 */
	public static GetMessageResponse getByPage(SQLiteDatabase db, GetMessageRequest request) throws DBException {
		DatabaseHelper.checkDB(db);
		GetMessageResponse response = new GetMessageResponse();
		List<Message> list = new ArrayList<Message>();
		Cursor c = null;

		try {
			String selection = "";
			String[] selectionArgs = null;
			List<String> args = new ArrayList<String>();
			
			// Each id gets its own placeholder: getuserid " 7, 9" gives userID in(?,?) with the
			// trimmed args 7 and 9.
			if(!StringUtil.isNullOrEmpty(request.getGetuserid())){
				String[] userIds = request.getGetuserid().split(",");
				StringBuilder placeholders = new StringBuilder();
				for (String userId : userIds) {
					if (placeholders.length() > 0) {
						placeholders.append(",");
					}
					placeholders.append("?");
					args.add(userId.trim());
				}
				selection = USERID+" in("+placeholders.toString() +") and "+TYPE+"="+request.getType();
			}else{
				selection = TYPE+"="+request.getType();
			}
			if(!StringUtil.isNullOrEmpty(request.getDate())){
				// The date placeholder follows the user id placeholders, which matches the order
				// in which its argument joins args.
				selection += " and datetime("+MessageDB.TIME+")" + " <= datetime(?)"; 
				// Appending the last second of the day makes the bound inclusive, so every message
				// of that day passes.
				args.add(request.getDate() + " 23:59:59");
			}
			if (!args.isEmpty()) {
				selectionArgs = args.toArray(new String[args.size()]);
			}

			try{
				// The limit reads offset,count with a zero-based pagenum: pagenum 2 and pagesize
				// 10 give 20,10, the 21st to 30th newest rows.
				c = db.query(TABLE_NAME, ALL_COLUMNS, selection, selectionArgs, null, null, TIME + " DESC",
						(request.getPagenum() * request.getPagesize()) + "," + request.getPagesize());
			}catch (Exception e) {
				// Any query failure is rethrown as DBException carrying only the original message.
				String errorInfo = e.fillInStackTrace().getMessage();
				throw new DBException(errorInfo);
			}
			
			int columnIndex;
			if (c.moveToFirst()) {
				do {
					Message info = getObjectFromCursor(db, c);
					list.add(info);
				} while (c.moveToNext());
			}
			response.setRecords(list);
			c.close();

			
			String[] totalColumns = new String[] { "count(" + ID + ") total" };
			// Uses the same selection and arguments without a limit, so total counts all matches,
			// not just this page.
			c = db.query(TABLE_NAME, totalColumns, selection, selectionArgs, null, null, null);

			if (c.moveToFirst()) {
				columnIndex = c.getColumnIndex("total");
				response.setTotal(c.getInt(columnIndex));
			}

		} finally {
			if (c != null) {
				c.close();
			}
		}
		return response;
	}
	
	public static void clearTable(SQLiteDatabase db) throws DBException {
		DatabaseHelper.checkDB(db);
		db.delete(TABLE_NAME, null, null);
	}
}

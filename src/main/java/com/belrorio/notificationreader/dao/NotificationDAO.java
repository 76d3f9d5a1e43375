/*
 * Reads and writes rows of the notifications table as Notification model objects. The constructor
 * opens a writable database through its own DBHelper and stores it in mDatabase, which every query
 * method uses until close() is called. Inserts go through ContentValues, while updates, deletes
 * and the count run SQL strings built from the DBHelper column constants. Every single-row and
 * list read goes through cursorToNotification, which maps the cursor's current row to a
 * Notification by column name. getLastNotification uses a post-time window to find a recent row
 * from the same package.
 */
package com.belrorio.notificationreader.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.belrorio.notificationreader.model.Notification;
import com.belrorio.notificationreader.util.Constants;

import java.util.ArrayList;
import java.util.List;

public class NotificationDAO {
	
	//LOG
	public static final String TAG = "NotificationDAO";
	
	//DATABASE
	private SQLiteDatabase mDatabase;
	/**
	 * Owned by this DAO; close() closes it together with the database.
	 */
	private DBHelper mDbHelper;
	
	//COLUMNS
	private String[] mAllColumns = { 
			DBHelper.COLUMN_NOTIFICATION_ID, 
			DBHelper.COLUMN_NOTIFICATION_PACKAGE_NAME, 
			DBHelper.COLUMN_NOTIFICATION_TITLE, 
			DBHelper.COLUMN_NOTIFICATION_TEXT_LINES, 
			DBHelper.COLUMN_NOTIFICATION_TEXT, 
			DBHelper.COLUMN_NOTIFICATION_SUB_TEXT, 
			DBHelper.COLUMN_NOTIFICATION_TICKER_TEXT, 
			DBHelper.COLUMN_NOTIFICATION_LARGE_ICON, 
			DBHelper.COLUMN_NOTIFICATION_SMALL_ICON,
			DBHelper.COLUMN_NOTIFICATION_NOTIFICATION_ID, 
			DBHelper.COLUMN_NOTIFICATION_POST_TIME, 
			DBHelper.COLUMN_NOTIFICATION_STATUS 
	};

	//CONTEXT
	private Context mContext;

	public NotificationDAO(Context context) {
		mContext = context;
		mDbHelper = new DBHelper(mContext);
		try {
			// An SQLException is printed and swallowed, leaving mDatabase null.
			open();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * DATABASE METHODS
	 */
	public void open() throws SQLException {
		// The first call may create or upgrade the file through DBHelper.onCreate or onUpgrade.
		mDatabase = mDbHelper.getWritableDatabase();
	}

	public void close() {
		mDbHelper.close();
		mDatabase.close();
	}
	
	
	/**
	 * CRUD METHODS
	 */
	
	public void updateAllNotifications(String value, String column) {
		// The column name is pasted into the SQL, so it must be one of the DBHelper constants;
		// only the value is bound. A null value becomes the text "null" through String.valueOf.
		String query = "UPDATE " + DBHelper.TABLE_NOTIFICATIONS + " SET " + column + " = ?";
		mDatabase.execSQL(query, new Object[] {String.valueOf(value)});
	}
	
	public void updateAllNotifications(int value, String column) {
		// The number is inlined as a literal, and with no WHERE clause every row is changed.
		String query = "UPDATE " + DBHelper.TABLE_NOTIFICATIONS + " SET " + column + " = " + String.valueOf(value);
		mDatabase.execSQL(query);
	}
	
	public void updateNotification(String value, long notification_id, String column) {
		// Matches the _id row key, not the notification_id column.
		String query = "UPDATE " + DBHelper.TABLE_NOTIFICATIONS + " SET " + column + " = ?"
				+ " WHERE " + DBHelper.COLUMN_NOTIFICATION_ID + " = " + String.valueOf(notification_id);
		mDatabase.execSQL(query, new Object[] {String.valueOf(value)});
	}
	
	public void updateNotification(int value, long notification_id, String column) {
		String query = "UPDATE " + DBHelper.TABLE_NOTIFICATIONS + " SET " + column + " = " + String.valueOf(value) 
				+ " WHERE " + DBHelper.COLUMN_NOTIFICATION_ID + " = " + String.valueOf(notification_id);
		mDatabase.execSQL(query);
	}
	
	/**
	 * A null notification is ignored. SQLiteDatabase.insert returns -1 instead of throwing when a
	 * NOT NULL column is missing, and that result is not checked.
	 */
	public void addNotification(Notification notification) {
		// Security check
		if (notification != null) {
			//Based on the table we create a row using a Hash Map
			ContentValues values = new ContentValues();
			/**
			 * PUT NOTIFICATION
			 */
			values.put(DBHelper.COLUMN_NOTIFICATION_PACKAGE_NAME, notification.getPackageName());
			values.put(DBHelper.COLUMN_NOTIFICATION_TITLE, notification.getTitle());
			values.put(DBHelper.COLUMN_NOTIFICATION_TEXT_LINES, notification.getTextLines());
			values.put(DBHelper.COLUMN_NOTIFICATION_TEXT, notification.getText());
			values.put(DBHelper.COLUMN_NOTIFICATION_SUB_TEXT, notification.getSubText());
			values.put(DBHelper.COLUMN_NOTIFICATION_TICKER_TEXT, notification.getTickerText());
			// Byte arrays go straight into the BLOB columns; null is allowed for both icons.
			values.put(DBHelper.COLUMN_NOTIFICATION_LARGE_ICON, notification.getLargeIcon());
			values.put(DBHelper.COLUMN_NOTIFICATION_SMALL_ICON, notification.getSmallIcon());
			values.put(DBHelper.COLUMN_NOTIFICATION_NOTIFICATION_ID, notification.getNotificationId());
			values.put(DBHelper.COLUMN_NOTIFICATION_POST_TIME, notification.getPostTime());
			values.put(DBHelper.COLUMN_NOTIFICATION_STATUS, notification.getStatus());

			//Insert the values on database
			mDatabase.insert(DBHelper.TABLE_NOTIFICATIONS, null, values);
		}
	}
	
	public void deleteNotification(Notification notification) {
		// Only the _id of the given object is used; its other fields play no part.
		mDatabase.delete(DBHelper.TABLE_NOTIFICATIONS, DBHelper.COLUMN_NOTIFICATION_ID 
				+ " = " + notification.get_id(), null);
	}
	
	public void deleteAllNotifications() {
		mDatabase.execSQL("DELETE FROM " + DBHelper.TABLE_NOTIFICATIONS);
	}

	/**
	 * The subquery sorts by post time ascending and keeps the first n ids, so the n oldest rows
	 * go. With post times 10, 20, 30, 40, 50 and n = 2, the rows at 10 and 20 are deleted. n = 0
	 * deletes nothing, and a negative n deletes every row because SQLite treats a negative LIMIT
	 * as no limit.
	 */
	public void deleteFirstNNotifications(int n) {
		String query = "DELETE FROM " + DBHelper.TABLE_NOTIFICATIONS + " WHERE " + DBHelper.COLUMN_NOTIFICATION_ID
				+ " IN (SELECT " + DBHelper.COLUMN_NOTIFICATION_ID + " FROM " + DBHelper.TABLE_NOTIFICATIONS
				+ " ORDER BY " + DBHelper.COLUMN_NOTIFICATION_POST_TIME + " LIMIT " + String.valueOf(n) + ")";
		mDatabase.execSQL(query);
	}
	
	public List<Notification> getAllNotifications() {
		
		List<Notification> notifications = new ArrayList<Notification>();
		
		// No selection or ordering, so rows arrive in SQLite's storage order.
		Cursor cursor = mDatabase.query(DBHelper.TABLE_NOTIFICATIONS, 
				mAllColumns, null, null, null, null, null);
		
		if (cursor != null) {
			// On an empty cursor moveToFirst leaves it after the last row, so the loop is skipped
			// and an empty list is returned.
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				Notification notification = cursorToNotification(cursor);
				notifications.add(notification);
				cursor.moveToNext();
			}
			cursor.close();
		}
		return notifications;
	}
	
	public Notification getNotificationById(long notification_id) {
		
		Notification notification = null;
		
		Cursor cursor = mDatabase.query(DBHelper.TABLE_NOTIFICATIONS, 
				mAllColumns, DBHelper.COLUMN_NOTIFICATION_ID + " = ?", 
				new String[] {String.valueOf(notification_id)}, null, null, null);
		
		if(cursor != null) cursor.moveToFirst();
		
		// When no row has this id the cursor count is 0 and cursorToNotification returns null.
		notification = cursorToNotification(cursor);

		cursor.close();

		return notification;
	}

	public Notification getLastNotification(String package_name, int category, long current_time) {

		Notification notification = null;

		// Keeps rows from package_name whose post time is at most
		// NOTIFICATIONS_DUPLICATE_CRITERIA_DELAY before current_time, then takes the newest. With
		// delay D and current_time 1000, a row posted at 1000 - D matches and one at 999 - D does
		// not. Rows posted after current_time also match, since their difference is negative.
		String query = "SELECT * FROM " + DBHelper.TABLE_NOTIFICATIONS
				+ " WHERE " + String.valueOf(current_time) + " - " + DBHelper.COLUMN_NOTIFICATION_POST_TIME
				+ " <= " + String.valueOf(Constants.NOTIFICATIONS_DUPLICATE_CRITERIA_DELAY)
				+ " AND " + DBHelper.COLUMN_NOTIFICATION_PACKAGE_NAME
				+ " = ?"
				+ " ORDER BY " + DBHelper.COLUMN_NOTIFICATION_POST_TIME + " DESC LIMIT 1";

		Cursor cursor = mDatabase.rawQuery(query, new String[] {String.valueOf(package_name)});

		if (cursor != null) cursor.moveToFirst();

		notification = cursorToNotification(cursor);

		cursor.close();

		return notification;
	}
	
	public int getNotificationsCount() {
		int count = 0;
		
		String query = "SELECT COUNT(*) FROM " + DBHelper.TABLE_NOTIFICATIONS;

		Cursor cursor = mDatabase.rawQuery(query, null);
		
		// COUNT(*) always yields exactly one row, so moveToFirst succeeds and an empty table gives
		// 0.
		cursor.moveToFirst();
		count = cursor.getInt(0);
		cursor.close();
		
		return count;
	}
	
	/**
	 * CONVERTERS
	 */

	private Notification cursorToNotification(Cursor cursor) {
		// Returns null for a null or empty cursor; callers must already have moved the cursor onto
		// the row to read.
		if (cursor == null || cursor.getCount() == 0)
			return null;
		
		Notification notification = new Notification();

		int columnIndex;

		try {
			columnIndex = cursor.getColumnIndex(DBHelper.COLUMN_NOTIFICATION_ID);
			// _id is the only required column; without it no object is returned at all.
			if (columnIndex == -1) return null;
			notification.set_id(cursor.getLong(columnIndex));

			columnIndex = cursor.getColumnIndex(DBHelper.COLUMN_NOTIFICATION_PACKAGE_NAME);
			// Each remaining field is filled only if its column is in the projection. Both
			// mAllColumns and SELECT * include all of them.
			if (columnIndex != -1) notification.setPackageName(cursor.getString(columnIndex));

			columnIndex = cursor.getColumnIndex(DBHelper.COLUMN_NOTIFICATION_TITLE);
			if (columnIndex != -1) notification.setTitle(cursor.getString(columnIndex));

			columnIndex = cursor.getColumnIndex(DBHelper.COLUMN_NOTIFICATION_TEXT_LINES);
			if (columnIndex != -1) notification.setTextLines(cursor.getString(columnIndex));

			columnIndex = cursor.getColumnIndex(DBHelper.COLUMN_NOTIFICATION_TEXT);
			if (columnIndex != -1) notification.setText(cursor.getString(columnIndex));

			columnIndex = cursor.getColumnIndex(DBHelper.COLUMN_NOTIFICATION_SUB_TEXT);
			if (columnIndex != -1) notification.setSubText(cursor.getString(columnIndex));

			columnIndex = cursor.getColumnIndex(DBHelper.COLUMN_NOTIFICATION_TICKER_TEXT);
			if (columnIndex != -1) notification.setTickerText(cursor.getString(columnIndex));

			columnIndex = cursor.getColumnIndex(DBHelper.COLUMN_NOTIFICATION_LARGE_ICON);
			if (columnIndex != -1) notification.setLargeIcon(cursor.getBlob(columnIndex));

			columnIndex = cursor.getColumnIndex(DBHelper.COLUMN_NOTIFICATION_SMALL_ICON);
			if (columnIndex != -1) notification.setSmallIcon(cursor.getBlob(columnIndex));

			columnIndex = cursor.getColumnIndex(DBHelper.COLUMN_NOTIFICATION_NOTIFICATION_ID);
			if (columnIndex != -1) notification.setNotificationId(cursor.getInt(columnIndex));

			columnIndex = cursor.getColumnIndex(DBHelper.COLUMN_NOTIFICATION_POST_TIME);
			if (columnIndex != -1) notification.setPostTime(cursor.getLong(columnIndex));

			columnIndex = cursor.getColumnIndex(DBHelper.COLUMN_NOTIFICATION_STATUS);
			if (columnIndex != -1) notification.setStatus(cursor.getInt(columnIndex));

		} catch (Exception e) {
			// A failed read is printed and the partly filled Notification is still returned.
			e.printStackTrace();
		}

		return notification;
	}
}

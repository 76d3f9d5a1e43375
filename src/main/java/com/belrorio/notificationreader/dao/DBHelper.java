/*
 * Defines the SQLite schema of the app database and creates or migrates it through
 * SQLiteOpenHelper. There are four tables: templates, packages, notifications, and full_packages,
 * which repeats the packages columns. Column names are public constants so the DAOs build queries
 * and read cursors with the same names. A fresh install runs onCreate with the version 2 schema,
 * where app_name is already NOT NULL. A version 1 database instead gains app_name through
 * upgradeVersion2 as a nullable column.
 */
package com.belrorio.notificationreader.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DBHelper extends SQLiteOpenHelper {
	
	/**
	 * LOG
	 */
	public static final String TAG = "DBHelper";
	
	public static final String DATABASE_NAME = "notification.reader";
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade for existing databases on their next
	 * open, so each new version needs a matching branch there.
	 */
	private static final int DATABASE_VERSION = 2;

	/**
	 * DATABASE
	 */
	// Table templates
	public static final String TABLE_TEMPLATES = "templates";

	// Fields
	public static final String COLUMN_TEMPLATE_ID = "_id";
	public static final String COLUMN_TEMPLATE_PACKAGE_NAME = "package_name";
	public static final String COLUMN_TEMPLATE_STATUS = "status";
	/**
	 * The Java name says INDEX, but the SQL column is called "position".
	 */
	public static final String COLUMN_TEMPLATE_INDEX = "position";
	public static final String COLUMN_TEMPLATE_NOTIFICATION = "notification";
	public static final String COLUMN_TEMPLATE_APP_NAME = "app_name";
	
	/**
	 * AUTOINCREMENT keeps SQLite from reusing ids of deleted rows.
	 */
	private static final String SQL_CREATE_TABLE_TEMPLATES = 
			"CREATE TABLE " + TABLE_TEMPLATES + "(" + 
			COLUMN_TEMPLATE_ID		+	" INTEGER PRIMARY KEY AUTOINCREMENT, " +
			COLUMN_TEMPLATE_PACKAGE_NAME 	+	" TEXT NOT NULL, " + 
			COLUMN_TEMPLATE_STATUS + " INTEGER NOT NULL, " +
			COLUMN_TEMPLATE_INDEX + " INTEGER NOT NULL, " +
			COLUMN_TEMPLATE_NOTIFICATION + " INTEGER NOT NULL, " +
			COLUMN_TEMPLATE_APP_NAME 	+	" TEXT NOT NULL " +
			");";
	
	// Table packages
	public static final String TABLE_PACKAGES = "packages";

	// Fields
	public static final String COLUMN_PACKAGE_ID = "_id";
	/**
	 * Shared by the packages and full_packages tables, which have identical columns.
	 */
	public static final String COLUMN_PACKAGE_NAME = "package_name";
	public static final String COLUMN_PACKAGE_STATUS = "status";
	public static final String COLUMN_PACKAGE_APP_NAME = "app_name";

	private static final String SQL_CREATE_TABLE_PACKAGES = 
			"CREATE TABLE " + TABLE_PACKAGES + "(" + 
			COLUMN_PACKAGE_ID		+	" INTEGER PRIMARY KEY AUTOINCREMENT, " +
			COLUMN_PACKAGE_NAME 	+	" TEXT NOT NULL, " + 
			COLUMN_PACKAGE_STATUS	+	" INTEGER NOT NULL, " +
			COLUMN_PACKAGE_APP_NAME 	+	" TEXT NOT NULL " +
			");";
	
	// Table notifications
	public static final String TABLE_NOTIFICATIONS = "notifications";

	// Fields
	public static final String COLUMN_NOTIFICATION_ID = "_id";
	public static final String COLUMN_NOTIFICATION_PACKAGE_NAME = "notification_package_name";
	public static final String COLUMN_NOTIFICATION_TITLE = "notification_title";
	public static final String COLUMN_NOTIFICATION_TEXT_LINES = "notification_text_lines";
	public static final String COLUMN_NOTIFICATION_TEXT = "notification_text";
	public static final String COLUMN_NOTIFICATION_SUB_TEXT = "notification_sub_text";
	public static final String COLUMN_NOTIFICATION_TICKER_TEXT = "notification_ticker_text";
	public static final String COLUMN_NOTIFICATION_LARGE_ICON = "notification_large_icon";
	public static final String COLUMN_NOTIFICATION_SMALL_ICON = "notification_small_icon";
	/**
	 * Stored from the notification's own id and kept apart from the _id row key used by the update
	 * and delete methods.
	 */
	public static final String COLUMN_NOTIFICATION_NOTIFICATION_ID = "notification_id";
	/**
	 * NotificationDAO orders by this value and subtracts it from a caller-supplied current time,
	 * so every writer must use the same time unit.
	 */
	public static final String COLUMN_NOTIFICATION_POST_TIME = "notification_post_time";
	public static final String COLUMN_NOTIFICATION_STATUS = "status";

	/**
	 * Only the two icon BLOBs may be NULL; an insert that leaves any text, id, time or status
	 * column null is rejected.
	 */
	private static final String SQL_CREATE_TABLE_NOTIFICATIONS = 
			"CREATE TABLE " + TABLE_NOTIFICATIONS + "(" +
			COLUMN_NOTIFICATION_ID		+	" INTEGER PRIMARY KEY AUTOINCREMENT, " +
			COLUMN_NOTIFICATION_PACKAGE_NAME	+	" TEXT NOT NULL, " +
			COLUMN_NOTIFICATION_TITLE	+	" TEXT NOT NULL, " +
			COLUMN_NOTIFICATION_TEXT_LINES	+	" TEXT NOT NULL, " +
			COLUMN_NOTIFICATION_TEXT	+	" TEXT NOT NULL, " +
			COLUMN_NOTIFICATION_SUB_TEXT	+	" TEXT NOT NULL, " +
			COLUMN_NOTIFICATION_TICKER_TEXT	+	" TEXT NOT NULL, " +
			COLUMN_NOTIFICATION_LARGE_ICON	+	" BLOB, " +
			COLUMN_NOTIFICATION_SMALL_ICON	+	" BLOB, " +
			COLUMN_NOTIFICATION_NOTIFICATION_ID	+	" INTEGER NOT NULL, " +
			COLUMN_NOTIFICATION_POST_TIME	+	" INTEGER NOT NULL, " +
			COLUMN_NOTIFICATION_STATUS	+	" INTEGER NOT NULL" +
			");";

	// Table full_packages
	public static final String TABLE_FULL_PACKAGES = "full_packages";

	// Same columns as the packages table
	private static final String SQL_CREATE_TABLE_FULL_PACKAGES = 
			"CREATE TABLE " + TABLE_FULL_PACKAGES + "(" + 
			COLUMN_PACKAGE_ID		+	" INTEGER PRIMARY KEY AUTOINCREMENT, " +
			COLUMN_PACKAGE_NAME 	+	" TEXT NOT NULL, " + 
			COLUMN_PACKAGE_STATUS	+	" INTEGER NOT NULL, " +
			COLUMN_PACKAGE_APP_NAME 	+	" TEXT NOT NULL " +
			");";

	/**
	 * CONSTRUCTOR
	 */
	public DBHelper(Context context) {
		// No cursor factory; the file name and version always come from the constants above.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}
	
	public DBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, DATABASE_NAME, factory, DATABASE_VERSION);
	}
	
	/**
	 * METHODS
	 */
	@Override	
	public void onCreate(SQLiteDatabase database) {
		// Runs only when the database file does not exist yet and builds the latest schema
		// directly, so upgrade steps are never replayed on a fresh install.
		database.execSQL(SQL_CREATE_TABLE_TEMPLATES);
		database.execSQL(SQL_CREATE_TABLE_PACKAGES);
		database.execSQL(SQL_CREATE_TABLE_NOTIFICATIONS);
		database.execSQL(SQL_CREATE_TABLE_FULL_PACKAGES);
	}

	@Override	
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		Log.w(TAG, 
				"Upgrading the database from version " + oldVersion 
				+ " to " + newVersion);

		// Each step is gated on oldVersion being below its target, so a database several versions
		// behind runs every later step in order; a version 1 database runs upgradeVersion2 here.
		if (oldVersion < 2) {
			upgradeVersion2(database);
		}

	}


	/**
	 * UPGRADES
	 */

    // Add app_name columns
	public void upgradeVersion2(SQLiteDatabase database) {
		// Added as nullable TEXT, so rows that existed before the upgrade hold NULL app_name,
		// unlike tables created by onCreate.
		String SQL_ADD_APP_NAME_COLUMN_TEMPLATES = "ALTER TABLE templates ADD COLUMN app_name TEXT;";
		database.execSQL(SQL_ADD_APP_NAME_COLUMN_TEMPLATES);

		String SQL_ADD_APP_NAME_COLUMN_PACKAGES = "ALTER TABLE packages ADD COLUMN app_name TEXT;";
		database.execSQL(SQL_ADD_APP_NAME_COLUMN_PACKAGES);

		String SQL_ADD_APP_NAME_COLUMN_FULL_PACKAGES = "ALTER TABLE full_packages ADD COLUMN app_name TEXT;";
		database.execSQL(SQL_ADD_APP_NAME_COLUMN_FULL_PACKAGES);
	}
}

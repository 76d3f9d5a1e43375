/*
 * Keeps one row per installed package in the SQLite "templates" table, holding package name,
 * status, position, notification flag and app label, and maps rows to Template objects. The
 * constructor opens a writable database that every other method uses through mDatabase, and
 * close() ends it. refreshInstalledApplications brings the table in line with the installed
 * applications by inserting new packages, updating labels and deleting rows of removed ones.
 * getAllTemplatesIfUnchanged instead returns the stored rows only when they still match what is
 * installed. Both list readers sort rows by status descending, then app label ignoring case, then
 * package name.
 */
package com.belrorio.notificationreader.dao;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.belrorio.notificationreader.model.Template;
import com.belrorio.notificationreader.util.AppHelper;
import com.belrorio.notificationreader.util.Constants;

import java.util.ArrayList;
import java.util.List;

public class TemplateDAO {

	public static final String TAG = "TemplateDAO";

	// column names
	private String[] mAllColumns = { "_id", "package_name", "status", "position", "notification", "app_name" };

	// Database fields
	private SQLiteDatabase mDatabase;
	private DBHelper mDbHelper;
	private Context mContext;

	public TemplateDAO(Context context) {
		mDbHelper = new DBHelper(context);
		mContext = context;
		// If opening fails, the exception is only printed and mDatabase stays unset until open()
		// succeeds.
		try {
			this.open();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	// open database connection
	public void open() throws SQLException {
		mDatabase = mDbHelper.getWritableDatabase();
	}

	// close database connection
	public void close() {
		mDbHelper.close();
		mDatabase.close();
	}

	// create template
	public Template createTemplate(String packageName, int status, int position, int notification, String appName) {
		ContentValues values = new ContentValues();
		values.put("package_name", packageName);
		values.put("status", status);
		values.put("position", position);
		values.put("notification", notification);
		values.put("app_name", appName);
		// insert returns the new row id, or -1 on failure; the row is read back so the returned
		// Template carries the generated _id, and for -1 the query finds nothing, so
		// cursorToTemplate returns null.
		long insert_id = mDatabase.insert("templates", null, values);
		Cursor cursor = mDatabase.query("templates", mAllColumns, "_id = " + insert_id, null, null, null, null);
		cursor.moveToFirst();
		Template newTemplate = cursorToTemplate(cursor);
		cursor.close();
		return newTemplate;
	}

	public void updateAllTemplates(int value, String columnName) {

		// Sets one column to the same value in every row, for example value 0 with "status" gives
		// every row status 0. The column name goes into the SQL text as is, so it must be one of
		// the table's columns.
		String query_str = "UPDATE templates SET " + columnName + " = " + String.valueOf(value);
		mDatabase.execSQL(query_str);

	}

	/**
	 * Same as the long overload below, but for int values, and it only touches the row with this
	 * _id.
	 */
	public void updateTemplate(int value, long _id, String columnName) {

		String query_str = "UPDATE templates SET " + columnName + " = " + String.valueOf(value) + " WHERE _id = " + String.valueOf(_id);
		mDatabase.execSQL(query_str);

	}

	public void updateTemplate(long value, long _id, String columnName) {

		String query_str = "UPDATE templates SET " + columnName + " = " + String.valueOf(value) + " WHERE _id = " + String.valueOf(_id);
		mDatabase.execSQL(query_str);

	}

	/**
	 * Sets the label on every row with this package name and returns how many rows changed, 0 when
	 * none match.
	 */
	public int updateAppName(String appName, String packageName) {
		int numOfRows = -1;
		ContentValues values = new ContentValues();
		values.put("app_name", appName);
		numOfRows = mDatabase.update("templates", values, "package_name = ?", new String[] { packageName });
		return numOfRows;
	}

	/**
	 * Overwrites every column except _id on the matching row and returns the number of rows
	 * changed.
	 */
	public int updateTemplate(long _id, String packageName, int status, int position, int notification, String appName) {
		int numOfRows = -1;
		ContentValues values = new ContentValues();
		values.put("package_name", packageName);
		values.put("status", status);
		values.put("position", position);
		values.put("notification", notification);
		values.put("app_name", appName);
		numOfRows = mDatabase.update("templates", values, "_id = ?", new String[] { String.valueOf(_id) });
		return numOfRows;
	}

	// delete one template
	public void deleteTemplate(Template template) {
		// A null template is ignored and nothing is deleted.
		if (template == null) {
			return;
		}
		long id = template.get_id();
		mDatabase.delete("templates", "_id = " + id, null);
	}

	// delete all templates
	public void deleteAllTemplates() {
		String query_str = "DELETE FROM templates";
		mDatabase.execSQL(query_str);
	}

	/**
	 * Returns null when no row has this _id.
	 */
	public Template getTemplate(long _id) {
		Template returnObj = new Template();
		String queryStr = "SELECT * FROM templates WHERE _id = " + String.valueOf(_id);
		Cursor cursor = mDatabase.rawQuery(queryStr, null);

		if ((cursor.moveToFirst()) && (cursor.getCount() != 0)) { // Cursor
			returnObj = cursorToTemplate(cursor);
		} else { // Nothing returned.
			returnObj = null;
		}

		cursor.close();
		return returnObj;
	}

	public List<Template> getAllTemplates() {
		List<Template> templates = new ArrayList<Template>();

		// Rows with status 1 come before rows with status 0; within each status, rows are sorted
		// by label ignoring case, and package name breaks ties.
		String select = "SELECT * FROM templates ORDER BY status DESC , app_name COLLATE NOCASE , package_name";
		Cursor cursor = mDatabase.rawQuery(select, null);

		cursor.moveToFirst();

		while (!cursor.isAfterLast()) {
			Template template = cursorToTemplate(cursor);
			templates.add(template);
			cursor.moveToNext();
		}

		cursor.close();
		return templates;
	}

	/**
	 * Returns the stored rows only while they still match the installed packages; null means they
	 * cannot be used as they are.
	 */
	public List<Template> getAllTemplatesIfUnchanged(Context context) {
		try {
			List<Template> templates = new ArrayList<Template>();

			PackageManager pm = context.getPackageManager();

			int templatesCount = this.getTemplatesCount();

			// An empty table returns null.
			if (templatesCount <= 0) {
				return null;
			}

			// If the row count differs from the helper's package count, the method returns null
			// before reading any row.
			if (templatesCount != AppHelper.getInstalledPackagesCount(pm, false, true)) {
				return null;
			}

			String select = "SELECT * FROM templates ORDER BY status DESC , app_name COLLATE NOCASE , package_name";
			Cursor cursor = mDatabase.rawQuery(select, null);

			cursor.moveToFirst();

			while (!cursor.isAfterLast()) {
				Template template = cursorToTemplate(cursor);
				// The first row whose package is no longer installed ends the scan with null,
				// closing the cursor first.
				if (AppHelper.isPackageInstalled(template.getPackage_name(), pm)) {
					templates.add(template);
					cursor.moveToNext();
				} else {
					cursor.close();
					return null;
				}
			}

			cursor.close();
			return templates;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public boolean appExists(String packageName) {
		// True as soon as at least one row has this package name.
		Cursor cursor = mDatabase.query("templates", new String[] { "_id" }, "package_name = ?", new String[] { packageName }, null, null, null);
		boolean exists = false;

		if ((cursor.moveToFirst()) && (cursor.getCount() != 0)) { // Cursor
			exists = true;
		} else { // Nothing returned.
			exists = false;
		}

		cursor.close();
		return exists;
	}

	/**
	 * Returns the _id of the first row with this package name, or -1 when there is none.
	 */
	public long serviceExists(String packageName) {
		String queryStr = "SELECT _id FROM templates WHERE package_name = ?";
		Cursor cursor = mDatabase.rawQuery(queryStr, new String[] { packageName });
		long id = -1;

		if ((cursor.moveToFirst()) && (cursor.getCount() != 0)) { // Cursor
			int columnIndexId = cursor.getColumnIndex("_id");
			id = cursor.getLong(columnIndexId);
		} else { // Nothing returned.
			id = -1;
		}
		cursor.close();
		return id;
	}

	/**
	 * Like serviceExists, but only rows with status 1 count.
	 */
	public long enabledAppExists(String packageName) {

		String queryStr = "SELECT _id FROM templates WHERE package_name = ? AND status = 1";
		Cursor cursor = mDatabase.rawQuery(queryStr, new String[] { packageName });

		long id = -1;

		if ((cursor.moveToFirst()) && (cursor.getCount() != 0)) { // Cursor
			int columnIndexId = cursor.getColumnIndex("_id");
			id = cursor.getLong(columnIndexId);
		} else { // Nothing returned.
			id = -1;
		}

		cursor.close();
		return id;
	}

	// return total number of templates
	public int getTemplatesCount() {
		String queryStr = "SELECT COUNT(*) FROM templates";
		Cursor cursor = mDatabase.rawQuery(queryStr, null);
		// COUNT(*) always yields exactly one row, so moveToFirst always lands on it.
		cursor.moveToFirst();
		int count = cursor.getInt(0);
		cursor.close();
		return count;
	}

	// return total number of enabled templates
	public int getEnabledTemplatesCount() {
		String queryStr = "SELECT COUNT(*) FROM templates WHERE status = 1";
		Cursor cursor = mDatabase.rawQuery(queryStr, null);
		cursor.moveToFirst();
		int count = cursor.getInt(0);
		cursor.close();
		return count;
	}

	/**
	 * Brings the table in line with the installed applications and returns the sorted rows of the
	 * packages still installed.
	 */
	public List<Template> refreshInstalledApplications(Context context) {
		List<Template> templates = new ArrayList<Template>();
		try {
			PackageManager pm = context.getPackageManager();
			List<ApplicationInfo> applications = pm.getInstalledApplications(0);

			for (ApplicationInfo application : applications) {
				// The app's own package is skipped, so it never gets a row.
				if (!application.packageName.equals(Constants.APP_PACKAGE_NAME)) {
					String app_name = "";
					try {
						// If the label cannot be read, the name stays an empty string.
						app_name = pm.getApplicationLabel(application).toString();
					} catch (Exception e) {

					}
					// New packages start with status, position and notification at 0; existing
					// rows only get their label updated, so their settings are kept.
					if (!this.appExists(application.packageName)) {
						this.createTemplate(application.packageName, 0, 0, 0, app_name);
					} else {
						this.updateAppName(app_name, application.packageName);
					}

				}
			}
			// The list is read back after the inserts so it comes out sorted and includes the new
			// rows.
			templates = this.getAllTemplates();

			// The loop runs over a copy because removing from the list being iterated would throw
			// ConcurrentModificationException.
			List<Template> allTemplatesTemp = new ArrayList<Template>(templates);
			for (Template temp : allTemplatesTemp) {
				if (!AppHelper.isPackageInstalled(temp.getPackage_name(), pm)) {
					this.deleteTemplate(temp);
					templates.remove(temp);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return templates;
	}

	/**
	 * Reads the cursor's current row. It returns null for a missing or empty cursor or a missing
	 * _id column; any other missing column is left at its Template default.
	 */
	private Template cursorToTemplate(Cursor cursor) {

		if (cursor == null || cursor.getCount() == 0) {
			return null;
		}
		Template template = new Template();

		try {
			int columnIndex = cursor.getColumnIndex("_id");
			if (columnIndex == -1) {
				return null;
			}
			template.set_id(cursor.getLong(columnIndex));

			columnIndex = cursor.getColumnIndex("package_name");
			if (columnIndex != -1) {
				template.setPackage_name(cursor.getString(columnIndex));
			}

			columnIndex = cursor.getColumnIndex("status");
			if (columnIndex != -1) {
				template.setStatus(cursor.getInt(columnIndex));
			}

			columnIndex = cursor.getColumnIndex("position");
			if (columnIndex != -1) {
				template.setIndex(cursor.getInt(columnIndex));
			}

			columnIndex = cursor.getColumnIndex("notification");
			if (columnIndex != -1) {
				template.setNotification(cursor.getInt(columnIndex));
			}

			columnIndex = cursor.getColumnIndex("app_name");
			if (columnIndex != -1) {
				template.setApp_name(cursor.getString(columnIndex));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return template;
	}
}

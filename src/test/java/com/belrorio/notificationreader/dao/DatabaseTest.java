/*
 * Tests, under Robolectric, how DBHelper creates a fresh schema and upgrades a hand-built
 * version-1 file. They also cover how NotificationDAO stores, finds within 15 seconds, counts and
 * trims rows, and how TemplateDAO keeps templates in step with installed apps. Each test builds
 * its own DAOs on the Robolectric application. The first test checks the fresh schema and deletes
 * the file. It then writes a version-1 schema with one row and lets TemplateDAO upgrade it,
 * checking that row and the new columns.
 */
package com.belrorio.notificationreader.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.belrorio.notificationreader.model.Notification;
import com.belrorio.notificationreader.model.Template;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static com.belrorio.notificationreader.Start.installApp;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Flattens templates to "app_name:status" strings, so one list comparison checks order, names
     * and statuses together.
     */
    private static List<String> names(List<Template> templates) {
        List<String> names = new ArrayList<>();
        for (Template template : templates) {
            names.add(template.getApp_name() + ":" + template.getStatus());
        }
        return names;
    }

    @Test
    public void freshInstallCreatesTheTablesAndVersion1IsUpgradedKeepingItsRows() {
        SQLiteDatabase fresh = new DBHelper(app).getReadableDatabase();
        // sqlite_sequence is SQLite's own table for AUTOINCREMENT keys, so it is left out;
        // ordering by name makes the list comparable.
        Cursor tables = fresh.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name != 'sqlite_sequence' ORDER BY name", null);
        List<String> names = new ArrayList<>();
        while (tables.moveToNext()) {
            names.add(tables.getString(0));
        }
        tables.close();
        fresh.close();
        assertEquals(List.of("android_metadata", "full_packages", "notifications", "packages", "templates"), names);
        // Deleting the file lets the version-1 helper below start from nothing, so its onCreate
        // runs and writes the old schema.
        app.deleteDatabase(DBHelper.DATABASE_NAME);

        // The version-1 schema has no app_name columns and no notifications table; onUpgrade stays
        // empty because this helper never goes past version 1.
        SQLiteDatabase version1 = new SQLiteOpenHelper(app, DBHelper.DATABASE_NAME, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE templates(_id INTEGER PRIMARY KEY AUTOINCREMENT, package_name TEXT NOT NULL, "
                        + "status INTEGER NOT NULL, position INTEGER NOT NULL, notification INTEGER NOT NULL)");
                db.execSQL("CREATE TABLE packages(_id INTEGER PRIMARY KEY AUTOINCREMENT, package_name TEXT NOT NULL, status INTEGER NOT NULL)");
                db.execSQL("CREATE TABLE full_packages(_id INTEGER PRIMARY KEY AUTOINCREMENT, package_name TEXT NOT NULL, status INTEGER NOT NULL)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        }.getWritableDatabase();
        ContentValues row = new ContentValues();
        row.put("package_name", "com.example.mail");
        row.put("status", 1);
        row.put("position", 0);
        row.put("notification", 0);
        version1.insert("templates", null, row);
        version1.close();

        TemplateDAO templates = new TemplateDAO(app);
        Template kept = templates.getTemplate(templates.enabledAppExists("com.example.mail"));
        // The kept row's app_name is null, since version 1 had no such column and the upgrade
        // gives it no value.
        assertNull(kept.getApp_name());
        assertEquals(1, templates.updateAppName("Mail", "com.example.mail"));
        assertEquals("Mail", templates.getTemplate(kept.get_id()).getApp_name());
        SQLiteDatabase upgraded = new DBHelper(app).getReadableDatabase();
        assertEquals(2, upgraded.getVersion());
        for (String table : new String[] {"packages", "full_packages"}) {
            Cursor columns = upgraded.rawQuery("SELECT * FROM " + table, null);
            // getColumnIndex gives -1 for a missing column, so this proves the upgrade added
            // app_name to both package tables.
            assertTrue(columns.getColumnIndex("app_name") != -1);
            columns.close();
        }
    }

    @Test
    public void notificationsAreKeptFoundWithin15SecondsCountedAndTrimmed() {
        NotificationDAO notifications = new NotificationDAO(app);
        // Inserted out of post-time order; the 200000 post belongs to another package, so only the
        // first two can match the mail lookups.
        long[] postTimes = {100000, 90000, 200000};
        for (long postTime : postTimes) {
            Notification notification = new Notification();
            notification.setPackageName(postTime == 200000 ? "com.example.other" : "com.example.mail");
            notification.setTitle("Title");
            notification.setText("at " + postTime);
            notification.setTextLines("");
            notification.setSubText("");
            notification.setTickerText("");
            notification.setPostTime(postTime);
            notifications.addNotification(notification);
        }
        assertEquals(3, notifications.getNotificationsCount());
        // The third argument is a time: 115000 - 100000 = 15000 ms puts the 100000 post inside the
        // window as the latest mail post, while the 90000 one is 25000 ms back.
        assertEquals("at 100000", notifications.getLastNotification("com.example.mail", 0, 115000).getText());
        // At 115001 the gap is 15001 ms, one past the window, so nothing is found.
        assertNull(notifications.getLastNotification("com.example.mail", 0, 115001));
        assertNull(notifications.getLastNotification("com.example.mail", 0, 300000));

        // The two mail rows go, as they were both inserted first and posted earliest; only the
        // other package's row stays.
        notifications.deleteFirstNNotifications(2);
        assertEquals(1, notifications.getNotificationsCount());
        assertEquals("com.example.other", notifications.getAllNotifications().get(0).getPackageName());
    }

    @Test
    public void templatesSortEnabledFirstThenByNameAndFollowTheInstalledApps() {
        // com.example.alarm gets no template below, so the refresh has to add it.
        installApp("com.example.zoom", "Zoom");
        installApp("com.example.alarm", "alarm");
        installApp("com.example.bank", "Bank");
        installApp("com.example.old", "Old");
        TemplateDAO templates = new TemplateDAO(app);
        templates.createTemplate("com.example.zoom", 1, 0, 0, "Zoom");
        templates.createTemplate("com.example.old", 1, 0, 0, "Old");
        templates.createTemplate("com.example.bank", 0, 0, 0, "Bank (old name)");

        // Enabled templates come first, then names sort regardless of case: "alarm" precedes
        // "Bank" though 'a' follows 'B' in code order, and Bank takes its installed label over the
        // stored one.
        assertEquals(List.of("Old:1", "Zoom:1", "alarm:0", "Bank:0"), names(templates.refreshInstalledApplications(app)));
        assertEquals(-1, templates.serviceExists(app.getPackageName()));
        // With the installed set unchanged since the refresh, this gives the same rows in the same
        // order as getAllTemplates.
        assertEquals(names(templates.getAllTemplates()), names(templates.getAllTemplatesIfUnchanged(app)));

        org.robolectric.Shadows.shadowOf(app.getPackageManager()).deletePackage("com.example.old");
        // Once an installed package is removed, the stored set is stale and this gives null
        // instead of a list.
        assertNull(templates.getAllTemplatesIfUnchanged(app));
        assertEquals(List.of("Zoom:1", "alarm:0", "Bank:0"), names(templates.refreshInstalledApplications(app)));
        assertEquals(3, templates.getTemplatesCount());
    }
}

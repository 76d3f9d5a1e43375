/*
 * Turns posted status bar notifications into stored rows and spoken text. onNotificationPosted
 * filters by the main switch, the app's own package and the enabled-app templates, copies the
 * notification's text extras into a Notification, drops repeats, stores the row while capping the
 * table size, then builds the sentence from the per-part settings and hands it to
 * Processor.performTTSTask. The two DAOs are opened in onCreate, shared by every callback, and
 * closed in releaseResources from onDestroy.
 */
package com.belrorio.notificationreader;

import android.os.Bundle;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import com.belrorio.notificationreader.dao.NotificationDAO;
import com.belrorio.notificationreader.dao.TemplateDAO;
import com.belrorio.notificationreader.model.Notification;
import com.belrorio.notificationreader.model.Template;
import com.belrorio.notificationreader.util.Constants;
import com.belrorio.notificationreader.util.DateHelper;
import com.belrorio.notificationreader.util.Globals;
import com.belrorio.notificationreader.util.NotificationHelper;
import com.belrorio.notificationreader.util.Processor;

import java.util.ArrayList;
import java.util.List;

/**
 * The notification listener that the user grants notification access to. Each notification
 * posted by an enabled app is stored and read aloud through TTSService, unless the main switch is
 * off or it repeats the app's last notification.
 */
public class NotificationService extends NotificationListenerService implements ServiceDynamics {

    public static final String TAG = "NotificationService";

    private NotificationDAO mNotificationDao;
    private TemplateDAO mTemplateDao;

    @Override
    public void onCreate() {
        super.onCreate();
        mNotificationDao = new NotificationDAO(this);
        mTemplateDao = new TemplateDAO(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        releaseResources();
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        // The app's own notifications are skipped in the same check as the main switch, so its own
        // messages are never read aloud.
        String packageName = sbn.getPackageName();
        // The main switch, MainActivity's vStatus, is on unless saved off.
        if (!Globals.loadBooleanPreferences(Constants.SERVICE_STATUS_XML_KEY, Constants.GENERAL_XML_FILENAME, this, true)
                || packageName.equals(Constants.APP_PACKAGE_NAME)) {
            return;
        }
        // enabledAppExists gives the template row id of an enabled app or -1, and that id is kept
        // to fetch the app name after storing.
        long templateId = mTemplateDao.enabledAppExists(packageName);
        if (templateId == -1) {
            return;
        }

        Bundle extras = sbn.getNotification().extras;
        // Text lines are present only on notifications that carry them, such as inbox-style ones,
        // hence the null check below; lines a and b become the single string a, b.
        CharSequence[] textLines = extras.getCharSequenceArray(android.app.Notification.EXTRA_TEXT_LINES);
        // The text columns are NOT NULL, so an absent part is stored as "".
        Notification notification = new Notification();
        notification.setPackageName(packageName);
        notification.setTitle(toText(extras.getCharSequence(android.app.Notification.EXTRA_TITLE)));
        notification.setText(toText(extras.getCharSequence(android.app.Notification.EXTRA_TEXT)));
        notification.setTextLines(textLines == null ? "" : Globals.getTextFromArray(textLines, ", "));
        notification.setSubText(toText(extras.getCharSequence(android.app.Notification.EXTRA_SUB_TEXT)));
        notification.setTickerText(toText(sbn.getNotification().tickerText));
        notification.setNotificationId(sbn.getId());
        notification.setPostTime(sbn.getPostTime());

        // A repeat of the app's last notification within 15 seconds is neither stored nor spoken.
        Notification lastNotification = mNotificationDao.getLastNotification(packageName, 0, sbn.getPostTime());
        // The comparison runs before the insert, so the row just built is never compared with
        // itself.
        if (!NotificationHelper.newNotification(notification, lastNotification)) {
            return;
        }
        mNotificationDao.addNotification(notification);
        // The cap is checked after each insert: with the count one above
        // Constants.MAX_NOTIFICATIONS, one row is deleted, so the table is not left above the cap
        // by this call.
        int count = mNotificationDao.getNotificationsCount();
        if (count > Constants.MAX_NOTIFICATIONS) {
            mNotificationDao.deleteFirstNNotifications(count - Constants.MAX_NOTIFICATIONS);
        }

        Template template = mTemplateDao.getTemplate(templateId);
        // A template gone since the lookup above gives an empty app name instead of a null.
        Processor.performTTSTask(getSpokenText(notification, template == null ? "" : template.getApp_name()), this);
    }

    /**
     * Joins, in this order, the parts whose setting is on: app name, package name, post time,
     * title, text, text lines, sub text and ticker text. Empty parts are left out.
     */
    private String getSpokenText(Notification notification, String appName) {
        List<String> parts = new ArrayList<>();
        addPart(parts, Constants.APP_NAME_INFO_ENABLED_XML_KEY, Constants.APP_NAME_INFO_ENABLED_DEFAULT, appName);
        addPart(parts, Constants.APP_PACKAGE_NAME_INFO_ENABLED_XML_KEY, Constants.APP_PACKAGE_NAME_INFO_ENABLED_DEFAULT, notification.getPackageName());
        addPart(parts, Constants.NOTIFICATION_POST_TIME_INFO_ENABLED_XML_KEY, Constants.NOTIFICATION_POST_TIME_INFO_ENABLED_DEFAULT, DateHelper.getDateTime(notification.getPostTime()));
        addPart(parts, Constants.NOTIFICATION_TITLE_INFO_ENABLED_XML_KEY, Constants.NOTIFICATION_TITLE_INFO_ENABLED_DEFAULT, notification.getTitle());
        addPart(parts, Constants.NOTIFICATION_TEXT_INFO_ENABLED_XML_KEY, Constants.NOTIFICATION_TEXT_INFO_ENABLED_DEFAULT, notification.getText());
        addPart(parts, Constants.NOTIFICATION_TEXT_LINES_INFO_ENABLED_XML_KEY, Constants.NOTIFICATION_TEXT_LINES_INFO_ENABLED_DEFAULT, notification.getTextLines());
        addPart(parts, Constants.NOTIFICATION_SUBTEXT_INFO_ENABLED_XML_KEY, Constants.NOTIFICATION_SUBTEXT_INFO_ENABLED_DEFAULT, notification.getSubText());
        addPart(parts, Constants.NOTIFICATION_TICKER_TEXT_INFO_ENABLED_XML_KEY, Constants.NOTIFICATION_TICKER_TEXT_INFO_ENABLED_DEFAULT, notification.getTickerText());
        // With only title and text on, a post titled Hi with text See you yields the parts Hi and
        // See you, joined with ". " into Hi. See you.
        return Globals.getTextFromArray(parts.toArray(new CharSequence[0]), ". ");
    }

    /**
     * A part is added only when it holds a value and its setting, read with the same default that
     * SettingsActivity shows, is on.
     */
    private void addPart(List<String> parts, String xmlKey, boolean defValue, String part) {
        if (Globals.isValidValue(part) && Globals.loadBooleanPreferences(xmlKey, Constants.GENERAL_XML_FILENAME, this, defValue)) {
            parts.add(part);
        }
    }

    /**
     * Extras are CharSequence and may carry styling; toString keeps only the characters.
     */
    private static String toText(CharSequence value) {
        return value == null ? "" : value.toString();
    }

    @Override
    public void releaseResources() {
        // Called from onDestroy after super.onDestroy; the DAOs are not reopened afterwards.
        mNotificationDao.close();
        mTemplateDao.close();
    }
}

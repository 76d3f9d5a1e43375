/*
 * Holds the app-wide constants shared by the other classes: external links, broadcast action
 * names, notification channel ids, preference file names and keys, billing item ids, view alpha
 * levels, timing values and per-setting defaults. Globals reads IS_EEA_OR_UNKNOWN_XML_KEY from
 * GENERAL_XML_FILENAME. ITEM_SKU_PREMIUM doubles as a boolean key in INAPP_XML_FILENAME, which
 * Globals.isPremiumUser reads.
 */
package com.belrorio.notificationreader.util;

public class Constants {

    /**
     * PLAY_STORE_APP_LINK uses the market scheme handled by a store app, while WEB_APP_LINK is the
     * browser form of the same listing.
     */
    public static final String DEVELOPER_CONSOLE_LINK = "https://play.google.com/store/apps/dev?id=DEVELOPER_ID_PLACEHOLDER";
    public static final String WEB_APP_LINK = "https://play.google.com/store/apps/details?id=com.belrorio.notificationreader";
    public static final String PLAY_STORE_APP_LINK = "market://details?id=com.belrorio.notificationreader";
    public static final String TROUBLESHOOTING_LINK = "https://help.example/p/troubleshooting-general.html";
    public static final String TUTORIALS_PLAYLIST_LINK = "https://youtube.com/playlist?list=PLAYLIST_ID_PLACEHOLDER";
    public static final String PRIVACY_LINK = "https://help.example/p/privacy-policy-general.html";

    /**
     * Custom broadcast actions are prefixed with the package name so they stay distinct from other
     * apps' actions.
     */
    public static final String BROADCAST_ACTION_NEW_NOTIFICATION = "com.belrorio.notificationreader.NEW_NOTIFICATION";
    public static final String BROADCAST_ACTION_SERVICE_STATUS_CHANGED = "com.belrorio.notificationreader.SERVICE_STATUS_CHANGED";
    public static final String BROADCAST_ACTION_SERVICE_RUNNING = "com.belrorio.notificationreader.SERVICE_RUNNING";
    public static final String APP_PACKAGE_NAME = "com.belrorio.notificationreader";
    public static final String SUPPORT_EMAIL = "support@mailbox.example";
    public static final String ADS_PUBLISHER_IDS = "pub-0000000000000000";

    /**
     * Because the platform keys a channel's user settings by its id, renaming a channel id creates
     * a new channel with fresh settings.
     */
    public static final String DEFAULT_NOTIFICATION_CHANNEL_ID = "ServiceChannel";
    public static final String FOREGROUND_SERVICE_NOTIFICATION_CHANNEL_ID = "ForegroundServiceChannel";
    public static final String GENERAL_NOTIFICATION_CHANNEL_ID = "NotificationChannel";

    /**
     * Renaming a file name or key orphans values already saved under the old name, since Globals
     * reads by exact key and falls back to the caller's default.
     */
    public static final String GENERAL_XML_FILENAME = "preferences";
    public static final String SERVICE_STATUS_XML_KEY = "status";
    public static final String MAIN_ACTIVITY_ACCESSES_XML_KEY = "main_activity_accesses";
    public static final String IS_EEA_OR_UNKNOWN_XML_KEY = "is_eea_or_unknown";
    public static final String MAX_MEDIA_VOLUME_XML_KEY = "max_media_volume";
    public static final String APP_NAME_INFO_ENABLED_XML_KEY = "app_name_info_enabled";
    public static final String APP_PACKAGE_NAME_INFO_ENABLED_XML_KEY = "app_package_name_info_enabled";
    public static final String NOTIFICATION_POST_TIME_INFO_ENABLED_XML_KEY = "notification_post_time_info_enabled";
    public static final String NOTIFICATION_TEXT_INFO_ENABLED_XML_KEY = "notification_text_info_enabled";
    public static final String NOTIFICATION_TEXT_LINES_INFO_ENABLED_XML_KEY = "notification_text_lines_info_enabled";
    public static final String NOTIFICATION_SUBTEXT_INFO_ENABLED_XML_KEY = "notification_subtext_info_enabled";
    public static final String NOTIFICATION_TICKER_TEXT_INFO_ENABLED_XML_KEY = "notification_ticker_text_info_enabled";
    public static final String NOTIFICATION_TITLE_INFO_ENABLED_XML_KEY = "notification_title_info_enabled";
    public static final String TASK_REPEATER_ENABLED_XML_KEY = "task_repeater_enabled";

    /**
     * This separate preference file holds purchase flags, and Globals.isPremiumUser reads
     * ITEM_SKU_PREMIUM from it as a boolean that defaults to false.
     */
    public static final String INAPP_XML_FILENAME = "inapp";

    /**
     * ITEM_SKU_TEST is the billing library's reserved test product id.
     */
    public static final String ITEM_SKU_TEST = "android.test.purchased";
    public static final String ITEM_SKU_PREMIUM = "com.belrorio.notificationreader.inapp.premium";

    /**
     * Enabled views are fully opaque, while disabled ones drop to 30% opacity.
     */
    public static final float ALPHA_ENABLED = 1.0f;
    public static final float ALPHA_DISABLED = 0.3f;

    public static final long TTS_DELAY = 1000; //1 second
    public static final int TTS_FOREGROUND_SERVICE_NOTIFICATION_ID = 10;
    public static final String STYLE_DEFAULT = "blue";

    public static final int INTERSTITIAL_MIN_ACCESSES = 3;
    /**
     * Notification ids 0, 1 and 10 are distinct, because posting with an id already in use
     * replaces that notification; any new id must stay distinct too.
     */
    public static final int GENERIC_ERROR_NOTIFICATION_ID = 1;
    public static final int STANDARD_NOTIFICATION_ID = 0;

    public static final int STANDARD_USER_MAX_SERVICES = 3;
    public static final int MAX_NOTIFICATIONS = 100;
    public static final long NOTIFICATIONS_DUPLICATE_CRITERIA_DELAY = 15000;

    /**
     * There is one default per *_INFO_ENABLED_XML_KEY above. Of the info toggles, only text, title
     * and app name start enabled. Media volume maxing starts off and the task repeater starts on.
     */
    public static final boolean NOTIFICATION_TEXT_INFO_ENABLED_DEFAULT = true;
    public static final boolean NOTIFICATION_TEXT_LINES_INFO_ENABLED_DEFAULT = false;
    public static final boolean NOTIFICATION_TICKER_TEXT_INFO_ENABLED_DEFAULT = false;
    public static final boolean NOTIFICATION_SUBTEXT_INFO_ENABLED_DEFAULT = false;
    public static final boolean NOTIFICATION_TITLE_INFO_ENABLED_DEFAULT = true;
    public static final boolean NOTIFICATION_POST_TIME_INFO_ENABLED_DEFAULT = false;
    public static final boolean APP_NAME_INFO_ENABLED_DEFAULT = true;
    public static final boolean APP_PACKAGE_NAME_INFO_ENABLED_DEFAULT = false;
    public static final boolean MAX_MEDIA_VOLUME_DEFAULT = false;
    public static final boolean TASK_REPEATER_ENABLED_DEFAULT = true;

    public static final String SERIAL_EXECUTOR = "SERIAL_EXECUTOR";
    public static final String THREAD_POOL_EXECUTOR = "THREAD_POOL_EXECUTOR";

    /**
     * Both values are 2, but one is an alarm id and the other a mode, so they are not
     * interchangeable.
     */
    public static final int TASK_REPEATER_ALARM_ID = 2;
    public static final int TASK_REPEATER_ALARM_MODE = 2;
}

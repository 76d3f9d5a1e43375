/*
 * Builds the settings screen at run time from three parallel tables holding the preference key,
 * the default and the label of each setting. onCreate adds one checkbox per row to the layout,
 * checked from the saved value or the default, and each change is saved at once to the general
 * preferences file, where NotificationService reads the part settings.
 */
package com.belrorio.notificationreader;

import android.app.Activity;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.belrorio.notificationreader.util.Constants;
import com.belrorio.notificationreader.util.Globals;

/**
 * One checkbox for each setting of the preferences file that the app reads: the media volume
 * TTSService raises and the notification parts NotificationService reads aloud.
 */
public class SettingsActivity extends Activity {

    public static final String TAG = "SettingsActivity";

    /**
     * XML_KEYS, DEFAULTS and LABELS are matched by index, so an entry added to one must be added
     * to the other two at the same position, or the loop reads past a shorter table.
     */
    private static final String[] XML_KEYS = {
            Constants.MAX_MEDIA_VOLUME_XML_KEY,
            Constants.APP_NAME_INFO_ENABLED_XML_KEY,
            Constants.APP_PACKAGE_NAME_INFO_ENABLED_XML_KEY,
            Constants.NOTIFICATION_POST_TIME_INFO_ENABLED_XML_KEY,
            Constants.NOTIFICATION_TITLE_INFO_ENABLED_XML_KEY,
            Constants.NOTIFICATION_TEXT_INFO_ENABLED_XML_KEY,
            Constants.NOTIFICATION_TEXT_LINES_INFO_ENABLED_XML_KEY,
            Constants.NOTIFICATION_SUBTEXT_INFO_ENABLED_XML_KEY,
            Constants.NOTIFICATION_TICKER_TEXT_INFO_ENABLED_XML_KEY};

    /**
     * These are the same default constants NotificationService passes when it reads the parts, so
     * an unsaved box shows the value the service uses.
     */
    private static final boolean[] DEFAULTS = {
            Constants.MAX_MEDIA_VOLUME_DEFAULT,
            Constants.APP_NAME_INFO_ENABLED_DEFAULT,
            Constants.APP_PACKAGE_NAME_INFO_ENABLED_DEFAULT,
            Constants.NOTIFICATION_POST_TIME_INFO_ENABLED_DEFAULT,
            Constants.NOTIFICATION_TITLE_INFO_ENABLED_DEFAULT,
            Constants.NOTIFICATION_TEXT_INFO_ENABLED_DEFAULT,
            Constants.NOTIFICATION_TEXT_LINES_INFO_ENABLED_DEFAULT,
            Constants.NOTIFICATION_SUBTEXT_INFO_ENABLED_DEFAULT,
            Constants.NOTIFICATION_TICKER_TEXT_INFO_ENABLED_DEFAULT};

    private static final int[] LABELS = {
            R.string.max_media_volume,
            R.string.app_name_info,
            R.string.app_package_name_info,
            R.string.notification_post_time_info,
            R.string.notification_title_info,
            R.string.notification_text_info,
            R.string.notification_text_lines_info,
            R.string.notification_subtext_info,
            R.string.notification_ticker_text_info};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        LinearLayout lSettings = findViewById(R.id.lSettings);
        for (int i = 0; i < XML_KEYS.length; i++) {
            // Copied into a final local because the anonymous listener captures it; each box saves
            // under its own key.
            final String xmlKey = XML_KEYS[i];
            CheckBox checkBox = new CheckBox(this);
            checkBox.setText(LABELS[i]);
            // The box is checked before the listener is attached, so loading the state writes
            // nothing back.
            checkBox.setChecked(Globals.loadBooleanPreferences(xmlKey, Constants.GENERAL_XML_FILENAME, this, DEFAULTS[i]));
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    Globals.savePreferences(xmlKey, isChecked, Constants.GENERAL_XML_FILENAME, SettingsActivity.this);
                }
            });
            lSettings.addView(checkBox);
        }
    }
}

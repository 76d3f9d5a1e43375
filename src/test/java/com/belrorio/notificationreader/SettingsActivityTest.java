/*
 * Opens SettingsActivity from the main menu and checks the nine checkboxes that choose which
 * notification fields are spoken, with their defaults. It then turns on post time and max media
 * volume and posts a notification through NotificationServiceTest's helper to hear the result.
 */
package com.belrorio.notificationreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.belrorio.notificationreader.dao.TemplateDAO;
import com.belrorio.notificationreader.util.DateHelper;
import com.belrorio.notificationreader.util.Globals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Test
    public void settingsOpenedFromTheMenuChangeWhatIsSpoken() throws Exception {
        Start.installApp("com.example.messages", "Messages");
        Start.grantNotificationAccess(true);
        MainActivity main = (MainActivity) Start.launch();
        new TemplateDAO(main).createTemplate("com.example.messages", 1, 0, 0, "Messages");

        shadowOf(main).clickMenuItem(R.id.settings);
        Activity settings = Start.open(shadowOf(main).getNextStartedActivity());
        LinearLayout lSettings = settings.findViewById(R.id.lSettings);
        // max media volume, app name, package name, post time, title, text, text lines, sub text, ticker text
        boolean[] defaults = {false, true, false, false, true, true, false, false, false};
        // There is one CheckBox per setting, in the order the comment above lists them.
        assertEquals(defaults.length, lSettings.getChildCount());
        for (int i = 0; i < defaults.length; i++) {
            assertEquals(defaults[i], ((CheckBox) lSettings.getChildAt(i)).isChecked());
        }
        CheckBox postTime = (CheckBox) lSettings.getChildAt(3);
        assertEquals(settings.getString(R.string.notification_post_time_info), postTime.getText().toString());
        // Post time on adds a formatted date to the spoken text; max media volume is stored as a
        // preference.
        postTime.performClick();
        lSettings.getChildAt(0).performClick();

        assertTrue(Globals.loadBooleanPreferences("max_media_volume", "preferences", main, false));
        // Expected order: app label, post time from DateHelper, then title and text.
        assertEquals("Messages. " + DateHelper.getDateTime(100000) + ". Anna. Hi",
                NotificationServiceTest.spokenAfterPosting(NotificationServiceTest.notification("com.example.messages", "Anna", "Hi", 100000)));
    }
}

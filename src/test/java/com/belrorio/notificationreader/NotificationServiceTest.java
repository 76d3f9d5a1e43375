/*
 * Follows a notification from the listener to speech. A StatusBarNotification is posted to
 * NotificationService, which may store it and start TTSService with the text. The helpers then run
 * that service against the text-to-speech shadow and return what was spoken. One test enables an
 * app through the main list. The other covers the rules that keep a post silent, treat it as a
 * duplicate, or trim the stored table. The helpers are package-visible because
 * SettingsActivityTest reuses them.
 */
package com.belrorio.notificationreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.speech.tts.TextToSpeech;
import android.widget.ListView;

import com.belrorio.notificationreader.dao.NotificationDAO;
import com.belrorio.notificationreader.dao.TemplateDAO;
import com.belrorio.notificationreader.model.Notification;
import com.belrorio.notificationreader.service.TTSService;
import com.belrorio.notificationreader.util.Globals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class NotificationServiceTest {

    /**
     * Builds a posted notification with id 7 and postTime in milliseconds. The title is set only
     * when non-null so the no-title case can be posted.
     */
    static StatusBarNotification notification(String packageName, String title, String text, long postTime) {
        Application app = RuntimeEnvironment.getApplication();
        android.app.Notification.Builder builder = new android.app.Notification.Builder(app, "channel").setContentText(text);
        if (title != null) {
            builder.setContentTitle(title);
        }
        return new StatusBarNotification(packageName, packageName, 7, null, 0, 0, builder.build(),
                Process.myUserHandle(), null, postTime);
    }

    /**
     * Posts to the listener; returns what the engine speaks, or null when TTSService is not started.
     */
    static String spokenAfterPosting(StatusBarNotification sbn) {
        // Creates the listener, delivers one post and destroys it; any start request it made is
        // then read from the application shadow.
        ServiceController<NotificationService> service = Robolectric.buildService(NotificationService.class).create();
        service.get().onNotificationPosted(sbn);
        service.destroy();
        // getNextStartedService consumes the request, so each call sees only what this post
        // started, or null.
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        return start == null ? null : speak(start);
    }

    /**
     * Runs TTSService for a start intent; the engine reports it is ready with the language available.
     */
    static String speak(Intent start) {
        // Availability is added before init so the language check passes. Init success is then
        // delivered by hand, and one second of the main looper runs the queued utterance.
        ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault());
        Robolectric.buildService(TTSService.class, start).create().startCommand(0, 1);
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return shadowOf(tts).getLastSpokenText();
    }

    @Test
    public void notificationOfAnAppEnabledInTheListIsStoredAndSpoken() throws Exception {
        Start.installApp("com.example.messages", "Messages");
        Start.grantNotificationAccess(true);
        MainActivity main = (MainActivity) Start.launch();
        ListView list = main.findViewById(R.id.lTemplates);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);

        // The spoken text joins app label, title and text with ". ".
        assertEquals("Messages. Anna. See you at 8", spokenAfterPosting(notification("com.example.messages", "Anna", "See you at 8", 100000)));
        assertEquals(1, new NotificationDAO(main).getNotificationsCount());
    }

    @Test
    public void rulesThatKeepANotificationSilent() {
        Application app = RuntimeEnvironment.getApplication();
        TemplateDAO templates = new TemplateDAO(app);
        // Messages is enabled (status 1) and Mail is not. The app's own package is enabled too, to
        // show it is still ignored.
        templates.createTemplate("com.example.messages", 1, 0, 0, "Messages");
        templates.createTemplate("com.example.mail", 0, 0, 0, "Mail");
        templates.createTemplate(app.getPackageName(), 1, 0, 0, "Notification Reader");
        NotificationDAO notifications = new NotificationDAO(app);

        assertNull(spokenAfterPosting(notification("com.example.mail", "Bob", "Invoice", 100000)));
        assertNull(spokenAfterPosting(notification(app.getPackageName(), "Own", "Notice", 100000)));
        // Status false is the main switch off. It is turned back on before the count check, which
        // shows none of the three silent posts was stored.
        Globals.savePreferences("status", false, "preferences", app);
        assertNull(spokenAfterPosting(notification("com.example.messages", "Anna", "Hello", 100000)));
        Globals.savePreferences("status", true, "preferences", app);
        assertEquals(0, notifications.getNotificationsCount());

        assertEquals("Messages. Anna. Hello", spokenAfterPosting(notification("com.example.messages", "Anna", "Hello", 100000)));
        // The same within 15 s is a duplicate; after that, or with other text, it is new.
        assertNull(spokenAfterPosting(notification("com.example.messages", "Anna", "Hello", 110000)));
        // 130000 is 30 s after the first post, outside the 15 s window, so it is spoken again.
        assertEquals("Messages. Anna. Hello", spokenAfterPosting(notification("com.example.messages", "Anna", "Hello", 130000)));
        // Only 1 s later, but the text differs, so it is not a duplicate.
        assertEquals("Messages. Anna. Are you there?", spokenAfterPosting(notification("com.example.messages", "Anna", "Are you there?", 131000)));
        // No title: stored with "" and spoken without it.
        assertEquals("Messages. Ping", spokenAfterPosting(notification("com.example.messages", null, "Ping", 200000)));
        assertEquals("", notifications.getLastNotification("com.example.messages", 0, 200000).getTitle());

        // The table keeps the newest MAX_NOTIFICATIONS.
        for (int i = 0; i < 100; i++) {
            Notification old = new Notification();
            old.setPackageName("com.example.old");
            old.setTitle("");
            old.setText("" + i);
            old.setTextLines("");
            old.setSubText("");
            old.setTickerText("");
            old.setPostTime(i);
            notifications.addNotification(old);
        }
        // The 100 rows with post times 0 to 99 fill the table. After one more post the count is
        // still 100 and the newest row is present, so older rows give way.
        spokenAfterPosting(notification("com.example.messages", "Carl", "Lunch?", 300000));
        assertEquals(100, notifications.getNotificationsCount());
        assertEquals("Lunch?", notifications.getLastNotification("com.example.messages", 0, 300000).getText());
    }
}

/*
 * Exercises TTSService. Processor.performTTSTask requests the service, and start builds it from
 * that request. The tests then drive the engine shadow's init and utterance callbacks and step the
 * main looper. The service is expected to run in the foreground, light the stop button on
 * MainActivity, raise media volume when the preference asks, and speak queued texts in order. It
 * should stop itself when the queue is done or speech fails, and restore the volume on destroy.
 */
package com.belrorio.notificationreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.speech.tts.TextToSpeech;
import android.view.View;

import com.belrorio.notificationreader.service.TTSService;
import com.belrorio.notificationreader.util.Globals;
import com.belrorio.notificationreader.util.Processor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TTSServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Reads the start request performTTSTask made and runs its first start command with startId 1.
     */
    private ServiceController<TTSService> start(String text) {
        Processor.performTTSTask(text, app);
        return Robolectric.buildService(TTSService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
    }

    /**
     * The most recently created engine, so after each start it is that service's engine.
     */
    private static TextToSpeech engine() {
        return ShadowTextToSpeech.getLastTextToSpeechInstance();
    }

    @Test
    public void queuedTextsAreSpokenInOrderWithTheVolumeRaisedThenTheServiceStops() throws Exception {
        Start.grantNotificationAccess(true);
        MainActivity main = (MainActivity) Start.launch();
        View vTTSStatus = main.findViewById(R.id.vTTSStatus);
        // The button stays disabled while no speech service runs.
        assertFalse(vTTSStatus.isEnabled());
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Volume starts at 3 so both the raise and the restore can be seen.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationPolicyAccessGranted(true);
        Globals.savePreferences("max_media_volume", true, "preferences", app);

        ServiceController<TTSService> service = start("First");
        Processor.performTTSTask("Second", app);
        // The second text reaches the same running service as startId 2 and queues behind First.
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        Notification foreground = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("ic_record_voice_over_white_18dp", app.getResources().getResourceEntryName(foreground.getSmallIcon().getResId()));
        ShadowLooper.idleMainLooper();
        assertTrue(vTTSStatus.isEnabled());
        assertEquals(R.mipmap.ic_stop_white_48dp, shadowOf(((android.widget.ImageButton) vTTSStatus).getDrawable()).getCreatedFromResId());

        ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault());
        // Volume is raised to the maximum at init, but nothing is spoken until the looper
        // advances.
        shadowOf(engine()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue(shadowOf(engine()).getSpokenTextList().isEmpty());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(List.of("First"), shadowOf(engine()).getSpokenTextList());
        // After First the service must not stop, since Second is still queued; it stops only after
        // the last text.
        assertNull(shadowOf(app).getNextStoppedService());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(List.of("First", "Second"), shadowOf(engine()).getSpokenTextList());
        assertNotNull(shadowOf(app).getNextStoppedService());

        TextToSpeech tts = engine();
        service.destroy();
        ShadowLooper.idleMainLooper();
        // Destroying shuts the engine down, puts the volume back to 3 and disables the button
        // again.
        assertTrue(shadowOf(tts).isShutdown());
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertFalse(vTTSStatus.isEnabled());
    }

    @Test
    public void failedSpeechOrMissingLanguageStopsTheServiceAndSoDoesTheStopButton() throws Exception {
        // No language availability has been added yet, so even a successful init stops the
        // service.
        start("Hello");
        shadowOf(engine()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertNotNull(shadowOf(app).getNextStoppedService());

        start("Hello");
        // An init error stops it as well.
        shadowOf(engine()).getOnInitListener().onInit(TextToSpeech.ERROR);
        assertNotNull(shadowOf(app).getNextStoppedService());

        ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault());
        start("Hello");
        shadowOf(engine()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // An utterance error after a good init stops it too.
        shadowOf(engine()).getUtteranceProgressListener().onError("stringId");
        assertNotNull(shadowOf(app).getNextStoppedService());

        Start.grantNotificationAccess(true);
        MainActivity main = (MainActivity) Start.launch();
        start("Hello");
        ShadowLooper.idleMainLooper();
        // Tapping the status button on MainActivity stops TTSService.
        main.findViewById(R.id.vTTSStatus).performClick();
        Intent stopped = shadowOf(app).getNextStoppedService();
        assertEquals(TTSService.class.getName(), stopped.getComponent().getClassName());
    }
}

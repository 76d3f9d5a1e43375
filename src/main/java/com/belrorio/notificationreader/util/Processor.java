/*
 * Starts and stops TTSService to speak text. performTTSTask skips null or empty text and starts
 * the service in the foreground with the text as the TEXT extra and -1 as ID. stopTTSService sets
 * TTSService.isStoppedByUser before requesting the stop.
 */
package com.belrorio.notificationreader.util;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

import com.belrorio.notificationreader.service.TTSService;

public class Processor {

    public static void performTTSTask(String text, Context context) {
        try {
            if (!Globals.isValidValue(text)) {
                return;
            }
            Bundle args = new Bundle();
            args.putString("TEXT", text);
            args.putLong("ID", -1L);

            Intent intent = new Intent(context, TTSService.class);
            intent.putExtras(args);
            ContextCompat.startForegroundService(context, intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void stopTTSService(Context context) {
        // The flag is set first, so it is already true when the stop request reaches the service.
        TTSService.isStoppedByUser = true;
        Intent intent = new Intent(context, TTSService.class);
        context.stopService(intent);
    }
}

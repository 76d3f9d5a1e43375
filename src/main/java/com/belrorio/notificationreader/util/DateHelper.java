/*
 * Formats epoch milliseconds with the default locale's date-time format; zero, negative input or a
 * formatting error gives an empty string.
 */
package com.belrorio.notificationreader.util;

import java.text.DateFormat;
import java.util.Date;

public class DateHelper {

    public static String getDateTime(long dateMillis) {
        String dateTime = "";
        if (dateMillis <= 0) {
            return dateTime;
        }
        try {
            dateTime = DateFormat.getDateTimeInstance().format(new Date(dateMillis));
        } catch (Exception ignored) {}
        return dateTime;
    }
}

/*
 * Decides whether an incoming notification differs enough from the previous one to be treated as
 * new, by fuzzy-comparing titles and texts. A notification counts as a repeat only when both its
 * title and its text pass areSimilar. areSimilar tolerates small edits by comparing the leading
 * and trailing 70% of each string.
 */
package com.belrorio.notificationreader.util;

import com.belrorio.notificationreader.model.Notification;

public class NotificationHelper {

    /**
     * With no previous notification there is nothing to compare, so it is new; if the comparison
     * throws, the default true is kept.
     */
    public static boolean newNotification(Notification newNotification, Notification lastNotification) {
        boolean isNewNotification = true;
        if (lastNotification == null) {
            return true;
        }
        try {
            isNewNotification = !(areSimilar(newNotification.getTitle(), lastNotification.getTitle())
                    && areSimilar(newNotification.getText(), lastNotification.getText()));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isNewNotification;
    }

    /**
     * The comparison is asymmetric: a null or empty first string matches anything, while a null or
     * empty second string matches no non-empty first.
     */
    public static boolean areSimilar(String string1, String string2) {
        try {
            if (string1 == null || string1.length() == 0) {
                return true;
            }
            if (string2 == null || string2.length() == 0) {
                return false;
            }
            if (string2.equals(string1)) {
                return true;
            }

            int string1Length = string1.length();
            int string2Length = string2.length();

            int minLength = 5;
            // A length gap over 10 rules out similarity, e.g. lengths 20 and 31 give false.
            if ((Math.abs(string2Length - string1Length)) > 10) {
                return false;
            }
            // A first string shorter than 5 characters only needs to appear somewhere in the
            // second.
            if (string1Length < minLength) {
                return string2.contains(string1);
            }
            // If the first string is longer, every test below is skipped and the result is false.
            if (string1Length <= string2Length) {
                int similarityPercentage = 70;
                // Widths are 70% rounded down: lengths 20 and 25 give 14 and 17, so the first 14
                // characters of string1 must occur within the first 17 of string2.
                int compareWidth1 = (string1Length * similarityPercentage) / 100;
                int compareWidth2 = (string2Length * similarityPercentage) / 100;

                String start1 = string1.substring(0, compareWidth1);
                String start2 = string2.substring(0, compareWidth2);

                if (start2.contains(start1)) {
                    return true;
                } else {
                    String end1 = string1.substring(string1Length - compareWidth1, string1Length);
                    String end2 = string2.substring(string2Length - compareWidth2, string2Length);

                    if (end2.contains(end1)) {
                        return true;
                    } else {
                        // For equal lengths, the joined first and last 35% must match exactly. At
                        // length 20, the width is 14 and the half is 7, so characters 0-6 plus
                        // 13-19 are compared, which tolerates a change in the middle.
                        if (string1Length == string2Length) {
                            int halfCompareWidth1 = compareWidth1 / 2;
                            int halfCompareWidth2 = compareWidth2 / 2;

                            String halfStart1 = string1.substring(0, halfCompareWidth1);
                            String halfEnd1 = string1.substring(string1Length - halfCompareWidth1, string1Length);
                            String halfStartAndEnd1 = halfStart1 + halfEnd1;

                            String halfStart2 = string2.substring(0, halfCompareWidth2);
                            String halfEnd2 = string2.substring(string2Length - halfCompareWidth2, string2Length);
                            String halfStartAndEnd2 = halfStart2 + halfEnd2;

                            return halfStartAndEnd2.equals(halfStartAndEnd1);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}

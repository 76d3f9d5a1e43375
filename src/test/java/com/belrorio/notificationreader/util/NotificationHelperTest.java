package com.belrorio.notificationreader.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belrorio.notificationreader.model.Notification;

import org.junit.Test;

public class NotificationHelperTest {

    private static Notification notification(String title, String text) {
        Notification notification = new Notification();
        notification.setTitle(title);
        notification.setText(text);
        return notification;
    }

    @Test
    public void areSimilarAsItsCommentsState() {
        assertTrue(NotificationHelper.areSimilar("Meeting at ten", "Meeting at ten"));
        // An empty first string matches anything; an empty second one matches nothing.
        assertTrue(NotificationHelper.areSimilar("", "anything"));
        assertTrue(NotificationHelper.areSimilar(null, null));
        assertFalse(NotificationHelper.areSimilar("text", ""));
        // Lengths more than 10 apart are never similar, even when contained.
        assertFalse(NotificationHelper.areSimilar("Meeting", "Meeting at ten in room 4"));
        // Under 5 characters: containment only.
        assertTrue(NotificationHelper.areSimilar("Hi", "Hi Bob"));
        assertFalse(NotificationHelper.areSimilar("Yo", "Hello"));
        // A contained 70 % prefix or suffix; the first string longer is never similar.
        assertTrue(NotificationHelper.areSimilar("0123456789", "0123456789ab"));
        assertTrue(NotificationHelper.areSimilar("xx23456789", "ab0123456789"));
        assertFalse(NotificationHelper.areSimilar("0123456789ab", "0123456789"));
        // Equal lengths: the first and last halves of the 70 % width must match.
        assertTrue(NotificationHelper.areSimilar("abcdefghij", "abcXYZWhij"));
        assertFalse(NotificationHelper.areSimilar("abcdefghij", "abXdefghYj"));
    }

    @Test
    public void aNotificationIsADuplicateOnlyWhenTitleAndTextAreSimilar() {
        assertTrue(NotificationHelper.newNotification(notification("Anna", "Hello"), null));
        assertFalse(NotificationHelper.newNotification(notification("Anna", "Hello"), notification("Anna", "Hello")));
        assertTrue(NotificationHelper.newNotification(notification("Anna", "Bye"), notification("Anna", "Hello")));
        assertTrue(NotificationHelper.newNotification(notification("Bob", "Hello"), notification("Anna", "Hello")));
    }
}

/*
 * Plain holder for one received notification, as NotificationService fills it from the status bar
 * entry before storing it; it has no logic, only getters and setters.
 */
package com.belrorio.notificationreader.model;

/**
 * One row of the notifications table: a notification received from an enabled app.
 */
public class Notification {

    /**
     * Row id in the notifications table.
     */
    private long _id;
    private String packageName;
    /**
     * NotificationService never leaves title, text, sub text or ticker text null; an absent extra
     * becomes "".
     */
    private String title;
    /**
     * All text lines of the notification joined with ", " into one string, or "" when it had none.
     */
    private String textLines;
    private String text;
    private String subText;
    private String tickerText;
    private byte[] largeIcon;
    private byte[] smallIcon;
    /**
     * The id the posting app gave the notification, not the row id; two apps can post the same
     * value.
     */
    private int notificationId;
    /**
     * Post time in milliseconds since the epoch, as the status bar entry reports it.
     */
    private long postTime;
    private int status;

    public long get_id() {
        return _id;
    }

    public void set_id(long _id) {
        this._id = _id;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTextLines() {
        return textLines;
    }

    public void setTextLines(String textLines) {
        this.textLines = textLines;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getSubText() {
        return subText;
    }

    public void setSubText(String subText) {
        this.subText = subText;
    }

    public String getTickerText() {
        return tickerText;
    }

    public void setTickerText(String tickerText) {
        this.tickerText = tickerText;
    }

    public byte[] getLargeIcon() {
        return largeIcon;
    }

    public void setLargeIcon(byte[] largeIcon) {
        this.largeIcon = largeIcon;
    }

    public byte[] getSmallIcon() {
        return smallIcon;
    }

    public void setSmallIcon(byte[] smallIcon) {
        this.smallIcon = smallIcon;
    }

    public int getNotificationId() {
        return notificationId;
    }

    public void setNotificationId(int notificationId) {
        this.notificationId = notificationId;
    }

    public long getPostTime() {
        return postTime;
    }

    public void setPostTime(long postTime) {
        this.postTime = postTime;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}

/*
 * Plain holder for an app's row in the templates table, read and written through TemplateDAO.
 */
package com.belrorio.notificationreader.model;

/**
 * One row of the templates table: an installed app and whether its notifications are read
 * (status 1) or not (status 0).
 */
public class Template {

    /**
     * Row id; NotificationService gets it from enabledAppExists and looks the template up with it.
     */
    private long _id;
    private String package_name;
    private int status;
    /**
     * The position column.
     */
    private int index;
    private int notification;
    /**
     * The label spoken as the app name; NotificationService substitutes an empty name when no
     * template is found.
     */
    private String app_name;

    public long get_id() {
        return _id;
    }

    public void set_id(long _id) {
        this._id = _id;
    }

    public String getPackage_name() {
        return package_name;
    }

    public void setPackage_name(String package_name) {
        this.package_name = package_name;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getNotification() {
        return notification;
    }

    public void setNotification(int notification) {
        this.notification = notification;
    }

    public String getApp_name() {
        return app_name;
    }

    public void setApp_name(String app_name) {
        this.app_name = app_name;
    }
}

package com.elbedor.android.lib.hub.entities;

import android.database.Cursor;

import com.google.gson.annotations.Expose;

import java.util.Map;

/**
 * A usage event of the app (start, stop, location) with its attributes, as it is uploaded to the
 * hub.
 */
public class HubEvent {

    @Expose
    String uuid;

    @Expose
    String eventName;

    @Expose
    long eventTime;

    @Expose
    String appPackageName;

    @Expose
    int appVersionCode;

    @Expose
    Map<String, String> attr;

    /**
     * Reads a row of UserUsageEvent.PROJECTION_ALL.
     */
    public HubEvent(Cursor c) {
        uuid = c.getString(c.getColumnIndex("uuid"));
        eventName = c.getString(c.getColumnIndex("eventName"));
        eventTime = c.getLong(c.getColumnIndex("eventTime"));
        appPackageName = c.getString(c.getColumnIndex("appPackageName"));
        appVersionCode = c.getInt(c.getColumnIndex("appVersionCode"));
    }

    public String getUuid() {
        return uuid;
    }

    public void setAttr(Map<String, String> attr) {
        this.attr = attr;
    }
}

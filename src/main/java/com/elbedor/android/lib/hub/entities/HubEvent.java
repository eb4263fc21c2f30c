/*
 * Holds one usage event read from the events table, ready for Gson to write into an upload. The
 * cursor constructor fills every field but attr, which the caller adds afterwards with setAttr.
 */
package com.elbedor.android.lib.hub.entities;

import android.database.Cursor;

import com.elbedor.android.lib.db.HubDescriptor;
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

    /**
     * Not read from the cursor; stays null until setAttr is called.
     */
    @Expose
    Map<String, String> attr;

    /**
     * Reads a row of UserUsageEvent.PROJECTION_ALL.
     */
    public HubEvent(Cursor c) {
        // Each column is looked up by name, so the cursor's column order does not matter as long
        // as the projection holds all five.
        uuid = c.getString(c.getColumnIndex(HubDescriptor.UserUsageEvent.Cols.UUID));
        eventName = c.getString(c.getColumnIndex(HubDescriptor.UserUsageEvent.Cols.EVENT_NAME));
        eventTime = c.getLong(c.getColumnIndex(HubDescriptor.UserUsageEvent.Cols.EVENT_TIME));
        appPackageName = c.getString(c.getColumnIndex(HubDescriptor.UserUsageEvent.Cols.APP_PACKAGE_NAME));
        appVersionCode = c.getInt(c.getColumnIndex(HubDescriptor.UserUsageEvent.Cols.APP_VERSION_CODE));
    }

    public String getUuid() {
        return uuid;
    }

    public void setAttr(Map<String, String> attr) {
        this.attr = attr;
    }
}

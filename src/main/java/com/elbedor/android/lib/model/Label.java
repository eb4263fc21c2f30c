/*
 * Converts a label row between its database form and an object that holds its id, hub id, name and
 * enabled flag. The Cursor constructor reads each column by name through HubDescriptor.Label.Cols,
 * and getContentValues builds the values to write back, stamping the timestamps from the current
 * clock.
 */
package com.elbedor.android.lib.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.elbedor.android.lib.db.HubDescriptor;

public class Label {
    private long id;
    private long hubId;
    private String name;
    private boolean enabled;

    public Label(String name, boolean enabled) {
        super();
        this.name = name;
        this.enabled = enabled;
    }

    /**
     * The cursor must include every column read here. The enabled column is an integer and only 1
     * reads as true, so any other stored value, such as 2, gives false.
     */
    public Label(Cursor c) {
        setId(c.getLong(c.getColumnIndex(HubDescriptor.Label.Cols.ID)));
        setHubId(c.getLong(c.getColumnIndex(HubDescriptor.Label.Cols.HUB_ID)));
        setName(c.getString(c.getColumnIndex(HubDescriptor.Label.Cols.NAME)));
        setEnabled(c.getInt(c.getColumnIndex(HubDescriptor.Label.Cols.ENABLED)) == 1);
    }

    /**
     * The id is never put into the values, so the row key has to be supplied separately. An insert
     * and a later update of the same label therefore differ only in the date and deleted columns.
     */
    public ContentValues getContentValues(boolean forUpdate, boolean markDeleted) {
        long now = System.currentTimeMillis();

        ContentValues contentValues = new ContentValues();

        contentValues.put(HubDescriptor.Label.Cols.HUB_ID, hubId);
        contentValues.put(HubDescriptor.Label.Cols.NAME, name);
        contentValues.put(HubDescriptor.Label.Cols.ENABLED, enabled ? 1 : 0);

        // an update only touches the modification date and the deleted flag
        if (forUpdate) {
            contentValues.put(HubDescriptor.Label.Cols.MODIFY_DATE, now);
            contentValues.put(HubDescriptor.Label.Cols.DELETED, markDeleted ? 1 : 0);
        } else {
            // A new row gets one shared timestamp for both create and modify date. It starts with
            // deleted 0 and sync date 0, marking it as not yet synced.
            contentValues.put(HubDescriptor.Label.Cols.CREATE_DATE, now);
            contentValues.put(HubDescriptor.Label.Cols.MODIFY_DATE, now);
            contentValues.put(HubDescriptor.Label.Cols.DELETED, 0);
            contentValues.put(HubDescriptor.Label.Cols.SYNC_DATE, 0);
        }

        return contentValues;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getHubId() {
        return hubId;
    }

    public void setHubId(long hubId) {
        this.hubId = hubId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}

/*
 * Carries a user feature between the hub's JSON, which Gson reads into key and the two values, and
 * the local feature table. The cursor constructor reads a stored row, including its id and deleted
 * flag, and getContentValues turns the object back into columns for an insert or an update;
 * getContentUri points at the stored row once id is set. equals and hashCode compare all five
 * fields, so the same feature parsed from JSON (id 0) and read from the table (id set) are not
 * equal.
 */
package com.elbedor.android.lib.hub.entities;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.elbedor.android.lib.db.HubDescriptor;
import com.google.gson.annotations.Expose;

/**
 * A feature the hub grants the user (such as AD_FREE or UNLIMITED_MAPS), with an optional number
 * or text value, or one the app stores for itself (such as SHOW_WEBVIEW_POPUP). The key and the
 * values come from the hub's JSON; the row id and the deleted flag are local.
 */
public class HubUserFeature {

    /**
     * Zero until the row is stored or setId is called; getContentUri treats any value up to zero
     * as unstored.
     */
    private long id;
    private boolean deleted;

    @Expose
    String key;

    @Expose
    Long numberValue;

    @Expose
    String stringValue;

    // for simple deserializing
    public HubUserFeature() {
    }

    public HubUserFeature(String key, String stringValue) {
        this.key = key;
        this.stringValue = stringValue;
    }

    /**
     * Reads a row of Feature.PROJECTION_ALL.
     */
    public HubUserFeature(Cursor c) {
        id = c.getLong(c.getColumnIndex(BaseColumns._ID));
        key = c.getString(c.getColumnIndex(HubDescriptor.Feature.Cols.FEATURE_KEY));
        int columnIndex = c.getColumnIndex(HubDescriptor.Feature.Cols.NUMBERVALUE);
        // Checked first so that a null column stays a null numberValue instead of being read as a
        // number.
        if (!c.isNull(columnIndex)) {
            numberValue = c.getLong(columnIndex);
        }
        stringValue = c.getString(c.getColumnIndex(HubDescriptor.Feature.Cols.STRINGVALUE));
        // Only the value 1 counts as deleted; any other value reads as false.
        deleted = c.getInt(c.getColumnIndex(HubDescriptor.Feature.Cols.DELETED)) == 1;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getFeatureKey() {
        return key;
    }

    public String getStringValue() {
        return stringValue;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    /**
     * Null while the feature has no stored row.
     */
    public Uri getContentUri() {
        return id > 0 ? HubDescriptor.Feature.getContentUriForId(id) : null;
    }

    /**
     * Column values for an insert (forUpdate false) or an update, as HubUser builds them.
     */
    public ContentValues getContentValues(boolean forUpdate, boolean markDeleted, boolean setSyncDate) {
        ContentValues cv = new ContentValues();
        // One timestamp serves every date column, so an insert gets equal create and modify dates.
        long now = System.currentTimeMillis();
        cv.put(HubDescriptor.Feature.Cols.FEATURE_KEY, key);
        cv.put(HubDescriptor.Feature.Cols.NUMBERVALUE, numberValue);
        cv.put(HubDescriptor.Feature.Cols.STRINGVALUE, stringValue);
        if (forUpdate) {
            // An update leaves CREATE_DATE untouched and rewrites the deleted flag from
            // markDeleted.
            cv.put(HubDescriptor.Feature.Cols.MODIFY_DATE, now);
            cv.put(HubDescriptor.Feature.Cols.DELETED, markDeleted ? 1 : 0);
        } else {
            cv.put(HubDescriptor.Feature.Cols.CREATE_DATE, now);
            cv.put(HubDescriptor.Feature.Cols.MODIFY_DATE, now);
            cv.put(HubDescriptor.Feature.Cols.DELETED, 0);
            // Starts at 0; if setSyncDate is true the step below replaces it with now.
            cv.put(HubDescriptor.Feature.Cols.SYNC_DATE, 0);
        }
        if (setSyncDate) {
            cv.put(HubDescriptor.Feature.Cols.SYNC_DATE, now);
        }
        return cv;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        HubUserFeature that = (HubUserFeature) o;
        return id == that.id && deleted == that.deleted
                && (key != null ? key.equals(that.key) : that.key == null)
                && (numberValue != null ? numberValue.equals(that.numberValue) : that.numberValue == null)
                && (stringValue != null ? stringValue.equals(that.stringValue) : that.stringValue == null);
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into 32 bits by xoring its high and low halves, then mixes in the
        // other fields that equals compares.
        int result = (int) (id ^ (id >>> 32));
        result = 31 * result + (deleted ? 1 : 0);
        result = 31 * result + (key != null ? key.hashCode() : 0);
        result = 31 * result + (numberValue != null ? numberValue.hashCode() : 0);
        result = 31 * result + (stringValue != null ? stringValue.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "HubUserFeature{id=" + id + ", key='" + key + "', numberValue=" + numberValue + ", stringValue='" + stringValue
                + "', deleted=" + deleted + '}';
    }
}

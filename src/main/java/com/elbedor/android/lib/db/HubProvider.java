/*
 * Exposes the hub SQLite tables (labels, map objects, the table linking them, users, usage events
 * and their attributes, features) through the ContentProvider API, using one HubDbOpenHelper
 * created in onCreate. Each operation first turns the URI into a token with
 * HubDescriptor.URI_MATCHER. That token picks the table, an optional _id filter taken from the
 * last path segment, or, for two query tokens, a joined table expression. Successful writes notify
 * the content resolver, and insert, bulkInsert and update ask for a sync only when the written
 * sync date is earlier than the modify date. Delete is accepted only for usage events and their
 * attributes.
 */
package com.elbedor.android.lib.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.elbedor.android.lib.Logger;

import java.util.Arrays;

/**
 * Each method answers a URI it does not handle in its own way: getType throws, query and insert
 * return null, and bulkInsert, update and delete return -1.
 */
public class HubProvider extends ContentProvider {
    
    /**
     * Set once in onCreate and used by every other method to get the writable database, so all of
     * them rely on onCreate having run first.
     */
    private HubDbOpenHelper dbOpenHelper;

    @Override
    public boolean onCreate() {
        dbOpenHelper = new HubDbOpenHelper(getContext());
        return false;
    }

    @Override
    public String getType(Uri uri) {
        String result;
        switch (HubDescriptor.URI_MATCHER.match(uri)) {
            case HubDescriptor.UserUsageEvent.PATH_TOKEN: {
                result = HubDescriptor.UserUsageEvent.CONTENT_TYPE_DIR;
                break;
            }
            case HubDescriptor.UserUsageEvent.PATH_FOR_ID_TOKEN: {
                result = HubDescriptor.UserUsageEvent.CONTENT_TYPE_ITEM;
                break;
            }
            // Attribute URIs report the same MIME types as usage-event URIs.
            case HubDescriptor.UserUsageEventAttribute.PATH_TOKEN: {
                result = HubDescriptor.UserUsageEvent.CONTENT_TYPE_DIR;
                break;
            }
            case HubDescriptor.UserUsageEventAttribute.PATH_FOR_ID_TOKEN: {
                result = HubDescriptor.UserUsageEvent.CONTENT_TYPE_ITEM;
                break;
            }
            case HubDescriptor.Label.PATH_TOKEN: {
                result = HubDescriptor.Label.CONTENT_TYPE_DIR;
                break;
            }
            case HubDescriptor.Label.PATH_JOINED_MAPOBJECTS_TOKEN: {
                result = HubDescriptor.Label.CONTENT_TYPE_DIR;
                break;
            }
            case HubDescriptor.Label.PATH_FOR_ID_TOKEN: {
                result = HubDescriptor.Label.CONTENT_TYPE_ITEM;
                break;
            }
            case HubDescriptor.MapObject.PATH_TOKEN: {
                result = HubDescriptor.MapObject.CONTENT_TYPE_DIR;
                break;
            }
            case HubDescriptor.MapObject.PATH_JOINED_LABELS_TOKEN: {
                result = HubDescriptor.MapObject.CONTENT_TYPE_DIR;
                break;
            }
            case HubDescriptor.MapObject.PATH_FOR_ID_TOKEN: {
                result = HubDescriptor.MapObject.CONTENT_TYPE_ITEM;
                break;
            }
            case HubDescriptor.MapObjectLabel.PATH_TOKEN: {
                result = HubDescriptor.MapObjectLabel.CONTENT_TYPE_DIR;
                break;
            }
            case HubDescriptor.MapObjectLabel.PATH_FOR_ID_TOKEN: {
                result = HubDescriptor.MapObjectLabel.CONTENT_TYPE_ITEM;
                break;
            }
            case HubDescriptor.User.PATH_TOKEN: {
                result = HubDescriptor.User.CONTENT_TYPE_DIR;
                break;
            }
            case HubDescriptor.User.PATH_FOR_ID_TOKEN: {
                result = HubDescriptor.User.CONTENT_TYPE_ITEM;
                break;
            }
            case HubDescriptor.Feature.PATH_TOKEN: {
                result = HubDescriptor.Feature.CONTENT_TYPE_DIR;
                break;
            }
            case HubDescriptor.Feature.PATH_FOR_ID_TOKEN: {
                result = HubDescriptor.Feature.CONTENT_TYPE_ITEM;
                break;
            }
            default: {
                throw new UnsupportedOperationException("URI " + uri + " is not supported.");
            }
        }       
        return result;
    }

    /**
     * Sets up a query builder for the matched table, adds an _id restriction for item URIs, then
     * runs the caller's projection, selection, arguments and sort order through it. Unmatched URIs
     * give null instead of a cursor.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        SQLiteDatabase database = dbOpenHelper.getWritableDatabase();
        int uriType = HubDescriptor.URI_MATCHER.match(uri);
        switch (uriType) {
            case HubDescriptor.Label.PATH_TOKEN: {
                queryBuilder.setTables(HubDescriptor.Label.NAME);
                break;
            }
            // Joins each label to its live link rows and their live map objects. Because deleted=0
            // sits in the ON clauses rather than in a WHERE, labels with no live links still
            // appear, with null map-object columns. setDistinct removes the repeated rows the
            // one-to-many join yields when the projection leaves out link columns.
            case HubDescriptor.Label.PATH_JOINED_MAPOBJECTS_TOKEN: {
                queryBuilder.setTables(HubDescriptor.Label.NAME
                        + " LEFT OUTER JOIN mapObjectLabel ON labelId = label._id"
                            + " AND mapObjectLabel.deleted=0"
                        + " LEFT OUTER JOIN mapObject ON mapObject._id = mapObjectId"
                            + " AND mapObject.deleted=0");
                queryBuilder.setDistinct(true);
                break;
            }
            case HubDescriptor.Label.PATH_FOR_ID_TOKEN: {
                queryBuilder.setTables(HubDescriptor.Label.NAME);
                // The builder ANDs this with the caller's selection, so a selection can only
                // narrow the item further; the segment is concatenated as is, so a URI ending in
                // /5 gives _id=5.
                queryBuilder.appendWhere("_id=" + uri.getLastPathSegment());
                break;
            }
            case HubDescriptor.MapObject.PATH_TOKEN: {
                queryBuilder.setTables(HubDescriptor.MapObject.NAME);
                break;
            }
            case HubDescriptor.MapObject.PATH_JOINED_LABELS_TOKEN: {
                // Mirrors the label join from the map-object side: every map object appears even
                // with no live labels.
                queryBuilder.setTables(HubDescriptor.MapObject.NAME
                        + " LEFT OUTER JOIN mapObjectLabel ON mapObjectId = mapObject._id"
                            + " AND mapObjectLabel.deleted=0"
                        + " LEFT OUTER JOIN label ON label._id = labelId"
                            + " AND label.deleted=0");
                queryBuilder.setDistinct(true);
                break;
            }
            case HubDescriptor.MapObject.PATH_FOR_ID_TOKEN: {
                queryBuilder.setTables(HubDescriptor.MapObject.NAME);
                queryBuilder.appendWhere("_id=" + uri.getLastPathSegment());
                break;
            }
            case HubDescriptor.MapObjectLabel.PATH_TOKEN: {
                queryBuilder.setTables(HubDescriptor.MapObjectLabel.NAME);
                break;
            }
            case HubDescriptor.MapObjectLabel.PATH_FOR_ID_TOKEN: {
                queryBuilder.setTables(HubDescriptor.MapObjectLabel.NAME);
                queryBuilder.appendWhere("_id=" + uri.getLastPathSegment());
                break;
            }
            case HubDescriptor.User.PATH_TOKEN: {
                queryBuilder.setTables(HubDescriptor.User.NAME);
                break;
            }
            case HubDescriptor.User.PATH_FOR_ID_TOKEN: {
                queryBuilder.setTables(HubDescriptor.User.NAME);
                queryBuilder.appendWhere("_id=" + uri.getLastPathSegment());
                break;
            }
            case HubDescriptor.UserUsageEvent.PATH_TOKEN: {
                queryBuilder.setTables(HubDescriptor.UserUsageEvent.NAME);
                break;
            }
            case HubDescriptor.UserUsageEvent.PATH_FOR_ID_TOKEN: {
                queryBuilder.setTables(HubDescriptor.UserUsageEvent.NAME);
                queryBuilder.appendWhere("_id=" + uri.getLastPathSegment());
                break;
            }
            case HubDescriptor.UserUsageEventAttribute.PATH_TOKEN: {
                queryBuilder.setTables(HubDescriptor.UserUsageEventAttribute.NAME);
                break;
            }
            case HubDescriptor.UserUsageEventAttribute.PATH_FOR_ID_TOKEN: {
                queryBuilder.setTables(HubDescriptor.UserUsageEventAttribute.NAME);
                queryBuilder.appendWhere("_id=" + uri.getLastPathSegment());
                break;
            }
            case HubDescriptor.Feature.PATH_TOKEN: {
                queryBuilder.setTables(HubDescriptor.Feature.NAME);
                break;
            }
            case HubDescriptor.Feature.PATH_FOR_ID_TOKEN: {
                queryBuilder.setTables(HubDescriptor.Feature.NAME);
                queryBuilder.appendWhere("_id=" + uri.getLastPathSegment());                
                break;
            }
            default: {
                // A null builder is what marks the URI as unsupported in the check below.
                queryBuilder = null;
                break;
            }
        }
        Cursor result;
        if (queryBuilder != null) {
            Logger.i("HubProvider.query()", "projection: " + Arrays.toString(projection) + " selection: " + selection + " uri: " + uri.toString());
            // Group-by and having are always null here, so callers can only project, filter and
            // sort.
            result = queryBuilder.query(database, projection, selection, selectionArgs, null, null, sortOrder);
            // make sure that potential listeners are getting notified
            result.setNotificationUri(getContext().getContentResolver(), uri);
        } else {
            result = null;
        }
        return result;
    }

    @Override
    public int bulkInsert(Uri uri, @NonNull ContentValues[] values) {
        int uriType = HubDescriptor.URI_MATCHER.match(uri);
        SQLiteDatabase sqlDB = dbOpenHelper.getWritableDatabase();
        int rowsInserted = 0;
        String tableName;
        boolean triggerSync = false;
        switch (uriType) {
            case HubDescriptor.Label.PATH_TOKEN: {
                tableName = HubDescriptor.Label.NAME;
                break;
            }
            case HubDescriptor.MapObject.PATH_TOKEN: {
                tableName = HubDescriptor.MapObject.NAME;
                break;
            }
            case HubDescriptor.MapObjectLabel.PATH_TOKEN: {
                tableName = HubDescriptor.MapObjectLabel.NAME;
                break;
            }
            case HubDescriptor.User.PATH_TOKEN: {
                tableName = HubDescriptor.User.NAME;
                break;
            }
            case HubDescriptor.UserUsageEvent.PATH_TOKEN: {
                tableName = HubDescriptor.UserUsageEvent.NAME;
                break;
            }
            case HubDescriptor.UserUsageEventAttribute.PATH_TOKEN: {
                tableName = HubDescriptor.UserUsageEventAttribute.NAME;
                break;
            }
            case HubDescriptor.Feature.PATH_TOKEN: {
                tableName = HubDescriptor.Feature.NAME;
                break;
            }
            default: {
                // Item, join and unknown URIs return -1 before any transaction starts.
                return -1;
            }
        }
        sqlDB.beginTransaction();
        try {
            for (ContentValues cv : values) {
                sqlDB.insertOrThrow(tableName, null, cv);
                // Once one row calls for a sync, later rows are not checked. A missing date counts
                // as 0, so syncDate 100 with modifyDate 250 gives true, and two absent dates give
                // 0 < 0, which is false.
                if (!triggerSync) {
                    Long syncDate = cv.getAsLong(HubDescriptor.GlobalCols.SYNC_DATE);
                    if (syncDate == null) {
                        syncDate = 0L;
                    }
                    Long modifyDate = cv.getAsLong(HubDescriptor.GlobalCols.MODIFY_DATE);
                    if (modifyDate == null) {
                        modifyDate = 0L;
                    }
                    triggerSync = syncDate < modifyDate;
                }
                rowsInserted++;
            }
            sqlDB.setTransactionSuccessful();
        } finally {
            sqlDB.endTransaction();
        }
        // An empty array sends no notification; the third notifyChange argument asks the sync
        // framework to sync to the network when true.
        if (rowsInserted > 0) {
            getContext().getContentResolver().notifyChange(uri, null, triggerSync);
            Logger.i("HubProvider.bulkInsert()", "rowsInserted: " + rowsInserted + " uri: " + uri.toString() + (triggerSync ? " TRIGGERING SYNC!" : ""));
        }
        return rowsInserted;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id;
        int uriType = HubDescriptor.URI_MATCHER.match(uri);
        SQLiteDatabase sqlDB = dbOpenHelper.getWritableDatabase();
        switch (uriType) {
            case HubDescriptor.Label.PATH_TOKEN: {
                id = sqlDB.insert(HubDescriptor.Label.NAME, null, values);
                break;
            }
            case HubDescriptor.MapObject.PATH_TOKEN: {
                id = sqlDB.insert(HubDescriptor.MapObject.NAME, null, values);
                break;
            }
            case HubDescriptor.MapObjectLabel.PATH_TOKEN: {
                id = sqlDB.insert(HubDescriptor.MapObjectLabel.NAME, null, values);
                break;
            }
            case HubDescriptor.User.PATH_TOKEN: {
                id = sqlDB.insert(HubDescriptor.User.NAME, null, values);
                break;
            }
            case HubDescriptor.UserUsageEvent.PATH_TOKEN: {
                id = sqlDB.insert(HubDescriptor.UserUsageEvent.NAME, null, values);
                break;
            }
            case HubDescriptor.UserUsageEventAttribute.PATH_TOKEN: {
                id = sqlDB.insert(HubDescriptor.UserUsageEventAttribute.NAME, null, values);
                break;
            }
            case HubDescriptor.Feature.PATH_TOKEN: {
                id = sqlDB.insert(HubDescriptor.Feature.NAME, null, values);
                break;
            }
            default: {
                return null;
            }
        }
        // SQLiteDatabase.insert returns -1 on failure; the URI ending in -1 is still returned, but
        // only a positive id sends a notification.
        Uri itemUri = ContentUris.withAppendedId(uri, id);
        if (id > 0) {
            Long syncDate = values.getAsLong(HubDescriptor.GlobalCols.SYNC_DATE);
            if (syncDate == null) {
                syncDate = 0L;
            }
            Long modifyDate = values.getAsLong(HubDescriptor.GlobalCols.MODIFY_DATE);
            if (modifyDate == null) {
                modifyDate = 0L;
            }
            boolean triggerSync = syncDate < modifyDate;
            // Observers are notified on the new item's URI, while bulkInsert notifies the
            // collection URI.
            getContext().getContentResolver().notifyChange(itemUri, null, triggerSync);
            Logger.i("HubProvider.insert()", "new id: " + id + " uri: " + uri.toString() + " values: " + values.toString() + (triggerSync ? " TRIGGERING SYNC!" : ""));
        }
        return itemUri;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String id = "";
        String tableName;
        int uriType = HubDescriptor.URI_MATCHER.match(uri);
        SQLiteDatabase sqlDB = dbOpenHelper.getWritableDatabase();
        switch (uriType) {
            case HubDescriptor.Label.PATH_TOKEN: {
                tableName = HubDescriptor.Label.NAME;
                break;
            }
            case HubDescriptor.Label.PATH_FOR_ID_TOKEN: {
                tableName = HubDescriptor.Label.NAME;
                id = uri.getLastPathSegment();
                break;
            }
            case HubDescriptor.MapObject.PATH_TOKEN: {
                tableName = HubDescriptor.MapObject.NAME;
                break;
            }
            case HubDescriptor.MapObject.PATH_FOR_ID_TOKEN: {
                tableName = HubDescriptor.MapObject.NAME;
                id = uri.getLastPathSegment();
                break;
            }
            case HubDescriptor.MapObjectLabel.PATH_TOKEN: {
                tableName = HubDescriptor.MapObjectLabel.NAME;
                break;
            }
            case HubDescriptor.MapObjectLabel.PATH_FOR_ID_TOKEN: {
                tableName = HubDescriptor.MapObjectLabel.NAME;
                id = uri.getLastPathSegment();
                break;
            }
            case HubDescriptor.User.PATH_TOKEN: {
                tableName = HubDescriptor.User.NAME;
                break;
            }
            case HubDescriptor.User.PATH_FOR_ID_TOKEN: {
                tableName = HubDescriptor.User.NAME;
                id = uri.getLastPathSegment();
                break;
            }
            case HubDescriptor.UserUsageEvent.PATH_TOKEN: {
                tableName = HubDescriptor.UserUsageEvent.NAME;
                break;
            }
            case HubDescriptor.UserUsageEvent.PATH_FOR_ID_TOKEN: {
                tableName = HubDescriptor.UserUsageEvent.NAME;
                id = uri.getLastPathSegment();
                break;
            }
            case HubDescriptor.UserUsageEventAttribute.PATH_TOKEN: {
                tableName = HubDescriptor.UserUsageEventAttribute.NAME;
                break;
            }
            case HubDescriptor.Feature.PATH_TOKEN: {
                tableName = HubDescriptor.Feature.NAME;
                break;
            }
            case HubDescriptor.Feature.PATH_FOR_ID_TOKEN: {
                tableName = HubDescriptor.Feature.NAME;
                id = uri.getLastPathSegment();
                break;
            }
            default: {
                // Codes not listed here, among them the attribute item and the two joins, return -1.
                return -1;
            }
        }
        // Example: id "7" with selection "deleted=0" gives "_id=7 and (deleted=0)", and with no
        // selection just "_id=7". With no id and no selection, every row of the table is updated.
        String where = TextUtils.isEmpty(id)
                ? selection
                : "_id=" + id 
                    + (TextUtils.isEmpty(selection) ? "" : " and (" + selection + ")");
        // selectionArgs bind only to placeholders in the caller's selection, since the _id part
        // carries none.
        int rowsUpdated = sqlDB.update(tableName, values, where, selectionArgs);
        if (rowsUpdated > 0) {
            Long syncDate = values.getAsLong(HubDescriptor.GlobalCols.SYNC_DATE);
            if (syncDate == null) {
                syncDate = 0L;
            }
            Long modifyDate = values.getAsLong(HubDescriptor.GlobalCols.MODIFY_DATE);
            if (modifyDate == null) {
                modifyDate = 0L;
            }
            boolean triggerSync = syncDate < modifyDate;
            getContext().getContentResolver().notifyChange(uri, null, triggerSync);
            Logger.i("HubProvider.update()", "rowsUpdated: " + rowsUpdated + " uri: " + uri.toString() + " values: " + values.toString() + (triggerSync ? " TRIGGERING SYNC!" : ""));
        }
        return rowsUpdated;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String id = "";
        String tableName;
        int uriType = HubDescriptor.URI_MATCHER.match(uri);
        SQLiteDatabase sqlDB = dbOpenHelper.getWritableDatabase();
        switch (uriType) {
            case HubDescriptor.UserUsageEvent.PATH_TOKEN: {
                tableName = HubDescriptor.UserUsageEvent.NAME;
                break;
            }
            case HubDescriptor.UserUsageEvent.PATH_FOR_ID_TOKEN: {
                tableName = HubDescriptor.UserUsageEvent.NAME;
                id = uri.getLastPathSegment();
                break;
            }
            case HubDescriptor.UserUsageEventAttribute.PATH_TOKEN: {
                tableName = HubDescriptor.UserUsageEventAttribute.NAME;
                break;
            }
            case HubDescriptor.UserUsageEventAttribute.PATH_FOR_ID_TOKEN: {
                tableName = HubDescriptor.UserUsageEventAttribute.NAME;
                id = uri.getLastPathSegment();
                break;
            }
            default: {
                return -1;
            }
        }
        String where = TextUtils.isEmpty(id)
                ? selection
                : "_id=" + id 
                    + (TextUtils.isEmpty(selection) ? "" : " and (" + selection + ")");
        int rowsDeleted = sqlDB.delete(tableName, where, selectionArgs);
        if (rowsDeleted > 0) {
            // Deletions notify observers but never ask for a sync.
            getContext().getContentResolver().notifyChange(uri, null, false);
            Logger.i("HubProvider.delete()", "rowsDeleted: " + rowsDeleted + " uri: " + uri.toString());
        }
        return rowsDeleted;
    }
}

/*
 * Serves the downloaded maps table read-only through a content provider. query reads MapProvider's
 * database on every call and ties the cursor to getContentUri, so when MapProvider writes the
 * table and notifies that uri, observers of the cursor see the change. Insert, delete and update
 * all throw, so MapProvider stays the only writer.
 */
package com.elbedor.android.lib.db;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.elbedor.android.lib.CityMaps2GoApplication;
import com.elbedor.android.lib.maps.MapProvider;

/**
 * Read access to the maps on the device (MapProvider's table "maps") under
 * content://&lt;applicationId&gt;.downloadedmaps/maps. MapProvider writes the table and notifies
 * this uri.
 */
public class DownloadedMapsProvider extends ContentProvider {

    /**
     * Built anew on each call from the application id, so the authority follows the build's
     * application id.
     */
    public static Uri getContentUri() {
        return Uri.parse("content://" + CityMaps2GoApplication.get().getApplicationId() + ".downloadedmaps/maps");
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The uri argument is not matched: every query reads the maps table, filtered only by
        // selection.
        Cursor c = MapProvider.getInstance().getDownloadedMapsDb().query("maps", projection, selection, selectionArgs, null, null, sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), getContentUri());
        return c;
    }

    @Override
    public String getType(Uri uri) {
        return "vnd.android.cursor.dir/vnd." + uri.getAuthority() + ".maps";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("maps are added by MapProvider");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("maps are deleted by MapProvider");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("maps are changed by MapProvider");
    }
}

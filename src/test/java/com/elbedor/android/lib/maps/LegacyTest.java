/*
 * Tests LegacyHelper's moves from old data layouts: saved places from the older local database
 * into the hub content provider, and the repair of an old article table. The first test writes an
 * old database next to the app's internal databases, copies it, then lets the hub map old ids to
 * unique ids; the second runs the table repair twice on an in-memory database.
 */
package com.elbedor.android.lib.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.database.sqlite.SQLiteDatabase;

import com.elbedor.android.lib.common.helpers.DbHelper;
import com.elbedor.android.lib.common.helpers.LegacyHelper;
import com.elbedor.android.lib.db.HubDb;
import com.elbedor.android.lib.model.MapObject;

import org.junit.Test;

import java.util.HashMap;
import java.util.Map;

public class LegacyTest extends GuideDownloads {

    @Test
    public void savedPlacesOfTheOldDatabaseMoveToTheHubAndGetTheirNewIds() throws Exception {
        startService();
        // The guide is downloaded first, so map 1101 is installed when its saves are moved.
        download(1101, true, false);
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(MapProvider.getInternalDbPath(app()) + "LocalDBAttachM2Go.sqlite", null);
        old.execSQL("CREATE TABLE ULMStoredEntry (elbedor_id INTEGER, bookmarked INTEGER, latitude REAL, longitude REAL, pinned INTEGER,"
                + " ulmobjecttype INTEGER, mapid INTEGER)");
        // One bookmarked object of map 1101 and one user pin, which has no object id.
        old.execSQL("INSERT INTO ULMStoredEntry VALUES (5001, 1, 48.2085, 16.3731, 0, 0, 1101)");
        old.execSQL("CREATE TABLE ULMUserPin (object_name TEXT, latitude REAL, longitude REAL)");
        old.execSQL("INSERT INTO ULMUserPin VALUES ('Our flat', 48.2000, 16.3600)");
        old.close();

        ContentResolver cr = app().getContentResolver();
        LegacyHelper.copyLocalDbToHubDb(app());
        Map<String, MapObject> saves = new HashMap<>();
        for (MapObject save : HubDb.querySaves(cr, 1101)) {
            saves.put(save.getDatabaseName(), save);
        }
        // A copied object keeps its old id as POI id and has an empty database name, while the pin
        // keeps its name and gets POI id 0.
        assertEquals(5001, saves.get("").getPoiId());
        assertEquals(0, saves.get("Our flat").getPoiId());

        // the old id points to no object of the map any more: the hub names its candidates
        inBackground(() -> {
            // Runs off the main thread because it queries the hub; afterwards the same row holds
            // the unique id and the hub's name, and no save is added.
            LegacyHelper.updateElbedorIdsToUniqueIds(1101, app());
            return null;
        });
        MapObject moved = HubDb.queryMapObjectById(cr, 1101, saves.get("").getId());
        assertEquals(11011, moved.getPoiId());
        assertEquals("St. Stephen's Cathedral", moved.getName());
        assertEquals(2, HubDb.querySaves(cr, 1101).size());
    }

    @Test
    public void anEmptyOldArticleTableIsBroughtUpToDateOnlyOnce() {
        // SQLiteDatabase.create(null) gives an in-memory database that disappears when closed.
        SQLiteDatabase db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE mm_object (mm_object_id INTEGER PRIMARY KEY, object_name_en TEXT, object_name_de TEXT,"
                + " object_name_fr TEXT, object_name_es TEXT, object_name_it TEXT)");
        db.execSQL("CREATE TABLE wikipedia (elbedor_id INTEGER PRIMARY KEY, title_en TEXT, title_de TEXT, title_fr TEXT, title_es TEXT, title_it TEXT)");
        LegacyHelper.normalizeWikiTable(db);
        // The second call must not fail on the columns the first added, and uri_en is present
        // afterwards.
        LegacyHelper.normalizeWikiTable(db);
        assertTrue(DbHelper.hasColumn(db, "wikipedia", "uri_en"));
    }
}

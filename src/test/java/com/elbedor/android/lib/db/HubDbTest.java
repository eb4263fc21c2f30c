/*
 * Exercises HubDb's content-provider helpers through the app's ContentResolver: saving and
 * unsaving map objects, linking labels to places, and usage events up to their sync. Each test
 * creates its rows with save or the HubDb insert calls, reads them back through the HubDb queries,
 * and checks counts and fields. One test updates and deletes through a single row's URI with a
 * selection that matches every row, showing that the row address narrows the selection.
 */
package com.elbedor.android.lib.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.elbedor.android.lib.AppTestCase;
import com.elbedor.android.lib.hub.entities.HubEvent;
import com.elbedor.android.lib.model.Label;
import com.elbedor.android.lib.model.MapObject;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import org.junit.Test;

import java.util.List;

public class HubDbTest extends AppTestCase {

    private final ContentResolver cr = app().getContentResolver();

    /**
     * Inserts a saved place with id 0 and fixed coordinates, then reads the new row id from the
     * last path segment of the returned URI and sets it on the object, so later calls with that
     * object address this same row.
     */
    private MapObject save(String name) {
        MapObject place = new MapObject(0, name, 48.2, 16.37, true);
        Uri uri = HubDb.insertOrUpdateMapObject(cr, place, false);
        place.setId(Long.parseLong(uri.getLastPathSegment()));
        return place;
    }

    @Test
    public void savedPlacesAreListedUntilUnsaved() {
        MapObject cafe = save("Cafe");
        save("Museum");
        assertEquals(2, HubDb.querySaves(cr, 0).size());

        cafe.setSaved(false);
        HubDb.insertOrUpdateMapObject(cr, cafe, true);
        List<MapObject> saves = HubDb.querySaves(cr, 0);
        assertEquals(1, saves.size());
        assertEquals("Museum", saves.get(0).getDatabaseName());
        // The unsaved row still exists and is found by id; only the saves list drops it.
        assertEquals("Cafe", HubDb.queryMapObjectById(cr, 0, cafe.getId()).getDatabaseName());
    }

    @Test
    public void aSelectionOnOneRowsAddressKeepsToThatRow() {
        MapObject cafe = save("Cafe");
        save("Museum");
        ContentValues unsaved = new ContentValues();
        unsaved.put("saved", 0);
        // The selection deleted=0 OR saved=1 matches both rows, yet the update through cafe's URI
        // changes exactly one, leaving Museum as the only save.
        assertEquals(1, cr.update(cafe.getContentUri(), unsaved, "deleted=? OR saved=?", new String[]{"0", "1"}));
        assertEquals("Museum", HubDb.querySaves(cr, 0).get(0).getDatabaseName());

        HubDb.insertUserUsageEvent(cr, "HUB_USER_USAGE_EVENT_APP_START", new String[0], new String[0]);
        HubDb.insertUserUsageEvent(cr, "HUB_USER_USAGE_EVENT_APP_START", new String[0], new String[0]);
        // Reads the id of one of the two events just inserted, to build a URI for that single row.
        Cursor events = cr.query(HubDescriptor.UserUsageEvent.CONTENT_URI, new String[]{"_id"}, null, null, null);
        events.moveToFirst();
        Uri first = HubDescriptor.UserUsageEvent.getContentUriForId(events.getLong(0));
        events.close();
        // The selection matches every row with a sync date of 0 or more, but the delete through
        // one row's URI removes only that one, so one event is left.
        assertEquals(1, cr.delete(first, "syncDate=? OR syncDate>?", new String[]{"0", "0"}));
        assertEquals(1, HubDb.queryHubEvents(cr).size());
    }

    @Test
    public void labelsLinkToPlacesAndUnlink() {
        MapObject cafe = save("Cafe");
        Uri labelUri = HubDb.insertOrUpdateLabel(cr, new Label("Breakfast", false), false);
        long labelId = Long.parseLong(labelUri.getLastPathSegment());
        assertEquals("Breakfast", HubDb.queryLabels(cr).get(0).getName());

        assertNotNull(HubDb.insertOrUpdateMapObjectLabel(cr, cafe.getId(), labelId, true));
        assertTrue(HubDb.isMapObjectLabelActive(cr, cafe.getId(), labelId));

        // Deactivating a link returns null rather than a URI, and the link then reads as inactive.
        assertNull(HubDb.insertOrUpdateMapObjectLabel(cr, cafe.getId(), labelId, false));
        assertFalse(HubDb.isMapObjectLabelActive(cr, cafe.getId(), labelId));
        // unsaving a place removes its label links, an unstored place gets none
        HubDb.insertOrUpdateMapObjectLabel(cr, cafe.getId(), labelId, true);
        HubDb.insertOrUpdateMapObject(cr, cafe, true);
        assertFalse(HubDb.isMapObjectLabelActive(cr, cafe.getId(), labelId));
        assertNull(HubDb.insertOrUpdateMapObjectLabel(cr, 0, labelId, true));
    }

    @Test
    public void usageEventsKeepTheirAttributesUntilSynced() {
        HubDb.insertUserUsageEvent(cr, "HUB_USER_USAGE_EVENT_APP_START", new String[]{"HUB_USER_USAGE_EVENT_ATTR_TIME", "note"},
                new String[]{"1400000000123", "42"});
        List<HubEvent> events = HubDb.queryHubEvents(cr);
        assertEquals(1, events.size());
        // Serializes only fields marked with Gson's @Expose, so the checks below read the event by
        // those JSON names, eventName and attr.
        Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
        JsonObject event = gson.toJsonTree(events.get(0)).getAsJsonObject();
        assertEquals("HUB_USER_USAGE_EVENT_APP_START", event.get("eventName").getAsString());
        // milliseconds above 10^12 go out as seconds, other values as they are
        assertEquals("1400000000", event.getAsJsonObject("attr").get("HUB_USER_USAGE_EVENT_ATTR_TIME").getAsString());
        assertEquals("42", event.getAsJsonObject("attr").get("note").getAsString());

        // Once the queried events carry a sync date, queryHubEvents no longer lists them.
        HubDb.updateHubEventSyncDate(cr, events, 1700000000L);
        assertTrue(HubDb.queryHubEvents(cr).isEmpty());
    }
}

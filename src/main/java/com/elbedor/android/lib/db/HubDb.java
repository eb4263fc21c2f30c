package com.elbedor.android.lib.db;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;

import com.elbedor.android.lib.CityMaps2GoApplication;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.hub.entities.HubEvent;
import com.elbedor.android.lib.hub.entities.HubUser;
import com.elbedor.android.lib.hub.entities.HubUserFeature;
import com.elbedor.android.lib.model.Label;
import com.elbedor.android.lib.model.MapObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.ArrayUtils;

/**
 * convenience methods to access the city maps2go sqlite <i>ContentProvider</i>.
 *
 */
public class HubDb {
    
    /**
     * Insert an "user usage event" entry in a background task.
     * 
     * @param cr the content resolver
     * @param eventName the name of the event
     * @param eventArgNames the names of the attributes (may be null if not any attributes)
     * @param eventArgValues the values of the attributes (may be null if not any attributes)
     */
    public static void insertUserUsageEventAsync(final ContentResolver cr, final String eventName, 
        final String[] eventArgNames, final String[] eventArgValues) {
        
        // The returned Uri is discarded, so the caller gets no sign of a failed insert.
        new AsyncTask<Void, Void, Uri>() {

            @Override
            protected Uri doInBackground(Void... params) {
                return insertUserUsageEvent(cr, eventName, eventArgNames, eventArgValues);
            }
            
        }.execute();
    }

    /**
     * Insert an "user usage event" entry, you may want to call this in a background thread.
     * 
     * @param cr the content resolver
     * @param eventName the name of the event
     * @param eventArgNames the names of the attributes (may be null if not any attributes)
     * @param eventArgValues the values of the attributes (may be null if not any attributes)
     * @return the Uri of the event. OR null if insert failed
     */
    public static Uri insertUserUsageEvent(ContentResolver cr, String eventName, String[] eventArgNames, String[] eventArgValues) {
        // The uuid is created here instead of by the provider so the attribute rows can reference
        // it.
        String eventUuid = UUID.randomUUID().toString();
        long eventTime = Calendar.getInstance().getTimeInMillis();
        
        ContentValues eventValues = new ContentValues();
        
        eventValues.put(HubDescriptor.UserUsageEvent.Cols.UUID, eventUuid);
        eventValues.put(HubDescriptor.UserUsageEvent.Cols.EVENT_NAME, eventName);
        eventValues.put(HubDescriptor.UserUsageEvent.Cols.EVENT_TIME, eventTime);
        eventValues.put(HubDescriptor.UserUsageEvent.Cols.APP_PACKAGE_NAME, CityMaps2GoApplication.get().getApplicationId());
        eventValues.put(HubDescriptor.UserUsageEvent.Cols.APP_VERSION_CODE, CityMaps2GoApplication.get().getAppVersionCode());
        // createDate, modifyDate and eventTime share one timestamp, so all three are equal on a
        // new event.
        eventValues.put(HubDescriptor.UserUsageEvent.Cols.CREATE_DATE, eventTime);
        eventValues.put(HubDescriptor.UserUsageEvent.Cols.MODIFY_DATE, eventTime);
        // syncDate 0 marks the row as not yet synced. queryHubEvents and queryHubEventAttributes
        // select exactly on this value.
        eventValues.put(HubDescriptor.UserUsageEvent.Cols.SYNC_DATE, 0);
        
        Uri eventUri = cr.insert(HubDescriptor.UserUsageEvent.CONTENT_URI, eventValues);
        // Attributes are written only when the event row was inserted and both arrays are
        // non-empty. A name array with an empty or null value array inserts the event alone.
        if (eventUri != null && eventArgNames != null && eventArgNames.length > 0 && eventArgValues != null && eventArgValues.length > 0) {

            ContentValues[] argValuesArray = new ContentValues[eventArgNames.length];

            // The loop runs over the names, so eventArgValues must hold at least as many entries
            // as eventArgNames. Surplus values are ignored.
            for (int i = 0; i < eventArgNames.length; i++) {
                ContentValues argValues = new ContentValues();

                // Attributes link to their event by the locally generated uuid, not by the row id
                // in eventUri, so the uuid must be set before the event insert.
                argValues.put(HubDescriptor.UserUsageEventAttribute.Cols.FK_EVENT_UUID, eventUuid);
                argValues.put(HubDescriptor.UserUsageEventAttribute.Cols.ATTRIBUTE_NAME, eventArgNames[i]);
                argValues.put(HubDescriptor.UserUsageEventAttribute.Cols.ATTRIBUTE_VALUE, eventArgValues[i]);
                argValues.put(HubDescriptor.UserUsageEventAttribute.Cols.CREATE_DATE, eventTime);
                argValues.put(HubDescriptor.UserUsageEventAttribute.Cols.MODIFY_DATE, eventTime);
                argValues.put(HubDescriptor.UserUsageEventAttribute.Cols.SYNC_DATE, 0);
                
                argValuesArray[i] = argValues;
            }

            // The event row is committed before its attributes. A reader in between can see the
            // event without attributes. The bulkInsert count is ignored.
            cr.bulkInsert(HubDescriptor.UserUsageEventAttribute.CONTENT_URI, argValuesArray);
            
        }

        // Returns the event uri even when the attribute insert wrote nothing.
        return eventUri;

    }
    
    
    /** 
     * a <b>helper</b> method. Loads all saves of the given <i>ContentResolver</i> and groups them by map id.
     * The returned map maps a map id to a list of all saved points. As a point can be saved on more than one map,
     * a point can occur in more than one list. Saves pointing to no map will be skipped.
     * 
     * @return a map of saves per map
     */
    public static Map<Integer, List<MapObject>> loadSavesPerMap(ContentResolver cr) {
        
        HashMap<Integer, List<MapObject>> saves = new HashMap<Integer, List<MapObject>>();

        // -1 is passed as the current map id. Grouping relies only on getMapIds, not on that
        // argument.
        List<MapObject> allSaves = querySaves(cr, -1);
        for(MapObject save : allSaves) {
            List<Integer> mapIds = save.getMapIds();
            for (int i = 0; i < mapIds.size(); i++) {
                int mapId = mapIds.get(i);
                // A save whose getMapIds lists the same id twice is added to that list twice.
                if (saves.containsKey(mapId)) {
                    saves.get(mapId).add(save);
                } else {
                    List<MapObject> list = new ArrayList<MapObject>();
                    list.add(save);
                    saves.put(mapId, list);
                }
            }
        }
        return saves;
    }
    

    /** 
     * a <b>helper</b> method. Loads all map objects of the given <i>ContentResolver</i> and groups them by map id.
     * The returned map maps a map id to a list of all map objects. As an object can belong to more than one map,
     * an object can occur in more than one list. Objects pointing to no map will be skipped.
     * 
     * @return a map of map objects per map
     */
    public static Map<Integer, List<MapObject>> loadAllMapObjectsPerMap(ContentResolver cr) {
        HashMap<Integer, List<MapObject>> objects = new HashMap<Integer, List<MapObject>>();
        // queryAllMapObjects applies no filter, so deleted and unsaved objects are grouped too.
        List<MapObject> allObjects = queryAllMapObjects(cr, -1);
        for(MapObject o : allObjects) {
            List<Integer> mapIds = o.getMapIds();
            for (int mapId : mapIds) {
                if (objects.containsKey(mapId)) {
                    objects.get(mapId).add(o);
                } else {
                    List<MapObject> list = new ArrayList<MapObject>();
                    list.add(o);
                    objects.put(mapId, list);
                }
            }
        }
        return objects;        
    }
    
    /**
     * a <b>helper</b> method. Loads all {@link MapObject}s (both saves and normal search points)
     * associated with the map id in the ContentResolver.
     * @param cr the cr. MUST NOT be null.
     * @param mapId the id of the map to load objects from
     * @return list of map objects. MAY NOT be null. MAY be empty if no objects at all in ContentResolver
     */
    public static List<MapObject> queryAllMapObjectsWithinMap(ContentResolver cr, int mapId) {
        List<MapObject> objects = new ArrayList<MapObject>();
        // All objects are loaded unfiltered and then kept only if their map ids contain mapId. The
        // id passed to the query does not filter.
        List<MapObject> allObjects = queryAllMapObjects(cr, mapId);
        for(MapObject o : allObjects) {
            if(o.getMapIds().contains(mapId)) {
                objects.add(o);
            }
        }
        return objects;
    }    
    
    
    /** the number of saves that are not deleted */
    public static int queryNumberOfSaves(ContentResolver cr) {
        int saveCount = 0;

        String selection = "deleted=? AND saved=?";
        String[] selectionArgs = { "0", "1" };

        // Uses the same selection as querySaves, so the count matches that list's size.
        Cursor c = cr.query(HubDescriptor.MapObject.CONTENT_URI, HubDescriptor.MapObject.PROJECTION_ALL, selection, selectionArgs, null);
        if (c != null && c.moveToFirst()) {
            while (c != null && !c.isAfterLast()) {
                saveCount++;
                c.moveToNext();
            }
        }
        if (c != null) {
            c.close();
        }

        return saveCount;
    }

    
    /** 
     * @return list of distinct save points.
     * MAY be empty if no saves at all in ContentResolver.
     **/
    public static List<MapObject> querySaves(ContentResolver cr, int currentMapId) {
        List<MapObject> items = new ArrayList<MapObject>();

        String selection = "deleted=? AND saved=?";
        String[] selectionArgs = { "0", "1" };

        Cursor c = cr.query(HubDescriptor.MapObject.CONTENT_URI, HubDescriptor.MapObject.PROJECTION_ALL, selection, selectionArgs, null);
        if (c != null && c.moveToFirst()) {
            while (!c.isAfterLast()) {
                items.add(new MapObject(c, currentMapId));
                c.moveToNext();
            }
        }
        if (c != null) {
            c.close();
        }

        return items;
    }
    
    
    /** 
     * @return list of all map objects, without any filter.
     * MAY be empty if no map objects at all in ContentResolver.
     **/
    public static List<MapObject> queryAllMapObjects(ContentResolver cr, int currentMapId) {
        List<MapObject> items = new ArrayList<MapObject>();

        // No selection, so deleted and unsaved rows are included.
        Cursor c = cr.query(HubDescriptor.MapObject.CONTENT_URI, HubDescriptor.MapObject.PROJECTION_ALL, null, null, null);
        if (c != null && c.moveToFirst()) {
            while (!c.isAfterLast()) {
                items.add(new MapObject(c, currentMapId));
                c.moveToNext();
            }
        }
        if (c != null) {
            c.close();
        }

        return items;
    }    
    
    
    /** 
     * @return list of distinct save points of label enabled markers or all saves if there is no enabled label.
     * MAY be empty if no saves at all in ContentResolver.
     **/    
    public static List<MapObject> queryMapObjectsEnabled(ContentResolver cr, int currentMapId) {
        List<MapObject> items = new ArrayList<MapObject>();
        String selectionLbl = "deleted=? AND enabled=?";
        String[] selectionArgsLbl = { "0", "1" };

        Cursor cLbl = cr.query(HubDescriptor.Label.CONTENT_URI, new String[]{HubDescriptor.Label.Cols.ID}, selectionLbl, selectionArgsLbl, null);
        // With at least one non-deleted enabled label, only saves joined to an enabled label are
        // returned. With none, every save is returned.
        if (cLbl.getCount() > 0) {
            cLbl.close();
            // deleted is qualified because the joined label table has its own deleted column. Only
            // the map object's deleted flag is filtered here.
            String selectionMo = "mapObject.deleted=? AND saved=? AND enabled=?";
            String[] selectionMoArgs = { "0", "1", "1" };
    
            Cursor cMo = cr.query(HubDescriptor.MapObject.CONTENT_URI_JOINED_LABELS, HubDescriptor.MapObject.PROJECTION_ALL, selectionMo, selectionMoArgs, null);
            if (cMo != null && cMo.moveToFirst()) {
                while (!cMo.isAfterLast()) {
                    items.add(new MapObject(cMo, currentMapId));
                    cMo.moveToNext();
                }
            }
            if (cMo != null) {
                cMo.close();
            }
        } else {
            cLbl.close();
            items = querySaves(cr, currentMapId);
        }
        return items;
    }    

    
    /** 
     * @return a single MapObject.
     **/
    public static MapObject queryMapObjectById(ContentResolver cr, int currentMapId, long moId) {
        MapObject item = null;

        Cursor c = cr.query(HubDescriptor.MapObject.getContentUriForId(moId), HubDescriptor.MapObject.PROJECTION_ALL, null, null, null);
        // Only the first row is read. If no row matches, null is returned.
        if (c != null && c.moveToFirst()) {
            item = new MapObject(c, currentMapId);
        }
        if (c != null) {
            c.close();
        }

        return item;
    }
    
    
    /** 
     * @return a single MapObject.
     **/
    public static MapObject queryMapObjectByPoiId(ContentResolver cr, int currentMapId, long poiId) {
        MapObject item = null;

        // Deleted rows are not excluded. If several rows share the poiId, only the first is
        // returned.
        Cursor c = cr.query(HubDescriptor.MapObject.CONTENT_URI, HubDescriptor.MapObject.PROJECTION_ALL, "poiId=?", 
            new String[] { String.valueOf(poiId) }, null);
        if (c != null && c.moveToFirst()) {
            item = new MapObject(c, currentMapId);
        }
        if (c != null) {
            c.close();
        }

        return item;
    }     
    
    
    /** 
     * Updates the given <i>MapObject</i> if it has a content uri, otherwise inserts it.
     * If markDeleted is set, the map object and all its label links are marked with "deleted = 1";
     * a map object that is not yet stored is not inserted in that case.
     * @return the uri of the inserted map object, or the content uri of the given map object
     */    
    public static Uri insertOrUpdateMapObject(ContentResolver cr, MapObject mo, boolean markDeleted) {
        int rows = 0;
        Uri refreshed = null;
        // An existing row is updated. If that update touches no row and markDeleted is false, the
        // object is inserted below as new.
        if (mo.getContentUri() != null) {
            // update
            rows = cr.update(mo.getContentUri(), mo.getContentValues(true, markDeleted), null, null);
            // Label links are soft-deleted by map object id even when the update above affected no
            // row.
            if (markDeleted) {
                // also mark all label links as deleted
                ContentValues cv = new ContentValues();
                cv.put(HubDescriptor.MapObjectLabel.Cols.DELETED, 1);
                cv.put(HubDescriptor.MapObjectLabel.Cols.MODIFY_DATE, Calendar.getInstance().getTimeInMillis());
                String where =  "mapObjectId=?";
                String[] whereArgs = new String[] { String.valueOf(mo.getId()) };
                cr.update(HubDescriptor.MapObjectLabel.CONTENT_URI, cv, where, whereArgs);
            }
        }
        // new
        if (rows == 0 && !markDeleted) {
            refreshed = cr.insert(HubDescriptor.MapObject.CONTENT_URI, mo.getContentValues(false, markDeleted));
        } else {
            refreshed = mo.getContentUri();
        }
        return refreshed;
    }
    
    /** 
     * Get all Labels that are not deleted (may or may not be enabled)
     * @param cr the content resolver
     * @return list of labels
     */
    public static List<Label> queryLabels(ContentResolver cr) {
        List<Label> items = new ArrayList<Label>();

        String selection = "deleted=?";
        String[] selectionArgs = { "0" };

        Cursor c = cr.query(HubDescriptor.Label.CONTENT_URI, new String[] {HubDescriptor.Label.Cols.ID, HubDescriptor.Label.Cols.HUB_ID, HubDescriptor.Label.Cols.NAME, HubDescriptor.Label.Cols.ENABLED}, 
            selection, selectionArgs, null);
        if (c != null && c.moveToFirst()) {
            while (!c.isAfterLast()) {
                items.add(new Label(c));
                c.moveToNext();
            }
        }
        if (c != null) {
            c.close();
        }

        return items;
    }


    /** 
     * Updates the given <i>Label</i> if it has an id, otherwise inserts it.
     * If markDeleted is set, the Label gets "deleted = 1" and all its relations in the
     * MapObjectLabel table get marked as deleted, too; a Label that is not yet stored is not inserted in that case.
     * @return the uri of the inserted Label, or the content uri for the id of the given Label
     */
    public static Uri insertOrUpdateLabel(ContentResolver cr, Label label, boolean markDeleted) {
        int rows = 0;
        // A positive id counts as stored. For id 0 or less only the insert branch can run.
        if (label.getId() > 0) {
            // update
            rows = cr.update(HubDescriptor.Label.getContentUriForId(label.getId()), label.getContentValues(true, markDeleted), null, null);
            if (markDeleted) {
                // also mark all MapObjectLabels as deleted
                ContentValues cv = new ContentValues();
                cv.put(HubDescriptor.MapObjectLabel.Cols.DELETED, 1);
                cv.put(HubDescriptor.MapObjectLabel.Cols.MODIFY_DATE, Calendar.getInstance().getTimeInMillis());
                String where =  "labelId=?";
                String[] whereArgs = new String[] { String.valueOf(label.getId()) };
                cr.update(HubDescriptor.MapObjectLabel.CONTENT_URI, cv, where, whereArgs);
            }
        }
        // new
        if (rows == 0 && !markDeleted) {
            return cr.insert(HubDescriptor.Label.CONTENT_URI, label.getContentValues(false, markDeleted));
        }
        // With markDeleted and a non-positive id, this returns the uri built from that id even
        // though nothing was written.
        return HubDescriptor.Label.getContentUriForId(label.getId());
    }
    
    /**
     * Insert or update Object - Label relation table.
     * @param cr content resolver
     * @param mapObjectId hasId != 0 
     * @param labelId  hasId != 0
     * @param active is the relation active 
     * @return the uri of the new relation if insert. (null on invalid ids or when updated)  
     */
    public static Uri insertOrUpdateMapObjectLabel(ContentResolver cr, long mapObjectId, long labelId, boolean active) {
        Uri uri = null;
        // Only 0 is rejected. Negative ids pass through to the update.
        if (mapObjectId == 0 || labelId == 0) {
            Logger.e("HubDb.insertOrUpdateMapObjectLabel", "mapObjectId and labelId must not be 0!");
            return null;
        }
        long now = System.currentTimeMillis();

        ContentValues cv = new ContentValues();
        cv.put(HubDescriptor.MapObjectLabel.Cols.DELETED, active ? 0 : 1);
        cv.put(HubDescriptor.MapObjectLabel.Cols.MODIFY_DATE, now);

        String where = "mapObjectId=? AND labelId=?";
        String[] whereArgs = new String[] { String.valueOf(mapObjectId), String.valueOf(labelId) };

        // Deactivating only soft-deletes an existing relation. If none exists and active is false,
        // nothing is written and null is returned.
        int rows = cr.update(HubDescriptor.MapObjectLabel.CONTENT_URI, cv, where, whereArgs);
        // The insert reuses cv, so the new row already carries deleted=0 and the same now
        // timestamp.
        if (rows == 0 && active) {
            cv.put(HubDescriptor.MapObjectLabel.Cols.MAPOBJECT_ID, mapObjectId);
            cv.put(HubDescriptor.MapObjectLabel.Cols.LABEL_ID, labelId);
            cv.put(HubDescriptor.MapObjectLabel.Cols.CREATE_DATE, now);
            cv.put(HubDescriptor.MapObjectLabel.Cols.MODIFY_DATE, now);
            cv.put(HubDescriptor.MapObjectLabel.Cols.SYNC_DATE, 0);
            uri = cr.insert(HubDescriptor.MapObjectLabel.CONTENT_URI, cv);
        }
        // A re-activated existing relation also returns null, so null does not mean failure here.
        return uri;
    }
    
    /**
     * Test if a relation of the given mapObject and given label id exists and is enabled (deleted=0).
     * @param cr content resolver
     * @param mapObjectId to search for
     * @param labelId to search for
     * @return true if a relation exists and deleted=0
     */
    public static boolean isMapObjectLabelActive(ContentResolver cr, long mapObjectId, long labelId) {
        // a relation marked as deleted is not active
        String[] projection = new String[] { HubDescriptor.MapObjectLabel.Cols.ID };
        String where = "mapObjectId=? AND labelId=? AND deleted=?";
        String[] whereValues = new String[] { String.valueOf(mapObjectId), String.valueOf(labelId), "0" };
        Cursor c = cr.query(HubDescriptor.MapObjectLabel.CONTENT_URI, projection, where, whereValues, null);
        boolean exists = false;
        if (c != null) {
            // Any non-deleted row for the pair counts, and a null cursor counts as inactive.
            exists = c.getCount() > 0;
            c.close();
        }
        return exists;
    }
    
    /**
     * 
     * Get all UserUsageEvents with their attributes that are not synced yet.
     * 
     * @param cr content resolver
     * @return list of events
     */
    public static List<HubEvent> queryHubEvents(ContentResolver cr) {
        List<HubEvent> items = new ArrayList<HubEvent>();

        // get all events that are not yet synced to the HUB
        String selection = "syncDate=?";
        String[] selectionArgs = { "0" };

        Cursor c = cr.query(HubDescriptor.UserUsageEvent.CONTENT_URI, HubDescriptor.UserUsageEvent.PROJECTION_ALL, selection, selectionArgs, null);
        if (c != null && c.moveToFirst()) {
            while (!c.isAfterLast()) {
                HubEvent e = new HubEvent(c);
                // One extra attribute query runs per event. Only attributes still at syncDate 0
                // are attached.
                e.setAttr(queryHubEventAttributes(cr, e.getUuid()));
                items.add(e);
                c.moveToNext();
            }
        }
        if (c != null) {
            c.close();
        }

        return items;
    }

    
    /**
     * 
     * Get the not yet synced attributes of the UserUsageEvent with the given eventUuid. This
     * method returns the attribute values as string. If a value is a number greater than
     * 1000000000000 it is interpreted as time in Millis and gets converted to seconds. 
     * 
     * 
     * @param cr content resolver
     * @param uuid of the UserUsageEvent event. MUST NOT be null
     * @return map for event attributes mapping the attribute name to the value
     */
    public static Map<String, String> queryHubEventAttributes(ContentResolver cr, String uuid) {
        Map<String, String> items = new HashMap<String, String>();

        // get all event attributes that belong to uuid and are not yet synced
        String selection = "syncDate=? AND eventUuid=?";
        String[] selectionArgs = { "0", uuid };

        Cursor c = cr.query(HubDescriptor.UserUsageEventAttribute.CONTENT_URI, HubDescriptor.UserUsageEventAttribute.PROJECTION_ALL, selection, selectionArgs, null);
        if (c != null && c.moveToFirst()) {
            while (!c.isAfterLast()) {
                // Columns are looked up by name, so they must be part of
                // UserUsageEventAttribute.PROJECTION_ALL.
                String value = c.getString(c.getColumnIndex(HubDescriptor.UserUsageEventAttribute.Cols.ATTRIBUTE_VALUE));
                try {
                    long time = Long.valueOf(value);
                    // Values above 1000000000000 are taken as milliseconds and cut to whole
                    // seconds, e.g. "1400000000123" becomes "1400000000". Smaller numbers,
                    // negative numbers and non-numeric text are kept unchanged. A null value also
                    // ends in the NumberFormatException branch and is stored as null.
                    if (time > 1000000000000l) {
                        value = "" + time / 1000l;
                    }
                } catch (NumberFormatException e) {
                    // not a number, keep the value as it is
                }
                items.put(c.getString(c.getColumnIndex(HubDescriptor.UserUsageEventAttribute.Cols.ATTRIBUTE_NAME)), value);
                c.moveToNext();
            }
        }
        if (c != null) {
            c.close();
        }

        return items;
    }
    
    /**
     * 
     * Update the sync date of UserUsageEvents and their attributes for the given list of events. 
     * 
     * @param cr content resolver
     * @param events to be updated with the new value of syncDate
     * @param newSync new value of syncDate
     * @return number of updated events
     */
    public static int updateHubEventSyncDate(ContentResolver cr, List<HubEvent> events, long newSync) {
        int updatedEvents = 0;
        
        ContentValues cvEvents = new ContentValues();
        cvEvents.put(HubDescriptor.UserUsageEvent.Cols.SYNC_DATE, newSync);
        
        ContentValues cvAttributes = new ContentValues();
        cvAttributes.put(HubDescriptor.UserUsageEventAttribute.Cols.SYNC_DATE, newSync);
        
        // Events and their attributes get the same syncDate. Any non-zero newSync drops them from
        // the next queryHubEvents call. A newSync of 0 leaves them pending.
        for(HubEvent event : events) {
            
            // update all synced events
            String eWhere = "uuid=?";
            String[] eWhereArgs =  new String [] { String.valueOf(event.getUuid()) };
            updatedEvents += cr.update(HubDescriptor.UserUsageEvent.CONTENT_URI, cvEvents, eWhere, eWhereArgs);
            
            // update all synced event attributes
            String aWhere = "eventUuid=?";
            String[] aWhereArgs =  new String [] { String.valueOf(event.getUuid()) };
            // The attribute update count is discarded, so the return value counts event rows only.
            cr.update(HubDescriptor.UserUsageEventAttribute.CONTENT_URI, cvAttributes, aWhere, aWhereArgs);
            
        }
        
        return updatedEvents;
        
    }
    

    //
    // Hub specific entities
    //
    
    /** 
     * Either inserts a new <i>HubUser</i> or updates exisiting one.
     * @return the uri of the inserted user, or the content uri of the given user
     */    
    public static Uri insertOrUpdateHubUser(ContentResolver cr, HubUser user, boolean markDeleted, boolean setSyncDate) {
        int rows = 0;
        if (user.getContentUri() != null) {
            // update
            rows = cr.update(user.getContentUri(), user.getContentValues(true, markDeleted, setSyncDate), null, null);
        }
        // Same pattern as the map object: a delete never inserts, and zero updated rows fall back
        // to an insert.
        if (rows == 0 && !markDeleted) {
            return cr.insert(HubDescriptor.User.CONTENT_URI, user.getContentValues(false, markDeleted, setSyncDate));
        } else {
            return user.getContentUri();
        }
    }
    
    public static HubUser queryUser(ContentResolver cr, Uri contentUri) {
        HubUser user = null;
        // A null uri returns null without querying. Query or parse errors are logged and also give
        // null.
        if (contentUri != null) {
            Cursor c = null;
            try {
                c = cr.query(contentUri, HubDescriptor.User.PROJECTION_ALL, null, null, null);
                if (c != null && c.moveToFirst()) {
                    user = new HubUser(c);
                }
            } catch (Exception e) {
                Logger.e("HubDBb.queryUser(Uri) failed: ", e);
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }
        return user;
    }
        
    public static HubUser queryUser(ContentResolver cr, long hubId) {
        HubUser user = null;
        Cursor c = null;
        try {
            // Matches the hubId against user_hub_id. Only the first matching user is returned, and
            // any exception yields null.
            c = cr.query(HubDescriptor.User.CONTENT_URI, HubDescriptor.User.PROJECTION_ALL, "user_hub_id=?", new String[] { String.valueOf(hubId), }, null);
            if (c != null && c.moveToFirst()) {
                user = new HubUser(c);
            }
        } catch (Exception e) {
            Logger.e("HubDBb.queryUser(long) failed: ", e);
        } finally {
            if (c != null) {
                c.close();
            }
        }                
        return user;
    }
    
    public static HubUser getSelfUser(ContentResolver cr) {
        HubUser user = null;
        Cursor c = null;
        try {
            // Selects the row flagged self=1. Only the first such row is returned.
            c = cr.query(HubDescriptor.User.CONTENT_URI, HubDescriptor.User.PROJECTION_ALL, "self=?", new String[] { String.valueOf(1), }, null);
            if (c != null && c.moveToFirst()) {
                user = new HubUser(c);
            }
        } catch (Exception e) {
            Logger.e("HubDBb.getSelfUser() failed: ", e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
                
        return user;
    }
    
    /** 
     * Either inserts a new <i>HubUserFeature</i> or updates it if the given HubUserFeature has a contentUri set.
     */        
    public static Uri insertOrUpdateUserFeature(ContentResolver cr, HubUserFeature userFeature, boolean markDeleted, boolean setSyncDate) {
        // A null feature returns null and writes nothing.
        if (userFeature != null) {
            if (userFeature.getContentUri() != null) {
                // The update count is not checked. The existing content uri is returned whether or
                // not a row changed.
                cr.update(userFeature.getContentUri(), userFeature.getContentValues(true, markDeleted, setSyncDate), null, null);
            } else {
                // The new id is parsed from the last path segment of the returned uri, e.g. a uri
                // ending in "/42" sets id 42.
                Uri uri = cr.insert(HubDescriptor.Feature.CONTENT_URI, userFeature.getContentValues(false, markDeleted, setSyncDate));
                userFeature.setId(Long.valueOf(uri.getLastPathSegment()));
            }
            return userFeature.getContentUri();
        } else {
            return null;
        }
    }
    
    /**
     * Updates the syncDate of one or several HubUserFeatures with the give syncDate.
     * @param cr ContentResolver to use
     * @param features HubUserFeatures to update
     * @param syncDate value for the syncDate field
     * @return number of updated rows
     */
    public static int updateUserFeatureSyncDates(ContentResolver cr, Collection<HubUserFeature> features, long syncDate) {
        // A null collection counts as 0 updates. Null entries and features without a content uri
        // are skipped.
        if (features == null) {
            return 0;
        }
        int updatedFeatures = 0;
        ContentValues cv = new ContentValues();
        cv.put(HubDescriptor.Feature.Cols.SYNC_DATE, syncDate);
        for (HubUserFeature f : features) {
            if (f != null) {
                Uri contentUri = f.getContentUri();
                if (contentUri != null) {
                    updatedFeatures += cr.update(contentUri, cv, null, null);
                }
            }
        }
        return updatedFeatures;
    }
    
    public static HubUserFeature queryUserFeature(ContentResolver cr, Uri contentUri) {
        HubUserFeature feature = null;
        if (contentUri != null) {
            Cursor c = null;
            try {
                c = cr.query(contentUri, HubDescriptor.Feature.PROJECTION_ALL, null, null, null);
                if (c != null && c.moveToFirst()) {
                    feature = new HubUserFeature(c);
                }
            } catch (Exception e) {
                Logger.e("HubDBb.queryUserFeature(Uri) failed: ", e);
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }
        return feature;
    }

    public static HubUserFeature queryUserFeature(ContentResolver cr, String key) {
        HubUserFeature feature = null;
        if (key != null) {
            Cursor c = null;
            try {
                // Only non-deleted features match. A null key returns null without querying.
                c = cr.query(HubDescriptor.Feature.CONTENT_URI, HubDescriptor.Feature.PROJECTION_ALL, "key=? AND deleted=?", new String[] {
                    key, "0"
                }, null);
                if (c != null && c.moveToFirst()) {
                    feature = new HubUserFeature(c);
                }
            } catch (Exception e) {
                Logger.e("HubDBb.queryUserFeature(String) failed: ", e);
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }
        return feature;
    }
    
    public static Map<String,HubUserFeature> queryUserFeatures(ContentResolver cr) {
        Map<String,HubUserFeature> features = new HashMap<String,HubUserFeature>();
        Cursor c = null;
        try {
            c = cr.query(HubDescriptor.Feature.CONTENT_URI, HubDescriptor.Feature.PROJECTION_ALL, "deleted=?", new String[] {
                String.valueOf(0)
            }, null);
            if (c != null && c.moveToFirst()) {
                // do/while is correct here because moveToFirst already placed the cursor on a row.
                do {
                    HubUserFeature feature = new HubUserFeature(c);
                    // Features are keyed by feature key. A later row with the same key replaces
                    // the earlier one.
                    features.put(feature.getFeatureKey(), feature);
                } while (c.moveToNext());
            }
        } catch (Exception e) {
            Logger.e("HubDBb.queryUserFeature(String) failed: ", e);
            // On an exception the partial map is cleared, so callers get an empty map rather than
            // some of the features.
            features.clear();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return features;
    }
    
    public static Map<String,HubUserFeature> queryUserFeatures(ContentResolver cr, long minSyncDate) {
        Map<String,HubUserFeature> features = new HashMap<String,HubUserFeature>();
        Cursor c = null;
        try {
            // The bound is inclusive. A minSyncDate of 0 returns every non-deleted feature.
            c = cr.query(HubDescriptor.Feature.CONTENT_URI, HubDescriptor.Feature.PROJECTION_ALL, "deleted=? AND syncDate>=?", new String[] {
                String.valueOf(0), String.valueOf(minSyncDate)
            }, null);
            if (c != null && c.moveToFirst()) {
                do {
                    HubUserFeature feature = new HubUserFeature(c);
                    features.put(feature.getFeatureKey(), feature);
                } while (c.moveToNext());
            }
        } catch (Exception e) {
            Logger.e("HubDBb.queryUserFeature(String) failed: ", e);
            features.clear();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return features;
    }
    
    public static Map<String,HubUserFeature> queryUserFeatures(ContentResolver cr, String... keys) {
        Map<String,HubUserFeature> features = new HashMap<String,HubUserFeature>();
        // An empty key list returns an empty map without running a query.
        if (keys.length == 0) {
            return features;
        }
        
        Cursor c = null;
        try {
            // one placeholder per key for the IN clause
            StringBuilder set = new StringBuilder();
            // Builds one placeholder per key, e.g. three keys give "?,?,?".
            for (int i = 0; i < keys.length; ++i) {
                if (set.length() != 0) {
                    set.append(",");
                }
                set.append("?");
            }
            c = cr.query(HubDescriptor.Feature.CONTENT_URI, HubDescriptor.Feature.PROJECTION_ALL, "deleted=? AND key IN (" + set + ")", 
                    ArrayUtils.addAll(new String[] { String.valueOf(0) }, keys), null);
            if (c != null && c.moveToFirst()) {
                do {
                    HubUserFeature feature = new HubUserFeature(c);
                    features.put(feature.getFeatureKey(), feature);
                } while (c.moveToNext());
            }
        } catch (Exception e) {
            // Unlike the other overloads this map is not cleared, so features read before an
            // exception are still returned.
            Logger.e("HubDBb.queryUserFeature(String) failed: ", e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return features;
    }
    
}

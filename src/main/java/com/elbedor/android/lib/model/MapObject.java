/*
 * Represents a place on the map, either a user pin or a POI, that is stored as a hub row, passed
 * between components in a Parcel and drawn as an Overlay. Ids for the related POI, Wikipedia entry
 * and address are stored in fields. The matching objects are looked up lazily through MapProvider
 * and PoiProvider, keyed by the best matching downloaded map, and cached. A failed lookup leaves
 * the cache null, so the next getter call tries again. The Cursor and Parcel constructors resolve
 * the address at once, so its label and position replace the stored ones, and they fall back to
 * the Wikipedia name when no name is left.
 */
package com.elbedor.android.lib.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.elbedor.android.lib.Const;
import com.elbedor.android.lib.common.exceptions.NotAvailableException;
import com.elbedor.android.lib.common.exceptions.ElbedorException;
import com.elbedor.android.lib.common.helpers.LegacyHelper;
import com.elbedor.android.lib.common.tracking.LocalyticsListener;
import com.elbedor.android.lib.db.HubDescriptor;
import com.elbedor.android.lib.maps.DownloadedMap;
import com.elbedor.android.lib.maps.MapProvider;
import com.elbedor.android.lib.maps.PinsLayer;
import com.elbedor.android.lib.maps.Poi;
import com.elbedor.android.lib.maps.PoiProvider;
import com.elbedor.android.maprenderergl.entities.Overlay;

import java.util.ArrayList;
import java.util.List;

public class MapObject implements Parcelable, Comparable {

    private long id;
    private long hubId;
    private String name;
    private double latitude;
    private double longitude;
    private long poiId;
    private long wikiId;
    private long addressId;
    private boolean saved;

    /**
     * Caches the downloaded maps that cover this position. It is fetched again while it is null or
     * empty.
     */
    private ArrayList<Integer> dlMapIds;
    /**
     * A value of 0 or less means no map has been chosen yet, so getBestMatchingMapId recomputes
     * it.
     */
    private int dlMapId;
    private DownloadedMap dlMapObj;
    private Poi poiObj;
    private WikipediaEntry wikiObj;
    private AddressLocation addressObj;
    /**
     * Marks the map that is preferred when several downloaded maps cover the point. It is also
     * reported as the map id in the save event.
     */
    private int currentMapId;

    public MapObject(int currentMapId, String name, double lat, double lon, boolean saved) {
        super();
        this.currentMapId = currentMapId;
        this.name = name;
        this.latitude = lat;
        this.longitude = lon;
        this.saved = saved;
    }

    public MapObject(int currentMapId, String name, double lat, double lon, boolean saved, long poiId) {
        this(currentMapId, name, lat, lon, saved);
        this.poiId = poiId;
    }

    /**
     * The POI supplies the first name and position, and a non-null address overrides both. The
     * Wikipedia name is used only if the name is still null. For example, an address whose label
     * is null clears the POI name, and the wiki name then fills it.
     */
    public MapObject(int currentMapId, Poi poi, AddressLocation address, WikipediaEntry wiki, boolean saved) {
        super();
        this.currentMapId = currentMapId;
        this.name = poi.getIName();
        this.latitude = poi.getLatitude();
        this.longitude = poi.getLongitude();
        this.saved = saved;
        this.poiId = poi.getId();

        this.poiObj = poi;

        if (address != null) {
            this.addressId = address.getRowId();
            this.addressObj = address;

            this.name = address.getLabel();
            this.latitude = address.getLatitude();
            this.longitude = address.getLongitude();
        }

        if (wiki != null) {
            this.wikiId = wiki.getId();
            this.wikiObj = wiki;

            if (this.name == null)
                this.name = wiki.getIName(true);
        }
    }

    /**
     * The position must be set before getAddressLocation runs, because that lookup goes through
     * getBestMatchingMapId, which asks MapProvider for the maps at the current latitude and
     * longitude.
     */
    public MapObject(Cursor c, int currentMapId) {
        this.currentMapId = currentMapId;

        id = c.getLong(c.getColumnIndex(HubDescriptor.MapObject.Cols.ID));
        hubId = c.getLong(c.getColumnIndex(HubDescriptor.MapObject.Cols.HUB_ID));
        setName(c.getString(c.getColumnIndex(HubDescriptor.MapObject.Cols.NAME)));
        setLatitude(c.getDouble(c.getColumnIndex(HubDescriptor.MapObject.Cols.LATITUDE)));
        setLongitude(c.getDouble(c.getColumnIndex(HubDescriptor.MapObject.Cols.LONGITUDE)));
        poiId = c.getLong(c.getColumnIndex(HubDescriptor.MapObject.Cols.POI_ID));
        wikiId = c.getLong(c.getColumnIndex(HubDescriptor.MapObject.Cols.WIKI_ID));
        addressId = c.getLong(c.getColumnIndex(HubDescriptor.MapObject.Cols.ADDRESS_ID));
        setSaved(c.getInt(c.getColumnIndex(HubDescriptor.MapObject.Cols.SAVED)) == 1);

        // address data overrides the stored name and position
        getAddressLocation();
        if (addressObj != null) {
            this.name = addressObj.getLabel();
            this.latitude = addressObj.getLatitude();
            this.longitude = addressObj.getLongitude();
        }

        // getWikipediaEntryUri is non-null only after getWikipediaEntry has filled wikiObj, so
        // wikiObj is never null inside this branch.
        if (getWikipediaEntryUri() != null && this.name == null) {
            this.name = wikiObj.getIName(true);
        }
    }

    /**
     * The fields are read in exactly the order writeToParcel writes them. The cached objects are
     * not parceled, so unparceling queries the providers again to rebuild the address.
     */
    protected MapObject(Parcel in) {
        id = in.readLong();
        hubId = in.readLong();
        currentMapId = in.readInt();
        name = in.readString();
        latitude = in.readDouble();
        longitude = in.readDouble();
        poiId = in.readLong();
        wikiId = in.readLong();
        addressId = in.readLong();
        saved = in.readByte() != 0;

        // address data overrides the stored name and position
        getAddressLocation();
        if (addressObj != null) {
            this.name = addressObj.getLabel();
            this.latitude = addressObj.getLatitude();
            this.longitude = addressObj.getLongitude();
        }

        if (getWikipediaEntryUri() != null && this.name == null) {
            this.name = wikiObj.getIName(true);
        }
    }

    public static final Creator<MapObject> CREATOR = new Creator<MapObject>() {
        @Override
        public MapObject createFromParcel(Parcel in) {
            return new MapObject(in);
        }

        @Override
        public MapObject[] newArray(int size) {
            return new MapObject[size];
        }
    };

    /**
     * id, currentMapId and the cached objects are not written. For an object built from a cursor,
     * name and position may already hold the address values rather than the stored ones.
     */
    public ContentValues getContentValues(boolean forUpdate, boolean markDeleted) {
        long now = System.currentTimeMillis();

        ContentValues contentValues = new ContentValues();

        contentValues.put(HubDescriptor.MapObject.Cols.HUB_ID, hubId);
        contentValues.put(HubDescriptor.MapObject.Cols.NAME, name);
        contentValues.put(HubDescriptor.MapObject.Cols.LATITUDE, latitude);
        contentValues.put(HubDescriptor.MapObject.Cols.LONGITUDE, longitude);
        contentValues.put(HubDescriptor.MapObject.Cols.POI_ID, poiId);
        contentValues.put(HubDescriptor.MapObject.Cols.WIKI_ID, wikiId);
        contentValues.put(HubDescriptor.MapObject.Cols.ADDRESS_ID, addressId);
        contentValues.put(HubDescriptor.MapObject.Cols.SAVED, saved ? 1 : 0);

        // an update only touches the modification date and the deleted flag
        if (forUpdate) {
            contentValues.put(HubDescriptor.MapObject.Cols.MODIFY_DATE, now);
            contentValues.put(HubDescriptor.MapObject.Cols.DELETED, markDeleted ? 1 : 0);
        } else {
            contentValues.put(HubDescriptor.MapObject.Cols.CREATE_DATE, now);
            contentValues.put(HubDescriptor.MapObject.Cols.MODIFY_DATE, now);
            contentValues.put(HubDescriptor.MapObject.Cols.DELETED, 0);
            contentValues.put(HubDescriptor.MapObject.Cols.SYNC_DATE, 0);
        }

        return contentValues;
    }

    /**
     * With no POI the overlay is a user pin. A POI with a type takes that type's overlay kind, and
     * a POI without a type becomes a plain POI pin. Calling getPoi here can trigger a provider
     * lookup, and every call takes a fresh label from PinsLayer.
     */
    public Overlay toOverlay() {
        Overlay o = new Overlay();
        if (getPoi() == null) {
            o.setType(Overlay.Type.USERPIN);
        } else if (null != getPoi() && null != getPoi().getType()) {
            o.setType(getPoi().getType().getOverlayType());
        } else {
            o.setType(Overlay.Type.POIPIN);
        }
        o.setId(getId());
        o.setMapID(getBestMatchingMapId());
        o.setLabel(PinsLayer.getNewLabel());
        o.setName(name);
        o.setLat(latitude);
        o.setLng(longitude);
        return o;
    }

    public GeoPoint getPoint() {
        return new GeoPoint(latitude, longitude);
    }

    /**
     * An object that has not been stored yet has an id of 0 and gets no URI.
     */
    public Uri getContentUri() {
        return id > 0 ? HubDescriptor.MapObject.getContentUriForId(id) : null;
    }

    /**
     * Example: with covering maps [7, 12] and currentMapId 12 the result is 12, while with
     * currentMapId 3 it is 7. When no map covers the point, dlMapId stays 0 and the lookup is
     * repeated on the next call.
     */
    public int getBestMatchingMapId() {
        if (dlMapId <= 0) {
            getMapIds();

            if (dlMapIds != null && dlMapIds.size() > 0) {
                if (dlMapIds.contains(currentMapId)) dlMapId = currentMapId;
                else dlMapId = dlMapIds.get(0);
            }
        }

        return dlMapId;
    }

    /**
     * An empty result is not cached, so the provider is queried again each time until it returns
     * maps.
     */
    public List<Integer> getMapIds() {
        if (dlMapIds == null || dlMapIds.size() == 0)
            dlMapIds = MapProvider.getInstance().getDownloadedMapIdsAt(latitude, longitude);

        return dlMapIds;
    }

    /**
     * Returns null when no map covers the point or the map is not available. A failed lookup
     * leaves dlMapObj null, so it is retried on the next call.
     */
    public DownloadedMap getMap() {
        int mapId = getBestMatchingMapId();

        if (mapId > 0 && dlMapObj == null) {
            try {
                dlMapObj = MapProvider.getInstance().getDownloadedMap(mapId);
            } catch (NotAvailableException e) {
            }
        }

        return dlMapObj;
    }

    /**
     * A poiId of 0 means no POI is linked, which is how callers distinguish user pins.
     */
    public Poi getPoi() {
        if (poiId > 0 && poiObj == null) {
            try {
                poiObj = PoiProvider.getInstance().getPoi(getBestMatchingMapId(), poiId);
            } catch (NotAvailableException e) {
            }
        }

        return poiObj;
    }

    /**
     * Both exception types are swallowed, and the method returns null until a lookup succeeds.
     */
    public WikipediaEntry getWikipediaEntry() {
        if (wikiId > 0 && wikiObj == null) {
            try {
                wikiObj =
                        PoiProvider.getInstance().getWikipediaEntry(getBestMatchingMapId(), wikiId, null);
            } catch (NotAvailableException e) {
            } catch (ElbedorException e) {
            }
        }

        return wikiObj;
    }

    /**
     * getWikipediaEntry and getBestMatchingMapId are each called more than once here. After their
     * first successful call they return cached values.
     */
    public String getWikipediaEntryUri() {
        return (getWikipediaEntry() != null && getBestMatchingMapId() > 0 ? getWikipediaEntry()
                .getIUri(getBestMatchingMapId()) : null);
    }

    /**
     * The address lookup passes getPoi(), so resolving an address can also resolve and cache the
     * POI.
     */
    public AddressLocation getAddressLocation() {
        if (addressId > 0 && addressObj == null) {
            try {
                addressObj =
                        PoiProvider.getInstance().getAddress(getBestMatchingMapId(), getPoi(), addressId);
            } catch (NotAvailableException e) {
            }
        }

        return addressObj;
    }

    /**
     * Returns -1 when there is no origin location, so callers can tell that case apart from a real
     * distance.
     */
    public double getDistance(Location originLocation) {
        return (originLocation != null ? PoiProvider.getDistance(getPoint(), new GeoPoint(originLocation)) : -1);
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

    /**
     * When the name is null, LegacyHelper is called before the value is returned. getDatabaseName
     * returns the raw field without that side effect.
     */
    public String getName() {
        if (this.name == null) LegacyHelper.checkIfNameNeedsUpdateInHubDB(this);
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDatabaseName() {
        return this.name;
    }

    /**
     * These return the raw fields, whereas getLatitude and getLongitude prefer the resolved
     * address position.
     */
    public double getMapObjectLatitude() {
        return latitude;
    }

    public double getMapObjectLongitude() {
        return longitude;
    }

    public double getLatitude() {
        AddressLocation al = getAddressLocation();
        return (al != null ? al.getLatitude() : latitude);
    }

    public double getLongitude() {
        AddressLocation al = getAddressLocation();
        return (al != null ? al.getLongitude() : longitude);
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public boolean isSaved() {
        return saved;
    }

    public long getPoiId() {
        return poiId;
    }

    public long getAddressId() {
        return addressId;
    }

    public void setSaved(boolean saved) {
        this.saved = saved;
    }

    /**
     * Sets the id and the object together, so getWikipediaEntry returns this entry without a
     * lookup.
     */
    public void setWiki(long wikiId, WikipediaEntry wiki) {
        this.wikiId = wikiId;
        this.wikiObj = wiki;
    }

    /**
     * The save is reported as a user pin or a POI pin depending on whether a POI is linked. The
     * unique id is the POI id, or the private constant for user pins. Each category falls back to
     * the empty constant when the POI, its type or that category is missing. The event parameters
     * are passed as a flat array of alternating names and values.
     */
    public void tagSaveEvent(String saveChannel) {

        String saveTypeStr;
        String uniqueidStr;

        String category1Str;
        String category2Str;
        String category3Str;

        if (getPoi() == null) {
            saveTypeStr = Const.LOCALYTICS_EVENT_PARAM_VAL_TYPE_USER_PIN;
        } else {
            saveTypeStr = Const.LOCALYTICS_EVENT_PARAM_VAL_TYPE_POI_PIN;
        }

        if (getPoi() == null) {
            uniqueidStr = Const.LOCALYTICS_EVENT_PARAM_VAL_UNIQUE_ID_PRIVATE;
        } else {
            uniqueidStr = String.valueOf(getPoiId());
        }

        if ((getPoi() != null) && (getPoi().getType() != null) && (getPoi().getType().getCat1() != null))
            category1Str = getPoi().getType().getCat1();
        else category1Str = Const.LOCALYTICS_EVENT_PARAM_VAL_CATEGORY_EMPTY;
        if ((getPoi() != null) && (getPoi().getType() != null) && (getPoi().getType().getCat2() != null))
            category2Str = getPoi().getType().getCat2();
        else category2Str = Const.LOCALYTICS_EVENT_PARAM_VAL_CATEGORY_EMPTY;
        if ((getPoi() != null) && (getPoi().getType() != null) && (getPoi().getType().getCat3() != null))
            category3Str = getPoi().getType().getCat3();
        else category3Str = Const.LOCALYTICS_EVENT_PARAM_VAL_CATEGORY_EMPTY;

        LocalyticsListener.getInstance().tagEvent(
                Const.LOCALYTICS_EVENT_NAME_SAVE,
                new String[] {
                        Const.LOCALYTICS_EVENT_PARAM_NAME_TYPE, saveTypeStr, Const.LOCALYTICS_EVENT_PARAM_NAME_SAVE_CHANNEL, saveChannel,
                        Const.LOCALYTICS_EVENT_PARAM_NAME_UNIQUE_ID, uniqueidStr, Const.LOCALYTICS_EVENT_PARAM_NAME_MAP_ID,
                        String.valueOf(currentMapId), Const.LOCALYTICS_EVENT_PARAM_NAME_CATEGORY_1, category1Str, Const.LOCALYTICS_EVENT_PARAM_NAME_CATEGORY_2,
                        category2Str, Const.LOCALYTICS_EVENT_PARAM_NAME_CATEGORY_3, category3Str,
                });
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * This order has to stay in step with the Parcel constructor. saved is written as a byte, 1 or
     * 0.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeLong(hubId);
        dest.writeInt(currentMapId);
        dest.writeString(name);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeLong(poiId);
        dest.writeLong(wikiId);
        dest.writeLong(addressId);
        dest.writeByte((byte) (saved ? 1 : 0));
    }

    @Override public String toString() {
        return "MapObject{" +
                "id=" + id +
                ", hubId=" + hubId +
                ", name='" + name + '\'' +
                ", latitude=" + latitude +
                ", longitude=" + longitude +
                ", poiId=" + poiId +
                ", wikiId=" + wikiId +
                ", addressId=" + addressId +
                ", saved=" + saved +
                ", dlMapId=" + dlMapId +
                '}';
    }

    /**
     * Objects that are not MapObjects are ordered by hash code. The reference check on name covers
     * two null names. A null name sorts before any non-null name.
     */
    @Override
    public int compareTo(Object o) {
        int result = -1;
        if (this == o)
            result = 0;
        else if (!(o instanceof MapObject))
            result = Integer.valueOf(this.hashCode()).compareTo(o.hashCode());
        else {
            MapObject mo = (MapObject) o;
            // name is compared first, the remaining fields break ties
            if (this.name != mo.name && (this.name == null || !this.name.equals(mo.name)))
                result = (this.name != null ? (mo.name != null ? this.name.compareTo(mo.name) : 1) : -1);
            else if (this.id == mo.id)
                if (this.hubId == mo.hubId)
                    if (this.poiId == mo.poiId)
                        if (this.wikiId == mo.wikiId)
                            if (this.addressId == mo.addressId)
                                if (this.saved == mo.saved)
                                    if (this.latitude == mo.latitude)
                                        if (this.longitude == mo.longitude)
                                            result = 0;
                                        else
                                            result = this.longitude < mo.longitude ? -1 : 1;
                                    else
                                        result = this.latitude < mo.latitude ? -1 : 1;
                                else
                                    result = this.saved ? 1 : -1;
                            else
                                result = this.addressId < mo.addressId ? -1 : 1;
                        else
                            result = this.wikiId < mo.wikiId ? -1 : 1;
                    else
                        result = this.poiId < mo.poiId ? -1 : 1;
                else
                    result = this.hubId < mo.hubId ? -1 : 1;
            else
                result = this.id < mo.id ? -1 : 1;
        }

        return result;
    }
}

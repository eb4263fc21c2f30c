/*
 * Holds one map point of interest: its ids, base and translated names, contact and address fields,
 * coordinates, boundary id, optional Wikipedia and addon entries, a score and a list of
 * recommendations. Of the three constructors, the one taking plain values marks the poi as not on
 * the new map and starts the score at 0. The two built from an index record mark it as on the new
 * map, copy the record's custom score and create an addon entry only when the record has a booking
 * URL. The category type is fetched lazily from PoiProvider and cached. The new-map flag decides
 * which MapProvider boundary lookup getBoundary uses, and getIName picks a name for the device
 * language with fallbacks.
 */
package com.elbedor.android.lib.maps;

import com.elbedor.algolia.model.MapObjectIndexable;
import com.elbedor.android.lib.Const;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.common.Language;
import com.elbedor.android.lib.common.exceptions.NotAvailableException;
import com.elbedor.android.lib.common.helpers.DeviceHelper;
import com.elbedor.android.lib.common.helpers.FileHelper;
import com.elbedor.android.lib.common.helpers.StringHelper;
import com.elbedor.android.lib.model.Boundary;
import com.elbedor.android.lib.model.GeoPoint;
import com.elbedor.android.lib.model.Recommendation;
import com.elbedor.android.lib.model.WikipediaEntry;

import java.util.ArrayList;

public class Poi {

    /**
     * Null until getType resolves it through PoiProvider; it is then cached for later calls.
     */
    private PoiType poiType;
    private int mapId;

    private long mm_object_id;
    private String object_name;
    private String object_name_en;
    private String object_name_de;
    private String object_name_fr;
    private String object_name_es;
    private String object_name_it;
    private int obj_type;
    private String cuisine;
    private String denomination;
    private String operator;
    private String phone;
    private String website;
    private String opening_hours;
    private String addrstreet;
    private String addrpostcode;
    private String addrhouseno;
    private float latitude;
    private float longitude;
    private int boundary_id;

    private WikipediaEntry wikipediaEntry;
    private AddonEntry addonEntry;
    /**
     * True only for the two constructors that take a MapObjectIndexable; getBoundary reads it to
     * choose the lookup overload.
     */
    private boolean isOnNewMap;

    /**
     * 0 for the plain-values constructor; otherwise copied from the index record's customScore.
     */
    private float score;
    private ArrayList<Recommendation> recommendations;

    public Poi(int mapId, long mm_object_id, String object_name, String object_name_en, String object_name_de, String object_name_fr, String object_name_es, String object_name_it, int obj_type,
               String cuisine, String denomination, String operator, String phone, String website, String opening_hours, String addrstreet,
               String addrpostcode, String addrhouseno, float latitude, float longitude, int boundary_id, WikipediaEntry wikiEntry, AddonEntry addonEntry) {
        this.mapId = mapId;
        this.mm_object_id = mm_object_id;
        this.object_name = object_name;
        this.object_name_en = object_name_en;
        this.object_name_de = object_name_de;
        this.object_name_fr = object_name_fr;
        this.object_name_es = object_name_es;
        this.object_name_it = object_name_it;
        this.obj_type = obj_type;
        this.cuisine = cuisine;
        this.denomination = denomination;
        this.operator = operator;
        this.phone = phone;
        this.website = website;
        this.opening_hours = opening_hours;
        this.addrstreet = addrstreet;
        this.addrpostcode = addrpostcode;
        this.addrhouseno = addrhouseno;
        this.latitude = latitude;
        this.longitude = longitude;
        this.boundary_id = boundary_id;
        this.wikipediaEntry = wikiEntry;
        this.addonEntry = addonEntry;

        // A poi built from plain values counts as not on the new map, so getBoundary calls the
        // two-argument boundary lookup.
        this.isOnNewMap = false;

        this.score = 0f;
        // Each constructor starts with its own empty list; setRecommendations later swaps in the
        // caller's list object itself instead of copying its entries.
        this.recommendations = new ArrayList<Recommendation>();
    }

    public Poi(final int mapId, final MapObjectIndexable mapObject) {

        this.mapId = mapId;
        this.mm_object_id = mapObject.mapobjectID;
        this.object_name = mapObject.name;
        this.object_name_en = mapObject.nameEN;
        this.object_name_de = mapObject.nameDE;
        this.object_name_fr = mapObject.nameFR;
        this.object_name_es = mapObject.nameES;
        this.object_name_it = mapObject.nameIT;
        this.obj_type = mapObject.objTypeID;
        this.cuisine = mapObject.cuisine;
        this.denomination = mapObject.denomination;
        this.operator = mapObject.operator;
        this.phone = mapObject.phone;
        this.website = mapObject.website;
        this.opening_hours = mapObject.openingHours;
        this.addrstreet = mapObject.street;
        this.addrpostcode = mapObject.postcode;
        this.addrhouseno = mapObject.housenumber;
        this.latitude = mapObject.getLatitude();
        this.longitude = mapObject.getLongitude();
        this.boundary_id = mapObject.boundaryID;
        // Built from the same record, so this constructor never leaves the Wikipedia entry null,
        // unlike the other two, which store whatever they are given.
        this.wikipediaEntry = new WikipediaEntry(mapObject);
        // The addon entry exists only when the record has a booking URL, which is what
        // hasAddonEntry reports.
        this.addonEntry = mapObject.bookingURL != null ? new AddonEntry(mapObject) : null;

        this.isOnNewMap = true;

        this.score = mapObject.customScore;
        this.recommendations = new ArrayList<Recommendation>();
    }

    /**
     * Maps the record exactly like the previous constructor, except that the Wikipedia entry comes
     * from the caller and not from the record.
     */
    public Poi(final int mapId, final MapObjectIndexable mapObject, final WikipediaEntry wikiEntry) {

        this.mapId = mapId;
        this.mm_object_id = mapObject.mapobjectID;
        this.object_name = mapObject.name;
        this.object_name_en = mapObject.nameEN;
        this.object_name_de = mapObject.nameDE;
        this.object_name_fr = mapObject.nameFR;
        this.object_name_es = mapObject.nameES;
        this.object_name_it = mapObject.nameIT;
        this.obj_type = mapObject.objTypeID;
        this.cuisine = mapObject.cuisine;
        this.denomination = mapObject.denomination;
        this.operator = mapObject.operator;
        this.phone = mapObject.phone;
        this.website = mapObject.website;
        this.opening_hours = mapObject.openingHours;
        this.addrstreet = mapObject.street;
        this.addrpostcode = mapObject.postcode;
        this.addrhouseno = mapObject.housenumber;
        this.latitude = mapObject.getLatitude();
        this.longitude = mapObject.getLongitude();
        this.boundary_id = mapObject.boundaryID;
        this.wikipediaEntry = wikiEntry;
        this.addonEntry = mapObject.bookingURL != null ? new AddonEntry(mapObject) : null;

        this.isOnNewMap = true;

        this.score = mapObject.customScore;
        this.recommendations = new ArrayList<Recommendation>();
    }

    @Override
    public String toString() {
        // Returns the untranslated base name, not the language-specific one from getIName.
        return this.getName();
    }

    public long getId() {
        return mm_object_id;
    }

    public float getLatitude() {
        return latitude;
    }

    public float getLongitude() {
        return longitude;
    }

    public String getName() {
        return this.object_name;
    }

    public GeoPoint getPoint() {
        return new GeoPoint(latitude, longitude);
    }

    public AddonEntry getAddonEntry() {
        return this.addonEntry;
    }

    public boolean hasAddonEntry() {
        return this.addonEntry != null;
    }

    public int getMapId() {
        return mapId;
    }

    public long getMm_object_id() {
        return mm_object_id;
    }

    public String getObject_name() {
        return object_name;
    }

    public String getObject_name_en() {
        return object_name_en;
    }

    public String getObject_name_de() {
        return object_name_de;
    }

    public String getObject_name_fr() {
        return object_name_fr;
    }

    public String getObject_name_es() {
        return object_name_es;
    }

    public String getObject_name_it() {
        return object_name_it;
    }

    public int getObj_type() {
        return obj_type;
    }

    public String getCuisine() {
        return cuisine;
    }

    public String getDenomination() {
        return denomination;
    }

    public String getOperator() {
        return operator;
    }

    public String getPhone() {
        return phone;
    }

    public String getWebsite() {
        return website;
    }

    public String getOpening_hours() {
        return opening_hours;
    }

    public String getAddrstreet() {
        return addrstreet;
    }

    public String getAddrpostcode() {
        return addrpostcode;
    }

    public String getAddrhouseno() {
        return addrhouseno;
    }

    public String getAddrStreetAndNumber() {
        // Gives an empty string when the street is empty and drops a house number that has no
        // street; for example street "Main" and number "12" give "Main 12", and street "Main" with
        // an empty number gives "Main".
        return StringHelper.isNotEmpty(addrstreet) ? addrstreet + (StringHelper.isNotEmpty(addrhouseno) ? " " + addrhouseno : "") : "";
    }

    /**
     * Unlike getAddrStreetAndNumber, this returns null when there is no street and tests only for
     * null, so an empty house number still adds a space: "Main" and "" give "Main ".
     */
    public String getStreetLabel() {

        if (addrstreet == null) {
            return null;
        }

        String street = addrstreet;
        if (addrhouseno != null) {
            street += " " + addrhouseno;
        }

        return street;
    }

    public int getBoundary_id() {
        return boundary_id;
    }

    public PoiType getType() {
        // A null result is logged and returned, and hasType stays false, so the next call asks the
        // provider again instead of caching the failure.
        if (!hasType()) {
            poiType = PoiProvider.getInstance().getPoiType(obj_type);
            if (poiType == null) {
                Logger.e("Poi.getType", "got null type for poiId: " + mm_object_id);
            }
        }

        return poiType;
    }

    public boolean hasType() {
        return poiType != null;
    }

    public Boundary getBoundary() throws NotAvailableException {
        // A poi on the new map uses the overload with the extra true argument; a
        // NotAvailableException from the lookup passes to the caller.
        return isOnNewMap ? MapProvider.getInstance().getBoundaryOfMap(mapId, boundary_id, true) : MapProvider.getInstance().getBoundaryOfMap(mapId, boundary_id);
    }

    /**
     * Tries to find the object name for the best fitting language and uses the standard name as fallback if there is
     * no translation available. The Wikipedia Title Name is not taken into consideration
     */
    public String getIName() {
        return getIName(true);
    }

    /**
     * Only EN, DE, FR, ES and IT select a translation; any other device language leaves the result
     * empty, so it goes straight to the fallback. With the fallback, the result is the base object
     * name. Without it, the result is the Wikipedia entry's own translated name, or an empty
     * string. For example, on a French device with no French name and useFallbackTranslation
     * false, the result is the Wikipedia entry's French name when it has one.
     */
    public String getIName(boolean useFallbackTranslation) {

        Language lang = DeviceHelper.getCurrentLanguageConstant();
        String ret = "";
        if (Language.EN == lang)
            ret = getObject_name_en();
        else if (Language.DE == lang)
            ret = getObject_name_de();
        else if (Language.FR == lang)
            ret = getObject_name_fr();
        else if (Language.ES == lang)
            ret = getObject_name_es();
        else if (Language.IT == lang)
            ret = getObject_name_it();
        // Turns a missing translation into an empty string, so a missing name and a blank name
        // take the same fallback path below.
        if (ret == null) {
            ret = "";
        }

        if (!StringHelper.isNotEmpty(ret)) {
            if (useFallbackTranslation) {
                ret = getObject_name();
            } else {
                String wikiName = null;
                if (this.wikipediaEntry != null) {
                    wikiName = getWikipediaEntry().getIName(false);
                }
                if (StringHelper.isNotEmpty(wikiName)) {
                    ret = wikiName;
                } else {
                    ret = "";
                }
            }
        }

        return ret;
    }

    public boolean hasWikipediaEntry() {
        // A Wikipedia entry without a high score counts as absent here, even though
        // getWikipediaEntry still returns it.
        return this.wikipediaEntry != null && this.wikipediaEntry.hasHighScore();
    }

    public boolean hasWikiBody() {

        // Joins this map's localized wiki directory with the entry's URI for this map and checks
        // that the file exists. A NotAvailableException from these lookups leaves the result
        // false.
        boolean ret = false;
        try {
            if (hasWikipediaEntry()) {
                String file = getWikipediaEntry().getIUri(this.mapId);
                String basePath = MapProvider.getInstance().getLocalLocalizedWikiDirectoryPath(this.mapId);
                ret = FileHelper.exists(basePath + "/" + file);
            }
        } catch (NotAvailableException e) {
            /* nothing to do here */
        }

        return ret;
    }

    public WikipediaEntry getWikipediaEntry() {
        return wikipediaEntry;
    }

    public boolean isRoad() {
        // A poi is a road when its object type id is in Const.ROAD_CATEGORY_IDS.
        return Const.ROAD_CATEGORY_IDS.contains(getObj_type());
    }

    public void addRecommendation(Recommendation rec) {
        recommendations.add(rec);
    }

    public void setRecommendations(ArrayList<Recommendation> recs) {
        recommendations = recs;
    }

    public ArrayList<Recommendation> getRecommendations() {
        return recommendations;
    }

    public float getScore() {
        return score;
    }
}

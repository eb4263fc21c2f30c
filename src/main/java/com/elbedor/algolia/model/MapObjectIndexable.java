/*
 * Carries one search-index record as public fields that gson fills by matching field names, so
 * renaming a field stops it from being read. The position sits in the nested _geoloc object, and
 * the two getters protect callers from a record that has no position.
 */
package com.elbedor.algolia.model;

import java.util.Map;

/**
 * A map object as a record of a new-format map's search index (the map's .idx file), read with
 * gson. Names, wiki titles, file names and abstracts per language are keyed by the two-letter
 * code.
 */
public class MapObjectIndexable {

    public long mapobjectID;
    public String name;
    public String nameEN;
    public String nameDE;
    public String nameFR;
    public String nameES;
    public String nameIT;
    public int objTypeID;
    public String cuisine;
    public String denomination;
    public String operator;
    public String phone;
    public String website;
    public String openingHours;
    public String street;
    public String postcode;
    public String housenumber;
    public int boundaryID;
    public float customScore;
    /**
     * Null when the record has no position, so read it through getLatitude() and getLongitude()
     * rather than directly.
     */
    public GeoLoc _geoloc;

    public Map<String, String> wikiTitle;
    public Map<String, String> wikiUri;
    public Map<String, String> wikiAbstract;

    public String bookingURL;
    public float bookingReviewsScore;
    public int bookingReviewsCount;
    public int bookingRating;
    public float bookingPriceMin;
    public float bookingPriceMax;

    public static class GeoLoc {
        public float lat;
        public float lng;
    }

    /**
     * A missing position gives 0 for both coordinates, which cannot be told apart from a real
     * point at 0,0.
     */
    public float getLatitude() {
        return _geoloc != null ? _geoloc.lat : 0f;
    }

    public float getLongitude() {
        return _geoloc != null ? _geoloc.lng : 0f;
    }
}

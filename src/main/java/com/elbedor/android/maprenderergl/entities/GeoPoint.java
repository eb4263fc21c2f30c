/*
 * Immutable latitude/longitude pair stored as given, with no range check; equals is not
 * overridden.
 */
package com.elbedor.android.maprenderergl.entities;

/**
 * A point on the map as the renderer hands it over.
 */
public class GeoPoint {

    private final double lat;
    private final double lon;

    public GeoPoint(double lat, double lon) {
        this.lat = lat;
        this.lon = lon;
    }

    public double getLat() {
        return lat;
    }

    public double getLon() {
        return lon;
    }
}

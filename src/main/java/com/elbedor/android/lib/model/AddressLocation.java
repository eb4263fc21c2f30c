/*
 * Keeps an immutable house-number record: its table row id, a display label and its coordinates.
 * getPoint turns the coordinates into a GeoPoint for distance work.
 */
package com.elbedor.android.lib.model;

/**
 * A house number of a street of an old-format map: its row in the map's address table, its label
 * ("Main Street 12") and its position.
 */
public class AddressLocation {

    private final long rowId;
    private final String label;
    private final double latitude;
    private final double longitude;

    public AddressLocation(long rowId, String label, double latitude, double longitude) {
        this.rowId = rowId;
        this.label = label;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public long getRowId() {
        return rowId;
    }

    public String getLabel() {
        return label;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /**
     * Builds a new GeoPoint on every call instead of caching one, so each caller gets a separate
     * object.
     */
    public GeoPoint getPoint() {
        return new GeoPoint(latitude, longitude);
    }
}

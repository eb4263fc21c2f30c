/*
 * Stores a latitude and longitude box and tests whether a point lies in it.
 */
package com.elbedor.android.lib.maps;

/**
 * The extent of a map in degrees.
 */
public class MapBoundary {

    private final double minLat;
    private final double minLon;
    private final double maxLat;
    private final double maxLon;

    public MapBoundary(double minLat, double minLon, double maxLat, double maxLon) {
        this.minLat = minLat;
        this.minLon = minLon;
        this.maxLat = maxLat;
        this.maxLon = maxLon;
    }

    public boolean contains(double lat, double lon) {
        // All four edges are inclusive, so (48, 11) lies in a box from (48, 11) to (49, 12); a box
        // with minLon above maxLon contains no point.
        return lat >= minLat && lat <= maxLat && lon >= minLon && lon <= maxLon;
    }
}

/*
 * Stores an immutable coordinate pair, built from doubles, floats or an Android Location. It
 * measures the great-circle distance to another point, treating the Earth as a sphere.
 */
package com.elbedor.android.lib.model;

import android.location.Location;

/**
 * A point given by latitude and longitude in degrees.
 */
public class GeoPoint {

    /**
     * Mean Earth radius in metres; the result of distanceToMeters scales linearly with it.
     */
    private static final double EARTH_RADIUS_METERS = 6371008.8;

    private final double latitude;
    private final double longitude;

    public GeoPoint(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /**
     * Widens float coordinates to double, which keeps the float's binary value rather than the
     * decimal it came from: 52.52f becomes 52.52000045776367.
     */
    public GeoPoint(float latitude, float longitude) {
        this((double) latitude, (double) longitude);
    }

    public GeoPoint(Location location) {
        this(location.getLatitude(), location.getLongitude());
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /**
     * The great-circle (haversine) distance.
     */
    public double distanceToMeters(GeoPoint other) {
        double dLat = Math.toRadians(other.latitude - latitude);
        double dLon = Math.toRadians(other.longitude - longitude);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(latitude)) * Math.cos(Math.toRadians(other.latitude)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        // a is the haversine of the central angle, and atan2 turns it into that angle, staying
        // stable near zero. Two equal points give 0 m, and points one degree of latitude apart
        // give about 111,195 m.
        return 2 * EARTH_RADIUS_METERS * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    @Override
    public String toString() {
        return latitude + "," + longitude;
    }
}

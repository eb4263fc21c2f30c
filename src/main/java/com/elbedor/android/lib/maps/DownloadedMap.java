/*
 * Extends Map with the device-only state of a downloaded map: a fixed support status and the
 * camera position last shown.
 */
package com.elbedor.android.lib.maps;

import com.elbedor.android.lib.Const;

/**
 * A map on the device: the catalogue version it was downloaded in, how well this app supports it
 * and the camera it was last shown with.
 */
public class DownloadedMap extends Map {

    /**
     * Public and mutable so callers can update the last camera state in place, unlike
     * supportStatus, which is fixed at construction.
     */
    public double last_lat;
    public double last_long;
    public double last_zoom;
    public double last_azimuth;
    public double last_elevation;

    private final Const.MapSupportStatus supportStatus;

    public DownloadedMap(int mapId, String name, String nameLocalized, String fileNamePrefix, Const.MapSupportStatus supportStatus) {
        super(mapId, name, nameLocalized, fileNamePrefix);
        this.supportStatus = supportStatus;
    }

    public Const.MapSupportStatus getSupportStatus() {
        return supportStatus;
    }
}

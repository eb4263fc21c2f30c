/*
 * Holds one nearby guide's map id; the boxed Integer stays null if the JSON has none.
 */
package com.elbedor.android.lib.hub.entities;

import com.google.gson.annotations.Expose;

/**
 * A guide the hub lists near a location.
 */
public class HubNearbyMap {

    @Expose
    Integer mapId;

    public Integer getMapId() {
        return mapId;
    }
}

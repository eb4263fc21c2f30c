/*
 * Holds the hub's list of nearby guides, each carrying only a map id; the list stays null if the
 * JSON has none.
 */
package com.elbedor.android.lib.hub.responses;

import com.elbedor.android.lib.hub.entities.HubNearbyMap;
import com.google.gson.annotations.Expose;

import java.util.List;

/**
 * The guides near a location, nearest first.
 */
public class NearbyMapsResponse extends ElbedorHubResponse {

    @Expose
    List<HubNearbyMap> nearbyMaps;

    public List<HubNearbyMap> getNearbyMaps() {
        return nearbyMaps;
    }
}

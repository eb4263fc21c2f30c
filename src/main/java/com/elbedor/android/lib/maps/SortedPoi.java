/*
 * Holds one search hit: a map object, an address or an article, with a distance fixed when it is
 * built. Its display name comes from whichever of these is set.
 */
package com.elbedor.android.lib.maps;

import com.elbedor.android.lib.model.AddressLocation;
import com.elbedor.android.lib.model.WikipediaEntry;

/**
 * A search result: a map object, or a house number of a street (address, with its street as
 * poi), with its article and its distance from the search centre (-1 without one).
 */
public class SortedPoi {

    public Poi poi;
    public AddressLocation address;
    public WikipediaEntry wikipediaEntry;
    private final double distance;

    public SortedPoi(Poi poi, AddressLocation address, WikipediaEntry wikipediaEntry, double distance) {
        this.poi = poi;
        this.address = address;
        this.wikipediaEntry = wikipediaEntry;
        this.distance = distance;
    }

    /**
     * Picks the name in order of precedence. An address label wins over the map object's name,
     * which wins over the article title with English fallback. With none of them set, the empty
     * string is returned.
     */
    public String getIName() {
        if (address != null) {
            return address.getLabel();
        }
        if (poi != null) {
            return poi.getIName();
        }
        return wikipediaEntry != null ? wikipediaEntry.getIName(true) : "";
    }

    public double getDistance() {
        return distance;
    }
}

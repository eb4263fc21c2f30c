/*
 * Holds a guide's map and article sizes in bytes, taken either from catalogue megabytes or from an
 * AvailableMap. It formats them for display through StringHelper.
 */
package com.elbedor.android.lib.model;

import com.elbedor.android.lib.common.helpers.StringHelper;
import com.elbedor.android.lib.maps.AvailableMap;

/**
 * The download size of a guide: its map and its articles in the device language.
 */
public class GuideSize {

    private final long mapSizeByte;
    private final long wikiSizeByte;

    /**
     * Sizes in MB as the catalogue lists them.
     */
    public GuideSize(double mapSizeMB, double wikiSizeMB) {
        // Converts decimal megabytes to bytes (1 MB = 1,000,000 bytes) and truncates toward zero,
        // so 12.3456789 MB becomes 12,345,678 bytes.
        this.mapSizeByte = (long) (mapSizeMB * 1000 * 1000);
        this.wikiSizeByte = (long) (wikiSizeMB * 1000 * 1000);
    }

    public GuideSize(AvailableMap map) {
        this.mapSizeByte = map.getMapSize();
        this.wikiSizeByte = map.getWikiSizeLocalized();
    }

    public long getMapSizeByte() {
        return mapSizeByte;
    }

    public long getWikiSizeByte() {
        return wikiSizeByte;
    }

    public long getTotalSizeByte() {
        // Both parts added together; getTotalSizeMB formats this same sum.
        return mapSizeByte + wikiSizeByte;
    }

    public String getMapSizeMB() {
        return StringHelper.formatFileSize(mapSizeByte);
    }

    public String getTotalSizeMB() {
        return StringHelper.formatFileSize(getTotalSizeByte());
    }
}

/*
 * Describes a downloadable map entry: its base Map file-name prefix is derived from the zip name,
 * and sizes are scaled by 1,000,000 and stored as whole numbers. Country and name getters fall
 * back to the non-localized value when the localized one is empty.
 */
package com.elbedor.android.lib.maps;

import com.elbedor.android.lib.Const;
import com.elbedor.android.lib.common.helpers.StringHelper;

/**
 * default representation of a map
 */

public class AvailableMap extends Map {

    private String zipFileName;
    private int version;
    private long mapDate;
    private String country;
    private String iCountry;
    private int wikiArticlesLocalized;
    private int replacedBy;
    private long mapSize;
    private long wikiSizeLocalized;

    /**
     * A null zip name becomes an empty string, and the prefix comes from trimFileNameExtensions,
     * so "vienna.ulmbin.zip" gives prefix "vienna", while an empty name or one without
     * ".ulmbin.zip" gives a null prefix.
     */
    public AvailableMap(int id, String name_en, String name_localized, int wikiArticlesLocalized, String zipFileName, int version, long mapDate, String country, String iCountry, int replacedBy, double mapSize, double wikiSizeLocalized) {
        super(id, name_en, name_localized, trimFileNameExtensions(zipFileName == null ? "" : zipFileName));

        this.zipFileName = zipFileName == null ? "" : zipFileName;
        this.version = version;
        this.mapDate = mapDate;
        this.country = country;
        this.iCountry = iCountry;
        this.wikiArticlesLocalized = wikiArticlesLocalized;
        this.replacedBy = replacedBy;
        // The double is multiplied and truncated toward zero, e.g. 12.5 becomes 12500000 and
        // 0.0000015 becomes 1.
        this.mapSize = (long) (mapSize * 1000 * 1000);
        this.wikiSizeLocalized = (long) (wikiSizeLocalized * 1000 * 1000);
    }

    public String getDownloadUrl() {
        // The zip name is appended as is, so an empty name yields the bare base URL.
        return Const.DOWNLOAD_URL_MAPS + zipFileName;
    }

    public String getZipFileName() {
        return zipFileName;
    }

    public int getVersion() {
        return version;
    }

    public long getMapDate() {
        return mapDate;
    }

    public String getCountry() {
        return country;
    }

    public String getICountry() {
        // Falls back to country when the localized country is empty as judged by
        // StringHelper.isEmpty.
        return StringHelper.isEmpty(iCountry) ? country : iCountry;
    }

    public int getWikiArticlesCountLocalized() {
        return wikiArticlesLocalized;
    }

    public int getReplacedBy() {
        return replacedBy;
    }

    public long getMapSize() {
        return mapSize;
    }

    public long getWikiSizeLocalized() {
        return wikiSizeLocalized;
    }
}

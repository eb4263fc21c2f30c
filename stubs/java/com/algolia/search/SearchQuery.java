/*
 * Stand-in for the Algolia offline search SDK's query (see Index.java).
 */
package com.algolia.search;

public class SearchQuery {

    final String query;
    int page = 0;
    int hitsPerPage = 20;
    Double aroundLat;
    Double aroundLng;
    String numericFilters;

    public SearchQuery(String query) {
        this.query = query == null ? "" : query;
    }

    public SearchQuery setPage(int page) {
        this.page = page;
        return this;
    }

    public SearchQuery setHitsPerPage(int hitsPerPage) {
        this.hitsPerPage = hitsPerPage;
        return this;
    }

    /**
     * Ranks the hits by their distance from this point (their "_geoloc").
     */
    public SearchQuery aroundLatitudeLongitude(double lat, double lng) {
        // No radius limits the hits here; Algolia also keeps only hits within aroundRadius, which
        // is automatic by default.
        this.aroundLat = lat;
        this.aroundLng = lng;
        return this;
    }

    /**
     * Keeps only hits matching one of the comma-separated conditions "attribute=number".
     */
    public SearchQuery setNumericFilters(String numericFilters) {
        this.numericFilters = numericFilters;
        return this;
    }
}

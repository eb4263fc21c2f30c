/*
 * Stand-in for the Algolia offline search SDK's result (see Index.java).
 */
package com.algolia.search;

import org.json.JSONObject;

import java.util.List;

public class SearchResult {

    public final List<JSONObject> hits;
    public final int nbHits;
    public final int page;

    SearchResult(List<JSONObject> hits, int nbHits, int page) {
        this.hits = hits;
        this.nbHits = nbHits;
        this.page = page;
    }
}

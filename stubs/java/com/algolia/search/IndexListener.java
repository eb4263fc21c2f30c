/*
 * Stand-in for the Algolia offline search SDK (com.algolia.search), which is not served: the
 * members the app calls. See Index.java.
 */
package com.algolia.search;

import java.util.List;

public interface IndexListener {

    void publishChangesResult(Index index, String objectId, boolean succeeded);

    void searchResult(Index index, SearchResult result, SearchQuery query);

    void batchSearchResults(Index index, List results, List queries);
}

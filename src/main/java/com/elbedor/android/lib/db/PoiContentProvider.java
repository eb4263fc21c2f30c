/*
 * Serves search suggestions for points of interest and addresses on the map last set through
 * setCurrentMapId. The last path segment of a suggestion URI, lowercased, goes to PoiProvider as a
 * first-page search. Each result becomes a MatrixCursor row in the SearchManager suggestion
 * columns, holding an encoded id, a title, a type name, an icon and an intent-data URI naming the
 * map and the poi or address. The write methods change nothing, and getType returns null.
 */
package com.elbedor.android.lib.db;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.net.Uri.Builder;
import android.provider.BaseColumns;

import com.elbedor.android.lib.CityMaps2GoApplication;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.common.exceptions.NotAvailableException;
import com.elbedor.android.lib.common.tracking.GoogleAnalyticsTracking;
import com.elbedor.android.lib.maps.PoiProvider;
import com.elbedor.android.lib.maps.PoiType;
import com.elbedor.android.lib.maps.SortedPoi;
import com.elbedor.android.lib.ui.activities.InGuideSearchActivity;

import java.util.List;

public class PoiContentProvider extends ContentProvider {

    private static final int POI_SUGGESTIONS = 200;
    private static final String[] COLUMNS = new String[] { BaseColumns._ID,
        SearchManager.SUGGEST_COLUMN_TEXT_1, SearchManager.SUGGEST_COLUMN_TEXT_2,
        SearchManager.SUGGEST_COLUMN_ICON_1, SearchManager.SUGGEST_COLUMN_INTENT_DATA };
    /**
     * Built on the first getUriMatcher call, because the authority is taken from the application
     * id.
     */
    private static UriMatcher _sURIMatcher = null;

    // map the search suggestions are looked up in
    private static int currentMapId;

    public static String getAuthority() {
        return CityMaps2GoApplication.get().getApplicationId() + ".pois";
    }

    public static UriMatcher getUriMatcher() {
        if(_sURIMatcher == null) {
            _sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);
            // Only this path is registered; the * matches one segment, which holds the typed query
            // text.
            _sURIMatcher.addURI(getAuthority(), "pois/search_suggest_query/*", POI_SUGGESTIONS);
        }
        return _sURIMatcher;
    }

    @Override
    public boolean onCreate() {
        return false;
    }

    @Override
    public String getType(final Uri uri) {
        return null;
    }

    @Override
    public Cursor query(final Uri uri, final String[] projection, final String selection,
            final String[] selectionArgs, final String sortOrder) {
        Logger.d("PoiContentProvider.query");
        int uriMatch = getUriMatcher().match(uri);
        switch(uriMatch) {
        case POI_SUGGESTIONS:
            String pattern = uri.getLastPathSegment().toLowerCase();
            try {
                List<SortedPoi> sortedPois = PoiProvider.getInstance(getContext()).processSearchRequest(pattern, currentMapId, null, InGuideSearchActivity.Pagination.FirstPage);
                MatrixCursor cursor = new MatrixCursor(COLUMNS);
                for(SortedPoi current: sortedPois) {
                    Long id;
                    // Ids are encoded so the last decimal digit tells the kind of result: poi id 7
                    // gives 70, address row 7 gives 71. Results with neither a poi nor an address
                    // are skipped.
                    if(current.poi != null) {
                        id = (current.poi.getId()) * 10L;
                    }
                    else if(current.address != null) {
                        id = (current.address.getRowId()) * 10L + 1L;
                    }
                    else {
                        continue;
                    }
                    String line1 = current.getIName();
                    String line2 = null;
                    int icon = R.drawable.emptycat;

                    // The intent data starts from the authority string parsed as a URI, then
                    // carries mapId plus poiId or addressId as query parameters.
                    Builder intentDataBuilder = Uri.parse(getAuthority()).buildUpon();
                    intentDataBuilder.appendQueryParameter("mapId", Integer.toString(currentMapId));
                    if(current.poi != null) {
                        intentDataBuilder.appendQueryParameter("poiId", Long.toString(current.poi.getId()));
                    }
                    if(current.address != null) {
                        intentDataBuilder.appendQueryParameter("addressId", Long.toString(current.address.getRowId()));
                    }
                    // The second line and the icon come from the poi's type when it has one;
                    // addresses keep a null second line and the default empty-category icon.
                    PoiType poiType = current.poi != null ? current.poi.getType() : null;
                    if(current.poi != null) {
                        if(poiType != null) {
                            line2 = poiType.getName();
                            icon = poiType.getDrawableResource();
                        }
                    }
                    else if (current.address != null) {
                        // TODO - what does the address mean for line2 and the icon?
                    }
                    cursor.addRow(new Object[]{ id, line1, line2, icon, intentDataBuilder.build()});
                }
                return cursor;
            }
            catch (NotAvailableException e) {
                // There is no return or break after tracking and logging, so control falls through
                // to default and null is returned.
                GoogleAnalyticsTracking.exception(e, false);
                Logger.e("PoiContentProvider.query", e);
            }
        default:
            return null;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    /**
     * Sets the static map id that every later suggestion query searches and writes into its intent
     * data; it stays 0 until this is first called.
     */
    public static void setCurrentMapId(int mapId) {
        currentMapId = mapId;
    }
}

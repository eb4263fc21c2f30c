/*
 * Serves the catalogue as cursors built from hand-written SQL on a read-only database. The static
 * builders create the URIs that query() later reads back through the same parameter names, so both
 * sides must change together. The matcher and the database are made on first use in db(), not in
 * onCreate(). Each matched path selects its own SQL, and values are bound as ? arguments in the
 * order the placeholders appear. All writes are refused.
 */
package com.elbedor.android.lib.db;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import com.elbedor.android.lib.CityMaps2GoApplication;
import com.elbedor.android.lib.common.helpers.DeviceHelper;
import com.elbedor.android.lib.common.helpers.StringHelper;
import com.elbedor.android.lib.maps.MapProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * The guide catalogue (MapProvider's available-maps database) for the catalogue screens, under
 * content://&lt;applicationId&gt;.availablemaps/: continents, countries?continent=,
 * states?country=, maptypes?country=[&amp;state=], maps?[continent=][&amp;country=][&amp;state=]
 * [&amp;maptype=][&amp;query=], and search_suggest_query/&lt;text&gt; for the guide-name search box.
 * Names come in the device language, falling back to English; a search matches the guides'
 * names in every language, ignoring case and accents. Maps replaced by another are not listed.
 */
public class AvailableMapsProvider extends ContentProvider {

    /**
     * Used as the intent action of every suggestion row, so a tapped suggestion reaches whatever
     * handles this action, with the map's URI as its data.
     */
    public static final String SUGGESTION_CLICK_ACTION = "com.elbedor.availablemapssuggestionclick";

    /**
     * Codes returned by the matcher. Both the bare suggest path and the path with typed text map
     * to SUGGESTIONS.
     */
    private static final int CONTINENTS = 1, COUNTRIES = 2, STATES = 3, MAPTYPES = 4, MAPS = 5, SUGGESTIONS = 6;
    private static final String PARAM_CONTINENT = "continent", PARAM_COUNTRY = "country", PARAM_STATE = "state", PARAM_MAPTYPE = "maptype";

    private UriMatcher matcher;
    private SQLiteDatabase db;

    /**
     * The authority is "<applicationId>.availablemaps", computed on every call. It must match the
     * authority the provider is declared under, or the URIs resolve nowhere.
     */
    private static Uri.Builder base() {
        return new Uri.Builder().scheme("content").authority(CityMaps2GoApplication.get().getApplicationId() + ".availablemaps");
    }

    public static Uri getContentUriContinents() {
        return base().appendPath("continents").build();
    }

    public static Uri getContentUri() {
        return base().appendPath("maps").build();
    }

    public static Uri buildCountryListUri(String continentId) {
        return base().appendPath("countries").appendQueryParameter(PARAM_CONTINENT, continentId).build();
    }

    public static Uri buildStateListUri(String countryId) {
        return base().appendPath("states").appendQueryParameter(PARAM_COUNTRY, countryId).build();
    }

    public static Uri buildMapTypeUri(String countryId) {
        return base().appendPath("maptypes").appendQueryParameter(PARAM_COUNTRY, countryId).build();
    }

    public static Uri buildMapTypeUri(String countryId, String stateId) {
        // Adds the state to the country URI, for example maptypes?country=12&state=3.
        return buildMapTypeUri(countryId).buildUpon().appendQueryParameter(PARAM_STATE, stateId).build();
    }

    /**
     * The maps of an area; null parts are left out.
     */
    public static Uri buildMapsUri(String continentId, String countryId, String stateId, String mapTypeId) {
        // Parameters are added in the order continent, country, state, maptype. With continent
        // "eu" and only map type "2", the result is maps?continent=eu&maptype=2.
        Uri.Builder b = getContentUri().buildUpon();
        String[][] params = {{PARAM_CONTINENT, continentId}, {PARAM_COUNTRY, countryId}, {PARAM_STATE, stateId}, {PARAM_MAPTYPE, mapTypeId}};
        for (String[] param : params) {
            if (param[1] != null) {
                b.appendQueryParameter(param[0], param[1]);
            }
        }
        return b.build();
    }

    public static String getContinentId(Uri uri) {
        return uri.getQueryParameter(PARAM_CONTINENT);
    }

    public static String getCountryId(Uri uri) {
        return uri.getQueryParameter(PARAM_COUNTRY);
    }

    public static String getStateId(Uri uri) {
        return uri.getQueryParameter(PARAM_STATE);
    }

    @Override
    public boolean onCreate() {
        // Returns at once; the matcher and the database wait for the first call of db().
        return true;
    }

    /**
     * Synchronized so concurrent binder threads build the matcher and open the database only once.
     * The database then stays open for the provider's lifetime. query() and getType() both call
     * this first because the matcher is null until then.
     */
    private synchronized SQLiteDatabase db() {
        if (matcher == null) {
            String authority = base().build().getAuthority();
            matcher = new UriMatcher(UriMatcher.NO_MATCH);
            matcher.addURI(authority, "continents", CONTINENTS);
            matcher.addURI(authority, "countries", COUNTRIES);
            matcher.addURI(authority, "states", STATES);
            matcher.addURI(authority, "maptypes", MAPTYPES);
            matcher.addURI(authority, "maps", MAPS);
            matcher.addURI(authority, SearchManager.SUGGEST_URI_PATH_QUERY, SUGGESTIONS);
            matcher.addURI(authority, SearchManager.SUGGEST_URI_PATH_QUERY + "/*", SUGGESTIONS);
        }
        if (db == null) {
            db = SQLiteDatabase.openDatabase(MapProvider.getInstance().getAvailableMapsDbPath(), null, SQLiteDatabase.OPEN_READONLY);
        }
        return db;
    }

    /**
     * Produces an SQL expression from the upper-cased device language. For German and NAME it
     * gives IFNULL(NAME_DE, NAME_EN), so a missing translation shows the English name.
     */
    private static String localized(String column) {
        return "IFNULL(" + column + "_" + DeviceHelper.getCurrentLanguageConstant().getLang().toUpperCase() + ", " + column + "_EN)";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = db();
        List<String> args = new ArrayList<>();
        String sql;
        String lang = DeviceHelper.getCurrentLanguageConstant().getLang().toUpperCase();
        switch (matcher.match(uri)) {
            case CONTINENTS:
                // Lists only continents that have at least one map in one of their countries.
                sql = "SELECT rowid AS _id, CONTINENT_ID, " + localized("NAME") + " AS continent_name_localized FROM CONTINENTS t"
                        + " WHERE EXISTS (SELECT 1 FROM MAPS m JOIN COUNTRIES c ON c.COUNTRY_ID = m.COUNTRY_ID WHERE c.CONTINENT_ID = t.CONTINENT_ID)"
                        + " ORDER BY continent_name_localized";
                break;
            case COUNTRIES:
                // Unlike continents and map types, countries are listed whether or not they have
                // maps.
                sql = "SELECT rowid AS _id, COUNTRY_ID, ISO_CODE, " + localized("NAME") + " AS country_name_localized FROM COUNTRIES"
                        + " WHERE CONTINENT_ID = ? ORDER BY country_name_localized";
                args.add(getContinentId(uri));
                break;
            case STATES:
                sql = "SELECT rowid AS _id, STATE_ID AS state_id, " + localized("NAME") + " AS state_name_localized FROM STATES"
                        + " WHERE COUNTRY_ID = ? ORDER BY state_name_localized";
                args.add(getCountryId(uri));
                break;
            case MAPTYPES:
                sql = "SELECT t.rowid AS _id, t.MAPTYPE_ID AS maptype_id, " + localized("t.NAME") + " AS maptype_name_localized FROM MAPTYPES t"
                        + " WHERE EXISTS (SELECT 1 FROM MAPS m WHERE m.MAPTYPE_ID = t.MAPTYPE_ID AND m.COUNTRY_ID = ?"
                        + (getStateId(uri) != null ? " AND m.STATE_ID = ?" : "") + ") ORDER BY maptype_name_localized";
                args.add(getCountryId(uri));
                if (getStateId(uri) != null) {
                    args.add(getStateId(uri));
                }
                break;
            case MAPS:
            case SUGGESTIONS: {
                // Lists and suggestions share the filters and the search and differ only in the
                // columns they select.
                boolean suggestions = matcher.match(uri) == SUGGESTIONS;
                List<String> where = new ArrayList<>();
                where.add("m.REPLACED_BY = 0");
                // The continent is matched on the joined country row c; the other filters are
                // matched on the map row m.
                String[][] filters = {{"c.CONTINENT_ID", getContinentId(uri)}, {"m.COUNTRY_ID", getCountryId(uri)},
                        {"m.STATE_ID", getStateId(uri)}, {"m.MAPTYPE_ID", uri.getQueryParameter(PARAM_MAPTYPE)}};
                for (String[] filter : filters) {
                    if (filter[1] != null) {
                        where.add(filter[0] + " = ?");
                        args.add(filter[1]);
                    }
                }
                // Suggestions carry the typed text as the last path segment
                // (search_suggest_query/berl). The bare path gives "", which becomes "%%" and
                // matches every map. Lists read the query parameter instead, and without one no
                // search condition is added.
                String search = suggestions ? (uri.getPathSegments().size() > 1 ? uri.getLastPathSegment() : "")
                        : uri.getQueryParameter(SearchManager.QUERY);
                if (search != null) {
                    where.add("m.SEARCH_TEXT LIKE ?");
                    // Wrapped in % so the term may appear anywhere in SEARCH_TEXT: "Zürich "
                    // becomes "%zurich%".
                    args.add("%" + StringHelper.normalizeSearchTerm(search) + "%");
                }
                // LEFT JOIN keeps maps without a state, whose state name is then null. ORDER BY 3
                // sorts on the third selected column: the country name for suggestions (after _id
                // and the map name) and the map name for lists (after _id and MAP_ID).
                String from = " FROM MAPS m JOIN COUNTRIES c ON c.COUNTRY_ID = m.COUNTRY_ID LEFT JOIN STATES s ON s.STATE_ID = m.STATE_ID"
                        + " WHERE " + TextUtils.join(" AND ", where) + " ORDER BY 3";
                if (suggestions) {
                    // The intent data is built per row in SQL from the maps URI, a slash and the
                    // map id, for example .../maps/42. The search framework puts it into the
                    // suggestion's intent.
                    sql = "SELECT m.MAP_ID AS _id, " + localized("m.NAME") + " AS " + SearchManager.SUGGEST_COLUMN_TEXT_1 + ", "
                            + localized("c.NAME") + " AS " + SearchManager.SUGGEST_COLUMN_TEXT_2 + ", '" + SUGGESTION_CLICK_ACTION + "' AS "
                            + SearchManager.SUGGEST_COLUMN_INTENT_ACTION + ", '" + getContentUri() + "/' || m.MAP_ID AS "
                            + SearchManager.SUGGEST_COLUMN_INTENT_DATA + from;
                } else {
                    // Wiki count and size fall back to 0, not to English, when the device language
                    // has no value.
                    sql = "SELECT m.MAP_ID AS _id, m.MAP_ID, " + localized("m.NAME") + " AS map_name_localized, " + localized("s.NAME")
                            + " AS state_name_localized, " + localized("c.NAME") + " AS country_name_localized, IFNULL(m.WIKI_COUNT_" + lang
                            + ", 0) AS wiki_count_localized, m.R_FILE_SIZE, IFNULL(m.WIKI_SIZE_" + lang + ", 0) AS wiki_size_localized" + from;
                }
                break;
            }
            default:
                return null;
        }
        if (projection != null) {
            // A projection wraps the chosen query as a subquery, so callers pick from the alias
            // names above, such as map_name_localized.
            sql = "SELECT " + TextUtils.join(", ", projection) + " FROM (" + sql + ")";
        }
        Cursor c = db.rawQuery(sql, args.toArray(new String[0]));
        // Registers the URI so that observers notified on it reload; nothing in this provider
        // sends such a notification.
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public String getType(Uri uri) {
        // Called only to build the matcher, which getType() may need before any query has run.
        db();
        // Other paths get a directory type ending in their last segment, for example
        // vnd.android.cursor.dir/vnd.<authority>.maps.
        return matcher.match(uri) == SUGGESTIONS ? SearchManager.SUGGEST_MIME_TYPE : "vnd.android.cursor.dir/vnd." + uri.getAuthority() + "." + uri.getLastPathSegment();
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("the catalogue is read-only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("the catalogue is read-only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("the catalogue is read-only");
    }
}

/*
 * Opens each downloaded map's data on first use and keeps it in openMaps until closeMap, choosing
 * between a search Index and SQL over the map's database by whether the map's .idx file exists.
 * The category table poiTypes is filled from the bundled JSON at construction and extended with an
 * old-format map's obj_type rows when that map opens, so ids are shared by all maps.
 * processSearchRequest turns a query into an index search with paging or into LIKE queries, then
 * stores the hits under a key of query and list kind, which getRememberedResults reads and
 * cleanResultMemoryExcept prunes. MapProvider.init has to run before a map is opened.
 */
package com.elbedor.android.lib.maps;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.algolia.search.Index;
import com.algolia.search.SearchQuery;
import com.algolia.search.SearchResult;
import com.elbedor.algolia.model.MapObjectCategoriesIndexable;
import com.elbedor.algolia.model.MapObjectIndexable;
import com.elbedor.android.lib.CityMaps2GoApplication;
import com.elbedor.android.lib.Const;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.common.Language;
import com.elbedor.android.lib.common.exceptions.ElbedorException;
import com.elbedor.android.lib.common.exceptions.NotAvailableException;
import com.elbedor.android.lib.common.helpers.DeviceHelper;
import com.elbedor.android.lib.common.helpers.FileHelper;
import com.elbedor.android.lib.common.helpers.ResourcesHelper;
import com.elbedor.android.lib.common.helpers.StringHelper;
import com.elbedor.android.lib.model.AddressLocation;
import com.elbedor.android.lib.model.Boundary;
import com.elbedor.android.lib.model.GeoPoint;
import com.elbedor.android.lib.model.Recommendation;
import com.elbedor.android.lib.model.WikipediaEntry;
import com.elbedor.android.lib.ui.activities.InGuideSearchActivity;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The map objects of the downloaded guides. A new-format map keeps them in its search index (the
 * .idx file, with its boundaries in the .bidx file), an old-format map in its database (table
 * mm_object with obj_type, wikipedia, address and boundary, and an optional add-on database).
 * Both keep their recommendations in their database. The categories of map objects ship with the
 * app (assets/categories.json); an old-format map adds its object types. Search results are kept
 * per query until a new query replaces them.
 */
public class PoiProvider {

    /**
     * Suffix of an old-format map's add-on database; MapProvider checks for the same file.
     */
    public static final String ADDON_DB_SUFFIX = ".ulmdbAddon";
    /**
     * Alias under which the add-on is attached; the join in queryOldPois refers to
     * addondb.mm_object.
     */
    private static final String ADDON_DB_NAME = "addondb";
    private static final int PAGE_SIZE = 50;
    /**
     * Cap on rows per old-format query, both for objects and for the streets of an address search.
     */
    private static final int OLD_MAP_MAX_RESULTS = 200;
    /**
     * The order here fixes the cursor indices in queryOldPois: index 0 is the id, these columns
     * are 1 to 19, the booking columns 20 to 25.
     */
    private static final String[] OLD_POI_COLUMNS = {"object_name", "object_name_en", "object_name_de", "object_name_fr", "object_name_es",
            "object_name_it", "obj_type", "cuisine", "denomination", "operator", "phone", "website", "opening_hours", "addrstreet",
            "addrpostcode", "addrhouseno", "latitude", "longitude", "boundary_id"};

    private static PoiProvider instance;

    private final Context context;
    private final Gson gson = new Gson();
    /**
     * Keyed by cat1 id for the bundled categories and by obj_type_id for old-format rows; a map
     * opened later overwrites an equal id.
     */
    private final HashMap<Integer, PoiType> poiTypes = new HashMap<>();
    /**
     * Only bundled categories without a parent; old-format types never enter it.
     */
    private final List<PoiType> firstLevelTypes = new ArrayList<>();
    /**
     * One entry per map opened by getMapData, removed by closeMap.
     */
    private final HashMap<Integer, MapData> openMaps = new HashMap<>();
    /**
     * Results per memoryKey; later pages append to the list begun at page 0.
     */
    private final HashMap<String, List<SortedPoi>> resultMemory = new HashMap<>();
    /**
     * The page the next NextPage request of a key asks for.
     */
    private final HashMap<String, Integer> nextPages = new HashMap<>();

    /**
     * The open data of one downloaded map.
     */
    private static class MapData {
        /**
         * Opened read-write and closed by closeMap, or when opening the indexes fails.
         */
        SQLiteDatabase db;
        /**
         * True only for old-format maps whose add-on file was attached.
         */
        boolean hasAddon;
        /**
         * Non-null exactly for new-format maps; every query branches on it.
         */
        Index index;
        /**
         * Null when the map has no .bidx file.
         */
        Index boundaries;
    }

    public static synchronized void init(Context context) {
        // Replaces any earlier provider together with its open maps and remembered results;
        // getInstance returns null before the first call.
        instance = new PoiProvider(context.getApplicationContext());
    }

    public static PoiProvider getInstance() {
        return instance;
    }

    public static PoiProvider getInstance(Context context) {
        return instance;
    }

    private PoiProvider(Context context) {
        this.context = context;
        try {
            List<MapObjectCategoriesIndexable> categories = gson.fromJson(FileHelper.getAssetsFileAsString(context, "categories.json"),
                    new TypeToken<List<MapObjectCategoriesIndexable>>() { }.getType());
            for (MapObjectCategoriesIndexable category : categories) {
                PoiType type = new PoiType(category);
                poiTypes.put(type.getCat1_id(), type);
                // A parent of -1 with a positive id marks a first-level category.
                if (type.getParent_id() == -1 && type.getCat1_id() > 0) {
                    firstLevelTypes.add(type);
                }
            }
        } catch (IOException e) {
            // An unreadable asset leaves both category tables empty.
            Logger.e("PoiProvider", e);
        }
    }

    public static double getDistance(GeoPoint from, GeoPoint to) {
        return from.distanceToMeters(to);
    }

    // ---------------------------------------------------------------- categories

    public synchronized PoiType getPoiType(int id) {
        return poiTypes.get(id);
    }

    public List<PoiType> getPoitypeCacheFirstLevel() {
        return firstLevelTypes;
    }

    /**
     * The icon of a category, emptycat for one without its own.
     */
    public int getCategoryImage(int cat1Id) {
        return ResourcesHelper.getDrawableResource(context, "mapcat_" + cat1Id, R.drawable.emptycat);
    }

    /**
     * The ids of the object types a category stands for: itself and every type below it.
     */
    private synchronized Set<Integer> getTypeIdsOf(PoiType category) {
        Set<Integer> ids = new HashSet<>();
        for (java.util.Map.Entry<Integer, PoiType> entry : poiTypes.entrySet()) {
            PoiType type = entry.getValue();
            // A type belongs to the category when its own or its second-level id equals the
            // category's id, or, below, when any ancestor does.
            if (type.getCat1_id() == category.getCat1_id() || type.getCat2_id() == category.getCat1_id()) {
                ids.add(entry.getKey());
                continue;
            }
            // Walks up the parent ids until one is 0 or below or unknown. Example: for category 5,
            // a type whose parent 12 has parent 5 is included.
            for (int parent = type.getParent_id(); parent > 0 && poiTypes.containsKey(parent); parent = poiTypes.get(parent).getParent_id()) {
                if (parent == category.getCat1_id()) {
                    ids.add(entry.getKey());
                    break;
                }
            }
        }
        return ids;
    }

    // ---------------------------------------------------------------- the maps' data

    private synchronized MapData getMapData(int mapId) throws NotAvailableException {
        // Synchronized, so concurrent callers share one MapData per map.
        MapData data = openMaps.get(mapId);
        if (data != null) {
            return data;
        }
        MapProvider mapProvider = MapProvider.getInstance();
        DownloadedMap map = mapProvider.getDownloadedMap(mapId);
        String dir = mapProvider.getLocalMapDirectoryPath();
        data = new MapData();
        data.db = mapProvider.getDownloadedMapDb(map, true);
        try {
            // New format when the .idx file exists; such maps add no object types beyond the
            // bundled categories.
            if (MapProvider.isNewMap(mapId)) {
                data.index = new Index(CityMaps2GoApplication.get(), dir + map.getAlgoliaFileName());
                if (new File(dir + map.getAlgoliaBoundaryFileName()).exists()) {
                    data.boundaries = new Index(CityMaps2GoApplication.get(), dir + map.getAlgoliaBoundaryFileName());
                }
            } else {
                if (new File(dir + map.getFileNamePrefix() + ADDON_DB_SUFFIX).exists()) {
                    // Attached on this cached connection, so the add-on stays available to every
                    // later query of the map.
                    attachAddonDatabase(data.db, map);
                    data.hasAddon = true;
                }
                loadObjectTypes(data.db);
            }
        } catch (IOException e) {
            // The connection is closed and the map is not cached, so the next call tries again.
            data.db.close();
            throw new NotAvailableException(e);
        }
        openMaps.put(mapId, data);
        return data;
    }

    private void loadObjectTypes(SQLiteDatabase db) {
        Language lang = DeviceHelper.getCurrentLanguageConstant();
        Cursor c = db.rawQuery("SELECT obj_type_id, sort_order, do_not_show_in_list, force_own_category, cat1_id, cat1_sort_order, cat1,"
                + " cat1_plural, cat1_do_not_show_in_list, cat1_force_own_category, cat2_id, cat2_sort_order, cat2, cat2_plural,"
                + " cat2_do_not_show_in_list, cat2_force_own_category, cat3, cat3_plural FROM obj_type", null);
        while (c.moveToNext()) {
            // The PoiType constructor takes the 18 columns by position, in SELECT order.
            poiTypes.put(c.getInt(0), new PoiType(lang, c.getInt(0), c.getInt(1), c.getInt(2), c.getInt(3), c.getInt(4), c.getInt(5),
                    c.getString(6), c.getString(7), c.getInt(8), c.getInt(9), c.getInt(10), c.getInt(11), c.getString(12), c.getString(13),
                    c.getInt(14), c.getInt(15), c.getString(16), c.getString(17)));
        }
        c.close();
    }

    /**
     * Closes the data of a map whose files are replaced or removed.
     */
    public synchronized void closeMap(int mapId) {
        // The next getMapData for this id opens the files anew.
        MapData data = openMaps.remove(mapId);
        if (data != null) {
            data.db.close();
        }
    }

    public void attachAddonDatabase(SQLiteDatabase db, Map map) throws NotAvailableException {
        String path = MapProvider.getInstance().getLocalMapDirectoryPath() + map.getFileNamePrefix() + ADDON_DB_SUFFIX;
        if (!new File(path).exists()) {
            throw new NotAvailableException("no add-on database " + path);
        }
        // The path is bound as a parameter while the alias is written into the statement.
        db.execSQL("ATTACH DATABASE ? AS " + ADDON_DB_NAME, new Object[]{path});
    }

    public void detachAddonDatabase(SQLiteDatabase db, Map map) throws NotAvailableException {
        try {
            // Fails when nothing is attached under the alias; the error comes back as
            // NotAvailableException.
            db.execSQL("DETACH DATABASE " + ADDON_DB_NAME);
        } catch (RuntimeException e) {
            throw new NotAvailableException(e);
        }
    }

    // ---------------------------------------------------------------- map objects

    public Poi getPoi(int mapId, long poiId) throws NotAvailableException {
        MapData data = getMapData(mapId);
        if (data.index != null) {
            // Index records are keyed by the object id as a string.
            JSONObject record = data.index.getObject(String.valueOf(poiId));
            if (record == null) {
                throw new NotAvailableException("no poi " + poiId + " in map " + mapId);
            }
            return new Poi(mapId, toIndexable(record));
        }
        // The same lookup for old-format maps, one row at most.
        List<Poi> pois = queryOldPois(mapId, data, "o.mm_object_id = ?", new String[]{String.valueOf(poiId)}, 1);
        if (pois.isEmpty()) {
            throw new NotAvailableException("no poi " + poiId + " in map " + mapId);
        }
        return pois.get(0);
    }

    private MapObjectIndexable toIndexable(JSONObject record) {
        return gson.fromJson(record.toString(), MapObjectIndexable.class);
    }

    /**
     * The main row's value, else the add-on's; the add-on's first where the main row is the
     * placeholder that LegacyHelper puts in for an add-on's own object (empty search text, 0,0).
     */
    private String oldColumn(MapData data, String column) {
        // Example for "phone" with an add-on: "CASE WHEN o.searchtextnorm = '' THEN
        // COALESCE(a.phone, o.phone) ELSE COALESCE(o.phone, a.phone) END"; without one simply
        // "o.phone".
        return data.hasAddon ? "CASE WHEN o.searchtextnorm = '' THEN COALESCE(a." + column + ", o." + column + ") ELSE COALESCE(o."
                + column + ", a." + column + ") END" : "o." + column;
    }

    private List<Poi> queryOldPois(int mapId, MapData data, String where, String[] args, int limit) {
        StringBuilder sql = new StringBuilder("SELECT o.mm_object_id");
        for (String column : OLD_POI_COLUMNS) {
            // Every column goes through oldColumn, so with an add-on the main row and the add-on
            // are merged column by column.
            sql.append(", ").append(oldColumn(data, column));
        }
        if (data.hasAddon) {
            sql.append(", a.booking_url, a.booking_reviews_score, a.booking_reviews_count, a.booking_rating, a.booking_price_min, a.booking_price_max");
        }
        sql.append(" FROM mm_object o");
        if (data.hasAddon) {
            // The LEFT JOIN keeps objects without an add-on row, whose a. columns are then NULL.
            sql.append(" LEFT JOIN " + ADDON_DB_NAME + ".mm_object a ON a.mm_object_id = o.mm_object_id");
        }
        // The where fragment is pasted in as it stands; its values come through args.
        sql.append(" WHERE ").append(where).append(" LIMIT ").append(limit);
        List<Poi> pois = new ArrayList<>();
        Cursor c = data.db.rawQuery(sql.toString(), args);
        while (c.moveToNext()) {
            long id = c.getLong(0);
            WikipediaEntry wiki = null;
            try {
                // One more query per row, for the object's article.
                wiki = getOldWikipediaEntry(data, id);
            } catch (NotAvailableException e) {
                // no article for this object
            }
            // the add-on's booking values, where it has a booking page for the object
            AddonEntry addon = data.hasAddon && !c.isNull(20) ? new AddonEntry(c.getString(20), c.getFloat(21), c.getInt(22), c.getInt(23),
                    c.getFloat(24), c.getFloat(25)) : null;
            // Indices follow OLD_POI_COLUMNS: 7 is obj_type, 17 and 18 latitude and longitude, 19
            // boundary_id.
            pois.add(new Poi(mapId, id, c.getString(1), c.getString(2), c.getString(3), c.getString(4), c.getString(5), c.getString(6),
                    c.getInt(7), c.getString(8), c.getString(9), c.getString(10), c.getString(11), c.getString(12), c.getString(13),
                    c.getString(14), c.getString(15), c.getString(16), c.getFloat(17), c.getFloat(18), c.getInt(19), wiki, addon));
        }
        c.close();
        return pois;
    }

    /**
     * The article of a map object, the object's own where it is given.
     */
    public WikipediaEntry getWikipediaEntry(int mapId, long id, Poi poi) throws ElbedorException {
        // An entry already on the object avoids opening the map.
        if (poi != null && poi.getWikipediaEntry() != null) {
            return poi.getWikipediaEntry();
        }
        MapData data = getMapData(mapId);
        if (data.index != null) {
            WikipediaEntry wiki = getPoi(mapId, id).getWikipediaEntry();
            // A new-format article counts only with a high score; otherwise the object has none.
            if (!wiki.hasHighScore()) {
                throw new NotAvailableException("no article for " + id);
            }
            return wiki;
        }
        return getOldWikipediaEntry(data, id);
    }

    private WikipediaEntry getOldWikipediaEntry(MapData data, long id) throws NotAvailableException {
        Cursor c = data.db.rawQuery("SELECT * FROM wikipedia WHERE elbedor_id = ?", new String[]{String.valueOf(id)});
        try {
            if (!c.moveToFirst()) {
                throw new NotAvailableException("no article for " + id);
            }
            HashMap<String, String> titles = new HashMap<>(), uris = new HashMap<>(), abstracts = new HashMap<>();
            for (Language lang : DeviceHelper.getLanguages()) {
                // For each language, columns such as title_en, uri_en and abstract_en are read; a
                // missing column or NULL leaves that language out.
                put(titles, lang, c, "title_");
                put(uris, lang, c, "uri_");
                put(abstracts, lang, c, "abstract_");
            }
            return new WikipediaEntry(id, titles, uris, abstracts);
        } finally {
            c.close();
        }
    }

    private static void put(HashMap<String, String> values, Language lang, Cursor c, String prefix) {
        int index = c.getColumnIndex(prefix + lang.getLang());
        if (index != -1 && !c.isNull(index)) {
            values.put(lang.getLang(), c.getString(index));
        }
    }

    /**
     * The map object whose article is stored under this file name, or null.
     */
    public SortedPoi getPoiByFilename(int mapId, String fileName) {
        try {
            MapData data = getMapData(mapId);
            if (data.index != null) {
                // Walks every record of the index until one has the file name under any language
                // of wikiUri, so the cost grows with the map.
                for (JSONObject record : data.index.browse()) {
                    JSONObject uris = record.optJSONObject("wikiUri");
                    if (uris != null) {
                        for (Iterator<String> langs = uris.keys(); langs.hasNext(); ) {
                            if (fileName.equals(uris.optString(langs.next()))) {
                                Poi poi = new Poi(mapId, toIndexable(record));
                                // Distance -1 marks a result without a centre.
                                return new SortedPoi(poi, null, poi.getWikipediaEntry(), -1);
                            }
                        }
                    }
                }
                return null;
            }
            String lang = DeviceHelper.getCurrentLanguageConstant().getLang();
            // Matches the device language's uri column or the English one and takes the first row.
            Cursor c = data.db.rawQuery("SELECT elbedor_id FROM wikipedia WHERE uri_" + lang + " = ? OR uri_en = ?", new String[]{fileName, fileName});
            long id = c.moveToFirst() ? c.getLong(0) : -1;
            c.close();
            if (id == -1) {
                return null;
            }
            Poi poi = getPoi(mapId, id);
            return new SortedPoi(poi, null, poi.getWikipediaEntry(), -1);
        } catch (NotAvailableException e) {
            Logger.w("PoiProvider.getPoiByFilename", e);
            return null;
        }
    }

    public Boundary getBoundary(int mapId, int boundaryId, boolean isNewMap) throws NotAvailableException {
        MapData data = getMapData(mapId);
        if (isNewMap) {
            // Boundaries of new-format maps come from the separate .bidx index, keyed by the id as
            // a string, with the name in the record's name field.
            JSONObject record = data.boundaries != null ? data.boundaries.getObject(String.valueOf(boundaryId)) : null;
            if (record == null) {
                throw new NotAvailableException("no boundary " + boundaryId);
            }
            return new Boundary(boundaryId, record.optString("name"));
        }
        Cursor c = data.db.rawQuery("SELECT name FROM boundary WHERE boundary_id = ?", new String[]{String.valueOf(boundaryId)});
        try {
            if (!c.moveToFirst()) {
                throw new NotAvailableException("no boundary " + boundaryId);
            }
            return new Boundary(boundaryId, c.getString(0));
        } finally {
            c.close();
        }
    }

    // ---------------------------------------------------------------- addresses (old-format maps)

    public AddressLocation getAddress(int mapId, Poi poi, long rowId) throws NotAvailableException {
        // Selects by the address table's row id.
        return queryAddress(mapId, "a.address_id = ?", new String[]{String.valueOf(rowId)});
    }

    /**
     * The house number of a street.
     */
    public AddressLocation findAddress(int mapId, Poi street, String houseNo) throws NotAvailableException {
        // The house number must equal the stored text, so "12a" does not find "12".
        return queryAddress(mapId, "a.mm_object_id = ? AND a.housenumber = ?", new String[]{String.valueOf(street.getId()), houseNo});
    }

    private AddressLocation queryAddress(int mapId, String where, String[] args) throws NotAvailableException {
        List<AddressLocation> addresses = queryAddresses(mapId, where, args);
        if (addresses.isEmpty()) {
            throw new NotAvailableException("no address");
        }
        return addresses.get(0);
    }

    private List<AddressLocation> queryAddresses(int mapId, String where, String[] args) throws NotAvailableException {
        MapData data = getMapData(mapId);
        if (data.index != null) {
            // Addresses exist only for old-format maps.
            throw new NotAvailableException("new-format maps have no address table");
        }
        // The label follows the country's format, so the same row reads "12 Main Street" or "Main
        // Street 12".
        boolean numberFirst = MapProvider.getInstance().getAddressFormatForMapId(mapId).addressPosition == 1;
        List<AddressLocation> addresses = new ArrayList<>();
        Cursor c = data.db.rawQuery("SELECT a.address_id, a.housenumber, a.latitude, a.longitude, IFNULL(o.object_name_en, o.object_name)"
                + " FROM address a JOIN mm_object o ON o.mm_object_id = a.mm_object_id WHERE " + where, args);
        while (c.moveToNext()) {
            String label = numberFirst ? c.getString(1) + " " + c.getString(4) : c.getString(4) + " " + c.getString(1);
            addresses.add(new AddressLocation(c.getLong(0), label, c.getDouble(2), c.getDouble(3)));
        }
        c.close();
        return addresses;
    }

    // ---------------------------------------------------------------- search

    private static String memoryKey(String query, boolean bestMatch) {
        // Example: "cafe" gives "cafe|best" without a centre and "cafe|nearby" with one.
        return query + (bestMatch ? "|best" : "|nearby");
    }

    /**
     * Searches a map's objects for a text, or for a category by its name. Best-match results (no
     * centre) rank by relevance; with a centre they are sorted by their distance. New-format maps
     * answer in pages of 50, the next page on request; old-format maps answer at once, with the
     * house numbers of matching streets where the text ends in one.
     */
    public List<SortedPoi> processSearchRequest(String query, int mapId, GeoPoint center, InGuideSearchActivity.Pagination pagination)
            throws NotAvailableException {
        MapData data = getMapData(mapId);
        String key = memoryKey(query, center == null);
        int page = 0;
        synchronized (this) {
            // Only NextPage reads the stored page; every other request starts at page 0 and so
            // replaces the remembered list.
            if (pagination == InGuideSearchActivity.Pagination.NextPage && nextPages.containsKey(key)) {
                page = nextPages.get(key);
            }
        }
        // A query equal to a first-level category's name searches that category instead of the
        // text.
        PoiType category = findCategory(query);
        List<SortedPoi> results = new ArrayList<>();
        if (data.index != null) {
            // A category search sends an empty text and narrows by object type instead.
            SearchQuery searchQuery = new SearchQuery(category != null ? "" : query).setPage(page).setHitsPerPage(PAGE_SIZE);
            if (center != null) {
                searchQuery.aroundLatitudeLongitude(center.getLatitude(), center.getLongitude());
            }
            if (category != null) {
                StringBuilder filters = new StringBuilder();
                for (int typeId : getTypeIdsOf(category)) {
                    // One objTypeID filter per type id of the category, joined by commas.
                    filters.append(filters.length() > 0 ? "," : "").append("objTypeID=").append(typeId);
                }
                searchQuery.setNumericFilters(filters.toString());
            }
            SearchResult result = data.index.search(searchQuery);
            for (JSONObject hit : result.hits) {
                Poi poi = new Poi(mapId, toIndexable(hit));
                results.add(new SortedPoi(poi, null, poi.getWikipediaEntry(), distance(poi.getPoint(), center)));
            }
        } else {
            List<String> args = new ArrayList<>();
            StringBuilder where = new StringBuilder();
            if (category != null) {
                where.append("o.obj_type IN (");
                for (int typeId : getTypeIdsOf(category)) {
                    where.append(args.isEmpty() ? "?" : ",?");
                    args.add(String.valueOf(typeId));
                }
                where.append(args.isEmpty() ? "NULL)" : ")");
            } else {
                // Every normalized word must appear: "old town" becomes two LIKE conditions,
                // "%old%" and "%town%".
                for (String word : StringHelper.normalizeSearchTerm(query).split("\\s+")) {
                    where.append(where.length() > 0 ? " AND " : "").append(oldColumn(data, "searchtextnorm")).append(" LIKE ?");
                    args.add("%" + word + "%");
                }
            }
            for (Poi poi : queryOldPois(mapId, data, where.toString(), args.toArray(new String[0]), OLD_MAP_MAX_RESULTS)) {
                results.add(new SortedPoi(poi, null, poi.getWikipediaEntry(), distance(poi.getPoint(), center)));
            }
            // House-number hits go before the objects; with a centre the sort below reorders
            // everything.
            results.addAll(0, searchAddresses(mapId, data, query, center));
            if (center != null) {
                Collections.sort(results, new Comparator<SortedPoi>() {
                    @Override
                    public int compare(SortedPoi a, SortedPoi b) {
                        return Double.compare(a.getDistance(), b.getDistance());
                    }
                });
            }
        }
        synchronized (this) {
            // Page 0, or a key not yet remembered, starts a new list; a further page appends.
            // Example: the first call stores 1 as next page; a NextPage call then fetches page 1
            // and stores 2.
            List<SortedPoi> remembered = page == 0 || !resultMemory.containsKey(key) ? new ArrayList<SortedPoi>() : resultMemory.get(key);
            remembered.addAll(results);
            resultMemory.put(key, remembered);
            nextPages.put(key, page + 1);
        }
        return results;
    }

    /**
     * Example: "Main Street 12a" splits into "Main Street" and "12a"; a query not ending in a
     * number gives no address search.
     */
    private static final Pattern ADDRESS_QUERY = Pattern.compile("^(.+?)\\s+(\\d+\\w?)$");

    private List<SortedPoi> searchAddresses(int mapId, MapData data, String query, GeoPoint center) throws NotAvailableException {
        List<SortedPoi> results = new ArrayList<>();
        Matcher m = ADDRESS_QUERY.matcher(query.trim());
        if (!m.matches()) {
            return results;
        }
        StringBuilder roadTypes = new StringBuilder();
        // The road category ids are written into the SQL as literal numbers.
        for (int roadType : Const.ROAD_CATEGORY_IDS) {
            roadTypes.append(roadTypes.length() > 0 ? "," : "").append(roadType);
        }
        // Streets match on the main row's search text only, not through oldColumn.
        List<Poi> streets = queryOldPois(mapId, data, "o.obj_type IN (" + roadTypes + ") AND o.searchtextnorm LIKE ?",
                new String[]{"%" + StringHelper.normalizeSearchTerm(m.group(1)) + "%"}, OLD_MAP_MAX_RESULTS);
        for (Poi street : streets) {
            // Each street contributes all its addresses with exactly that house number.
            for (AddressLocation address : queryAddresses(mapId, "a.mm_object_id = ? AND a.housenumber = ?",
                    new String[]{String.valueOf(street.getId()), m.group(2)})) {
                // The result carries the street and the address but no article.
                results.add(new SortedPoi(street, address, null, distance(address.getPoint(), center)));
            }
        }
        return results;
    }

    private static double distance(GeoPoint point, GeoPoint center) {
        return center != null ? getDistance(point, center) : -1;
    }

    /**
     * The category named by a query, as a category shortcut searches for it.
     */
    private PoiType findCategory(String query) {
        for (PoiType type : firstLevelTypes) {
            // Only first-level categories match, by their whole name, ignoring case and
            // surrounding spaces.
            if (type.getName() != null && type.getName().equalsIgnoreCase(query.trim())) {
                return type;
            }
        }
        return null;
    }

    /**
     * Forgets every result but those of the latest query's list.
     */
    public synchronized void cleanResultMemoryExcept(String query, boolean bestMatch) {
        String keep = memoryKey(query, bestMatch);
        String other = memoryKey(query, !bestMatch);
        // Both lists of the query stay, best match and nearby; results and pages of every other
        // query are dropped.
        resultMemory.keySet().retainAll(java.util.Arrays.asList(keep, other));
        nextPages.keySet().retainAll(java.util.Arrays.asList(keep, other));
    }

    /**
     * The results found so far for a query, best match first; empty if none are kept.
     */
    public synchronized List<SortedPoi> getRememberedResults(String query) {
        // The best-match list is preferred; the nearby list is used only when none is kept.
        List<SortedPoi> results = resultMemory.get(memoryKey(query, true));
        if (results == null) {
            results = resultMemory.get(memoryKey(query, false));
        }
        // Returns a copy, so callers cannot change the remembered list.
        return results != null ? new ArrayList<>(results) : new ArrayList<SortedPoi>();
    }

    // ---------------------------------------------------------------- recommendations

    public void loadRecommendationsForSortedPois(List<SortedPoi> pois) {
        if (pois == null) {
            return;
        }
        for (SortedPoi sortedPoi : pois) {
            if (sortedPoi.poi != null) {
                // Loads every recommendation, since max 0 means no limit.
                loadRecommendationsForPoi(sortedPoi.poi, 0);
            }
        }
    }

    /**
     * Loads at most max recommendations of a map object, all of them for 0.
     */
    public void loadRecommendationsForPoi(Poi poi, int max) {
        ArrayList<Recommendation> recommendations = new ArrayList<>();
        try {
            // Goes through getMapData, so this may open the map; both formats keep recommendations
            // in their database table.
            Cursor c = getMapData(poi.getMapId()).db.rawQuery("SELECT message, author_name, author_picture, author_hub_id FROM recommendation"
                    + " WHERE mm_object_id = ?" + (max > 0 ? " LIMIT " + max : ""), new String[]{String.valueOf(poi.getId())});
            while (c.moveToNext()) {
                recommendations.add(new Recommendation(c.getString(0), c.getString(1), c.getString(2), c.getLong(3)));
            }
            c.close();
        } catch (NotAvailableException e) {
            Logger.w("PoiProvider.loadRecommendationsForPoi", e);
        }
        // Set even after a failure, so the object always ends up with a list, possibly empty.
        poi.setRecommendations(recommendations);
    }
}

/*
 * Keeps the app-wide record of guides in three stores: a read-only catalogue database copied from
 * the assets into the app's database folder, a writable database of maps on the device managed by
 * an SQLiteOpenHelper, and the map and article files under the external files directory. init must
 * run before getInstance returns anything but null, and the constructor refreshes the catalogue
 * before anything reads it. Setting a map up runs from its unpacked files through
 * onMapSetupSuccess, which records it, closes PoiProvider's open data for it and registers it with
 * the renderer; deleteDownloadedMap undoes those steps. Most reads of a map on the device join its
 * record with its catalogue row for the localized name and support status.
 */
package com.elbedor.android.lib.maps;

import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;

import com.elbedor.android.lib.CityMaps2GoApplication;
import com.elbedor.android.lib.Const;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.common.Language;
import com.elbedor.android.lib.common.exceptions.ExternalStorageWriteException;
import com.elbedor.android.lib.common.exceptions.NotAvailableException;
import com.elbedor.android.lib.common.helpers.DbHelper;
import com.elbedor.android.lib.common.helpers.DeviceHelper;
import com.elbedor.android.lib.common.helpers.FileHelper;
import com.elbedor.android.lib.common.helpers.LegacyHelper;
import com.elbedor.android.lib.db.DownloadedMapsProvider;
import com.elbedor.android.lib.model.Boundary;
import com.elbedor.android.lib.model.GuideSize;
import com.elbedor.android.maprenderergl.MapRendererGL;
import com.elbedor.android.maprenderergl.entities.CamProperties;
import com.elbedor.android.maprenderergl.entities.Stylesheet;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The guides: the catalogue of available maps (a database shipped in the assets), the maps on the
 * device (a database of their own), their files and article folders, and their registration with
 * the map renderer. Map files lie in the external files directory under maps/, articles under
 * wiki/&lt;map id&gt;_&lt;language&gt;/.
 */
public class MapProvider {

    /**
     * The catalogue's file name; it is both the asset that is copied and the database name whose
     * parent folder getInternalDbPath returns.
     */
    private static final String AVAILABLE_MAPS_DB = "availablemaps.sqlite";
    private static final String DOWNLOADED_MAPS_DB = "downloadedmaps.sqlite";
    private static final String GUIDE_MAP_ASSETS_DIR = "guidemap/";
    /**
     * The one table of the device database; every read, update and delete of a map record goes
     * through it.
     */
    private static final String TABLE_MAPS = "maps";

    /**
     * Null until init runs; each init call replaces the whole provider.
     */
    private static MapProvider instance;

    private final Context context;
    private final SQLiteOpenHelper downloadedMapsHelper;
    /**
     * Opened lazily and read-only by getAvailableMapsDb, which reopens it whenever it was closed.
     */
    private SQLiteDatabase availableMapsDb;

    /**
     * The pattern of an address label ("Main Street 12" or "12 Main Street") and the group of it
     * that holds the house number.
     */
    public static class AddressFormat {
        /**
         * Matched against the whole label, with one capture group for the number and one for the
         * street.
         */
        public String addressRegex;
        /**
         * Index of the capture group holding the house number: 1 when the number comes first, 2
         * otherwise.
         */
        public int addressPosition;
    }

    public static synchronized void init(Context context) {
        // Keeps the application context, so the singleton holds no activity.
        instance = new MapProvider(context.getApplicationContext());
    }

    public static MapProvider getInstance() {
        return instance;
    }

    private MapProvider(Context context) {
        this.context = context;
        // The catalogue is refreshed before anything else, so every later query sees the copy
        // shipped with this app version.
        copyAvailableMapsDbIfNecessary();
        // Version 1 of the device database; the helper creates the file and runs onCreate on the
        // first getWritableDatabase call.
        downloadedMapsHelper = new SQLiteOpenHelper(context, DOWNLOADED_MAPS_DB, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // MAP_ID is the primary key, so a map has at most one record and the replacing
                // insert in onMapSetupSuccess overwrites it; FILE_NAME holds the prefix shared by
                // all of the map's files.
                db.execSQL("CREATE TABLE " + TABLE_MAPS + " (MAP_ID INTEGER PRIMARY KEY, NAME TEXT, COUNTRY TEXT, FILE_NAME TEXT NOT NULL,"
                        + " VERSION INTEGER, FORMAT_VERSION INTEGER, MIN_LAT REAL, MIN_LON REAL, MAX_LAT REAL, MAX_LON REAL,"
                        + " LAST_LAT REAL, LAST_LONG REAL, LAST_ZOOM REAL, LAST_AZIMUTH REAL, LAST_ELEVATION REAL)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    /**
     * The catalogue ships with each app version and replaces the copy of an earlier version.
     */
    private void copyAvailableMapsDbIfNecessary() {
        String versionKey = Const.PREF_AVAILABLEMAPS_VERSION;
        int appVersion = CityMaps2GoApplication.get().getAppVersionCode();
        File db = new File(getAvailableMapsDbPath());
        // Copies when the file is missing or the stored version code differs from the running
        // app's; the default of -1 forces the copy when nothing was stored yet.
        if (!db.exists() || PreferenceManager.getDefaultSharedPreferences(context).getInt(versionKey, -1) != appVersion) {
            try {
                FileHelper.copyAssetsFile("", AVAILABLE_MAPS_DB, getInternalDbPath(context), context);
                // The version is stored only after the copy succeeded, so a failed copy is tried
                // again at the next start.
                PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(versionKey, appVersion).apply();
            } catch (IOException e) {
                Logger.e("MapProvider.copyAvailableMapsDbIfNecessary", e);
            }
        }
    }

    // ---------------------------------------------------------------- paths

    public static String getInternalDbPath(Context context) {
        // The folder of the app's databases with a trailing slash, so a file name can be appended
        // directly.
        return context.getDatabasePath(AVAILABLE_MAPS_DB).getParent() + "/";
    }

    public static String getLocalMapDirectoryPath(Context context) {
        // Creates the folder if needed and returns its path ending in a slash, so callers append
        // file names such as a map's database file.
        return mkdirs(new File(context.getExternalFilesDir(null), "maps").getAbsolutePath() + "/");
    }

    public static String getLocalWikiDirectoryPath(Context context) {
        return mkdirs(new File(context.getExternalFilesDir(null), "wiki").getAbsolutePath() + "/");
    }

    public String getLocalMapDirectoryPath() throws NotAvailableException {
        // Unlike the static variant, fails with NotAvailableException when there is no external
        // files directory instead of building a path from it.
        return getLocalMapDirectoryPath(requireExternalStorage());
    }

    public String getLocalWikiDirectoryPath() throws NotAvailableException {
        return getLocalWikiDirectoryPath(requireExternalStorage());
    }

    private Context requireExternalStorage() throws NotAvailableException {
        // getExternalFilesDir returns null when shared storage is unavailable.
        if (context.getExternalFilesDir(null) == null) {
            throw new NotAvailableException("external storage not available");
        }
        return context;
    }

    private static String mkdirs(String dir) {
        // The result of mkdirs is ignored; an existing folder and a failure both return the same
        // path.
        new File(dir).mkdirs();
        return dir;
    }

    /**
     * The articles of a map come as one zip per language, "wiki_&lt;map id&gt;_&lt;language&gt;";
     * a null language means the device's.
     */
    public static String getWikiFileName(Language lang, int mapId) {
        // Example: map 42 in a language whose code is "en" gives "wiki_42_en".
        Language language = lang != null ? lang : DeviceHelper.getCurrentLanguageConstant();
        return "wiki_" + mapId + "_" + language.getLang();
    }

    public String getLocalizedWikiDirectoryName(int mapId) throws NotAvailableException {
        // Ids of zero or below name no map and throw instead of producing a folder such as "0_en".
        if (mapId <= 0) {
            throw new NotAvailableException("no map " + mapId);
        }
        // Always in the device language, so map 42 gives "42_en"; getWikiFileName, in contrast,
        // may take another language.
        return mapId + "_" + DeviceHelper.getCurrentLanguageConstant().getLang();
    }

    public String getLocalLocalizedWikiDirectoryPath(int mapId) throws NotAvailableException {
        return getLocalWikiDirectoryPath() + getLocalizedWikiDirectoryName(mapId);
    }

    public void deleteLocalizedWikiDirectory(int mapId) {
        try {
            // Without external storage only a warning is logged and the articles stay.
            FileHelper.deleteRecursive(getLocalLocalizedWikiDirectoryPath(mapId));
        } catch (NotAvailableException e) {
            Logger.w("MapProvider.deleteLocalizedWikiDirectory", e);
        }
    }

    public boolean isWikiAvailable(int mapId) {
        try {
            String[] files = new File(getLocalLocalizedWikiDirectoryPath(mapId)).list();
            // list returns null when the folder does not exist, so both a missing and an empty
            // folder count as no articles.
            return files != null && files.length > 0;
        } catch (NotAvailableException e) {
            return false;
        }
    }

    /**
     * A map of the new format comes with a search index (its .idx file); an old one keeps its
     * objects in its database.
     */
    public static boolean isNewMap(int mapId) {
        try {
            // Goes through the singleton, so it needs MapProvider.init; a map not on the device or
            // missing storage both give false.
            DownloadedMap map = getInstance().getDownloadedMap(mapId);
            return new File(getInstance().getLocalMapDirectoryPath() + map.getAlgoliaFileName()).exists();
        } catch (NotAvailableException e) {
            return false;
        }
    }

    // ---------------------------------------------------------------- the catalogue

    public String getAvailableMapsDbPath() {
        return getInternalDbPath(context) + AVAILABLE_MAPS_DB;
    }

    private synchronized SQLiteDatabase getAvailableMapsDb() {
        // Synchronized so two threads never open two connections at once.
        if (availableMapsDb == null || !availableMapsDb.isOpen()) {
            availableMapsDb = SQLiteDatabase.openDatabase(getAvailableMapsDbPath(), null, SQLiteDatabase.OPEN_READONLY);
        }
        return availableMapsDb;
    }

    /**
     * The column of the catalogue in the device language, falling back to English.
     */
    static String localized(String column) {
        // Example with a device language whose code is "fr": localized("m.NAME") gives
        // "IFNULL(m.NAME_FR, m.NAME_EN)". The catalogue needs such a column for every language the
        // device may report, or the query fails.
        return "IFNULL(" + column + "_" + DeviceHelper.getCurrentLanguageConstant().getLang().toUpperCase() + ", " + column + "_EN)";
    }

    public AvailableMap getAvailableMap(int mapId) throws NotAvailableException {
        // Upper-cased to match the catalogue's per-language column suffixes, as in WIKI_COUNT_FR.
        String lang = DeviceHelper.getCurrentLanguageConstant().getLang().toUpperCase();
        // The LEFT JOIN keeps a map without a country row, with a null country name; article count
        // and size default to 0 for a language without articles.
        Cursor c = getAvailableMapsDb().rawQuery("SELECT m.MAP_ID, m.NAME_EN, " + localized("m.NAME") + ", IFNULL(m.WIKI_COUNT_" + lang + ", 0),"
                + " m.FILE_NAME, m.VERSION, m.MAP_DATE, m.COUNTRY_ID, " + localized("c.NAME") + ", m.REPLACED_BY, m.R_FILE_SIZE,"
                + " IFNULL(m.WIKI_SIZE_" + lang + ", 0) FROM MAPS m LEFT JOIN COUNTRIES c ON c.COUNTRY_ID = m.COUNTRY_ID WHERE m.MAP_ID = ?",
                new String[]{String.valueOf(mapId)});
        try {
            if (!c.moveToFirst()) {
                throw new NotAvailableException("no available map " + mapId);
            }
            // The constructor takes the columns by position, so a column added to the SELECT
            // shifts every later index.
            return new AvailableMap(c.getInt(0), c.getString(1), c.getString(2), c.getInt(3), c.getString(4), c.getInt(5),
                    c.getLong(6), c.getString(7), c.getString(8), c.getInt(9), c.getDouble(10), c.getDouble(11));
        } finally {
            c.close();
        }
    }

    /**
     * The size of a guide; zero for a map missing from the catalogue.
     */
    public GuideSize getGuideSize(int mapId) {
        try {
            return new GuideSize(getAvailableMap(mapId));
        } catch (NotAvailableException e) {
            return new GuideSize(0, 0);
        }
    }

    public AddressFormat getAddressFormatForMapId(int mapId) {
        AddressFormat format = new AddressFormat();
        boolean numberFirst = false;
        // An inner join: a map without a country row, or absent from the catalogue, leaves
        // numberFirst false.
        Cursor c = getAvailableMapsDb().rawQuery("SELECT c.HOUSENUMBER_FIRST FROM MAPS m JOIN COUNTRIES c ON c.COUNTRY_ID = m.COUNTRY_ID WHERE m.MAP_ID = ?",
                new String[]{String.valueOf(mapId)});
        if (c.moveToFirst()) {
            // Only the value 1 puts the number first; 0, NULL or any other value keep it last.
            numberFirst = c.getInt(0) == 1;
        }
        c.close();
        // Example: "12 Main Street" matches the first pattern with the number in group 1; "Main
        // Street 12" matches the second with it in group 2.
        format.addressRegex = numberFirst ? "^(\\d+) (.+)$" : "^(.+) (\\d+)$";
        format.addressPosition = numberFirst ? 1 : 2;
        return format;
    }

    // ---------------------------------------------------------------- maps on the device

    public SQLiteDatabase getDownloadedMapsDb() {
        // SQLiteOpenHelper caches the writable connection and returns the same one while it stays
        // open.
        return downloadedMapsHelper.getWritableDatabase();
    }

    public ContentProviderClient getDownloadedMapsClient() {
        // The caller owns the returned client and has to release it; acquire yields null when no
        // provider answers the URI.
        return context.getContentResolver().acquireContentProviderClient(DownloadedMapsProvider.getContentUri());
    }

    public DownloadedMap getDownloadedMap(int mapId) throws NotAvailableException {
        // Selected by primary key, so there is at most one row.
        Cursor c = getDownloadedMapsDb().query(TABLE_MAPS, null, "MAP_ID = ?", new String[]{String.valueOf(mapId)}, null, null, null);
        try {
            if (!c.moveToFirst()) {
                throw new NotAvailableException("map not downloaded: " + mapId);
            }
            return toDownloadedMap(c);
        } finally {
            c.close();
        }
    }

    private DownloadedMap toDownloadedMap(Cursor c) {
        // Columns are looked up by name, so the table's column order does not matter here.
        int mapId = c.getInt(c.getColumnIndex("MAP_ID"));
        String name = c.getString(c.getColumnIndex("NAME"));
        String nameLocalized = null;
        // One catalogue query per record for the localized name; getSupportStatus below makes
        // another.
        try {
            nameLocalized = getAvailableMap(mapId).getIName();
        } catch (NotAvailableException e) {
            // a map no longer in the catalogue keeps its English name
        }
        DownloadedMap map = new DownloadedMap(mapId, name, nameLocalized, c.getString(c.getColumnIndex("FILE_NAME")), getSupportStatus(c));
        // The extent is read as the min/max pairs that onMapSetupSuccess stored after sorting the
        // corners.
        map.setMapBoundary(new MapBoundary(c.getDouble(c.getColumnIndex("MIN_LAT")), c.getDouble(c.getColumnIndex("MIN_LON")),
                c.getDouble(c.getColumnIndex("MAX_LAT")), c.getDouble(c.getColumnIndex("MAX_LON"))));
        // The camera last stored by storeMapState, or the start camera written at set-up.
        map.last_lat = c.getDouble(c.getColumnIndex("LAST_LAT"));
        map.last_long = c.getDouble(c.getColumnIndex("LAST_LONG"));
        map.last_zoom = c.getDouble(c.getColumnIndex("LAST_ZOOM"));
        map.last_azimuth = c.getDouble(c.getColumnIndex("LAST_AZIMUTH"));
        map.last_elevation = c.getDouble(c.getColumnIndex("LAST_ELEVATION"));
        return map;
    }

    /**
     * A map format older than the app supports is not supported; one between the supported and
     * the fully supported version partially; otherwise a newer version in the catalogue, or a map
     * replacing it, makes an update available.
     */
    private Const.MapSupportStatus getSupportStatus(Cursor c) {
        // The format checks come first, so an old-format map reports not or partially supported
        // even when the catalogue holds a newer version.
        int formatVersion = c.getInt(c.getColumnIndex("FORMAT_VERSION"));
        if (formatVersion < Const.MAP_FORMAT_VERSION_MIN_SUPPORTED) {
            return Const.MapSupportStatus.MAP_NOT_SUPPORTED;
        }
        if (formatVersion < Const.MAP_FORMAT_VERSION_MIN_FULLY_SUPPORTED) {
            return Const.MapSupportStatus.MAP_PARTIALLY_SUPPORTED;
        }
        try {
            AvailableMap available = getAvailableMap(c.getInt(c.getColumnIndex("MAP_ID")));
            // A REPLACED_BY other than 0 counts as an update even when the version numbers are
            // equal.
            if (available.getVersion() > c.getInt(c.getColumnIndex("VERSION")) || available.getReplacedBy() != 0) {
                return Const.MapSupportStatus.MAP_UPDATE_AVAILABLE;
            }
        } catch (NotAvailableException e) {
            // not in the catalogue any more: nothing to update to
        }
        return Const.MapSupportStatus.MAP_FULLY_SUPPORTED;
    }

    private List<DownloadedMap> getDownloadedMaps() {
        List<DownloadedMap> maps = new ArrayList<>();
        Cursor c = getDownloadedMapsDb().query(TABLE_MAPS, null, null, null, null, null, "MAP_ID");
        while (c.moveToNext()) {
            maps.add(toDownloadedMap(c));
        }
        c.close();
        return maps;
    }

    public List<Integer> getDownloadedMapIds() {
        List<Integer> ids = new ArrayList<>();
        for (DownloadedMap map : getDownloadedMaps()) {
            ids.add(map.getId());
        }
        return ids;
    }

    public DownloadedMap getFirstDownloadedMap() throws NotAvailableException {
        List<DownloadedMap> maps = getDownloadedMaps();
        if (maps.isEmpty()) {
            throw new NotAvailableException("no downloaded maps");
        }
        // The map with the smallest id, by the ordering of getDownloadedMaps.
        return maps.get(0);
    }

    public boolean hasDownloadedMaps() {
        // Builds every record, with its catalogue lookups, only to test for emptiness.
        return !getDownloadedMaps().isEmpty();
    }

    public boolean isMapDownloaded(int mapId) {
        try {
            // Only the record counts here; its files are not checked, unlike
            // existsDownloadedMapDb.
            getDownloadedMap(mapId);
            return true;
        } catch (NotAvailableException e) {
            return false;
        }
    }

    public boolean existsDownloadedMapDb(int mapId) {
        try {
            // Checks the map's database file, so a record whose files were removed gives false.
            return new File(getLocalMapDirectoryPath() + getDownloadedMap(mapId).getDbFileName()).exists();
        } catch (NotAvailableException e) {
            return false;
        }
    }

    /**
     * The returned connection belongs to the caller, who must close it, as registerWithRenderer
     * does after reading.
     */
    public SQLiteDatabase getDownloadedMapDb(DownloadedMap map, boolean writable) throws NotAvailableException {
        String path = getLocalMapDirectoryPath() + map.getDbFileName();
        try {
            // Open failures arrive as RuntimeExceptions such as SQLiteException and are wrapped,
            // so callers handle a single exception type.
            return SQLiteDatabase.openDatabase(path, null, writable ? SQLiteDatabase.OPEN_READWRITE : SQLiteDatabase.OPEN_READONLY);
        } catch (RuntimeException e) {
            throw new NotAvailableException(e);
        }
    }

    /**
     * The downloaded maps whose extent holds the point.
     */
    public ArrayList<Integer> getDownloadedMapIdsAt(double lat, double lon) {
        ArrayList<Integer> ids = new ArrayList<>();
        for (DownloadedMap map : getDownloadedMaps()) {
            // contains tests the bounds stored at set-up; every map whose extent covers the point
            // is listed, so overlapping maps all match.
            if (map.getMapBoundary().contains(lat, lon)) {
                ids.add(map.getId());
            }
        }
        return ids;
    }

    public boolean isMapUpdateAvailable(int mapId) {
        try {
            // The status comes from getSupportStatus, so each call compares with the catalogue
            // again.
            return getDownloadedMap(mapId).getSupportStatus() == Const.MapSupportStatus.MAP_UPDATE_AVAILABLE;
        } catch (NotAvailableException e) {
            return false;
        }
    }

    /**
     * The least supported of the maps on the device; fully supported without any.
     */
    public Const.MapSupportStatus getWorstMapSupportStatus() {
        // Starts at fully supported, so a device without maps reports that. The comparison relies
        // on the enum's declaration order: a constant declared later counts as worse, and one
        // declared before MAP_FULLY_SUPPORTED never wins.
        Const.MapSupportStatus worst = Const.MapSupportStatus.MAP_FULLY_SUPPORTED;
        for (DownloadedMap map : getDownloadedMaps()) {
            if (map.getSupportStatus().ordinal() > worst.ordinal()) {
                worst = map.getSupportStatus();
            }
        }
        return worst;
    }

    public void storeMapState(int mapId, CamProperties cam) {
        ContentValues cv = new ContentValues();
        cv.put("LAST_LAT", cam.getLat());
        cv.put("LAST_LONG", cam.getLon());
        cv.put("LAST_ZOOM", cam.getZoom());
        cv.put("LAST_AZIMUTH", cam.getAzimuth());
        cv.put("LAST_ELEVATION", cam.getElevation());
        // Updates only; a map without a record matches no row and nothing is stored.
        getDownloadedMapsDb().update(TABLE_MAPS, cv, "MAP_ID = ?", new String[]{String.valueOf(mapId)});
    }

    public Boundary getBoundaryOfMap(int mapId, int boundaryId) throws NotAvailableException {
        // Always takes the old-format path of PoiProvider.getBoundary.
        return PoiProvider.getInstance().getBoundary(mapId, boundaryId, false);
    }

    public Boundary getBoundaryOfMap(int mapId, int boundaryId, boolean isNewMap) throws NotAvailableException {
        return PoiProvider.getInstance().getBoundary(mapId, boundaryId, isNewMap);
    }

    // ---------------------------------------------------------------- set-up and removal

    /**
     * Called once a map's files are unpacked: an old-format map's tables are brought up to date,
     * the map is recorded as downloaded, with its extent and camera from its database, and given
     * to the renderer.
     */
    public void onMapSetupSuccess(AvailableMap map) throws NotAvailableException, ExternalStorageWriteException {
        // The map's database must already be unpacked into the map folder; its file name comes
        // from the catalogue entry.
        String dbPath = getLocalMapDirectoryPath() + map.getDbFileName();
        SQLiteDatabase db;
        try {
            db = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READWRITE);
        } catch (RuntimeException e) {
            throw new NotAvailableException(e);
        }
        ContentValues cv = new ContentValues();
        try {
            // An article table that still has the elbedor_id column is rewritten by LegacyHelper
            // first.
            if (DbHelper.hasColumn(db, "wikipedia", "elbedor_id")) {
                LegacyHelper.normalizeWikiTable(db);
            }
            // When an add-on database came with the map, LegacyHelper normalizes the object table
            // with it and the add-on is detached from this connection before it closes.
            if (new File(getLocalMapDirectoryPath() + map.getFileNamePrefix() + PoiProvider.ADDON_DB_SUFFIX).exists()) {
                LegacyHelper.normalizePoiTable(context, db, map);
                PoiProvider.getInstance().detachAddonDatabase(db, map);
            }
            Cursor c = db.rawQuery("SELECT VERSION, CORD1_LATITUDE, CORD1_LONGITUDE, CORD2_LATITUDE, CORD2_LONGITUDE,"
                    + " CENTER_LATITUDE, CENTER_LONGITUDE, MIN_ZOOM FROM " + Map.TABLE_MAP_CONFIG + " LIMIT 1", null);
            // A database without its config row cannot be recorded; the cursor is closed before
            // throwing and finally closes the database.
            if (!c.moveToFirst()) {
                c.close();
                throw new NotAvailableException("no map config in " + dbPath);
            }
            cv.put("FORMAT_VERSION", c.getInt(0));
            // The two corners may come in any order; min and max sort them. Example: corners
            // (48.2, 11.7) and (48.0, 11.4) give MIN_LAT 48.0, MIN_LON 11.4, MAX_LAT 48.2, MAX_LON
            // 11.7.
            cv.put("MIN_LAT", Math.min(c.getDouble(1), c.getDouble(3)));
            cv.put("MIN_LON", Math.min(c.getDouble(2), c.getDouble(4)));
            cv.put("MAX_LAT", Math.max(c.getDouble(1), c.getDouble(3)));
            cv.put("MAX_LON", Math.max(c.getDouble(2), c.getDouble(4)));
            // The first camera stands at the centre recorded in the map's config.
            cv.put("LAST_LAT", c.getDouble(5));
            cv.put("LAST_LONG", c.getDouble(6));
            // The start zoom is at least 13: a MIN_ZOOM of 11 starts at 13, one of 15 at 15.
            cv.put("LAST_ZOOM", Math.max(c.getDouble(7), 13));
            cv.put("LAST_AZIMUTH", 0);
            cv.put("LAST_ELEVATION", Math.PI / 2);
            c.close();
        } catch (RuntimeException e) {
            // Runtime failures while reading or rewriting the map database are reported as a
            // storage write error.
            throw new ExternalStorageWriteException(e);
        } finally {
            db.close();
        }
        // The catalogue's values are added only after the map database is closed; FILE_NAME gets
        // the prefix shared by the map's files.
        cv.put("MAP_ID", map.getId());
        cv.put("NAME", map.getName());
        cv.put("COUNTRY", map.getCountry());
        cv.put("FILE_NAME", map.getFileNamePrefix());
        cv.put("VERSION", map.getVersion());
        // Replaces an existing record with the same id, so setting up an updated map also resets
        // its stored camera to the start camera.
        getDownloadedMapsDb().insertWithOnConflict(TABLE_MAPS, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
        // Drops whatever PoiProvider still holds open for this map, so its next query opens the
        // new files.
        PoiProvider.getInstance().closeMap(map.getId());
        // Observers of the downloaded-maps provider URI learn of the new map.
        context.getContentResolver().notifyChange(DownloadedMapsProvider.getContentUri(), null);
        // Reads the record back, so the renderer sees the support status computed for the map as
        // now recorded.
        registerWithRenderer(getDownloadedMap(map.getId()));
    }

    /**
     * Hands a map on the device to the renderer, if it runs; at its start the renderer gets every
     * map anyway.
     */
    void registerWithRenderer(DownloadedMap map) throws NotAvailableException {
        MapRendererGL renderer = MapRendererGL.getInstance();
        // Maps of an unsupported format are never handed to the renderer.
        if (renderer == null || map.getSupportStatus() == Const.MapSupportStatus.MAP_NOT_SUPPORTED) {
            return;
        }
        com.elbedor.android.maprenderergl.entities.Map m = new com.elbedor.android.maprenderergl.entities.Map();
        // The renderer loads the map from its .ulmbin file in the map folder.
        m.setUlmbin(new File(getLocalMapDirectoryPath(), map.getBinFileName()));
        m.setMapID(map.getId());
        Cursor c = getAvailableMapsDb().rawQuery("SELECT NON_LATIN FROM COUNTRIES c JOIN MAPS m ON m.COUNTRY_ID = c.COUNTRY_ID WHERE m.MAP_ID = ?",
                new String[]{String.valueOf(map.getId())});
        // A non-null NON_LATIN in the map's country row selects LANGUAGE_STYLE_BOTH; a missing row
        // or NULL selects the localized style.
        m.setLanguageStyle(c.moveToFirst() && !c.isNull(0) ? com.elbedor.android.maprenderergl.entities.Map.LanguageStyle.LANGUAGE_STYLE_BOTH
                : com.elbedor.android.maprenderergl.entities.Map.LanguageStyle.LANGUAGE_STYLE_LOCALIZED);
        c.close();
        // Opened read-only and closed again before the map is handed over.
        SQLiteDatabase db = getDownloadedMapDb(map, false);
        c = db.rawQuery("SELECT * FROM " + Map.TABLE_MAP_CONFIG + " LIMIT 1", null);
        boolean found = c.moveToFirst();
        // getColumnIndex gives -1 for a column the config table lacks; the style then falls back
        // to "original" with date 0.
        int nameIndex = c.getColumnIndex(Map.MAP_CONFIG_COL_STYLESHEET_NAME);
        int dateIndex = c.getColumnIndex(Map.MAP_CONFIG_COL_STYLESHEET_CREATEDAT);
        m.setStyle(new Stylesheet(found && nameIndex != -1 ? c.getString(nameIndex) : "original", found && dateIndex != -1 ? c.getLong(dateIndex) : 0));
        c.close();
        db.close();
        renderer.addMap(m);
    }

    /**
     * Removes a map with its files, its articles, its record and its renderer registration. A map
     * that is not (yet) recorded, such as a failed first download, still loses its files.
     */
    public void deleteDownloadedMap(int mapId) throws NotAvailableException {
        String prefix;
        try {
            // Uses the record's prefix first, then the catalogue's; without either, the
            // NotAvailableException leaves everything in place.
            prefix = getDownloadedMap(mapId).getFileNamePrefix();
        } catch (NotAvailableException e) {
            prefix = getAvailableMap(mapId).getFileNamePrefix();
        }
        // Open connections to the map's files are closed before those files are deleted.
        PoiProvider.getInstance().closeMap(mapId);
        String mapDir = getLocalMapDirectoryPath();
        MapRendererGL renderer = MapRendererGL.getInstance();
        if (renderer != null) {
            // The renderer drops the map by the same .ulmbin file that registerWithRenderer gave
            // it.
            renderer.removeMap(new File(mapDir, prefix + ".ulmbin"));
        }
        String[] files = new File(mapDir).list();
        if (files != null) {
            for (String file : files) {
                // The dot after the prefix keeps other maps out: prefix "x" matches "x.ulmbin" and
                // "x.ulmdbAddon" but not "x2.ulmbin".
                if (file.startsWith(prefix + ".")) {
                    FileHelper.delete(mapDir + file);
                }
            }
        }
        deleteLocalizedWikiDirectory(mapId);
        // The record goes last; when there is no record, nothing is deleted here.
        getDownloadedMapsDb().delete(TABLE_MAPS, "MAP_ID = ?", new String[]{String.valueOf(mapId)});
        context.getContentResolver().notifyChange(DownloadedMapsProvider.getContentUri(), null);
    }

    /**
     * A guide app that bundles its map (assets/guidemap/) installs it on its first start, and again
     * when it bundles a newer one. Without a bundled map the guide is offered for download.
     */
    public void copyGuideAppMapIfNecessary(int mapId) {
        try {
            AvailableMap map = getAvailableMap(mapId);
            String asset = GUIDE_MAP_ASSETS_DIR + map.getZipFileName();
            // The catalogue date of the bundled map installed last, 0 if none was.
            long installedDate = PreferenceManager.getDefaultSharedPreferences(context).getLong(Const.PREF_GUIDES_MAP_DATE, 0);
            // Returns when nothing is bundled, or when the map is on the device and the installed
            // date is not older than the catalogue's. Example: installed 100 with catalogue 120
            // installs again; 120 with 120 does not.
            if (!FileHelper.assetFileExists(asset, context) || (isMapDownloaded(mapId) && installedDate >= map.getMapDate())) {
                return;
            }
            String mapDir = getLocalMapDirectoryPath();
            // The bundled zip is unpacked into the map folder, where onMapSetupSuccess then looks
            // for the map's files.
            FileHelper.unZip(context.getAssets().open(asset), mapDir, false);
            onMapSetupSuccess(map);
            // The date is stored only after set-up succeeded, so a failed run is tried again at
            // the next call; every exception is caught and logged.
            PreferenceManager.getDefaultSharedPreferences(context).edit().putLong(Const.PREF_GUIDES_MAP_DATE, map.getMapDate()).apply();
        } catch (Exception e) {
            Logger.e("MapProvider.copyGuideAppMapIfNecessary", e);
        }
    }
}

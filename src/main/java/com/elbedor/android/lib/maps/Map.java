/*
 * Holds one map's id, names and geometry, and derives the names of its local files from a single
 * file-name prefix. It also names the MAP_CONFIG table columns as constants. Boundary, tile and
 * base-coordinate data are set after construction through setters, so their getters return null or
 * 0 until then.
 */
package com.elbedor.android.lib.maps;

import android.graphics.Point;
import android.graphics.Rect;

import com.elbedor.android.lib.common.exceptions.NotAvailableException;
import com.elbedor.android.lib.common.helpers.StringHelper;

/**
 * DB representation of a map.
 * Important: base must not contain references to members of Activity, Context,...
 *
 */
public class Map {

    // table of available Maps
    public static final String TABLE_MAP_CONFIG = "MAP_CONFIG";

    public static final String MAP_CONFIG_COL_VERSION = "VERSION";
    public static final String MAP_CONFIG_COL_LANGUAGE = "LANGUAGE";
    public static final String MAP_CONFIG_COL_COORD1_LAT = "CORD1_LATITUDE";
    public static final String MAP_CONFIG_COL_COORD1_LONG = "CORD1_LONGITUDE";
    public static final String MAP_CONFIG_COL_COORD2_LAT = "CORD2_LATITUDE";
    public static final String MAP_CONFIG_COL_COORD2_LONG = "CORD2_LONGITUDE";
    public static final String MAP_CONFIG_COL_CENTER_LAT = "CENTER_LATITUDE";
    public static final String MAP_CONFIG_COL_CENTER_LONG = "CENTER_LONGITUDE";
    public static final String MAP_CONFIG_COL_MINZOOM = "MIN_ZOOM";
    public static final String MAP_CONFIG_COL_MAXZOOM = "MAX_ZOOM";
    public static final String MAP_CONFIG_COL_ID = "ID";
    public static final String MAP_CONFIG_COL_STYLESHEET_NAME = "STYLESHEET_NAME";
    public static final String MAP_CONFIG_COL_STYLESHEET_CREATEDAT = "STYLESHEET_CREATED_AT";
    public static final String MAP_CONFIG_COL_STYLESHEET_CREATEDATREADABLE = "STYLESHEET_CREATED_AT_READABLE";
    /**
     * Scale factor from degrees to integer micro-degrees, used when building boundary coordinates.
     */
    public static double MICRO_DEGREE = 1000000d;
    private Rect boundary;
    private boolean nonLatin;
    private String name;
    private int id;
    private int maxTilesPerRow;
    private Point TLCoordAtBinaryBaseLevel;
    private MapBoundary mapBoundary;
    private String fileNamePrefix;
    private String name_localized;

    /**
     * Only id, name and prefix are set here; the localized name stays null, so getIName returns
     * the English name.
     */
    public Map(int mapId, String mapName, String fileNamePrefix) {
        this.name = mapName;
        this.id = mapId;
        this.fileNamePrefix = fileNamePrefix;
    }

    public Map(int mapId, String name_en, String name_localized, String fileNamePrefix) {
        this(mapId, name_en, fileNamePrefix);
        this.name_localized = name_localized;
    }

    /**
     * Cuts everything from ".ulmbin.zip" on; an index below 1 gives null, so both a missing suffix
     * (-1) and a name that is only the suffix (0) return null. Example: "a.ulmbin.zip" returns
     * "a". The argument must not be null.
     */
    public static String trimFileNameExtensions(String fullname) {
        int postfixIndex = fullname.indexOf(".ulmbin.zip");
        return postfixIndex < 1 ? null : fullname.substring(0, postfixIndex);
    }

    public String getFileNamePrefix() {
        return fileNamePrefix;
    }

    /**
     * Sets the map boundary
     *
     * @param boundary
     */
    public void setBoundary(Rect boundary) {
        this.boundary = boundary;
    }

    /**
     * Sets the non Latin flag. If true, this map contains at least one non-Latin character.
     *
     * @param nonLatin
     */
    public void setNonLatin(boolean nonLatin) {
        this.nonLatin = nonLatin;
    }

    /**
     * returns the English name of the map
     *
     * @return map name
     */
    public String getName() {
        return name;
    }

    /**
     * Old name for getName
     *
     * @return map name
     */
    public String getMapName() {
        return getName();
    }

    /**
     * returns the localized name of the map, falling back to the English name if there is none
     *
     * @return map name
     */
    public String getIName() {
        // An empty or null localized name, as judged by StringHelper.isEmpty, falls back to the
        // English name.
        return StringHelper.isEmpty(name_localized) ? getName() : name_localized;
    }

    /**
     * Returns the map id for this map
     *
     * @return int mapId
     */
    public int getId() {
        return id;
    }

    /**
     * Old name for getId
     *
     * @return int mapId
     */
    public int getMapId() {
        return getId();
    }

    /**
     * Returns whether or not the map contains non-Latin characters.
     */
    public boolean isNonLatin() {
        return nonLatin;
    }

    public String getBinFilePath() throws NotAvailableException {
        // No separator is added between the directory path and the file name, so the path returned
        // by the provider is used exactly as given.
        return MapProvider.getInstance().getLocalMapDirectoryPath() + getBinFileName();
    }

    public String getBinFileName() {
        // All file-name getters append a fixed suffix to the same prefix, e.g. prefix "vienna"
        // gives "vienna.ulmbin", "vienna.ulmdb" and "vienna.idx".
        return fileNamePrefix + ".ulmbin";
    }

    public String getUlmdbJournalFileName() {
        return fileNamePrefix + ".ulmdb-journal";
    }

    public String getAddondbJournalFileName() {
        return fileNamePrefix + ".ulmdbAddon-journal";
    }

    public String getAlgoliaBoundaryFileName() {
        return fileNamePrefix + ".bidx";
    }

    public String getAlgoliaFileName() {
        return fileNamePrefix + ".idx";
    }

    public String getDbFileName() {
        return fileNamePrefix + ".ulmdb";
    }

    public Rect getBoundary() {
        return boundary;
    }

    public int getMaxTilesPerRow() {
        return maxTilesPerRow;
    }

    public void setMaxTilesPerRow(int maxTilesPerRow) {
        this.maxTilesPerRow = maxTilesPerRow;
    }

    public Point getTLCoordAtBinaryBaseLevel() {
        return TLCoordAtBinaryBaseLevel;
    }

    public void setTLCoordAtBinaryBaseLevel(Point TLCoordAtBinaryBaseLevel) {
        this.TLCoordAtBinaryBaseLevel = TLCoordAtBinaryBaseLevel;
    }

    private void initDemoDaten() {
        // Each value is scaled to micro-degrees and truncated, e.g. 48.34159851074219 becomes
        // 48341598.
        int lon1 = (int) (48.34159851074219 * MICRO_DEGREE);
        int lat1 = (int) (16.171899795532227 * MICRO_DEGREE);

        int lon2 = (int) (48.10749816894531 * MICRO_DEGREE);
        int lat2 = (int) (16.611299514770508 * MICRO_DEGREE);

        // Rect takes left, top, right and bottom in that order.
        boundary = new Rect(lon1, lat1, lon2, lat2);
    }

    /**
     * returns the MapBoundary of the map
     *
     * @return the MapBoundary of the map
     */
    public MapBoundary getMapBoundary() {
        return mapBoundary;
    }

    /**
     * sets the MapBoundary of the map
     */
    public void setMapBoundary(MapBoundary mapBoundary) {
        this.mapBoundary = mapBoundary;
    }

    @Override
    public String toString() {
        // Gives id and English name joined by a comma, e.g. "7,Sample".
        return id + "," + name;
    }
}

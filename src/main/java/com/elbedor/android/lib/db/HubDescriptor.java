/*
 * Describes the hub SQLite schema and the content URIs that expose it. Each nested class covers
 * one table and holds its name, CREATE and DROP statements, column names, URI paths with matcher
 * tokens, MIME types, usually a default projection, and a builder for single-row URIs. The
 * authority comes from the application id at runtime. Every URI, MIME type and the shared matcher
 * is computed from it in static initializers, so these values are fixed once each class loads, and
 * the application object must be reachable by then.
 */
package com.elbedor.android.lib.db;

import android.content.UriMatcher;
import android.net.Uri;

import com.elbedor.android.lib.CityMaps2GoApplication;

/**
 * This class describes the elbedor hub database and its content uris.
 */
public class HubDescriptor {

    public static String getAuthority() {
        // Appends ".hub" to the running application's id, so an id of a.b gives the authority
        // a.b.hub. Every URI and MIME type below is derived from this value.
        return CityMaps2GoApplication.get().getApplicationId() +".hub";
    }

    /**
     * Returns the base content uri of the hub database.
     */
    public static Uri getBaseUri() {
        // Builds a new Uri on each call. The nested classes extend it with buildUpon() rather than
        // concatenating strings, so path segments are added as proper segments.
        return Uri.parse("content://" + getAuthority());
    }

    private static UriMatcher buildUriMatcher() {
        // NO_MATCH (-1) is the root code, so match() returns -1 for any URI whose authority or
        // path was not registered below.
        final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
        // Read once, so every pattern registered below shares the same authority.
        final String authority = getAuthority();

        matcher.addURI(authority, UserUsageEvent.PATH, UserUsageEvent.PATH_TOKEN);
        matcher.addURI(authority, UserUsageEvent.PATH_FOR_ID, UserUsageEvent.PATH_FOR_ID_TOKEN);

        matcher.addURI(authority, UserUsageEventAttribute.PATH, UserUsageEventAttribute.PATH_TOKEN);
        matcher.addURI(authority, UserUsageEventAttribute.PATH_FOR_ID, UserUsageEventAttribute.PATH_FOR_ID_TOKEN);

        matcher.addURI(authority, Label.PATH, Label.PATH_TOKEN);
        // The joined path is the single segment "labelsJoinedMapObjects", not a child of "labels",
        // so it cannot clash with the "labels/#" pattern.
        matcher.addURI(authority, Label.PATH_JOINED_MAPOBJECTS, Label.PATH_JOINED_MAPOBJECTS_TOKEN);

        matcher.addURI(authority, Label.PATH_FOR_ID, Label.PATH_FOR_ID_TOKEN);

        matcher.addURI(authority, MapObject.PATH, MapObject.PATH_TOKEN);
        // As with labels, "mapObjectsJoinedLabels" is its own segment and gets its own token
        // (401), separate from the plain table (400) and single rows (410).
        matcher.addURI(authority, MapObject.PATH_JOINED_LABELS, MapObject.PATH_JOINED_LABELS_TOKEN);
        matcher.addURI(authority, MapObject.PATH_FOR_ID, MapObject.PATH_FOR_ID_TOKEN);

        matcher.addURI(authority, MapObjectLabel.PATH, MapObjectLabel.PATH_TOKEN);
        matcher.addURI(authority, MapObjectLabel.PATH_FOR_ID, MapObjectLabel.PATH_FOR_ID_TOKEN);

        matcher.addURI(authority, User.PATH, User.PATH_TOKEN);
        matcher.addURI(authority, User.PATH_FOR_ID, User.PATH_FOR_ID_TOKEN);

        matcher.addURI(authority, Feature.PATH, Feature.PATH_TOKEN);
        matcher.addURI(authority, Feature.PATH_FOR_ID, Feature.PATH_FOR_ID_TOKEN);

        // All sixteen tokens registered here are distinct (100, 110, 200, 210, 300, 301, 310, 400,
        // 401, 410, 500, 510, 600, 601, 700, 701). A new path needs an unused number, or two URIs
        // would become indistinguishable to a caller switching on the result.
        return matcher;
    }

    /**
     * UriMatcher for the hub content uris, for use in a ContentProvider.
     */
    public static final UriMatcher URI_MATCHER = HubDescriptor.buildUriMatcher();

    /**
     * Holds the date and soft-delete column names. Each table's Cols repeats them with the same
     * strings, so the two sets must change together. The two usage-event tables have no deleted
     * column.
     */
    public static class GlobalCols {
        public static final String MODIFY_DATE = "modifyDate";
        public static final String CREATE_DATE = "createDate";
        public static final String SYNC_DATE = "syncDate";
        public static final String DELETED = "deleted";
    }

    /**
     * Stores key/value rows in which each value can be held as an integer, as text, or both.
     */
    public static class Feature {
        public static final String NAME = "feature";
        public static final String PATH = "features";
        /**
         * "features/#" matches a numeric id segment such as features/42.
         */
        public static final String PATH_FOR_ID = PATH + "/#";
        /**
         * Token returned by URI_MATCHER for the whole-table path. Its id counterpart is the next
         * constant, 701.
         */
        public static final int PATH_TOKEN = 700;
        public static final int PATH_FOR_ID_TOKEN = 701;
        public static final Uri CONTENT_URI = getBaseUri().buildUpon().appendPath(PATH).build();
        /**
         * The Cols constants used here are compile-time strings, so referencing them before the
         * Cols declaration is allowed. IF NOT EXISTS makes re-running harmless, but it also means
         * a changed column list here does not alter a table that already exists.
         */
        public static final String SQL_CREATE = "CREATE TABLE IF NOT EXISTS " + NAME + " ("
                + Cols.ID + " INTEGER PRIMARY KEY,"
                + Cols.FEATURE_KEY + " TEXT NOT NULL,"
                + Cols.NUMBERVALUE + " INTEGER,"
                + Cols.STRINGVALUE + " TEXT,"
                + Cols.CREATE_DATE + " INTEGER NOT NULL,"
                + Cols.MODIFY_DATE + " INTEGER NOT NULL,"
                + Cols.DELETED + " INTEGER NOT NULL,"
                + Cols.SYNC_DATE + " INTEGER NOT NULL"
                + ")";
        /**
         * IF EXISTS lets this run without error when the table has never been created.
         */
        public static final String SQL_DROP = "DROP TABLE IF EXISTS " + NAME;

        public static class Cols {
            public static final String ID = "_id";
            /**
             * The Java name differs from the stored column name "key".
             */
            public static final String FEATURE_KEY = "key";
            public static final String NUMBERVALUE = "numberValue";
            public static final String STRINGVALUE = "stringValue";
            /**
             * Inside this Cols, NAME resolves to the table name "feature", giving "feature._id".
             */
            public static final String ID_FULL_QUALIFIED = NAME + "." + ID;
            public static final String CREATE_DATE = "createDate";
            public static final String MODIFY_DATE = "modifyDate";
            public static final String DELETED = "deleted";
            public static final String SYNC_DATE = "syncDate";
        }

        /**
         * Yields e.g. vnd.android.cursor.dir/vnd.<authority>.feature, the Android MIME form for a
         * set of rows. CONTENT_TYPE_ITEM uses the item form for a single row.
         */
        public static final String CONTENT_TYPE_DIR = "vnd.android.cursor.dir/vnd." + getAuthority() + "." + NAME;
        public static final String CONTENT_TYPE_ITEM = "vnd.android.cursor.item/vnd." + getAuthority() + "." + NAME;

        /**
         * The id is qualified and aliased back to _id so the column keeps that name even when the
         * query joins other tables that also have _id. Of the date columns, only the deleted flag
         * is included.
         */
        public static final String[] PROJECTION_ALL = new String[]{
                Cols.ID_FULL_QUALIFIED + " AS " + Cols.ID,
                Cols.FEATURE_KEY,
                Cols.NUMBERVALUE,
                Cols.STRINGVALUE,
                Cols.DELETED
        };

        /**
         * returns the content Uri for this item.
         *
         * @param id the item id.
         * @return the content uri.
         */
        public static final Uri getContentUriForId(long id) {
            Uri.Builder builder = getBaseUri().buildUpon();
            return builder.appendPath(Feature.PATH).appendEncodedPath(String.valueOf(id)).build();
        }
    }

    /**
     * Holds user profile rows alongside the shared date and soft-delete columns.
     */
    public static class User {
        public static final String NAME = "user";
        public static final String PATH = "users";
        public static final String PATH_FOR_ID = PATH + "/#";
        public static final int PATH_TOKEN = 600;
        public static final int PATH_FOR_ID_TOKEN = 601;
        public static final Uri CONTENT_URI = getBaseUri().buildUpon().appendPath(PATH).build();
        /**
         * Cols.NAME here is the column "name", not the table name "user" held by User.NAME.
         */
        public static final String SQL_CREATE = "CREATE TABLE IF NOT EXISTS " + NAME + " ("
                + Cols.ID + " INTEGER PRIMARY KEY,"
                + Cols.HUB_ID + " INTEGER,"
                + Cols.NAME + " TEXT,"
                + Cols.ABOUT + " TEXT,"
                + Cols.WEBSITE + " TEXT,"
                + Cols.LOCATION + " TEXT,"
                + Cols.GENDER + " INTEGER,"
                + Cols.STANDARD_PICTURE + " INTEGER,"
                + Cols.PIC_URL_PREVIEW + " TEXT,"
                + Cols.PIC_URL_LARGE + " TEXT,"
                + Cols.AUTHENTICATED + " INTEGER,"
                + Cols.META + " TEXT,"
                + Cols.EMAIL + " TEXT,"
                + Cols.PHONE + " TEXT,"
                + Cols.NO_OF_DEVICES + " INTEGER,"
                + Cols.SELF + " INTEGER,"
                + Cols.CREATE_DATE + " INTEGER NOT NULL,"
                + Cols.MODIFY_DATE + " INTEGER NOT NULL,"
                + Cols.DELETED + " INTEGER NOT NULL,"
                + Cols.SYNC_DATE + " INTEGER NOT NULL"
                + ")";
        /**
         * Removes the user table if it is present.
         */
        public static final String SQL_DROP = "DROP TABLE IF EXISTS " + NAME;

        /**
         * This Cols declares its own NAME ("name"), which hides User.NAME. The qualified names
         * below therefore spell out User.NAME; writing bare NAME would produce "name._id".
         */
        public static class Cols {
            public static final String ID = "_id";
            public static final String NAME = "name";
            public static final String SELF = "self";
            /**
             * The stored column is "user_hub_id", unlike the "hubId" used by the map object and
             * label tables.
             */
            public static final String HUB_ID = "user_hub_id";
            public static final String ABOUT = "about";
            public static final String WEBSITE = "website";
            public static final String LOCATION = "location";
            public static final String GENDER = "gender";
            public static final String STANDARD_PICTURE = "standardPicture";
            public static final String PIC_URL_PREVIEW = "picUrlPreview";
            public static final String PIC_URL_LARGE = "picUrlLarge";
            public static final String AUTHENTICATED = "authenticated";
            public static final String META = "meta";
            public static final String EMAIL = "email";
            public static final String PHONE = "phone";
            public static final String NO_OF_DEVICES = "noOfDevices";
            /**
             * Gives "user._id".
             */
            public static final String ID_FULL_QUALIFIED = User.NAME + "." + ID;
            public static final String HUB_ID_FULL_QUALIFIED = User.NAME + "." + HUB_ID;
            public static final String NAME_FULL_QUALIFIED = User.NAME + "." + NAME;
            public static final String CREATE_DATE = "createDate";
            public static final String MODIFY_DATE = "modifyDate";
            public static final String DELETED = "deleted";
            public static final String SYNC_DATE = "syncDate";
        }

        public static final String CONTENT_TYPE_DIR = "vnd.android.cursor.dir/vnd." + getAuthority() + "." + NAME;
        public static final String CONTENT_TYPE_ITEM = "vnd.android.cursor.item/vnd." + getAuthority() + "." + NAME;

        /**
         * The id, hub id and name are qualified and aliased to their plain names. The name and _id
         * columns also exist in other tables, so an unqualified reference could be ambiguous in a
         * join.
         */
        public static final String[] PROJECTION_ALL = new String[]{
                Cols.ID_FULL_QUALIFIED + " AS " + Cols.ID,
                Cols.HUB_ID_FULL_QUALIFIED + " AS " + Cols.HUB_ID,
                Cols.NAME_FULL_QUALIFIED + " AS " + Cols.NAME,
                Cols.SELF,
                Cols.ABOUT,
                Cols.WEBSITE,
                Cols.LOCATION,
                Cols.GENDER,
                Cols.STANDARD_PICTURE,
                Cols.PIC_URL_PREVIEW,
                Cols.PIC_URL_LARGE,
                Cols.AUTHENTICATED,
                Cols.META,
                Cols.EMAIL,
                Cols.PHONE,
                Cols.NO_OF_DEVICES,
                Cols.DELETED
        };

        /**
         * returns the content Uri for this item.
         *
         * @param id the item id.
         * @return the content uri.
         */
        public static final Uri getContentUriForId(long id) {
            Uri.Builder builder = getBaseUri().buildUpon();
            return builder.appendPath(User.PATH).appendEncodedPath(String.valueOf(id)).build();
        }
    }

    /**
     * A link table in which each row pairs one map object id with one label id, both NOT NULL. The
     * SQL declares no foreign-key or uniqueness constraint on the pair.
     */
    public static class MapObjectLabel {
        public static final String NAME = "mapObjectLabel";
        public static final String PATH = "mapObjectLabels";
        public static final String PATH_FOR_ID = PATH + "/#";
        public static final int PATH_TOKEN = 500;
        /**
         * The single-row token is 510, not 501, unlike Feature and User.
         */
        public static final int PATH_FOR_ID_TOKEN = 510;
        public static final Uri CONTENT_URI = getBaseUri().buildUpon().appendPath(PATH).build();
        public static final String SQL_CREATE = "CREATE TABLE IF NOT EXISTS " + NAME + " ("
                + Cols.ID + " INTEGER PRIMARY KEY,"
                + Cols.MAPOBJECT_ID + " INTEGER NOT NULL,"
                + Cols.LABEL_ID + " INTEGER NOT NULL,"
                + Cols.CREATE_DATE + " INTEGER NOT NULL,"
                + Cols.MODIFY_DATE + " INTEGER NOT NULL,"
                + Cols.DELETED + " INTEGER NOT NULL,"
                + Cols.SYNC_DATE + " INTEGER NOT NULL"
                + ")";
        public static final String SQL_DROP = "DROP TABLE IF EXISTS " + NAME;

        /**
         * There is no NAME column here, so NAME in the qualified names below resolves to the table
         * name "mapObjectLabel".
         */
        public static class Cols {
            public static final String ID = "_id";
            public static final String MAPOBJECT_ID = "mapObjectId";
            public static final String LABEL_ID = "labelId";
            public static final String CREATE_DATE = "createDate";
            public static final String MODIFY_DATE = "modifyDate";
            public static final String DELETED = "deleted";
            public static final String SYNC_DATE = "syncDate";
            public static final String ID_FULL_QUALIFIED = NAME + "." + ID;
            /**
             * Lets a join filter on this table's deleted flag without clashing with the deleted
             * columns of the map object and label tables.
             */
            public static final String DELETED_FULL_QUALIFIED = NAME + "." + DELETED;
        }

        /**
         * No PROJECTION_ALL is defined for this table, unlike most of the others.
         */
        public static final String CONTENT_TYPE_DIR = "vnd.android.cursor.dir/vnd." + getAuthority() + "." + NAME;
        public static final String CONTENT_TYPE_ITEM = "vnd.android.cursor.item/vnd." + getAuthority() + "." + NAME;

        /**
         * returns the content Uri for this item.
         *
         * @param id the item id.
         * @return the content uri.
         */
        public static final Uri getContentUriForId(long id) {
            Uri.Builder builder = getBaseUri().buildUpon();
            return builder.appendPath(MapObjectLabel.PATH).appendPath(String.valueOf(id)).build();
        }
    }

    /**
     * Each row holds a named point with latitude and longitude, optional numeric references, a
     * saved flag, and the shared date columns.
     */
    public static class MapObject {
        public static final String NAME = "mapObject";
        public static final String PATH = "mapObjects";
        public static final String PATH_FOR_ID = PATH + "/#";
        /**
         * The constant concatenation gives "mapObjectsJoinedLabels".
         */
        public static final String PATH_JOINED_LABELS = PATH + "JoinedLabels";
        public static final int PATH_TOKEN = 400;
        public static final int PATH_FOR_ID_TOKEN = 410;
        public static final int PATH_JOINED_LABELS_TOKEN = 401;
        public static final Uri CONTENT_URI = getBaseUri().buildUpon().appendPath(PATH).build();
        /**
         * The URI for the joined path, registered in URI_MATCHER with token 401.
         */
        public static final Uri CONTENT_URI_JOINED_LABELS = getBaseUri().buildUpon().appendPath(PATH_JOINED_LABELS).build();
        public static final String SQL_CREATE = "CREATE TABLE IF NOT EXISTS " + NAME + " ("
                + Cols.ID + " INTEGER PRIMARY KEY,"
                + Cols.HUB_ID + " INTEGER,"
                + Cols.NAME + " TEXT,"
                + Cols.LATITUDE + " REAL,"
                + Cols.LONGITUDE + " REAL,"
                + Cols.POI_ID + " INTEGER,"
                + Cols.WIKI_ID + " INTEGER,"
                + Cols.ADDRESS_ID + " INTEGER,"
                + Cols.SAVED + " INTEGER,"
                + Cols.CREATE_DATE + " INTEGER NOT NULL,"
                + Cols.MODIFY_DATE + " INTEGER NOT NULL,"
                + Cols.DELETED + " INTEGER NOT NULL,"
                + Cols.SYNC_DATE + " INTEGER NOT NULL"
                + ")";
        public static final String SQL_DROP = "DROP TABLE IF EXISTS " + NAME;

        /**
         * NAME is redeclared here as the column "name", so the qualified names use MapObject.NAME
         * to get "mapObject.".
         */
        public static class Cols {
            public static final String ID = "_id";
            public static final String NAME = "name";
            public static final String HUB_ID = "hubId";
            public static final String LATITUDE = "latitude";
            public static final String LONGITUDE = "longitude";
            public static final String POI_ID = "poiId";
            public static final String WIKI_ID = "wikiId";
            public static final String ADDRESS_ID = "addressId";
            public static final String SAVED = "saved";
            public static final String CREATE_DATE = "createDate";
            public static final String MODIFY_DATE = "modifyDate";
            public static final String DELETED = "deleted";
            public static final String SYNC_DATE = "syncDate";
            public static final String ID_FULL_QUALIFIED = MapObject.NAME + "." + ID;
            public static final String HUB_ID_FULL_QUALIFIED = MapObject.NAME + "." + HUB_ID;
            public static final String NAME_FULL_QUALIFIED = MapObject.NAME + "." + NAME;
            /**
             * Needed in joins with label or link tables, which also carry a deleted column.
             */
            public static final String DELETED_FULL_QUALIFIED = MapObject.NAME + "." + DELETED;
        }

        public static final String CONTENT_TYPE_DIR = "vnd.android.cursor.dir/vnd." + getAuthority() + "." + NAME;
        public static final String CONTENT_TYPE_ITEM = "vnd.android.cursor.item/vnd." + getAuthority() + "." + NAME;

        /**
         * The id, hub id and name are qualified and aliased so that joins with label rows, which
         * share those column names, stay unambiguous. The deleted flag and date columns are left
         * out.
         */
        public static final String[] PROJECTION_ALL = new String[]{
                Cols.ID_FULL_QUALIFIED + " AS " + Cols.ID,
                Cols.HUB_ID_FULL_QUALIFIED + " AS " + Cols.HUB_ID,
                Cols.NAME_FULL_QUALIFIED + " AS " + Cols.NAME,
                Cols.LATITUDE,
                Cols.LONGITUDE,
                Cols.POI_ID,
                Cols.WIKI_ID,
                Cols.ADDRESS_ID,
                Cols.SAVED
        };

        /**
         * returns the content Uri for this item.
         *
         * @param id the item id.
         * @return the content uri.
         */
        public static final Uri getContentUriForId(long id) {
            Uri.Builder builder = getBaseUri().buildUpon();
            return builder.appendPath(MapObject.PATH).appendEncodedPath(String.valueOf(id)).build();
        }
    }

    public static class Label {
        public static final String NAME = "label";
        /**
         * NAME + "s" gives "labels".
         */
        public static final String PATH = NAME + "s";
        public static final String PATH_FOR_ID = PATH + "/#";
        /**
         * Resolves to "labelsJoinedMapObjects", which is matched as 301.
         */
        public static final String PATH_JOINED_MAPOBJECTS = PATH + "JoinedMapObjects";
        public static final int PATH_TOKEN = 300;
        public static final int PATH_FOR_ID_TOKEN = 310;
        public static final int PATH_JOINED_MAPOBJECTS_TOKEN = 301;
        public static final Uri CONTENT_URI = getBaseUri().buildUpon().appendPath(PATH).build();
        public static final Uri CONTENT_URI_JOINED_MAPOBJECTS = getBaseUri().buildUpon().appendPath(PATH_JOINED_MAPOBJECTS).build();
        /**
         * The name and enabled columns are NOT NULL, so an insert that omits either is rejected by
         * SQLite.
         */
        public static final String SQL_CREATE = "CREATE TABLE IF NOT EXISTS " + NAME + " ("
                + Cols.ID + " INTEGER PRIMARY KEY,"
                + Cols.HUB_ID + " INTEGER,"
                + Cols.NAME + " TEXT NOT NULL,"
                + Cols.ENABLED + " INTEGER NOT NULL,"
                + Cols.CREATE_DATE + " INTEGER NOT NULL,"
                + Cols.MODIFY_DATE + " INTEGER NOT NULL,"
                + Cols.DELETED + " INTEGER NOT NULL,"
                + Cols.SYNC_DATE + " INTEGER NOT NULL"
                + ")";
        public static final String SQL_DROP = "DROP TABLE IF EXISTS " + NAME;

        /**
         * NAME is redeclared as the column "name", so the qualified names below use Label.NAME to
         * get "label.".
         */
        public static class Cols {
            public static final String ID = "_id";
            public static final String NAME = "name";
            public static final String HUB_ID = "hubId";
            public static final String ENABLED = "enabled";
            public static final String CREATE_DATE = "createDate";
            public static final String MODIFY_DATE = "modifyDate";
            public static final String DELETED = "deleted";
            public static final String SYNC_DATE = "syncDate";
            public static final String ID_FULL_QUALIFIED = Label.NAME + "." + ID;
            public static final String NAME_FULL_QUALIFIED = Label.NAME + "." + NAME;
            public static final String HUB_ID_FULL_QUALIFIED = Label.NAME + "." + HUB_ID;
            public static final String DELETED_FULL_QUALIFIED = Label.NAME + "." + DELETED;
        }

        /**
         * Label has no PROJECTION_ALL, so callers must name the columns they want.
         */
        public static final String CONTENT_TYPE_DIR = "vnd.android.cursor.dir/vnd." + getAuthority() + "." + NAME;
        public static final String CONTENT_TYPE_ITEM = "vnd.android.cursor.item/vnd." + getAuthority() + "." + NAME;

        /**
         * returns the content Uri for this item.
         *
         * @param id the item id.
         * @return the content uri.
         */
        public static final Uri getContentUriForId(long id) {
            Uri.Builder builder = getBaseUri().buildUpon();
            return builder.appendPath(Label.PATH).appendPath(String.valueOf(id)).build();
        }
    }

    /**
     * Each row holds one name/value pair attached to a usage event, identified by the text in
     * eventUuid.
     */
    public static class UserUsageEventAttribute {
        public static final String NAME = "userusageEventAttribute";
        public static final String PATH = "userusageEventAttributes";
        public static final String PATH_FOR_ID = PATH + "/#";
        public static final int PATH_TOKEN = 200;
        public static final int PATH_FOR_ID_TOKEN = 210;
        public static final Uri CONTENT_URI = getBaseUri().buildUpon().appendPath(PATH).build();
        /**
         * The event reference is TEXT NOT NULL, and the SQL declares no FOREIGN KEY, so any link
         * between rows is kept only by the code that writes them. The table has no deleted column.
         */
        public static final String SQL_CREATE = "CREATE TABLE IF NOT EXISTS " + NAME + " ("
                + Cols.ID + " INTEGER PRIMARY KEY,"
                + Cols.FK_EVENT_UUID + " TEXT NOT NULL,"
                + Cols.ATTRIBUTE_NAME + " TEXT NOT NULL,"
                + Cols.ATTRIBUTE_VALUE + " TEXT NOT NULL,"
                + Cols.CREATE_DATE + " INTEGER NOT NULL,"
                + Cols.MODIFY_DATE + " INTEGER NOT NULL,"
                + Cols.SYNC_DATE + " INTEGER NOT NULL"
                + ")";
        public static final String SQL_DROP = "DROP TABLE IF EXISTS " + NAME;

        public static class Cols {
            public static final String ID = "_id";
            public static final String FK_EVENT_UUID = "eventUuid";
            public static final String ATTRIBUTE_NAME = "attrName";
            public static final String ATTRIBUTE_VALUE = "attrValue";
            public static final String CREATE_DATE = "createDate";
            public static final String MODIFY_DATE = "modifyDate";
            public static final String SYNC_DATE = "syncDate";
            /**
             * No NAME column is declared here, so this resolves to "userusageEventAttribute._id".
             */
            public static final String ID_FULL_QUALIFIED = NAME + "." + ID;
        }

        public static final String CONTENT_TYPE_DIR = "vnd.android.cursor.dir/vnd." + getAuthority() + "." + NAME;
        public static final String CONTENT_TYPE_ITEM = "vnd.android.cursor.item/vnd." + getAuthority() + "." + NAME;

        /**
         * Unlike the map tables, this projection includes the create, modify and sync dates.
         */
        public static final String[] PROJECTION_ALL = new String[]{
                Cols.ID_FULL_QUALIFIED + " AS " + Cols.ID,
                Cols.FK_EVENT_UUID,
                Cols.ATTRIBUTE_NAME,
                Cols.ATTRIBUTE_VALUE,
                Cols.CREATE_DATE,
                Cols.MODIFY_DATE,
                Cols.SYNC_DATE
        };

        /**
         * returns the content Uri for this item.
         *
         * @param id the item id.
         * @return the content uri.
         */
        public static final Uri getContentUriForId(long id) {
            Uri.Builder builder = getBaseUri().buildUpon();
            return builder.appendPath(UserUsageEventAttribute.PATH).appendPath(String.valueOf(id)).build();
        }
    }

    /**
     * Each row records one named event with its time, the app package name and the version code.
     * There is no soft-delete column.
     */
    public static class UserUsageEvent {
        public static final String NAME = "userusageEvent";
        public static final String PATH = "userusageEvents";
        public static final String PATH_FOR_ID = PATH + "/#";
        public static final int PATH_TOKEN = 100;
        public static final int PATH_FOR_ID_TOKEN = 110;
        public static final Uri CONTENT_URI = getBaseUri().buildUpon().appendPath(PATH).build();
        /**
         * Every column except _id is NOT NULL, so an insert must supply the uuid, event details
         * and all three dates.
         */
        public static final String SQL_CREATE = "CREATE TABLE IF NOT EXISTS " + NAME + " ("
                + Cols.ID + " INTEGER PRIMARY KEY,"
                + Cols.UUID + " TEXT NOT NULL,"
                + Cols.EVENT_NAME + " TEXT NOT NULL,"
                + Cols.EVENT_TIME + " INTEGER NOT NULL,"
                + Cols.APP_PACKAGE_NAME + " TEXT NOT NULL,"
                + Cols.APP_VERSION_CODE + " INTEGER NOT NULL,"
                + Cols.CREATE_DATE + " INTEGER NOT NULL,"
                + Cols.MODIFY_DATE + " INTEGER NOT NULL,"
                + Cols.SYNC_DATE + " INTEGER NOT NULL"
                + ")";
        public static final String SQL_DROP = "DROP TABLE IF EXISTS " + NAME;

        public static class Cols {
            public static final String ID = "_id";
            /**
             * Stored as text, separate from the integer _id primary key.
             */
            public static final String UUID = "uuid";
            public static final String EVENT_NAME = "eventName";
            public static final String EVENT_TIME = "eventTime";
            public static final String APP_PACKAGE_NAME = "appPackageName";
            public static final String APP_VERSION_CODE = "appVersionCode";
            public static final String CREATE_DATE = "createDate";
            public static final String MODIFY_DATE = "modifyDate";
            public static final String SYNC_DATE = "syncDate";
            public static final String ID_FULL_QUALIFIED = NAME + "." + ID;
        }

        public static final String CONTENT_TYPE_DIR = "vnd.android.cursor.dir/vnd." + getAuthority() + "." + NAME;
        public static final String CONTENT_TYPE_ITEM = "vnd.android.cursor.item/vnd." + getAuthority() + "." + NAME;

        /**
         * Lists every column of the table, with _id qualified and aliased back to its plain name.
         */
        public static final String[] PROJECTION_ALL = new String[]{
                Cols.ID_FULL_QUALIFIED + " AS " + Cols.ID,
                Cols.UUID,
                Cols.EVENT_NAME,
                Cols.EVENT_TIME,
                Cols.APP_PACKAGE_NAME,
                Cols.APP_VERSION_CODE,
                Cols.CREATE_DATE,
                Cols.MODIFY_DATE,
                Cols.SYNC_DATE
        };

        /**
         * returns the content Uri for this item.
         *
         * @param id the item id.
         * @return the content uri.
         */
        public static final Uri getContentUriForId(long id) {
            Uri.Builder builder = getBaseUri().buildUpon();
            return builder.appendPath(UserUsageEvent.PATH).appendPath(String.valueOf(id)).build();
        }
    }
}

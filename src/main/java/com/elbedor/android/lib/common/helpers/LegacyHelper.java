/*
 * Moves data out of older storage layouts into the current schema. normalizePoiTable reconciles
 * the map database's mm_object table with an attached addon database. normalizeWikiTable adds
 * per-language uri columns to the wikipedia table and fills them from titles or object names.
 * copyLocalDbToHubDb moves stored entries and user pins from an older local SQLite file into
 * HubDb, then empties those tables. updateElbedorIdsToUniqueIds re-resolves HubDb objects whose
 * stored location no longer matches the map, using ids fetched from the hub by
 * convertElbedorIdsToUniqueIds, which blocks and must run off the main thread.
 */
package com.elbedor.android.lib.common.helpers;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDiskIOException;
import android.os.Looper;

import com.android.volley.toolbox.RequestFuture;
import com.elbedor.android.lib.CityMaps2GoApplication;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.common.Language;
import com.elbedor.android.lib.common.exceptions.NotAvailableException;
import com.elbedor.android.lib.common.exceptions.ElbedorException;
import com.elbedor.android.lib.db.HubDb;
import com.elbedor.android.lib.hub.ElbedorHub;
import com.elbedor.android.lib.hub.requests.ElbedorIdToUniqueIdRequest;
import com.elbedor.android.lib.hub.responses.ElbedorIdToUniqueIdResponse;
import com.elbedor.android.lib.maps.Map;
import com.elbedor.android.lib.maps.MapProvider;
import com.elbedor.android.lib.maps.Poi;
import com.elbedor.android.lib.maps.PoiProvider;
import com.elbedor.android.lib.model.AddressLocation;
import com.elbedor.android.lib.model.GeoPoint;
import com.elbedor.android.lib.model.MapObject;
import com.elbedor.android.lib.model.WikipediaEntry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.Vector;
import java.util.concurrent.ExecutionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LegacyHelper {
	/**
	 * Names of the older local database file, its two tables and their columns, as read by
	 * copyLocalDbToHubDb.
	 */
	private static class LocalDataDescriptor{
		private static final String DATABASE_LOCAL = "LocalDBAttachM2Go.sqlite";

		private static final String TABLE_USERPIN = "ULMUserPin";
		private static final String TABLE_STOREDENTRY = "ULMStoredEntry";

		/**
		 * copyLocalDbToHubDb reads these columns by position (0, 2, 3, 6, 7), not by name, so
		 * reordering or removing entries changes which values it reads.
		 */
		private static final String[] DEFAULT_STOREDENTRY_PROJECTION = new String[]{
			StoredEntry.STOREDENTRY_ELBEDOR_ID,
			StoredEntry.STOREDENTRY_BOOKMARKED,
			StoredEntry.STOREDENTRY_LATITUDE,
			StoredEntry.STOREDENTRY_LONGITUDE,
			StoredEntry.STOREDENTRY_ELBEDOR_ID,
			StoredEntry.STOREDENTRY_PINNED,
			StoredEntry.STOREDENTRY_ADDRESS_ID,
			StoredEntry.STOREDENTRY_UNIQUE_ID};

		/**
		 * Read by position as 0 name, 1 latitude, 2 longitude.
		 */
		private static final String[] DEFAULT_USERPIN_PROJECTION = new String[]{
			UserPin.USERPIN_OBJECT_NAME,
			UserPin.USERPIN_LATITUDE,
			UserPin.USERPIN_LONGITUDE
		};

		private static class UserPin {
			private static String USERPIN_MM_OBJECT_ID = "MM_OBJECT_ID";
			private static String USERPIN_OBJECT_NAME = "object_name";
			private static String USERPIN_SEARCHTEXTNORM = "searchtextnorm";
			private static String USERPIN_LATITUDE = "latitude";
			private static String USERPIN_LONGITUDE = "longitude";
			private static String USERPIN_BOOKMARKED = "bookmarked";
			private static String USERPIN_PINNED = "pinned";
		}

		private static class StoredEntry {
			public static String STOREDENTRY_ELBEDOR_ID = "elbedor_id";
			public static String STOREDENTRY_BOOKMARKED = "bookmarked";
			public static String STOREDENTRY_PINNED = "pinned";
			public static String STOREDENTRY_LATITUDE = "latitude";
			public static String STOREDENTRY_LONGITUDE = "longitude";
			public static String STOREDENTRY_MAPID = "mapid";
			public static String STOREDENTRY_UNIQUE_ID = "unique_id";
			public static String STOREDENTRY_ADDRESS_ID = "ulmobjecttype";
		}
	}

	/**
	 * Runs two passes over the addon rows: first it renumbers main rows that match an addon row's
	 * overlap id, then it inserts placeholder rows for addon objects that still have no match.
	 * Each pass reads with the addon attached and writes in its own transaction with the addon
	 * detached. The method returns with the addon attached again.
	 */
	public static void normalizePoiTable(Context context, SQLiteDatabase db, Map map) throws NotAvailableException {
		Logger.v("MapProvider.normalizePoiTable", "begin");

		// The query below reads addondb.mm_object, so the addon database has to be attached before
		// it runs.
		PoiProvider.getInstance(context).attachAddonDatabase(db, map);

		// Selects addon rows whose overlap_id exists in the main table while their own
		// mm_object_id does not. For example, addon row (id 500, overlap 42), with 42 present and
		// 500 absent in the main table, yields the pair 42 -> 500.
		String sql = "SELECT a.mm_object_id, a.overlap_id FROM addondb.mm_object a LEFT JOIN mm_object o ON (a.overlap_id = o.mm_object_id) LEFT JOIN mm_object o2 ON (a.mm_object_id = o2.mm_object_id) WHERE o.mm_object_id IS NOT NULL AND o2.mm_object_id is null";
		Cursor c = db.rawQuery(sql, null);

		boolean ok = c.moveToFirst();
		Vector<Pair> ids = new Vector<Pair>();

		while (ok) {
			Pair p = new Pair();
			// from is the existing main id (overlap_id) and to is the addon id that replaces it.
			p.from = c.getLong(1);
			p.to = c.getLong(0);
			ids.add(p);

			ok = c.moveToNext();
		}
		c.close();

		// Detaching before beginTransaction and re-attaching only after endTransaction keeps any
		// attach or detach out of the open transaction.
		PoiProvider.getInstance(context).detachAddonDatabase(db, map);
		db.beginTransaction();

		for (Iterator<Pair> i = ids.iterator(); i.hasNext(); ) {
			Pair p = i.next();
			// Renumbers the main row in place, so later joins on mm_object_id find it under the
			// addon's id.
			sql = "UPDATE mm_object SET mm_object_id = " + p.to + " WHERE mm_object_id = " + p.from;
			db.execSQL(sql);
		}

		db.setTransactionSuccessful();
		// A disk I/O exception whose message contains "1290" is logged and swallowed at commit
		// time; every other one is rethrown.
		try{
			db.endTransaction();
		}catch(SQLiteDiskIOException e){
			String err = e.getMessage();
			if(err != null && err.contains("1290")){
				Logger.w("Ignoring SQLITE_IOERR_DIR_FSYNC.. Xperia fail..", e);
			}else{
				throw e;
			}
		}

		PoiProvider.getInstance(context).attachAddonDatabase(db, map);

		// Because the first pass already renumbered matching rows, this finds only addon objects
		// with no counterpart by either id or overlap id.
		sql = "SELECT a.mm_object_id, a.obj_type FROM addondb.mm_object a "
			+ "LEFT JOIN mm_object o ON (a.mm_object_id = o.mm_object_id OR a.overlap_id = o.mm_object_id) "
			+ "WHERE o.mm_object_id IS NULL";
		c = db.rawQuery(sql, null);

		ok = c.moveToFirst();
		Vector<PoiPair> ids2 = new Vector<PoiPair>();

		while (ok) {
			PoiPair p = new PoiPair();
			p.id = c.getLong(0);
			p.type = c.getInt(1);
			ids2.add(p);
			ok = c.moveToNext();
		}
		c.close();

		PoiProvider.getInstance(context).detachAddonDatabase(db, map);
		db.beginTransaction();

		for (Iterator<PoiPair> i = ids2.iterator(); i.hasNext(); ) {
			PoiPair p = i.next();
			// Each placeholder row gets the addon's id and type, an empty searchtextnorm and
			// coordinates 0,0.
			sql = "INSERT INTO mm_object (mm_object_id, obj_type, searchtextnorm, latitude, longitude) VALUES ("
				+ p.id + "," + p.type + ",'',0,0)";
			db.execSQL(sql);
		}

		db.setTransactionSuccessful();
		try{
			db.endTransaction();
		}catch(SQLiteDiskIOException e){
			String err = e.getMessage();
			if(err != null && err.contains("1290")){
				Logger.w("Ignoring SQLITE_IOERR_DIR_FSYNC.. Xperia fail..", e);
			}else{
				throw e;
			}
		}

		// Leaves the addon attached for the caller.
		PoiProvider.getInstance(context).attachAddonDatabase(db, map);

		Logger.d("MapProvider.normalizePoiTable", "done");
	}

	/**
	 * Returns early only when the table has at least one row and already has a uri_en column.
	 * Otherwise it adds uri_<lang> for each device language, plus a normalized column, and fills
	 * the uri columns row by row inside one transaction opened with raw SQL.
	 */
	public static void normalizeWikiTable(SQLiteDatabase db) {
		Logger.v("MapProvider.normalizeWikiTable", db.getPath());

		// check if wiki table exists and contains a column uri_en
		Cursor c = db.query("wikipedia", null, null, null, null, null, null);
		// An empty table takes the else branch, which logs an error and goes on to add the columns
		// it lacks.
		boolean ok = c.moveToFirst();

		if (ok) {
			int uri_en_index = c.getColumnIndex("uri_en");

			if (uri_en_index != -1) {
				Logger.d("MapProvider.normalizeWikiTable", "uri_en exists");
				c.close();

				return;
			}
		}
		else {
			Logger.e("MapProvider.normalizeWikiTable", "tried to normalize " + db.getPath() + ", but wiki table was missing");
		}

		Logger.d("MapProvider.normalizeWikiTable", "uri_en missing");

		c.close();

		// it doesn't, alter the table and convert the old column to the new one
		Iterator<Language> i;

		// Each column is added only if hasColumn reports it missing, so repeated runs do not fail
		// on duplicate columns.
		for (i = DeviceHelper.getLanguages().iterator(); i.hasNext(); ) {
			Language lang = i.next();
			String sql = "alter table wikipedia add uri_" + lang.getLang() + " varchar";

			if (!DbHelper.hasColumn(db, "wikipedia", "uri_" + lang.getLang())) {
				db.execSQL(sql);
			}
		}

		if (!DbHelper.hasColumn(db, "wikipedia", "normalized")) {
			db.execSQL("alter table wikipedia add normalized integer default 0");
		}

		// A raw transaction, so all per-row UPDATEs below are committed together by the matching
		// "commit transaction".
		db.execSQL("begin transaction");

		// A wiki title falls back to the mm_object name in the same language. The aliases de, en,
		// fr, es and it equal the language codes, so the loop below can look up each value by
		// lang.getLang().
		String query = "SELECT w.elbedor_id, ifnull(w.title_de,o.object_name_de) de, " +
				"ifnull(w.title_en,o.object_name_en) en, ifnull(w.title_fr,o.object_name_fr) fr, " +
				"ifnull(w.title_es,o.object_name_es) es, ifnull(w.title_it,o.object_name_it) it " +
				"FROM wikipedia w LEFT JOIN mm_object o ON (o.mm_object_id = w.elbedor_id)";

		c = db.rawQuery(query, null);
		ok = c.moveToFirst();

		if (ok) {
			HashMap<String, Integer> index = new HashMap<String, Integer>();

			while (ok) {
				// The same index map is passed for every row and every column lookup.
				long elbedor_id = DbHelper.getLong(c, "elbedor_id", index);
				List<String> sqlSets = new Vector<String>();

				for (i = DeviceHelper.getLanguages().iterator(); i.hasNext(); ) {
					Language lang = i.next();
					String oldNameWiki = DbHelper.get(c, lang.getLang(), index);

					// With device languages de and en where only en has a value, sqlSets is one
					// entry, giving "UPDATE wikipedia SET uri_en = '…' WHERE elbedor_id = <id>".
					if (StringHelper.isNotEmpty(oldNameWiki)) {
						sqlSets.add(
								"uri_" + lang.getLang() + " = '" +
										StringHelper.getWikiFileName(oldNameWiki, true) + "'");
					}
				}

				String sqlSet = StringHelper.implode(sqlSets, ",");

				if (StringHelper.isNotEmpty(sqlSet)) {
					db.execSQL("UPDATE wikipedia SET " + sqlSet + " WHERE elbedor_id = " + elbedor_id);
				}

				ok = c.moveToNext();
			}

		}
		// The same "1290" message check as in normalizePoiTable: logged and ignored, anything else
		// rethrown.
		try{
			db.execSQL("commit transaction");
		}catch(SQLiteDiskIOException e){
			String err = e.getMessage();
			if(err != null && err.contains("1290")){
				Logger.w("Ignoring SQLITE_IOERR_DIR_FSYNC.. Xperia fail..", e);
			}else{
				throw e;
			}
		}

		c.close();

		Logger.d("MapProvider.normalizeWikiTable", "uri_en added and updated");
	}

	/**
	 * Renumbering pair for normalizePoiTable: the main table id from is replaced by to.
	 */
	private static class Pair {
		public long from; public long to;
	}

	/**
	 * Addon object id and obj_type that need a placeholder row in the main table.
	 */
	private static class PoiPair {
		public double id; public int type;
	}

	/**
	 * Does nothing when the local file cannot be opened. Each table is emptied only after all of
	 * its rows were handed to HubDb, so an exception mid-loop leaves that table's rows in place.
	 */
	public static void copyLocalDbToHubDb(Context context){
		MapProvider mapProvider = MapProvider.getInstance();

		String localDBpath = MapProvider.getInternalDbPath(context) + LocalDataDescriptor.DATABASE_LOCAL;
		SQLiteDatabase db = null;

		try{
			// Any RuntimeException from opening, including a missing file, is treated as no local
			// data.
			db	= SQLiteDatabase.openDatabase(localDBpath, null, SQLiteDatabase.OPEN_READWRITE);
		}catch(RuntimeException e){
			db = null; // db does not exist
		}

		if(db != null) {
			// Older files lack unique_id. Adding it with default 0 makes projection index 7
			// readable and sends those rows to elbedor_id instead.
			if(!DbHelper.hasColumn(db, LocalDataDescriptor.TABLE_STOREDENTRY, LocalDataDescriptor.StoredEntry.STOREDENTRY_UNIQUE_ID)){
				db.execSQL("ALTER TABLE " + LocalDataDescriptor.TABLE_STOREDENTRY + " " +
					"ADD COLUMN " + LocalDataDescriptor.StoredEntry.STOREDENTRY_UNIQUE_ID + " INTEGER NOT NULL DEFAULT 0;");
			}

			Cursor c = db.query(LocalDataDescriptor.TABLE_STOREDENTRY, LocalDataDescriptor.DEFAULT_STOREDENTRY_PROJECTION, null, null, null, null, null);
			/**
			 * Only if the table contains data
			 */
			if(c != null && c.moveToFirst()) {
				/**
				 * Copy elbedor mapObjects to HubDb
				 */
				while(c != null && !c.isAfterLast()) {

					// Uses the first downloaded map covering the entry's coordinates, or 0 when
					// none does.
					ArrayList<Integer> mapIds = mapProvider.getDownloadedMapIdsAt(c.getDouble(2), c.getDouble(3));
					int mapId = mapIds != null && mapIds.size() != 0 ? mapIds.get(0) : 0;
					AddressLocation a = null;
					Poi p = null;
					WikipediaEntry wiki = null;

					long id;
					// Projection order: 0 elbedor_id, 2 latitude, 3 longitude, 6 address id, 7
					// unique_id. A positive unique_id takes precedence over elbedor_id.
					if(c.getLong(7) > 0){
						id = c.getLong(7);
					} else {
						id = c.getLong(0);
					}

					if(id > 0) {
						try{
							// If the Poi lookup fails, only a wikipedia entry is tried. p stays
							// null then, so the row takes the fallback branch below.
							p = PoiProvider.getInstance(context).getPoi(mapId, id);
						}catch(NotAvailableException ex){
							try{
								wiki = PoiProvider.getInstance(context).getWikipediaEntry(mapId, id, null);
							}catch(NotAvailableException e){
								//we want at least a name
							}catch(ElbedorException e){
								//we want at least a name
							}
						}

						// Column 6 holds the address id; an address is resolved only for a found
						// Poi and a positive id.
						if(p != null && c.getLong(6) > 0){
							try{
								a = PoiProvider.getInstance(context).getAddress(mapId, p, c.getLong(6));
							}catch(NotAvailableException e){
								// not found
							}
						}

						if(p != null){
							Logger.i("MapProvider", "addingToHub: " + p.getIName());
							MapObject mapObject = new MapObject(mapId, p, a, wiki, true);

							// When an address was found and the map is not new, the object's
							// coordinates are overwritten with the Poi's own.
							if(a != null && !MapProvider.isNewMap(mapId)) {
								mapObject.setLatitude(p.getLatitude());
								mapObject.setLongitude(p.getLongitude());
							}

							HubDb.insertOrUpdateMapObject(context.getContentResolver(), mapObject, false);

						}else{ //could not find a poi
							// Without a Poi, the object keeps the stored coordinates and the id
							// under an empty name.
							String name = "";
							double latitude = c.getDouble(2);
							double longitude = c.getDouble(3);

							MapObject mapObject = new MapObject(mapId, name, latitude, longitude, true, id);
							HubDb.insertOrUpdateMapObject(context.getContentResolver(), mapObject, false);
						}
					}

					c.moveToNext();
				}
				//only after having transferred all elbedor objects,
				//we delete them from local db
				db.delete(LocalDataDescriptor.TABLE_STOREDENTRY, null, null);
			}
			// Rows whose id was not positive were skipped above, yet the delete above still
			// removed them.
			if(c != null) c.close();
			/**
			 * Copy userpins to HubDb
			 */
			c = db.query(LocalDataDescriptor.TABLE_USERPIN, LocalDataDescriptor.DEFAULT_USERPIN_PROJECTION, null, null, null, null, null);

			// Each pin becomes a named HubDb object with the stored coordinates, tied to the first
			// downloaded map covering it, or 0.
			if(c != null && c.moveToFirst()) {
				while(!c.isAfterLast()) {

					String name = c.getString(0);
					double latitude = c.getDouble(1);
					double longitude = c.getDouble(2);

					ArrayList<Integer> mapIds = mapProvider.getDownloadedMapIdsAt(latitude, longitude);
					int mapId = mapIds != null && mapIds.size() != 0 ? mapIds.get(0) : 0;

					Logger.i("MapProvider", "addingToHub: " + name);
					MapObject userMapObject = new MapObject(mapId, name, latitude, longitude, true);
					HubDb.insertOrUpdateMapObject(context.getContentResolver(), userMapObject, false);

					c.moveToNext();
				}
				//only after having transferred all userpins
				//we delete them from local db
				db.delete(LocalDataDescriptor.TABLE_USERPIN, null, null);
			}
			if(c != null) c.close();

			db.close();
		}
	}

	/**
	 * Fills a missing name (null or empty) from the attached Poi and writes the object back
	 * through the application's content resolver. Returns true only when that write happened.
	 */
	public static boolean checkIfNameNeedsUpdateInHubDB(MapObject mapObject) {
		if ((mapObject.getDatabaseName() == null || mapObject.getDatabaseName().equals(""))
				&& mapObject.getPoi() != null) {
			mapObject.setName(mapObject.getPoi().getIName());
			HubDb.insertOrUpdateMapObject(CityMaps2GoApplication.get().getContentResolver(), mapObject, false);
			return true;
		}

		return false;
	}

	/** Validates the location of map objects in the hub db against the map,
	 * checking if the elbedor id in the hub db still points to the correct
	 * location and updating the hub db in case it does not.
	 * @param mapId the map to validate the map objects against
	 * @param context the context to fetch objects from the hub db with
	 */
	public static void updateElbedorIdsToUniqueIds(int mapId, Context context) {
		// First pass marks objects whose map location is missing or more than 300 m from the
		// stored point. After one blocking id lookup, the second pass picks the nearest
		// replacement Poi within 300 m.
		List<MapObject> objects = HubDb.queryAllMapObjectsWithinMap(context.getContentResolver(), mapId);

		// Keys are ordered by MapObject's compareTo, so objects that compare equal share one
		// entry. Values start as null and are filled by convertElbedorIdsToUniqueIds.
		SortedMap<MapObject, List<Long>> invalidObjects = new TreeMap<MapObject, List<Long>>();

		for (MapObject o : objects) {

			// the mapObject in the DB does not point to a Poi, so it's always considered valid
			if (o.getPoiId() == 0) {
				// An object with poi id 0 is never checked or replaced.
				continue;
			}

			GeoPoint locationFromDB = o.getPoint();
			GeoPoint locationFoundInMap = null;

			Poi poi = o.getPoi();
			if (poi != null) {
				AddressLocation address = o.getAddressLocation();
				if (address != null) {
					// An address location takes precedence over the Poi's own point.
					locationFoundInMap = address.getPoint();

				} else {
					locationFoundInMap = poi.getPoint();
				}
			}

			// A stored point 350 m from the map location is invalid; 120 m keeps the object. An
			// object with no Poi is always invalid.
			if (locationFoundInMap == null || locationFromDB.distanceToMeters(locationFoundInMap) > 300) {
				invalidObjects.put(o, null);
			}

		}

		if (!invalidObjects.isEmpty()) {
			// Look up the unique ids for the elbedor ids of all invalid objects
			convertElbedorIdsToUniqueIds(invalidObjects);

			MapProvider.AddressFormat addressFormat = MapProvider.getInstance().getAddressFormatForMapId(mapId);
			// Rewrites the literal "(\d+)" group in the map's address regex to "([\d\-/]+)", so
			// house numbers such as 12-14 or 3/1 are captured too.
			Pattern addressPattern = Pattern.compile(addressFormat.addressRegex.replaceAll("\\(\\\\d\\+\\)", "([\\\\d\\\\-/]+)"));

			PoiProvider poiProvider = PoiProvider.getInstance();

			for (java.util.Map.Entry<MapObject, List<Long>> entry : invalidObjects.entrySet()) {
				MapObject o = entry.getKey();
				List<Long> uniqueIds = entry.getValue();
				Logger.d("updateElbedorIdsToUniqueIds", "Searching replacement for " + o);

				// the location we're searching a replacement for
				GeoPoint locationFromDB = o.getPoint();
				double minPoiDist = Double.MAX_VALUE;
				Poi bestPoi = null;

				// no unique ids if the conversion failed
				if (uniqueIds != null) {
					for (Long uniqueId : uniqueIds) {
						// Find the Poi within the map
						Poi poi = null;
						try {
							poi = poiProvider.getPoi(mapId, uniqueId);

						} catch (NotAvailableException e) {
							// The unique id does not point to a Poi in the downloaded map
						}

						if (poi != null) {
							double dist = locationFromDB.distanceToMeters(poi.getPoint());
							Logger.d("updateElbedorIdsToUniqueIds", "    candidate: " + poi + " (" + dist + "m away)");
							// Among candidates at 80 m and 250 m, the 80 m one is chosen; a single
							// candidate at 400 m yields none.
							if (dist < minPoiDist && dist <= 300) {
								minPoiDist = dist;
								bestPoi = poi;
							}
						}
					}
				}

				if (bestPoi != null) {
					// We found a new elbedor poi to replace the old one.
					// Need to get the address within the map too (we can't pass an addrId)
					AddressLocation address = null;
					if (o.getAddressId() > 0) {
						// The house number is taken from the object's name, since only the name
						// carries it.
						Matcher addressMatcher = addressPattern.matcher(o.getName());
						if (addressMatcher.find()) {
							// addressPosition selects which capture group holds the house number:
							// 1 when it is 1, group 2 for any other value.
							String houseNo = addressMatcher.group(addressFormat.addressPosition == 1 ? 1 : 2);
							try {
								address = poiProvider.findAddress(mapId, bestPoi, houseNo);
							} catch (NotAvailableException e) {
								// Nothing to do...
							}
						}
					}

					WikipediaEntry wiki = null;
					try {
						wiki = poiProvider.getWikipediaEntry(mapId, bestPoi.getId(), null);
					} catch (ElbedorException e) {
						// Nothing to do
					}

					// The replacement copies the old object's id, hub id and saved flag before
					// being written.
					MapObject newO = new MapObject(mapId, bestPoi, address, wiki, o.isSaved());
					newO.setId(o.getId());
					newO.setHubId(o.getHubId());

					Logger.d("updateElbedorIdsToUniqueIds", "    selected " + newO);

					// Insert the new one into the DB
					HubDb.insertOrUpdateMapObject(context.getContentResolver(), newO, false);
				} else {
					// We could not find a replacement
					Logger.d("updateElbedorIdsToUniqueIds", "    No replacement found");
				}
			}
		}
	}

	/**
	 * Resolves each distinct poi id of the keys to its list of unique ids through one hub request,
	 * and stores the lists as the map's values. Throws IllegalStateException on the main thread
	 * because it waits for the response. Any failure leaves the values null.
	 */
	private static void convertElbedorIdsToUniqueIds(SortedMap<MapObject, List<Long>> objects) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			throw new IllegalStateException("convertElbedorIdsToUniqueIds must not be called on the main thread");
		}

		// The sorted key set removes duplicate poi ids and fixes the request order that the
		// response is matched against.
		SortedMap<Long, List<Long>> ids = new TreeMap<Long, List<Long>>();

		for (MapObject o : objects.keySet()) {
			ids.put(o.getPoiId(), null);
		}

		RequestFuture<ElbedorIdToUniqueIdResponse> requestFuture = RequestFuture.newFuture();
		// The future serves as both the success and the error listener, so a request error
		// surfaces as ExecutionException from get().
		ElbedorHub.getInstance().query(new ElbedorIdToUniqueIdRequest(new ArrayList<Long>(ids.keySet()), requestFuture, requestFuture));

		try {
			// Waits without a timeout until the hub answers.
			ElbedorIdToUniqueIdResponse response = requestFuture.get();

			if (response != null) {
				List<List<Long>> uniqueIDs = response.getUniqueIds();

				// Lists are assigned by position, and only when the counts match. For example,
				// objects with poi ids 42, 7 and 42 give the request [7, 42]; a response [[a], [b,
				// c]] maps 7 to [a], and both 42 objects to [b, c].
				if (uniqueIDs.size() == ids.size()) {
					int i = 0;
					for (java.util.Map.Entry<Long, List<Long>> entry : ids.entrySet()) {
						entry.setValue(uniqueIDs.get(i++));
					}

					for (java.util.Map.Entry<MapObject, List<Long>> entry : objects.entrySet()) {
						entry.setValue(ids.get(entry.getKey().getPoiId()));
					}
				}
			}


		} catch (InterruptedException | ExecutionException e) {
			// Ignore, nothing to do
			e.printStackTrace();
		}

	}

}

package com.elbedor.android.lib.db;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.elbedor.android.lib.Logger;

public class HubDbOpenHelper extends SQLiteOpenHelper {

	// ---------------------------------------------------------------------------------------------
	// private constants

	// database stuff
	// ------------------------------------------------
	private static final String DB_NAME = "hub.sqlite";
	/**
	 * When raising this, add a matching block to onUpgrade and give onCreate the newest schema.
	 */
	private static final int DB_VERSION = 4;

	// ---------------------------------------------------------------------------------------------
	// public methods
	// --------------------------------------------------------------------------------------------
	public HubDbOpenHelper(Context ctx) {
		super(ctx, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		Logger.i("onCreate:  " + (db == null ? "null" : db.getPath()) + " version: " + (db == null ? "null" : db.getVersion()));
		// Every statement runs in one transaction, so a failure leaves none of the tables.
		if (db != null) {
			db.beginTransaction();
			try {
				db.execSQL("CREATE TABLE IF NOT EXISTS userusageEvent (" + "_id INTEGER PRIMARY KEY," + "uuid TEXT NOT NULL," + "eventName TEXT NOT NULL," + "eventTime INTEGER NOT NULL," + "appPackageName TEXT NOT NULL," + "appVersionCode INTEGER NOT NULL," + "createDate INTEGER NOT NULL," + "modifyDate INTEGER NOT NULL," + "syncDate INTEGER NOT NULL" + ")");
				db.execSQL("CREATE TABLE IF NOT EXISTS userusageEventAttribute (" + "_id INTEGER PRIMARY KEY," + "eventUuid TEXT NOT NULL," + "attrName TEXT NOT NULL," + "attrValue TEXT NOT NULL," + "createDate INTEGER NOT NULL," + "modifyDate INTEGER NOT NULL," + "syncDate INTEGER NOT NULL" + ")");
				db.execSQL("CREATE TABLE IF NOT EXISTS label (" + "_id INTEGER PRIMARY KEY," + "hubId INTEGER," + "name TEXT NOT NULL," + "enabled INTEGER NOT NULL," + "createDate INTEGER NOT NULL," + "modifyDate INTEGER NOT NULL," + "deleted INTEGER NOT NULL," + "syncDate INTEGER NOT NULL" + ")");
				db.execSQL("CREATE TABLE IF NOT EXISTS mapObject (" + "_id INTEGER PRIMARY KEY," + "hubId INTEGER," + "name TEXT," + "latitude REAL," + "longitude REAL," + "poiId INTEGER," + "wikiId INTEGER," + "addressId INTEGER," + "saved INTEGER," + "createDate INTEGER NOT NULL," + "modifyDate INTEGER NOT NULL," + "deleted INTEGER NOT NULL," + "syncDate INTEGER NOT NULL" + ")");
				db.execSQL("CREATE TABLE IF NOT EXISTS mapObjectLabel (" + "_id INTEGER PRIMARY KEY," + "mapObjectId INTEGER NOT NULL," + "labelId INTEGER NOT NULL," + "createDate INTEGER NOT NULL," + "modifyDate INTEGER NOT NULL," + "deleted INTEGER NOT NULL," + "syncDate INTEGER NOT NULL" + ")");
				db.execSQL("CREATE TABLE IF NOT EXISTS user (" + "_id INTEGER PRIMARY KEY," + "user_hub_id INTEGER," + "name TEXT," + "about TEXT," + "website TEXT," + "location TEXT," + "gender INTEGER," + "standardPicture INTEGER," + "picUrlPreview TEXT," + "picUrlLarge TEXT," + "authenticated INTEGER," + "meta TEXT," + "email TEXT," + "phone TEXT," + "noOfDevices INTEGER," + "self INTEGER," + "createDate INTEGER NOT NULL," + "modifyDate INTEGER NOT NULL," + "deleted INTEGER NOT NULL," + "syncDate INTEGER NOT NULL" + ")");
				db.execSQL("CREATE TABLE IF NOT EXISTS feature (" + "_id INTEGER PRIMARY KEY," + "key TEXT NOT NULL," + "numberValue INTEGER," + "stringValue TEXT," + "createDate INTEGER NOT NULL," + "modifyDate INTEGER NOT NULL," + "deleted INTEGER NOT NULL," + "syncDate INTEGER NOT NULL" + ")");
				db.setTransactionSuccessful();
			} catch (SQLException sqle) {
				Logger.e("SqlException while executeSqlScript: " + sqle.getMessage(), sqle);
			} finally {
				db.endTransaction();
			}
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Logger.i("onUpgrade: oldVersion: " + oldVersion + " newVersion: " + newVersion);

		// Each block runs when oldVersion < N <= newVersion, so the steps are cumulative and run
		// in order. For example, 1→4 runs all three blocks and 2→4 runs only versions 3 and 4.
		if (oldVersion < 2 && newVersion >= 2) {
			db.beginTransaction();
			try {
				// This must match the user table in onCreate. IF NOT EXISTS leaves an existing
				// table untouched.
				db.execSQL("CREATE TABLE IF NOT EXISTS user (" + "_id INTEGER PRIMARY KEY," + "user_hub_id INTEGER," + "name TEXT," + "about TEXT," + "website TEXT," + "location TEXT," + "gender INTEGER," + "standardPicture INTEGER," + "picUrlPreview TEXT," + "picUrlLarge TEXT," + "authenticated INTEGER," + "meta TEXT," + "email TEXT," + "phone TEXT," + "noOfDevices INTEGER," + "self INTEGER," + "createDate INTEGER NOT NULL," + "modifyDate INTEGER NOT NULL," + "deleted INTEGER NOT NULL," + "syncDate INTEGER NOT NULL" + ")");
				db.setTransactionSuccessful();
			} catch (SQLException sqle) {
				Logger.e("SqlException while executeSqlScript: " + sqle.getMessage(), sqle);
			} finally {
				db.endTransaction();
			}
		}

		if (oldVersion < 3 && newVersion >= 3) {
			db.beginTransaction();
			try {
				// This must match the feature table in onCreate.
				db.execSQL("CREATE TABLE IF NOT EXISTS feature (" + "_id INTEGER PRIMARY KEY," + "key TEXT NOT NULL," + "numberValue INTEGER," + "stringValue TEXT," + "createDate INTEGER NOT NULL," + "modifyDate INTEGER NOT NULL," + "deleted INTEGER NOT NULL," + "syncDate INTEGER NOT NULL" + ")");
				db.setTransactionSuccessful();
			} catch (SQLException sqle) {
				Logger.e("SqlException while executeSqlScript: " + sqle.getMessage(), sqle);
			} finally {
				db.endTransaction();
			}
		}

		// Version 4 adds modifyDate to both event tables. onCreate already creates those columns,
		// so only upgraded databases run this block.
		if (oldVersion < 4 && newVersion >= 4) {
			db.beginTransaction();
			try {
				// SQLite needs a non-null default to add a NOT NULL column to a table that has
				// rows. DEFAULT 0 fills existing rows, and the UPDATE below then replaces that 0
				// with createDate, so the ALTER must run first.
				db.execSQL("ALTER TABLE userusageEvent ADD COLUMN modifyDate INTEGER NOT NULL DEFAULT 0");
				db.execSQL("UPDATE userusageEvent SET modifyDate=createDate");
				db.execSQL("ALTER TABLE userusageEventAttribute ADD COLUMN modifyDate INTEGER NOT NULL DEFAULT 0");
				db.execSQL("UPDATE userusageEventAttribute SET modifyDate=createDate");
				db.setTransactionSuccessful();
			} catch (SQLException sqle) {
				Logger.e("SqlException while executeSqlScript: " + sqle.getMessage(), sqle);
			} finally {
				db.endTransaction();
			}
		}

	}

}

/*
 * Opens the SQLite file "hub.sqlite" at schema version 4 through Android's SQLiteOpenHelper, which
 * calls onCreate for a new database and onUpgrade when the stored version is lower. onCreate
 * builds all seven tables from statements kept in HubDescriptor, inside one transaction. onUpgrade
 * runs each version step between the old and new numbers in ascending order, each in its own
 * transaction. SQL errors are logged, not rethrown, and a failed step is never marked successful.
 */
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
	 * Raising this number makes the framework call onUpgrade with the stored and new versions, so
	 * each increase needs a matching block there.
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
		if (db != null) {
			db.beginTransaction();
			try {
				db.execSQL(HubDescriptor.UserUsageEvent.SQL_CREATE);
				db.execSQL(HubDescriptor.UserUsageEventAttribute.SQL_CREATE);
				db.execSQL(HubDescriptor.Label.SQL_CREATE);
				db.execSQL(HubDescriptor.MapObject.SQL_CREATE);
				db.execSQL(HubDescriptor.MapObjectLabel.SQL_CREATE);
				db.execSQL(HubDescriptor.User.SQL_CREATE);
				db.execSQL(HubDescriptor.Feature.SQL_CREATE);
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

		// Steps are checked in ascending order, so a version 1 database opened at version 4 runs
		// the steps for 2, 3 and 4, while one at version 3 runs only the last.
		if (oldVersion < 2 && newVersion >= 2) {
			db.beginTransaction();
			try {
				// IF NOT EXISTS leaves an existing table untouched.
				db.execSQL(HubDescriptor.User.SQL_CREATE);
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
				db.execSQL(HubDescriptor.Feature.SQL_CREATE);
				db.setTransactionSuccessful();
			} catch (SQLException sqle) {
				Logger.e("SqlException while executeSqlScript: " + sqle.getMessage(), sqle);
			} finally {
				db.endTransaction();
			}
		}

		if (oldVersion < 4 && newVersion >= 4) {
			db.beginTransaction();
			try {
				// SQLite only accepts ADD COLUMN with NOT NULL when a non-null default is given,
				// hence DEFAULT 0.
				db.execSQL("ALTER TABLE userusageEvent ADD COLUMN modifyDate INTEGER NOT NULL DEFAULT 0");
				// Existing rows take their creation time as modifyDate instead of keeping 0.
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

/*
 * Answers whether a table or a cursor has a column, and reads cursor values by column name. Each
 * name's column index is cached in a map the caller owns. The cache must belong to one column
 * layout: sharing it between queries with different columns would hand out wrong indexes.
 */
package com.elbedor.android.lib.common.helpers;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;

/**
 * SQLite utilities.
 */
public class DbHelper {

    public static boolean hasColumn(SQLiteDatabase db, String table, String column) {
        Cursor c = db.rawQuery("PRAGMA table_info(" + table + ")", null);
        try {
            while (c.moveToNext()) {
                if (column.equalsIgnoreCase(c.getString(c.getColumnIndex("name")))) {
                    return true;
                }
            }
            return false;
        } finally {
            c.close();
        }
    }

    public static boolean hasColumn(Cursor c, String column) {
        return c.getColumnIndex(column) != -1;
    }

    /**
     * The column's long value in the current row. The index of each column name is looked up once
     * and kept in indexCache for the following rows.
     */
    public static long getLong(Cursor c, String column, HashMap<String, Integer> indexCache) {
        return c.getLong(index(c, column, indexCache));
    }

    /**
     * The column's string value in the current row; see getLong() for indexCache.
     */
    public static String get(Cursor c, String column, HashMap<String, Integer> indexCache) {
        return c.getString(index(c, column, indexCache));
    }

    private static int index(Cursor c, String column, HashMap<String, Integer> indexCache) {
        Integer index = indexCache.get(column);
        if (index == null) {
            // An unknown column throws IllegalArgumentException here, so nothing is cached for it
            // and the next call fails the same way.
            index = c.getColumnIndexOrThrow(column);
            indexCache.put(column, index);
        }
        return index;
    }
}

/*
 * Defines the location table used by AppDatabaseHelper's location methods: an autoincrement id,
 * LatLon and time as text, age and accuracy as float, and source and FOId as text.
 */
package com.braratro.portallite.data.database;

import net.sqlcipher.database.SQLiteDatabase;

public class LocationTable {

    public static final String TABLE_NAME = "location";

    public static final String COLUMN_ID = "_id";

    public static final String COLUMN_LOCATION = "LatLon";

    public static final String COLUMN_TIME = "time";

    public static final String COLUMN_FO_ID = "FOId";

    public static final String COLUMN_LOCATION_ACCURACY = "accuracy";

    public static final String COLUMN_LOCATION_AGE = "age";

    public static final String COLUMN_LOCATION_SOURCE = "source";

    /**
     * Age and accuracy are declared float, which SQLite stores as REAL, so they hold the doubles
     * that insertLocations writes.
     */
    private static final String DATABASE_CREATE = "create table " + TABLE_NAME + "(" + COLUMN_ID + " integer primary " +
                                                 "key autoincrement, " +COLUMN_LOCATION +
                                                 " text, " + COLUMN_TIME + " text, " + COLUMN_LOCATION_AGE + " float"
                                                 + ", " + COLUMN_LOCATION_ACCURACY + " float, " +
                                                 COLUMN_LOCATION_SOURCE + " text, " + COLUMN_FO_ID + " text"+ " );";

    public static void onCreate( SQLiteDatabase db ) {
        db.execSQL( DATABASE_CREATE );
    }

    public static void onUpgrade( SQLiteDatabase db, int oldVersion, int newVersion ) {

        // Drops the table first, so every stored location is lost on upgrade; AppDatabaseHelper
        // calls this for upgrades from version 1 or 3.
        db.execSQL( "DROP TABLE IF EXISTS " + TABLE_NAME );
        onCreate( db );
    }
}

package com.braratro.portallite.data.database;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * The class contains the columns, database queries for the table blocks
 * <p/>
 * BlockDate table
 */
public class BlockDateTable {

    // table name
    public static final String TABLE_NAME = "block_dates";

    // table columns
    public static final String COLUMN_ID = "_id";
    /**
     * Declared datetime, which gives NUMERIC affinity in SQLite. Date strings that are not numbers
     * are stored as text unchanged.
     */
    public static final String COLUMN_BLOCK_DATES = "block_date";


    // Database creation SQL statement
    private static final String DATABASE_CREATE = "create table " + TABLE_NAME + "(" + COLUMN_ID + " integer primary key autoincrement, " + COLUMN_BLOCK_DATES + " datetime);";

    //create database table
    public static void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_CREATE);
    }

    //update database
    public static void onUpgrade(SQLiteDatabase database, int oldVersion,
                                 int newVersion) {

        // Dropping before recreating discards all stored block dates.
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(database);
    }
}

/*
 * Defines the codes table, an autoincrement id with free-text type and data columns, along with
 * its create and rebuild steps; AppDatabaseHelper.onCreate builds it on first use.
 */
package com.braratro.portallite.data.database;

import net.sqlcipher.database.SQLiteDatabase;

public class CodesTable
{

    // table name
    public static final String TABLE_NAME = "codes";

    // table columns
    public static final String COLUMN_ID = "_id";
    /**
     * CodesApi matches this column with LIKE, so a type containing % or _ can match more than
     * itself.
     */
    public static final String COLUMN_TYPE = "type";
    public static final String COLUMN_DATA = "data";

    // database creation SQL statement
    private static final String DATABASE_CREATE = "create table " + TABLE_NAME + "(" + COLUMN_ID
                                                  + " integer primary key autoincrement, " + COLUMN_TYPE + " text, " + COLUMN_DATA + " text);";

    public static void onCreate( SQLiteDatabase database )
    {
        database.execSQL( DATABASE_CREATE );
    }

    public static void onUpgrade( SQLiteDatabase database, int oldVersion, int newVersion )
    {
        database.execSQL( "DROP TABLE IF EXISTS " + TABLE_NAME );
        onCreate( database );
    }

}

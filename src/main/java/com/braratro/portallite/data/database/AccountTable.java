/*
 * Holds the accounts table's name and column names, which AccountApi and AppContentProvider share.
 * It creates the table in the SQLCipher database through static hooks called when the database is
 * created or upgraded.
 */
package com.braratro.portallite.data.database;

import net.sqlcipher.database.SQLiteDatabase;

public class AccountTable{

    public static final String TABLE_NAME = "accounts";

    /**
     * Named _id, the same as BaseColumns._ID, which is the column AccountApi.count projects.
     */
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_BRARATRO_REFERENCE = "moorcroftreference";
    public static final String COLUMN_ACCOUNT_DATE = "date";
    public static final String COLUMN_IS_COMPLETED = "is_completed";
    public static final String COLUMN_IS_UPDATED = "is_updated";
    public static final String COLUMN_BRARATRO_DATA = "data";

    // Database creation sql statement
    private static final String DATABASE_CREATE = "create table "
            + TABLE_NAME + "(" + COLUMN_ID
            + " integer primary key autoincrement, "
            + COLUMN_BRARATRO_REFERENCE + " text not null, "
            + COLUMN_ACCOUNT_DATE + " datetime not null, "
            + COLUMN_IS_COMPLETED + " boolean not null, "
            + COLUMN_IS_UPDATED + " boolean not null, "
            + COLUMN_BRARATRO_DATA + " text"
            + ");";

    public static void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_CREATE);
    }

    public static void onUpgrade(SQLiteDatabase database, int oldVersion,
                                 int newVersion) {
        // Every version change drops the table and recreates it empty, whatever the old and new
        // versions are, so all stored account rows are lost on upgrade.
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(database);
    }
}

/*
 * Defines the server_query table's columns and its create and rebuild steps;
 * AppDatabaseHelper.onCreate runs the create step on first use.
 */
package com.braratro.portallite.data.database;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * The class contains the columns, database queries for the table
 * server_query, which keeps server queries
 */
public class ServerQueryTable {

	// table name
	public static final String TABLE_NAME = "server_query";

	// table columns
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_POST_DATA = "post_data";
	/**
	 * query and type are declared not null, so a row without either is rejected.
	 */
	public static final String COLUMN_QUERY = "query";
	public static final String COLUMN_TYPE = "type";
	/**
	 * Declared as a blob, so image bytes are kept in the row itself.
	 */
	public static final String COLUMN_IMAGE_BLOB = "image";
	public static final String COLUMN_DATE_TIME = "date_time";

	// Database creation SQL statement
	private static final String DATABASE_CREATE = "create table " + TABLE_NAME
			+ "(" + COLUMN_ID + " integer primary key autoincrement, "
			+ COLUMN_POST_DATA + " text, " + COLUMN_QUERY + " text not null, "
			+ COLUMN_TYPE + " integer not null, " + COLUMN_IMAGE_BLOB
			+ " blob, " + COLUMN_DATE_TIME + " datetime);";

	public static void onCreate(SQLiteDatabase database) {
		database.execSQL(DATABASE_CREATE);
	}

	public static void onUpgrade(SQLiteDatabase database, int oldVersion,
			int newVersion) {
		// Drops the table before recreating it, so every queued row is lost.
		database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		onCreate(database);
	}
}

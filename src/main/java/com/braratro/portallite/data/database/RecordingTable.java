/*
 * Defines the recording table's name, column names and create statement, plus the create and
 * rebuild steps AppDatabaseHelper calls. Each row describes one recorded audio file: its start and
 * end times, braratro reference, ivkNo, notify message and status code, file status and version
 * name.
 */
package com.braratro.portallite.data.database;

import net.sqlcipher.database.SQLiteDatabase;

public class RecordingTable
{
    // table name
    public static final String TABLE_NAME             = "recording";
    // table columns
    public static final String COLUMN_ID              = "_id";
    /**
     * The key AppDatabaseHelper uses to update, look up and delete rows. It is not declared
     * unique, so those calls act on every row with the same name.
     */
    public static final String COLUMN_FILE_NAME       = "filename";
    /**
     * Name, start time and end time are declared not null, so an insert missing any of them fails.
     */
    public static final String COLUMN_FILE_START_TIME = "start_time";
    public static final String COLUMN_FILE_END_TIME   = "end_time";
    public static final String COLUMN_SEND_AUDIOFILE_NOTIFY_MESSAGE    = "notifyMessage";
    /**
     * Stored as text; AppDatabaseHelper selects rows where it equals 0 or 1 and changes it through
     * updateStatusMsgAudioNotify.
     */
    public static final String COLUMN_SEND_AUDIOFILE_NOTIFY_STATUSCODE = "notifyStatusCode";
    public static final String COLUMN_SEND_RECORDED_FILE_STATUS        = "recordedrFileStatus";
    public static final String COLUMN_BRARATRO_REFERENCE              = "braratro_reference";
    public static final String COLUMN_VERSION_NAME                     = "versionName";
    public static final String COLUMN_IVK_NO                           = "ivkNo";

    // database creation SQL statement
    private static final String DATABASE_CREATE = "create table " + TABLE_NAME + "(" + COLUMN_ID
                                                  + " integer primary key autoincrement, " + COLUMN_FILE_NAME + " text not null"
                                                  + ", " + COLUMN_FILE_START_TIME + " text not null, " + COLUMN_FILE_END_TIME + " text not null"
                                                  + ", " + COLUMN_BRARATRO_REFERENCE + " text " +
                                                  "," + COLUMN_IVK_NO + " text " +
                                                  "," + COLUMN_SEND_AUDIOFILE_NOTIFY_MESSAGE +" text "+
                                                  "," + COLUMN_SEND_AUDIOFILE_NOTIFY_STATUSCODE +" text "+
                                                  "," + COLUMN_SEND_RECORDED_FILE_STATUS +" text "+
                                                  "," + COLUMN_VERSION_NAME +" text"+" );";


    // method used to create table
    public static void onCreate( SQLiteDatabase db ) {
        db.execSQL( DATABASE_CREATE );
    }

    // method used to upgrade the table
    public static void onUpgrade( SQLiteDatabase db, int oldVersion, int newVersion ) {
        db.execSQL( "DROP TABLE IF EXISTS " + TABLE_NAME );
        onCreate( db );
    }
}

/*
 * Opens the app's SQLCipher-encrypted database, creating five tables on first use and dropping and
 * rebuilding the location and recording tables on upgrade. Every open gets its key from
 * getDatabasePassword. The recording methods insert, update, count, list by notify status code and
 * delete rows keyed by file name, and all but getBraratroReference close their own connection. The
 * location methods insert, list and delete rows while holding their connection in the shared db
 * field, which close() releases along with the helper.
 */
package com.braratro.portallite.data.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.braratro.portallite.crypto.CryptoHelper;
import com.braratro.portallite.data.AppPreferences;
import com.braratro.portallite.utils.AudioNotifyParameter;

import java.util.ArrayList;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

public class AppDatabaseHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "portal_lite.db";
    /**
     * Opening a file stored at a lower version runs onUpgrade with that number as oldVersion; 5 is
     * the version the upgrade branches build towards.
     */
    private static final int DATABASE_VERSION = 5;
    String dbpath = "com.braratro.portallite.data.database";
    /**
     * Supplies the decryption behind getDatabasePassword, which every open in this class goes
     * through.
     */
    private CryptoHelper cryptoHelper;
    /**
     * Connection shared by the location methods, which overwrite it on each call; close() releases
     * the last one.
     */
    SQLiteDatabase db;

    // encrypted database password, decrypted at runtime by CryptoHelper
    private static final String DATABASE_PASSWORD_ENCRYPTED = "ul7yBs7CIqyzVF9LcJjO43A5fgO5nh0dce7jF3GNMbJ=";

    Context context;

    public AppDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        // The SQLCipher native libraries must be loaded before any open, so this runs in the
        // constructor, ahead of every method that asks for a database.
        SQLiteDatabase.loadLibs(context);
        cryptoHelper = new CryptoHelper(context);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        // Runs only when the database file is first created and builds these five tables at the
        // current version, so no upgrade branch applies to a new install.
        AccountTable.onCreate(database);
        ServerQueryTable.onCreate(database);
        CodesTable.onCreate(database);
        RecordingTable.onCreate(database);
        LocationTable.onCreate(database);
    }

    /**
     * Upgrading from 3 or 1 to 4 or later rebuilds the location table, and from 4 or earlier to 5
     * or later rebuilds the recording table, so 3 to 5 does both. Each rebuild drops the table, so
     * its rows are lost.
     */
    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        if (oldVersion == 3 && newVersion >= 4) {
            LocationTable.onUpgrade(database, oldVersion, newVersion);
        }else if(oldVersion == 1 && newVersion >= 4){
            LocationTable.onUpgrade(database, oldVersion, newVersion);
        }
        // Taken by every old version up to 4 when the target is 5 or more; for example, 4 to 5
        // comes only here, so location rows survive while recording rows are dropped.
        if(oldVersion <=4 && newVersion>=5){
            RecordingTable.onUpgrade(database, oldVersion, newVersion);
        }
    }

    public String getDatabasePassword() {
        // Decrypts the stored constant anew on every call, and each open below passes the result
        // as the key.
        return cryptoHelper.decrypt(DATABASE_PASSWORD_ENCRYPTED);
    }

    /**
     * Adds one recording row and returns its row id. File name, start time and end time are not
     * null in RecordingTable, so a null there makes insert report -1, while an exception thrown
     * before the insert leaves the initial 0.
     */
    public long insertRecordingDetails(String fileNameValue, String fileStartTimeValue, String fileEndTimeValue,
                                       String braratroReference,String strIvkNo, String statusMessage, String statusCode,
                                       String fileContentResult, String versionName) {
        ContentValues values = null;
        SQLiteDatabase writableDb = null;
        long rowId = 0;
        try {
            values = new ContentValues();
            values.put(RecordingTable.COLUMN_FILE_NAME, fileNameValue);
            values.put(RecordingTable.COLUMN_FILE_START_TIME, fileStartTimeValue);
            values.put(RecordingTable.COLUMN_FILE_END_TIME, fileEndTimeValue);
            values.put(RecordingTable.COLUMN_BRARATRO_REFERENCE, braratroReference);
            values.put(RecordingTable.COLUMN_IVK_NO, strIvkNo);
            values.put(RecordingTable.COLUMN_SEND_AUDIOFILE_NOTIFY_MESSAGE, statusMessage);
            values.put(RecordingTable.COLUMN_SEND_AUDIOFILE_NOTIFY_STATUSCODE, statusCode);
            values.put(RecordingTable.COLUMN_SEND_RECORDED_FILE_STATUS, fileContentResult);
            values.put(RecordingTable.COLUMN_VERSION_NAME, versionName);
            System.out.println("Database file name: "+fileNameValue + ", start time: "+fileStartTimeValue + ", end time: "+fileEndTimeValue+
                    ", braratro reference: "+braratroReference);
            writableDb = getWritableDatabase(getDatabasePassword());
            if (writableDb != null) {
                rowId = writableDb.insert(RecordingTable.TABLE_NAME, null, values);
            } else {
                writableDb = getWritableDatabase(getDatabasePassword());
                rowId = writableDb.insert(RecordingTable.TABLE_NAME, null, values);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closing in finally releases the connection whether or not the insert threw.
            if (writableDb != null) {
                writableDb.close();
            }
        }
        return rowId;
    }

    /**
     * Sets the status code on every row whose file name equals aesFileNameNotify; if no row
     * matches, nothing changes. getAudioFileNotification and checkIfFilePresent filter on this
     * code, 0 and 1 respectively.
     */
    public void updateStatusMsgAudioNotify(String statuscodeValue, String aesFileNameNotify) {
        SQLiteDatabase dbObject = null;
        try {
            dbObject = getWritableDatabase(getDatabasePassword());
            ContentValues values = new ContentValues();
            values.put(RecordingTable.COLUMN_SEND_AUDIOFILE_NOTIFY_STATUSCODE, statuscodeValue);
            if (dbObject != null) {
                dbObject.update(RecordingTable.TABLE_NAME, values,
                        RecordingTable.COLUMN_FILE_NAME + "=?", new String[]{aesFileNameNotify});
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached after the catch as well, so the connection is closed even when the update threw.
        if (dbObject != null) {
            dbObject.close();
        }
        System.out.print("Audio Notify Successfully Saved" + "-----------");
    }

    /**
     * Counts every recording row by loading them into a cursor and taking its size; returns 0 when
     * the open or the query fails.
     */
    public int checkRecordInAudioTable() {
        int recordCount = 0;
        SQLiteDatabase dbobj = null;
        Cursor cursor = null;
        try {
            dbobj = getReadableDatabase(getDatabasePassword());
            String query = "Select * from " + RecordingTable.TABLE_NAME;
            cursor = dbobj.rawQuery(query, null);
            if (cursor != null) {
                recordCount = cursor.getCount();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (dbobj != null) {
                dbobj.close();
            }

        }
        return recordCount;
    }

    /**
     * Builds one AudioNotifyParameter for each row whose status code is 0, filling in the file
     * name, ivkNo and version name.
     */
    public ArrayList<AudioNotifyParameter> getAudioFileNotification() {
        ArrayList<AudioNotifyParameter> audioNotifyParameterArrayList = null;
        SQLiteDatabase dbobj = null;
        Cursor cursor = null;
        try {
            try {
                dbobj = getReadableDatabase(getDatabasePassword());
                String query = "Select * from " + RecordingTable.TABLE_NAME + " where " + RecordingTable.COLUMN_SEND_AUDIOFILE_NOTIFY_STATUSCODE + " = 0 ";
                if (dbobj != null) {
                    cursor = dbobj.rawQuery(query, null);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }

            audioNotifyParameterArrayList = new ArrayList<AudioNotifyParameter>();
            if (cursor != null) {
                // moveToFirst is false on an empty result, so no matching rows gives an empty
                // list.
                if (cursor.moveToFirst()) {
                    do {
                        AudioNotifyParameter audioNotifyParameter = new AudioNotifyParameter();
                        audioNotifyParameter.setAesFileName(cursor.getString(cursor.getColumnIndex(RecordingTable.COLUMN_FILE_NAME)));
                        audioNotifyParameter.setIvkNo(cursor.getString(cursor.getColumnIndex(RecordingTable.COLUMN_IVK_NO)));
                        audioNotifyParameter.setVersionName(cursor.getString(cursor.getColumnIndex(RecordingTable.COLUMN_VERSION_NAME)));
                        audioNotifyParameterArrayList.add(audioNotifyParameter);
                    } while (cursor.moveToNext());
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {

            if (cursor != null) {
                cursor.close();
            }
            if (dbobj != null) {
                dbobj.close();
            }

        }

        return audioNotifyParameterArrayList;
    }

    /**
     * Same pattern as getAudioFileNotification, but for status code 1; it reads the file name and
     * the braratro_reference value, the latter into setMoorcraftReferenceNo. The list is created
     * up front, so on failure it returns whatever rows were read before the failure.
     */
    public ArrayList<AudioNotifyParameter> checkIfFilePresent() {
        ArrayList<AudioNotifyParameter> audioNotifyParameterArrayList = new ArrayList<AudioNotifyParameter>();
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = getReadableDatabase(getDatabasePassword());
            if (db != null) {
                cursor = db.rawQuery("Select" + " * " + " from " + RecordingTable.TABLE_NAME + " where " + RecordingTable.COLUMN_SEND_AUDIOFILE_NOTIFY_STATUSCODE + " = 1 ", null);
            }

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        AudioNotifyParameter audioNotifyParameter = new AudioNotifyParameter();
                        audioNotifyParameter.setAesFileName(cursor.getString(cursor.getColumnIndex(RecordingTable.COLUMN_FILE_NAME)));
                        audioNotifyParameter.setMoorcraftReferenceNo(cursor.getString(cursor.getColumnIndex(RecordingTable.COLUMN_BRARATRO_REFERENCE)));
                        audioNotifyParameterArrayList.add(audioNotifyParameter);
                    } while (cursor.moveToNext());
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
            if (db != null)
                db.close();
        }

        return audioNotifyParameterArrayList;
    }

    /**
     * Returns a cursor on the braratro_reference column for rows matching filename, already moved
     * to its first row. With no match the cursor is empty, so callers should check its count
     * before reading. The caller owns the cursor and must close it.
     */
    public Cursor getBraratroReference(String filename) {
        SQLiteDatabase dbobj = getReadableDatabase(getDatabasePassword());
        Cursor cursor = dbobj.query(RecordingTable.TABLE_NAME, new String[]{RecordingTable.COLUMN_BRARATRO_REFERENCE}, RecordingTable.COLUMN_FILE_NAME + " = ?", new String[]{filename}, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    /**
     * Closes the connection held in the db field, which only the location methods assign, if one
     * was, and then the helper. Every other method closes its own connection.
     */
    @Override
    public void close() {
        if (db != null) {
            db.close();
        }
        super.close();
    }

    /**
     * Deletes the recording rows with that file name and returns how many were removed.
     * aesFileName must not be null, since equalsIgnoreCase is called on it; the empty string
     * returns 0 without opening the database.
     */
    public long deleteEntry(String aesFileName) {
        SQLiteDatabase writableDb = null;
        int noOfRowsDeleted = 0;
        if (!(aesFileName.equalsIgnoreCase("")))
            try {
                writableDb = getWritableDatabase(getDatabasePassword());
                if (writableDb != null) {
                    noOfRowsDeleted = writableDb.delete(RecordingTable.TABLE_NAME, RecordingTable.COLUMN_FILE_NAME + " = ?", new String[]{aesFileName});
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (writableDb != null) {
                    writableDb.close();
                }
            }
        return noOfRowsDeleted;
    }

    /**
     * Stores one location row, taking the FOId from the AppPreferences key fo.id through
     * applicationContext. The catch covers only building the values, so the insert still runs if
     * reading the preference fails, and that column is left out.
     */
    public long insertLocations( String loc,double age,double accuracy,String source,
                                String  todayDate, Context applicationContext) {
        ContentValues values = new ContentValues();
        db = getWritableDatabase(getDatabasePassword());
        try {

            values.put(LocationTable.COLUMN_LOCATION, loc);
            values.put(LocationTable.COLUMN_LOCATION_AGE, age);
            values.put(LocationTable.COLUMN_LOCATION_ACCURACY, accuracy);
            values.put(LocationTable.COLUMN_LOCATION_SOURCE, source);
            values.put(LocationTable.COLUMN_TIME, todayDate);
            values.put(LocationTable.COLUMN_FO_ID,  AppPreferences.getInstance(applicationContext).getData("fo.id"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Returns the new row id, or -1 if SQLite rejects the row.
        long results =  db.insert(LocationTable.TABLE_NAME, null, values);
        db.close();
        return results;
    }

    /**
     * Reads every location row into LocationBin objects, in whatever order SQLite returns them,
     * since the query has no ORDER BY. There is no catch, so a failed open or query propagates to
     * the caller.
     */
    public ArrayList<LocationBin> getLocationList() {
        ArrayList<LocationBin> locationList = new ArrayList<LocationBin>();
        String selectQuery = " SELECT * FROM " + LocationTable.TABLE_NAME;
        db = getReadableDatabase(getDatabasePassword());
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor.moveToFirst()) {
            do {
                LocationBin locationBin = new LocationBin();
                locationBin.setFoId(cursor.getString(cursor.getColumnIndex(LocationTable.COLUMN_FO_ID)));
                locationBin.setLatLon(cursor.getString(cursor.getColumnIndex(LocationTable.COLUMN_LOCATION)));
                locationBin.setTime(cursor.getString(cursor.getColumnIndex(LocationTable.COLUMN_TIME)));
                // accuracy and age are float columns, read back as double.
                locationBin.setAccuracy(cursor.getDouble(cursor.getColumnIndex(LocationTable.COLUMN_LOCATION_ACCURACY)));
                locationBin.setAge(cursor.getDouble(cursor.getColumnIndex(LocationTable.COLUMN_LOCATION_AGE)));
                locationBin.setSource(cursor.getString(cursor.getColumnIndex(LocationTable.COLUMN_LOCATION_SOURCE)));
                locationList.add(locationBin);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return locationList;
    }

    /**
     * Removes rows whose LatLon text equals latlng exactly, so it must match the string that
     * insertLocations stored, and returns how many were removed. The connection stays in the db
     * field until close().
     */
    public long deleteLocations(String latlng) {
        db = getReadableDatabase(getDatabasePassword());
        return db.delete(LocationTable.TABLE_NAME, LocationTable.COLUMN_LOCATION + " = ?", new String[]{latlng});
    }
}

/*
 * Wraps the account table's content URI in typed calls. Every method goes through the Context's
 * ContentResolver to AppContentProvider, which opens the encrypted database and runs the matching
 * SQL on the accounts table. Inserts, updates and deletes use the collection URI with a selection
 * on _id, the reference column, the completed flag or the date, so the provider takes its ACCOUNTS
 * branch and notifies observers of that URI. Cursors returned to the caller must be closed by the
 * caller; count closes its own.
 */
package com.braratro.portallite.data.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.util.Log;

public class AccountApi {

    /**
     * Held only to reach the ContentResolver on each call; the class keeps no other state.
     */
    private Context mContext;

    public AccountApi(Context context) {
        mContext = context;
    }

    /**
     * The provider returns the accounts URI with the row id appended, such as ".../accounts/42",
     * and its last segment parses to 42. A failed insert gives -1.
     */
    public int insertAccount(ContentValues app) {
        Uri uri = mContext.getContentResolver().insert(AppContentProvider.CONTENT_URI_ACCOUNT, app);
        return Integer.parseInt(uri.getLastPathSegment());
    }

    public Cursor getAllAccount() {
        // Sorts by the completed flag ascending, so rows stored with 0 come before rows stored
        // with 1, the value deleteAccountCompleted matches.
        return mContext.getContentResolver().query(AppContentProvider.CONTENT_URI_ACCOUNT, null, null, null,AccountTable.COLUMN_IS_COMPLETED + " ASC");
    }

    public void deleteAccount(int id) {
        mContext.getContentResolver().delete(AppContentProvider.CONTENT_URI_ACCOUNT, AccountTable.COLUMN_ID + " = ?", new String[]{id + ""});
    }

    public void deleteAccount(String braratroReference) {
        // An exact match, as updateAccount uses.
        mContext.getContentResolver().delete(AppContentProvider.CONTENT_URI_ACCOUNT, AccountTable.COLUMN_BRARATRO_REFERENCE + " = ?", new String[]{braratroReference + ""});
    }

    public void deleteAccountCompleted() {
        mContext.getContentResolver().delete(AppContentProvider.CONTENT_URI_ACCOUNT, AccountTable.COLUMN_IS_COMPLETED + " =?", new String[]{"1"});
    }

    public void deleteAccountBeforeDate(String date) {
        // SQLite does the less-than test on the stored date values, so the argument must use the
        // same format as the rows for the cut-off to fall where intended.
        mContext.getContentResolver().delete(AppContentProvider.CONTENT_URI_ACCOUNT, AccountTable.COLUMN_ACCOUNT_DATE + " <?", new String[]{date});
    }

    public void updateAccount(ContentValues app, int id) {
        mContext.getContentResolver().update(AppContentProvider.CONTENT_URI_ACCOUNT, app, AccountTable.COLUMN_ID + "=?", new String[]{id + ""});
    }

    /**
     * Concatenating with the empty string turns a null reference into the text "null", which is
     * then matched literally.
     */
    public void updateAccount(ContentValues app, String braratroReference) {
        mContext.getContentResolver().update(AppContentProvider.CONTENT_URI_ACCOUNT, app, AccountTable.COLUMN_BRARATRO_REFERENCE + "=?", new String[]{braratroReference + ""});
    }

    public void clear() {
        // Any Throwable from the provider is swallowed, so a caller cannot tell a failed wipe from
        // a successful one.
        try {
            mContext.getContentResolver().delete(AppContentProvider.CONTENT_URI_ACCOUNT, null, null);
        } catch (Throwable ignored) {
        }
    }

    public int count() {
        // Fetches only the _id column, since only the row count is needed.
        Cursor c = mContext.getContentResolver().query(AppContentProvider.CONTENT_URI_ACCOUNT,new String[]{BaseColumns._ID}, null, null, null);
        int count = c.getCount();
        c.close();
        return count;
    }

    public Cursor filterAccounts(String selection, String[] selectionArgs){
        return mContext.getContentResolver().query(AppContentProvider.CONTENT_URI_ACCOUNT, null, selection, selectionArgs, null);
    }

    public int insertBulkAccounts(ContentValues[] apps){
        int noOfRecordInserted = 0;
        try{
            noOfRecordInserted = mContext.getContentResolver().bulkInsert(AppContentProvider.CONTENT_URI_ACCOUNT,apps);
            Log.e("No of record", ""+ noOfRecordInserted);
        }catch (Throwable ignored){}finally {
            // retry once if nothing was inserted
            if(noOfRecordInserted == 0){
                // The provider inserts the whole array in one transaction and rolls it all back on
                // any failure, so the retry re-sends every row without duplicating a partial
                // batch. An empty array also yields 0 and so is sent twice.
                try{
                    noOfRecordInserted = mContext.getContentResolver().bulkInsert(AppContentProvider.CONTENT_URI_ACCOUNT,apps);
                }catch (Throwable ignored1){}
            }
        }
        return noOfRecordInserted;
    }
}

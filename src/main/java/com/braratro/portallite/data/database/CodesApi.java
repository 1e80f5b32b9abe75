package com.braratro.portallite.data.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

/**
 * <p>
 * The code api
 * </p>
 */
public class CodesApi
{

    private Context mContext;

    /**
     * Constructor
     *
     * @param context Application context
     */
    public CodesApi( Context context )
    {
        this.mContext = context;
    }

    /**
     * Insert record into codes table
     *
     * @param value content value
     *
     * @return last path segment
     */
    public int insert( ContentValues value )
    {
        // The provider's URI must end in a numeric id. parseInt throws on anything else, and a
        // null URI throws before parsing.
        Uri uri = mContext.getContentResolver().insert( AppContentProvider.CONTENT_URI_CODE, value );
        return Integer.parseInt( uri.getLastPathSegment() );
    }

    /**
     * Insert values in bulk
     *
     * @param values array of content values
     *
     * @return count of codes successfully added
     */
    public int insertBulk(ContentValues[] values)
    {
        // Returns how many rows the provider reports as inserted, which can be fewer than
        // values.length.
        return mContext.getContentResolver().bulkInsert(AppContentProvider.CONTENT_URI_CODE, values);
    }

    /**
     * Get all codes
     */
    public Cursor getAllData()
    {
        // Newest first, since _id autoincrements.
        return mContext.getContentResolver().query( AppContentProvider.CONTENT_URI_CODE, null, null, null, "_id DESC" );
    }

    /**
     * Get codes by type
     *
     * @param type string representation of type name
     *
     * @return result of the query
     */
    public Cursor getData( String type )
    {
        // LIKE ignores ASCII case and treats % and _ in type as wildcards. For example, "a_c" also
        // matches "abc".
        return mContext.getContentResolver().query( AppContentProvider.CONTENT_URI_CODE, null, "type LIKE ?", new String[]{type}, "_id DESC" );
    }

    /**
     * Delete code by id
     *
     * @param id id
     */
    public void delete( int id )
    {
        // The id travels as a string argument, e.g. 42 becomes "42".
        mContext.getContentResolver().delete( AppContentProvider.CONTENT_URI_CODE, "_id = ?", new String[]{"" + id} );
    }

    /**
     * Delete codes by type
     */
    public void delete( String type )
    {
        // Uses the same LIKE rules as getData, so every type the pattern matches is deleted.
        mContext.getContentResolver().delete( AppContentProvider.CONTENT_URI_CODE, "type LIKE ?", new String[]{type} );
    }

    /**
     * Update
     *
     * @param value content value
     * @param id    id
     */
    public void update( ContentValues value, int id )
    {
        mContext.getContentResolver().update( AppContentProvider.CONTENT_URI_CODE, value, "_id=?", new String[]{"" + id} );
    }

    /**
     * Clear all codes
     */
    public void clear( )
    {
        // A null selection deletes every row in the table.
        mContext.getContentResolver( ).delete( AppContentProvider.CONTENT_URI_CODE, null, null );
    }

    /**
     * Get count of records in codes table
     */
    public int count( )
    {
        // Fetches one _id per row and counts the cursor's rows.
        Cursor c = mContext.getContentResolver( ).query( AppContentProvider.CONTENT_URI_CODE, new String[]{ "_id" }, null, null, null );
        int count = c.getCount( );
        c.close( );
        return count;
    }

    /**
     * Filter down
     *
     * @param selection     clause
     * @param selectionArgs args
     *
     * @return cursor
     */
    public Cursor filter( String selection, String[] selectionArgs )
    {
        // The selection is passed through unchanged. Values belong in selectionArgs behind ?
        // placeholders.
        return mContext.getContentResolver().query( AppContentProvider.CONTENT_URI_CODE, null, selection, selectionArgs, null );
    }
}

/*
 * Wraps the content provider's server_query URI as a queue of stored queries. insert and
 * insertBulk add rows, getAllData lists them oldest id first, getFirstQuery asks for the smallest
 * id, and delete, update and clear change or remove them. Cursors returned here belong to the
 * caller, who must close them; count is the only method that closes its own.
 */
package com.braratro.portallite.data.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

public class ServerQueryApi {

	private Context mContext;

	public ServerQueryApi(Context context) {
		this.mContext = context;
	}

	public int insert(ContentValues value) {
		Uri uri = mContext.getContentResolver().insert(
				AppContentProvider.CONTENT_URI_SERVER_QUERY, value);
		// Takes the new id from the last segment of the returned URI; a null URI or a non-numeric
		// segment throws here.
		return Integer.parseInt(uri.getLastPathSegment());
	}

	public Cursor getAllData() {
		return mContext.getContentResolver().query(
				AppContentProvider.CONTENT_URI_SERVER_QUERY, null, null, null, "_id ASC");
	}
	
	public Cursor getFirstQuery(){
		// Returns a single-row cursor holding min(_id), which is null when the queue is empty.
		return mContext.getContentResolver().query(
				AppContentProvider.CONTENT_URI_SERVER_QUERY, new String[]{"min(_id)"}, null, null, null);
	}


	public void delete(int id) {
		mContext.getContentResolver().delete(AppContentProvider.CONTENT_URI_SERVER_QUERY,
				"_id = ?", new String[] { "" + id });
	}

	public void update(ContentValues value, int id) {
		mContext.getContentResolver().update(AppContentProvider.CONTENT_URI_SERVER_QUERY, value,
				"_id=?", new String[] { "" + id });
	}

	/**
	 *         Clear all offline data from the queue
	 */
	public void clear() {
		mContext.getContentResolver().delete(AppContentProvider.CONTENT_URI_SERVER_QUERY, null,
				null);
	}

	public int count() {
		int count = 0;
		Cursor countCursor = null;
		try {
			countCursor = mContext.getContentResolver().query(
					AppContentProvider.CONTENT_URI_SERVER_QUERY, new String[] { "count(*) AS count" },  null, null, null);
			countCursor.moveToFirst();
			count = countCursor.getInt(0);
			Log.e("count of offline", "" + count);
		} catch (Throwable t) {
			return count;
		} finally {
			if (countCursor != null) {
				countCursor.close();
			}
		}
		return count;
	}

	/**
	 * Filter down
	 * 
	 * @param selection
	 *            clause
	 * @param selectionArgs
	 *            args
	 * @return cursor
	 */
	public Cursor filter(String selection, String[] selectionArgs) {
		Cursor cursor = mContext.getContentResolver().query(
				AppContentProvider.CONTENT_URI_SERVER_QUERY, null, selection, selectionArgs, null);
		return cursor;
	}

	/**
	 * Insert values in bulk
	 * 
	 * @param values
	 *            array of content values
	 * 
	 * @return count of records successfully added
	 */
	public int insertBulk(ContentValues[] values) {
		return mContext.getContentResolver().bulkInsert(
				AppContentProvider.CONTENT_URI_SERVER_QUERY, values);
	}
}

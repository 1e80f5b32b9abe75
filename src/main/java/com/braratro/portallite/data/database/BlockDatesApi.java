/*
 * Fetches every block-date row through the app's content provider, unfiltered and unsorted; the
 * caller must close the returned cursor.
 */
package com.braratro.portallite.data.database;

import android.content.Context;
import android.database.Cursor;

public class BlockDatesApi {

	private Context mcontext;

	public BlockDatesApi(Context context) {
		mcontext = context;
         }

	public Cursor getBlockDates() {
		return mcontext.getContentResolver().query(AppContentProvider.CONTENT_URI_BLOCK_DATE,
                null,null,null,null);
	}
}

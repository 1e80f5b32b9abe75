/*
 * Serves three SQLCipher tables, accounts, server_query and codes, over content URIs. Each call
 * maps the URI to a match code with sURIMatcher, opens the database with the helper's password and
 * runs the SQL on the chosen table. A collection URI passes the caller's selection through, while
 * an item URI ending in a number adds an _id condition. Writes call notifyChange on the request
 * URI, and query registers its cursor on that URI, so holders of a cursor learn of later changes.
 * dbHelper is set in onCreate, which the system runs before it dispatches requests.
 */
package com.braratro.portallite.data.database;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.text.TextUtils;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteQueryBuilder;

public class AppContentProvider extends ContentProvider {

	private static final String AUTHORITY = "vnd.portallite.android.provider";

	private static final String BASE_PATH_ACCOUNT = AccountTable.TABLE_NAME;

	private static final String BASE_PATH_BLOCK_DATE = "block_dates";

	/**
	 * URI path for server queries; the switch cases map it to a table named server_query.
	 */
	private static final String BASE_PATH_SERVER_QUERY = "server_queries";

	private static final String BASE_PATH_CODE= "codes";

	public static final Uri CONTENT_URI_ACCOUNT = Uri.parse("content://"
			+ AUTHORITY + "/" + BASE_PATH_ACCOUNT);

	public static final Uri CONTENT_URI_SERVER_QUERY = Uri.parse("content://"
			+ AUTHORITY + "/" + BASE_PATH_SERVER_QUERY);

	public static final Uri CONTENT_URI_CODE  = Uri.parse("content://"
			+ AUTHORITY + "/" + BASE_PATH_CODE);

    public static final Uri CONTENT_URI_BLOCK_DATE = Uri.parse("content://"
            + AUTHORITY + "/" + BASE_PATH_BLOCK_DATE);

	public static final String CONTENT_TYPE_ACCOUNT = ContentResolver.CURSOR_DIR_BASE_TYPE
			+ "/" + BASE_PATH_ACCOUNT;

	public static final String CONTENT_TYPE_SERVER_QUERY= ContentResolver.CURSOR_DIR_BASE_TYPE
			+ "/" + BASE_PATH_SERVER_QUERY;

	public static final String CONTENT_TYPE_CODE = ContentResolver.CURSOR_DIR_BASE_TYPE
			+ "/" + BASE_PATH_CODE;

	public static final String CONTENT_ITEM_TYPE_ACCOUNT = ContentResolver.CURSOR_ITEM_BASE_TYPE
			+ "/" + BASE_PATH_ACCOUNT;

	public static final String CONTENT_ITEM_TYPE_SERVER_QUERY= ContentResolver.CURSOR_ITEM_BASE_TYPE
			+ "/" + BASE_PATH_SERVER_QUERY;

	public static final String CONTENT_ITEM_TYPE_CODE = ContentResolver.CURSOR_ITEM_BASE_TYPE
			+ "/" + BASE_PATH_CODE;

	/**
	 * Match codes returned by sURIMatcher. Every operation switches on them to pick the table.
	 * Block dates have codes of their own but no case, so their URIs are refused as unknown.
	 */
	private static final int ACCOUNTS = 10;
	private static final int ACCOUNT_ID = 20;

	private static final int SERVER_QUERIES = 30;
	private static final int SERVER_QUERY_ID = 40;

	private static final int CODES = 50;
	private static final int CODE_ID = 60;

	private static final int BLOCK_DATES = 70;
	private static final int BLOCK_DATE_ID = 80;

	private static final UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		sURIMatcher.addURI(AUTHORITY, BASE_PATH_ACCOUNT, ACCOUNTS);
		// The # wildcard accepts only digits, so accounts/42 yields ACCOUNT_ID while accounts/abc
		// yields NO_MATCH and the operation throws IllegalArgumentException. The id later read
		// with getLastPathSegment is therefore a run of digits.
		sURIMatcher.addURI(AUTHORITY, BASE_PATH_ACCOUNT + "/#", ACCOUNT_ID);

		sURIMatcher.addURI(AUTHORITY, BASE_PATH_SERVER_QUERY, SERVER_QUERIES);
		sURIMatcher.addURI(AUTHORITY, BASE_PATH_SERVER_QUERY + "/#", SERVER_QUERY_ID);

		sURIMatcher.addURI(AUTHORITY, BASE_PATH_CODE, CODES);
		sURIMatcher.addURI(AUTHORITY, BASE_PATH_CODE + "/#", CODE_ID);

        sURIMatcher.addURI(AUTHORITY, BASE_PATH_BLOCK_DATE, BLOCK_DATES);
        sURIMatcher.addURI(AUTHORITY, BASE_PATH_BLOCK_DATE + "/#", BLOCK_DATE_ID);
	}

	/**
	 * Created in onCreate; each operation, query included, asks it for a writable database keyed
	 * with getDatabasePassword.
	 */
	private AppDatabaseHelper dbHelper;

	@Override
	public boolean onCreate() {
		dbHelper = new AppDatabaseHelper(getContext());
		return true;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int uriType = sURIMatcher.match(uri);
		SQLiteDatabase sqlDB = dbHelper.getWritableDatabase(dbHelper.getDatabasePassword());
		int rowsDeleted = 0;
		switch (uriType) {
		case ACCOUNTS:
			rowsDeleted = sqlDB.delete(AccountTable.TABLE_NAME, selection, selectionArgs);
			break;
		case ACCOUNT_ID:
			String id_account = uri.getLastPathSegment();
			// An item URI and a caller selection are joined with "and", so accounts/42 with
			// "is_completed = ?" deletes only where _id=42 and is_completed matches. The selection
			// args bind only the caller's placeholders, because the id is written into the SQL
			// text.
			if (TextUtils.isEmpty(selection)) {
				rowsDeleted = sqlDB.delete(AccountTable.TABLE_NAME, AccountTable.COLUMN_ID + "=" + id_account, null);
			} else {
				rowsDeleted = sqlDB.delete(AccountTable.TABLE_NAME, AccountTable.COLUMN_ID + "=" + id_account + " and " + selection, selectionArgs);
			}
			break;
		case SERVER_QUERIES:
			rowsDeleted = sqlDB.delete("server_query", selection, selectionArgs);
			break;
		case SERVER_QUERY_ID:
			String id_query = uri.getLastPathSegment();
			if (TextUtils.isEmpty(selection)) {
				rowsDeleted = sqlDB.delete("server_query", "_id=" + id_query, null);
			} else {
				rowsDeleted = sqlDB.delete("server_query", "_id=" + id_query + " and " + selection, selectionArgs);
			}
			break;
		case CODES:
			rowsDeleted = sqlDB.delete("codes", selection, selectionArgs);
			break;
		case CODE_ID:
			String id_codes = uri.getLastPathSegment();
			if (TextUtils.isEmpty(selection)) {
				rowsDeleted = sqlDB.delete("codes", "_id=" + id_codes, null);
			} else {
				rowsDeleted = sqlDB.delete("codes", "_id=" + id_codes + " and " + selection, selectionArgs);
			}
			break;
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}
		// Observers of this URI are told even when no row was deleted.
		getContext().getContentResolver().notifyChange(uri, null);
		return rowsDeleted;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		int uriType = sURIMatcher.match(uri);
		SQLiteDatabase sqlDB = dbHelper.getWritableDatabase(dbHelper.getDatabasePassword());
		Uri resultUri = null;
		long id = 0;
		switch (uriType) {
            case ACCOUNTS:
                id = sqlDB.insert(AccountTable.TABLE_NAME, null, values);
                // Appends the new row id, e.g. accounts/42. If the insert fails the id is -1 and
                // the URI ends in -1, which is what AccountApi.insertAccount parses.
                resultUri = ContentUris.withAppendedId(uri, id);
                break;
            case SERVER_QUERIES:
                id = sqlDB.insert("server_query", null, values);
                resultUri = ContentUris.withAppendedId(uri, id);
                break;
            case CODES:
                id = sqlDB.insert("codes", null, values);
                resultUri = ContentUris.withAppendedId(uri, id);
                break;
            // Only collection URIs are accepted for insert; an item URI such as accounts/42
            // reaches this branch and throws.
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
		getContext().getContentResolver().notifyChange(uri, null);
		return resultUri;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {

		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		int uriType = sURIMatcher.match(uri);
		switch (uriType) {
		case ACCOUNTS:
			queryBuilder.setTables(AccountTable.TABLE_NAME);
			break;
		case ACCOUNT_ID:
			queryBuilder.setTables(AccountTable.TABLE_NAME);
			// SQLiteQueryBuilder wraps this id condition and the caller's selection in parentheses
			// joined by AND, so both must hold.
			queryBuilder.appendWhere(AccountTable.COLUMN_ID + "="
						+ uri.getLastPathSegment());
			break;
		case SERVER_QUERIES:
			queryBuilder.setTables("server_query");
			break;
		case SERVER_QUERY_ID:
			queryBuilder.setTables("server_query");
			queryBuilder.appendWhere("_id="
					+ uri.getLastPathSegment());
			break;
		case CODES:
			queryBuilder.setTables("codes");
			break;
		case CODE_ID:
			queryBuilder.setTables("codes");
			queryBuilder.appendWhere("_id="
					+ uri.getLastPathSegment());
			break;
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}
		SQLiteDatabase db = dbHelper.getWritableDatabase(dbHelper.getDatabasePassword());
		Cursor cursor = queryBuilder.query(db, projection, selection,
				selectionArgs, null, null, sortOrder);
		// Ties the cursor to the request URI so that notifyChange from insert, update or delete on
		// that URI tells its observers to reload.
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {

		int uriType = sURIMatcher.match(uri);
		SQLiteDatabase sqlDB = dbHelper.getWritableDatabase(dbHelper.getDatabasePassword());
		int rowsUpdated = 0;
		switch (uriType) {
		case ACCOUNTS:
			rowsUpdated = sqlDB.update(AccountTable.TABLE_NAME, values, selection, selectionArgs);
			break;
		case ACCOUNT_ID:
			String id_account = uri.getLastPathSegment();
			// Uses the same id-plus-selection join as delete, e.g. codes/7 with "x = ?" updates
			// only where _id=7 and x matches.
			if (TextUtils.isEmpty(selection)) {
				rowsUpdated = sqlDB.update(AccountTable.TABLE_NAME, values, AccountTable.COLUMN_ID + "=" + id_account,
						null);
			} else {
				rowsUpdated = sqlDB.update(AccountTable.TABLE_NAME, values, AccountTable.COLUMN_ID + "="
						+ id_account + " and " + selection,
						selectionArgs);
			}
			break;
		case SERVER_QUERIES:
			rowsUpdated = sqlDB.update("server_query", values, selection, selectionArgs);
			break;
		case SERVER_QUERY_ID:
			String id_query = uri.getLastPathSegment();
			if (TextUtils.isEmpty(selection)) {
				rowsUpdated = sqlDB.update("server_query", values, "_id=" + id_query,
						null);
			} else {
				rowsUpdated = sqlDB.update("server_query", values, "_id="
						+ id_query + " and " + selection,
						selectionArgs);
			}
			break;
		case CODES:
			rowsUpdated = sqlDB.update("codes", values, selection, selectionArgs);
			break;
		case CODE_ID:
			String id_codes = uri.getLastPathSegment();
			if (TextUtils.isEmpty(selection)) {
				rowsUpdated = sqlDB.update("codes", values, "_id=" + id_codes,
						null);
			} else {
				rowsUpdated = sqlDB.update("codes", values, "_id="
						+ id_codes + " and " + selection,
						selectionArgs);
			}
			break;
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}
		getContext().getContentResolver().notifyChange(uri, null);
		return rowsUpdated;
	}

	@Override
	public int bulkInsert(Uri uri, ContentValues[] values) {

		String table = "";
		int uriType = sURIMatcher.match(uri);
		switch (uriType) {
		case ACCOUNTS:
			table = AccountTable.TABLE_NAME;
			break;
		case SERVER_QUERIES:
			table = "server_query";
			break;
		case CODES:
			table = "codes";
			break;
		default:
			break;
		}

		SQLiteDatabase sqlDB = dbHelper.getWritableDatabase(dbHelper.getDatabasePassword());
		// One transaction covers the whole array. insertOrThrow raises on a failed row, the
		// exception skips setTransactionSuccessful, and endTransaction in finally rolls back every
		// row, so a batch is stored whole or not at all.
		sqlDB.beginTransaction();

		try {
			for (ContentValues cv : values) {
				long newID = sqlDB.insertOrThrow(table, null, cv);
				// Treats a non-positive id as a failure, which rolls back the batch just like a
				// thrown insert.
				if (newID <= 0) {
					throw new SQLException("Failed to insert row into " + uri);
				}
			}
			sqlDB.setTransactionSuccessful();
			// Notification and the count come only after success. The count is the array length,
			// because no row can be skipped without aborting the batch.
			getContext().getContentResolver().notifyChange(uri, null);
			return values.length;
		} finally {
			sqlDB.endTransaction();
		}
	}
}

// Stand-in for SQLCipher's SQLiteQueryBuilder. SQLCipher's native libraries are Android builds
// that cannot load on this JVM, so the query is handed on to android.database.sqlite.SQLiteQueryBuilder.
package net.sqlcipher.database;

import android.database.Cursor;

public class SQLiteQueryBuilder {

    private final android.database.sqlite.SQLiteQueryBuilder builder =
            new android.database.sqlite.SQLiteQueryBuilder();

    public void setTables(String inTables) {
        builder.setTables(inTables);
    }

    public void appendWhere(CharSequence inWhere) {
        builder.appendWhere(inWhere);
    }

    public Cursor query(SQLiteDatabase db, String[] projectionIn, String selection, String[] selectionArgs,
                        String groupBy, String having, String sortOrder) {
        return builder.query(db.getAndroidDatabase(), projectionIn, selection, selectionArgs, groupBy,
                having, sortOrder);
    }
}

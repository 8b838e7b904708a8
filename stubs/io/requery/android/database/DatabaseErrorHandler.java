// Stand-in for requery sqlite-android's io.requery.android.database.DatabaseErrorHandler (not served): told when a database is corrupt.
package io.requery.android.database;

import io.requery.android.database.sqlite.SQLiteDatabase;

public interface DatabaseErrorHandler {
    void onCorruption(SQLiteDatabase dbObj);
}

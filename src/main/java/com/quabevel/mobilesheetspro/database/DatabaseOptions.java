package com.quabevel.mobilesheetspro.database;

import io.requery.android.database.DatabaseErrorHandler;
import io.requery.android.database.sqlite.SQLiteDatabase;

/**
 * Handed to SQLite when a library is opened: notes a corruption report, which the opener then
 * merges into SongDatabase2.busy so that the app tries its backups.
 */
public class DatabaseOptions implements DatabaseErrorHandler {
    public boolean errorOccurred = false;

    @Override
    public void onCorruption(SQLiteDatabase db) {
        errorOccurred = true;
    }
}

/*
 * Calls DatabaseSchema.createTables directly on a requery SQLiteDatabase in the cache folder,
 * without going through SongDatabase. tableCount reads sqlite_master and skips names starting with
 * android or sqlite, so Android metadata and SQLite's own tables are not counted.
 */
package com.quabevel.mobilesheetspro.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import io.requery.android.database.sqlite.SQLiteDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** A new library gets the whole schema; the schema joins a transaction that its caller holds. */
@RunWith(RobolectricTestRunner.class)
public class DataSchemaTest {
    private SQLiteDatabase db;

    @Before
    public void open() {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "schema-test.db");
        // Deleting first means each test begins with no tables at all.
        SQLiteDatabase.deleteDatabase(file);
        db = SQLiteDatabase.openOrCreateDatabase(file.getPath(), null, new DatabaseOptions());
    }

    @After
    public void close() {
        db.close();
    }

    private int tableCount() {
        try (Cursor c = db.query("sqlite_master", new String[]{"COUNT(*)"},
                "type='table' AND name NOT LIKE 'android%' AND name NOT LIKE 'sqlite%'", null, null, null, null)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    @Test
    public void newLibraryGetsEveryTableAndAgainChangesNothing() {
        DatabaseSchema.createTables(db);
        int tables = tableCount();
        // A second call must add no tables and must leave no transaction open.
        assertEquals(54, tables);
        DatabaseSchema.createTables(db);
        assertEquals(tables, tableCount());
        assertTrue(!db.inTransaction());
    }

    @Test
    public void schemaJoinsTheCallersTransaction() {
        db.beginTransaction();
        DatabaseSchema.createTables(db);
        assertTrue(db.inTransaction());
        // Ending without marking the transaction successful rolls it back, so a count of 0 shows
        // that createTables ran inside the caller's transaction.
        db.endTransaction();
        assertEquals(0, tableCount());
    }
}

// Stand-in for requery sqlite-android's io.requery.android.database.sqlite.SQLiteDatabase (not served): hands on to the
// framework's android.database.sqlite.SQLiteDatabase.
package io.requery.android.database.sqlite;

import android.content.ContentValues;
import android.database.Cursor;
import io.requery.android.database.DatabaseErrorHandler;
import java.io.Closeable;
import java.io.File;

/**
 * Wraps a framework database and passes each call on to it, so statements run on the platform's
 * SQLite rather than on the SQLite build that requery ships with its library.
 */
public final class SQLiteDatabase implements Closeable {
    final android.database.sqlite.SQLiteDatabase db;

    SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
        this.db = db;
    }

    static android.database.DatabaseErrorHandler handOn(DatabaseErrorHandler handler) {
        return handler == null ? null : dbObj -> handler.onCorruption(new SQLiteDatabase(dbObj));
    }

    public static SQLiteDatabase openOrCreateDatabase(String path, android.database.sqlite.SQLiteDatabase.CursorFactory factory,
                                                      DatabaseErrorHandler errorHandler) {
        return new SQLiteDatabase(android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(path, factory, handOn(errorHandler)));
    }

    /** requery binds any values; the framework takes their text. */
    static String[] strings(Object[] args) {
        if (args == null) {
            return null;
        }
        String[] out = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            out[i] = args[i] == null ? null : String.valueOf(args[i]);
        }
        return out;
    }

    public static boolean deleteDatabase(File file) {
        return android.database.sqlite.SQLiteDatabase.deleteDatabase(file);
    }

    public void execSQL(String sql) {
        db.execSQL(sql);
    }

    public void execSQL(String sql, Object[] bindArgs) {
        db.execSQL(sql, bindArgs);
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        return db.rawQuery(sql, selectionArgs);
    }

    public Cursor query(String table, String[] columns, String selection, Object[] selectionArgs,
                        String groupBy, String having, String orderBy) {
        // Unlike requery, which binds each argument by its type, query, update and delete here
        // bind only text, so an Integer 5 is bound as "5"; execSQL with bind arguments keeps the
        // types.
        return db.query(table, columns, selection, strings(selectionArgs), groupBy, having, orderBy);
    }

    public Cursor query(String table, String[] columns, String selection, Object[] selectionArgs,
                        String groupBy, String having, String orderBy, String limit) {
        return db.query(table, columns, selection, strings(selectionArgs), groupBy, having, orderBy, limit);
    }

    public Cursor query(boolean distinct, String table, String[] columns, String selection, Object[] selectionArgs,
                        String groupBy, String having, String orderBy, String limit) {
        return db.query(distinct, table, columns, selection, strings(selectionArgs), groupBy, having, orderBy, limit);
    }

    public long insert(String table, String nullColumnHack, ContentValues values) {
        return db.insert(table, nullColumnHack, values);
    }

    public int update(String table, ContentValues values, String whereClause, Object[] whereArgs) {
        return db.update(table, values, whereClause, strings(whereArgs));
    }

    public int delete(String table, String whereClause, Object[] whereArgs) {
        return db.delete(table, whereClause, strings(whereArgs));
    }

    public void beginTransaction() {
        db.beginTransaction();
    }

    public void setTransactionSuccessful() {
        db.setTransactionSuccessful();
    }

    public void endTransaction() {
        db.endTransaction();
    }

    public boolean inTransaction() {
        return db.inTransaction();
    }

    public boolean isOpen() {
        return db.isOpen();
    }

    public int getVersion() {
        return db.getVersion();
    }

    public void setVersion(int version) {
        db.setVersion(version);
    }

    public String getPath() {
        return db.getPath();
    }

    @Override
    public void close() {
        db.close();
    }
}

/*
 * Opens the app's SQLite database through the requery helper at schema version 54 and hands
 * creation and upgrades to the SongDatabase2 store passed in. setup first moves a database file
 * found at the external storage root into the app's database directory, once, guarded by the
 * copied_db_internally preference. It then stores the writable database on the store.
 * getWritableDatabase triggers onCreate or onUpgrade, so those callbacks run inside the
 * constructor and need store already set.
 */
package com.quabevel.mobilesheetspro.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.quabevel.mobilesheetspro.export.FileUtils;
import com.quabevel.mobilesheetspro.settings.AppSettings;
import com.quabevel.mobilesheetspro.settings.StorageSettings;
import com.quabevel.mobilesheetspro.storage.AppUtils;

import io.requery.android.database.sqlite.SQLiteDatabase;
import io.requery.android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.lang.ref.WeakReference;

public class DatabaseHelper extends SQLiteOpenHelper {
    WeakReference<Context> mContext = null;
    SongDatabase2 store = null;

    public DatabaseHelper(Context context, SongDatabase2 store,
                          DatabaseOptions options) {
        super(context, AppSettings.databaseFile, null, 54, options);
        setup(context, store);
        // The OR means an error recorded in options can mark the store busy, but it never clears a
        // busy flag that is already set.
        this.store.busy |= options.errorOccurred;
    }

    void setup(Context context, SongDatabase2 store) {
        this.store = store;
        mContext = new WeakReference<Context>(context);

        // The flag is saved even when no external path exists or the move throws, so the move is
        // attempted at most once.
        if (!StorageSettings.copiedDbInternally) {
            String path = FileUtils.getExternalStorageRootPath(context);
            if (path.length() != 0) {
                try {
                    moveDatabase(path + "/" + AppSettings.databaseFile, path);
                } catch (Exception e) {
                }
            }
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            editor.putBoolean("copied_db_internally", true);
            StorageSettings.copiedDbInternally = true;
            AppUtils.applyPreferences(editor);
        }

        store.modified = true;
        try {
            // Must come after this.store is assigned, since this call may run onCreate or
            // onUpgrade, which call into the store. On IllegalStateException store.database keeps
            // its previous value.
            store.database = getWritableDatabase();
        } catch (IllegalStateException e) {
        }
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        store.onCreateDatabase(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        store.upgradeDatabase(db, oldVersion, newVersion);
    }

    /**
     * Copies the database file from external storage into the app's database directory. If an
     * internal copy already exists, that copy is first renamed to mobilesheets_internal_backup.db
     * and copied to newPath. If the copy succeeds, the external file is then renamed to .backup;
     * otherwise the internal copy is restored. Does nothing once the
     * context has been collected.
     */
    void moveDatabase(String path, String newPath) {
        Context context = mContext.get();
        if (context == null) {
            return;
        }

        // check the file path
        File oldDb = new File(path);
        File newDb = context.getDatabasePath(AppSettings.databaseFile);

        boolean move = oldDb.exists();
        boolean backup = false;
        boolean rename = false;
        // rename is set only here, so the external file is renamed only when an internal database
        // also existed; a plain move leaves it in place.
        if (move && newDb.exists()) {
            // database in both locations
            backup = true;
            rename = true;
        }

        if (backup) {
            File curFile = context.getDatabasePath(AppSettings.databaseFile);
            File backupFile = context.getDatabasePath("mobilesheets_internal_backup.db");

            String backupPath = newPath + "/mobilesheets_internal_backup.db";

            String sourcePath;
            // If the rename fails, the current internal file is copied out under the backup name.
            // That file is then deleted and overwritten by the copy below, so the external backup
            // is the only copy of it kept.
            if (curFile.renameTo(backupFile)) {
                // if the rename worked, copy the renamed file to the external dir
                sourcePath = backupFile.getAbsolutePath();
            } else {
                // if the rename failed, copy anyway
                sourcePath = curFile.getAbsolutePath();
            }
            (new File(backupPath)).delete();
            try {
                FileUtils.copyFileChannel(sourcePath, backupPath);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (move) {
            newDb.getParentFile().mkdirs();

            try {
                String absolutePath = newDb.getAbsolutePath();

                // blow away old file
                (new File(absolutePath)).delete();

                // On failure the backup renamed above, if any, is put back over the internal path,
                // and the external file keeps its name.
                FileUtils.copyFileChannel(path, absolutePath);
            } catch (Exception e) {
                e.printStackTrace();
                rename = false;
                if (backup) {
                    File backupFile = context.getDatabasePath("mobilesheets_internal_backup.db");
                    if (backupFile.exists()) {
                        newDb.delete();
                        backupFile.renameTo(newDb);
                    }
                }
            }
        }

        if (rename) {
            // For an external file x.db this tries x.db.backup, then x.db2.backup; if both renames
            // fail, only an error is logged.
            if (!oldDb.renameTo(new File(path + ".backup"))) {
                if (!oldDb.renameTo(new File(path + "2" + ".backup"))) {
                    Log.e("mbs_pro", "Failed to rename old database. Not good!");
                }
            }
        }
    }
}

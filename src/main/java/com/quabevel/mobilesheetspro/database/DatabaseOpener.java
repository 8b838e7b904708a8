/*
 * Opens the app's SQLite database through requery's SQLiteDatabase and brings it to schema version
 * 54. openWhenStorageReady resolves the database file and, when neither the file nor its folder
 * exists, waits up to about twelve seconds for that storage to mount. It then calls openDatabase,
 * which opens that file or, if the storage never appeared, a file of the same name in the app's
 * private database directory. openDatabase creates or upgrades the schema in one transaction and
 * stores the handle on the shared SongDatabase2. Errors go to an optional Handler that shows
 * dialogs, and the Context is held weakly so each entry point quits once it is gone.
 */
package com.quabevel.mobilesheetspro.database;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import androidx.appcompat.app.AlertDialog;

import com.quabevel.mobilesheetspro.settings.AppSettings;
import com.quabevel.mobilesheetspro.export.FileUtils;
import com.quabevel.mobilesheetspro.storage.AppUtils;
import com.quabevel.mobilesheetspro.storage.DeviceCapabilities;
import com.quabevel.mobilesheetspro.common.StringResourceIds;

import io.requery.android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.lang.ref.WeakReference;

public class DatabaseOpener {
    /**
     * Built with Handler's no-argument constructor, so it runs on the Looper of the thread that
     * creates the opener. Its dialogs appear on that thread, and a message is dropped once the
     * Context has been collected.
     */
    private static class ErrorHandler extends Handler {
        WeakReference<Context> contextRef = null;

        public ErrorHandler(WeakReference<Context> context) {
            contextRef = context;
        }

        @Override
        public void handleMessage(Message message) {
            Context context = contextRef.get();
            if (context == null) {
                return;
            }
            // Code 0 means the storage never mounted and only informs. Any other code means the
            // database could not be opened, and the OK button finishes the Activity, so the
            // Context must be an Activity for that case.
            if(message.what == 0) {
                AppUtils.showMessageDialog(context, context.getString(StringResourceIds.sd_cant_load));
            }
            else {
                AlertDialog.Builder builder = AppUtils.createAlertDialogBuilder(context);
                builder.setPositiveButton(context.getString(StringResourceIds.okText), (dlg, which) -> ((Activity)context).finish());
                builder.setMessage("Failed to create database. The application must exit.");
                builder.show();
            }
        }
    }

    WeakReference<Context> contextRef = null;
    boolean storageUnavailable = false;
    ErrorHandler errorHandler = null;
    SongDatabase2 schema = null;
    /**
     * Holds the version read before any create or upgrade and is not updated after setVersion, so
     * after upgrading from 50 getVersion still returns 50.
     */
    int version = 0;
    boolean upgradeAllowed = true;

    public void setUpgradeAllowed(boolean allow) { upgradeAllowed = allow; }

    public DatabaseOpener(Context context, SongDatabase2 schema, boolean showErrorMsg) {
        contextRef = new WeakReference<>(context);
        this.schema = schema;
        if(showErrorMsg) {
            try {
                // Handler's no-argument constructor throws when the current thread has no Looper.
                // The catch then leaves errorHandler null, which silences every error dialog.
                errorHandler = new ErrorHandler(contextRef);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void openWhenStorageReady() {
        Context context = contextRef.get();
        if (context == null) {
            return;
        }
        File databaseFile = AppUtils.getDataFile(context, AppSettings.databaseFile);
        String databaseName = FileUtils.getCanonicalPathSafe(databaseFile);
        if(!databaseFile.exists())
        {
            // should have parent, loop to check if the storage is there
            int counter = 0;
            if(!databaseFile.getParentFile().exists()) {
                // Polls once a second, up to 12 times, blocking the calling thread meanwhile. Each
                // pass uses the most specific storage-state API the device supports, falls back to
                // checking whether the file has appeared, and also stops on a read-only mount.
                while(counter < 12) {
                    if(DeviceCapabilities.supportsExternalStorageState()) {
                        String state = Environment.getExternalStorageState(databaseFile);
                        if(state.equals(Environment.MEDIA_MOUNTED) || state.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
                            break;
                        }
                    }
                    else if(DeviceCapabilities.supportsStorageState()) {
                        String state = Environment.getStorageState(databaseFile);
                        if(state.equals(Environment.MEDIA_MOUNTED) || state.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
                            break;
                        }
                    }
                    else if(databaseFile.exists()) {
                        break;
                    }
                    counter++;
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException ignored) {
                    }
                }
            }
            // counter reaches 12 only when all 12 polls failed; a break or a skipped loop leaves
            // it lower. If it does reach 12, storageUnavailable makes openDatabase use the private
            // database path instead of databaseName.
            if(counter >= 12) {
                // we waited for 12 seconds for the storage to mount, it probably won't happen, so show an error
                schema.modified = true;
                storageUnavailable = true;
                if(errorHandler != null) {
                    errorHandler.sendEmptyMessage(0);
                }
            }
        }
        openDatabase(databaseName, schema);
    }

    public int getVersion() { return version; }

    public boolean openDatabase(String databaseName, SongDatabase2 schema) {
        Context context = contextRef.get();
        if (context == null) {
            return false;
        }
        DatabaseOptions opts;
        try {
            opts = new DatabaseOptions();
            // open database for write
            if(storageUnavailable) {
                schema.database = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath(AppSettings.databaseFile).getAbsolutePath(), null, opts);
            }
            else {
                schema.database = SQLiteDatabase.openOrCreateDatabase(databaseName, null, opts);
            }
        }
        catch (Exception e) {
            // could not open database for write, so just give up
            if(errorHandler != null) {
                errorHandler.sendEmptyMessage(1);
            }
            return false;
        }

        // The finally block merges opts.errorOccurred into schema.busy only for this stage; the
        // early return after a failed open never reaches it.
        try {
            // check if database needs to be created or upgraded
            this.version = schema.database.getVersion();
            // Version 0 runs onCreateDatabase, and 1 to 53 runs upgradeDatabase and stamps 54. A
            // version above 54 runs neither, keeps its number, commits the empty transaction and
            // returns true.
            if (this.version != 54)
            {
                if(!upgradeAllowed) {
                    return false;
                }
                boolean upgradeFailed = false;
                schema.database.beginTransaction();
                try {
                    if (this.version == 0) {
                        schema.onCreateDatabase(schema.database);
                    } else if (this.version <= 54) {
                        schema.upgradeDatabase(schema.database, this.version, 54);
                    }
                    if (this.version < 54) {
                        schema.database.setVersion(54);
                    }
                    schema.database.setTransactionSuccessful();
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                    upgradeFailed = true;
                }
                // Without setTransactionSuccessful, endTransaction rolls the work back, so a
                // failed upgrade leaves the old version in place.
                try {
                    if(schema.database.inTransaction()) {
                        schema.database.endTransaction();
                    }
                }
                catch(IllegalStateException ignored) { }
                if (upgradeFailed) {
                    return false;
                }
            }
            return true;
        }
        finally
        {
            schema.busy |= opts.errorOccurred;
        }
    }
}

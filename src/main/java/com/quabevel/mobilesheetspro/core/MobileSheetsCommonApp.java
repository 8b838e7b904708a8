/*
 * Holds the app's shared state (settings, database, caches, song and set lists, controller) as
 * public fields, sets up crash reporting, loads native PDF libraries, loads the database with
 * backup fallback, and shrinks caches under memory pressure. startLoad opens a BackupDatabase and,
 * when sync is enabled, a SyncManager, then runs loadDatabase on a new thread for a first attempt
 * with a callback, or inline otherwise. loadDatabase may call startLoad again with a higher
 * attempt count after restoring a backup. resetState closes the database and returns the fields to
 * their starting values.
 */
package com.quabevel.mobilesheetspro.core;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.res.Configuration;
import android.database.SQLException;
import android.os.Looper;

import com.quabevel.mobilesheetspro.common.HockeyReportSenderFactory;
import com.quabevel.mobilesheetspro.common.PdfLibrary;
import com.quabevel.mobilesheetspro.common.PdfRenderLibrary;
import com.quabevel.mobilesheetspro.common.R;
import com.quabevel.mobilesheetspro.config.Defaults;
import com.quabevel.mobilesheetspro.config.Features;
import com.quabevel.mobilesheetspro.data.BackupDatabase;
import com.quabevel.mobilesheetspro.data.DatabaseHelper;
import com.quabevel.mobilesheetspro.data.DatabaseUpgrader;
import com.quabevel.mobilesheetspro.data.LoadCallback;
import com.quabevel.mobilesheetspro.data.SetList;
import com.quabevel.mobilesheetspro.data.SongList;
import com.quabevel.mobilesheetspro.data.SyncManager;
import com.quabevel.mobilesheetspro.ui.MainController;
import com.quabevel.mobilesheetspro.ui.ReadonlyCacheList;
import com.quabevel.mobilesheetspro.util.ApiCompat;
import com.quabevel.mobilesheetspro.util.UiUtils;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;
import org.acra.config.ConfigurationBuilder;

@ReportsCrashes(formUri = "YOUR_HOCKEYAPP_APP_ID")
public class MobileSheetsCommonApp extends Application {
    public AppSettings settings;
    public BackupDatabase database;
    public ImageCache imageCache = null;
    public PlaylistManager playlistManager = null;
    public MainController mainController = null;
    /**
     * loadDatabase calls setCapacity on both lists without a null check, so resetState replaces
     * them with new lists instead of nulling them.
     */
    public ReadonlyCacheList pdfCache = new ReadonlyCacheList();
    public ReadonlyCacheList thumbnailCache = new ReadonlyCacheList();
    public ImportState importState = null;
    public SongList songList = null;
    public SetList setList = null;
    public SetList activeSetList = null;
    public int loadAttempts = 0;
    public int cachedCount = 0;
    public boolean loaded = false;
    /**
     * Set by startLoad; loadDatabase returns early while it is null, and reportError forwards
     * errors to it.
     */
    public Activity currentActivity;
    public int lastPosition = -1;
    public boolean paused = false;
    LifecycleHelper lifecycleHelper = null;
    /**
     * Created only when Features.syncEnabled; in that case loadDatabase calls initialize on it
     * instead of building a DatabaseHelper.
     */
    SyncManager syncManager = null;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        try {
            // Runs in attachBaseContext, before onCreate, so crashes during onCreate can be
            // reported too; any setup exception is swallowed so app start continues without
            // reporting.
            ACRA.init(this, new ConfigurationBuilder(this).setReportSenderFactoryClasses(new Class[]{HockeyReportSenderFactory.class}).build());
        } catch (Exception ignored) {

        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        lifecycleHelper = new LifecycleHelper(this);

        // make sure we can load the native library
        loadNativeLibraries();
    }

    /**
     * The database is closed before its reference is dropped so the connection is released.
     * mainController is nulled so the next loadDatabase builds a new one; lifecycleHelper, paused
     * and loaded are left as they are.
     */
    public void resetState() {
        if (database != null)
            database.close();

        settings = null;
        database = null;
        currentActivity = null;
        imageCache = null;
        playlistManager = null;
        mainController = null;
        pdfCache = new ReadonlyCacheList();
        thumbnailCache = new ReadonlyCacheList();
        importState = null;
        songList = null;
        setList = null;
        activeSetList = null;

        loadAttempts = 0;
        cachedCount = 0;
        lastPosition = -1;
        syncManager = null;
    }

    /**
     * The local flag below is separate from the field of the same name, which this method leaves
     * unchanged.
     */
    private void loadNativeLibraries() {
        // check to see if the libraries exist yet
        boolean loaded = true;
        // If the bundled libraries cannot be loaded, the failure shows up as one of the two errors
        // caught below, and loading falls back to copies in the app's files directory.
        try {
            PdfLibrary.checkUtilsExistance();
            PdfRenderLibrary.checkPdfExistance();
        }
        catch(ExceptionInInitializerError ex) {
            loaded = false;
        }
        catch(UnsatisfiedLinkError ex) {
            loaded = false;
        }

        // if not loaded, try loading the copies in the files directory
        if(!loaded) {
            try {
                // The version checker is loaded first because getCpuType is the call that picks
                // which variant to load; for example a result of 3 loads the x86 file, and any
                // value other than 1 to 3 loads the generic file.
                System.load(getFilesDir() + "/" + "libversionchecker.so");
                int cpuType = PdfLibrary.getCpuType();

                // 1 = ARMv7, 2 = MIPS, 3 = x86
                if(cpuType == 1)
                    System.load(getFilesDir() + "/" + "libmobilesheets-v7a.so");
                else if(cpuType == 2)
                    System.load(getFilesDir() + "/" + "libmobilesheets-mips.so");
                else if(cpuType == 3)
                    System.load(getFilesDir() + "/" + "libmobilesheets-x86.so");
                else
                    System.load(getFilesDir() + "/" + "libmobilesheets.so");
            }
            catch(UnsatisfiedLinkError ex) {
                // Fallback order is generic, then MIPS, then x86, stopping at the first file that
                // loads; the ARMv7 file is not retried here.
                boolean wasLoaded = false;

                try {
                    System.load(getFilesDir() + "/" + "libmobilesheets.so");
                    wasLoaded = true;
                }
                catch(UnsatisfiedLinkError e) {}
                if(!wasLoaded) {
                    try {
                        System.load(getFilesDir() + "/" + "libmobilesheets-mips.so");
                        wasLoaded = true;
                    }
                    catch(UnsatisfiedLinkError e) {}
                }
                if(!wasLoaded) {
                    try {
                        System.load(getFilesDir() + "/" + "libmobilesheets-x86.so");
                    }
                    catch(UnsatisfiedLinkError e) {}
                }

                // Prints the original load error whether or not one of the fallbacks succeeded.
                ex.printStackTrace();
            }
        }

        // try once more
        if(!loaded) {
            // The local flag is not updated by the block above, so this block runs exactly when
            // that one did and repeats the same load sequence.
            try {
                System.load(getFilesDir() + "/" + "libversionchecker.so");
                int cpuType = PdfLibrary.getCpuType();

                if(cpuType == 1)
                    System.load(getFilesDir() + "/" + "libmobilesheets-v7a.so");
                else if(cpuType == 2)
                    System.load(getFilesDir() + "/" + "libmobilesheets-mips.so");
                else if(cpuType == 3)
                    System.load(getFilesDir() + "/" + "libmobilesheets-x86.so");
                else
                    System.load(getFilesDir() + "/" + "libmobilesheets.so");
            }
            catch(UnsatisfiedLinkError ex) {
                boolean wasLoaded = false;

                try {
                    System.load(getFilesDir() + "/" + "libmobilesheets.so");
                    wasLoaded = true;
                }
                catch(UnsatisfiedLinkError e) {}
                if(!wasLoaded) {
                    try {
                        System.load(getFilesDir() + "/" + "libmobilesheets-mips.so");
                        wasLoaded = true;
                    }
                    catch(UnsatisfiedLinkError e) {}
                }
                if(!wasLoaded) {
                    try {
                        System.load(getFilesDir() + "/" + "libmobilesheets-x86.so");
                    }
                    catch(UnsatisfiedLinkError e) {}
                }

                ex.printStackTrace();
            }
        }
    }

    public void startLoad(Activity activity, LoadCallback callback) {
        startLoad(activity, callback, 0);
    }

    /**
     * attemptCount 0 is the first load; retries come from loadDatabase with higher counts.
     */
    public void startLoad(Activity activity, LoadCallback callback, int attemptCount) {
        currentActivity = activity;
        if(imageCache == null)
            imageCache = new ImageCache(currentActivity);

        if(database != null)
            database.close();

        // Only the first attempt passes the callback to BackupDatabase; retries pass null.
        database = new BackupDatabase(currentActivity, attemptCount == 0 ? callback : null);
        if(Features.syncEnabled)
            syncManager = new SyncManager(currentActivity, database, attemptCount == 0);

        // A first load with a callback runs on a new thread at priority NORM_PRIORITY + 3 (8);
        // retries and loads without a callback run on the calling thread, which for retries is the
        // thread already inside loadDatabase.
        if(attemptCount == 0 && callback != null) {
            final LoadCallback loadCallback = callback;
            final int attempt = attemptCount;

            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Reads the currentActivity field when the thread runs, so a startLoad called
                    // meanwhile can change which activity is used.
                    loadDatabase(currentActivity, loadCallback, attempt, true);
                }
            });

            thread.setPriority(Thread.NORM_PRIORITY + 3);
            thread.start();
        }
        else {
            loadDatabase(currentActivity, callback, attemptCount, true);
        }
    }

    public void reloadDatabase(boolean showErrorOnFailure) {
        reloadDatabase(currentActivity, 0, showErrorOnFailure);
    }

    public void reloadDatabase(Context context, boolean showErrorOnFailure) {
        reloadDatabase(context, 0, showErrorOnFailure);
    }

    /**
     * Reloads with no callback; SyncManager gets true only when called on the main thread.
     * Exceptions are printed and swallowed, so callers cannot tell a failed reload.
     */
    public void reloadDatabase(Context context, int attemptCount, boolean showErrorOnFailure) {
        try {
            // get rid of the old one
            if(database != null)
                database.close();

            database = new BackupDatabase(context, null);
            if(Features.syncEnabled)
                syncManager = new SyncManager(context, database, Looper.myLooper() == Looper.getMainLooper());

            loadDatabase(context, null, attemptCount, showErrorOnFailure);
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Uses currentActivity for messages and restarts, and the context only for database setup and
     * strings; it returns without doing anything if there is no database or activity.
     */
    void loadDatabase(Context context, LoadCallback callback, int attemptCount, boolean showErrorOnFailure) {
        final Activity activity = currentActivity;
        BackupDatabase database = this.database;

        if(database == null)
            return;
        if(activity == null)
            return;

        final Activity finalActivity = activity;

        // let's create the database
        database.setLoadCallback(callback);

        boolean successfulInit = true;
        try {
            // The DatabaseHelper is built only for the setup done in its constructor. Only
            // SQLException marks init as failed; other exceptions propagate.
            if(Features.syncEnabled)
                syncManager.initialize();
            else if(ApiCompat.supportsDatabaseUpgrade())
                new DatabaseHelper(context, database, new DatabaseUpgrader());
            else
                new DatabaseHelper(context, database);
        }
        catch(SQLException ex) {
            successfulInit = false;
        }

        // If a restore is needed and succeeds, loading restarts with attemptCount + 1; if it
        // fails, an error is shown and loading continues with the current database.
        if(database.needsRestore) {
            database.needsRestore = false;
            database.close();
            if(BackupDatabase.restoreBackup(database, context, attemptCount)) {
                UiUtils.showMessage(finalActivity, context.getString(R.string.db_backup_loaded));
                startLoad(finalActivity, callback, attemptCount + 1);
                return;
            }
            else {
                UiUtils.showMessage(finalActivity, getString(R.string.db_load_error));
            }
        }

        // Built even when init failed, and linked back to the database object.
        playlistManager = new PlaylistManager(context, database.getDb());
        database.playlistManager = playlistManager;

        // Retries only while attemptCount is below 3 and errors are to be shown. Example: attempt
        // 0 fails, backup 0 is restored, and startLoad runs with 1; a failure at 2 restores and
        // retries with 3, after which no more retries occur.
        if(attemptCount < 3 && (!successfulInit || !database.isValid()) && showErrorOnFailure) {
            // we'll try to load an older backup copy
            if(BackupDatabase.restoreBackup(database, context, attemptCount)) {
                startLoad(finalActivity, callback, attemptCount + 1);
                return;
            }
            else
                UiUtils.showMessage(finalActivity, context.getString(R.string.db_load_error));

            // A successful recovery restarts with attemptCount 3, which skips further backup
            // restores. If both restore and recovery fail, loading still goes on below.
            if(BackupDatabase.recoverDatabase(finalActivity)) {
                startLoad(finalActivity, callback, 3);
                return;
            }
            else
                UiUtils.showMessage(finalActivity, context.getString(R.string.db_load_failed));
        }

        // The controller is created once; cache capacities come from Defaults only at this point.
        if(mainController == null) {
            MobileSheetsCommonApp appState = this;
            pdfCache.setCapacity(Defaults.pdfCacheSize);
            thumbnailCache.setCapacity(Defaults.thumbnailCacheSize);
            mainController = new MainController(appState, activity, pdfCache, thumbnailCache);
        }

        // For a first load with a callback, this runs on the background thread started by
        // startLoad.
        if(callback != null)
            callback.onLoadComplete();

        // Shown only after a backup-based retry (attempt 1 or 2) and only once settings exist;
        // attempt 3, after recovery, shows nothing here.
        if(attemptCount > 0 && attemptCount < 3 && settings != null)
            UiUtils.showMessage(finalActivity, context.getString(R.string.db_backup_loaded));
    }

    /**
     * Errors are dropped when the current activity does not implement ErrorListener.
     */
    public void reportError(Exception ex) {
        if(currentActivity != null && currentActivity instanceof ErrorListener)
            ((ErrorListener)currentActivity).onError(ex);
    }

    /**
     * Builds a new array on each call, so a caller changing it does not affect others.
     */
    public int[] getClickSoundResources() {
        return new int[] {
                R.raw.ping, R.raw.wooden_accent, R.raw.wooden,
                R.raw.ping_accent, R.raw.digital_accent, R.raw.digital,
                R.raw.hihat_accent, R.raw.hihat, R.raw.drum_accent,
                R.raw.drum, R.raw.bongo_accent, R.raw.bongo,
                R.raw.cowbell_accent, R.raw.cowbell, R.raw.metal_accent,
                R.raw.metal, R.raw.woodblock_accent, R.raw.woodblock
        };
    }

    public String getActivationKey() {
        return "YOUR_ACTIVATION_KEY";
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onLowMemory() {
        // Routes low-memory events into onTrimMemory at TRIM_MEMORY_COMPLETE, the most aggressive
        // branch.
        if(ApiCompat.supportsTrimMemory())
            onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_COMPLETE);
        else
            onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_COMPLETE);

        super.onLowMemory();
    }

    @Override
    public void onTrimMemory(int level) {
        if(ApiCompat.supportsTrimMemory()) {
            if(level == ComponentCallbacks2.TRIM_MEMORY_COMPLETE || level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW || level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL) {
                if(imageCache != null)
                    imageCache.clear();

                if(settings != null) {
                    // Floors are 3 and 2 at RUNNING_LOW, and 2 and 1 at COMPLETE or
                    // RUNNING_CRITICAL. Example: a default page cache of 10 becomes max(5, 3) = 5,
                    // and a default of 4 becomes max(2, 3) = 3 at RUNNING_LOW.
                    int minWidth = level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW ? 3 : 2;
                    int minHeight = level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW ? 2 : 1;
                    settings.pageCacheSize = Math.max(settings.getDefaultPageCacheSize() / 2, minWidth);
                    settings.previewCacheSize = Math.max(settings.getDefaultPreviewCacheSize() / 2, minHeight);

                    // At RUNNING_LOW only the target sizes shrink; trimCaches is skipped.
                    if(level != ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW) {
                        settings.trimCaches();
                    }

                    settings.renderCache.clear(true);
                }

                // Requests a collection after the caches are cleared.
                System.gc();
            }
            else if(level == ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN || level == ComponentCallbacks2.TRIM_MEMORY_BACKGROUND || level == ComponentCallbacks2.TRIM_MEMORY_MODERATE) {
                if(settings != null) {
                    settings.trimCaches();
                    settings.renderCache.clear(true);
                }
            }
            else if(ApiCompat.isHighApiLevel() && level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE) {
                if(settings != null) {
                    if(settings.pageCacheSize > 6)
                        settings.pageCacheSize = 6;

                    if(settings.previewCacheSize > 3)
                        settings.previewCacheSize = 3;
                }
            }
        }
        else {
            // When trim levels are not supported, every call clears the image and render caches
            // whatever the level.
            if(imageCache != null)
                imageCache.clear();

            if(settings != null)
                settings.renderCache.clear(true);
        }

        // The base onTrimMemory is called only where trim memory is supported.
        if(ApiCompat.supportsTrimMemory())
            super.onTrimMemory(level);
    }
}

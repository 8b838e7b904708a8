/*
 * Shared Application base that holds the app-wide state used across activities: the song database,
 * audio scanner, MIDI hub, sync manager, layout engine and the current song and page selection.
 * Subclasses supply the crash report settings, and attachBaseContext uses them to configure ACRA
 * before onCreate runs. openDatabaseAttempt creates the MIDI hub, scanner and a new SongDatabase
 * and then hands off to setupDatabase, which, when opening fails, restores backups and calls
 * openDatabaseAttempt again with a higher attempt index. releaseResources closes the database and
 * drops the shared references, and onTrimMemory shrinks the layout engine's render window and
 * caches under memory pressure.
 */
package com.quabevel.mobilesheetspro.core;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.database.SQLException;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.quabevel.mobilesheetspro.settings.AppSettings;
import com.quabevel.mobilesheetspro.settings.LibrarySettings;
import com.quabevel.mobilesheetspro.settings.StorageSettings;
import com.quabevel.mobilesheetspro.database.DatabaseHelper;
import com.quabevel.mobilesheetspro.database.SongDatabase;
import com.quabevel.mobilesheetspro.database.DatabaseOpener;
import com.quabevel.mobilesheetspro.database.Setlist;
import com.quabevel.mobilesheetspro.database.DrawElement;
import com.quabevel.mobilesheetspro.database.Song;
import com.quabevel.mobilesheetspro.database.SongDatabase2;
import com.quabevel.mobilesheetspro.database.DatabaseOptions;
import com.quabevel.mobilesheetspro.actions.TemplateFormatter;
import com.quabevel.mobilesheetspro.actions.SearchFilterPanel;
import com.quabevel.mobilesheetspro.common.HockeyReportSenderFactory;
import com.quabevel.mobilesheetspro.common.PdfLibrary;
import com.quabevel.mobilesheetspro.common.PdfRenderLibrary;
import com.quabevel.mobilesheetspro.common.RawResources;
import com.quabevel.mobilesheetspro.common.StringResourceIds;
import com.quabevel.mobilesheetspro.storage.DeviceCapabilities;
import com.quabevel.mobilesheetspro.storage.AppUtils;
import com.quabevel.mobilesheetspro.midi.MidiDeviceHub;

import java.lang.reflect.Array;

import org.acra.ACRA;
import org.acra.config.CoreConfigurationBuilder;
import org.acra.config.HttpSenderConfigurationBuilder;
import org.acra.data.StringFormat;
import org.acra.sender.HttpSender;

public abstract class CoreApplication extends Application {
    /**
     * These three hooks are read by attachBaseContext, which runs before onCreate, so
     * implementations can't depend on anything onCreate sets up.
     */
    protected abstract String getReportUrl();
    protected abstract Class getReportSenderClass();

    public String getLicenseKey() { return "YOUR_LICENSE_KEY"; }

    protected abstract boolean isCrashReportingEnabled();

    public AudioFileScanner mediaScanner = null;
    public AnnotationCache annotationCache = null;
    public SearchFilterPanel viewController = null;
    public TemplateFormatter primaryList = new TemplateFormatter();
    public TemplateFormatter secondaryList = new TemplateFormatter();
    public PedalController pedalController = null;
    public MidiDeviceHub midiHelper = null;
    public static int displayWidth, densityBucket;
    public SheetViewController layoutEngine;
    public com.quabevel.mobilesheetspro.sync.ConnectionManager syncManager;

    public SongDatabase database;

    public Activity currentActivity;

    public Setlist currentSong = null;
    /** The song and setlist that the song editor hands to the crop screen. */
    public Setlist cropSetlist = null;
    public Song cropSong = null;
    public Song currentPage = null, previousPage = null;
    public DrawElement pendingPage = null;
    public DrawElement previousTrack = null;
    public int currentPageIndex = 0, currentSetIndex = 0, pageCount = 0, pendingLoadCount = 0;
    public boolean isLoading = false;
    public int selectedIndex = -1;
    public boolean isPaused = false;
    public boolean isReady = false;
    public boolean isInitialized = false;
    public boolean reloadPending = false;
    public boolean ignoreMidiInput = false;
    public int importTarget = -1;
    public int pdfRenderMode = 0;
    MessageHandler messageHandler = null;
    DatabaseOpener databaseOpener = null;

    /**
     * Shows the text stored under the "message" key on the owner's current activity: what 0 gives
     * a long toast, 1 a message dialog, and any other value is ignored.
     */
    private static class MessageHandler extends Handler {
        CoreApplication owner = null;

        public MessageHandler(CoreApplication owner) {
            this.owner = owner;
        }

        @Override
        public void handleMessage(Message msg) {
            Bundle d;
            switch (msg.what) {
                case 0:
                    d = msg.getData();
                    AppUtils.showLongToast(this.owner.currentActivity, d.getString("message"));
                    break;
                case 1:
                    d = msg.getData();
                    AppUtils.showMessageDialog(this.owner.currentActivity, d.getString("message"));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Builds a new array on each call, so a caller may change it freely.
     */
    public int[] getClickSounds() {
        return new int[]{RawResources.ping, RawResources.wooden_accent, RawResources.wooden,
                RawResources.ping_accent, RawResources.digital_accent, RawResources.digital,
                RawResources.hihat_accent, RawResources.hihat, RawResources.drum_accent, RawResources.drum, RawResources.bongo_accent, RawResources.bongo,
                RawResources.cowbell_accent, RawResources.cowbell, RawResources.metal_accent, RawResources.metal, RawResources.woodblock_accent, RawResources.woodblock};
    }

    /**
     * Returns true only when a sync manager exists and reports that it is hosting.
     */
    public boolean isSyncConnected() {
        return syncManager != null && syncManager.isHosting();
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);

        // ACRA is set up only when isCrashReportingEnabled() returns true. attachBaseContext runs
        // before onCreate, so any crash capture is in place early. Setup exceptions are swallowed
        // so startup continues.
        if (isCrashReportingEnabled()) {
            // ACRA takes extra report sender factories as a Class array, and this one holds a
            // single factory class.
            Class[] additionalReportSenderClass = (Class[]) Array.newInstance(Class.class, 1);
            additionalReportSenderClass[0] = HockeyReportSenderFactory.class;
            try {
                CoreConfigurationBuilder configurationBuilder = new CoreConfigurationBuilder(this);
                configurationBuilder.b(getReportSenderClass());
                configurationBuilder.setReportFormat(StringFormat.KEY_VALUE_LIST);
                configurationBuilder.setReportSenderFactoryClasses(additionalReportSenderClass);
                HttpSenderConfigurationBuilder httpReporterConfiguration = configurationBuilder.getPluginConfigurationBuilder(HttpSenderConfigurationBuilder.class);
                httpReporterConfiguration.setHttpMethod(HttpSender.Method.POST);
                httpReporterConfiguration.a(getReportUrl());

                ACRA.init(this, configurationBuilder);
            } catch (Exception ex) { }
        }
    }

    /**
     * The main screen's activity becomes the current one as its controller is built.
     */
    public void registerController(MainActivity activity, com.quabevel.mobilesheetspro.actions.MainScreenController controller) {
        currentActivity = activity;
    }

    /**
     * Folder of the PDF engine's resources, in the app's files folder.
     */
    public String getPdfResourcePath() {
        // mkdirs creates the folder on first use and leaves an existing folder alone; the path is
        // returned either way.
        java.io.File dir = new java.io.File(getFilesDir(), "pdf");
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    /**
     * The error is shown only when the current activity is a MainActivity; otherwise it goes
     * nowhere.
     */
    public void reportError(Exception e) {
        if (currentActivity instanceof MainActivity)
            ((MainActivity)currentActivity).showError(e);
    }

    /**
     * Touches both native PDF libraries so that they load here. A failed load, as an initializer
     * error or a missing native library, is caught, and onCreate carries on.
     */
    private void checkNativeLibraries() {
        try {
            PdfLibrary.checkUtilsExistance();
            PdfRenderLibrary.checkPdfExistance();
        } catch(ExceptionInInitializerError err) {
        } catch(UnsatisfiedLinkError err) {
        }
    }

    /**
     * Each resource is released before its reference is cleared. The two formatters get fresh
     * instances instead of null because setupDatabase parses into them without a null check.
     */
    public void releaseResources() {
        if (database != null) {
            database.optimizeDatabase();
            database.closeDatabase();
        }

        if (midiHelper != null)
            midiHelper.release();

        if (syncManager != null)
            syncManager.disconnect();

        syncManager = null;
        midiHelper = null;
        layoutEngine = null;
        database = null;
        currentActivity = null;
        mediaScanner = null;
        annotationCache = null;
        viewController = null;
        primaryList = new TemplateFormatter();
        secondaryList = new TemplateFormatter();
        pedalController = null;
        currentSong = null;
        previousPage = null;
        currentPage = null;
        currentPageIndex = 0;
        currentSetIndex = 0;
        selectedIndex = -1;
        databaseOpener = null;
        pendingPage = null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Created in onCreate, which runs on the main thread, so the no-argument Handler
        // constructor binds it to the main looper and its toasts and dialogs run there.
        messageHandler = new MessageHandler(this);

        checkNativeLibraries();

        boolean openedFlag = false;

        // AppSettings.openedFlag is set when either the manufacturer or the brand matches one
        // fixed name, ignoring case. The brand is checked only if the manufacturer did not match,
        // and a null value counts as no match.
        String manufacturer = Build.MANUFACTURER;
        if (manufacturer != null) {
            openedFlag = manufacturer.equalsIgnoreCase("Onyx");
        }

        if (!openedFlag) {
            String brand = Build.BRAND;
            if (brand != null)
                openedFlag = brand.equalsIgnoreCase("Onyx");
        }

        AppSettings.openedFlag = openedFlag;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onLowMemory() {
        // Low memory is treated as the most severe trim level.
        onTrimMemory(TRIM_MEMORY_COMPLETE);
        super.onLowMemory();
    }

    @Override
    public void onTrimMemory(int level) {
        switch(level) {
            case TRIM_MEMORY_RUNNING_LOW:
            case TRIM_MEMORY_RUNNING_CRITICAL:
            case TRIM_MEMORY_COMPLETE:
                // The severe levels also drop the scanner's entries, so a later scanAudioFiles
                // call reads the media store again.
                if (mediaScanner != null)
                    mediaScanner.clearEntries();

                if (layoutEngine != null) {
                    // The floors are one page larger at RUNNING_LOW than at CRITICAL or COMPLETE:
                    // 3 behind and 2 ahead, against 2 and 1. A floor can also raise a small
                    // window: renderAhead 1 at RUNNING_LOW becomes max(0, 2) = 2.
                    int minBehind = 2;
                    if (level == TRIM_MEMORY_RUNNING_LOW)
                        minBehind = 3;

                    int minAhead = 1;
                    if (level == TRIM_MEMORY_RUNNING_LOW)
                        minAhead = 2;

                    // Each side is halved down to its floor. For example, renderBehind 10 and
                    // renderAhead 5 at CRITICAL become max(5, 2) = 5 and max(2, 1) = 2.
                    layoutEngine.renderBehind = Math.max(layoutEngine.getRenderBehind()/2, minBehind);
                    layoutEngine.renderAhead = Math.max(layoutEngine.getRenderAhead()/2, minAhead);
                    // Distant pages are recycled for every level in this group except RUNNING_LOW.
                    if (level != TRIM_MEMORY_RUNNING_LOW)
                        layoutEngine.recycleDistantPages();

                    layoutEngine.renderer.clearCaches();
                }

                System.gc();
                break;

            // These levels keep the window size but still drop distant pages and renderer caches.
            case TRIM_MEMORY_UI_HIDDEN:
            case TRIM_MEMORY_BACKGROUND:
            case TRIM_MEMORY_MODERATE:
                if (layoutEngine != null) {
                    layoutEngine.recycleDistantPages();
                    layoutEngine.renderer.clearCaches();
                }

                break;

            default:
                // Any other level, RUNNING_MODERATE included, changes the window only on low-RAM
                // devices at RUNNING_MODERATE, where it is capped at 6 behind and 3 ahead; smaller
                // values are kept.
                if (DeviceCapabilities.isLowRamDevice() && level == TRIM_MEMORY_RUNNING_MODERATE) {
                    if (layoutEngine != null) {
                        if (layoutEngine.renderBehind > 6)
                            layoutEngine.renderBehind = 6;

                        if (layoutEngine.renderAhead > 3)
                            layoutEngine.renderAhead = 3;
                    }
                }
                break;
        }

        super.onTrimMemory(level);
    }

    public void openDatabase(Activity context, SongDatabase2.DatabaseListener listener) {
        openDatabaseAttempt(context, listener, 0);
    }

    /**
     * attempt counts open attempts. 0 is the first open, 1 and 2 follow loading a numbered
     * backup, and 3 follows the fallback backup. Only attempt 0 passes the listener to
     * SongDatabase.
     */
    public void openDatabaseAttempt(final Activity context, final SongDatabase2.DatabaseListener listener, final int attempt) {
        // currentActivity is set first because the MIDI hub, the scanner and setupDatabase all
        // read it.
        this.currentActivity = context;
        if (this.midiHelper == null) {
            // The MIDI hub is built and connected on the main thread. When called from another
            // thread the work is posted with runOnUiThread, so midiHelper can still be null when
            // this method returns.
            if (Looper.getMainLooper() == Looper.myLooper()) {
                this.midiHelper = new MidiDeviceHub(this.currentActivity);
                this.midiHelper.connect();
            }
            else {
                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        midiHelper = new MidiDeviceHub(currentActivity);
                        midiHelper.connect();
                    }
                });
            }
        }

        // The scanner is created once, and its constructor starts scanning straight away.
        if (this.mediaScanner == null)
            this.mediaScanner = new AudioFileScanner(this.currentActivity);

        if (database != null)
            database.closeDatabase();

        // Only attempt 0 passes the listener to the constructor, but setupDatabase still attaches
        // the listener it receives through setListener on every attempt.
        database = new SongDatabase(currentActivity, attempt == 0 ? listener : null);
        if (StorageSettings.exposeDatabase)
            databaseOpener = new DatabaseOpener(currentActivity, database, attempt == 0);

        // The first attempt with a listener runs setup on a new thread at priority NORM_PRIORITY +
        // 3, which is 8, so the caller returns at once. Retries, and calls without a listener, run
        // setup on the calling thread.
        if (attempt == 0 && listener != null) {
            Thread dbThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // currentActivity is read again when the thread runs; if releaseResources has
                    // cleared it by then, setup is skipped.
                    Activity activity = currentActivity;
                    if (activity != null) {
                        setupDatabase(activity, listener, attempt, true);
                    }
                }
            });
            dbThread.setPriority(Thread.NORM_PRIORITY+3);
            dbThread.start();
        }
        else
            setupDatabase(currentActivity, listener, attempt, true);
    }

    public void reloadDatabase(boolean showDialog) {
        reloadDatabaseAttempt(this.currentActivity, 0, showDialog);
    }

    public void reloadDatabaseFrom(Context c, boolean showDialog) {
        reloadDatabaseAttempt(c, 0, showDialog);
    }

    /**
     * Opens a new database with no listener and runs setup on the calling thread. The opener's
     * last argument is true only on the main thread, and any exception is printed and swallowed.
     */
    public void reloadDatabaseAttempt(final Context c, final int attempt, final boolean showDialog) {
        try {
            if (database != null)
                database.closeDatabase();

            database = new SongDatabase(c, null);
            if (StorageSettings.exposeDatabase)
                databaseOpener = new DatabaseOpener(c, database, Looper.myLooper() == Looper.getMainLooper());

            setupDatabase(c, null, attempt, showDialog);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void setupDatabase(Context c, SongDatabase2.DatabaseListener listener, int attempt, boolean showDialog) {
        // currentActivity and database are read into locals once, so a concurrent releaseResources
        // that clears the fields does not affect this run. Nothing happens if either one is null.
        Activity activity = currentActivity;
        SongDatabase database = this.database;
        if (database != null && activity != null) {
            database.setListener(listener);

            boolean success = false;
            // An SQLException leaves success false, and when showDialog is set that leads to the
            // backup retry below.
            try {
                if (StorageSettings.exposeDatabase)
                    databaseOpener.openWhenStorageReady();
                else
                    new DatabaseHelper(c, database, new DatabaseOptions());
                success = true;
            } catch (SQLException ex) {
            }

            // A database left busy is closed and a backup for this attempt is tried. On success,
            // setup restarts with the next index and this call returns.
            if (database.busy) {
                database.busy = false;
                database.closeDatabase();
                if (SongDatabase.restoreDatabaseSlot(database, c, attempt, AppSettings.databaseFile)) {
                    AppUtils.showDialogOnUiThread(activity, c.getString(StringResourceIds.db_backup_loaded));
                    // Recursively open the database
                    openDatabaseAttempt(activity, listener, attempt+1);
                    return;
                }
                else
                    AppUtils.showDialogOnUiThread(activity, getString(StringResourceIds.db_load_error));
            }

            // The annotation cache is rebuilt on every setup that gets this far, including one
            // that then goes on to retry.
            annotationCache = new AnnotationCache(c, database.getExtraBitmapPaths());
            database.annotationCache = annotationCache;

            // Backup retries happen only below attempt 3 and only when showDialog is set. If no
            // numbered backup loads, a single fallback attempt runs at index 3. That attempt
            // cannot recurse again because 3 fails the < 3 test.
            if (attempt < 3 && (!success || !database.reloadAll()) && showDialog) {
                // Example: attempt 0 fails and restoreDatabaseSlot succeeds for 0, so the database
                // reopens as attempt 1. If attempt 2 then fails and its slot restore also fails,
                // restoreDatabase runs, and success reopens the database as attempt 3.
                if (SongDatabase.restoreDatabaseSlot(database, c, attempt, AppSettings.databaseFile)) {
                    openDatabaseAttempt(activity, listener, attempt+1);
                    return;
                }
                else {
                    AppUtils.showDialogOnUiThread(activity, c.getString(StringResourceIds.db_load_error));

                    if (SongDatabase.restoreDatabase(database, activity, AppSettings.databaseFile)) {
                        openDatabaseAttempt(activity, listener, 3);
                        return;
                    }
                    else
                        AppUtils.showDialogOnUiThread(activity, c.getString(StringResourceIds.db_load_failed));
                }
            }

            // The search panel is built once, after the formatters have parsed the current title
            // and caption formats that it receives.
            if (viewController == null) {
                primaryList.parse(LibrarySettings.songTitleFormat);
                secondaryList.parse(LibrarySettings.songCaptionFormat);
                viewController = new SearchFilterPanel(this, activity, primaryList, secondaryList);
            }

            // Every setup that reaches this point calls onDatabaseError on a non-null listener,
            // whatever the value of success.
            if (listener != null)
                listener.onDatabaseError();

            // The backup-loaded notice appears here only for attempts 1 and 2, and only once a
            // layout engine exists.
            if (attempt > 0 && attempt < 3 && layoutEngine != null)
                AppUtils.showDialogOnUiThread(activity, c.getString(StringResourceIds.db_backup_loaded));
        }
    }
}

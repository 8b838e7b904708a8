/*
 * Runs the library screen of a sheet-music reader, sitting between the main activity, the
 * song-view engine on app.layoutEngine, the library tabs and the import, export and sync flows.
 * The constructor builds the engine, the pedal controller and the export manager, then wires the
 * seven floating toolbar buttons. Clicks, action-bar items and activity results are routed here to
 * choosers, importers, settings and song display. Database callbacks are posted as numbered
 * messages to MainHandler, which shows, updates and dismisses a progress dialog and, on message 3,
 * builds the library view. Showing a song records it in recents, slides the library out with
 * paired TranslateAnimations and hands the item to the engine; showPanel and hidePanel move
 * between the two views, guarded by panelAnimating. Imports and cloud lookups run as AsyncTasks
 * that hold this controller only through a WeakReference.
 */
package com.quabevel.mobilesheetspro.actions;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.TranslateAnimation;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.Metadata;

import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.FileList;
import com.radaee.pdf.Global;
import com.quabevel.mobilesheetspro.adapter.SongEntry;
import com.quabevel.mobilesheetspro.chordpro.encoding.EncodingDetector;
import com.quabevel.mobilesheetspro.common.ColorResources;
import com.quabevel.mobilesheetspro.common.DrawableIds;
import com.quabevel.mobilesheetspro.common.LayoutIds;
import com.quabevel.mobilesheetspro.common.StringResourceIds;
import com.quabevel.mobilesheetspro.common.StyleRes;
import com.quabevel.mobilesheetspro.common.ViewIds;
import com.quabevel.mobilesheetspro.core.ActionBarItem;
import com.quabevel.mobilesheetspro.core.CoreApplication;
import com.quabevel.mobilesheetspro.core.LinkListener;
import com.quabevel.mobilesheetspro.core.LinkSubject;
import com.quabevel.mobilesheetspro.core.MainActivity;
import com.quabevel.mobilesheetspro.core.PedalController;
import com.quabevel.mobilesheetspro.core.SheetController;
import com.quabevel.mobilesheetspro.core.SheetViewController;
import com.quabevel.mobilesheetspro.database.Entry;
import com.quabevel.mobilesheetspro.database.SongMetadata;
import com.quabevel.mobilesheetspro.database.Marker;
import com.quabevel.mobilesheetspro.database.PdfHandle;
import com.quabevel.mobilesheetspro.database.Setlist;
import com.quabevel.mobilesheetspro.database.Song;
import com.quabevel.mobilesheetspro.database.SongDatabase2;
import com.quabevel.mobilesheetspro.database.SongList;
import com.quabevel.mobilesheetspro.dialogs.GettingStartedDialog;
import com.quabevel.mobilesheetspro.dialogs.ImportIndexDialog;
import com.quabevel.mobilesheetspro.dialogs.ImportSettingsDialog;
import com.quabevel.mobilesheetspro.dialogs.SwapFileDialog;
import com.quabevel.mobilesheetspro.export.CloudDownloadTask;
import com.quabevel.mobilesheetspro.export.DriveDownloadTask;
import com.quabevel.mobilesheetspro.export.ExportHandler;
import com.quabevel.mobilesheetspro.export.ExportManager;
import com.quabevel.mobilesheetspro.export.FileUtils;
import com.quabevel.mobilesheetspro.export.FileImporter;
import com.quabevel.mobilesheetspro.export.ScanFilesTask;
import com.quabevel.mobilesheetspro.export.SongImporter;
import com.quabevel.mobilesheetspro.settings.AppSettings;
import com.quabevel.mobilesheetspro.settings.AudioSettings;
import com.quabevel.mobilesheetspro.settings.LibrarySettings;
import com.quabevel.mobilesheetspro.settings.ScoreSettings;
import com.quabevel.mobilesheetspro.storage.AppUtils;
import com.quabevel.mobilesheetspro.storage.DeviceCapabilities;
import com.quabevel.mobilesheetspro.storage.IntList;
import com.quabevel.mobilesheetspro.storage.PhoneticKey;
import com.quabevel.mobilesheetspro.storage.ViewUtils;
import com.quabevel.mobilesheetspro.sync.ConnectDevicesDialog;
import com.quabevel.mobilesheetspro.sync.ConnectionManager;
import com.quabevel.mobilesheetspro.sync.SyncActivity;
import com.quabevel.mobilesheetspro.synclibrary.SyncToBackupActivity;
import com.quabevel.mobilesheetspro.synclibrary.SyncToDeviceActivity;
import com.quabevel.mobilesheetspro.synclibrary.SyncToFolderActivity;
import com.quabevel.mobilesheetspro.ui.activities.BatchImportActivity;
import com.quabevel.mobilesheetspro.ui.activities.SettingsActivity;
import com.quabevel.mobilesheetspro.ui.activities.UserGuideActivity;
import com.quabevel.mobilesheetspro.ui.audio.MediaPlayerPanel;
import com.quabevel.mobilesheetspro.ui.common.SlideAnimationListener;
import com.quabevel.mobilesheetspro.ui.common.TintableImageButton;
import com.quabevel.mobilesheetspro.ui.common.Toaster;
import com.quabevel.mobilesheetspro.ui.editor.SongEditorActivity;

import group.pals.android.lib.ui.filechooser.FileChooserActivity;
import group.pals.android.lib.ui.filechooser.remote.dropbox.DropboxFile;
import group.pals.android.lib.ui.filechooser.remote.GoogleDriveFile;
import group.pals.android.lib.ui.filechooser.remote.ChooserFile;
import group.pals.android.lib.ui.filechooser.services.FileChooserModes;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Acts as click listener for the seven floating toolbar buttons, as database listener whose
 * callbacks are turned into MainHandler messages, and as link listener, where only the flag
 * variant changes the reversed layout.
 */
public class MainScreenController
        implements View.OnClickListener, SongDatabase2.DatabaseListener, LinkListener {
    /**
     * Used for dialogs, strings, preferences and startActivityForResult; the request codes passed
     * below come back through this activity's result callback, not through this class directly.
     */
    final MainActivity activity;
    /**
     * Receives the numeric messages sent by the DatabaseListener callbacks below; MainHandler
     * keeps a strong reference back to this controller.
     */
    final MainHandler handler;
    final CoreApplication app;

    /**
     * Set by updateTabTitle when a tab's fragment becomes active; most commands below do nothing
     * while it is null.
     */
    BaseSongListFragment currentFragment = null;
    /**
     * Becomes true only at the end of initLibraryView, after tabs, filters and the default tab
     * have been set up.
     */
    boolean libraryLoaded = false;
    /**
     * The database progress dialog created by showInitialDbProgress; set back to null once
     * MainHandler or dismissProgressDialog dismisses it.
     */
    ProgressDialog progressDialog = null;
    /**
     * Null until initLibraryView obtains the activity's menu controller; several methods below
     * index its tabs without checking for null, so they rely on the library view having been
     * built.
     */
    TabManager libraryTabs = null;
    /**
     * Written on the UI thread by dialog cancel listeners and polled by ImportTask between files
     * and by the URI copy thread between buffer reads; importFiles and copyFileFromUri reset it
     * before starting.
     */
    boolean importCancelled = false;
    /**
     * Index of a tab that selectDefaultTab wants shown, or -1 for none; selectPendingTab keeps it
     * until that tab's fragment reports its list as ready.
     */
    int pendingTabIndex = -1;

    /**
     * Cleared at the start of each importFiles call and consumed once by the import results
     * dialog's dismiss listener, which opens it in the editor when editAfterImport is set.
     */
    Song importedSong;
    boolean editAfterImport;

    ViewGroup contentLayout;
    View buttonHolder;
    TintableImageButton btnPrevious, btnFilters, btnPerfMode, btnConnectDevices, btnForward;
    TintableImageButton btnSelectNone, btnSelectAll;
    /**
     * Whether the filter bar is showing; persisted under the "ShowFilters" preference, which
     * defaults to true.
     */
    boolean showFilters;
    /**
     * Export target remembered by selectExportFolder and handed to ExportHandler.onFileChosen in
     * handleExportResult; clearPendingState drops it.
     */
    String pendingPath;
    ExportManager exportManager;
    ExportHandler cloudFileHandler;
    /**
     * The three download tasks are kept so onResume, onActivityResult, cancelFileChoosers and
     * hasActiveFileChoosers can reach their choosers; the lookup tasks at the end of this class
     * replace them with new tasks.
     */
    CloudDownloadTask localChooser;
    DriveDownloadTask driveChooser;
    CloudDownloadTask dropboxChooser;

    /**
     * Visibility of the audio player panel saved when the library slides in, so
     * restorePanelVisibility can bring it back after the library slides out again.
     */
    int savedPanelVisibility = View.GONE;
    /**
     * True from the start of a show or hide slide until the matching SlideAnimationListener's end
     * callback; calls arriving meanwhile are re-posted instead of starting a second animation.
     */
    boolean panelAnimating = false;
    SlideAnimationListener showPanelListener;
    SlideAnimationListener hidePanelListener;
    /**
     * currentFilter, navigationList and navigationIndex drive getPreviousSong and getNextSong;
     * displaySetlist resets all three so setlist navigation does not use a stale library list.
     */
    SongList currentFilter = null;
    ArrayList<Song> navigationList = null;
    /**
     * -1 means "find the song by its position in navigationList"; a value of 0 or more is used as
     * the current position and may be advanced by the navigation methods.
     */
    int navigationIndex = -1;
    /**
     * Set by openSong and read by replaceSongFile, so a file replacement has to follow an openSong
     * call for the same song.
     */
    Song currentSong;
    /**
     * Looked up lazily from the action mode; it stays null when that menu has no filter toggle
     * item, and every use checks for that.
     */
    ActionBarItem filterMenuItem;

    /**
     * Order matters here: the engine must exist before the PedalController, which takes it, and
     * before setupSlideAnimations, which reads its container and thumbs.
     */
    public MainScreenController(MainActivity a) {
        activity = a;
        handler = new MainHandler(this);

        // The application object is the shared home of the engine, database, view controller and
        // sync manager that every method below reaches through app.
        app = (CoreApplication) a.getApplicationContext();
        app.registerController(a, this);

        // reset state
        AppSettings.stateFlags = 0;

        // set up engine
        app.layoutEngine = new SheetViewController(app);
        // The engine gets its activity before it attaches to the decor view and builds its
        // renderer.
        app.layoutEngine.setActivity(a);
        // The layout starts reversed when the screen is in landscape at creation;
        // registerSubjectWithFlag can change this later.
        app.layoutEngine.changeReverseLayout(a.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
        // Attaches the engine to the window's decor view so its container and overlay thumbs share
        // the screen with the library content.
        app.layoutEngine.attach(a.getWindow().getDecorView(), true);
        app.layoutEngine.initializeRenderer();

        // set up linkable session
        app.pedalController = new PedalController(app.layoutEngine);

        // set stuff up
        contentLayout = (ViewGroup) a.findViewById(ViewIds.mainRelativeLayout);

        buttonHolder = a.findViewById(ViewIds.buttonHolder);
        btnPrevious = (TintableImageButton) a.findViewById(ViewIds.btnPrevious);
        btnFilters = (TintableImageButton) a.findViewById(ViewIds.btnFilters);
        btnPerfMode = (TintableImageButton) a.findViewById(ViewIds.btnPerfMode);
        btnConnectDevices = (TintableImageButton) a.findViewById(ViewIds.btnConnectDevices);
        btnForward = (TintableImageButton) a.findViewById(ViewIds.btnForward);
        btnSelectNone = (TintableImageButton) a.findViewById(ViewIds.btnSelectNone);
        btnSelectAll = (TintableImageButton) a.findViewById(ViewIds.btnSelectAll);

        // Previous and forward start with their disabled images; prepareSongDisplay, displaySong
        // and displaySetlist switch forward to its enabled image once something has been shown.
        btnPrevious.setEnabledImage(false, DrawableIds.previous_small_disabled);
        btnForward.setEnabledImage(false, DrawableIds.forward_small_disabled);

        btnPrevious.setOnClickListener(this);
        btnFilters.setOnClickListener(this);
        btnPerfMode.setOnClickListener(this);
        btnConnectDevices.setOnClickListener(this);
        btnForward.setOnClickListener(this);
        btnSelectNone.setOnClickListener(this);
        btnSelectAll.setOnClickListener(this);

        // Requests a 32-bit RGBA window surface.
        a.getWindow().setFormat(PixelFormat.RGBA_8888);
        // Needs contentLayout assigned above, because the slide listeners and the initial offset
        // animate it together with the engine's views.
        setupSlideAnimations();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(a);
        // Read once here; both filter toggles flip and persist the same key.
        showFilters = prefs.getBoolean("ShowFilters", true);

        // Keeps the soft keyboard hidden when the library first appears.
        a.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // First use shows the getting-started dialog; otherwise showBooxMessage runs, and it only
        // shows its dialog when its own three conditions hold.
        if (LibrarySettings.firstTimeViewingLibrary)
            showStartupDialog();
        else
            showBooxMessage();

        // Brings the performance-mode button in line with the persisted setting without toggling
        // it.
        btnPerfMode.setChecked(ScoreSettings.performanceMode);

        contentLayout.requestFocus();
        app.layoutEngine.getOverlayController().updateLayoutMargins();
        // CabToolbarListener receives the library panel's selection-toolbar events for this
        // controller.
        a.getLibraryPanel().setListener(new CabToolbarListener(this));

        // set up file importer
        exportManager = new ExportManager(a, app);

        // update appearance
        filterMenuItem = activity.getActionMode().findItem(ViewIds.ab_toggle_filters);
        // With the floating toolbar turned off, its buttons are hidden and the filter toggle lives
        // in the action bar; its label names the next action, "hide" while filters show and "show"
        // while they are hidden.
        if (!LibrarySettings.showLibraryFloatingToolbar) {
            buttonHolder.setVisibility(View.GONE);
            if (filterMenuItem != null) {
                if (!filterMenuItem.isVisible())
                    filterMenuItem.show();

                if (showFilters)
                    filterMenuItem.setLabel(activity.getString(StringResourceIds.ab_hide_filters));
                else
                    filterMenuItem.setLabel(activity.getString(StringResourceIds.ab_show_filters));
            }
        }

    }

    /**
     * Called when the library screen resumes; the reader is marked inactive because the library is
     * what the user sees after this method.
     */
    @SuppressLint("InlinedApi")
    public void onResume() {
        // If the reader was showing, the library slides back over it; with hideStatusBar the
        // system UI flags are cleared first so the bars return for the library.
        if (app.layoutEngine.isShowing()) {
            if (ScoreSettings.hideStatusBar) {
                activity.getWindow().getDecorView().setSystemUiVisibility(0);
            }

            showPanel();
        }
        app.layoutEngine.setSongViewActive(false);
        // A change recorded by the scroll controller refreshes the current list once, and
        // clearChanged stops the next resume from refreshing again; otherwise tab 12, mapped to
        // "Bookmarks" in selectDefaultTab, is refreshed when it is the current tab.
        if (app.layoutEngine.getScrollController().isChanged()) {
            refreshCurrentFragment(true);
            app.layoutEngine.getScrollController().clearChanged();
        } else if (libraryTabs != null) {
            TabManager.Tab tab = libraryTabs.getTab(12);
            if (currentFragment == tab.fragment)
                refreshCurrentFragment(true);
        }
        // A Dropbox sign-in runs in its own screen and returns here; the download waiting on it goes on.
        if (dropboxChooser != null && dropboxChooser.getChooser() != null && dropboxChooser.getChooser().isAuthStarted())
            dropboxChooser.getChooser().finishDropboxAuth();

    }

    /**
     * Treats toPublish as the wanted reversed state and acts only on a change. Example: engine not
     * reversed and toPublish true gives setReverseLayout(true), new overlay margins and a list
     * refresh; a second call with true does nothing.
     */
    @Override
    public void registerSubjectWithFlag(LinkSubject src, boolean toPublish) {
        if (app != null && app.layoutEngine != null) {
            if (toPublish != app.layoutEngine.isReversed()) {
                app.layoutEngine.setReverseLayout(toPublish);
                app.layoutEngine.getOverlayController().updateLayoutMargins();
                if (currentFragment != null)
                    currentFragment.refreshList(true);
            }
        }
    }

    /**
     * Intentionally empty; only the flag variant above changes anything.
     */
    @Override
    public void registerSubject(LinkSubject src) {
    }

    /**
     * Buttons are told apart by identity, so each of the seven fields must hold the same view the
     * constructor registered.
     */
    @Override
    public void onClick(View v) {
        if (v == btnPrevious) {
            if (currentFragment != null)
                currentFragment.handleSwipeRight();
        } else if (v == btnForward) {
            // Forward goes back to the reader only when the engine still holds a setlist; the
            // engine's index state is cleared after the reader is prepared.
            if (app.layoutEngine != null && app.layoutEngine.getSetlist() != null) {
                prepareSongDisplay();
                app.layoutEngine.clearIndexState();
            }
        } else if (v == btnFilters) {
            // Same toggle as the ab_toggle_filters menu item: flip, persist under "ShowFilters",
            // then redraw the button and filter bar.
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
            showFilters = !showFilters;
            editor.putBoolean("ShowFilters", showFilters);
            AppUtils.applyPreferences(editor);
            updateFilterButton();
        } else if (v == btnPerfMode) {
            togglePerformanceMode();
        } else if (v == btnConnectDevices) {
            connectDevices();
        } else if (v == btnSelectNone) {
            activity.getLibraryPanel().closeCab();
        } else if (v == btnSelectAll && currentFragment != null) {
            currentFragment.getActionMode().refreshSelection();
        }
    }

    /**
     * Opens the device connection dialog, creating the shared ConnectionManager on first use.
     */
    public void connectDevices() {
        // Without an engine the ConnectionManager cannot be built, so the app releases its
        // resources and restarts the activity instead of showing the dialog.
        if (app.layoutEngine == null) {
            if (activity != null) {
                app.releaseResources();
                MainActivity.restartActivity(activity);
            }
            return;
        }

        activity.setDeviceGroupBinding(false);

        // Created once and stored on the application, so later calls reuse the same manager with
        // the activity as its callback.
        if (app.syncManager == null) {
            app.syncManager = new ConnectionManager(this, app, app.layoutEngine);
            app.syncManager.setCallback(activity);
        }

        // Free or unverified licences see a warning first; OK still opens the dialog, and Purchase
        // launches the purchase intent, ignoring any failure to start it.
        if (!AppSettings.isFullVersion() || AppSettings.needsLicenseVerification()) {
            AlertDialog.Builder dlg = AppUtils.createAlertDialogBuilder(activity);
            Resources res = activity.getResources();
            dlg.setMessage(res.getString(StringResourceIds.free_version_warning));

            dlg.setPositiveButton(res.getString(StringResourceIds.okText), (dialogInterface, i) -> {
                ConnectDevicesDialog d = new ConnectDevicesDialog(activity, app.syncManager);
                d.show();
            });

            dlg.setNegativeButton(res.getString(StringResourceIds.cancelText), null);

            dlg.setNeutralButton(res.getString(StringResourceIds.purchase), (dialogInterface, i) -> {
                Intent i2 = AppSettings.getPurchaseIntent(activity);
                try {
                    activity.startActivity(i2);
                } catch (Exception ignored) {
                }
            });

            dlg.show();
        } else {
            ConnectDevicesDialog d = new ConnectDevicesDialog(activity, app.syncManager);
            d.show();
        }
    }

    /**
     * Light blue tint marks an active device connection; setConnectButtonInactive restores black.
     */
    public void setConnectButtonActive() {
        btnConnectDevices.setColorFilterById(ColorResources.button_color_light_blue);
    }

    public void setConnectButtonInactive() {
        btnConnectDevices.setColorFilterById(ColorResources.button_color_black);
    }

    /**
     * Returns the floating toolbar to its normal buttons and hides the two selection buttons; the
     * holder itself is only hidden here, never made visible.
     */
    protected void showToolbarButtons() {
        if (!LibrarySettings.showLibraryFloatingToolbar)
            buttonHolder.setVisibility(View.GONE);

        btnFilters.setVisibility(View.VISIBLE);
        btnPrevious.setVisibility(View.VISIBLE);
        btnFilters.setVisibility(View.VISIBLE);
        btnPerfMode.setVisibility(View.VISIBLE);
        btnForward.setVisibility(View.VISIBLE);
        btnConnectDevices.setVisibility(View.VISIBLE);

        btnSelectNone.setVisibility(View.GONE);
        btnSelectAll.setVisibility(View.GONE);
    }

    /**
     * Swaps to the selection buttons and forces the holder visible, even when the floating toolbar
     * setting is off, so Select None and Select All stay reachable.
     */
    protected void showSelectionToolbar() {
        btnFilters.setVisibility(View.GONE);
        btnPrevious.setVisibility(View.GONE);
        btnFilters.setVisibility(View.GONE);
        btnPerfMode.setVisibility(View.GONE);
        btnForward.setVisibility(View.GONE);
        btnConnectDevices.setVisibility(View.GONE);

        btnSelectNone.setVisibility(View.VISIBLE);
        btnSelectAll.setVisibility(View.VISIBLE);

        buttonHolder.setVisibility(View.VISIBLE);
    }

    void createPlaceholder() {
        if (currentFragment != null)
            currentFragment.showCreatePlaceholderDialog();
    }

    /**
     * The three lookup methods start AsyncTasks that search the cloud service for a file and
     * either download it or open the folder import dialog for path.
     */
    protected void lookupDropboxFile(String path, String name, String folder) {
        DropboxLookupTask task = new DropboxLookupTask(this, path, name, folder);
        task.execute();
    }

    protected void lookupDriveFile(String path, String name, String folderId) {
        DriveLookupTask task = new DriveLookupTask(this, path, name, folderId);
        task.execute();
    }

    protected void lookupExternalCloudFile(String path, String name) {
        CloudFileLookupTask task = new CloudFileLookupTask(this, path, name);
        task.execute();
    }

    /**
     * Runs when the library has slid out. Play state 1, held in paused, also brings the panel
     * back, then hides it again unless fade mode is 1 and the panel is pinned. Example: saved
     * GONE, state 1, fade mode 1, pinned: shown and left visible.
     */
    protected void restorePanelVisibility() {
        SheetViewController controller = app.layoutEngine;
        if (controller == null)
            return;

        MediaPlayerPanel panel = controller.getAudioPlayer();
        View v = panel.getView();
        boolean paused = panel.getPlayState() == 1;
        if (savedPanelVisibility == View.VISIBLE || paused) {
            panel.show();

            // still paused, hide it
            if (paused && (panel.getFadeMode() != 1 || !panel.isPinned()))
                panel.hide();
        }
        // Records the visibility the panel ended up with, for the next slide in.
        savedPanelVisibility = v.getVisibility();
    }

    /**
     * Builds the show and hide listeners over the same four views and applies the starting offset
     * once the library has a width.
     */
    protected void setupSlideAnimations() {
        final ViewGroup panelHolder = app.layoutEngine.getContainer();
        View horizThumb = app.layoutEngine.getOverlayController().getHorizontalThumb();
        View vertThumb = app.layoutEngine.getOverlayController().getVerticalThumb();

        showPanelListener = new SlideAnimationListener(panelHolder);
        showPanelListener.addView(horizThumb);
        showPanelListener.addView(vertThumb);
        showPanelListener.addView(contentLayout);
        // After the library has slid in, the engine's container and scroll thumbs are set GONE so
        // they take no touches behind it.
        showPanelListener.setOnAnimationEnd(() -> {
            panelAnimating = false;
            if (app.layoutEngine != null) {
                app.layoutEngine.getOverlayController().setThumbVisibility(View.GONE);
                app.layoutEngine.getContainer().setVisibility(View.GONE);
            }
        });

        hidePanelListener = new SlideAnimationListener(panelHolder);
        hidePanelListener.addView(horizThumb);
        hidePanelListener.addView(vertThumb);
        hidePanelListener.addView(contentLayout);
        // After the library has slid out it is set GONE, then the audio panel's saved visibility
        // is restored.
        hidePanelListener.setOnAnimationEnd(() -> {
            panelAnimating = false;
            contentLayout.setVisibility(View.GONE);
            restorePanelVisibility();
        });

        // getWidth is 0 before layout, so this waits for the first layout before translating the
        // engine's container and thumbs by the library's width with a zero-length animation.
        ViewUtils.runOnLayout(contentLayout, () -> {
            if (app.layoutEngine != null) {
                int w = contentLayout.getWidth();
                ViewGroup panelHolder1 = app.layoutEngine.getContainer();
                View horizThumb1 = app.layoutEngine.getOverlayController().getHorizontalThumb();
                View vertThumb1 = app.layoutEngine.getOverlayController().getVerticalThumb();

                float dx = w;
                TranslateAnimation anim = new TranslateAnimation(0.0f, dx, 0.0f, 0.0f);
                anim.setFillBefore(true);
                anim.setDuration(0L);

                panelHolder1.startAnimation(anim);
                horizThumb1.startAnimation(anim);
                vertThumb1.startAnimation(anim);
            }
        });
    }

    /**
     * Slides the library in from the left while the engine's views move right by the same width
     * over 250 ms. Example: width 1080 moves the library from -1080 to 0 and the container from 0
     * to 1080.
     */
    public void showPanel() {
        if (panelAnimating) {
            // A slide is running, so a retry is queued 250 ms later, the animation's length;
            // removing the earlier callback keeps only one retry pending.
            contentLayout.removeCallbacks(showPanelRunnable);
            contentLayout.postDelayed(showPanelRunnable, 250L);
            return;
        }

        SheetController controller = app.layoutEngine;
        if (controller == null)
            return;

        panelAnimating = true;
        ViewGroup panelHolder = controller.getContainer();
        View horizThumb = app.layoutEngine.getOverlayController().getHorizontalThumb();
        View vertThumb = app.layoutEngine.getOverlayController().getVerticalThumb();

        // A stopped player (state 0) with a non-zero fade mode is remembered as GONE; otherwise
        // its current visibility is kept for restorePanelVisibility.
        if (app.layoutEngine.getAudioPlayer().getPlayState() == 0 && app.layoutEngine.getAudioPlayer().getFadeMode() != 0) {
            savedPanelVisibility = View.GONE;
        } else
            savedPanelVisibility = app.layoutEngine.getAudioPlayer().getView().getVisibility();

        // The audio panel is hidden while the library is shown; its animation is cleared first.
        app.layoutEngine.getAudioPlayer().getView().clearAnimation();
        app.layoutEngine.getAudioPlayer().hide();

        // The library must be visible before it is measured and animated.
        contentLayout.setVisibility(View.VISIBLE);
        int w = contentLayout.getWidth();
        // Clearing running animations stops a half-finished slide from fighting the new one.
        panelHolder.clearAnimation();
        horizThumb.clearAnimation();
        vertThumb.clearAnimation();
        contentLayout.clearAnimation();

        float dx = w;
        TranslateAnimation anim = new TranslateAnimation(0.0f, dx, 0.0f, 0.0f);
        anim.setFillBefore(true);
        anim.setDuration(250L);

        panelHolder.startAnimation(anim);
        horizThumb.startAnimation(anim);
        vertThumb.startAnimation(anim);

        anim = new TranslateAnimation(-dx, 0.0f, 0.0f, 0.0f);
        anim.setFillBefore(true);
        anim.setDuration(250L);
        // Only the library's animation carries the listener, so the end callback runs once per
        // slide.
        anim.setAnimationListener(showPanelListener);
        contentLayout.startAnimation(anim);
    }

    /**
     * Kept in a field so removeCallbacks can match the exact instance queued by postDelayed.
     */
    final Runnable showPanelRunnable = this::showPanel;

    /**
     * Mirror of showPanel: the engine's container and thumbs are made visible and slide in from
     * the right while the library slides off to the left.
     */
    public void hidePanel() {
        if (panelAnimating) {
            contentLayout.removeCallbacks(hidePanelRunnable);
            contentLayout.postDelayed(hidePanelRunnable, 250L);
            return;
        }

        SheetController controller = app.layoutEngine;
        if (controller == null)
            return;

        panelAnimating = true;
        ViewGroup panelHolder = controller.getContainer();
        View horizThumb = app.layoutEngine.getOverlayController().getHorizontalThumb();
        View vertThumb = app.layoutEngine.getOverlayController().getVerticalThumb();

        // They were set GONE at the end of the last show slide, so they have to be visible before
        // this animation starts.
        app.layoutEngine.getOverlayController().setThumbVisibility(View.VISIBLE);
        app.layoutEngine.getContainer().setVisibility(View.VISIBLE);
        int w = contentLayout.getWidth();
        panelHolder.clearAnimation();
        horizThumb.clearAnimation();
        vertThumb.clearAnimation();
        contentLayout.clearAnimation();

        float dx = w;
        TranslateAnimation anim = new TranslateAnimation(dx, 0.0f, 0.0f, 0.0f);
        anim.setFillBefore(true);
        anim.setDuration(250L);
        panelHolder.startAnimation(anim);
        horizThumb.startAnimation(anim);
        vertThumb.startAnimation(anim);

        anim = new TranslateAnimation(0.0f, -dx, 0.0f, 0.0f);
        anim.setFillBefore(true);
        anim.setDuration(250L);
        // Its end callback hides the library and restores the audio panel.
        anim.setAnimationListener(hidePanelListener);
        contentLayout.startAnimation(anim);
    }

    /**
     * Kept in a field for the same removeCallbacks match as showPanelRunnable.
     */
    final Runnable hidePanelRunnable = this::hidePanel;

    /**
     * Starts an import of paths behind a cancelable progress dialog; width and crop go to the
     * FileImporter, and mode 1 makes it skip duplicates.
     */
    protected void importFiles(List<String> paths, int width, boolean crop, SongMetadata options, int mode, String cropPath, boolean editAfterImport) {
        importCancelled = false;
        this.editAfterImport = editAfterImport;
        importedSong = null;

        final String importStr = activity.getString(StringResourceIds.import_file_msg);
        final String cropStr = activity.getString(StringResourceIds.cropping_file_msg);

        final ProgressDialog dialog = new ProgressDialog(activity);
        dialog.setTitle(activity.getString(StringResourceIds.importing_title));
        dialog.setMessage(activity.getString(StringResourceIds.initializing_import_msg));
        dialog.setIndeterminate(true);
        dialog.setCancelable(true);
        // Cancelling only sets importCancelled; ImportTask sees it before its next file and stops
        // there.
        dialog.setOnCancelListener(dialogInterface -> {
            importCancelled = true;
            dialog.setMessage(activity.getString(StringResourceIds.import_cancelled));
        });
        dialog.setCanceledOnTouchOutside(false);
        try {
            dialog.show();
        } catch (WindowManager.BadTokenException err) {
            AppUtils.showMessageDialog(activity, activity.getString(StringResourceIds.import_cancelled));
            return;
        }

        // set up listeners
        FileImporter.Callback progressListener = createImportListener(dialog, importStr, cropStr, options);

        // The tracker keeps the log and fail count that ImportTask and showImportResults read
        // afterwards.
        FileImporter tracker = new FileImporter(progressListener, activity, app, width, crop);
        // Duplicate behaviour 1 skips files already in the library.
        if (mode == 1) {
            tracker.setSkipDuplicates(true);
        }

        // The task holds this controller through a WeakReference, so it does not keep a closed
        // screen alive.
        ImportTask task = new ImportTask(this, tracker, paths, options, dialog, cropPath);
        task.execute();
    }

    /**
     * Progress from FileImporter is shown in dialog through a ProgressCallback, using the import
     * or crop message.
     */
    FileImporter.Callback createImportListener(ProgressDialog dialog, String importMessage, String cropMessage, SongMetadata options) {
        return new ProgressCallback(this, dialog, importMessage, cropMessage, options);
    }

    /**
     * Shows a one-time message dialog when the app has been opened, is not yet ready and the
     * setting allows it; dismissing it marks the app ready, so it does not appear again in this
     * run.
     */
    protected void showBooxMessage() {
        if (AppSettings.openedFlag && !app.isReady && AppSettings.showBooxMessage) {
            AlertDialog.Builder dlg = new AlertDialog.Builder(activity, StyleRes.AppCompatLightAlertDialogStyle);
            View v = activity.getLayoutInflater().inflate(LayoutIds.boox_switch_dialog, null);

            // The message variant depends on whether a store is available.
            String msg = AppSettings.isStoreUnavailable() ? activity.getString(StringResourceIds.boox_message_2) :
                    activity.getString(StringResourceIds.boox_message_1);

            ((TextView) v.findViewById(ViewIds.message)).setText(msg);
            final CheckBox box = (CheckBox) v.findViewById(ViewIds.cbDontShowAgain);
            dlg.setView(v);
            dlg.setPositiveButton(app.currentActivity.getString(StringResourceIds.okText), null);
            // The neutral button opens a web page with ACTION_VIEW; a failure to start an activity
            // is ignored.
            dlg.setNeutralButton(app.currentActivity.getString(StringResourceIds.view_fastspring_store), (dialogInterface, i) -> {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://store.example/"));

                try {
                    app.currentActivity.startActivity(intent);
                } catch (Exception ignored) {
                }
            });

            // A ticked "don't show again" box turns the setting off in memory and in preferences.
            dlg.setOnDismissListener(di -> {
                if (box.isChecked()) {
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
                    AppSettings.showBooxMessage = false;
                    editor.putBoolean("show_boox_message", false);

                    editor.apply();
                }
                app.isReady = true;
            });

            dlg.show();
        }
    }

    /**
     * Selects the pending tab only when its fragment exists and its list is ready; otherwise the
     * index stays pending for a later call.
     */
    void selectPendingTab() {
        if (pendingTabIndex < 0)
            return;

        TabManager.Tab tab = libraryTabs.tabs[pendingTabIndex];
        if (tab.fragment != null && ((BaseSongListFragment) tab.fragment).isListReady()) {
            pendingTabIndex = -1;
            libraryTabs.selectTab(tab);

            // The title and current fragment are set here only on first selection, when no
            // fragment is current yet.
            if (currentFragment == null)
                updateTabTitle(tab);

            activity.getLibraryPanel().getTabIndicator().notifyDataSetChanged();
        }
    }

    public ArrayList<Song> getNavigationList() {
        return navigationList;
    }

    public SongList getFilter() {
        return currentFilter;
    }

    /**
     * Group pages filter by their selected group; the Recent, Songs and other non-group tabs give
     * null.
     */
    public SongList getFragmentFilter() {
        BaseSongListFragment currentFragment = getCurrentFragment();
        if (currentFragment instanceof LibraryGroupPage)
            return ((LibraryGroupPage) currentFragment).selectedGroup;

        return null;
    }

    public void clearPendingState() {
        cloudFileHandler = null;
        pendingPath = null;
    }

    /**
     * Wraps around the list: without a stored index it finds s and steps back, giving null when s
     * is missing or is the only match; with one it steps the index and stores it when updateIndex.
     * Example: [A,B,C] at index 0 gives C, index 2.
     */
    public Song getPreviousSong(Song s, boolean updateIndex) {
        Song previousSong = null;
        // A one-song list has no neighbour, so null is returned.
        if (navigationList != null && navigationList.size() != 1) {
            if (navigationIndex < 0) {
                // check where we are in the navigation list
                int idx = navigationList.indexOf(s);
                if (idx >= 0) {
                    idx--;
                    if (idx < 0)
                        idx = navigationList.size() - 1;
                    previousSong = navigationList.get(idx);
                    if (previousSong == s)
                        previousSong = null;
                }
            } else {
                int current = navigationIndex;
                int pos = current;
                pos--;
                if (pos < 0)
                    pos = navigationList.size() - 1;

                if (updateIndex)
                    navigationIndex = pos;

                if (pos != current)
                    previousSong = navigationList.get(pos);
            }
        }

        return previousSong;
    }

    /**
     * Forward counterpart of getPreviousSong with the same two modes. Example: [A,B,C] with index
     * 2 wraps to 0 and returns A; without an index, s = B returns C.
     */
    public Song getNextSong(Song s, boolean updateIndex) {
        Song previousSong = null;
        if (navigationList != null && navigationList.size() != 1) {
            if (navigationIndex < 0) {
                // check where we are in the navigation list
                int idx = navigationList.indexOf(s);
                if (idx >= 0) {
                    idx++;
                    if (idx >= navigationList.size())
                        idx = 0;
                    previousSong = navigationList.get(idx);
                    if (previousSong == s)
                        previousSong = null;
                }
            } else {
                int current = navigationIndex;
                int pos = current;
                pos++;
                if (pos >= navigationList.size())
                    pos = 0;

                if (updateIndex)
                    navigationIndex = pos;

                if (pos != current)
                    previousSong = navigationList.get(pos);
            }
        }

        return previousSong;
    }

    /**
     * The reading position is saved before leaving the screen; the "Library" extra is set to true
     * for the settings screen.
     */
    public void openSettings() {
        if (app.layoutEngine != null)
            app.layoutEngine.saveReadingPosition();

        Intent intent = new Intent(activity, SettingsActivity.class);
        intent.putExtra("Library", true);
        activity.startActivityForResult(intent, 105);
    }

    /**
     * Blocked by checkSongLimit on a free licence; audioOnly adds the batch_import_audio extra.
     */
    void startBatchImport(boolean audioOnly) {
        if (activity == null || !checkSongLimit())
            return;

        if (app != null && app.layoutEngine != null)
            app.layoutEngine.saveReadingPosition();

        Intent intent = new Intent(activity.getBaseContext(), BatchImportActivity.class);
        if (audioOnly)
            intent.putExtra("batch_import_audio", true);

        activity.startActivityForResult(intent, 116);
    }

    /**
     * The chooser's regex accepts files whose names end in .pdf or .csv in any case, since (?si)
     * makes it case-insensitive.
     */
    void importIndexFile() {
        if (!checkSongLimit())
            return;

        FileUtils.startChooserForResult(activity, 125, null, null,
                FileChooserModes.SelectionMode.FilesOnly, false,
                "(?si).*\\.(pdf|PDF|csv|CSV)$",
                true, 0, false, false);
    }

    /**
     * Reached from MainHandler on message 3. It needs app.viewController; without one nothing is
     * initialised and libraryLoaded stays false.
     */
    void initLibraryView() {
        if (app.viewController == null)
            return;

        app.viewController.initialize(activity, activity.findViewById(ViewIds.topLibraryLayout));
        activity.initMenu();

        // The tab manager comes from the activity's menu, so initMenu has to run first.
        libraryTabs = activity.getMenuController();
        libraryTabs.setListener(new LibraryTabListener(this));

        updateFilterButton();
        app.viewController.setListener(new ViewStateCallback(this));

        selectDefaultTab();
        libraryLoaded = true;

        // The launch intent is handled last, once tabs and filters exist to receive whatever it
        // opens.
        activity.handleNewIntent(activity.getIntent());
    }

    /**
     * Maps the initialLoadSection setting to fixed tab indices: 0 Recent, 1 Songs, 2 Setlists, and
     * so on, with 12 Bookmarks and 13 Years. A hidden tab or an unknown name selects nothing.
     */
    protected void selectDefaultTab() {
        // select the default tab, as specified in the settings
        int index = -1;
        // With no recent items, Recent falls back to Songs (index 1), and that tab's visibility is
        // not checked.
        if (LibrarySettings.initialLoadSection.equals("Recent") && libraryTabs.tabs[0].visible) {
            // fall back to the songs tab when there are no recent items
            if (app.database.recents.size() > 0)
                index = 0;
            else
                index = 1;
        } else if (LibrarySettings.initialLoadSection.equals("Songs") && libraryTabs.tabs[1].visible)
            index = 1;
        else if (LibrarySettings.initialLoadSection.equals("Setlists") && libraryTabs.tabs[2].visible)
            index = 2;
        else if (LibrarySettings.initialLoadSection.equals("Collections") && libraryTabs.tabs[3].visible)
            index = 3;
        else if (LibrarySettings.initialLoadSection.equals("Artists") && libraryTabs.tabs[4].visible)
            index = 4;
        else if (LibrarySettings.initialLoadSection.equals("Albums") && libraryTabs.tabs[5].visible)
            index = 5;
        else if (LibrarySettings.initialLoadSection.equals("Genres") && libraryTabs.tabs[6].visible)
            index = 6;
        else if (LibrarySettings.initialLoadSection.equals("Composers") && libraryTabs.tabs[7].visible)
            index = 7;
        else if (LibrarySettings.initialLoadSection.equals("Source Types") && libraryTabs.tabs[8].visible)
            index = 8;
        else if (LibrarySettings.initialLoadSection.equals("Custom Groups") && libraryTabs.tabs[9].visible)
            index = 9;
        else if (LibrarySettings.initialLoadSection.equals("Keys") && libraryTabs.tabs[10].visible)
            index = 10;
        else if (LibrarySettings.initialLoadSection.equals("Signatures") && libraryTabs.tabs[11].visible)
            index = 11;
        else if (LibrarySettings.initialLoadSection.equals("Years") && libraryTabs.tabs[13].visible)
            index = 13;
        else if (LibrarySettings.initialLoadSection.equals("Bookmarks") && libraryTabs.tabs[12].visible)
            index = 12;

        // Goes through pendingTabIndex so a tab whose list is not ready can still be selected
        // later by selectPendingTab.
        if (index >= 0) {
            pendingTabIndex = index;
            selectPendingTab();
        }
    }

    /**
     * Refreshes Recent (0), Songs (1) and Bookmarks (12), which list songs directly, then the
     * current tab when the loop has not already refreshed it.
     */
    public void refreshAllTabs() {
        if (activity != null && !activity.isFinishing() && libraryTabs != null) {
            TabManager.Tab[] tabs = new TabManager.Tab[]{
                    libraryTabs.getTab(0),
                    libraryTabs.getTab(1),
                    libraryTabs.getTab(12)
            };
            boolean updated = false;
            for (TabManager.Tab tab : tabs) {
                if (tab.fragment != null) {
                    BaseSongListFragment fragment = (BaseSongListFragment) tab.fragment;
                    fragment.refreshList(true);
                    updated = fragment == currentFragment;
                }
            }

            if (currentFragment != null && !updated) {
                currentFragment.refreshList(true);
            }
        }
    }

    /**
     * Refreshes Recent (0) and Setlists (2), plus the current tab when the loop has not already
     * refreshed it.
     */
    public void refreshSelectedTabs() {
        if (activity != null && !activity.isFinishing() && libraryTabs != null) {
            TabManager.Tab[] tabs = new TabManager.Tab[]{
                    libraryTabs.getTab(0),
                    libraryTabs.getTab(2)
            };
            boolean updated = false;
            for (TabManager.Tab tab : tabs) {
                if (tab.fragment != null) {
                    BaseSongListFragment fragment = (BaseSongListFragment) tab.fragment;
                    fragment.refreshList(true);
                    updated = fragment == currentFragment;
                }
            }

            if (currentFragment != null && !updated) {
                currentFragment.refreshList(true);
            }
        }
    }

    /**
     * Sets forceReload on every fragment created so far, but refreshes only the current one now.
     */
    public void clearTabSelection() {
        if (activity != null && !activity.isFinishing()) {
            TabManager tabManager = libraryTabs;
            if (tabManager != null) {
                for (TabManager.Tab tab : tabManager.tabs) {
                    if (tab.fragment != null) {
                        ((BaseSongListFragment) tab.fragment).setForceReload(true);
                    }
                }
            }

            if (currentFragment != null) {
                currentFragment.refreshList(true);
            }
        }
    }

    public void onEditorChanged() {
        if (currentFragment instanceof LibraryGroupPage) {
            ((LibraryGroupPage) currentFragment).refreshList(true);
        }
    }

    /**
     * Returns the current fragment's handleSwipeRight result, or false without a fragment; calling
     * it also performs that swipe.
     */
    public boolean isFragmentPlaying() {
        return currentFragment != null && currentFragment.handleSwipeRight();
    }

    protected void createNewItem() {
        if (currentFragment != null) {
            currentFragment.createNewSong();
        }
    }

    /**
     * On Recent, Songs or Bookmarks the edit item toggles multi-select; any other current tab is
     * cast to LibraryGroupPage and shows its title.
     */
    protected void editCurrentItem() {
        if (currentFragment != null) {
            TabManager.Tab recentTab = libraryTabs.getTab(0);
            TabManager.Tab songsTab = libraryTabs.getTab(1);
            TabManager.Tab bookmarksTab = libraryTabs.getTab(12);
            if (currentFragment == recentTab.fragment || currentFragment == songsTab.fragment || currentFragment == bookmarksTab.fragment) {
                if (currentFragment.inSelectMode) {
                    currentFragment.finishActionMode();
                } else {
                    currentFragment.startSelectMode();
                }
            } else {
                ((LibraryGroupPage) currentFragment).showTitle();
            }
        }
    }

    /**
     * Dismisses only a dialog that is still showing, then drops the reference.
     */
    public void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            AppUtils.dismissSafely(progressDialog);
            progressDialog = null;
        }
    }

    /**
     * The database callbacks only post message codes (0 upgrade started, 10 create started, 2 load
     * started, 1 finished, 3 error) so MainHandler's handleMessage does the dialog work.
     */
    @Override
    public void onUpgradeStarted() {
        handler.sendEmptyMessage(0);
    }

    @Override
    public void onCreateStarted() {
        handler.sendEmptyMessage(10);
    }

    @Override
    public void onLoadStarted() {
        handler.sendEmptyMessage(2);
    }

    @Override
    public void onDatabaseError() {
        // Skipped while the activity is finishing. Otherwise the library is prepared and message 3
        // is posted, so even after an error the progress dialog closes and initLibraryView runs;
        // events are then enabled.
        if (!activity.isFinishing()) {
            activity.prepareLibrary();
            Global.a(activity, app.getPdfResourcePath(), app.pdfRenderMode);
            handler.sendEmptyMessage(3);
            activity.setEventsEnabled(true);
        }
    }

    @Override
    public void onCreateFinished(boolean manualUpdate) {
        // A manual create does not post message 1, so this callback leaves the progress dialog
        // alone in that case.
        if (!manualUpdate) {
            handler.sendEmptyMessage(1);
        }
    }

    @Override
    public void onUpgradeFinished(boolean manualUpdate) {
        // As with creation, only a non-manual upgrade posts message 1 to close the dialog.
        if (!manualUpdate) {
            handler.sendEmptyMessage(1);
        }
    }

    /**
     * With filters hidden, the button is tinted black when no filter is set and light blue when a
     * hidden filter is still active; without a view controller the hidden state just uses the
     * highlight filter.
     */
    protected void updateFilterButton() {
        if (app.viewController != null) {
            if (showFilters) {
                app.viewController.showFilters();
                btnFilters.resetColorFilter();
            } else {
                app.viewController.hideFilters();
                btnFilters.setColorFilterById(app.viewController.isFilterEmpty()
                        ? ColorResources.button_color_black
                        : ColorResources.button_color_light_blue);
            }
        } else if (showFilters)
            btnFilters.resetColorFilter();
        else
            btnFilters.setHighlightColorFilter();

        // The action-bar label is only kept up to date while the floating toolbar is off, because
        // only then is that item shown.
        if (!LibrarySettings.showLibraryFloatingToolbar) {
            if (filterMenuItem == null) {
                filterMenuItem = activity.getActionMode().findItem(ViewIds.ab_toggle_filters);
            }

            if (filterMenuItem != null) {
                if (showFilters) {
                    filterMenuItem.setLabel(activity.getString(StringResourceIds.ab_hide_filters));
                } else {
                    filterMenuItem.setLabel(activity.getString(StringResourceIds.ab_show_filters));
                }
            }
        }
    }

    // Activates the tab's fragment and shows its item count in the title
    void updateTabTitle(TabManager.Tab tab) {
        // Title format example: base "Songs", 12 items, selectedPosition 5 gives "Songs (5/12)";
        // equal counts give "Songs (12)".
        BaseSongListFragment fragment = (BaseSongListFragment) tab.fragment;
        fragment.setUserVisibleHint(true);
        int total = fragment.getItemCount();
        int visible = fragment.selectedPosition;
        if (total == visible) {
            tab.title = tab.baseTitle + " (" + visible + ")";
        } else {
            tab.title = tab.baseTitle + " (" + visible + "/" + total + ")";
        }

        // Only a real change of fragment updates the previous button, whose state depends on the
        // fragment.
        if (currentFragment != fragment) {
            currentFragment = fragment;
            updatePreviousButton();
        }
    }

    /**
     * The previous button's enabled image follows the fragment's handleMissingLibrary result.
     */
    public void updatePreviousButton() {
        if (currentFragment != null) {
            btnPrevious.setEnabledImages(currentFragment.handleMissingLibrary(), DrawableIds.previous_small,
                    DrawableIds.previous_small_disabled);
        }
    }

    public BaseSongListFragment getCurrentFragment() {
        return currentFragment;
    }

    public void pauseFragment() {
        if (currentFragment instanceof LibraryGroupPage)
            ((LibraryGroupPage) currentFragment).onPause();
    }

    /**
     * The four file pickers share one extension regex and request code 118; the service number (0
     * local, 1 Dropbox, 2 Drive, 4 OneDrive) comes back as EXTRA_SERVICE and picks the branch in
     * handleImportFileResult.
     */
    void openDropboxChooser() {
        if (!checkSongLimit())
            return;

        Intent intent = FileUtils.buildChooserIntent(activity, null, null,
                FileChooserModes.SelectionMode.FilesOnly, true,
                "(?si).*\\.(pdf|PDF|jpg|JPG|jpeg|JPEG|png|PNG|bmp|BMP|gif|GIF|fh|FH|msf|MSF|mss|MSS|xml|XML|txt|TXT|webp|cho|CHO|crd|CRD|pro|PRO|chordpro|CHORDPRO|chopro|CHOPRO)$",
                true, 1, false, false);
        activity.startActivityForResult(intent, 118);
    }

    void openDriveChooser() {
        if (!checkSongLimit())
            return;

        Intent intent = FileUtils.buildChooserIntent(activity, null, null,
                FileChooserModes.SelectionMode.FilesOnly, true,
                "(?si).*\\.(pdf|PDF|jpg|JPG|jpeg|JPEG|png|PNG|bmp|BMP|gif|GIF|fh|FH|msf|MSF|mss|MSS|xml|XML|txt|TXT|webp|cho|CHO|crd|CRD|pro|PRO|chordpro|CHORDPRO|chopro|CHOPRO)$",
                true, 2, false, false);
        activity.startActivityForResult(intent, 118);
    }

    private void pickOneDriveFile() {
        if (!checkSongLimit())
            return;

        Intent intent = FileUtils.buildChooserIntent(activity, null, null,
                FileChooserModes.SelectionMode.FilesOnly, true,
                "(?si).*\\.(pdf|PDF|jpg|JPG|jpeg|JPEG|png|PNG|bmp|BMP|gif|GIF|fh|FH|msf|MSF|mss|MSS|xml|XML|txt|TXT|webp|cho|CHO|crd|CRD|pro|PRO|chordpro|CHORDPRO|chopro|CHOPRO)$",
                true, 4, false, false);
        activity.startActivityForResult(intent, 118);
    }

    void pickLocalFile() {
        if (!checkSongLimit())
            return;

        FileUtils.startChooserForResult(activity, 118, null, null,
                FileChooserModes.SelectionMode.FilesOnly, true,
                "(?si).*\\.(pdf|PDF|jpg|JPG|jpeg|JPEG|png|PNG|bmp|BMP|gif|GIF|fh|FH|msf|MSF|mss|MSS|xml|XML|txt|TXT|webp|cho|CHO|crd|CRD|pro|PRO|chordpro|CHORDPRO|chopro|CHOPRO)$",
                true, 0, false, false);
    }

    /**
     * Uses the platform's GET_CONTENT chooser for any MIME type instead of the in-app file
     * chooser; the result comes back under 119.
     */
    @SuppressLint("InlinedApi")
    void pickExternalCloudFile() {
        if (!checkSongLimit())
            return;

        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");

        activity.startActivityForResult(Intent.createChooser(intent, activity.getString(StringResourceIds.select_file)), 119);
    }

    /**
     * Switches from the library to the reader; the slide runs only when the reader is not already
     * showing.
     */
    public void prepareSongDisplay() {
        app.viewController.hideKeyboard();
        app.layoutEngine.prepareForLoad();
        if (!app.layoutEngine.isShowing()) {
            hidePanel();
            // The reader takes back what pauseRendering stopped when Back left it for the library.
            app.layoutEngine.rebuildLayout();
        }
        // Closes the selection toolbar before the reader takes over, then applies the wake
        // settings and marks the reader active.
        activity.getLibraryPanel().closeCab();
        activity.applyWakeSettings();
        app.layoutEngine.setSongViewActive(true);

        btnForward.setEnabledImage(true, DrawableIds.forward_small);
    }

    /**
     * The editor asked for the next song (load_next): the song after the one it had, in the
     * current tab's order (getSongAt gives the song after a position), opens in the editor.
     */
    public void loadNext() {
        // Nothing happens without a current fragment or with a negative selected index.
        if (currentFragment == null || app.selectedIndex < 0)
            return;
        Song song = currentFragment.getSongAt(app.selectedIndex);
        if (song == null)
            return;
        // Storing the new song's index lets the next load_next request continue from this song.
        app.selectedIndex = currentFragment.getSongIndex(song);
        Intent intent = new Intent(activity, SongEditorActivity.class);
        intent.putExtra("com.quabevel.mobilesheetspro.SongId", song.index);
        activity.startActivityForResult(intent, 101);
    }

    /**
     * The library's display settings changed while another screen was open.
     */
    public boolean needsReload() {
        return AppSettings.libraryDisplayChanged;
    }

    public void reload() {
        // The flag is cleared before refreshing, so one change of display settings causes one
        // reload.
        AppSettings.libraryDisplayChanged = false;
        refreshAllTabs();
    }

    /**
     * The song that the reader moves on to is shown in the current tab's list.
     */
    public void selectSong(Song song) {
        if (currentFragment != null)
            currentFragment.selectSong(song);
    }

    public void enableForwardButton() {
        btnForward.setEnabledImage(true, DrawableIds.forward_small);
    }

    public void disableForwardButton() {
        btnForward.setEnabledImage(false, DrawableIds.forward_small_disabled);
    }

    /**
     * Songs with a negative index are not recorded in recents.
     */
    public void loadSong(Song song) {
        if (song.index < 0)
            return;

        // Recents stores items as Markers; -1 is passed as the marker's first argument for both
        // songs and setlists.
        loadSongItem(new Marker(-1, song));
    }

    public void loadSetlist(Setlist setlist) {
        if (setlist.id < 0)
            return;
        loadSongItem(new Marker(-1, setlist));
    }

    /**
     * Saves the item to recents on the engine's execute queue and refreshes the Recent tab on the
     * UI thread only when saveRecent returned true.
     */
    protected void loadSongItem(Marker item) {
        if (activity == null || activity.isFinishing() || app == null || app.layoutEngine == null)
            return;
        app.layoutEngine.execute(() -> {
            boolean loaded = false;
            try {
                // A failing save is treated like a save that changed nothing.
                loaded = app.database.saveRecent(item);
            } catch (Exception ignored) {
            }

            if (loaded) {
                TabManager.Tab tab = libraryTabs.getTab(0);
                if (tab.fragment != null) {
                    activity.runOnUiThread(() -> {
                        ((BaseSongListFragment) tab.fragment).refreshList(true);
                    });
                }
            }
        }, true);
    }

    /**
     * Unlocked songs have their data loaded first so song.songs lists their files; currentSong is
     * remembered for replaceSongFile.
     */
    public void openSong(Song song) {
        if (!song.locked) {
            app.database.loadSongData(song);
        }

        currentSong = song;
        // With several files the user picks which one to replace; with one it goes straight to the
        // picker, and with none nothing happens.
        if (song.songs.size() > 1) {
            CharSequence[] files = new CharSequence[song.songs.size()];
            int i = 0;
            for (PdfHandle handle : song.songs)
                files[i++] = handle.getFileName();

            AlertDialog.Builder builder = AppUtils.createAlertDialogBuilder(activity);
            builder.setTitle(activity.getString(StringResourceIds.select_file_to_replace));
            builder.setItems(files, (dialog, item) -> {
                PdfHandle handle = song.songs.get(item);
                activity.pickPdfFile(handle);
            });
            builder.show();
        } else if (song.songs.size() > 0) {
            activity.pickPdfFile(song.songs.get(0));
        }
    }

    /**
     * Replacement is allowed when the song has at most one file, or when neither the old file nor
     * the new one is type 2 or 3. Example: two PDFs, new file type 2, gives a message instead.
     */
    public void replaceSongFile(PdfHandle file, String path) {
        if (file == null)
            return;

        int fileType = file.getFileType();
        int newType = Entry.getFileType(path);
        boolean newIsText = newType == 2 || newType == 3;
        if (fileType != 2 && fileType != 3 && (currentSong.songs.size() <= 1 || !newIsText) || currentSong.songs.size() <= 1) {
            // The song is "in use" when it is the engine's current song or part of its loaded
            // setlist; rendering is then paused before the file is swapped.
            boolean inUse = currentSong == app.layoutEngine.getCurrentSong()
                    || (app.layoutEngine.getSetlist() != null && app.layoutEngine.getSetlist().songs.contains(currentSong));
            if (inUse) {
                try {
                    app.layoutEngine.pauseRendering();
                } catch (Exception ignored) {
                }
            }

            SwapFileDialog dlg = new SwapFileDialog(activity, currentSong, file, new File(path), app);
            // Tabs are refreshed only when the dialog reports that a file was actually replaced.
            dlg.setListener(replaced -> {
                if (replaced) {
                    refreshAllTabs();
                }
            });
            dlg.show();
            return;
        }

        // The message is chosen by the old file's type: 2 gives cant_combine_text, anything else
        // cant_combine_chord_pro.
        AppUtils.showMessageDialog(activity, activity.getString(fileType == 2 ? StringResourceIds.cant_combine_text : StringResourceIds.cant_combine_chord_pro));
    }

    public void onVoiceSearchResult(Intent data) {
        handleSpeechResults(data);
    }

    /**
     * Routes an index-file pick by service: local files go straight to the folder import dialog,
     * Drive, OneDrive and Dropbox picks are downloaded first with callbacks that continue the
     * import.
     */
    public void handleIndexFileResult(Intent data) {
        List<ChooserFile> files = (List<ChooserFile>) data.getSerializableExtra(FileChooserActivity.EXTRA_RESULTS);
        int type = data.getIntExtra(FileChooserActivity.EXTRA_SERVICE, 0);

        boolean fromDropbox = type == 1;
        boolean fromDrive = type == 2;
        boolean fromOneDrive = type == 4;
        if (!fromDropbox && !fromDrive && !fromOneDrive) {
            if (files.size() > 0) {
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
                // The parent of the first pick is remembered as lastBrowsePath for the next
                // chooser.
                editor.putString("lastBrowsePath", files.get(0).getParent());
                AppUtils.applyPreferences(editor);
            }

            ArrayList<String> list = new ArrayList<String>();
            for (ChooserFile f : files)
                list.add(FileUtils.resolveCanonicalPath(f.getAbsolutePath()));

            // Only the first chosen file is opened as the index.
            showFolderImport(list.get(0));
        } else if (fromDrive) {
            startChooserDownload(files, new CsvFileCallback(this, files));
        } else if (fromOneDrive) {
            startChooserDownload(files, new ExternalCloudIndexCallback(this, files));
        } else {
            startDropboxDownload(files, new CsvImportCallback(this, files));
        }
    }

    public void handleExportResult(Intent data) {
        cloudFileHandler = new ExportHandler(activity, app, this);
        cloudFileHandler.onFileChosen(data, pendingPath);
    }

    /**
     * Starts resolving the result's URI to a local path; a result of "downloading" means the
     * callback will call handleOpenUri later, so returning here avoids a second import.
     */
    public void handleOpenUriIntent(Intent data) {
        try {
            // try checking if the path is valid
            final Uri uri = data.getData();

            String filePath = FileUtils.resolveUriToPath(activity, uri,
                    resolvedPath -> handleOpenUri(uri, resolvedPath));

            if (filePath != null && filePath.equals("downloading"))
                return;

            handleOpenUri(uri, filePath);
        } catch (Exception e) {
            AppUtils.showMessageDialog(activity, activity.getString(StringResourceIds.err_diff_mgr));
        }
    }

    /**
     * Falls back in order: the resolved path, then the URI's own path, then on modern devices a
     * copy from the URI, and finally an asynchronous fetch. A file type of -1 is rejected unless
     * the extension is msf.
     */
    protected void handleOpenUri(final Uri uri, String filePath) {
        try {
            if (filePath != null && filePath.equals("downloading"))
                return;

            if (filePath != null && filePath.length() > 0 && new File(filePath).exists()) {
                if (Entry.getFileType(filePath) == -1 && !FileUtils.getFileExtension(filePath).equalsIgnoreCase("msf"))
                    AppUtils.showMessageDialog(activity, activity.getString(StringResourceIds.unsupported_file_type));
                else {
                    ArrayList<String> paths = new ArrayList<String>();
                    paths.add(FileUtils.resolveCanonicalPath(filePath));
                    importPaths(paths);
                }
            } else {
                // try checking for the URI path...
                String uriPath = uri != null ? uri.getPath() : null;
                File f = uriPath != null ? new File(uriPath) : null;
                boolean exists = f != null && f.exists();

                if (f != null && exists) {
                    if (Entry.getFileType(uriPath) == -1 && !FileUtils.getFileExtension(uriPath).equalsIgnoreCase("msf"))
                        AppUtils.showMessageDialog(activity, activity.getString(StringResourceIds.unsupported_file_type));
                    else {
                        ArrayList<String> paths = new ArrayList<String>();
                        paths.add(FileUtils.resolveCanonicalPath(uriPath));
                        importPaths(paths);
                    }
                } else {
                    // On modern devices a path is resolved without a callback and copied from the
                    // URI when it cannot be read directly.
                    if (DeviceCapabilities.isModernDevice()) {
                        String localPath = FileUtils.resolveUriToPath(activity, uri, null);
                        if (localPath != null && localPath.length() > 0) {
                            // False means a background copy has started and will import the copied
                            // file itself, so this call stops here.
                            if (!copyFileFromUri(localPath, uri))
                                return;

                            localPath = FileUtils.resolveCanonicalPath(localPath);
                            if (!(new File(localPath)).exists()) {
                                AppUtils.showMessageDialog(activity, activity.getString(StringResourceIds.file_does_not_exist, localPath));
                                return;
                            }

                            if (Entry.getFileType(localPath) == -1
                                    && !FileUtils.getFileExtension(localPath).equalsIgnoreCase("msf"))
                                AppUtils.showMessageDialog(activity, activity.getString(StringResourceIds.unsupported_file_type));
                            else {
                                ArrayList<String> paths = new ArrayList<String>();
                                paths.add(localPath);
                                importPaths(paths);
                            }

                            return;
                        }
                    }

                    final File uriFile = f;
                    // Last resort: the fetched path is imported; with no path, a missing URI file
                    // gives file_does_not_exist and an existing one gives the generic error.
                    FileUtils.fetchPathFromUri(activity, uri, fetchedPath -> {
                        if (fetchedPath != null) {
                            if (Entry.getFileType(fetchedPath) == -1 && !FileUtils.getFileExtension(fetchedPath).equalsIgnoreCase("msf"))
                                AppUtils.showMessageDialog(activity, activity.getString(StringResourceIds.unsupported_file_type));
                            else {
                                ArrayList<String> paths = new ArrayList<String>();
                                paths.add(fetchedPath);
                                importPaths(paths);
                            }
                        } else if (uriFile == null) {
                            AppUtils.showMessageDialog(activity, activity.getString(StringResourceIds.file_does_not_exist, filePath));
                        } else {
                            AppUtils.showMessageDialog(activity, activity.getString(StringResourceIds.err_diff_mgr));
                        }
                    });
                }
            }
        } catch (Exception e) {
            AppUtils.showMessageDialog(activity, activity.getString(StringResourceIds.err_diff_mgr));
        }
    }

    /**
     * Returns true when localPath is already readable. Otherwise it copies the URI's content into
     * a new timestamped file in the cache directory on a background thread and returns false; that
     * thread imports the copy.
     */
    protected boolean copyFileFromUri(String localPath, final Uri uri) {
        if (new File(localPath).canRead())
            return true;

        importCancelled = false;
        // The progress dialog can be cancelled, which sets importCancelled; the copy loop checks
        // it after each read.
        final ProgressDialog dlg = ProgressDialog.show(activity, activity.getString(StringResourceIds.copying_file_title),
                activity.getString(StringResourceIds.copying_file_msg), true, true, dialog -> importCancelled = true);
        dlg.setCanceledOnTouchOutside(false);

        new Thread(() -> {
            InputStream inputStream = null;
            FileOutputStream fileOutputStream = null;
            try {
                inputStream = activity.getContentResolver().openInputStream(uri);
                if (inputStream == null)
                    return;

                String filename = "file_" + (new SimpleDateFormat("yyyy_MM_dd_HH:mm:ss.SSS", AppSettings.appLocale)).format(new Date());
                File f = new File(FileUtils.getCacheDirectory(activity), filename);
                fileOutputStream = new FileOutputStream(f.getAbsolutePath());

                // Reads in 100000-byte chunks, so a 250000-byte file takes three reads before read
                // returns -1.
                byte[] dataBuffer = new byte[100000];
                int bytesRead;
                while ((bytesRead = inputStream.read(dataBuffer)) != -1) {
                    if (importCancelled) {
                        inputStream.close();
                        fileOutputStream.close();
                        return;
                    }
                    fileOutputStream.write(dataBuffer, 0, bytesRead);
                }
                inputStream.close();
                fileOutputStream.close();

                // A cancel that lands after the last chunk still skips the import.
                if (importCancelled)
                    return;
                AppUtils.dismissSafely(dlg);
                final String path = f.getAbsolutePath();
                activity.runOnUiThread(() -> {
                    ArrayList<String> filePaths = new ArrayList<String>();
                    filePaths.add(path);
                    importPaths(filePaths);
                });

                return;
            } catch (IOException ignored) {
                try {
                    if (inputStream != null)
                        inputStream.close();
                    if (fileOutputStream != null)
                        fileOutputStream.close();
                } catch (Exception ignored2) {
                }
            } catch (RuntimeException | Error e) {
                try {
                    if (inputStream != null)
                        inputStream.close();
                    if (fileOutputStream != null)
                        fileOutputStream.close();
                } catch (Exception ignored) {
                }
                throw e;
            }

            activity.runOnUiThread(() -> AppUtils.showMessageDialog(activity, activity.getString(StringResourceIds.unable_access_try_another)));
            AppUtils.dismissSafely(dlg);
        }).start();

        return false;
    }

    /**
     * Cancels the local download only while its chooser has started authorisation, and releases
     * the export manager's local access.
     */
    public void cancelFileChoosers() {
        if (localChooser != null && localChooser.getChooser().isAuthStarted()) {
            localChooser.cancel(true);
        }
        if (exportManager != null) {
            exportManager.releaseLocalAccess();
        }
        if (cloudFileHandler != null) {
            cloudFileHandler.cancel();
        }
    }

    public void openFullManual() {
        // Both guide methods open UserGuideActivity; the user_guide extra is false for the full
        // manual and true for the user guide.
        Intent viewIntent = new Intent(activity, UserGuideActivity.class);
        viewIntent.putExtra("user_guide", false);
        activity.startActivity(viewIntent);
    }

    public void openUserGuide() {
        Intent viewIntent = new Intent(activity, UserGuideActivity.class);
        viewIntent.putExtra("user_guide", true);
        activity.startActivity(viewIntent);
    }

    /**
     * The dialog's callback builds a SongImporter with the chosen trash option and imports the
     * mapped paths; the dialog is registered with the activity.
     */
    public void showFolderImport(String path) {
        ImportIndexDialog dlg = new ImportIndexDialog(activity, path, (paths, mapping, useTrash) -> {
            SongImporter importer = new SongImporter(activity, app, this, useTrash);
            importer.importSongs(paths, mapping);
        });

        activity.registerDialog(dlg);
        dlg.show();
    }

    /**
     * Records the song in recents, prepares the reader and inserts the song at startPage. With
     * hideStatusBar, filters are hidden after 100 ms, and on modern devices the insert waits 25
     * ms.
     */
    public void displaySong(Song song, final int startPage) {
        loadSong(song);
        try {
            if (LibrarySettings.clearFiltersAfterLoad) {
                if (ScoreSettings.hideStatusBar)
                    contentLayout.postDelayed(() -> app.viewController.hideFilters(), 100L);
                else
                    app.viewController.hideFilters();
            }

            prepareSongDisplay();

            if (!DeviceCapabilities.isModernDevice() || !ScoreSettings.hideStatusBar) {
                app.layoutEngine.insertSong(song, startPage);
            } else {
                app.layoutEngine.getHandler().postDelayed(() -> {
                    // The engine can be released during the 25 ms delay, so it is checked again
                    // before inserting.
                    if (app.layoutEngine != null)
                        app.layoutEngine.insertSong(song, startPage);
                }, 25L);
            }

            btnForward.setEnabledImage(true, DrawableIds.forward_small);
        } catch (Exception e) {
            AppUtils.showMessageDialog(activity, activity.getString(StringResourceIds.err_init_song));
            e.printStackTrace();
        }
    }

    /**
     * Clears library navigation first, so the previous and next methods return null while a
     * setlist is shown.
     */
    public void displaySetlist(Setlist setlist, int index, int startPage) {
        loadSetlist(setlist);

        navigationList = null;
        currentFilter = null;
        navigationIndex = -1;

        if (LibrarySettings.clearFiltersAfterLoad) {
            if (ScoreSettings.hideStatusBar)
                contentLayout.postDelayed(() -> app.viewController.hideFilters(), 100L);
            else
                app.viewController.hideFilters();
        }

        // Without an engine the setlist is only recorded in recents and nothing is shown.
        if (app.layoutEngine != null) {
            prepareSongDisplay();

            if (!DeviceCapabilities.isModernDevice() || !ScoreSettings.hideStatusBar) {
                app.layoutEngine.loadSong(setlist, index, startPage);
            } else {
                app.layoutEngine.getHandler().postDelayed(() -> app.layoutEngine.loadSong(setlist, index, startPage), 25L);
            }

            btnForward.setEnabledImage(true, DrawableIds.forward_small);
        }
    }

    public boolean onMenuItemSelected(ActionBarItem item) {
        int id = item.getId();

        // The current fragment gets first refusal. Unknown ids go to its filterItem again, and
        // false means nobody handled the item.
        if (currentFragment != null && currentFragment.filterItem(item))
            return true;

        // Every recognised id returns true even when its action declines, for example a file pick
        // refused by checkSongLimit.
        if (id == ViewIds.ab_connect_devices) {
            connectDevices();
        } else if (id == ViewIds.ab_sync) {
            openSyncActivity();
        } else if (id == ViewIds.ab_sync_library) {
            showSyncOptions();
        } else if (id == ViewIds.ab_full_manual) {
            openFullManual();
        } else if (id == ViewIds.ab_user_guide) {
            openUserGuide();
        } else if (id == ViewIds.ab_new_item) {
            createNewItem();
        } else if (id == ViewIds.ab_edit) {
            editCurrentItem();
        } else if (id == ViewIds.ab_settings) {
            openSettings();
        } else if (id == ViewIds.ab_batch_import) {
            startBatchImport(false);
        } else if (id == ViewIds.ab_batch_audio_import) {
            startBatchImport(true);
        } else if (id == ViewIds.ab_import_index) {
            importIndexFile();
        } else if (id == ViewIds.ab_create_placeholder) {
            createPlaceholder();
        } else if (id == ViewIds.ab_local_file) {
            pickLocalFile();
        } else if (id == ViewIds.ab_dropbox_file) {
            openDropboxChooser();
        } else if (id == ViewIds.ab_drive_file) {
            openDriveChooser();
        } else if (id == ViewIds.ab_external_cloud_file) {
            pickExternalCloudFile();
        } else if (id == ViewIds.ab_one_drive_file) {
            pickOneDriveFile();
        } else if (id == ViewIds.ab_toggle_filters) {
            // Same toggle and persistence as the filter button in onClick.
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
            showFilters = !showFilters;
            editor.putBoolean("ShowFilters", showFilters);
            AppUtils.applyPreferences(editor);
            updateFilterButton();
        } else if (currentFragment == null || !currentFragment.filterItem(item)) {
            return false;
        }

        return true;
    }

    protected void promptVoiceSearch() {
        // Checks for any activity that resolves the speech action before starting one; if none, a
        // centred long toast says voice recognition is missing.
        if (activity.getPackageManager().queryIntentActivities(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0).size() != 0) {
            startVoiceSearch();
        } else {
            Toast toast = Toaster.makeText(activity, activity.getString(StringResourceIds.no_voice_rec), Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    /**
     * The calling package comes from this class's package, and without one nothing starts; the
     * result returns under request code 106.
     */
    private void startVoiceSearch() {
        try {
            if (getClass().getPackage() == null)
                return;

            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE,
                    getClass().getPackage().getName());

            intent.putExtra(RecognizerIntent.EXTRA_PROMPT, activity.getString(StringResourceIds.voice_hint));
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, "web_search");

            activity.startActivityForResult(intent, 106);
        } catch (ActivityNotFoundException e) {
            // With no recogniser activity the voice button is also hidden, so it is not offered
            // again.
            AppUtils.showMessageDialog(activity, activity.getString(StringResourceIds.no_voice_rec_func));
            app.viewController.hideVoiceButton();
        }
    }

    /**
     * Ends selection mode in every tab whose fragment exists, not only the current one.
     */
    public void endFragmentSelection() {
        if (libraryTabs != null) {
            TabManager.Tab[] tabs = libraryTabs.tabs;
            for (TabManager.Tab t : tabs) {
                if (t.fragment != null) {
                    ((BaseSongListFragment) t.fragment).finishActionMode();
                }
            }
        }
    }

    /**
     * Lowercases and deduplicates the recogniser's guesses, then matches each song row by
     * substring or by phonetic key, and lists the hits for the user to pick.
     */
    protected void handleSpeechResults(Intent intent) {
        ArrayList<String> matches = intent
                .getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);

        ArrayList<String> rowMatches = new ArrayList<String>();
        ArrayList<String> unique = new ArrayList<String>();
        ArrayList<String> phonetics = new ArrayList<String>();
        PhoneticKey p = new PhoneticKey();
        IntList list = new IntList();

        // collect the unique lowercase matches and their phonetic keys
        for (String match : matches) {
            match = match.toLowerCase(AppSettings.appLocale);
            if (!unique.contains(match)) {
                unique.add(match);
                // Each unique guess's phonetic key is stored at the same position in phonetics as
                // the guess in unique.
                p.setText(match);
                p.process();
                phonetics.add(p.getKey());
            }
        }

        // pos counts every item, including rows without a song, so it stays equal to the
        // fragment's item position.
        int pos = 0;
        for (SongEntry entry : currentFragment.getActionMode().items) {
            if (entry.song != null) {
                // check the string match against this row
                String row = entry.song.toString().toLowerCase(AppSettings.appLocale);
                boolean found = false;
                // Substring test: "amazing grace" matches the row "amazing grace - traditional";
                // the first matching guess adds the row once.
                for (String match : unique) {
                    if (row.contains(match)) {
                        rowMatches.add(entry.toString());
                        list.add(pos);
                        found = true;
                        break;
                    }
                }

                if (!found) {
                    // check the phonetic match
                    p.setText(entry.song.toString().toLowerCase(AppSettings.appLocale));
                    p.process();
                    row = p.getKey();

                    // When no guess is a substring, a row matches if its phonetic key starts or
                    // ends with the key of any guess.
                    for (String phonetic : phonetics) {
                        if (row.startsWith(phonetic) || row.endsWith(phonetic)) {
                            rowMatches.add(entry.toString());
                            list.add(pos);
                            break;
                        }
                    }
                }
            }

            pos++;
        }

        if (rowMatches.size() > 0) {
            AlertDialog.Builder dlg = AppUtils.createAlertDialogBuilder(activity);
            dlg.setAdapter(new ArrayAdapter<String>(dlg.getContext(),
                    android.R.layout.simple_list_item_1, rowMatches), (dialog, which) -> {
                // rowMatches and list are filled together, so the dialog's index maps straight to
                // the fragment position.
                currentFragment.selectPosition(list.get(which));
            });

            dlg.setCancelable(true);
            dlg.setTitle(activity.getString(StringResourceIds.matches_found));
            dlg.show();
        } else {
            AppUtils.showMessageDialog(activity, activity.getString(StringResourceIds.no_matches_found));
        }
    }

    /**
     * Free licences are limited to 8 songs. Example: 7 songs returns true; 8 shows a dialog and
     * returns false. Without a store the dialog only informs; otherwise Yes opens the purchase
     * intent.
     */
    public boolean checkSongLimit() {
        if (!AppSettings.isFullVersion() && app.database.songs.size() >= 8) {
            AlertDialog.Builder dlg = AppUtils.createAlertDialogBuilder(activity);
            Resources res = activity.getResources();

            if (AppSettings.isStoreUnavailable()) {
                dlg.setMessage(res.getString(StringResourceIds.eight_song_limit, 8));
                dlg.setPositiveButton(res.getString(StringResourceIds.okText), null);
                dlg.show();
            } else {
                dlg.setMessage(res.getString(StringResourceIds.free_song_limit, 8));
                dlg.setTitle(res.getString(StringResourceIds.free_song_title));
                dlg.setPositiveButton(res.getString(StringResourceIds.yesText), (dialogInterface, i) -> {
                    Intent i2 = AppSettings.getPurchaseIntent(activity);
                    try {
                        activity.startActivity(i2);
                    } catch (Exception ignored) {
                    }
                });
                dlg.setNegativeButton(res.getString(StringResourceIds.noText), null);
                dlg.show();
            }
        } else {
            return true;
        }

        return false;
    }

    /**
     * ManageFilesPromptListener receives the getting-started dialog's choices.
     */
    protected void showStartupDialog() {
        GettingStartedDialog dlg = new GettingStartedDialog(activity, new ManageFilesPromptListener(this));

        dlg.show();
    }

    public void refreshCurrentFragment(final boolean refresh) {
        if (currentFragment != null) {
            currentFragment.refreshList(refresh);
        }
    }

    /**
     * Creates a non-cancelable, indeterminate dialog with the initial_db message; any failure
     * while showing it is ignored.
     */
    void showInitialDbProgress() {
        try {
            progressDialog = new ProgressDialog(activity, 0);
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setMessage(activity.getResources().getString(StringResourceIds.initial_db));
            progressDialog.show();
        } catch (Exception e) {
        }
    }

    /**
     * Turns the DatabaseListener codes into dialog work: 0 and 2 make sure a dialog exists and set
     * upgrade or load text, 10 shows one unless defaults exist, 1 and 3 dismiss it, 3 also builds
     * the library view, and 4 refreshes the current list.
     */
    private static class MainHandler extends Handler {
        MainScreenController controller;

        public MainHandler(MainScreenController m) {
            controller = m;
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                if (controller.progressDialog == null) {
                    controller.showInitialDbProgress();
                }
                controller.progressDialog.setMessage(controller.activity.getString(StringResourceIds.upgrading_db));
            } else {
                if (msg.what == 10) {
                    // When createdDatabaseDefaults is already set, message 10 shows no dialog.
                    if (!LibrarySettings.createdDatabaseDefaults) {
                        controller.showInitialDbProgress();
                    }
                } else if (msg.what == 1 || msg.what == 3) {
                    try {
                        if (controller.progressDialog != null && controller.progressDialog.isShowing()) {
                            AppUtils.dismissSafely(controller.progressDialog);
                            controller.progressDialog = null;
                        }
                    } catch (Exception e) {
                    }

                    if (msg.what == 3) {
                        controller.initLibraryView();
                    }
                } else if (msg.what == 2) {
                    if (controller.progressDialog == null) {
                        controller.showInitialDbProgress();
                    }

                    // Message 2 only updates a dialog that actually showed, since
                    // showInitialDbProgress may fail quietly.
                    if ((controller.progressDialog != null) && (controller.progressDialog.isShowing())) {
                        controller.progressDialog.setMessage(controller.activity.getString(StringResourceIds.loading_songs_db));
                    }
                } else if (msg.what == 4) {
                    controller.refreshCurrentFragment(true);
                }
            }
        }
    }

    /**
     * Runs FileImporter over the chosen paths on the AsyncTask's background thread and reports on
     * the UI thread; false means the controller, activity or engine was gone.
     */
    private static class ImportTask extends AsyncTask<Void, Void, Boolean> {
        int importedCount = 0;
        boolean hasSongFiles = false;
        final WeakReference<MainScreenController> controllerRef;
        final FileImporter tracker;
        final List<String> paths;
        final SongMetadata options;
        final ProgressDialog dialog;
        final String cropPath;

        public ImportTask(MainScreenController controller, FileImporter tracker, List<String> paths, SongMetadata options, ProgressDialog dialog, String cropPath) {
            controllerRef = new WeakReference<MainScreenController>(controller);
            this.tracker = tracker;
            this.paths = paths;
            this.options = options;
            this.dialog = dialog;
            this.cropPath = cropPath;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            MainScreenController controller = controllerRef.get();
            if (controller == null) {
                return false;
            }

            if (controller.activity.isFinishing() || controller.app == null || controller.app.layoutEngine == null) {
                return false;
            }
            // Pending renders and renderer caches are cleared and rendering reset before any file
            // is imported.
            controller.app.layoutEngine.getRenderManager().clearPending();
            controller.app.layoutEngine.getRenderer().clearCaches();
            controller.app.layoutEngine.resetRendering();

            tracker.resetLog();

            // import the files
            FileImporter.PendingFiles batch = new FileImporter.PendingFiles();
            for (String s : paths) {
                // A cancel returns true at once, so onPostExecute still reports, but files left in
                // batch are not passed to flushPending.
                if (controller.importCancelled)
                    return true;

                File f = new File(s);
                // ".msf" and ".msf.txt" are imported as song files with the options, ".mss" and
                // ".mss.xml" as setlist files; everything else is collected in batch and cropped
                // with cropPath.
                if (FileUtils.getFileExtension(f).equalsIgnoreCase("msf") || f.getAbsolutePath().endsWith(".msf.txt")) {
                    tracker.importMsfFile(f.getAbsolutePath(), options);
                    hasSongFiles = true;
                } else if (FileUtils.getFileExtension(f).equalsIgnoreCase("mss") || f.getAbsolutePath().endsWith(".mss.xml")) {
                    tracker.importSetlistFile(f.getAbsolutePath());
                    hasSongFiles = true;
                } else
                    tracker.importFile(f, batch, cropPath);

                // This counts attempts, not successes. Failures are subtracted later using
                // tracker.getFailCount().
                importedCount++;
            }

            // Imports the collected ordinary files after the loop.
            tracker.flushPending(batch);

            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            MainScreenController controller = controllerRef.get();

            if (controller == null)
                return;

            if (controller.activity.isFinishing())
                return;

            if (result) {
                AppUtils.dismissSafely(dialog);
                // Cancelling with nothing imported shows only "cancelled". Example: 5 attempts, 2
                // failures, cancelled: 3 remain, so the results dialog says 3 of 5.
                if (controller.importCancelled && importedCount - tracker.getFailCount() <= 0)
                    AppUtils.showMessageDialog(controller.activity, controller.activity.getString(StringResourceIds.import_cancelled));
                else
                    controller.showImportResults(tracker, importedCount);

                tracker.clearThumbnails();
                // Song or setlist files, or options that add setlists, refresh the Setlists tab
                // and the song tabs.
                if (hasSongFiles || (options != null && options.setlists.size() > 0)) {
                    TabManager.Tab setlistsTab = controller.libraryTabs.tabs[2];
                    if (setlistsTab.fragment != null)
                        ((BaseSongListFragment) setlistsTab.fragment).refreshList(true);

                    controller.refreshAllTabs();
                }

                // Collections named in the options are reloaded in the filter view.
                if (options != null && options.collections.size() > 0) {
                    controller.app.viewController.reloadCollections(false);
                }
            }

            // Runs for both results, marking all tabs for reload.
            controller.clearTabSelection();
        }
    }

    /**
     * Appends the summary line to the importer's log and shows the whole log in a scrolling
     * dialog; success is total minus the tracker's fail count.
     */
    protected void showImportResults(FileImporter tracker, int total) {
        AlertDialog.Builder builder = AppUtils.createAlertDialogBuilder(activity);
        // Inflated in the dialog's theme, so the results read on the dialog's background.
        @SuppressLint("InflateParams")
        View v = android.view.LayoutInflater.from(builder.getContext()).inflate(LayoutIds.import_results_dialog, null);
        TextView text = (TextView) v.findViewById(ViewIds.resultsText);
        text.setMovementMethod(new ScrollingMovementMethod());
        // The newline keeps the summary on its own line below earlier log text.
        if (tracker.getLog().length() > 0)
            tracker.getLog().append("\n");
        tracker.getLog().append(activity.getString(StringResourceIds.import_success_msg, total - tracker.getFailCount(), total));
        text.setText(tracker.getLog().toString());

        builder.setTitle(activity.getString(StringResourceIds.import_results_title));
        builder.setView(v);
        builder.setPositiveButton(activity.getString(StringResourceIds.okText), null);

        Dialog dlg = builder.create();
        dlg.setOnDismissListener(dialogInterface -> {
            // Dismissing the results dialog marks all tabs for reload before anything else.
            clearTabSelection();

            // suggest edit if needed
            if (editAfterImport && importedSong != null) {
                Song song = importedSong;
                importedSong = null;
                if (app.layoutEngine != null)
                    app.layoutEngine.saveReadingPosition();

                Intent intent = new Intent(activity, SongEditorActivity.class);
                app.database.loadSongData(song);
                intent.putExtra("com.quabevel.mobilesheetspro.SongId", song.index);

                // The selected index lets load_next in the editor continue from this song, or -1
                // without a current fragment.
                app.selectedIndex = currentFragment != null ? currentFragment.getSongIndex(song) : -1;
                activity.startActivityForResult(intent, 101);
            }
        });

        dlg.show();
    }

    /**
     * Asks for import settings only when needed. Example: [a.mss] imports at once with defaults;
     * [a.msf] that is not a setlist file asks without song-type options; [a.pdf, b.mss] asks with
     * them.
     */
    public void importPaths(List<String> paths) {
        // determine what type of files we're looking at, and match the settings we want accordingly
        boolean needsSettings = false;
        boolean needsSongType = false;
        for (String path : paths) {
            String type = FileUtils.getFileExtension(path);
            boolean isMsf = type.equalsIgnoreCase("msf") || path.endsWith(".msf.txt");
            boolean isMss = type.equalsIgnoreCase("mss") || path.endsWith(".mss.xml");

            // The first ordinary file decides both flags and stops the scan.
            if (!isMsf && !isMss) {
                needsSongType = true;
                needsSettings = true;
                break;
            } else if (!isMss) {
                if (!FileImporter.isSetlistFile(activity, path)) {
                    needsSettings = true;
                }
            }
        }

        if (needsSettings) {
            ImportSettingsDialog dlg = new ImportSettingsDialog(activity, app, new ImportSettingsCallback(this), paths);
            if (!needsSongType)
                dlg.hideSongTypeOptions();

            // On a group page that group is offered as a preset item in the dialog.
            if (currentFragment instanceof LibraryGroupPage)
                dlg.addItem(((LibraryGroupPage) currentFragment).selectedGroup);

            dlg.show();
        } else
            importFiles(paths, 0, false, new SongMetadata(), 0, null, false);
    }

    /**
     * Remembers the first file's path for the next chooser, then stores the task in localChooser.
     */
    public void startChooserDownload(List<ChooserFile> files, CloudDownloadTask.DownloadCallback callback) {
        if (files.size() > 0) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
            SharedPreferences.Editor editor = prefs.edit();
            FileUtils.saveBrowsePath(activity, files.get(0).getAbsolutePath());
            AppUtils.applyPreferences(editor);
        }

        localChooser = new CloudDownloadTask(activity, callback, true);
        localChooser.start(files);
    }

    /**
     * The cast assumes the list holds Drive files; the parent is remembered only when the first
     * file is neither the root nor shared with the user.
     */
    public void startChooserDownload(List<ChooserFile> files, DriveDownloadTask.DownloadCallback callback) {
        if (files.size() > 0) {
            GoogleDriveFile file = (GoogleDriveFile) files.get(0);
            if (!file.isRoot() && !file.isSharedWithMe()) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
                SharedPreferences.Editor editor = prefs.edit();
                FileUtils.setLastDriveBrowsePath(activity, file.getParent());
                AppUtils.applyPreferences(editor);
            }
        }

        driveChooser = new DriveDownloadTask(activity, callback, true);
        driveChooser.start(files);
    }

    public void startDropboxDownload(List<ChooserFile> files, CloudDownloadTask.DownloadCallback callback) {
        if (files.size() > 0) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
            SharedPreferences.Editor editor = prefs.edit();
            FileUtils.setLastDropboxBrowsePath(activity, files.get(0).getParent());
            AppUtils.applyPreferences(editor);
        }

        // Stored in dropboxChooser so onResume can finish a Dropbox sign-in that returns to this
        // screen.
        dropboxChooser = new CloudDownloadTask(activity, callback, true);
        dropboxChooser.start(files);
    }

    public boolean hasActiveFileChoosers() {
        // True while a local chooser has started authorisation, the export manager holds local
        // permission or the cloud handler is ready.
        return (localChooser != null && localChooser.getChooser().isAuthStarted()) || (exportManager != null && exportManager.hasLocalPermission()) || (cloudFileHandler != null && cloudFileHandler.isCloudReady());
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The Drive chooser gets the result only during its own authorisation; the export manager
        // and cloud handler receive every result passed in.
        if (driveChooser != null && driveChooser.getChooser().isAuthInProgress()) {
            driveChooser.getChooser().onActivityResult(requestCode, resultCode, data);
        }
        if (exportManager != null) {
            exportManager.onActivityResult(requestCode, resultCode, data);
        }
        if (cloudFileHandler != null) {
            cloudFileHandler.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void forwardActivityIntent(Intent data, int resultCode) {
        exportManager.onFileChosen(data, resultCode);
    }

    public void delegateSongImport(String path, ArrayList<Song> songs, boolean cloud, int tasks) {
        exportManager.startSongExport(path, songs, cloud, tasks);
    }

    public void delegateSetlistImport(String path, Setlist setlist, int tasks) {
        exportManager.startSingleSheetExport(path, setlist, tasks);
    }

    public void delegateSetlistListImport(String path, ArrayList<Setlist> setlists, int tasks) {
        exportManager.startSheetListExport(path, setlists, tasks);
    }

    /**
     * The path is kept in pendingPath until handleExportResult passes it to the export handler;
     * the picker returns under request code 132.
     */
    public void selectExportFolder(String path, String filter, int action) {
        pendingPath = path;
        FileUtils.startFilePicker(activity, 132, null, activity.getString(StringResourceIds.export_select_dialog_title), null, filter, true,
                action);
    }

    public void reselectCurrentSong() {
        // Needs a current fragment and a selected index of 0 or more.
        if (app != null && app.selectedIndex >= 0 && currentFragment != null) {
            Song song = currentFragment.getSongAt(app.selectedIndex);
            if (song != null)
                currentFragment.selectSong(song);
        }
    }

    /**
     * Routes a file pick by service. Local picks are imported directly, Drive and Dropbox picks
     * are downloaded first, and OneDrive picks go through ScanFilesTask before import.
     */
    public void handleImportFileResult(Intent data) {
        List<ChooserFile> paths = FileChooserActivity.getResults(data, activity);
        if (paths == null)
            return;

        int type = data.getIntExtra(FileChooserActivity.EXTRA_SERVICE, 0);
        boolean fromDropbox = type == 1;
        boolean fromDrive = type == 2;
        boolean fromOneDrive = type == 4;

        if (!fromDropbox && !fromDrive && !fromOneDrive) {
            if (paths.size() > 0) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("lastBrowsePath", paths.get(0).getParent());
                AppUtils.applyPreferences(editor);
            }

            ArrayList<String> list = new ArrayList<String>();
            for (ChooserFile f : paths)
                list.add(FileUtils.resolveCanonicalPath(f.getAbsolutePath()));

            importPaths(list);
        } else if (fromDrive) {
            startChooserDownload(paths, new ImportPathCallback(this));
        } else if (fromOneDrive) {
            new ScanFilesTask(activity, new OneDriveImportCallback(this)).start(paths);
        } else {
            startDropboxDownload(paths, new FileChooserCallback(this));
        }
    }

    public void openSyncActivity() {
        final Intent intent = new Intent(activity, SyncActivity.class);
        activity.startActivityForResult(intent, 112);
    }

    public void showSyncOptions() {
        // Free or unverified licences are offered the purchase intent instead of sync.
        if (!AppSettings.isFullVersion() || AppSettings.needsLicenseVerification()) {
            // Purchase to access library sync
            AlertDialog.Builder dlg = AppUtils.createAlertDialogBuilder(activity);
            Resources res = activity.getResources();
            dlg.setMessage(res.getString(StringResourceIds.no_sync_library));
            dlg.setTitle(res.getString(StringResourceIds.lic_ver_req));
            dlg.setPositiveButton(res.getString(StringResourceIds.yesText), (dialogInterface, i) -> {
                Intent i2 = AppSettings.getPurchaseIntent(activity);
                try {
                    activity.startActivity(i2);
                } catch (Exception ignored) {
                }
            });

            dlg.setNegativeButton(res.getString(StringResourceIds.noText), null);
            dlg.show();
        } else {
            AlertDialog.Builder dlg = AppUtils.createAlertDialogBuilder(activity);
            dlg.setTitle(activity.getString(StringResourceIds.choose_sync_title));
            dlg.setItems(new String[]{activity.getString(StringResourceIds.sync_to_device),
                            activity.getString(StringResourceIds.sync_to_folder),
                            activity.getString(StringResourceIds.sync_to_backup)},
                    (dialog, which) -> {
                        // The three choices open device, folder and backup sync, with request
                        // codes 131, 130 and 134.
                        if (which == 0) {
                            Intent intent = new Intent(activity, SyncToDeviceActivity.class);
                            activity.startActivityForResult(intent, 131);
                        } else if (which == 1) {
                            Intent intent = new Intent(activity, SyncToFolderActivity.class);
                            activity.startActivityForResult(intent, 130);
                        } else if (which == 2) {
                            Intent intent = new Intent(activity, SyncToBackupActivity.class);
                            activity.startActivityForResult(intent, 134);
                        }
                    });

            dlg.show();
        }
    }

    /**
     * Flips the mode, persists it under "performance_mode" and shows a short centred toast, then
     * updates the overlay and audio panel.
     */
    public void togglePerformanceMode() {
        ScoreSettings.performanceMode = !ScoreSettings.performanceMode;

        btnPerfMode.setChecked(ScoreSettings.performanceMode);
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();

        editor.putBoolean("performance_mode", ScoreSettings.performanceMode);
        AppUtils.applyPreferences(editor);

        int strID = ScoreSettings.performanceMode ?
                StringResourceIds.perf_mode_enabled : StringResourceIds.perf_mode_disabled;
        Toast toast = Toaster.makeText(activity, activity.getString(strID), Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();

        if (app.layoutEngine != null) {
            app.layoutEngine.getOverlayController().updatePerformanceMode();

            MediaPlayerPanel panel = app.layoutEngine.getAudioPlayer();
            // Audio mode 2 always pins and shows the panel; mode 1 does so only in performance
            // mode. Otherwise a pinned panel is unpinned and shown only while the reader is
            // visible.
            if (AudioSettings.disableAudioMode == 2 || (AudioSettings.disableAudioMode == 1 && ScoreSettings.performanceMode)) {
                // Enable the panel during performance mode
                panel.setPinned(true);
                panel.show();
            } else if (panel.isPinned()) {
                panel.setPinned(false);
                if (app.layoutEngine.isShowing())
                    panel.show();
            }
        }

        // Performance mode hides the overlay; leaving it redraws the overlay.
        if (ScoreSettings.performanceMode) {
            if (app.layoutEngine != null) {
                app.layoutEngine.getOverlayController().setVisible(false);
            }
        } else if (app.layoutEngine != null) {
            app.layoutEngine.getOverlayController().refreshAll();
        }
    }

    /**
     * Keeps the filter menu item visible exactly when the floating toolbar is off. Example:
     * toolbar on and item visible: hide it and refresh the menu.
     */
    public void showSelectionButtons() {
        buttonHolder.setVisibility(LibrarySettings.showLibraryFloatingToolbar ? View.VISIBLE : View.GONE);
        if (filterMenuItem == null)
            filterMenuItem = activity.getActionMode().findItem(ViewIds.ab_toggle_filters);

        if (filterMenuItem != null) {
            // check if it's already in the right position
            boolean showFilters = filterMenuItem.isVisible();
            if (showFilters == LibrarySettings.showLibraryFloatingToolbar) {
                if (LibrarySettings.showLibraryFloatingToolbar) filterMenuItem.hide(); else filterMenuItem.show();
                activity.getLibraryPanel().refreshMenu();
            }

            if (filterMenuItem.isVisible()) {
                if (this.showFilters) {
                    filterMenuItem.setLabel(activity.getString(StringResourceIds.ab_hide_filters));
                } else {
                    filterMenuItem.setLabel(activity.getString(StringResourceIds.ab_show_filters));
                }
            }
        }
    }

    /**
     * Tab 2 is Setlists in the mapping used by selectDefaultTab.
     */
    public boolean isSetlistsTabActive() {
        TabManager.Tab tab = libraryTabs.getTab(2);
        return tab.fragment != null && tab.fragment == currentFragment;
    }

    /**
     * Finds a file through the Dropbox client held by localChooser's chooser, falling back to the
     * first line of the local index file; a found file is downloaded, otherwise the folder import
     * dialog opens for path.
     */
    static class CloudFileLookupTask extends AsyncTask<Void, Void, Void> {
        List<ChooserFile> files = new ArrayList<>();
        final WeakReference<MainScreenController> controllerRef;
        final String path;
        final String name;

        public CloudFileLookupTask(MainScreenController controller, String path, String name) {
            controllerRef = new WeakReference<>(controller);
            this.path = path;
            this.name = name;
        }

        @Override
        protected Void doInBackground(Void... params) {
            MainScreenController controller = controllerRef.get();
            if (controller == null) {
                return null;
            }

            DbxClientV2 client;
            DropboxFile result = null;
            try {
                // Failing to get a client returns null, so onPostExecute sees no files and opens
                // the folder import dialog.
                client = controller.localChooser.getChooser().getDbxClient();

                // first try to get it directly
                try {
                    Metadata fileFolder = client.files().getMetadata(name);
                    result = new DropboxFile(fileFolder);
                } catch (Exception ignored) {
                }
            } catch (Exception e1) {
                return null;
            }

            if (result == null) {
                BufferedReader reader = null;
                InputStream in = null;
                InputStreamReader r = null;

                try {
                    // The detected encoding is used when there is one, UTF-8 otherwise.
                    String encoding = EncodingDetector.detectEncoding(path);
                    if (encoding == null)
                        encoding = "UTF-8";

                    in = new FileInputStream(path);
                    r = new InputStreamReader(in, encoding);
                    reader = new BufferedReader(r);
                    String line = reader.readLine();

                    // fall back to the file name stored in the index file
                    try {
                        // The first line is looked up in the folder of name; a null line fails
                        // inside the inner try and leaves result null.
                        String folder = new File(name).getParent();
                        Metadata fileFolder = client.files().getMetadata(folder + "/" + line.trim());
                        result = new DropboxFile(fileFolder);
                    } catch (Exception ignored) {
                    }
                } catch (Exception e1) {
                    try {
                        if (reader != null)
                            reader.close();
                        if (r != null)
                            r.close();
                        if (in != null)
                            in.close();
                    } catch (Exception ignored) {
                    }
                    return null;
                }

                try {
                    reader.close();
                    r.close();
                    in.close();
                } catch (Exception ignored) {
                }
            }

            try {
                if (result != null) {
                    // A new download task replaces localChooser, and its listener refers back to
                    // this lookup task.
                    controller.localChooser = new CloudDownloadTask(controller.activity, new CloudDownloadListener(this));
                    files.add(result);
                }
            } catch (Exception ignored) {
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            MainScreenController controller = controllerRef.get();
            if (controller == null) {
                return;
            }

            // A non-null localChooser with no files still opens the folder import dialog.
            if (controller.localChooser != null && files.size() > 0)
                controller.localChooser.start(files);
            else
                controller.showFolderImport(path);
        }
    }

    /**
     * Looks up folder + "/" + name through the Dropbox client held by dropboxChooser, then tries
     * the index file's first line; a found file replaces dropboxChooser and is downloaded.
     */
    static class DropboxLookupTask extends AsyncTask<Void, Void, Void> {
        List<ChooserFile> files = new ArrayList<>();
        final WeakReference<MainScreenController> controllerRef;
        final String path;
        final String name;
        final String folder;

        public DropboxLookupTask(MainScreenController controller, String path, String name, String folder) {
            controllerRef = new WeakReference<>(controller);
            this.path = path;
            this.name = name;
            this.folder = folder;
        }

        @Override
        protected Void doInBackground(Void... params) {
            MainScreenController controller = controllerRef.get();
            if (controller == null) {
                return null;
            }

            DbxClientV2 client;
            List<Object> results;
            try {
                client = controller.dropboxChooser.getChooser().getDbxClient();
                results = new ArrayList<>();

                // first try to get it directly
                try {
                    results.add(new DropboxFile(client.files().getMetadata(folder + "/" + name)));
                } catch (Exception ignored) {
                }
            } catch (Exception e1) {
                e1.printStackTrace();
                return null;
            }

            if (results.isEmpty()) {
                BufferedReader reader = null;
                InputStream in = null;
                InputStreamReader r = null;

                try {
                    String encoding = EncodingDetector.detectEncoding(path);
                    if (encoding == null)
                        encoding = "UTF-8";

                    in = new FileInputStream(path);
                    r = new InputStreamReader(in, encoding);
                    reader = new BufferedReader(r);
                    String line = reader.readLine();

                    // Only a first line that contains a dot is tried as a file name; a failed
                    // lookup returns null after closing the readers.
                    if (line != null && line.contains(".")) {
                        results.add(new DropboxFile(client.files().getMetadata(folder + "/" + line.trim())));
                    }
                } catch (Exception e1) {
                    try {
                        if (reader != null)
                            reader.close();
                        if (r != null)
                            r.close();
                        if (in != null)
                            in.close();
                    } catch (Exception ignored) {
                    }
                    e1.printStackTrace();
                    return null;
                }

                try {
                    reader.close();
                    r.close();
                    in.close();
                } catch (Exception ignored) {
                }
            }

            try {
                // An empty results list throws here and is caught, leaving files empty so
                // onPostExecute opens the folder import dialog.
                ChooserFile file = (ChooserFile) results.get(0);
                if (file != null) {
                    controller.dropboxChooser = new CloudDownloadTask(controller.activity, new DropboxDownloadListener(this));
                    files.add(file);
                }
                return null;
            } catch (Exception e1) {
                e1.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(Void unused) {
            MainScreenController controller = controllerRef.get();
            if (controller == null) {
                return;
            }

            if (controller.dropboxChooser != null && files.size() > 0)
                controller.dropboxChooser.start(files);
            else
                controller.showFolderImport(path);
        }
    }

    /**
     * Searches Drive for a file named name in folderId, then for the index file's first line; the
     * first hit becomes a GoogleDriveFile whose parent path is set to folderId and is downloaded.
     */
    static class DriveLookupTask extends AsyncTask<Void, Void, Void> {
        List<ChooserFile> files = new ArrayList<>();
        final WeakReference<MainScreenController> controllerRef;
        final String path;
        final String name;
        final String folderId;

        public DriveLookupTask(MainScreenController controller, String path, String name, String folderId) {
            controllerRef = new WeakReference<>(controller);
            this.path = path;
            this.name = name;
            this.folderId = folderId;
        }

        @Override
        protected Void doInBackground(Void... params) {
            MainScreenController controller = controllerRef.get();
            if (controller == null) {
                return null;
            }

            Drive drive;
            GoogleDriveFile result = null;
            try {
                drive = controller.driveChooser.getChooser().getDriveService().getDrive();

                // first try to get it directly
                FileList results = drive.files().list()
                        .setQ("name='" + name.replace("\\", "\\\\").replace("'", "\\'") + "' and '" + folderId + "' in parents and trashed=false")
                        .setFields("files(capabilities/canEdit,createdTime,id,mimeType,modifiedTime,name,parents,shared,size,starred,trashed)")
                        .execute();
                if (results != null && results.getFiles().size() > 0) {
                    result = new GoogleDriveFile(results.getFiles().get(0), controller.driveChooser.getChooser().getDriveService());
                    result.setParentPath(folderId);
                }
            } catch (Exception e1) {
                e1.printStackTrace();
                return null;
            }

            if (result == null) {
                BufferedReader reader = null;
                InputStream in = null;
                InputStreamReader r = null;

                try {
                    String encoding = EncodingDetector.detectEncoding(path);
                    if (encoding == null)
                        encoding = "UTF-8";

                    in = new FileInputStream(path);
                    r = new InputStreamReader(in, encoding);
                    reader = new BufferedReader(r);
                    String line = reader.readLine();

                    // As in the Dropbox lookup, only a first line with a dot is searched for.
                    if (line != null && line.contains(".")) {
                        FileList results = drive.files().list()
                                .setQ("name='" + line.trim().replace("\\", "\\\\").replace("'", "\\'") + "' and '" + folderId + "' in parents and trashed=false")
                                .setFields("files(capabilities/canEdit,createdTime,id,mimeType,modifiedTime,name,parents,shared,size,starred,trashed)")
                                .execute();
                        if (results != null && results.getFiles().size() > 0) {
                            result = new GoogleDriveFile(results.getFiles().get(0), controller.driveChooser.getChooser().getDriveService());
                            result.setParentPath(folderId);
                        }
                    }
                } catch (Exception e1) {
                    try {
                        if (reader != null)
                            reader.close();
                        if (r != null)
                            r.close();
                        if (in != null)
                            in.close();
                    } catch (Exception ignored) {
                    }
                    e1.printStackTrace();
                    return null;
                }

                try {
                    reader.close();
                    r.close();
                    in.close();
                } catch (Exception ignored) {
                }
            }

            try {
                if (result != null) {
                    // A new Drive download task replaces driveChooser, and its listener refers
                    // back to this lookup task.
                    controller.driveChooser = new DriveDownloadTask(controller.activity, new DriveDownloadListener(this));
                    files.add(result);
                }
                return null;
            } catch (Exception e1) {
                e1.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(Void unused) {
            MainScreenController controller = controllerRef.get();
            if (controller == null) {
                return;
            }

            if (controller.driveChooser != null && files.size() > 0)
                controller.driveChooser.start(files);
            else
                controller.showFolderImport(path);
        }
    }
}

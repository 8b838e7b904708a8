/*
 * Runs the song editor screen. It opens the library database first if needed, behind an
 * indeterminate progress dialog, and otherwise builds the editor at once in setupEditor: an
 * EditorState made from the intent's song, copy or import extras, and a ViewPager of tabs under
 * the action bar. Files arrive from picker results in onActivityResult, from the camera through a
 * rename dialog, from openFile and from the initial import. Picked files, the camera picture and
 * the initial import pass through importFile, which works out their storage path and queues name
 * clashes in pendingConflicts, shown one dialog at a time. Saving and cancelling end the activity
 * with result extras for the caller.
 */
package com.quabevel.mobilesheetspro.ui.editor;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.viewpager.widget.ViewPager;

import com.quabevel.mobilesheetspro.common.LayoutIds;
import com.quabevel.mobilesheetspro.common.MenuResources;
import com.quabevel.mobilesheetspro.common.StringResourceIds;
import com.quabevel.mobilesheetspro.common.ViewIds;
import com.quabevel.mobilesheetspro.core.ActionBarItem;
import com.quabevel.mobilesheetspro.core.ActionBarManager;
import com.quabevel.mobilesheetspro.core.ActionMenu;
import com.quabevel.mobilesheetspro.core.CoreApplication;
import com.quabevel.mobilesheetspro.database.Song;
import com.quabevel.mobilesheetspro.database.SongDatabase2;
import com.quabevel.mobilesheetspro.dialogs.RenameDialog;
import com.quabevel.mobilesheetspro.export.CloudDownloadTask;
import com.quabevel.mobilesheetspro.export.DriveDownloadTask;
import com.quabevel.mobilesheetspro.export.FileUtils;
import com.quabevel.mobilesheetspro.settings.AppSettings;
import com.quabevel.mobilesheetspro.settings.StorageSettings;
import com.quabevel.mobilesheetspro.storage.AppUtils;

import group.pals.android.lib.ui.filechooser.FileChooserActivity;
import group.pals.android.lib.ui.filechooser.remote.ChooserFile;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The song editor: a new song (request 100), an edited one (101/102 with SongId), a copy
 * (CopySongId) or a file to import (InitialUri), with the Fields, Files, Audio and MIDI tabs.
 * Returns load_next, something_changed and collections_changed to its caller.
 */
public class SongEditorActivity extends AppCompatActivity implements SongDatabase2.DatabaseListener, ActionBarManager.ActionMenuFilter {
    /**
     * Prefix of the intent extra keys read in setupEditor: SongId, CopySongId, InitialUri and
     * TabIndex.
     */
    static final String EXTRA_PREFIX = "com.quabevel.mobilesheetspro.";

    public CoreApplication library;
    public EditorState editorManager;
    public EditorTabsController tabsController;
    public ActionBarManager actionBarManager;
    public SongEditorFragmentBase activeEditorFragment;
    /**
     * Tab asked for through the TabIndex extra; -1 when none was given.
     */
    public int pendingTabIndex = -1;
    /**
     * Crop mode and auto crop are read from the "song_editor_settings" preferences in onCreate,
     * with 0 and false as defaults.
     */
    public int applyCropMode = 0;
    public boolean autoCrop = false;
    /**
     * Set in setupEditor when a CopySongId of 0 or more came with the intent.
     */
    public boolean copying = false;
    /**
     * Media durations keyed by file path, written on the UI thread by loadMediaDuration; 0 means
     * the duration could not be read.
     */
    public final HashMap<String, Integer> mediaDurations = new HashMap<>();

    ViewPager pager;
    ProgressDialog progressDialog;
    /**
     * Set by save and returned to the caller as load_next.
     */
    boolean loadNext = false;
    /**
     * Where the camera writes its picture, inside the cache folder; null until openCamera runs.
     */
    File cameraFile;
    /** Files that clash with one in the storage folder, shown one conflict dialog at a time. */
    final ArrayList<String[]> pendingConflicts = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppSettings.applyLocale(this);
        setContentView(LayoutIds.song_editor_activity);
        library = (CoreApplication) getApplicationContext();

        SharedPreferences prefs = getSharedPreferences("song_editor_settings", MODE_PRIVATE);
        applyCropMode = prefs.getInt("apply_crop", 0);
        autoCrop = prefs.getBoolean("auto_crop", false);
        EditorFields.load(this);

        // The database is not open yet, so the editor can't be built here; the dialog can't be
        // cancelled and stays up until setupEditor dismisses it.
        if (library.database == null) {
            progressDialog = new ProgressDialog(this, 0);
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.setMessage(getString(StringResourceIds.initial_db));
            progressDialog.show();
            library.openDatabase(this, this);
        } else {
            setupEditor();
        }
    }

    /** The Files tab lays its list and preview out again for a turned screen (the editor handles orientation changes itself). */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (editorManager != null && editorManager.filesFragment != null)
            editorManager.filesFragment.setSplitLayout(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE);
    }

    void setupEditor() {
        // Closes the loading dialog from onCreate; it was never created when the database was
        // already open.
        AppUtils.dismissSafely(progressDialog);
        Intent intent = getIntent();
        // Both ids default to -1; a CopySongId of 0 or more wins over SongId, and the copied song
        // is the one loaded.
        int songId = intent.getIntExtra(EXTRA_PREFIX + "SongId", -1);
        int copyId = intent.getIntExtra(EXTRA_PREFIX + "CopySongId", -1);
        copying = copyId >= 0;
        Song song = library.database.getSongById(copying ? copyId : songId);
        // A file to import: its path
        String importPath = intent.getStringExtra(EXTRA_PREFIX + "InitialUri");

        editorManager = new EditorState(this, song, copying, importPath);
        // Taken before the import at the end of setup adds any file.
        editorManager.snapshotFileNames();

        View root = findViewById(ViewIds.songEditorLayout);
        pager = new ViewPager(this);
        // The pager is built in code rather than inflated, so it is given a generated view id.
        pager.setId(View.generateViewId());
        ((ViewGroup) root).addView(pager, new ViewGroup.LayoutParams(-1, -1));
        actionBarManager = new ActionBarManager(this, root, pager, this);
        // The title is new_song_title when no song was found, copying_title for a copy and
        // editing_title otherwise; the song title is the format argument, or "" for a new song.
        actionBarManager.setTitle(getString(song == null ? StringResourceIds.new_song_title : copying
                ? StringResourceIds.copying_title : StringResourceIds.editing_title, song == null ? "" : song.title));
        tabsController = new EditorTabsController(this, actionBarManager, actionBarManager.getTabIndicator(), pager);
        tabsController.setTabChangeListener(new EditorFragmentListener(this));
        pendingTabIndex = intent.getIntExtra(EXTRA_PREFIX + "TabIndex", -1);
        // Negative means no tab was asked for, and the pager keeps its first page.
        if (pendingTabIndex >= 0) {
            selectPage(pendingTabIndex);
        }

        // An empty name back from importFile means a conflict dialog was queued, so the file is
        // not added here.
        if (importPath != null && editorManager.canAddFile(importPath, true)) {
            String newName = importFile(importPath, "", true, false);
            if (newName.length() > 0) {
                editorManager.addDocumentFile(importPath, newName);
            }
        }
    }

    /** Shows the tab at the index, or keeps it pending until its fragment is there. */
    public void selectPage(int index) {
        // With no tab at the index, nothing changes.
        EditorTabsController.TabInfo tab = tabsController.getTab(index);
        if (tab != null) {
            pager.setCurrentItem(index);
            // A page whose fragment is not created yet is shown now, but is only activated later
            // through onTabRestored.
            if (tab.fragment != null) {
                onEditorTabSelected(tab);
            }
        }
    }

    public void onTabRestored(EditorTabsController.TabInfo tab) {
        onEditorTabSelected(tab);
    }

    public void onEditorTabSelected(EditorTabsController.TabInfo tab) {
        // The cast relies on every editor tab fragment extending SongEditorFragmentBase.
        activeEditorFragment = (SongEditorFragmentBase) tab.fragment;
        activeEditorFragment.setActive(true);
    }

    /**
     * The path a file is copied to in the storage folder (in a folder named after the song when
     * subfolders are on), or the file's own path when the library doesn't manage files. Media keep
     * their path unless audio files are copied too. A file in the cache is always copied.
     */
    public String getImportPath(String path, boolean inCache, boolean isMedia, String title, String artist) {
        // Copying is skipped only for a file outside the cache when files are not managed, no
        // storage folder is set, or it is media and audio copying is off. For example, with
        // storage folder "/sdcard/Sheets", subfolders on, song title "Blue Moon" and path
        // "/dl/a.pdf", the result is "/sdcard/Sheets/Blue Moon/a.pdf" when sanitizing keeps the
        // folder name as it is.
        if (!inCache && (!StorageSettings.manageFiles || StorageSettings.storageDir.length() == 0
                || (isMedia && !StorageSettings.copyAudioFiles))) {
            return path;
        }
        // With no song title yet, the folder is named from the file's display name.
        String folder = editorManager.song.title.length() > 0 ? editorManager.song.title : AppUtils.formatDisplayName(path, true);
        StringBuilder target = new StringBuilder(StorageSettings.storageDir).append('/');
        if (StorageSettings.createSubdirs) {
            target.append(FileUtils.sanitizeFileName(folder)).append('/');
        }
        return target.append(new File(path).getName()).toString();
    }

    /**
     * Returns where the file goes, or "" when another file already stands there: the name
     * conflict is then asked about, and the file is added once it is resolved.
     */
    public String importFile(String path, String name, boolean askOnConflict, boolean isMedia) {
        // A path under the app's cache folder counts as in the cache and is always given a storage
        // path.
        String target = getImportPath(path, path.startsWith(FileUtils.getCacheDirPath(this)), isMedia, name, "");
        // A file whose target is its own path never conflicts; only a different, existing target
        // does.
        if (askOnConflict && !target.equals(path) && new File(target).exists()) {
            // Each entry holds the source path, the target, the name, and "1" for media or null
            // for documents.
            pendingConflicts.add(new String[]{path, target, name, isMedia ? "1" : null});
            // Only the first entry opens a dialog at once; the others wait until
            // onConflictResolved removes the one before them.
            if (pendingConflicts.size() == 1) {
                showNextConflict();
            }
            return "";
        }
        return target;
    }

    void showNextConflict() {
        if (!pendingConflicts.isEmpty()) {
            // The head of the queue stays there while its dialog is open, and the dialog is given
            // the queue size.
            String[] c = pendingConflicts.get(0);
            new FileNameConflictDialog(this, this, pendingConflicts.size(), c[3] != null, c[0], new File(c[1]),
                    c[2], "", new File(c[1])).show();
        }
    }

    /** A name conflict is resolved: the next one is asked about. */
    void onConflictResolved(boolean inCollection) {
        if (!pendingConflicts.isEmpty()) {
            // Drops the conflict just answered, so showNextConflict moves on to the next one.
            pendingConflicts.remove(0);
        }
        // When the resolved file went into the collection, the audio tab's list is refreshed as
        // well.
        if (inCollection && editorManager.audioFragment != null) {
            editorManager.audioFragment.refreshList(true);
        }
        showNextConflict();
    }

    /** Adds a file where it stands, without copying it. */
    public void openFile(File file) {
        // The file keeps its own path as its target, so it is never copied and never checked for a
        // name conflict.
        if (editorManager.canAddFile(file.getPath(), true)) {
            editorManager.addDocumentFile(file.getPath(), file.getPath());
        }
    }

    /** Takes a picture; it is named and added as a page when the camera returns (206). */
    public void openCamera(String title) {
        // The picture goes to the cache folder, named after the sanitized title or "photo" when
        // the title is empty, so an empty title gives "photo.jpg".
        cameraFile = new File(FileUtils.getCacheDirPath(this), (title.length() > 0 ? FileUtils.sanitizeFileName(title) : "photo") + ".jpg");
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The FileProvider authority is the package name plus ".fileprovider" and has to match the
        // provider declared for the app, or getUriForFile throws.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", cameraFile));
        // Lets the camera app write the picture through the content URI.
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        startActivityForResult(intent, 206);
    }

    /** The picture takes the name chosen for it and is added like a picked file. */
    void onFileRenamed(File file) {
        // After the move, the picture is added the same way as a picked document, including the
        // conflict check.
        cameraFile.renameTo(file);
        String path = file.getAbsolutePath();
        if (editorManager.canAddFile(path, true)) {
            String newName = importFile(path, "", true, false);
            if (newName.length() > 0) {
                editorManager.addDocumentFile(path, newName);
            }
        }
    }

    /** Reads a media file's duration off the UI thread into mediaDurations, then runs done on it. */
    public void loadMediaDuration(String path, Runnable done) {
        new Thread(() -> {
            // The duration is read as a string of milliseconds; a missing key, an unreadable file
            // or a number that won't parse all give 0.
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            int duration = 0;
            try {
                retriever.setDataSource(path);
                String d = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                duration = d == null ? 0 : Integer.parseInt(d);
            } catch (Exception e) {
                duration = 0;
            } finally {
                // The retriever is released on every path, and errors from release itself are
                // ignored.
                try {
                    retriever.release();
                } catch (Exception ignored) {
                }
            }
            final int value = duration;
            // The map is only written on the UI thread, so UI code reading mediaDurations and done
            // sees the value together.
            runOnUiThread(() -> {
                mediaDurations.put(path, value);
                done.run();
            });
        }).start();
    }

    public void onMediaDurationFailed(String path) {
        AppUtils.showMessageDialog(this, getString(StringResourceIds.sel_file_invalid));
    }

    /** The song is in the library: back to the caller with what changed. */
    public void onSongSaved(boolean collectionsChanged) {
        // A save always reports something_changed as true; collections_changed and load_next carry
        // the details.
        Intent data = new Intent();
        data.putExtra("something_changed", true);
        data.putExtra("collections_changed", collectionsChanged);
        data.putExtra("load_next", loadNext);
        setResult(RESULT_OK, data);
        finish();
    }

    void save(boolean next) {
        loadNext = next;
        // loadNext is set first because onSongSaved reads it when it builds the result.
        editorManager.saveSong(editorManager.collectionsChanged);
    }

    void cancel() {
        Intent data = new Intent();
        // Collection changes are reported even on cancel, and as false when the editor was never
        // set up.
        data.putExtra("collections_changed", editorManager != null && editorManager.collectionsChanged);
        setResult(RESULT_CANCELED, data);
        finish();
    }

    @Override
    public void onBackPressed() {
        // The active tab gets the back press first and can consume it.
        if (activeEditorFragment != null && activeEditorFragment.onBackPressed()) {
            return;
        }
        // A state that was never set up, or has no changes, closes at once without asking.
        if (editorManager == null || !editorManager.modified) {
            cancel();
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle(getString(StringResourceIds.accept_discard_title))
                .setMessage(getString(StringResourceIds.accept_discard_changes))
                .setPositiveButton(getString(StringResourceIds.save_changes), (d, w) -> save(false))
                .setNegativeButton(getString(StringResourceIds.discard_changes), (d, w) -> cancel())
                .show();
    }

    @Override
    public boolean filterMenu(ActionMenu menu) {
        menu.inflate(MenuResources.ab_song_editor);
        return true;
    }

    @Override
    public boolean filterItem(ActionBarItem item) {
        int id = item.getId();
        // The save, cancel, fields and settings ids are handled here; any other id returns false
        // and is left to the action bar.
        if (id == ViewIds.ab_save) {
            save(false);
        } else if (id == ViewIds.ab_save_next) {
            save(true);
        } else if (id == ViewIds.ab_cancel) {
            cancel();
        } else if (id == ViewIds.ab_fields) {
            new ConfigureFieldsDialog(this, dialog -> {
                if (editorManager.editorFragment != null) {
                    editorManager.editorFragment.updateFieldVisibility();
                }
            }).show();
        } else if (id == ViewIds.ab_settings) {
            new SongEditorSettingsDialog(this).show();
        } else {
            return false;
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results that arrive before setupEditor has run are ignored.
        if (editorManager == null) {
            return;
        }
        SongEditorFilesFragment files = editorManager.filesFragment;
        if (requestCode == 203 || requestCode == 126) {
            // The crop screen changed the song's pages in place; the text editor rewrote the file.
            if (resultCode == RESULT_OK) {
                editorManager.modified = true;
            }
            // The page viewer reloads after the crop screen or text editor even when they were
            // cancelled.
            if (files != null) {
                files.reloadPageViewer();
            }
            return;
        }
        // With && binding tighter, this stops on any failed result, or on missing data for any
        // request except 206; the camera can return no data because the picture went to
        // EXTRA_OUTPUT.
        if (resultCode != RESULT_OK || data == null && requestCode != 206) {
            return;
        }
        // Requests 204 and 205 bring media, while 200, 201 and 202 bring documents.
        boolean media = requestCode == 204 || requestCode == 205;
        // These requests return a single URI, which is turned into a file path; a URI that can't
        // be resolved is skipped.
        if (requestCode == 200 || requestCode == 204) {
            String path = FileUtils.resolveUriToPath(this, data.getData(), null);
            if (path != null) {
                addPicked(path, media);
            }
        } else if (requestCode == 201 || requestCode == 202 || requestCode == 205) {
            List<ChooserFile> chosen = (List<ChooserFile>) data.getSerializableExtra(FileChooserActivity.EXTRA_RESULTS);
            int mode = data.getIntExtra(FileChooserActivity.EXTRA_SERVICE, 0);
            if (chosen == null || chosen.isEmpty()) {
                return;
            }
            // Mode 1 and mode 2 download only the first chosen file, through different tasks and
            // listeners.
            if (mode == 1) {
                new CloudDownloadTask(this, new SharedFilesListener(this, false)).execute(chosen.get(0));
            } else if (mode == 2) {
                new DriveDownloadTask(this, new DroppedFilesListener(this, false)).execute(chosen.get(0));
            } else {
                // Local choices remember the first file's location for the next browse, then every
                // chosen file is added.
                FileUtils.saveBrowsePath(this, chosen.get(0).getAbsolutePath());
                for (ChooserFile f : chosen) {
                    addPicked(f.getAbsolutePath(), media);
                }
            }
        } else if (requestCode == 206 && cameraFile != null && cameraFile.exists()) {
            // The camera picture is named through a rename dialog before it is added.
            new RenameDialog(this, getString(StringResourceIds.rename_title), cameraFile, new SongEditorFileListener(this)).show();
        }
    }

    void addPicked(String path, boolean media) {
        // Media skip canAddFile and are added under their file name with the import target;
        // documents are checked first.
        if (media) {
            String target = importFile(path, "", true, true);
            if (target.length() > 0) {
                editorManager.addMediaFile(new File(path).getName(), "", path, new File(target), 1, 0, 0, 0);
            }
        } else if (editorManager.canAddFile(path, true)) {
            String target = importFile(path, "", true, false);
            if (target.length() > 0) {
                editorManager.addDocumentFile(path, target);
            }
        }
    }

    @Override
    public void onDatabaseError() {
        // Builds the editor on the UI thread, since setup creates views.
        runOnUiThread(this::setupEditor);
    }

    /**
     * The other database callbacks need no action here.
     */
    @Override
    public void onLoadStarted() {
    }

    @Override
    public void onCreateStarted() {
    }

    @Override
    public void onUpgradeStarted() {
    }

    @Override
    public void onCreateFinished(boolean success) {
    }

    @Override
    public void onUpgradeFinished(boolean success) {
    }
}

/*
 * Lets the user pick a .msb backup file and merge it into the library through BackupSyncTask, with
 * options kept in the "sync_backup_settings" preferences. onCreate loads the options and saved
 * folder mappings, binds one of two layouts (inline checkboxes and a merge spinner when
 * topCbLayout exists, otherwise a settings button that opens a dialog), and builds the merger.
 * Choosing a file goes through the chooser and onActivityResult, which records the path and
 * whether it is a plain file, an SD card document or a content selection, then enables Start.
 * Start runs BackupLoadTask, whose worker thread calls openBackupFile and then merger.performSync.
 * finishSync always does its teardown on the UI thread: it releases the wake lock, closes the
 * stream and merger, and unlocks the controls.
 */
package com.quabevel.mobilesheetspro.synclibrary;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.text.method.ScrollingMovementMethod;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Scroller;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.documentfile.provider.DocumentFile;

import com.quabevel.mobilesheetspro.common.LayoutIds;
import com.quabevel.mobilesheetspro.common.ResourceIds;
import com.quabevel.mobilesheetspro.common.StringResourceIds;
import com.quabevel.mobilesheetspro.common.ViewIds;
import com.quabevel.mobilesheetspro.export.FileUtils;
import com.quabevel.mobilesheetspro.storage.AppUtils;
import com.quabevel.mobilesheetspro.storage.SafFileUtils;
import com.quabevel.mobilesheetspro.ui.common.SpinnerWrapper;
import com.quabevel.mobilesheetspro.ui.common.Toaster;

import group.pals.android.lib.ui.filechooser.FileChooserActivity;
import group.pals.android.lib.ui.filechooser.remote.ChooserFile;
import group.pals.android.lib.ui.filechooser.services.FileChooserModes;

import java.io.File;
import java.io.FileInputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * The activity is its own listener for clicks, checkbox toggles, spinner picks, touches on the
 * path text and the settings dialog's keep-screen-on callback, so each handler compares the source
 * view with the bound fields.
 */
public class SyncToBackupActivity extends SyncBaseActivity implements View.OnClickListener,
        SpinnerWrapper.SpinnerListener, CompoundButton.OnCheckedChangeListener, View.OnTouchListener, SyncProgressListener,
        SyncToBackupSettingsDialog.BackupSettingsListener {
    TextView restoreFileText = null;
    ImageButton selectFileButton = null;
    /**
     * Opened by openBackupFile and passed to the merger, then closed and set back to null in
     * closeBackupStreams.
     */
    FileInputStream backupInputStream = null;
    /**
     * Created once in onCreate and reused for each run; its isRunning and cancelled flags decide
     * whether back, close and the folder mappings menu ask first or are blocked.
     */
    BackupSyncTask merger;
    /**
     * Non-null only while the mappings dialog is open; its dismiss listener clears it, and
     * onActivityResult only routes request 999 to it when it is set.
     */
    FolderMappingsDialog folderMappingsDialog;
    BackupLoadTask backupLoadTask;
    Button settingsButton;
    Button btnStartMerge;

    /**
     * Absolute path of the chosen file; for content selections it is the string that
     * openBackupFile parses as a tree Uri.
     */
    String backupPath;
    /**
     * Each pair's first value is the index of the device mapping it belongs to, as loaded in
     * onCreate; the same list object is handed to the merger and the mappings dialog.
     */
    ArrayList<StringPair> backupFolderMappings = new ArrayList<>();
    /**
     * Starts as true and is the fallback when onCreate finds no saved keep_screen_on value.
     */
    boolean keepScreenOn = true;

    // SAF SD card support
    boolean fromSdCard = false;
    /**
     * Taken from the chooser's service extra; when true, openBackupFile uses backupFileLength
     * instead of File.length for the stream length.
     */
    boolean fromContentUri = false;
    /**
     * Tree document for the granted SD card, used with sdCardRoot to resolve the chosen file;
     * reset to null for other sources.
     */
    DocumentFile documentFile;
    String sdCardRoot;
    /**
     * Length reported by the chooser, stored only for content selections.
     */
    long backupFileLength = 0;

    @Override
    protected int getLayoutId() {
        return LayoutIds.sync_to_backup_activity;
    }

    /**
     * Any close failure is swallowed, including a stream that was never opened, so the merger is
     * still closed afterwards; finishSync calls this on the UI thread.
     */
    protected void closeBackupStreams() {
        try {
            backupInputStream.close();
        } catch (Exception e) {
        }
        backupInputStream = null;

        merger.close();
    }

    /**
     * Whether topCbLayout exists picks the mode: with it, the checkboxes and merge spinner are
     * bound and settingsButton stays null; without it, only settingsButton is bound. setupViews,
     * setControlsEnabled and onSpinnerItemSelected check rootView to know which fields are usable.
     */
    void bindViews() {
        restoreFileText = (TextView) findViewById(ViewIds.restoreFileText);
        rootView = findViewById(ViewIds.topCbLayout);

        if (rootView != null) {
            addNewSongsCheck = (CheckBox) findViewById(ViewIds.cbAddNewSongs);
            removeSongsCheck = (CheckBox) findViewById(ViewIds.cbRemoveSongs);

            metadataCheck = (CheckBox) findViewById(ViewIds.cbSyncSongMetadata);
            annotationsCheck = (CheckBox) findViewById(ViewIds.cbSyncAnnotations);
            midiCheck = (CheckBox) findViewById(ViewIds.cbSyncMidiCommands);
            groupsCheck = (CheckBox) findViewById(ViewIds.cbSyncGroups);
            notesCheck = (CheckBox) findViewById(ViewIds.cbSyncNotes);
            textDisplayCheck = (CheckBox) findViewById(ViewIds.cbSyncTextDisplaySettings);
            displayCheck = (CheckBox) findViewById(ViewIds.cbSyncDisplaySettings);
            extraCheck = (CheckBox) findViewById(ViewIds.cbKeepScreenOn);

            spinner = (Spinner) findViewById(ViewIds.spinnerMergeBehavior);
        } else {
            settingsButton = (Button) findViewById(ViewIds.btnSettings);
        }
        btnStartMerge = (Button) findViewById(ViewIds.btnStartMerge);
        selectFileButton = (ImageButton) findViewById(ViewIds.btnSelectRestoreFile);
        logView = (EditText) findViewById(ViewIds.statusLog);
        contentView = findViewById(ViewIds.layoutOverallProg);
        progressBar = (ProgressBar) findViewById(ViewIds.pbOverall);
        progressText = (TextView) findViewById(ViewIds.lblOverallValue);
    }

    /**
     * Runs on the BackupLoadTask worker thread. It opens the file in one of three ways, keeps a
     * length for it and then passes stream, length and options to merger.performSync. If anything
     * throws, a formatted error is logged and finishSync runs, and the merge is never started.
     */
    void openBackupFile() {
        backupInputStream = null;
        long length;
        try {
            File f = new File(backupPath);
            // Used for the plain and SD card cases; the content branch replaces it with the length
            // the chooser reported.
            length = f.length();
            if (fromSdCard) {
                // The path is resolved against the granted SD card tree so the file can be read
                // through the content resolver.
                DocumentFile docFile = SafFileUtils.resolveDocumentFile(f, false, false, false, documentFile, sdCardRoot);

                ParcelFileDescriptor fd;
                fd = getContentResolver().openFileDescriptor(docFile.getUri(), "r");

                // AutoCloseInputStream closes the descriptor together with the stream, so closing
                // the stream in closeBackupStreams frees both.
                backupInputStream = new ParcelFileDescriptor.AutoCloseInputStream(fd);
            } else if (fromContentUri) {
                // Here backupPath holds a Uri string rather than a file path.
                DocumentFile docFile = DocumentFile.fromTreeUri(this, Uri.parse(backupPath));
                length = backupFileLength;

                ParcelFileDescriptor fd = getContentResolver().openFileDescriptor(docFile.getUri(), "r");
                backupInputStream = new ParcelFileDescriptor.AutoCloseInputStream(fd);
            } else {
                backupInputStream = new FileInputStream(backupPath);
            }
        } catch (Exception e) {
            // The message gets the path and the exception text; finishSync then unlocks the
            // controls so the user can pick another file.
            String msg = String.format(getString(StringResourceIds.backup_file_error), backupPath, e.toString());
            onMessage(msg);
            finishSync();
            return;
        }
        merger.performSync(backupInputStream, length, options);
    }

    /**
     * Fills the inline controls from options and wires their listeners, or only the settings
     * button in the dialog layout. It also makes the log scrollable and copyable. Start stays
     * disabled until a file is accepted.
     */
    void setupViews() {
        if (rootView != null) {
            String[] mergeBehaviors = getResources().getStringArray(ResourceIds.merge_behaviors);
            // Only the first four merge behavior strings are offered, and the selected position is
            // stored directly as options.mergeBehavior.
            ArrayList<CharSequence> behaviors = new ArrayList<>(Arrays.asList(mergeBehaviors).subList(0, 4));

            ArrayAdapter<CharSequence> spinnerArrayAdapter = new ArrayAdapter<>(this,
               LayoutIds.ms_spinner_item, behaviors);
            spinnerArrayAdapter.setDropDownViewResource(LayoutIds.ms_spinner_dropdown_item);
            spinner.setAdapter(spinnerArrayAdapter);
            syncItem = new SpinnerWrapper(spinner);

            addNewSongsCheck.setChecked(options.addNewSongs);
            removeSongsCheck.setChecked(options.removeSongs);
            metadataCheck.setChecked(options.syncSongMetadata);
            annotationsCheck.setChecked(options.syncAnnotations);
            midiCheck.setChecked(options.syncMidiCommands);
            groupsCheck.setChecked(options.syncGroups);
            notesCheck.setChecked(options.syncNotes);
            textDisplayCheck.setChecked(options.syncTextDisplaySettings);
            displayCheck.setChecked(options.syncDisplaySettings);
            extraCheck.setChecked(keepScreenOn);

            syncItem.setSelection(options.mergeBehavior, true);

            // Behaviors 1 and 3 hide the whole inline options group; onSpinnerItemSelected applies
            // the same rule when the selection changes.
            if (options.mergeBehavior == 1 || options.mergeBehavior == 3)
                rootView.setVisibility(View.GONE);

            // onCreate sets syncType to 1 before this runs, so in practice only behavior 2 hides
            // the remove-songs box here.
            removeSongsCheck.setVisibility(options.mergeBehavior == 2 || options.syncType == 2 ? View.GONE : View.VISIBLE);

            // The checkbox listeners are attached after the setChecked calls above, so restoring
            // saved values does not run onCheckedChanged or rewrite preferences.
            syncItem.setListener(this);

            addNewSongsCheck.setOnCheckedChangeListener(this);
            removeSongsCheck.setOnCheckedChangeListener(this);
            metadataCheck.setOnCheckedChangeListener(this);
            annotationsCheck.setOnCheckedChangeListener(this);
            midiCheck.setOnCheckedChangeListener(this);
            groupsCheck.setOnCheckedChangeListener(this);
            notesCheck.setOnCheckedChangeListener(this);
            textDisplayCheck.setOnCheckedChangeListener(this);
            displayCheck.setOnCheckedChangeListener(this);
            extraCheck.setOnCheckedChangeListener(this);
        } else {
            settingsButton.setOnClickListener(this);
        }

        restoreFileText.setOnTouchListener(this);
        btnStartMerge.setOnClickListener(this);
        selectFileButton.setOnClickListener(this);

        // Enabled again only by onActivityResult accepting a .msb file or by finishSync at the end
        // of a run.
        btnStartMerge.setEnabled(false);

        Scroller scroller = new Scroller(this);
        logView.setScroller(scroller);
        logView.setVerticalScrollBarEnabled(true);
        logView.setMovementMethod(new ScrollingMovementMethod());
        // A length filter of 9999999 characters caps how much text the status log can hold.
        InputFilter[] FilterArray = new InputFilter[1];
        FilterArray[0] = new InputFilter.LengthFilter(9999999);
        logView.setFilters(FilterArray);
        // Long-pressing the log copies its full text to the clipboard and returns true so nothing
        // else handles the press.
        logView.setOnLongClickListener(v -> {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboard != null) {
                ClipData data = ClipData.newPlainText("Sync Status Log", logView.getText().toString());
                clipboard.setPrimaryClip(data);
                Toaster.makeText(SyncToBackupActivity.this, "Copied status log to clipboard", Toast.LENGTH_SHORT).show();
            }
            return true;
        });
    }

    @SuppressLint("SetTextI18n")
    public void showCompletionDialog() {
        if (closeItem == null) return;
        SyncToBackupActivity.this.runOnUiThread(() -> {
            progressBar.setProgress(progressBar.getMax());
            progressText.setText("100");
            btnStartMerge.setEnabled(true);
            closeItem.setVisible(true);

            AlertDialog.Builder builder = AppUtils.createAlertDialogBuilder(SyncToBackupActivity.this);
            try {
                builder.setMessage(getString(StringResourceIds.library_sync_successful));

                builder.setPositiveButton(getString(StringResourceIds.continueBtn), (dialog, id) -> finishSync());

                builder.setNegativeButton(getString(StringResourceIds.exit), (dialog, id) -> {
                    finishSync();
                    finish();
                });

                builder.setOnCancelListener(dialog -> {
                    finishSync();
                    finish();
                });
                builder.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Can be called from any thread: off the main looper it reposts itself, so the teardown only
     * ever runs on the UI thread. It releases the wake lock, clears keep-screen-on only if it was
     * requested, closes the stream and merger, hides the progress area and unlocks the controls.
     */
    public void finishSync() {
        // make sure we're on UI thread
        if (Looper.myLooper() == Looper.getMainLooper()) {
            AppUtils.releaseWakeLock(wakeLock);
            if (keepScreenOn)
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            closeBackupStreams();

            btnStartMerge.setEnabled(true);
            contentView.setVisibility(View.GONE);
            setControlsEnabled(true);
        } else {
            SyncToBackupActivity.this.runOnUiThread(this::finishSync);
        }
    }

    /**
     * Opens the chooser for files only, filtered by a case-insensitive .msb suffix. It starts in
     * the folder of the current selection, or else in the last saved backup folder. The result
     * returns to onActivityResult under request code 997.
     */
    void chooseBackupFile() {
        // A null or empty path, or one with no parent folder, leaves root null so the saved
        // lastBackupPath is used.
        String root = backupPath != null && backupPath.length() > 0 ? new File(backupPath).getParent() : null;

        if (root == null)
            root = FileUtils.getStoragePathOrDefault(this, FileUtils.getPreferenceFromFile(SyncToBackupActivity.this, "sync_backup_settings", "lastBackupPath", ""));

        FileUtils.startChooserForResult(SyncToBackupActivity.this, 997, root, getString(StringResourceIds.select_backup),
                FileChooserModes.SelectionMode.FilesOnly, false, "(?si).*\\.(msb)$", false, 0, false, true);
    }

    @Override
    public void onKeepScreenOnChanged(boolean keepOn) {
        SharedPreferences.Editor editor = getSharedPreferences("sync_backup_settings", 0).edit();

        editor.putBoolean("add_new_songs", options.addNewSongs);
        editor.putBoolean("remove_songs", options.removeSongs);
        editor.putBoolean("sync_song_metadata", options.syncSongMetadata);
        editor.putBoolean("sync_annotations", options.syncAnnotations);
        editor.putBoolean("sync_midi", options.syncMidiCommands);
        editor.putBoolean("sync_groups", options.syncGroups);
        editor.putBoolean("sync_notes", options.syncNotes);
        editor.putBoolean("sync_display_settings", options.syncDisplaySettings);
        editor.putInt("merge_behavior", options.mergeBehavior);
        editor.putBoolean("keep_screen_on", keepOn);

        keepScreenOn = keepOn;
        AppUtils.applyPreferences(editor);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 997 && resultCode == Activity.RESULT_OK) {
            List<ChooserFile> files = (List<ChooserFile>) data.getSerializableExtra(FileChooserActivity.EXTRA_RESULTS);
            // A service value of 3 marks the selection as a content selection, which
            // openBackupFile opens through a tree Uri.
            boolean contentUri = data.getIntExtra(FileChooserActivity.EXTRA_SERVICE, 0) == 3;

            if (files != null && files.size() > 0) {
                String selection = files.get(0).getAbsolutePath();

                String filename = data.getStringExtra(FileChooserActivity.EXTRA_FILENAME);
                if (filename == null || filename.length() == 0)
                    filename = selection;

                // Either the reported file name or the path may carry the suffix. Example: a path
                // ending in /42 with file name set.msb is accepted, while both lacking .msb shows
                // the invalid file dialog.
                if (filename.toLowerCase(Locale.ROOT).endsWith(".msb") || selection.toLowerCase(Locale.ROOT).endsWith(".msb")) {
                    File f = new File(selection);
                    // Remembers the folder for the next chooser start: a directory is saved as it
                    // is, and a file is saved by its parent.
                    FileUtils.savePreferenceToFile(this, "sync_backup_settings", f.isDirectory() ? f.getAbsolutePath() : f.getParent(), "lastBackupPath");

                    // handle case where backup file is on SD card
                    if (data.getBooleanExtra(FileChooserActivity.EXTRA_SD_CARD, false)) {
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                        String uriString = prefs.getString("sd_card_uri", "");
                        sdCardRoot = prefs.getString("sd_card_root", "");
                        documentFile = DocumentFile.fromTreeUri(this, Uri.parse(uriString));
                        fromSdCard = true;
                    } else {
                        documentFile = null;
                        fromSdCard = false;
                        sdCardRoot = null;
                    }

                    fromContentUri = contentUri;
                    if (fromContentUri)
                        backupFileLength = files.get(0).length();

                    restoreFileText.setText(selection);
                    backupPath = selection;
                    btnStartMerge.setEnabled(true);
                } else
                    AppUtils.showMessageDialog(this, getString(StringResourceIds.invalid_backup_file));
            }
        } else if (resultCode == Activity.RESULT_OK && requestCode == 999 && folderMappingsDialog != null) {
            // path chosen for the folder mappings dialog
            List<ChooserFile> files = (List<ChooserFile>) data.getSerializableExtra(FileChooserActivity.EXTRA_RESULTS);
            // The first chosen path becomes the device path of the mapping being edited.
            folderMappingsDialog.setEditDevicePath(files.get(0).getAbsolutePath());
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        if (merger != null && merger.isRunning() && !merger.cancelled) {
            AppUtils.showOkCancelDialog(SyncToBackupActivity.this, getString(StringResourceIds.warn_merge_in_progress),
                    (dialog, id) -> {
                        merger.cancelled = true;
                        finishSync();
                        finish();
                    }, null);

        } else
            super.onBackPressed();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (buttonView == addNewSongsCheck) {
            options.addNewSongs = isChecked;
            setOption("add_new_songs", isChecked);
        } else if (buttonView == removeSongsCheck) {
            options.removeSongs = isChecked;
            setOption("remove_songs", isChecked);
        } else if (buttonView == metadataCheck) {
            options.syncSongMetadata = isChecked;
            setOption("sync_song_metadata", isChecked);
        } else if (buttonView == annotationsCheck) {
            options.syncAnnotations = isChecked;
            setOption("sync_annotations", isChecked);
        } else if (buttonView == midiCheck) {
            options.syncMidiCommands = isChecked;
            setOption("sync_midi", isChecked);
        } else if (buttonView == groupsCheck) {
            options.syncGroups = isChecked;
            setOption("sync_groups", isChecked);
        } else if (buttonView == notesCheck) {
            options.syncNotes = isChecked;
            setOption("sync_notes", isChecked);
        } else if (buttonView == textDisplayCheck) {
            options.syncTextDisplaySettings = isChecked;
            setOption("sync_text_display_settings", isChecked);
        } else if (buttonView == displayCheck) {
            options.syncDisplaySettings = isChecked;
            setOption("sync_display_settings", isChecked);
        } else if (buttonView == extraCheck) {
            keepScreenOn = isChecked;
            setOption("keep_screen_on", isChecked);
        }
    }


    @Override
    public void onClick(View view) {
        if (view == btnStartMerge) {
            setControlsEnabled(false);
            btnStartMerge.setEnabled(false);
            contentView.setVisibility(View.VISIBLE);

            backupLoadTask = new BackupLoadTask(this);
            backupLoadTask.execute();
        } else if (view == selectFileButton)
            chooseBackupFile();
        else if (view == settingsButton) {
            (new SyncToBackupSettingsDialog(this, options, this, keepScreenOn)).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences prefs = getSharedPreferences("sync_backup_settings", 0);
        // options.load reads from the same sync_backup_settings preferences that setOption,
        // savePrefInt and onKeepScreenOnChanged write.
        options.load(prefs, true);
        options.syncType = 1;

        keepScreenOn = prefs.getBoolean("keep_screen_on", keepScreenOn);

        // Backup mappings are stored as a count plus indexed paths. Empty paths are skipped but
        // still use up their index, so the first value of each pair is its index, the name of the
        // device mapping at the same index. Example: paths at 0 and 2 only give ("0", p0) and
        // ("2", p2).
        int nMappings = prefs.getInt("number_backup_folder_mappings", 0);
        for (int i = 0; i < nMappings; i++) {
            String path = prefs.getString("backup_folder_path_" + i, "");

            if (path.length() > 0)
                backupFolderMappings.add(new StringPair(String.valueOf(i), path));
        }

        bindViews();
        setupViews();

        merger = new BackupSyncTask(this, options, appContext.database);
        merger.options.folderMappings = options.folderMappings;
        merger.pathMappings = backupFolderMappings;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == ViewIds.ab_close) {
            if (merger != null && merger.isRunning() && !merger.cancelled) {
                AppUtils.showOkCancelDialog(SyncToBackupActivity.this, getString(StringResourceIds.warn_merge_in_progress), (dialog, which) -> {
                    merger.cancelled = true;
                    finishSync();
                    finish();

                }, null);

            } else
                finish();

            return true;
        } else if (id == ViewIds.ab_folder_settings) {
            // mappings cannot be changed while a merge is running
            if (merger == null || !merger.isRunning()) {
                // When the dialog saves, both mapping lists are written as a count plus indexed
                // keys in list order; for backup pairs only the path is stored, and onCreate
                // rebuilds the index from the key.
                folderMappingsDialog = new FolderMappingsDialog(SyncToBackupActivity.this, options.folderMappings, backupFolderMappings, () -> {
                    SharedPreferences.Editor editor = getSharedPreferences("sync_backup_settings", 0).edit();

                    editor.putInt("number_folder_mappings", options.folderMappings.size());
                    for (int i = 0; i < options.folderMappings.size(); i++) {
                        StringPair pair = options.folderMappings.get(i);

                        editor.putString("folder_name_" + i, pair.first);
                        editor.putString("folder_path_" + i, pair.second);
                    }

                    editor.putInt("number_backup_folder_mappings", backupFolderMappings.size());
                    for (int i = 0; i < backupFolderMappings.size(); i++) {
                        StringPair pair = backupFolderMappings.get(i);
                        editor.putString("backup_folder_path_" + i, pair.second);
                    }

                    AppUtils.applyPreferences(editor);
                }, null);
                // Clearing the field on dismiss means onActivityResult ignores a later 999 result
                // instead of writing to a closed dialog.
                folderMappingsDialog.setOnDismissListener(dialog -> folderMappingsDialog = null);
                folderMappingsDialog.show();
            }
            return true;
        } else
            return false;
    }

    @Override
    public void onPause() {
        if (merger != null && merger.isRunning())
            AppUtils.releaseWakeLock(wakeLock);

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (merger != null && merger.isRunning())
            AppUtils.acquireWakeLock(wakeLock);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (v == restoreFileText && event.getAction() == MotionEvent.ACTION_DOWN) {
            chooseBackupFile();
        }

        return false;
    }

    @Override
    public void setTask(SyncMergeDialog dialog) {
        // Stores the merge dialog as configListener.
        configListener = dialog;
    }

    // saves an int preference
    void savePrefInt(String key, int val) {
        SharedPreferences.Editor editor = getSharedPreferences("sync_backup_settings", 0).edit();

        editor.putInt(key, val);

        AppUtils.applyPreferences(editor);
    }

    @Override
    public void onSpinnerItemSelected(SpinnerWrapper wrapper, Spinner spinner, int position) {
        // Only reachable with the inline layout, since syncItem is created only when
        // rootView exists.
        if (wrapper == syncItem) {
            options.mergeBehavior = position;
            savePrefInt("merge_behavior", position);

            if (options.mergeBehavior == 1 || options.mergeBehavior == 3)
                rootView.setVisibility(View.GONE);
            else
                rootView.setVisibility(View.VISIBLE);

            removeSongsCheck.setVisibility(options.mergeBehavior == 2 ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Locks or unlocks everything the user could change during a run. The inline controls are
     * touched only when rootView exists, and callers set the start button themselves.
     */
    protected void setControlsEnabled(boolean enabled) {
        if (rootView != null) {
            addNewSongsCheck.setEnabled(enabled);
            removeSongsCheck.setEnabled(enabled);
            metadataCheck.setEnabled(enabled);
            annotationsCheck.setEnabled(enabled);
            midiCheck.setEnabled(enabled);
            groupsCheck.setEnabled(enabled);
            notesCheck.setEnabled(enabled);
            textDisplayCheck.setEnabled(enabled);
            displayCheck.setEnabled(enabled);
            extraCheck.setEnabled(enabled);
            spinner.setEnabled(enabled);
        }
        selectFileButton.setEnabled(enabled);
        restoreFileText.setEnabled(enabled);
    }

    @Override
    void setOption(String key, boolean value) {
        SharedPreferences.Editor editor = getSharedPreferences("sync_backup_settings", 0).edit();

        editor.putBoolean(key, value);

        AppUtils.applyPreferences(editor);
    }

    /**
     * Holds only a weak reference to the activity, and each step does nothing once the activity is
     * gone. onPreExecute runs on the UI thread and takes the wake lock and, if asked,
     * keep-screen-on. doInBackground calls openBackupFile on the worker thread. onPostExecute
     * releases the wake lock and clears the flag.
     */
    static class BackupLoadTask extends AsyncTask<Object, Void, Void> {

        WeakReference<SyncToBackupActivity> activityRef;

        public BackupLoadTask(SyncToBackupActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected void onPostExecute(Void v) {
            SyncToBackupActivity activity = activityRef.get();
            if (activity == null)
                return;

            AppUtils.releaseWakeLock(activity.wakeLock);
            if (activity.keepScreenOn)
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        @Override
        @SuppressLint("WakelockTimeout")
        protected void onPreExecute() {
            super.onPreExecute();

            SyncToBackupActivity activity = activityRef.get();
            if (activity == null)
                return;

            AppUtils.acquireWakeLock(activity.wakeLock);
            if (activity.keepScreenOn)
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        @Override
        protected Void doInBackground(Object... params) {

            // openBackupFile, and through it merger.performSync, run here off the UI thread.
            SyncToBackupActivity activity = activityRef.get();
            if (activity != null)
                activity.openBackupFile();

            return null;
        }
    }
}

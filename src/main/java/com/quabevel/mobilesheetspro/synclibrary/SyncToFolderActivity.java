/*
 * Lets the user pick a Dropbox, Google Drive or OneDrive folder and sync the song library against
 * it, keeping every sync option in the "sync_folder_settings" preferences. onCreate loads those
 * preferences into options and three flag fields. It binds one of two layouts: inline check boxes
 * and spinners, or a single settings button that opens SyncToFolderSettingsDialog. It then
 * restores the last chosen folder. A newly picked folder arrives in onActivityResult, which sets
 * the service mode on storageHelper and the path in syncPath. Start connects storageHelper and
 * runs SyncTask, whose background step authenticates Drive or OneDrive when that mode is set and
 * calls FolderSync.startSync while a wake lock is held; finishSync later undoes that state and
 * re-enables the controls.
 */
package com.quabevel.mobilesheetspro.synclibrary;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.text.InputFilter;
import android.text.method.ScrollingMovementMethod;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.Scroller;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.quabevel.mobilesheetspro.common.DrawableIds;
import com.quabevel.mobilesheetspro.common.LayoutIds;
import com.quabevel.mobilesheetspro.common.MenuResources;
import com.quabevel.mobilesheetspro.common.ResourceIds;
import com.quabevel.mobilesheetspro.common.StringResourceIds;
import com.quabevel.mobilesheetspro.common.ViewIds;
import com.quabevel.mobilesheetspro.export.CloudFileManager;
import com.quabevel.mobilesheetspro.export.FileUtils;
import com.quabevel.mobilesheetspro.storage.AppUtils;
import com.quabevel.mobilesheetspro.storage.ViewUtils;
import com.quabevel.mobilesheetspro.ui.common.ItemPickerDialog;
import com.quabevel.mobilesheetspro.ui.common.PickerItem;
import com.quabevel.mobilesheetspro.ui.common.SpinnerWrapper;
import com.quabevel.mobilesheetspro.ui.common.Toaster;

import group.pals.android.lib.ui.filechooser.FileChooserActivity;
import group.pals.android.lib.ui.filechooser.remote.GoogleDriveFile;
import group.pals.android.lib.ui.filechooser.remote.ChooserFile;
import group.pals.android.lib.ui.filechooser.remote.OneDriveFile;
import group.pals.android.lib.ui.filechooser.services.FileChooserModes;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class SyncToFolderActivity extends SyncBaseActivity
        implements View.OnClickListener, SpinnerWrapper.SpinnerListener, CompoundButton.OnCheckedChangeListener, View.OnTouchListener, SyncProgressListener, SyncToFolderSettingsDialog.FolderSettingsListener {

    /**
     * Present only in the inline layout; bindViews uses its null or non-null value to pick which
     * set of widgets exists, and setupListeners and setControlsEnabled repeat that test.
     */
    Spinner syncTypeSpinner;
    SpinnerWrapper syncTypeAdapter;
    CheckBox checkUpdatedCheckBox;
    CheckBox searchFilesCheckBox;
    /**
     * Non-null while a task has been created for the current run; startSync only creates a task
     * when this is null, and resetSync clears it so a later Start can run again.
     */
    SyncTask syncTask;
    Button startMergeButton;
    /**
     * Remote path of the chosen folder, set by onActivityResult or restored in onCreate and passed
     * to FolderSync.startSync.
     */
    String syncPath;
    Button settingsButton;

    TextView folderText = null;
    ImageButton folderButton = null;
    FolderSync syncManager;
    /**
     * The same list object is handed to syncManager.pathMappings in onCreate, so entries added
     * here are seen by the sync manager without copying.
     */
    ArrayList<StringPair> pendingItems = new ArrayList<>();
    FolderMappingsDialog fileCallback;

    /**
     * Defaults to true until onCreate reads "keep_screen_on"; SyncTask and finishSync only touch
     * the window's keep-screen-on flag when it is set.
     */
    boolean keepScreenOn = true;
    boolean checkUpdatedFiles;
    boolean searchNewFiles;

    CloudFileManager storageHelper;

    /**
     * Holds the activity through a weak reference so the running task does not keep it alive; each
     * step returns early or does nothing once the activity is gone.
     */
    static class SyncTask extends AsyncTask<Object, Void, Void> {
        WeakReference<SyncToFolderActivity> activityRef;

        public SyncTask(SyncToFolderActivity activity) {
            super();
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected void onPostExecute(Void result) {
            SyncToFolderActivity activity = activityRef.get();
            if (activity == null)
                return;

            // Mirrors onPreExecute: the wake lock and screen flag taken before the run are dropped
            // once the background work returns.
            AppUtils.releaseWakeLock(activity.wakeLock);
            if (activity.keepScreenOn)
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        @Override
        @SuppressLint("WakelockTimeout")
        protected void onPreExecute() {
            super.onPreExecute();
            SyncToFolderActivity activity = activityRef.get();
            if (activity == null)
                return;

            AppUtils.acquireWakeLock(activity.wakeLock);
            if (activity.keepScreenOn)
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        }

        @Override
        protected Void doInBackground(Object... params) {
            // Runs on the AsyncTask worker thread, so the network and database work in
            // runSyncInBackground stays off the UI thread.
            SyncToFolderActivity activity = activityRef.get();
            if (activity != null)
                activity.runSyncInBackground();

            return null;
        }
    }

    @Override
    protected int getLayoutId() {
        return LayoutIds.sync_to_folder_activity;
    }

    @Override
    protected int getMenuResource() {
        return MenuResources.ab_touch_menu;
    }

    /**
     * Closes the sync manager and drops the task reference; without clearing syncTask, startSync
     * would refuse to start another run.
     */
    protected void resetSync() {
        syncManager.close();
        syncTask = null;
    }

    /**
     * The null check makes repeated calls harmless, which matters because onClick may call this
     * directly and storageHelper.connect may also call it through the callback it receives.
     */
    void startSync() {
        if(syncTask == null) {
            syncTask = new SyncTask(this);
            syncTask.execute();
        }
    }

    /**
     * Binds two layout variants: when spinnerType exists all inline option widgets are bound,
     * otherwise only btnSettings. Either way, the start button, folder picker, log and progress
     * views are bound.
     */
    void bindViews() {
        folderText = findViewById(ViewIds.folderText);

        syncTypeSpinner = findViewById(ViewIds.spinnerType);
        if(syncTypeSpinner != null) {
            rootView = findViewById(ViewIds.topCbLayout);

            addNewSongsCheck = findViewById(ViewIds.cbAddNewSongs);
            removeSongsCheck = findViewById(ViewIds.cbRemoveSongs);
            metadataCheck = findViewById(ViewIds.cbSyncSongMetadata);
            annotationsCheck = findViewById(ViewIds.cbSyncAnnotations);
            midiCheck = findViewById(ViewIds.cbSyncMidiCommands);
            groupsCheck = findViewById(ViewIds.cbSyncGroups);
            notesCheck = findViewById(ViewIds.cbSyncNotes);
            textDisplayCheck = findViewById(ViewIds.cbSyncTextDisplaySettings);
            displayCheck = findViewById(ViewIds.cbSyncDisplaySettings);
            extraCheck = findViewById(ViewIds.cbKeepScreenOn);
            checkUpdatedCheckBox = findViewById(ViewIds.cbCheckUpdated);
            searchFilesCheckBox = findViewById(ViewIds.cbSearchFiles);
            spinner = findViewById(ViewIds.spinnerMergeBehavior);
        }else{
            settingsButton = findViewById(ViewIds.btnSettings);
        }
        startMergeButton = findViewById(ViewIds.btnStartMerge);
        folderButton = findViewById(ViewIds.btnSelectFolder);
        logView = findViewById(ViewIds.statusLog);
        contentView = findViewById(ViewIds.layoutOverallProg);
        progressBar = findViewById(ViewIds.pbOverall);
        progressText = findViewById(ViewIds.lblOverallValue);
    }

    /**
     * Authentication is done here, on the worker thread, before the sync starts. Any exception
     * from authentication or from startSync is formatted into an error string and passed to
     * syncManager.reportError instead of propagating out of the task.
     */
    void runSyncInBackground() {
        try {
            if(storageHelper.isDriveMode())
                storageHelper.authenticateDrive();

            if(storageHelper.isOneDriveMode())
                storageHelper.authenticateOneDrive();

            syncManager.startSync(syncPath, options, storageHelper, searchNewFiles, checkUpdatedFiles);
        } catch (Exception e) {
            syncManager.reportError(
                    getString(StringResourceIds.error_str, e.toString()),
                    getString(StringResourceIds.library_merge_failed));
        }
    }

    void setupListeners() {
        // Widget states are copied from options and the flag fields before any listener is
        // registered, so these initial setChecked and setSelection calls do not fire
        // onCheckedChanged or onSpinnerItemSelected and rewrite the preferences.
        if(syncTypeSpinner != null){
            ViewUtils.populateSpinner(this, spinner, ResourceIds.merge_folder_behaviors);
            syncItem = new SpinnerWrapper(spinner);

            ViewUtils.populateSpinner(this, syncTypeSpinner, ResourceIds.sync_folder_types);
            syncTypeAdapter = new SpinnerWrapper(syncTypeSpinner);
            syncTypeAdapter.setSelection(options.syncType, true);
            syncTypeAdapter.setListener(this);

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
            checkUpdatedCheckBox.setChecked(checkUpdatedFiles);
            searchFilesCheckBox.setChecked(searchNewFiles);

            syncItem.setSelection(options.mergeBehavior, true);

            // Same visibility rules as onSpinnerItemSelected: merge behaviour 1 or 3 hides the
            // group bound from topCbLayout, and sync type 2 or merge behaviour 2 hides the
            // remove-songs check box.
            if(options.mergeBehavior == 1 || options.mergeBehavior == 3)
                rootView.setVisibility(View.GONE);

            removeSongsCheck.setVisibility(options.syncType == 2 || options.mergeBehavior == 2 ? View.GONE : View.VISIBLE);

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
            checkUpdatedCheckBox.setOnCheckedChangeListener(this);
            searchFilesCheckBox.setOnCheckedChangeListener(this);
        }else{
            settingsButton.setOnClickListener(this);
        }

        folderText.setOnTouchListener(this);
        startMergeButton.setOnClickListener(this);
        folderButton.setOnClickListener(this);


        // Start stays disabled until a folder is known; onCreate re-enables it when a previous
        // folder is restored, and onActivityResult does so after a pick.
        startMergeButton.setEnabled(false);
        logView.setScroller(new Scroller(this));
        logView.setVerticalScrollBarEnabled(true);
        logView.setMovementMethod(new ScrollingMovementMethod());
        // setFilters replaces any filters from the layout, so the log is limited only by this
        // 9999999-character length filter.
        InputFilter[] FilterArray = new InputFilter[1];
        FilterArray[0] = new InputFilter.LengthFilter(9999999);
        logView.setFilters(FilterArray);

        // A long press copies the whole log to the clipboard; returning true consumes the press so
        // no other long-click handling runs.
        logView.setOnLongClickListener(view -> {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboard != null) {
                ClipData clip = ClipData.newPlainText("Sync Status Log", logView.getText().toString());
                clipboard.setPrimaryClip(clip);
                Toaster.makeText(this, "Copied status log to clipboard", Toast.LENGTH_SHORT).show();
            }
            return true;
        });
    }

    /**
     * Chooses the chooser's start folder. When a Drive folder is already selected, it uses
     * syncPath itself if that exists as a local directory, otherwise its parent. For example,
     * "/Music/Sheets" gives "/Music". A path with no parent, such as "Sheets", falls back to the
     * saved Drive path, which defaults to "root".
     */
    protected void pickDriveFolder() {
        String startPath;
        if(syncPath != null && syncPath.length() > 0 && storageHelper.isDriveMode()) {
            File original = new File(syncPath);
            File file = original.getParentFile();

            if(original.isDirectory() && original.exists())
                startPath = original.getAbsolutePath();
            else if(file != null)
                startPath = file.getAbsolutePath();
            else
                startPath = FileUtils.getPreferenceFromFile(this, "sync_folder_settings",
                        "sync_folder_drive_path", "root");
        }else{
            // Prepopulate the file location if we have it
            startPath = FileUtils.getPreferenceFromFile(this, "sync_folder_settings",
                    "sync_folder_drive_path", "root");
        }
        // Request code 996 routes the result to the folder branch of onActivityResult; the service
        // number 2 is the value that onActivityResult and onCreate treat as Drive.
        FileUtils.startChooserForResult(this, 996, startPath,
                getString(StringResourceIds.select_merge_folder), FileChooserModes.SelectionMode.DirectoriesAndViewFiles,
                false, null, true, 2, false, false);
    }

    /**
     * Same start-folder rules as pickDriveFolder, but only when Dropbox is the current mode, and
     * with "/" as the saved default.
     */
    protected void pickDropboxFolder() {
        String startPath;
        if(syncPath != null && syncPath.length() > 0 && storageHelper.isDropboxMode()) {
            File original = new File(syncPath);
            File file = original.getParentFile();

            if(original.isDirectory() && original.exists())
                startPath = original.getAbsolutePath();
            else if(file != null)
                startPath = file.getAbsolutePath();
            else
                startPath = FileUtils.getPreferenceFromFile(this, "sync_folder_settings",
                        "sync_folder_dropbox_path", "/");
        }else{
            // Prepopulate the file location if we have it
            startPath = FileUtils.getPreferenceFromFile(this, "sync_folder_settings",
                    "sync_folder_dropbox_path", "/");
        }
        // Service number 1 is the value that onActivityResult and onCreate treat as Dropbox.
        FileUtils.startChooserForResult(this, 996, startPath,
                getString(StringResourceIds.select_merge_folder), FileChooserModes.SelectionMode.DirectoriesAndViewFiles,
                false, null, true, 1, false, false);
    }

    /**
     * Same start-folder rules as pickDriveFolder, but for OneDrive mode, using the saved OneDrive
     * path, which defaults to "root".
     */
    protected void pickOneDriveFolder() {
        String startPath;
        if(syncPath != null && syncPath.length() > 0 && storageHelper.isOneDriveMode()) {
            File original = new File(syncPath);
            File file = original.getParentFile();

            if(original.isDirectory() && original.exists())
                startPath = original.getAbsolutePath();
            else if(file != null)
                startPath = file.getAbsolutePath();
            else
                startPath = FileUtils.getPreferenceFromFile(this, "sync_folder_settings",
                        "sync_folder_onedrive_path", "root");
        }else{
            // Prepopulate the file location if we have it
            startPath = FileUtils.getPreferenceFromFile(this, "sync_folder_settings",
                    "sync_folder_onedrive_path", "root");
        }
        // Service number 4 is the value that onActivityResult and onCreate treat as OneDrive.
        FileUtils.startChooserForResult(this, 996, startPath,
                getString(StringResourceIds.select_merge_folder), FileChooserModes.SelectionMode.DirectoriesAndViewFiles,
                false, null, true, 4, false, false);
    }

    /**
     * May be called off the UI thread, so every view change runs through runOnUiThread. Nothing
     * happens while closeItem is still null.
     */
    @SuppressLint("SetTextI18n")
    public void showSyncSuccess() {

        if(closeItem == null)
            return;

        runOnUiThread(() -> {
            progressBar.setProgress(progressBar.getMax());
            // The progress bar is forced to its maximum and the label to "100", whatever the last
            // reported value was.
            progressText.setText("100");
            startMergeButton.setEnabled(true);
            closeItem.setVisible(true);
            AlertDialog.Builder dialogBuilder = AppUtils.createAlertDialogBuilder(this);
            try {
                dialogBuilder.setMessage(getString(StringResourceIds.library_sync_successful));
                // Continue only resets the sync state and keeps the activity open. Exit and
                // cancelling the dialog both reset the state and then finish the activity.
                dialogBuilder.setPositiveButton(getString(StringResourceIds.continueBtn), (dialog, which) -> finishSync());
                dialogBuilder.setNegativeButton(getString(StringResourceIds.exit),
                        (dialog, which) -> {
                            finishSync();
                            finish();
                        });
                dialogBuilder.setOnCancelListener(dialog -> {
                    finishSync();
                    finish();
                });
                dialogBuilder.show();
            } catch (Exception e) {
                // A failure while building or showing the dialog is only printed; by this point
                // Start and the close item are already enabled.
                e.printStackTrace();
            }
        });
    }

    /**
     * Safe to call from any thread: off the main looper it re-posts itself to the UI thread and
     * returns, because the window flags and views below may only be touched there.
     */
    public void finishSync(){
        if(Looper.myLooper() != Looper.getMainLooper()) {
            runOnUiThread(this::finishSync);
            return;
        }

        // Releases the same wake lock and screen flag that SyncTask.onPreExecute took, so the
        // cleanup also runs when a sync ends through cancellation.
        AppUtils.releaseWakeLock(wakeLock);
        if (keepScreenOn)
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        resetSync();
        startMergeButton.setEnabled(true);
        contentView.setVisibility(View.GONE);
        setControlsEnabled(true);
    }

    @Override
    void setOption(String k, boolean v) {
        SharedPreferences settings = getSharedPreferences("sync_folder_settings", 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(k, v);
        AppUtils.applyPreferences(editor);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A folder pick from the chooser started by the pick*Folder methods; a non-OK result with
        // this code falls through to storageHelper.onActivityResult in the final branch.
        if(requestCode == 996 &&
                resultCode == RESULT_OK) {
            final List result = (List) data
                    .getSerializableExtra(FileChooserActivity.EXTRA_RESULTS);
            int mode = data.getIntExtra(FileChooserActivity.EXTRA_SERVICE, 0);
            // Only the three remote service numbers are accepted; any other service, such as local
            // storage, is rejected with a message and leaves the previous selection unchanged.
            if (mode != 1 && mode != 2 && mode != 4) {
                AppUtils.showMessageDialog(this, getString(StringResourceIds.cannot_select_local));
                return;
            }
            storageHelper.setMode(mode);

            StringBuilder modeName = new StringBuilder();
            if(storageHelper.isDropboxMode())
                modeName.append("Dropbox: ");
            else if(storageHelper.isDriveMode())
                modeName.append(getString(StringResourceIds.ab_drive_file)).append(": ");
            else if(storageHelper.isOneDriveMode())
                modeName.append(getString(StringResourceIds.ab_one_drive_file)).append(": ");

            // Only the first selected entry is used.
            ChooserFile file = (ChooserFile)result.get(0);
            String path = file.getAbsolutePath();
            String parentPath = file.getParent();
            String stringName = path;

            SharedPreferences settings = getSharedPreferences("sync_folder_settings", 0);
            SharedPreferences.Editor editor = settings.edit();

            // The start path for the next pick is only saved when the chosen folder has a
            // non-empty parent. For a top-level pick, the path, name and mode are still recorded
            // below.
            if(parentPath != null && parentPath.length() > 0) {
                if(storageHelper.isDropboxMode()) {
                    editor.putString("sync_folder_dropbox_path", path);
                    // For Dropbox the label shows the full path. For example, picking
                    // "/Band/Charts" shows "Dropbox: /Band/Charts" and saves that path as the next
                    // start folder.
                    stringName = path;
                }else if(storageHelper.isDriveMode()) {
                    GoogleDriveFile driveFile = (GoogleDriveFile)file;
                    // Virtual shared-with-me or starred folders are not saved as the next start
                    // folder, though they can still be synced; the label uses the folder name
                    // rather than the path.
                    if(!driveFile.isVirtualSharedWithMe() && !driveFile.isVirtualStarred())
                        editor.putString("sync_folder_drive_path", path);
                    stringName = driveFile.getName();
                }else if(storageHelper.isOneDriveMode()) {
                    OneDriveFile oneDriveFile = (OneDriveFile)file;
                    editor.putString("sync_folder_onedrive_path", path);
                    stringName = oneDriveFile.getName();
                }
            }

            // These two keys are what onCreate reads to restore the selection on the next launch.
            editor.putInt("last_sync_type", mode);
            editor.putString("sync_folder_last_name", stringName);
            AppUtils.applyPreferences(editor);

            syncPath = path;
            folderText.setText(modeName.append(stringName));
            startMergeButton.setEnabled(true);
        }else if(resultCode == RESULT_OK && requestCode == 999) {
            if(fileCallback != null) {
                final List result = (List) data.getSerializableExtra(FileChooserActivity.EXTRA_RESULTS);
                fileCallback.setEditDevicePath(((ChooserFile)result.get(0)).getAbsolutePath());
            }
        }else{
            // Every other result, including cancelled chooser results, is passed to storageHelper.
            storageHelper.onActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Asks for confirmation only while a sync is running and not yet cancelled. Like the
        // close menu item, confirming here sets cancelled before finishing.
        if(syncManager.isRunning() && !syncManager.cancelled) {
            AppUtils.showOkCancelDialog(this, getString(StringResourceIds.warn_merge_in_progress),
                    (dialog, which) -> {
                        syncManager.cancelled = true;
                        finishSync();
                        finish();
                    }, null);
        }else{
            super.onBackPressed();
        }
    }

    /**
     * Each box writes its in-memory value and its preference key together. The keys match those in
     * onSettingsChanged, so the inline layout and the settings dialog persist to the same
     * preferences.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if(buttonView == addNewSongsCheck) {
            options.addNewSongs = isChecked;
            setOption("add_new_songs", isChecked);
        }else if(buttonView == removeSongsCheck) {
            options.removeSongs = isChecked;
            setOption("remove_songs", isChecked);
        }else if(buttonView == metadataCheck) {
            options.syncSongMetadata = isChecked;
            setOption("sync_song_metadata", isChecked);
        }else if(buttonView == annotationsCheck) {
            options.syncAnnotations = isChecked;
            setOption("sync_annotations", isChecked);
        }else if(buttonView == midiCheck) {
            options.syncMidiCommands = isChecked;
            setOption("sync_midi", isChecked);
        }else if(buttonView == groupsCheck) {
            options.syncGroups = isChecked;
            setOption("sync_groups", isChecked);
        }else if(buttonView == notesCheck) {
            options.syncNotes = isChecked;
            setOption("sync_notes", isChecked);
        }else if(buttonView == textDisplayCheck) {
            options.syncTextDisplaySettings = isChecked;
            setOption("sync_text_display_settings", isChecked);
        }else if(buttonView == displayCheck) {
            options.syncDisplaySettings = isChecked;
            setOption("sync_display_settings", isChecked);
        }else if(buttonView == extraCheck) {
            // The last three boxes update activity fields rather than options; onCreate reads them
            // back directly from their keys.
            keepScreenOn = isChecked;
            setOption("keep_screen_on", isChecked);
        } else if(buttonView == checkUpdatedCheckBox) {
            checkUpdatedFiles = isChecked;
            setOption("check_updated_files", isChecked);
        } else if(buttonView == searchFilesCheckBox) {
            searchNewFiles = isChecked;
            setOption("search_new_files", isChecked);
        }
    }

    @Override
    public void onClick(View v) {
        // Resets syncTask before connecting so startSync can create a fresh task, then locks the
        // controls and shows the progress area for the run.
        if(v == startMergeButton) {
            syncTask = null;
            setControlsEnabled(false);
            startMergeButton.setEnabled(false);
            contentView.setVisibility(View.VISIBLE);
            if (storageHelper.connect(this,
                    this::startSync,
                    null)) {
                // In Drive mode this branch never starts the task; only the callback passed to
                // connect can. The syncTask check stops a second start if that callback already
                // ran.
                if (!storageHelper.isDriveMode() && syncTask == null)
                    startSync();
            }
        }else if(v == folderButton) {
            // Anchors the source menu to the button; a touch on the folder text opens the same
            // menu at the touch point instead.
            showSourceMenu(folderButton, 0, 0);
        }else if(v == settingsButton){
            // Opens the options dialog with this activity as its listener; onSettingsChanged then
            // persists whatever options holds, together with the three flags it receives.
            new SyncToFolderSettingsDialog(this, options, this,
                    keepScreenOn, checkUpdatedFiles, searchNewFiles).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created before anything else because the restore step below and every later pick set its
        // mode.
        storageHelper = new CloudFileManager(true);

        SharedPreferences settings = getSharedPreferences("sync_folder_settings", 0);
        // Preferences must be loaded before bindViews and setupListeners, because setupListeners
        // copies these values into the widgets.
        options.load(settings, true);
        keepScreenOn = settings.getBoolean("keep_screen_on", keepScreenOn);
        checkUpdatedFiles = settings.getBoolean("check_updated_files", checkUpdatedFiles);
        searchNewFiles = settings.getBoolean("search_new_files", searchNewFiles);

        bindViews();
        setupListeners();

        // Built after options is loaded, so the sync manager shares the loaded folderMappings and
        // the pendingItems list.
        syncManager = new FolderSync(this, options, appContext.database);
        syncManager.options.folderMappings = options.folderMappings;
        syncManager.pathMappings = pendingItems;


        // Restore the last sync type
        int lastSyncType = settings.getInt("last_sync_type", -1);
        // Restores only the three remote modes, using the same numbers as onActivityResult. For
        // example, type 2 with a saved Drive path and name "Charts" shows the Drive label followed
        // by ": Charts" and enables Start.
        if(lastSyncType == 1 || lastSyncType == 2 || lastSyncType == 4) {
            String lastSyncPath;
            if(lastSyncType == 1)
                lastSyncPath = settings.getString("sync_folder_dropbox_path", "");
            else if(lastSyncType == 2)
                lastSyncPath = settings.getString("sync_folder_drive_path", "");
            else
                lastSyncPath = settings.getString("sync_folder_onedrive_path", "");

            if(lastSyncPath.length() > 0) {
                String lastSyncName = settings.getString("sync_folder_last_name", "");
                // An empty saved name falls back to the path, so the label is never just the mode
                // prefix.
                if(lastSyncName.length() == 0)
                    lastSyncName = lastSyncPath;

                storageHelper.setMode(lastSyncType);
                StringBuilder modeName = new StringBuilder();
                if(storageHelper.isDropboxMode()) {
                    modeName.append("Dropbox: ");
                }else if(storageHelper.isDriveMode()) {
                    modeName.append(getString(StringResourceIds.ab_drive_file)).append(": ");
                }else if(storageHelper.isOneDriveMode()) {
                    modeName.append(getString(StringResourceIds.ab_one_drive_file)).append(": ");
                }

                modeName.append(lastSyncName);
                syncPath = lastSyncPath;
                folderText.setText(modeName.toString());
                startMergeButton.setEnabled(true);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Without an active, uncancelled sync the close item finishes at once; any other item
        // returns false and is left unhandled here.
        if(item.getItemId() == ViewIds.ab_close) {
            if(syncManager.isRunning() && !syncManager.cancelled) {
                AppUtils.showOkCancelDialog(this, getString(StringResourceIds.warn_merge_in_progress),
                        (dialog, which) -> {
                            syncManager.cancelled = true;
                            finishSync();
                            finish();
                        }, null);
            }else{
                finish();
            }
            return true;
        }
        return false;

    }

    @Override
    public void onPause() {
        // The wake lock is dropped while the activity is paused and taken again in onResume, but
        // only while a sync is running.
        if(syncManager != null && syncManager.isRunning())
            AppUtils.releaseWakeLock(wakeLock);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The null checks guard these lifecycle calls in case onCreate did not reach the point
        // where syncManager and storageHelper are assigned.
        if(syncManager != null && syncManager.isRunning())
            AppUtils.acquireWakeLock(wakeLock);
        // back from the Dropbox sign-in that Start began
        if(storageHelper != null)
            storageHelper.finishDropboxAuth();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Only ACTION_DOWN opens the menu, positioned at the raw screen coordinates; returning
        // false leaves the touch unconsumed.
        if(v == folderText) {
            if(event.getAction() == MotionEvent.ACTION_DOWN)
                showSourceMenu(null, event.getRawX(), event.getRawY());
        }
        return false;
    }

    @Override
    public void setTask(SyncMergeDialog task) {
        // Stores the dialog as configListener.
        this.configListener = task;
    }

    /**
     * Integer counterpart of setOption, writing to the same preferences file.
     */
    void saveIntPref(String key, int val) {
        SharedPreferences settings = getSharedPreferences("sync_folder_settings", 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(key, val);
        AppUtils.applyPreferences(editor);
    }

    @Override
    public void onSpinnerItemSelected(SpinnerWrapper spinnerWrapper, Spinner spinner, int position) {
        // Merge behaviour 1 or 3 hides the option group bound from topCbLayout. Remove-songs
        // visibility is recomputed because it depends on both spinners.
        if(spinnerWrapper == syncItem) {
            options.mergeBehavior = position;
            saveIntPref("merge_behavior", position);

            if (options.mergeBehavior == 1 || options.mergeBehavior == 3) {
                rootView.setVisibility(View.GONE);
            } else {
                rootView.setVisibility(View.VISIBLE);
            }

            removeSongsCheck.setVisibility(options.syncType == 2 || options.mergeBehavior == 2 ? View.GONE : View.VISIBLE);
        }else if(spinnerWrapper == syncTypeAdapter) {
            options.syncType = position;
            saveIntPref("sync_type", position);
            removeSongsCheck.setVisibility(options.syncType == 2 || options.mergeBehavior == 2 ? View.GONE : View.VISIBLE);
            // Sync type 2 forces removeSongs to false even if the hidden box stays checked. Other
            // types take the box's state again. This value is not written to preferences here.
            options.removeSongs = options.syncType != 2 && removeSongsCheck.isChecked();
        }
    }

    /**
     * In the spinner-less layout only the folder picker and folder text are toggled, since the
     * inline widgets were never bound.
     */
    protected void setControlsEnabled(boolean enabled) {
        if(syncTypeSpinner != null) {
            syncTypeSpinner.setEnabled(enabled);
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
            checkUpdatedCheckBox.setEnabled(enabled);
            searchFilesCheckBox.setEnabled(enabled);
            spinner.setEnabled(enabled);
        }
        folderButton.setEnabled(enabled);
        folderText.setEnabled(enabled);
    }

    @Override
    public void onSettingsChanged(boolean keepScreenOn, boolean checkUpdated, boolean searchNewFiles) {
        SharedPreferences settings = getSharedPreferences("sync_folder_settings", 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("sync_type", options.syncType);
        editor.putBoolean("add_new_songs", options.addNewSongs);
        editor.putBoolean("remove_songs", options.removeSongs);
        editor.putBoolean("sync_song_metadata", options.syncSongMetadata);
        editor.putBoolean("sync_annotations", options.syncAnnotations);
        editor.putBoolean("sync_midi", options.syncMidiCommands);
        editor.putBoolean("sync_groups", options.syncGroups);
        editor.putBoolean("sync_notes", options.syncNotes);
        editor.putBoolean("sync_text_display_settings", options.syncTextDisplaySettings);
        editor.putBoolean("sync_display_settings", options.syncDisplaySettings);
        editor.putInt("merge_behavior", options.mergeBehavior);

        editor.putBoolean("keep_screen_on", keepScreenOn);
        editor.putBoolean("check_updated_files", checkUpdated);
        editor.putBoolean("search_new_files", searchNewFiles);

        this.keepScreenOn = keepScreenOn;
        this.checkUpdatedFiles = checkUpdated;
        this.searchNewFiles = searchNewFiles;

        AppUtils.applyPreferences(editor);
    }

    /**
     * The item order fixes the indexes used by the click listener: 0 Dropbox, 1 Google Drive, 2
     * OneDrive.
     */
    void showSourceMenu(View anchorView, float x, float y) {
        ItemPickerDialog menu = new ItemPickerDialog(this);
        PickerItem dropBoxItem = new PickerItem();
        dropBoxItem.setLabel(getString(StringResourceIds.ab_dropbox_file));
        dropBoxItem.setIcon(AppUtils.getDrawableCompat(this, DrawableIds.ab_dropbox));
        PickerItem driveItem = new PickerItem();
        driveItem.setLabel(getString(StringResourceIds.ab_drive_file));
        driveItem.setIcon(AppUtils.getDrawableCompat(this, DrawableIds.ab_drive));
        PickerItem oneDriveItem = new PickerItem();
        oneDriveItem.setLabel(getString(StringResourceIds.ab_one_drive_file));
        oneDriveItem.setIcon(AppUtils.getDrawableCompat(this, DrawableIds.one_drive));
        menu.addItem(dropBoxItem);
        menu.addItem(driveItem);
        menu.addItem(oneDriveItem);

        menu.setOnItemClickListener((p,i,id) -> {
            if(i == 0)
                pickDropboxFolder();
            else if(i == 1)
                pickDriveFolder();
            else if(i == 2)
                pickOneDriveFolder();
        });
        // With a view it anchors to that view; otherwise it opens over the window's decor view at
        // the given touch coordinates, truncated to whole pixels.
        if(anchorView != null)
            menu.showAt(anchorView);
        else
            menu.showAt(getWindow().getDecorView(), (int)x, (int)y);
    }
}

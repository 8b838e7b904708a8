/*
 * Edits a SyncSettings object for sync to a folder. It uses sync type and merge behavior spinners
 * filled from folder-specific lists, plus two extra checkboxes, check-updated and search-files.
 * Its remove-songs box is hidden when either spinner is at position 2; setup applies this rule,
 * and SyncTypeSelectionListener and MergeBehaviorSelectionListener keep it current by reading this
 * dialog's package-private fields. onOk stores the spinner positions and content checkboxes in the
 * shared SyncSettings. It reports keep-screen-on, check-updated and search-files, which are not
 * SyncSettings fields, through FolderSettingsListener.
 */
package com.quabevel.mobilesheetspro.synclibrary;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import com.quabevel.mobilesheetspro.common.LayoutIds;
import com.quabevel.mobilesheetspro.common.ResourceIds;
import com.quabevel.mobilesheetspro.common.StringResourceIds;
import com.quabevel.mobilesheetspro.common.ViewIds;
import com.quabevel.mobilesheetspro.dialogs.DialogBase;
import com.quabevel.mobilesheetspro.storage.ViewUtils;

public class SyncToFolderSettingsDialog extends DialogBase {
    /**
     * Carries the three options that are not SyncSettings fields; onOk passes each box's checked
     * state.
     */
    public interface FolderSettingsListener {
        void onSettingsChanged(boolean keepScreenOn,
                               boolean checkUpdated,
                               boolean searchFiles);
    }

    SyncSettings settings;
    FolderSettingsListener listener;
    /**
     * Package-private so the two selection listeners can read both spinners and toggle
     * addNewSongsBox and removeSongsBox.
     */
    Spinner typeSpinner;
    CheckBox checkUpdatedBox;
    CheckBox searchFilesBox;
    CheckBox addNewSongsBox;
    CheckBox removeSongsBox;
    CheckBox syncMetadataBox;
    CheckBox annotationsBox;
    CheckBox midiCommandsBox;
    CheckBox groupsBox;
    CheckBox notesBox;
    CheckBox displaySettingsBox;
    CheckBox keepScreenOnBox;
    Spinner mergeBehaviorSpinner;
    /**
     * Starting states of the three boxes that are reported through the listener rather than stored
     * in SyncSettings.
     */
    boolean keepScreenOn;
    boolean checkUpdated;
    boolean searchFiles;

    /**
     * Stores its arguments only; no widget exists until setupContent runs.
     */
    public SyncToFolderSettingsDialog(Context context,
                                      SyncSettings initialSettings,
                                      FolderSettingsListener listener,
                                      boolean keepScreenOn,
                                      boolean checkUpdated,
                                      boolean searchFiles) {
        super(context, LayoutIds.sync_to_folder_settings_dialog);

        this.settings = initialSettings;
        this.listener = listener;
        this.keepScreenOn = keepScreenOn;
        this.checkUpdated = checkUpdated;
        this.searchFiles = searchFiles;
    }

    @Override
    protected void setupContent(View v, AlertDialog.Builder builder) {
        typeSpinner = v.findViewById(ViewIds.spinnerType);
        addNewSongsBox = v.findViewById(ViewIds.cbAddNewSongs);
        removeSongsBox = v.findViewById(ViewIds.cbRemoveSongs);
        syncMetadataBox = v.findViewById(ViewIds.cbSyncSongMetadata);
        annotationsBox = v.findViewById(ViewIds.cbSyncAnnotations);
        midiCommandsBox = v.findViewById(ViewIds.cbSyncMidiCommands);
        groupsBox = v.findViewById(ViewIds.cbSyncGroups);
        notesBox = v.findViewById(ViewIds.cbSyncNotes);
        displaySettingsBox = v.findViewById(ViewIds.cbSyncDisplaySettings);
        keepScreenOnBox = v.findViewById(ViewIds.cbKeepScreenOn);
        checkUpdatedBox = v.findViewById(ViewIds.cbCheckUpdated);
        searchFilesBox = v.findViewById(ViewIds.cbSearchFiles);
        mergeBehaviorSpinner = v.findViewById(ViewIds.spinnerMergeBehavior);

        // set up the spinner to offer the sync types
        ViewUtils.populateSpinner(context, typeSpinner, ResourceIds.sync_folder_types);
        // These spinners use the folder lists, not the sync_types and merge_behaviors lists of the
        // other dialogs, yet their positions go into the same syncType and mergeBehavior fields.
        ViewUtils.populateSpinner(context, mergeBehaviorSpinner, ResourceIds.merge_folder_behaviors);

        typeSpinner.setSelection(settings.syncType, true);
        addNewSongsBox.setChecked(settings.addNewSongs);
        removeSongsBox.setChecked(settings.removeSongs);
        syncMetadataBox.setChecked(settings.syncSongMetadata);
        annotationsBox.setChecked(settings.syncAnnotations);
        midiCommandsBox.setChecked(settings.syncMidiCommands);
        groupsBox.setChecked(settings.syncGroups);
        notesBox.setChecked(settings.syncNotes);
        displaySettingsBox.setChecked(settings.syncDisplaySettings);
        keepScreenOnBox.setChecked(keepScreenOn);
        checkUpdatedBox.setChecked(checkUpdated);
        searchFilesBox.setChecked(searchFiles);
        mergeBehaviorSpinner.setSelection(settings.mergeBehavior, true);

        // The same rule the two listeners apply later. Merge 1 or 3 hides add-new-songs, and merge
        // 2 or type 2 hides remove-songs; for example, merge 0 with type 2 hides it.
        if (settings.mergeBehavior == 1 || settings.mergeBehavior == 3)
            addNewSongsBox.setVisibility(View.GONE);
        removeSongsBox.setVisibility(settings.mergeBehavior != 2 && settings.syncType != 2 ? View.VISIBLE : View.GONE);

        // Each spinner's listener also checks the other spinner, so a change to either one keeps
        // remove-songs matching both.
        typeSpinner.setOnItemSelectedListener(new SyncTypeSelectionListener(this));
        mergeBehaviorSpinner.setOnItemSelectedListener(new MergeBehaviorSelectionListener(this));
    }

    @Override
    protected String getTitle() {
        return context.getString(StringResourceIds.ab_settings);
    }

    @Override
    protected void onOk() {
        // Hidden boxes are still read, so their last checked state is saved.
        settings.syncType = typeSpinner.getSelectedItemPosition();
        settings.addNewSongs = addNewSongsBox.isChecked();
        settings.removeSongs = removeSongsBox.isChecked();
        settings.syncSongMetadata = syncMetadataBox.isChecked();
        settings.syncAnnotations = annotationsBox.isChecked();
        settings.syncMidiCommands = midiCommandsBox.isChecked();
        settings.syncGroups = groupsBox.isChecked();
        settings.syncNotes = notesBox.isChecked();
        settings.syncDisplaySettings = displaySettingsBox.isChecked();
        settings.mergeBehavior = mergeBehaviorSpinner.getSelectedItemPosition();

        // With a null listener the three extra options are dropped, but SyncSettings is updated
        // either way.
        if (listener != null) {
            listener.onSettingsChanged(keepScreenOnBox.isChecked(),
                    checkUpdatedBox.isChecked(),
                    searchFilesBox.isChecked());
        }
    }
}

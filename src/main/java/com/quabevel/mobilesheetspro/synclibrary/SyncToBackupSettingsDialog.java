/*
 * Edits a SyncSettings object for a backup sync. It offers the same content checkboxes as the
 * device dialog and a merge behavior spinner, but no sync type spinner, so syncType is neither
 * shown nor changed. setupContent copies the settings into the widgets and attaches
 * BackupMergeBehaviorListener, which keeps checkbox visibility matched to the merge spinner. onOk
 * writes the widgets back into the same SyncSettings and passes keep-screen-on to
 * BackupSettingsListener.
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

public class SyncToBackupSettingsDialog extends DialogBase {
    /**
     * Receives the keep-screen-on choice, the only value onOk does not store in SyncSettings.
     */
    public interface BackupSettingsListener {
        void onKeepScreenOnChanged(boolean value);
    }

    /**
     * The caller's instance, which onOk edits in place.
     */
    SyncSettings settings;
    BackupSettingsListener listener;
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
     * Starting state of the keep-screen-on box.
     */
    boolean keepScreenOn;

    /**
     * Stores its arguments only; the widgets are bound later in setupContent.
     */
    public SyncToBackupSettingsDialog(Context context,
                                      SyncSettings initialSettings,
                                      BackupSettingsListener listener,
                                      boolean keepScreenOn) {
        super(context, LayoutIds.sync_to_backup_settings_dialog);

        this.settings = initialSettings;
        this.listener = listener;
        this.keepScreenOn = keepScreenOn;
    }

    @Override
    protected void setupContent(View v, AlertDialog.Builder builder) {
        addNewSongsBox = v.findViewById(ViewIds.cbAddNewSongs);
        removeSongsBox = v.findViewById(ViewIds.cbRemoveSongs);
        syncMetadataBox = v.findViewById(ViewIds.cbSyncSongMetadata);
        annotationsBox = v.findViewById(ViewIds.cbSyncAnnotations);
        midiCommandsBox = v.findViewById(ViewIds.cbSyncMidiCommands);
        groupsBox = v.findViewById(ViewIds.cbSyncGroups);
        notesBox = v.findViewById(ViewIds.cbSyncNotes);
        displaySettingsBox = v.findViewById(ViewIds.cbSyncDisplaySettings);
        keepScreenOnBox = v.findViewById(ViewIds.cbKeepScreenOn);
        mergeBehaviorSpinner = v.findViewById(ViewIds.spinnerMergeBehavior);

        // set up the spinner to offer the merge behaviors
        ViewUtils.populateSpinner(context, mergeBehaviorSpinner, ResourceIds.merge_behaviors);

        addNewSongsBox.setChecked(settings.addNewSongs);
        removeSongsBox.setChecked(settings.removeSongs);
        syncMetadataBox.setChecked(settings.syncSongMetadata);
        annotationsBox.setChecked(settings.syncAnnotations);
        midiCommandsBox.setChecked(settings.syncMidiCommands);
        groupsBox.setChecked(settings.syncGroups);
        notesBox.setChecked(settings.syncNotes);
        displaySettingsBox.setChecked(settings.syncDisplaySettings);
        keepScreenOnBox.setChecked(keepScreenOn);
        mergeBehaviorSpinner.setSelection(settings.mergeBehavior, true);

        // Merge positions 1 and 3 hide add-new-songs. Remove-songs starts hidden when merge is 2,
        // and also when the stored syncType is 2, even though this dialog has no control for
        // syncType.
        if (settings.mergeBehavior == 1 || settings.mergeBehavior == 3)
            addNewSongsBox.setVisibility(View.GONE);
        removeSongsBox.setVisibility(settings.mergeBehavior != 2 && settings.syncType != 2 ? View.VISIBLE : View.GONE);

        // Attached after the starting state is set; from then on the listener updates visibility
        // on each merge selection.
        mergeBehaviorSpinner.setOnItemSelectedListener(new BackupMergeBehaviorListener(this));
    }

    @Override
    protected String getTitle() {
        return context.getString(StringResourceIds.ab_settings);
    }

    @Override
    protected void onOk() {
        // Hidden boxes are read too, so their last checked state is saved. syncType keeps its
        // previous value.
        settings.addNewSongs = addNewSongsBox.isChecked();
        settings.removeSongs = removeSongsBox.isChecked();
        settings.syncSongMetadata = syncMetadataBox.isChecked();
        settings.syncAnnotations = annotationsBox.isChecked();
        settings.syncMidiCommands = midiCommandsBox.isChecked();
        settings.syncGroups = groupsBox.isChecked();
        settings.syncNotes = notesBox.isChecked();
        settings.syncDisplaySettings = displaySettingsBox.isChecked();
        settings.mergeBehavior = mergeBehaviorSpinner.getSelectedItemPosition();

        // With a null listener the keep-screen-on choice is dropped.
        if (listener != null) {
            listener.onKeepScreenOnChanged(keepScreenOnBox.isChecked());
        }
    }
}

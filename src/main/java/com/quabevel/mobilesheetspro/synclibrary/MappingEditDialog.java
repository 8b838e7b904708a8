/*
 * Dialog for adding or editing one folder mapping, made of a device path and a backup path. The
 * three-argument constructor creates a new mapping and reports it through onAdd with fresh pairs.
 * The five-argument constructor edits the given pairs, writing their second values in place before
 * onUpdate. When the context is an Activity, the device path field takes no typing; touching it
 * opens a directory chooser, and the chosen path comes back through setDevicePath. OK starts
 * enabled only when both fields hold text.
 */
package com.quabevel.mobilesheetspro.synclibrary;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.quabevel.mobilesheetspro.common.LayoutIds;
import com.quabevel.mobilesheetspro.common.StringResourceIds;
import com.quabevel.mobilesheetspro.common.ViewIds;
import com.quabevel.mobilesheetspro.dialogs.DialogBase;
import com.quabevel.mobilesheetspro.export.FileUtils;

import group.pals.android.lib.ui.filechooser.services.FileChooserModes;

public class MappingEditDialog extends DialogBase {
    /**
     * Non-null in edit mode; onOk changes these pairs directly.
     */
    StringPair originalMapping;
    StringPair originalBackupMapping;

    EditText devicePathEdit;
    EditText backupPathEdit;

    MappingEditListener listener;

    Activity activity;

    Button okButton;

    String backupLabelText;

    public MappingEditDialog(Context context,
                             MappingEditListener listener,
                             String backupLabelText)
    {
        super(context, LayoutIds.backup_folder_mapping_dialog);
        this.listener = listener;
        this.backupLabelText = backupLabelText;
    }

    public MappingEditDialog(Context context,
                             StringPair originalMapping,
                             StringPair originalBackupMapping,
                             MappingEditListener listener,
                             String backupLabelText)
    {
        super(context, LayoutIds.backup_folder_mapping_dialog);
        this.originalMapping = originalMapping;
        this.originalBackupMapping = originalBackupMapping;
        this.listener = listener;
        this.backupLabelText = backupLabelText;
    }

    @Override
    protected String getTitle() {
        return context.getString(StringResourceIds.folder_mappings);
    }

    @Override
    protected void setupContent(View content, AlertDialog.Builder builder) {
        devicePathEdit = (EditText)content.findViewById(ViewIds.editDevicePath);
        backupPathEdit = (EditText)content.findViewById(ViewIds.editBackupPath);
        if(originalMapping != null) {
            devicePathEdit.setText(originalMapping.getSecond());
            // Edit mode needs the backup pair passed together with the device pair.
            backupPathEdit.setText(originalBackupMapping.getSecond());
        }

        if(context instanceof Activity) {
            activity = (Activity)context;
            // A null key listener blocks typing, while the field stays focusable.
            devicePathEdit.setKeyListener(null);
            devicePathEdit.setFocusable(true);
            devicePathEdit.setOnTouchListener((view, motionEvent) -> {
                // Acting only when the finger lifts makes one tap open the chooser once.
                if(motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    String path = devicePathEdit.getText().toString();
                    if(path.length() == 0) {
                        // With an empty field, the chooser starts from the folder last saved under
                        // "lastMappingPath", run through getStoragePathOrDefault.
                        path = FileUtils.getPreference(context, "lastMappingPath", "");
                        path = FileUtils.getStoragePathOrDefault(context, path);
                    }

                    // The chooser starts with request code 999 in a mode that selects directories.
                    FileUtils.startChooserWithMode(activity, 999, path,
                            null, FileChooserModes.SelectionMode.DirectoriesAndViewFiles,
                            false, null, 0, false, false);
                }
                // Returning false lets the view go on handling the touch itself.
                return false;
            });
            devicePathEdit.addTextChangedListener(new DevicePathWatcher(this));
            backupPathEdit.addTextChangedListener(new BackupPathWatcher(this));
        }

        if(backupLabelText != null && backupLabelText.length() > 0) {
            TextView backupLabel = (TextView)content.findViewById(ViewIds.backup_path_label);
            backupLabel.setText(backupLabelText);
        }
    }

    @Override
    protected void onShown() {
        // The positive button exists only once the dialog is shown, so it is looked up here rather
        // than in setupContent.
        okButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        okButton.setEnabled(devicePathEdit.length() > 0 && backupPathEdit.length() > 0);
    }

    @Override
    protected void onOk() {
        if(listener != null) {
            if (originalMapping != null) {
                // Edit mode changes the pairs in place, so any list holding them sees the new
                // paths.
                originalMapping.setSecond(devicePathEdit.getText().toString());
                originalBackupMapping.setSecond(backupPathEdit.getText().toString());
                listener.onUpdate(originalMapping, originalBackupMapping);
            } else {
                // New mode: first values are left empty for the listener to assign.
                listener.onAdd(new StringPair("", devicePathEdit.getText().toString()),
                        new StringPair("", backupPathEdit.getText().toString()));
            }
        }
    }

    public void setDevicePath(String path) {
        devicePathEdit.setText(path);
        // The path is saved under "lastMappingPath" so the next empty field starts there.
        FileUtils.savePathPreference(context, path, "lastMappingPath");
    }

    public interface MappingEditListener
    {
        void onAdd(StringPair devicePath, StringPair backupPath);
        void onUpdate(StringPair devicePath, StringPair backupPath);
    }
}

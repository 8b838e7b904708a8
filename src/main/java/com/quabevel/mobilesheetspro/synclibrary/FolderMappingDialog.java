/*
 * Edits one name and path pair: an existing StringPair is changed in place, and a new one is
 * handed to the listener. When the dialog is shown from an Activity, the path field becomes a tap
 * target that opens a folder chooser. The chosen path comes back through setPath, which also saves
 * it as the starting point for the next empty field. onShown enables OK only when both fields hold
 * text, and onOk reports the result through MappingListener.
 */
package com.quabevel.mobilesheetspro.synclibrary;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.quabevel.mobilesheetspro.common.LayoutIds;
import com.quabevel.mobilesheetspro.common.StringResourceIds;
import com.quabevel.mobilesheetspro.common.ViewIds;
import com.quabevel.mobilesheetspro.dialogs.DialogBase;
import com.quabevel.mobilesheetspro.export.FileUtils;

import group.pals.android.lib.ui.filechooser.services.FileChooserModes;

public class FolderMappingDialog extends DialogBase {

    // the mapping being edited, or null when a new mapping is created
    StringPair mapping;

    EditText nameField;
    EditText pathField;

    Button okButton;

    Activity activity;

    MappingListener listener;

    public FolderMappingDialog(Context context, MappingListener listener) {
        super(context, LayoutIds.folder_mapping_dialog);
        this.listener = listener;
    }

    public FolderMappingDialog(Context context, StringPair folderPair, MappingListener listener) {
        super(context, LayoutIds.folder_mapping_dialog);
        this.mapping = folderPair;
        this.listener = listener;
    }

    @Override
    protected void setupContent(View parent, AlertDialog.Builder b) {
        nameField = (EditText) parent.findViewById(ViewIds.editName);
        pathField = (EditText) parent.findViewById(ViewIds.editPath);

        // Prefills from the pair being edited; a new mapping starts with both fields empty.
        if (mapping != null) {
            nameField.setText(mapping.getFirst());
            pathField.setText(mapping.getSecond());
        }

        // The folder chooser needs an Activity to start from. With any other context the path
        // stays a plain editable field.
        if (context instanceof Activity) {
            activity = (Activity) context;

            // pathField should act more like a button than an edit field
            pathField.setKeyListener(null);
            pathField.setFocusable(true);
            pathField.setOnTouchListener((v, event) -> {
                // Only the release of a touch opens the chooser, so one tap starts it once instead
                // of on both press and release.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    String initialPath = pathField.getText().toString();
                    // An empty field starts the chooser at the last path saved by setPath, passed
                    // through getStoragePathOrDefault.
                    if (initialPath.length() == 0) {
                        initialPath = FileUtils.getPreference(context, "lastMappingPath", "");
                        initialPath = FileUtils.getStoragePathOrDefault(context, initialPath);
                    }
                    FileUtils.startChooserWithMode(activity, 999, initialPath, null, FileChooserModes.SelectionMode.DirectoriesAndViewFiles, false, null, 0, false, false);
                }
                // Returning false leaves the touch to the field's own handling, such as taking
                // focus.
                return false;
            });

        }
        pathField.addTextChangedListener(new PathTextWatcher(this));
        nameField.addTextChangedListener(new NameTextWatcher(this));
    }

    @Override
    protected String getTitle() {
        return context.getString(StringResourceIds.folder_mappings);
    }

    @Override
    protected void onShown() {
        // okButton is read here because the positive button exists only once the dialog is shown.
        okButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);

        okButton.setEnabled(nameField.length() > 0 && pathField.length() > 0);
    }

    @Override
    protected void onOk() {
        // With no listener nothing happens, not even the in-place edit of an existing pair.
        if (listener != null) {
            if (mapping != null) {
                // The pair is changed in place, so any list holding it already has the new values
                // when onMappingUpdated is called.
                mapping.setFirst(nameField.getText().toString());
                mapping.setSecond(pathField.getText().toString());
                listener.onMappingUpdated(mapping);
            } else {
                listener.onMappingAdded(new StringPair(nameField.getText().toString(), pathField.getText().toString()));
            }
        }
    }

    public void setPath(String path) {
        // pathField is assigned in setupContent, so this must run after the dialog's content has
        // been built.
        pathField.setText(path);
        FileUtils.savePathPreference(context, path, "lastMappingPath");
    }

    public interface MappingListener {
        void onMappingAdded(StringPair mapping);
        void onMappingUpdated(StringPair mapping);
    }
    
}

/*
 * Asks for a new file name. When shown, it proposes a free name of the form base(n).ext in the
 * same folder, and a delayed watcher keeps OK usable only for a new name and the neutral replace
 * button only for a taken one. Both buttons end in onOk, which hands the callback a File in the
 * original folder; cancelling reports onCancel instead.
 */
package com.quabevel.mobilesheetspro.dialogs;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.quabevel.mobilesheetspro.common.LayoutIds;
import com.quabevel.mobilesheetspro.common.StringResourceIds;
import com.quabevel.mobilesheetspro.common.ViewIds;
import com.quabevel.mobilesheetspro.export.FileUtils;
import com.quabevel.mobilesheetspro.storage.AppUtils;

import java.io.File;

public class RenameDialog extends DialogBase {
    final String originalName;
    final File file;
    EditText nameEdit;
    RenameCallback callback;
    /**
     * The folder of the file, from getParent; every candidate path is this folder plus "/" plus a
     * name.
     */
    String parentPath;

    public RenameDialog(Context context, String originalName, File file, RenameCallback callback) {
        super(context, LayoutIds.name_dialog_layout);
        this.originalName = originalName;
        this.file = file;
        this.callback = callback;

        parentPath = this.file.getParent();
    }

    @Override
    protected void setupContent(final View view, AlertDialog.Builder builder) {
        nameEdit = (EditText) view.findViewById(ViewIds.nameEditText);

        builder.setNeutralButton(context.getString(StringResourceIds.replace), (dialog, which) -> onOk());
    }

    @Override
    protected String getTitle() {
        return originalName;
    }

    @Override
    protected void onCancel() {
        if (callback != null) {
            callback.onCancel();
        }
    }

    @Override
    protected void onShown() {
        // suggest a different filename
        try {
            // Numbering starts at 1 and rises until no file exists with that name. For example,
            // for score.pdf with score(1).pdf present, the suggestion is score(2).pdf.
            int num = 1;
            final String ext = FileUtils.getFileExtension(file);
            final String baseName = FileUtils.getBaseName(file.getName(), false);
            while (true) {
                String newPath = parentPath + "/" + baseName + "(" + num + ")." + ext;
                File newFile = new File(newPath);
                if (!newFile.exists()) {
                    nameEdit.setText(newFile.getName());
                    break;
                }
                ++num;
            }
        } catch (Exception ex) {
            // On any failure, the dialog closes before the watcher is attached.
            AppUtils.showLongToast(context, "Duplicate filename. Unable to generate different suggestion. Please rename file.");
            dialog.dismiss();
            return;
        }

        final Button button = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
        // The replace button starts disabled because the suggested name does not exist yet; after
        // each edit, the watcher updates both buttons.
        button.setEnabled(false);
        final Button okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        ButtonEnableWatcher textWatcher = new ButtonEnableWatcher(this, 250, okButton, button);
        nameEdit.addTextChangedListener(textWatcher);
        nameEdit.setSelection(nameEdit.length());
    }

    @Override
    protected void onOk() {
        if (callback != null) {
            callback.onRenamed(new File(parentPath + "/" + nameEdit.getText().toString()));
        }
    }

    @Override
    protected void onDialogCreated(AlertDialog dialog) {
        // Cancelling by the back key or by touching outside the dialog also reports onCancel to
        // the callback.
        dialog.setOnCancelListener(dialogInterface -> {
            if (RenameDialog.this.callback != null) {
                RenameDialog.this.callback.onCancel();
            }
        });
    }

    boolean checkNameExists(String name) {
        String newPath = parentPath + "/" + name;
        File newFile = new File(newPath);
        if (newFile.exists()) {
            // Sets an error on the name field as a side effect, so the watcher's check also shows
            // the user why OK is disabled.
            nameEdit.setError(context.getString(StringResourceIds.file_exists));
            return true;
        }
        return false;
    }

    public interface RenameCallback {
        void onRenamed(File newFile);

        void onCancel();
    }
}

package com.quabevel.mobilesheetspro.synclibrary;

import android.text.Editable;

import com.quabevel.mobilesheetspro.ui.common.SimpleTextWatcher;

/** After an edit of the path, OK is enabled only while both fields hold text. */
class PathTextWatcher extends SimpleTextWatcher {
    final FolderMappingDialog dialog;

    PathTextWatcher(FolderMappingDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (dialog.okButton != null)
            dialog.okButton.setEnabled(dialog.nameField.length() > 0 && dialog.pathField.length() > 0);
    }
}

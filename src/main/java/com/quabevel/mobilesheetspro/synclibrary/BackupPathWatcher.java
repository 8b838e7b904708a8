package com.quabevel.mobilesheetspro.synclibrary;

import android.text.Editable;

import com.quabevel.mobilesheetspro.ui.common.SimpleTextWatcher;

/** After an edit of the backup path, OK is enabled only while both fields hold text. */
class BackupPathWatcher extends SimpleTextWatcher {
    final MappingEditDialog dialog;

    BackupPathWatcher(MappingEditDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (dialog.okButton != null)
            dialog.okButton.setEnabled(dialog.devicePathEdit.length() > 0 && dialog.backupPathEdit.length() > 0);
    }
}

package com.quabevel.mobilesheetspro.synclibrary;

import android.text.Editable;

import com.quabevel.mobilesheetspro.ui.common.SimpleTextWatcher;

/** After an edit of the device path, OK is enabled only while both fields hold text. */
class DevicePathWatcher extends SimpleTextWatcher {
    final MappingEditDialog dialog;

    DevicePathWatcher(MappingEditDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (dialog.okButton != null)
            dialog.okButton.setEnabled(dialog.devicePathEdit.length() > 0 && dialog.backupPathEdit.length() > 0);
    }
}

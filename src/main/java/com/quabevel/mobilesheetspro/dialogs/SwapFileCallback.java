/*
 * Resumes a file swap after a rename dialog finishes: it stores the renamed file in the owning
 * dialog and restarts performSwap. Cancel does nothing, so the swap stays abandoned.
 */
package com.quabevel.mobilesheetspro.dialogs;

import java.io.File;

class SwapFileCallback implements RenameDialog.RenameCallback {
    final SwapFileDialog owner;

    SwapFileCallback(SwapFileDialog dialog) {
        this.owner = dialog;
    }

    @Override
    public void onRenamed(File newFile) {
        this.owner.newFile = newFile;
        this.owner.performSwap();
    }

    @Override
    public void onCancel() {

    }
}

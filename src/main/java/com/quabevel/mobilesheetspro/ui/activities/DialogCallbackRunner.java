/*
 * Adapts a ConfirmDeleteDialog confirmation to a plain Runnable. Confirming runs the Runnable if
 * one was given and ignores the object and both flags passed in.
 */
package com.quabevel.mobilesheetspro.ui.activities;

import com.quabevel.mobilesheetspro.dialogs.ConfirmDeleteDialog;

class DialogCallbackRunner implements ConfirmDeleteDialog.DeleteConfirmListener {
    final SongMetadataFields fields;
    final Runnable runnable;

    DialogCallbackRunner(SongMetadataFields fields, Runnable runnable) {
        this.fields = fields;
        this.runnable = runnable;
    }

    @Override
    public String getMessage(Object object) {
        // No message is built for a target, and null is returned for all of them.
        return null;
    }

    @Override
    public void onConfirm(Object object, boolean singleEntry, boolean multipleEntries) {
        if (runnable != null) {
            runnable.run();
        }
    }
}

package com.quabevel.mobilesheetspro.ui.editor;

import com.quabevel.mobilesheetspro.storage.AppUtils;

/**
 * Ends the wait for the keyboard's answer to the registration query when none came in time: both
 * waiting flags are cleared, so a late reply is ignored, and the progress dialog closes.
 */
class RegistrationTimeoutRunnable implements Runnable {
    final SongEditorMidiFragment owner;

    RegistrationTimeoutRunnable(SongEditorMidiFragment owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.awaitingRegistration = false;
        owner.awaitingResponse = false;
        if (owner.progressDialog != null) {
            AppUtils.dismissSafely(owner.progressDialog);
            owner.progressDialog = null;
        }
    }
}

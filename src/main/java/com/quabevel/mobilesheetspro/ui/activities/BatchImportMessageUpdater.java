/*
 * Copies BatchImportActivity's progressMessage into its progressDialog when run, reading the field
 * at that moment rather than when the runnable was built.
 */
package com.quabevel.mobilesheetspro.ui.activities;

class BatchImportMessageUpdater implements Runnable {
    final BatchImportActivity activity;

    BatchImportMessageUpdater(BatchImportActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.progressDialog.setMessage(activity.progressMessage);
    }
}

package com.quabevel.mobilesheetspro.export;

import group.pals.android.lib.ui.filechooser.ka;

/**
 * a lets doInBackground stop waiting; b cancels the task without interrupting it.
 */
class ChooserReadyListener implements ka.a_2 {
    final DriveDownloadTask task;

    ChooserReadyListener(DriveDownloadTask task) {
        this.task = task;
    }

    @Override
    public void a(ka authManager) {
        task.chooserReady = true;
    }

    @Override
    public void b(ka authManager) {
        task.cancel(false);
    }
}

package com.quabevel.mobilesheetspro.export;

import group.pals.android.lib.ui.filechooser.ka;

/**
 * a marks the uploader ready; b only sets its cancelled flag.
 */
class UploadChooserListener implements ka.a_2 {
    final CloudTransferManager uploader;

    UploadChooserListener(CloudTransferManager uploader) {
        this.uploader = uploader;
    }

    @Override
    public void a(ka authManager) {
        uploader.ready = true;
    }

    @Override
    public void b(ka authManager) {
        uploader.cancelled = true;
    }
}

/*
 * Passes each progress value from the cloud transfer manager, unchanged, to
 * ExportUploadTask.reportProgress for the task given at construction.
 */
package com.quabevel.mobilesheetspro.export;

public final class ZoomListener implements CloudTransferManager.ProgressListener {
    private final ExportUploadTask task;

    public ZoomListener(ExportUploadTask task) {
        this.task = task;
    }

    @Override
    public final void onProgress(double d) {
        ExportUploadTask.reportProgress(task, d);
    }
}

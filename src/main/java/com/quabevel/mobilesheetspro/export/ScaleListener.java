/*
 * Passes each progress value from the remote uploader, unchanged, to ExportTask.reportProgress for
 * the task given at construction.
 */
package com.quabevel.mobilesheetspro.export;

public final class ScaleListener implements RemoteUploader.ProgressListener {
    private final ExportTask task;

    public ScaleListener(ExportTask task) {
        this.task = task;
    }

    @Override
    public final void onProgress(double d) {
        ExportTask.reportProgress(task, d);
    }
}

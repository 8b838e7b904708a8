/*
 * Forwards CloudTransferManager progress fractions to ExportTask.reportProgress, so they show as
 * progress of the task given at construction.
 */
package com.quabevel.mobilesheetspro.export;

public final class ImportProgressRelay implements CloudTransferManager.ProgressListener {
    private final ExportTask exporter;

    public ImportProgressRelay(ExportTask exporter) {
        this.exporter = exporter;
    }

    @Override
    public final void onProgress(double fraction) {
        ExportTask.reportProgress(exporter, fraction);
    }
}

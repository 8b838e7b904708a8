/*
 * Forwards upload progress fractions from RemoteUploader to ExportTask.reportProgress for the
 * export task given at construction.
 */
package com.quabevel.mobilesheetspro.export;

public final class ExportProgressRelay implements RemoteUploader.ProgressListener {
    private final ExportTask exporter;

    public ExportProgressRelay(ExportTask exporter) {
        this.exporter = exporter;
    }

    @Override
    public final void onProgress(double fraction) {
        ExportTask.reportProgress(exporter, fraction);
    }
}

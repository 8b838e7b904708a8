/*
 * Relays each CloudTransferManager progress fraction to ExportTask.reportProgress for the export
 * task this relay was built with.
 */
package com.quabevel.mobilesheetspro.export;

public final class SyncProgressRelay implements CloudTransferManager.ProgressListener {
    private final ExportTask exporter;

    public SyncProgressRelay(ExportTask exporter) {
        this.exporter = exporter;
    }

    @Override
    public final void onProgress(double fraction) {
        ExportTask.reportProgress(exporter, fraction);
    }
}

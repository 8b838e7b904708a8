/*
 * Builds one PDF from the print job's songs on a background thread, then opens the print dialog
 * activity on it. A cancellable progress dialog is shown during export. Cancelling it sets a flag
 * that the exporter polls and that the song loop checks after each handle. The file goes to the
 * cache directory under the print job name, and its path is stored on the print job before export
 * starts. A null result is shown as a creation error.
 */
package com.quabevel.mobilesheetspro.actions;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.quabevel.mobilesheetspro.common.BackgroundTask;
import com.quabevel.mobilesheetspro.common.StringResourceIds;
import com.quabevel.mobilesheetspro.database.PdfHandle;
import com.quabevel.mobilesheetspro.database.Song;
import com.quabevel.mobilesheetspro.export.FileUtils;
import com.quabevel.mobilesheetspro.export.PdfExporter;
import com.quabevel.mobilesheetspro.storage.AppUtils;
import com.quabevel.mobilesheetspro.ui.activities.PrintDialogActivity;

import java.io.File;

class PrintPdfTask extends BackgroundTask<Void, Void, File> {
    /**
     * The print job being built: it supplies the activity, songs, annotation cache and job name,
     * and receives the document path.
     */
    final com.quabevel.mobilesheetspro.actions.PdfExporter printer;
    /**
     * Set on the UI thread when the progress dialog is cancelled and read by the export running in
     * doInBackground.
     */
    boolean cancelled = false;
    ProgressDialog progressDialog;

    PrintPdfTask(com.quabevel.mobilesheetspro.actions.PdfExporter printer) {
        this.printer = printer;
    }

    @Override
    protected void onPreExecute() {
        // Indeterminate and cancellable. Its cancel listener passes false to cancel, so the
        // running export is stopped through the cancelled flag.
        progressDialog = ProgressDialog.show(this.printer.activity,
                this.printer.activity.getString(StringResourceIds.print_creating_doc_title),
                this.printer.activity.getString(StringResourceIds.print_creating_doc_msg), true, true,
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        cancelled = true;
                        cancel(false);
                    }
                });
    }

    @Override
    protected File doInBackground(Void... params) {
        File cacheDir = FileUtils.getCacheDirectory(this.printer.activity);
        File destFile = new File(cacheDir.getAbsolutePath(), this.printer.printJobName);
        // The path is stored before exporting, so the print job knows where the file will be
        // written.
        this.printer.documentPath = destFile.getAbsolutePath();
        PdfExporter exporter = new PdfExporter(this.printer.activity, this.printer.annotationCache);
        PdfExporter.ExportOptions options = new PdfExporter.ExportOptions();
        exporter.setCancellable(new PdfExporter.Cancellable() {
            @Override
            public boolean isCancelled() {
                return cancelled;
            }
        });
        // All songs go into one file at export index 0, with annotations, and with each song's
        // page order, rotation and crop applied.
        options.singleFile = true;
        options.includeAnnotations = true;
        options.exportIndex = 0;
        options.applyPageOrder = true;
        options.applyRotation = true;
        options.applyCrop = true;
        exporter.setOptions(options);

        exporter.initSession(this.printer.documentPath);
        // Each PDF handle of each song is appended in order. A failed part or a cancel ends the
        // session and returns null instead of the file.
        for(Song song : this.printer.songs) {
            for(PdfHandle handle : song.songs) {
                if(!exporter.exportPages(song, handle, 2, 0, this.printer.documentPath)) {
                    exporter.endSession();
                    return null;
                }

                if(this.cancelled) {
                    exporter.endSession();
                    return null;
                }
            }
        }

        // The session is ended on every exit path.
        exporter.endSession();

        return destFile;
    }

    @Override
    protected void onPostExecute(File file) {
        // The progress dialog is always dismissed; nothing else is shown once the activity is
        // finishing.
        if(this.progressDialog != null) {
            AppUtils.dismissSafely(this.progressDialog);
        }

        // A finishing activity gets no new dialog or activity.
        if(this.printer.activity.isFinishing()) {
            return;
        }

        if(file != null) {
            try {
                // The PDF is passed to the print dialog activity as a file URI with the job name
                // as title; if starting it throws, the exception text is shown.
                Intent printIntent = new Intent(this.printer.activity, PrintDialogActivity.class);
                Uri uri = Uri.fromFile(file);
                printIntent.setDataAndType(uri, "application/pdf");
                printIntent.putExtra("title", this.printer.printJobName);
                this.printer.activity.startActivity(printIntent);
            } catch (Exception e) {
                AppUtils.showMessageDialog(this.printer.activity, e.toString());
            }
        } else {
            AppUtils.showMessageDialog(this.printer.activity, this.printer.activity.getString(StringResourceIds.print_creation_failed));
        }
    }
}

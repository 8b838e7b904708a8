/*
 * Exports the songs held by a ShareHandler to PDF files on a background thread, then fires the
 * share intent with URIs for the results. onPreExecute shows a cancellable progress dialog and
 * fixes one output path when files are joined or the name was edited. doInBackground creates the
 * output directories and walks every file of every song, either keeping its source path or
 * rendering it through PdfExporter. onPostExecute turns the collected paths into URIs and starts
 * the share activity. The volatile cancelled flag is shared between the dialog's cancel callback
 * on the UI thread and the export loop.
 */
package com.quabevel.mobilesheetspro.actions;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.quabevel.mobilesheetspro.common.BackgroundTask;
import com.quabevel.mobilesheetspro.common.StringResourceIds;
import com.quabevel.mobilesheetspro.export.DocumentIo;
import com.quabevel.mobilesheetspro.database.PdfHandle;
import com.quabevel.mobilesheetspro.database.Song;
import com.quabevel.mobilesheetspro.dialogs.ShareDialog;
import com.quabevel.mobilesheetspro.export.FileUtils;
import com.quabevel.mobilesheetspro.export.PdfExporter;
import com.quabevel.mobilesheetspro.settings.StorageSettings;
import com.quabevel.mobilesheetspro.storage.AppUtils;
import com.quabevel.mobilesheetspro.storage.DeviceCapabilities;
import com.quabevel.mobilesheetspro.storage.SafFileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/*
 * Helper to perform the share export in the background and then launch the sharing intent 
 */
class ShareExportTask extends BackgroundTask<Void, Integer, Boolean> {
    ProgressDialog progressDialog;
    /**
     * Set from the dialog's cancel listener on the UI thread and polled by the export loop and by
     * the exporter's cancel check, hence volatile.
     */
    volatile boolean cancelled = false;
    final ShareHandler owner;
    final PdfExporter.ExportOptions exportOptions;
    final ShareDialog.ShareOptions shareOptions;
    /**
     * Maps canonical paths to Boolean and is created fresh for each share; it lets the loop skip
     * non-PDF sources already written in this run.
     */
    final HashMap writtenKeys;
    final Intent intent;

    /**
     * Stays null when each file is exported under its own name inside originalName; otherwise
     * every export goes to this one path.
     */
    String outputPath;
    ArrayList<String> exportedPaths = new ArrayList<>();

    ShareExportTask(ShareHandler owner, PdfExporter.ExportOptions exportOptions,
                    ShareDialog.ShareOptions shareOptions, HashMap writtenKeys, Intent intent) {
        this.owner = owner;
        this.exportOptions = exportOptions;
        this.shareOptions = shareOptions;
        this.writtenKeys = writtenKeys;
        this.intent = intent;
    }

    @Override
    protected void onPreExecute() {
        Activity activity = owner.activityRef.get();
        if (activity == null) {
            return;
        }

        progressDialog = ProgressDialog.show(activity,
                activity.getString(StringResourceIds.exporting_title),
                activity.getString(StringResourceIds.exporting_msg),
                true,
                true,
                dialog -> {
                    cancelled = true;
                    cancel(false);
                });
        progressDialog.setCanceledOnTouchOutside(false);

        // For example, originalName "/s/tmp" and name "SharedFiles.pdf" give the output path
        // "/s/tmp/SharedFiles.pdf".
        if (exportOptions.singleFile || shareOptions.nameChanged) {
            outputPath = shareOptions.originalName + "/" + shareOptions.name;
        }
    }

    @Override
    protected Boolean doInBackground(Void... nothing) {
        Activity activity = owner.activityRef.get();
        if (activity == null) {
            return false;
        }

        PdfExporter exporter = new PdfExporter(activity,
                () -> cancelled,
                owner.host.annotationCache);
        exporter.setOptions(exportOptions);

        //make sure our output directories exist
        String scanPath = outputPath == null ? shareOptions.originalName : outputPath;
        if (StorageSettings.useSdCardUri && StorageSettings.sdCardDocument != null &&
                scanPath.startsWith(StorageSettings.storageDir)) {
            exporter.setDocumentTree(StorageSettings.sdCardDocument, StorageSettings.sdCardRoot);
            // In per-file mode originalName itself is the directory to create; with a single
            // output path, its parent directory is created instead.
            if (outputPath == null) {
                SafFileUtils.resolveDocumentFile(new File(shareOptions.originalName), true, true, true,
                        StorageSettings.sdCardDocument, StorageSettings.sdCardRoot);
            } else {
                SafFileUtils.resolveDocumentFile(new File(outputPath).getParentFile(), true, true, true,
                        StorageSettings.sdCardDocument, StorageSettings.sdCardRoot);
            }
        } else {
            if (outputPath == null) {
                new File(shareOptions.originalName).mkdirs();
            } else {
                new File(outputPath).getParentFile().mkdirs();
            }
        }

        //initialize the exporter session if we are merging everything to one pdf file
        if (exportOptions.singleFile) {
            // The merged file is opened once here. addBookmarks is set on the shared options object,
            // so it stays set after this task.
            exporter.initSession(outputPath);
            exportOptions.addBookmarks = true;
        }

        // Each song may hold several file entries, processed in order; the cancel check before
        // each one ends the session and returns false.
        for (Song song : owner.songs) {
            for (PdfHandle pdf : song.songs) {
                if (cancelled) {
                    exporter.endSession();
                    return false;
                }

                //if we have already written out the file, skip it
                if (!pdf.isPdf()) {
                    String pdfKey = FileUtils.getCanonicalPathSafe(pdf.getFile());
                    // A missing key gives null, which counts as not yet written.
                    Boolean written = (Boolean)writtenKeys.get(pdfKey);
                    if (written != null && written) {
                        continue;
                    }

                    // The key is marked before export, so a later entry with the same source file
                    // in this run is skipped, even in another song.
                    writtenKeys.put(pdfKey, true);
                }

                // The dialog may only be touched on the UI thread, so the progress text is posted
                // there.
                activity.runOnUiThread(() -> progressDialog.setMessage(activity.getString(StringResourceIds.write_out_share, pdf.getFileName())));

                //stop if the source file is missing
                if (!pdf.isPdf() && !pdf.getFile().exists()) {
                    AppUtils.showDialogOnUiThread(activity,activity.getString(StringResourceIds.file_does_not_exist,
                            pdf.getFilePath()));
                    exporter.endSession();
                    return false;
                }

                // For example, originalName "/s/tmp" and a PDF named "Song" give
                // "/s/tmp/Song.pdf". PDF entries and images, which are drawn into a PDF, get the
                // extension added: "sketch.png" gives "/s/tmp/sketch.png.pdf".
                String file = this.outputPath;
                if (file == null) {
                    file = shareOptions.originalName + "/" + pdf.getFileName();
                }
                if ((pdf.isPdf() || pdf.getFileType() == 0) && !file.endsWith(".pdf")) {
                    file += ".pdf";
                }

                //entries that need no export are shared directly
                if (exportOptions.canCopyWithoutRender(song, pdf)) {
                    // The entry's own file path is shared as is, and nothing is rendered for it.
                    exportedPaths.add(pdf.getFilePath());
                    continue;
                }

                // Locked entries go through exportPageRange and the others through exportPages;
                // any failure shows an error dialog, ends the session and returns false, so
                // nothing is shared.
                if (pdf.isLockedFormat() || pdf.isLockedSource()) {
                    if (!exporter.exportPageRange(song, pdf, 2, file, false)) {
                        AppUtils.showDialogOnUiThread(activity,activity.getString(StringResourceIds.export_failed));
                        exporter.endSession();
                        return false;
                    }

                    // In single-file mode the pages go into the merged output, which is added once
                    // after the loop instead of once per entry.
                    if (!exportOptions.singleFile) {
                        //if nothing was written under the given name, use its .pdf name
                        if (!new File(file).exists()) {
                            exportedPaths.add(FileUtils.removeFileExtension(file) + ".pdf");
                        } else {
                            exportedPaths.add(file);
                        }
                    }
                } else {
                    if (!exporter.exportPages(song, pdf, 2, 0, file)) {
                        AppUtils.showDialogOnUiThread(activity,activity.getString(StringResourceIds.export_failed));
                        exporter.endSession();
                        return false;
                    }

                    if (!exportOptions.singleFile) {
                        exportedPaths.add(file);
                    }
                }
            }
        }

        //share the merged pdf file
        if (exportOptions.singleFile) {
            exportedPaths.add(this.outputPath);
        }
        // Runs in both modes. Early returns end the session before returning.
        exporter.endSession();

        return true;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        //initiate the share intent
        Activity activity = owner.activityRef.get();
        // Nothing is dismissed or shared once the activity has been collected or is finishing.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // A false result, from a failure or cancel in doInBackground, only dismisses the dialog.
        if (result != null && result) {
            ArrayList<Uri> uris = new ArrayList<>();
            try {
                if (exportedPaths.size() > 0) {
                    String firstSharedPath = null;
                    for (String path : exportedPaths) {
                        File toUri = new File(path);
                        // With scoped storage, files under the storage root are copied into the
                        // app's cache directory and shared from there; if the copy fails, the
                        // original file is shared.
                        if(DeviceCapabilities.usesScopedStorage() &&
                                FileUtils.isInStorageRoot(activity, toUri.getAbsolutePath())) {
                            //share a copy from the cache directory
                            File temp = new File(FileUtils.getCacheDirectory(activity), toUri.getName());
                            if(FileUtils.copyFileChannel(path, temp.getAbsolutePath())) {
                                //remove the temporary export once it has been copied
                                if(path.endsWith("/tmp/" + temp.getName())) {
                                    toUri.delete();
                                }
                                toUri = temp;
                            }
                        }

                        // The first path, taken after any cache copy, is kept so its pages can be
                        // counted for the single-file case below.
                        if (firstSharedPath == null) {
                            firstSharedPath = toUri.getAbsolutePath();
                        }
                        // Scoped storage needs content URIs from the app's FileProvider under the
                        // ".fileprovider" authority suffix; otherwise plain file URIs are used.
                        Uri uri = DeviceCapabilities.usesScopedStorage()?
                                FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", toUri):
                                Uri.fromFile(toUri);
                        uris.add(uri);
                    }

                    //PrinterShare: send a single file to its pdf print activity
                    if (intent.getComponent() != null &&
                            intent.getComponent().getClassName().equals("com.dynamixsoftware.printershare.ActivityPrintPictures") &&
                            uris.size() == 1 &&
                            DocumentIo.getPageCount(activity, firstSharedPath, null) == 1) {
                        // When the chosen target is that picture-printing activity and exactly one
                        // one-page file is shared, the intent is redirected to the same package's
                        // PDF activity with a single EXTRA_STREAM.
                        intent.setAction(Intent.ACTION_SEND);
                        intent.setComponent(new ComponentName(
                                intent.getComponent().getPackageName(),
                                "com.dynamixsoftware.printershare.ActivityPrintPDF"));
                        intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
                    } else {
                        // Every other case sends the URIs as a list, even when there is only one.
                        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                    }

                    //grant access to the shared uris
                    if (DeviceCapabilities.usesScopedStorage()) {
                        for (Uri uri : uris) {
                            // Each content URI needs a grant on the intent so the receiving app
                            // can read it.
                            FileUtils.grantUriPermissions(activity, intent, uri);
                        }
                    }

                    // The request code lets the activity recognise the result of this share.
                    activity.startActivityForResult(intent, ShareHandler.SHARE_REQUEST_CODE);
                }
            } catch (Exception e) {
                // Any failure while building URIs or starting the activity is only printed, and no
                // share is launched.
                e.printStackTrace();
            }
        }
    }
}

/*
 * Holds the state of one setlist export and starts it: exportSetlist shows an indeterminate
 * progress dialog, records the output File and runs a SetlistExportTask. That task reads these
 * fields and dismisses the dialog when it finishes. Calling setSdCardOutput first routes the write
 * through the given document tree.
 */
package com.quabevel.mobilesheetspro.export;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.quabevel.mobilesheetspro.common.StringResourceIds;
import com.quabevel.mobilesheetspro.core.CoreApplication;
import com.quabevel.mobilesheetspro.database.Setlist;

import java.io.File;

import org.xmlpull.v1.XmlSerializer;

public class SetlistExporter {
    public static interface OnExportListener {
        void onExported(File file);
    }

    final Context context;
    final CoreApplication dataSource;
    OnExportListener listener;
    XmlSerializer serializer;
    ProgressDialog progressDialog;
    /**
     * Set when the user cancels the progress dialog.
     */
    boolean cancelled = false;
    File outputFile;
    androidx.documentfile.provider.DocumentFile documentFile;
    String sdCardRoot;
    /**
     * Only setSdCardOutput sets this and nothing in this class resets it, so later exports through
     * the same instance keep the SD card route.
     */
    boolean useSdCard = false;

    public SetlistExporter(Context context, CoreApplication dataSource, OnExportListener listener) {
        this.context = context;
        this.dataSource = dataSource;
        this.listener = listener;
    }

    public void setSdCardOutput(androidx.documentfile.provider.DocumentFile documentFile, String sdCardRoot) {
        this.documentFile = documentFile;
        this.sdCardRoot = sdCardRoot;
        this.useSdCard = true;
    }

    public void exportSetlist(String outputPath, Setlist setlist) {
        this.showProgressDialog();
        // Set before the task starts because the SD card write and the listener callback both read
        // it.
        this.outputFile = new File(outputPath);
        new SetlistExportTask(this, outputPath, setlist).execute(new String[]{outputPath});
    }

    protected void showProgressDialog() {
        this.progressDialog = new ProgressDialog(this.context);
        this.progressDialog.setTitle(this.context.getString(StringResourceIds.gen_share_file_title));
        this.progressDialog.setMessage(this.context.getString(StringResourceIds.gen_share_file_msg));
        this.progressDialog.setIndeterminate(true);
        // Back cancels the dialog, but touches outside it do not.
        this.progressDialog.setCancelable(true);
        this.progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){

            public void onCancel(DialogInterface dialog) {
                SetlistExporter.this.cancelled = true;
            }
        });
        this.progressDialog.setCanceledOnTouchOutside(false);
        this.progressDialog.show();
    }
}

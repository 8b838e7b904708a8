/*
 * Uploads an exported file through a CloudTransferManager while showing a progress dialog, then
 * reports success or failure in a message dialog. The owner supplies the activity, target file
 * name and parent id. It also holds the dialog and a cancelled flag that is set when the user
 * cancels. The static reportProgress lets code outside the task publish progress to
 * onProgressUpdate.
 */
package com.quabevel.mobilesheetspro.export;

import android.app.Activity;
import android.app.ProgressDialog;

import com.quabevel.mobilesheetspro.common.BackgroundTask;
import com.quabevel.mobilesheetspro.common.StringResourceIds;
import com.quabevel.mobilesheetspro.storage.AppUtils;

import java.io.File;

class ExportUploadTask extends BackgroundTask<Void, Double, String> {
    final File exportFile;
    final CloudTransferManager owner;
    String percentFormat;
    String fileLabel;

    ExportUploadTask(CloudTransferManager uploader, File exportedFile) {
        this.owner = uploader;
        this.exportFile = exportedFile;
    }

    static void reportProgress(ExportUploadTask task, double progress) {
        task.publishProgress(progress);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        percentFormat = this.owner.activity.getString(StringResourceIds.cloud_transfer_pct);
        fileLabel = this.owner.activity.getString(StringResourceIds.ab_drive_file);

        final Activity activity = this.owner.activity;
        String msg = activity.getString(StringResourceIds.uploading_file_cloud
                , activity.getString(StringResourceIds.ab_drive_file));
        final File file = this.exportFile;
        // Cancelling the dialog deletes the local export file, sets owner.cancelled, tells the
        // user the export was cancelled and then cancels the task.
        this.owner.progressDialog = ProgressDialog.show(activity, msg, "", false, true, dialog -> {
            try {
                file.delete();
            } catch (Exception ex) {}
            this.owner.cancelled = true;
            AppUtils.showMessageDialog(activity
                    , activity.getString(StringResourceIds.file_export_canceled));
            cancel(false);
        });
        if(owner.progressDialog != null) {
            owner.progressDialog.setCanceledOnTouchOutside(false);
        }
    }
    @Override
    protected String doInBackground(Void... params) {
        // A null result from uploadFile counts as failure in onPostExecute.
        return owner.uploadFile(exportFile, owner.fileName, owner.parentId, new ZoomListener(this));
    }

    @Override
    protected void onProgressUpdate(Double... values) {
        // Rounds the fraction to a whole percent, so 0.5 gives 50, and formats it with the file
        // name and the cloud file label.
        int percentage = (int)(100.0*values[0] + 0.5);
        owner.progressDialog.setMessage(String.format(percentFormat
                , owner.fileName, percentage, fileLabel));
    }

    @Override
    protected void onPostExecute(String result) {
        if(owner.activity.isFinishing()) {
            return;
        }
        if(owner.progressDialog.isShowing()) {
            AppUtils.dismissSafely(owner.progressDialog);
        }
        if (result != null) {
            AppUtils.showMessageDialog(owner.activity, String.format(
                    owner.activity.getString(StringResourceIds.export_file_success), owner.fileName));
        } else {
            AppUtils.showMessageDialog(owner.activity, owner.activity.getString(StringResourceIds.cloud_export_error, owner.activity.getString(StringResourceIds.ab_drive_file)));
        }
    }
}

/*
 * Shows a cancelable progress dialog, runs the owner's upload on a background thread, and turns
 * each progress fraction into a percentage in the dialog. When the upload ends, the dialog is
 * dismissed and a success or error message is shown, chosen by whether the result is null. The
 * owner's progressDialog field is shared by every step and is set in onPreExecute.
 */
package com.quabevel.mobilesheetspro.export;

import android.app.Activity;
import android.app.ProgressDialog;

import com.quabevel.mobilesheetspro.common.BackgroundTask;
import com.quabevel.mobilesheetspro.common.StringResourceIds;
import com.quabevel.mobilesheetspro.storage.AppUtils;

import java.io.File;

/**
 * Runs the owner's OneDrive upload in the background behind a progress dialog, as CloudUploadTask
 * does for Dropbox. A non-null result means success.
 */
class UploadTask extends BackgroundTask<Void, Double, String> {
    final RemoteUploader owner;
    final File file;

    UploadTask(RemoteUploader owner, File file) {
        this.owner = owner;
        this.file = file;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        Activity activity = owner.activity;
        String title = activity.getString(StringResourceIds.uploading_file_cloud, activity.getString(StringResourceIds.ab_one_drive_file));
        // The dialog is not indeterminate and can be cancelled; cancelling deletes the local file,
        // sets owner.stopped, shows the cancelled message and calls cancel(false).
        owner.progressDialog = ProgressDialog.show(activity, title, "", false, true, dialog -> {
            try {
                file.delete();
            } catch (Exception e) {
            }
            owner.stopped = true;
            AppUtils.showMessageDialog(activity, activity.getString(StringResourceIds.file_export_canceled));
            cancel(false);
        });
        // Touching outside the dialog does not cancel it.
        if (owner.progressDialog != null)
            owner.progressDialog.setCanceledOnTouchOutside(false);
    }

    @Override
    protected String doInBackground(Void... params) {
        // The progress callback runs on the background thread; publishProgress hands each fraction
        // to onProgressUpdate.
        return owner.upload(file, progress -> publishProgress(progress));
    }

    @Override
    protected void onProgressUpdate(Double... values) {
        // The fraction is rounded to the nearest percent: 0.456 gives 45.6 + 0.5 = 46.1, shown as
        // 46.
        owner.progressDialog.setMessage(String.format(owner.activity.getString(StringResourceIds.cloud_transfer_pct),
                owner.fileName, (int) (values[0] * 100.0 + 0.5), owner.activity.getString(StringResourceIds.ab_one_drive_file)));
    }

    @Override
    protected void onPostExecute(String result) {
        Activity activity = owner.activity;
        // Nothing is dismissed or shown once the activity is finishing.
        if (activity.isFinishing())
            return;
        // The isShowing check skips the dismiss when the dialog is already closed.
        if (owner.progressDialog.isShowing())
            AppUtils.dismissSafely(owner.progressDialog);
        if (result != null) {
            AppUtils.showMessageDialog(activity, String.format(activity.getString(StringResourceIds.export_file_success), owner.fileName));
        } else {
            AppUtils.showMessageDialog(activity, activity.getString(StringResourceIds.cloud_export_error, activity.getString(StringResourceIds.ab_one_drive_file)));
        }
    }
}

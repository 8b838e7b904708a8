/*
 * Runs a Dropbox upload of one file for a DropboxUploader owner, showing a cancelable progress
 * dialog that it stores on the owner. Work goes through owner.transfer, which reports byte counts
 * that become percentages in the dialog. At the end the dialog is dismissed and a success or error
 * message is shown, unless the owner was cancelled or the activity is finishing.
 */
package com.quabevel.mobilesheetspro.export;

import android.app.Activity;
import android.app.ProgressDialog;

import com.quabevel.mobilesheetspro.common.BackgroundTask;
import com.quabevel.mobilesheetspro.common.StringResourceIds;
import com.quabevel.mobilesheetspro.storage.AppUtils;

import java.io.File;

class CloudUploadTask extends BackgroundTask<Void, Long, String>
{
	final DropboxUploader owner;
	final File file;
	
	CloudUploadTask(DropboxUploader owner, File file)
	{
		this.owner = owner;
		this.file = file;
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		 
		Activity activity = owner.activity;
		String cloudName = activity.getString(StringResourceIds.ab_dropbox_file);
		
		String title = activity.getString(StringResourceIds.uploading_file_cloud, cloudName);
		
		owner.progressDialog = ProgressDialog.show(
				activity,
				title, "",
				false,
                true,
				dialog -> {
					// Cancelling deletes the local file and marks the owner stopped before
					// cancelling this task, and shows the canceled-export message.
					try {
						file.delete();
					} catch (Exception e) {

					}
					owner.stopped = true;
					Activity act = owner.activity;
					AppUtils.showMessageDialog(act, act.getString(StringResourceIds.file_export_canceled));
					CloudUploadTask.this.cancel(false);
				});

		if(owner.progressDialog!=null)
			owner.progressDialog.setCanceledOnTouchOutside(false);
	}
	
	@Override
	protected String doInBackground(Void... params) {
		
		// Progress values from transfer are sent on through publishProgress to onProgressUpdate.
		return owner.transfer(file, owner.fileName, owner.filePath, os -> CloudUploadTask.this.publishProgress(os));
	}
	
	@Override
	protected void onProgressUpdate(Long... values) {
		// values holds bytes sent and total; adding 0.5 rounds, so 1 of 3 gives 33.3 + 0.5, which
		// truncates to 33 percent.
		owner.progressDialog.setMessage(String.format(owner.progressText, owner.fileName, (int)((double)values[0] * 100.0 / (double)values[1] + 0.5)));
	}
	
	@Override
	protected void onPostExecute(String result) {
		Activity activity = owner.activity;
		if(!activity.isFinishing())
		{
			if(!owner.cancelled)
			{
				if(owner.progressDialog.isShowing())
				{
					AppUtils.dismissSafely(owner.progressDialog);
				}
	
				// A non-null transfer result counts as success.
				if(result != null)
				{
					AppUtils.showMessageDialog(activity, String.format(activity.getString(StringResourceIds.export_file_success), owner.fileName));
				}
				else
				{
					AppUtils.showMessageDialog(activity, activity.getString(StringResourceIds.cloud_export_error, activity.getString(StringResourceIds.ab_dropbox_file)));
				}
			}
		}
	}
}

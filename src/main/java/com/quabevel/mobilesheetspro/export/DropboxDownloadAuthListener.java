/*
 * Passes the Dropbox authorization result to a CloudDownloadTask. Failure cancels the task, so its
 * wait loop ends with null; success sets ready so downloading begins.
 */
package com.quabevel.mobilesheetspro.export;

import group.pals.android.lib.ui.filechooser.DropboxAuthenticator;

class DropboxDownloadAuthListener implements DropboxAuthenticator.DropboxAuthListener
{
	final CloudDownloadTask task; 
	
	DropboxDownloadAuthListener(CloudDownloadTask task)
	{
		this.task = task;
	}
	
	@Override
	public void onAuthFailed(DropboxAuthenticator dropboxChooser)
	{
		task.cancel(false);
	}

	@Override
	public void onAuthSucceeded(DropboxAuthenticator dropboxChooser)
	{
		task.ready = true;
	}

}

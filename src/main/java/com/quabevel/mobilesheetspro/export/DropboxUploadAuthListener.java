/*
 * Passes Dropbox sign-in results to a DropboxUploader, whose upload waits while sign-in is in
 * progress and then returns null unless ready is set and stopped is not.
 */
package com.quabevel.mobilesheetspro.export;

import group.pals.android.lib.ui.filechooser.DropboxAuthenticator;

/**
 * The first callback stops the owner. The second marks it ready.
 */
class DropboxUploadAuthListener implements DropboxAuthenticator.DropboxAuthListener
{
	final DropboxUploader uploader; 
	
	DropboxUploadAuthListener(DropboxUploader uploader)
	{
		this.uploader = uploader;
	}
	
	@Override
	public void onAuthFailed(DropboxAuthenticator dropboxChooser)
	{
		// Setting stopped also ends the upload's 50 ms polling wait at its next check.
		uploader.stopped = true;
	}

	@Override
	public void onAuthSucceeded(DropboxAuthenticator dropboxChooser)
	{
		uploader.ready = true;
	}
}

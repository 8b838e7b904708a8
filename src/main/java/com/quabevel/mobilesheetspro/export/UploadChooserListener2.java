package com.quabevel.mobilesheetspro.export;

import group.pals.android.lib.ui.filechooser.N;

/**
 * The first callback stops the owner. The second marks it ready.
 */
class UploadChooserListener2 implements N.a_2
{
	final FileDownloader uploader; 
	
	UploadChooserListener2(FileDownloader uploader)
	{
		this.uploader = uploader;
	}
	
	@Override
	public void a(N dropboxChooser)
	{
		uploader.stopped = true;
	}

	@Override
	public void b(N dropboxChooser)
	{
		uploader.ready = true;
	}
}

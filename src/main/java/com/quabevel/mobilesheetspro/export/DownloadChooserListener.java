package com.quabevel.mobilesheetspro.export;

import group.pals.android.lib.ui.filechooser.N;

/**
 * The first callback cancels the task without interrupting. The second lets doInBackground stop
 * waiting.
 */
class DownloadChooserListener implements N.a_2
{
	final CloudDownloadTask task; 
	
	DownloadChooserListener(CloudDownloadTask task)
	{
		this.task = task;
	}
	
	@Override
	public void a(N dropboxChooser)
	{
		task.cancel(false);
	}

	@Override
	public void b(N dropboxChooser)
	{
		task.ready = true;
	}

}

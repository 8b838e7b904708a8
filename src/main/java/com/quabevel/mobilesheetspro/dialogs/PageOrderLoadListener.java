/*
 * Connects DocumentLoader events to a PageOrderDialog waiting for its document. Opening reruns
 * onShown so it can read the page count now available, and closing dismisses the dialog.
 */
package com.quabevel.mobilesheetspro.dialogs;

import com.quabevel.mobilesheetspro.core.DocumentLoader;
import com.quabevel.mobilesheetspro.database.PdfHandle;
import com.quabevel.mobilesheetspro.database.Song;

class PageOrderLoadListener implements DocumentLoader.DocumentListener
{
	final PageOrderDialog owner;

	PageOrderLoadListener(PageOrderDialog owner)
	{
		this.owner = owner;
	}

	@Override
	public void onDocumentOpened(PdfHandle file, Song document)
	{
		owner.onShown();
	}

	@Override
	public void onDocumentClosed(PdfHandle file, Song document)
	{
		owner.dialog.dismiss();
	}
}

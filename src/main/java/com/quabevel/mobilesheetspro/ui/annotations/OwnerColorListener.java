/*
 * Handles the color picker result for a PenSettingsWindow: on OK it shows the color in the owner's
 * fill swatch, passes it to the activity and to the owner's fill, and after either OK or cancel it
 * re-applies the system UI visibility.
 */
package com.quabevel.mobilesheetspro.ui.annotations;

import com.quabevel.mobilesheetspro.bookmarks.ReaderOverlay;
import com.quabevel.mobilesheetspro.storage.ViewUtils;

import yuku.ambilwarna.AmbilWarnaDialog;

class OwnerColorListener implements AmbilWarnaDialog.OnAmbilWarnaListener {
	final PenSettingsWindow owner;
	OwnerColorListener(PenSettingsWindow _owner)
	{
		owner = _owner;
	}

	@Override
	public void onOk(AmbilWarnaDialog dialog, int color) {
		ViewUtils.setSwatchColor(owner.fillPreview, color);
		owner.activity.setColor(color, 1);
		owner.applyFillColor(color);
		ReaderOverlay.applySystemUiVisibility(owner.activity);
	}
	@Override
	public void onCancel(AmbilWarnaDialog dialog) {
		ReaderOverlay.applySystemUiVisibility(owner.activity);
	}
}

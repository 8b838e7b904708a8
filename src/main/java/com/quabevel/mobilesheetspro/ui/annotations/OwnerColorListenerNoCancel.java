/*
 * Handles the color picker result for a PenSettingsWindow in the same way on OK, updating the fill
 * swatch, the activity color and the owner's fill, but it leaves system UI visibility alone and
 * ignores cancel.
 */
package com.quabevel.mobilesheetspro.ui.annotations;

import com.quabevel.mobilesheetspro.storage.ViewUtils;

import yuku.ambilwarna.AmbilWarnaDialog;

class OwnerColorListenerNoCancel implements AmbilWarnaDialog.OnAmbilWarnaListener {
	final PenSettingsWindow owner;

	OwnerColorListenerNoCancel(PenSettingsWindow _owner)
	{
		owner = _owner;
	}

	@Override
	public void onOk(AmbilWarnaDialog dialog, int color) {
		ViewUtils.setSwatchColor(owner.fillPreview, color);
		owner.activity.setColor(color, 1);
		owner.applyFillColor(color);
	}
	@Override
	public void onCancel(AmbilWarnaDialog dialog) {
	}
}

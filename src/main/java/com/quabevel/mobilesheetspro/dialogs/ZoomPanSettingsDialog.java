/*
 * Edits zoom, pan and text-scale settings held in static ScoreSettings and ChordSettings fields.
 * setupContent copies each field into its spinner or checkbox. The reset button offers the
 * apply_entries list and hands the picked index to the viewer. onOk writes every control back to
 * the static fields and collects them in one default-preferences editor, applied at the end. It
 * re-renders the viewer only when high-quality zoom or reset-on-load changed.
 */
package com.quabevel.mobilesheetspro.dialogs;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.quabevel.mobilesheetspro.common.LayoutIds;
import com.quabevel.mobilesheetspro.common.ResourceIds;
import com.quabevel.mobilesheetspro.common.StringResourceIds;
import com.quabevel.mobilesheetspro.common.ViewIds;
import com.quabevel.mobilesheetspro.core.SheetViewController;
import com.quabevel.mobilesheetspro.settings.ChordSettings;
import com.quabevel.mobilesheetspro.settings.ScoreSettings;
import com.quabevel.mobilesheetspro.storage.AppUtils;

public class ZoomPanSettingsDialog extends DialogBase {

	Spinner zoomSpinner, panSpinner;
	CheckBox zoomLessBox, highQualityBox, resetPanBox;
	Spinner scaleSpinner;
	Button resetButton;
	
	SheetViewController viewer;
	
	public ZoomPanSettingsDialog(Context context, SheetViewController viewer) {
		super(context, LayoutIds.zoom_pan_settings_dialog);
		this.viewer = viewer;		
	}

	@Override
	protected void setupContent(View v, AlertDialog.Builder builder) {
		zoomSpinner = v.findViewById(ViewIds.zoom_settings_spinner);
		// The static values are used directly as spinner positions, so they must be valid indices
		// into the spinner's entries.
		zoomSpinner.setSelection(ScoreSettings.applyZoomToAllPages, true);

		panSpinner = v.findViewById(ViewIds.pan_settings_spinner);
		panSpinner.setSelection(ScoreSettings.applyPanToAllPages, true);

		zoomLessBox = v.findViewById(ViewIds.zoom_less_checkbox);
		zoomLessBox.setChecked(ScoreSettings.allowZoomLess100);
		
		highQualityBox = v.findViewById(ViewIds.high_quality_zoom_checkbox);
		highQualityBox.setChecked(ScoreSettings.allowHighQualityZoom);

		resetPanBox = v.findViewById(ViewIds.reset_pan_and_zoom_on_load_checkbox);
		resetPanBox.setChecked(ScoreSettings.resetPanAndZoomOnLoad);
		
		scaleSpinner = v.findViewById(ViewIds.text_zoom_spinner);
		scaleSpinner.setSelection(ChordSettings.scaleBehavior);
		
		resetButton = v.findViewById(ViewIds.reset_pan_zoom);	
		// The reset runs only once an item is picked from the list; dismissing it does nothing.
		resetButton.setOnClickListener(view -> {
            AlertDialog.Builder resetBuilder = AppUtils.createAlertDialogBuilder(context);
            resetBuilder.setItems(ResourceIds.apply_entries, (dialog, which) -> onResetConfirmed(which));
            resetBuilder.show();
        });
	}
	
	protected void onResetConfirmed(int tab) {
		// tab is the chosen row of apply_entries; the toast appears only when shouldZoomIn returns
		// true.
		if (viewer.shouldZoomIn(tab)) 
			AppUtils.showToastFromResource(context, StringResourceIds.reset_successful, Toast.LENGTH_LONG);	
	}

	@Override
	protected String getTitle() {
		return context.getString(StringResourceIds.zoom_pan_title);
	}

	@Override
	protected void onOk() {
		// Set only when high-quality zoom or reset-on-load actually changes.
		boolean refresh = false;

		ScoreSettings.applyZoomToAllPages = zoomSpinner.getSelectedItemPosition();
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putInt("apply_zoom_to_all_pages", ScoreSettings.applyZoomToAllPages);

		ScoreSettings.allowZoomLess100 = zoomLessBox.isChecked();
		editor.putBoolean("allow_zoom_less_100", ScoreSettings.allowZoomLess100);

		// Compared before assigning, so saving unchanged values causes no re-render.
		if (ScoreSettings.allowHighQualityZoom != highQualityBox.isChecked()) {
			ScoreSettings.allowHighQualityZoom = highQualityBox.isChecked();
			refresh = true;
		}
		editor.putBoolean("allow_high_quality_zoom", ScoreSettings.allowHighQualityZoom);

		if (ScoreSettings.resetPanAndZoomOnLoad != resetPanBox.isChecked()) {
			ScoreSettings.resetPanAndZoomOnLoad = resetPanBox.isChecked();
			refresh = true;

			// if we turn it off, make sure to reset the pan boolean
			if (!ScoreSettings.resetPanAndZoomOnLoad) {
				// Turning reset-on-load off also clears the page view's panning flag; turning it
				// on leaves the flag alone.
				viewer.getPageView().setIsPanning(false);
			}

			// The overlay is refreshed for a change in either direction.
			viewer.getOverlayController().refresh();
		}
		editor.putBoolean("reset_pan_and_zoom_on_load", ScoreSettings.resetPanAndZoomOnLoad);

		ScoreSettings.applyPanToAllPages = panSpinner.getSelectedItemPosition();
		editor.putInt("apply_pan_to_all_pages", ScoreSettings.applyPanToAllPages);
		
		ChordSettings.scaleBehavior = scaleSpinner.getSelectedItemPosition();
		editor.putInt("scale_behavior", ChordSettings.scaleBehavior);
		
		// All keys are applied together, after every field is set.
		AppUtils.applyPreferences(editor);

		// The render refresh runs after the settings and preferences are written, so it uses the
		// new values.
		if (refresh) {
			viewer.refreshRender(false);
			viewer.refreshScroll();
		}
	}

    @Override
    protected void onShown() {

    }
}

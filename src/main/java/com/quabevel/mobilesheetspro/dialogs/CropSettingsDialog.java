/*
 * Lets the user pick a crop choice and toggle aggressive cropping. setupContent fills the spinner
 * from one of two string arrays, depending on applyMode, and preselects initialChoice. onOk writes
 * the switch to LibrarySettings and saves it in the default shared preferences. It then hands the
 * spinner position and the flag to the optional CropCallback.
 */
package com.quabevel.mobilesheetspro.dialogs;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import com.quabevel.mobilesheetspro.common.LayoutIds;
import com.quabevel.mobilesheetspro.common.ResourceIds;
import com.quabevel.mobilesheetspro.common.StringResourceIds;
import com.quabevel.mobilesheetspro.common.ViewIds;
import com.quabevel.mobilesheetspro.settings.LibrarySettings;
import com.quabevel.mobilesheetspro.storage.AppUtils;
import com.quabevel.mobilesheetspro.storage.ViewUtils;

import org.jraf.android.backport.switchwidget.Switch;

public class CropSettingsDialog extends DialogBase {

    Spinner cropSpinner;
    Switch aggressiveSwitch;

    CropCallback listener;
    boolean applyMode;

    int initialChoice;

    public CropSettingsDialog(Context context, int initialChoice, boolean applyMode, CropCallback listener) {
        super(context, LayoutIds.crop_settings_dialog);
        this.initialChoice = initialChoice;
        this.listener = listener;
        this.applyMode = applyMode;
    }

    @Override
    protected void setupContent(View v, AlertDialog.Builder builder) {
        cropSpinner = v.findViewById(ViewIds.spinnerCrop);
        // applyMode only picks which choice list is shown; the callback receives a position in
        // whichever list was loaded.
        if (applyMode) {
            ViewUtils.populateSpinner(context,
                    cropSpinner,
                    ResourceIds.crop_editor_apply_choices);
        } else {
            ViewUtils.populateSpinner(context,
                    cropSpinner,
                    ResourceIds.crop_editor_song_choices);
        }
        // initialChoice is an index into the list loaded above; the true argument animates the
        // move to it.
        cropSpinner.setSelection(initialChoice, true);

        aggressiveSwitch = v.findViewById(ViewIds.aggressiveSwitch);
        // The switch starts from the current static setting, so reopening shows the last saved
        // state.
        aggressiveSwitch.setChecked(LibrarySettings.aggressivelyCrop);
    }

    @Override
    protected String getTitle() {
        return context.getString(StringResourceIds.ab_settings);
    }

    @Override
    protected void onShown() {

    }

    @Override
    protected void onOk() {
        // The static field is updated before saving, so the stored preference and the callback
        // argument are the same value.
        LibrarySettings.aggressivelyCrop = aggressiveSwitch.isChecked();

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("aggressively_crop", LibrarySettings.aggressivelyCrop);
        AppUtils.applyPreferences(editor);

        // Without a listener the setting is still saved, and only the crop choice is dropped.
        if (listener != null) {
            listener.onCropSettingsChosen(cropSpinner.getSelectedItemPosition(), LibrarySettings.aggressivelyCrop);
        }
    }

    public interface CropCallback {
        void onCropSettingsChosen(int cropChoice, boolean aggressivelyCrop);
    }

}

/*
 * Edits the song editor's crop settings and three library-wide options: aggressive cropping, using
 * audio for fields, and capitalizing each word. setupContent loads the current values into the
 * spinner and switches. onOk writes them back to the activity fields and LibrarySettings. Crop
 * mode and auto crop are stored in the "song_editor_settings" preferences, and the other three
 * values in the default preferences. Afterwards the fields fragment's input types are updated when
 * capitalization changed, and the files fragment's buttons are refreshed.
 */
package com.quabevel.mobilesheetspro.ui.editor;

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
import com.quabevel.mobilesheetspro.dialogs.DialogBase;
import com.quabevel.mobilesheetspro.settings.LibrarySettings;
import com.quabevel.mobilesheetspro.storage.AppUtils;
import com.quabevel.mobilesheetspro.storage.ViewUtils;

import org.jraf.android.backport.switchwidget.Switch;

public class SongEditorSettingsDialog extends DialogBase {
    final SongEditorActivity activity;
    Spinner applyCropSpinner;
    Switch autoCropSwitch;
    Switch aggressiveSwitch;
    Switch populateFieldsAudioSwitch;
    Switch capitalizeEachWordSwitch;

    public SongEditorSettingsDialog(SongEditorActivity activity) {
        super(activity, LayoutIds.song_editor_settings_dialog);
        this.activity = activity;
    }

    @Override
    protected void setupContent(View v, AlertDialog.Builder builder) {
        // The five controls are looked up in the dialog's layout; the spinner is filled before its
        // selection is set.
        applyCropSpinner = (Spinner) v.findViewById(ViewIds.applyCropSpinner);
        autoCropSwitch = (Switch) v.findViewById(ViewIds.autoCropSwitch);
        aggressiveSwitch = (Switch) v.findViewById(ViewIds.aggressiveSwitch);
        populateFieldsAudioSwitch = (Switch) v.findViewById(ViewIds.populateFieldsAudioSwitch);
        capitalizeEachWordSwitch = (Switch) v.findViewById(ViewIds.capitalizeEachWordSwitch);
        ViewUtils.populateSpinner(context, applyCropSpinner, ResourceIds.apply_rotation_crop_choices);
        // The spinner index is the stored applyCropMode, so the order of
        // apply_rotation_crop_choices sets which mode each number means.
        applyCropSpinner.setSelection(activity.applyCropMode, true);
        autoCropSwitch.setChecked(activity.autoCrop);
        aggressiveSwitch.setChecked(LibrarySettings.aggressivelyCrop);
        populateFieldsAudioSwitch.setChecked(LibrarySettings.useAudioForFields);
        capitalizeEachWordSwitch.setChecked(LibrarySettings.capitalizeEachWord);
    }

    @Override
    protected String getTitle() {
        return context.getString(StringResourceIds.song_editor_settings_title);
    }

    @Override
    protected void onOk() {
        // This must be compared before LibrarySettings.capitalizeEachWord is overwritten below;
        // taken afterwards, it would always be false.
        boolean capitalizeChanged = LibrarySettings.capitalizeEachWord != capitalizeEachWordSwitch.isChecked();

        // The selected position is stored as the mode, so choosing the third entry saves 2.
        activity.applyCropMode = applyCropSpinner.getSelectedItemPosition();
        activity.autoCrop = autoCropSwitch.isChecked();
        LibrarySettings.useAudioForFields = populateFieldsAudioSwitch.isChecked();

        // Values that belong only to the editor go to a private "song_editor_settings" file, apart
        // from the library options saved below.
        SharedPreferences prefs = activity.getSharedPreferences(
                "song_editor_settings",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putInt("apply_crop", activity.applyCropMode);
        ed.putBoolean("auto_crop", activity.autoCrop);
        AppUtils.applyPreferences(ed);

        // LibrarySettings is updated in memory first, so the values written to the default
        // preferences below match it.
        LibrarySettings.aggressivelyCrop = aggressiveSwitch.isChecked();
        LibrarySettings.capitalizeEachWord = capitalizeEachWordSwitch.isChecked();

        prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        ed = prefs.edit();
        ed.putBoolean("aggressively_crop", LibrarySettings.aggressivelyCrop);
        ed.putBoolean("use_audio_for_fields", LibrarySettings.useAudioForFields);
        ed.putBoolean("capitalize_each_word", LibrarySettings.capitalizeEachWord);
        AppUtils.applyPreferences(ed);

        // updateInputTypes runs only when capitalization really changed and the fields fragment
        // exists; updateButtonVisibility runs on every OK while the files fragment exists.
        if (capitalizeChanged && activity.editorManager.editorFragment != null) {
            activity.editorManager.editorFragment.updateInputTypes();
        }
        if (activity.editorManager.filesFragment != null) {
            activity.editorManager.filesFragment.updateButtonVisibility();
        }
    }
}

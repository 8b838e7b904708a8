/*
 * Asks for an export file name and four include options (metadata, annotations, MIDI commands,
 * audio), then hands them to an ExportNameCallback on OK. setupContent binds the views and
 * restores each checkbox from the "msf_export_settings" preferences. Every later toggle is written
 * back at once through saveSetting, so choices persist whether or not the dialog is confirmed.
 * onShown runs once the dialog's buttons exist and fills the name field and gates the OK button.
 * onOk then reads the field and checkboxes as they stand.
 */
package com.quabevel.mobilesheetspro.dialogs;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.quabevel.mobilesheetspro.common.LayoutIds;
import com.quabevel.mobilesheetspro.common.ViewIds;
import com.quabevel.mobilesheetspro.storage.AppUtils;

/**
 * Allows the user to set a file name.
 */
public class ExportNameDialog extends DialogBase {

    /**
     * Named mode: the name field is shown, and a non-empty defaultName is put into it in onShown.
     */
    public ExportNameDialog(Context context, String title, final String defaultName, ExportNameCallback listener) {
        super(context, LayoutIds.msf_export_options_dialog);
        this.title = title;
        this.defaultName = defaultName;
        this.listener = listener;
    }

    /**
     * Nameless mode hides the name field, and onShown sets up no OK gating. onRenamed still gets
     * the field's text, which this class never fills.
     */
    public ExportNameDialog(Context context, String title, ExportNameCallback listener) {
        super(context, LayoutIds.msf_export_options_dialog);
        this.title = title;
        this.nameEnabled = false;
        this.defaultName = "";
        this.listener = listener;
    }

    public interface ExportNameCallback {
        void onRenamed(String fileName, boolean includeMetadata, boolean includeAnnotations, boolean includeMidi, boolean includeAudio);
    }

    /**
     * Optional; onOk skips the callback when this is null.
     */
    ExportNameCallback listener;

    final String title;
    final String defaultName;
    /**
     * Set to false only by the nameless constructor; setupContent and onShown read it.
     */
    boolean nameEnabled = true;

    EditText nameField;
    CheckBox metadataCheck;
    CheckBox annotationsCheck;
    CheckBox midiCheck;
    CheckBox audioCheck;

    @Override
    protected void setupContent(View view, AlertDialog.Builder builder) {
        nameField = view.findViewById(ViewIds.nameEditText);
        metadataCheck = view.findViewById(ViewIds.cbMetadata);
        annotationsCheck = view.findViewById(ViewIds.cbAnnotations);
        midiCheck = view.findViewById(ViewIds.cbMidiCommands);
        audioCheck = view.findViewById(ViewIds.cbAudioFiles);

        // Hides the whole layout around the name field, not just the EditText.
        if(!nameEnabled) {
            View textLayout = view.findViewById(ViewIds.textLayout);
            textLayout.setVisibility(View.GONE);
        }

        // Each option defaults to true when it has never been saved. The checkboxes are set before
        // their listeners are attached below, so restoring them writes nothing back.
        SharedPreferences settings = context.getSharedPreferences("msf_export_settings", Context.MODE_PRIVATE);

        // apply saved settings
        metadataCheck.setChecked(settings.getBoolean("include_metadata", true));
        annotationsCheck.setChecked(settings.getBoolean("include_annotations", true));
        midiCheck.setChecked(settings.getBoolean("include_midi", true));
        audioCheck.setChecked(settings.getBoolean("include_audio", true));

        // sync preferences with changes
        metadataCheck.setOnCheckedChangeListener((buttonView, isChecked) -> saveSetting("include_metadata", isChecked));
        annotationsCheck.setOnCheckedChangeListener((buttonView, isChecked) -> saveSetting("include_annotations", isChecked));
        midiCheck.setOnCheckedChangeListener((buttonView, isChecked) -> saveSetting("include_midi", isChecked));
        audioCheck.setOnCheckedChangeListener((buttonView, isChecked) -> saveSetting("include_audio", isChecked));
    }

    @Override
    protected String getTitle() {
        return title;
    }

    @Override
    protected void onShown() {
        // The button is looked up here rather than in setupContent because the positive button
        // exists only once the dialog is shown. With a null or empty default name, OK starts
        // disabled, and NameTextWatcher is given the button to follow later edits.
        if(nameEnabled) {
            Button okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);

            if(defaultName != null && defaultName.length() > 0) {
                nameField.setText(defaultName);
            } else {
                okButton.setEnabled(false);
            }

            nameField.addTextChangedListener(new NameTextWatcher(this, okButton));
        }
    }

    @Override
    protected void onOk() {
        // Passes the field text exactly as typed, with no extension added, along with the four
        // checkbox states at the moment OK is pressed.
        if(listener != null) {
            listener.onRenamed(nameField.getText().toString(), metadataCheck.isChecked(), annotationsCheck.isChecked(),
                    midiCheck.isChecked(), audioCheck.isChecked());
        }
    }

    /**
     * Writes one boolean under the given key in the same preferences file that setupContent reads.
     * Each checkbox listener calls this, so every toggle is its own write.
     */
    protected void saveSetting(String setting, boolean value) {
        SharedPreferences.Editor editor = context.getSharedPreferences("msf_export_settings", Context.MODE_PRIVATE).edit();
        editor.putBoolean(setting, value);
        AppUtils.applyPreferences(editor);
    }

}

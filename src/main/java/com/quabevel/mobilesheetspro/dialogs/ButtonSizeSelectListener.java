/*
 * Saves the size picked in a spinner of the smart button dialog: the selected position becomes the
 * working button's weight and is written to the "display_settings" preferences under the
 * "button_size" key.
 */
package com.quabevel.mobilesheetspro.dialogs;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.AdapterView;

import com.quabevel.mobilesheetspro.storage.AppUtils;

class ButtonSizeSelectListener implements AdapterView.OnItemSelectedListener {
    final SmartButtonDialog dialog;

    ButtonSizeSelectListener(SmartButtonDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        // Reselecting the current size writes nothing, and a change stores the spinner position
        // itself as the size value.
        if (this.dialog.workingButton.weight != i) {
            this.dialog.workingButton.weight = i;
            SharedPreferences prefs = this.dialog.context.getSharedPreferences("display_settings", Context.MODE_PRIVATE);
            android.content.SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("button_size", this.dialog.workingButton.weight);
            AppUtils.applyPreferences(editor);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }
}

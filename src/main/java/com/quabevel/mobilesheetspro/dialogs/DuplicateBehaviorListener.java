/*
 * Saves the duplicate-file choice from the import settings spinner as its position under
 * "duplicate_file_behavior" in the "import_settings" preferences. ImportSettingsDialog reads this
 * value back, defaulting to 1, the next time it sets up.
 */
package com.quabevel.mobilesheetspro.dialogs;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.AdapterView;

import com.quabevel.mobilesheetspro.storage.AppUtils;

class DuplicateBehaviorListener implements AdapterView.OnItemSelectedListener {
    final ImportSettingsDialog owner;

    DuplicateBehaviorListener(ImportSettingsDialog dialog) {
        owner = dialog;
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        SharedPreferences.Editor editor = owner.context.getSharedPreferences("import_settings", Context.MODE_PRIVATE).edit();
        editor.putInt("duplicate_file_behavior", i);
        AppUtils.applyPreferences(editor);
    }

    /**
     * Clearing the selection keeps the last saved value.
     */
    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
    }
}

/*
 * Handles a change of the import title type. The position is saved under "title_type" in the
 * "import_settings" preferences, and the title box is refilled while the title row is visible.
 * Position 0 passes the first file's name to AppUtils.formatDisplayName; any other position only
 * strips the extension.
 */
package com.quabevel.mobilesheetspro.dialogs;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.AdapterView;

import com.quabevel.mobilesheetspro.export.FileUtils;
import com.quabevel.mobilesheetspro.storage.AppUtils;

class TitleTypeSpinnerListener implements AdapterView.OnItemSelectedListener {
    final ImportSettingsDialog dialog;

    @Override // android.widget.AdapterView.OnItemSelectedListener
    public void onNothingSelected(AdapterView<?> adapterView) {
    }

    TitleTypeSpinnerListener(ImportSettingsDialog owner) {
        this.dialog = owner;
    }

    @Override // android.widget.AdapterView.OnItemSelectedListener
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        SharedPreferences.Editor editor = this.dialog.context.getSharedPreferences("import_settings", Context.MODE_PRIVATE).edit();
        editor.putInt("title_type", position);
        AppUtils.applyPreferences(editor);
        // 0 is View.VISIBLE; filePaths must then hold at least one path.
        if (this.dialog.titleRowLayout.getVisibility() == 0) {
            String val = FileUtils.getFileName(this.dialog.filePaths.get(0));
            if (position == 0) {
                val = AppUtils.formatDisplayName(val, false);
            } else {
                // 46 is the '.' character, so only the last extension goes: "Song.v2.pdf" gives
                // "Song.v2", and a name without a dot is kept whole.
                int idx = val.lastIndexOf(46);
                if (idx >= 0) {
                    val = val.substring(0, idx);
                }
            }
            this.dialog.titleEdit.setText(val);
        }
    }
}

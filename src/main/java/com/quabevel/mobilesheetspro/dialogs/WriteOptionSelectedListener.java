/*
 * Item-selection callback bound to a WriteAnnotationsDialog. Each selected position is passed to
 * updateOptions, and a cleared selection leaves the dialog unchanged.
 */
package com.quabevel.mobilesheetspro.dialogs;

import android.view.View;
import android.widget.AdapterView;

class WriteOptionSelectedListener implements AdapterView.OnItemSelectedListener {
    final WriteAnnotationsDialog dialog;

    WriteOptionSelectedListener(WriteAnnotationsDialog writeAnnotationsDialog) {
        dialog = writeAnnotationsDialog;
    }

    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        dialog.updateOptions(position);
    }

    public void onNothingSelected(AdapterView<?> adapterView) {}
}

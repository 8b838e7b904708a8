/*
 * When a list item is selected, copies that entry of the panel's symbols array into the insert
 * button's text; clearing the selection changes nothing.
 */
package com.quabevel.mobilesheetspro.ui.annotations;

import android.view.View;
import android.widget.AdapterView;

class ItemSelectedHandler implements AdapterView.OnItemSelectedListener {
    final TextEditorPanel owner;
    ItemSelectedHandler(TextEditorPanel panel) {
        owner = panel;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Negative positions are skipped, so an invalid position never indexes symbols.
        if (position >= 0) {
            owner.insertButton.setText(owner.symbols[position]);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}

/*
 * Handles a new position on CollectionChoiceDialog's mode spinner, doing nothing unless a status
 * provider is set. Positions 2 and 3 lock out per-item choice: the list, the alphabet index, the
 * search box and both select buttons are disabled, every check is cleared, the search text is
 * emptied and the lists fade to 0.3 alpha. Any other position enables them all and fades the lists
 * back to full opacity.
 */
package com.quabevel.mobilesheetspro.dialogs;

import android.view.View;
import android.widget.AdapterView;

import com.quabevel.mobilesheetspro.storage.ViewUtils;
import com.quabevel.mobilesheetspro.ui.common.AssignableSpinner;

class ModeSelectionListener implements AdapterView.OnItemSelectedListener {
    final CollectionChoiceDialog dialog;

    @Override // android.widget.AdapterView.OnItemSelectedListener
    public void onNothingSelected(AdapterView<?> adapterView) {
    }

    ModeSelectionListener(CollectionChoiceDialog owner) {
        this.dialog = owner;
    }

    @Override // android.widget.AdapterView.OnItemSelectedListener
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        CollectionChoiceDialog owner = this.dialog;
        AssignableSpinner.StatusProvider availableProvider = owner.modeCallback;
        if (availableProvider != null) {
            // initialMode is the index, matching the getStatus call in setStatusProvider, so reads
            // and writes address the same status slot.
            availableProvider.onStatusChanged(owner.initialMode, position);
            boolean enableScroll = position == 2 || position == 3;
            boolean listEnabled = !enableScroll;
            this.dialog.listView.setEnabled(listEnabled);
            this.dialog.alphabetIndex.getListView().setEnabled(listEnabled);
            this.dialog.searchEdit.setEnabled(listEnabled);
            this.dialog.selectNoneButton.setEnabled(listEnabled);
            this.dialog.selectAllButton.setEnabled(listEnabled);
            if (enableScroll) {
                // Clears as many entries as there are items, so checked must be at least that
                // long.
                for (int i = 0; i < this.dialog.items.length; i++) {
                    this.dialog.checked[i] = false;
                }
                this.dialog.searchEdit.setText("");
                ViewUtils.animateAlpha(this.dialog.listView, 1.0f, 0.3f, 0, false);
                ViewUtils.animateAlpha(this.dialog.alphabetIndex.getListView(), 1.0f, 0.3f, 0, false);
                return;
            }
            // Always animates up from 0.3, even when the list was already fully shown.
            ViewUtils.animateAlpha(this.dialog.listView, 0.3f, 1.0f, 0, false);
            ViewUtils.animateAlpha(this.dialog.alphabetIndex.getListView(), 0.3f, 1.0f, 0, false);
        }
    }
}

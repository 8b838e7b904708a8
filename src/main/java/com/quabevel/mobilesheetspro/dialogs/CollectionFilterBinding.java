/*
 * Binds QuickFindDialog's collectionMode to the collection spinner's status; the index argument is
 * ignored, so every index reads and writes that one mode.
 */
package com.quabevel.mobilesheetspro.dialogs;

import com.quabevel.mobilesheetspro.ui.common.AssignableSpinner;

class CollectionFilterBinding implements AssignableSpinner.StatusProvider {
    final QuickFindDialog dialog;

    CollectionFilterBinding(QuickFindDialog owner) {
        this.dialog = owner;
    }

    @Override // com.quabevel.mobilesheetspro.ui.common.AssignableSpinner.StatusProvider
    public int getStatus(int index) {
        return this.dialog.collectionMode;
    }

    @Override // com.quabevel.mobilesheetspro.ui.common.AssignableSpinner.StatusProvider
    public void onStatusChanged(int index, int status) {
        this.dialog.collectionMode = status;
    }
}

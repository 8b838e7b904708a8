/*
 * Binds QuickFindDialog's typeMode to the type spinner's status; the index argument is ignored, so
 * every index reads and writes that one mode.
 */
package com.quabevel.mobilesheetspro.dialogs;

import com.quabevel.mobilesheetspro.ui.common.AssignableSpinner;

class TypeFilterBinding implements AssignableSpinner.StatusProvider {
    final QuickFindDialog dialog;

    TypeFilterBinding(QuickFindDialog owner) {
        this.dialog = owner;
    }

    @Override // com.quabevel.mobilesheetspro.ui.common.AssignableSpinner.StatusProvider
    public int getStatus(int index) {
        return this.dialog.typeMode;
    }

    @Override // com.quabevel.mobilesheetspro.ui.common.AssignableSpinner.StatusProvider
    public void onStatusChanged(int index, int status) {
        this.dialog.typeMode = status;
    }
}

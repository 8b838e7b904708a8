/*
 * Delete-confirmation listener that runs its stored action on every confirmation, ignoring the
 * result and both flags, and supplies null as its message.
 */
package com.quabevel.mobilesheetspro.actions;

import com.quabevel.mobilesheetspro.dialogs.ConfirmDeleteDialog;

final class RunnableDialogCallbackB implements ConfirmDeleteDialog.DeleteConfirmListener {
    final Runnable action;

    RunnableDialogCallbackB(Runnable action) {
        this.action = action;
    }

    @Override
    public void onConfirm(Object result, boolean forever, boolean removeSongs) {
        action.run();
    }

    @Override
    public String getMessage(Object data) {
        return null;
    }
}

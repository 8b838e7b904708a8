/*
 * Resets the smart button dialog's PDF-linking state after a failure: both reply flags go false
 * and the host's isInitialized flag is cleared.
 */
package com.quabevel.mobilesheetspro.dialogs;

import com.quabevel.mobilesheetspro.common.StringResourceIds;
import com.quabevel.mobilesheetspro.storage.AppUtils;

/**
 * Dismisses the progress dialog and shows an error toast when linking a PDF fails.
 */
class LinkPdfFailedRunnable implements Runnable {
    final SmartButtonDialog dialog;

    LinkPdfFailedRunnable(SmartButtonDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void run() {
        if (this.dialog.progressDialog != null) {
            AppUtils.dismissSafely(this.dialog.progressDialog);
        }

        // The field is nulled even when it was already null, so nothing later sees a stale
        // progress dialog.
        this.dialog.progressDialog = null;
        AppUtils.showLongToast(this.dialog.context, this.dialog.context.getString(StringResourceIds.link_pdf_failed));
        this.dialog.awaitingFirstReply = false;
        this.dialog.awaitingSecondReply = false;
        this.dialog.host.isInitialized = false;
    }
}

/*
 * Keeps the page number typed in the smart button dialog at 1 or above and at most pageCount, and
 * stores it zero-based as the working button's paramB.
 */
package com.quabevel.mobilesheetspro.dialogs;

import android.text.Editable;
import android.text.TextWatcher;

import com.quabevel.mobilesheetspro.storage.AppUtils;

class PageNumberWatcher implements TextWatcher {
    final SmartButtonDialog dialog;

    PageNumberWatcher(SmartButtonDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable editable) {
        // updatingPageText is set around this watcher's own setText calls so that rewriting the
        // text does not run it again.
        if (this.dialog.updatingPageText) {
            return;
        }

        // Unparsable text counts as page 1. With pageCount 5, "9" is rewritten to 5 and stores 4;
        // "-3" is rewritten to 1 and stores 0; "0" also stores 0 but stays as typed.
        int pageNum = AppUtils.parseIntOrDefault(editable.toString(), 1);
        int pageIndex = pageNum > 0 ? pageNum - 1 : pageNum;
        if (pageIndex < 0) {
            this.dialog.updatingPageText = true;
            this.dialog.pageEdit.setText(String.valueOf(1));
            this.dialog.updatingPageText = false;
            pageIndex = 0;
        } else if (pageIndex >= this.dialog.pageCount) {
            pageIndex = this.dialog.pageCount - 1;
            this.dialog.updatingPageText = true;
            this.dialog.pageEdit.setText(String.valueOf(pageIndex + 1));
            this.dialog.updatingPageText = false;
        }

        this.dialog.workingButton.paramB = pageIndex;
    }
}

/*
 * Moves CropActivity's page view to the page number entered in an InputNumberDialog, so entering 3
 * requests index 2, and refreshes the page display only when goToPage reports success. Dismissing
 * the dialog does nothing.
 */
package com.quabevel.mobilesheetspro.ui.activities;

import android.view.View;

import com.quabevel.mobilesheetspro.dialogs.InputNumberDialog;

class CropPageClickListener implements InputNumberDialog.Listener {
    final CropActivity activity;

    CropPageClickListener(CropActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onValueChanged(View v, int number) {
        // Page numbers are entered starting at 1
        if (activity.pageView.goToPage(number - 1, true)) {
            activity.updatePageDisplay();
        }
    }

    @Override
    public void onDismissed() {

    }
}

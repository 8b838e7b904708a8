/*
 * Reacts to an edit of a BatchEditActivity field once the delay given to DelayedTextWatcher has
 * passed, then marks that field's check box and the activity as modified.
 */
package com.quabevel.mobilesheetspro.ui.activities;

import com.quabevel.mobilesheetspro.ui.common.DelayedTextWatcher;

class BatchEditCheckListener extends DelayedTextWatcher {
    final BatchEditActivity activity;

    BatchEditCheckListener(BatchEditActivity activity, long time) {
        super(time);
        this.activity = activity;
    }

    @Override
    public void onDelayedTextChanged(String text) {
        // Restore the check box's normal text color once the field is edited
        if (activity.fieldHighlighted) {
            activity.modifyCheckBox.setTextColor(activity.defaultTextColor);
            // Clearing the flag means later edits skip the color reset.
            activity.fieldHighlighted = false;
        }

        // These two steps run on every delayed change, even once the highlight is gone.
        activity.modifyCheckBox.setChecked(true);
        activity.fieldsModified = true;
    }
}

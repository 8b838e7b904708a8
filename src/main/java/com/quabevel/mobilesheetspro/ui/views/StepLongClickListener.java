package com.quabevel.mobilesheetspro.ui.views;

import android.view.View;

import com.quabevel.mobilesheetspro.common.ViewIds;

/**
 * Starts repeated stepping of the picker value when an increment or
 * decrement button is long pressed.
 */
class StepLongClickListener implements View.OnLongClickListener{
    final NumberPicker picker;
    StepLongClickListener(NumberPicker numberPicker){
        picker = numberPicker;
    }
    @Override
    public boolean onLongClick(View v) {
        picker.prepareForStep();
        picker.inputText.clearFocus();
        // Only the increment id steps up, every other button steps down. Returning true consumes
        // the long press, so no click follows it.
        if (v.getId() == ViewIds.np__increment) {
            NumberPicker.access$4500(picker, true, 0);
        } else {
            NumberPicker.access$4500(picker, false, 0);
        }
        return true;
    }
}

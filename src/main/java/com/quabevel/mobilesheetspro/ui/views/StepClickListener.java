package com.quabevel.mobilesheetspro.ui.views;

import android.view.View;

import com.quabevel.mobilesheetspro.common.ViewIds;

/**
 * Steps the picker value up or down by one when an increment or
 * decrement button is clicked.
 */
class StepClickListener implements View.OnClickListener {
    final NumberPicker picker;
    StepClickListener(NumberPicker numberPicker){
        picker = numberPicker;
    }
    @Override
    public void onClick(View v) {
        picker.prepareForStep();
        picker.inputText.clearFocus();
        // The increment button steps up; any other view using this listener steps down by one.
        if (v.getId() == ViewIds.np__increment) {
            NumberPicker.access$3900(picker,  true);
        } else {
            NumberPicker.access$3900(picker,  false);
        }
    }
}

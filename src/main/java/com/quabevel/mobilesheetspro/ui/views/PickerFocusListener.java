package com.quabevel.mobilesheetspro.ui.views;

import android.view.View;

/**
 * Selects the picker's input text on focus and clears the selection
 * when the focus is lost.
 */
class PickerFocusListener implements View.OnFocusChangeListener {
    final NumberPicker picker;
   PickerFocusListener(NumberPicker numberPicker){
       picker = numberPicker;
   }
    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        if (hasFocus) {
            picker.inputText.selectAll();
        } else {
            // Leaving the field collapses the selection to the start before the picker is told
            // which view lost focus.
            picker.inputText.setSelection(0, 0);
            NumberPicker.access$4600(picker, view);
        }
    }
}

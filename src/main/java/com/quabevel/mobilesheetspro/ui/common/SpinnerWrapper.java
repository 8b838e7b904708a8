/*
 * Makes the wrapper the Spinner's own item-selected listener and passes on only positions that
 * differ from the last one recorded. setSelection records its position before moving the Spinner,
 * so the callback that move causes matches the recorded position and is dropped. selectedPosition
 * is the state that setSelection and onItemSelected share.
 */
package com.quabevel.mobilesheetspro.ui.common;

import android.view.View;
import android.widget.AdapterView;
import android.widget.SpinnerAdapter;
import android.widget.Spinner;

/**
 * Holds a Spinner and tells its listener of the positions that the user picks. A position set
 * through setSelection is not reported back as a pick.
 */
public class SpinnerWrapper implements AdapterView.OnItemSelectedListener {
    public interface SpinnerListener {
        void onSpinnerItemSelected(SpinnerWrapper wrapper, Spinner spinner, int position);
    }

    final Spinner spinner;
    SpinnerListener listener;
    /**
     * Starts at 0, so a callback for position 0 is dropped until some other position has been
     * recorded.
     */
    int selectedPosition = 0;

    public SpinnerWrapper(Spinner spinner) {
        this.spinner = spinner;
        spinner.setOnItemSelectedListener(this);
    }

    public Spinner getSpinner() {
        return spinner;
    }

    public void setListener(SpinnerListener listener) {
        this.listener = listener;
    }

    public void setAdapter(SpinnerAdapter adapter) {
        spinner.setAdapter(adapter);
    }

    public SpinnerAdapter getAdapter() {
        return spinner.getAdapter();
    }

    /**
     * Reads the Spinner itself, which can differ from selectedPosition.
     */
    public int getSelectedPosition() {
        return spinner.getSelectedItemPosition();
    }

    public void setSelection(int position, boolean animate) {
        selectedPosition = position;
        spinner.setSelection(position, animate);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // An equal position is either the echo of setSelection or a repeat, and in both cases the
        // listener is not called.
        if (position == selectedPosition) {
            return;
        }
        selectedPosition = position;
        if (listener != null) {
            listener.onSpinnerItemSelected(this, spinner, position);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}

/*
 * Shows the annotation editor's grid settings and applies each change at once. The two checkboxes
 * write AnnotationSettings flags and persist them. The cell size can be set with the slider or by
 * tapping its value to enter a number from 1 to 60, with the activity's setGridSize applying it.
 * Slider and value text are kept in step in both directions. The dialog has no cancel button and
 * OK does nothing, as every change is already applied.
 */
package com.quabevel.mobilesheetspro.ui.annotations;

import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.quabevel.mobilesheetspro.common.LayoutIds;
import com.quabevel.mobilesheetspro.common.StringResourceIds;
import com.quabevel.mobilesheetspro.common.ViewIds;
import com.quabevel.mobilesheetspro.dialogs.DialogBase;
import com.quabevel.mobilesheetspro.dialogs.InputNumberDialog;

public class GridSettingsDialog extends DialogBase implements CompoundButton.OnCheckedChangeListener, View.OnTouchListener, InputNumberDialog.Listener, SeekBar.OnSeekBarChangeListener {
    AnnotationsActivity activity;
    CheckBox snapToGridBox, drawGridBox;
    SeekBar cellSizeSlider;
    TextView cellSizeValue;

    public GridSettingsDialog(AnnotationsActivity activity) {
        super(activity, LayoutIds.grid_settings);
        this.activity = activity;
    }

    @Override
    protected void setupContent(View layout, AlertDialog.Builder builder) {
        snapToGridBox = (CheckBox) layout.findViewById(ViewIds.checkSnapToGrid);
        drawGridBox = (CheckBox) layout.findViewById(ViewIds.checkDrawGrid);
        cellSizeSlider = (SeekBar) layout.findViewById(ViewIds.sliderCellSize);
        cellSizeValue = (TextView) layout.findViewById(ViewIds.cellSizeValue);

        // Controls are filled from the current settings before their listeners are attached, so
        // the initial values trigger no saves.
        snapToGridBox.setChecked(AnnotationSettings.snapToGrid);
        drawGridBox.setChecked(AnnotationSettings.drawGrid);
        // slider progress is the cell size minus one
        cellSizeSlider.setProgress(AnnotationSettings.gridSize - 1);
        cellSizeValue.setText(String.valueOf(AnnotationSettings.gridSize));

        snapToGridBox.setOnCheckedChangeListener(this);
        drawGridBox.setOnCheckedChangeListener(this);
        cellSizeSlider.setOnSeekBarChangeListener(this);
        cellSizeValue.setClickable(true);
        cellSizeValue.setOnKeyListener(null);
        cellSizeValue.setOnTouchListener(this);
    }

    @Override
    protected boolean hasCancelButton() {
        return false;
    }

    @Override
    protected void onOk() { }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if(buttonView == snapToGridBox)
        {
            AnnotationSettings.snapToGrid = isChecked;
            // Each flag is saved under its own preference key as soon as it changes.
            AnnotationSettings.saveBoolean(activity, "snap_to_grid", AnnotationSettings.snapToGrid);
        }
        else if(buttonView == drawGridBox)
        {
            AnnotationSettings.drawGrid = isChecked;
            AnnotationSettings.saveBoolean(activity, "draw_grid", AnnotationSettings.drawGrid);
            activity.refreshGrid();
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Acts only when the finger lifts, so one tap opens one dialog; other events return false
        // and are not consumed.
        if(event.getAction() != MotionEvent.ACTION_UP)
            return false;
        if(v == cellSizeValue) {
            // The current size is the start value, and cellSizeValue is passed as the caller so
            // onValueChanged can recognise this dialog's result.
            InputNumberDialog dlg = new InputNumberDialog(activity, activity.getString(StringResourceIds.cell_size_prompt), AnnotationSettings.gridSize, 1, 60, this, cellSizeValue);
            dlg.show();
            return true;
        }
        return false;
    }

    @Override
    protected String getTitle() {
        return context.getString(StringResourceIds.grid_settings_title);
    }

    @Override
    public void onDismissed() {}

    @Override
    public void onValueChanged(View caller, int newValue) {
        if(caller == cellSizeValue)
        {
            activity.setGridSize(newValue);
            // Setting progress here is not from the user, so onProgressChanged ignores it and
            // setGridSize is not called twice.
            cellSizeSlider.setProgress(newValue - 1);
            cellSizeValue.setText(String.valueOf(newValue));
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if(!fromUser) return;
        // Progress 4 sets size 5; the text then shows the size read back from AnnotationSettings.
        activity.setGridSize(progress + 1);
        cellSizeValue.setText(String.valueOf(AnnotationSettings.gridSize));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) { }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }
}

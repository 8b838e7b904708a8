package com.quabevel.mobilesheetspro.ui.views;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.view.View;

import com.quabevel.mobilesheetspro.common.ViewIds;

/**
 * A value picker: an up button, the value as editable text and a down button. The value stays
 * between the minimum and the maximum; a long press on a button keeps stepping.
 */
public class NumberPicker extends LinearLayout {
    static final long LONG_PRESS_STEP_DELAY = 300;

    final EditText inputText;
    int minValue;
    int maxValue;
    int value;
    Runnable longPressStep;

    public NumberPicker(Context context) {
        this(context, null);
    }

    public NumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        Button increment = new Button(context);
        increment.setId(ViewIds.np__increment);
        increment.setText("+");
        inputText = new EditText(context);
        inputText.setId(ViewIds.np__numberpicker_input);
        inputText.setInputType(InputType.TYPE_CLASS_NUMBER);
        inputText.setGravity(Gravity.CENTER);
        Button decrement = new Button(context);
        decrement.setId(ViewIds.np__decrement);
        decrement.setText("-");
        for (Button button : new Button[]{increment, decrement}) {
            button.setOnClickListener(new StepClickListener(this));
            button.setOnLongClickListener(new StepLongClickListener(this));
        }
        inputText.setOnFocusChangeListener(new PickerFocusListener(this));
        addView(increment);
        addView(inputText);
        addView(decrement);
        updateInputTextView();
    }

    public void setMinValue(int minValue) {
        this.minValue = minValue;
        setValue(value);
    }

    public void setMaxValue(int maxValue) {
        this.maxValue = maxValue;
        setValue(value);
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = Math.max(minValue, Math.min(maxValue, value));
        updateInputTextView();
    }

    /** Stops a long-press repeat before a new step. */
    void prepareForStep() {
        if (longPressStep != null) {
            removeCallbacks(longPressStep);
            longPressStep = null;
        }
    }

    void updateInputTextView() {
        inputText.setText(String.valueOf(value));
    }

    void changeValueByOne(boolean increment) {
        setValue(value + (increment ? 1 : -1));
    }

    static void access$3900(NumberPicker picker, boolean increment) {
        picker.changeValueByOne(increment);
    }

    /** Steps now and again every LONG_PRESS_STEP_DELAY while a button stays pressed. */
    static void access$4500(NumberPicker picker, boolean increment, long delay) {
        picker.longPressStep = new Runnable() {
            @Override
            public void run() {
                picker.changeValueByOne(increment);
                View button = picker.findViewById(increment ? ViewIds.np__increment : ViewIds.np__decrement);
                if (button.isPressed()) {
                    picker.postDelayed(this, LONG_PRESS_STEP_DELAY);
                }
            }
        };
        picker.postDelayed(picker.longPressStep, delay);
    }

    /** Takes the typed value, kept within the bounds; text that is no number restores the value. */
    static void access$4600(NumberPicker picker, View view) {
        try {
            picker.setValue(Integer.parseInt(picker.inputText.getText().toString()));
        } catch (NumberFormatException e) {
            picker.updateInputTextView();
        }
    }
}

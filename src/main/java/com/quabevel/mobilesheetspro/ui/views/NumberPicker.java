package com.quabevel.mobilesheetspro.ui.views;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.quabevel.mobilesheetspro.common.DrawableIds;
import com.quabevel.mobilesheetspro.common.ViewIds;

/**
 * A number field between an increment and a decrement button, kept within a minimum and a
 * maximum. A click steps the value by one; holding a button keeps stepping until it is released.
 */
public class NumberPicker extends LinearLayout {
    static final long REPEAT_DELAY = 100;

    final EditText inputText;
    final ImageButton incrementButton;
    final ImageButton decrementButton;
    int minValue = 0;
    int maxValue = 0;
    int value = 0;

    public NumberPicker(Context context) {
        this(context, null);
    }

    public NumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);

        incrementButton = new ImageButton(context);
        incrementButton.setId(ViewIds.np__increment);
        incrementButton.setImageResource(DrawableIds.plus_button);
        inputText = new EditText(context);
        inputText.setId(ViewIds.np__numberpicker_input);
        inputText.setInputType(InputType.TYPE_CLASS_NUMBER);
        inputText.setGravity(Gravity.CENTER);
        decrementButton = new ImageButton(context);
        decrementButton.setId(ViewIds.np__decrement);
        decrementButton.setImageResource(DrawableIds.minus_button);
        addView(incrementButton);
        addView(inputText);
        addView(decrementButton);

        StepClickListener click = new StepClickListener(this);
        StepLongClickListener longClick = new StepLongClickListener(this);
        incrementButton.setOnClickListener(click);
        incrementButton.setOnLongClickListener(longClick);
        decrementButton.setOnClickListener(click);
        decrementButton.setOnLongClickListener(longClick);
        inputText.setOnFocusChangeListener(new PickerFocusListener(this));
        showValue();
    }

    public void setMinValue(int minValue) {
        this.minValue = minValue;
        setValue(value);
    }

    public void setMaxValue(int maxValue) {
        this.maxValue = maxValue;
        setValue(value);
    }

    /**
     * Values outside the range are clamped to it.
     */
    public void setValue(int value) {
        this.value = Math.max(minValue, Math.min(maxValue, value));
        showValue();
    }

    /**
     * Takes in a typed value first, so an edit still in the field is not lost.
     */
    public int getValue() {
        validateInputTextView(inputText);
        return value;
    }

    /**
     * Takes in what was typed and stops a running repeat before a button steps the value.
     */
    void prepareForStep() {
        removeCallbacks(repeatStep);
        validateInputTextView(inputText);
    }

    void showValue() {
        inputText.setText(String.valueOf(value));
    }

    void changeValueByOne(boolean increment) {
        setValue(value + (increment ? 1 : -1));
    }

    boolean repeatIncrement;
    final Runnable repeatStep = new Runnable() {
        @Override
        public void run() {
            changeValueByOne(repeatIncrement);
            View button = repeatIncrement ? incrementButton : decrementButton;
            if (button.isPressed())
                postDelayed(this, REPEAT_DELAY);
        }
    };

    void postChangeCurrentByOneFromLongPress(boolean increment, long delay) {
        removeCallbacks(repeatStep);
        repeatIncrement = increment;
        postDelayed(repeatStep, delay);
    }

    /**
     * A typed number replaces the value, clamped; anything else puts the current value back.
     */
    void validateInputTextView(View view) {
        try {
            setValue(Integer.parseInt(inputText.getText().toString().trim()));
        } catch (NumberFormatException e) {
            showValue();
        }
    }

    static void access$3900(NumberPicker picker, boolean increment) {
        picker.changeValueByOne(increment);
    }

    static void access$4500(NumberPicker picker, boolean increment, long delay) {
        picker.postChangeCurrentByOneFromLongPress(increment, delay);
    }

    static void access$4600(NumberPicker picker, View view) {
        picker.validateInputTextView(view);
    }
}

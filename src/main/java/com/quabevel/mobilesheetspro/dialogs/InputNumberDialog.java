/*
 * Shows a number picker whose value can be changed by dragging a slider, typing in a text field,
 * or pressing minus and plus buttons that repeat while held, and keeps all three in step. Each
 * path writes currentValue and pushes it to the other widgets while the updating flag is set, so
 * the text watcher ignores the echo. Slider callbacks not caused by the user are dropped. Typing,
 * the buttons and the slider keep the value within minValue..maxValue, and it can be shown
 * multiplied by a float scale with a format string. OK reports the value to the listener, and any
 * dismissal calls onDismissed.
 */
package com.quabevel.mobilesheetspro.dialogs;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.SeekBar;

import java.text.DecimalFormatSymbols;

import androidx.appcompat.app.AlertDialog;

import com.quabevel.mobilesheetspro.settings.AppSettings;
import com.quabevel.mobilesheetspro.common.LayoutIds;
import com.quabevel.mobilesheetspro.common.ViewIds;
import com.quabevel.mobilesheetspro.ui.common.RepeatTouchListener;

public class InputNumberDialog extends DialogBase implements SeekBar.OnSeekBarChangeListener, TextWatcher, RepeatTouchListener.RepeatListener {
    protected final int minValue;
    protected final int maxValue;
    protected final int initialValue;
    final String title;
    /**
     * Value in the caller's unscaled units; the slider shows it offset by minValue and the text
     * field shows it multiplied by scale.
     */
    protected int currentValue = 0;
    /**
     * Set while this code rewrites the text field itself, so afterTextChanged skips the resulting
     * callback instead of parsing back the text it just wrote.
     */
    protected boolean updating = false;
    protected EditText valueEdit = null;
    ImageButton minusButton = null;
    ImageButton plusButton = null;
    protected SeekBar valueSlider = null;
    View contentView = null;
    protected final Listener listener;
    RepeatTouchListener minusRepeater = null;
    RepeatTouchListener plusRepeater = null;
    /**
     * Factor between the stored integer and the displayed number; at 1 the text is a plain
     * integer, otherwise it is formatted with format, e.g. scale 0.5 and value 5 show as 2.50.
     */
    float scale = 1;
    String format = "%.2f";

    public InputNumberDialog(Context context, String title, int initial, int minValue, int maxValue, Listener listener, View contentView) {
        this(context, title, initial, minValue, maxValue, listener, contentView, LayoutIds.input_number_dialog);
    }

    /**
     * Only stores the arguments; the widgets are looked up later in setupContent.
     */
    public InputNumberDialog(Context context, String title, int initial, int minValue, int maxValue, Listener listener, View contentView, int layoutId) {
        super(context, layoutId);
        this.listener = listener;
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.contentView = contentView;
        this.title = title;
        this.initialValue = initial;
    }

    @Override
    protected void setupContent(View content, AlertDialog.Builder b) {
        b.setCancelable(true);

        valueSlider = content.findViewById(ViewIds.valueSlider);
        valueEdit = content.findViewById(ViewIds.valueEdit);
        minusButton = content.findViewById(ViewIds.minusValueButton);
        plusButton = content.findViewById(ViewIds.plusValueButton);
        if (valueSlider != null) {
            // The slider runs from 0 to maxValue-minValue, so its progress is the value minus
            // minValue: with min 10 and max 50 it spans 0..40 and an initial 30 sits at 20.
            valueSlider.setMax(maxValue - minValue);
            valueSlider.setProgress(initialValue-minValue);
            valueSlider.setOnSeekBarChangeListener(this);
        }

        // scale is read at this point, so a setScale call made after the content is set up does
        // not change the initial text.
        currentValue = initialValue;
        if(scale != 1) {
            valueEdit.setText(String.format(AppSettings.appLocale, format, currentValue * scale));
        } else {
            valueEdit.setText(String.valueOf(currentValue));
        }
        // The watcher is added after the initial text is set, so filling the field is not parsed;
        // selecting all lets the first keystroke replace the value.
        valueEdit.selectAll();
        valueEdit.addTextChangedListener(this);

        // Hooks both buttons to this dialog's RepeatListener callbacks; onRepeat reuses onPress,
        // so each repeat steps the value by one more.
        minusRepeater = new RepeatTouchListener(this, minusButton, 100);
        plusRepeater = new RepeatTouchListener(this, plusButton, 100);
    }

    @Override
    protected String getTitle() {
        return  title;
    }

    @Override
    protected void onOk() {
        // Reports the unscaled integer with the contentView given at construction, so the caller
        // can tell which view the value belongs to.
        if (listener != null)
            listener.onValueChanged(contentView, currentValue);
    }

    @Override
    protected void onDialogCreated(AlertDialog dialog) {
        // Runs on every dismissal, after OK as well as cancel, calling the listener's onDismissed
        // before the dismissListener inherited from DialogBase.
        dialog.setOnDismissListener(dialogInterface -> {
            if (listener != null)
                listener.onDismissed();
            if (dismissListener != null)
                dismissListener.onDismiss(dialogInterface);
        });
    }

    /**
     * A null or empty format keeps the current one, which starts as %.2f.
     */
    public void setScale(float scale, String format) {
        this.scale = scale;
        if(format != null && format.length() > 0) {
            this.format = format;
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
        // setProgress calls made by the text watcher and the buttons arrive with fromUser false
        // and are ignored, which stops the slider from rewriting text being typed.
        if (!b)
            return;
        updating = true;
        currentValue = minValue + i;
        String newText = null;
        if(scale != 1) {
            newText = String.format(AppSettings.appLocale, format, currentValue * scale);
        } else {
            newText = String.valueOf(currentValue);
        }

        // Skipping equal text avoids resetting the field and its cursor when the value did not
        // change.
        if (!newText.equals(valueEdit.getText().toString()))
            valueEdit.setText(newText);
        updating = false;
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }


    @Override
    protected void onShown() {

    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable editable) {
        if (updating)
            return;

        // Empty text, or text that fails to parse, leaves newValue at 0, which maps to minValue
        // below; e.g. clearing the field sets the value to minValue while the text stays empty.
        int newValue = 0;
        if (editable.length() > 0) {
            try {
                if(scale != 1) {
                    // The locale's decimal separator is turned into a dot so parseFloat accepts
                    // it, then the number is divided by scale and truncated: with scale 0.5,
                    // typing 2,5 in a comma locale gives 5.
                    newValue = (int) (Float.parseFloat(editable.toString().replace(
                            DecimalFormatSymbols.getInstance(AppSettings.appLocale).getDecimalSeparator(), '.')) / scale);
                } else {
                    newValue = Integer.parseInt(editable.toString());
                }

                // The clamp only changes the stored value and slider: typing 99 with range 10..50
                // stores 50 and puts the slider at 40 while the field still shows 99.
                if (newValue < minValue)
                    newValue = minValue;
                else if (newValue > maxValue)
                    newValue = maxValue;
                newValue -= minValue;
            } catch (Exception ignored) {
            }
        }

        // The slider update arrives with fromUser false, so it does not feed back into the text.
        currentValue = newValue + minValue;
        if (valueSlider != null) {
            valueSlider.setProgress(newValue);
        }
    }

    @Override
    public void onPress(ImageButton button) {
        // Stops at minValue; at the bound neither widget is touched, and the updating flag keeps
        // the new text from being parsed again.
        if (button == minusButton) {
            updating = true;
            if (currentValue > minValue) {
                currentValue--;
                if (valueSlider != null)
                    valueSlider.setProgress(currentValue-minValue);
                if(scale != 1) {
                    valueEdit.setText(String.format(AppSettings.appLocale, format, currentValue * scale));
                } else {
                    valueEdit.setText(String.valueOf(currentValue));
                }
            }
            updating = false;
        } else if (button == plusButton) {
            // Mirrors the minus branch with maxValue as the upper stop.
            updating = true;
            if (currentValue < maxValue) {
                currentValue++;
                if(scale != 1) {
                    valueEdit.setText(String.format(AppSettings.appLocale, format, currentValue * scale));
                } else {
                    valueEdit.setText(String.valueOf(currentValue));
                }
                if (valueSlider != null)
                    valueSlider.setProgress(currentValue-minValue);
            }
            updating = false;
        }
    }

    @Override
    public void onRelease(ImageButton imageView) {

    }

    @Override
    public void onRepeat(ImageButton button, int repeatCount) {
        // Each repeat is one more step of one, limited by the same bounds as a single press.
        onPress(button);
    }

    /**
     * Owner callback: onValueChanged fires only on OK, onDismissed on every close.
     */
    public interface Listener {
        void onValueChanged(View contentView, int value);

        void onDismissed();
    }
}

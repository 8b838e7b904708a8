/*
 * Edits the display settings of either a clock or a capo overlay on the score, picked once by
 * clockMode in the constructor. setupContent binds the views and fills the position spinner. It
 * then loads that mode's values from the static ScoreSettings fields into this dialog's fields,
 * selects the matching color entries and attaches the listeners. Until OK, user edits change only
 * textSize, bold, italic, textColor and backColor. onOk then copies them into ScoreSettings,
 * writes them to the default shared preferences and notifies the SettingsSavedListener. In this
 * class only the two save methods write to ScoreSettings.
 */
package com.quabevel.mobilesheetspro.dialogs;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import com.quabevel.mobilesheetspro.common.DrawableIds;
import com.quabevel.mobilesheetspro.common.LayoutIds;
import com.quabevel.mobilesheetspro.common.ResourceIds;
import com.quabevel.mobilesheetspro.common.StringResourceIds;
import com.quabevel.mobilesheetspro.common.ViewIds;
import com.quabevel.mobilesheetspro.settings.ScoreSettings;
import com.quabevel.mobilesheetspro.storage.AdapterFactory;
import com.quabevel.mobilesheetspro.storage.AppUtils;
import com.quabevel.mobilesheetspro.storage.ViewUtils;
import com.quabevel.mobilesheetspro.ui.common.SpinnerWrapper;
import com.quabevel.mobilesheetspro.ui.common.TintableImageButton;

import yuku.ambilwarna.AmbilWarnaDialog;

/**
 * Registers itself as the spinner, click, touch and number-input listener for its own views, so
 * each callback below compares the sender with its fields to tell the views apart.
 */
public class ClockCapoSettingsDialog extends DialogBase
        implements View.OnTouchListener, SpinnerWrapper.SpinnerListener, View.OnClickListener, InputNumberDialog.Listener {


    /**
     * Called from onOk after the new values are in ScoreSettings and the preferences, so the
     * receiver can read them from there.
     */
    public interface SettingsSavedListener {
        void onSettingsChanged();
    }

    SpinnerWrapper positionSpinner;
    EditText sizeEdit;
    TintableImageButton italicButton;
    TintableImageButton boldButton;
    SpinnerWrapper textColorSpinner;
    ImageView textColorView;
    SpinnerWrapper backColorSpinner;
    ImageView backColorView;
    CheckBox scoreCheckBox;
    CheckBox nextUpCheckBox;

    /**
     * Working copies edited by the dialog; loaded from the clock or capo fields of ScoreSettings
     * in setupContent and written back only in onOk.
     */
    int textSize;
    int textColor;
    int backColor;
    /**
     * Set while a spinner selection is changed in code, so onSpinnerItemSelected and onTouch ignore the
     * events that change causes.
     */
    boolean ignoreChanges = false;
    /**
     * Fixed at construction; it chooses which ScoreSettings fields are loaded and saved, the
     * title, and whether the next-up checkbox is shown.
     */
    boolean clockMode;
    boolean bold = false;
    boolean italic = false;
    SettingsSavedListener settingsListener;

    /**
     * settingsListener may be null; onOk checks it before calling.
     */
    public ClockCapoSettingsDialog(Context context, SettingsSavedListener settingsListener, boolean clockMode){
        super(context, LayoutIds.overlay_text_settings_dialog);
        this.settingsListener = settingsListener;
        this.clockMode = clockMode;
    }
    @Override
    protected void setupContent(View view, AlertDialog.Builder builder) {
        // Setup spinners
        positionSpinner = new SpinnerWrapper(view.findViewById(ViewIds.spinnerPosition));
        sizeEdit = view.findViewById(ViewIds.editTextSize);
        boldButton = view.findViewById(ViewIds.btnBold);
        italicButton = view.findViewById(ViewIds.btnItalic);
        textColorSpinner = new SpinnerWrapper(view.findViewById(ViewIds.spinnerColorText));
        textColorView = view.findViewById(ViewIds.viewColor);
        backColorSpinner = new SpinnerWrapper(view.findViewById(ViewIds.spinnerColorBack));
        backColorView = view.findViewById(ViewIds.viewBackColor);
        nextUpCheckBox = view.findViewById(ViewIds.cbShowCapoOnNextUpBar);
        scoreCheckBox = view.findViewById(ViewIds.cbShowTextViewOnScore);

        String[] positions = AdapterFactory.buildEntries(context.getResources().getStringArray(ResourceIds.qab_locations), 0);
        ArrayAdapter<String> positionAdapter = new ArrayAdapter<>(positionSpinner.getSpinner().getContext(),
                android.R.layout.simple_list_item_1, positions);

        // The adapter must be set before loadClockSettings or loadCapoSettings call setSelection,
        // because that selection indexes into these entries.
        positionSpinner.setAdapter(positionAdapter);

        if(clockMode){
            loadClockSettings(view);
        } else {
            loadCapoSettings(view);
        }

        // Setup the color spinners and views
        ViewUtils.populateSpinner(context, textColorSpinner.getSpinner(), ResourceIds.fore_colors);
        ViewUtils.populateSpinner(context, backColorSpinner.getSpinner(), ResourceIds.fill_colors);

        // Runs after both the load step and populateSpinner: the first fills textColor and
        // backColor, the second gives the spinners entries to select.
        selectTextColorPosition(textColorSpinner, textColor);
        ViewUtils.setSwatchColor(textColorView, textColor);
        selectBackColorPosition(backColorSpinner, backColor);
        ViewUtils.setSwatchColor(backColorView, backColor);

        // The saved style is applied by flipping each button's state from its inflated default,
        // and only when the flag is true.
        if(bold) {
            boldButton.setChecked(!boldButton.isChecked());
        }

        if(italic) {
            italicButton.setChecked(!italicButton.isChecked());
        }

        // Listeners are attached only after the initial selections above are made.
        textColorSpinner.setListener(this);
        backColorSpinner.setListener(this);

        // Typing is not used for the size: it is entered through the InputNumberDialog opened from
        // onTouch, and onOk saves textSize rather than the EditText's text.
        sizeEdit.setOnKeyListener(null);
        sizeEdit.setOnTouchListener(this);

        boldButton.setOnClickListener(this);
        italicButton.setOnClickListener(this);
        textColorView.setOnClickListener(this);
        backColorView.setOnClickListener(this);
    }

    /**
     * Relabels the shared score checkbox for the capo and shows the next-up checkbox with its
     * saved state; the selection must come after the adapter is set.
     */
    private void loadCapoSettings(View view) {

        scoreCheckBox.setText(context.getString(StringResourceIds.cbShowCapoOnScore));
        scoreCheckBox.setChecked(ScoreSettings.showCapoOnScore);

        nextUpCheckBox = view.findViewById(ViewIds.cbShowCapoOnNextUpBar);
        nextUpCheckBox.setChecked(ScoreSettings.showCapoOnNextUp);

        textSize = ScoreSettings.capoTextSize;
        sizeEdit.setText(String.valueOf(textSize));
        bold = ScoreSettings.capoBold;
        italic = ScoreSettings.capoItalic;
        textColor = ScoreSettings.capoColor;
        backColor = ScoreSettings.capoBackColor;
        positionSpinner.setSelection(ScoreSettings.capoScorePosition, true);
    }

    /**
     * Clock mode hides the next-up checkbox, and saveClockSettings never reads it.
     */
    private void loadClockSettings(View view) {

        scoreCheckBox.setText(context.getString(StringResourceIds.display_clock_on_score));
        scoreCheckBox.setChecked(ScoreSettings.showClockOnScore);

        nextUpCheckBox.setVisibility(View.GONE);

        textSize = ScoreSettings.clockTextSize;
        sizeEdit.setText(String.valueOf(textSize));
        bold = ScoreSettings.clockBold;
        italic = ScoreSettings.clockItalic;
        textColor = ScoreSettings.clockColor;
        backColor = ScoreSettings.clockBackColor;
        positionSpinner.setSelection(ScoreSettings.clockScorePosition, true);
    }

    @Override
    protected String getTitle() {
        return clockMode ? context.getString(StringResourceIds.title_clock_settings) : context.getString(StringResourceIds.title_capo_settings);
    }

    @Override
    public void onDismissed() {

    }

    @Override
    protected void onOk() {
        // One editor is shared by the mode's save method, which applies it itself.
        SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = shared.edit();

        if(clockMode){
            saveClockSettings(editor);
        } else {
            saveCapoSettings(editor);
        }

        if(settingsListener != null) {
            settingsListener.onSettingsChanged();
        }
    }

    /**
     * Sets the static ScoreSettings fields first and then stores the same values under their keys,
     * so memory and preferences hold equal values once AppUtils.applyPreferences runs.
     */
    private void saveCapoSettings(SharedPreferences.Editor editor){
        ScoreSettings.showCapoOnScore = scoreCheckBox.isChecked();
        ScoreSettings.capoScorePosition = positionSpinner.getSelectedPosition();
        ScoreSettings.showCapoOnNextUp = nextUpCheckBox.isChecked();
        ScoreSettings.capoTextSize = textSize;
        ScoreSettings.capoBold = bold;
        ScoreSettings.capoItalic = italic;
        ScoreSettings.capoColor = textColor;
        ScoreSettings.capoBackColor = backColor;

        editor.putBoolean("show_capo_on_score", ScoreSettings.showCapoOnScore);
        editor.putInt("capo_score_position", ScoreSettings.capoScorePosition);
        editor.putBoolean("show_capo_on_next_up", ScoreSettings.showCapoOnNextUp);
        editor.putInt("capo_text_size", ScoreSettings.capoTextSize);
        editor.putBoolean("capo_bold", ScoreSettings.capoBold);
        editor.putBoolean("capo_italic", ScoreSettings.capoItalic);
        editor.putInt("capo_color", ScoreSettings.capoColor);
        editor.putInt("capo_back_color", ScoreSettings.capoBackColor);

        AppUtils.applyPreferences(editor);
    }

    private void saveClockSettings(SharedPreferences.Editor editor) {
        ScoreSettings.showClockOnScore = scoreCheckBox.isChecked();
        ScoreSettings.clockScorePosition = positionSpinner.getSelectedPosition();

        ScoreSettings.clockTextSize = textSize;
        ScoreSettings.clockBold = bold;
        ScoreSettings.clockItalic = italic;
        ScoreSettings.clockColor = textColor;
        ScoreSettings.clockBackColor = backColor;

        editor.putBoolean("show_clock_on_score", ScoreSettings.showClockOnScore);
        editor.putInt("clock_score_position", ScoreSettings.clockScorePosition);

        editor.putInt("clock_text_size", ScoreSettings.clockTextSize);
        editor.putBoolean("clock_bold", ScoreSettings.clockBold);
        editor.putBoolean("clock_italic", ScoreSettings.clockItalic);
        editor.putInt("clock_color", ScoreSettings.clockColor);
        editor.putInt("clock_back_color", ScoreSettings.clockBackColor);

        AppUtils.applyPreferences(editor);
    }

    /**
     * Maps spinner positions 0 to 6 to fixed colors, stores the result in textColor and repaints
     * the swatch. Any other position returns false and changes nothing, which
     * onSpinnerItemSelected uses to spot the custom entry. Example: position 2 sets textColor to
     * Color.RED and paints the swatch red.
     */
    protected boolean applyTextColor(int position)
    {
        int color = 0;

        switch (position) {
            case 0:
                color = Color.BLACK;
                break;
            case 1:
                color = Color.GREEN;
                break;
            case 2:
                color = Color.RED;
                break;
            case 3:
                color = Color.BLUE;
                break;
            case 4:
                color = 0xffffcc00;
                break;
            case 5:
                color = Color.YELLOW;
                break;
            case 6:
                color = Color.WHITE;
                break;
            default:
                return false;
        }

        textColor = color;

        ViewUtils.setSwatchColor(textColorView, color);
        return true;
    }

    /**
     * Position 0 means no fill: color stays 0 and the swatch shows the none drawable. Positions 1
     * to 7 clear that drawable and use a fixed color, so position 4 sets backColor to Color.BLUE.
     * Other positions return false with backColor unchanged, though the drawable was already
     * cleared.
     */
    protected boolean applyBackColor(int position)
    {
        int color = 0;
        if(position != 0) {
            backColorView.setImageDrawable(null);
        }
        switch (position) {
            case 0:
                backColorView.setImageDrawable(context.getResources().getDrawable(
                        DrawableIds.none));
                break;
            case 1:
                color = Color.WHITE;
                break;
            case 2:
                color = Color.GREEN;
                break;
            case 3:
                color = Color.RED;
                break;
            case 4:
                color = Color.BLUE;
                break;
            case 5:
                color = 0xffffcc00;
                break;
            case 6:
                color = Color.YELLOW;
                break;
            case 7:
                color = Color.BLACK;
                break;
            default:
                return false;
        }

        backColor = color;

        ViewUtils.setSwatchColor(backColorView, color);
        return true;
    }

    /**
     * The flag stops the programmatic selection from re-entering onSpinnerItemSelected. The textColor
     * field itself is not changed here.
     */
    public void selectTextColor(int color)
    {
        ignoreChanges = true;
        selectTextColorPosition(textColorSpinner, color);
        ViewUtils.setSwatchColor(textColorView, color);
        ignoreChanges = false;
    }

    /**
     * Same pattern as selectTextColor: the flag guards the programmatic selection, and backColor
     * itself is not changed.
     */
    public void selectBackColor(int color)
    {
        ignoreChanges = true;
        selectBackColorPosition(backColorSpinner, color);
        ViewUtils.setSwatchColor(backColorView, color);
        ignoreChanges = false;
    }

    /**
     * Selects the entry for a stored color value: the listed values pick entries 0 to 6, and any
     * other value picks entry 8. That is the entry for which onSpinnerItemSelected opens the
     * custom picker. Static, so it works on any SpinnerWrapper passed in.
     */
    public static void selectTextColorPosition(SpinnerWrapper colorSpinner, int color)
    {
        switch (color) {
            case -16777216:
                colorSpinner.setSelection(0, true);
                break;
            case -16711936:
                colorSpinner.setSelection(1, true);
                break;
            case -65536:
                colorSpinner.setSelection(2, true);
                break;
            case -16776961:
                colorSpinner.setSelection(3, true);
                break;
            case -13312:
                colorSpinner.setSelection(4, true);
                break;
            case -256:
                colorSpinner.setSelection(5, true);
                break;
            case -1:
                colorSpinner.setSelection(6, true);
                break;
            default:
                colorSpinner.setSelection(8, true);
                break;
        }
    }

    /**
     * The listed values pick entries 0 to 7, with 0 selecting entry 0, the no-fill entry of
     * applyBackColor; any other value picks entry 9, the custom entry.
     */
    public static void selectBackColorPosition(SpinnerWrapper backColorSpinner, int backColor)
    {
        switch (backColor) {
            case -1:
                backColorSpinner.setSelection(1, true);
                break;
            case -16777216:
                backColorSpinner.setSelection(7, true);
                break;
            case -16776961:
                backColorSpinner.setSelection(4, true);
                break;
            case -16711936:
                backColorSpinner.setSelection(2, true);
                break;
            case -13312:
                backColorSpinner.setSelection(5, true);
                break;
            case -65536:
                backColorSpinner.setSelection(3, true);
                break;
            case -256:
                backColorSpinner.setSelection(6, true);
                break;
            case 0:
                backColorSpinner.setSelection(0, true);
                break;
            default:
                backColorSpinner.setSelection(9, true);
                break;
        }
    }

    @Override
    public void onSpinnerItemSelected(SpinnerWrapper adapter, Spinner spinnerView, int position)
    {
        // Drops events caused by selectTextColor or selectBackColor while they hold the flag.
        if (ignoreChanges) {
            return;
        }

        // The last spinner entry opens the custom color picker
        if (adapter == textColorSpinner) {
            // A position applyTextColor rejects opens the picker only at 8; any other rejected
            // position, such as 7, leaves textColor as it was.
            if (!applyTextColor(position)) {
                if (position == 8) {
                    // The picker starts from the current textColor, and its result goes to
                    // CapoTextCustomListener, which is given this dialog.
                    new AmbilWarnaDialog(context, textColor, new CapoTextCustomListener(this)).show();
                }
            }
        } else if (adapter == backColorSpinner) {
            // Entry 9 is the custom entry for fills; other rejected positions leave backColor
            // unchanged.
            if (!applyBackColor(position)) {
                if (position == 9) {
                    new AmbilWarnaDialog(context, backColor, new CapoBackCustomListener(this)).show();
                }
            }
        }
    }

    @Override
    public void onClick(View v)
    {
        // Tapping a swatch opens the picker directly, with swatch listeners separate from the
        // custom-entry listeners used for the spinners.
        if (v == textColorView) {
            new AmbilWarnaDialog(context, textColor, new CapoTextSwatchListener(this)).show();
        } else if (v == backColorView) {
            new AmbilWarnaDialog(context, backColor, new CapoBackSwatchListener(this)).show();
        } else if (v == boldButton) {
            // The field is toggled first and the button is set from it, so the button always shows
            // the field's value.
            bold = !bold;
            boldButton.setChecked(bold);
        } else if (v == italicButton) {
            italic = !italic;
            italicButton.setChecked(italic);
        }
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouch(View v, MotionEvent event)
    {
        if (ignoreChanges) {
            return false;
        }

        // Only ACTION_UP acts, and any ACTION_UP returns true, consuming it; other actions return
        // false and reach the view's default handling.
        if (event.getAction() == MotionEvent.ACTION_UP)
        {
            if (v == sizeEdit)
            {
                // The prompt starts at textSize, accepts 1 to 512, reports to onValueChanged and
                // gets sizeEdit as its sender.
                new InputNumberDialog(context, context.getString(StringResourceIds.text_size_prompt), textSize, 1, 512, this, sizeEdit).show();
            }

            return true;
        }

        return false;
    }

    @Override
    public void onValueChanged(View sender, int newValue)
    {
        // The sender is not checked, since sizeEdit is the only view that opens an
        // InputNumberDialog here; text and textSize are kept in step.
        sizeEdit.setText(String.valueOf(newValue));

        textSize = newValue;
    }
}

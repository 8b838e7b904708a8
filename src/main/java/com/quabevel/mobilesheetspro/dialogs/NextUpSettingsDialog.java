/*
 * Edits the style of the "next up" display. The constructor copies a NextUpStyle into working
 * fields, and setupContent shows those values in five spinners and two color swatches. Spinner and
 * swatch callbacks then change only the working copies. Colors map between spinner positions and
 * ARGB values through paired switch tables, and the last position of each color spinner means a
 * custom color, chosen in an AmbilWarnaDialog. The ignoreSpinnerChanges flag marks programmatic
 * selections. On OK the working values are written back into the caller's style object, except the
 * mode, which goes to ScoreSettings.nextUpMode. The listener is then told the result.
 */
package com.quabevel.mobilesheetspro.dialogs;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import com.quabevel.mobilesheetspro.bookmarks.NextUpController;
import com.quabevel.mobilesheetspro.common.LayoutIds;
import com.quabevel.mobilesheetspro.common.StringResourceIds;
import com.quabevel.mobilesheetspro.common.ViewIds;
import com.quabevel.mobilesheetspro.settings.ScoreSettings;
import com.quabevel.mobilesheetspro.storage.ViewUtils;
import com.quabevel.mobilesheetspro.ui.common.SpinnerWrapper;

import yuku.ambilwarna.AmbilWarnaDialog;

public class NextUpSettingsDialog extends DialogBase implements SpinnerWrapper.SpinnerListener, View.OnClickListener {
    SpinnerWrapper showNextUpSpinner = null;
    SpinnerWrapper fadeEffectSpinner = null;
    SpinnerWrapper textSizeSpinner = null;
    SpinnerWrapper textColorSpinner = null;
    SpinnerWrapper backColorSpinner = null;
    ImageView textColorView = null;
    ImageView backColorView = null;

    /**
     * May be null; onOk and onCancel check it before calling.
     */
    final NextUpSettingsListener listener;
    /**
     * This is the caller's own object. onOk mutates it in place, and the same instance is handed
     * back to the listener in both outcomes.
     */
    final NextUpController.NextUpStyle settings;

    View fadeLayout = null;
    /**
     * Raised around programmatic spinner selections so that onSpinnerItemSelected and onClick
     * return early instead of treating them as user choices.
     */
    boolean ignoreSpinnerChanges = false;

    /**
     * A point size (14, 16, 18, 20, 22, 24 or 30 when set from the spinner), not a spinner
     * position; the two conversion methods translate between them.
     */
    int textSizeCode;
    int textColor;
    int backColor;
    /**
     * Stored as the raw fade spinner position.
     */
    int fadeEffect;
    /**
     * Stored as the raw mode spinner position. Only mode 1 shows the fade options.
     */
    int showNextUp;

    public NextUpSettingsDialog(Context context, NextUpController.NextUpStyle settings, NextUpSettingsListener listener){
        super(context, LayoutIds.next_up_settings_dialog);
        this.settings = settings;
        textSizeCode = this.settings.textSize;
        textColor = this.settings.textColor;
        backColor = this.settings.backColor;
        fadeEffect = this.settings.fadeOut;
        showNextUp = this.settings.mode;
        this.listener = listener;
    }

    /**
     * Inverse of setTextColor. Each preset ARGB value selects the position that setTextColor maps
     * back to the same color, and any other value selects 7, the custom entry. For example,
     * 0xFFFFCC00 selects 5, while 0xFF123456 selects 7.
     */
    public static void selectTextColorSpinner(SpinnerWrapper spinner, int textColor){
        switch(textColor){
            case Color.BLACK:
                spinner.setSelection(1, true);
                break;
            case Color.WHITE:
                spinner.setSelection(0, true);
                break;
            case Color.YELLOW:
                spinner.setSelection(6, true);
                break;
            case Color.RED:
                spinner.setSelection(3, true);
                break;
            case Color.GREEN:
                spinner.setSelection(2, true);
                break;
            case Color.BLUE:
                spinner.setSelection(4, true);
                break;
            case 0xFFFFCC00:
                spinner.setSelection(5, true);
                break;
            default:
                spinner.setSelection(7,true);
        }
    }

    @Override
    protected void setupContent(View activeView, AlertDialog.Builder builder) {
        builder.setCancelable(true);

        fadeLayout = activeView.findViewById(ViewIds.nextUpFadeLayout);
        showNextUpSpinner = new SpinnerWrapper((Spinner) activeView.findViewById(ViewIds.showNextUpSpinner));
        fadeEffectSpinner = new SpinnerWrapper((Spinner) activeView.findViewById(ViewIds.nextUpFadeSpinner));
        textSizeSpinner = new SpinnerWrapper((Spinner) activeView.findViewById(ViewIds.nextUpTextSizeSpinner));
        textColorSpinner = new SpinnerWrapper((Spinner) activeView.findViewById(ViewIds.textColorSpinner));
        backColorSpinner = new SpinnerWrapper((Spinner) activeView.findViewById(ViewIds.backColorSpinner));
        textColorView = activeView.findViewById(ViewIds.imageViewTextColor);
        backColorView = activeView.findViewById(ViewIds.imageViewBackColor);

        // Mode and fade values are used directly as positions.
        showNextUpSpinner.setSelection(showNextUp, true);
        fadeEffectSpinner.setSelection(fadeEffect, true);
        // A size missing from the table, for example 15, shows position 2 (18).
        textSizeSpinner.setSelection(this.textSizeToSpinnerIndex(textSizeCode), true);

        // All initial selections happen before the setListener calls below, so they reach this
        // dialog's handler only through the guarded sync methods.
        syncBackColorSpinner(backColor);
        syncTextColorSpinner(textColor);
        ViewUtils.setSwatchColor(textColorView, textColor);
        ViewUtils.setSwatchColor(backColorView, backColor);

        showNextUpSpinner.setListener(this);
        fadeEffectSpinner.setListener(this);
        textSizeSpinner.setListener(this);
        textColorSpinner.setListener(this);
        backColorSpinner.setListener(this);

        textColorView.setOnClickListener(this);
        backColorView.setOnClickListener(this);

        // Hide the fade layout if necessary
        if(showNextUp == 0 || showNextUp == 2){
            // Modes 0 and 2 hide the fade options. onSpinnerItemSelected applies the same rule
            // later by showing the layout only for mode 1.
            fadeLayout.setVisibility(View.GONE);
        }

    }

    /**
     * Maps a text-color position to a preset and updates the swatch. Positions 0 to 6 set a color
     * and return true. Position 7 (custom) or any higher position returns false and leaves
     * textColor unchanged.
     */
    protected boolean setTextColor(int itemPosition){
        // True if a preset color was applied
        switch(itemPosition){
            case 0:
                textColor = Color.WHITE;
                break;
            case 1:
                textColor = Color.BLACK;
                break;
            case 2:
                textColor = Color.GREEN;
                break;
            case 3:
                textColor = Color.RED;
                break;
            case 4:
                textColor = Color.BLUE;
                break;
            case 5:
                textColor = 0xFFFFCC00;
                break;
            case 6:
                textColor = Color.YELLOW;
                break;
            default:
                return false;
        }

        ViewUtils.setSwatchColor(textColorView, textColor);
        return true;
    }

    /**
     * Public so the custom background listener can reselect the spinner after a picked color. A
     * color that is not a preset lands on position 9.
     */
    public void syncBackColorSpinner(int backColor){
        ignoreSpinnerChanges = true;
        selectBackColorSpinner(backColorSpinner, backColor);
        ignoreSpinnerChanges = false;
    }

    public void syncTextColorSpinner(int textColor) {
        ignoreSpinnerChanges = true;
        selectTextColorSpinner(textColorSpinner, textColor);
        ignoreSpinnerChanges = false;
    }

    @Override
    protected void onShown() {

    }

    @Override
    public void onClick(View v) {

        // Swatch clicks are ignored while a programmatic selection is in progress, using the same
        // flag as the spinner handler.
        if(ignoreSpinnerChanges){
            return;
        }

        if(v == textColorView){
            // The picker opens with the current color; NextUpTextSwatchListener receives the result.
            new AmbilWarnaDialog(context, textColor,
                    new NextUpTextSwatchListener(this))
                    .show();
        }
        else if(v == backColorView){
            // The background picker also opens seeded with the current working color.
            new AmbilWarnaDialog(context, backColor,
                    new NextUpBackSwatchListener(this))
                    .show();
        }
    }

    @Override
    protected String getTitle() {
        return context.getString(StringResourceIds.nextSongTitle);
    }

    @Override
    protected void onOk() {
        // The working values are committed only here. Until OK is pressed, the caller's settings
        // object keeps its original values.
        settings.backColor = backColor;
        settings.textColor = textColor;
        // The mode is written to the global ScoreSettings, not into the style object.
        ScoreSettings.nextUpMode = showNextUp;
        settings.textSize = textSizeCode;
        settings.fadeOut = fadeEffect;
        
        if(listener != null){
            // canceled is false: the settings object now holds the edited values.
            listener.onSettingsResult(false, settings);
        }
    }

    @Override
    protected void onCancel() {
        if(listener != null){
            // canceled is true: the settings object is passed back untouched, since the working
            // copies were never written into it.
            listener.onSettingsResult(true, settings);
        }
    }

    /**
     * Maps a background position to a preset and updates the swatch. Positions 0 to 8 are presets,
     * in a different order from the text colors. Position 9 (custom) and above return false and
     * leave backColor unchanged.
     */
    protected boolean setBackColor(int itemPosition){

        // True if a preset color was applied
        switch(itemPosition){
            case 0:
                backColor = 0xFF546AAD;
                break;
            case 1:
                backColor = 0xFF595959;
                break;
            case 2:
                backColor = Color.WHITE;
                break;
            case 3:
                backColor = Color.GREEN;
                break;
            case 4:
                backColor = Color.RED;
                break;
            case 5:
                backColor = Color.BLUE;
                break;
            case 6:
                backColor = 0xFFFFCC00;
                break;
            case 7:
                backColor = Color.YELLOW;
                break;
            case 8:
                backColor = Color.BLACK;
                break;
            default:
                return false;
        }

        ViewUtils.setSwatchColor(backColorView, backColor);
        return true;
    }

    /**
     * Inverse of setBackColor. Each preset selects the position that setBackColor maps back to the
     * same color, and anything else selects 9. For example, Color.BLACK selects 8, and 0xFF546AAD
     * selects 0.
     */
    public static void selectBackColorSpinner(SpinnerWrapper spinner, int backColor){
        switch(backColor){
            case 0xFF595959: spinner.setSelection(1, true); break;
            case 0xFF546AAD: spinner.setSelection(0, true); break;
            case Color.WHITE: spinner.setSelection(2, true); break;
            case Color.BLACK: spinner.setSelection(8, true); break;
            case Color.YELLOW: spinner.setSelection(7, true); break;
            case Color.GREEN: spinner.setSelection(3, true); break;
            case Color.RED: spinner.setSelection(4, true); break;
            case Color.BLUE: spinner.setSelection(5, true); break;
            case 0xFFFFCC00: spinner.setSelection(6, true); break;
            default:
                spinner.setSelection(9, true);
        }
    }

    @Override
    public void onSpinnerItemSelected(SpinnerWrapper sWrapper, Spinner spinner, int itemPosition) {

        // A negative position means nothing is selected. Programmatic syncs are skipped through
        // the flag.
        if(itemPosition < 0 || ignoreSpinnerChanges) return;

        if(sWrapper == textColorSpinner){
            // A preset position (0 to 6) is applied by setTextColor. Position 7 returns false from
            // it and instead opens a picker seeded with the current text color, whose result goes
            // to NextUpTextCustomListener.
            if(!setTextColor(itemPosition) && itemPosition == 7){            // Show a color picker if custom was chosen
                new AmbilWarnaDialog(context, textColor, new NextUpTextCustomListener(this))
                        .show();

            } else setTextColor(itemPosition);
        }
        else if(sWrapper == backColorSpinner){
            // The same pattern for the background: presets 0 to 8 apply directly, and position 9
            // opens the picker, whose result goes to NextUpBackCustomListener.
            if(!setBackColor(itemPosition) && itemPosition == 9){      // Show a color picker if custom was chosen
                new AmbilWarnaDialog(context, backColor, new NextUpBackCustomListener(this))
                        .show();
            } else setBackColor(itemPosition);
        }
        else if(sWrapper == textSizeSpinner){
            // Stores a point size, not the position. For example, position 5 stores 24.
            textSizeCode = spinnerIndexToTextSize(itemPosition);
        }
        else if(sWrapper == fadeEffectSpinner){
            fadeEffect = itemPosition;
        }
        else if(sWrapper == showNextUpSpinner){
            showNextUp = itemPosition;
            // Keeps the fade options visible only in mode 1, matching the initial rule in
            // setupContent.
            fadeLayout.setVisibility(showNextUp == 1 ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Point size to position. For example, 24 gives 5. Any size outside the seven listed falls
     * back to 2, the 18-point entry.
     */
    protected int textSizeToSpinnerIndex(int size){
        switch (size){
            case 14:
                return 0;
            case 16:
                return 1;
            case 18:
                return 2;
            case 20:
                return 3;
            case 22:
                return 4;
            case 24:
                return 5;
            case 30:
                return 6;
            default:
                return 2;
        }
    }

    /**
     * Position to point size. Position 2 and any unknown position give 18, so the two methods
     * round-trip for the seven listed sizes.
     */
    protected int spinnerIndexToTextSize(int index){
        switch(index){
            case 0:
                return 14;
            case 1:
                return 16;
            case 2:
            default:
                return 18;
            case 3:
                return 20;
            case 4:
                return 22;
            case 5:
                return 24;
            case 6:
                return 30;
        }
    }

    /**
     * Reports how the dialog closed. newSettings is always the same object given to the
     * constructor.
     */
    public interface NextUpSettingsListener {
        void onSettingsResult(boolean canceled, NextUpController.NextUpStyle newSettings);
    }
}

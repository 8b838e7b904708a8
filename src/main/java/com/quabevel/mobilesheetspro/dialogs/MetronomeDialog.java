/*
 * Lets the user pick a metronome display mode and color, and passes both to Listener.onSet when OK
 * is pressed; cancelling passes nothing. The color comes from seven preset spinner positions, or
 * from an AmbilWarna color picker opened by position 7 or by tapping the swatch.
 * setSpinnerForColor maps a color back to its spinner position, and suppressEvents keeps that
 * programmatic selection from counting as a user choice. Mode 2 hides the color controls.
 */
package com.quabevel.mobilesheetspro.dialogs;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import com.quabevel.mobilesheetspro.common.LayoutIds;
import com.quabevel.mobilesheetspro.common.StringResourceIds;
import com.quabevel.mobilesheetspro.common.ViewIds;
import com.quabevel.mobilesheetspro.storage.ViewUtils;
import com.quabevel.mobilesheetspro.ui.common.SpinnerWrapper;

import yuku.ambilwarna.AmbilWarnaDialog;

public class MetronomeDialog extends DialogBase implements SpinnerWrapper.SpinnerListener, View.OnClickListener {
    public interface Listener {
        void onSet(int mode, int color);
    }

    View colorLayout;
    SpinnerWrapper displayModeSpinner = null;
    SpinnerWrapper metColorSpinner = null;
    ImageView colorImage = null;
    /**
     * True only while selectColorOption moves the color spinner, so the click and spinner handlers
     * return early during that move.
     */
    boolean suppressEvents = false;
    /**
     * mode and color are the working values and reach the caller only in onOk.
     */
    int mode;
    int color;
    final Listener listener;

    public MetronomeDialog(Context context, int mode, int color, Listener listener) {
        super(context, LayoutIds.metronome_settings_dialog);
        this.mode = mode;
        this.color = color;
        this.listener = listener;
    }

    @Override protected void setupContent(View content, AlertDialog.Builder dialog) {
        dialog.setCancelable(true);
        this.colorLayout = content.findViewById(ViewIds.metColorLayout);
        this.displayModeSpinner = new SpinnerWrapper((Spinner) content.findViewById(ViewIds.displayModeSpinner));
        this.metColorSpinner = new SpinnerWrapper((Spinner) content.findViewById(ViewIds.metColorSpinner));
        this.colorImage = (ImageView) content.findViewById(ViewIds.imageViewTextColor);
        this.displayModeSpinner.setSelection(this.mode, true);
        this.selectColorOption(this.color);
        ViewUtils.setSwatchColor(this.colorImage, this.color);
        // Mode 2 starts with the color row INVISIBLE, which keeps its space in the layout, rather
        // than GONE.
        if(this.mode == 2) {
            this.colorLayout.setVisibility(View.INVISIBLE);
        }

        this.displayModeSpinner.setListener(this);
        this.metColorSpinner.setListener(this);
        this.colorImage.setOnClickListener(this);
    }

    @Override protected void onCancel() {

    }

    @Override protected String getTitle() {
        return this.context.getString(StringResourceIds.metronomeSettingsTitle);
    }

    @Override protected void onOk() {
        if(this.listener != null) {
            this.listener.onSet(this.mode, this.color);
        }

    }

    /**
     * Sets color for preset positions 0 to 6 and refreshes the swatch; any other position returns
     * false without touching color, which the spinner handler uses to spot the custom entry.
     */
    protected boolean selectPresetColor(int index) {
        switch(index) {
            case 0:
                this.color = Color.WHITE;
                break;
            case 1:
                this.color = Color.BLACK;
                break;
            case 2:
                this.color = Color.GREEN;
                break;
            case 3:
                this.color = Color.RED;
                break;
            case 4:
                this.color = Color.BLUE;
                break;
            case 5:
                this.color = Color.rgb(255, 204, 0);
                break;
            case 6:
                this.color = Color.YELLOW;
                break;
            default:
                return false;
        }

        ViewUtils.setSwatchColor(this.colorImage, this.color);
        return true;
    }

    /**
     * Inverse of selectPresetColor: each case is the signed ARGB int of the preset at that
     * position, e.g. -1 is 0xFFFFFFFF, Color.WHITE, at 0, and rgb(255, 204, 0) is 0xFFFFCC00,
     * which is -13312, at 5. Any other color selects 7, the custom entry.
     */
    public static void setSpinnerForColor(SpinnerWrapper metColorSpinner, int color) {
        switch(color) {
            case -16777216:
                metColorSpinner.setSelection(1, true);
                break;
            case -16776961:
                metColorSpinner.setSelection(4, true);
                break;
            case -16711936:
                metColorSpinner.setSelection(2, true);
                break;
            case -65536:
                metColorSpinner.setSelection(3, true);
                break;
            case -256:
                metColorSpinner.setSelection(6, true);
                break;
            case -1:
                metColorSpinner.setSelection(0, true);
                break;
            case -13312:
                metColorSpinner.setSelection(5, true);
                break;
            default:
                metColorSpinner.setSelection(7, true);
        }

    }

    public void selectColorOption(int option) {
        // The programmatic selection is wrapped in suppressEvents so the handlers below ignore it
        // if it reaches them.
        this.suppressEvents = true;
        setSpinnerForColor(this.metColorSpinner, option);
        this.suppressEvents = false;
    }

    @Override public void onClick(View view) {
        // Only the swatch image opens the picker, seeded with the current color.
        if(!this.suppressEvents) {
            if(view == this.colorImage) {
                new AmbilWarnaDialog(this.context, this.color, new ColorPickHandler(this)).show();
            }

        }
    }

    @Override public void onSpinnerItemSelected(SpinnerWrapper w, Spinner spinner, int position) {
        if(position >= 0 && !this.suppressEvents) {
            if(w == this.metColorSpinner) {
                // selectPresetColor applies a preset and returns true; when it returns false only
                // position 7 opens the picker, and other positions do nothing.
                if(!this.selectPresetColor(position)) {
                    if(position == 7) {
                        new AmbilWarnaDialog(this.context, this.color, new ColorPickSaveHandler(this)).show();
                    }
                } else {
                    this.selectPresetColor(position);
                }
            } else if(w == this.displayModeSpinner) {
                // The mode is the spinner position itself; mode 2 hides the color row and any
                // other mode shows it again.
                this.mode = position;
                if(this.mode == 2) {
                    this.colorLayout.setVisibility(View.INVISIBLE);
                } else {
                    this.colorLayout.setVisibility(View.VISIBLE);
                }
            }
        }

    }

    @Override protected void onShown() {

    }
}

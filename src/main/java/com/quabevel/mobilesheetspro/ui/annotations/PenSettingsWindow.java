/*
 * A floating settings panel for the annotation pen. It covers line width, draw type, pen and fill
 * colors, alpha, pen shape and smoothing. The constructor finds the views and builds the draw-type
 * and pen-mode spinners, bindListeners attaches the callbacks, and restoreSettings loads saved
 * values and pushes each one both into the activity and into its control. After that, spinners,
 * the alpha slider, color pickers, number dialogs and the plus/minus repeaters turn user input
 * into setter calls on the activity. penColor and fillColor mirror the current colors so the
 * dialogs can open on them.
 */
package com.quabevel.mobilesheetspro.ui.annotations;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.quabevel.mobilesheetspro.common.DrawableIds;
import com.quabevel.mobilesheetspro.common.LayoutIds;
import com.quabevel.mobilesheetspro.common.ResourceIds;
import com.quabevel.mobilesheetspro.common.StringResourceIds;
import com.quabevel.mobilesheetspro.common.ViewIds;
import com.quabevel.mobilesheetspro.adapter.IconSpinnerAdapter;
import com.quabevel.mobilesheetspro.bookmarks.ReaderOverlay;
import com.quabevel.mobilesheetspro.dialogs.InputNumberDialog;
import com.quabevel.mobilesheetspro.storage.AppUtils;
import com.quabevel.mobilesheetspro.storage.ViewUtils;
import com.quabevel.mobilesheetspro.ui.common.SpinnerWrapper;
import com.quabevel.mobilesheetspro.ui.common.TintableImageButton;
import com.quabevel.mobilesheetspro.ui.common.RepeatTouchListener;
import com.quabevel.mobilesheetspro.ui.views.AnchoredPopup;
import com.quabevel.mobilesheetspro.ui.views.PanelSettings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import yuku.ambilwarna.AmbilWarnaDialog;

public class PenSettingsWindow extends AnchoredPopup implements CompoundButton.OnCheckedChangeListener, View.OnClickListener, View.OnTouchListener, InputNumberDialog.Listener, SeekBar.OnSeekBarChangeListener, SpinnerWrapper.SpinnerListener, RepeatTouchListener.RepeatListener, AmbilWarnaDialog.OnAmbilWarnaListener {

    /**
     * Owning activity that holds the drawing state; every change is forwarded to it, and
     * lineWidth, smoothingMode, customPenColor and customFillColor are read or written on it
     * directly.
     */
    AnnotationsActivity activity;

    // top header
    ImageButton closeButton = null;

    // width
    EditText lineWidthInput = null;

    // drawing type
    SpinnerWrapper drawTypeSpinner = null;

    // colors
    SpinnerWrapper drawColorSpinner = null;
    SpinnerWrapper fillColorSpinner = null;
    ImageView colorPreview = null;
    ImageView fillPreview = null;

    // alpha
    SeekBar alphaSlider = null;
    TextView alphaValue = null;

    // pen mode
    SpinnerWrapper penModeSpinner = null;

    // smooth mode
    SpinnerWrapper smoothModeSpinner = null;

    // line width buttons
    ImageButton minusButton = null;
    ImageButton plusButton = null;

    // expanding list
    TintableImageButton showAdditionalButton = null;
    TextView lineWidthLabel;
    TextView drawColorLabel;
    TextView drawFillLabel;
    TextView penModeLabel;
    TextView smoothModeLabel;
    TextView penAlphaLabel;

    /**
     * Whether the fill, pen type, smoothing and alpha rows are shown; starts true, flips with the
     * show-additional button and is saved under "pen_window_expanded".
     */
    boolean expanded = true;

    /**
     * Last pen color applied here; the color picker opens on it and the line-width preview is
     * tinted with it.
     */
    int penColor = 0;
    /**
     * Last fill color; TRANSPARENT means no fill and is shown with the "none" drawable instead of
     * a swatch.
     */
    int fillColor = Color.TRANSPARENT;

    /**
     * Created in bindListeners; null until then.
     */
    RepeatTouchListener minusRepeater = null;
    RepeatTouchListener plusRepeater = null;

    /**
     * Built with the key "annotation_settings_pen" and restored first in restoreSettings.
     */
    PanelSettings panelState;

    public PenSettingsWindow(AnnotationsActivity activity) {
        super(activity, ViewIds.drawingWindow, ViewIds.drawMoveButton);
        this.activity = activity;

        lineWidthInput = (EditText)view.findViewById(ViewIds.editLineWidth);
        // This wrapper is replaced by the createSpinner call at the end of the constructor, which
        // also sets up its icons and listener.
        drawTypeSpinner = new SpinnerWrapper((Spinner)view.findViewById(ViewIds.spinnerDrawType));

        closeButton = (ImageButton)view.findViewById(ViewIds.drawCloseButton);

        alphaSlider = (SeekBar)view.findViewById(ViewIds.sliderPenAlpha);
        alphaValue = (TextView)view.findViewById(ViewIds.penAlphaValue);
        penModeSpinner = new SpinnerWrapper((Spinner)view.findViewById(ViewIds.spinnerPenMode));
        smoothModeSpinner = new SpinnerWrapper((Spinner)view.findViewById(ViewIds.spinnerSmoothMode));
        colorPreview = (ImageView)view.findViewById(ViewIds.drawViewColor);
        fillPreview = (ImageView)view.findViewById(ViewIds.drawViewFill);
        drawColorSpinner = new SpinnerWrapper((Spinner)view.findViewById(ViewIds.spinnerDrawColorText));
        fillColorSpinner = new SpinnerWrapper((Spinner)view.findViewById(ViewIds.drawSpinnerFillText));

        minusButton = (ImageButton)view.findViewById(ViewIds.btnMinusLineWidth);
        plusButton = (ImageButton)view.findViewById(ViewIds.btnPlusLineWidth);

        showAdditionalButton = (TintableImageButton)view.findViewById(ViewIds.btnShowAdditionalDraw);
        showAdditionalButton.applyTint();

        lineWidthLabel = (TextView) view.findViewById(ViewIds.lineWidthLabel);
        drawColorLabel = (TextView) view.findViewById(ViewIds.drawColorLabel);
        drawFillLabel = (TextView) view.findViewById(ViewIds.drawFillLabel);
        penModeLabel = (TextView) view.findViewById(ViewIds.labelPenMode);
        smoothModeLabel = (TextView) view.findViewById(ViewIds.labelSmoothMode);
        penAlphaLabel = (TextView) view.findViewById(ViewIds.labelPenAlpha);

        // Must run after penModeSpinner is assigned above, since it installs the adapter on it.
        populatePenModes();
        smoothModeSpinner.setSelection(activity.smoothingMode, true);

        drawTypeSpinner = this.createSpinner(ViewIds.spinnerDrawType, ResourceIds.drawTypes,
                new int[]{DrawableIds.minus_button, DrawableIds.rectangle, DrawableIds.circle, DrawableIds.freeform}, false,
                LayoutIds.spinner_image_item,
                LayoutIds.spinner_image_dropdown_item);

        panelState = new PanelSettings(activity, this, "annotation_settings_pen");
    }

    /**
     * Most listeners and both repeaters are attached only here, not in the constructor; the
     * draw-type spinner already has this as listener from createSpinner and gets it again.
     */
    public void bindListeners() {
        drawTypeSpinner.setListener(this);
        drawColorSpinner.setListener(this);
        fillColorSpinner.setListener(this);
        smoothModeSpinner.setListener(this);
        penModeSpinner.setListener(this);
        alphaSlider.setOnSeekBarChangeListener(this);
        closeButton.setOnClickListener(this);
        showAdditionalButton.setOnClickListener(this);
        alphaValue.setClickable(true);
        // Touches on the alpha value and the width field go to onTouch, which opens an entry
        // dialog when the finger is lifted.
        alphaValue.setOnKeyListener(null);
        alphaValue.setOnTouchListener(this);
        colorPreview.setOnClickListener(this);
        fillPreview.setOnClickListener(this);
        lineWidthInput.setOnKeyListener(null);
        lineWidthInput.setOnTouchListener(this);

        // One tap or a hold on either button goes through onPress, onRepeat and onRelease
        // below.
        minusRepeater = new RepeatTouchListener(this, minusButton, 100);
        plusRepeater = new RepeatTouchListener(this, plusButton, 100);
    }

    /**
     * Builds one map per pen mode with keys "Text" and "Icon" for IconSpinnerAdapter. The loop
     * stops at the shorter of the string array and the four-entry icon table, so any extra strings
     * are dropped.
     */
    protected void populatePenModes() {
        ArrayList<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        String[] modes = activity.getResources().getStringArray(ResourceIds.penModes);

        int[] icons = {0, DrawableIds.round, DrawableIds.square, DrawableIds.dashed};

        for (int i = 0; i < modes.length && i < icons.length; i++) {
            HashMap<String, Object> item = new HashMap<String, Object>();
            item.put("Text", modes[i]);
            // Icon id 0 marks a mode without an icon, so the first entry gets a null drawable and
            // shows text only.
            item.put("Icon", icons[i] == 0 ? null : activity.getResources().getDrawable(icons[i]));
            list.add(item);
        }

        IconSpinnerAdapter adapter = new IconSpinnerAdapter(activity, list,
                LayoutIds.spinner_image_item, new String[]{"Text", "Icon"},
                new int[]{ViewIds.spinner_text, ViewIds.spinner_icon}, true,
                LayoutIds.spinner_image_dropdown_item);
        penModeSpinner.setAdapter(adapter);
    }

    @Override
    public void onClick(View v) {
        // The close button hides the window together with the keyboard; the pen swatch opens the
        // picker on penColor and its result arrives in onOk, while the fill swatch reports through
        // an OwnerColorListener wrapping this window.
        if (v == closeButton) {
            hideWithKeyboard();
        } else if (v == colorPreview) {
            AmbilWarnaDialog dlg = new AmbilWarnaDialog(activity, penColor, this);
            dlg.show();
        } else if (v == fillPreview) {
            AmbilWarnaDialog dlg = new AmbilWarnaDialog(activity, fillColor, new OwnerColorListener(this));
            dlg.show();
        } else if (v == showAdditionalButton) {
            // Collapsing hides the same four layouts that restoreSettings hides, and the new state
            // is stored under the key restoreSettings reads.
            expanded = !expanded;
            int visibility = expanded ? View.VISIBLE : View.GONE;
            ViewUtils.setVisibility(view, new int[] {
                    ViewIds.drawFillLayout,
                    ViewIds.penTypeLayout,
                    ViewIds.smoothModeLayout,
                    ViewIds.alphaLayout
            }, visibility);

            SharedPreferences pref = activity.getSharedPreferences("annotation_settings", Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = pref.edit();
            edit.putBoolean("pen_window_expanded", expanded);
            AppUtils.applyPreferences(edit);

            showAdditionalButton.setChecked(expanded);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress,
                                  boolean fromUser) {
        // Progress set from code, as in onValueChanged and restoreSettings, does not come back
        // through here.
        if (!fromUser)
            return;

        // we get a 0-based number
        activity.setAlpha(progress + 1, false, 1);
        alphaValue.setText(String.valueOf(progress + 1));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (seekBar == alphaSlider) {
            activity.setAlpha(alphaSlider.getProgress() + 1, true, 1);
            alphaValue.setText(String.valueOf(alphaSlider.getProgress() + 1));
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Acts only on ACTION_UP. The alpha field opens a number dialog limited to 1..255 that
        // starts at slider+1 and consumes the event; the result comes back through onValueChanged
        // with alphaValue as owner.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (v == alphaValue) {
                // show the number entry
                InputNumberDialog dialog = new InputNumberDialog(activity, activity.getString(StringResourceIds.alpha_value_prompt),
                        alphaSlider.getProgress()+1, 1, 255, this, alphaValue);
                dialog.show();
                return true;
            } else if (v == lineWidthInput) {
                // show the slider entry
                PreviewSliderDialog dialog = new PreviewSliderDialog(activity, activity.getString(StringResourceIds.line_width_prompt),
                        activity.lineWidth, 1, 100, this, lineWidthInput, new PreviewSliderDialog.PreviewListener() {
                    @Override
                    public void onPreviewReady(PreviewWindow previewWindow) {
                        previewWindow.setLineWidth(activity.lineWidth);
                        previewWindow.setColor(penColor);
                    }
                });
                dialog.show();
            }
        }
        return super.onTouch(v, event);
    }

    @Override
    public void onOk(AmbilWarnaDialog dialog, int color) {
        activity.setColor(color, 1);
        applyPenColor(color);

        ReaderOverlay.applySystemUiVisibility(activity);
    }

    /**
     * Maps spinner positions 0..7 to fixed pen colors, with 7 being the remembered custom pen
     * color; for example, position 2 sets penColor to Color.RED, sends it to the activity,
     * repaints the swatch and returns true. Any other position returns false and changes nothing,
     * leaving the caller to handle it.
     */
    protected boolean applyPresetColor(int position)
    {
        int c = 0;

        switch (position)
        {
            case 0:
                c = Color.BLACK;
                break;

            case 1:
                c = Color.GREEN;
                break;

            case 2:
                c = Color.RED;
                break;

            case 3:
                c = Color.BLUE;
                break;

            case 4:
                c = 0xFFFFCC00;
                break;

            case 5:
                c = Color.YELLOW;
                break;

            case 6:
                c = Color.WHITE;
                break;

            case 7:
                c = activity.customPenColor;
                break;

            default:
                return false;
        }

        penColor = c;
        activity.setColor(penColor, 1);
        ViewUtils.setSwatchColor(colorPreview, penColor);

        return true;
    }

    @Override
    public void onValueChanged(View owner, int value) {
        // Alpha values arrive as 1..255 and the slider holds value-1, so 255 sets progress 254;
        // that non-user change returns early in onProgressChanged, so setAlpha is not called
        // twice.
        if (owner == alphaValue) {
            activity.setAlpha(value, true, 1);
            alphaSlider.setProgress(value-1);
            alphaValue.setText(String.valueOf(value));
        } else if (owner == lineWidthInput) {
            activity.setLineWidth(value, true, true);
            lineWidthInput.setText(String.valueOf(value));
        }
    }

    @Override
    public void onDismissed() {
        activity.drawingView.focusView.requestFocus();
        activity.drawingView.onToolWindowClosed();
        ReaderOverlay.applySystemUiVisibility(activity);
    }

    @Override
    public void onSpinnerItemSelected(SpinnerWrapper owner, Spinner spinner, int position) {
        // An invalid position arrives when nothing is selected and is ignored.
        if(position == AdapterView.INVALID_POSITION)
            return;

        if (owner == drawTypeSpinner) {
            activity.setDrawMode(position, true);
        } else if (owner == drawColorSpinner) {
            // Presets 0..7 are handled first; only position 8 opens the picker, whose result comes
            // back through onOk.
            if(applyPresetColor(position))
                return;

            switch (position) {
                case 8:	// custom color
                    AmbilWarnaDialog dlg = new AmbilWarnaDialog(activity, penColor, this);
                    dlg.show();
                    break;
            }
        } else if (owner == fillColorSpinner) {
            // Presets 0..8 are handled first; position 9 opens the fill picker through an
            // OwnerColorListenerNoCancel wrapper.
            if(applyFillPreset(position))
                return;

            switch (position) {
                case 9: // custom fill
                    AmbilWarnaDialog dlg = new AmbilWarnaDialog(activity, fillColor, new OwnerColorListenerNoCancel(this));
                    dlg.show();
                    break;
            }
        } else if (owner == penModeSpinner) {
            activity.setPenMode(position, true);
        } else if (owner == smoothModeSpinner) {
            activity.setSmoothingMode(position, true);
        }
    }

    @Override
    public void onPress(ImageButton owner) {
        activity.originalAnnotations.clear();
        for(Annotation a : activity.selectedAnnotations) {
            // only annotation types 1 and 2 are affected by the line width
            if(a.getType() == 1 || a.getType() == 2) {
                activity.originalAnnotations.put(a, a.clone());
            }
        }
        // onRepeat does not read repeatCount, so this value does not change the step size.
        onRepeat(owner, 100);
    }

    @Override
    public void onRepeat(ImageButton owner, int repeatCount) {
        // The width stays within 1 to 100. Each step only updates the width, and the change is
        // committed once, in onRelease.
        if(owner == minusButton) {
            // At width 1 the minus button does nothing and at 100 the plus button does nothing;
            // from 5, one minus step sets 4 and the field shows "4".
            if(activity.lineWidth > 1) {
                activity.setLineWidth(activity.lineWidth-1, false, true);
                lineWidthInput.setText(String.valueOf(activity.lineWidth));
            }
        }
        else if(owner == plusButton) {
            if(activity.lineWidth < 100) {
                activity.setLineWidth(activity.lineWidth+1, false, true);
                lineWidthInput.setText(String.valueOf(activity.lineWidth));
            }
        }
    }

    @Override
    public void onRelease(ImageButton owner) {
        activity.commitChanges();
        activity.drawingView.notifyChanged();
    }

    /**
     * Maps positions 0..8 to fill colors, with 8 being the remembered custom fill color. Position
     * 0 leaves c at 0, which equals Color.TRANSPARENT, and shows the "none" drawable.
     */
    protected boolean applyFillPreset(int position)
    {
        int c = 0;

        // Runs before the switch, so out-of-range positions also lose the image; position 9 clears
        // it before the caller opens the picker.
        if(position != 0)
            fillPreview.setImageDrawable(null);

        switch (position)
        {
            case 0:
                fillPreview.setImageDrawable(activity.getResources().getDrawable(DrawableIds.none));
                break;

            case 1:
                c = Color.WHITE;
                break;

            case 2:
                c = Color.GREEN;
                break;

            case 3:
                c = Color.RED;
                break;

            case 4:
                c = Color.BLUE;
                break;

            case 5:
                c = 0xFFFFCC00;
                break;

            case 6:
                c = Color.YELLOW;
                break;

            case 7:
                c = Color.BLACK;
                break;

            case 8:
                c = activity.customFillColor;
                break;

            default:
                return false;
        }

        fillColor = c;
        activity.setFillColor(fillColor, 1);
        ViewUtils.setSwatchColor(fillPreview, fillColor);

        return true;
    }

    /**
     * Syncs the fill spinner, the swatch and fillColor without calling the activity, so callers
     * that need it set the activity first, as restoreSettings does.
     */
    public void applyFillColor(int color)
    {
        AnnotationToolbarHelper.selectColorGroup(fillColorSpinner, color);
        if(AnnotationToolbarHelper.isCustomColor(color))
            activity.customFillColor = color;

        // Transparent shows the "none" drawable and skips the swatch; any other color clears the
        // drawable and paints the swatch.
        if(color == Color.TRANSPARENT)
            fillPreview.setImageDrawable(activity.getResources().getDrawable(DrawableIds.none));
        else
            fillPreview.setImageDrawable(null);

        if(color != Color.TRANSPARENT)
            ViewUtils.setSwatchColor(fillPreview, color);
        fillColor = color;
    }

    /**
     * Syncs the pen spinner, the swatch, penColor and the stored custom color without calling the
     * activity; onOk and restoreSettings call setColor first.
     */
    public void applyPenColor(int color)
    {
        AnnotationToolbarHelper.selectColorSwatch(drawColorSpinner, color);
        if(AnnotationToolbarHelper.isCustomColor(color))
            activity.customPenColor = color;

        ViewUtils.setSwatchColor(colorPreview, color);
        penColor = color;
    }

    /**
     * Wraps the spinner, fills it with icons and attaches this window as listener before
     * returning, so selections are reported right away.
     */
    public SpinnerWrapper createSpinner(int id, int textId, int[] icons, boolean useText, int itemLayout, int dropDownLayout)
    {
        SpinnerWrapper sp = new SpinnerWrapper((Spinner)this.view.findViewById(id));
        ViewUtils.setupIconSpinner(activity, sp.getSpinner(), textId, icons, useText, itemLayout, dropDownLayout);

        sp.setListener(this);
        return sp;
    }

    /**
     * Restores the panel state, then each setting with its default: draw mode 3, the current line
     * width, smoothing 0, pen mode 1, black pen, fill 0 (transparent) and alpha 255. Collapsing is
     * applied only when the saved flag is false, since the window starts expanded.
     */
    public void restoreSettings(SharedPreferences pref) {
        panelState.restore();

        // expand?
        if(!pref.getBoolean("pen_window_expanded", true)) {
            expanded = false;
            ViewUtils.setVisibility(view, new int[] {
                    ViewIds.drawFillLayout,
                    ViewIds.penTypeLayout,
                    ViewIds.smoothModeLayout,
                    ViewIds.alphaLayout
            }, View.GONE);
            showAdditionalButton.setImageDrawable(activity.getResources().getDrawable(DrawableIds.show_additional_button));
        }

        // pen type
        int savedDrawType = pref.getInt("PenDrawMode", 3);
        drawTypeSpinner.setSelection(savedDrawType, true);
        activity.setDrawMode(savedDrawType, true);

        // pen width
        int width = pref.getInt("PenLineWidth", activity.lineWidth);
        lineWidthInput.setText(String.valueOf(width));
        activity.setLineWidth(width, false, true);

        // smoothing
        int savedSmooth = pref.getInt("PenSmoothingMode", 0);
        smoothModeSpinner.setSelection(savedSmooth, true);
        // Smoothing is stored directly on the activity rather than through setSmoothingMode.
        activity.smoothingMode = savedSmooth;

        // pen shape
        int savedShape = pref.getInt("PenPenMode", 1);
        activity.setPenMode(savedShape, true);
        penModeSpinner.setSelection(savedShape, true);

        // pen color
        int savedPenColor = pref.getInt("PenColor", Color.BLACK);
        activity.setColor(savedPenColor, 1);
        applyPenColor(savedPenColor);

        // fill color
        int savedFillColor = pref.getInt("PenFillColor", 0);
        activity.setFillColor(savedFillColor, 1);
        applyFillColor(savedFillColor);

        // alpha
        int savedAlpha = pref.getInt("PenAlpha", 255);
        activity.setAlpha(savedAlpha, true, 1);
        // Saved alpha 255 puts the slider at 254, keeping the slider one below the shown value.
        alphaSlider.setProgress(savedAlpha-1);
        alphaValue.setText(String.valueOf(savedAlpha));
    }

    @Override
    public void onCancel(AmbilWarnaDialog dialog) {
        ReaderOverlay.applySystemUiVisibility(activity);
    }
}

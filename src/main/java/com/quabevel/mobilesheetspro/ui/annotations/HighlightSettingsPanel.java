/*
 * Drives the highlighter tool's floating settings window, copying every widget change into the
 * AnnotationsActivity setters and copying saved or current values back onto the widgets. The
 * constructor only finds views and fills adapters, bindListeners then attaches the listeners, and
 * restoreSettings loads the saved draw mode, width, smoothing, pen mode, color and alpha into both
 * the activity and the widgets. The color field holds the last applied color; it seeds the color
 * picker and the line-width preview. The line-width plus and minus buttons share onPress, onRepeat
 * and onRelease, which snapshot selected annotations, step the width and commit once at the end.
 * The expanded state of the extra rows is stored in the "annotation_settings" preferences.
 */
package com.quabevel.mobilesheetspro.ui.annotations;

import android.content.SharedPreferences;
import android.view.MotionEvent;
import android.view.View;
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
import com.quabevel.mobilesheetspro.ui.common.RepeatTouchListener;
import com.quabevel.mobilesheetspro.ui.common.SpinnerWrapper;
import com.quabevel.mobilesheetspro.ui.common.TintableImageButton;
import com.quabevel.mobilesheetspro.ui.views.AnchoredPopup;
import com.quabevel.mobilesheetspro.ui.views.PanelSettings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import yuku.ambilwarna.AmbilWarnaDialog;

public class HighlightSettingsPanel extends AnchoredPopup implements
        CompoundButton.OnCheckedChangeListener, View.OnClickListener, View.OnTouchListener, InputNumberDialog.Listener,
        SeekBar.OnSeekBarChangeListener, SpinnerWrapper.SpinnerListener, RepeatTouchListener.RepeatListener,
        AmbilWarnaDialog.OnAmbilWarnaListener {
    AnnotationsActivity annotationsActivity;
    ImageButton closeButton = null;
    EditText lineWidthEdit = null;
    SpinnerWrapper drawTypeSpinner = null;
    SpinnerWrapper drawColorSpinner = null;
    ImageView colorView = null;
    SeekBar alphaSeekBar = null;
    TextView alphaValue = null;
    SpinnerWrapper penModeSpinner = null;
    SpinnerWrapper smoothModeSpinner = null;
    TintableImageButton showAdditionalButton;
    ImageButton minusButton = null;
    ImageButton plusButton = null;
    /**
     * True while the pen-mode, smoothing and alpha rows are visible; onClick flips it and stores
     * it, and restoreSettings can only clear it.
     */
    boolean expanded = true;
    /**
     * Last color pushed through applyColor or applyPresetColor, used as the picker's start value
     * and as the preview color.
     */
    int color = 0;
    RepeatTouchListener repeatMinus = null;
    RepeatTouchListener repeatPlus = null;
    TextView lineWidthLabel;
    TextView colorLabel;
    TextView penModeLabel;
    TextView smoothModeLabel;
    TextView penAlphaLabel;
    PanelSettings settingsHelper;

    public HighlightSettingsPanel(AnnotationsActivity activity)
    {
        super(activity, ViewIds.highlightWindow, ViewIds.highlightMoveButton);

        this.annotationsActivity = activity;
        this.lineWidthEdit = (EditText)this.view.findViewById(ViewIds.editLineWidth);
        this.drawTypeSpinner = new SpinnerWrapper((Spinner)this.view.findViewById(ViewIds.spinnerDrawType));
        this.closeButton = (ImageButton)this.view.findViewById(ViewIds.highlightCloseButton);
        this.alphaSeekBar = (SeekBar)this.view.findViewById(ViewIds.sliderPenAlpha);
        this.alphaValue = (TextView)this.view.findViewById(ViewIds.penAlphaValue);
        this.penModeSpinner = new SpinnerWrapper((Spinner)this.view.findViewById(ViewIds.spinnerPenMode));
        this.smoothModeSpinner = new SpinnerWrapper((Spinner)this.view.findViewById(ViewIds.spinnerSmoothMode));
        this.colorView = (ImageView)this.view.findViewById(ViewIds.highlightViewColor);
        this.drawColorSpinner = new SpinnerWrapper((Spinner)this.view.findViewById(ViewIds.spinnerDrawColorText));
        this.minusButton = (ImageButton)this.view.findViewById(ViewIds.btnMinusLineWidth);
        this.plusButton = (ImageButton)this.view.findViewById(ViewIds.btnPlusLineWidth);
        this.showAdditionalButton = (TintableImageButton)this.view.findViewById(ViewIds.btnShowAdditionalHighlight);
        this.showAdditionalButton.applyTint();

        this.lineWidthLabel = (TextView)this.view.findViewById(ViewIds.lineWidthLabel);
        this.colorLabel = (TextView)this.view.findViewById(ViewIds.highlightColorLabel);
        this.penModeLabel = (TextView) this.view.findViewById(ViewIds.labelPenMode);
        this.smoothModeLabel = (TextView) this.view.findViewById(ViewIds.labelSmoothMode);
        this.penAlphaLabel = (TextView) this.view.findViewById(ViewIds.labelPenAlpha);

        this.populatePenModes();
        // The smoothing spinner starts from the activity's current mode; restoreSettings later
        // overwrites it with the saved mode.
        this.smoothModeSpinner.setSelection(activity.smoothingMode, true);

        // Replaces the wrapper made above with one whose icon adapter is set up and whose listener
        // is this panel. The fourth icon, freeform, pairs with index 3, the default draw mode in
        // restoreSettings.
        this.drawTypeSpinner = this.createSpinner(ViewIds.spinnerDrawType, ResourceIds.drawTypes, new int[]{DrawableIds.minus_button,
                DrawableIds.rectangle,
                DrawableIds.circle,
                DrawableIds.freeform}, false, LayoutIds.spinner_image_item, LayoutIds.spinner_image_dropdown_item);

        this.settingsHelper = new PanelSettings(this.activity, this, "annotation_settings_highlight");
    }

    @Override
    public void onCancel(AmbilWarnaDialog dialog) {
        // The color dialog can change the system UI state, so closing it without a choice restores
        // the reader's visibility flags.
        ReaderOverlay.applySystemUiVisibility(this.annotationsActivity);
    }

    @Override
    public void onRelease(ImageButton view) {
        this.annotationsActivity.commitChanges();
        this.annotationsActivity.drawingView.notifyChanged();
    }

    public void bindListeners()
    {
        this.drawTypeSpinner.setListener(this);
        this.drawColorSpinner.setListener(this);
        this.smoothModeSpinner.setListener(this);
        this.penModeSpinner.setListener(this);
        this.alphaSeekBar.setOnSeekBarChangeListener(this);
        this.closeButton.setOnClickListener(this);
        this.showAdditionalButton.setOnClickListener(this);
        // The alpha value text acts as a button; onTouch opens a number dialog when it is
        // released.
        this.alphaValue.setClickable(true);
        this.alphaValue.setOnKeyListener(null);
        this.alphaValue.setOnTouchListener(this);
        this.colorView.setOnClickListener(this);
        // Removing the key listener stops typing into the width field, so its value changes only
        // through the slider dialog opened in onTouch.
        this.lineWidthEdit.setOnKeyListener(null);
        this.lineWidthEdit.setOnTouchListener(this);

        // Holding plus or minus calls onPress once and then onRepeat every 100 ms until onRelease.
        this.repeatMinus = new RepeatTouchListener(this, this.minusButton, 100);
        this.repeatPlus = new RepeatTouchListener(this, this.plusButton, 100);
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

    }

    protected void populatePenModes()
    {
        ArrayList<HashMap<String, Object>> items = new ArrayList<>();
        String[] texts = this.annotationsActivity.getResources().getStringArray(ResourceIds.penModes);
        // Index 0 has no icon; its 0 entry becomes a null drawable in the loop below.
        int[] images = new int[] { 0,
                DrawableIds.round,
                DrawableIds.square,
                DrawableIds.dashed };

        // Stops at the shorter array, so at most four entries are shown even if the string array
        // is longer.
        for(int i = 0; i < texts.length && i < images.length; ++i) {
            HashMap<String, Object> item = new HashMap<>();
            item.put("Text", texts[i]);
            item.put("Icon", images[i] == 0?null:this.annotationsActivity.getResources().getDrawable(images[i]));
            items.add(item);
        }

        IconSpinnerAdapter spinnerAdapter = new IconSpinnerAdapter(this.annotationsActivity, items, LayoutIds.spinner_image_item, new String[] { "Text",
                "Icon" }, new int[] { ViewIds.spinner_text,
                ViewIds.spinner_icon }, true, LayoutIds.spinner_image_dropdown_item);
        this.penModeSpinner.setAdapter(spinnerAdapter);
    }

    @Override
    public void onClick(View view)
    {
        if(view == this.closeButton) {
            this.hideWithKeyboard();
        } else if(view == this.colorView) {
            AmbilWarnaDialog dialog = new AmbilWarnaDialog(this.annotationsActivity, this.color, this);
            dialog.show();
        } else if(view == this.minusButton) {
            // Width stays within 1 to 100; a click at either limit does nothing.
            if(this.annotationsActivity.lineWidth > 1) {
                this.annotationsActivity.setLineWidth(this.annotationsActivity.lineWidth - 1, true, false);
                this.lineWidthEdit.setText(String.valueOf(this.annotationsActivity.lineWidth));
            }
        } else if(view == this.plusButton) {
            if(this.annotationsActivity.lineWidth < 100) {
                this.annotationsActivity.setLineWidth(this.annotationsActivity.lineWidth + 1, true, false);
                this.lineWidthEdit.setText(String.valueOf(this.annotationsActivity.lineWidth));
            }
        } else if(view == this.showAdditionalButton) {
            this.expanded = !this.expanded;
            // The three optional rows are hidden with GONE, so the window shrinks when they are
            // collapsed.
            int vis = this.expanded?View.VISIBLE:View.GONE;
            int[] ids = new int[]{ViewIds.penTypeLayout, ViewIds.smoothModeLayout, ViewIds.alphaLayout};
            ViewUtils.setVisibility(this.view, ids, vis);

            // Written right away, so the next restoreSettings opens the window in the same state.
            SharedPreferences.Editor edit = this.annotationsActivity.getSharedPreferences("annotation_settings", 0).edit();
            edit.putBoolean("highlight_window_expanded", this.expanded);
            AppUtils.applyPreferences(edit);

            this.showAdditionalButton.setChecked(this.expanded);
        }

    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only drags by the user are forwarded; setProgress calls from restoreSettings and
        // onValueChanged do not send the value back.
        if(fromUser) {
            // Progress is offset by one, so alpha is never 0: progress 0 gives alpha 1 and
            // progress 254 gives 255. The second argument is false while dragging and true in
            // onStopTrackingTouch.
            this.annotationsActivity.setAlpha(progress + 1, false, 2);
            this.alphaValue.setText(String.valueOf(progress + 1));
        }

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if(seekBar == this.alphaSeekBar) {
            this.annotationsActivity.setAlpha(this.alphaSeekBar.getProgress() + 1, true, 2);
            this.alphaValue.setText(String.valueOf(this.alphaSeekBar.getProgress() + 1));
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Action 1 is MotionEvent.ACTION_UP; every other action goes to the base popup's touch
        // handling, so dialogs open only on release.
        if(event.getAction() != 1) {
            return super.onTouch(view, event);
        } else {
            if(view == this.alphaValue) {
                // The dialog starts from the slider value plus one and accepts 1 to 255; its
                // result comes back through onValueChanged with alphaValue as the originator.
                InputNumberDialog dialog = new InputNumberDialog(this.annotationsActivity, this.annotationsActivity.getString(StringResourceIds.alpha_value_prompt), this.alphaSeekBar.getProgress() + 1, 1, 255, this, this.alphaValue);
                dialog.show();
                return true;
            } else {
                if(view == this.lineWidthEdit) {
                    // Same 1 to 100 range as the buttons. The preview draws a stroke with the
                    // activity's current width and this panel's color. The result arrives in
                    // onValueChanged.
                    PreviewSliderDialog slider = new PreviewSliderDialog(this.annotationsActivity, this.annotationsActivity.getString(StringResourceIds.line_width_prompt), this.annotationsActivity.lineWidth, 1, 100, this, this.lineWidthEdit, new PreviewSliderDialog.PreviewListener() {
                        public void onPreviewReady(PreviewWindow panel) {
                            panel.setLineWidth(HighlightSettingsPanel.this.annotationsActivity.lineWidth);
                            panel.setColor(HighlightSettingsPanel.this.color);
                        }
                    }
                    );
                    slider.show();
                }

                // The release still reaches the base handler after the width dialog opens, unlike
                // the alpha branch, which consumes it.
                return super.onTouch(view, event);
            }
        }
    }

    @Override
    public void onOk(AmbilWarnaDialog dialog, int color) {
        // The activity gets the new color first, then applyColor syncs the swatch spinner, the
        // preview square and the color field.
        this.annotationsActivity.setColor(color, 2);
        this.applyColor(color);
        ReaderOverlay.applySystemUiVisibility(this.annotationsActivity);
    }

    public void applyColor(int c) {
        // When c is not a preset, it is kept as the activity's custom color, and position 7 of the
        // color spinner then stands for it.
        AnnotationToolbarHelper.selectColorSwatch(this.drawColorSpinner, c);
        if (AnnotationToolbarHelper.isCustomColor(c)) {
            this.annotationsActivity.customColor = c;
        }
        ViewUtils.setSwatchColor(this.colorView, c);
        this.color = c;
    }

    @Override
    public void onValueChanged(View originator, int number)
    {
        if(originator == this.alphaValue) {
            this.annotationsActivity.setAlpha(number, true, 2);
            // Keeps the seek bar's offset of one: a typed 128 sets progress 127.
            this.alphaSeekBar.setProgress(number - 1);
            this.alphaValue.setText(String.valueOf(number));
        } else if(originator == this.lineWidthEdit) {
            this.annotationsActivity.setLineWidth(number, true, false);
            this.lineWidthEdit.setText(String.valueOf(number));
        }

    }

    @Override
    public void onDismissed() {
        // Gives focus back to the drawing surface and lets it react to the tool window closing
        // before the system UI flags are reapplied.
        this.annotationsActivity.drawingView.focusView.requestFocus();
        this.annotationsActivity.drawingView.onToolWindowClosed();
        ReaderOverlay.applySystemUiVisibility(this.annotationsActivity);
    }

    @Override
    public void onSpinnerItemSelected(SpinnerWrapper wrapper, Spinner spinner, int pos)
    {
        // Position -1 means no selection and is ignored.
        if(pos == -1) return;
        if(wrapper == this.drawTypeSpinner) {
            this.annotationsActivity.setDrawMode(pos, false);
        } else if(wrapper == this.drawColorSpinner) {
            // Positions 0 to 7 are applied by applyPresetColor. Position 8 opens the color picker.
            // Higher positions do nothing.
            if(!this.applyPresetColor(pos) && pos == 8) {
                AmbilWarnaDialog dialog = new AmbilWarnaDialog(this.annotationsActivity, this.color, this);
                dialog.show();
            }
        } else if(wrapper == this.penModeSpinner) {
            this.annotationsActivity.setPenMode(pos, false);
        } else if(wrapper == this.smoothModeSpinner) {
            this.annotationsActivity.setSmoothingMode(pos, false);
        }

    }

    @Override
    public void onPress(ImageButton view) {
        // Clears the previous snapshot, then stores a clone of each selected annotation of type 1
        // or 2, keyed by the annotation itself. The do-while skips all other types.
        this.annotationsActivity.originalAnnotations.clear();
        Iterator iterator = this.annotationsActivity.selectedAnnotations.iterator();

        while(true) {
            Annotation a;
            do {
                if(!iterator.hasNext()) {
                    // After the snapshot, one width step is taken at once, so a short tap still
                    // changes the width.
                    this.onRepeat(view, 100);
                    return;
                }

                a = (Annotation)iterator.next();
            } while(a.getType() != 1 && a.getType() != 2);

            this.annotationsActivity.originalAnnotations.put(a, a.clone());
        }
    }

    @Override
    public void onRepeat(ImageButton view, int interval) {
        // Same 1 to 100 limits as onClick, but the second setLineWidth argument is false;
        // onRelease commits the run.
        if(view == this.minusButton) {
            if(this.annotationsActivity.lineWidth > 1) {
                this.annotationsActivity.setLineWidth(this.annotationsActivity.lineWidth - 1, false, false);
                this.lineWidthEdit.setText(String.valueOf(this.annotationsActivity.lineWidth));
            }
        } else if(view == this.plusButton) {
            if(this.annotationsActivity.lineWidth < 100) {
                this.annotationsActivity.setLineWidth(this.annotationsActivity.lineWidth + 1, false, false);
                this.lineWidthEdit.setText(String.valueOf(this.annotationsActivity.lineWidth));
            }
        }

    }

    protected boolean applyPresetColor(int pos)
    {
        // Positions 0 to 6 map to fixed colors and 7 to the activity's custom color; any other
        // position returns false and changes nothing.
        int c = 0;
        switch(pos) {
            case 0:
                c = -16777216;
                break;
            case 1:
                c = -16711936;
                break;
            case 2:
                c = -65536;
                break;
            case 3:
                c = -16776961;
                break;
            case 4:
                c = -13312;
                break;
            case 5:
                c = -256;
                break;
            case 6:
                c = -1;
                break;
            case 7:
                c = this.annotationsActivity.customColor;
                break;
            default:
                return false;
        }

        // Unlike applyColor, this neither changes the spinner selection nor updates the custom
        // color.
        this.color = c;
        this.annotationsActivity.setColor(c, 2);
        ViewUtils.setSwatchColor(this.colorView, c);
        return true;
    }

    public SpinnerWrapper createSpinner(int spinner, int textArray, int[] iconIds, boolean useDark, int spinnerLayout, int dropdownLayout)
    {
        // Wraps the spinner found by id, fills it with icon items from the text array and icon
        // ids, and binds this panel as its listener.
        SpinnerWrapper spin = new SpinnerWrapper((Spinner)this.view.findViewById(spinner));
        ViewUtils.setupIconSpinner(this.annotationsActivity, spin.getSpinner(), textArray, iconIds, useDark, spinnerLayout, dropdownLayout);
        spin.setListener(this);
        return spin;
    }

    public void restoreSettings(SharedPreferences settings)
    {
        int value;
        // PanelSettings restores its own saved window state before the tool values are applied.
        this.settingsHelper.restore();
        // Only a stored false collapses the rows; with no stored value the window stays expanded
        // as it was built.
        if(!settings.getBoolean("highlight_window_expanded", true)) {
            this.expanded = false;
            ViewUtils.setVisibility(this.view, new int[]{ViewIds.penTypeLayout, ViewIds.smoothModeLayout, ViewIds.alphaLayout}, View.GONE);
            this.showAdditionalButton.setImageDrawable(this.annotationsActivity.getResources().getDrawable(DrawableIds.show_additional_button));
        }

        // Each value is applied to both the activity and the matching widget, so they agree no
        // matter which listener fires next.
        value = settings.getInt("HighlightDrawMode", 3);
        this.drawTypeSpinner.setSelection(value, true);
        this.annotationsActivity.setDrawMode(value, false);

        // With no saved width, the activity's current width is kept.
        value = settings.getInt("HighlightLineWidth", this.annotationsActivity.lineWidth);
        this.annotationsActivity.setLineWidth(value, false, false);
        this.lineWidthEdit.setText(String.valueOf(value));

        int smoothMode = settings.getInt("HighlightSmoothingMode", 0);
        // Set straight on the field instead of through setSmoothingMode.
        this.annotationsActivity.smoothingMode = smoothMode;
        this.smoothModeSpinner.setSelection(smoothMode, true);

        value = settings.getInt("HighlightPenMode", 1);
        this.annotationsActivity.setPenMode(value, false);
        this.penModeSpinner.setSelection(value, true);

        // The default equals preset position 5, so applyColor selects that swatch.
        value = settings.getInt("HighlightColor", -256);
        this.annotationsActivity.setColor(value, 2);
        this.applyColor(value);

        value = settings.getInt("HighlightAlpha", this.annotationsActivity.penAlpha);
        this.annotationsActivity.setAlpha(value, true, 2);
        // The alpha value is stored without the offset; the seek bar gets it minus one, so a saved
        // 255 becomes progress 254.
        this.alphaSeekBar.setProgress(value - 1);
        this.alphaValue.setText(String.valueOf(value));
    }
}

/*
 * A popup panel that edits the selected text annotation. Each control forwards its change to
 * AnnotationsActivity, which changes the note, and the panel's controls mirror that state.
 * loadAnnotation fills the controls from a note, and loadPreferences fills them from stored
 * settings. Both raise the updating flag so listener callbacks ignore writes the panel makes
 * itself. Typing is grouped into one undo step: onTextChanged keeps before and after clones, and
 * applyPendingChanges records them when focus leaves, the panel hides, another note loads or the
 * text box's visibility changes. The constructor only finds and fills the views, so bindListeners
 * must run before any control responds.
 */
package com.quabevel.mobilesheetspro.ui.annotations;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.quabevel.mobilesheetspro.common.DrawableIds;
import com.quabevel.mobilesheetspro.common.LayoutIds;
import com.quabevel.mobilesheetspro.common.ResourceIds;
import com.quabevel.mobilesheetspro.common.StringResourceIds;
import com.quabevel.mobilesheetspro.common.ViewIds;
import com.quabevel.mobilesheetspro.bookmarks.ReaderOverlay;
import com.quabevel.mobilesheetspro.chordpro.TextHelper;
import com.quabevel.mobilesheetspro.dialogs.InputNumberDialog;
import com.quabevel.mobilesheetspro.storage.ViewUtils;
import com.quabevel.mobilesheetspro.ui.common.SpinnerWrapper;
import com.quabevel.mobilesheetspro.ui.common.TintableImageButton;
import com.quabevel.mobilesheetspro.ui.views.AnchoredPopup;
import com.quabevel.mobilesheetspro.ui.views.PanelSettings;

import java.util.ArrayList;

import yuku.ambilwarna.AmbilWarnaDialog;

public class TextEditorPanel extends AnchoredPopup implements SpinnerWrapper.SpinnerListener, View.OnClickListener, CompoundButton.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener, View.OnTouchListener, AmbilWarnaDialog.OnAmbilWarnaListener, TextWatcher, InputNumberDialog.Listener, View.OnFocusChangeListener {
    /**
     * Receives every edit made here. The panel keeps no copy of the settings beyond what its
     * controls show.
     */
    AnnotationsActivity annotationsActivity = null;

    SpinnerWrapper fontSpinner = null;
    EditText textSizeEdit = null;
    TintableImageButton alignLeftButton = null;
    TintableImageButton alignCenterButton = null;
    TintableImageButton alignRightButton = null;
    TintableImageButton boldButton = null;
    TintableImageButton italicButton = null;
    TintableImageButton showOptionsButton = null;
    TintableImageButton closeButton = null;
    TintableImageButton moveButton = null;

    Spinner symbolSpinner = null;
    SpinnerWrapper colorSpinner = null;
    ImageView colorPreview = null;

    SpinnerWrapper fillSpinner = null;
    ImageView fillView = null;

    CheckBox borderCheck = null;
    SeekBar borderWidthSlider = null;
    TextView borderWidthValue = null;

    ImageView borderColorView = null;
    SeekBar alphaSlider = null;
    TextView alphaValue = null;

    CheckBox autoSizeCheck = null;
    EditText textEditBox = null;

    Button insertButton;
    TextView fontLabel;
    TextView textSizeLabel;
    TextView colorLabel;
    TextView fillColorLabel;
    TextView alphaLabel;

    /**
     * The rows shown or hidden together by showOptionsButton. They always share one visibility.
     */
    View[] optionalViews;

    /**
     * Starts false, so the constructor hides the optional rows and leaves the toggle unchecked.
     */
    boolean optionsVisible = false;
    /**
     * While true, onCheckedChanged, onClick, onTouch, onTextChanged, onProgressChanged and
     * onSpinnerItemSelected return early, so control writes made by the panel are not sent back to
     * the activity as edits.
     */
    boolean updating = false;
    /**
     * Set by the first key of a typing session and cleared only by applyPendingChanges, or by
     * regaining focus.
     */
    boolean textChanged = false;
    /**
     * Set when the text box gains focus and cleared when it loses focus or the panel hides.
     * onTextChanged records snapshots only while it is set.
     */
    boolean editFocused = false;

    /**
     * The note whose values the controls show. It is null until loadAnnotation runs, and
     * onSpinnerItemSelected returns while it is null.
     */
    TextAnnotation currentAnnotation = null;
    /**
     * Holds two clones of the note: as it was before the first key of a typing session, and as the
     * last key left it. They are the before- and after-states of the session's undo record.
     */
    ArrayList<TextAnnotation> undoSnapshots = new ArrayList<>();
    /**
     * The note's stroke width when a border-width drag began. It is -1 before the first drag.
     */
    int borderWidthStart = -1;
    PanelSettings prefsHelper;

    String[] symbols;

    public TextEditorPanel(AnnotationsActivity activity) {
        super(activity, ViewIds.textEditorLayout, ViewIds.teBtnMove, Anchor.RIGHT, 50);

        // Loaded first because the insert button's label and the symbol adapter both read it;
        // element 0 must exist.
        symbols = activity.getResources().getStringArray(ResourceIds.unicode_music_symbols);
        this.setUseKeyboard(true);
        annotationsActivity = activity;

        fontSpinner = new SpinnerWrapper((Spinner) view.findViewById(ViewIds.teSpinnerFont));
        textSizeEdit = (EditText) view.findViewById(ViewIds.teEditTextSize);
        alignLeftButton = (TintableImageButton) view.findViewById(ViewIds.teBtnLeftAlign);
        alignCenterButton = (TintableImageButton) view.findViewById(ViewIds.teBtnCenterAlign);
        alignRightButton = (TintableImageButton) view.findViewById(ViewIds.teBtnRightAlign);
        boldButton = (TintableImageButton) view.findViewById(ViewIds.teBtnBold);
        italicButton = (TintableImageButton) view.findViewById(ViewIds.teBtnItalic);
        closeButton = (TintableImageButton) view.findViewById(ViewIds.teBtnClose);
        moveButton = (TintableImageButton) view.findViewById(ViewIds.teBtnMove);

        symbolSpinner = (Spinner) view.findViewById(ViewIds.spinnerSymbols);
        insertButton = (Button) view.findViewById(ViewIds.btnInsert);
        insertButton.setText(symbols[0]);

        // Center starts highlighted, which matches the CENTER default loadPreferences uses when no
        // alignment is stored.
        alignCenterButton.applyTint();

        // The closed spinner shows no text, because the adapter blanks it. Its dropdown rows use
        // the larger layout and still show each symbol.
        ArrayAdapter<String> tmp = new SymbolSpinnerAdapter(activity, android.R.layout.simple_spinner_dropdown_item, symbols);
        tmp.setDropDownViewResource(LayoutIds.larger_dropdown_item);
        symbolSpinner.setAdapter(tmp);
        // Selecting the first symbol keeps the spinner in step with the insert button's initial
        // label, symbols[0].
        symbolSpinner.setSelection(0, true);

        ViewUtils.populateSpinner(annotationsActivity, fontSpinner.getSpinner(), ResourceIds.fonts);

        showOptionsButton = (TintableImageButton) view.findViewById(ViewIds.teBtnShowMoreOptions);

        colorSpinner = new SpinnerWrapper((Spinner) view.findViewById(ViewIds.teSpinnerColorText));
        colorPreview = (ImageView) view.findViewById(ViewIds.teViewColor);

        fillSpinner = new SpinnerWrapper((Spinner) view.findViewById(ViewIds.teSpinnerFillText));
        fillView = (ImageView) view.findViewById(ViewIds.teViewFill);

        borderCheck = (CheckBox) view.findViewById(ViewIds.teCheckHasBorder);
        borderWidthSlider = (SeekBar) view.findViewById(ViewIds.teSliderBorderWidth);
        borderWidthValue = (TextView) view.findViewById(ViewIds.teBorderWidthValue);
        borderColorView = (ImageView) view.findViewById(ViewIds.teViewBorderColor);

        textEditBox = (EditText) view.findViewById(ViewIds.teTextEditBox);
        alphaSlider = (SeekBar) view.findViewById(ViewIds.sliderTextAlpha);
        alphaValue = (TextView) view.findViewById(ViewIds.textAlphaValue);

        autoSizeCheck = (CheckBox) view.findViewById(ViewIds.checkAutoSize);

        ViewUtils.populateSpinner(annotationsActivity, colorSpinner.getSpinner(), ResourceIds.fore_colors);
        ViewUtils.populateSpinner(annotationsActivity, fillSpinner.getSpinner(), ResourceIds.fill_colors);

        fontLabel = (TextView) view.findViewById(ViewIds.teFontLabel);
        textSizeLabel = (TextView) view.findViewById(ViewIds.teTextSizeLabel);
        colorLabel = (TextView) view.findViewById(ViewIds.teColorLabel);
        fillColorLabel = (TextView) view.findViewById(ViewIds.teFillColorLabel);
        alphaLabel = (TextView) view.findViewById(ViewIds.labelTextAlpha);

        // On these Nook models, force black text and hide the bold button
        if (Build.BRAND.equals("NOOK")) {
            if (Build.MODEL.equals("BNTV600") || Build.MODEL.equals("BNTV400")) {
                textEditBox.setTextColor(Color.BLACK);
                boldButton.setVisibility(View.INVISIBLE);
            }
        }

        // Font index 0 is also the default loadPreferences reads when no font is stored.
        fontSpinner.setSelection(0, true);

        optionalViews = new View[]{
                view.findViewById(ViewIds.textColorLayout),
                view.findViewById(ViewIds.textFillLayout),
                autoSizeCheck,
                view.findViewById(ViewIds.hasBorderLayout),
                view.findViewById(ViewIds.textAlphaLayout)
        };

        showOptionsButton.setChecked(optionsVisible);

        // Applies the initial hidden state to every optional row.
        int visibility = optionsVisible ? View.VISIBLE : View.GONE;
        for (View v : optionalViews) {
            v.setVisibility(visibility);
        }

        // Keyed by "annotation_settings_text"; loadPreferences calls restore on it before reading
        // the text settings.
        prefsHelper = new PanelSettings(this.activity, this, "annotation_settings_text");
    }

    public void loadAnnotation(Annotation annotation) {
        // Typing into the note shown until now is its own step, before the box shows another.
        if (textChanged) {
            applyPendingChanges();
        }
        // The cast requires a TextAnnotation; any other Annotation subtype throws
        // ClassCastException here.
        TextAnnotation textAnnotation = (TextAnnotation) annotation;
        currentAnnotation = textAnnotation;

        // The text, checkbox, spinner and slider writes below run with updating set, so their
        // callbacks return without calling back into the activity.
        updating = true;
        // Besides updating, onTextChanged also ignores this fill unless the box is focused.
        textEditBox.setText(textAnnotation.getText());
        borderCheck.setChecked(textAnnotation.hasBorder);
        fontSpinner.setSelection(textAnnotation.getFontFamily(), true);
        autoSizeCheck.setChecked(textAnnotation.autoSize);
        textSizeEdit.setText(String.valueOf(textAnnotation.getTextSize()));
        // Slider progress is the value minus one, so alpha 1 sits at progress 0, and alpha 255
        // sits at progress 254.
        alphaSlider.setProgress(textAnnotation.getAlpha() - 1);
        alphaValue.setText(String.valueOf(textAnnotation.getAlpha()));

        // Clamped only for display, to the slider's 1..20 range; the note keeps its own width. For
        // example, 0 shows as 1, and 35 shows as 20.
        int borderWidth = textAnnotation.getStrokeWidth();
        if (borderWidth < 1)
            borderWidth = 1;
        else if (borderWidth > 20)
            borderWidth = 20;

        borderWidthSlider.setProgress(borderWidth - 1);
        borderWidthValue.setText(String.valueOf(borderWidth));

        // setTextColor and setFillColor each set updating and clear it again before they return.
        setTextColor(textAnnotation.getColor());
        setFillColor(textAnnotation.getFillColor());
        // The border swatch has no spinner, so only its colour image is set.
        ViewUtils.setSwatchColor(borderColorView, textAnnotation.getBorderColor());

        setAlignment(textAnnotation.getAlignment());

        boldButton.setChecked(textAnnotation.isBold());
        italicButton.setChecked(textAnnotation.isItalic());

        updating = false;
    }

    /**
     * Maps text-colour spinner positions 0..6 to fixed colours, sends the colour to the activity
     * and updates the swatch. For example, position 4 gives rgb(255, 204, 0). Any other position
     * returns false with no change, so the caller can open the custom picker.
     */
    protected boolean applyTextColor(int position) {
        int color;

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
                color = Color.rgb(255, 204, 0);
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

        annotationsActivity.setTextColor(color, 0);
        ViewUtils.setSwatchColor(colorPreview, color);
        return true;
    }

    /**
     * Flushes pending typing into one undo step first. Only the value 1 shows the box; any other
     * value, for example 0, sets it to GONE.
     */
    public void setTextEditVisible(int visibility) {
        if (textChanged) {
            applyPendingChanges();
        }

        textEditBox.setVisibility((visibility == 1) ? View.VISIBLE : View.GONE);
    }

    /**
     * Mirrors a fill colour in the fill spinner and swatch only; the activity is not told. Callers
     * that change the note call the activity's setter themselves.
     */
    public void setFillColor(int color) {
        updating = true;

        AnnotationToolbarHelper.selectColorGroup(fillSpinner, color);
        ViewUtils.setSwatchColor(fillView, color);

        updating = false;
    }

    /**
     * Mirrors a text colour in the colour spinner and swatch only, without telling the activity.
     */
    public void setTextColor(int color) {
        updating = true;

        AnnotationToolbarHelper.selectColorSwatch(colorSpinner, color);
        ViewUtils.setSwatchColor(colorPreview, color);

        updating = false;
    }

    @Override
    public void hideWithKeyboard() {
        // Does nothing when already hidden, so a repeated close neither commits twice nor resets
        // focus state.
        if (visible) {
            super.hideWithKeyboard();
            if (textChanged) {
                // The commit comes after the popup hides, so the note's typed text becomes one
                // undo step even when focus loss is not reported.
                applyPendingChanges();
            }

            editFocused = false;
        }
    }

    /**
     * Records one undo step from the note before the session's first key to the note as its last
     * key left it. With no snapshots, nothing is recorded, but the flag is still cleared.
     */
    protected void applyPendingChanges() {
        textChanged = false;

        if (undoSnapshots.size() > 1) {
            annotationsActivity.recordAnnotationChange(undoSnapshots.get(0), undoSnapshots.get(1), true);
            annotationsActivity.drawingView.notifyChanged();
        }
    }

    public void showTextInput() {
        // The caret moves to the end before focus is requested. Gaining focus then opens a typing
        // session through onFocusChange.
        textEditBox.setSelection(textEditBox.length());
        textEditBox.requestFocus();

        InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (inputManager != null) {
            // SHOW_FORCED asks the input method to show the keyboard. A null service is skipped,
            // leaving the box focused with no keyboard.
            inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (updating) {
            return;
        }

        // Only the border and auto-size checkboxes are bound to this listener; each forwards its
        // new state to the activity.
        if (buttonView == borderCheck) {
            annotationsActivity.setHasBorder(isChecked);
        } else if (buttonView == autoSizeCheck) {
            annotationsActivity.setAutoSize(isChecked);
        }
    }

    @Override
    public void onClick(View v) {
        if (updating) {
            return;
        }

        if (v == showOptionsButton) {
            // One toggle flips every optional row at once, matching what the constructor set up.
            optionsVisible = !optionsVisible;
            showOptionsButton.setChecked(optionsVisible);
            int visibility = optionsVisible ? View.VISIBLE : View.GONE;

            for (View vv : optionalViews) {
                vv.setVisibility(visibility);
            }
        } else if (v == colorPreview) {
            // The picker starts from the note's current text colour; this panel's onOk and
            // onCancel receive the result.
            AmbilWarnaDialog dlg = new AmbilWarnaDialog(annotationsActivity, currentAnnotation.getColor(), this);
            dlg.show();
        } else if (v == fillView) {
            // The fill picker uses its own listener, because this panel's onOk handles the text
            // colour.
            AmbilWarnaDialog dlg = new AmbilWarnaDialog(annotationsActivity, currentAnnotation.getFillColor(), new FillColorPickListener(this));
            dlg.show();
        } else if (v == borderColorView) {
            // StrokeStyleListener receives the border colour chosen here.
            AmbilWarnaDialog dlg = new AmbilWarnaDialog(annotationsActivity, currentAnnotation.getBorderColor(), new StrokeStyleListener(this));
            dlg.show();
        } else if (v == closeButton) {
            // Hiding first commits any pending typing before the drawing view is told the editor
            // closed.
            hideWithKeyboard();
            annotationsActivity.drawingView.onTextEditorClosed();
        } else if (v == insertButton) {
            // getSelectionStart is -1 when the box has no selection. In that case the label is
            // appended at the end; otherwise it goes in at the caret. Either way onTextChanged
            // fires, so the insert joins a typing session while the box is focused.
            int cursorPos = textEditBox.getSelectionStart();

            if (cursorPos >= 0) {
                textEditBox.getEditableText().insert(textEditBox.getSelectionStart(), insertButton.getText());
            } else {
                textEditBox.append(insertButton.getText().toString());
            }
        } else if (v == alignLeftButton) {
            // The activity changes the note; setAlignment only updates which button looks checked.
            annotationsActivity.setAlignment(Align.LEFT);
            setAlignment(Align.LEFT);
        } else if (v == alignCenterButton) {
            annotationsActivity.setAlignment(Align.CENTER);
            setAlignment(Align.CENTER);
        } else if (v == alignRightButton) {
            annotationsActivity.setAlignment(Align.RIGHT);
            setAlignment(Align.RIGHT);
        } else if (v == boldButton) {
            // The toggle starts from the note's state, not from the button's, so the button always
            // follows the note.
            boolean bold = !currentAnnotation.isBold();
            boldButton.setChecked(bold);
            annotationsActivity.setBold(bold);
        } else if (v == italicButton) {
            boolean italic = !currentAnnotation.isItalic();
            italicButton.setChecked(italic);
            annotationsActivity.setItalic(italic);
        }
    }

    /**
     * Gaining focus lets typing start a session, at its first key. Losing focus commits only if a
     * session was started and text actually changed.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            // Clearing the flag here means the first key after focus takes a fresh
            // before-snapshot.
            textChanged = false;
            editFocused = true;
        } else {
            if (editFocused) {
                editFocused = false;
                if (textChanged) {
                    applyPendingChanges();
                }
            }
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only drags by the user count; progress set by loadAnnotation or loadPreferences is
        // ignored.
        if (fromUser && !updating) {
            if (seekBar == borderWidthSlider) {
                // Progress plus one gives a width from 1 up, so progress 4 becomes width 5. The
                // false argument is used during the drag, and onValueChanged passes true.
                annotationsActivity.setBorderWidth(progress + 1, false);
                borderWidthValue.setText(String.valueOf(seekBar.getProgress() + 1));

            } else if (seekBar == alphaSlider) {
                annotationsActivity.setAlpha(progress + 1, false, 0);
                // The label shows the alpha the activity stored, not the raw progress.
                alphaValue.setText(String.valueOf(annotationsActivity.textAlpha));
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        if (seekBar == borderWidthSlider) {
            // Both the start width and the snapshot map are replaced on each drag, so
            // onStopTrackingTouch compares against this drag's start only.
            borderWidthStart = currentAnnotation.getStrokeWidth();
            annotationsActivity.originalAnnotations.clear();

            // Snapshot the annotations of type 0 before the border width changes
            for (Annotation annotation : annotationsActivity.annotations) {
                if (annotation.getType() == 0) {
                    annotationsActivity.originalAnnotations.put(annotation, annotation.clone());
                }
            }
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (seekBar == borderWidthSlider) {
            // A drag that ends at its starting width commits nothing.
            if (currentAnnotation.getStrokeWidth() != borderWidthStart) {
                annotationsActivity.commitChanges();
                annotationsActivity.drawingView.notifyChanged();
            }
        } else if (seekBar == alphaSlider) {
            // During the drag alpha is sent with false; the release sends the final value once
            // with true.
            annotationsActivity.setAlpha(seekBar.getProgress() + 1, true, 0);
            alphaValue.setText(String.valueOf(annotationsActivity.textAlpha));
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
                                  int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (updating) {
            return;
        }

        // Ignore the initial filling, wait until the edit box has focus
        if (editFocused) {
            // The session's first key keeps the note as it was; each key, the note as it leaves it.
            if (!textChanged) {
                undoSnapshots.clear();
                // The clone is taken before setAnnotationText, so it holds the note's text from
                // before this key.
                undoSnapshots.add((TextAnnotation) currentAnnotation.clone());
            }
            textChanged = true;

            annotationsActivity.setAnnotationText(s.toString());
            // The list never holds more than two clones. For example, with the note "ab", typing c
            // gives [ab] and then [ab, abc]; typing d removes abc and adds abcd, giving [ab,
            // abcd].
            if (undoSnapshots.size() > 1) {
                undoSnapshots.remove(1);
            }
            undoSnapshots.add((TextAnnotation) currentAnnotation.clone());
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (updating) {
            return false;
        }

        // Only the finger lift opens a dialog, so a touch down alone does nothing here.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (v == textSizeEdit) {
                // The dialog starts at the note's text size, limited to 1..512, and reports the
                // result to onValueChanged with textSizeEdit as its view.
                InputNumberDialog dlg = new InputNumberDialog(annotationsActivity, annotationsActivity.getString(StringResourceIds.text_size_prompt), (int) currentAnnotation.getTextSize(), 1, 512, this, textSizeEdit);
                dlg.show();
            } else if (v == borderWidthValue) {
                // The width dialog uses the same 1..20 range as the slider.
                InputNumberDialog dlg = new InputNumberDialog(annotationsActivity, annotationsActivity.getString(StringResourceIds.border_width_prompt), currentAnnotation.getStrokeWidth(), 1, 20, this, borderWidthValue);
                dlg.show();
            }
        }

        // Every event, including those on moveButton, reaches AnchoredPopup's own handling.
        return super.onTouch(v, event);
    }

    public void bindListeners() {
        fontSpinner.setListener(this);
        colorSpinner.setListener(this);
        fillSpinner.setListener(this);

        // Clears any key listener, so the size field changes only through the touch-opened number
        // dialog.
        textSizeEdit.setOnKeyListener(null);

        textSizeEdit.setOnTouchListener(this);
        moveButton.setOnTouchListener(this);
        alignLeftButton.setOnClickListener(this);
        alignCenterButton.setOnClickListener(this);
        alignRightButton.setOnClickListener(this);
        boldButton.setOnClickListener(this);
        italicButton.setOnClickListener(this);
        showOptionsButton.setOnClickListener(this);
        colorPreview.setOnClickListener(this);
        fillView.setOnClickListener(this);
        borderColorView.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        insertButton.setOnClickListener(this);
        borderCheck.setOnCheckedChangeListener(this);
        autoSizeCheck.setOnCheckedChangeListener(this);
        borderWidthSlider.setOnSeekBarChangeListener(this);
        alphaSlider.setOnSeekBarChangeListener(this);

        borderWidthValue.setClickable(true);
        borderWidthValue.setOnTouchListener(this);

        // The text box reports both each change and focus to this panel, which together drive
        // typing sessions.
        textEditBox.addTextChangedListener(this);
        textEditBox.setOnFocusChangeListener(this);

        symbolSpinner.setOnItemSelectedListener(new ItemSelectedHandler(this));
    }

    public void setAlignment(Align alignment) {
        // When given LEFT, CENTER or RIGHT, exactly one of the three buttons ends up checked; the
        // activity is not touched.
        alignLeftButton.setChecked(alignment == Align.LEFT);
        alignCenterButton.setChecked(alignment == Align.CENTER);
        alignRightButton.setChecked(alignment == Align.RIGHT);
    }

    @Override
    public void onSpinnerItemSelected(SpinnerWrapper wrapper, Spinner spinner,
                                      int position) {
        // A negative position, or a panel with no note loaded, is ignored.
        if (position < 0 || currentAnnotation == null) {
            return;
        }

        if (!updating) {
            if (wrapper == fontSpinner) {
                // The spinner position is used directly as the font index.
                annotationsActivity.setFont(position);
            } else if (wrapper == colorSpinner) {
                if (!applyTextColor(position)) {
                    // Positions 0..6 are fixed colours and 8 opens the custom picker; position 7
                    // changes nothing.
                    if (position == 8) {
                        // Choose custom color
                        AmbilWarnaDialog dlg = new AmbilWarnaDialog(annotationsActivity, currentAnnotation.getColor(), this);
                        dlg.show();
                    }
                }
            } else if (wrapper == fillSpinner) {
                if (!applyFillColor(position)) {
                    // Positions 0..7 are fixed fills and 9 opens the custom picker; position 8
                    // changes nothing.
                    if (position == 9) {
                        // Choose custom fill color
                        AmbilWarnaDialog dlg = new AmbilWarnaDialog(annotationsActivity, currentAnnotation.getFillColor(), new FillColorPickListener(this));
                        dlg.show();
                    }
                }
            }
        }
    }

    protected boolean applyFillColor(int position) {
        // The image is set before the switch, so position 0 shows the "none" image, and every
        // other position clears it, even ones that return false.
        if (position == 0) {
            fillView.setImageDrawable(annotationsActivity.getResources().getDrawable(DrawableIds.none));
        } else {
            fillView.setImageDrawable(null);
        }

        int color;

        switch (position) {
            case 0:
                // Fully transparent, so position 0 means no fill.
                color = 0x00000000;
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
                color = Color.rgb(255, 204, 0);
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

        annotationsActivity.setFillColor(color, 0);
        ViewUtils.setSwatchColor(fillView, color);
        return true;
    }

    @Override
    public void onCancel(AmbilWarnaDialog dialog) {
        // Cancelling the text-colour picker leaves every value unchanged.
        ReaderOverlay.applySystemUiVisibility(annotationsActivity);
    }

    @Override
    public void onOk(AmbilWarnaDialog dialog, int color) {
        // setTextColor also sets this swatch and reselects the spinner under the updating flag;
        // the activity change follows.
        ViewUtils.setSwatchColor(colorPreview, color);
        setTextColor(color);
        annotationsActivity.setTextColor(color, 0);

        ReaderOverlay.applySystemUiVisibility(annotationsActivity);
    }

    @Override
    public void onValueChanged(View v, int value) {
        if (v == textSizeEdit) {
            // Both values come from InputNumberDialog, which is told which view it edits. A value
            // equal to the note's current one is dropped, so no change is sent.
            if (value != currentAnnotation.getTextSize()) {
                textSizeEdit.setText(String.valueOf(value));
                annotationsActivity.setTextSize(value);
            }
        } else if (v == borderWidthValue) {
            if (value != currentAnnotation.getStrokeWidth()) {
                borderWidthValue.setText(String.valueOf(value));
                // The slider is moved too, so the typed width and the slider agree. For example,
                // width 7 sets progress 6.
                borderWidthSlider.setProgress(value - 1);
                annotationsActivity.setBorderWidth(value, true);
            }
        }
    }

    @Override
    public void onDismissed() {
        ReaderOverlay.applySystemUiVisibility(annotationsActivity);
    }

    public void loadPreferences(SharedPreferences prefs) {
        // Panel settings are restored first; the text defaults below are each read with their own
        // fallback.
        prefsHelper.restore();

        int textSize = prefs.getInt("FontSize", 16);
        annotationsActivity.setTextSize(textSize);
        textSizeEdit.setText(String.valueOf(textSize));

        int fontFamily = prefs.getInt("Font", 0);
        fontSpinner.setSelection(fontFamily, true);
        // The font is set on the activity's field directly rather than through a setter.
        annotationsActivity.font = fontFamily;

        int alpha = prefs.getInt("TextAlpha", 255);
        annotationsActivity.setAlpha(alpha, true, 0);
        alphaSlider.setProgress(alpha - 1);
        alphaValue.setText(String.valueOf(alpha));

        boolean autoSize = prefs.getBoolean("AutoSize", true);
        // The checkbox shows the stored value, which the activity also keeps
        autoSizeCheck.setChecked(autoSize);
        annotationsActivity.autoSize = autoSize;

        // Alignment is stored as an Align ordinal, and CENTER is the default. A stored value
        // outside 0..2 would throw at values().
        int alignment = prefs.getInt("TextAlign", Paint.Align.CENTER.ordinal());
        Align align = Align.values()[alignment];
        annotationsActivity.setAlignment(align);
        setAlignment(align);

        boolean bold = prefs.getBoolean("IsBold", false);
        // The buttons are only tinted when true; a false value leaves their current look.
        if (bold) {
            boldButton.applyTint();
        }

        boolean italic = prefs.getBoolean("IsItalic", false);
        if (italic) {
            italicButton.applyTint();
        }

        // The typeface is built once from the stored font and the bold and italic flags together.
        Typeface tf = TextHelper.getTypeface(fontFamily, TextAnnotation.getStateCode(bold, italic));
        annotationsActivity.textPaint.setTypeface(tf);

        boolean hasBorder = prefs.getBoolean("HasBorder", false);
        borderCheck.setChecked(hasBorder);
        annotationsActivity.hasBorder = hasBorder;

        // Now, handles color choices
        int textColor = prefs.getInt("TextColor", Color.BLACK);
        annotationsActivity.textColor = textColor;
        ViewUtils.setSwatchColor(colorPreview, textColor);
        AnnotationToolbarHelper.selectColorSwatch(colorSpinner, textColor);

        // The stored fill defaults to 0, the same transparent value as fill position 0.
        int fillColor = prefs.getInt("TextFillColor", 0);
        annotationsActivity.textFillColor = fillColor;
        ViewUtils.setSwatchColor(fillView, fillColor);
        AnnotationToolbarHelper.selectColorGroup(fillSpinner, fillColor);

        // Clears the "none" image, so the fill swatch shows its colour alone.
        fillView.setImageDrawable(null);

        int borderColor = prefs.getInt("BorderColor", Color.BLACK);
        ViewUtils.setSwatchColor(borderColorView, borderColor);
        annotationsActivity.setBorderColor(borderColor);

        int borderWidth = prefs.getInt("BorderWidth", 1);
        // Clamped to the slider's 1..20 range, so a stored 0 becomes 1 and a stored 25 becomes 20.
        if (borderWidth < 1) {
            borderWidth = 1;
        } else if (borderWidth > 20) {
            borderWidth = 20;
        }

        annotationsActivity.borderWidth = borderWidth;
        borderWidthValue.setText(String.valueOf(borderWidth));
        borderWidthSlider.setProgress(borderWidth - 1);
    }

    /**
     * Adapter that hides the text value of the spinner
     */
    private static class SymbolSpinnerAdapter extends ArrayAdapter<String> {
        public SymbolSpinnerAdapter(Context context, int textViewResourceId,
                                    String[] strings) {
            super(context, textViewResourceId, strings);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Only the closed spinner view is blanked; dropdown rows come from the default
            // getDropDownView and still show each symbol.
            View v = super.getView(position, convertView, parent);
            ((TextView) v.findViewById(android.R.id.text1)).setText("");
            return v;
        }
    }
}

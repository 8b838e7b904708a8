/*
 * Extends the number dialog with alignment buttons and a preview TextView whose font size and
 * minimum height follow the seek bar. setupContent runs the base setup first, then finds the extra
 * views and wires them. The apply-to list, the set-default button and OK each send the current
 * value and alignment to sizeListener through a different callback. alignment is shared state,
 * written by the three alignment buttons and read by every callback.
 */
package com.quabevel.mobilesheetspro.dialogs;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.quabevel.mobilesheetspro.common.LayoutIds;
import com.quabevel.mobilesheetspro.common.ResourceIds;
import com.quabevel.mobilesheetspro.common.StringResourceIds;
import com.quabevel.mobilesheetspro.common.ViewIds;
import com.quabevel.mobilesheetspro.storage.AppUtils;
import com.quabevel.mobilesheetspro.ui.common.TintableImageButton;

/**
 * Number dialog for text size that adds an alignment choice, a live preview and "apply to"/"set
 * default" actions. Results go only to sizeListener, and the base class is given a null listener.
 */
public class TextSizeDialog extends InputNumberDialog {
    TintableImageButton leftAlignButton, centerAlignButton, rightAlignButton;
    Button applyToButton, setDefaultButton;
    TextView previewText;
    /**
     * Pixel minimum heights for the preview: the small one for sizes below 50 and the large one
     * above 50. currentMinHeight remembers which one is applied, so setMinHeight is called only
     * when it changes.
     */
    int smallMinHeight = 0, largeMinHeight = 0, currentMinHeight = 0;
    TextSizeListener sizeListener;
    /**
     * 0 is left, 1 is center and 2 is right; any other value starts with the left button checked.
     */
    int alignment = 0;

    public interface TextSizeListener {
        void onSizeSelected(int val, int alignment);
        void onSizeApplied(int which, int val, int alignment);
        void onPreviewSized(View view, int val, int alignment);
    }

    public TextSizeDialog(Context context, String title, int minVal, int maxVal, int currentVal,
                          TextSizeListener listener, View previewView, int alignment) {
        this(context, title, minVal, maxVal, currentVal, listener, previewView, LayoutIds.notes_text_size_dialog, alignment);
    }

    public TextSizeDialog(Context context, String title, int minVal, int maxVal, int currentVal,
                          TextSizeListener listener, View previewView, int layoutId, int alignment) {
        super(context,title,minVal,maxVal,currentVal,null, previewView, layoutId);
        this.sizeListener = listener;

        // 70 dp and 140 dp are converted to pixels for this screen and truncated by the int cast.
        // At density 2 they become 140 and 280 px.
        smallMinHeight = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 70, this.context.getResources().getDisplayMetrics());
        largeMinHeight = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 140, this.context.getResources().getDisplayMetrics());
        currentMinHeight = smallMinHeight;
        this.alignment = alignment;
    }

    @Override
    protected void setupContent(View v, AlertDialog.Builder builder) {
        super.setupContent(v, builder);

        applyToButton = v.findViewById(ViewIds.buttonApplyTo);
        setDefaultButton = v.findViewById(ViewIds.buttonSetDefault);
        previewText = v.findViewById(ViewIds.textPreview);
        leftAlignButton = v.findViewById(ViewIds.btnLeftAlign);
        centerAlignButton = v.findViewById(ViewIds.btnCenterAlign);
        rightAlignButton = v.findViewById(ViewIds.btnRightAlign);


        // The apply-to chooser reports the index of the tapped applyToScroll row, together with
        // the value and alignment current at the moment of the tap.
        applyToButton.setOnClickListener(view -> {
            AlertDialog.Builder applyBuilder = AppUtils.createAlertDialogBuilder(context);
            applyBuilder.setItems(ResourceIds.applyToScroll, (dialogInterface, which) -> sizeListener.onSizeApplied(which, currentValue, alignment));
            applyBuilder.setTitle(context.getString(StringResourceIds.crop_apply_to));
            applyBuilder.show();
        });

        setDefaultButton.setOnClickListener(view -> sizeListener.onSizeSelected(currentValue, alignment));

        if(this.alignment == 1) {
            centerAlignButton.setChecked(true);
        }
        else if(this.alignment == 2) {
            rightAlignButton.setChecked(true);
        }
        else {
            leftAlignButton.setChecked(true);
        }
        // Each alignment button sets its value, checks itself and unchecks the other two, so
        // exactly one stays checked.
        leftAlignButton.setOnClickListener(view -> {
            alignment = 0;
            leftAlignButton.setChecked(true);
            centerAlignButton.setChecked(false);
            rightAlignButton.setChecked(false);
        });
        centerAlignButton.setOnClickListener(view -> {
            alignment = 1;
            leftAlignButton.setChecked(false);
            centerAlignButton.setChecked(true);
            rightAlignButton.setChecked(false);
        });
        rightAlignButton.setOnClickListener(view -> {
            alignment = 2;
            leftAlignButton.setChecked(false);
            centerAlignButton.setChecked(false);
            rightAlignButton.setChecked(true);
        });
    }

    /**
     * Switches the preview's minimum height as currentValue, as left by the base handler, crosses
     * 50. A value of exactly 50 keeps whichever height is set: 60 switches to large, 50 stays
     * large, and 40 switches back to small. The early return after switching to large still
     * applies the text size, so every path sets it.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        super.onProgressChanged(seekBar, progress, fromUser);

        if(currentValue > 50 && currentMinHeight != largeMinHeight) {
            currentMinHeight = largeMinHeight;
            previewText.setMinHeight(largeMinHeight);
            previewText.setTextSize(currentValue);
            return;
        }
        if(currentValue < 50 && currentMinHeight != smallMinHeight) {
            currentMinHeight = smallMinHeight;
            previewText.setMinHeight(smallMinHeight);
        }

        previewText.setTextSize(currentValue);
    }

    /**
     * Sends only onPreviewSized, with the dialog's content view; with a null sizeListener, OK
     * reports nothing.
     */
    @Override
    protected void onOk() {
        if(sizeListener!=null) {
            sizeListener.onPreviewSized(this.contentView,this.currentValue, this.alignment);
        }
    }
}

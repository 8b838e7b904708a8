/*
 * A number-entry dialog whose layout contains a PreviewWindow that redraws as the value changes.
 * The PreviewListener receives the preview once setupContent has found it, so callers can seed it.
 * After that, each typed edit, user slider move or button press passes currentValue to the
 * preview, read as line width, zoom or font size depending on its mode.
 */
package com.quabevel.mobilesheetspro.ui.annotations;

import android.app.Activity;
import android.text.Editable;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;

import androidx.appcompat.app.AlertDialog;

import com.quabevel.mobilesheetspro.common.LayoutIds;
import com.quabevel.mobilesheetspro.common.ViewIds;
import com.quabevel.mobilesheetspro.dialogs.InputNumberDialog;

public class PreviewSliderDialog extends InputNumberDialog {
    PreviewWindow previewWindow = null;
    PreviewListener previewListener = null;

    public PreviewSliderDialog(Activity activity, String titleString,
                               int startValue, int minValue, int maxValue, Listener listener, View owner, PreviewListener previewListener) {
        super(activity, titleString, startValue, minValue, maxValue, listener, owner, LayoutIds.preview_window);

        this.previewListener = previewListener;
    }

    @Override
    protected void setupContent(View view, AlertDialog.Builder builder) {
        super.setupContent(view, builder);

        previewWindow = (PreviewWindow)view.findViewById(ViewIds.preview_box);

        if(previewListener != null)
            previewListener.onPreviewReady(previewWindow);
    }

    @Override
    public void afterTextChanged(Editable s) {
        // While the inherited updating flag is set, the edit is skipped entirely, including the
        // base handler.
        if(updating)
            return;

        super.afterTextChanged(s);
        applyPreviewValue();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Progress set from code is ignored; user moves go to the base handler and then redraw the
        // preview.
        if(!fromUser)
            return;

        super.onProgressChanged(seekBar, progress, true);
        applyPreviewValue();
    }

    @Override
    public void onPress(ImageButton owner) {
        super.onPress(owner);
        applyPreviewValue();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    void applyPreviewValue() {
        // previewWindow is assigned in setupContent, so this relies on that having run; any other
        // mode leaves the preview unchanged.
        if(previewWindow.mode == PreviewWindow.Mode.Line) {
            previewWindow.setLineWidth(currentValue);
        } else if(previewWindow.mode == PreviewWindow.Mode.Symbol) {
            previewWindow.setZoom(currentValue);
        } else if(previewWindow.mode == PreviewWindow.Mode.Text){
            previewWindow.setFontSize(currentValue);
        }
    }

    /**
     * Callback that receives the preview once it has been found, so callers can set its initial
     * width, color or other state.
     */
    public interface PreviewListener {
        void onPreviewReady(PreviewWindow previewWindow);
    }
}

/*
 * Builds a popup entirely in code: a white vertical layout with a 0 to 100 slider and a mono check
 * box, placed in a focusable PopupWindow that showAt opens below an anchor view. The check box
 * reports its own changes; slider changes go through VolumeSeekBarListener.
 */
package com.quabevel.mobilesheetspro.ui.audio;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;

import com.quabevel.mobilesheetspro.common.StringResourceIds;
import com.quabevel.mobilesheetspro.common.ViewIds;

/**
 * Left/right balance popup: a slider from 0 (left) to 100 (right), 50 centred, and, where mono
 * output is offered, a mono check that applies at either extreme. Changes reach the listener as
 * they happen (VolumeSeekBarListener).
 */
public class BalanceDialog {
    public interface Listener {
        /**
         * From the check box, done is always true and balance is the slider's current progress.
         */
        void onBalanceChanged(int balance, boolean done, boolean mono);
    }

    final Listener listener;
    final SeekBar slider;
    final CheckBox centerCheck;
    final PopupWindow window;

    public BalanceDialog(Context context, Listener listener, int balance, boolean monoAvailable, boolean mono) {
        this.listener = listener;
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(Color.WHITE);
        // 12 dp in pixels, e.g. density 2 gives 24 px; the slider is twenty times this wide.
        int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
        layout.setPadding(pad, pad, pad, pad);

        slider = new SeekBar(context);
        slider.setMax(100);
        slider.setProgress(balance);
        layout.addView(slider, new LinearLayout.LayoutParams(pad * 20, ViewGroup.LayoutParams.WRAP_CONTENT));

        centerCheck = new CheckBox(context);
        centerCheck.setId(ViewIds.cbUseMono);
        centerCheck.setText(StringResourceIds.use_mono_output);
        centerCheck.setChecked(mono);
        // Enabled only when the starting balance is fully left or right; a starting value of 50
        // leaves it disabled.
        centerCheck.setEnabled(balance == 0 || balance == 100);
        // GONE takes the box out of the layout, so the popup holds just the slider.
        centerCheck.setVisibility(monoAvailable ? View.VISIBLE : View.GONE);
        centerCheck.setOnCheckedChangeListener((button, checked) -> {
            // With no listener, toggling the box has no effect.
            if (this.listener != null)
                this.listener.onBalanceChanged(slider.getProgress(), true, checked);
        });
        layout.addView(centerCheck);

        // Attached after setProgress, so setting the starting value triggers no callback.
        slider.setOnSeekBarChangeListener(new VolumeSeekBarListener(this));

        // The last argument makes the popup focusable; with a background and outside touches
        // enabled, a touch outside it dismisses it.
        window = new PopupWindow(layout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        window.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        window.setOutsideTouchable(true);
    }

    public void showAt(View anchor) {
        // Opens below the anchor, aligned with its left edge.
        window.showAsDropDown(anchor);
    }
}

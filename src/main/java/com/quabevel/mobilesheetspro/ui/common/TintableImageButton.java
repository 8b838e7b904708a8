package com.quabevel.mobilesheetspro.ui.common;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.widget.ImageButton;

import com.quabevel.mobilesheetspro.common.ColorResources;

/**
 * Image button whose on state shows as a colour filter over its image. A colour from the colour
 * resources can also be set directly, and the image can follow the enabled state.
 */
public class TintableImageButton extends ImageButton {
    boolean checked;
    int tintColorResId = ColorResources.highlight_button_color;
    int disabledTintColorResId = ColorResources.highlight_button_color;

    public TintableImageButton(Context context) {
        super(context);
    }

    public TintableImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean isChecked() {
        return checked;
    }

    /** The on state is tinted with the highlight colour; the off state shows the plain image. */
    public void setChecked(boolean checked) {
        this.checked = checked;
        if (checked) {
            setHighlightColorFilter();
        } else {
            resetColorFilter();
        }
    }

    /**
     * Tints the art with a colour resource. Overlay leaves the black or white of the word as it is
     * and colours the plate, so the word still reads and the state shows.
     */
    public void setColorFilterById(int colorResId) {
        setColorFilter(getContext().getColor(colorResId), PorterDuff.Mode.OVERLAY);
    }

    public void setHighlightColorFilter() {
        setColorFilterById(ColorResources.highlight_button_color);
    }

    public void resetColorFilter() {
        clearColorFilter();
    }

    public void setEnabledImage(boolean enabled, int drawableResId) {
        setEnabled(enabled);
        setImageResource(drawableResId);
    }

    public void setEnabledImages(boolean enabled, int enabledResId, int disabledResId) {
        setEnabledImage(enabled, enabled ? enabledResId : disabledResId);
    }

    /** The colours (colour resources) that applyTint gives the image when enabled and when disabled. */
    public void setTint(int colorResId, int disabledColorResId) {
        tintColorResId = colorResId;
        disabledTintColorResId = disabledColorResId;
    }

    public void applyTint() {
        setColorFilterById(isEnabled() ? tintColorResId : disabledTintColorResId);
    }
}

/*
 * Both constructors run TintableImageButton's own setup first and then apply the black button
 * colour resource as the image's colour filter, so the tint holds from creation on.
 */
package com.quabevel.mobilesheetspro.ui.common;

import android.content.Context;
import android.util.AttributeSet;

import com.quabevel.mobilesheetspro.common.ColorResources;

/** A TintableImageButton whose image starts tinted black. */
public class BlackTintableImageButton extends TintableImageButton {
    public BlackTintableImageButton(Context context) {
        super(context);
        setColorFilterById(ColorResources.button_color_black);
    }

    public BlackTintableImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setColorFilterById(ColorResources.button_color_black);
    }
}

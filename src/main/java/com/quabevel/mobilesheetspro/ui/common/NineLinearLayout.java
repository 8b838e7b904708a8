/*
 * Subclasses LinearLayout without adding behaviour: both constructors only hand their arguments to
 * LinearLayout, so it lays out children exactly as a LinearLayout does.
 */
package com.quabevel.mobilesheetspro.ui.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/** The action bar's close button: a LinearLayout. */
public class NineLinearLayout extends LinearLayout {
    public NineLinearLayout(Context context) {
        super(context);
    }

    public NineLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
